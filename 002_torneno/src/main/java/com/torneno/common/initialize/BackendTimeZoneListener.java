/*
 * Time zone loader listener that pushes the timezone version and each loaded time zone to four
 * backend services, skipping any already at the target version. The constructor decides once which
 * targets are stale. For the execution and analytics services, it collects the ids of the servers
 * whose stored version differs. For the design and discussion metadata services, it keeps the
 * reference only when the service's version differs and stores null otherwise. setTimeZoneVersion
 * and timeZoneAdded then act only on those stale targets, so version changes made after
 * construction are not seen.
 */
package com.torneno.common.initialize;

import com.torneno.forums.model.ExtendedDiscussionMetadataService;
import com.torneno.globalization.BackendTimeZoneMultiple;
import com.torneno.globalization.TimeZoneLoader;
import com.torneno.globalization.TimezoneVersion;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.execution.service.ExtendedProcessExecutionService;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BackendTimeZoneListener extends TimeZoneLoader.TimeZoneListener {
  private static final Logger LOG = Logger.getLogger(BackendTimeZoneListener.class);

  private final ExtendedDiscussionMetadataService dmcs;
  private final ExtendedProcessDesignService pds;
  private final ExtendedProcessExecutionService pes;
  private final OceanService pas;
  private final String timezoneVersion;
  private final boolean canAccess;
  private final List<Integer> pesTimezoneVersionsServerIds;
  private final List<Integer> pasTimezoneVersionsServerIds;



  public BackendTimeZoneListener(ExtendedDiscussionMetadataService dmcsLocal, ExtendedProcessDesignService pdsLocal, ExtendedProcessExecutionService pes,
                                 OceanService pas, boolean canAccess, String timezoneVersion) throws PrivilegeException {
    this.pes = pes;
    this.pas = pas;
    this.timezoneVersion = timezoneVersion;
    this.canAccess = canAccess;
    // For example, if the execution service reports servers 1 and 2 at the target version and
    // server 3 at an older one, this list is [3].
    this.pesTimezoneVersionsServerIds = getServerIds(getTimezoneVersionsToUpdate(pes.getTimezoneVersion(), timezoneVersion));
    this.pasTimezoneVersionsServerIds = getServerIds(getTimezoneVersionsToUpdate(pas.getTimezoneVersion(), timezoneVersion));
    // A null here marks the service as already current, so later calls skip it.
    this.pds = (timezoneVersion.equals(pdsLocal.getTimezoneVersion()) ? null : pdsLocal);
    this.dmcs = (timezoneVersion.equals(dmcsLocal.getTimezoneVersion()) ? null : dmcsLocal);
  }

  private static TimezoneVersion[] getTimezoneVersionsToUpdate(TimezoneVersion[] existentTimezoneVersions, String timezoneVersion) {
    List<TimezoneVersion> tzSet = new ArrayList<TimezoneVersion>();

    // Entries already at the target version are dropped. Each entry that is kept has its version
    // overwritten in place before it is returned.
    for (TimezoneVersion existentTimezoneVersion : existentTimezoneVersions)
      if (!timezoneVersion.equals(existentTimezoneVersion.getTimezoneVersion())) {
        existentTimezoneVersion.setTimezoneVersion(timezoneVersion);
        tzSet.add(existentTimezoneVersion);
      }

    return tzSet.toArray(new TimezoneVersion[tzSet.size()]);
  }

  /**
   * Writes the new version only to the servers and services that the constructor found out of
   * date.
   */
  public void setTimeZoneVersion() {
    if (pesTimezoneVersionsServerIds.size() > 0)
      pes.setTimezoneVersion(timezoneVersion, pesTimezoneVersionsServerIds);

    if (pasTimezoneVersionsServerIds.size() > 0)
      pas.setTimezoneVersion(timezoneVersion, pasTimezoneVersionsServerIds);

    if (pds != null)
      pds.setTimezoneVersion(timezoneVersion);

    if (dmcs != null)
      dmcs.setTimezoneVersion(timezoneVersion);
  }

  private static List<Integer> getServerIds(TimezoneVersion[] timezoneVersions) {
    int timezoneVersionsLength = timezoneVersions.length;
    // The ids keep the array's order, and an empty array gives an empty list.
    List<Integer> serverIds = new ArrayList<Integer>(timezoneVersionsLength);
    for (TimezoneVersion timezoneVersion : timezoneVersions)
      serverIds.add(timezoneVersion.getServerId());

    return serverIds;
  }




  public void timeZoneAdded(BackendTimeZoneSimple tz) {
    // Without access, the design, execution and analytics services receive no zones, but the
    // discussion metadata service still does.
    if (canAccess) {
      if (pds != null)
        pds.setTimeZone(tz);

      int pesTimezoneVersionsLength = pesTimezoneVersionsServerIds.size();
      if (pesTimezoneVersionsLength > 0)
        pes.setTimeZone(new BackendTimeZoneMultiple(tz, pesTimezoneVersionsServerIds));

      int pasTimezoneVersionsLength = pasTimezoneVersionsServerIds.size();
      if (pasTimezoneVersionsLength > 0)
        pas.setTimeZone(new BackendTimeZoneMultiple(tz, pasTimezoneVersionsServerIds));
    }

    if (dmcs != null)
      dmcs.setTimeZone(tz);
  }

}
