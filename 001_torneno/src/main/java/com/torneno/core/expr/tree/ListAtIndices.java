/*
 * Builds a list or dictionary value from a literal expression whose children may be paired with
 * index keys. Integer keys place each child at an explicit 1-based position, and any gaps are
 * filled with a default. Other keys produce a dictionary. evalWrapped evaluates the children
 * either serially or through the scheduler, then passes the values to eval. When the cast type or
 * a child value is an lvalue, it instead wraps each child tree in a reaction tree. analyze repeats
 * eval's placement logic over Structure values, and the "default" entry found by the constructor
 * is removed from both body and indices before placement.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.ListScheduled;
import com.torneno.core.expr.Schedule;
import com.torneno.core.expr.ScheduledResult;
import com.torneno.core.expr.ScheduledResults;
import com.torneno.core.expr.SplitPointConfig;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.reaction.ChainReactionTree;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.structure.StructureList;
import com.torneno.core.structure.StructureListUnknown;
import com.torneno.core.structure.StructureTypeFieldAddressable;
import com.torneno.core.structure.StructureTypeList;
import com.torneno.core.util.StringInterner;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Zero or more parameter instance. A tree that takes one or more parameters and
 * evaluates them at the indicated indices (which may be either in order or
 * set explicitly).
 */
public class ListAtIndices extends Tree {
  /**
   * The first element in a list is always indexed at "1".
   */
  public static final int BASE_INDEX = 1;
  /**
   * Caps both the number of children and the highest integer index; eval, analyze and the reaction
   * wrapping throw ParseTreeException above it.
   */
  private static final int MAX_LENGTH = 1000000;
  /**
   * One key per child, parallel to the body; null means a plain positional list. For integer lists
   * eval and analyze cast each entry to Number.
   */
  private final Object[] indices;
  private final boolean integerIndices;
  /**
   * Position within indices of the "default" key, or -1 when there is none or when it counts as an
   * ordinary dictionary key.
   */
  private final int defaultIndex;

  /**
   * Passes no lexical path or context, so the private constructor runs the duplicate check and the
   * default lookup.
   */
  public ListAtIndices(TokenText source, Tree[] children, Object[] indices, boolean integer) {
    this(null, null, source, children, indices, integer);
  }

  private ListAtIndices(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree[] children, Object[] indices, boolean integer) {
    super(lexicalEvalPath, lexicalContext, source, children);
    this.indices = indices;
    this.integerIndices = integer;
    int defaultIndex = -1;
    if (indices != null) {
      // Duplicates are found through equals and hashCode of the keys. For example, indices {1, 3,
      // 1} give a set of size 2 against a length of 3, so parsing fails.
      Set<Object> set = new HashSet<>();
      for (Object index: indices) {
        set.add(index);
      }
      if (set.size() != indices.length)
        if (integer) {
          throw new ParseTreeException("Invalid indexed list, duplicate indices.");
        } else {
          throw new ParseTreeException("Invalid dictionary literal, duplicate indices.");
        }
      // Stops at the first "default"; after the duplicate check there can be only one.
      for (int i = 0; i < indices.length; ++i) {
        if ("default".equals(indices[i])) {
          defaultIndex = i;
          break;
        }
      }
      // Integer lists always keep "default" as the filler. Dictionaries keep it only while the
      // feature toggle is off.
      if (defaultIndex >= 0 && !integer) {
        // When enabled, the "default" key behaves like other keys in dictionary constants
        if (isDefaultValidDictionaryKey()) {
          defaultIndex = -1;
        }
      }
    }
    this.defaultIndex = defaultIndex;
  }

  /**
   * Holder class. The toggle is read when Java first initializes this class, which happens on the
   * first call to isDefaultValidDictionaryKey, not when ListAtIndices loads.
   */
  private static class LazyIsDefaultKeyInDictionaryEnabled {
    public static boolean value = EvaluationEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles().isDefaultKeyInDictionaryEnabled();
  }

  private static boolean isDefaultValidDictionaryKey() {
    return LazyIsDefaultKeyInDictionaryEnabled.value;
  }
  
  /**
   * Skips the duplicate check and the default lookup, taking defaultIndex as given; defer0 uses
   * this to carry state that was already computed.
   */
  public ListAtIndices(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree[] children, Object[] indices, boolean integerIndices, int defaultIndex) {
    super(lexicalEvalPath, lexicalContext, source, children);
    this.indices = indices;
    this.integerIndices = integerIndices;
    this.defaultIndex = defaultIndex;
  }

