/*
 * Records a document in memory through the writer calls and replays it through the tokenizer
 * calls. enter, writeContent and leave append a state code per event to states, element holders to
 * elements and text to contentArray. next then walks states from the start with its own r-prefixed
 * cursors, matching each START_TOKEN to the next holder and each CONTENT to the next string. Both
 * sides scope namespaces alike: flat stacks of declared pairs and of shadowed bindings, unwound on
 * each end tag to heights saved in the element's holder.
 */
package org.garnetor.xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Allows for parsing and generation of xml documents. Does not
 * support io operations. In other words instances of this class
 * can just be used in memory.
 * 
 */

public class XMLWriterReader implements Tokenizer, TokenWriter {
    private static final int INITIAL_NSR_STACK_SIZE = 8;
    private static final int NSR_STACK_INCREMENT = 8;

    private StringArray contentArray = new StringArray();
    private StartElementArray elements = new StartElementArray();
    /**
     * One state code per written event in write order; this list alone drives next, while the
     * other arrays are read by cursors that advance as their event kinds come up.
     */
    private IntArray states = new IntArray();
    
    /**
     * Counter behind generated prefixes; it is never reset, so generated names are never repeated.
     */
    int nextPrefix;
    /**
     * Index of the open element in elements; -1 before the first enter, and -2 once the top-level
     * element has been left, which enter and leave both reject.
     */
    int currentElementPos = -1;
    
    /**
     * Prefix and URI pairs declared in the open elements, laid out as prefix, uri, prefix, uri;
     * localNamespacesPos is the next free slot and stays even.
     */
    String[] localNamespaces = new String[16];
    int localNamespacesPos;
    
    /**
     * Pairs of a prefix and the URI it was bound to before a nested declaration shadowed it, kept
     * so leave can restore the outer binding.
     */
    String[] overwrittenNamespaces = new String[16];
    int overwrittenNamespacesPos;
    
    /**
     * Writer-side bindings in both directions for the current scope only; setPrefixForNamespace
     * and leave update both maps together.
     */
    public Map namespaceMap = new HashMap();
    public Map prefixMap = new HashMap();
    
    /**
     * True from enter until content is written or an element is left; attributes and namespace
     * declarations are accepted only while it is set.
     */
    boolean inElement;
    
    public void flush() {
    }
    
    public void enter(String namespace, String name) {
        // the last check is here to distinguish the state where no element was
        // created from the state where the top level element was already closed
        if (currentElementPos == -2) {
            throw new IllegalStateException("Cannot create new element, top level element is already closed");
        }
        inElement = true;
        StartElementHolder el = new StartElementHolder(name, namespace);
        // The holder remembers its parent index and both namespace stack heights, so leave can
        // return to exactly this scope.
        el.parentElementPos = currentElementPos;
        el.parentNSStackPos[0] = localNamespacesPos;
        el.parentNSStackPos[1] = overwrittenNamespacesPos;
        elements.add(el);
        currentElementPos = elements.getLength() - 1;
        states.add(Tokenizer.START_TOKEN);
    }
    
    public void writeAttribute(String namespace, String name, String value)
    throws IllegalStateException {
        if (!inElement) {
            throw new IllegalStateException("Not in element");
        }
        String prefix;
        // A null or empty namespace gives an unprefixed attribute; otherwise the prefix is reused
        // or generated, and a new one is declared on the current element.
        if (namespace == null || namespace.length() <= 0) {
            prefix = null;
        } else {
            prefix = getPrefixForNamespace(namespace);
        }
        StartElementHolder el = (StartElementHolder) elements.get(currentElementPos);
        el.addAttribute(name, namespace, prefix, value);
    }
    
    public void writeXmlAttribute(String name, String value) 
    throws IllegalStateException {
        if (!inElement) {
            throw new IllegalStateException("Not in element");
        }
        StartElementHolder el = (StartElementHolder) elements.get(currentElementPos);
        // The reserved xml prefix is stored with a null namespace and never declared, so it adds
        // nothing to the namespace stacks.
        el.addAttribute(name, null, "xml", value);       
    }
    
