package com.ixretia.wasp.policy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Module;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.DomainExpression;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.policy.Policy;
import org.ixretia.wasp.policy.PolicyElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;

/**
 * The policy manager module. It holds the policies of <code>policyAssertion</code> entries and
 * the domains of <code>domainExpression</code> entries, read from configuration entries (of the
 * main configuration at <code>init</code>, of packages through <code>addPolicyElement</code>)
 * and from the packages' <code>WASP-INF/policy.xml</code> (a root element holding such entries).
 * A <code>policyAssertion</code> applies to the endpoints of the domains its <code>domain</code>
 * attribute names, or to every endpoint without that attribute; the effective policy of an
 * endpoint is the All of every policy that applies to it.
 */
public class PolicyManagerImpl implements IPolicyManager, Module {
    /** Context key of the policy manager. */
    public static final String CONTEXT_KEY = "org.ixretia.wasp.policy.PolicyManager";

    /** The WS-Policy namespace of Policy, All, ExactlyOne, OneOrMore and Preference. */
    public static final String WSP_NS = "http://schemas.xmlsoap.org/ws/2002/12/policy";

    private static final Category log = Category.getCategory("com.ixretia.wasp.policy.PolicyManagerImpl");

    /** source key -> List of Attachment */
    private final Map attachments = new LinkedHashMap();

    /** source key -> Map of domain name -> EndpointDomain */
    private final Map domains = new LinkedHashMap();

    /** reference location of the main configuration */
    private String location;

    /** Registers the manager in Context. */
    public void load(Configurable config) {
        location = config.getReferenceLocation();
        InitialReferencesRegistrar.addInitialReference(CONTEXT_KEY, this);
    }

    /** Reads the policy entries of the main configuration (packages' ones come from deployment). */
    public void init() {
        String[] types = {"policyAssertion", "domainExpression"};
        for (int t = 0; t < types.length; t++) {
            Configurable[] entries = Configurator.getTopEntries(types[t], location);
            for (int i = 0; i < entries.length; i++) {
                addPolicyElement(entries[i]);
            }
        }
    }

    public synchronized void destroy() {
        attachments.clear();
        domains.clear();
    }

    /** Merges (as one All) the policies that apply to the endpoint of <code>domain</code>. */
    public synchronized Policy calculateEffectivePolicy(DomainExpression domain) {
        List result = new ArrayList();
        if (domain instanceof EndpointDomain) {
            Map named = new HashMap();
            for (Iterator i = domains.values().iterator(); i.hasNext();) {
                named.putAll((Map) i.next());
            }
            for (Iterator i = attachments.values().iterator(); i.hasNext();) {
                for (Iterator j = ((List) i.next()).iterator(); j.hasNext();) {
                    Attachment a = (Attachment) j.next();
                    if (a.appliesTo((EndpointDomain) domain, named)) {
                        result.addAll(Arrays.asList(a.policy.getElements()));
                    }
                }
            }
        }
        return new PolicyOperatorImpl.PolicyImpl((PolicyElement[]) result.toArray(new PolicyElement[result.size()]), 0);
    }

    public EffectivePolicy getEffectivePolicy(EndpointReference reference) {
        return new EffectivePolicyImpl(new EndpointDomain(reference));
    }

    /**
     * The effective policy of a reference known better than before (port type, service, port):
     * <code>inputPolicy</code> itself, with what has been satisfied in it, if its policy is the
     * same, else a new one.
     */
    public EffectivePolicy getEffectivePolicy(EndpointReference reference, EffectivePolicy inputPolicy) {
        EndpointDomain domain = new EndpointDomain(reference);
        if (inputPolicy != null && inputPolicy.getPolicy().equals(calculateEffectivePolicy(domain))) {
            return inputPolicy;
        }
        return new EffectivePolicyImpl(domain);
    }

    public void addPolicyElement(Configurable entry) {
        List list = new ArrayList();
        Map named = new HashMap();
        read(entry.getElement(), list, named);
        put(entryKey(entry), list, named);
    }

    public void removePolicyElement(Configurable entry) {
        put(entryKey(entry), null, null);
    }

