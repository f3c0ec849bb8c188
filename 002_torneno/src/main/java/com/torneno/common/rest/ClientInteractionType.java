package com.torneno.common.rest;

/**
 * What made a client ask for data it keeps for offline use: the user working in the foreground,
 * an explicit request, or a scheduled refresh.
 */
public enum ClientInteractionType {
  FOREGROUND,
  REQUESTED,
  SCHEDULED
}
