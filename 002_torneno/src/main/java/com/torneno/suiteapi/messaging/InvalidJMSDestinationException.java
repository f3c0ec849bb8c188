package com.torneno.suiteapi.messaging;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * The name of a JMS destination names something that is not a destination.
 */
public class InvalidJMSDestinationException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidJMSDestinationException(String message) {
    super(message);
  }
}
