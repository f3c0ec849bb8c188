/*
 * For React clients, rebuilds a DateTimeField by evaluating the system rule datetimefield on the
 * record's own fields, with validations reduced to their message text and saveInto optionally
 * replaced. For other clients, and through the two-argument validate, the record passes through
 * unchanged. If the rule throws a ScriptException, the error is logged and the original record is
 * returned.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * For the React client, converts a DateTimeField into a DateTimePickerField
 * by evaluating the datetimefield rule with the given eval path.
 */
public class DateTimeFieldValidator extends Validator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("DateTimeField");
  private static final Logger LOG = LoggerFactory.getLogger(DateTimeFieldValidator.class);

  @Override
  public Record validate(Record input, AppianScriptContext context) {
    return input;
  }
  
  @Override
  public Record validate(Record record, final AppianScriptContext context, final EvalPath evalPath, Object saveInto) {
    if (!Validators.isReactClient(context)) {
      return record;
    }
    // Each slot keeps its position. A null entry, or one without a message, leaves a null string,
    // so [{message: "Required"}, null] becomes ["Required", null]. When validations itself is
    // null, the array stays null.
    Record[] validations = (Record[]) record.getValue("validations").getValue(); // only message from validations is being used  
    String[] textValidations = null;
    if (validations != null) {
      textValidations = new String[validations.length];
      for (int i = 0; i < validations.length; i++) {
        if (validations[i] != null) {
          Value message = validations[i].getValue("message");
          if (message != null && message.getValue() != null) {
            textValidations[i] = message.getValue().toString();
          }
        }
      }  
    } 
    Value[] fields = record.getFields();
    // A fresh Object array, so the positional replacements below do not write into the array
    // returned by getFields.
    Object[] objects =  Arrays.copyOf(fields, fields.length, Object[].class);
    // Arguments are passed by position alongside record.keys(), so the replaced slots must line up
    // with these key indices.
    int validationsIndex = record.getKeyIndexCaseSensitive("validations");
    int saveIntoIndex = record.getKeyIndexCaseSensitive("saveInto");
    objects[validationsIndex] = Type.LIST_OF_STRING.valueOf(textValidations);
    // A null saveInto keeps the record's own saveInto value.
    if (saveInto != null) {
      objects[saveIntoIndex] = saveInto;
    }
    try {
      // Keys and objects are passed as parallel arrays, and the rule's result is expected to be a
      // Record.
      Value<?> convertedValue = context.getExpressionEnvironment().getRuleRepository().getRuleById(new Id(Domain.SYS, "datetimefield")).eval(evalPath, null, record.keys().getKeys(), objects, context);
      return (Record) convertedValue.getValue();
    } catch (ScriptException e) {
      LOG.error("Failed to convert type!DateTimeField to DateTimePickerField. Record: " + record, e);
      return record;
    } 
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
}
