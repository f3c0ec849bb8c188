package com.torneno.security.auth;

import com.torneno.services.ServiceContextFactory;

import java.util.Collections;
import java.util.function.Supplier;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reads and sets the Spring security context of the current thread, which tells whom the work on
 * the thread runs as.
 */
public final class SpringSecurityContextHelper {

  private SpringSecurityContextHelper() {
  }

  /**
   * A provider of the security context of the thread's current user.
   */
  public static SecurityContextProvider getSecurityContextProvider() {
    return new SecurityContextProviderSpringImpl();
  }

  public static SecurityContext getSpringSecurityContext() {
    return SecurityContextHolder.getContext();
  }

  /**
   * Sets the context of the thread; null clears it.
   */
  public static void setSpringSecurityContext(SecurityContext context) {
    if (context == null) {
      SecurityContextHolder.clearContext();
    } else {
      SecurityContextHolder.setContext(context);
    }
  }

  /**
   * Makes the thread run as the named user. Only the name is set; the user's details are read
   * when first asked for.
   */
  public static void setSpringSecurityContextLazy(String username) {
    SecurityContext context = SecurityContextHolder.createEmptyContext();
    context.setAuthentication(new UsernamePasswordAuthenticationToken(username, null, Collections.emptyList()));
    SecurityContextHolder.setContext(context);
  }

  /**
   * Runs the work as the system administrator, then puts the thread's own context back.
   */
  public static void runAsAdmin(Runnable work) {
    runAsAdmin(() -> {
      work.run();
      return null;
    });
  }

  /**
   * Runs the work as the system administrator and returns its result, then puts the thread's own
   * context back.
   */
  public static <T> T runAsAdmin(Supplier<T> work) {
    SecurityContext original = getSpringSecurityContext();
    try {
      setSpringSecurityContextLazy(ServiceContextFactory.ADMIN_USERNAME);
      return work.get();
    } finally {
      setSpringSecurityContext(original);
    }
  }

  public static String getCurrentUserUuid() {
    return getSecurityContextProvider().get().getUserRef().getUuid();
  }

  public static boolean isCurrentUserSystemAdmin() {
    return getSecurityContextProvider().get().isSysAdmin();
  }
}
