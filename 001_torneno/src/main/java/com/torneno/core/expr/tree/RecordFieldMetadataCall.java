/*
 * Evaluates a call that applies a record field's metadata rule to one record argument. The
 * reference field supplies both the rule UUID and the expected record type UUID. eval checks that
 * there is exactly one argument and that the dereferenced argument's type string equals that
 * record type UUID, then runs the rule from the context's rule repository with the caller's
 * keywords and values. discover walks the children first, then the reference, and then uses the
 * transformer to register the stored field form and the rule name. Both helper objects pass
 * unchanged through every copy and deferral.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.expr.lor.records.LiteralRecordFieldMetadataReference;
import com.torneno.expr.lor.records.LiteralRecordFieldMetadataTransformer;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class RecordFieldMetadataCall extends DeferredTreeEvaluable {

  /**
   * eval and discover dereference this without a null check, so it must be set before either runs.
   */
  private LiteralRecordFieldMetadataReference literalRecordFieldMetadataReference;
  private LiteralRecordFieldMetadataTransformer literalRecordFieldMetadataTransformer;

  public RecordFieldMetadataCall(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args,
          LiteralRecordFieldMetadataReference literalRecordFieldMetadataReference,
          LiteralRecordFieldMetadataTransformer literalRecordFieldMetadataTransformer) {
    super(lexicalEvalPath, lexicalContext, source, id, args);

    this.literalRecordFieldMetadataReference = literalRecordFieldMetadataReference;
    this.literalRecordFieldMetadataTransformer = literalRecordFieldMetadataTransformer;
  }

  public RecordFieldMetadataCall(final RecordFieldMetadataCall copy, Type castType) {
    super(copy, castType);
    if (copy.literalRecordFieldMetadataReference != null) {
      literalRecordFieldMetadataReference = copy.literalRecordFieldMetadataReference;
    }
    if (copy.literalRecordFieldMetadataTransformer != null) {
      literalRecordFieldMetadataTransformer = copy.literalRecordFieldMetadataTransformer;
    }
  }

  protected RecordFieldMetadataCall(RecordFieldMetadataCall copy, Tree[] body) {
    super(copy, body);
    if (copy.literalRecordFieldMetadataReference != null) {
      literalRecordFieldMetadataReference = copy.literalRecordFieldMetadataReference;
    }
    if (copy.literalRecordFieldMetadataTransformer != null) {
      literalRecordFieldMetadataTransformer = copy.literalRecordFieldMetadataTransformer;
    }
  }


  @Override
  public RecordFieldMetadataCall withCastType(Type castType) {
    if (sameCastType(castType)) return this;
    return new RecordFieldMetadataCall(this, castType);
  }

  @Override
  public RecordFieldMetadataCall withChildren(Tree[] body) {
    return new RecordFieldMetadataCall(this, body);
  }

  @Override
  protected Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) throws ScriptException, AppianRuntimeException {
    // The count comes from the parsed argument nodes, not the evaluated values, so a call with two
    // arguments fails here before any rule lookup.
    if (args.getBody().length != 1) {
      throw new AppianRuntimeException(ErrorCode.RECORD_FIELD_METADATA_CALL_ARGS, body);
    }

    // Resolved before the try, so failures from this lookup are not rewrapped by the catch below.
    String fieldMetadataInterfaceUuid = literalRecordFieldMetadataReference.getFieldMetadataInterfaceUuid(context);
    try {
      Value inputValue = body[0].dereference();
      // The expected record type UUID is compared with the input type's string form; an input of
      // any other type raises the argument error with that type as its detail.
      if (literalRecordFieldMetadataReference.getBaseRecordTypeUuid().equals(inputValue.getType().toString())){
        // The rule receives the full evaluated body and the caller's keywords, so it sees the
        // argument as it was written.
        return context.getExpressionEnvironment().getRuleRepository().getRuleByUuid(fieldMetadataInterfaceUuid).eval(
          evalPath, args.getKeywords(), body, context);
      } else {
        throw new AppianRuntimeException(ErrorCode.RECORD_FIELD_METADATA_CALL_ARGS, new Object[]{inputValue.getType()});
      }
    } catch (final ScriptException ex) {
      // A ScriptException from dereferencing or from running the rule is rethrown wrapped in
      // AppianScriptException.
      throw new AppianScriptException(ex);
    }
  }

  @Override
  protected RecordFieldMetadataCall defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new RecordFieldMetadataCall(lexicalEvalPath, lexicalContext, source, id, args, literalRecordFieldMetadataReference, literalRecordFieldMetadataTransformer);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    if (this.getBody() != null) {
      // Children are discovered first, so bindings from the arguments are recorded before the
      // metadata reference's own.
      for (Tree body : getBody()) {
        body.discover(bindings);
      }
    }

    literalRecordFieldMetadataReference.discover(bindings);

    String metaDataObjectUuid = this.literalRecordFieldMetadataTransformer.getRecordFieldMetaDataInterfaceUuid();

    // A null or empty UUID means there is no metadata rule, so neither the field literal nor a
    // rule name is registered.
    if (metaDataObjectUuid != null && !metaDataObjectUuid.isEmpty()) {
      bindings.useLiteralUuid(Type.RECORD_FIELD, literalRecordFieldMetadataTransformer.getRecordFieldStoredForm(), TokenText.getLine(source));
      Rule rule = bindings.getAppianScriptContext().getExpressionEnvironment().getRuleRepository().getRuleByUuid(metaDataObjectUuid);

      if (rule != null) {
        bindings.ruleName(rule.getName(), rule.getContentId(), metaDataObjectUuid, TokenText.getLine(source));
      } else {
        // When the repository has no rule for the UUID, the name is still recorded with a null
        // name and content id, so the dependency on that UUID is kept.
        bindings.ruleName(null, null, metaDataObjectUuid, TokenText.getLine(source));
      }
    }
  }

  public LiteralRecordFieldMetadataReference getLiteralRecordFieldMetadataReference() {
    return literalRecordFieldMetadataReference;
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }
}
