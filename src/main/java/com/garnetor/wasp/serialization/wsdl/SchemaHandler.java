package com.garnetor.wasp.serialization.wsdl;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * This is a class to help storing information about schema items in
 * serialization. Usage example: <code>
 *     // before first use or whenever you want to clean it
 *     stackObject.init();
 *
 *     stackObject.setSchema(typesType); // types type from schema
 *     stackObject.putMember(rootMember); // add "root" member (method) on top of stack
 *     stackObject.enterCurrentMember(); // destructures the schema type of the top construct, its subconstructs are pushed above it
 *
 *     // this step can be repeated
 *     stackObject.nextSchemaConstruct();
 *
 * </code>
 */
public final class SchemaHandler implements SchemaContext {
    /**
     * The five arrays are parallel stacks indexed by slot: the construct, its replacement type,
     * its declared type before replacement, the resume position used by name lookup when the slot
     * is a base, and that position as saved on entry (-1 when not saved).
     */
    private int constructStackSize;
    private SchemaConstruct[] constructStack;
    private Type[] typeStack;
    private Type[] originalTypeStack;
    private int[] iteratorStack;
    private int[] originalIteratorStack;
    /**
     * Top is the index of the current slot, -1 when empty. Base is the slot last entered, -1 at
     * top level. enterLevel counts states handed out and not yet left.
     */
    private int constructStackTop;
    private int constructStackBase;
    private int enterLevel;
    private Schema types;
    /**
     * The replace methods set this flag. put, enter, leave and both nextSchemaConstruct variants
     * clear it.
     */
    private boolean typeOfCurrentConstructReplaced = false;

    /**
     * Initial capacity is 5. All parallel arrays grow together in assureConstructStackSize().
     */
    public SchemaHandler() {
        constructStackSize = 5;
        constructStack = new SchemaConstruct[constructStackSize];
        typeStack = new Type[constructStackSize];
        originalTypeStack = new Type[constructStackSize];
        iteratorStack = new int[constructStackSize];
        originalIteratorStack = new int[constructStackSize];
        constructStackTop = -1;
        constructStackBase = -1;
        enterLevel = 0;
    }

    /**
     * Initializes stack for current use. Call this method after creation of
     * instance and when you want to reuse the instance.
     */
    public final void init() {
        constructStackTop = -1; // reset top

        // next two are just set to indicate invalid state - they should
        // be set by right methods
        enterLevel = -1;
        types = null;
    }

    /**
     * Sets schema, mandatory to be set before any other methods called.
     *
     * @param schema parsed <code>Schema</code> from XML schema files
     */
    public final void setSchema(Schema schema) {
        // Dropping top to -1 discards any pushed constructs, so setSchema must come before
        // putMember.
        constructStackTop = -1;
        this.types = schema;
    }

    public final Schema getSchema() {
        return types;
    }

    /**
     * @see org.garnetor.wasp.serialization.SchemaContext#putMember(org.garnetor.xml
     *      .schema.Member) just calls putSchemaConstruct()
     */
    public SchemaContext.State putMember(Member member) {
        return putSchemaConstruct(member);
    }

    /**
     * Puts <code>SchemaConstruct</code> on top of stack and sets the top to
     * the new inserted construct.
     *
     * @param schemaConstruct <code>SchemaConstruct</code> that you want to push
     *                        on top of stack
     * @return state you can use to <code>leave</code> this member later with
     *         <code>leave()</code> method
     * @see #leave(SchemaContext.State)
     */
    public SchemaContext.State putSchemaConstruct(SchemaConstruct schemaConstruct) {
        typeOfCurrentConstructReplaced = false;
        // The state holds top and base from before the push and the level from before the
        // increment, so leave() with it pops this construct again.
        SchemaContext.State ret = new SchemaContextState(constructStackTop, enterLevel++, constructStackBase);

        assureConstructStackSize();
        constructStack[++constructStackTop] = flatReference(schemaConstruct);
        typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
        iteratorStack[constructStackTop] = 0;

        // this state kept when first entering this one
        if (constructStackBase >= 0 && originalIteratorStack[constructStackBase] < 0) {
            // The base's resume position is saved only once per entered level, while the marker is
            // -1, and is then reset to 0. leave() puts the saved value back.
            originalIteratorStack[constructStackBase] = iteratorStack[constructStackBase];
            iteratorStack[constructStackBase] = 0;
        }
        return ret;
    }

