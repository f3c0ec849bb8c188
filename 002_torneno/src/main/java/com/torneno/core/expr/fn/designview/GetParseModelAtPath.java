/*
 * Walks a parse-model value down a path and returns the node it reaches, converted to a
 * parse-model CDT value. eval unwraps both arguments to runtime values and passes them to the
 * Value-path overload, which pulls an Object[] out of the path and hands it to the array overload
 * that does the walk. Integer path items are 1-based positions in a children list, and String
 * items are keys in a children dictionary. Any step that cannot be followed returns the original
 * model unchanged instead of failing.
 */
package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.data.parsemodel.ParseModelToValueCdtConverter;

import com.torneno.core.expr.exceptions.ScriptException;

public class GetParseModelAtPath extends Function {

  public static final String FN_NAME = "getParseModelAtPath_appian_internal";
  
  @Override
  public boolean hideFromTrace() {
    return true;
  }  
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The argument count is checked against 2 before either argument is indexed.
    super.check(value, 2);
    
    final Value model = value[0].getRuntimeValue();
    final Value path = value[1].getRuntimeValue();
    
    return getSubModel(model, path);    
  }
  
  public static Value <? extends FieldAddressable> getSubModel(
      final Value model, final Value path) {
    
    // A null path, or a path holding null, means no navigation, so the model itself is the result.
    if (path == null || path.isNull()) {
      return model;
    }
    
    final Object objValue = path.getValue();
    
    // Only an Object[] path can be walked; a scalar or other value yields the model unchanged.
    if (objValue == null || !(objValue instanceof Object[])) {
      return model;
    }
    
    return getSubModel(model, (Object[]) objValue);
  }
  
  public static Value <? extends FieldAddressable> getSubModel(
      final Value model, final Object[] path) {
    
    if (Value.isNull(model) || path == null) {
      return model;
    }
    
    Object modelObject = model.getValue();
    
    // Only FieldAddressable values expose a "children" field to descend through, so other values
    // come back as given.
    if (!(modelObject instanceof FieldAddressable)) {
      return model;
    }
    FieldAddressable parseModel = (FieldAddressable)modelObject;
    
    for (Object pathItem : path) {
      
      // Path items may arrive wrapped in Value, and unwrapping exposes the raw Integer or String
      // that the checks below test.
      if (pathItem instanceof Value) {
        pathItem = ((Value)pathItem).getRuntimeValue().getValue();
      }
     
      Value childrenVal = parseModel.getValue("children");
      // When the current node has no "children" field, the original model stands in, so the type
      // checks below look at the model's own value.
      childrenVal = (childrenVal != null) ? childrenVal.getRuntimeValue() : model;
      final Object objChildrenValue = childrenVal.getValue();
      final Type childrenValType = childrenVal.getType();
      
      // Index handling runs only for an array of children with an Integer item. Otherwise a String
      // key into a dictionary of children is the one other way forward.
      if (!(objChildrenValue instanceof Object[]) || !(pathItem instanceof Integer)) { 
        if (Type.DICTIONARY.equals(childrenValType) && pathItem instanceof String) {
          final Dictionary children = (Dictionary) objChildrenValue; 

          Value child = (Value) children.get(pathItem);
          if (child == null) {
            return model;
          }
          child = child.getRuntimeValue();
          parseModel = (FieldAddressable) child.getValue();
          continue;
        }
        
        // Can't continue since this is not a list
        return model;
        
      } 
      
      // Example: item 1 selects childrenList[0], while item 0 becomes -1 and is rejected below.
      int idx = (Integer) pathItem;
      
      //Path starts at 1, but array is actually accessed by 0
      idx--;
        
      final Object[] childrenList = (Object[]) objChildrenValue; 

      if (idx < 0 || idx > childrenList.length - 1) {
        return model;
      }
      Object child = childrenList[idx];

      // Children may be stored as Value wrappers or directly as FieldAddressable. If a child is
      // neither, parseModel stays on the previous node.
      if (child instanceof Value) {
        child = ((Value) child).getRuntimeValue();
        parseModel = (FieldAddressable) ((Value) child).getValue();
      } else if (child instanceof FieldAddressable) {
        parseModel = (FieldAddressable) child;
      }
      
    }

    // The node reached after the whole path, not the original model, is what gets converted.
    return ParseModelToValueCdtConverter.toParseModelCDTValue(parseModel);
  }
}