    public void writeContent(String content) throws IOException, IllegalStateException {
        // Content needs an open element, so both -1 and -2 fail here. Clearing inElement means no
        // more attributes can be added to this element.
        if (currentElementPos < 0) {
            throw new IllegalStateException("Not in element");
        }
        inElement = false;
        contentArray.add(content);
        states.add(Tokenizer.CONTENT);
    }
    
    public void leave() throws IOException, IllegalStateException {
        if (currentElementPos == -2) {
            throw new IllegalStateException("Already left top level element");
        }
        states.add(Tokenizer.END_TOKEN);
        // inElement is set before the prefix lookup below because setPrefixForNamespace rejects
        // calls outside an element, even after content was written.
        inElement = true;
        StartElementHolder el = (StartElementHolder) elements.get(currentElementPos);
        // if namespace already exists - no problem
        if (el.namespace != null && el.namespace.length() > 0) {
            // Binding the element's own namespace while currentElementPos still points at it puts
            // any new declaration on this element's holder, where the reader will find it; the
            // writer-side binding is unwound just below.
            getPrefixForNamespace(el.namespace);
        }
        currentElementPos = el.parentElementPos;
        // A parent of -1 means the top-level element closed, and -2 then blocks any further enter,
        // leave or content.
        if (currentElementPos == -1) {
            currentElementPos = -2;
        }
        // remove all local namespaces,  
        for (int i = el.parentNSStackPos[0]; i < localNamespacesPos; i += 2) {
            prefixMap.remove(localNamespaces[i]);
            namespaceMap.remove(localNamespaces[i + 1]);
        }
        localNamespacesPos = el.parentNSStackPos[0];
        // return all overwritten namespaces
        for (int i = el.parentNSStackPos[1]; i < overwrittenNamespacesPos; i += 2) {
            // Example: an outer element binds p to A and a child rebinds p to B, giving local
            // p,A,p,B and overwritten p,A. Leaving the child removes p and B from slot 2 up, then
            // puts p to A and A to p back.
            prefixMap.put(overwrittenNamespaces[i],
            overwrittenNamespaces[i + 1]);
            namespaceMap.put(overwrittenNamespaces[i + 1],
                             overwrittenNamespaces[i]);
        }
        overwrittenNamespacesPos = el.parentNSStackPos[1];
        inElement = false;
        if (el.parentElementPos == -1) {
            // END_DOCUMENT is recorded only after the top-level end tag, which lets next tell a
            // finished document from one still open.
            states.add(Tokenizer.END_DOCUMENT);
            if (localNamespacesPos != 0 || overwrittenNamespacesPos != 0) {
                return;
            }
        }
    }
    
    public String getPrefixForNamespace(String namespace)
    throws IllegalStateException {
        // An existing binding is reused. Otherwise the counter supplies a new name, so the first
        // two generated prefixes are ns0 and ns1 even if ns0 left scope between them.
        String prefix = (String) namespaceMap.get(namespace);
        if (prefix != null) {
            return prefix;
        }
        prefix = "ns" + nextPrefix++;
        setPrefixForNamespace(prefix, namespace);
        return prefix;
    }
    