    /**
     * Enters (destructures and moves base and top) current member (for a
     * <code>Type</code> it destructures). You may use this one before or after
     * <code>nextSchemaConstruct()</code> method like this: <code>
     *     stackObject.init();
     *
     *     stackObject.setSchema(typesType); // types type from schema
     *     stackObject.putMember(rootMember); // add "root" member (method) on top of stack
     *     SchemaConstruct sc;
     *     while ((sc = stackObject.nextSchemaConstruct()) != null)  { // another (sub)member to process
     *               stackObject.enterCurrentMember(); // for destructuring of hierarchy of schema types or methods
     *               ...
     *     }
     * </code>
     *
     * @return state object to use in <code>leave</code> method.
     * @see #leave(SchemaContext.State)
     * @see #nextMember()
     */
    public final SchemaContext.State enterCurrentMember() {
        typeOfCurrentConstructReplaced = false;
        // this state kept when first entering this one
        if (constructStackBase >= 0 && originalIteratorStack[constructStackBase] < 0) {
            originalIteratorStack[constructStackBase] = iteratorStack[constructStackBase];
        }

        // The state holds the pre-entry top, level and base. The current top becomes the new base,
        // so everything pushed above it belongs to this level.
        SchemaContext.State ret = new SchemaContextState(constructStackTop, enterLevel++, constructStackBase);
        constructStackBase = constructStackTop;

        if (constructStackTop < 0) {
            throw new IllegalStateException("Bad state");
        }

        Type topType = getCurrentConstructSchemaType();

        // it's necessary to enter this type
        pushSubconstructsInReverseOrder(topType);

        assureConstructStackSize();
        // This null sentinel sits above the pushed subconstructs, so the first
        // nextSchemaConstruct() pops it and lands on the first subconstruct. Example: base at 0
        // with subconstructs A, B gives [T, B, A, null] with top 3. Successive calls then return
        // A, B, then null.
        constructStack[++constructStackTop] = null;
        typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
        iteratorStack[constructStackTop] = 0;
        iteratorStack[constructStackBase] = 0;
        // -1 marks the new base's resume position as not yet saved. The next put or enter under it
        // saves the position, and leave() restores it only when it was saved.
        originalIteratorStack[constructStackBase] = -1;
        return ret;
    }

    /**
     * The last subconstruct is pushed first, so the first one ends nearest the top and is popped
     * first. A type without subconstructs is pushed as one synthetic sequence holding its base
     * type followed by a copy of itself with the base type cleared, so even an empty type yields
     * an entry.
     */
    private final void pushSubconstructsInReverseOrder(Type top) {
        SchemaConstruct[] subconstructs = XMLSchemaUtil.getAllSubconstructs(top);
        if (subconstructs == null) {
            // hack - so that empty types are also translated into empty method
            // times. Simulating base + <sequence/>
            Type type = new Type(null, Type.SEQUENCE, null, 1, 1);
            Type cloned = (Type) top.clone();
            cloned.setBaseType(null);
            type.setSubconstructs(new SchemaConstruct[] { top.getBaseType(), cloned });
            assureConstructStackSize();
            constructStack[++constructStackTop] = type;
            typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
            return;
        }
        for (int i = subconstructs.length - 1; i >= 0; i--) {
            assureConstructStackSize();
            constructStackTop++;

            SchemaConstruct construct = subconstructs[i];
            if (construct.getReferencedConstruct() != null)
                construct = flatReference(subconstructs, i);

            constructStack[constructStackTop] = construct;
            typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
        }
    }

    /**
     * Writes the flattened construct back into the array, so later lookups at this index see it
     * instead of the reference. The method is synchronized on the class lock.
     */
    private static final synchronized SchemaConstruct flatReference(SchemaConstruct[] constructs, int pos) {
        SchemaConstruct c = flatReference(constructs[pos]);
        constructs[pos] = c;
        return c;
    }

