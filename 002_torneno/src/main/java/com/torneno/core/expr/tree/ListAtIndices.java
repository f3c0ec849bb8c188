/*
 * Evaluates and analyzes list literals whose elements may carry explicit positions or keys: a
 * plain list, an integer-indexed list, or a dictionary literal. The constructor rejects duplicate
 * indices and records where a "default" entry sits. evalWrapped evaluates each child and hands the
 * values to eval, or, when the cast type or an element is an lvalue, returns a list of reaction
 * trees built by toListOrChainOfReactions. eval and analyze run the same steps at the value and
 * structure levels. They drop the default entry and find the smallest and largest index. They then
 * build a list sized to the largest index with gaps filled by the default, or fall back to a
 * dictionary.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ChainReactionTree;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.structure.StructureList;
import com.torneno.core.structure.StructureListUnknown;
import com.torneno.core.structure.StructureTypeFieldAddressable;
import com.torneno.core.structure.StructureTypeList;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

public final class ListAtIndices extends Tree implements IsSpecialFunction {

  /**
   * Indices in source are 1-based: a stored index n lands at array slot n - BASE_INDEX, and
   * element failures report position i + BASE_INDEX.
   */
  public static final int BASE_INDEX = 1;

  /**
   * Keys parallel to the body, one per child, or null for a plain list; numbers when
   * integerIndices is set, otherwise dictionary keys, and either kind may include the string
   * "default".
   */
  private Object[] indices;
  private boolean integerIndices;
  /**
   * Position within indices and body of the "default" entry, or -1 when there is none.
   */
  private int defaultIndex;

  /**
   * Bounds both the child count and the largest integer index, because eval allocates an array as
   * long as the largest index; a single element at index 2000000 is rejected before that
   * allocation.
   */
  private static final int MAX_LENGTH = 1000000;

  public ListAtIndices(Tree[] body, Object[] indices, boolean integerIndices)
      throws ScriptException {
    // Public construction carries no lexical path or context; those are attached later through
    // defer0.
    this(null, null, body, indices, integerIndices);
  }

  private ListAtIndices(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, Tree[] body, Object[] indices,
      boolean integerIndices) {
    super(lexicalEvalPath, lexicalContext, null, body);
    this.indices = indices;
    this.integerIndices = integerIndices;
    this.defaultIndex = -1;
    if (indices != null) {
      // Check for duplicate indices.
      Set set = new HashSet();
      for (Object index : indices) {
        set.add(index);
      }
      // Equal keys collapse in the set, so a smaller size means a repeat; keys {1, 3, 1} give a
      // set of 2 against 3 indices and fail here.
      if (set.size() != indices.length) {
        if (integerIndices) {
          throw new ParseTreeException("Invalid indexed list, duplicate indices.");
        } else {
          throw new ParseTreeException("Invalid dictionary literal, duplicate indices.");
        }
      }
      // Only a key equal to the string "default" matches, so a numeric index never marks a
      // default; since duplicates were rejected above, at most one position can match.
      for (int i = 0; i < indices.length; i++) {
        if ("default".equals(indices[i])) {
          defaultIndex = i;
          break;
        }
      }
    }
  }


  /**
   * Takes a precomputed defaultIndex and skips the duplicate check; defer0 uses it to copy a tree
   * whose indices were already validated.
   */
  private ListAtIndices(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, Tree[] body, Object[] indices, boolean integerIndices,
      int defaultIndex) {
    super(lexicalEvalPath, lexicalContext, null, body);
    this.indices = indices;
    this.integerIndices = integerIndices;
    this.defaultIndex = defaultIndex;
  }

  @Override
  protected ListAtIndices defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new ListAtIndices(lexicalEvalPath, lexicalContext, getBody(), indices, integerIndices, defaultIndex);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean showComments) {
    Tree[] body = getBody();
    for (Tree t : body) {
      sb.append(t.toString(showComments));
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body) {
    for (Tree t : body) {
      t.appendTokens(tl);
    }
  }

  @Override
  public final Value evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {

    // Eager evaluation is forced when saves are not chained and the pending save targets a path
    // strictly below this list; then every element is evaluated even if a reaction list is
    // returned afterward.
    boolean forceEagerReactionEvaluation = !context.shouldListOfSaveBeChainTrees()
        && saveRequestIsWithinEvalPath(evalPath, context.getSaveRequest());

    boolean reaction = false;

    Type toType = getCastType();
    if (toType != null) {
      // A cast type that is an lvalue reference with no context makes the result a reaction list,
      // and unless eager evaluation is forced no child is evaluated at all.
      reaction |= toType.isLValueNoContextReferenceType();
      if (reaction && !forceEagerReactionEvaluation) {
        return toListOrChainOfReactions(evalPath, context, body);
      }
    }

    try {

      if (body == null) {
        return eval(evalPath, context, (Value[]) null);
      }

      int l = body.length;
      Value[] evaluatedBody = new Value[l];
      boolean supportsReferences = supportsReferences();
      // Only dictionary literals add their key to the eval path; other elements get a null keyword
      // and only their position i.
      boolean isDictionaryLiteral = indices != null && !integerIndices;
      for (int i = 0; i < l; i++) {
        try {
          String eKeyword = isDictionaryLiteral ? String.valueOf(indices[i]) : null;
          evaluatedBody[i] = body[i].eval(evalPath.addKeyword(eKeyword, i), context);
          if (!supportsReferences) {
            // Without reference support each value is dereferenced; the first element of lvalue
            // type marks the list as a reaction, and the loop stops there unless eager evaluation
            // is forced. Dictionary literals never become reactions this way.
            evaluatedBody[i] = evaluatedBody[i].dereference();
            reaction |= evaluatedBody[i] != null && evaluatedBody[i].getType().isLValueType() && !isDictionaryLiteral;
            if (reaction && !forceEagerReactionEvaluation) {
              break;
            }
          }
        } catch (ExpressionRuntimeException e) {
          // Element failures are tagged with this tree and the element's 1-based position.
          throw e.inSpan(this).inTree(this, i + BASE_INDEX);
        }
      }

      // When reaction is set, the evaluated values are discarded and the unevaluated children are
      // wrapped instead.
      if (reaction) {
        return toListOrChainOfReactions(evalPath, context, body);
      }

      return eval(evalPath, context, evaluatedBody);

    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this);
    } catch (Exception e) {
      // Any other failure is wrapped in a script exception, keeping the cause's message when it is
      // non-empty.
      String msg = e.getMessage();
      if (msg != null && msg.length() > 0) {
        // Probably have message from child exception
        throw new AppianScriptException(e.getMessage(), e).inSpan(this);
      }
      throw new AppianScriptException(e).inSpan(this);
    }
  }

  private boolean saveRequestIsWithinEvalPath(EvalPath evalPath, SaveRequest saveRequest) {
    if (saveRequest == null){
      return false;
    }
    EvalPath saveRequestEvalPath = (EvalPath)saveRequest.getTrapId();
    if (saveRequestEvalPath == null){
      return false;
    }

    // True only for a strict descendant: with evalPath [a, b], a save path [a, b, 2] matches,
    // while [a, b] itself or [a, c, 1] does not.
    return saveRequestEvalPath.size() != evalPath.size() && saveRequestEvalPath.startsWith(evalPath);
  }

  private Value toListOrChainOfReactions(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    int l = body.length;

    /*
     * The list is turned into a list of reaction trees, one per element, so
     * that the elements are evaluated later instead of now.
     */

    if (l > MAX_LENGTH) {
      throw new ParseTreeException("Maximum list length exceeded (" + body.length + ")");
    }

    // Wrap each element in a reaction tree. Signal trees are replaced by the
    // tree of their updated signal first.
    ReactionTree[] reactions = new ReactionTree[l];
    for (int i = 0; i < l; i++) {
      Tree tree = body[i] instanceof Signal.SignalTree ? ((Signal.SignalTree) body[i]).getSignal().update() : body[i];
      // Chain mode wraps each child in a ChainReactionTree; otherwise a SaveTree carries the
      // list's cast type to each element. Either way the element gets a 0-based position path.
      if (context.shouldListOfSaveBeChainTrees()) {
        reactions[i] = new ChainReactionTree(evalPath.addPosition(i), context, new Tree[] {tree});
      } else {
        reactions[i] = new SaveTree(evalPath.addPosition(i), context, tree, getCastType());
      }
    }

    return Type.LIST_OF_REACTION_TREE.valueOf(reactions);
  }

  /**
   * Populates indices with defaults when not provided.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {

    if (body.length > MAX_LENGTH) {
      throw new ParseTreeException("Maximum list length exceeded (" + body.length + ")");
    }

    // Filter out any elements associated with the 'default' index.
    Object[] indices = null;
    // Local copies of indices and defaultIndex are narrowed below without touching the fields, so
    // the tree stays reusable across evaluations.
    int defaultIndex = this.defaultIndex;
    Value defaultVt = null;
    // Example: indices {3, "default", 1} with values {a, d, b} and defaultIndex 1 become indices
    // {3, 1}, values {a, b}, and default d.
    if (defaultIndex >= 0 && this.indices != null) {
      defaultVt = body[defaultIndex];
      Value[] fbody = new Value[body.length - 1];
      indices = new Object[this.indices.length - 1];
      if (defaultIndex > 0) {
        System.arraycopy(body, 0, fbody, 0, defaultIndex);
        System.arraycopy(this.indices, 0, indices, 0, defaultIndex);
      }
      if (defaultIndex < fbody.length) {
        System.arraycopy(body, defaultIndex + 1, fbody, defaultIndex, body.length - defaultIndex - 1);
        System.arraycopy(this.indices, defaultIndex + 1, indices, defaultIndex, this.indices.length - defaultIndex - 1);
      }
      body = fbody;
      if (indices.length == 0) {
        // edge case where everything is default, just throw away indices so we
        // don't have to process them.
        indices = null;
        defaultIndex = -1;
      }
    } else if (this.indices != null) {
      indices = this.indices;
    }

    // Reached for plain lists, integer-indexed lists, and a literal whose only entry was the
    // default.
    if (indices == null || integerIndices) {
      /*
       * Easy case where we're a normal list or an integer-indexed list. Now
       * make sure valid indices.
       */
      int min = BASE_INDEX;
      // max starts at the element count and grows to the largest index; min drops below 1 only for
      // a zero or negative index, which sends the literal to the dictionary path.
      int max = body.length;
      if (indices != null) {
        for (Object index : indices) {
          int i = ((Number) index).intValue();
          if (i < min) {
            min = i;
          }
          if (i > max) {
            max = i;
            if (max > MAX_LENGTH) {
              throw new ParseTreeException("Maximum list length exceeded (" + max + ")");
            }
          }
        }
      }

      /*
       * Try to create a strongly typed list when indices are given or the
       * condensed list is null.
       */
      if (min >= BASE_INDEX) {
        Value vt = Value.condenseList(body, context.getSession());
        // A plain list whose condensed value is non-null is returned as condensed; the typed
        // rebuild runs only when positions must be placed or the condensed value is null.
        if (indices != null || vt.isNull()) {
          Object array = vt.getValue();
          Type type = vt.getType();
          try {
            Type typeOf = type.typeOf();
            Object newArray;
            // Fill out remaining indices with default value.
            if (defaultVt != null) {
              try {
                // The default is cast to the element type when possible; if the cast fails, the
                // uncast default is kept.
                defaultVt = typeOf.cast(defaultVt, context.getSession());
              } catch (InvalidTypeException ignored) {
                // Ignore.
              }
            }
            if (defaultVt == null) {
              // Without a default, gaps hold the element type's null.
              defaultVt = typeOf.valueOf(typeOf.nullOf());
            }
            // Trace: indices {3, 1}, values {a, b}, default d give max 3 and an array [d, d, d]; a
            // goes to slot 2 and b to slot 0, yielding [b, d, a].
            newArray = typeOf.newArray(max);
            Object defaultObj = defaultVt.getValue();
            for (int i = 0; i < max; i++) {
              Array.set(newArray, i, defaultObj);
            }
            if (indices != null) {
              for (int i = 0, j = indices.length; i < j; i++) {
                int index = ((Number) indices[i]).intValue();
                Object element = Array.get(array, i);
                Array.set(newArray, index - BASE_INDEX, element);
              }
            }
            // The rebuilt array keeps the condensed list's type; an InvalidTypeException anywhere
            // in this block leaves the condensed value as the result.
            vt = vt.getType().valueOf(newArray);
          } catch (InvalidTypeException ignored) {
            // Keep the non-strongly-typed vt
          }
        }
        return vt;
      }
    } 
    // Else try storing values in a Dictionary
    return Type.DICTIONARY.valueOf(new Dictionary(indices, body));
  }

  @Override
  protected Object[] getData() {
    // Only the body and indices are returned as this node's data.
    return new Object[] {getBody(), indices};
  }

  public Object[] getIndices() {
    return indices;
  }

  /**
   * Gets the position of a given index.
   * 
   * @param element
   *          the index to search for.
   * @return the position of the index, or -1 if it is not present.
   */
  public int indexOf(Object element) {
    // Scans from the end; because the constructor rejects duplicates, any match is the only one.
    // Requires a tree built with indices and a non-null element.
    for (int i = indices.length; i-- > 0;) {
      if (element.equals(indices[i])) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body)
      throws ScriptException {
    // A non-null result from analyzeLiteral is returned as is and skips the structural walk below.
    Structure result = this.analyzeLiteral(bindings, body);
    if (result != null) {
      return result;
    }

    if (body.length > MAX_LENGTH) {
      throw new ParseTreeException("Maximum list length exceeded (" + body.length + ")");
    }

    // Filter out any elements associated with the 'default' index.
    Object[] indices = null;
    int defaultIndex = this.defaultIndex;
    Structure defaultVt = null;
    if (defaultIndex >= 0 && this.indices != null) {
      // Same default removal as in eval, but here the default structure is not cast to any element
      // type.
      defaultVt = body[defaultIndex];
      Structure[] fbody = new Structure[body.length - 1];
      indices = new Object[this.indices.length - 1];
      if (defaultIndex > 0) {
        System.arraycopy(body, 0, fbody, 0, defaultIndex);
        System.arraycopy(this.indices, 0, indices, 0, defaultIndex);
      }
      if (defaultIndex < fbody.length) {
        System.arraycopy(body, defaultIndex + 1, fbody, defaultIndex, body.length - defaultIndex - 1);
        System.arraycopy(this.indices, defaultIndex + 1, indices, defaultIndex, this.indices.length - defaultIndex - 1);
      }
      body = fbody;
      if (indices.length == 0) {
        indices = null;
        defaultIndex = -1;
      }
    } else if (this.indices != null) {
      indices = this.indices;
    }

    if (indices == null || integerIndices) {

      // calculate indices and max needed for either type of list
      int min = BASE_INDEX;
      int max = body.length;
      if (indices != null) {
        for (Object index : indices) {
          int i = ((Number) index).intValue();
          if (i < min) {
            min = i;
          }
          if (i > max) {
            max = i;
            if (max > MAX_LENGTH) {
              throw new ParseTreeException("Maximum list length exceeded (" + max + ")");
            }
          }
        }
      }

      if (min >= BASE_INDEX) {
        // Placement mirrors eval: the list is sized to max and gaps get the default, or an unknown
        // structure when no default was given.
        Structure vt = Structure.condenseList(body, bindings.getSession());

        // is an integer indexed list, but we can't optimize it down if it's not
        // a typed list
        if (indices != null) {
          // indexed on a typed list
          if (vt instanceof StructureTypeList) {
            StructureTypeList typeList = (StructureTypeList) vt;
            try {

              // Fill out remaining indices with default value.
              if (defaultVt == null) {
                defaultVt = Structure.unknown();
              }
              Structure[] structs = new Structure[max];
              for (int i = 0; i < max; i++) {
                structs[i] = defaultVt;
              }

              // place each element at its index
              for (int i = 0, j = indices.length; i < j; i++) {
                int index = ((Number) indices[i]).intValue();
                structs[index - BASE_INDEX] = typeList.getStructure(i);
              }

              // The placed list keeps the element type of the condensed typed list.
              vt = new StructureTypeList(typeList.getType(), structs);
            } 
            catch (InvalidTypeException ignored) {
              // don't change it
            }
          } 
          // indexed on an untyped list
          else if (vt instanceof StructureList) {
            StructureList untypedList = (StructureList) vt;
            try {

              // Fill out remaining indices with default value.
              if (defaultVt == null) {
                defaultVt = Structure.unknown();
              }
              Structure[] structs = new Structure[max];
              for (int i = 0; i < max; i++) {
                structs[i] = defaultVt;
              }

              // place each element at its index
              for (int i = 0, j = indices.length; i < j; i++) {
                int index = ((Number) indices[i]).intValue();
                structs[index - BASE_INDEX] = untypedList.getStructure(i);
              }

              vt = new StructureList(structs);
            } 
            catch (InvalidTypeException ignored) {
              // don't change it
            }
          } else {
            // don't try to make a typed list out of the structures
            vt = StructureListUnknown.unknown();
          }
        }
        return vt;
      }
    }
    // not an indexed list, so treat it as a dictionary literal
    if (indices == null) {
      return StructureListUnknown.unknown();
    } else {
      // Dictionary keys are the indices' string forms, so an integer key 0 becomes "0".
      String[] keys = new String[indices.length];
      for (int i = 0; i < indices.length; i++) {
        keys[i] = String.valueOf(indices[i]);
      }

      return new StructureTypeFieldAddressable(Type.DICTIONARY, keys, body);
    }
  }

}
