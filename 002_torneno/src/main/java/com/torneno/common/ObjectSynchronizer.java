/*
 * Checks that the users, rules and types held by several services match reference counts, and
 * forces a service to catch up when it stays behind. synchronize reads the reference counts once:
 * users from the group service, types from the design service and rules from the content service.
 * It then checks rules, types and users, in that order, against each service and against each
 * execution or analytics shard. Each target has an Engine that counts consecutive shortfalls, and
 * reaching maxFailureCount sets a retrieve flag that leads to a forced catch-up or to per-user
 * creation notices. The Engine objects live as long as the ObjectSynchronizer, so their counters
 * carry over between synchronize calls.
 */
package com.torneno.common;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ap2.ExtendedPageService;
import com.torneno.ap2.service.ExtendedChannelsService;
import com.torneno.common.monitoring.EngineObjectSynchronization;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.CoreConfiguration;
import com.torneno.forums.model.ExtendedDiscussionMetadataService;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.util.TimeZoneUtils;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class ObjectSynchronizer {
  private static final Logger LOG = Logger.getLogger(ObjectSynchronizer.class);
  private static final CoreConfiguration config = ConfigurationFactory.getConfiguration(CoreConfiguration.class);
  /**
   * Size of the analytics and exec shard arrays. Shard ids reported by the services index these
   * arrays directly, so an id outside 0 to 15 throws ArrayIndexOutOfBoundsException, which the
   * surrounding catch blocks log.
   */
  private static final int MAX_ENGINES = 16;

  /**
   * groups is used only for its name in log messages: the group service is the reference for user
   * counts, so it is never checked against itself and shouldRetrieveUsers skips it.
   */
  private final Engine groups = new Engine("groups");
  private final Engine design = new Engine("process-design");
  private final Engine content = new Engine("content");
  private final Engine portal = new Engine("portal");
  private final Engine channels = new Engine("channels");
  private final Engine forums = new Engine("forums");
  /**
   * One Engine per shard, all created in the constructor so that a lookup by shard id never sees
   * null.
   */
  private final Engine[] analytics = new Engine[MAX_ENGINES];
  private final Engine[] exec = new Engine[MAX_ENGINES];

  public ObjectSynchronizer() {
    for (int i = 0; i < MAX_ENGINES; i++) {
      analytics[i] = new Engine("analytics" + i);
      exec[i] = new Engine("execution" + i);
    }
  }

  /**
   * Fills in only the settings the context lacks (locale US, GMT time zone, gregorian calendar)
   * and returns the same mutated context, which lets synchronize wrap the factory call in it.
   */
  private static ServiceContext populateI18nSettings(ServiceContext sc) {
    Locale locale = sc.getLocale();
    TimeZone tz = sc.getTimeZone();
    String calendar = sc.getCalendarID();
    if (locale == null) {
      sc.setLocale(Locale.US);
    }
    if (tz == null) {
      sc.setTimeZone(TimeZoneUtils.GMT);
    }
    if (calendar == null) {
      sc.setCalendarID("gregorian");
    }
    return sc;
  }

  /**
   * Bookkeeping for one synchronize target. For each of users, types and rules it keeps a count of
   * consecutive checks that found fewer objects than expected, plus a flag that turns true once
   * that count reaches maxFailureCount. The outer class reads the counters directly for log
   * messages and for the user catch-up pass.
   */
  static class Engine {
    private String name;

    private int missingUsers;
    private int missingTypes;
    private int missingRules;

    private boolean retrieveUsers;
    private boolean retrieveTypes;
    private boolean retrieveRules;

    Engine(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    /**
     * Called after a forced catch-up, which either a rule shortfall or a type shortfall can
     * trigger, so both counters and both flags start over.
     */
    public void resetRulesAndTypes() {
      resetRules();
      resetTypes();
    }

    public void resetRules() {
      missingRules = 0;
      retrieveRules = false;
    }

    public void resetTypes() {
      missingTypes = 0;
      retrieveTypes = false;
    }

    public void resetUsers() {
      missingUsers = 0;
      retrieveUsers = false;
    }

    /**
     * Counts one more consecutive shortfall. With maxFailureCount 3, the first two calls only
     * raise the counter to 1 and 2, and the third sets the flag. A maxFailureCount of 1 or less
     * sets the flag on the first call. The flag stays set until resetUsers runs.
     */
    public void missingUsers(int maxFailureCount) {
      missingUsers++;
      if (missingUsers >= maxFailureCount) {
        retrieveUsers = true;
      }
    }

    /**
     * Same threshold rule as missingUsers, for types. The flag is cleared by resetTypes or
     * resetRulesAndTypes.
     */
    public void missingTypes(int maxFailureCount) {
      missingTypes++;
      if (missingTypes >= maxFailureCount) {
        retrieveTypes = true;
      }
    }

    /**
     * Same threshold rule for rules. The flag is cleared by resetRules or resetRulesAndTypes.
     */
    public void missingRules(int maxFailureCount) {
      missingRules++;
      if (missingRules >= maxFailureCount) {
        retrieveRules = true;
      }
    }

    public boolean shouldRetrieveUsers() {
      return retrieveUsers;
    }

    public boolean shouldRetrieveTypes() {
      return retrieveTypes;
    }

    public boolean shouldRetrieveRules() {
      return retrieveRules;
    }

    @Override
    public String toString() {
      return getName();
    }
  }

  /**
   * Returns 1 when the service reports fewer users than the reference, so callers can sum the
   * results into a count of lagging services. A count equal to or above the reference clears the
   * engine's user counter and flag. A null eos or any other exception is logged and counted as 0.
   */
  private int synchronizeUsers(int expectedUserCount, int maxFailureCount, EngineObjectSynchronization eos, Engine engine) {
    try {
      if (eos.getUserCount() < expectedUserCount) {
        engine.missingUsers(maxFailureCount);
        LOG.debug("Service " + groups.getName() + " has " + expectedUserCount + ", but service " + engine.getName() + " has " +
            eos.getUserCount() + " users (" + engine.missingUsers + " consecutive occurrences).");
        return 1;
      }

      engine.resetUsers();
      return 0;
    } catch (Exception e) {
      LOG.error("Service " + engine.getName() + " failed to synchronize users.", e);
    }
    return 0;
  }

  /**
   * Same contract as synchronizeUsers, with the content service's rule count as the reference,
   * except that exceptions are not caught here and reach the caller.
   */
  private int synchronizeRules(int expectedRuleCount, int maxFailureCount, EngineObjectSynchronization eos, Engine engine) {
    if (eos.getRuleCount() < expectedRuleCount) {
      engine.missingRules(maxFailureCount);
      LOG.debug("Service " + content.getName() + " has " + expectedRuleCount + ", but service " + engine.getName() + " has " +
          eos.getRuleCount() + " rules (" + engine.missingRules + " consecutive occurrences).");
      return 1;
    }

    engine.resetRules();
    return 0;
  }

  /**
   * The reference here is the design service's type count. As with rules, exceptions reach the
   * caller.
   */
  private int synchronizeTypes(int expectedTypeCount, int maxFailureCount, EngineObjectSynchronization eos, Engine engine) {
    if (eos.getTypeCount() < expectedTypeCount) {
      engine.missingTypes(maxFailureCount);
      LOG.debug("Service " + design.getName() + " has " + expectedTypeCount + ", but service " + engine.getName() + " has " +
          eos.getTypeCount() + " types (" + engine.missingTypes + " consecutive occurrences).");
      return 1;
    }

    engine.resetTypes();
    return 0;
  }

  /**
   * Checks the design service, then every exec shard in the chain starting at eosExec, against the
   * content service's rule count. A target whose flag is set gets a forced catch-up and has its
   * rule and type state reset; for an exec shard the reset happens even when catchupForce throws.
   * Returns true when at least one target was short of rules. An exception outside the catch-up
   * call ends the shard loop, and the method then returns false.
   */
  private boolean synchronizeAllRules(ServiceContext adminSc, int maxFailureCount, int expectedRuleCount,
      EngineObjectSynchronization eosDesign, EngineObjectSynchronization eosExec) {
    ExtendedProcessDesignService aExtendedProcessDesignService =
        (ExtendedProcessDesignService) ServiceLocator.getService(
            adminSc,
            "extended-process-design-service");
    ExtendedProcessExecutionService epes = (ExtendedProcessExecutionService) ServiceLocator.getService(
        adminSc,
        "extended-process-execution-service");

    int missingRules = 0;

    try {
      missingRules += synchronizeRules(expectedRuleCount, maxFailureCount, eosDesign, design);
      if (design.shouldRetrieveRules()) {
        aExtendedProcessDesignService.catchupForce();
        design.resetRulesAndTypes();
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize rules to service " + design.getName(), e);
    }

    try {
      // Shards come as a chain linked by getNext. Each shard id selects its Engine, so the
      // counters follow the shard id rather than its position in the chain.
      for (EngineObjectSynchronization eosExecShard = eosExec; eosExecShard != null; eosExecShard = eosExecShard.getNext()) {
        int shardId = eosExecShard.getShardId();
        Engine engine = exec[shardId];

        missingRules += synchronizeRules(expectedRuleCount, maxFailureCount, eosExecShard, engine);
        if (engine.shouldRetrieveRules()) {
          try {
            epes.catchupForce(shardId);
          } catch (Exception engineException) {
            LOG.error("Could not synchronize rules to service " + engine.getName(), engineException);
          }
          engine.resetRulesAndTypes();
        }
      }
      return reportMissingRules(missingRules);
    } catch (Exception e) {
      LOG.error("Could not synchronize rules to service exec", e);
    }

    return false;
  }

  /**
   * Logs and returns true only for a positive total; 0 gives false without logging.
   */
  private boolean reportMissingRules(int missingRules) {
    if (missingRules > 0) {
      LOG.warn(missingRules + " services were missing rules.");
      return true;
    }
    return false;
  }

  /**
   * True when any checked service or shard has reached the user failure threshold. The groups
   * engine is not consulted. Each shard loop stops at its first set flag, since one is enough.
   */
  private boolean shouldRetrieveUsers() {
    boolean retrieve = design.shouldRetrieveUsers();
    retrieve |= content.shouldRetrieveUsers();
    retrieve |= portal.shouldRetrieveUsers();
    retrieve |= channels.shouldRetrieveUsers();
    retrieve |= forums.shouldRetrieveUsers();
    for (int i = 0; i < analytics.length; i++) {
      if (analytics[i].shouldRetrieveUsers()) {
        retrieve = true;
        break;
      }
    }
    for (int i = 0; i < exec.length; i++) {
      if (exec[i].shouldRetrieveUsers()) {
        retrieve = true;
        break;
      }
    }

    return retrieve;
  }

  /**
   * This method is used to synchronize types to the content service and engine shards.
   * 
   * @param adminSc
   * @param maxFailureCount
   * @param expectedTypeCount
   * @param eosContent
   * @param eosExec
   * @return whether ProcessWorkQueue should be processed.
   */
  private boolean synchronizeAllTypes(ServiceContext adminSc, int maxFailureCount, int expectedTypeCount,
      EngineObjectSynchronization eosContent,
      EngineObjectSynchronization eosExec) {
    ExtendedContentService aExtendedContentService =
        (ExtendedContentService) ServiceLocator.getService(
            adminSc,
            "extended-content-service");
    ExtendedProcessExecutionService epes = (ExtendedProcessExecutionService) ServiceLocator.getService(
        adminSc,
        "extended-process-execution-service");

    int missingTypes = 0;

    // The content service is compared against the design service's type count. A set flag forces
    // its catch-up and clears both its rule and type state.
    try {
      missingTypes += synchronizeTypes(expectedTypeCount, maxFailureCount, eosContent, content);
      if (content.shouldRetrieveTypes()) {
        aExtendedContentService.catchupForce();
        content.resetRulesAndTypes();
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize types to service " + content.getName(), e);
    }

    try {
      for (EngineObjectSynchronization eosExecShard = eosExec; eosExecShard != null; eosExecShard = eosExecShard.getNext()) {
        int shardId = eosExecShard.getShardId();
        Engine engine = exec[shardId];
        // Each shard has its own try here, so one failing shard is logged and the loop moves on to
        // the next. A shard whose catchupForce throws skips the reset, so its flag stays set for
        // the next call.
        try {
          missingTypes += synchronizeTypes(expectedTypeCount, maxFailureCount, eosExecShard, engine);
          if (engine.shouldRetrieveTypes()) {
            epes.catchupForce(shardId);
            engine.resetRulesAndTypes();
          }
        } catch (Exception engineException) {
          LOG.error("Could not synchronize types to service " + engine.getName(), engineException);
        }
      }
      // A true result here makes synchronize run ProcessWorkQueue. An exception escaping the loop
      // skips this check, and the method gives false.
      if (missingTypes > 0) {
        LOG.warn(missingTypes + " services were missing types.");
        return true;
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize types to service exec", e);
    }

    return false;
  }

  /**
   * Compares the user count of every service and shard with the group service's count. Design,
   * content, analytics and exec reuse the counts that synchronize already fetched, while portal,
   * channels and forums are queried here. Exceptions from these lookups are not caught here;
   * synchronize logs them.
   */
  private void synchronizeAllUsers(ServiceContext adminSc, int maxFailureCount, int expectedUserCount, EngineObjectSynchronization eosDesign,
      EngineObjectSynchronization eosExec, EngineObjectSynchronization eosAnalytics, EngineObjectSynchronization eosContent) {
    ExtendedPageService aExtendedPageService =
        (ExtendedPageService) ServiceLocator.getService(
            adminSc,
            "extended-portal-page-service");
    ExtendedChannelsService aExtendedChannelsService =
        (ExtendedChannelsService) ServiceLocator.getService(
            adminSc,
            "extended-channels-service");
    ExtendedDiscussionMetadataService aExtendedDiscussionMetadataService =
        (ExtendedDiscussionMetadataService) ServiceLocator.getService(
            adminSc,
            "extended-discussion-metadata-service");

    EngineObjectSynchronization eosPortal = aExtendedPageService.determineObjectSynchronization(new String[] { "userCount" });
    EngineObjectSynchronization eosChannels = aExtendedChannelsService.determineObjectSynchronization(new String[] { "userCount" });
    EngineObjectSynchronization eosForums = aExtendedDiscussionMetadataService.determineObjectSynchronization(new String[] { "userCount" });

    int missingUsers = 0;
    missingUsers += synchronizeUsers(expectedUserCount, maxFailureCount, eosDesign, design);
    missingUsers += synchronizeUsers(expectedUserCount, maxFailureCount, eosContent, content);
    missingUsers += synchronizeUsers(expectedUserCount, maxFailureCount, eosPortal, portal);
    missingUsers += synchronizeUsers(expectedUserCount, maxFailureCount, eosChannels, channels);
    missingUsers += synchronizeUsers(expectedUserCount, maxFailureCount, eosForums, forums);
    for (EngineObjectSynchronization eosAnalyticsShard = eosAnalytics; eosAnalyticsShard != null; eosAnalyticsShard =
        eosAnalyticsShard.getNext()) {
      missingUsers += synchronizeUsers(expectedUserCount, maxFailureCount, eosAnalyticsShard, analytics[eosAnalyticsShard.getShardId()]);
    }
    for (EngineObjectSynchronization eosExecShard = eosExec; eosExecShard != null; eosExecShard = eosExecShard.getNext()) {
      missingUsers += synchronizeUsers(expectedUserCount, maxFailureCount, eosExecShard, exec[eosExecShard.getShardId()]);
    }
    // missingUsers counts the targets lagging in this run, while shouldRetrieveUsers looks at
    // thresholds kept across runs. Both must hold before the user lists are compared.
    if (missingUsers > 0) {
      LOG.warn(missingUsers + " services were missing users.");
      if (shouldRetrieveUsers()) {
        synchronizeMissingUsers(adminSc);
      }
    }
  }


  /**
   * Asks the design service for its user list and notifies it of the reference names it lacks. The
   * counter is zeroed only after the notification returns; on any failure the error is logged and
   * the counter is kept. The retrieve flag is not touched here, and a counter of 0 skips the
   * service lookup entirely.
   */
  private void synchronizeMissingUsersDesign(ServiceContext adminSc, String[] expectedUserList) {
    try {
      if (design.missingUsers > 0) {
        ExtendedProcessDesignService aExtendedProcessDesignService =
            (ExtendedProcessDesignService) ServiceLocator.getService(
                adminSc,
                "extended-process-design-service");
        EngineObjectSynchronization eosDesignList = aExtendedProcessDesignService.determineObjectSynchronization(new String[] { "userList" });
        String[] missingUsernames = missing(design, expectedUserList, eosDesignList.getUserList(), "users");
        aExtendedProcessDesignService.notifyUsersCreationByJava(missingUsernames);
        design.missingUsers = 0;
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize users to service " + design.getName(), e);
    }
  }

  /**
   * Same steps as the design variant, against the content service.
   */
  private void synchronizeMissingUsersContent(ServiceContext adminSc, String[] expectedUserList) {
    try {
      if (content.missingUsers > 0) {
        ExtendedContentService aExtendedContentService =
            (ExtendedContentService) ServiceLocator.getService(adminSc, "extended-content-service");
        EngineObjectSynchronization eosContentList = aExtendedContentService.determineObjectSynchronization(new String[] { "userList" });
        String[] missingUsernames = missing(content, expectedUserList, eosContentList.getUserList(), "users");
        aExtendedContentService.notifyUsersCreation(missingUsernames);
        content.missingUsers = 0;
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize users to service " + content.getName(), e);
    }
  }

  /**
   * Same steps for the portal page service.
   */
  private void synchronizeMissingUsersPortal(ServiceContext adminSc, String[] expectedUserList) {
    try {
      if (portal.missingUsers > 0) {
        ExtendedPageService aExtendedPageService =
            (ExtendedPageService) ServiceLocator.getService(
                adminSc,
                "extended-portal-page-service");
        EngineObjectSynchronization eosPortalList = aExtendedPageService.determineObjectSynchronization(new String[] { "userList" });
        String[] missingUsernames = missing(portal, expectedUserList, eosPortalList.getUserList(), "users");
        aExtendedPageService.notifyUsersCreation(missingUsernames);
        portal.missingUsers = 0;
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize users to service " + portal.getName(), e);
    }
  }

  /**
   * Same steps for the channels service.
   */
  private void synchronizeMissingUsersChannels(ServiceContext adminSc, String[] expectedUserList) {
    try {
      if (channels.missingUsers > 0) {
        ExtendedChannelsService aExtendedChannelsService =
            (ExtendedChannelsService) ServiceLocator.getService(
                adminSc,
                "extended-channels-service");
        EngineObjectSynchronization eosChannelsList = aExtendedChannelsService.determineObjectSynchronization(new String[] { "userList" });
        String[] missingUsernames = missing(channels, expectedUserList, eosChannelsList.getUserList(), "users");
        aExtendedChannelsService.notifyUsersCreation(missingUsernames);
        channels.missingUsers = 0;
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize users to service " + channels.getName(), e);
    }
  }

  /**
   * Same steps for the discussion metadata service.
   */
  private void synchronizeMissingUsersForums(ServiceContext adminSc, String[] expectedUserList) {
    try {
      if (forums.missingUsers > 0) {
        ExtendedDiscussionMetadataService aExtendedDiscussionMetadataService =
            (ExtendedDiscussionMetadataService) ServiceLocator.getService(
                adminSc,
                "extended-discussion-metadata-service");
        EngineObjectSynchronization eosForumsList = aExtendedDiscussionMetadataService.determineObjectSynchronization(new String[] { "userList" });
        String[] missingUsernames = missing(forums, expectedUserList, eosForumsList.getUserList(), "users");
        aExtendedDiscussionMetadataService.notifyUsersCreation(missingUsernames);
        forums.missingUsers = 0;
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize users to service " + forums.getName(), e);
    }
  }

  /**
   * Fetches the user lists for all exec shards in one call and handles each shard whose counter is
   * positive. Here the counter is zeroed even when the comparison or the notification throws.
   * Because the flag stays set, a failed shard is compared again only after a later count check
   * finds it short.
   */
  private void synchronizeMissingUsersExec(ServiceContext adminSc, String[] expectedUserList) {
    try {
      ExtendedProcessExecutionService epes = (ExtendedProcessExecutionService) ServiceLocator.getService(
          adminSc,
          "extended-process-execution-service");
      for (EngineObjectSynchronization eosExecList = epes.determineObjectSynchronization(new String[] { "userList" }); eosExecList != null; eosExecList =
          eosExecList.getNext()) {
        int shardId = eosExecList.getShardId();
        Engine engine = exec[shardId];

        if (engine.missingUsers > 0) {
          try {
            String[] missingUsernames = missing(engine, expectedUserList, eosExecList.getUserList(), "users");
            epes.notifyUsersCreationByShardId(shardId, missingUsernames);
          } catch (Exception e2) {
            LOG.error("Could not synchronize users to " + engine.getName(), e2);
          }
          engine.missingUsers = 0;
        }
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize users to service exec", e);
    }
  }

  /**
   * Same per-shard handling as the exec variant, using the analytics service's shards and the
   * analytics engine array.
   */
  private void synchronizeMissingUsersAnalytics(ServiceContext adminSc, String[] expectedUserList) {
    try {
      OceanService epas = (OceanService) ServiceLocator.getProcessAnalyticsService2(adminSc);
      for (EngineObjectSynchronization eosAnalyticsList =
          epas.determineObjectSynchronization(new String[] { "userList" }); eosAnalyticsList != null; eosAnalyticsList =
              eosAnalyticsList.getNext()) {
        int shardId = eosAnalyticsList.getShardId();
        Engine engine = analytics[shardId];

        if (engine.missingUsers > 0) {
          try {
            String[] missingUsernames = missing(engine, expectedUserList, eosAnalyticsList.getUserList(), "users");
            epas.notifyUsersCreationByShardId(shardId, missingUsernames);
          } catch (Exception e2) {
            LOG.error("Could not synchronize users to " + analytics[shardId].getName(), e2);
          }
          engine.missingUsers = 0;
        }
      }
    } catch (Exception e) {
      LOG.error("Could not synchronize users to service analytics", e);
    }
  }

  /**
   * The group service's full user list is the reference for every engine. A null or empty list
   * returns before any engine is touched, so all counters keep their values. Each per-service step
   * catches its own exceptions, so a failure in one does not stop the later ones.
   */
  private void synchronizeMissingUsers(ServiceContext adminSc) {
    ExtendedGroupService aExtendedGroupService = (ExtendedGroupService) ServiceLocator.getService(
        adminSc,
        "personalization-extended-group-service");
    EngineObjectSynchronization eosGroups = aExtendedGroupService.determineObjectSynchronization(new String[] { "userList" });
    String[] expectedUserList = eosGroups.getUserList();
    if (expectedUserList == null || expectedUserList.length == 0) {
      return;
    }

    synchronizeMissingUsersDesign(adminSc, expectedUserList);
    synchronizeMissingUsersContent(adminSc, expectedUserList);
    synchronizeMissingUsersPortal(adminSc, expectedUserList);
    synchronizeMissingUsersChannels(adminSc, expectedUserList);
    synchronizeMissingUsersForums(adminSc, expectedUserList);
    synchronizeMissingUsersExec(adminSc, expectedUserList);
    synchronizeMissingUsersAnalytics(adminSc, expectedUserList);
  }

  /**
   * Returns the names in expect that are absent from found. They come in expect's order, unless
   * debug logging is on, in which case the returned array is first sorted in place. Duplicates in
   * expect are kept. A null found array throws, as does a null element in found, because
   * ImmutableSet rejects nulls; callers catch this.
   */
  private static String[] missing(Engine engine, String[] expect, String[] found, String objectType) {
    List<String> missing = new ArrayList<>(Math.max(0, found.length - expect.length));
    ImmutableSet<String> foundSet = ImmutableSet.copyOf(found);
    for (String check : expect) {
      if (!foundSet.contains(check)) {
        missing.add(check);
      }
    }
    String[] missingUsers = missing.toArray(new String[0]);
    if (LOG.isDebugEnabled()) {
      Arrays.sort(missingUsers);
      final int MAX_LIMIT = 100;
      int length = missingUsers.length;
      // Debug output is split into lines of at most 100 names. With 250 missing names, the lines
      // cover 0 through 100, 100 through 200 and 200 through 250, where the upper bound is
      // exclusive.
      for (int i = 0; i < length; i += MAX_LIMIT) {
        int limit = Math.min(missingUsers.length, i + MAX_LIMIT);
        if (i < limit) {
          StringBuilder sb = new StringBuilder("Service " + engine.getName() + " is missing " + objectType + " (" + i + " through " + limit +
              "):");
          for (int j = i; j < limit; j++) {
            if (j != i) {
              sb.append(',');
            }
            sb.append('"').append(missingUsers[j]).append('"');
          }
          LOG.debug(sb.toString());
        }
      }
    }

    return missingUsers;
  }

  /**
   * Entry point for one round. The reference counts are read once at the start, and the design and
   * content results also serve as the counts under test for those two services. Only the user pass
   * is wrapped here, so exceptions while reading the reference counts reach the caller.
   * maxFailureCount is the number of consecutive short checks a target is allowed before a forced
   * catch-up or a user notification.
   */
  public void synchronize(final String callerDescription, final int maxFailureCount) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Synchronize objects (" + callerDescription + ")");
    }

    ServiceContext adminSc = populateI18nSettings(ServiceContextFactory.getAdministratorServiceContext());

    ExtendedGroupService aExtendedGroupService =
        (ExtendedGroupService) ServiceLocator.getService(adminSc, "personalization-extended-group-service");
    ExtendedProcessDesignService aExtendedProcessDesignService =
        (ExtendedProcessDesignService) ServiceLocator.getService(adminSc, "extended-process-design-service");
    ExtendedContentService aExtendedContentService =
        (ExtendedContentService) ServiceLocator.getService(adminSc, "extended-content-service");
    ExtendedProcessExecutionService epes =
        (ExtendedProcessExecutionService) ServiceLocator.getService(adminSc, "extended-process-execution-service");
    OceanService epas = (OceanService) ServiceLocator.getProcessAnalyticsService2(adminSc);

    EngineObjectSynchronization eosGroupsBareUserCount = aExtendedGroupService
        .determineObjectSynchronization(EngineObjectSynchronization.BASIC_COUNTS);
    int expectedUserCount = eosGroupsBareUserCount.getUserCount();
    EngineObjectSynchronization eosDesign = aExtendedProcessDesignService
        .determineObjectSynchronization(EngineObjectSynchronization.BASIC_COUNTS);
    int expectedTypeCount = eosDesign.getTypeCount();
    EngineObjectSynchronization eosContent = aExtendedContentService
        .determineObjectSynchronization(EngineObjectSynchronization.BASIC_COUNTS);
    int expectedRuleCount = eosContent.getRuleCount();
    EngineObjectSynchronization eosAnalytics = epas
        .determineObjectSynchronization(EngineObjectSynchronization.BASIC_COUNTS);
    EngineObjectSynchronization eosExec = epes.determineObjectSynchronization(EngineObjectSynchronization.BASIC_COUNTS);

    // Both passes run even when the first returns true, because the right-hand call of |= is
    // always evaluated. The work queue runs only if either pass reported a shortfall.
    boolean processWorkPoller = false;
    processWorkPoller |= synchronizeAllRules(adminSc, maxFailureCount, expectedRuleCount, eosDesign, eosExec);
    processWorkPoller |= synchronizeAllTypes(adminSc, maxFailureCount, expectedTypeCount, eosContent, eosExec);
    try {
      synchronizeAllUsers(adminSc, maxFailureCount, expectedUserCount, eosDesign, eosExec, eosAnalytics, eosContent);
    } catch (Exception e) {
      LOG.error("Could not synchronize users", e);
    }
    if (processWorkPoller) {
      ProcessWorkQueue.process();
    }
  }
}
