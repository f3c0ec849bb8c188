/*
 * URL-rewrite rule base whose subclasses decide which URIs it handles, where they are forwarded,
 * the base URL, and an HTML5 path pattern. For a handled URI, a subclass's custom redirect is
 * tried first. Failing that, user agents containing "MSIE" get a browser redirect to a hash-bang
 * URL built from the pattern's groups, and all others get a server-side forward. Both actions run
 * checkSecurity when executed and answer 403 when it fails. Authorization wraps a no-op invocation
 * in an AuthorizationMethodInterceptor and turns an authorization denial into false.
 */
package com.torneno.common.urlrewrite;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.ActionNameResolver;
import com.torneno.security.authz.AppianAuthorizationProvider;
import com.torneno.security.authz.AuthorizationException;
import com.torneno.security.authz.AuthorizationMethodInterceptor;
import com.torneno.security.authz.AuthorizationProvider;
import com.torneno.security.authz.NoOpMethodInvocation;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.tuckey.web.filters.urlrewrite.extend.RewriteMatch;
import org.tuckey.web.filters.urlrewrite.extend.RewriteRule;

public abstract class AbstractFilterForwarder extends RewriteRule {
  private static final Logger LOG = Logger.getLogger(AbstractFilterForwarder.class);

  protected static final SuiteConfiguration SUITE_CONFIGURATION = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);

  /**
   * Subclass hooks: isValidUri picks the URIs this rule handles; the others supply the forward
   * target, the redirect base and the HTML5 pattern.
   */
  protected abstract boolean isValidUri(String uri);
  protected abstract String getForwardUrl();
  protected abstract String getBaseUrl();
  protected abstract Pattern getHtml5Pattern();
  protected Matcher getHtml5Matcher(String requestUri) {
    return getHtml5Pattern().matcher(requestUri);
  }

  public RewriteMatch matches(final HttpServletRequest request, final HttpServletResponse response) {
    final String requestUri = request.getRequestURI();
    RewriteMatch match = null;
    // A null result tells the rewrite filter this rule does not apply, so later rules still get a
    // chance.
    if (isValidUri(requestUri)) {
      final String userAgent = request.getHeader("User-Agent");
      // A non-null custom redirect wins over both built-in behaviours; the default returns null.
      match = doCustomRedirect(requestUri, userAgent);
      if (match == null) {
        if (requiresHashBang(userAgent)) {
          // The matcher is created here and captured by the action below, whose execute reads the
          // groups found by matches(). If an MSIE URI does not fit the pattern, match stays null
          // and no forward happens.
          final Matcher html5Matcher = getHtml5Matcher(requestUri);
          if (html5Matcher.matches()) {
            match = new RewriteMatch() {
              public boolean execute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                if (checkSecurity(request)) {
                  int groupCount = html5Matcher.groupCount();
                  StringBuilder hash = new StringBuilder();
                  // Groups are joined in order with no separator, e.g. groups "tempo" and "/news"
                  // redirect to getBaseUrl() + "/#!/tempo/news"; a group that took no part appends
                  // the text "null".
                  for (int i = 1;i<=groupCount;i++) {
                    hash.append(html5Matcher.group(i));
                  }

                  // Client redirect, so that the URL also changes in the browser.
                  response.sendRedirect(getBaseUrl() + "/#!/" + hash);
                } else {
                  response.sendError(HttpServletResponse.SC_FORBIDDEN);
                }
                return true; // Return true to stop processing the rule chain
              }
            };
          }
        } else {
          match = new RewriteMatch() {
            public boolean execute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
              if (checkSecurity(request)) {
                // The forward stays on the server, so the browser keeps the requested URL, unlike
                // the redirect branch.
                request.getRequestDispatcher(getForwardUrl()).forward(request, response);
              } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
              }
              return true; // Return true to stop processing the rule chain
            }
          };
        }
      }
    }
    return match;
  }

  /**
   * Final so subclasses cannot skip the check; they opt in through requiresAuthorization and can
   * rename the action through getAuthorizationActionName.
   */
  protected final boolean checkSecurity(HttpServletRequest request) {
    if (requiresAuthorization(request)) {
      return authorize(request);
    } else {
      return true;  // Don't perform any checks if one's not enabled
    }
  }

  protected boolean requiresAuthorization(HttpServletRequest request) {
    return false;
  }

  /**
   * Defaults to the runtime subclass's fully qualified name, so each concrete forwarder is
   * authorized as its own action.
   */
  protected String getAuthorizationActionName(HttpServletRequest request) {
    return getClass().getName();
  }

  private final boolean authorize(final HttpServletRequest request) {
    final AuthorizationProvider authzProvider = getAuthorizationProvider();
    // The service context is used only in the debug message for a denial.
    final ServiceContext sc = getServiceContext(request);
    final SecurityContextProvider secCtxProvider = SpringSecurityContextHelper.getSecurityContextProvider();
    // The resolver ignores the invocation and always names this request's action.
    final ActionNameResolver r = new ActionNameResolver() {
      public String getActionName(MethodInvocation invocation) {
        return getAuthorizationActionName(request);
      }
    };

    final MethodInterceptor interceptor = new AuthorizationMethodInterceptor(authzProvider, secCtxProvider, "uri-filter", r);
    final MethodInvocation invocation = new NoOpMethodInvocation();
    try {
      // The invocation does nothing, so the interceptor's check is the only effect; returning
      // normally means access is allowed.
      interceptor.invoke(invocation);
      return true;
    } catch(AppianRuntimeException e) {
      // Only authorization denials become false and thus a 403; any other AppianRuntimeException
      // propagates to the filter.
      if(e.isDelegateInstanceOf(AuthorizationException.class)) {
        if(LOG.isDebugEnabled()) {
          LOG.debug("The user " + sc + " is not authorized to access the uri " + request.getRequestURI(), e);
        }
        return false;
      } else {
        throw e;
      }
    } catch(RuntimeException e) {
      throw e;
    } catch(Throwable t) {
      // Checked throwables are wrapped so that authorize needs no throws clause.
      throw new RuntimeException(t);
    }
  }

  protected ServiceContext getServiceContext(HttpServletRequest request) {
    return WebServiceContextFactory.getServiceContext(request);
  }

  private AuthorizationProvider getAuthorizationProvider() {
    return new AppianAuthorizationProvider();
  }


  protected boolean requiresHashBang(String userAgent) {
    // Null or blank user agents return false and take the forward branch, as do those without the
    // "MSIE" substring.
    return StringUtils.isNotBlank(userAgent) && userAgent.contains("MSIE");
  }

  protected RewriteMatch doCustomRedirect(String requestUri, String userAgent) {
    return null;
  }
}
