/*
 * A save function registered under its own name that behaves like save but never asks for the
 * object cache to be cleared when its reaction triggers.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.InformsClearObjectCache;

public class SaveAppianObjectServiceCache extends Save implements InformsClearObjectCache
{
  public final static String FN_NAME = "saveaoscache";
  public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public SaveAppianObjectServiceCache()
  {
    super();
  }

  public SaveAppianObjectServiceCache(TokenText source, Id id, Args args)
  {
    super(source, id, args);
  }

  @Override
  public boolean getClearObjectCache()
  {
    // Because this returns a constant false, eval0 builds SaveTrees with clearCache false, and
    // defer0 copies false into the plain Save it creates.
    return false;
  }

  @Override
  public Id getFunctionId()
  {
    return FN_ID;
  }
}
