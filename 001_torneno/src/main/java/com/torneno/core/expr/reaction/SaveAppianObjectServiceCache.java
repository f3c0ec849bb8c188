/*
 * Provides the saveaoscache variant of save. It behaves like save in every way except that
 * getClearObjectCache returns false. The SaveTree built in Save.eval0 therefore gets clearing off,
 * and activation does not clear the object cache for it. The copy and cast methods return this
 * subclass, so the override survives tree rewrites.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

public class SaveAppianObjectServiceCache extends Save implements InformsClearObjectCache {
  public static final String FN_NAME = "saveaoscache";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      public SpecialFunction newInstance() {
        return new SaveAppianObjectServiceCache();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new SaveAppianObjectServiceCache(source, id, args);
      }
    };
  }

  /**
   * Implicitly calls Save(), which uses Save's name and id rather than this class's FN_NAME and
   * FN_ID.
   */
  public SaveAppianObjectServiceCache() {}

  public SaveAppianObjectServiceCache(TokenText source, Id id, Args args) {
    super(source, id, args);
  }

  protected SaveAppianObjectServiceCache(SaveAppianObjectServiceCache copy, Type castType) {
    // Save's copy constructor also copies the inherited field, but getClearObjectCache below
    // ignores it.
    super(copy, castType);
  }

  @Override
  public SaveAppianObjectServiceCache withChildren(Tree[] body) {
    return new SaveAppianObjectServiceCache(this, body);
  }

  @Override
  public SaveAppianObjectServiceCache withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new SaveAppianObjectServiceCache(this, castType);
  }

  private SaveAppianObjectServiceCache(SaveAppianObjectServiceCache copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public boolean getClearObjectCache() {
    // Save.eval0 and defer0 both read this getter instead of the field, so this override reaches
    // both the SaveTree and deferred copies.
    return false;
  }

  /**
   * Save.eval0 calls this, so argument-count errors name saveaoscache rather than save.
   */
  public Id getFunctionId() {
    return FN_ID;
  }
}
