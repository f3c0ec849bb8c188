/*
 * Checks fn! function names against an allow-list read from a classpath text file. The first
 * constructor call that finds the shared static set empty reads the file into it, and every
 * instance then answers isValid with an exact, case-sensitive lookup in that set.
 */
package com.torneno.core.expr.tree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validates actual function names in the `fn!` domain specifically against a list deemed to be safe.
 */
public class LimitedFunctionNameValidator implements FunctionNameValidator {
    private static final String ALLOWED_FN_FUNCTIONS_PATH = "com/torneno/core/expr/tree/allowed_fn_functions.txt";
    /**
     * Static and shared by all instances, so the file is read once and not once per validator.
     */
    private static final Set<String> ALLOWED_FN_FUNCTION_NAMES = Collections.synchronizedSet(new HashSet<>());

    public LimitedFunctionNameValidator() {
        // The file is loaded only while the set is empty, so a file with no usable lines is read
        // again on each construction.
        if (ALLOWED_FN_FUNCTION_NAMES.isEmpty()) {

            try (InputStream resourceAsStream = LimitedFunctionNameValidator.class.getClassLoader().getResourceAsStream(ALLOWED_FN_FUNCTIONS_PATH);
                    InputStreamReader streamReader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(streamReader)) {

                // Each line is lowercased, then spaces and tabs are removed, then everything from
                // the first # is cut; for example, "  Sum  # math" becomes "sum#math" and then
                // "sum", while a line holding only a comment becomes empty and is dropped.
                ALLOWED_FN_FUNCTION_NAMES.addAll(
                        bufferedReader
                                .lines()
                                .map(String::toLowerCase)
                                .map(s -> s.replaceAll("[ \t]+", "")   // remove whitespace
                                        .replaceFirst("#.*$", ""))  // remove comments
                                .filter(s -> !s.isEmpty())
                                .collect(Collectors.toSet())
                );
            } catch (IOException e) {
                // Only an IOException is turned into this message; a missing resource makes
                // getResourceAsStream return null, and that surfaces as a NullPointerException
                // from InputStreamReader instead.
                throw new RuntimeException("Cannot read " + ALLOWED_FN_FUNCTIONS_PATH + " for allowed fn functions");
            }
        }
    }
    
    @Override
    public boolean isValid(String functionName) {
        // The lookup does no lowercasing, so a name containing uppercase letters never matches the
        // stored lowercase entries.
        return ALLOWED_FN_FUNCTION_NAMES.contains(functionName);
    }

    @Override
    public Set<String> getAllowedFunctionNames() {
        // Returns a read-only view over the live shared set, not a snapshot.
        return Collections.unmodifiableSet(ALLOWED_FN_FUNCTION_NAMES);
    }
}
