/*
 * Renders a dictionary value as expression text of the form {key: value, ...}. Each value is
 * converted recursively through ConvertToAppianExpression with the same mappings and whitelist.
 * Subclasses hook around each entry through preProcess and postProcess. A null dictionary becomes
 * a cast of "null", and an empty one becomes a cast of "{}". A null or empty key makes the whole
 * conversion return null.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.WhitelistAwareExpressionWriter;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class AbstractDictionaryConverter extends WhitelistAwareExpressionWriter {
  
  @Override
  public String convert(final Value expressionValue,
      final int simplifyMask,
      final Map<Type, String> typeToWrapperRuleMap,
      final Map<Type, ExpressionWriter> customConverters,
      final Set<QName> whiteListedQName,
      final AppianScriptContext context) {
  
    final Object value = expressionValue.getValue();
    
    if (value == null) {
      return displayCastExpression(Type.DICTIONARY, "null", simplifyMask, null);
    }
    
    // The cast assumes any non-null value of this converter's input is a Dictionary.
    final Dictionary dictionary = (Dictionary) value;
    final Object[] keys = dictionary.getKeys();
    final int length = keys.length;
    
    if (length == 0) {
      return displayCastExpression(Type.DICTIONARY, "{}", simplifyMask, null);
    }
    
    final StringBuilder stringBuilder = new StringBuilder("{");

    for (int i = 0; i < length; i++) {
      
      // Keys may be non-String objects and are turned into text with String.valueOf.
      final String key = keys[i] != null ? String.valueOf(keys[i]) : null;
      if (key == null || key.length() == 0) {
        // Returning here discards any entries already written, so callers get null, never partial
        // text.
        return null;
      }
      final Value dictionaryValue = dictionary.getValueAtIndex(i);
      
      if (i > 0) {
        stringBuilder.append(", ");
      }
      
      // Keys that Id.isSimple rejects are wrapped in single quotes; simple keys are written bare.
      if (!Id.isSimple(key)) {
        stringBuilder.append("'").append(key).append("'");
      } else {
        stringBuilder.append(key);
      }
      
      // The hooks bracket only the value's conversion: preProcess runs after the key is written
      // and postProcess after the value. Any state a subclass sets for a key is therefore in force
      // while that key's nested value is converted.
      preProcess(key, context);
      
      stringBuilder.append(": ");
      stringBuilder.append(ConvertToAppianExpression.ofWithTypeToWrapperRuleMapping(dictionaryValue,
          simplifyMask,
          typeToWrapperRuleMap,
          customConverters,
          whiteListedQName,
          context));
      
      postProcess(key, context);
      
    }
    
    stringBuilder.append('}');
    
    return stringBuilder.toString();
  }

  protected abstract void preProcess(final String key, final AppianScriptContext context);

  protected abstract void postProcess(final String key, final AppianScriptContext context);
}
