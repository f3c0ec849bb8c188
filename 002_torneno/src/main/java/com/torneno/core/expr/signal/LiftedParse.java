/*
 * A parser subclass that overrides each tree-building hook of the base parser so that every node
 * it produces is wrapped in a lifted class and paired with the remaining tokens in a TNT. Operator
 * reductions build a plain node and pass it, with its operand trees, to a lift overload, which
 * picks the wrapper from the node's kind: save operator, deferred literal, special function or
 * ordinary function. Literal values are wrapped by constant, which also removes the head token.
 * Selects, special functions and type calls all pass their result through optional_index.
 * populateSaveChain relies on the LiftedSaveOperator wrapper created here to flatten save bodies.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.TNT;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.Add;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.Cat;
import com.torneno.core.expr.tree.DeferredArgumentLiteral;
import com.torneno.core.expr.tree.Div;
import com.torneno.core.expr.tree.Eq;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.Ge;
import com.torneno.core.expr.tree.Gt;
import com.torneno.core.expr.tree.IsSpecialFunction;
import com.torneno.core.expr.tree.Le;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.Lt;
import com.torneno.core.expr.tree.Mul;
import com.torneno.core.expr.tree.Ne;
import com.torneno.core.expr.tree.Neg;
import com.torneno.core.expr.tree.Pct;
import com.torneno.core.expr.tree.Pow;
import com.torneno.core.expr.tree.Range;
import com.torneno.core.expr.tree.SaveOperator;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Sub;
import com.torneno.core.expr.tree.Try;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.expr.tree.Variable;

import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Parse trees wrapped with Signal subclasses, e.g., LiftedFunction, LiftedVariable,
 * etc so that reevaluation can be performed. This class requires a degree of cohesion
 * with the Parse class in that the various reduction methods herein perform two key
 * actions: <ol> <li>Combine existing TNTs together into a new TNT</li> <li>Wrap the new
 * TNT in a lifted subclass</li> </ol> Failing to wrap a parse tree in a lift subclass
 * means no reevaluation capability.
 */
public class LiftedParse extends Parse {

  /**
   * Constructs a parser from a lex token list
   * 
   * @param engine
   * @param lex
   * @throws ScriptException
   */
  public LiftedParse(ScriptEngine engine, Lex lex) throws ScriptException {
    super(engine, lex);
  }

  /**
   * Constructs a parser from a string and arbitrary ScriptEngine
   * @param engine
   * @param expression
   * @throws ScriptException
   */
  public LiftedParse(ScriptEngine engine, String expression) throws ScriptException {
    super(engine, expression);
  }

  /**
   * Same as the engine-and-string constructor, but passes the design-time flag on to the base
   * parser.
   */
  public LiftedParse(ScriptEngine engine, String expression, boolean designTime) throws ScriptException {
    super(engine, expression, designTime);
  }

  /**
   * Constructs a parser from a string
   * @param expression
   * @throws ScriptException
   */
  public LiftedParse(String expression) throws ScriptException {
    super(expression);
  }

  public LiftedParse(String expression, boolean designTime) throws ScriptException {
    super(expression, designTime);
  }

  public LiftedParse(Lex lex) throws ScriptException {
    super(lex);
  }

  /**
   * Used to construct a parse object from an already built parse tree.
   * @param engine
   * @param parseTree
   */
  public LiftedParse(ScriptEngine engine, Tree parseTree) {
    super(engine, parseTree);
  }

  /* (non-Javadoc)
   * @see com.torneno.core.expr.Parse#lift(T, com.torneno.core.expr.TokenList, com.torneno.core.expr.tree.Args)
   */
  @Override
  protected <T extends Tree> TNT<T> lift(T fn, TokenList tokenList, Args args)
  {
    // The Args overload tells special functions apart from ordinary ones only by the
    // IsSpecialFunction marker on the unwrapped node.
    if (fn instanceof IsSpecialFunction)
    {
      return new TNT<T>(new LiftedSpecialFunction(fn, args), tokenList);
    }

    return new TNT<T>(new LiftedFunction(fn, args), tokenList);
  }

