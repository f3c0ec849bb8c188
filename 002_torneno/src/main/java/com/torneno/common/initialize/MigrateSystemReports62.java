/*
 * Uploads three system reports when configuration finishes, using the administrator service
 * context. It skips all of them if content already has an item with the all-process-models
 * report's uuid. That report is uploaded last, after the two summary reports. Because the guard
 * checks only that one uuid, whether the three uploads run again depends only on whether that item
 * exists.
 */
package com.torneno.common.initialize;

import com.torneno.common.config.ConfigObject;
import com.torneno.process.analytics2.config.Alias;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Migrates System Report 'All Process Models' to be part of summary reports.
 * and creates new reports.
 */

public class MigrateSystemReports62 extends ConfigObject {

  private static final Logger LOG = Logger.getLogger(MigrateSystemReports62.class);

  private static final String allPMReportPath = "/dataload/system-reports/##!folder.process_model_reports/all_process_models.arf";
  private static final String mostActivePMReportPath = "/dataload/system-reports/##!folder.summary_repots/most_active_process_models.arf";
  private static final String favPMReportPath = "/dataload/system-reports/##!folder.summary_repots/favorite_process_models.arf";

  @Override
  public void finish() throws Exception {
    ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
    ContentService cs = ServiceLocator.getContentService(sc);

    // Check to see if we already uploaded it.
    if(cs.getIdByUuid("SYSTEM_REPORT_ALL_PROCESS_MODELS")!=null) {
      // Already present, so no upload is tried and nothing is logged.
      return;
    }
    try {
      // One empty alias list is passed to all three uploads.
      List<Alias> dummyList = new ArrayList<Alias>();
      LoadSystemReports.uploadReport(mostActivePMReportPath, sc, dummyList, getLoader());
      LoadSystemReports.uploadReport(favPMReportPath, sc, dummyList, getLoader());
      LoadSystemReports.uploadReport(allPMReportPath, sc, dummyList, getLoader());
     } catch (Exception e) {
       LOG.error("Could not upload All Process Models report, and could not upadate "+
           "Most Active Process Models and Favorite Process Models reports as part of migration of reports to " +
           "AE v6.2 and higher. System will retry again when app-server restarts the next time.");
       // The error is logged and then rethrown so the caller sees it. Nothing here records
       // success, so the guard above decides whether the next start tries again.
       throw e;
    }
  }
}
