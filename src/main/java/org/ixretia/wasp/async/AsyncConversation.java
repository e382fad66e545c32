package org.ixretia.wasp.async;

/**
 * Public handle of an asynchronous call; used only as a type and array type (ARM 501-627, ACS
 * 466-500).
 */
public interface AsyncConversation {
}
