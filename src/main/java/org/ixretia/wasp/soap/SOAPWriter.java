package org.ixretia.wasp.soap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.soap.SOAPEnvelope;
import org.garnetor.xml.Attribute;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a SOAP envelope as UTF-8 XML: elements from the DOM and, for a lazy Body, from a
 * tokenizer. Keeps the namespace scope itself: declarations are written where the source declares
 * them (unless already in force) and any prefix an element or attribute needs is declared.
 */
class SOAPWriter {
    private final Writer out;

    /** Qualified names of the open elements. */
    private final List names = new ArrayList();

    /** Scopes (prefix -> namespace) of the enclosing elements. */
    private final List scopes = new ArrayList();

    private Map scope = new HashMap();

    SOAPWriter(OutputStream stream) throws IOException {
        out = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
    }

    /**
     * Writes the envelope: its start tag, its children from the DOM up to the Body, then the Body
     * start tag and the tokens of <code>content</code> (which close Body and Envelope), or the DOM
     * Body when <code>content</code> is null. <code>envelopePrefix</code> (or null) replaces the
     * prefix of Envelope, Header and Body.
     */
    void writeEnvelope(SOAPEnvelope envelope, Tokenizer content, String envelopePrefix)
            throws IOException, TokenizerException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        startElement(envelope, envelopePrefix);
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (content != null && "Body".equals(n.getLocalName())
                    && envelope.getNamespaceURI().equals(n.getNamespaceURI())) {
                startElement((Element) n, envelopePrefix);
                writeTokens(content);
                out.flush();
                return;
            }
            writeNode(n, envelopePrefix);
        }
        end();
        out.flush();
    }

    private void writeNode(Node node, String prefix) throws IOException {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            startElement((Element) node, prefix);
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                writeNode(n, null);
            }
            end();
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            escape(node.getNodeValue(), false);
        }
    }

    /** Writes the start tag of a DOM element (its prefix replaced by prefix when not null). */
    private void startElement(Element e, String prefix) throws IOException {
        Map declarations = new LinkedHashMap();
        List attributes = new ArrayList();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
                declarations.put(a.getPrefix() == null ? "" : a.getLocalName(), a.getValue());
            } else {
                Attribute att = new Attribute();
                att.uri = a.getNamespaceURI();
                att.localName = a.getLocalName() == null ? a.getName() : a.getLocalName();
                att.prefix = a.getPrefix();
                att.value = a.getValue();
                attributes.add(att);
            }
        }
        String localName = e.getLocalName() == null ? e.getTagName() : e.getLocalName();
        start(e.getNamespaceURI(), localName, prefix != null ? prefix : e.getPrefix() == null ? "" : e.getPrefix(),
              declarations, attributes);
    }

    /** Writes the tokens up to END_DOCUMENT, starting with the current one if it is a start. */
    private void writeTokens(Tokenizer t) throws IOException, TokenizerException {
        Token token = new Token();
        byte state = t.currentState() == Tokenizer.START_TOKEN ? Tokenizer.START_TOKEN : t.next();
        while (state != Tokenizer.END_DOCUMENT) {
            if (state == Tokenizer.START_TOKEN) {
                token.prefix = null;
                t.readToken(token);
                List attributes = new ArrayList();
                for (int i = 0; i < token.attEnd; i++) {
                    attributes.add(token.attArr[i]);
                }
                start(token.uri, token.localName, token.prefix, t.getCurrentPrefixMap(), attributes);
            } else if (state == Tokenizer.END_TOKEN) {
                end();
            } else if (state == Tokenizer.CONTENT) {
                escape(t.readContent(), false);
            }
            state = t.next();
        }
    }

    /**
     * Writes a start tag. <code>declarations</code> (prefix -> namespace) are written unless
     * already in force; <code>hint</code> is the wanted prefix of the element (or null).
     */
    private void start(String uri, String localName, String hint, Map declarations, List attributes)
            throws IOException {
        Map inScope = new HashMap(scope);
        Map declared = new LinkedHashMap();
        for (Iterator i = declarations.entrySet().iterator(); i.hasNext();) {
            Map.Entry d = (Map.Entry) i.next();
            String p = (String) d.getKey();
            String value = (String) d.getValue();
            if (value != null && !XMLConstants.XML_NS_PREFIX.equals(p) && !XMLConstants.XMLNS_ATTRIBUTE.equals(p)
                    && !value.equals(bound(inScope, p))) {
                declare(p, value, inScope, declared);
            }
        }
        String name = qualify(prefixFor(uri, hint, inScope, declared, false), localName);
        List atts = new ArrayList(); // qualified name, value
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            Attribute a = (Attribute) i.next();
            String p;
            if (XMLConstants.XML_NS_PREFIX.equals(a.prefix) || XMLConstants.XML_NS_URI.equals(a.uri)) {
                p = XMLConstants.XML_NS_PREFIX;
            } else {
                p = a.uri == null || a.uri.length() == 0 ? "" : prefixFor(a.uri, a.prefix, inScope, declared, true);
            }
            atts.add(qualify(p, a.localName));
            atts.add(a.value);
        }
        out.write('<');
        out.write(name);
        for (Iterator i = declared.entrySet().iterator(); i.hasNext();) {
            Map.Entry d = (Map.Entry) i.next();
            String p = (String) d.getKey();
            out.write(p.length() == 0 ? " xmlns=\"" : " xmlns:" + p + "=\"");
            escape((String) d.getValue(), true);
            out.write('"');
        }
        for (int i = 0; i < atts.size(); i += 2) {
            out.write(" " + atts.get(i) + "=\"");
            escape((String) atts.get(i + 1), true);
            out.write('"');
        }
        out.write('>');
        names.add(name);
        scopes.add(scope);
        scope = inScope;
    }

    private void end() throws IOException {
        out.write("</");
        out.write((String) names.remove(names.size() - 1));
        out.write('>');
        scope = (Map) scopes.remove(scopes.size() - 1);
    }

    /**
     * The prefix for a name in <code>uri</code>: the hint if bound to it (or declarable), else a
     * prefix in force for it, else a new declared one. Attributes never use the default namespace.
     */
    private static String prefixFor(String uri, String hint, Map inScope, Map declared, boolean attribute) {
        if (uri == null || uri.length() == 0) {
            if (bound(inScope, "").length() > 0) {
                declare("", "", inScope, declared);
            }
            return "";
        }
        if (hint != null && !(attribute && hint.length() == 0)) {
            if (uri.equals(inScope.get(hint))) {
                return hint;
            }
            if (!declared.containsKey(hint)) {
                declare(hint, uri, inScope, declared);
                return hint;
            }
        }
        for (Iterator i = inScope.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (uri.equals(e.getValue()) && !(attribute && ((String) e.getKey()).length() == 0)) {
                return (String) e.getKey();
            }
        }
        String p = "ns0";
        for (int n = 1; inScope.containsKey(p); n++) {
            p = "ns" + n;
        }
        declare(p, uri, inScope, declared);
        return p;
    }

    private static void declare(String prefix, String uri, Map inScope, Map declared) {
        inScope.put(prefix, uri);
        declared.put(prefix, uri);
    }

    private static String bound(Map inScope, String prefix) {
        String uri = (String) inScope.get(prefix);
        return uri == null ? "" : uri;
    }

    private static String qualify(String prefix, String localName) {
        return prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
    }

    private void escape(String s, boolean attribute) throws IOException {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                out.write("&amp;");
                break;
            case '<':
                out.write("&lt;");
                break;
            case '>':
                out.write("&gt;");
                break;
            case '"':
                out.write(attribute ? "&quot;" : "\"");
                break;
            case '\r':
                out.write("&#13;");
                break;
            case '\n':
            case '\t':
                out.write(attribute ? "&#" + (int) c + ";" : String.valueOf(c));
                break;
            default:
                out.write(c);
            }
        }
    }
}