  /**
   * Copies share the same indices array reference rather than duplicating it.
   */
  protected ListAtIndices(ListAtIndices copy, Type castType) {
    super(copy, castType);
    indices = copy.indices;
    integerIndices = copy.integerIndices;
    defaultIndex = copy.defaultIndex;
  }

  protected ListAtIndices(ListAtIndices copy, Tree[] body) {
    super(copy, body);
    indices = copy.indices;
    integerIndices = copy.integerIndices;
    defaultIndex = copy.defaultIndex;
  }

  @Override
  public ListAtIndices withChildren(Tree[] body) {
    return new ListAtIndices(this, body);
  }

  @Override
  public ListAtIndices withCastType(Type castType) {
    // Returns this unchanged when the cast type already matches, avoiding a needless copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new ListAtIndices(this, castType);
  }

  @Override
  protected ListAtIndices defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new ListAtIndices(lexicalEvalPath, lexicalContext, source, getBody(), indices, integerIndices, defaultIndex);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Only the children are appended here; no keys or separators are written by this method.
    for (Tree element : getBody()) {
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

  // By default, the list is evaluated eagerly. However, it is turned into a list of reactions
  // when its cast type or one of its elements calls for it.
  @Override
  public Value evalWrapped(EvalPath evalPath, final AppianScriptContext context, Tree[] body) {
    // When true, finding an lvalue does not stop evaluation early, so every child is still
    // evaluated before the reaction wrapping.
    boolean forceEagerReactionEvaluation = forceEagerReactionEvaluation(evalPath);
    boolean shouldTreatAsReaction = false;
    int length = (body != null) ? body.length : 0;
    final boolean isDictionary = !integerIndices;
    EvalPath[] childEvalPaths;
    EvalPath listEvalPath;
    EvalPath lexicalEvalPath = getLexicalEvalPath();
    // If the caller's path has no let-assignment handler but the lexical path does, the list
    // borrows it, so children see it as well.
    if (!evalPath.hasLetAssignmentHandler() && lexicalEvalPath != null && lexicalEvalPath.hasLetAssignmentHandler()) {
      listEvalPath = evalPath.letAssignmentHandler(lexicalEvalPath);
    } else {
      listEvalPath = evalPath;
    }
    if (isDictionary) {
      // Dictionary children get keyword paths built from every key, "default" included; list
      // children get positional paths.
      childEvalPaths = listEvalPath.keywords(indices);
    } else {
      childEvalPaths = listEvalPath.positions(length);
    }
    Type toType = getCastType();
    if (toType != null) {
      // An lvalue no-context reference cast type sends the whole list down the reaction path
      // before any child is evaluated, unless eager evaluation is forced.
      shouldTreatAsReaction |= toType.isLValueNoContextReferenceType();
      if (shouldTreatAsReaction && !forceEagerReactionEvaluation) {
        return toListOrChainOfReactions(childEvalPaths, context, body);
      }
    }
    try {

      if (body == null) {
        return eval(evalPath, context, (Value[])null);
      } else {
        Value[] evaluatedBody = new Value[length];
        // Once the list is known to be a reaction, children run serially; otherwise the scheduler
        // decides between serial and parallel.
        final SplitPointConfig scheduleConfig = shouldTreatAsReaction ? SplitPointConfig.SERIAL : Schedule.isParallelScheduled(evalPath, context, body, childEvalPaths, this);

        if (scheduleConfig.isSerial()) {
          for (int i = 0; i < length; ++i) {
            try {
              Value currentValue = body[i].eval(childEvalPaths[i], context).dereference();
              // Only lists, not dictionaries, become reactions because of a child's lvalue value.
              // After the first such child the loop stops, and later slots stay null; this is
              // harmless because the reaction path rebuilds from the trees.
              shouldTreatAsReaction |= currentValue != null && currentValue.getType().isLValueType() && !isDictionary;
              evaluatedBody[i] = currentValue;
              if (shouldTreatAsReaction && !forceEagerReactionEvaluation) {
                break;
              }
            } catch (ExpressionRuntimeException e) {
              // Tags the error with the failing child's 1-based position.
              throw e.inSpan(this).inTree(this, i + 1);
            }
          }
        } else {
          final SplitPointConfig config = scheduleConfig;

          ScheduledResult scheduledResult;
          ReevaluationMetrics.Snapshot[] snapshots = new ReevaluationMetrics.Snapshot[length];
          long before = System.nanoTime();
          // Try-with-resources closes the scheduled results on success, on break and on exception
          // alike.
          try (ScheduledResults scheduledResults = Schedule.scheduleAndEval(this, context, childEvalPaths, body, config, ListScheduled.FACTORY, null)) {
            for (int i = 0; i < length; ++i) {
              scheduledResult = scheduledResults.getScheduledResultAt(i, context);

              try {
                Value currentValue = scheduledResult.getValue().dereference();
                shouldTreatAsReaction |= currentValue != null && currentValue.getType().isLValueType() && !isDictionary;
                evaluatedBody[i] = currentValue;
                if (shouldTreatAsReaction && !forceEagerReactionEvaluation) {
                  break;
                }
              } catch (ExpressionRuntimeException e) {
                throw e.inSpan(this).inTree(this, i + 1);
              } finally {
                // Records the snapshot in finally, so it is captured even when dereferencing that
                // child throws.
                snapshots[i] = scheduledResult.getMetricSnapshot();
              }
            }
            // Runs only after the loop completes or breaks; a throwing child skips the merge.
            addSnapshotsToParentMetrics(snapshots, context.getExpressionEnvironment().getReevaluationMetrics());
          } finally {
            // In finally, so the parent's wait time and the parallel wait count are recorded
            // however the scheduled evaluation ends.
            long elapsedNs = System.nanoTime() - before;

            AppianScriptContextTop topContext = context.getAppianTopParent();
            topContext.recordParentWaitMs(TimeUnit.NANOSECONDS.toMillis(elapsedNs));
            topContext.recordParallelWaitInstance();
          }
        }
        // If any of the children is a reaction, we should treat the whole tree as a reaction.
        if (shouldTreatAsReaction) {
          // The evaluated values are discarded; reactions are rebuilt from the child trees and
          // paths.
          return toListOrChainOfReactions(childEvalPaths, context, body);
        }
        return eval(evalPath, context, evaluatedBody);
      }
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this);
    } catch (Exception e) { // catch everything so we can add the source location
      String message = e.getMessage();
      if (message != null && message.length() > 0) {
        throw new AppianScriptException(e.getMessage(), e).inSpan(this);
      }
      throw new AppianScriptException(e).inSpan(this);
    }
  }

