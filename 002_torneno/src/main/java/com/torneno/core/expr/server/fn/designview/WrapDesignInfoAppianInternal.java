package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.Data;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Update;
import com.torneno.exprdesigner.CdtToParseModelConverter;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.torneno.type.AppianTypeLong;

import java.util.Set;

/**
 * Adds design view tags to a SAIL component or a list of components.
 */
public class WrapDesignInfoAppianInternal extends Function {

  public static final String FN_NAME = "wrapDesignInfo_appian_internal";
  /**
   * Stands in for spaces inside each label of the space-separated label list, so that labels can
   * be split apart again.
   */
  public static final String FRIENDLY_NAME_DELIMITER = "|";

  public static final String SPACE = " ";

  private static final String FRIENDLY_NAME_LIST_KEY = "list";
  private static final Value<String> SELECTION_ACTION_TAG = Type.STRING.valueOf("id_designHighlightAction");
  private static final Value<String> ANY_ATTRIBUTE_KEY = Type.STRING.valueOf("@anyAttribute");

  private static final Value<String> ATTRIBUTES_KEY = Type.STRING.valueOf("@attributes");
  private static final Value<String> TRUE = Type.STRING.valueOf("true");

  private static final Id SELECTED_COMPONENTS = new Id("design", "taggedComponent");
  private static final Id SELECTED_PATH = new Id("design", "selectedPath");

  private static final String MODE_COMPONENT = "component";
  private static final String MODE_LAYOUT = "layout";

  private static final Value<String> ID_KEY = Type.STRING.valueOf("_iddesign_id");
  private static final Value<String> LABEL_KEY = Type.STRING.valueOf("_iddesign_label");
  private static final Value<String> SELECTED_PATH_KEY = Type.STRING.valueOf("_iddesign_selectedPath");
  private static final Value<String> IS_HIGHLIGHTED_KEY = Type.STRING.valueOf("_iddesign_isHighlighted");
  private static final Value<String> COMPONENT_TYPE_KEY = Type.STRING.valueOf("_iddesign_componentType");
  private static final Value<String> LIST_ID_KEY = Type.STRING.valueOf("_iddesign_listIds");
  private static final Value<String> LIST_LABEL_KEY = Type.STRING.valueOf("_iddesign_listLabels");
  private static final Value<String> IS_HIGHLIGHTED_LIST_KEY = Type.STRING.valueOf("_iddesign_isHighlightedList");

  private static final Value[] idKey = { ID_KEY };
  private static final Value[] labelKey = { LABEL_KEY };
  private static final Value[] selectedPathKey = { SELECTED_PATH_KEY };
  private static final Value[] isHighlightedKey = { IS_HIGHLIGHTED_KEY };
  private static final Value[] componentTypeKey = { COMPONENT_TYPE_KEY };

  private static final Value[] actionsKey = { Type.STRING.valueOf("actions") };

  private static final Value[] listIdKey = { LIST_ID_KEY };
  private static final Value[] listLabelKey = { LIST_LABEL_KEY };

  private static final Value[] isHighlightedListKey = { IS_HIGHLIGHTED_LIST_KEY };

  private static final Value[] attrKeys = { ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY };
  private static final Value[] idTagKeys = { ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY, ID_KEY };
  private static final Value[] customStyleTagKeys = { ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY,
      Type.STRING.valueOf("customStyle") };
  private static final Set<String> layouts = SystemRuleMetadata.getLayoutRuleNames();

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    AppianBindings topParentBindings = context.getAppianTopParent().getBindings();
    super.check(value, 5);
    Value itemOrList = value[0];
    // Unwrapped so that the sub-model lookups work on the runtime value.
    Value parseModel = value[1].getRuntimeValue();

