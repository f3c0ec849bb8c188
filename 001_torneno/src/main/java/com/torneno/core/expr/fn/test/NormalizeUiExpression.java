/*
 * Normalizes a value by binding it, and an optional flag, as rule inputs in a child context and
 * evaluating one fixed expression there. The expression is parsed on first use and kept in a
 * static field shared by all instances, so later calls reuse that Parse.
 */
package com.torneno.core.expr.fn.test;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class NormalizeUiExpression extends PublicFunction {
    public static final String FN_NAME = "normalizeUiExpression";

    /**
     * Order matters: index 0 is the value keyword and index 1 the flag, and eval builds its
     * RI-domain ids from these positions.
     */
    private static final String [] KEYWORDS = {"ui", "includeAnyAttrs"};

    private static Parse NORMALIZE_EXPR;

    public NormalizeUiExpression() {
        super();
        setKeywords(KEYWORDS);

    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 2);

        Id ui = new Id(Domain.RI, KEYWORDS[0]);
        Id includeAnyAttrs = new Id(Domain.RI, KEYWORDS[1]);

        AppianBindings bindings = new AppianBindings();
        bindings.set(ui, clone(value[0]));
        if (value.length == 2 ) {
            // A non-null second argument is cloned and a null one is bound as null; with one
            // argument the flag defaults to boolean false.
            bindings.set(includeAnyAttrs, value[1] != null ? value[1].clone() : null);
        } else {
            bindings.set(includeAnyAttrs, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
        }
        AppianScriptContext evalContext = AppianScriptContextBuilder.init()
                .bindings(bindings)
                .domain(Domain.RI)
                .parent(context)
                .build();
        return evalPreParsedExpression(evalPath,
                normalizeExpression(evalContext), evalContext);
    }
    private static Value clone(Value ui) {
        // Copies the value by converting it to a typed value and back through API.
        return API.typedValueToValue(API.valueToTypedValue(ui));
    }

    private static Parse normalizeExpression(AppianScriptContext context) {

        Parse normalizeExpression = NORMALIZE_EXPR;
        if (normalizeExpression != null) {
            return normalizeExpression;
        }

        // Parsing uses the expression environment of the first context to arrive, and any parse
        // failure is rethrown wrapped in an Error.
        try {
            normalizeExpression = ParseFactory.create(
                    "a!sdx_normalizeui(ui:ri!ui, includeAnyAttrs:ri!includeAnyAttrs)",
                    context.getExpressionEnvironment());
            NORMALIZE_EXPR = normalizeExpression;
            return normalizeExpression;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public static Value<Object> evalPreParsedExpression(EvalPath evalPath, Parse parse, AppianScriptContext context) {
        return parse.eval(evalPath, context);
    }
}
