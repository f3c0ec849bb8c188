/*
 * Equals operator: all comparison and null handling come from EqualityOperator, and this class
 * only maps an equality outcome to a result, true giving BOOLEAN_TRUE and false BOOLEAN_FALSE,
 * plus the copy constructors the tree needs.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

public final class Eq extends EqualityOperator {

    public Eq(TokenText source, Tree x, Tree y) {
        // Starts unbound; defer0 later supplies the lexical eval path and context.
        this(null, null, source, x, y);
    }

    private Eq(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
        super(lexicalEvalPath, lexicalContext, source, x, y);
    }

    protected Eq(Eq copy, Type castType) {
        super(copy, castType);
    }

    private Eq(Eq copy, Tree[] body) {
        super(copy, body);
    }

    @Override
    public Eq withChildren(Tree[] body) {
        return new Eq(this, body);
    }

    @Override
    public Eq withCastType(Type castType) {
        if (sameCastType(castType)) {
            return this;
        }
        return new Eq(this, castType);
    }

    @Override
    protected Eq defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        Tree[] body = getBody();
        // Rebuilt from both original operand trees under the new lexical binding.
        return new Eq(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
    }

    @Override
    protected Integer handleEqualityResult(boolean equals) {
        // Equality is returned unchanged, so every caller in the base class gets true for equal
        // operands.
        return equals ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }
}
