/*
 * Evaluates a single unevaluated argument inside a child context that carries six cast overrides
 * between plain text types and encrypted or decrypted text types, so conversions made during that
 * evaluation go through the casts in the nested holder. The factory and constructors build tree
 * nodes, and withChildren, withCastType and defer0 return new instances rather than changing this
 * one. eval0 hands off to evalInner, which checks the arity, builds the child context, evaluates
 * the argument and dereferences the result. Casts toward text turn non-empty encrypted values into
 * a fixed placeholder, and casts toward encrypted text encrypt through the encryption service for
 * the SAIL component execution context.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.crypto.EncryptionStringService;
import com.torneno.core.crypto.ExecutionContext;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.type.Cast;
import com.torneno.core.util.PortableStrings;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * <p>
 *   Evaluate an expression with an encryption type cast override bound in the expression environment.
 * </p>
 */
public final class EncryptedTypeCastOverrideAppianInternal extends PublicSpecialFunction {
    /**
     * Used for the token text, the id and the arity and evaluation error messages.
     */
    public static final String FN_NAME = "encryptedtypecastoverride_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    /**
     * Returned in place of any non-empty encrypted value when it is cast to plain text, so the
     * result is neither the ciphertext nor its decryption.
     */
    private static final String ENCRYPTED_TEXT_DISPLAY = "[Encrypted Text]";
    /**
     * One shared zero-length array, returned by the encrypting list cast for null or empty input.
     */
    private static final String[] EMPTY_STRING_LIST = new String[0];

