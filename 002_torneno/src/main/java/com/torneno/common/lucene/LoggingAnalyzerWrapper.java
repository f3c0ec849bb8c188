/*
 * Wraps a Lucene Analyzer so that, while its logger has INFO enabled, the terms of each analyzed
 * token stream are written to that logger. Every field goes to the same delegate, and the wrapper
 * takes the delegate's reuse strategy. When components are built with INFO on, the delegate's
 * token stream is replaced by a TermLogger over it, which logs the terms it holds when end() is
 * called.
 */
package com.torneno.common.lucene;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;

/**
 * Wrapper that logs the terms generated when the analyzer is used.
 */
public class LoggingAnalyzerWrapper extends AnalyzerWrapper {
    private final Analyzer delegate;

    private final Logger logger;
    /**
     * The level is fixed at INFO and checked when a stream is built and when it ends.
     */
    private final Level targetLevel = Level.INFO;
    private final int maxNumTermsToLog;

    public LoggingAnalyzerWrapper(Analyzer delegate, Logger logger) {
        // Defaults to a limit of 32 terms per log line.
        this(delegate, logger, 32);
    }

    public LoggingAnalyzerWrapper(Analyzer delegate, Logger logger, int maxNumTermsToLog) {
        // Using the delegate's reuse strategy keeps component caching the same as for the
        // unwrapped analyzer.
        super(delegate.getReuseStrategy());
        this.delegate = delegate;
        this.logger = logger;
        this.maxNumTermsToLog = maxNumTermsToLog;
    }

    @Override
    protected Analyzer getWrappedAnalyzer(String fieldName) {
        return delegate;
    }

    @Override
    protected TokenStreamComponents wrapComponents(String fieldName, TokenStreamComponents components) {
        if (logger.isEnabledFor(targetLevel)) {
            // The delegate stream is wrapped only when INFO is enabled when the components are
            // built, so no terms are collected otherwise.
            return new TokenStreamComponents(components.getTokenizer(),
                new TermLogger(components.getTokenStream(), maxNumTermsToLog));
        }
        return components;
    }

    private class TermLogger extends TermCollector {

        public TermLogger(TokenStream tokenStream, int maxTerms) {
            super(tokenStream, maxTerms);
        }

        @Override
        public void end() throws IOException {
            // The wrapped stream is ended first, then the level is checked again because it may
            // have changed since the components were built.
            super.end();
            if (logger.isEnabledFor(targetLevel)) {
                List<String> terms = getTerms();

                StringBuilder sb = new StringBuilder();
                sb.append("Terms (").append(getTotalNumTerms()).append("): ");
                sb.append("[");
                sb.append(StringUtils.join(terms, "] ["));
                sb.append("]");
                // The total can exceed the terms held; for example, with 40 terms seen and 32
                // held, the line starts with "Terms (40): " and ends with " ..." to mark the
                // omitted terms.
                if (getTotalNumTerms() > terms.size()) {
                    sb.append(" ...");
                }
                logger.log(targetLevel, sb.toString());
            }
        }
    }

    @Override
    public String toString() {
        return "LoggingAnalyzerWrapper[logger=" + logger.getName() +
            ", maxNumTermsToLog=" + maxNumTermsToLog +
            ", analyzer=" + delegate + "]";
    }
}
