/*
 * Represents a lambda written in arrow syntax as a Variable tree node whose body tree and argument
 * names are fixed at construction. Construction throws unless the static syntax flag has been
 * switched on first. Evaluating the node turns the body into a rule through
 * Rule.RuleBuilder.buildLambda, wraps that rule together with the current eval path, context and
 * let binding in a LambdaEvaluable, and returns it as a LAMBDA value. Copies made for new children
 * or a new cast type share the same body tree and argument array, and generateId hands out
 * sequential ids from a shared counter.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Lambda extends Variable {
    // feature flag to guard lambda syntax
    private static boolean LAMDA_SYNTAX_ENABLED = false;

    /**
     * The flag is static, so it applies to every Lambda constructed after the call, while
     * instances that already exist are unaffected.
     */
    public static void setLamdaSyntaxEnabled(boolean lamdaSyntaxEnabled) {
        LAMDA_SYNTAX_ENABLED = lamdaSyntaxEnabled;
    }

    public static boolean isLamdaSyntaxEnabled() {
        return LAMDA_SYNTAX_ENABLED;
    }

    /**
     * Counter shared by every generateId call; it starts at 0, so the first id handed out is "1".
     */
    static final AtomicInteger lambdaId = new AtomicInteger(0);
    // The tree representing the function syntax of the lambda itself.
    private final Tree lambda;
    // Lambda arguments
    private final String[] lambdaArguments;

    /**
     * The parent receives null for the rule and annotations, and the flag check runs only after
     * the parent constructor has finished.
     */
    public Lambda(TokenText source, Id id, Tree lambda, String... lambdaArguments) {
        // super.Variable class is used, there is no need to set rule.
        super(source, id, (Rule) null, (AnnotationList) null);

        if (!LAMDA_SYNTAX_ENABLED) {
            throw new UnsupportedOperationException("Unrecognized syntax: ->");
        }

        this.lambda = lambda;
        this.lambdaArguments = lambdaArguments;
    }

    public Lambda(TokenText source, Id id, Tree lambda, List<String> lambdaArguments) {
        this(source, id, lambda, lambdaArguments.toArray(new String[lambdaArguments.size()]));
    }


    /**
     * The body tree and the argument array are shared with the original rather than duplicated.
     */
    protected Lambda(Lambda copy, Type castType) {
        super(copy, castType);

        lambda = copy.lambda;
        lambdaArguments = copy.lambdaArguments;
    }

    private Lambda(Lambda copy, Tree[] body) {
        super(copy, body);

        lambda = copy.lambda;
        lambdaArguments = copy.lambdaArguments;
    }

    @Override
    public Lambda withChildren(Tree[] body) {
        return new Lambda(this, body);
    }

    @Override
    public Lambda withCastType(Type castType) {
        // When the cast type is unchanged, the same node is returned and no copy is made.
        if (sameCastType(castType)) {
            return this;
        }
        return new Lambda(this, castType);
    }


    public Tree getLambda() {
        return lambda;
    }


    public static Id generateId() {
        // sequential numeric id; the counter restarts from 1 when it overflows
        int id = lambdaId.addAndGet(1);
        // Incrementing past Integer.MAX_VALUE wraps around to Integer.MIN_VALUE, so a negative id
        // signals overflow; the lock is taken and the counter is incremented again, because
        // another thread may already have reset it, in which case the new value is positive and is
        // used as is.
        if (id < 0) {
            synchronized (Lambda.class) {
                id = lambdaId.addAndGet(1);
                if (id < 0) {
                    lambdaId.set(0);
                    id = lambdaId.addAndGet(1);
                }
            }
        }
        return new Id(String.valueOf(id));
    }


    /**
     * The rule is named after this node's id string, and it gets null parameter types, so only the
     * argument names are declared; the eval path captured here is the one in force where the
     * lambda is created.
     */
    @Override
    public Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
        // Create a rule around this expression, to be executed later
        Rule rule = Rule.RuleBuilder.buildLambda(getId().toString(), lambda, evalPath.isInsideSysRule(), lambdaArguments, null, context);

        // Create a dynamic closure
        LambdaEvaluable lambdaEvaluable = new LambdaEvaluable(evalPath, context, rule, getLetBinding());

        return Type.LAMBDA.valueOf(lambdaEvaluable);
    }
}
