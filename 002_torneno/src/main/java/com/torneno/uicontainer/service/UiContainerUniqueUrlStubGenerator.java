/*
 * Holds the stored-interface service passed to its constructor, which reads user interfaces by
 * uuid.
 */
package com.torneno.uicontainer.service;

public class UiContainerUniqueUrlStubGenerator {
  private final UiContainerService uiContainerService;

  public UiContainerUniqueUrlStubGenerator(UiContainerService uiContainerService) {
    this.uiContainerService = uiContainerService;
  }
}
