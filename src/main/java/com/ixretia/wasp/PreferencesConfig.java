package com.ixretia.wasp;

/**
 * View of the mandatory <code><preferences name="main"></code> entry. Every getter returns null
 * when its attribute is absent.
 */
public interface PreferencesConfig {
    public String getDefaultXMLProtocol();

    public String getDefaultEncodingStyle();

    public String getDefaultBindingStyle();

    public String getDefaultAttachmentType();

    public String getApplicationDirectory();

    public String getWorkDirectory();

    /**
     * Name of the system context; ddToConfig takes one as systemContext, but its format does not
     * need it.
     */
    public String getSystemContext();
}
