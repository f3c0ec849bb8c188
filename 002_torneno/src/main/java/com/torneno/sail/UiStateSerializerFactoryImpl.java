/*
 * Every call gives the one shared stateless interface state.
 */
package com.torneno.sail;

public class UiStateSerializerFactoryImpl implements UiStateSerializerFactory {

  @Override
  public StatelessUiState getUiState() {
    return StatelessUiState.getInstance();
  }
}
