package com.torneno.content;

import com.torneno.applications.ApplicationActionStats;
import com.torneno.common.LoadPropertiesSupport;
import com.torneno.common.monitoring.EngineObjectSynchronization;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

/**
 * The content engine's service as the server itself uses it: keeping the engine in step with the
 * server, its statistics, and changes made for all versions of an object at once.
 */
public interface ExtendedContentService extends LoadPropertiesSupport {

  /**
   * Makes the engine read again the rules and types it is missing.
   */
  void catchupForce();

  /**
   * What the engine holds of the given kinds of objects (e.g. "userCount", "userList"), to be
   * compared with what the server holds.
   */
  EngineObjectSynchronization determineObjectSynchronization(String[] objectKinds);

  /**
   * Tells the engine of users it has not yet seen.
   */
  void notifyUsersCreation(String[] usernames);

  ContentStats getContentStats();

  ApplicationActionStats getApplicationActionStats();

  /**
   * Gives every version of the content the role map.
   */
  void setRoleMapForAllVersions(Long id, ContentRoleMap roleMap, int inheritance)
      throws PrivilegeException, InvalidContentException, InvalidUserException;

  /**
   * The latest version of each document, in the order of the ids; null for an id that has none.
   */
  Document[] getLatestDocumentVersions(Long[] ids);
}
