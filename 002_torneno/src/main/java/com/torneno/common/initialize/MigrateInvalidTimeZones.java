/*
 * Runs once, guarded by the "InvalidTimeZone" migration flag at version 1, first for user profiles
 * and then for the site's primary time zone. Active and deactivated users are each paged through
 * getUsersToUpdate, which swaps any time zone found in DEPRECATED_TIME_ZONES in memory and
 * collects the changed profiles. All changes are then written in one batch setTimeZonesForUsers
 * call. The site setting is written only when its primary zone id is a key of the map.
 */
package com.torneno.common.initialize;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.common.config.ConfigObject;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.portal.SiteTimeZoneSettings;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * Replaces deprecated {@link TimeZone} ids in user profiles and in the
 * site time zone settings with valid equivalents.
 */
public class MigrateInvalidTimeZones extends ConfigObject {

  /**
   * Also used to detect the last page: a page shorter than this ends paging.
   */
  @VisibleForTesting
  static final int PAGE_SIZE = 100;
  private static final Logger LOG = Logger.getLogger(MigrateInvalidTimeZones.class);
  /**
   * Read once when the class loads, so later log level changes do not affect this flag.
   */
  private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
  private static final boolean CASE_SENSITIVE = true;

  public static final String MIGRATION_FLAG_NAME = "InvalidTimeZone";
  public static final int INITIAL_INVALID_TIMEZONE_MIGRATION = 1;

  /**
   * Matching is by the exact id string returned by TimeZone.getID, and ids that are not keys are
   * left untouched.
   */
  public static final Map<String, TimeZone> DEPRECATED_TIME_ZONES =
      ImmutableMap.<String, TimeZone>builder()
          .put("America/Sitka", TimeZone.getTimeZone("America/Anchorage"))
          .put("America/Metlakatla", TimeZone.getTimeZone("America/Anchorage"))
          .put("America/Creston", TimeZone.getTimeZone("America/Dawson_Creek"))
          .put("America/Bahia_Banderas", TimeZone.getTimeZone("America/Mexico_City"))
          .put("America/North_Dakota/Beulah", TimeZone.getTimeZone("America/Denver"))
          .put("America/Kralendijk", TimeZone.getTimeZone("America/Curacao"))
          .put("America/Lower_Princes", TimeZone.getTimeZone("America/Curacao"))
          .put("Europe/Busingen", TimeZone.getTimeZone("Europe/Berlin"))
          .put("Asia/Hebron", TimeZone.getTimeZone("Asia/Jerusalem"))
          .put("Africa/Juba", TimeZone.getTimeZone("Africa/Khartoum"))
          .put("Asia/Chita", TimeZone.getTimeZone("Asia/Irkutsk"))
          .put("Asia/Khandyga", TimeZone.getTimeZone("Asia/Yakutsk"))
          .put("Asia/Ust-Nera", TimeZone.getTimeZone("Asia/Vladivostok"))
          .put("Pacific/Chuuk", TimeZone.getTimeZone("Etc/GMT-10"))
          .put("Asia/Srednekolymsk", TimeZone.getTimeZone("Etc/GMT-11"))
          .put("Pacific/Pohnpei", TimeZone.getTimeZone("Etc/GMT-11"))
          .put("Pacific/Bougainville", TimeZone.getTimeZone("Etc/GMT-11"))
          .put("Antarctica/Troll", TimeZone.getTimeZone("Etc/GMT"))
          .build();

  private final ExtendedUserProfileService extendedUserProfileService;
  private final GlobalizationService globalizationService;
  private final UserService userService;

  /**
   * All three services are resolved once, at construction, with the administrator service context.
   */
  public MigrateInvalidTimeZones() {
    ServiceContext adminServiceContext = ServiceLocator.getAdministratorServiceContext();
    extendedUserProfileService = (ExtendedUserProfileService) ServiceLocator.getService(adminServiceContext,
        "personalization-extended-user-profile-service");
    globalizationService = ServiceLocator.getGlobalizationService(adminServiceContext);
    userService = ServiceLocator.getUserService(adminServiceContext);
  }

  @Override
  public void finish() throws Exception {
    MigrationFlag migrationFlag = new MigrationFlag(MIGRATION_FLAG_NAME);

    if (!migrationFlag.hasMigrationOccurred(INITIAL_INVALID_TIMEZONE_MIGRATION)) {
      migrateUserTimeZones();
      migrateSystemTimeZone();
      // Reached only if both migrations return normally; an exception leaves the flag unset, so
      // the migration runs again next time.
      migrationFlag.setMigrationOccurred(INITIAL_INVALID_TIMEZONE_MIGRATION);
    }
  }

