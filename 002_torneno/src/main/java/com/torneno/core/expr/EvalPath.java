package com.torneno.core.expr;

import clojure.lang.EdnReader;
import clojure.lang.IPersistentCollection;
import clojure.lang.IPersistentVector;
import clojure.lang.ITransientVector;
import clojure.lang.PersistentHashMap;
import clojure.lang.PersistentVector;

import com.torneno.core.expr.rule.DebuggerService;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;

/**
 * This class describes a universal address within a serverside expression. The address is essentially a path that has been traversed to reach
 * a particular part of a serverside evaluation.
 */
public final class EvalPath implements Serializable {

    private static final long serialVersionUID = -7144044762283300058L;
    /**
     * This is the shared empty root. Paths built from it share structure through the persistent
     * vector.
     */
    private static final EvalPath INIT = new EvalPath();
    /**
     * Marks the start of a looping function segment
     */
    private static final String LOOPING_FN_MARKER = "\u039E";

    /**
     * Represents a position traversed up until this point; can contain a keyword string or an long representing a position
     */
    private final IPersistentVector pathSegments;
    private final EvalPath parent;
    /**
     * Cached string representation, lazy initialized upon toString execution
     */
    private String asString;

    private EvalPath() {
        this(null, PersistentVector.create());
    }

    private EvalPath(EvalPath parent, IPersistentVector list) {
        this.pathSegments = list;
        this.parent = parent;
    }

    public static EvalPath init() {
        return INIT;
    }

    /**
     * Determines if the current evaluation path matches this target (essentially a trap). In some cases, if {@link SaveRequest#getTrapId()} is not set,
     * the current evaluation path will always match this target
     *
     * @param context
     * @return True if the current evaluation path matches this target
     */
    public boolean isMatch(AppianScriptContext context) {
        // While a current save request is set, every path matches.
        if(context.getCurrentSaveRequest()!=null) {
            return true;
        }
        SaveRequest saveRequest = context.getSaveRequest();

        // If there isn't a target, then this should match
        EvalPath target = (EvalPath)saveRequest.getTrapId();
        if (target == null) {
            return true;
        }
        // The trap matches this path and every prefix of it. For example, trap [1 "a" 2] matches
        // [1 "a"] but not [1 "b"].
        return target.startsWith(this);
    }

    private EvalPath add(Object segment) {
        // cons appends to the end without changing this path. The child's segments therefore
        // always start with all of the parent's, which toString relies on.
        return new EvalPath(this, this.pathSegments.cons(segment));
    }

    /**
     * Posistion refers to the postion within traversal path. If you are deeper in a SAIL expression and provide an evalPath that doesn't go as far,
     * evalPath is a subpath. This is true if evalPath.startsWith(smallerEvalPath).
     *
     * @param index position within the expression this was evaluated
     * @return A new EvalPath instance
     */
    public EvalPath addPosition(int index) {
        // The position is stored as a Long so that built paths equal paths read back by valueOf,
        // where the EDN reader yields Long integers.
        return this.add((long) index);
    }

    public EvalPath addKeyword(String keyword) {
        return this.add(keyword);
    }

    /**
     * Adds a rule invocation segment.
     *
     * @param ruleName name of rule.
     * @return A new EvalPath instance
     */
    public EvalPath addRuleInvocation(String ruleName) {
        return add(ruleName);
    }

    /**
     * Generally this is used when referencing variables or rule invocations.
     *
     * @param keyword
     * @param position
     * @return A new EvalPath instance
     * <ul>
     * <li>[... keyword] when the keyword is non-null and {@link DebuggerService#isEnabled()} is <code>false</code></li>
     * <li>[... (int)position] when the keyword is null or {@link DebuggerService#isEnabled()} is <code>true</code></li>
     * </ul>
     */
    public EvalPath addKeyword(String keyword, int position) {
        if (keyword != null && !DebuggerService.isEnabled())
            return addKeyword(keyword);
        else {
            return addPosition(position);
        }
    }

    /**
     * Add more path segments for a load expression's KeywordBinding
     *
     * @param keywordBinding Binding object in a load expression
     * @param position       Index of the binding within the binding list
     * @return A new EvalPath instance, allowing a chained idiom like:
     * <pre>{@code this.evalPath.addLoadBindingKey(binding, pos).addKeyword(keyword, index)}</pre>
     */
    public EvalPath addLoadBindingKey(Id keywordBinding, int position) {
        if (keywordBinding != null && !DebuggerService.isEnabled())
            return addKeyword(keywordBinding.getKey());
        else {
            // The position is stored as a String here, whereas addKeyword(keyword, position)
            // stores a Long. "3" and 3 are unequal segments.
            return addKeyword(String.valueOf(position));
        }
    }

    public EvalPath addEvalPath(EvalPath otherPath) {
        // The whole other path becomes a single nested-vector segment, printed in its own
        // brackets.
        return this.add(otherPath.getPath());
    }