    Value path = value[2];
    Value currPath = value[3];
    Value updatePathAction = value[4];
    // A null item is returned as null.
    if (itemOrList != null) {
      if (itemOrList.getType().isListType()) {
        itemOrList = evalList(itemOrList, context, topParentBindings, parseModel, path, currPath, updatePathAction);
      }
      else {
        itemOrList = evalItem(itemOrList, context, topParentBindings, parseModel, path, currPath, updatePathAction);
      }
    }
    return itemOrList;
  }

  /**
   * Handles a component (ie not a list) and updates the attributes
   * 
   * Returns the model with attributes on it
   */
  private Value evalItem(Value component, AppianScriptContext context, AppianBindings topParentBindings,
      Value parseModel, Value path, Value currPath, Value updatePathAction) {
    // Non-UI values pass through untouched.
    if (!component.getType().isUI()) {
      return component;
    }
    // Every UI component needs a current path, because it becomes the component's design id.
    if (currPath == null || currPath.isNull()) {
      throw new IllegalArgumentException(
          "expd_designInfo requires a current path for all components, but instead we got null");
    }
    // Tag the action with the highlight action style
    updatePathAction = Update.update(updatePathAction, customStyleTagKeys, SELECTION_ACTION_TAG, context);
    Value idTag = Data.select(component, idTagKeys, Type.NULL.getNull(), context.getSession());
    boolean hasIDTag = idTag.getValue() != null;
    // Only create design info if there's not already an id
    if (!hasIDTag) {
      Value subModel = GetParseModelAtPath.getSubModel(parseModel, currPath);

      // Don't show label or body on functions
      if (isFunction(subModel)) {
        return component;
      }

      Value attributes = Data.select(component, attrKeys, Type.NULL.getNull(), context.getSession());
      Value<String> name = Data
          .select(subModel, new Value[] { Type.STRING.valueOf("name") }, Type.NULL.getNull(), context.getSession())
          .getRuntimeValue();

      // Rendered with braces and quoted strings, e.g. a path of 1 and "contents" becomes
      // {1,"contents"}.
      Value currPathString = Type.STRING.valueOf(pathToString(currPath));
      // Add / replace the id value
      if (!hasIDTag) {
        attributes = Update.update(attributes, idKey, currPathString, context);
      }

      String mode = isLayout(name) ? MODE_LAYOUT : MODE_COMPONENT;
      attributes = Update.update(attributes, componentTypeKey, Type.STRING.valueOf(mode), context);

      // Use the friendly name of the rule as the label, if there is one
      if (useFriendlyName(name)) {
        String friendlyName = GetFriendlyNameAppianInternal.getFriendlyName(name.getValue(), context.getLocale());
        attributes = Update.update(attributes, labelKey, Type.STRING.valueOf(friendlyName), context);
      }
      else {
        attributes = Update.update(attributes, labelKey, Type.STRING.valueOf(""), context);
      }
      component = updateActions(component, updatePathAction, currPathString, context);
      String previousPath = getPreviousPath(topParentBindings);
      // Highlight the component if it lies on the selected path
      if ((previousPath == null || ((String) currPathString.getValue()).startsWith(previousPath))
          && isSubPath(path, currPath)) {
        topParentBindings.put(SELECTED_COMPONENTS, component);
        topParentBindings.put(SELECTED_PATH, currPathString);
        attributes = Update.update(attributes, selectedPathKey, currPathString, context);
        attributes = Update.update(attributes, isHighlightedKey, TRUE, context);
      }
      // The edited attributes only reach the component through this write; everything above
      // changed the local attributes value.
      component = Update.update(component, attrKeys, attributes, context);
    }
    return component;
  }

  /**
   * Loops through a list and wraps all the UI components in the list. Returns the list unchanged if it
   * is not a list of records or variants, or if its first record is not a UI component.
   */
  private Value evalList(Value components, AppianScriptContext context, AppianBindings topParentBindings,
      Value parseModel, Value path, Value currPath, Value updatePathAction) {
    // Empty arrays and arrays that are neither records nor variants are returned unchanged.
    Object[] componentsArr = (Object[]) components.getValue();
    if (!isRecordOrVariantList(componentsArr)) {
      return components;
    }
    Value subModel = GetParseModelAtPath.getSubModel(parseModel, currPath);

    // Lists produced by a function call are left untagged.
    if (isFunction(subModel)) {
      return components;
    }

    updatePathAction = Update.update(updatePathAction, customStyleTagKeys, SELECTION_ACTION_TAG, context);
    Value currPathString = Type.STRING.valueOf(pathToString(currPath));
    String previousPath = getPreviousPath(topParentBindings);
    String friendlyName = getListName(subModel, context);
    boolean isHighlighted = (previousPath == null || ((String) currPathString.getValue()).startsWith(previousPath))
        && isSubPath(path, currPath);

    Value[] valueArr = new Value[componentsArr.length];

    boolean selectionStored = false;
    for (int i = 0; i < componentsArr.length; i++) {
      Value component;
      Object componentObj = componentsArr[i];
      if (componentObj instanceof Record) {
        Record record = (Record) componentObj;
        // Only the first record is tested for being UI; if it is not, the whole list is returned
        // untouched, and later records are wrapped without a check.
        if (i != 0 || record.getType().isUI()) {
          component = record.getType().valueOf(record);
        }
        else {
          return components;
        }
      }
      else {
        // Non-UI variants are kept as their runtime value, without tags.
        if (!((Variant) componentObj).getRuntimeValue().getType().isUI()) {
          valueArr[i] = ((Variant) componentObj).getRuntimeValue();
          continue;
        }
        component = ((Variant) componentObj).getRuntimeValue();
      }

      // Append this list's path and label to the space separated attribute lists
      Value attributes = Data.select(component, attrKeys, Type.NULL.getNull(), context.getSession());

      attributes = updateAttributeList(attributes, listIdKey, currPathString, context);

      attributes = updateAttributeList(attributes, listLabelKey, Type.STRING.valueOf(friendlyName), context);

      component = updateActions(component, updatePathAction, currPathString, context);
      // If this is a selected component add the ids and selected path
      if (isHighlighted) {
        // The selection bindings hold the whole list, not the single item, and are set once.
        if (!selectionStored) {
          topParentBindings.put(SELECTED_COMPONENTS, components);
          topParentBindings.put(SELECTED_PATH, currPathString);
          selectionStored = true;
        }

        attributes = Update.update(attributes, selectedPathKey, currPathString, context);
        attributes = Update.update(attributes, isHighlightedListKey, TRUE, context);
      }

      valueArr[i] = Update.update(component, attrKeys, attributes, context);
    }

    // Condensed so that the result is a typed list rather than always a list of variants.
    return Value.condenseList(valueArr, context);
  }

  private Value updateActions(Value component, Value updatePathAction, Value currPathString, AppianScriptContext context) {
    // Select the attributes from the update path action and add the id to it
    Value actionAttrs = Data.select(updatePathAction, attrKeys, Type.NULL.getNull(), context.getSession());
    actionAttrs = Update.update(actionAttrs, idKey, currPathString, context);
    updatePathAction = Update.update(updatePathAction, attrKeys, actionAttrs, context);

    // Append the action to the component's actions
    Value actions = Data.select(component, actionsKey, Type.NULL.getNull(), context.getSession());
    // Unwrapped before the null check so that a wrapped null counts as having no actions.
    if (actions != null) {
      actions = actions.getRuntimeValue();
    }
    if (actions != null && !actions.isNull()) {
      // Only a list of variants gets the new action appended; any other non-null actions value is
      // written back unchanged.
      if (actions.getType().getTypeId().equals(Type.LIST_OF_VARIANT.getTypeId())) {
        Variant[] actionsArr = (Variant[]) actions.getValue();
        // One slot longer, with the path action last, e.g. two existing actions become three.
        Variant[] newActions = new Variant[actionsArr.length + 1];
        for (int foo = 0; foo < actionsArr.length; foo++) {
          newActions[foo] = actionsArr[foo];
        }
        newActions[newActions.length - 1] = new Variant(updatePathAction);
        actions = Type.LIST_OF_VARIANT.valueOf(newActions);
      }
    }
    else {
      actions = Type.LIST_OF_VARIANT.valueOf(new Variant[] { new Variant(updatePathAction) });
    }
    component = Update.update(component, actionsKey, actions, context);
    return component;
  }

  /**
   * Gets the friendly name for the list, from its name, its element name, or the generic list label
   */
  private String getListName(Value subModel, AppianScriptContext context) {
    // Tries the sub-model's name, then its element name, then the generic list label.
    Value<String> name;
    String friendlyName;
    name = Data
        .select(subModel, new Value[] { Type.STRING.valueOf("name") }, Type.NULL.getNull(), context.getSession())
        .getRuntimeValue();
    if (useFriendlyName(name)) {
      friendlyName = GetFriendlyNameAppianInternal.getFriendlyNameForLiveView(name.getValue(), context.getLocale());
    }
    else {
      name = Data
          .select(subModel, new Value[] { Type.STRING.valueOf("elementName") }, Type.NULL.getNull(),
              context.getSession())
          .getRuntimeValue();
      if (useFriendlyName(name)) {
        friendlyName = GetFriendlyNameAppianInternal.getFriendlyNameForLiveView(name.getValue(), context.getLocale());
      }
      else {
        friendlyName = GetFriendlyNameAppianInternal.getFriendlyNameForLiveView(FRIENDLY_NAME_LIST_KEY,
            context.getLocale());
      }
    }
    return friendlyName;
  }

  /**
   * Gets the correct text for the old path so we can calculate whether it is highlighted
   */
  private String getPreviousPath(AppianBindings topParentBindings) {
    String previousPath = null;
    // if there's not currently any components selected, don't bother
    Value previousSelectedComponents = topParentBindings.get(SELECTED_COMPONENTS);
    if (previousSelectedComponents != null && !previousSelectedComponents.isNull()) {
      Value oldVal = topParentBindings.get(SELECTED_PATH);
      if (oldVal != null && !oldVal.isNull()) {
        previousPath = (String) oldVal.getValue();
        // get rid of the }
        previousPath = previousPath.substring(0, previousPath.length() - 1);
      }
    }
    return previousPath;
  }

  /**
   * Return true if the testPath is a sub path of the fullPath.
   */
  private boolean isSubPath(Value fullPath, Value testPath) {
    // A null path on either side is never a sub path.
    if (fullPath.isNull() || testPath.isNull()) {
      return false;
    }
    fullPath = fullPath.getRuntimeValue();
    testPath = testPath.getRuntimeValue();
    Object[] fullList = (Object[]) fullPath.getValue();
    Object[] testList = (Object[]) testPath.getValue();
    // If testPath is ever longer than full path, it can't be a sub path
    if (testList.length > fullList.length) {
      return false;
    }
    // Each element of testPath must equal the element at the same index of fullPath, e.g. {1,2} is
    // a sub path of {1,2,3} but {1,3} is not.
    for (int foo = testList.length - 1; foo >= 0; foo--) {
      Object fullVal = fullList[foo];
      Object testVal = testList[foo];
      // Value elements are unwrapped so that a wrapped value and a raw one holding the same
      // content compare equal.
      if (fullVal instanceof Value) {
        fullVal = ((Value) fullVal).getRuntimeValue().getValue();
      }
      if (testVal instanceof Value) {
        testVal = ((Value) testVal).getRuntimeValue().getValue();
      }
      if (!fullVal.equals(testVal)) {
        return false;
      }
    }
    return true;
  }

  private boolean isRecordOrVariantList(Object[] componentsArr) {
    // an empty array should just return
    if (componentsArr.length == 0) {
      return false;
    }

    // returns true if they are records or if they are variants
    return componentsArr instanceof Record[] || componentsArr instanceof Variant[];
  }

  private String pathToString(Value path) {
    Object[] elems = (Object[]) path.getValue();
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    if (elems != null) {
      for (int foo = 0; foo < elems.length; foo++) {
        // Wrap string elements in quotes
        if (elems[foo] instanceof String || (elems[foo] instanceof Value
            && ((Value) elems[foo]).getType().getTypeId() == AppianTypeLong.STRING)) {
          sb.append("\"" + elems[foo] + "\"");
        }
        else {
          sb.append(elems[foo]);
        }
        if (foo < elems.length - 1) {
          sb.append(",");
        }
      }
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Appends the value to the space separated list stored at the key. For the label list, spaces in the
   * value are converted into | so that each element can be split back out.
   */
  private Value updateAttributeList(Value attributes, Value key[], Value<String> value, AppianScriptContext context) {
    Value list = Data.select(attributes, key, Type.STRING.getNull(), context.getSession());
    // Keep spaces inside labels from being read as list separators
    String valueString = key == listLabelKey ? value.getValue().replace(SPACE, FRIENDLY_NAME_DELIMITER)
        : value.getValue();
    // The first entry has no leading space, e.g. "{1}" and then "{1} {2}".
    if (list.isNull()) {
      list = Type.STRING.valueOf(valueString);
    }
    else {
      list = Type.STRING.valueOf(list.getValue() + SPACE + valueString);
    }
    return Update.update(attributes, key, list, context);
  }

  private boolean isLayout(Value name) {
    return !Value.isNull(name)
        && layouts.contains(name.getValue().toString().toLowerCase().trim().replace(SPACE, ""));
  }

  /**
   * Only non-empty string names yield a friendly name.
   */
  private boolean useFriendlyName(Value<String> name) {
    return !Value.isNull(name)
        && name.getType().getTypeId() == AppianTypeLong.STRING
        && (!name.getValue().isEmpty());
  }

  private boolean isFunction(Value parseModel) {
    // The runtime value of the parse model must be FieldAddressable.
    return CdtToParseModelConverter.isFunction((FieldAddressable) parseModel.getRuntimeValue().getValue());
  }

}