    public void setPrefixForNamespace(String prefix, String namespace)
    throws IllegalStateException {
        if (!inElement) {
            throw new IllegalStateException("Not in element");
        }
        // A null prefix is stored as the empty string, the default-namespace binding.
        if (prefix == null) {
            prefix = "";
        }
        // The stacks start at 16 and grow by 16, so with an even height this check always leaves
        // room for both entries of the pair.
        if (localNamespacesPos >= localNamespaces.length) {
            localNamespaces = resizeStringArray(localNamespaces,
                                 localNamespaces.length + 16);
        }
        if (overwrittenNamespacesPos >= overwrittenNamespaces.length) {
            overwrittenNamespaces =
               resizeStringArray(overwrittenNamespaces,
                                 overwrittenNamespaces.length + 16);
        }
        localNamespaces[(localNamespacesPos++)] = prefix;
        localNamespaces[(localNamespacesPos++)] = namespace;
        // When the prefix is already bound, its previous URI is saved for leave to restore, and
        // that URI's reverse entry is dropped so lookups of it no longer return this prefix.
        if (prefixMap.containsKey(prefix)) {
            overwrittenNamespaces[(overwrittenNamespacesPos++)] = prefix;
            overwrittenNamespaces[(overwrittenNamespacesPos++)] =
               (String) prefixMap.get(prefix);
            namespaceMap.remove(prefixMap.get(prefix));
        }
        prefixMap.put(prefix, namespace);
        namespaceMap.put(namespace, prefix);
        StartElementHolder el = (StartElementHolder) elements.get(currentElementPos);
        // The declaration is also stored on the holder, because the reader rebuilds its scope only
        // from these per-element lists.
        el.addNamespace(prefix, namespace);
    }
    
    private int rCurrentElementPos = -1;
    /**
     * Reader cursors are separate from the writer's fields; the content index starts at -1 and
     * rises once per CONTENT, so it indexes contentArray directly.
     */
    private int rCurrentContentPos = -1;
    private byte rCurrentState;
    /**
     * Holders are consumed in the order enter added them, so this index just rises with each
     * START_TOKEN.
     */
    private int rNextElementPos;
    private boolean reportedEnd;
    private String[] rLocalNamespaces = new String[16];
    int rLocalNamespacesPos;
    private String[] rOverwrittenNamespaces = new String[16];
    int rOverwrittenNamespacesPos;
    private Map rPrefixMap = new HashMap();
    private int rCurrentStatePos;
    /**
     * Name and namespace of the element just closed, saved because END_TOKEN moves
     * rCurrentElementPos to the parent.
     */
    private String rEndElementName;
    private String rEndElementNamespace;
    
    public String getLocalName() throws TokenizerException {
        if (rCurrentState != Tokenizer.START_TOKEN &&
            rCurrentState != Tokenizer.END_TOKEN) {
            throw new TokenizerException("Must be in START_TOKEN or END_TOKEN state");
        }
        return rCurrentState == Tokenizer.END_TOKEN ? rEndElementName : ((StartElementHolder) elements.get(rCurrentElementPos)).localname;
    }
    
    public String getNamespace() throws TokenizerException {
        if (rCurrentState != Tokenizer.START_TOKEN &&
            rCurrentState != Tokenizer.END_TOKEN) {
            throw new TokenizerException("Must be in START_TOKEN or END_TOKEN state");
        }
        return rCurrentState == Tokenizer.END_TOKEN ? rEndElementNamespace : ((StartElementHolder)elements.get(rCurrentElementPos)).namespace;
    }
        
    public String getNamespaceForPrefix(String prefix) {
        return (String) rPrefixMap.get(prefix);
    }
  
    public QName parseQName(String qName) {
       // Resolves against the reader's current bindings. A name starting with a brace goes to
       // QName.valueOf, p:local looks up p and throws on an unbound prefix, and a name without a
       // colon takes the empty-prefix binding. Null or empty input gives null.
       QName retval = null;
       
       if (qName != null && !"".equals(qName)) {
           if (qName.charAt(0) == '{') {
              return QName.valueOf(qName);              
           } else {
              int index = qName.indexOf(":");
              String localName = null;
              String prefix = null;
              String uri = null;
    
              if (index != -1) {
                 localName = qName.substring(index + 1, qName.length());
                 prefix = qName.substring(0, index);
                 uri = (String) rPrefixMap.get(prefix);
                    
                 if (uri == null) {
                    throw new RuntimeException("Unknown prefix " + prefix);
                 }
                 retval = new QName(uri, localName);
              } else {
                 uri = (String) rPrefixMap.get("");
                 retval = new QName(uri, qName);
              }
           }
       }
       
       return retval;
    }
    