    /** Reads a package's policy.xml: the entries under its root element. */
    public void addPolicy(String url, InputStream policy) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(policy).getDocumentElement();
        } catch (Exception e) {
            throw new RuntimeWrappedException("Cannot read policy " + url, e);
        }
        List list = new ArrayList();
        Map named = new HashMap();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                read((Element) n, list, named);
            }
        }
        put("url " + url, list, named);
    }

    public void removePolicy(String url) {
        put("url " + url, null, null);
    }

    private static String entryKey(Configurable entry) {
        return "entry " + entry.getReferenceLocation() + " " + entry.getType() + " " + entry.getName();
    }

    private synchronized void put(String key, List list, Map named) {
        if (list == null) {
            attachments.remove(key);
            domains.remove(key);
            log.debug("Policy elements removed: " + key);
        } else {
            attachments.put(key, list);
            domains.put(key, named);
            log.debug("Policy elements added: " + key + " " + list + " " + named);
        }
    }

    /** Reads one policyAssertion or domainExpression entry element. */
    private static void read(Element entry, List list, Map named) {
        String type = localName(entry);
        if ("policyAssertion".equals(type)) {
            String domain = entry.getAttribute("domain");
            list.add(new Attachment(readPolicy(entry), domain.length() == 0 ? null : domain));
        } else if ("domainExpression".equals(type)) {
            named.put(entry.getAttribute("name"), new EndpointDomain(attribute(entry, "address"),
                    qname(entry, "portType"), qname(entry, "service"), attribute(entry, "port")));
        } else {
            log.warn("Not a policy element, ignored: " + type);
        }
    }

    /** The policy of a policyAssertion entry: its only <code>wsp:Policy</code> child, or the All of its children. */
    static Policy readPolicy(Element entry) {
        PolicyElement[] children = readChildren(entry);
        if (children.length == 1 && children[0] instanceof Policy) {
            return (Policy) children[0];
        }
        return new PolicyOperatorImpl.PolicyImpl(children, 0);
    }

    private static PolicyElement[] readChildren(Element parent) {
        List children = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                children.add(readElement((Element) n));
            }
        }
        return (PolicyElement[]) children.toArray(new PolicyElement[children.size()]);
    }

    /** An operator (Policy, All, ExactlyOne, OneOrMore of WS-Policy) or else an assertion. */
    private static PolicyElement readElement(Element e) {
        if (WSP_NS.equals(e.getNamespaceURI())) {
            String name = localName(e);
            if ("Policy".equals(name)) {
                return new PolicyOperatorImpl.PolicyImpl(readChildren(e), preference(e));
            } else if ("All".equals(name)) {
                return new PolicyOperatorImpl.All(readChildren(e), preference(e));
            } else if ("ExactlyOne".equals(name)) {
                return new PolicyOperatorImpl.ExactlyOne(readChildren(e), preference(e));
            } else if ("OneOrMore".equals(name)) {
                return new PolicyOperatorImpl.OneOrMore(readChildren(e), preference(e));
            }
        }
        return new PolicyAssertionImpl(e);
    }

    /** The <code>wsp:Preference</code> of an element, 0 when absent. */
    static int preference(Element e) {
        String value = e.getAttributeNS(WSP_NS, "Preference");
        return value == null || value.length() == 0 ? 0 : Integer.parseInt(value.trim());
    }

    static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static String attribute(Element e, String name) {
        String value = e.getAttribute(name);
        return value.length() == 0 ? null : value;
    }

    /** A QName attribute written <code>{namespace}local</code>. */
    private static QName qname(Element e, String name) {
        String value = attribute(e, name);
        return value == null ? null : QName.valueOf(value);
    }

    /** A policy and the names of the domains it applies to (null: every endpoint). */
    private static class Attachment {
        final Policy policy;

        final String domains;

        Attachment(Policy policy, String domains) {
            this.policy = policy;
            this.domains = domains;
        }

        boolean appliesTo(EndpointDomain subject, Map named) {
            if (domains == null) {
                return true;
            }
            for (StringTokenizer st = new StringTokenizer(domains); st.hasMoreTokens();) {
                EndpointDomain domain = (EndpointDomain) named.get(st.nextToken());
                if (domain != null && domain.matches(subject)) {
                    return true;
                }
            }
            return false;
        }

        public String toString() {
            return policy + (domains == null ? "" : " on " + domains);
        }
    }
}
