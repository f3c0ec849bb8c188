/*
 * Tags UI component values with design metadata, so that each rendered component or list of
 * components carries the expression path it came from, a label and its highlight state. eval sends
 * a single value to evalItem and a list to evalList. Both look up the parse-model node at the
 * current path and leave function nodes alone. They write their keys under
 * @attributes/@anyAttribute and append a copy of the path-update action to each component's
 * actions. Highlight state lives in the top parent's bindings under design.taggedComponent and
 * design.selectedPath, so each call reads what earlier calls stored and may overwrite it.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.op.Update;
import com.torneno.exprdesigner.DictionaryToParseModelDeserializer;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Sets;

import java.util.Set;

import com.torneno.core.expr.exceptions.ScriptException;

public class WrapDesignInfoAppianInternal extends Function
{
  public final static String FRIENDLY_NAME_DELIMITER = "|";
  public final static String SPACE = " ";
  private final static Value<String> FRIENDLY_NAME_LIST_KEY = Type.STRING.valueOf("list");
  private final static Value<String> SELECTION_ACTION_TAG = Type.STRING.valueOf("id_designHighlightAction");
  private final static Value<String> ANY_ATTRIBUTE_KEY = Type.STRING.valueOf("@anyAttribute");
  private final static Value<String> ATTRIBUTES_KEY = Type.STRING.valueOf("@attributes");
  private final static Value<String> TRUE = Type.STRING.valueOf("true");
  private final static Id SELECTED_COMPONENTS = new Id("design", "taggedComponent");
  private final static Id SELECTED_PATH = new Id("design", "selectedPath");
  private final static String MODE_COMPONENT = "component";
  private final static String MODE_LAYOUT = "layout";
  private final static Value<String> ID_KEY = Type.STRING.valueOf("_iddesign_id");
  private final static Value<String> LABEL_KEY = Type.STRING.valueOf("_iddesign_label");
  private final static Value<String> SELECTED_PATH_KEY = Type.STRING.valueOf("_iddesign_selectedPath");
  private final static Value<String> IS_HIGHLIGHTED_KEY = Type.STRING.valueOf("_iddesign_isHighlighted");
  private final static Value<String> COMPONENT_TYPE_KEY = Type.STRING.valueOf("_iddesign_componentType");
  private final static Value<String> LIST_ID_KEY = Type.STRING.valueOf("_iddesign_listIds");
  private final static Value<String> LIST_LABEL_KEY = Type.STRING.valueOf("_iddesign_listLabels");
  private final static Value<String> IS_HIGHLIGHTED_LIST_KEY = Type.STRING.valueOf("_iddesign_isHighlightedList");
  /**
   * Single-element key paths for Data.select and Update.update; updateAttributeList tests
   * listLabelKey by reference, so these arrays must stay as shared static instances.
   */
  private final static Value[] idKey = { ID_KEY };
  private final static Value[] labelKey = { LABEL_KEY };
  private final static Value[] selectedPathKey = { SELECTED_PATH_KEY };
  private final static Value[] isHighlightedKey = { IS_HIGHLIGHTED_KEY };
  private final static Value[] componentTypeKey = { COMPONENT_TYPE_KEY };
  private final static Value[] actionsKey = { Type.STRING.valueOf("actions") };
  private final static Value[] listIdKey = { LIST_ID_KEY };
  private final static Value[] listLabelKey = { LIST_LABEL_KEY };
  private final static Value[] isHighlightedListKey = { IS_HIGHLIGHTED_LIST_KEY };
  /**
   * Nested key paths: attrKeys reaches the attribute map, and idTagKeys and customStyleTagKeys
   * reach one entry inside it.
   */
  private final static Value[] attrKeys = { ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY };
  private final static Value[] idTagKeys = { ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY, ID_KEY };
  private final static Value[] customStyleTagKeys = { ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY, Type.STRING.valueOf("customStyle") };
  /**
   * Compared after isLayout lowercases, trims and removes spaces, so a name of "Section Layout"
   * matches "sectionlayout".
   */
  private final static Set<String> layouts = Sets.newHashSet("buttonlayout", "buttonarraylayout", "columnlayout",
      "dashboardlayout", "dashboardlayoutcolumns", "formlayout", "formlayoutcolumns", "sectionlayout", "sectionlayoutcolumns");

  @Override
  public boolean hideFromTrace()
  {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, final AppianScriptContext context) throws ScriptException
  {
    AppianBindings topParentBindings = context.getAppianTopParent().getBindings();
    // Expects five arguments in order: the item or list, the parse model, the selected path, the
    // current path and the path-update action.
    super.check(args, 5);
    Value itemOrList = args[0];
    Value parseModel = args[1].getRuntimeValue();
    Value path = args[2];
    Value currPath = args[3];
    Value updatePathAction = args[4];

    // A null first argument is returned as null without any tagging.
    if (itemOrList != null)
    {
      if (itemOrList.getType().isListType())
      {
        itemOrList = evalList(itemOrList, context, topParentBindings, parseModel, path, currPath, updatePathAction);
      }
      else
      {
        itemOrList = evalItem(itemOrList, context, topParentBindings, parseModel, path, currPath, updatePathAction);
      }
    }

    return itemOrList;
  }

  private Value evalItem(Value component, AppianScriptContext context, AppianBindings topParentBindings, Value parseModel, Value path, Value currPath,
      Value updatePathAction)
  {
    // Values that are not UI components pass through untouched.
    if (!component.getType().isUI())
    {
      return component;
    }

    if (currPath == null || currPath.isNull())
    {
      throw new IllegalArgumentException("expd_designInfo requires a current path for all components, but instead we got null");
    }

    // The action's customStyle is set to the highlight tag before it is copied into any component.
    updatePathAction = Update.update(updatePathAction, customStyleTagKeys, SELECTION_ACTION_TAG, context);

    // A component that already has an id tag under @anyAttribute is returned unchanged, so it is
    // not tagged twice.
    Value idTag = Data.select(component, idTagKeys, Type.NULL.getNull(), context.getSession());
    boolean hasIDTag = idTag.getValue() != null;

    if (!hasIDTag)
    {
      Value subModel = GetParseModelAtPath.getSubModel(parseModel, currPath);

      if (isFunction(subModel))// function nodes are returned unchanged
      {
        return component;
      }
      else
      {
        Value attributes = Data.select(component, attrKeys, Type.NULL.getNull(), context.getSession());
        // The node's name picks both the mode and the label; a non-string or empty name gives an
        // empty label.
        Value name = Data.select(subModel, new Value[] { Type.STRING.valueOf("name") }, Type.NULL.getNull(), context.getSession()).getRuntimeValue();
        Value currPathString = Type.STRING.valueOf(pathToString(currPath));
        if (!hasIDTag)
        {
          attributes = Update.update(attributes, idKey, currPathString, context);
        }
        String mode = isLayout(name) ? MODE_LAYOUT : MODE_COMPONENT;

        attributes = Update.update(attributes, componentTypeKey, Type.STRING.valueOf(mode), context);

        if (useFriendlyName(name))
        {
          Value friendlyName = GetFriendlyNameAppianInternal.getFriendlyName(name, context.getLocale());
          attributes = Update.update(attributes, labelKey, friendlyName, context);
        }
        else
        {
          attributes = Update.update(attributes, labelKey, Type.STRING.valueOf(""), context);
        }

        component = updateActions(component, updatePathAction, currPathString, context);
        
        // A node is highlighted only if its path string extends the stored one and it lies on the
        // selected path. For example, with "{1,2}" stored, previousPath is "{1,2", so "{1,2,3}"
        // takes over the highlight while "{1}" does not. The deepest matching node therefore ends
        // up stored.
        String previousPath = getPreviousPath(topParentBindings);
        // check all conditions to see if this node should be highlighted
        if ((previousPath == null || ((String) currPathString.getValue()).startsWith(previousPath)) && // make sure there is not already a lower level highlighted node
            isSubPath(path, currPath)) //make sure the selected node is a subnode of this node
        {
          // A single component is stored here, whereas evalList stores the whole list.
          topParentBindings.put(SELECTED_COMPONENTS, component);
          topParentBindings.put(SELECTED_PATH, currPathString);
          attributes = Update.update(attributes, selectedPathKey, currPathString, context);
          attributes = Update.update(attributes, isHighlightedKey, TRUE, context);
        }

        // The edited attribute map is written back only after all the attribute updates above,
        // because each Update.update returns a new value.
        component = Update.update(component, attrKeys, attributes, context);
      }
    }

    return component;
  }

  private Value evalList(Value components, AppianScriptContext context, AppianBindings topParentBindings, Value parseModel, Value path, Value currPath,
      Value updatePathAction)
  {
    // Assumes the list value is backed by an Object array; the check that follows only accepts
    // Record or Variant arrays.
    final Object[] componentsArr = (Object[]) components.getValue();
    // Empty lists and lists of other element types are returned as they are.
    if (!isRecordOrVariantList(componentsArr))
    {
      return components;
    }
    Value subModel = GetParseModelAtPath.getSubModel(parseModel, currPath);
    if (isFunction(subModel)) // function nodes are returned unchanged
    {
      return components;
    }

    updatePathAction = Update.update(updatePathAction, customStyleTagKeys, SELECTION_ACTION_TAG, context);
    
    Value currPathString = Type.STRING.valueOf(pathToString(currPath));
    String previousPath = getPreviousPath(topParentBindings);
    
    Value friendlyName = getListName(subModel, context);
    // The highlight decision is made once for the whole list, so either every UI element gets the
    // list highlight keys or none does.
    boolean isHighlighted = (previousPath == null || ((String) currPathString.getValue()).startsWith(previousPath))
        && isSubPath(path, currPath);
    final Value[] valueArr = new Value[componentsArr.length];
    boolean selectionStored = false;
    for (int i = 0; i < componentsArr.length; i++)
    {
      Value component;
      Object componentObj = componentsArr[i];
      if (componentObj instanceof Record)
      {
        Record record = (Record) componentObj;
        // Only the first record is tested: if it is not a UI type, the whole list is returned
        // untagged.
        if (i == 0 && !record.getType().isUI())
        {
          return components;
        }
        component = record.getType().valueOf(record);
      }
      else
      {
        Variant variant = (Variant) componentObj;
        // Non-UI variants are unwrapped and kept in place without tagging.
        if (!variant.getRuntimeValue().getType().isUI())
        {
          valueArr[i] = variant.getRuntimeValue();
          continue;
        }
        component = variant.getRuntimeValue();
      }
      Value attributes = Data.select(component, attrKeys, Type.NULL.getNull(), context.getSession());
      
      // Ids and labels accumulate as space-separated tokens, so an element inside nested lists
      // collects one entry per enclosing list.
      attributes = updateAttributeList(attributes, listIdKey, currPathString, context);
      attributes = updateAttributeList(attributes, listLabelKey, friendlyName, context);

      component = updateActions(component, updatePathAction, currPathString, context);
      
      if (isHighlighted)
      {
        // The list, rather than the element, is stored once per call, even though every element
        // gets the highlight keys.
        if (!selectionStored)
        {
          topParentBindings.put(SELECTED_COMPONENTS, components);
          topParentBindings.put(SELECTED_PATH, currPathString);
          selectionStored = true;
        }
        attributes = Update.update(attributes, selectedPathKey, currPathString, context);
        attributes = Update.update(attributes, isHighlightedListKey, TRUE, context);
      }

      valueArr[i] = Update.update(component, attrKeys, attributes, context);

    }

    // The rebuilt values are combined back into one list value.
    return Value.condenseList(valueArr, context);
  }
  
  /**
   * Sets the action's id attribute to the current path string and appends that action to the
   * component's actions.
   */
  private Value updateActions(Value component, Value updatePathAction, Value currPathString, 
      AppianScriptContext context)
  {
    // set the id attribute of the path action
    Value actionAttrs = Data.select(updatePathAction, attrKeys, Type.NULL.getNull(), context.getSession());
    actionAttrs = Update.update(actionAttrs, idKey, currPathString, context);
    updatePathAction = Update.update(updatePathAction, attrKeys, actionAttrs, context);

    Value actions = Data.select(component, actionsKey, Type.NULL.getNull(), context.getSession());
    // The selected actions may be wrapped, so they are unwrapped before the null and type checks.
    if(actions != null)
    {
      actions = actions.getRuntimeValue();
    }
    
    if (actions == null || actions.isNull())
    {
      // A component with no actions gets a one-element list holding only the path action.
      actions = Type.LIST_OF_VARIANT.valueOf(new Variant[] { new Variant(updatePathAction) });
    }
    else if(actions.getType().getTypeId().equals(Type.LIST_OF_VARIANT.getTypeId()))
    {
      Variant[] actionsArr = (Variant[]) actions.getValue();
      // An existing list of two actions becomes three, with the path action last.
      Variant[] newActions = new Variant[actionsArr.length + 1];
      for (int foo = 0; (foo < actionsArr.length); foo++)
      {
        newActions[foo] = actionsArr[foo];
      }
      newActions[newActions.length - 1] = new Variant(updatePathAction);
      actions = Type.LIST_OF_VARIANT.valueOf(newActions);
    } // actions that are not a list of variant are left unchanged
    component = Update.update(component, actionsKey, actions, context);

    return component;
  }

  /**
   * Looks for a label first in "name", then in "elementName", and falls back to the localized
   * label for the "list" key.
   */
  private Value getListName(Value subModel, AppianScriptContext context)
  {
    Value name = Data.select(subModel, new Value[] { Type.STRING.valueOf("name") }, Type.NULL.getNull(), context.getSession()).getRuntimeValue();
    Value friendlyName;
    if (useFriendlyName(name))
    {
      friendlyName = GetFriendlyNameAppianInternal.getFriendlyNameForLiveView(name, context.getLocale());
    }
    else
    {
      name = Data.select(subModel, new Value[] { Type.STRING.valueOf("elementName") }, Type.NULL.getNull(), context.getSession()).getRuntimeValue();
      if (useFriendlyName(name))
      {
        friendlyName = GetFriendlyNameAppianInternal.getFriendlyNameForLiveView(name, context.getLocale());
      }
      else
      {
        friendlyName = GetFriendlyNameAppianInternal.getFriendlyNameForLiveView(FRIENDLY_NAME_LIST_KEY, context.getLocale());
      }
    }
    return friendlyName;
  }

  /**
   * Returns the stored path string without its last character, which is the closing brace. This
   * lets a prefix test match deeper paths, for example "{1,2}" becomes "{1,2".
   */
  private String getPreviousPath(AppianBindings topParentBindings)
  {
    Value previousSelectedComponents = (Value) topParentBindings.get(SELECTED_COMPONENTS);
    String previousPath = null;
    if (previousSelectedComponents != null && !previousSelectedComponents.isNull())
    {
      Value oldVal = (Value) topParentBindings.get(SELECTED_PATH);
      if (oldVal != null && !oldVal.isNull())
      {
        previousPath = (String) oldVal.getValue();
        // pathToString always produces at least "{}", so the string is never empty here.
        previousPath = previousPath.substring(0, previousPath.length() - 1);
      }
    }
    return previousPath;
  }

  /**
   * Returns true when testPath is a prefix of fullPath. For example, {1,2} is a prefix of {1,2,3}
   * and so gives true, while {1,4} gives false. An empty testPath also gives true, and a null on
   * either side gives false.
   */
  private boolean isSubPath(Value fullPath, Value testPath)
  {
    if(fullPath.isNull() || testPath.isNull())
    {
      return false;
    }
    fullPath = fullPath.getRuntimeValue();
    testPath = testPath.getRuntimeValue();
    Object[] fullList = (Object[]) fullPath.getValue();
    Object[] testList = (Object[]) testPath.getValue();
    if (testList.length > fullList.length)
    {
      return false; // test path can't be longer than full path
    }
    for (int foo = testList.length - 1; foo >= 0; foo--)
    {
      Object fullVal = fullList[foo];
      Object testVal = testList[foo];
      
      // Elements may be wrapped values; they are unwrapped so that equals compares the raw
      // contents.
      if (fullVal instanceof Value) {
        fullVal = ((Value)fullVal).getRuntimeValue().getValue();
      }
      if (testVal instanceof Value) {
        testVal = ((Value)testVal).getRuntimeValue().getValue();
      }
      
      if (!fullVal.equals(testVal))
      {
        return false;
      }

    }
    return true;
  }

  private boolean isRecordOrVariantList(Object[] componentsArr)
  {
    // The instanceof test is on the array's runtime type, so a mixed Object[] is rejected even if
    // every element is a Record.
    return componentsArr.length == 0 ? false : (componentsArr instanceof Record[] || componentsArr instanceof Variant[]);
  }

  /**
   * Builds a brace-enclosed, comma-separated form with strings quoted. For example, [1, "items",
   * 2] becomes {1,"items",2}, and a null array becomes {}.
   */
  private String pathToString(Value path)
  {
    Object[] elems = (Object[]) path.getValue();
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    // With a null element array only the braces are written.
    if (elems != null)
    {
      for (int foo = 0; foo < elems.length; foo++)
      {
        // add quotes if string
        if (elems[foo] instanceof String || (elems[foo] instanceof Value && ((Value) elems[foo]).getType().getTypeId() == AppianTypeLong.STRING))
        {
          sb.append("\"" + elems[foo] + "\"");
        }
        else
        {
          sb.append(elems[foo]);
        }
        if (foo < elems.length - 1)
        {
          sb.append(",");
        }
      }
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Appends a value to a space-separated string attribute, or starts it when the attribute is
   * missing. For example, "{1}" followed by "{1,2}" gives "{1} {1,2}".
   */
  private Value updateAttributeList(Value attributes, Value[] key, Value<String> value, AppianScriptContext context)
  {
    Value list = Data.select(attributes, key, Type.STRING.getNull(), context.getSession());

    // Spaces inside labels become "|" so that each label stays a single token, for example "Grid
    // Layout" becomes "Grid|Layout".
    String valueString = key == listLabelKey ? value.getValue().replace(SPACE, FRIENDLY_NAME_DELIMITER) : value.getValue();

    if (list.isNull())
    {
      list = Type.STRING.valueOf(valueString);
    }
    else
    {
      list = Type.STRING.valueOf(list.getValue() + SPACE + valueString);
    }
    return Update.update(attributes, key, list, context);

  }
  
  private boolean isLayout(Value name) 
  {
    // A null or missing name is never treated as a layout.
    return name != null && !name.isNull() && layouts.contains(name.getValue().toString().toLowerCase().trim().replace(SPACE, ""));
  }

  private boolean useFriendlyName(Value name)
  {
    // Only a non-empty string-typed name counts as usable.
    return name != null && name.getType().getTypeId() == AppianTypeLong.STRING && !(name.getValue().toString().isEmpty());
  }

  private boolean isFunction(Value parseModel)
  {
    // Assumes the parse-model node at this path holds a Dictionary.
    return DictionaryToParseModelDeserializer.isFunction((Dictionary) parseModel.getRuntimeValue().getValue());
  }
}
