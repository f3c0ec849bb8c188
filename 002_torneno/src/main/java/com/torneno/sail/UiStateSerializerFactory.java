package com.torneno.sail;

public interface UiStateSerializerFactory {

  /**
   * The state an interface is evaluated from.
   */
  StatelessUiState getUiState();
}
