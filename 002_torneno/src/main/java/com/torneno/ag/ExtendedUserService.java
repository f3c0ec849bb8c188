package com.torneno.ag;

import com.torneno.common.query.Query;
import com.torneno.services.ContextSensitiveSingletonService;

/**
 * The user service as the server itself uses it: queries over the users.
 */
public interface ExtendedUserService extends ContextSensitiveSingletonService {

  /**
   * The page of users the query selects, each user a map of the queried properties, with the
   * user names as identifiers.
   */
  ResultPageWithIdentifiers queryUsers(Query query);
}
