/*
 * Lists the environments an expression can be evaluated in and offers preset immutable sets of
 * them for declaring where an eval is supported. Every preset except SUPPORTED_ONLY_FOR_PORTALS
 * contains LOW_CODE_PLATFORM. A set records only membership, so a PARTIALLY_ preset holds the same
 * members a full-support set would, and the partial meaning lives only in the constant name.
 */
package com.torneno.core.expr;

import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

public enum EvaluationEnvironmentType
{
  LOW_CODE_PLATFORM,
  PORTALS,
  DYNAMIC_OFFLINE,
  DYNAMIC_OFFLINE_REEVALUATION_SCOPE;

  public static final Set<EvaluationEnvironmentType> SUPPORTED_EVERYWHERE = Sets.immutableEnumSet(
      EnumSet.of(LOW_CODE_PLATFORM, PORTALS, DYNAMIC_OFFLINE, DYNAMIC_OFFLINE_REEVALUATION_SCOPE));
  public static final Set<EvaluationEnvironmentType> UNSUPPORTED_IN_PORTALS = Sets.immutableEnumSet(
      EnumSet.of(LOW_CODE_PLATFORM, DYNAMIC_OFFLINE, DYNAMIC_OFFLINE_REEVALUATION_SCOPE));
  /**
   * Both dynamic offline values are left out here, while the PARTIALLY_SUPPORTED presets include
   * DYNAMIC_OFFLINE but not DYNAMIC_OFFLINE_REEVALUATION_SCOPE.
   */
  public static final Set<EvaluationEnvironmentType> UNSUPPORTED_IN_DYNAMIC_OFFLINE = Sets.immutableEnumSet(
      EnumSet.of(LOW_CODE_PLATFORM, PORTALS));
  public static final Set<EvaluationEnvironmentType> UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS = Sets.immutableEnumSet(
      EnumSet.of(LOW_CODE_PLATFORM));
  public static final Set<EvaluationEnvironmentType> PARTIALLY_SUPPORTED_IN_DYNAMIC_OFFLINE = Sets.immutableEnumSet(
      EnumSet.of(LOW_CODE_PLATFORM, DYNAMIC_OFFLINE));
  public static final Set<EvaluationEnvironmentType> PARTIALLY_SUPPORTED_IN_DYNAMIC_OFFLINE_AND_SUPPORTED_IN_PORTALS = Sets.immutableEnumSet(
      EnumSet.of(LOW_CODE_PLATFORM, DYNAMIC_OFFLINE, PORTALS));
  public static final Set<EvaluationEnvironmentType> SUPPORTED_ONLY_FOR_PORTALS = Sets.immutableEnumSet(
      EnumSet.of(PORTALS));
}
