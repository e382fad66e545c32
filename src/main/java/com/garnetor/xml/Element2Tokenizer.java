/*
 * Streams a DOM element subtree as a pull tokenizer: each next() call moves one step in document
 * order and reports a start element, text content, an end element and finally the end of the
 * document, skipping comments, processing instructions and other node kinds. The cursor is the
 * current element plus a child index, and an int stack keeps the parent's child index for each
 * open level. Namespace scope lives in a prefix map backed by two append-only stacks, one of
 * declarations and one of the URIs they shadowed, and per-level start positions let the map be
 * rolled back when an element ends. The constructor seeds the map from the element's ancestors,
 * and the accessors read the state left by the last next() call.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Element2Tokenizer implements Tokenizer {

    /**
     * Capacity and growth step for the parallel namespace arrays; both the local and the
     * overwritten pairs grow by NSR_INCREMENT whenever their write position reaches the end.
     */
    private static final int NSR_INITIAL_SIZE = 8;

    private static final int NSR_INCREMENT = 8;

    /**
     * Capacity and growth step for nodeStack and the two namespace position stacks, which are
     * indexed by depth.
     */
    private static final int STACK_INITIAL_SIZE = 8;

    private static final int STACK_INCREMENT = 4;

    // Current position
    private Element currentElement;

    /**
     * Index of the current child within currentElement; -1 means before the first child, because
     * next() increments it before reading.
     */
    private int currentNode = -1;

    private String localName;

    private String prefix;

    private String uri;

    // Stack of node IDs
    private int[] nodeStack;

    private int[] nsPosStackLocal;

    private int[] nsPosStackOverridden;

    /**
     * Number of open elements below the root: 0 while inside the root itself, and -1 once the
     * root's end tag has been reported.
     */
    private int depth;

    private byte state;

    /**
     * Prefix to URI bindings in scope at the cursor; the empty string key holds the default
     * namespace.
     */
    private Map/* <String, String> */prefixMap = new HashMap(11, 0.75f);

    /**
     * Stack of declarations in scope order, with localNamespacesPos as its top; the constructor's
     * inherited declarations fill the bottom slots.
     */
    private String[] localNamespacesPrefix;

    private String[] localNamespacesURI;

    private int localNamespacesPos;

    /**
     * Prefix and previous URI for every declaration that shadowed an existing binding, so that the
     * old binding can be restored when the declaring element ends.
     */
    private String[] overwrittenNamespacesPrefix;

    private String[] overwrittenNamespacesURI;

    private int overwrittenNamespacesPos;

    private boolean reportedEndOfDocument;

    public Element2Tokenizer(Element element) {
        if (element == null) {
            throw new IllegalArgumentException("Element cannot be null");
        }
        currentElement = element;
        // normalize() changes the caller's DOM by merging adjacent Text nodes, so a run of text
        // yields a single CONTENT token.
        currentElement.normalize(); // collapse any adjacent Text nodes

        // Current state - first element
        state = START_TOKEN; // start element

        localNamespacesPrefix = new String[NSR_INITIAL_SIZE];
        localNamespacesURI = new String[NSR_INITIAL_SIZE];
        overwrittenNamespacesPrefix = new String[NSR_INITIAL_SIZE];
        overwrittenNamespacesURI = new String[NSR_INITIAL_SIZE];
        nodeStack = new int[STACK_INITIAL_SIZE];
        nsPosStackLocal = new int[STACK_INITIAL_SIZE];
        nsPosStackOverridden = new int[STACK_INITIAL_SIZE];

        Node e = currentElement;
        // Walks from the element up through its ancestors until the Document node, so declarations
        // made above the subtree are already in scope for the root.
        while (e != null && e.getNodeType() != Node.DOCUMENT_NODE) {
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; attrs != null && i < attrs.getLength(); i++) { // none on a fragment or entity reference
                Node att = attrs.item(i);
                String name = att.getNodeName();

                if (name.startsWith("xmlns:")) {

                    String prefix = name.substring(name.indexOf(":") + 1);
                    String uri = att.getNodeValue();

                    // The walk goes outward, so the nearest declaration wins: if the element binds
                    // p to u1 and its parent binds p to u2, u1 is kept and u2 is ignored.
                    if (!prefixMap.containsKey(prefix)) {
                        prefixMap.put(prefix, uri);

                        checkLocalNamespacesArraySize();
                        localNamespacesPrefix[localNamespacesPos] = prefix;
                        localNamespacesURI[localNamespacesPos] = uri;
                        localNamespacesPos++;
                    }
                } else if ("xmlns".equals(name) && !prefixMap.containsKey("")) {
                    String uri = att.getNodeValue();
                    prefixMap.put("", uri);

                    checkLocalNamespacesArraySize();
                    localNamespacesPrefix[localNamespacesPos] = "";
                    localNamespacesURI[localNamespacesPos] = uri;
                    localNamespacesPos++;
                }
            }
            e = e.getParentNode();
        }
        // Runs after the map is built, so the root's own prefix resolves to a URI.
        setElementName(currentElement.getNodeName());
    }

    /**
     * <p>
     * Checks if it is necessary to re-size internal array used to store local
     * namespace declarations and prevent exception. If it is the case then the
     * array is enlarged.
     * </p>
     */
    private void checkLocalNamespacesArraySize() {
        // Grows only when the next write would overflow, by NSR_INCREMENT slots; the prefix and
        // URI arrays are resized together so their indexes stay aligned.
        if (localNamespacesPos >= localNamespacesPrefix.length) {
            localNamespacesPrefix = resizeStringArray(localNamespacesPrefix, localNamespacesPrefix.length
                    + NSR_INCREMENT);
            localNamespacesURI = resizeStringArray(localNamespacesURI, localNamespacesURI.length + NSR_INCREMENT);
        }
    }

    /**
     * <p>
     * Checks if it is necessary to re-size internal array used to store
     * namespace declarations that have replaced overwritten namespaces and
     * prevent exception. If it is the case then the array is enlarged.
     * </p>
     */
    private void checkOverwrittenNamespacesArraySize() {
        // Same growth rule as the local arrays, applied to the pair that records shadowed
        // bindings.
        if (overwrittenNamespacesPos >= overwrittenNamespacesPrefix.length) {
            overwrittenNamespacesPrefix = resizeStringArray(overwrittenNamespacesPrefix,
                    overwrittenNamespacesPrefix.length + NSR_INCREMENT);
            overwrittenNamespacesURI = resizeStringArray(overwrittenNamespacesURI, overwrittenNamespacesURI.length
                    + NSR_INCREMENT);
        }
    }

    /**
     * Valid only on start or end tokens; on an end token the name is that of the element being
     * closed.
     */
    public String getLocalName() throws TokenizerException {
        if (state != START_TOKEN && state != END_TOKEN) {
            throw new TokenizerException("No current element");
        }
        return localName;
    }

    public String getNamespace() throws TokenizerException {
        if (state != START_TOKEN && state != END_TOKEN) {
            throw new TokenizerException("No current element");
        }
        return uri;
    }

    /**
     * A null prefix means the default namespace; the xml prefix falls back to its fixed URI when
     * it is not explicitly bound.
     */
    public String getNamespaceForPrefix(String prefix) {
        if (prefix == null) {
            prefix = "";
        }

        String ret = (String) prefixMap.get(prefix);

        if (ret == null && XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }

        return ret;
    }

    /**
     * Accepts either the {uri}local form or prefix:local resolved against the bindings in scope;
     * an unprefixed name takes the default namespace, and a null URI becomes the empty namespace
     * in QName.
     */
    public QName parseQName(String qName) {
        if (qName == null || "".equals(qName)) {
            return null;
        }

        if (qName.charAt(0) == '{') {
            return QName.valueOf(qName);
        } else {
            int pos = qName.indexOf(":");
            QName retval;

            if (pos != -1) {
                String prefix = qName.substring(0, pos);
                String localName = qName.substring(pos + 1, qName.length());
                String uri = (String) prefixMap.get(prefix);

                if (uri == null) {
                    // An unbound prefix is reported as an unchecked exception, not as a
                    // TokenizerException.
                    throw new RuntimeException("Unknown prefix " + prefix);
                }

                retval = new QName(uri, localName);
            } else {
                String uri = (String) prefixMap.get("");
                retval = new QName(uri, qName);
            }
            return retval;
        }
    }

    /**
     * Call order: the constructor leaves the cursor on the root's start token, and calls to next()
     * then give the root's content, the root's END_TOKEN, END_DOCUMENT and finally an exception.
     */
    public byte next() throws TokenizerException, IOException {
        if (reportedEndOfDocument) {
            throw new TokenizerException("Already at the end of document");
        }

        if (depth == -1) {
            state = END_DOCUMENT; // end of document
            reportedEndOfDocument = true;
            return state;
        }

        // Moves to the next sibling; after a child element closes, currentNode holds that child's
        // index, so this reaches the sibling that follows it.
        currentNode++;

        // The children of currentElement are exhausted, so its end tag is reported.
        if (currentNode == currentElement.getChildNodes().getLength()) { // running
            // out
            // of
            // children
            state = END_TOKEN; // end element
            // read in the end tag again from parent of children.
            setElementName(currentElement.getNodeName());
            // The name is set before the pop, so the end tag's prefix resolves against the closing
            // element's own declarations.
            depth--;
            if (depth == -1) {
                return state;
            }
            // move back to parent
            currentElement = (Element) currentElement.getParentNode();
            // Restores the parent's child index saved when this element was entered.
            currentNode = nodeStack[depth];
            // prepare to remove all namespaces pushed at this level
            for (int i = nsPosStackLocal[depth]; i < localNamespacesPos; i++) { // unregister
                // namespaces
                // found
                // at
                // this
                // level
                prefixMap.remove(localNamespacesPrefix[i]);
            }

            // Removing this level's declarations first and only then restoring shadowed values
            // matters; in the other order the removal would erase the restored bindings. Example:
            // the root binds a to u1 and a child binds a to u2; on the child's end, a is removed
            // and then put back as u1.
            localNamespacesPos = nsPosStackLocal[depth];

            for (int i = nsPosStackOverridden[depth]; i < overwrittenNamespacesPos; i++) { // restore
                // overridden
                // namespaces
                prefixMap.put(overwrittenNamespacesPrefix[i], overwrittenNamespacesURI[i]);
            }

            overwrittenNamespacesPos = nsPosStackOverridden[depth];

        } else {
            Node n = currentElement.getChildNodes().item(currentNode);

            switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                state = START_TOKEN; // start element
                Element e = (Element) n;

                // depth grows by one per element, so a resize happens when depth equals the
                // length, and each resize adds STACK_INCREMENT slots.
                int newSize = depth + STACK_INCREMENT;

                // manage array containing node stack
                if (depth >= nodeStack.length) {
                    nodeStack = resizeIntArray(nodeStack, newSize);
                }

                // manage arrays containing namespace start/end positions
                // used when going deep into document tree
                if (depth >= nsPosStackLocal.length) {
                    nsPosStackLocal = resizeIntArray(nsPosStackLocal, newSize);
                    nsPosStackOverridden = resizeIntArray(nsPosStackOverridden, newSize);
                }

                // Saves where the parent cursor stands and where this level's namespace entries
                // begin, so the end branch can pop back to exactly this point.
                nodeStack[depth] = currentNode;
                nsPosStackLocal[depth] = localNamespacesPos;
                nsPosStackOverridden[depth] = overwrittenNamespacesPos;
                currentNode = -1;
                currentElement = e;

                NamedNodeMap attrs = e.getAttributes();

                // Registers the element's own declarations before its name is resolved, so a
                // prefix declared on the element itself applies to that element.
                for (int i = 0; i < attrs.getLength(); i++) {
                    Node att = attrs.item(i);
                    String name = att.getNodeName();

                    if (name.startsWith("xmlns:")) {
                        String prefix = name.substring(name.indexOf(":") + 1);
                        String uri = att.getNodeValue();

                        // An existing binding is recorded before it is replaced, so it can be put
                        // back when this element ends.
                        if (prefixMap.containsKey(prefix)) {
                            checkOverwrittenNamespacesArraySize();
                            overwrittenNamespacesPrefix[overwrittenNamespacesPos] = prefix;
                            overwrittenNamespacesURI[overwrittenNamespacesPos] = (String) prefixMap.get(prefix);
                            overwrittenNamespacesPos++;
                        }

                        prefixMap.put(prefix, uri);

                        checkLocalNamespacesArraySize();
                        localNamespacesPrefix[localNamespacesPos] = prefix;
                        localNamespacesURI[localNamespacesPos] = uri;
                        localNamespacesPos++;

                    } else if ("xmlns".equals(name)) {
                        if (prefixMap.containsKey("")) {
                            checkOverwrittenNamespacesArraySize();
                            overwrittenNamespacesPrefix[overwrittenNamespacesPos] = "";
                            overwrittenNamespacesURI[overwrittenNamespacesPos] = (String) prefixMap.get("");
                            overwrittenNamespacesPos++;
                        }

                        String uri = att.getNodeValue();
                        prefixMap.put("", uri);

                        checkLocalNamespacesArraySize();
                        localNamespacesPrefix[localNamespacesPos] = "";
                        localNamespacesURI[localNamespacesPos] = uri;
                        localNamespacesPos++;
                    }
                }

                // Set the element name
                setElementName(e.getNodeName());
                depth++;
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                // Only the state changes; readContent and whitespaceContent read the node at
                // currentNode when called.
                state = CONTENT; // content
                break; // actual reading of content will be done on demand in
            // readContent

            case Node.ENTITY_REFERENCE_NODE:
                // expand entity reference?
            case Node.COMMENT_NODE:
            case Node.DOCUMENT_TYPE_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.NOTATION_NODE:
            default:
                // ignore this type of node, move on
                next();
            }
        }

        return state;
    }

    public byte currentState() {
        return state;
    }

    /**
     * Returns the value of the text or CDATA node under the cursor; valid only in the CONTENT
     * state.
     */
    public String readContent() throws TokenizerException {
        if (state != CONTENT) {
            throw new TokenizerException("No content available");
        }
        Node contentNode = currentElement.getChildNodes().item(currentNode);
        return contentNode.getNodeValue();
    }

    /**
     * Fills a caller-supplied token; on a start token it copies only ordinary attributes into the
     * token's reused Attribute slots and sets attEnd to their count.
     */
    public void readToken(Token stoken) throws TokenizerException, IOException {
        if (state == START_TOKEN) {
            stoken.localName = localName;
            stoken.uri = uri;
            stoken.prefix = prefix;
            stoken.type = START_TOKEN; // start element
            // Perform attribute filling
            NamedNodeMap attrs = currentElement.getAttributes();
            int count = attrs.getLength();
            // Capacity is requested for all attributes, which covers the namespace declarations
            // that are then skipped.
            stoken.ensureCapacity(count);
            int size = 0;

            for (int i = 0; i < count; i++) {
                // read all attributes that are not namespace
                // declarations
                Attr attr = (Attr) attrs.item(i);
                String name = attr.getName();

                if (!name.startsWith("xmlns:") && !"xmlns".equals(name)) {
                    String value = attr.getValue();
                    fillAttr(stoken.attArr[size], name, value);
                    size++;
                }
            }
            stoken.attEnd = size;
        } else if (state == END_TOKEN) {
            stoken.localName = localName;
            stoken.uri = uri;
            // The end token sets only name, URI and type; prefix keeps whatever the token held
            // before.
            stoken.type = END_TOKEN; // end element
        } else {
            throw new TokenizerException("No token available");
        }

    }

    /**
     * Splits the qualified name at its first colon and resolves the prefix against the bindings
     * now in scope.
     */
    private void fillAttr(/* out */ Attribute dst, String name, String value) {
        dst.qName = name;
        dst.value = value;

        int collonPos = name.indexOf(":");

        if (collonPos != -1) {
            dst.localName = name.substring(collonPos + 1);
            String prefix = name.substring(0, collonPos);
            dst.uri = getNamespaceForPrefix(prefix);
            dst.prefix = prefix;
        } else {
            // attribute has no namespace
            dst.uri = null;
            dst.localName = name;
            dst.prefix = null;
        }

    }

    /**
     * True when every character is XML whitespace (space, tab, CR, LF), and also for empty text.
     */
    public boolean whitespaceContent() throws TokenizerException {
        if (state != CONTENT) {
            throw new TokenizerException("No content available");
        }

        char[] content = currentElement.getChildNodes().item(currentNode).getNodeValue().toCharArray();

        for (int i = 0; i < content.length; i++) {
            if (!isS(content[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * A read-only view that tracks later changes to the bindings as the cursor moves, not a
     * snapshot.
     */
    public Map getCurrentPrefixMap() {
        return Collections.unmodifiableMap(prefixMap);
    }

    /**
     * Appends to the stack the current element's declarations that do not repeat a declaration
     * with the same prefix and URI on the parent, and returns how many were added. It must be
     * called while positioned on a start token, after next() has raised depth.
     */
    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        int localNamespacesStart = 0;
        int overwrittenStart = 0;
        int previousLocalNamespacesStart = 0;

        int index = 0;

        // After entering an element at depth d, its declarations start at nsPosStackLocal[d - 1];
        // at depth 0 the range starts at 0 and covers the inherited declarations collected by the
        // constructor.
        if (depth > 0) {
            localNamespacesStart = nsPosStackLocal[depth - 1];
            overwrittenStart = nsPosStackOverridden[depth - 1];
        }

        int localNamespacesSize = localNamespacesPos - localNamespacesStart;
        int overwrittenSize = overwrittenNamespacesPos - overwrittenStart;
        int previousLocalNamespacesSize = -1;

        if (depth > 1) {
            previousLocalNamespacesStart = nsPosStackLocal[depth - 2];
            previousLocalNamespacesSize = localNamespacesStart - previousLocalNamespacesStart;
        }

        // At depth 1 the parent is the root, whose range is the constructor's block starting at 0;
        // at depth 0 the size stays -1, so nothing is filtered out.
        if (depth == 1) {
            previousLocalNamespacesStart = 0;
            previousLocalNamespacesSize = localNamespacesStart - previousLocalNamespacesStart;
        }

        // New entries are written after the slots already in use, and used grows only by the
        // number actually added.
        int used = prefixes.used;

        // Enlarge stack (if necessary)
        prefixes.enlarge(localNamespacesSize);

        // Loop through namespaces defined at current depth and search for ones
        // unknown at previous depth
        for (int i = 0; i < localNamespacesSize; i++) {
            boolean add = true;

            for (int k = 0; k < previousLocalNamespacesSize; k++) {
                if (localNamespacesPrefix[localNamespacesStart + i]
                        .equals(localNamespacesPrefix[previousLocalNamespacesStart + k])
                        && localNamespacesURI[localNamespacesStart + i]
                                .equals(localNamespacesURI[previousLocalNamespacesStart + k])) {
                    add = false;
                    break;
                }
            }

            if (add) {
                prefixes.prefixes[index + used] = localNamespacesPrefix[localNamespacesStart + i];
                prefixes.prefixValues[index + used] = localNamespacesURI[localNamespacesStart + i];
                prefixes.previousPrefixValues[index + used] = null;

                // When a declaration shadowed a binding with a different URI, that earlier URI
                // goes into previousPrefixValues; otherwise it stays null.
                for (int j = 0; j < overwrittenSize; j++) {
                    if (overwrittenNamespacesPrefix[overwrittenStart + j].equals(prefixes.prefixes[index + used])) {
                        if (!overwrittenNamespacesURI[overwrittenStart + j]
                                .equals(prefixes.prefixValues[index + used])) {
                            prefixes.previousPrefixValues[index + used] = overwrittenNamespacesURI[overwrittenStart + j];
                            break;
                        }
                    }
                }

                index++;
            }
        }

        prefixes.used += index;

        return index;
    }

    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        return TokenizerWrapper.getDOMRepresentation(this, doc);
    }

    /**
     * Matches the four characters of the XML S production.
     */
    private boolean isS(char ch) {
        return ((ch == 0x20) || (ch == 0x9) || (ch == 0xd) || (ch == 0xa));
    }

    /**
     * Copies min(old, new) elements into a fresh array, so it can shrink as well as grow.
     */
    private String[] resizeStringArray(String[] array, int newSize) {
        String[] newArr = new String[newSize];

        int oldSize = array.length;

        if (newSize < oldSize) {
            System.arraycopy(array, 0, newArr, 0, newSize);
        } else {
            System.arraycopy(array, 0, newArr, 0, oldSize);
        }

        return newArr;
    }

    private int[] resizeIntArray(int[] array, int newSize) {
        int[] newArr = new int[newSize];

        int oldSize = array.length;

        if (newSize < oldSize) {
            System.arraycopy(array, 0, newArr, 0, newSize);
        } else {
            System.arraycopy(array, 0, newArr, 0, oldSize);
        }

        return newArr;
    }

    /**
     * A null or empty name leaves localName, prefix and uri as they were; an unbound prefix gives
     * a null uri.
     */
    private void setElementName(String name) {
        if (name == null || "".equals(name)) {
        } else {
            int collonPos = name.indexOf(":");

            if (collonPos != -1) {
                localName = name.substring(collonPos + 1);
                prefix = name.substring(0, collonPos);
                uri = (String) prefixMap.get(prefix);
            } else {
                localName = name;
                prefix = null;
                uri = (String) prefixMap.get("");
            }
        }
    }

}
