/*
 * Wraps a servlet request so that named parameters can be masked and later restored. Every
 * parameter read checks the hidden set first, so a hidden name reads as null and is left out of
 * the map and the name list.
 */
package com.torneno.ap2;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request of the portal whose parameters can be hidden for a while: a hidden parameter reads as
 * absent until it is unhidden.
 */
public class PortalRequest extends HttpServletRequestWrapper {
  /**
   * It is a concurrent set, so hiding, unhiding and reading may run on different threads.
   */
  private final Set<String> hidden = ConcurrentHashMap.newKeySet();

  public PortalRequest(HttpServletRequest request) {
    super(request);
  }

  public void hideParameter(String name) {
    hidden.add(name);
  }

  public void unhideParameter(String name) {
    hidden.remove(name);
  }

  @Override
  public String getParameter(String name) {
    return hidden.contains(name) ? null : super.getParameter(name);
  }

  @Override
  public String[] getParameterValues(String name) {
    return hidden.contains(name) ? null : super.getParameterValues(name);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    // The hidden names are removed from this copy, not from the wrapped request's own map, which
    // stays unchanged.
    Map<String, String[]> parameters = new LinkedHashMap<String, String[]>(super.getParameterMap());
    parameters.keySet().removeAll(hidden);
    return Collections.unmodifiableMap(parameters);
  }

  @Override
  public Enumeration<String> getParameterNames() {
    // It is built from the filtered map, so hidden names are left out here too.
    return Collections.enumeration(getParameterMap().keySet());
  }
}
