package com.torneno.exprdesigner;

import com.torneno.core.expr.AppianScriptContext;

/**
 * What a change of a parse model works on: the operation, the root model, the path (from the root)
 * of the node changed, the cut path of a cut and paste, the new node, and the evaluation context.
 */
public final class UpdateParseModelParameters {
  private UpdateParseModelOperation operation;
  private EagerParseModel rootNode;
  private Object[] path;
  private Object[] cutPath;
  private EagerParseModel updateNode;
  private AppianScriptContext context;

  private UpdateParseModelParameters() {
  }

  public static UpdateParseModelParameters create() {
    return new UpdateParseModelParameters();
  }

  public UpdateParseModelOperation getOperation() {
    return operation;
  }

  public UpdateParseModelParameters setOperation(UpdateParseModelOperation operation) {
    this.operation = operation;
    return this;
  }

  public EagerParseModel getRootNode() {
    return rootNode;
  }

  public UpdateParseModelParameters setRootNode(EagerParseModel rootNode) {
    this.rootNode = rootNode;
    return this;
  }

  public Object[] getPath() {
    return path;
  }

  public UpdateParseModelParameters setPath(Object[] path) {
    this.path = path;
    return this;
  }

  public Object[] getCutPath() {
    return cutPath;
  }

  public UpdateParseModelParameters setCutPath(Object[] cutPath) {
    this.cutPath = cutPath;
    return this;
  }

  public EagerParseModel getUpdateNode() {
    return updateNode;
  }

  public UpdateParseModelParameters setUpdateNode(EagerParseModel updateNode) {
    this.updateNode = updateNode;
    return this;
  }

  public AppianScriptContext getContext() {
    return context;
  }

  public UpdateParseModelParameters setContext(AppianScriptContext context) {
    this.context = context;
    return this;
  }
}
