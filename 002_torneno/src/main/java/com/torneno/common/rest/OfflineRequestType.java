package com.torneno.common.rest;

/**
 * The kind of offline request a form evaluation serves: caching an action form on the client, or
 * a form submitted after being filled in offline.
 */
public enum OfflineRequestType {
  ACTION_FORM,
  OFFLINE_SUBMISSION
}
