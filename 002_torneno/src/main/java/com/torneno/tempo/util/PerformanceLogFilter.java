package com.torneno.tempo.util;

import com.torneno.rdbms.hb.RdbmsTimingService;
import com.torneno.util.KougarTimingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps, for each user, the most recent requests with the service and database calls made while
 * serving them.
 */
public class PerformanceLogFilter implements Filter {

  /**
   * How many requests are kept for each user; older ones are dropped first.
   */
  static final int REQUESTS_KEPT_PER_USER = 20;

  /**
   * The recent requests by user name, oldest first.
   */
  public static final Map<String, ArrayList<CallsForRequest>> recentRequestData = new ConcurrentHashMap<>();

  /**
   * One request: when it came, its uri, and the calls made while serving it.
   */
  public static class CallsForRequest {
    private final long time;
    private final String uri;
    private final List<KougarTimingService.KDataCall> kCalls = new ArrayList<>();
    private final List<RdbmsTimingService.RdbmsDataCall> rdbmsCalls = new ArrayList<>();

    public CallsForRequest(long time, String uri) {
      this.time = time;
      this.uri = uri;
    }

    public long getTime() {
      return time;
    }

    public String getUri() {
      return uri;
    }

    public List<KougarTimingService.KDataCall> getKCalls() {
      return kCalls;
    }

    public List<RdbmsTimingService.RdbmsDataCall> getRdbmsCalls() {
      return rdbmsCalls;
    }
  }

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    if (!(request instanceof HttpServletRequest) || ((HttpServletRequest) request).getRemoteUser() == null) {
      chain.doFilter(request, response);
      return;
    }
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    String remoteUser = httpRequest.getRemoteUser();
    CallsForRequest calls = new CallsForRequest(System.currentTimeMillis(), httpRequest.getRequestURI());
    try {
      chain.doFilter(request, response);
    } finally {
      ArrayList<CallsForRequest> requests =
          recentRequestData.computeIfAbsent(remoteUser, user -> new ArrayList<>());
      synchronized (requests) {
        requests.add(calls);
        if (requests.size() > REQUESTS_KEPT_PER_USER) {
          requests.remove(0);
        }
      }
    }
  }

  @Override
  public void destroy() {
  }
}