    /**
     * Resolves a chain of references to a copy of the final target that carries the referrer's
     * Java name and min/max occurs. A construct without a reference is returned as is. Each level
     * overwrites the values set below it, so the outermost referrer's values win.
     */
    private static final SchemaConstruct flatReference(SchemaConstruct construct) {
        SchemaConstruct referenced = construct.getReferencedConstruct();
        if (referenced == null)
            return construct;

        SchemaConstruct cloned = (SchemaConstruct) flatReference(referenced).clone();
        // set original java name !!!
        cloned.setJavaName(construct.getJavaName());
        if (cloned instanceof RepeatableSchemaConstruct) {
            ((RepeatableSchemaConstruct) cloned).setMinOccurs(((RepeatableSchemaConstruct) construct).getMinOccurs());
            ((RepeatableSchemaConstruct) cloned).setMaxOccurs(((RepeatableSchemaConstruct) construct).getMaxOccurs());
        }

        return cloned;
    }

    /**
     * Leaves given state e.g. that <code>Member</code> should be 'abandoned'.
     *
     * @param state state object you get from <code>enterCurrentMember()</code> or
     *              <code>putMember()</code> call
     * @see #putMember(Member)
     * @see #enterCurrentMember()
     */
    public final void leave(SchemaContext.State state) {
        typeOfCurrentConstructReplaced = false;
        SchemaContextState schemaContextState = (SchemaContextState) state;
        int requiredLevel = schemaContextState.enterLevel;

        // States must be left in reverse order of creation. Example: putMember gives level L and
        // enterCurrentMember gives L+1. Leaving the first state before the second reports "1
        // leaves missing".
        if (requiredLevel != (enterLevel - 1))
            throw new IllegalStateException("Leaving from a bad state, " + (enterLevel - 1 - requiredLevel)
                    + " leaves missing");

        enterLevel--;
        // Restoring top discards everything pushed since the state was taken.
        constructStackTop = schemaContextState.constructStackTop;
        constructStackBase = schemaContextState.constructStackBase;
        if (constructStackBase >= 0 && originalIteratorStack[constructStackBase] >= 0) {
            iteratorStack[constructStackBase] = originalIteratorStack[constructStackBase];
            originalIteratorStack[constructStackBase] = -1;
        }
    }

    /**
     * Gets current <code>Member</code> (it's needed even when
     * <code>nextSchemaConstruct()</code> is used even though it's strange ...).
     *
     * @return current <code>Member</code>
     */
    public final Member getCurrentMember() {
        SchemaConstruct construct;
        if ((construct = getCurrentSchemaConstruct()) != null
                && construct.getConstructType() != SchemaConstruct.ConstructType.MEMBER)
            construct = null;

        // This is null both at the sentinel and when the current construct is not a member.
        return (Member) construct;
    }

    public SchemaConstruct getCurrentSchemaConstruct() {
        if (constructStackTop < 0) {
            throw new IllegalStateException("Bad state");
        }

        SchemaConstruct construct = constructStack[constructStackTop];
        if (construct == null)
            return null;

        Type type = typeStack[constructStackTop];
        if (type != null) {
            Type constructType = XMLSchemaUtil.getConstructType(construct);
            SchemaConstruct.ConstructType constructCt = construct.getConstructType();
            // A replacement type that differs from the declared one yields a dereferenced copy
            // carrying the replacement type. The construct in the slot is not given the
            // replacement type, and its declared type is recorded as the original.
            if (constructType != type) {
                constructStack[constructStackTop] = construct = (SchemaConstruct) construct.clone();
                originalTypeStack[constructStackTop] = constructType;

                if (constructCt == SchemaConstruct.ConstructType.MEMBER) {
                    // now return such simulated memeber
                    Member ret = (Member) XMLSchemaUtil.dereferenceMember((Member) construct).clone();
                    ret.setType(type);
                    return ret;
                } else if (constructCt == SchemaConstruct.ConstructType.ATTRIBUTE) {
                    Attribute ret = (Attribute) XMLSchemaUtil.dereferenceAttribute((Attribute) construct).clone();
                    ret.setType(type);
                    return ret;
                } else if (constructCt == SchemaConstruct.ConstructType.TYPE) {
                    return XMLSchemaUtil.dereferenceType(type);
                } else {
                    throw new RuntimeException("Don't know how to handle " + construct);
                }
            }
        }

        // Without a differing replacement, a reference is answered with its target rather than the
        // referring construct.
        if (constructStack[constructStackTop] != null) {
            SchemaConstruct ref;
            if ((ref = constructStack[constructStackTop].getReferencedConstruct()) != null)
                return ref;
        }

        return constructStack[constructStackTop];
    }

