/*
 * Abstract base for literal object references tied to a record type; each subclass must supply the
 * base record type UUID. Visiting dispatches to the visitor's overload for this class. The
 * relationship and field data accessors return null here unless a subclass overrides them.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public abstract class RecordBasedLiteralObjectReference extends LiteralObjectReference {

  public RecordBasedLiteralObjectReference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree[] body, String uuid) {
    super(lexicalEvalPath, lexicalContext, source, body, uuid);
  }

  protected RecordBasedLiteralObjectReference(LiteralObjectReference copy, Type castType) {
    super(copy, castType);
  }

  protected RecordBasedLiteralObjectReference(RecordBasedLiteralObjectReference copy, Tree[] body) {
    super(copy, body);
  }

  /**
   * Returns the UUID of the record type this reference is based on.
   */
  public abstract String getBaseRecordTypeUuid();

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  /**
   * Callers must handle null here, because this base class has no relationship data to give.
   */
  public RecordRelationshipData getRelationShipData() {
    return null;
  }

  public RecordFieldData getRecordFieldData() {
    return null;
  }


}
