/*
 * Remote EJB view of TimerSession, offering the same two methods.
 */
package com.torneno.core.timer;

import javax.ejb.Remote;

@Remote
public interface TimerSessionRemote extends TimerSession {

  void createTimer();

  boolean sendMessage(String identity, Object msg);

}