    /**
     * Gets next member in order as they're in the schema. Use also after method
     * <code>enterCurrentMember</code> to move along destructured hierarchy.
     * <code>
     * State s = stackObject.enterCurrentMember(); // destructuring etc. with new State kept
     * Member m;
     * while ((m = stackObject.nextMember()) != null)  { // another member to process
     *        ...
     *        State inner = stackObject.enterCurrentMember(); // for each member that doesn't mind traversing deeper (like struct, array etc,)
     *        ...
     *        stackObject.leave(inner); // don't forget to leave last entered member
     * }
     * stackObject.leave(s); // don't forget to leave last entered member
     * </code>
     *
     * @return next member in order or <code>null</code> if last
     * @see #nextSchemaConstruct()
     */
    public final Member nextMember() {
        SchemaConstruct ret = null;
        // Types and attributes are skipped. The loop ends at the first member or at the end of the
        // level.
        while ((ret = nextSchemaConstruct()) != null && ret.getConstructType() != SchemaConstruct.ConstructType.MEMBER)
            ;
        return (Member) ret;
    }

    /**
     * Gets next schema construct (can be even deep inside structure). Use also
     * after method <code>enterCurrentMember</code> to move along destructured
     * hierarchy.
     * <code>
     * State s = stackObject.enterCurrentMember(); // destructuring etc. with new State kept
     * SchemaConstruct sc;
     * while ((sc = stackObject.nextSchemaConstruct()) != null)  { // another construct to process
     *        ...
     *        State inner = stackObject.enterCurrentMember(); // for each construct that doesn't mind traversing deeper (like struct, array etc,)
     *        ...
     *        stackObject.leave(inner); // don't forget to leave last entered member
     * }
     * stackObject.leave(s); // don't forget to leave last entered member
     * </code>
     *
     * @return next schema construct (can be even deep inside structure) or
     *         <code>null</code> if last
     * @see #nextMember()
     */
    public final SchemaConstruct nextSchemaConstruct() {
        typeOfCurrentConstructReplaced = false;
        if (constructStackTop < 0) {
            throw new IllegalStateException("Bad state");
        }

        constructStackTop--;
        if (constructStackTop < 0) {
            // Popping below the bottom slot clamps back to index 0 instead of emptying the stack.
            // Repeated calls at top level keep returning null, and the bottom construct stays
            // current.
            constructStackTop = 0;
            return null;
        } else if (constructStackTop == constructStackBase) {
            // at base and nothing has been put on top - returning null -
            // wrap to null in base ...
            assureConstructStackSize();
            // Reaching the base means the entered level is exhausted. The null sentinel is put
            // back above the base, so further calls keep returning null and the current construct
            // stays null rather than becoming the entered construct.
            constructStackTop++;
            constructStack[constructStackTop] = null;
            return null;
        } else {
            return constructStack[constructStackTop];
        }
    }

    /**
     * @see org.garnetor.wasp.serialization.SchemaContext#nextSchemaConstruct(java
     *      .lang.String, java.lang.String)
     */
    public final SchemaConstruct nextSchemaConstruct(String namespaceURI, String localPart) {
        SchemaConstruct actConstruct;
        typeOfCurrentConstructReplaced = false;
        // This needs an entered level, meaning something sits above slot 0. The namespace argument
        // is never read, so matching is by local part only.
        if (constructStackTop <= 0) {
            throw new IllegalStateException("Invalid state");
        }
        SchemaConstruct construct = constructStack[constructStackBase];
        Type type = getConstructSchemaType(constructStackBase);

        if (type.getKind() == Type.SEQUENCE) {
            actConstruct = findNextInSequence(localPart, type, constructStackBase);
        } else if (type.getKind() == Type.ALL) {
            actConstruct = findNextInAll(localPart, type, constructStackBase);
        } else if (type.getKind() == Type.CHOICE) {
            actConstruct = findNextInChoice(localPart, type, constructStackBase);
        } else {
            throw new UnsupportedOperationException("Unhandled construct type " + type.toIndentedString() + " in "
                    + this.toString());
        }
        // A missing match under a member base is an error. Under a type base the null is returned
        // to the caller.
        if (actConstruct == null && construct.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
            throw new IllegalStateException("Unexpected input element with local part: " + localPart + " in "
                    + this.toString());
        }
        return actConstruct;
    }

