/*
 * Keeps an ordered list of parsed DOM documents: the main configuration always goes in first, and
 * package documents added by update follow, keyed by their reference location. Every lookup walks
 * a snapshot of that list in order, so the first match wins and entries in the main document
 * shadow package entries with the same type and name. Entries wrap live elements, and narrow
 * returns a proxy whose View handler reads and writes attributes and child elements directly on
 * the DOM. Each write through a view marks its owning document as changed, flush writes changed
 * file-backed documents back, and update() re-reads or drops documents whose file changed or
 * disappeared. All access to the list is synchronized on it, and readers iterate over copied
 * arrays.
 */
package org.garnetor.config;

import com.garnetor.debug.Category;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspInternalException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The IConfigurator over XML documents: the main configuration (<code>conf/wasp.xml</code> under
 * <code>wasp.location</code>, or <code>wasp.config.location</code>) and one document per
 * <code>update</code> call (packages). Every element child of a document root is a top entry:
 * element name = type, <code>name</code> attribute = name. <code>Configurable.narrow</code> is a
 * {@link Proxy} over the entry's element (see {@link View}).
 */
public class XMLConfigurator implements IConfigurator {
    private static final Category log = Category.getCategory("org.garnetor.config.XMLConfigurator");

    /** documents in load order, the main one first */
    private final List docs = new ArrayList();
    /**
     * Set by init to the file URL of wasp.location with a trailing slash, for example
     * "file:/opt/wasp/"; it stays null until init runs and is kept after destroy.
     */
    private String waspLocation;

    public void init(Map applicationContext) {
        init(applicationContext, false);
    }

    /** Reads the main configuration. The <code>lock</code> flag is not used. */
    public void init(Map applicationContext, boolean lock) {
        // wasp.location must be present: a null value makes the File constructor throw
        // NullPointerException.
        File home = new File((String) applicationContext.get("wasp.location")).getAbsoluteFile();
        waspLocation = fileURL(home, true);
        String location = (String) applicationContext.get("wasp.config.location");
        File main;
        if (location == null) {
            main = new File(home, "conf/wasp.xml");
        } else {
            // A "file:" prefix is cut off, so "file:/etc/w.xml" becomes "/etc/w.xml"; a path that
            // is still relative is resolved under the home directory.
            if (location.startsWith("file:"))
                location = location.substring(5);
            main = new File(location);
            if (!main.isAbsolute())
                main = new File(home, location);
        }
        // The list is cleared and the main document added under the lock, so a concurrent snapshot
        // sees either the old list or the new one. If load throws, the list is left empty. The
        // main document always sits at index 0, which put never replaces.
        synchronized (docs) {
            docs.clear();
            docs.add(load(main, null, strip(waspLocation)));
        }
        log.debug("Configuration read from " + main);
    }

    /**
     * After this, lookups return null or empty arrays until init is called again.
     */
    public void destroy() {
        synchronized (docs) {
            docs.clear();
        }
    }

    /** @return the first top entry named <code>alias</code>, of any type */
    public Configurable getConfigurable(String alias) {
        // A null type makes find accept top entries of any element name.
        return find(null, alias);
    }

    /** @return the first top entry of type <code>key</code> named <code>residue</code>, or null */
    public Configurable getConfigurable(String key, String residue) {
        return find(key, residue);
    }

    /** @return the entry a narrowed view (or a Configurable) stands for, or null */
    public Configurable getConfigurable(Object key) {
        // Entry equality is element identity, so the Entry built here equals any other Entry over
        // the same element.
        if (key instanceof Configurable)
            return (Configurable) key;
        if (key != null && Proxy.isProxyClass(key.getClass())) {
            InvocationHandler h = Proxy.getInvocationHandler(key);
            if (h instanceof View)
                return new Entry(((View) h).element);
        }
        return null;
    }

    /** Writes every changed document that was read from a file back to it. */
    public void flush() {
        // Works on a snapshot so files are written without holding the lock. Documents read from a
        // stream (file null) are never written. Any exception stops the loop and leaves later
        // documents unwritten.
        Object[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            Doc doc = (Doc) all[i];
            if (doc.file == null || !doc.changed)
                continue;
            try {
                TransformerFactory.newInstance().newTransformer().transform(
                    new DOMSource(doc.document), new StreamResult(doc.file));
                // Saving the new timestamp stops update() from re-reading a file that was just
                // written.
                doc.changed = false;
                doc.modified = doc.file.lastModified();
            } catch (Exception e) {
                throw new RuntimeWrappedException("Cannot write configuration " + doc.file, e);
            }
        }
    }