    /**
     * Specially marks a path through a looping function.
     * <p>
     * The marker and the segment following it are dropped again by {@link #removeLoopingFnSegment}.
     *
     * @param position loop invocation number
     * @return A new EvalPath instance
     */
    public EvalPath addLoopingFnPosition(int position) {
        return this.add(LOOPING_FN_MARKER).addPosition(position);
    }

    public EvalPath addLoopingFnKeyword(String keyword) {
        return this.add(LOOPING_FN_MARKER).addKeyword(keyword);
    }

    @SuppressWarnings("unchecked")
    public List<Object> getPath() {
        return (List) this.pathSegments;
    }

    /**
     * Some <code>EvalPath</code>s add the string <code>Ξ</code> (to indicate the beginning of a loop) before a normal segment.
     * This treats <code>Ξ</code> and the following element as if they were not there.
     *
     * @return a copy of the EvalPath with all loop metadata removed
     */
    public EvalPath removeLoopingFnSegment() {
        ITransientVector persistentList = PersistentVector.create().asTransient();
        // A marker skips itself and the next segment, so [1 Ξ 4 "x"] becomes [1 "x"]. A trailing
        // marker just ends the loop.
        for (int i = 0; i < pathSegments.count(); ) {
            Object v = pathSegments.nth(i);
            if (LOOPING_FN_MARKER.equals(v)) {
                i += 2;
            } else {
                i++;
                persistentList.conj(v);
            }
        }
        IPersistentCollection p = persistentList.persistent();
        // The empty INIT parent prints as "", so toString prints from index 0 with no leading
        // space.
        return new EvalPath(INIT, (IPersistentVector) p);
    }

    @SuppressWarnings("unchecked")
    private IPersistentVector getPathSegments() {
        return pathSegments;
    }

    private String getStringRepresentation() {
        if (asString == null) {
            // This is called only for its side effect of filling asString. The returned text
            // carries extra brackets.
            this.toString();
        }
        return asString;
    }

    /**
     * Get an {@link EvalPath} instance from a String, parsed as EDN.
     *
     * @param s EDN representation.
     * @return an instance of {@link EvalPath} if valid EDN input. Otherwise, an exception is thrown.
     */
    public static EvalPath valueOf(String s) {
        // The EDN must be a vector or the cast fails. Parsed paths have no parent, so printing
        // starts from scratch.
        return new EvalPath(null, (IPersistentVector) EdnReader.readString(s, PersistentHashMap.EMPTY));
    }

    @SuppressWarnings("unchecked")
    static EvalPath valueOf(IPersistentVector path) {
        return new EvalPath(null, path);
    }

    public int size() {
        return pathSegments.count();
    }

    public boolean startsWith(EvalPath o) {
        if (o == null) {
            return false;
        }
        // An empty o is a prefix of every path, and an equal path counts as starting with itself.
        if(size() >= o.size()) {
            return o.getPath().equals(getPath().subList(0, o.size()));
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EvalPath)) {
            return false;
        }
        EvalPath other = (EvalPath) o;
        // Equality and hash use only the segments. The parent and cached string are ignored.
        return this.pathSegments.equals(other.pathSegments);
    }

    @Override
    public int hashCode() {
        return this.pathSegments.hashCode();
    }

    @Override
    public String toString() {
        if (asString == null) {
            if (parent != null) {
                StringWriter w = new StringWriter();
                String parentToString = parent.getStringRepresentation();
                w.write(parentToString);
                if (!parentToString.isEmpty()) {  // If the parent toString is empty, don't write spaces
                    w.write(' ');
                }
                // Only segments beyond the parent's count are printed, since the parent's text
                // already covers them. For example, parent [1 "a"] plus 2 gives 1 "a" 2.
                printPersistentVector(pathSegments, w, false, parent.getPathSegments().count());
                asString = w.toString();
            } else {
                // No parent: print all segments
                StringWriter w = new StringWriter();
                printPersistentVector(pathSegments, w, false, 0);
                asString = w.toString();
            }
        }
        // The cache holds the text without brackets, and the brackets are added on every call.
        return "[" + asString + "]";
    }

    @SuppressWarnings("unchecked")
    private void printPersistentVector(IPersistentVector v, StringWriter w, boolean wrapInBrackets, int startIndex) {
        if (wrapInBrackets) {
            w.write('[');
        }

        for (int i = startIndex; i < v.count(); i++) {
            Object nth = v.nth(i);
            if (nth instanceof IPersistentVector) {
                printPersistentVector((IPersistentVector) nth, w, true, 0);
            } else if (nth instanceof String) {
                // Strings are quoted and other values use toString, which keeps keyword "3" apart
                // from position 3 in the output.
                w.write('"');
                w.write((String) nth);
                w.write('"');
            } else {
                w.write(nth.toString());
            }

            if (i < v.count() - 1) {
                w.write(' ');
            }
        }

        if (wrapInBrackets) {
            w.write(']');
        }

    }
}
