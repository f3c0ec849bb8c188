/*
 * Local EJB view of TimerSession, redeclaring both of its methods.
 */
package com.torneno.core.timer;

import javax.ejb.Local;

@Local
public interface TimerSessionLocal extends TimerSession {

  void createTimer();

  boolean sendMessage(String identity, Object msg);

}
