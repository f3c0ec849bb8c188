/*
 * Implements internalProbe, which logs a trimmed Java stack trace each time it is evaluated inside
 * an expression. eval0 takes one or two unevaluated argument trees and evaluates the first as a
 * string label. It logs a ProbeException holding the current stack minus the leading frames of
 * this class and other Tree subclasses, then returns either the label or the second argument's
 * value. ReevaluationMetrics brackets the whole call. The factory, constructors, withChildren,
 * withCastType and defer0 only build copies that carry the same source, id and args.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.monitoring.AbstractExplicitStackTraceException;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.monitoring.ReevaluationMetrics;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal function to log stack traces during expression rule execution.
 */
public class InternalProbeFunction extends PublicSpecialFunction {
    /**
     * Probe output is written at INFO, so it appears only when this named logger is enabled at
     * INFO or a finer level.
     */
    public static final Logger EVALUATION_PROBE_LOG = LoggerFactory.getLogger("com.appian.evaluation.probe");

    public static final String FN_NAME = "internalProbe";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * The no-argument newInstance builds a default instance with no lexical context; the other
     * builds one from the parsed source, id and args.
     */
    public static SpecialFactory getSpecialFactory() {
        return new SpecialFactory() {
            @Override
            public SpecialFunction newInstance() {
                return new InternalProbeFunction();
            }

            @Override
            public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                return new InternalProbeFunction(null, null, source, id, args);
            }
        };
    }

    /**
     * Exists only to carry the abridged stack into the log entry. getNumOfElementsToSkip returns 0
     * because getStackFramesToSkip has already trimmed the frames.
     */
    private static final class ProbeException extends AbstractExplicitStackTraceException {
        public ProbeException(String message, StackTraceElement[] stackElements) {
          super(message, stackElements, null);
        }

        @Override
        public int getNumOfElementsToSkip(StackTraceElement[] javaStack) {
            return 0;
        }
    }

    public InternalProbeFunction() {
      // Uses the function name for both the token text and the empty Args.
      this(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
    }

    public InternalProbeFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
      super(lexicalEvalPath, lexicalContext, source, id, args);
    }

    protected InternalProbeFunction(SpecialFunction copy, Type castType) {
      super(copy, castType);
    }

    private InternalProbeFunction(InternalProbeFunction copy, Tree[] body) {
      super(copy, body);
    }

    @Override
    public InternalProbeFunction withChildren(Tree[] body) {
      return new InternalProbeFunction(this, body);
    }

    @Override
    public Tree withCastType(Type castType) {
      // An unchanged cast type returns this instance instead of a copy.
      if (sameCastType(castType)) {
        return this;
      }
      return new InternalProbeFunction(this, castType);
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
        // Calls with already-evaluated values are refused. The work is done in eval0, which gets
        // the argument trees and evaluates them itself.
        throw new FunctionException("internalProbe cannot be invoked directly");
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // The deferred copy captures the lexical eval path and context that the public constructor
        // otherwise leaves null.
        return new InternalProbeFunction(lexicalEvalPath, lexicalContext, source, id, args);
    }

    @Override
    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
    public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
      // One or two arguments: a label, plus an optional value to pass through.
      ParameterCountException.check(body, 1, 2);
      ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
      ReevaluationMetrics reevaluationMetrics = expressionEnvironment.getReevaluationMetrics();
      // Paired with stop in the finally block, so the metric is stopped on every exit, including
      // exceptions.
      reevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
      try {
          // The label is evaluated at position 0 and cast to STRING before it is logged.
          Value<String> labelValue = Type.STRING.cast(body[0].eval(evalPath.addPosition(0), context), context);
          // The trace is logged before the second argument is evaluated, so it shows the stack at
          // the probe point rather than after the wrapped work.
          probe(labelValue.getValue(), createCallSiteInfo(context, evalPath), expressionEnvironment);

          // For example, internalProbe("a") returns "a", while internalProbe("a", x) logs "@ a"
          // and returns the value of x.
          return body.length == 1 ? labelValue : body[1].eval(evalPath.addPosition(1), context);
      } catch (ExpressionRuntimeException e) {
        // Expression errors are rethrown tagged with this node's span and the function id. Any
        // other exception is wrapped first and tagged the same way.
        throw e.inSpan(this).inFunction(FN_ID);
      } catch (Exception e) {
        throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
      } finally {
        reevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
      }
    }

    private void probe(String label, CallSiteInfo callSiteInfo, ExpressionEnvironment expressionEnvironment) {
        // Log the current stack trace, without the frames of the expression tree evaluation
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        // Drops the leading frames counted by getStackFramesToSkip and keeps the rest of the stack
        // in order.
        StackTraceElement[] abridgedStack = Arrays.stream(stack)
                .skip(getStackFramesToSkip(stack))
                .toArray(StackTraceElement[]::new);

        ProbeException probeException = new ProbeException("@ " + label, abridgedStack);
        EVALUATION_PROBE_LOG.info("Evaluation Probe @ " + label, probeException);
    }

    private static final String CLASS_NAME = InternalProbeFunction.class.getName();

    /**
     * Counts the leading Java frames that belong to this class or to Tree subclasses,
     * stopping at the first frame of any other class.
     */
    private int getStackFramesToSkip(StackTraceElement[] javaStack) {
        // Caches class names already confirmed as Tree subclasses, so repeated frames from the
        // same class skip Class.forName.
        Set<String> knownTreeSubclasses = new HashSet<>();
        // Frame 0 is Thread.getStackTrace
        int javaFramesToSkip = 1;
        while (javaFramesToSkip < javaStack.length) {
            String className = javaStack[javaFramesToSkip].getClassName();
            // Frames of this class are checked on every occurrence; any other class is checked
            // only the first time it is seen.
            if (CLASS_NAME.equals(className) || !knownTreeSubclasses.contains(className)) {
                try {
                    // If a frame's class cannot be loaded by name, counting stops at that frame,
                    // which keeps it in the log.
                    Class<?> clazz = Class.forName(className);
                    if (Tree.class.isAssignableFrom(clazz)) {
                        knownTreeSubclasses.add(className);
                    } else {
                        // Returns the index of the first frame whose class is not a Tree. For
                        // example, if frames 1 to 3 are this class, frame 4 is another Tree and
                        // frame 5 is not, the result is 5.
                        return javaFramesToSkip;
                    }
                } catch (ClassNotFoundException e) {
                    return javaFramesToSkip;
                }
            }
            javaFramesToSkip++;
        }
        // If every frame after frame 0 belongs to a Tree, this returns the stack length and the
        // logged stack is empty.
        return javaFramesToSkip;
    }
}
