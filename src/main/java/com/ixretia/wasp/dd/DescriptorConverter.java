package com.ixretia.wasp.dd;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import com.garnetor.transport.util.URLDecoder;
import com.ixretia.wasp.admin.PackageHelper;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.webservice.PublishException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts a descriptor into a WASP configuration document (<code>WASP-INF/wasp.xml</code>):
 * a <code>config</code> entry named
 * <code>encodeName(context, tns, name)</code>, the package's <code>classSpace</code> (in the boot
 * format: <code>classpath</code> = its classes and jars, <code>parents</code> = the spaces of the
 * library packages it depends on), one
 * <code>ServiceInstance</code> per service instance, one <code>ServiceBinding</code> per service
 * endpoint, the processing entries and the descriptor's own configuration entries.
 */
public class DescriptorConverter {

    /** AdaptorTemplate of the bindings whose endpoint names none. */
    public static final String DEFAULT_ADAPTOR = "default";

    /**
     * Only a descriptor location ending with this gets its WASP-INF/lib jars listed.
     */
    private static final String DD_PATH = "/WASP-INF/package.xml";

    /** The package's class-space name: <code>encodeName(context, tns, name)</code>. */
    public static String resolveClassSpaceName(String context, DeploymentDescriptor dd) {
        // Also the classSpace entry's name, so ServiceInstances without their own classSpace
        // attribute point at it.
        return encodeName(context, dd.getTargetNamespace(), dd.getName());
    }

    /**
     * Writes the configuration document of the package.
     * @param context context of the package (names of its entries)
     * @param systemContext name of the system context (not needed by this format)
     * @param packageClassLoader loader of the package classes (not needed by this format)
     * @param disabled the service instances start disabled
     */
    public static void ddToConfig(DeploymentDescriptor dd, OutputStream out, String context, String systemContext, ClassLoader packageClassLoader, boolean disabled) throws DeploymentException, IOException {
        DeploymentDescriptorImpl d = (DeploymentDescriptorImpl) dd;
        String tns = dd.getTargetNamespace();
        Document doc = WriterImpl.newDocument();
        Element root = doc.createElement("wasp");
        doc.appendChild(root);
        entry(root, "config", encodeName(context, tns, dd.getName()));

        String space = resolveClassSpaceName(context, dd);
        // Space-separated URLs relative to the entry's reference location, as ClassSpaceHelper
        // reads them; the classes directory always comes first.
        StringBuffer classpath = new StringBuffer("WASP-INF/classes/");
        String base = packageDirectory(dd.getLocation());
        // Jars are listed only for a file: package directory; otherwise the classpath is the
        // classes directory alone.
        if (base != null && base.startsWith("file:")) {
            // list() gives null when the lib directory is missing.
            String[] jars = new File(URLDecoder.decodeUrlWorkaround(new URL(base + "/WASP-INF/lib")).getFile()).list();
            if (jars != null) {
                // File.list order is unspecified, and sorting keeps the classpath stable. With
                // b.jar, a.zip and notes.txt the classpath is WASP-INF/classes/ WASP-INF/lib/a.zip
                // WASP-INF/lib/b.jar.
                Arrays.sort(jars);
                for (int j = 0; j < jars.length; j++) {
                    if (jars[j].endsWith(".jar") || jars[j].endsWith(".zip")) {
                        classpath.append(" WASP-INF/lib/").append(jars[j]);
                    }
                }
            }
        }
        StringBuffer parents = new StringBuffer();
        Iterator i = dd.getDependencies().iterator();
        while (i.hasNext()) {
            DeploymentDescriptor referred = ((Dependency) i.next()).getReferredDeploymentDescriptor();
            // Only resolved library dependencies become parents, so the descriptor's dependencies
            // must be resolved before this call.
            if (referred != null && referred.isLibrary()) {
                String referredContext = PackageHelper.getContextFromLocation(String.valueOf(dd.getLocation()), context, String.valueOf(referred.getLocation()));
                parents.append(parents.length() == 0 ? "" : " ").append(resolveClassSpaceName(referredContext, referred));
            }
        }
        Element classSpace = entry(root, "classSpace", space);
        classSpace.setAttribute("classpath", classpath.toString());
        // Left out when empty, so ClassSpaceHelper defaults to wasp; once present, wasp is a
        // parent only if listed.
        if (parents.length() > 0) {
            classSpace.setAttribute("parents", parents.toString());
        }

        i = d.getServiceInstances().iterator();
        while (i.hasNext()) {
            Element instance = (Element) i.next();
            Element e = copy(root, instance, "ServiceInstance");
            // Qualified by context and namespace so instances of different packages do not
            // collide.
            e.setAttribute("name", encodeName(context, tns, instance.getAttribute("name")));
            // An explicit classSpace is kept.
            if (!e.hasAttribute("classSpace")) {
                e.setAttribute("classSpace", space);
            }
            if (disabled) {
                e.setAttribute("disabled", "true");
            }
        }

        i = d.getServiceEndpoints().iterator();
        while (i.hasNext()) {
            Element endpoint = (Element) i.next();
            Element e = copy(root, endpoint, "ServiceBinding");
            // Removed from the copy but read below from the original endpoint.
            e.removeAttribute("path");
            e.removeAttribute("instance");
            e.removeAttribute("wsdl");
            e.removeAttribute("wsdlService");
            e.setAttribute("name", endpoint.getAttribute("path"));
            // Matches the encoded ServiceInstance name written above.
            e.setAttribute("serviceClassRef", encodeName(context, tns, endpoint.getAttribute("instance")));
            if (!e.hasAttribute("adaptor")) {
                e.setAttribute("adaptor", DEFAULT_ADAPTOR);
            }
            if (endpoint.hasAttribute("processing")) {
                // Same encoding as the processing entry ids below.
                e.setAttribute("processing", encodeName(context, tns, endpoint.getAttribute("processing")));
            }
            if (endpoint.hasAttribute("wsdl")) {
                Element wsdl = doc.createElement("wsdl");
                wsdl.setAttribute("file", endpoint.getAttribute("wsdl"));
                if (endpoint.hasAttribute("wsdlService")) {
                    wsdl.setAttribute("service", endpoint.getAttribute("wsdlService"));
                }
                // The wsdl element goes before the endpoint's own children.
                e.insertBefore(wsdl, e.getFirstChild());
            }
        }

        i = dd.getProcessings().values().iterator();
        try {
            while (i.hasNext()) {
                DeploymentDescriptorImpl.ProcessingImpl processing = (DeploymentDescriptorImpl.ProcessingImpl) i.next();
                // Up to four entries share this id; parts skips the empty ones.
                String id = encodeName(context, tns, processing.getName());
                parts(root, "serialization", id, DescriptorHelper.getProcessedSerializations(processing), null);
                parts(root, "InterceptorChain", id, DescriptorHelper.getProcessedInterceptors(processing), null);
                // Handlers come before header processors in the same entry.
                parts(root, "Handlers", id, DescriptorHelper.getProcessedHandlers(processing), DescriptorHelper.getProcessedHeaderProcessors(processing));
                parts(root, "faultSerialization", id, DescriptorHelper.getProcessedFaultSerializations(processing), null);
            }
        } catch (PublishException e) {
            throw new DeploymentException("Can't order the processing parts of package " + dd, e);
        }

        i = d.getConfigEntries().iterator();
        while (i.hasNext()) {
            // Copied as they are, without renaming or name encoding.
            root.appendChild(WriterImpl.copy((Element) i.next(), doc, null));
        }
        WriterImpl.serialize(doc, out);
    }

