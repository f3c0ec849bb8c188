/*
 * Servlet filter that wraps each HTTP request, but only when the server info mentions weblogic, so
 * that every session obtained through getSession(boolean) is wrapped too. On setAttribute, the
 * session wrapper writes the hash code of a complex attribute's classloader into a companion
 * session attribute and keeps the loader itself in a shared cache with size and time limits. On
 * getAttribute it looks that loader up and reads the attribute with it as the thread context
 * classloader, falling back to a plain read. init must run before doFilter, because it sets the
 * enabled flag; it also records the time since startup as a metric.
 */
package com.torneno.common.web;

import com.torneno.common.ContextClassLoaderSwitcher;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.apache.log4j.Logger;

public class WeblogicSessionAttributeClassLoaderRequestFilter implements Filter {
  private final static Logger LOG = Logger.getLogger(WeblogicSessionAttributeClassLoaderRequestFilter.class);
  /**
   * Stays false until init finds "weblogic" in the server info; while it is false, doFilter passes
   * requests through unwrapped.
   */
  private boolean isEnabled = false;

  /**
   * Both limits are read once, when the class loads, from the suite configuration, and all filter
   * instances share them.
   */
  private static final int CACHE_SIZE = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getWeblogicSessionAttributeFilterClassloaderCacheSize();
  private static final int CACHE_EXPIRE_SECS = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getWeblogicSessionAttributeFilterClassloaderCacheExpireSec();

  /**
   * Keyed by classloader hashCode. An entry can be evicted for size or can expire
   * CACHE_EXPIRE_SECS after being written; after that, getAttributeClassLoader returns null and
   * getAttribute reads without switching loaders. Two loaders with equal hash codes share one key,
   * and the first one stored stays.
   */
  private final static Cache<Integer, ClassLoader> CLASSLOADER_CACHE = CacheBuilder.newBuilder()
                   .maximumSize(CACHE_SIZE)
                   .expireAfterWrite(CACHE_EXPIRE_SECS, TimeUnit.SECONDS)
                   .build();

  /*
   * Session wrapper that remembers the classloader of session attributes of complex types.  The hash code of the
   * classloader is stored in the session under the attribute name "classloader_"+attributeName, and the classloader
   * itself is kept in CLASSLOADER_CACHE.  When http session attributes are retrieved the following flow is used to
   * retrieve them:
   *
   *    a) Retrieve stored classloader for the session attribute
   *    b) Attempt to set thread context classloader to the stored classloader, if the attribute is found to have one
   *    c) Attempt to retrieve the attribute using the standard HttpSession.getAttribute() method
   *    d) Restore thread context classloader
   *    e) If a or c failed then attempt to retrieve attribute using standard HttpSession.getAttribute() method
   */
  public static class HttpSessionWrapper implements HttpSession {

    private final HttpSession delegate;
    /**
     * Prefix of the companion attribute that holds the loader hash; for example, attribute "cart"
     * gets "classloader_cart".
     */
    private static final String CLASSLOADER_ATT_PREFIX = "classloader_";


    public HttpSessionWrapper(HttpSession delegate) {
      this.delegate = delegate;
    }

    /**
     * Returns null for null, String and Number values and for classes with no loader (bootstrap
     * classes). Any other loader is cached only if its hash is not yet present, so a cached loader
     * is never replaced.
     */
    private ClassLoader saveAttributeClassLoader(Object attribute) {
      ClassLoader attClassloader = null;

      //Exclude simple types
      if (attribute == null || attribute instanceof String || attribute instanceof Number) {
        return attClassloader;
      }

      attClassloader = attribute.getClass().getClassLoader();

      if (attClassloader != null) {

        int hash = attClassloader.hashCode();

        if (CLASSLOADER_CACHE.getIfPresent(hash) == null) {
          CLASSLOADER_CACHE.put(hash, attClassloader);
        }
      }
      return attClassloader;
    }

    private ClassLoader getAttributeClassLoader(String name) {
        ClassLoader cl = null;

        // setAttribute stores the companion value as an Integer; a missing companion or a cache
        // miss yields null.
        Integer hash = (Integer) delegate.getAttribute(CLASSLOADER_ATT_PREFIX + name);
        if ( hash != null ) {
          cl = CLASSLOADER_CACHE.getIfPresent( hash );
        }
        return cl;
    }

    /**
     * Also puts the value's loader back into the cache if it expired or was evicted, so later
     * reads can switch loaders again.
     */
    private Object getAttributeInternal(String name){
      Object attribute = delegate.getAttribute(name);
      saveAttributeClassLoader(attribute);
      return attribute;
    }

    @Override
    public Object getAttribute(final String name) {
      ClassLoader cl = getAttributeClassLoader(name);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Stored attribute classloader is " + cl + " for HttpSession.getAttribute(" + name + ")");
      }