    /**
     * The factory supports both creation paths: a bare node with no source, and a node built from
     * parsed source, id and arguments.
     */
    public static SpecialFactory getSpecialFactory() {
        return new SpecialFactory() {
            @Override
            public SpecialFunction newInstance() {
                return new EncryptedTypeCastOverrideAppianInternal();
            }

            @Override
            public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                return new EncryptedTypeCastOverrideAppianInternal(source, id, args);
            }
        };
    }

    /**
     * Builds a node with no lexical path or context, token text made from FN_NAME, and empty
     * arguments.
     */
    public EncryptedTypeCastOverrideAppianInternal() {
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    public EncryptedTypeCastOverrideAppianInternal(TokenText source, Id id, Args args) {
        this(null, null, source, id, args);
    }

    /**
     * Full constructor; only defer0 passes a real lexical path and context through it.
     */
    private EncryptedTypeCastOverrideAppianInternal(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
        super(lexicalEvalPath, lexicalContext, source, id, args);
    }

    /**
     * Copy constructor used by withCastType to change only the cast type.
     */
    protected EncryptedTypeCastOverrideAppianInternal(EncryptedTypeCastOverrideAppianInternal copy, Type castType) {
        super(copy, castType);
    }

    private EncryptedTypeCastOverrideAppianInternal(EncryptedTypeCastOverrideAppianInternal copy, Tree[] body) {
        super(copy, body);
    }

    /**
     * Return a new instance of this Tree that contains the new array of child Trees
     *
     * @param body Tree nodes
     * @return EncryptedTypeCastOverrideAppianInternal
     */
    @Override
    public EncryptedTypeCastOverrideAppianInternal withChildren(Tree[] body) {
        return new EncryptedTypeCastOverrideAppianInternal(this, body);
    }

    /**
     * Return a new {@link EncryptedTypeCastOverrideAppianInternal} instance that contains the same information as the current instance, but with a new cast type.
     *
     * @param castType Type to cast to
     * @return EncryptedTypeCastOverrideAppianInternal
     */
    @Override
    public EncryptedTypeCastOverrideAppianInternal withCastType(Type castType) {
        // Returns this same instance when the cast type is unchanged, so no copy is made.
        if (sameCastType(castType)) {
            return this;
        }

        return new EncryptedTypeCastOverrideAppianInternal(this, castType);
    }

    @Override
    protected EncryptedTypeCastOverrideAppianInternal defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Rebinds to the given lexical path and context while keeping the source, id and
        // arguments.
        return new EncryptedTypeCastOverrideAppianInternal(lexicalEvalPath, lexicalContext, source, id, args);
    }

    /**
     * This is where the encrypted text type cast overrides get bound to a child of the incoming context.
     *
     * @param evalPath the evaluation path used to evaluate the body
     * @param context the context without the encrypted text type cast override
     * @param body the single tree to evaluate
     * @return the dereferenced value produced from the body of the Tree
     * @throws ScriptException if not exactly one parameter is passed in
     */
    @Override
    public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
        return evalInner(evalPath, context, body);
    }

    private Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
        // Exactly one tree is allowed; a call with two arguments fails with a parse error whose
        // message ends "passed 2.".
        if (body.length != 1) {
            throw new ParseTreeException("Invalid number of parameters, function '" + FN_NAME + "' requires exactly 1 parameters (expr), passed " + body.length + ".").inFunction(new Id(FN_NAME));
        }

        Tree expressionTree = body[0];
        // The child's parent is the incoming context, so lookups not covered by the overrides fall
        // through to it, and the overrides apply only to this evaluation. Both encrypted and
        // decrypted text cast to plain text with the placeholder cast, while only the encrypted
        // types get the encrypting casts.
        AppianScriptContext castOverrideContext = AppianScriptContextBuilder.init()
                .parent(context)
                .castOverride(Type.STRING, Type.ENCRYPTED_TEXT, SingletonHolder.encryptedTextToText)
                .castOverride(Type.STRING, Type.DECRYPTED_TEXT, SingletonHolder.encryptedTextToText)
                .castOverride(Type.LIST_OF_STRING, Type.LIST_OF_ENCRYPTED_TEXT, SingletonHolder.encryptedTextListToTextList)
                .castOverride(Type.LIST_OF_STRING, Type.LIST_OF_DECRYPTED_TEXT, SingletonHolder.encryptedTextListToTextList)
                .castOverride(Type.ENCRYPTED_TEXT, Type.STRING, SingletonHolder.textToEncryptedText)
                .castOverride(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_STRING, SingletonHolder.textListToEncryptedTextList)
                .build();
        // Dereferences so the caller receives a plain value rather than a reference tied to the
        // child context.
        return expressionTree.eval(evalPath, castOverrideContext).dereference();

    }

    /**
     * The casts are static fields of a nested class, so the JVM creates them on first use of the
     * holder.
     */
    private static final class SingletonHolder {
        private static Cast textToEncryptedText = new Cast() {
            @Override
            public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
                // Null or empty input becomes an empty string without asking the encryption
                // service; the value is cast to String, so its storage must be a String.
                if (PortableStrings.isNullOrEmpty((String) value)) {
                    return (T) "";
                }
                // The service is looked up on every cast rather than kept in a field.
                EncryptionStringService encryptionStringService = EvaluationEnvironment.getEncryptionStringServiceProvider()
                        .getEncryptionStringService(ExecutionContext.SAIL_COMPONENT);
                String encryptedValue = encryptionStringService.encryptToString((String) value);
                return (T) encryptedValue;
            }
        };

        private static Cast textListToEncryptedTextList = new Cast() {
            @Override
            public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
                // Elements map one to one, and empty or null elements become empty strings: ["a",
                // "", null] gives [encrypted "a", "", ""].
                String[] values = (String[]) value;
                if (values == null || values.length == 0) {
                    return (T) EMPTY_STRING_LIST;
                }

                EncryptionStringService encryptionStringService = EvaluationEnvironment.getEncryptionStringServiceProvider()
                        .getEncryptionStringService(ExecutionContext.SAIL_COMPONENT);

                String[] encryptedValues = new String[values.length];
                for (int i = 0; i < encryptedValues.length; i++) {
                    encryptedValues[i] = PortableStrings.isNullOrEmpty(values[i]) ? "" : encryptionStringService.encryptToString(values[i]);
                }

                return (T) encryptedValues;
            }
        };

        private static Cast encryptedTextToText = new Cast() {
            @Override
            public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
                // Only an empty or null value stays empty; any other value, whatever it contains,
                // becomes the placeholder.
                if (PortableStrings.isNullOrEmpty((String) value)) {
                    return (T) "";
                }
                return (T) ENCRYPTED_TEXT_DISPLAY;
            }
        };
        private static Cast encryptedTextListToTextList = new Cast() {
            @Override
            public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
                String[] values = (String[]) value;
                if (values == null || values.length == 0) {
                    // Null or empty input gives a fresh zero-length array each time.
                    return (T) new String[0];
                }

                // The length is kept, and every element becomes the placeholder, empty ones
                // included: ["x", ""] gives two placeholders, unlike the scalar cast, which keeps
                // empty as empty.
                String[] displayValue = new String[values.length];
                for (int i = 0; i < displayValue.length; i++) {
                    displayValue[i] = ENCRYPTED_TEXT_DISPLAY;
                }
                return (T) displayValue;
            }
        };
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
        // This function must evaluate its argument tree under the child context, so pre-evaluated
        // values cannot be used.
        throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters").inFunction(new Id(FN_NAME));
    }
}
