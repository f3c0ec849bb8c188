/*
 * Names the environments an expression can run in and builds fixed sets of them that mark where an
 * expression is unsupported or only partly supported; an empty set means supported everywhere.
 */
package com.torneno.core.expr;

import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

/**
 * Environments that determine whether an expression is valid or supported.
 */
public enum Environment {
  LOW_CODE_PLATFORM,

  PORTALS,

  DYNAMIC_OFFLINE,

  DYNAMIC_OFFLINE_REEVALUATION_SCOPE;

  /**
   * Guava's immutableEnumSet makes each shared constant read-only, so no caller can change it.
   */
  public static final Set<Environment> SUPPORTED_EVERYWHERE = Sets.immutableEnumSet(EnumSet.noneOf(Environment.class));
  public static final Set<Environment> UNSUPPORTED_IN_PORTALS = Sets.immutableEnumSet(EnumSet.of(PORTALS));
  public static final Set<Environment> UNSUPPORTED_IN_DYNAMIC_OFFLINE = Sets.immutableEnumSet(EnumSet.of(DYNAMIC_OFFLINE));
  public static final Set<Environment> UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS = Sets.immutableEnumSet(EnumSet.of(DYNAMIC_OFFLINE, PORTALS));
  /**
   * Partial support is marked by the reevaluation scope member, not by DYNAMIC_OFFLINE itself.
   */
  public static final Set<Environment> PARTIALLY_SUPPORTED_IN_DYNAMIC_OFFLINE = Sets.immutableEnumSet(EnumSet.of(DYNAMIC_OFFLINE_REEVALUATION_SCOPE));
  public static final Set<Environment> PARTIALLY_SUPPORTED_IN_OFFLINE_AND_PORTALS = Sets.immutableEnumSet(EnumSet.of(DYNAMIC_OFFLINE_REEVALUATION_SCOPE, PORTALS));
}
