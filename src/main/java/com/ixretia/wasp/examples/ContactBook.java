package com.ixretia.wasp.examples;

/**
 * Java service of the README <code>?wsdl</code> example (published at <code>/contacts</code> by
 * <code>conf/wasp.xml</code>): one method takes and returns a bean, one takes an array.
 */
public class ContactBook {
    /** @return a copy of the contact, one year older */
    public Contact older(Contact contact) {
        Contact c = new Contact();
        c.setName(contact.getName());
        c.setAge(contact.getAge() + 1);
        return c;
    }

    /** @return the names of the contacts */
    public String[] names(Contact[] contacts) {
        String[] names = new String[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            names[i] = contacts[i].getName();
        }
        return names;
    }
}
