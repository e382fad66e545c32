package com.garnetor.wasp;

/**
 * Common string constants.
 */
public interface Constants {
    String UTF_8 = "UTF-8";
}