  public static boolean forceEagerReactionEvaluation(EvalPath evalPath) {
    // Forced only on the save path, when the path is not a list of chain save trees and
    // getCurrentSaveRequestNotNull is false.
    return evalPath.isOnSavePath() && !evalPath.isListOfSaveAsChainTrees() && !evalPath.getCurrentSaveRequestNotNull();
  }

  private void addSnapshotsToParentMetrics(ReevaluationMetrics.Snapshot[] snapshots, ReevaluationMetrics metrics) {
    // Existing non-synthetic body metrics are removed first, so that merging each child snapshot
    // replaces them rather than adding twice.
    metrics.removeNonSyntheticMetricsFromBody();
    for (ReevaluationMetrics.Snapshot snapshot: snapshots) {
      metrics.mergeBodyAndParams(snapshot);
    }
  }

  @Override
  public final boolean supportsReferences() {
    return false;
  }
  
  /**
   * Each child becomes a ChainReactionTree or a SaveTree, chosen by its own path. SaveTree also
   * receives this node's cast type, and the result is a list of reaction trees.
   */
  private Value toListOrChainOfReactions(EvalPath[] evalPaths, AppianScriptContext context, Tree[] body) {
      int length = body.length;
      // Checked before allocating the array, so an oversized list fails without building any
      // elements.
      if (length > MAX_LENGTH) {
        throw new ParseTreeException("Maximum list length exceeded (" + length + ")");
      }
      ReactionTree[] elements = new ReactionTree[length];
      for (int i = 0; i < length; ++i) {
        EvalPath evalPath = evalPaths[i];
        Tree effectiveTree = body[i];
        if (evalPath.isListOfSaveAsChainTrees()) {
          elements[i] = new ChainReactionTree(evalPath, context, new Tree[] { effectiveTree});
        } else {
          elements[i] = new SaveTree(evalPath, context, effectiveTree, getCastType());
        }
      }
      return Type.LIST_OF_REACTION_TREE.valueOf(elements);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    if (body.length > MAX_LENGTH) {
      throw new ParseTreeException("Maximum list length exceeded (" + body.length + ")");
    }
    Object[] indices = null;
    int defaultIndex = this.defaultIndex;
    Value defaultValue = null;
    // Removes the default entry from both arrays. For example, indices {1, "default", 3} with
    // values {a, d, c} give defaultValue d, body {a, c} and indices {1, 3}.
    if (defaultIndex >= 0 && this.indices != null) {
      defaultValue = body[defaultIndex];
      Value[] copy = new Value[body.length-1];
      indices = new Object[this.indices.length-1];
      if (defaultIndex > 0) {
        System.arraycopy(body, 0, copy, 0, defaultIndex);
        System.arraycopy(this.indices, 0, indices, 0, defaultIndex);
      }
      if (defaultIndex < copy.length) {
        System.arraycopy(body, defaultIndex+1, copy, defaultIndex, body.length-defaultIndex - 1);
        System.arraycopy(this.indices, defaultIndex+1, indices, defaultIndex, this.indices.length-defaultIndex-1);
      }
      body = copy;
      // When "default" was the only entry, the now empty body is treated as a positional list.
      if (indices.length == 0) {
        indices = null;
      }
    } else {
      if (this.indices != null) {
        indices = this.indices;
      }
    }
    // Positional and integer-keyed lists take this branch; non-integer keys go straight to the
    // dictionary at the end.
    if (indices == null || integerIndices) {
      // max starts at the child count and is raised to the largest index, while min drops below 1
      // if any index does. For example, indices {2, 5} with two children give min 1, max 5, and so
      // a five-slot result.
      int min = BASE_INDEX, max = body.length;
      if (indices != null) {
        for (Object index : indices) {
          int number = ((Number) index).intValue();
          if (number < min) {
            min = number;
          }
          if (number > max) {
            max = number;
            if (max > MAX_LENGTH) {
              throw new ParseTreeException("Maximum list length exceeded (" + max + ")");
            }
          }
        }
      }

      // An index below 1 skips list building, and the entries fall through to a dictionary.
      if (min >= BASE_INDEX) {
        Value vt = Condense.condenseList(body, context.getSession());
        // Optimization for large list literals -- defer actual array modifications
        // until after the list has been condensed.
        if (indices != null || vt.isNull()) {
          Type type = vt.getType();
          try {
            Type typeOf = type.typeOf();
            if (defaultValue != null) {
              try {
                // If the default value is not the same type as the rest of the list, try to convert
                defaultValue = typeOf.cast(defaultValue, context.getSession());
              } catch (InvalidTypeException e) {
                // If we expect to be able to insert the default value into the array, this may be bad.
              }
            }
            if (defaultValue == null)
              defaultValue = typeOf.valueOf(typeOf.nullOf());
            Object[] result = typeOf.newArray(max);
            Object defaultValueObject = defaultValue.getValue();
            // Every slot is first filled with the default; the explicit entries then overwrite
            // their own slots.
            for (int i = 0; i < max; ++i) {
              result[i] = defaultValueObject;
            }
            if (indices != null) {
              int length = indices.length;
              for (int i = 0; i < length; ++i) {
                int index = ((Number)indices[i]).intValue();

                // condensed list got assigned to vt, so vt can change when condensed into int[] in the above line.
                // so we can't call vt.getType().getDataElement.
                Object data = vt.getElementAt(i);
                result[index - BASE_INDEX] = data;
              }
            }
            vt = vt.getType().valueOf(result);
          } catch (InvalidTypeException e) {
            // unable to compact into a generic array
          }
        }

        return vt;
      }
    }
    // Reached only with non-null indices: either non-integer keys, or an integer index below 1.
    // For dictionaries the removed default entry is not passed to Dictionary.
    return Type.DICTIONARY.valueOf(new Dictionary(indices, body));
  }

