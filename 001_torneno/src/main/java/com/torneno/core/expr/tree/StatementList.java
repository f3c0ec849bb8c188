/*
 * A syntax-tree node holding a sequence of child trees plus a parallel array of lookup keys. As an
 * expression it evaluates to its last child's value. When flagged as a statement it yields an
 * IGNORE-typed null value instead, and analyze makes the same choice over Structures. Both eval
 * and analyze reject more than MAX_LENGTH children with a ParseTreeException. evalWrapped always
 * throws, so evaluation goes through eval over already computed child values. The copies made by
 * withCastType, withChildren and defer0 carry the keys and both flags over unchanged.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;

/**
 * A syntax tree node representing a list of statements.
 */
public final class StatementList extends Tree {

  public static final int BASE_INDEX = 1;
  /**
   * Upper bound on child count, checked in both eval and analyze; a body of 1,000,001 entries
   * raises a ParseTreeException that names that length.
   */
  private static final int MAX_LENGTH = 1000000;

  /**
   * Lookup keys parallel to the children, searched by indexOf; every copy shares this array by
   * reference.
   */
  private final Object[] indices;
  private final boolean semicolons;
  /**
   * When true the list acts as a statement: eval and analyze yield an IGNORE value and isLiteral
   * returns false.
   */
  private final boolean statementListIsStatement;

  /** Constructs a new statement list with the specified children. */
  private StatementList(TokenText source, Tree[] children, Object[] indices) {
    // Both flags are false here, so lists built this way act as expressions whose value is the
    // last child.
    this(null, null, source, children, indices, false, false);
  }

  public StatementList(ListAtIndices listAtIndices) {
    this(listAtIndices.getSource(), listAtIndices.getBody(), listAtIndices.getIndices());
    // Java requires the delegating this(...) call first, so this length check runs after the
    // fields are set; the exception still keeps a longer list from being returned to the caller.
    if (listAtIndices.getBody().length > 1) {
      throw new IllegalArgumentException("Cannot construct StatementList from list longer than length 1");
    }
  }

  public StatementList(TokenText source, Tree[] children, Object[] indices, boolean semicolons, boolean statementListIsStatement) {
    this(null, null, source, children, indices, semicolons, statementListIsStatement);
  }

  @SuppressWarnings("SameParameterValue")
  private StatementList(EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Tree[] children,
      Object[] indices,
      boolean semicolons,
      boolean statementListIsStatement) {
    super(lexicalEvalPath, lexicalContext, source, children);

    this.indices = indices;
    this.semicolons = semicolons;
    this.statementListIsStatement = statementListIsStatement;
  }

  private StatementList(StatementList copy, Type castType) {
    super(copy, castType);

    indices = copy.indices;
    semicolons = copy.semicolons;
    statementListIsStatement = copy.statementListIsStatement;
  }

  private StatementList(StatementList copy, Tree[] body) {
    super(copy, body);

    indices = copy.indices;
    semicolons = copy.semicolons;
    statementListIsStatement = copy.statementListIsStatement;
  }

  @Override
  public StatementList withCastType(Type castType) {
    // Returns this unchanged when the cast type already matches, so no copy is allocated.
    return sameCastType(castType) ? this : new StatementList(this, castType);
  }

  @Override
  public StatementList withChildren(Tree[] body) {
    return new StatementList(this, body);
  }

  @Override
  protected StatementList defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebinds to the given lexical path and context while keeping the children, keys and both
    // flags.
    return new StatementList(lexicalEvalPath, lexicalContext, source, getBody(), indices, semicolons, statementListIsStatement);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    Tree[] body = getBody();
    // Children are concatenated with no separator added here; each child renders its own text and
    // receives the includeComments flag.
    for (Tree element : body) {
      sb.append(element.toString(includeComments));
    }

    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    for (Tree element : body) {
      element.appendTokens(tl);
    }
  }

  @Override
  public final Value evalWrapped(
      EvalPath evalPath,
      AppianScriptContext context,
      Tree[] body) {
    throw new IllegalStateException("Cannot evaluate StatementList in this environment");
  }

  @Override
  public final boolean supportsReferences() {
    return false;
  }

  @Override
  public Value eval(
      EvalPath evalPath,
      AppianScriptContext context,
      Value[] body) {
    final Value result;
    // The length check comes first, so an oversized statement list also fails. For an expression
    // the last value wins, e.g. values 1, 2, 3 give 3. An empty expression list reaches body[-1]
    // and throws ArrayIndexOutOfBoundsException.
    if (body.length > MAX_LENGTH) {
      throw new ParseTreeException("Maximum list length exceeded (" + body.length + ")");
    } else if (isStatement()) {
      result = Type.IGNORE.valueOf(null);
    } else {
      result = body[body.length - 1];
    }

    return result;
  }

  @Override
  protected Object[] getData() {
    // The semicolons and statement flags are not part of this data.
    return new Object[] { getBody(), indices };
  }

  /** Returns the lookup indices for the statement list. */
  public Object[] getIndices() {
    return indices;
  }

  /** Returns the index of the specified list element or {@code -1} if not found. */
  public int indexOf(Object key) {
    // Scans from the end, so with keys {"a", "b", "a"} a search for "a" returns 2, a 0-based array
    // position. A null key throws NullPointerException from key.equals.
    for (int i = indices.length; i-- > 0; ) {
      if (key.equals(indices[i])) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    // A non-null literal analysis is returned at once, before the length check below.
    Structure literalResult = analyzeLiteral(bindings, body);
    if (literalResult != null) {
      return literalResult;
    }

    final Structure result;
    if (body.length > MAX_LENGTH) {
      throw new ParseTreeException("Maximum list length exceeded (" + body.length + ")");
    } else if (isStatement()) {
      // Wrapped in a StructureValue so the statement case mirrors eval's IGNORE value as a
      // Structure.
      result = new StructureValue(Type.IGNORE.valueOf(null));
    } else {
      result = body[body.length - 1];
    }
    return result;
  }

  public boolean isStatement() {
    return statementListIsStatement;
  }

  private boolean isExpression() {
    return !statementListIsStatement;
  }

  @Override
  public boolean isLiteral() {
    final Tree[] body = getBody();

    // default handling for isLiteral
    if (body == null) {
      return true;
    }
    // if the list does not have exactly one element it's not literal
    else if (body.length != 1 || isStatement()) {
      return false;
    }
    // otherwise the list is literal iff its single element is
    else {
      // For example, an expression list holding only the literal 5 is literal; the same list
      // marked as a statement is not.
      return body[0].isLiteral();
    }
  }

  @Override
  public boolean supportsEvaluableInvocation() {
    return true;
  }
}
