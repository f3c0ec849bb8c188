/*
 * Implements the empty FeedService by holding six collaborators given to its constructor: a
 * security context provider, an id binder, user and feed data access, feed subscription data
 * access and a security audit logger. Every field is final and set once.
 */
package com.torneno.tempo.rdbms;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.SecurityAuditLogger;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.security.user.service.KdbRdbmsIdBinder;

public class FeedServiceImpl implements FeedService {
  private final SecurityContextProvider securityContextProvider;
  private final KdbRdbmsIdBinder kToRdbmsIdBinder;
  private final UserDao userDao;
  private final FeedDao feedDao;
  private final FeedSubscriptionDao feedSubscriptionDao;
  private final SecurityAuditLogger securityAuditLogger;

  /**
   * Each argument is stored as given, with no null checks.
   */
  public FeedServiceImpl(SecurityContextProvider securityContextProvider, KdbRdbmsIdBinder kToRdbmsIdBinder, UserDao userDao, FeedDao feedDao, FeedSubscriptionDao feedSubscriptionDao, SecurityAuditLogger securityAuditLogger) {
    this.securityContextProvider = securityContextProvider;
    this.kToRdbmsIdBinder = kToRdbmsIdBinder;
    this.userDao = userDao;
    this.feedDao = feedDao;
    this.feedSubscriptionDao = feedSubscriptionDao;
    this.securityAuditLogger = securityAuditLogger;
  }
}
