/*
 * Represents an assignment in the expression tree, with the assigned-to target kept apart from the
 * right-hand value, which is the node's single body child. The public constructor classifies the
 * target: a Select supplies a base identifier plus index trees, a Variable supplies an identifier,
 * and a FunctionCall is handled by the actor rules that depend on epexEnabled. On evaluation, an
 * actor-domain variable makes evalWrapped build actor-definition records through
 * DefineActorDefinition instead of evaluating the body. Otherwise the inherited evaluation runs
 * and eval hands the right-hand value to Value.assign with the evaluated indices. The other
 * constructors copy every field so that withChildren, withCastType and defer0 keep the target,
 * operator, indices and annotations.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class AssignOperator extends Tree {
  private final Id variable;
  private final Lex.Token operator;
  private final Tree[] treeIndices;
  private final Tree assign;
  private final AnnotationList annotations;
  private final boolean epexEnabled;

  public AssignOperator(TokenText source, Lex.Token operator, boolean epexEnabled, Tree... children) {
    // Only children[1] reaches the superclass as body, so getBody() and the Value[] given to eval
    // hold just the right-hand side; children[0] must be the target and is kept in assign.
    super((EvalPath) null, (AppianScriptContext) null, source, children[1]);
    this.epexEnabled = epexEnabled;
    this.operator = operator;
    this.assign = children[0];

    AnnotationList annotations;
    // A local copy is rebound to the Select base in the first branch, while this.assign keeps the
    // whole Select for printing and token output.
    Tree assign = this.assign;

    if (assign instanceof Select) {
      Select select = (Select) assign;
      assign = select.getBase();
      treeIndices = select.getIndices();
      // Annotations come from the outer Select, not from its base, and a null list is replaced by
      // an empty one.
      annotations = ((Select) this.assign).getAnnotations();
      annotations = annotations != null? annotations : AnnotationList.valueOf();
      this.variable = assign.getId();
    } else if (assign instanceof Variable) {
      this.variable = assign.getId();
      treeIndices = null;
      annotations = ((Variable) assign).getAnnotations();
      annotations = annotations != null? annotations : AnnotationList.valueOf();
    } else if (assign instanceof FunctionCall) {
      // With epex on, a function-call target must carry an identifier with a non-null actor
      // domain, checked in that order; that identifier becomes the variable used by the actor
      // path.
      if (epexEnabled) {
        Id id = assign.getId();
        this.variable = id;

        if (id == null) {
          throw new ParseTreeException("Cannot assign to null identifier");
        }
        final Domain domain = id.getDomain();
        if (domain == null) {
          throw new ParseTreeException("Cannot assign to null domain");
        }
        if (!domain.isActor()) {
          throw new ParseTreeException("Cannot assign other than actor");
        }
      } else {
        // With epex off, no variable is recorded for a function-call target, and a target whose
        // domain is an actor is rejected.
        this.variable = null;
        Id id = assign.getId();
        if (id != null) {
          final Domain domain = id.getDomain();
          if (domain != null && domain.isActor()) {
            throw new ParseTreeException("Cannot assign actor");
          }
        }
      }

      annotations = ((FunctionCall) assign).getAnnotations();
      annotations = annotations != null? annotations : AnnotationList.valueOf();
      treeIndices = null;
    } else {
      // Any other target kind gets no variable, no indices and an empty annotation list.
      this.variable = null;
      treeIndices = null;
      annotations = AnnotationList.valueOf();
    }
    
    this.annotations = annotations;
  }
  
  private AssignOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, boolean epexEnabled, TokenText source, Tree[] body, Id variable, Lex.Token operator, Tree[] treeIndices, Tree assign, AnnotationList annotations) {
    super(lexicalEvalPath, lexicalContext, source, body);
    this.epexEnabled = epexEnabled;
    this.variable = variable;
    this.operator = operator;
    this.treeIndices = treeIndices;
    this.assign = assign;
    this.annotations = annotations;
  }

  protected AssignOperator(AssignOperator copy, Type castType) {
    super(copy, castType);
    this.epexEnabled = copy.epexEnabled;
    this.variable = copy.variable;
    this.operator = copy.operator;
    this.treeIndices = copy.treeIndices;
    this.assign = copy.assign;
    this.annotations = copy.annotations;
  }
  
  private AssignOperator(AssignOperator copy, Tree[] body) {
    super(copy, body);
    this.epexEnabled = copy.epexEnabled;
    this.variable = copy.variable;
    this.operator = copy.operator;
    this.treeIndices = copy.treeIndices;
    this.assign = copy.assign;
    this.annotations = copy.annotations;
  }

  @Override
  public AssignOperator withChildren(Tree[] body) {
    return new AssignOperator(this, body);
  }

  @Override
  public AssignOperator withCastType(Type castType) {
    if (sameCastType(castType)) {
      // Reuses this node when the cast type is unchanged, which avoids a copy.
      return this;
    } else {
      return new AssignOperator(this, castType);
    }
  }

  @Override
  protected AssignOperator defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node bound to the given lexical path and context, carrying over every other
    // field unchanged.
    return new AssignOperator(lexicalEvalPath, lexicalContext, epexEnabled, source, getBody(), variable, operator, treeIndices, assign, annotations);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Text is rebuilt as target, then this node's own source text, then each body tree, matching
    // the order in appendBodyTokens.
    if (assign != null) {
      assign.appendString(sb, includeComments);
    }
    sb.append(getSource().toString(includeComments));
    for (Tree tree : getBody()) {
      tree.appendString(sb, includeComments);
    }
    return sb;
  }
  
  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    if (assign != null) {
      assign.appendTokens(tl);
    }
    tl.add(getSource());
    for (Tree tree : getBody()) {
      tree.appendTokens(tl);
    }
  }
  
  @Override
  protected TokenCollection getPrependedBodyTokens(TokenCollection tl, Tree[] body) {
    // Leading tokens come from the target when one exists, so anything in front of the left side
    // belongs to the whole assignment; otherwise they come from this node's source.
    if (assign != null) {
      TokenCollection prepended = assign.getPrependedSourceTokens();
      if (prepended != null) {
        tl.addAll(prepended);
      }
    } else {
      TokenCollection prepended = getSource().getPrepended();
      if (prepended != null) {
        tl.addAll(prepended);
      }
    }
    return tl;
  }

  @Override
  protected TokenCollection getAppendedBodyTokens(TokenCollection tl, Tree[] body) {
    // Trailing tokens are taken from the last body tree's source, so this expects a non-empty
    // body.
    TokenCollection appended = body[body.length - 1].getSource().getAppended();
    if (appended != null) {
      tl.addAll(appended);
    }
    return tl;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // body[0] is the evaluated right-hand value; indices stay null unless the target was a Select.
    return body[0].assign(annotations, variable, operator, getIndices(evalPath, context));
  }

  @Override
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // The actor path skips body evaluation and returns the record list instead; indices on an
    // actor target are refused first.
    if (variable != null && variable.getDomain() == Domain.ACTOR) {
      Value[] indices = getIndices(evalPath, context);
      if (indices != null && indices.length > 0) {
        throw new IllegalArgumentException("Cannot set actor at indices");
      }
      Map<String, com.torneno.core.data.Record> actorDefinitions = defineActorDefinition();
      Value v = Type.LIST_OF_ACTOR_DEFINITION.valueOf(
        actorDefinitions.values().toArray(new com.torneno.core.data.Record[0])
      );
      return v;
    } else {
      return super.evalWrapped(evalPath, context, body);
    }
  }

  private StatementList validateActorDefinition(Tree[] body) {
    // An actor definition needs the plain ASSIGN operator and exactly one body tree.
    if (operator != Lex.Token.ASSIGN) {
      throw new IllegalArgumentException("Cannot set actor at operator " + operator);
    }
    if (body == null) {
      throw new IllegalArgumentException("Cannot set actor to invalid body [null]");
    }
    if (body.length != 1) {
      throw new IllegalArgumentException("Cannot set actor to invalid body length [" + body.length + "]");
    }
    Tree statementListExpected = body[0];
    if (statementListExpected instanceof StatementList) {
      return (StatementList) body[0];
    }
    // A ListAtIndices with zero or one element is wrapped into a StatementList; with two or more
    // it falls through to the error.
    if (statementListExpected instanceof ListAtIndices) {
      if (statementListExpected.getBody().length <= 1) {
        return new StatementList((ListAtIndices) statementListExpected);
      }
    }
    throw new IllegalArgumentException("Cannot set actor to other than StatementList [" + statementListExpected.getClass() + "]");
  }

  private Map<String, com.torneno.core.data.Record> defineActorDefinition() {
    // A LinkedHashMap keeps records in the order DefineActorDefinition adds them, so the returned
    // list follows that order.
    Map<String, com.torneno.core.data.Record> actorDefinitions = new LinkedHashMap<>();
    defineActorDefinition(actorDefinitions, null);
    return actorDefinitions;
  }

  /**
   * The root call passes a null parent uuid; the record key comes from the variable's original
   * key, and the function-call arguments plus the validated statement list supply the content.
   */
  public void defineActorDefinition(Map<String, com.torneno.core.data.Record> actorDefinitions, String parentActorDefinitionUuid) {
    // Only a function-call target can describe an actor definition.
    if (!(assign instanceof FunctionCall)) {
      throw new ParseException("Invalid prototype definition for " + getId());
    }
    DefineActorDefinition.defineActorAndItsChildren(
      actorDefinitions,
      getAnnotations(),
      parentActorDefinitionUuid,
      variable.getOriginalKey(),
      ((FunctionCall) assign).getArgs().getBody(),
      validateActorDefinition(getBody())
    );
  }

  /**
   * Runs the same body checks without building any records.
   */
  public StatementList validateActorDefinition() {
    return validateActorDefinition(getBody());
  }

  @Override
  public boolean isAssigment() {
    return true;
  }

  public Id getVariable() {
    return variable;
  }

  public Lex.Token getOperator() {
    return operator;
  }

  public String getAssigneeString() {
    return assign.toString();
  }

  public Tree getAssignee() {
    return assign;
  }

  public Value[] getIndices(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // Returns null, not an empty array, when the target had no Select.
    if (treeIndices == null) {
      return null;
    } else {
      Value[] indices = new Value[treeIndices.length];
      // Each index tree is evaluated in order against the same path and context, so a Select with
      // two index trees yields an array of two values.
      for (int i = 0; i < treeIndices.length; i++) {
        indices[i] = treeIndices[i].eval(evalPath, context);
      }
      return indices;
    }
  }

  public Tree getAssignment() {
    return getBody()[0];
  }

  public boolean hasIndices() {
    // False both when there are no index trees and when the array is empty.
    return treeIndices != null && treeIndices.length > 0;
  }

  public Tree[] getTreeIndices() {
    return treeIndices;
  }

  public AnnotationList getAnnotations() {
    return annotations;
  }

  public Optional<Annotation> getAnnotation(final ActorAnnotation actorAnnotation) {
    return getAnnotation(actorAnnotation.getKey());
  }

  public Optional<Annotation> getAnnotation(final String key) {
    // Annotations may be null on nodes built through the private constructor, so the lookup falls
    // back to empty.
    return this.annotations != null ? this.annotations.getAnnotation(key) : Optional.empty();
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    // A literal analysis result wins; otherwise the structure is that of the right-hand side, or
    // unknown when the body is empty.
    Structure result = analyzeLiteral(bindings, body);
    if (result != null) {
      return result;
    }

    if (body.length > 0) {
      return body[0];
    }

    return Structure.unknown();
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // Discovery visits the target, then each index tree, then the body, so bindings see names in
    // source order.
    if (assign != null) {
      assign.discover(bindings);
    }

    if (treeIndices != null) {
      for (final Tree index : treeIndices) {
        index.discover(bindings);
      }
    }

    Tree[] body = getBody();
    if (body != null) {
      for (final Tree tree : body) {
        tree.discover(bindings);
      }
    }
  }
}
