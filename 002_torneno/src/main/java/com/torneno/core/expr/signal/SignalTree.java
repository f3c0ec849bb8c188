/*
 * A tree node that stands in for a Signal inside an evaluated body. Evaluating it records that it
 * was evaluated and returns the signal's memoized value, instead of running logic of its own.
 * newInstance picks a nested subclass that matches the signal's kind, so type checks against
 * IsVariable, IsSelect or IsSpecialFunction still succeed. The variable and select forms send
 * referable lookups to the signal's update tree. LoadSignal reads evaluated() after a body has run
 * to decide which signals to activate.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.IsSelect;
import com.torneno.core.expr.tree.IsSpecialFunction;
import com.torneno.core.expr.tree.IsVariable;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;

import javax.script.ScriptException;

/**
 * Trees can reference {@link Signal} instances referred to for the purposes
 * of memoization and  updates. <br/>
 */
class SignalTree extends Tree {

  /**
   * The constructor casts signal.update() to Variable, so a variable signal must carry a Variable
   * update tree.
   */
  private static final class SignalVariable extends SignalTree implements IsVariable {
    private final Variable update;

    public SignalVariable(Signal signal) {
      super(signal);
      this.update = (Variable) signal.update();
    }
    
    /*
     * (non-Javadoc)
     * @see com.torneno.core.expr.tree.IsVariable#getReferable(com.torneno.core.expr.AppianScriptContext)
     */
    @Override
    public Referable getReferable(AppianScriptContext context) {
      return update.getReferable(context);
    }
    
    /*
     * (non-Javadoc)
     * @see com.torneno.core.expr.tree.IsVariable#isValidReferable(com.torneno.core.expr.AppianScriptContext)
     */
    @Override
    public boolean isValidReferable(AppianScriptContext context) {
      return update.isValidReferable(context);
    }
  }

  private static final class SignalSelect extends SignalTree implements IsSelect {
    private final Select update;

    public SignalSelect(Signal signal) {
      super(signal);
      // The same cast requirement holds here: a select signal's update tree must be a Select.
      this.update = (Select) signal.update();
    }
    
    /*
     * (non-Javadoc)
     * @see com.torneno.core.expr.tree.IsSelect#getReferable(com.torneno.core.expr.AppianScriptContext)
     */
    @Override
    public Referable getReferable(AppianScriptContext context) {
      return update.getReferable(context);
    }
    
    /*
     * (non-Javadoc)
     * @see com.torneno.core.expr.tree.IsSelect#isValidReferable(com.torneno.core.expr.AppianScriptContext)
     */
    @Override
    public boolean isValidReferable(AppianScriptContext context) {
      return update.isValidReferable(context);
    }
  }

  /**
   * This subclass carries only the marker interface, so special-function checks recognize the
   * node; it has no extra behavior.
   */
  private static final class SignalSpecialFunction extends SignalTree implements IsSpecialFunction {

    public SignalSpecialFunction(Signal signal) {
      super(signal);
    }
  }

  private final Signal signal;

  /**
   * This flag is set by eval0 and never reset, so it records whether the node was evaluated at
   * least once.
   */
  private boolean evaluated;

  /*
   * (non-Javadoc)
   * @see com.torneno.core.expr.Tree#evalAndAllowBind(com.torneno.core.expr.EvalPath, com.torneno.core.expr.AppianScriptContext, com.torneno.core.expr.Id, com.torneno.core.expr.Tree[])
   */
  @Override
  public Value evalAndAllowBind(EvalPath evalPath, AppianScriptContext context, Id targetVar,
      Tree[] body) throws ScriptException {
    // A bind signal receives the target variable before evaluation; for every kind of signal the
    // body argument is ignored.
    if (this.signal instanceof BindSignal) {
      BindSignal b = (BindSignal) this.signal;
      b.setTargetVar(targetVar);
    }
    return this.eval(evalPath, context);
  }

  /**
   * The subclass is chosen in the order variable, select, special function. A signal of any other
   * kind becomes a plain SignalTree.
   */
  public static SignalTree newInstance(Signal signal)
  {
    if (signal instanceof VariableSignal)
    {
      return new SignalVariable(signal);
    }
    else if (signal instanceof SelectSignal)
    {
      return new SignalSelect(signal);
    }
    else if (signal instanceof SpecialFunctionSignal)
    {
      return new SignalSpecialFunction(signal);
    }
    return new SignalTree(signal);
  }

  private SignalTree(Signal signal) {
    // The cast picks the superclass constructor that takes a Tree, and the node has no source tree
    // of its own.
    super((Tree) null);
    this.signal = signal;
  }

  @Override
  public void setOutputType(Type outputType) {
    // The output type is set on the signal's update tree as well as on this node, so the two
    // agree.
    Tree update = signal.update();
    update.setOutputType(outputType);
    super.setOutputType(outputType);
  }
  
  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // The flag is set before memoValue runs, so it is true even if memoValue throws.
    this.evaluated = true;
    return signal.memoValue(evalPath, context);
  }

  /**
   * Body values are ignored; evaluation always goes to the signal's memoized value.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    return this.eval0(evalPath, context);
  }

  @Override
  public Id getId() {
    return signal.id();
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // The signal's string form is used as the body text, and appendBodyTokens emits no tokens.
    return sb.append(String.valueOf(signal));
  }

  @Override
  public void appendBodyTokens(TokenList tl) {}

  public Signal getSignal() {
    return this.signal;
  }

  public boolean evaluated() {
    return this.evaluated;
  }
  
  @Override
  public Tree[] getBody() {
    // Only function signals have a body: a snapshot of their argument trees. Every other signal
    // gives null.
    if (signal instanceof FunctionSignal) {
      FunctionSignal f = (FunctionSignal) signal;
      return f.treeSnapshot();
    }
    return null;
  }
}