    /*
     * note, if it finds the element, it _always_ returns it (either it pushes
     * it or puts directly on the top
     */
    // supports only Member and Type subconstructs
    // iterates over elements of given type, starting at the position kept for baseTypePos
    private SchemaConstruct findNextInSequence(String localPart, Type type, int baseTypePos) {
        int i;
        // Lookup by name reuses the single slot above the base. It overwrites whatever
        // enterCurrentMember pushed there, and the match or a null takes that slot.
        constructStackTop = baseTypePos + 1;
        assureConstructStackSize();
        SchemaConstruct[] subconstructs = XMLSchemaUtil.getAllSubconstructs(type);
        if (subconstructs == null) {
            Type cloned = (Type) type.clone();
            cloned.setBaseType(null);
            subconstructs = new SchemaConstruct[] { type.getBaseType(), cloned };
        }

        // iteratorStack[baseTypePos] is the index to resume from, so sequence order is kept:
        // entries before it can no longer match. A repeatable entry keeps the iterator on itself
        // so it can match again, and a single entry advances past itself. Example: sequence a, b
        // (maxOccurs not 1), c with input a, b, b, c leaves the iterator at 1, 1, 1, 3. A further
        // a then finds nothing.
        for (i = iteratorStack[baseTypePos]; i < subconstructs.length; i++) {
            SchemaConstruct.ConstructType constructType = subconstructs[i].getConstructType();
            if (constructType != SchemaConstruct.ConstructType.MEMBER
                    && constructType != SchemaConstruct.ConstructType.TYPE) {
                throw new UnsupportedOperationException("Only Member and Type constructs are supported, "
                        + "stack trace: " + toString());
            }

            // Member and Type subconstructs are cast to RepeatableSchemaConstruct here.
            int subconstructOccurs = ((RepeatableSchemaConstruct) subconstructs[i]).getMaxOccurs();
            if (subconstructOccurs != 1) {
                if (subconstructs[i].containsInFirst(localPart)) {
                    constructStack[constructStackTop] = flatReference(subconstructs, i);
                    typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
                    iteratorStack[baseTypePos] = i;
                    return subconstructs[i];
                }
            } else {
                // A construct with maxOccurs 1 whose type has maxOccurs other than 1 is still
                // treated as repeatable, and the iterator stays on it.
                subconstructOccurs = XMLSchemaUtil.getConstructType(subconstructs[i]).getMaxOccurs();
                if (subconstructOccurs != 1) {
                    if (subconstructs[i].containsInFirst(localPart)) {
                        constructStack[constructStackTop] = flatReference(subconstructs, i);
                        typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
                        iteratorStack[baseTypePos] = i;
                        return subconstructs[i];
                    }
                } else {
                    if (subconstructs[i].containsInFirst(localPart)) {
                        constructStack[constructStackTop] = flatReference(subconstructs, i);
                        typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
                        iteratorStack[baseTypePos] = i + 1;
                        return subconstructs[i];
                    }
                }
            }
        }

        // if not found - put null here
        constructStack[constructStackTop] = null;
        return null;
    }

