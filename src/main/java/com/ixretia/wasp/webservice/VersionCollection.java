package com.ixretia.wasp.webservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Older-version connectors of one path, ordered by version (newest first).
 */
public class VersionCollection {
    /** Entries {version, connector}, newest first */
    private final List entries = new ArrayList();

    public VersionCollection() {
    }

    /** Adds a connector at its place by version. */
    public synchronized void add(Object connector, Version version) {
        int i = 0;
        while (i < entries.size() && version.compareTo(((Object[]) entries.get(i))[0]) < 0) {
            i++;
        }
        entries.add(i, new Object[] {version, connector});
    }

    /** @return the connector of that version (removed), or null */
    public synchronized Object removeSpecified(Version version) {
        for (int i = 0; i < entries.size(); i++) {
            Object[] e = (Object[]) entries.get(i);
            if (e[0].equals(version)) {
                entries.remove(i);
                return e[1];
            }
        }
        return null;
    }

    /** @return the connector of the newest version (removed), or null when empty */
    public synchronized Object removeNewest() {
        return entries.isEmpty() ? null : ((Object[]) entries.remove(0))[1];
    }

    public synchronized int size() {
        return entries.size();
    }

    /** @return iterator over a copy of the connectors, newest first */
    public synchronized Iterator iterator() {
        List connectors = new ArrayList(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            connectors.add(((Object[]) entries.get(i))[1]);
        }
        return connectors.iterator();
    }
}
