package com.torneno.suiteapi.process.events;

/**
 * An event a node raises.
 */
public class EventProducer extends Event {

  private static final long serialVersionUID = 1L;
}