  private void migrateSystemTimeZone() {
    SiteTimeZoneSettings siteTimeZoneSettings = globalizationService.getSiteTimeZoneSettings();
    TimeZone primaryTimeZone = siteTimeZoneSettings.getPrimaryTimeZone();

    // A site without a primary time zone has nothing to migrate.
    if (primaryTimeZone == null) {
      return;
    }

    String originalTimeZoneId = primaryTimeZone.getID();
    TimeZone correspondingValidTimeZone = DEPRECATED_TIME_ZONES.get(originalTimeZoneId);

    if (correspondingValidTimeZone != null) {
      siteTimeZoneSettings.setPrimaryTimeZone(correspondingValidTimeZone);
      globalizationService.setSiteTimeZoneSettings(siteTimeZoneSettings);

      if (DEBUG_ENABLED) {
        LOG.debug("Updated primary Time Zone from " + originalTimeZoneId + " to " + correspondingValidTimeZone);
      }
    }
  }

  private void migrateUserTimeZones() {
    BiFunction<Integer, Integer, ResultPage> pageActiveUsers = (startIndex, pageSize) ->
        extendedUserProfileService.findAllUsersPaging(true, startIndex, pageSize,
            UserProfile.SORT_BY_USERNAME, Constants.SORT_ORDER_ASCENDING);

    BiFunction<Integer, Integer, ResultPage> pageDeactivatedUsers = (startIndex, pageSize) -> {
      ResultPage resultPage = userService.getDeactivatedUsersPaging(startIndex, pageSize,
          UserProfile.SORT_BY_USERNAME, Constants.SORT_ORDER_ASCENDING);

      // Copy each deactivated user's time zone from the extended user profiles onto the page results.
      UserProfile[] results = (UserProfile[]) resultPage.getResults();
      String[] usernameArray = new String[results.length];

      for (int i = 0; i < results.length; i++) {
        usernameArray[i] = results[i].getUsername();
      }

      // Pairs results by index, relying on getUsers returning users in the same order and number
      // as usernameArray.
      UserProfile[] users = extendedUserProfileService.getUsers(usernameArray);

      for (int i = 0; i < results.length; i++) {
        results[i].setTimeZone(users[i].getTimeZone());
      }

      return resultPage;
    };

    // One list collects both passes, so active and deactivated users go into a single batch write.
    List<UserProfile> profilesToUpdate = new LinkedList<>();
    getUsersToUpdate(pageActiveUsers, profilesToUpdate);
    getUsersToUpdate(pageDeactivatedUsers, profilesToUpdate);

    if (!profilesToUpdate.isEmpty()) {
      // setTimeZonesForUsers takes arrays. Add all elements from list into arrays.
      String[] usernames = new String[profilesToUpdate.size()];
      String[] timeZoneIds = new String[profilesToUpdate.size()];

      // Fills the two arrays in parallel, so usernames[i] and timeZoneIds[i] always describe the
      // same profile.
      IntStream.range(0, profilesToUpdate.size()).forEach(i -> {
        UserProfile profile = profilesToUpdate.get(i);

        usernames[i] = profile.getUsername();
        timeZoneIds[i] = profile.getTimeZone().getID();
      });

      try {
        extendedUserProfileService.setTimeZonesForUsers(usernames, timeZoneIds);
      } catch (PrivilegeException e) {
        // Converting to an unchecked exception aborts finish before the migration flag is set.
        throw new IllegalStateException("Administrator did not have privileges for writing users!");
      }
    }

    if (DEBUG_ENABLED) {
      LOG.debug("Completed user time zone migration.");
    }
  }

  /**
   * Requests pages at offsets 0, 100, 200 and so on until a page holds fewer than PAGE_SIZE
   * entries. With 250 users it reads pages of 100, 100 and 50; with exactly 200 it reads a third,
   * empty page. Matching profiles are changed in place and added to profilesToUpdate.
   */
  private void getUsersToUpdate(BiFunction<Integer, Integer, ResultPage> getUsers, List<UserProfile> profilesToUpdate) {
    // Paging
    int nextStartIndex = 0;
    // Stop paging if the number of users returned was less than the page size.
    boolean continuePaging = true;

    while (continuePaging) {
      ResultPage results = getUsers.apply(nextStartIndex, PAGE_SIZE);

      // Revaluate whether to continue paging next iteration.
      continuePaging = results.getNumResults() == PAGE_SIZE;
      // Setup up next page
      nextStartIndex += PAGE_SIZE;

      UserProfile[] userProfileObjects = (UserProfile[]) results.getResults();

      for (UserProfile p : userProfileObjects) {
        TimeZone originalTimeZone = p.getTimeZone();

        // Profiles without a time zone are skipped.
        if (originalTimeZone != null) {
          String originalTimeZoneId = originalTimeZone.getID();
          TimeZone correspondingValidTimeZone = DEPRECATED_TIME_ZONES.get(originalTimeZoneId);

          if (correspondingValidTimeZone != null) {
            p.setTimeZone(correspondingValidTimeZone);
            profilesToUpdate.add(p);

            if (DEBUG_ENABLED) {
              LOG.debug("Queuing up user time zone migration for " + p.getUsername() + ": from " + originalTimeZoneId
                  + " to " + correspondingValidTimeZone);
            }
          }
        }
      }
    }
  }
}
