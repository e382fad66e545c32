/*
 * Models policy operators as an abstract base that holds an ordered array of child elements and a
 * preference value. Four nested kinds only add their marker interface. Equality, hashing and
 * printing all work from the runtime class and the children.
 */
package com.ixretia.wasp.policy;

import org.ixretia.wasp.policy.Policy;
import org.ixretia.wasp.policy.PolicyAllOperator;
import org.ixretia.wasp.policy.PolicyCompositor;
import org.ixretia.wasp.policy.PolicyElement;
import org.ixretia.wasp.policy.PolicyExactlyOneOperator;
import org.ixretia.wasp.policy.PolicyOneOrMoreOperator;

/**
 * A policy operator with its children and preference. Two operators are equal when they are of
 * the same kind and have equal children in the same order. The kinds are the nested classes.
 */
public abstract class PolicyOperatorImpl implements PolicyCompositor {
    private final PolicyElement[] elements;

    /**
     * Read only through getPreference; equals and hashCode ignore it, so two operators that differ
     * only in preference are equal.
     */
    private final int preference;

    protected PolicyOperatorImpl(PolicyElement[] elements, int preference) {
        // The array is stored as given, not copied, and getElements returns that same array.
        this.elements = elements;
        this.preference = preference;
    }

    public PolicyElement[] getElements() {
        return elements;
    }

    public int getPreference() {
        return preference;
    }

    public boolean equals(Object obj) {
        // Comparing exact runtime classes keeps an All from equalling an ExactlyOne with the same
        // children, and also rules out subclasses of a kind.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        PolicyElement[] other = ((PolicyOperatorImpl) obj).elements;
        if (other.length != elements.length) {
            return false;
        }
        for (int i = 0; i < elements.length; i++) {
            if (!elements[i].equals(other[i])) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        // Seeded with the class name so kinds with equal children hash apart, then folded over the
        // children in order with a multiplier of 31, matching the ordered comparison in equals.
        int hash = getClass().getName().hashCode();
        for (int i = 0; i < elements.length; i++) {
            hash = hash * 31 + elements[i].hashCode();
        }
        return hash;
    }

    public String toString() {
        // The simple name is the part after '$': PolicyOperatorImpl$All with children a and b
        // prints All(a, b). A name without '$' gives indexOf -1, so the whole name is kept.
        StringBuffer sb = new StringBuffer(getClass().getName().substring(getClass().getName().indexOf('$') + 1));
        sb.append('(');
        for (int i = 0; i < elements.length; i++) {
            sb.append(i > 0 ? ", " : "").append(elements[i]);
        }
        return sb.append(')').toString();
    }

    /** <code>wsp:Policy</code>: an All of its children. */
    public static class PolicyImpl extends PolicyOperatorImpl implements Policy {
        public PolicyImpl(PolicyElement[] elements, int preference) {
            super(elements, preference);
        }
    }

    /** <code>wsp:All</code>. */
    public static class All extends PolicyOperatorImpl implements PolicyAllOperator {
        public All(PolicyElement[] elements, int preference) {
            super(elements, preference);
        }
    }

    /** <code>wsp:ExactlyOne</code>. */
    public static class ExactlyOne extends PolicyOperatorImpl implements PolicyExactlyOneOperator {
        public ExactlyOne(PolicyElement[] elements, int preference) {
            super(elements, preference);
        }
    }

    /** <code>wsp:OneOrMore</code>. */
    public static class OneOrMore extends PolicyOperatorImpl implements PolicyOneOrMoreOperator {
        public OneOrMore(PolicyElement[] elements, int preference) {
            super(elements, preference);
        }
    }
}
