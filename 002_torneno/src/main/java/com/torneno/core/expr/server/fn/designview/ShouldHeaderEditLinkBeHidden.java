package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelUtils;
import com.google.common.base.Preconditions;

/**
 * This function resolves if an edit decoration label for the rich text header clickable content should be hidden.
 * The edit link is not hidden for the following cases:
 * - When the path points into the defaultsort of a record grid layout's columns
 * - When a Rich Text display field is directly the component of a record grid column
 */
public class ShouldHeaderEditLinkBeHidden extends Function {
  public static final String FN_NAME = "shouldHeaderEditLinkBeHidden_appian_internal";
  public static final String VALUE_CANNOT_BE_NULL = "Parameter value cannot be null.";
  public static final String PARSE_MODEL_CANNOT_BE_NULL = "The parse model for " + FN_NAME + " cannot be null.";
  public static final String PATH_CANNOT_BE_NULL = "The path for " + FN_NAME + " cannot be null.";

  private static final Value FALSE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  private static final Value TRUE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
  private static final String RECORD_GRID_LAYOUT_COLUMNS = "recordGridLayoutColumns";
  private static final String RICH_TEXT_DISPLAY_FIELD = "recordGrid_richTextDisplayField";
  private static final String DEFAULT_SORT = "defaultsort";
  private static final String COLUMNS = "columns";
  private static final String COMPONENT = "component";
  private static final String VALUE = "value";

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    Preconditions.checkNotNull(value, VALUE_CANNOT_BE_NULL);
    super.check(value, 2, 2);
    // These checks reject Java nulls only. A Value that holds null gets past them.
    Preconditions.checkNotNull(value[0], PARSE_MODEL_CANNOT_BE_NULL);
    Preconditions.checkNotNull(value[1], PATH_CANNOT_BE_NULL);

    ParseModel rootNode = Value.isNull(value[0]) ? null : new LazyParseModel(value[0]);
    Value<Variant[]> pathValue = Type.LIST_OF_VARIANT.cast(value[1], context.getSession());
    // Path elements are compared through toString without regard to case, so an index such as 2
    // and a key such as "columns" are both handled.
    Object[] path = ParseModelUtils.convertVariantPathToObjectPath(pathValue);

    // the path points into the defaultsort field of the record grid layout columns
    if (path.length >= 1 && path[0].toString().equalsIgnoreCase(DEFAULT_SORT)
        && rootNode != null && rootNode.getName().equalsIgnoreCase(RECORD_GRID_LAYOUT_COLUMNS)) {
      // Any path starting at defaultsort keeps the edit link when the root is the record grid
      // columns layout.
      return FALSE;
    }

    // The second case expects a path like ["columns", 2, "component", "value"]. Element 1 picks
    // the column.
    if (path.length >= 4) {
      boolean matchesPattern = path[0].toString().equalsIgnoreCase(COLUMNS) && path[2].toString().equalsIgnoreCase(COMPONENT) && path[3].toString()
          .equalsIgnoreCase(VALUE);
      if (matchesPattern && rootNode != null && rootNode.getName().equalsIgnoreCase(RECORD_GRID_LAYOUT_COLUMNS)) {
        try {
          ParseModel columnNode = rootNode.getChildByKey(COLUMNS).getChild(path[1]);
          ParseModel componentNode = columnNode.getChildByKey(COMPONENT);
          boolean isRichTextChild =
              componentNode.getName().equalsIgnoreCase(RICH_TEXT_DISPLAY_FIELD) && componentNode.getElementName().equalsIgnoreCase(COMPONENT) && componentNode
                  .isSystemRule() && componentNode.isRuleInput();

          // a rich text display field system rule input is found directly as the column component
          if (isRichTextChild) {
            // This lookup is kept for its exception. A rich text field with no value key raises an
            // IllegalArgumentException instead of returning false.
            componentNode.getChildByKey(VALUE);
            return FALSE;
          }
        } catch (KeyNotFoundException e) {
          e.printStackTrace();
          throw new IllegalArgumentException("Unable to find key", e);
        }
      }
    }

    // Every path not matched above hides the link.
    return TRUE;
  }
}
