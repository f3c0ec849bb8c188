/*
 * Implements the `plog` script function, which times the evaluation of its last argument and logs
 * the result as a performance row. Every argument before the last is evaluated and appended as a
 * '/'-separated element to the performance log context held on the top-level script context. The
 * longer path stays in place while the last argument runs, so nested `plog` calls build on their
 * caller's path. In a finally block the elapsed time and a username go to the static handler as a
 * `PerformanceLogRow`, and the previous context is put back. If the `plog` logger is not at INFO,
 * only the last argument is evaluated.
 */
package com.torneno.core.expr.tree;

import com.torneno.common.logging.CsvLayout;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Introduces PERFORMANCE logging for evaluation of a script expression.
 * <p>
 * The context is encoded as 'element 1/element 2/...', followed by the evaluation of the last argument.
 */
public final class PerformanceLogFunction extends SpecialFunction implements SupportsProjection {
	/**
	 * Used both as the token text of the default instance and in the arity error messages.
	 */
	public static final String FN_NAME = "plog";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

	public static final String LOG_NAME = "plog";

	/**
	 * The INFO level of this log4j logger switches all timing work on or off, here and in
	 * `PerformanceLogPageFunction`, through `isLogEnabled`.
	 */
	private static final Logger LOG = Logger.getLogger(LOG_NAME);
	/**
	 * Script variable read first when choosing the username for a row; if it is unset, the service
	 * context identity is used instead.
	 */
	private static final Id ID_CURRENT_USER = new Id(Domain.CT, "loggedInUser");
	/**
	 * Public because `PerformanceLogPageFunction` builds its context string with the same
	 * separator.
	 */
	public static final char CONTEXT_SEPARATOR = '/';

	/**
	 * An exception's `toString` longer than this is cut to its first 50 characters plus the
	 * ellipsis, so an 80-character message becomes 53 characters in the context.
	 */
	private static final int MAX_CONTEXT_EXCEPTION_STRING_LENGTH = 50;
	private static final String ELLIPSIS = "...";

	/**
	 * Handler that receives each performance log row; defaults to {@link DefaultPerformanceLogFunctionHandler}.
	 */
	private static PerformanceLogFunctionHandler logger = new DefaultPerformanceLogFunctionHandler();

	public PerformanceLogFunction() {
		this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
	}

	public PerformanceLogFunction(TokenText source, Id id, Args args) {
		// A null lexical path and context mean this instance is not yet bound to a deferral scope;
		// `defer0` supplies them.
		this(null, null, source, id, args);
	}