    /*
     * note, if it finds the element, it _always_ returns it (either it pushes
     * it or puts directly on the top
     */
    // supports only <all> + member
    // iterates over elements of given type
    private SchemaConstruct findNextInAll(String localPart, Type type, int baseTypePos) {
        constructStackTop = baseTypePos + 1;
        assureConstructStackSize();
        SchemaConstruct[] subconstructs = XMLSchemaUtil.getAllSubconstructs(type);
        if (subconstructs == null) {
            return findNextInSequence(localPart, type, baseTypePos);
        }

        // we don't care in which order it is...
        for (int i = 0; i < subconstructs.length; i++) {
            // Order is not checked and the iterator is neither read nor updated, so a member of an
            // all group can match any number of times.
            if (subconstructs[i].getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
                if (subconstructs[i].containsInFirst(localPart)) {
                    constructStack[constructStackTop] = (flatReference(subconstructs, i));
                    typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
                    return subconstructs[i];
                }
            } else {
                throw new UnsupportedOperationException("Only <Member> construct in <all> is supported, "
                        + "stack trace: " + toString());
            }
        }

        // if not found - put null here
        constructStack[constructStackTop] = null;
        return null;
    }

    /*
     * note, if it finds the element, it _always_ returns it (either it pushes
     * it or puts directly on the top
     */
    // supports only <choice> of member or type
    // iterates over elements of given type
    private SchemaConstruct findNextInChoice(String localPart, Type type, int baseTypePos) {
        constructStackTop = baseTypePos + 1;
        assureConstructStackSize();
        SchemaConstruct[] subconstructs = XMLSchemaUtil.getAllSubconstructs(type);
        if (subconstructs == null) {
            return findNextInSequence(localPart, type, baseTypePos);
        }

        // we don't care in which order it is...
        for (int i = 0; i < subconstructs.length; i++) {
            SchemaConstruct.ConstructType constructType = subconstructs[i].getConstructType();
            if (constructType != SchemaConstruct.ConstructType.MEMBER
                    && constructType != SchemaConstruct.ConstructType.TYPE) {
                throw new UnsupportedOperationException("Only <Member> and <Type> constructs are supported, "
                        + "stack trace: " + toString());
            }
            if (subconstructs[i].containsInFirst(localPart)) {
                // The iterator slot of a choice base acts as a taken flag: 0 before any match, 1
                // after. Once it is set, only alternatives with maxOccurs other than 1 can match.
                // A single-occurrence alternative then gives null, which
                // nextSchemaConstruct(String, String) turns into an exception when the base is a
                // member.
                boolean moreOccurences = (subconstructs[i] instanceof RepeatableSchemaConstruct && ((RepeatableSchemaConstruct) subconstructs[i])
                        .getMaxOccurs() != 1);
                // a single-occurrence choice may be taken only once
                if (iteratorStack[baseTypePos] > 0 && !moreOccurences) {
                    constructStack[constructStackTop] = null;
                    return null;
                }
                constructStack[constructStackTop] = flatReference(subconstructs, i);
                typeStack[constructStackTop] = originalTypeStack[constructStackTop] = null;
                iteratorStack[baseTypePos] = 1;
                return subconstructs[i];
            }
        }

        // if not found - put null here
        constructStack[constructStackTop] = null;
        return null;
    }

    /**
     * Replaces the current construct with a new <code>Member</code> of the
     * given name and type. Warning: this is very rarely used method
     * (particularly in transcoding during invocations).
     * <code>IllegalStateException</code> is thrown if the stack is empty.
     *
     * @param type         some function/array/structure/complex or simple type
     * @param xmlSchemaQNm XML qualified name of the new member
     * @see #replaceTopSchemaConstruct(SchemaConstruct)
     */
    public final void replaceTopMember(QName xmlSchemaQNm, Type type) {
        typeOfCurrentConstructReplaced = true;
        if (constructStackTop < 0) {
            throw new IllegalStateException("Invalid state - nothing to replace");
        } else {
            Member member = new Member(xmlSchemaQNm, type, true);
            SchemaConstruct construct = constructStack[constructStackTop];
            Type constructType = XMLSchemaUtil.getConstructType(construct);
            originalTypeStack[constructStackTop] = constructType;
            constructStack[constructStackTop] = member;
            typeStack[constructStackTop] = type;
        }
    }

