package com.torneno.core.type.enums;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.config.plugin.SystemDatatypeProvider;
import com.google.common.collect.Lists;

import javax.xml.namespace.QName;

public class GetEnumValuesAppianInternal extends Function {
  public static final String FN_NAME = "getenumvalues_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1);

    // A null type id is rejected with an exception instead of yielding an empty list.
    if (value[0] == null) {
      throw new IllegalArgumentException("Type Id parameter may not be null.");
    }

    // Add some casting here to get a java long/integer out of the input value
    Integer runtimeTypeId = Type.INTEGER.castStorage(value[0], context);

    // This will get us a generic CDT type from the runtime type ID
    Type type = Type.getType(runtimeTypeId.longValue());

    // Return value of enum CDT using this helper.
    String[] enumStringValues = getEnumValues(type.getQName());

    return Type.LIST_OF_STRING.valueOf(enumStringValues);
  }

  private String[] getEnumValues(QName typeQName) {
    Class<? extends Enum<?>> typeClass = SystemDatatypeProvider.getEnumCdt(typeQName);
    // A type with no enum mapping and a mapped class that is not an enum both fail with the same
    // error.
    if (typeClass == null || !typeClass.isEnum()) {
      throw new IllegalArgumentException("Expected an enum type but was: " + typeQName);
    }

    // Just a fancy way of converting the enum value back to a String but it does leverage the
    // .toString() on the enum object. Tremendously cleaner code, though!
    Enum<?>[] enumValues = typeClass.getEnumConstants();
    // Strings come from each constant's toString(), not name(), in declaration order. An enum with
    // no constants gives an empty list.
    return (String[]) Lists.newArrayList(enumValues).stream().map(e -> e.toString()).toArray(String[]::new);

  }
}