	private PerformanceLogFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
		super(lexicalEvalPath, lexicalContext, source, id, args);
	}

	@Override
	protected PerformanceLogFunction defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
		// Builds a fresh instance with the same source, id and args, bound to the given lexical
		// path and context.
		return new PerformanceLogFunction(lexicalEvalPath, lexicalContext, source, id, args);
	}

	/**
	 * Checked at the start of `eval0` so that nothing is evaluated, timed or built for logging
	 * when INFO is off.
	 */
	public static boolean isLogEnabled() {
		return LOG.isInfoEnabled();
	}

	/**
	 * Writes a context element of the form "/[exception <text>]" in place of a value that failed
	 * to evaluate. If the exception's own `toString` throws, the space is already written, then "
	 * has no toString" and the closing bracket follow.
	 */
	private static void appendExceptionMessage(final StringBuilder sb, final Exception e) {
		sb.append(CONTEXT_SEPARATOR);
		sb.append("[exception");
		try {
			sb.append(' ');

			final String string = e.toString();
			if (string.length() > MAX_CONTEXT_EXCEPTION_STRING_LENGTH) {
				sb.append(string.substring(0, MAX_CONTEXT_EXCEPTION_STRING_LENGTH));
				sb.append(ELLIPSIS);
			} else {
				sb.append(string);
			}

		} catch (final Exception cantConvertToString) {
			sb.append(" has no toString");
		}
		sb.append("]");
	}

	@Override
	public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {

		// The same arity check runs in `discover`, and it applies at evaluation time too, because
		// the last argument is required as the body.
		if (body == null || body.length == 0) {
			throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 1 or more parameters.").inSpan(this).inFunction(FN_ID);
		}

		/*
		 * when logging is disabled, only the body is evaluated to avoid any overhead
		 */
		if (!isLogEnabled()) {
			return body[body.length - 1].eval(evalPath, context);
		}

		// Zero is allowed; then the context is the inherited one unchanged and only the body is
		// timed.
		int numberOfContextElements = body.length - 1;

		final AppianScriptContextTop topContext = context.getAppianTopParent();
		// Null at the outermost `plog`. For a nested call, this is the parent's path, for example
		// "/a" when the outer call was `plog("a", ...)`, so an inner `plog("b", ...)` produces
		// "/a/b".
		final String currentContext = topContext.getPerformanceLogContext();

		// not thread safe: the performance log context is shared on the top-level context

		final StringBuilder sb = new StringBuilder();
		if (currentContext != null) {
			sb.append(currentContext);
		}

		if (numberOfContextElements > 0) {
			for (int i = 0; i < numberOfContextElements; i++) {
				try {
					// Each element is dereferenced and rendered with the script context. A failure
					// is caught per element and recorded with `appendExceptionMessage`, so later
					// elements and the body still run.
					final Value contextElement = body[i].eval(evalPath, context).dereference();
					sb.append(CONTEXT_SEPARATOR);
					sb.append(contextElement.toString(context));
				} catch (final Exception e) {
					appendExceptionMessage(sb, e);
				}
			}
		}

		final String replaceContext = sb.toString();
		// Set before the body runs so that any `plog` nested inside the body sees this longer path
		// as its starting context.
		topContext.setPerformanceLogContext(replaceContext);

		// Taken after the context elements are evaluated, so only the body's time is measured.
		final long before = System.nanoTime();

		try {
			// The finally block runs even when the body throws, so a row is always logged and the
			// outer context is always restored.
			return body[body.length - 1].eval(evalPath, context);
		} finally {
			String username = null;
			final Value currentUser = context.getVariableOrNull(ID_CURRENT_USER);
			if (currentUser != null) {
				username = currentUser.toString(context);
			} else {
				username = context.getServiceContext().getIdentity().getIdentity();
			}

			log(username, replaceContext, before);

			// Restores the value read at entry, which may be null. This keeps sibling `plog` calls
			// from inheriting this call's path.
			topContext.setPerformanceLogContext(currentContext);
		}
	}

	/**
	 * `before` must come from `System.nanoTime`, because the elapsed value is the current
	 * `nanoTime` minus `before`.
	 */
	public static void log(String username, String context, long before) {
		long end = System.nanoTime();
		log(new PerformanceLogRow(username, context, end - before));
	}

	/**
	 * Log is handled via {@link PerformanceLogFunctionHandler}.
	 */
	public static void log(PerformanceLogRow performanceLogRow) {
		// Goes through the single static handler, which every thread and both plog functions
		// share.
		logger.log(performanceLogRow);
	}

	/**
	 * Allows specifying a {@link PerformanceLogFunctionHandler} for customization. Note that the default logging
	 * behavior {@link DefaultPerformanceLogFunctionHandler} will be replaced.
	 */
	@VisibleForTesting
	public static void setPerformanceLogFunctionHandler(PerformanceLogFunctionHandler logger) {
		// Replaces the handler for every caller in the process, not just the current thread.
		PerformanceLogFunction.logger = logger;
	}

	@VisibleForTesting
	public static PerformanceLogFunctionHandler getPerformanceLogFunctionHandler() {
		return logger;
	}

	@Override
	public void discover(DiscoveryBindings bindings) throws ScriptException {
		// Repeats the arity check from `eval0` at discovery time. It then registers this function
		// id as tree-evaluable and discovers every argument, the body included.
		final Tree[] args = getBody();
		if (args == null || args.length == 0) {
			throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 1 or more parameters.").inSpan(this).inFunction(FN_ID);
		}
		bindings.treeEvaluable(FN_ID);
		for (Tree arg : args) {
			arg.discover(bindings);
		}
	}

	/**
	 * One logged measurement. Username and nanos are mutable so that `PerformanceLogPageFunction`
	 * can create a row with 0 nanos and fill in the time later; the context string is fixed at
	 * construction.
	 */
	public static class PerformanceLogRow implements CsvLayout.HasCsvFields {

		private String username;
		private long nanos;
		private final String performanceContextLog;

		public PerformanceLogRow(String username, String performanceContextLog, long nanos) {
			super();
			this.username = username;
			this.nanos = nanos;
			this.performanceContextLog = performanceContextLog;
		}

		public long getNanos() {
			return nanos;
		}

		public void setNanos(long nanos) {
			this.nanos = nanos;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getUsername() {
			return username;
		}

		public String getPerformanceContextLog() {
			return performanceContextLog;
		}

		@Override
		public List<? extends Object> getCsvFields() {
			List<Object> values = new ArrayList<>(3);
			values.add(username != null ? username : "unknown");
			values.add(((double) nanos) / 1000000.0);
			values.add(performanceContextLog != null ? performanceContextLog : "unknown");
			return values;
		}

		@Override
		public String toString() {
			// Joins the CSV fields with commas and no quoting, so commas inside the username or
			// context are not escaped.
			List values = getCsvFields();
			StringBuilder sb = new StringBuilder(64);
			boolean init = false;
			for (Object o : values) {
				if (!init) {
					init = true;
				} else {
					sb.append(',');
				}
				sb.append(o.toString());
			}
			return sb.toString();
		}
	}

	/**
	 * Handles custom logging of performance log rows.
	 */
	public interface PerformanceLogFunctionHandler {
		void log(PerformanceLogRow performanceLogRow);
	}

	/**
	 * The default strategy for handling logging: writes each row to the plog logger at INFO level.
	 */
	public static class DefaultPerformanceLogFunctionHandler implements PerformanceLogFunctionHandler {

		/**
		 * Values logged in {@link PerformanceLogRow#toString()}.
		 */
		public void log(PerformanceLogRow performanceLogRow) {
			LOG.info(performanceLogRow);
		}

	}

	@Override
	public final Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
		// Rejected because `plog` must evaluate its own argument trees to order and time them;
		// pre-evaluated values would skip that.
		throw new ParseTreeException("Cannot evaluate the plog function with pre-evaluated parameters");
	}
}
