/*
 * Resolves an integer type id to its datatype and reports, as an Integer boolean, whether the
 * datatype's flags contain one particular bit; a null id gives false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.PortableDatatype;

public class IsSystemTypeAppianInternal
  extends UniformBooleanFromInteger {

  public static final String FN_NAME = "issystemtype_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
	
  @Override
  public Integer op(Integer param) {
    return isSystemType(param);
  }
  
  public static Integer isSystemType(Integer param) {
    if (param == null) return BOOLEAN_FALSE;
    Type type = Type.getType(param);
    // The mask keeps only the bit of value 8 (1 << 3): flags 12, which is 8 + 4, give true, and
    // flags 7 give false.
    PortableDatatype dt = type.getDatatype();
    // system types carry flag bit 8
    return (dt.getFlags() & 8) == 8
        ? BOOLEAN_TRUE 
            : BOOLEAN_FALSE;
  }

}