    /**
     * Unique name of an item (package, service instance, processing) of a package in a context:
     * <code>context/{targetNamespace}name</code>, or <code>{targetNamespace}name</code> in the
     * root context.
     */
    public static String encodeName(String context, String targetNamespace, String name) {
        // ("ctx", "urn:a", "p") gives ctx/{urn:a}p; a null or empty context gives {urn:a}p.
        return (context == null || context.length() == 0 ? "" : context + "/") + "{" + targetNamespace + "}" + name;
    }

    /** URL of the package directory (no trailing '/') for a package.xml location, or null. */
    private static String packageDirectory(String location) {
        // file:/apps/p/WASP-INF/package.xml gives file:/apps/p.
        return location != null && location.endsWith(DD_PATH) ? location.substring(0, location.length() - DD_PATH.length()) : null;
    }

    private static Element child(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    private static Element entry(Element root, String type, String name) {
        Element e = child(root, type);
        e.setAttribute("name", name);
        return e;
    }

    /** Appends a copy of a descriptor element (without namespace) renamed to <code>type</code>. */
    private static Element copy(Element root, Element source, String type) {
        Document doc = root.getOwnerDocument();
        // Renaming with a null namespace makes the output element unqualified.
        Element e = (Element) doc.renameNode(WriterImpl.copy(source, doc, null), null, type);
        root.appendChild(e);
        return e;
    }

    /** Appends an entry holding the parts (without their ordering attributes), if there are any. */
    private static void parts(Element root, String type, String id, Iterator parts, Iterator moreParts) {
        // No entry is written when neither iterator yields anything; the iterators are consumed.
        if (!parts.hasNext() && (moreParts == null || !moreParts.hasNext())) {
            return;
        }
        Element entry = entry(root, type, id);
        appendParts(entry, parts);
        if (moreParts != null) {
            appendParts(entry, moreParts);
        }
    }

    private static void appendParts(Element entry, Iterator parts) {
        while (parts.hasNext()) {
            Element part = (Element) WriterImpl.copy(((DeploymentDescriptorImpl.PartImpl) parts.next()).getElement(), entry.getOwnerDocument(), null);
            // Parts are written in iterator order; the descriptor's ordering attributes do not
            // appear in the output.
            part.removeAttribute("preceding-parts");
            part.removeAttribute("following-parts");
            entry.appendChild(part);
        }
    }
}
