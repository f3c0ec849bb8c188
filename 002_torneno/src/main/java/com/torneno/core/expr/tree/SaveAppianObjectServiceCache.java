/*
 * Same save function as Save, evaluated by the inherited eval0, but it reports false for clearing
 * the object cache and gives its own function id.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;

/**
 * The save function without clearing the object cache.
 */
public class SaveAppianObjectServiceCache extends Save 
      implements InformsClearObjectCache
{
  public static final String FN_NAME = "saveaoscache";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  
  public SaveAppianObjectServiceCache()
  {
  }
  
  public SaveAppianObjectServiceCache(TokenText source, Id id, Args args)
  {
    super(source, id, args);
  }
  
  @Override
  public boolean getClearObjectCache() {
    // Save.eval0 passes this flag into the SaveTree it builds.
    return false;
  }
  
  @Override
  public Id getFunctionId()
  {
    // Parameter count errors from the inherited eval0 name this id.
    return FN_ID;
  }
  
}