    public byte next() throws TokenizerException, IOException {
        // reportedEnd is set once END_DOCUMENT has been returned, so one more call fails instead
        // of reading past the end.
        if (reportedEnd) {
            throw new TokenizerException("Already at the end of document");
        }
        // Once every recorded state is read, an empty record counts as an empty document. Anything
        // else means the writer never left its top-level element, whose leave would have added
        // END_DOCUMENT; the message names the writer's open element.
        if (states.getLength() == rCurrentStatePos) {
            if (rCurrentStatePos == 0) {
                return Tokenizer.END_DOCUMENT;
            }
            StartElementHolder el = (StartElementHolder) elements.
                                    get(currentElementPos);
            throw new TokenizerException( "Missing end of [" +
                                         el.namespace + ":" +
                                         el.localname + "] element");
        }
        rCurrentState = (byte)states.get(rCurrentStatePos++);
        switch (rCurrentState) {
           case Tokenizer.END_DOCUMENT : reportedEnd = true;
           break;
           case Tokenizer.START_TOKEN:
              {
              // Each start records the reader's parent and stack heights in the holder, mirroring
              // enter, so END_TOKEN can unwind to them.
              StartElementHolder el = (StartElementHolder) elements.get(rNextElementPos);
              el.rParentElementPos = rCurrentElementPos;
              rCurrentElementPos = rNextElementPos++;
              el.rParentNSStackPos[0] = rLocalNamespacesPos;
              el.rParentNSStackPos [1] = rOverwrittenNamespacesPos;
              // namespacesCount counts array slots, two per declaration, and growth is by that
              // count or 16, whichever is larger. Example: with length 16, height 14 and four
              // slots, 18 are needed, so the array grows to 32.
              if (rLocalNamespaces.length < rLocalNamespacesPos + el.namespacesCount) {
                 int max = el.namespacesCount > 16 ?
                           el.namespacesCount : 16;
                 rLocalNamespaces = resizeStringArray(rLocalNamespaces, rLocalNamespaces.length + max);
              }
              for (int i = 0; i < el.namespacesCount; i += 2) {
                 String prefix = el.definedNamespaces[i];
                 // A prefix already in scope has its outer URI saved before being replaced, as
                 // setPrefixForNamespace does on the writer side.
                 if (rPrefixMap.containsKey(prefix)) {
                    if (rOverwrittenNamespacesPos >= rOverwrittenNamespaces.length) {
                       rOverwrittenNamespaces =
                          resizeStringArray(rOverwrittenNamespaces,
                                            rOverwrittenNamespaces.length + 16);
                    }
                    String uri = (String)rPrefixMap.get(prefix);
                    rOverwrittenNamespaces[(rOverwrittenNamespacesPos++)] =
                       prefix;
                    rOverwrittenNamespaces[(rOverwrittenNamespacesPos++)]= uri;
                 }
                 rLocalNamespaces[(rLocalNamespacesPos++)]= prefix;
                 rLocalNamespaces[(rLocalNamespacesPos++)]= el.definedNamespaces[(i + 1)];
                 rPrefixMap.put(prefix, el.definedNamespaces[(i + 1)]);
              }
              break;
              }
           case Tokenizer.END_TOKEN:
              {
              StartElementHolder el = (StartElementHolder)elements.get(rCurrentElementPos);
              rCurrentElementPos = el.rParentElementPos;
              // This element's declarations are removed first and the bindings they shadowed
              // restored after, because a restored prefix may be among those just removed.
              for (int i = el.rParentNSStackPos[0]; i < rLocalNamespacesPos; i += 2) {
                 rPrefixMap.remove(rLocalNamespaces[i]);
              }
              rLocalNamespacesPos = el.rParentNSStackPos[0];
              for (int i = el.rParentNSStackPos[1]; i < rOverwrittenNamespacesPos; i += 2) {
                 rPrefixMap.put(rOverwrittenNamespaces[i],
                               rOverwrittenNamespaces[(i + 1)]);
              }
              rOverwrittenNamespacesPos = el.rParentNSStackPos[1];
              rEndElementName=el.localname;
              rEndElementNamespace=el.namespace;
              break;
              }
           case Tokenizer.CONTENT:
              // Content strings were added in the same order as CONTENT states, so advancing one
              // index keeps the two aligned.
              rCurrentContentPos++;
              break;
           default:
              break;
        }
        return rCurrentState;
    }
    