    private final void assureConstructStackSize() {
        int oldSize;
        // The arrays grow by 5 when the next push index reaches capacity. Callers check before
        // each single increment of the top, so one check per push is enough. Example: capacity 5
        // and top 4 grow all five arrays to 10.
        if (constructStackTop + 1 == constructStackSize) {
            oldSize = constructStackSize;
            constructStackSize += 5;

            SchemaConstruct[] newMemberStack = new SchemaConstruct[constructStackSize];
            Type[] newTypeStack = new Type[constructStackSize];
            Type[] newOriginalTypeStack = new Type[constructStackSize];
            int[] newIteratorStack = new int[constructStackSize];
            int[] newOriginalIteratorStack = new int[constructStackSize];
            System.arraycopy(constructStack, 0, newMemberStack, 0, oldSize);
            System.arraycopy(typeStack, 0, newTypeStack, 0, oldSize);
            System.arraycopy(originalTypeStack, 0, newOriginalTypeStack, 0, oldSize);
            System.arraycopy(iteratorStack, 0, newIteratorStack, 0, oldSize);
            System.arraycopy(originalIteratorStack, 0, newOriginalIteratorStack, 0, oldSize);

            constructStack = newMemberStack;
            typeStack = newTypeStack;
            originalTypeStack = newOriginalTypeStack;
            iteratorStack = newIteratorStack;
            originalIteratorStack = newOriginalIteratorStack;
        }
    }

    /**
     * Replaces type of current member with given one. Warning: this is very
     * rarely used method (particularly in transcoding during invocations).
     * <code>IllegalStateException</code> is thrown if the stack is empty.
     *
     * @param newType some function/array/structure/complex or simple type
     * @return type declared by the current construct
     */
    public final Type replaceTopMemberType(Type newType) {
        typeOfCurrentConstructReplaced = true;
        if (constructStackTop < 0) {
            throw new IllegalStateException("Invalid state - nothing to replace");
        } else {
            // The replacement is dereferenced before it is stored. The return value is the
            // construct's declared type, never an earlier replacement.
            typeStack[constructStackTop] = (Type) flatReference(newType); // dereference here
            SchemaConstruct construct = constructStack[constructStackTop];
            SchemaConstruct.ConstructType constructCt = construct.getConstructType();
            if (constructCt == SchemaConstruct.ConstructType.MEMBER)
                return ((Member) construct).getType();
            else if (constructCt == SchemaConstruct.ConstructType.ATTRIBUTE)
                return ((Attribute) construct).getType();
            else if (constructCt == SchemaConstruct.ConstructType.TYPE)
                return (Type) construct;
            else
                throw new RuntimeException("Don't know how to handle " + construct);
        }
    }

    /**
     * Returns if type of current member is replaced since <code> putMember</code>
     * or this <code>nextSchemaConstruct()</code> or <code>leave()</code> call.
     */
    public boolean typeOfCurrentConstructReplaced() {
        return typeOfCurrentConstructReplaced;
    }

    /**
     * Gets original schema type to help to find out what member/type replaces
     * the current one in schema. If callees really want to obtain current type
     * of member, they should use <code>getCurrentConstructSchemaType()</code>
     * method.
     *
     * @return original type ref during processing
     * @see #getCurrentConstructSchemaType()
     */
    public final Type getOriginalType() {
        if (constructStackTop < 0) {
            throw new IllegalStateException("Bad state");
        }
        // The first call caches whatever type is current at that moment, a replacement included.
        // replaceTopMember and replaceTopSchemaConstruct store the declared type here instead, and
        // a push clears it.
        if (originalTypeStack[constructStackTop] == null) {
            return originalTypeStack[constructStackTop] = getCurrentConstructSchemaType();
        } else {
            return originalTypeStack[constructStackTop];
        }
    }

    /**
     * Gets current type of the top member item.
     *
     * @return current type or <code>null</code> (if not found)
     * @see #getOriginalType()
     */
    public final Type getCurrentConstructSchemaType() {
        if (constructStackTop < 0) {
            throw new IllegalStateException("Bad state");
        } else {
            return getConstructSchemaType(constructStackTop);
        }
    }

    private final Type getConstructSchemaType(int pos) {
        // A replacement type wins over the declared one, and the null sentinel gives null.
        if (typeStack[pos] != null) {
            return typeStack[pos];
        } else if (constructStack[pos] != null) {
            return XMLSchemaUtil.getConstructType(constructStack[pos]);
        } else {
            return null;
        }
    }

