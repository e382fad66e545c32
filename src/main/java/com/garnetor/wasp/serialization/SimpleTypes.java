package com.garnetor.wasp.serialization;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;

/**
 * Lexical forms of the XML Schema built-in simple types and their Java classes (the mapping of
 * Java2WSDL: String, char, primitives and wrappers, byte[] = base64Binary, BigDecimal = decimal,
 * BigInteger = integer, Date/Calendar = dateTime, QName).
 */
final class SimpleTypes {

    /** Java class -> local name of its XSD type. */
    private static final Map JAVA_TO_XSD = new HashMap();
    /** XSD local name -> Java class of a value of unknown Java type. */
    private static final Map XSD_TO_JAVA = new HashMap();
    private static final Map WRAPPERS = new HashMap();
    private static DatatypeFactory datatypeFactory;

    static {
        Object[] map = {String.class, "string", Boolean.class, "boolean", Byte.class, "byte", Short.class, "short",
            Integer.class, "int", Long.class, "long", Float.class, "float", Double.class, "double",
            Character.class, "string", byte[].class, "base64Binary", BigDecimal.class, "decimal",
            BigInteger.class, "integer", QName.class, "QName", Calendar.class, "dateTime"};
        for (int i = 0; i < map.length; i += 2) {
            JAVA_TO_XSD.put(map[i], map[i + 1]);
            if (!XSD_TO_JAVA.containsKey(map[i + 1])) {
                XSD_TO_JAVA.put(map[i + 1], map[i]);
            }
        }
        Object[] wrappers = {boolean.class, Boolean.class, byte.class, Byte.class, short.class, Short.class,
            int.class, Integer.class, long.class, Long.class, float.class, Float.class, double.class, Double.class,
            char.class, Character.class};
        for (int i = 0; i < wrappers.length; i += 2) {
            WRAPPERS.put(wrappers[i], wrappers[i + 1]);
        }
        String[] integers = {"nonPositiveInteger", "negativeInteger", "nonNegativeInteger", "positiveInteger",
            "unsignedLong"};
        for (int i = 0; i < integers.length; i++) {
            XSD_TO_JAVA.put(integers[i], BigInteger.class);
        }
        XSD_TO_JAVA.put("unsignedInt", Long.class);
        XSD_TO_JAVA.put("unsignedShort", Integer.class);
        XSD_TO_JAVA.put("unsignedByte", Short.class);
    }

    private SimpleTypes() {
    }

    /** The wrapper of a primitive class, else the class itself. */
    static Class wrapper(Class c) {
        Class w = (Class) WRAPPERS.get(c);
        return w == null ? c : w;
    }

    /** Local name of the XSD built-in type of a Java class, or null if it is no simple type. */
    static String xsdName(Class c) {
        c = wrapper(c);
        if (Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c)) {
            return "dateTime";
        }
        return (String) JAVA_TO_XSD.get(c);
    }

    static boolean isSimple(Class c) {
        return xsdName(c) != null;
    }

    /** The Java class for a value of an XSD built-in type (String for the other string types). */
    static Class javaClass(String xsdLocalName) {
        Class c = (Class) XSD_TO_JAVA.get(xsdLocalName);
        return c == null ? String.class : c;
    }

    /** Lexical form of a simple value; a QName gets a prefix declared on the current element. */
    static String toLexical(Object v, TokenWriter writer) throws IOException {
        if (v instanceof String) {
            return (String) v;
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return Double.isInfinite(d) ? (d > 0 ? "INF" : "-INF") : v.toString();
        } else if (v instanceof byte[]) {
            return java.util.Base64.getEncoder().encodeToString((byte[]) v);
        } else if (v instanceof Date || v instanceof Calendar) {
            GregorianCalendar c;
            if (v instanceof GregorianCalendar) {
                c = (GregorianCalendar) v;
            } else {
                c = new GregorianCalendar(v instanceof Date ? TimeZone.getTimeZone("UTC") : ((Calendar) v).getTimeZone());
                c.setTimeInMillis(v instanceof Date ? ((Date) v).getTime() : ((Calendar) v).getTimeInMillis());
            }
            return datatypeFactory().newXMLGregorianCalendar(c).toXMLFormat();
        } else if (v instanceof QName) {
            QName q = (QName) v;
            if (q.getNamespaceURI().length() == 0) {
                return q.getLocalPart();
            }
            return writer.getPrefixForNamespace(q.getNamespaceURI()) + ":" + q.getLocalPart();
        }
        return v.toString();
    }

    /**
     * The value of a lexical form for a simple Java class (not QName, which needs the namespace
     * context of the element).
     */
    static Object fromLexical(String s, Class c) throws DeserializationException {
        c = wrapper(c);
        String t = s.trim();
        try {
            if (c == String.class) {
                return s;
            } else if (c == Boolean.class) {
                if ("true".equals(t) || "1".equals(t)) {
                    return Boolean.TRUE;
                } else if ("false".equals(t) || "0".equals(t)) {
                    return Boolean.FALSE;
                }
            } else if (c == Integer.class) {
                return Integer.valueOf(t);
            } else if (c == Long.class) {
                return Long.valueOf(t);
            } else if (c == Short.class) {
                return Short.valueOf(t);
            } else if (c == Byte.class) {
                return Byte.valueOf(t);
            } else if (c == Double.class || c == Float.class) {
                double d = "INF".equals(t) ? Double.POSITIVE_INFINITY : "-INF".equals(t) ? Double.NEGATIVE_INFINITY
                        : Double.parseDouble(t);
                return c == Double.class ? (Object) new Double(d) : new Float((float) d);
            } else if (c == Character.class) {
                if (s.length() == 1) {
                    return new Character(s.charAt(0));
                }
            } else if (c == BigDecimal.class) {
                return new BigDecimal(t);
            } else if (c == BigInteger.class) {
                return new BigInteger(t);
            } else if (c == byte[].class) {
                return java.util.Base64.getMimeDecoder().decode(t);
            } else if (Calendar.class.isAssignableFrom(c) || Date.class.isAssignableFrom(c)) {
                GregorianCalendar cal = datatypeFactory().newXMLGregorianCalendar(t).toGregorianCalendar();
                return Calendar.class.isAssignableFrom(c) ? (Object) cal : cal.getTime();
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException included; reported below
        }
        throw new DeserializationException("Bad value '" + s + "' for " + c.getName());
    }

    private static synchronized DatatypeFactory datatypeFactory() {
        if (datatypeFactory == null) {
            try {
                datatypeFactory = DatatypeFactory.newInstance();
            } catch (DatatypeConfigurationException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return datatypeFactory;
    }
}
