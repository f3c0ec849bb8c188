/*
 * Evaluates one unevaluated expression tree in a child context whose cast overrides change how
 * text and encrypted or decrypted text convert into each other, for both scalars and lists.
 * evalInner builds that context from the caller's context and four Cast instances. The Cast
 * instances are stateless static fields shared by every call. Casts toward encrypted text call the
 * EncryptionService bean, and casts toward text return a fixed placeholder. Calling the function
 * with pre-evaluated values is refused.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.common.config.ApplicationContextHolder;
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
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.Strings;

/**
 * INTERNAL ONLY:
 *
 * Evaluates its single expression with cast overrides in place for encrypted text: text cast to encrypted text
 * is encrypted, and encrypted or decrypted text cast to text is shown as a placeholder. Empty values stay empty.
 */
public final class EncryptedTypeCastOverrideAppianInternal extends SpecialFunction {

  public static final String FN_NAME = "encryptedtypecastoverride_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);


  private static final String ENCRYPTED_TEXT_DISPLAY = "[Encrypted Text]";
  private static final String[] EMPTY_STRING_LIST = new String[0];

  public EncryptedTypeCastOverrideAppianInternal() {
    // The public constructors leave the lexical path and context null.
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public EncryptedTypeCastOverrideAppianInternal(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private EncryptedTypeCastOverrideAppianInternal(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
                                                  TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected EncryptedTypeCastOverrideAppianInternal defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Copies source, id and args into a new instance bound to the given lexical path and context.
    return new EncryptedTypeCastOverrideAppianInternal(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {

    return evalInner(evalPath, context, body);

  }

  private Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Exactly one tree is accepted, and any other count fails with a parse error naming this
    // function.
    if (body.length != 1) {
      throw new ParseTreeException("Invalid number of parameters, function '" + FN_NAME + "' requires exactly 1 parameters (expr), passed " + body.length + ".").inFunction(new Id(FN_NAME));
    }

    Tree expressionTree = body[0];

    // Encrypted and decrypted text share the placeholder casts, and only the encrypted-text pairs
    // get the encrypting casts.
    AppianScriptContext castOverrideContext = AppianScriptContextBuilder.init()
            .parent(context)
            .castOverride(Type.STRING, Type.ENCRYPTED_TEXT,encryptedTextToText)
            .castOverride(Type.STRING, Type.DECRYPTED_TEXT, encryptedTextToText)
            .castOverride(Type.LIST_OF_STRING, Type.LIST_OF_ENCRYPTED_TEXT, encryptedTextListToTextList)
            .castOverride(Type.LIST_OF_STRING, Type.LIST_OF_DECRYPTED_TEXT, encryptedTextListToTextList)

            .castOverride(Type.ENCRYPTED_TEXT, Type.STRING, textToEncryptedText)
            .castOverride(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_STRING, textListToEncryptedTextList)
            .build();


    // The overrides are set on the child context built here, not on the caller's context.
    return expressionTree.eval(evalPath, castOverrideContext).dereference();

  }


  private static Cast textToEncryptedText = new Cast() {
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
      // Null and empty text both map to empty text without calling the encryption service.
      if (Strings.isNullOrEmpty((String) value)){
        return (T) "";
      }

      // The service bean is looked up on each non-empty cast, and the stored form is the string
      // inside the returned value.
      final EncryptionService encryptionService = ApplicationContextHolder.getBean(EncryptionService.class);
      String encryptedValue = (String) encryptionService.encrypt((String) value).getValue();
      return (T) encryptedValue;
    }
  };

  private static Cast textListToEncryptedTextList = new Cast() {
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {

      String[] values = (String[]) value;

      // Null or zero-length arrays return the shared empty array. Otherwise each element is
      // encrypted one at a time into a new array of the same length.
      if (values == null || values.length == 0){
        return (T) EMPTY_STRING_LIST;
      }

      final EncryptionService encryptionService = ApplicationContextHolder.getBean(EncryptionService.class);
      String[] encryptedValues = new String[values.length];
      for (int i = 0; i < encryptedValues.length; i++) {
          encryptedValues[i] = (String) encryptionService.encrypt(values[i]).getValue();
      }

      return (T) encryptedValues;
    }
  };


  private static Cast encryptedTextToText = new Cast() {
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
      // Non-empty values become the fixed placeholder, so the actual text is not exposed, while
      // null and empty values become empty text.
      if (Strings.isNullOrEmpty((String) value)){
        return (T) "";
      }
      return (T) ENCRYPTED_TEXT_DISPLAY;
    }
  };


  private static Cast encryptedTextListToTextList = new Cast() {
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {

      String[] values = (String[]) value;
      if (values == null || values.length == 0){
        return (T) new String[0];
      }

      // Every element becomes the placeholder, including empty or null elements, so three values
      // give three placeholder strings.
      String[] displayValue = new String[values.length];
      for (int i = 0; i < displayValue.length; i++) {
        displayValue[i] = ENCRYPTED_TEXT_DISPLAY;
      }
      return (T) displayValue;
    }
  };

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // This special function needs its argument as an unevaluated tree, so the pre-evaluated path
    // always throws.
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters").inFunction(new Id(FN_NAME));
  }


}
