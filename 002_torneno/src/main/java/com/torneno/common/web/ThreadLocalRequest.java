/*
 * Keeps one HttpServletRequest per thread: set stores it for the calling thread, get returns it
 * (null if never set or removed), and remove clears it.
 */
package com.torneno.common.web;

import javax.servlet.http.HttpServletRequest;

public final class ThreadLocalRequest {
  private static final ThreadLocal<HttpServletRequest> instance = new ThreadLocal<>();

  private ThreadLocalRequest() {
    // prevent clients from constructing this
  }

  public static final HttpServletRequest get() {
    return instance.get();
  }

  public static final void set(HttpServletRequest request) {
    instance.set(request);
  }

  public static final void remove() {
    instance.remove();
  }
}
