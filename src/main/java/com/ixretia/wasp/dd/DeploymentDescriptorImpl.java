package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Documentation;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.OrderedPart;
import org.ixretia.wasp.dd.Processing;
import org.w3c.dom.Element;

/**
 * Implementation of the descriptor model. Service instances, service endpoints, processing parts
 * and configuration entries keep their descriptor elements, so that the Writer writes them back
 * unchanged and DescriptorConverter copies their attributes.
 */
public class DeploymentDescriptorImpl implements DeploymentDescriptor {

    public static final String NS_10 = "http://ixretia.com/wasp/package/1.0";
    public static final String NS_11 = "http://ixretia.com/wasp/package/1.1";
    /** The current descriptor namespace. */
    public static final String NS_12 = "http://ixretia.com/wasp/package/1.2";

    private String name;
    private String targetNamespace;
    private org.ixretia.wasp.dd.Version version;
    private boolean library;
    private boolean client;
    private Documentation documentation;
    private String location;
    private boolean canSetLocation;
    private String namespace = NS_12;
    private String requiredNamespace;
    private List dependencies = new ArrayList();
    private Map processings = new LinkedHashMap();
    private List serviceInstances = new ArrayList();
    private List serviceEndpoints = new ArrayList();
    private List configEntries = new ArrayList();

    public DeploymentDescriptorImpl(String name, String targetNamespace, org.ixretia.wasp.dd.Version version) {
        this.name = name;
        this.targetNamespace = targetNamespace;
        this.version = version;
    }

    /** True for the 1.0, 1.1 and 1.2 descriptor namespaces. */
    public static boolean isPackageNamespace(String ns) {
        return NS_10.equals(ns) || NS_11.equals(ns) || NS_12.equals(ns);
    }

    /** Allows setLocation (descriptors read by a builder keep their location otherwise). */
    public void setCanSetLocation(boolean canSet) {
        canSetLocation = canSet;
    }

    /** The namespace the Writer writes this descriptor in (instead of its own). */
    public void setRequiredNamespace(String namespace) {
        requiredNamespace = namespace;
    }

    public String getRequiredNamespace() {
        return requiredNamespace;
    }

    /** The namespace the descriptor was read in (NS_12 for created ones). */
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public org.ixretia.wasp.dd.Version getVersion() {
        return version;
    }

    public Collection getDependencies() {
        return dependencies;
    }

    public void addDependency(QName referredPackage, String version) throws DuplicatedNameException {
        Iterator i = dependencies.iterator();
        while (i.hasNext()) {
            if (((Dependency) i.next()).getReferredName().equals(referredPackage)) {
                throw new DuplicatedNameException("Package " + new QName(targetNamespace, name) + " already depends on " + referredPackage);
            }
        }
        dependencies.add(new DependencyImpl(referredPackage, version));
    }

    public Documentation getDocumentation() {
        return documentation;
    }

    public void setDocumentation(Documentation documentation) {
        this.documentation = documentation;
    }

    public boolean isLibrary() {
        return library;
    }

    public void setLibrary(boolean library) {
        this.library = library;
    }

    public boolean isClientPackage() {
        return client;
    }

    public void setClientPackage(boolean client) {
        this.client = client;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        if (!canSetLocation) {
            throw new IllegalStateException("The location of descriptor " + this.location + " can't be changed");
        }
        this.location = location;
    }

    /** Sets the location regardless of setCanSetLocation (used by the builder). */
    void initLocation(String location) {
        this.location = location;
    }

    public Object addProcessing(String name) {
        Processing p = (Processing) processings.get(name);
        if (p == null) {
            p = new ProcessingImpl(name);
            processings.put(name, p);
        }
        return p;
    }

    public Map getProcessings() {
        return processings;
    }

    /** The <code>serviceInstance</code> elements (live list). */
    public List getServiceInstances() {
        return serviceInstances;
    }

    /** The <code>serviceEndpoint</code> elements (live list). */
    public List getServiceEndpoints() {
        return serviceEndpoints;
    }

    /** The element children of <code>configuration</code>: entries copied into wasp.xml (live list). */
    public List getConfigEntries() {
        return configEntries;
    }

    public String toString() {
        return "[" + targetNamespace + "][" + name + "]" + (location == null ? "" : " at " + location);
    }

    /**
     * A declared dependency on another package.
     */
    public static class DependencyImpl implements Dependency {
        private QName referredName;
        private String version;
        private DeploymentDescriptor referred;

        public DependencyImpl(QName referredName, String version) {
            this.referredName = referredName;
            this.version = version;
        }

        public QName getReferredName() {
            return referredName;
        }

        /** The required version of the referred package, or null. */
        public String getVersion() {
            return version;
        }

        public DeploymentDescriptor getReferredDeploymentDescriptor() {
            return referred;
        }

        void setReferredDeploymentDescriptor(DeploymentDescriptor referred) {
            this.referred = referred;
        }
    }

    /**
     * A named processing: its parts in declared order.
     */
    public static class ProcessingImpl implements Processing {
        private String name;
        private List parts = new ArrayList();

        public ProcessingImpl(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The {@link PartImpl}s in declared order. */
        public List getParts() {
            return parts;
        }

        /** Adds a part; its name must be unique among the parts of its kind. */
        public void addPart(PartImpl part) throws DuplicatedNameException {
            Iterator i = parts.iterator();
            while (i.hasNext()) {
                PartImpl p = (PartImpl) i.next();
                if (p.getKind().equals(part.getKind()) && p.getName().equals(part.getName())) {
                    throw new DuplicatedNameException("Processing " + name + " has two " + part.getKind() + " parts named " + part.getName());
                }
            }
            parts.add(part);
        }
    }

    /**
     * One part of a processing (a serialization, interceptor, handler, header processor or fault
     * serialization element) with its ordering attributes <code>preceding-parts</code> and
     * <code>following-parts</code>: space-separated part names, or <code>##all</code>.
     */
    public static class PartImpl implements OrderedPart {
        private Element element;
        private QName[] preceding;
        private QName[] following;

        public PartImpl(Element element) {
            this.element = element;
            preceding = parseParts(element, "preceding-parts");
            following = parseParts(element, "following-parts");
        }

        /** Element name of the part, e.g. <code>handler</code>. */
        public String getKind() {
            return element.getLocalName();
        }

        public String getName() {
            return element.getAttribute("name");
        }

        /** The key of the part in the ordering: QName of its name without namespace. */
        public QName getQName() {
            return new QName(getName());
        }

        /** The descriptor element of the part. */
        public Element getElement() {
            return element;
        }

        public QName[] getFollowingParts() {
            return following;
        }

        public QName[] getPrecedingParts() {
            return preceding;
        }

        private static QName[] parseParts(Element e, String attribute) {
            if (!e.hasAttribute(attribute)) {
                return null;
            }
            String value = e.getAttribute(attribute).trim();
            if ("##all".equals(value)) {
                return ALL_PARTS;
            }
            StringTokenizer t = new StringTokenizer(value);
            QName[] result = new QName[t.countTokens()];
            for (int i = 0; i < result.length; i++) {
                result[i] = QName.valueOf(t.nextToken());
            }
            return result;
        }
    }
}
