package com.ixretia.wasp;

/**
 * View of the mandatory <code><preferences name="main"></code> entry (W453-456). Every getter may
 * return null; PR/PH wrap them in try/catch.
 */
public interface PreferencesConfig {
    public String getDefaultXMLProtocol();

    public String getDefaultEncodingStyle();

    public String getDefaultBindingStyle();

    public String getDefaultAttachmentType();

    public String getApplicationDirectory();

    public String getWorkDirectory();

    public String getSystemContext();
}
