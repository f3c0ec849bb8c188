package com.torneno.core.expr.tree;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * evalwithbindings: bindings come from a dictionary keyed by domain name instead of from keyword
 * arguments.
 */
public final class EvalWithBindings extends Eval {

  public static final String FN_NAME = "evalwithbindings";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new EvalWithBindings();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new EvalWithBindings(source, id, args);
      }
    };
  }

  public EvalWithBindings() {
    super(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public EvalWithBindings(TokenText source, Id id, Args args) {
    super(source, id, args);
  }

  private EvalWithBindings(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private EvalWithBindings(EvalWithBindings copy, Type castType) {
    super(copy, castType);
  }

  private EvalWithBindings(EvalWithBindings copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public EvalWithBindings withChildren(Tree[] body) {
    return new EvalWithBindings(this, body);
  }

  @Override
  public EvalWithBindings withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new EvalWithBindings(this, castType);
  }

  @Override
  protected EvalWithBindings defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new EvalWithBindings(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected String getFnName() {
    return FN_NAME;
  }

  @Override
  protected void checkBody(Tree[] body) {
    // One or two arguments; with one, the Tree runs with no added bindings.
    ParameterCountException.checkBackwardsCompatible(body, 1, 2);
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  protected AppianBindings getBindings(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    AppianBindings bindings = new AppianBindings();
    // With a single argument the empty bindings are returned.
    if(body.length == 2) {
      //This is the binding Value (could be a separate variable, a function, a list, etc).
      //We attempt to dereferece the value to obtain the underlying actual values.
      Value<Object> bindingResult = body[0].eval(evalPath, context);
      Value bindingValues = bindingResult.dereference();

      //The binding are either field values of Dictionary or field values of Struct,
      //which are also Dictionaries.
      //This does not work for binding values that are not Dictionary or Struct (e.g. string).
      //So, with field values, if there are bindings then add them.
      bindings = getFields(bindingValues, context, bindings);
    }

    return bindings;
  }

  private AppianBindings getFields(Value<? extends FieldAddressable> data, AppianScriptContext context, AppianBindings bindings) {

    //if fields are not of type Dictionary, exception
    if (!Type.DICTIONARY.equals(data.getType())) {
      throw new IllegalArgumentException("Expected a Dictionary but got " + data.getType());
    }

    try {
      //Using the field tags as they are the Domain names.
      //Keep in mind that we assume that there is a one-to-one mapping between the field tag and the Domain name.
      FieldAddressable domainToVariableNameMap = data.getValue();
      String[] domains = domainToVariableNameMap.keys().getKeys();
      for(String domainName : domains) {
        // Each outer key names a domain; a key D whose value is {a: 1, b: 2} binds a and b in
        // domain D.
        Domain domain = Domain.getDomain(domainName);
        Dictionary fields = Type.DICTIONARY.castStorage(domainToVariableNameMap.getValue(domainName), context);
        String[] fieldNames = fields.keys().getKeys();
        for(String fieldName : fieldNames) {
          Value value = fields.getValue(fieldName);
          bindings.set(domain, fieldName, value);
        }
      }
    }
    catch(InvalidTypeException ite){
      // A value that cannot be cast to Dictionary becomes an unchecked IllegalArgumentException
      // carrying the data.
      throw new IllegalArgumentException("The given data contained an invalid type. data="+data, ite);
    }
    return bindings;
  }
}