    /**
     * Only direct element children of each root are matched, in list and document order, and every
     * call wraps them in new Entry objects; a null category throws NullPointerException.
     */
    public Configurable[] getTopEntries(String category) {
        List result = new ArrayList();
        Object[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            for (Node n = ((Doc) all[i]).document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && category.equals(localName(n)))
                    result.add(new Entry((Element) n));
            }
        }
        return (Configurable[]) result.toArray(new Configurable[result.size()]);
    }

    public String getWaspLocation() {
        return waspLocation;
    }

    /**
     * Drops the documents whose file is gone and re-reads those whose file changed since it was
     * read.
     */
    public void update() {
        Object[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            Doc doc = (Doc) all[i];
            // Skips stream documents and files that still exist with an unchanged timestamp.
            if (doc.file == null || (doc.file.exists() && doc.file.lastModified() == doc.modified))
                continue;
            synchronized (docs) {
                // Re-checks by identity under the lock, since another thread may have removed or
                // replaced this Doc after the snapshot was taken.
                int at = docs.indexOf(doc);
                if (at < 0)
                    continue;
                // A re-read keeps the old reference location and replaces the document, so
                // unflushed changes to it are lost; a parse failure propagates to the caller.
                if (!doc.file.exists())
                    docs.remove(at);
                else
                    docs.set(at, load(doc.file, null, doc.referenceLocation));
            }
        }
    }

    /**
     * Adds (or replaces) the document of a file. Its reference location is the directory above
     * <code>WASP-INF</code> for <code>.../WASP-INF/wasp.xml</code>, else the file URL.
     */
    public void update(File configDoc) {
        // For /apps/pkg/WASP-INF/wasp.xml, fileURL gives "file:/apps/pkg/WASP-INF/wasp.xml" and
        // strip reduces it to "file:/apps/pkg", so re-adding the same package replaces its earlier
        // document.
        put(load(configDoc, null, strip(fileURL(configDoc.getAbsoluteFile(), false))));
    }

    /** Adds (or replaces) the document read from a stream, for the location <code>key</code>. */
    public void update(InputStream configDoc, String key) {
        // The document has no file, so update() never re-reads it and flush never writes it; load
        // does not close the stream.
        put(load(null, configDoc, strip(key)));
    }

    /** @return a detached entry (type <code>runtime</code>) in a document of its own, never written */
    public Configurable newRuntimeConfigurable() {
        // The new document is never added to the list, so the entry's reference location is null
        // and writes to it mark nothing changed.
        Document d = newDocument();
        Element e = d.createElementNS(null, "runtime");
        d.appendChild(e);
        return new Entry(e);
    }

    /** Copies the attributes of <code>defaultsNode</code> that <code>configurable</code> lacks. */
    public Configurable setDefaultsOnConfigurable(Configurable configurable, Configurable defaultsNode) {
        // Only attributes are copied; existing ones keep their values. The element is changed
        // directly, so no document is marked changed and flush will not write it unless a view
        // setter does.
        Element target = configurable.getElement();
        NamedNodeMap attrs = defaultsNode.getElement().getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (!target.hasAttribute(a.getName()))
                target.setAttribute(a.getName(), a.getValue());
        }
        return configurable;
    }

    public String getReferenceLocation(Element element) {
        Doc doc = docOf(element);
        // Null for elements of documents outside the list, such as runtime entries or documents
        // that were dropped or replaced.
        return doc == null ? null : doc.referenceLocation;
    }

    // ---------------------------------------------------------------- helpers

    /** A loaded document and the location it was loaded for. */
    static class Doc {
        Document document;
        File file;
        String referenceLocation;
        /**
         * File timestamp taken at load time, compared by update().
         */
        long modified;
        /**
         * Set by View.set and cleared by flush after a successful write.
         */
        boolean changed;
    }

    private Object[] snapshot() {
        synchronized (docs) {
            return docs.toArray();
        }
    }

    /**
     * Replaces the first document after index 0 that has an equal reference location, otherwise
     * appends. A null reference location never matches, so such documents are always appended.
     */
    private void put(Doc doc) {
        synchronized (docs) {
            for (int i = 0; i < docs.size(); i++) {
                Doc old = (Doc) docs.get(i);
                if (i > 0 && old.referenceLocation != null && old.referenceLocation.equals(doc.referenceLocation)) {
                    docs.set(i, doc);
                    return;
                }
            }
            docs.add(doc);
        }
    }

    private Doc docOf(Element element) {
        Document d = element.getOwnerDocument();
        Object[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            // Compares documents by identity, so an element from a re-read or imported document
            // does not match its predecessor.
            if (((Doc) all[i]).document == d)
                return (Doc) all[i];
        }
        return null;
    }

    private Configurable find(String type, String name) {
        Object[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            for (Node n = ((Doc) all[i]).document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                // A null name never matches, so find returns null for it.
                if (n instanceof Element && (type == null || type.equals(localName(n)))
                        && name != null && name.equals(((Element) n).getAttribute("name")))
                    return new Entry((Element) n);
            }
        }
        return null;
    }

    /**
     * Exactly one of file or in is used. With a file, the timestamp is read before the stream is
     * opened, and only the stream opened here is closed.
     */
    private static Doc load(File file, InputStream in, String referenceLocation) {
        Doc doc = new Doc();
        doc.file = file;
        doc.referenceLocation = referenceLocation;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives parsed elements a local name, so a prefixed element such
            // as p:transport matches the type "transport".
            f.setNamespaceAware(true);
            if (file != null) {
                doc.modified = file.lastModified();
                in = new FileInputStream(file);
            }
            try {
                doc.document = f.newDocumentBuilder().parse(in);
            } finally {
                if (file != null)
                    in.close();
            }
        } catch (Exception e) {
            throw new RuntimeWrappedException(new WaspInternalException(
                "Cannot read configuration " + (file != null ? file.toString() : referenceLocation), e));
        }
        return doc;
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /** <code>file:</code> URL of a path (not encoded, like <code>File.toURL</code>). */
    static String fileURL(File f, boolean directory) {
        // On Windows, C:\wasp becomes "file:/C:/wasp"; with directory true a slash is appended,
        // giving "file:/C:/wasp/".
        String p = f.getPath().replace(File.separatorChar, '/');
        if (!p.startsWith("/"))
            p = "/" + p;
        if (directory && !p.endsWith("/"))
            p = p + "/";
        return "file:" + p;
    }

    /** Drops a trailing <code>/WASP-INF/wasp.xml</code> and a trailing slash. */
    static String strip(String location) {
        // "file:/apps/pkg/WASP-INF/wasp.xml" becomes "file:/apps/pkg", and "file:/opt/wasp/"
        // becomes "file:/opt/wasp"; null passes through unchanged.
        if (location == null)
            return null;
        if (location.endsWith("/WASP-INF/wasp.xml"))
            location = location.substring(0, location.length() - "/WASP-INF/wasp.xml".length());
        if (location.endsWith("/"))
            location = location.substring(0, location.length() - 1);
        return location;
    }

    static String localName(Node n) {
        // getLocalName is null for nodes created by non-namespace DOM methods, so the full node
        // name is used instead.
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /** One top entry (or a child element) of a document. */
    class Entry implements Configurable {
        final Element element;

        Entry(Element element) {
            this.element = element;
        }

        public Object narrow(Class configInterface) {
            // Each call makes a new proxy using the interface's own class loader; Proxy rejects a
            // class that is not an interface with IllegalArgumentException.
            return Proxy.newProxyInstance(configInterface.getClassLoader(),
                new Class[] {configInterface}, new View(element));
        }

        public String getName() {
            // hasAttribute tells an absent name (null) apart from an empty one.
            return element.hasAttribute("name") ? element.getAttribute("name") : null;
        }

        public String getType() {
            return localName(element);
        }

        public String getReferenceLocation() {
            return XMLConfigurator.this.getReferenceLocation(element);
        }

        public Element getElement() {
            return element;
        }

        public boolean equals(Object o) {
            return o instanceof Entry && ((Entry) o).element == element;
        }

        public int hashCode() {
            return element.hashCode();
        }

        public String toString() {
            return "<" + getType() + " name=\"" + getName() + "\">";
        }
    }

    /**
     * The live view of an element behind every narrowed config interface. <code>getX()</code> or
     * <code>isX()</code> read attribute <code>x</code> (String, boolean, int, long and their
     * wrappers, QName as <code>{ns}local</code>, String[] space-separated); a getter returning a
     * config interface reads child element <code>x</code>, one returning an array of them all
     * such children; <code>setX</code> writes (a view value replaces the children <code>x</code>,
     * null removes); <code>newX()</code> makes a detached child <code>x</code>. A missing
     * primitive throws IllegalStateException, a missing object is null.
     */
    class View implements InvocationHandler {
        final Element element;

        View(Element element) {
            this.element = element;
        }

        public Object invoke(Object proxy, Method m, Object[] args) {
            String n = m.getName();
            int argc = args == null ? 0 : args.length;
            // equals compares proxies by identity, so two views of the same element are not equal;
            // any other Object method falls through to the description string.
            if (m.getDeclaringClass() == Object.class) {
                if (n.equals("equals"))
                    return Boolean.valueOf(proxy == args[0]);
                if (n.equals("hashCode"))
                    return new Integer(System.identityHashCode(proxy));
                return "view of " + new Entry(element);
            }
            // getServerPort reads property "serverPort", and isServer reads "server".
            if (argc == 0 && n.startsWith("get") && n.length() > 3)
                return get(property(n, 3), m.getReturnType());
            if (argc == 0 && n.startsWith("is") && n.length() > 2)
                return get(property(n, 2), m.getReturnType());
            if (argc == 0 && n.startsWith("new") && n.length() > 3) {
                // The child is created in the same document and namespace but is not attached;
                // passing the returned view to the matching setX appends it.
                Element child = element.getOwnerDocument().createElementNS(element.getNamespaceURI(), property(n, 3));
                return new Entry(child).narrow(m.getReturnType());
            }
            if (argc == 1 && n.startsWith("set") && n.length() > 3) {
                set(property(n, 3), args[0]);
                return null;
            }
            // Accessors with the wrong argument count or an unknown prefix fall through to this
            // exception.
            throw new IllegalArgumentException("Not a configuration accessor: " + m);
        }

        private Object get(String name, Class type) {
            // Interface return types read child elements, so a property name can mean an attribute
            // or a child depending only on the getter's return type.
            if (type.isInterface())
                return child(name, type);
            if (type.isArray() && type.getComponentType().isInterface()) {
                List found = children(name);
                Object array = Array.newInstance(type.getComponentType(), found.size());
                for (int i = 0; i < found.size(); i++)
                    Array.set(array, i, new Entry((Element) found.get(i)).narrow(type.getComponentType()));
                return array;
            }
            if (!element.hasAttribute(name)) {
                // A missing primitive throws here; TransportRepositoryImpl.addTransport catches
                // this when the server attribute is absent and treats it as false.
                if (type.isPrimitive())
                    throw new IllegalStateException("Attribute '" + name + "' missing on " + new Entry(element));
                return null;
            }
            String v = element.getAttribute(name);
            if (type == String.class)
                return v;
            // Strings keep their whitespace, while other types are trimmed first. Boolean.valueOf
            // gives false for anything but "true" in any case, and bad numbers throw
            // NumberFormatException.
            v = v.trim();
            if (type == boolean.class || type == Boolean.class)
                return Boolean.valueOf(v);
            if (type == int.class || type == Integer.class)
                return Integer.valueOf(v);
            if (type == long.class || type == Long.class)
                return Long.valueOf(v);
            // Parses "{urn:x}svc" into namespace urn:x and local part svc.
            if (type == QName.class)
                return QName.valueOf(v);
            if (type == String[].class) {
                // " a  b c" gives {"a","b","c"}; an attribute of only spaces gives an empty array.
                StringTokenizer st = new StringTokenizer(v);
                String[] r = new String[st.countTokens()];
                for (int i = 0; i < r.length; i++)
                    r[i] = st.nextToken();
                return r;
            }
            throw new IllegalArgumentException("Unsupported configuration type " + type.getName());
        }

        private Object child(String name, Class type) {
            List found = children(name);
            // Only the first matching child is used; any others are ignored.
            return found.isEmpty() ? null : new Entry((Element) found.get(0)).narrow(type);
        }

        private List children(String name) {
            List r = new ArrayList();
            // Only direct children are searched, matched by local name in any namespace.
            for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element && name.equals(localName(c)))
                    r.add(c);
            }
            return r;
        }

        private void set(String name, Object value) {
            if (value != null && Proxy.isProxyClass(value.getClass())
                    && Proxy.getInvocationHandler(value) instanceof View) {
                Element child = ((View) Proxy.getInvocationHandler(value)).element;
                // Old children with this name are removed first. The appended element keeps its
                // own name, which equals x when it came from newX.
                removeChildren(name);
                if (child.getOwnerDocument() != element.getOwnerDocument())
                    child = (Element) element.getOwnerDocument().importNode(child, true);
                element.appendChild(child);
            } else if (value == null) {
                // Null clears both the attribute and any children of that name.
                element.removeAttribute(name);
                removeChildren(name);
            } else if (value instanceof String[]) {
                String[] a = (String[]) value;
                // {"a","b"} is joined as "a b", which the getter's tokenizer splits back into the
                // same array.
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < a.length; i++)
                    sb.append(i > 0 ? " " : "").append(a[i]);
                element.setAttribute(name, sb.toString());
            } else {
                // Integer 8080 is written as "8080", and a QName as "{ns}local", matching what the
                // getter parses.
                element.setAttribute(name, value.toString());
            }
            // Marks the owning document for flush; elements of runtime or replaced documents have
            // no Doc and are left unmarked.
            Doc doc = docOf(element);
            if (doc != null)
                doc.changed = true;
        }

        private void removeChildren(String name) {
            // children returns a separate list, so nodes can be removed without breaking the
            // sibling walk.
            Iterator it = children(name).iterator();
            while (it.hasNext())
                element.removeChild((Node) it.next());
        }
    }

    private static String property(String method, int prefix) {
        // Only the first letter after the prefix is lowercased: getServerPort becomes
        // "serverPort", while getURL becomes "uRL".
        return Character.toLowerCase(method.charAt(prefix)) + method.substring(prefix + 1);
    }
}
