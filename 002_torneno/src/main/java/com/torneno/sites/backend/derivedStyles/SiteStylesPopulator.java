package com.torneno.sites.backend.derivedStyles;

import org.springframework.core.Ordered;

/**
 * One step of deriving styles. Spring hands the populators to the generator sorted by their order.
 */
public abstract class SiteStylesPopulator implements Ordered {
  private int order;

  public void setOrder(int order) {
    this.order = order;
  }

  @Override
  public int getOrder() {
    return order;
  }
}
