package com.torneno.core.services;

import com.torneno.naming.MultipleLocator;

import java.math.BigInteger;

/**
 * One constant per engine. Execution and analytics each have 16 numbered instances; the rest are
 * single engines.
 */
public enum Engine {
    Personalization,               // the single personalization engine
    Collaboration,                 // the single collaboration engine
    CollabStat,                    // the single collaboration statistics engine
    Portal,                        // the single portal engine
    Channels,                      // the single channels engine
    Forums,                        // the single forums engine
    Notifications,                 // the single notifications engine
    NotificationsEmail,            // the single notifications email engine
    Metadata,                      // the single metadata engine
    ProcessDesign,                 // the process design engine
    /**
     * Numbered constants use the int constructor, which sets engineId and multi. Singletons keep
     * engineId 0 and multi false, so isMulti tells ProcessExec00 apart from a singleton.
     */
    ProcessExec00(0),              // process execution engine 0
    ProcessExec01(1),              // process execution engine 1
    ProcessExec02(2),              // process execution engine 2
    ProcessExec03(3),              // process execution engine 3
    ProcessExec04(4),              // process execution engine 4
    ProcessExec05(5),              // process execution engine 5
    ProcessExec06(6),              // process execution engine 6
    ProcessExec07(7),              // process execution engine 7
    ProcessExec08(8),              // process execution engine 8
    ProcessExec09(9),              // process execution engine 9
    ProcessExec10(10),             // process execution engine 10
    ProcessExec11(11),             // process execution engine 11
    ProcessExec12(12),             // process execution engine 12
    ProcessExec13(13),             // process execution engine 13
    ProcessExec14(14),             // process execution engine 14
    ProcessExec15(15),             // process execution engine 15
    ProcessAnalytics00(0),         // process analytics engine 0
    ProcessAnalytics01(1),         // process analytics engine 1
    ProcessAnalytics02(2),         // process analytics engine 2
    ProcessAnalytics03(3),         // process analytics engine 3
    ProcessAnalytics04(4),         // process analytics engine 4
    ProcessAnalytics05(5),         // process analytics engine 5
    ProcessAnalytics06(6),         // process analytics engine 6
    ProcessAnalytics07(7),         // process analytics engine 7
    ProcessAnalytics08(8),         // process analytics engine 8
    ProcessAnalytics09(9),         // process analytics engine 9
    ProcessAnalytics10(10),        // process analytics engine 10
    ProcessAnalytics11(11),        // process analytics engine 11
    ProcessAnalytics12(12),        // process analytics engine 12
    ProcessAnalytics13(13),        // process analytics engine 13
    ProcessAnalytics14(14),        // process analytics engine 14
    ProcessAnalytics15(15)         // process analytics engine 15
    ;

  private static final int MIN_ENGINE_ID = 0;
  private static final int MAX_ENGINE_ID = 15;

  private static final int MAX_SERVER_COUNT = MAX_ENGINE_ID + 1;
  /**
   * 15 is binary 1111, so bitLength gives 4: enough bits for server ids 0 to 15 inside a global
   * id. Raising MAX_ENGINE_ID changes this width, and ids encoded with the old width would then
   * split differently.
   */
  private static final int NUM_SIGNIFICANT_BITS = new BigInteger(String.valueOf(MAX_ENGINE_ID)).bitLength();

  private int engineId;
  private boolean multi;

  private Engine() {}

  private Engine(int engineId) {
    this.engineId = engineId;
    multi = true;
  }

  public int getEngineId() {
    return engineId;
  }

  public boolean isMulti() {
    return multi;
  }

  /**
   * Accepts 0 to MAX_ENGINE_ID. The message hardcodes 15, so change it together with the constant.
   */
  public static void validateEngine(int engine) {
    if (engine < 0 || engine > MAX_ENGINE_ID) {
      throw new RuntimeException("Invalid engine (must be 0 to 15)");
    }
  }

  /**
   * Given a global ID, returns the engine instance that owns it.
   *
   * @param complexId Global id
   */
  public static int getServerId(Long complexId) {
    // A null id maps to server 0. Only the low 32 bits of the Long are used.
    return complexId == null ? 0 : getServerId(complexId.intValue());
  }

  /**
   * Given a global ID, returns the local ID for the owning engine instance.
   *
   * @param complexId Global id
   */
  public static Long getEngineLocalId(Long complexId) {
    // A null id gives null here, whereas getServerId gives 0.
    return complexId == null ? null : Long.valueOf(getEngineLocalId(complexId.intValue()));
  }

  /**
   * Given a global ID, returns the engine instance that owns it.
   *
   * @param complexId Global id
   */
  public static int getServerId(int complexId) {
    return MultipleLocator.getServerId(complexId, NUM_SIGNIFICANT_BITS);
  }

  /**
   * Given a global ID, returns the local ID for the owning engine instance.
   *
   * @param complexId Global id
   */
  public static int getEngineLocalId(int complexId) {
    return MultipleLocator.getEngineLocalId(complexId, NUM_SIGNIFICANT_BITS);
  }
}