      // Any failure under the stored loader is logged and swallowed, and the attribute is then
      // read again below under the current loader.
      if (cl != null) {
        try {
         return ContextClassLoaderSwitcher.runInContext(cl, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
              return getAttributeInternal(name);
            }
          });
        } catch (Exception e) {
          LOG.error("Unable to get attribute using classloader " + cl + " for HttpSession.getAttribute(" + name + ")", e);
        }
      }

      return getAttributeInternal(name);
    }

    @Override
    public void setAttribute(String name, Object attribute) {
      // The value is stored first, so a failure while recording the loader below only logs and
      // does not lose the attribute.
      delegate.setAttribute(name, attribute);

      try {
        ClassLoader attributeClassLoader = saveAttributeClassLoader(attribute);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Attribute classloader is " + attributeClassLoader + " for HttpSession.setAttribute(" + name + "," + attribute + ")");
        }

        // For simple or bootstrap-loaded values no companion is written, and any companion already
        // stored under this name is left as it was.
        if (attributeClassLoader != null) {
          delegate.setAttribute(CLASSLOADER_ATT_PREFIX + name, attributeClassLoader.hashCode());
        }
      } catch (Exception e) {
        LOG.error("Unable to save classloader information for HttpSession.setAttribute(" + name + "," + attribute + ")", e);
      }
    }



    /**
     * Names come straight from the delegate, so they include the classloader_ companion entries.
     */
    @Override
    public Enumeration<String> getAttributeNames() {
      return delegate.getAttributeNames();
    }

    @Override
    public long getCreationTime() {
      return delegate.getCreationTime();
    }

    @Override
    public String getId() {
      return delegate.getId();
    }

    @Override
    public long getLastAccessedTime() {
      return delegate.getLastAccessedTime();
    }

    @Override
    public int getMaxInactiveInterval() {
      return delegate.getMaxInactiveInterval();
    }

    @Override
    public ServletContext getServletContext() {
      return delegate.getServletContext();
    }

    @Override
    public HttpSessionContext getSessionContext() {
      return delegate.getSessionContext();
    }

    /**
     * getValue, putValue and removeValue go straight to the delegate, so they neither switch
     * classloaders nor read or write the companion attribute.
     */
    @Override
    public Object getValue(String name) {
      return delegate.getValue(name);
    }

    @Override
    public String[] getValueNames() {
      return delegate.getValueNames();
    }

    @Override
    public void invalidate() {
      delegate.invalidate();
    }

    @Override
    public boolean isNew() {
       return delegate.isNew();
    }

    @Override
    public void putValue(String name, Object value) {
      delegate.putValue(name, value);
    }

    @Override
    public void removeAttribute(String name) {
      // The companion hash is removed too; the cached loader stays until it is evicted or expires.
      delegate.removeAttribute(name);
      delegate.removeAttribute(CLASSLOADER_ATT_PREFIX + name);
    }

    @Override
    public void removeValue(String name) {
      delegate.removeValue(name);

    }

    @Override
    public void setMaxInactiveInterval(int interval) {
      delegate.setMaxInactiveInterval(interval);
    }
  }

  /**
   * Only getSession(boolean) is overridden; the no-argument getSession is inherited from
   * HttpServletRequestWrapper.
   */
  public static class SessionAttributeClassLoaderRequestWrapper extends HttpServletRequestWrapper {

    public SessionAttributeClassLoaderRequestWrapper(HttpServletRequest request) {
      super(request);
    }

    @Override
    public HttpSession getSession(boolean create) {
      // Each call makes a new wrapper over the same underlying session; it yields null when create
      // is false and no session exists.
      HttpSession existingSession = ((HttpServletRequest)getRequest()).getSession(create);
      return existingSession != null ? new HttpSessionWrapper(existingSession) : null;
    }
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    ServletRequest filteredRequest = req;

    // Non-HTTP requests, and every request when the filter is disabled, go down the chain
    // unchanged.
    if (isEnabled && filteredRequest instanceof HttpServletRequest) {
      filteredRequest = new SessionAttributeClassLoaderRequestWrapper((HttpServletRequest)filteredRequest);
    }

    chain.doFilter(filteredRequest, res);
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    String serverInfo = config.getServletContext().getServerInfo();
    // Matching ignores case, so a server info containing "WebLogic Server" turns the wrapping on.
    isEnabled = serverInfo != null && serverInfo.toLowerCase().contains("weblogic");
    LOG.info("WeblogicSessionAttributeClassLoaderRequestFilter enabled = " + isEnabled + " server info = " + serverInfo);

    //Record time since jvm start until this filter is initialized
    try {
      // Milliseconds from the JVM start time reported by the runtime MXBean to this filter's init.
      Long timeSinceStartup = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime();
      // Any exception from reading or recording the metric is swallowed, so init still completes.
      ProductMetricsAggregatedDataCollector.recordData("startup.totalTimeMs", timeSinceStartup);
    } catch (Exception e) {
      /*do nothing */
    }
  }

}
