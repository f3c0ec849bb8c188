package com.torneno.core.expr.server.fn.viewmodel;

import java.util.Locale;

/**
 * The view model configPanelViewModel containing all of the properties and styling necessary for rendering 
 *  a "clear" icon
 */
public class ClearSecondaryActionViewModel extends StandardSecondaryActionViewModel {
  
  /**
   * Always built with the CLEAR key. The style string is that same key's toString, so renaming the
   * enum constant changes the style.
   */
  public ClearSecondaryActionViewModel(Object[] path, boolean enabled, Locale locale) {
    super(path, enabled, locale, SecondaryActionViewModelCollection.SecondaryActionKey.CLEAR);
  }
  
  @Override
  protected String getActionStyle(){
    return SecondaryActionViewModelCollection.SecondaryActionKey.CLEAR.toString();
  }
}
