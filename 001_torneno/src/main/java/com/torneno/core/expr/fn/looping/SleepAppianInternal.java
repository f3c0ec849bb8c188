/*
 * Special function in the SYS domain that blocks the evaluating thread for a number of
 * milliseconds. It then returns its second argument, or the requested time as a double when there
 * is no second argument. eval0 evaluates its own argument trees after disallowing constant mode,
 * while eval receives values already evaluated; both truncate the time to a long and call sleep.
 * The factory, constructors, withChildren, withCastType and defer0 all produce instances that
 * carry the source, id and arguments, and the function is classed as IO-bound.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

import java.util.concurrent.TimeUnit;

/**
 *
 * An internal function that sleeps for a given number of milliseconds, then returns
 * the second argument, or the sleep time if no second argument is given.
 *
 */
public class SleepAppianInternal extends PublicSpecialFunction {

    public static final String FN_NAME = "sleep_appian_internal";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     *
     * Sleeps with Thread.sleep(min(1,NANOSECONDS.toMillis())) till time elapsed.
     *
     * @param time time we should wait in ms
     */
    public static void sleep(long time) {
        // System.nanoTime is monotonic, so changes to the wall clock do not shorten or stretch the
        // wait.
        final long start = System.nanoTime();
        final long wakeAfter = start + TimeUnit.MILLISECONDS.toNanos(time);
        boolean finished = false;
        long now = start;

        while (!finished) {
            try {
                // Zero or negative times finish on the first pass, because now starts equal to
                // start.
                if (now >= wakeAfter) {
                    finished = true;
                } else {
                    final long sleepInMillis = TimeUnit.NANOSECONDS.toMillis(wakeAfter - now);
                    // Each nap is capped at 1 ms and the remaining time is measured again
                    // afterwards, so 3 ms takes at least three short naps. Once under 1 ms
                    // remains, toMillis gives 0, and the loop keeps calling Thread.sleep(0) until
                    // the deadline passes.
                    Thread.sleep(Math.min(1, sleepInMillis));
                    now = System.nanoTime();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early by rethrowing it wrapped in an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The factory makes either a default instance or one built from parsed source, id and
     * arguments.
     */
    public static SpecialFactory getSpecialFactory() {
        return new SpecialFactory() {
            @Override
            public SpecialFunction newInstance() {
                return new SleepAppianInternal();
            }

            @Override
            public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                return new SleepAppianInternal(source, id, args);
            }
        };
    }

    public SleepAppianInternal() {
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    public SleepAppianInternal(TokenText source, Id id, Args args) {
        this(null, null, source, id, args);
    }

    private SleepAppianInternal(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
        super(lexicalEvalPath, lexicalContext, source, id, args);
    }

    protected SleepAppianInternal(SleepAppianInternal copy, Type castType) {
        super(copy, castType);
    }

    private SleepAppianInternal(SleepAppianInternal copy, Tree[] body) {
        super(copy, body);
    }

    @Override
    public SleepAppianInternal withChildren(Tree[] body) {
        return new SleepAppianInternal(this, body);
    }

    @Override
    public SleepAppianInternal withCastType(Type castType) {
        // Returns this same instance when the cast type is unchanged, so no copy is made.
        if (sameCastType(castType)) {
            return this;
        } else {
            return new SleepAppianInternal(this, castType);
        }
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
        ParameterCountException.check(body, 1, 2);

        final double ms = body[0].doubleValue();

        // The cast to long truncates toward zero, so 2.9 sleeps 2 ms, yet the one-argument form
        // still returns the untruncated 2.9.
        sleep((long) ms);

        if (body.length == 1) {
            return Type.DOUBLE.valueOf(ms);
        } else {
            return body[1];
        }
    }

    @Override
    protected SleepAppianInternal defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Builds a new instance that holds the lexical eval path and context along with the same
        // source, id and args.
        return new SleepAppianInternal(lexicalEvalPath, lexicalContext, source, id, args);
    }

    @Override
    public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
        // Constant mode is disallowed under the io category before any argument tree is evaluated.
        context.disallowConstantMode("io");
        ParameterCountException.check(body, 1, 2);
        final double ms = body[0].eval(evalPath.addPosition(0), context).doubleValue();
        sleep((long) ms);
        if (body.length == 1) {
            return Type.DOUBLE.valueOf(ms);
        } else {
            // The second argument is evaluated only after the sleep, so any work it does happens
            // after the delay.
            return body[1].eval(evalPath.addPosition(1), context);
        }
    }

    @Override
    public ResourceBoundCategory getResourceBoundCategory() {
        return ResourceBoundCategory.IO;
    }
}
