package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.PortableDatatype;

/**
 * Checks if a type id can be considered 'system' based on its datatype flags.
 */
public class IsSystemTypeAppianInternal extends UniformBooleanFromInteger {
  public final static String FN_NAME = "issystemtype_appian_internal";

  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Integer op(Integer typeId) {
    return isSystemType(typeId);
  }

  public static Integer isSystemType(Integer typeId) {
    // A null type id counts as not system.
    if (typeId == null)
      return Constants.BOOLEAN_FALSE;

    Type type = Type.getType(typeId);
    PortableDatatype dt = type.getDatatype();
    // flag 8 marks a system datatype
    return (dt.getFlags() & 8) == 8 ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;

  }

}
