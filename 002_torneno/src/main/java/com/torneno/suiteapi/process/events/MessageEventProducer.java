package com.torneno.suiteapi.process.events;

import com.torneno.suiteapi.messaging.Mapping;

/**
 * An event that sends a message, whose properties are given by mappings.
 */
public class MessageEventProducer extends EventProducer {

  private static final long serialVersionUID = 1L;

  private Mapping[] propertyMappings;

  public Mapping[] getPropertyMappings() { return propertyMappings; }
  public void setPropertyMappings(Mapping[] propertyMappings) { this.propertyMappings = propertyMappings; }
}
