/*
 * Builds a selection, which is a list of label-value records headed by a ("selection", true)
 * marker. eval0 walks the keyword arguments, unwraps variants and splits list values into their
 * elements. Each element goes to processKeyword, which checks it against its keyword and appends a
 * record. "versions" is stored as given. "id" values are handed to discoverIds instead, which
 * gathers them into one set per type. Once every keyword has been handled, each non-empty id set
 * becomes one more "id" record, so ids always come after all other records.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.core.type.cdt.LabelValueConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectSelect extends Function implements Constants {

  public ObjectSelect() {
    super();
  }

  private static final long serialVersionUID = 1L;

  /**
   * Resolved once per function instance and shared by eval0 and processKeyword. Calls that pass a
   * type as a parameter receive this same field.
   */
  private final Type labelValueType         = Type.getType(LabelValueConstants.QNAME);
  private final Type listOfLabelValueType   = labelValueType.listOf();
  
  public boolean supportsKeywords() {
    return true;
  }
  
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);
    
    check(value, 0);
    
    try {
      // Unlike the property builder, a call with no arguments succeeds and returns just the marker
      // record.
      if (keywords == null) {
        if (value.length != 0) throw new AppianObjectRuntimeException("keywords required");
        keywords = new String[0];
      }
      int length = keywords.length;
  	  
      List<Record> selection = new ArrayList<Record>();
      
      selection.add(labelValue(selection, labelValueType, "selection", Type.BOOLEAN.valueOf(Integer.valueOf(1)))); 


      // Maps each id type to a set of raw ids, which removes duplicates within a type. HashMap and
      // HashSet keep no order, so neither the order of "id" records nor the order of ids inside
      // one is fixed.
      Map<Type,Set> ids = new HashMap<Type,Set>();
  	  
      for (int i = 0;i < length;i++) {
        String keyword = keywords[i];
      
        Value orig = value[i];
        Value current = orig;
        
        if (current.isNull()) {
          throw new AppianObjectRuntimeException("null selection");
        }
        
        while(current.getValue() instanceof Variant) current = (Variant) current.getValue();  // unwrap all the variants around the value
      
        if ("id".equals(keyword)) {
          discoverIds(ids, current);
        } else if ("versions".equals(keyword)) {
          // "versions" stores orig, the value with its Variant wrapping intact, and it is not
          // checked.
          selection.add(labelValue(selection, labelValueType, keyword, orig));
        } else if (current.getType().isListType()) {
          Object listValue = current.getValue();
          Object[] array = (Object[]) listValue;
          int arrayLength = array.length;
          Type scalarType = current.getType().typeOf();
          for (int j = 0;j < arrayLength;j++) {
            processKeyword(keyword, scalarType.valueOf(array[j]), selection, context);
          }
        } else {
          processKeyword(keyword, current, selection, context);          
        }
      }
      
      // For example, ids 1, 2 and 1 of one integer-key type end up as the set {1, 2}, which
      // becomes a single "id" record holding a two-element list of that type.
      if (ids.size() > 0) {
        for (Map.Entry<Type, Set> mapEntry : ids.entrySet()) {
          Type scalarType = mapEntry.getKey();
          Set set = mapEntry.getValue();
  
          if (set.size() > 0) {
            Type listType = scalarType.listOf();
            Iterator iterator = set.iterator();
            if (iterator.hasNext()) {
              // The class of the first element decides the array type given to toArray. Type ids
              // are kept as strings, so they take the String branch.
              Object idObject = iterator.next();
              
              if (idObject instanceof String) {
                selection.add(labelValue(selection, labelValueType, "id", listType.valueOf(set.toArray(new String[set.size()]))));
              } else if (idObject instanceof Integer) {
                selection.add(labelValue(selection, labelValueType, "id", listType.valueOf(set.toArray(new Integer[set.size()]))));
              } else if (idObject instanceof Dictionary) {
                selection.add(labelValue(selection, labelValueType, "id", listType.valueOf(set.toArray(new Dictionary[set.size()]))));
              } else {
                throw new AppianObjectRuntimeException("invalid id");
              }
            }
          }
        }
      }
  	  
      return listOfLabelValueType.valueOf(selection.toArray(new Record[selection.size()]));
  	  
    }
    finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
    
  }

  /**
   * Elements of a split list arrive here one at a time, so the checks below apply to each element
   * separately.
   */
  private void processKeyword(String keyword, Value currentParam, List<Record> selection, AppianScriptContext context) {
    Value current = currentParam;
    
    while(current.getValue() instanceof Variant) current = (Variant) current.getValue();  // unwrap all the variants around the value
    
    // When eval0 splits a list, each label-value record arrives as a single record. The cast turns
    // it back into a one-element list, so both a lone record and a list are stored in list form.
    if ("on".equals(keyword) || "intersection".equals(keyword) || "union".equals(keyword) || "remove".equals(keyword)) {
      if (labelValueType.equals(current.getType())) {
        current = listOfLabelValueType.cast(current, context);
      }
      
      if (!listOfLabelValueType.equals(current.getType())) {
        throw new AppianObjectRuntimeException("invalid selection: " + current.getType());
      }
      
      selection.add(labelValue(selection, labelValueType, keyword, current));
    }
    else if ("property".equals(keyword)) {
      if (labelValueType.equals(current.getType())) {
        current = listOfLabelValueType.cast(current, context);
      }
      
      if (!listOfLabelValueType.equals(current.getType())) {
        throw new AppianObjectRuntimeException("invalid property");
      }
      selection.add(labelValue(selection, labelValueType, keyword, current));
    } else if ("uuid".equals(keyword)) {
      // A plain string is stored under the label "uuidstring". A dictionary must hold a string
      // "uuid" and a "type" that is either a Type or an integer, and the whole dictionary is then
      // stored under "uuid". Any other kind of value adds no record and raises no error.
      Object uuidValue = current.getValue();
      if (uuidValue instanceof String) {
        selection.add(labelValue(selection, labelValueType, "uuidstring", Type.STRING.valueOf((String) uuidValue)));
      } else if (uuidValue instanceof Dictionary) {
        Dictionary d = (Dictionary)uuidValue;
        Object uuidObject = d.get("uuid");
        
        while(uuidObject instanceof Variant) uuidObject = ((Variant) uuidObject).getValue();
        
        Object typeObject = d.get("type");
        
        while(typeObject instanceof Variant) typeObject = ((Variant) typeObject).getValue();

        boolean isValidUuid = uuidObject instanceof String;
        boolean isValidType = (typeObject instanceof Type || typeObject instanceof Integer);
        
        if (isValidUuid && isValidType) {
          selection.add(labelValue(selection, labelValueType, keyword, current));
        } else {
          throw new AppianObjectRuntimeException("invalid uuid");
        }
      }      
    } else if ("children".equals(keyword)) {
      if (!Type.BOOLEAN.equals(current.getType())) {
        throw new AppianObjectRuntimeException("invalid children");
      }
      
      selection.add(labelValue(selection, labelValueType, keyword, current));
    } else if ("contents".equals(keyword)) {
      // "contents" is stored without any check.
      selection.add(labelValue(selection, labelValueType, keyword, current));
    } else if ("depth".equals(keyword)) {
      if (!Type.INTEGER.equals(current.getType())) {
        throw new AppianObjectRuntimeException("invalid depth");
      }
      selection.add(labelValue(selection, labelValueType, keyword, current));
    } else if ("root".equals(keyword)) {
      if (!Type.BOOLEAN.equals(current.getType())) {
        throw new AppianObjectRuntimeException("invalid root");
      }
      selection.add(labelValue(selection, labelValueType, keyword, current));
    } else if ("allversions".equals(keyword)) {
      if (!Type.BOOLEAN.equals(current.getType())) {
        throw new AppianObjectRuntimeException("invalid allversions");
      }
      selection.add(labelValue(selection, labelValueType, keyword, current));
    } else if ("type".equals(keyword)) {
        if (Type.TYPE.equals(current.getType())) {
            selection.add(labelValue(selection, labelValueType, keyword, current));
        } else if (Type.INTEGER.equals(current.getType())) {
            Type type = Type.getType((Number)current.getValue());
            selection.add(labelValue(selection, labelValueType, keyword, Type.TYPE.valueOf(type)));
        } else {
          throw new AppianObjectRuntimeException("invalid type");
        }
    } else if ("search".equals(keyword)) {
      // Like the property builder, this checks the raw stored object: it must be a Java String.
      Object search = current.getValue();
      if (!(search instanceof String)) {
        throw new AppianObjectRuntimeException("invalid search");
      }
      selection.add(labelValue(selection, labelValueType, keyword, current));          
    } else {
      throw new AppianObjectRuntimeException("invalid keyword: " + keyword);
    }
  }

  /**
   * Each record holds the label and then a one-element Variant array wrapping the value.
   */
  private Record labelValue(List<Record> selection, Type labelValueType, String label, Value value) {
    return new Record(
        labelValueType, 
        new Object[] {
            label, 
            new Variant[] {new Variant(value)}
        }
    );
  }
  
  /**
   * Works recursively. Lists of variants or unions, and generic lists, are split, and each element
   * goes back through discoverIds, so nested lists are flattened into the per-type sets.
   */
  private void discoverIds(Map<Type,Set> ids, Value potentialId) {
    if (potentialId.isNull()) {
      throw new AppianObjectRuntimeException("invalid null id");      
    }
    
    @SuppressWarnings("unchecked")
    Set idsForType;
    
    while(potentialId.getValue() instanceof Variant) potentialId = (Variant) potentialId.getValue();  // unwrap all the variants around the value

    Type potentialType = potentialId.getType();
    
    Type foundation = potentialType.getFoundation();
    
    // Each element is cast to Variant before the recursive call, which unwraps it again.
    if (Type.LIST_OF_VARIANT.equals(foundation) || Type.LIST_OF_UNION.equals(foundation)) {
      for (Object potentialIdElement : (Object[])potentialId.getValue()) {
        discoverIds(ids, (Variant)potentialIdElement);
      }
      return;
    }
    
    // All dictionary ids share a single set under Type.DICTIONARY, whatever their shape.
    if (Type.DICTIONARY.equals(foundation)) {
      idsForType = ids.get(Type.DICTIONARY);
      
      if (idsForType == null) {
        idsForType = new HashSet<Object>();
        ids.put(Type.DICTIONARY, idsForType);
      }
      
      idsForType.add(potentialId.getValue());
    } else if (Type.INTEGER_KEY.equals(foundation) || Type.STRING_KEY.equals(foundation) || Type.USERNAME.equals(foundation)) {
      // Scalar keys are grouped under their exact type, so ids of different key types stay in
      // separate records.
      idsForType = ids.get(potentialType);
      
      if (idsForType == null) {
        idsForType = new HashSet<Object>();
        ids.put(potentialType, idsForType);
      }
      
      idsForType.add(potentialId.getValue());
    } else if (Type.LIST_OF_INTEGER_KEY.equals(foundation) || Type.LIST_OF_STRING_KEY.equals(foundation) || Type.LIST_OF_USERNAME.equals(foundation)) {
      // List keys are grouped under their element type, so a list and a single id of the same key
      // type share one set.
      Type scalarType = potentialType.typeOf();

      idsForType = ids.get(scalarType);

      if (idsForType == null) {
        idsForType = new HashSet<Object>();
        ids.put(scalarType, idsForType);
      }
     
      
      Object listObject = potentialId.getValue();
      // The list may be stored as an Object[] or as a primitive array such as int[]. Array.get
      // boxes each element of a primitive array so it can be added to the set.
      if (listObject instanceof Object[]) { 
        Object[] listOfValues = (Object[]) listObject;
        if (listOfValues != null) {
          int lengthOfValues = listOfValues.length;
          
          for (int i = 0;i < lengthOfValues;i++) {
            idsForType.add(listOfValues[i]);
          }
        }
        return;
      }
      
      // primitive arrays
      if (listObject.getClass().isArray()) {
        int lengthOfValues = Array.getLength(listObject);
        for (int i = 0;i < lengthOfValues;i++) {
          idsForType.add(Array.get(listObject, i));
        }
        return;
      }
      
      throw new AppianObjectRuntimeException("invalid id, unexpected data for valid foundation");
      
    } else if (Type.LIST.equals(foundation)) {
      Object listObject = potentialId.getValue();
      if (listObject instanceof Object[]) {
        Object[] listOfValues = (Object[]) listObject;
        if (listOfValues != null) {
          // Each element is wrapped in the list's element type and then checked by the recursive
          // call.
          Type typeOf = potentialType.typeOf();
          int lengthOfValues = listOfValues.length;
          
          for (int i = 0;i < lengthOfValues;i++) {
            discoverIds(ids, typeOf.valueOf(listOfValues[i]));
          }
        }
        return;
      }
      throw new AppianObjectRuntimeException("invalid id, unexpected data for valid foundation");
    }
    else if (Type.TYPE.equals(foundation)) {
      idsForType = ids.get(Type.DATATYPE);
      
      if (idsForType == null) {
        idsForType = new HashSet<Object>();
        ids.put(Type.DATATYPE, idsForType);
      }
      
      // A Type id is stored as its string form under Type.DATATYPE, which later sends it down the
      // String branch.
      idsForType.add(potentialId.getValue().toString());
    } else {
      throw new AppianObjectRuntimeException("invalid id: neither integer_key nor string_key");
    }
  }

  /**
   * Positional calls always fail. Every argument has to be passed by keyword so that eval0 handles
   * it.
   */
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, name);
  }
  
}
