package com.ixretia.wasp.webservice;

import java.util.StringTokenizer;

/**
 * Parsed service version (dotted numbers) with ordering; a default "unversioned" value for
 * endpoints without a version. Versions compare number by number ("1.10" &gt; "1.9", "1.0" =
 * "1"); a part that is not a number compares as text; the unversioned value is the oldest.
 */
public class Version implements Comparable {
    /** The version of an endpoint published without one. */
    public static final Version UNVERSIONED = new Version(null);

    private final String text;
    private final String[] parts;

    /**
     * @param version dotted version, or null for the unversioned value
     */
    public Version(String version) {
        text = version;
        if (version == null) {
            parts = null;
            return;
        }
        StringTokenizer st = new StringTokenizer(version, ".");
        String[] p = new String[st.countTokens()];
        for (int i = 0; i < p.length; i++) {
            p[i] = st.nextToken().trim();
        }
        // trailing zeros do not count: 1.0 = 1
        int n = p.length;
        while (n > 0 && isZero(p[n - 1])) {
            n--;
        }
        parts = new String[n];
        System.arraycopy(p, 0, parts, 0, n);
    }

    private static boolean isZero(String part) {
        for (int i = 0; i < part.length(); i++) {
            if (part.charAt(i) != '0') {
                return false;
            }
        }
        return part.length() > 0;
    }

    public boolean equals(Object other) {
        return other instanceof Version && compareTo(other) == 0;
    }

    public int hashCode() {
        return parts == null ? -1 : parts.length;
    }

    public int compareTo(Object other) {
        Version v = (Version) other;
        if (parts == null || v.parts == null) {
            return (parts == null ? 0 : 1) - (v.parts == null ? 0 : 1);
        }
        for (int i = 0; i < parts.length || i < v.parts.length; i++) {
            if (i >= parts.length) {
                return -1;
            }
            if (i >= v.parts.length) {
                return 1;
            }
            int c = comparePart(parts[i], v.parts[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int comparePart(String a, String b) {
        try {
            long x = Long.parseLong(a);
            long y = Long.parseLong(b);
            return x < y ? -1 : (x == y ? 0 : 1);
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** @return the version as written, or null when unversioned */
    public String toString() {
        return text;
    }
}
