package com.torneno.core.expr;

import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lexing utility class.
 */
public final class Lexer {
    private Lexer() {
    }

    /**
     * Lexes the whole script, throwing on lex errors, and returns the EVO form when the
     * transformation succeeds or the raw lex when it does not.
     */
    public static Lex lex(final String script) {
        return lex(script, false);
    }

    /**
     * Lexes the script and transforms it into Evo lex form using the given expression environment.
     *
     * @param script                 the script to transform
     * @param expressionEnvironment  the environment providing the expression transformer; a default one is used if null
     * @return the Evo form lex on success, otherwise the raw lex of the script
     */
    public static Lex lex(final String script, final ExpressionEnvironment expressionEnvironment) {
        return lex(script, false, expressionEnvironment);
    }

    /**
     * Lex script. If designTime is true the raw lex is returned. Otherwise the lex is transformed into
     * Evaluation Object (EVO) form, falling back to the raw lex if the transformation fails.
     *
     * @param script the script to lex
     * @param designTime if true then the raw lex is returned without the EVO transformation.
     * @param expressionEnvironment the environment providing the expression transformer; a default one is used if null
     * @return Lex of whole script.
     */
    public static Lex lex(String script, boolean designTime, final ExpressionEnvironment expressionEnvironment){
        return lex(script, designTime, Collections.<Id>emptySet(), expressionEnvironment);
    }

    public static Lex lex(String script, boolean designTime){
        return lex(script, designTime, Collections.<Id>emptySet());
    }

    public static Lex lex(String script, boolean designTime, Set<Id> ids){
        // A null script is lexed up to index 0, and lex errors are thrown rather than ignored.
        return lex(script, designTime, Lex.LexExceptionHandler.THROW_LEX_EXCEPTION, script == null ? 0 : script.length(), ids);
    }

    /**
     * Lex script. If designTime is true the raw lex is returned. Otherwise the lex is transformed into
     * Evaluation Object (EVO) form, falling back to the raw lex if the transformation fails.
     *
     * @param script the script to lex
     * @param designTime if true then the raw lex is returned without the EVO transformation.
     * @param ids the identifiers whose keys are passed to the transformation as valid variables
     * @param expressionEnvironment the environment providing the expression transformer; a default one is used if null
     * @return Lex of whole script.
     */
    public static Lex lex(String script, boolean designTime, Set<Id> ids, final ExpressionEnvironment expressionEnvironment){
        return lex(script, designTime, Lex.LexExceptionHandler.THROW_LEX_EXCEPTION, script == null ? 0 : script.length(), ids, expressionEnvironment);
    }

    /**
     * Lex script up to given index. If designTime is true the raw lex is returned. Otherwise the lex is
     * transformed into Evaluation Object (EVO) form, falling back to the raw lex if the transformation fails.
     *
     * @param script the script to lex
     * @param designTime if true then the raw lex is returned without the EVO transformation.
     * @param lexUpTo the index up to which the script is lexed
     * @return the lex of the script
     */
    public static Lex lex(String script, boolean designTime, int lexUpTo){
        return lex(script, designTime, Lex.LexExceptionHandler.THROW_LEX_EXCEPTION, lexUpTo, Collections.<Id>emptySet());
    }

    public static Lex lexWithoutEvo(final String script) {
        // Skips the EVO transformation entirely; the only difference from the EPEx variant is the
        // final constructor argument.
        return new Lex(script, false, Lex.LexExceptionHandler.THROW_LEX_EXCEPTION, false);
    }

    public static Lex lexWithoutEvoEPEx(final String script) {
        return new Lex(script, false, Lex.LexExceptionHandler.THROW_LEX_EXCEPTION, true);
    }

    public static Lex safeLexWithoutEvo(final String script){
        // The safe variants ignore lex errors and pass designTime as true, unlike the throwing
        // variants.
        return new Lex(script, true, Lex.LexExceptionHandler.IGNORE_LEX_EXCEPTION, false);
    }

