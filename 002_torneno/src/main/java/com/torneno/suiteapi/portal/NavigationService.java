package com.torneno.suiteapi.portal;

/**
 * The tabs of the portal's navigation.
 */
public interface NavigationService {
  NavigationButton[] getAllNavigationButtons();

  /**
   * Replaces every tab with the given ones, in their order.
   */
  void updateNavigationButtons(NavigationButton[] buttons);
}
