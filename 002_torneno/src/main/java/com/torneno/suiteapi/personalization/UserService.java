package com.torneno.suiteapi.personalization;

import com.torneno.services.ContextSensitiveSingletonService;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

/**
 * Reads the users of the system.
 */
public interface UserService extends ContextSensitiveSingletonService {

  /**
   * The user with the given user name.
   */
  User getUser(String username) throws InvalidUserException;

  /**
   * One page of the deactivated users: those from startIndex on, at most batchSize of them, sorted
   * by the given property in the given order.
   */
  ResultPage getDeactivatedUsersPaging(int startIndex, int batchSize, Integer sort, Integer order);
}
