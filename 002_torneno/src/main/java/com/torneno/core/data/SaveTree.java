/*
 * Holds an expression tree together with the parse id and output type it must later run under, so
 * that a save can be evaluated outside the place where it was written. eval sets both on the
 * shared context and tree only for the duration of the call and puts the previous values back.
 * process casts the result to a save and hands it, with this parse id, to
 * SaveOperator.processSaves. The static helper accepts a single save tree or a list of them; other
 * values are ignored.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.ParseId;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.SaveOperator;
import com.google.common.base.Preconditions;

import javax.script.ScriptException;

public class SaveTree {
  
  private static final String DOUBLE_LEFT_ARROW = " \u21D0 ";
  private final AppianScriptContext context;
  private final Tree tree;
  private final ParseId parseId;
  private final Type outputType;

  public SaveTree(AppianScriptContext context, Tree tree, ParseId parseId, Type outputType) {
    Preconditions.checkNotNull(context, "SaveTree context may not be null");
    Preconditions.checkNotNull(tree, "SaveTree tree may not be null");
    Preconditions.checkNotNull(parseId, "SaveTree parseId may not be null");
    this.context = context;
    this.tree = tree;
    this.parseId = (ParseId) parseId.clone();
    this.outputType = outputType;
  }

  public Tree getTree() {
    return tree;
  }

  public ParseId getParseId() {
    return parseId;
  }

  public Value eval() throws ScriptException {
    // Captures the context's current parse id and the tree's current output type before overriding
    // them, so the finally block can restore both even if evaluation throws. Other evaluations
    // that share the context or tree therefore never see this save tree's settings.
    ParseId parseId = context.getParseId();
    Type existingOutputType = tree.getOutputType();
    try {
      context.setParseId(this.parseId);
      tree.setOutputType(outputType);
      return tree.eval(context); 
    } finally {
      context.setParseId(parseId);
      tree.setOutputType(existingOutputType);
    }
  }
  
  /**
   * To be used when processing a Value that is expected to be a SaveTree
   */
  public static void processSaveTreeInSaveValue(
      AppianScriptContext context,
      Value saveValue) throws ScriptException {
    if (saveValue == null) {
      return;
    }
    Type saveValueType = saveValue.getType();
    // For a list, each non-null entry is processed in order, and only the last index may mark
    // triggered. With three entries, indices 0 and 1 pass false and index 2 passes true.
    if (Type.LIST_OF_SAVE_TREE.equals(saveValueType)) {
      Object[] listOfSaveTree  = (Object[]) saveValue.getValue();
      if (listOfSaveTree != null) {
        int length = listOfSaveTree.length;
        for (int i = 0; i < length; i++) {
          SaveTree saveTreeValue = (SaveTree) listOfSaveTree[i];
          if (saveTreeValue != null) {
            saveTreeValue.process(i == (length -1));
          }
        }
      }
      return;
    } else if (Type.SAVE_TREE.equals(saveValueType)) {
      SaveTree saveTreeValue = (SaveTree) saveValue.getValue();
      // A single save tree always allows marking triggered.
      if (saveTreeValue != null)
        saveTreeValue.process();
      return;
    }
    //otherwise do nothing
  }

  public Value process() throws ScriptException {
    return process(true);
  }

  public Value process(boolean allowMarkTriggered) throws ScriptException {
    // Uses this tree's stored parse id as the identifier of the saves.
    return process(parseId, allowMarkTriggered);
  }

  /**
   * Evaluates the tree, casts the result to a save and processes the saves under the given parse id.
   */
  private Value process(ParseId parseId, boolean allowMarkTriggered) throws ScriptException {
    Value value = eval();
    // The raw result is cast to a save first, because processSaves works on a save value.
    Value saveValue = Type.SAVE.cast(value, context);
    return SaveOperator.processSaves(context, parseId.toString(), saveValue, tree, allowMarkTriggered);
  }

  public String toString() {
    // Renders as the parse id, a spaced double left arrow, and then the tree.
    return parseId + DOUBLE_LEFT_ARROW + tree;
  }
}
