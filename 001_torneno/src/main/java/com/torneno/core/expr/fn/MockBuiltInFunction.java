package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

/**
 * Mocks a Function, delegating keywords and default parameters to it.
 */
public class MockBuiltInFunction extends MockFunction {

    public MockBuiltInFunction(Tree mockExpression, AppianScriptContext mockExpressionContext, Function function, Id functionId) {
        super(mockExpression, mockExpressionContext, function, functionId);
    }

    /**
     * Keywords and default parameters come from the mocked built-in, so arguments map the same way
     * they would for the real function.
     */
    @Override
    public String[] getKeywords() {
        return ((Function) function).getKeywords();
    }

    @Override
    protected Value[] getDefaultParameters() {
        return ((Function) function).getDefaultParameters();
    }

    @Override
    public boolean supportsKeywords() {
        // The mocked function may be passed keyworded parameters even if it
        // does not declare this support; the mock is just a pass-through.
        return true;
    }
}