  /* (non-Javadoc)
   * @see com.torneno.core.expr.Parse#lift(T, com.torneno.core.expr.TokenList, com.torneno.core.expr.Tree[])
   */
  @Override
  protected <T extends Tree> TNT<T> lift(T fn, TokenList tokenList, Tree... args)
  {
    // The save operator is tested first, so it gets its own wrapper, which is the class that
    // populateSaveChain looks for.
    if (fn instanceof SaveOperator)
    {
      return new TNT<T>(new LiftedSaveOperator(fn, args), tokenList);
    }
    else if (fn instanceof DeferredArgumentLiteral)
    {
      // This branch uses literal rather than constant, so the token list passes on unchanged. The
      // cast requires a deferred argument literal to also be a Literal, and the result is a lifted
      // literal that carries no argument trees.
      return literal(tokenList, fn.getSource(),((Literal)fn).getValue()); //messy - will always be constant
    }
    else if (fn instanceof IsSpecialFunction)
    {
      return new TNT<T>(new LiftedSpecialFunction(fn, args), tokenList);
    }

    return new TNT<T>(new LiftedFunction(fn, args), tokenList);
  }

  /* (non-Javadoc)
   * @see com.torneno.core.expr.Parse#listAtIndices(com.torneno.core.expr.TokenList, com.torneno.core.expr.TokenText, com.torneno.core.expr.TokenText, boolean, com.torneno.core.expr.Tree[], java.lang.Object[])
   */
  @Override
  protected TNT<ListAtIndices> listAtIndices(TokenList tokens,
                                             TokenText prependSource,
                                             TokenText tokenText,
                                             boolean integer,
                                             Tree[] listElements,
                                             Object[] indicesArray) throws ScriptException
  {
    // The prepend and ending token texts are attached to the node before it is lifted, so the
    // wrapper wraps a node that already carries them.
    ListAtIndices listAtIndices = new ListAtIndices(listElements, indicesArray, integer);
    listAtIndices.prependBeginning(prependSource);
    listAtIndices.appendEnding(tokenText);
    //Won't be literal because of list elements
    return lift(listAtIndices, tokens, listElements); 
  }

