/*
 * Map converter whose empty form and enclosing text are both built from the name of the map
 * function id, so a map is written as a call to that function.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.fn.info.Map;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.Type;

public class MapConverter extends AbstractAppianMapConverter<Void> {

  @Override
  protected String emptyOf(int simplifyMask, Type type, PortableRecordTypeFacade recordTypeFacade) {
    // An empty map becomes the function name followed by "()".
    return Map.FN_ID.getName() + "()";
  }

  @Override
  protected AbstractAppianMapConverter.EnclosingExpression enclosingExpression(Type type, PortableRecordTypeFacade recordTypeFacade) {
    // Supplies the function name plus "(" as the opening text and ")" as the closing text.
    return new AbstractAppianMapConverter.EnclosingExpression(Map.FN_ID.getName() + "(", ")");
  }
}
