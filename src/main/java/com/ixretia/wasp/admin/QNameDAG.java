package com.ixretia.wasp.admin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.namespace.QName;

/**
 * Topological order of packages by their declared dependencies. Nodes are keyed by the package
 * QName (target namespace, name); a dependency on a QName no package was inserted for gives no
 * entry, and a cycle is broken where it is met.
 */
public class QNameDAG {
    /** QName -> Package, in insertion order */
    private final Map packages = new LinkedHashMap();

    /** QName -> List of QNames it depends on */
    private final Map dependencies = new LinkedHashMap();

    public QNameDAG() {
    }

    /**
     * Registers the package and, when <code>dependsOn</code> is not null, its dependency on the
     * package of that QName.
     */
    public void insertOrderInfo(org.ixretia.wasp.admin.Package pkg, QName dependsOn) {
        QName key = new QName(pkg.targetNamespace, pkg.name);
        packages.put(key, pkg);
        List list = (List) dependencies.get(key);
        if (list == null) {
            list = new ArrayList();
            dependencies.put(key, list);
        }
        if (dependsOn != null) {
            list.add(dependsOn);
        }
    }

    /** @return the packages, each after the packages it depends on */
    public List getSortedObjects() {
        List sorted = new ArrayList();
        Set visited = new HashSet();
        Iterator i = packages.keySet().iterator();
        while (i.hasNext()) {
            visit((QName) i.next(), visited, sorted);
        }
        return sorted;
    }

    private void visit(QName key, Set visited, List sorted) {
        if (!packages.containsKey(key) || !visited.add(key)) {
            return;
        }
        Iterator i = ((List) dependencies.get(key)).iterator();
        while (i.hasNext()) {
            visit((QName) i.next(), visited, sorted);
        }
        sorted.add(packages.get(key));
    }

    public void clear() {
        packages.clear();
        dependencies.clear();
    }
}
