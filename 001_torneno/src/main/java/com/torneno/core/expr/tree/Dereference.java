/*
 * Tree node for a reference form that holds one child plus the source token it was parsed from.
 * Printing and token output write that source token first and then the child, so the node
 * round-trips to text. Copies are made through withChildren, withCastType and defer0, the last
 * rebinding it to a lexical eval path and context. Evaluation is not supported: eval always
 * throws, so the node can be built, printed and copied but never produces a value.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class Dereference extends Tree {

    public Dereference(TokenText source, Tree dataToReference) {
        // The public form leaves the lexical eval path and context null; defer0 is what later
        // supplies them.
        this(null, null, source, dataToReference);
    }

    private Dereference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree dataToReference) {
        super(lexicalEvalPath, lexicalContext, source, dataToReference);
    }

    protected Dereference(Dereference copy, Type castType) {
        super(copy, castType);
    }

    private Dereference(Dereference copy, Tree[] body) {
        super(copy, body);
    }

    @Override
    public Dereference withChildren(Tree[] body) {
        return new Dereference(this, body);
    }

    @Override
    public Dereference withCastType(Type castType) {
        // Reuses this instance when the cast type is unchanged, so repeated casts to the same type
        // allocate nothing.
        if (sameCastType(castType)) {
            return this;
        }
        return new Dereference(this, castType);
    }

    @Override
    protected Dereference defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Rebuilds from the single child at body[0], keeping the same source token but binding the
        // new lexical path and context.
        return new Dereference(lexicalEvalPath, lexicalContext, source, getBody()[0]);
    }

    @Override
    public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
        // The source token is written before the child, matching the order used by
        // appendBodyTokens below.
        sb.append(getSource().toString(includeComments));
        sb.append(getBody()[0].toString(includeComments));
        return sb;
    }

    @Override
    public void appendBodyTokens(TokenCollection tl, Tree[] body) {
        tl.add(getSource());
        getBody()[0].appendTokens(tl);
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
        // Every evaluation fails here with an unchecked exception, whatever the evaluated body
        // values are.
        throw new UncheckedScriptException("References not supported");
    }
}
