package org.ixretia.wasp.soap.util;

import java.io.IOException;
import javax.xml.XMLConstants;
import javax.xml.soap.SOAPBody;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.garnetor.xml.XMLWriterReader;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * On first demand calls <code>filler.fillTokenWriter(w)</code> and replays what was written. The
 * writer is an <code>XMLWriterReader</code> opened on an element named like the Body (declaring
 * the prefixes in scope at the Body, so the filler reuses the envelope's declarations); the
 * filler may therefore write several top-level elements (response wrapper + multiref siblings).
 * That outer element is not replayed: after the filler's tokens this tokenizer reports
 * END_DOCUMENT.
 */
public class LazyFillingTokenizer extends TokenizerWrapper {
    private LazyFillingTokenizer.Filler filler;

    private final SOAPBody body;

    /** Depth of the replayed tokens below the outer element. */
    private int depth;

    /** Whether next() was called (before, there is no current token). */
    private boolean started;

    public LazyFillingTokenizer(LazyFillingTokenizer.Filler filler, SOAPBody body) {
        super(new XMLWriterReader()); // empty until filled
        this.filler = filler;
        this.body = body;
    }

    /**
     * Runs the filler now (once); the message calls it before the write when the filler adds
     * attachments.
     */
    public void fill() throws IOException, TokenizerException {
        if (filler == null) {
            return;
        }
        Filler f = filler;
        filler = null;
        XMLWriterReader writer = new XMLWriterReader();
        writer.enter(body.getNamespaceURI(), body.getLocalName());
        declareScope(writer, body);
        f.fillTokenWriter(writer);
        writer.leave();
        writer.next(); // the outer element
        tokenizer = writer;
    }

    /** Declares on the outer element the non-default prefixes in scope at the node. */
    private static void declareScope(XMLWriterReader writer, Node node) {
        for (; node != null && node.getNodeType() == Node.ELEMENT_NODE; node = node.getParentNode()) {
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE.equals(a.getPrefix()) && !writer.prefixMap.containsKey(a.getLocalName())
                        && !writer.namespaceMap.containsKey(a.getValue())) {
                    writer.setPrefixForNamespace(a.getLocalName(), a.getValue());
                }
            }
        }
    }

    public byte currentState() {
        return started ? tokenizer.currentState() : 0;
    }

    public byte next() throws TokenizerException, IOException {
        fill();
        started = true;
        byte state = tokenizer.next();
        if (state == START_TOKEN) {
            depth++;
        } else if (state == END_TOKEN && depth-- == 0) {
            return tokenizer.next(); // end of the outer element: END_DOCUMENT
        }
        return state;
    }

    /**
     * Producer of the lazily written body content.
     */
    public interface Filler {
        public void fillTokenWriter(TokenWriter writer) throws IOException, TokenizerException;
    }
}