    public static Lex safeLexWithoutEvoEPEx(final String script){
        return new Lex(script, true, Lex.LexExceptionHandler.IGNORE_LEX_EXCEPTION, true);
    }

    /**
     * Lex the whole script, ignoring Lex exceptions.
     *
     * @param script the script to lex
     * @param designTime if true then the raw lex is returned without the EVO transformation.
     * @return the lex of the script
     */
    public static Lex safeLex(String script, boolean designTime){
        return safeLex(script,designTime,script == null ? 0 : script.length());
    }

    /**
     * Lex script up to given index, ignoring Lex exceptions
     * @see #lex(String, boolean, int)
     */
    public static Lex safeLex(String script, boolean designTime, int lexUpTo){
        return lex(script, designTime, Lex.LexExceptionHandler.IGNORE_LEX_EXCEPTION, lexUpTo, Collections.<Id>emptySet());
    }

    /**
     * With no expression environment given, a default one is created if the transformation runs.
     */
    public static Lex lex(String script, boolean designTime, Lex.LexExceptionHandler lexExceptionHandler, int lexUpTo, Set<Id> ids){
        return lex(script, designTime, lexExceptionHandler, lexUpTo, ids, null);
    }

    public static Lex lex(String script, boolean designTime, Lex.LexExceptionHandler lexExceptionHandler, int lexUpTo, Set<Id> ids, final ExpressionEnvironment expressionEnvironment){
        // The raw lex is built first so it can be returned unchanged when designTime is set or the
        // transformation fails. Lex errors raised here are outside the catch below.
        Lex rawLex = new Lex(script, designTime, lexExceptionHandler, lexUpTo);
        if (designTime) {
            return rawLex;
        }
        // Any exception from collecting the keys or from transforming, including one caused by a
        // null ids set, falls back to the raw lex.
        try {
            // Only the keys of the ids are passed to the transformer as valid variables.
            Set<String> storedKeys = new HashSet<>(ids.size());
            for (Id id : ids) {
               storedKeys.add(id.getKey());
            }
            final ExpressionEnvironment exprEnv =
                    expressionEnvironment != null ? expressionEnvironment : new DefaultExpressionEnvironment();
            Lex evoLex = exprEnv.getStrictExpressionTransformer().toStoredLexForm(rawLex, storedKeys, TypeTransformation.EVO_ONLY);
            // A null result from the transformer is handled the same way as a failure.
            return evoLex != null ? evoLex : rawLex;
        }
        catch (Exception e) {
            return rawLex;
        }
    }

    public static Lex lex(String script, boolean designTime, Lex.LexExceptionHandler lexExceptionHandler, int lexUpTo, Set<Id> ids, final ExpressionEnvironment expressionEnvironment, final boolean isExternalObjectFunctionEnabled){
        // Same steps as the overload above, except that the raw lex is built with the external
        // object function flag.
        Lex rawLex = new Lex(script, designTime, lexExceptionHandler, lexUpTo, isExternalObjectFunctionEnabled);
        if (designTime) {
            return rawLex;
        }
        try {
            Set<String> storedKeys = new HashSet<>(ids.size());
            for (Id id : ids) {
                storedKeys.add(id.getKey());
            }
            final ExpressionEnvironment exprEnv =
                    expressionEnvironment != null ? expressionEnvironment : new DefaultExpressionEnvironment();
            Lex evoLex = exprEnv.getStrictExpressionTransformer().toStoredLexForm(rawLex, storedKeys, TypeTransformation.EVO_ONLY);
            return evoLex != null ? evoLex : rawLex;
        }
        catch (Exception e) {
            return rawLex;
        }
    }

    public static Lex lex(TokenCollection tokens, Lex.LexExceptionHandler lexExceptionHandler){
        // Builds a lex from tokens that were already produced, with no script text and no EVO
        // transformation.
        return new Lex((String)null, tokens, lexExceptionHandler);
    }
}