  @Override
  protected Object[] getData() {
    // Identity data for this tree: the child trees and the keys.
    return new Object[] { getBody(), indices };
  }

  public Object[] getIndices() {
    return this.indices;
  }
  
  public boolean isIntegerIndices() {
    return this.integerIndices;
  }

  public int getDefaultIndex() {
    return defaultIndex;
  }
  
  /**
   * Scans from the end and returns the last matching position, or -1. Both key and indices must be
   * non-null, since both are dereferenced.
   */
  public int indexOf(Object key) {
    for (int i = indices.length; i-- > 0;)
      if (key.equals(indices[i]))
        return i;
    return -1;
  }
  
  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    // Use the literal analysis if all body trees are literal
    Structure literalResult = analyzeLiteral(bindings, body);
    // If the literal analysis yields a result, it is returned before any placement logic runs.
    if (literalResult != null) {
      return literalResult;
    }

    // Largely copied from eval() above

    if (body.length > MAX_LENGTH) {
      throw new ParseTreeException("Maximum list length exceeded (" + body.length + ")");
    }

    Object[] indices = null;
    int defaultIndex = this.defaultIndex;
    Structure defaultValue = null;
    if (defaultIndex >= 0 && this.indices != null) {
      defaultValue = body[defaultIndex];
      Structure[] copy = new Structure[body.length-1];
      indices = new Object[this.indices.length-1];
      if (defaultIndex > 0) {
        System.arraycopy(body, 0, copy, 0, defaultIndex);
        System.arraycopy(this.indices, 0, indices, 0, defaultIndex);
      }
      if (defaultIndex < copy.length) {
        System.arraycopy(body, defaultIndex+1, copy, defaultIndex, body.length-defaultIndex - 1);
        System.arraycopy(this.indices, defaultIndex+1, indices, defaultIndex, this.indices.length-defaultIndex-1);
      }
      body = copy;
      if (indices.length == 0) {
        indices = null;
      }
    } else {
      if (this.indices != null) {
        indices = this.indices;
      }
    }