    public byte currentState() {
        return rCurrentState;
    }
    public String readContent() throws TokenizerException {
        if (rCurrentState != Tokenizer.CONTENT) {
            throw new TokenizerException("Not in CONTENT state");
        }
        return contentArray.get(rCurrentContentPos);
    }
    
    public void readToken(Token token) throws TokenizerException {
        // For a start tag, attributes are copied field by field into the token's own Attribute
        // slots, which ensureCapacity creates; for an end tag only type, name and namespace
        // change, and the token's attEnd and attributes stay as they were.
        if (rCurrentState == Tokenizer.START_TOKEN) {
            StartElementHolder el = (StartElementHolder) elements.get(rCurrentElementPos);
            token.localName = el.localname;
            token.uri = el.namespace;
            token.type = START_TOKEN;
            token.ensureCapacity(el.attributesCount);
            token.attEnd = el.attributesCount;
            for(int i=0; i<el.attributesCount; i++) {
               Attribute att = token.attArr[i];
               Attribute attS = el.attributes[i];
               att.localName = attS.localName;
               att.prefix = attS.prefix;
               att.qName = attS.qName;
               att.uri = attS.uri;
               att.value = attS.value;
            }
        } else if (rCurrentState == Tokenizer.END_TOKEN) {
            token.type = END_TOKEN;
            token.localName = rEndElementName;
            token.uri = rEndElementNamespace; 
        } else {
            throw new TokenizerException("Invalid state");
        }
    }

    
    public boolean whitespaceContent() throws TokenizerException {
        // Only space, newline, tab and carriage return count, so empty content returns true.
        if (rCurrentState == Tokenizer.CONTENT) {
            char[] content = contentArray.get(rCurrentContentPos).
                                                       toCharArray();
            for (int i = 0; i < content.length; i++) {
                if (!isS(content[i])) {
                    return false;
                }
            }
                  return true;
        }
        throw new TokenizerException("Not in CONTENT state");
    }
    
    public Map getCurrentPrefixMap() {
        // The view is backed by the live map, so it changes as later next calls enter and leave
        // scopes.
        return Collections.unmodifiableMap(rPrefixMap);
    }
    
    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        if (prefixes == null) {
            return 0;
        }
        // Appends the current element's declarations after the stack's used entries and returns
        // the number of pairs. Example: with used 3 and four declaration slots, entries 3 and 4
        // get the two pairs and used becomes 5. It reads rCurrentElementPos, so it applies to the
        // last start tag read.
        int added = 0;
        StartElementHolder el = (StartElementHolder) elements.
                                get(rCurrentElementPos);
        added = el.namespacesCount / 2;
        prefixes.enlarge(prefixes.used + added);
        int aux = prefixes.used + added;
        for (int i = prefixes.used;i < aux;i++) {
            prefixes.prefixes[i] = el.definedNamespaces[((i - prefixes.used) * 2)];
            prefixes.prefixValues[i] = el.definedNamespaces[((i - prefixes.used) * 2 + 1)];
        }
        prefixes.used = aux;
        return added;
    }
    
    public Element getDOMRepresentation(Document doc) throws TokenizerException {
       // Always throws, since no DOM tree is built from the recorded events.
       throw new UnsupportedOperationException("not supported");
    }
    
//// private methods ////////////////////////////////////////////////////////
    private String[] resizeStringArray(String[] array, int newSize) {
        String[] newArr = new String[newSize];
        int oldSize = array.length;
        // Copies the shorter of the two lengths, so a smaller size truncates; callers here only
        // ever grow arrays.
        if (newSize < oldSize) {
            System.arraycopy(array, 0, newArr, 0, newSize);
        } else {
            System.arraycopy(array, 0, newArr, 0, oldSize);
        }
        return newArr;
    }
    
    private boolean isS(char ch) {
        return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r';
    }
}
