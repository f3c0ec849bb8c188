/*
 * Implements the less-than-or-equal operator as a relational tree node whose two operands sit in
 * its body, and maps a comparison result to a boolean integer constant.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

public final class Le extends RelationalOperator {
    public Le(TokenText source, Tree x, Tree y) {
        this(null, null, source, x, y);
    }

    /**
     * Only defer0 passes a lexical eval path and context; the public constructor leaves both null.
     */
    private Le(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
        super(lexicalEvalPath, lexicalContext, source, x, y);
    }


    protected Le(Le copy, Type castType) {
        super(copy, castType);
    }

    private Le(Le copy, Tree[] body) {
        super(copy, body);
    }


    @Override
    public Le withChildren(Tree[] body) {
        return new Le(this, body);
    }

    @Override
    public Le withCastType(Type castType) {
        if (sameCastType(castType)) {
            return this;
        }
        return new Le(this, castType);
    }


    @Override
    protected Le defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Rebuilds the node from its current two operands, so children replaced earlier through
        // withChildren carry over.
        Tree body[] = getBody();
        return new Le(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
    }


    @Override
    protected Integer compare(int comparison) {
        // A comparison of -1 or 0 gives BOOLEAN_TRUE, and 1 gives BOOLEAN_FALSE.
        return (comparison <= 0 ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    }
}