    if (indices == null || integerIndices) {
      int min = BASE_INDEX, max = body.length;
      if (indices != null) {
        for (Object index : indices) {
          int number = ((Number) index).intValue();
          if (number < min) {
            min = number;
          }
          if (number > max) {
            max = number;
            if (max > MAX_LENGTH) {
              throw new ParseTreeException("Maximum list length exceeded (" + max + ")");
            }
          }
        }
      }

      if (min >= BASE_INDEX) {
        // Unlike eval, the default structure is not cast to the element type.
        Structure result = Structure.condenseList(body, bindings.getSession());
        if (indices != null) {
          // A typed list keeps its type and is rebuilt with the default as filler, or
          // Structure.unknown() when there is none.
          if (result instanceof StructureTypeList) {
            StructureTypeList st = (StructureTypeList) result;
            try {
              if (defaultValue == null) {
                defaultValue = Structure.unknown();
              }
              Structure[] updatedStructArray = new Structure[max];

              for (int i = 0; i < max; ++i) {
                updatedStructArray[i] = defaultValue;
              }

              int length = indices.length;
              for (int i = 0; i < length; ++i) {
                int index = ((Number)indices[i]).intValue();

                updatedStructArray[index - BASE_INDEX] = st.getStructure(i);
              }
              return new StructureTypeList(st.getType(), updatedStructArray);
            } catch (InvalidTypeException e) {
              // unable to compact into a generic array
              return result;
            }
          }
          // An untyped structure list gets the same placement without a type.
          if (result instanceof StructureList) {
            StructureList st = (StructureList) result;
            try {
              if (defaultValue == null) {
                defaultValue = Structure.unknown();
              }
              Structure[] updatedStructArray = new Structure[max];

              for (int i = 0; i < max; ++i) {
                updatedStructArray[i] = defaultValue;
              }

              int length = indices.length;
              for (int i = 0; i < length; ++i) {
                int index = ((Number)indices[i]).intValue();

                updatedStructArray[index - BASE_INDEX] = st.getStructure(i);
              }
              return new StructureList(updatedStructArray);
            } catch (InvalidTypeException e) {
              // unable to compact into a generic array
              return result;
            }
          }
          // Any other condensed shape gives an unknown list, since placement cannot be applied.
          return StructureListUnknown.unknown();
        } else {
          return result;
        }
      }
    }
    if (indices == null) {
      return StructureListUnknown.unknown();
    } else {
      // Keys are interned as strings and paired with the child structures as addressable fields of
      // a dictionary.
      String[] stringIndices = new String[indices.length];
      for (int i = 0; i < indices.length; i++) {
        stringIndices[i] = StringInterner.get(indices[i]);
      }
      return new StructureTypeFieldAddressable(Type.DICTIONARY, stringIndices, body);
    }
  }

  @Override
  public boolean isLiteral() {
    // True for an empty (null) body or when every child is itself literal.
    Tree[] body = getBody();
    if (body == null) {
      return true;
    }

    for (Tree tree : getBody()) {
      if (!tree.isLiteral()) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  @Override
  public boolean supportsEvaluableInvocation() {
    return true;
  }
}
