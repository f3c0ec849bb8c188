package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.expression.Writer;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Hub for managing delayed writes for SAIL queries.
 * <p>
 * The purpose of this class is to aggregate the writes for a block of SAIL and
 * execute them together. Any write failures will result in the rule's failure.
 * <p>
 * Writes are run when the context is executed. After the context is executed further
 * writes are forbidden and the context must be cleared prior to reuse.
 */
public class DelayedWriteContext {
    private static Logger LOG = Logger.getLogger(DelayedWriteContext.class);
    private List<DelayedWriteContainer> writesToExecute = new ArrayList<>();
    private boolean executed;

    /**
     * Prepares an instance for reuse. Should only be called after executeDelayedWrites().
     */
    public void clearDelayedWrites() {
        // This does not check the executed flag, so clearing before execution silently discards
        // the pending writes.
        writesToExecute.clear();
        executed = false;
    }

    /**
     * Adds a single delayed write for {@link Id}.
     *
     * @param identifier
     * @param writer
     * @throws IllegalStateException if already executed.
     */
    public void registerDelayedWriter(Id identifier, Writer writer) {
        if (executed) {
            throw new IllegalStateException("Cannot register new execution unit: Context already executed");
        }
        DelayedWriteContainer container = new DelayedWriteContainer(identifier, writer);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Registered Writer: " + container);
        }

        writesToExecute.add(container);
    }

    /**
     * @return True if there are writes registered, false otherwise.
     */
    public boolean areDelayedWritesRegistered() {
        return !writesToExecute.isEmpty();
    }

    /**
     * Execute the registered writes. Failures are collected and reported together
     * once all writes have run.
     *
     * @throws IllegalStateException if already executed.
     */
    public void executeDelayedWrites() {
        if (executed) {
            throw new IllegalStateException("Delayed writes already run");
        }
        boolean isDebugEnabled = LOG.isDebugEnabled();
        // The flag is set before any writer runs, so a writer that tries to register another
        // write, or an Error that escapes the loop, still leaves the context marked executed and a
        // second run is rejected.
        executed = true;
        List<DelayedWriteFailure> delayedWriteFailures = new ArrayList<>();

        // Every registered write runs even after an earlier one fails. Only Exception is caught,
        // so an Error stops the remaining writes and skips the combined report.
        for (DelayedWriteContainer container : writesToExecute) {
            if (isDebugEnabled) {
                LOG.debug("Executing DelayedWrite: " + container);
            }
            try {
                container.writer.execute();
                if (isDebugEnabled) {
                    LOG.debug("Completed execution of DelayedWrite: " + container);
                }
            } catch (Exception e) {
                DelayedWriteFailure failure = new DelayedWriteFailure(container.identifier, e);
                // The log line is always formatted with Locale.US, whatever the user's locale.
                LOG.error(ErrorCode.BIND_FAILED_WRITE.getMessage(new LocaleFormatter(Locale.US),
                        container.identifier, e.getMessage()));
                delayedWriteFailures.add(failure);
            }
        }

        // All failures surface as one exception. For failures on ids a and b, idString is "[a, b]"
        // and detailString is "[[a:msg1], [b:msg2]]".
        if (!delayedWriteFailures.isEmpty()) {
            int failureCount = delayedWriteFailures.size();
            List<String> ids = Lists.newArrayListWithExpectedSize(failureCount);
            List<String> details = Lists.newArrayListWithExpectedSize(failureCount);
            for (DelayedWriteFailure failure : delayedWriteFailures) {
                ids.add(failure.identifier.toString());
                details.add(failure.toString());
            }
            String idString = Arrays.toString(ids.toArray());
            String detailString = Arrays.toString(details.toArray());
            throw new ExpressionRuntimeException(ErrorCode.BIND_FAILED_MULTIPLE_WRITE, idString, detailString);
        }
    }

    /**
     * Minimal information to log write failures.
     */
    private static class DelayedWriteFailure {
        final Id identifier;
        final Exception exception;

        public DelayedWriteFailure(Id identifier, Exception exception) {
            this.identifier = identifier;
            this.exception = exception;
        }

        @Override
        public String toString() {
            // The format is "[id:message]", which is what each element of the combined detail
            // string looks like.
            return "[" + identifier + ":" + exception.getMessage() + "]";
        }
    }

    /**
     * Simple container for delayed write instances for organizational purposes and
     * accessibility at execution time.
     */
    private static class DelayedWriteContainer {
        final Id identifier;
        final Writer writer;

        DelayedWriteContainer(Id identifier, Writer writer) {
            this.identifier = identifier;
            this.writer = writer;
        }

        @Override
        public String toString() {
            return identifier + ": " + writer;
        }
    }
}
