/*
 * Turns a parse tree into nested ordered maps for tracing and debugging, and can render them as
 * JSON. Starting at the root eval path, analyzeStructure records each node's path, expression
 * text, token position and surrounding source. It flags infix operator nodes, then recurses into
 * the body children with each child's index added to the path. All instances share a static set of
 * infix classes, which each constructor fills. The result map is returned directly, and its JSON
 * form is logged only at trace level.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.reaction.SaveOperator;
import com.torneno.core.expr.tree.Add;
import com.torneno.core.expr.tree.Cat;
import com.torneno.core.expr.tree.Div;
import com.torneno.core.expr.tree.Eq;
import com.torneno.core.expr.tree.Ge;
import com.torneno.core.expr.tree.Gt;
import com.torneno.core.expr.tree.Le;
import com.torneno.core.expr.tree.Lt;
import com.torneno.core.expr.tree.Mul;
import com.torneno.core.expr.tree.Ne;
import com.torneno.core.expr.tree.Neg;
import com.torneno.core.expr.tree.Pct;
import com.torneno.core.expr.tree.Pow;
import com.torneno.core.expr.tree.Sub;
import com.torneno.core.expr.tree.TreeEvaluable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Utility to produce a json string describing the structure of a parse, to be used for tracing/debugging purposes.
 */
public class StructureAnalyzer {
  private static final Logger LOG = Logger.getLogger(StructureAnalyzer.class);
  private final ObjectMapper objectMapper;

  /**
   * Registers the infix types and configures the json mapper.
   */
  public StructureAnalyzer() {
    // The set is static and shared; it ignores duplicates, so each new instance re-adds the same
    // fifteen classes without growing it.
    infixTypes.add(Add.class);
    infixTypes.add(Sub.class);
    infixTypes.add(Mul.class);
    infixTypes.add(Div.class);
    infixTypes.add(Pow.class);
    infixTypes.add(Pct.class);
    infixTypes.add(Cat.class);
    infixTypes.add(SaveOperator.class);
    infixTypes.add(Eq.class);
    infixTypes.add(Ne.class);
    // Neg is unary but is still listed here, so negation nodes are reported as infix.
    infixTypes.add(Neg.class); // negative (is unary so this is a bit of a verruca.)
    infixTypes.add(Le.class);
    infixTypes.add(Lt.class);
    infixTypes.add(Ge.class);
    infixTypes.add(Gt.class);
    // Dates are written as text rather than numeric timestamps.
    objectMapper = new ObjectMapper().configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);
    SimpleModule module = new SimpleModule("toJsonModule", new Version(1, 0, 0, null));
    objectMapper.registerModule(module);
  }

  public Map<String, Object> structure(Parse parse) {
    final Tree parseTree = parse.getParseTree();
    final Map<String, Object> structure = analyzeStructure(parseTree, EvalPath.init());
    // JSON is built only when trace logging is on; a serialization failure is logged and the map
    // is still returned.
    if (LOG.isTraceEnabled()) {
      try {
        LOG.trace(structureAsJson(structure));
      } catch (IOException e) {
        LOG.error("Error logging result as json!", e);
      }
    }
    return structure;
  }

  /**
   * Public API- return the structure of a parse as a json object.
   */
  public String structureAsJson(Parse parse) throws Exception {
    Map<String, Object> structure = structure(parse);
    return structureAsJson(structure);
  }

  private String structureAsJson(Map<String, Object> structure) throws IOException {
    return objectMapper.writeValueAsString(structure);
  }
  
  private Map<String, Object> analyzeStructure(Tree tree, EvalPath evalPath) {
    // Insertion order is kept, so the JSON keys appear as evalPath, expression, infix, and then
    // the source entries.
    final Map<String, Object> structure = new LinkedHashMap<String, Object>();
    structure.put("evalPath", evalPath.toString());
    structure.put("expression", tree.toString());
    
    // does this tree object behave like infix operator?
    determineIfInfix(tree, structure);
    final TokenText tokenText = tree.source;
    
    // Nodes without a source token get no text or position entries.
    if (tokenText != null) {
      structure.put("textSource", tokenText.toString());
      structure.put("startPosition", tokenText.getBeginIndex());
      structure.put("endPosition", tokenText.getEndIndex());
      structure.put("line", tokenText.getLine());
    }
    
    // prepend/append source information (comments, whitespace)
    if (tree.prependSource != null) {
      structure.put("prependSource", tokensAsString(tree.prependSource));
    }
    
    if (tree.appendSource != null) {
      structure.put("appendSource", tokensAsString(tree.appendSource));
    }

    // extra argument source info for a TreeEvaluable
    if (tree instanceof TreeEvaluable) {
      final TreeEvaluable treeEvaluable = (TreeEvaluable)tree;
      // Argument source text is added only for evaluable nodes.
      structure.put("prependArgs", treeEvaluable.getArgs().getPrependSource().toString());
      structure.put("appendArgs", treeEvaluable.getArgs().getAppendSource().toString());
    }

    // drill down further, get data for body children
    analyzeChildren(tree, evalPath, structure);
    
    return structure;
  }
  
  /**
   * Utility function to get the text for a Deque (possibly LinkedList) of TokenText.
   */
  private String tokensAsString(Deque<TokenText> tokens) {
    // Copying into a TokenList reuses its text join, with comments included.
    final TokenList tokenList = new TokenList();
    tokenList.addAll(tokens);
    final String appendSourceString = tokenList.toString(true);
    return appendSourceString;
  }

  private void determineIfInfix(Tree tree, Map<String, Object> structure) {
    boolean isInfix = false;
    for (Class<? extends Tree> infixType : infixTypes) {
      // isAssignableFrom also matches subclasses of the listed types; a non-infix node gets no
      // "infix" key at all, not false.
      if (infixType.isAssignableFrom(tree.getClass())) {
        isInfix = true;
        break;
      }
    }

    if (isInfix) {
      structure.put("infix", true);
    }
  }

  /**
   * Use body children to drill down into structure.
   */
  private void analyzeChildren(Tree tree, EvalPath evalPath, Map<String, Object> structure) {
    final Tree[] body = tree.getBody();
    // A null or empty body leaves out the "children" key.
    if (body != null && body.length > 0) {
      final List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>(body.length);
      for (int position=0; position < body.length; position++){
        // Each child's path extends the parent's by its index; for example, the second child of
        // the root gets evalPath.addPosition(1).
        nodes.add(analyzeStructure(body[position], evalPath.addPosition(position)));
      }
      structure.put("children", nodes);
    }
  }

  private static final Set<Class<? extends Tree>> infixTypes = new CopyOnWriteArraySet<Class<? extends Tree>>();
}
