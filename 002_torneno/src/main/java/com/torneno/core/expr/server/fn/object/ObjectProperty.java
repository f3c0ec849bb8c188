/*
 * Validates keyword arguments that describe one object property and packs them into a list of
 * label-value records. The list starts with a ("property", true) marker. eval0 walks the keywords
 * in call order and checks each value according to its keyword. Each accepted value becomes one
 * more record, built by labelValue. The call must include a "property" keyword or it fails.
 * Metrics for the body are started on entry and stopped in the finally block.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.Constants;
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

import java.util.ArrayList;
import java.util.List;

public class ObjectProperty extends Function implements Constants {

  public ObjectProperty() {
    super();
  }

  private static final long serialVersionUID = 1L;

  public boolean supportsKeywords() {
    return true;
  }
  
  /**
   * Keywords and values are matched by index, so value[i] belongs to keywords[i]. Any bad keyword
   * or value throws at once, and no partial list is returned.
   */
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);
    
    check(value, 0);
    
    try {
      // Both types are looked up again on every call; the list type is only needed for the final
      // return value.
      Type labelValueType                    = Type.getType(LabelValueConstants.QNAME);
      Type listOfLabelValueType              = labelValueType.listOf();
  	  
      // A call with no arguments gets an empty keyword array and skips the loop. It then fails at
      // the propertyFound check, so a bare call can never succeed.
      if (keywords == null) {
        if (value.length != 0) throw new AppianObjectRuntimeException("keywords required");
        keywords = new String[0];
      }  
      int length = keywords.length;
  	  
      List<Record> selection = new ArrayList<Record>();
      
      // The first record is always the marker ("property", true). For example, property: "name",
      // value: 5 produces three records: ("property", true), ("property", "name"), ("value", 5).
      selection.add(labelValue(selection, labelValueType, "property", Type.BOOLEAN.valueOf(Integer.valueOf(1)))); 
  	  
      boolean propertyFound = false;
  	  
      for (int i = 0;i < length;i++) {
        String keyword = keywords[i];
      
        if ("property".equals(keyword)) {
          if (value[i].isNull()) {
            throw new AppianObjectRuntimeException("null property");
          }
          // The name is turned into text only for the lookup below. The record keeps the original
          // Value, not this string.
          String propertyName = value[i].toString(context);
          
          ObjectPropertyName.getPropertyNameByExpressionName(propertyName);
          
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));
          // Each "property" keyword adds its own record, and repeats are not merged. The flag only
          // records that at least one was seen.
          propertyFound = true;          
        } else if ("value".equals(keyword)) {
          // "value" is the only keyword stored with no check, so a null value is accepted here.
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));
        } else if ("from".equals(keyword)) {
          if (value[i].isNull()) {
            throw new AppianObjectRuntimeException("null property");
          }
          // "from" and "to" must be non-null, but their type is not checked.
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));          
        } else if ("to".equals(keyword)) {
          if (value[i].isNull()) {
            throw new AppianObjectRuntimeException("null property");
          }
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));                    
        } else if ("glob".equals(keyword)) {
          if (value[i].isNull()) {
            throw new AppianObjectRuntimeException("null property");
          }          
          // This check applies to glob, regex, substring, startsWith and endsWith alike. The raw
          // stored object must be a Java String, so a number such as 5 is rejected even though it
          // could be shown as text.
          Object propertyValue  = value[i].getValue();
          if (!(propertyValue instanceof String)) {
            throw new AppianObjectRuntimeException("invalid property");
          }
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));
        } else if ("regex".equals(keyword)) {
          if (value[i].isNull()) {
            throw new AppianObjectRuntimeException("null selection");
          }          
          Object propertyValue  = value[i].getValue();
          if (!(propertyValue instanceof String)) {
            throw new AppianObjectRuntimeException("invalid property");
          }
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));
        } else if ("substring".equals(keyword)) {
          if (value[i].isNull()) {
            throw new AppianObjectRuntimeException("null property");
          }
          Object propertyValue  = value[i].getValue();
          if (!(propertyValue instanceof String)) {
            throw new AppianObjectRuntimeException("invalid property");
          }
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));          
        } else if ("startsWith".equals(keyword)) {
          if (value[i].isNull()) {
            throw new AppianObjectRuntimeException("null property");
          }
          Object propertyValue  = value[i].getValue();
          if (!(propertyValue instanceof String)) {
            throw new AppianObjectRuntimeException("invalid property");
          }
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));          
        } else if ("endsWith".equals(keyword)) {
          if (value[i].isNull()) {
            throw new AppianObjectRuntimeException("null selection");
          }
          Object propertyValue  = value[i].getValue();
          if (!(propertyValue instanceof String)) {
            throw new AppianObjectRuntimeException("invalid property");
          }
          selection.add(labelValue(selection, labelValueType, keyword, value[i]));          
        } else {
          // Keyword names are compared exactly, including case, so "startswith" is rejected.
          throw new AppianObjectRuntimeException("invalid keyword: " + keyword);
        }
      }
  	  
      // This also covers the case with no arguments at all, described above.
      if (!propertyFound) throw new AppianObjectRuntimeException("invalid property, property not found");
  	  
      // The records keep the order in which they were added: the marker first, then the arguments
      // in call order.
      return listOfLabelValueType.valueOf(selection.toArray(new Record[selection.size()]));
  	  
    }
    finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
    
  }

  /**
   * Each record holds the label and then a one-element Variant array wrapping the value, so values
   * of any type fit the same record shape.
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
   * Positional calls always fail. Every argument has to be passed by keyword so that eval0 handles
   * it.
   */
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, name);
  }
  
}
