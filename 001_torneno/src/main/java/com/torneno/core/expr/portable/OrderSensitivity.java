package com.torneno.core.expr.portable;

/**
 * Whether a comparison of keys requires them in the same order.
 */
public enum OrderSensitivity {
  ORDER_SENSITIVE(true),
  ORDER_INSENSITIVE(false);

  private final boolean orderSensitive;

  OrderSensitivity(boolean orderSensitive) {
    this.orderSensitive = orderSensitive;
  }

  public boolean isOrderSensitive() {
    return orderSensitive;
  }
}
