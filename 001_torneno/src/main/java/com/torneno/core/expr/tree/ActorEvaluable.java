/*
 * Represents an actor invocation in the expression tree and, on evaluation, packages it as an
 * ACTOR_REQUEST record instead of running anything. The constructor requires an actor domain and
 * validates the annotations against that domain. The copy constructors used by withCastType and
 * withChildren carry the display id and annotations over unchanged. eval turns the annotations
 * into storage records, pairs keywords with the evaluated argument values in a dictionary, and
 * adds the domain name and an invocation suffix.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class ActorEvaluable extends TreeEvaluable {
  private final Id displayId;
  private final AnnotationList annotations;

  public ActorEvaluable(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args, Id displayId, AnnotationList annotations) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    this.displayId = displayId;
    // A missing annotation list becomes an empty one, so eval and appendBaseString can iterate
    // without null checks.
    this.annotations = annotations != null ? annotations : AnnotationList.valueOf();
    Domain domain = id.getDomain();
    // Non-actor domains are rejected before annotation validation, because that validation needs
    // the domain's list of valid annotations.
    if (!domain.isActor())
      throw new ExpressionRuntimeException("Invalid domain for actor [" + id.getDomain() + "]");
    this.annotations.validateAgainst(domain.getValidInvocationAnnotationList());
  }

  private ActorEvaluable(ActorEvaluable actorEvaluable, Type castType) {
    super(actorEvaluable, castType);
    this.displayId = actorEvaluable.displayId;
    this.annotations = actorEvaluable.annotations;
  }

  private ActorEvaluable(ActorEvaluable actorEvaluable, Tree[] body) {
    super(actorEvaluable, body);
    this.displayId = actorEvaluable.displayId;
    this.annotations = actorEvaluable.annotations;
  }

  @Override
  public Tree withCastType(Type castType) {
    return new ActorEvaluable(this, castType);
  }

  @Override
  public Tree withChildren(Tree[] body) {
    return new ActorEvaluable(this, body);
  }

  /**
   * Null keywords are allowed only with a null or empty body, and a null body only with no
   * keywords. Otherwise the counts must match, so keywords [a] with two body values raises
   * KEYWORD_REQUIRED.
   */
  @Override
  protected void checkEvaluableArgument(String[] keywords, Object[] body) {
    if (keywords == null) {
      if (body == null || body.length == 0) {
        return;
      }
      throw new NullPointerException("keywords");
    }
    if (body == null) {
      if (keywords.length == 0) {
        return;
      }
      throw new NullPointerException("body");
    }
    if (keywords.length == body.length) {
      return;
    }
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_REQUIRED, new Object[] { getName() });
  }

  @Override
  protected Value<Record> eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    Id id = getId();

    List<Record> listOfAnnotationRecords = new ArrayList<>();
    for (Annotation annotation : annotations) {
      listOfAnnotationRecords.add(annotation.toStorageValue());
    }
    Record[] annotationRecords = listOfAnnotationRecords.toArray(new Record[0]);

    String[] keywords = args.getKeywords();
    ImmutableDictionary immutableDictionary;
    // Positional arguments without keywords are not allowed: a call with no arguments gives an
    // empty dictionary, while any body without keywords raises KEYWORD_REQUIRED.
    if (keywords == null || keywords.length == 0) {
      if (body == null || body.length == 0) {
        immutableDictionary = ImmutableDictionary.empty();
      } else {
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_REQUIRED, new Object[] { getName() });
      }
    } else {
      // Duplicate keywords and missing required keywords are checked before the dictionary is
      // built from keywords paired with body values by position.
      args.errorOnDuplicateKeywords();
      args.errorOnRequiredKeywords();
      immutableDictionary = ImmutableDictionary.of(KeysOptimized.of(keywords), body);
    }
    String actorRequestUuid = id.getOriginalKey();

    Domain domainObject = id.getDomain();
    // A null domain falls back to the plain actor domain name.
    String domain = domainObject != null ? domainObject.getDomainName() : Domain.ACTOR.getDomainName();
    String suffix;
    // Only the plain ACTOR domain takes the context's invocation suffix; other or null domains,
    // and a null suffix, give empty text.
    if (!Domain.ACTOR.equals(domainObject)) {
      suffix = "";
    } else {
      String provisionalSuffix = context.getActorInvocationSuffix();
      suffix = (provisionalSuffix != null) ? provisionalSuffix : "";
    }

    // Record fields are positional, in this order: annotation records, request id, argument
    // dictionary, domain name, suffix.
    return Type.ACTOR_REQUEST.valueOf(new Record(Type.ACTOR_REQUEST, new Object[] { annotationRecords,
        actorRequestUuid,
        immutableDictionary, domain, suffix }));
  }

  @Override
  protected ActorEvaluable defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds through the public constructor, so the domain and annotation checks run again for
    // the new lexical context.
    return new ActorEvaluable(lexicalEvalPath, lexicalContext, source, id, args, displayId, annotations);
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public boolean supportsReferences() {
    return false;
  }

  @Override
  public StringBuilder appendBaseString(StringBuilder sb, boolean includeComments) {
    super.appendBaseString(sb, includeComments);
    sb.append(annotations.toExpressionString());
    return sb;
  }
}