    /**
     * Gets name of current construct (following references).
     *
     * @return name of current construct (can be "" or <code>null</code>)
     */
    public final QName getCurrentConstructName() {
        if (constructStackTop < 0) {
            throw new IllegalStateException("Bad state");
        } else if (constructStack[constructStackTop] != null) {
            return getName(constructStack[constructStackTop]);
        } else
            return null;
    }

    private QName getName(SchemaConstruct construct) {
        // The reference chain is followed, so the name is the target's, not the referrer's.
        if (construct.getReferencedConstruct() != null)
            return getName(construct.getReferencedConstruct());
        else
            return construct.getName();
    }

    /**
     * Gets type of current construct - whether it's <code>Member</code>,
     * <code>Type</code>, <code>Attribute</code> or something else
     *
     * @return constant representing type of current construct member it's e.g.
     *         ConstructType.MEMBER
     * @see SchemaConstruct.ConstructType
     */
    public final SchemaConstruct.ConstructType getCurrentConstructType() {
        if (constructStackTop < 0) {
            throw new IllegalStateException("Bad state");
        } else {
            return constructStack[constructStackTop].getConstructType();
        }
    }

    /**
     * Replaces current schema construct with the given one.
     *
     * @param referencedConstruct referencedConstruct contained referenced schema construct
     */
    public void replaceTopSchemaConstruct(SchemaConstruct referencedConstruct) {
        typeOfCurrentConstructReplaced = true;
        if (constructStackTop < 0) {
            throw new IllegalStateException("Invalid state - nothing to replace");
        } else {
            Type constructType = XMLSchemaUtil.getConstructType(constructStack[constructStackTop]);
            originalTypeStack[constructStackTop] = constructType;
            constructStack[constructStackTop] = referencedConstruct;
            // inefficient ...
            typeStack[constructStackTop] = XMLSchemaUtil.getConstructType(referencedConstruct);
        }
    }

    /**
     * Returns true if current construct has <code>maxOccurs</code> other than 1
     * or its type is schema array type.
     *
     * @return <code>true</code> if current construct is array definitely
     */
    public boolean isCurrentConstructArray() {
        // XXX: this is a hack !
        boolean isArray = false;

        SchemaConstruct construct = constructStack[constructStackTop];
        // Occurrences are read from the stack entry, while the type check uses the replacement
        // type when one is set.
        if (construct instanceof RepeatableSchemaConstruct
                && ((RepeatableSchemaConstruct )construct).getMaxOccurs() != 1)
            isArray = true;

        if (!isArray)
            isArray = XMLSchemaUtil.isArray(getCurrentConstructSchemaType());

        return isArray;
    }


    /* debugging method */
    public String toString() {
        return toString(true);
    }

    public String toString(boolean verbose) {
        StringBuffer ret = new StringBuffer();
        ret.append("    ElementStack[\n");
        // The walk goes from top to bottom. Only the first entry with a type is printed in
        // indented form, and every entry also gets the type's plain string.
        for (int i = constructStackTop; i >= 0; i--) {
            if (constructStack[i] != null) {
                ret.append("        ");
                ret.append(constructStack[i].getName());
                ret.append("[type=");
                if (verbose) {
                    Type type = getConstructSchemaType(i);
                    if (type != null) {
                        ret.append(type.toIndentedString());
                        verbose = false;
                    }
                }
                ret.append(getConstructSchemaType(i));
                ret.append("]\n");
            }
        }
        ret.append("]");
        return ret.toString();
    }

    // state object for internal use
    public static final class SchemaContextState implements SchemaContext.State {
        /**
         * This is a snapshot of top, level and base taken by putSchemaConstruct or
         * enterCurrentMember. leave() checks the level and restores top and base from it.
         */
        protected int constructStackTop;
        protected int enterLevel;
        protected int constructStackBase;

        protected SchemaContextState(int stackTop, int enterLevel, int stackBase) {
            this.constructStackTop = stackTop;
            this.enterLevel = enterLevel;
            this.constructStackBase = stackBase;
        }
    }
}
