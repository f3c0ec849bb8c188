/*
 * Supplies the dictionary-specific parts that AbstractAppianMapConverter needs: the text for an
 * empty dictionary and the braces that enclose its entries.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.Type;

public class DictionaryConverter extends AbstractAppianMapConverter<Void> {

  @Override
  protected String emptyOf(int simplifyMask, Type type, PortableRecordTypeFacade recordTypeFacade) {
    // An empty dictionary is written as {} cast to Dictionary; a null forced type is passed, so
    // only simplifyMask affects the cast.
    return displayCastExpression(Type.DICTIONARY, "{}", simplifyMask, null);
  }

  @Override
  protected EnclosingExpression enclosingExpression(Type type, PortableRecordTypeFacade recordTypeFacade) {
    return new EnclosingExpression("{", "}");
  }

}