  /**
   * The binary reductions from here to cat all follow one pattern: the right operand is the tree
   * of the TNT just parsed, the new TNT takes over that TNT's remaining tokens, and both operands
   * become the lifted arguments. For "1+2", left is the lifted literal 1 and tnt holds the literal
   * 2; the Add node is lifted with arguments [1, 2].
   */
  @Override
  protected TNT<Add> add(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Add fn = new Add(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Sub> sub(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Sub fn = new Sub(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Mul> mul(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Mul fn = new Mul(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Div> div(TokenText source, Tree left, TNT tnt) throws AppianScriptException
  {
    Tree right = tnt.getTree();
    Div fn = new Div(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Pow> pow(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Pow fn = new Pow(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  /**
   * A unary reduction: it lifts a single operand and keeps the operand TNT's remaining tokens.
   */
  @Override
  protected TNT<Neg> neg(TokenText source, TNT tnt)
  {
    
    Tree node = tnt.getTree();
    Neg fn = new Neg(source, node);
    return lift(fn, tnt.getTokens(), node);
  }

  @Override
  protected TNT<Eq> eq(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Eq fn = new Eq(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Range> range(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Range fn = new Range(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Ne> ne(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Ne fn = new Ne(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Ge> ge(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Ge fn = new Ge(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Gt> gt(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Gt fn = new Gt(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Le> le(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Le fn = new Le(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Lt> lt(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Lt fn = new Lt(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  @Override
  protected TNT<Cat> cat(TokenText source, Tree left, TNT tnt)
  {
    Tree right = tnt.getTree();
    Cat fn = new Cat(source, left, right);
    return lift(fn, tnt.getTokens(), left, right);
  }

  /**
   * A postfix percent, built the same way as neg, with a single lifted operand.
   */
  @Override
  protected TNT<Pct> pct(TokenText source, TNT tnt)
  {
    Tree node = tnt.getTree();
    Pct fn = new Pct(source, node);
    return lift(fn, tnt.getTokens(), node);
  }

  /**
   * The select node's lifted arguments are join(ref, element), and the lifted result is then
   * passed to optional_index.
   */
  @Override
  protected TNT select(Tree ref, Tree[] element, TokenList tokenList) throws ScriptException {
    Select fn = select(ref, element);
    return optional_index(lift(fn, tokenList, join(ref, element)));
  }

  /**
   * An index written as a name becomes a lifted string literal of the id's original key, so it is
   * a constant rather than a variable lookup.
   */
  @Override
  protected Tree newTreeIndex(TokenText tokenText, Id id) {
    Literal literal = new Literal(tokenText, Type.STRING.valueOf(id.getOriginalKey()));
    LiftedLiteral treeIndex = new LiftedLiteral(literal);
    return treeIndex;
  }

  /**
   * Each supported Java type maps to a script type, and constant consumes the literal's token. Any
   * other type, such as a Long, returns null and leaves the tokens untouched.
   */
  @Override
  protected TNT handleLiterals(TokenList tokens, TokenText tokenText, Object value) throws ScriptException {
    if (value == null)
    {
      // A null value becomes a typed null constant rather than falling through to the null return.
      return constant(tokens, tokenText, Type.NULL.valueOf(value));
    }
    else if (value instanceof Integer)
    {
      return constant(tokens, tokenText, Type.INTEGER.valueOf((Integer) value));
    }
    else if (value instanceof Integer[])
    {
      return constant(tokens, tokenText, Type.LIST_OF_INTEGER.valueOf((Integer[]) value));
    }
    else if (value instanceof Double)
    {
      return constant(tokens, tokenText, Type.DOUBLE.valueOf((Double) value));
    }
    else if (value instanceof Double[])
    {
      return constant(tokens, tokenText, Type.LIST_OF_DOUBLE.valueOf((Double[]) value));
    }
    else if (value instanceof String)
    {
      return constant(tokens, tokenText, Type.STRING.valueOf((String) value));
    }
    return null;
  }

  /**
   * An identifier becomes a lifted variable. Unlike constant, this does not remove a token.
   */
  @Override
  protected TNT primaryTNTHelper(TokenList tokens, TokenText tokenText, Id id) {
    return new TNT<Variable>(new LiftedVariable(new Variable(tokenText, id)), tokens);
  }

  /**
   * Wraps the value in a lifted literal without consuming a token.
   */
  private TNT literal(TokenList tokens, TokenText tokenText, Value<?> value)
  {
    return new TNT<Literal>(new LiftedLiteral(new Literal(tokenText, value)), tokens);
  }

  /**
   * Consumes the head token and wraps the value in a lifted literal.
   */
  private TNT constant(TokenList tokens, TokenText tokenText, Value<?> value)
  {
    // The same list object is passed on after its head is removed, so the caller's token list is
    // changed in place.
    tokens.removeHead();
    return new TNT<Literal>(new LiftedLiteral(new Literal(tokenText, value)), tokens);
  }

  /**
   * Try gets LiftedTry, whose signal at evaluation is a TrySignal. Every other special function
   * gets the generic wrapper.
   */
  protected TNT<LiftedSpecialFunction> specialFunc(TokenText source,
                                                   Id id,
                                                   SpecialFunction specialFunction,
                                                   Args args,
                                                   TokenList tokenList)
  {
    if (specialFunction instanceof Try)
    {
      return new TNT<LiftedSpecialFunction>(new LiftedTry((Try)specialFunction, args), tokenList);
    }

    return new TNT<LiftedSpecialFunction>(new LiftedSpecialFunction(specialFunction, args), tokenList);
  }

  @Override
  protected TNT<FunctionCall> functionCall(TokenText source,
                                           Id id,
                                           FunctionCall functionCall,
                                           Args args,
                                           TokenList tokenList)
  {
    // Function calls are always wrapped as LiftedFunction here, with no special-function check.
    return new TNT<FunctionCall>(new LiftedFunction(functionCall, args), tokenList);
  }

  @Override
  protected TNT specialFunctionTNT(TokenList tokens, SpecialFunction specialFunction, TokenText source, Id id, Args args) throws ScriptException {
    // Special functions are built through specialFunc, so a try still gets its dedicated wrapper
    // before optional_index.
    return optional_index(specialFunc(source, id, specialFunction, args, tokens));
  }

  @Override
  protected TNT typeCallTNT(TokenText source, Id id, TokenList tokens, Args args) throws ScriptException {
    // A type call goes through the Args overload of lift, so the IsSpecialFunction check applies
    // to it.
    return optional_index(lift(new TypeCall(source, id, args), tokens, args));
  }

  @Override
  protected TNT freeFormRule(TokenText source, Args args, Rule ruleObject) {
    // Free-form rules take their remaining tokens from args.getTokens() rather than from a token
    // list parameter.
    FreeformRule freeformRule = new FreeformRule(source, ruleObject, args);
    return new TNT(new LiftedFunction(freeformRule, args), args.getTokens());
  }

  @Override
  protected void populateSaveChain(List<Tree> saveChain, Tree node) {
    // A lifted save operator is replaced in the chain by the trees of its body, in order, read
    // through the wrapper's update field. For example, a save operator whose body is [a, b] adds a
    // and then b. Any other node is added as it is.
    if (node instanceof LiftedSaveOperator) {
      SaveOperator saveOperator = (SaveOperator)((LiftedSaveOperator)node).update;
      Tree[] body = saveOperator.getBody();
      for (Tree t : body) {
        saveChain.add(t);
      }
    } else {
      saveChain.add(node);
    }
  }
}
