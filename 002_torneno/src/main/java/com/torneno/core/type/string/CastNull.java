/*
 * Produces the text for a null value: the mask of the NULL datatype when one is set, otherwise an
 * empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastNull extends
    Cast
{
  /**
   * Holds the NULL datatype mask as read in the constructor, or empty text when that lookup finds
   * no mask or throws.
   */
  private String nulltext = "";

  public CastNull() {
	  String mask = null;
	  try {
		  mask = com.torneno.core.expr.portable.Type.NULL.getDatatype().getMask();
	      if (mask != null && mask.length() > 0)
	    	  nulltext = mask;
	  }
	    catch (InvalidTypeException e) {
	    }
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, com.torneno.core.expr.portable.common.Session session)
  {
	  // When the target is Type.NULL, the constructor's value is used; for any other target, the
	  // NULL datatype mask is read again on each call instead of being taken from the field.
	  String nulltext = this.nulltext;
	  if (!Type.NULL.equals(to)) {
		  String mask = null;
		  try {
			  mask = com.torneno.core.expr.portable.Type.NULL.getDatatype().getMask();
		      if (mask != null && mask.length() > 0)
		    	  nulltext = mask;
		  }
		    catch (InvalidTypeException e) {
		    }
	  }
    return (T)nulltext;
  }
}
