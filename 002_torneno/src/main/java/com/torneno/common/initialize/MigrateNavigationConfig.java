package com.torneno.common.initialize;

import com.torneno.ap2.navigation.NavigationConfig;
import com.torneno.common.AppianVersion;
import com.torneno.common.config.ConfigObject;
import com.torneno.content.util.ContentUtils;
import com.torneno.services.ServiceContext;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.portal.NavigationButton;
import com.torneno.suiteapi.portal.NavigationService;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helper class to merge navigation config sytems stored in content with the shipped navigation config.
 */
public class MigrateNavigationConfig extends ConfigObject {
  private static Logger LOG = Logger.getLogger(MigrateNavigationConfig.class);

  // metadata flag - to run the migrations
  static final String MIGRATION_FLAG_NAME = "RemoveDesignerTabs";

  @VisibleForTesting
  static final List<String> TABS_TO_REMOVE = new ArrayList<String>(Arrays.asList(
      "/analytics/report/view/base.do?alias=active_tasks&$navContentId=tasksNav"
      , "/forums/viewAllForums.do"
      ));

  private NavigationConfig baseConfig = null;

  @Override
  public void parse(InputStream resource, String path) throws Exception {
    // The shipped config is kept for finish(); if this throws, it stays null and finish() only
    // logs an error.
    this.baseConfig = NavigationConfig.createFromStream(resource);
  }

  @Override
  public void finish() throws AppianException {
    if (baseConfig != null) {
      ServiceContext adminSc = ServiceLocator.getAdministratorServiceContext();
      ContentService cs = ServiceLocator.getContentService(adminSc);

      try {
        Document doc = (Document) cs.getVersion("SYSTEM_DOC_NAVIGATION_CONFIG", Content.VERSION_CURRENT);
        String path = cs.getInternalFilename(doc.getCurrentContentId());

        NavigationConfig localConfig;
        try (FileInputStream fis = new FileInputStream(new File(path))) {
          localConfig = NavigationConfig.createFromStream(fis);
        }
        AppianVersion currentAppianVersion =
            ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getAppianVersionMetadata();
        // The merge runs only when the stored config has no version or is older than the running
        // version, so each upgrade merges once and equal or newer configs are left alone.
        if (localConfig.getAppianVersion() == null
            || currentAppianVersion.compareTo(AppianVersion.parseVersion(localConfig.getAppianVersion())) > 0) {
          localConfig.merge(baseConfig);
          // Set the version of the current detected config.
          localConfig.setAppianVersion(currentAppianVersion.toString());
          InputStream inStream = new ByteArrayInputStream(localConfig.toXml(true).getBytes("UTF-8"));
          ContentUtils.createDocumentVersion(doc, inStream, ContentConstants.UNIQUE_FOR_PARENT, cs);
        }
      } catch (Exception e) {
        LOG.error("Could not merge navigation-config stored in content with the one provided by default.", e);
      }

      NavigationService adminNavigationService = ServiceLocator.getNavigationService(ServiceLocator.getAdministratorServiceContext());
      removeDesignerTabs(adminNavigationService);
    } else {
      LOG.error("Default navigation-config could not be loaded. Migration cannot continue.");
    }
  }
  
  /**
   * Removal step i + 1 handles TABS_TO_REMOVE[i], and a flag version of size means every step is
   * done. New paths must be appended, because reordering would make recorded steps refer to other
   * tabs.
   */
  void removeDesignerTabs(NavigationService adminNavigationService) throws AppianException {
    final MigrationFlag migrationFlag = new MigrationFlag(MIGRATION_FLAG_NAME);
    final int size = TABS_TO_REMOVE.size();

    // Only remove tabs if not all removal steps have been recorded yet
    if (!migrationFlag.hasMigrationOccurred(size)) {
      // A copy is taken because Arrays.asList is fixed-size and tabs are removed from this list.
      final List<NavigationButton> designerTabs = new ArrayList<NavigationButton>(
          Arrays.asList(adminNavigationService.getAllNavigationButtons()));        

      // Step i + 1 removes the i-th tab; steps already recorded by the flag are skipped
      for (int i = 0; i < size; i++) {
        // For example, with the flag at 1 only the forums tab (step 2) is removed; with the flag
        // at 0 both are removed.
        if (!migrationFlag.hasMigrationOccurred(i + 1)) {
          // Remove this tab
          final String pathToRemove = TABS_TO_REMOVE.get(i);
          removeTab(designerTabs, pathToRemove);
        }
      }
      
      // Replace the whole tab set with the remaining tabs
      adminNavigationService.updateNavigationButtons(designerTabs.toArray(new NavigationButton[designerTabs.size()]));

      // Record that all removal steps are done
      migrationFlag.setMigrationOccurred(size);
    }
  }

  /**
   * Remove all tabs that represent the path
   * this loop might not be the most optimal way 
   * to remove the elements that matches the criteria
   * but the number of elements will be very small.
   * 
   * @param tabs reference to the list of tabs to remove from
   * @param pathToRemove path of the tabs to remove
   */
  private void removeTab(final List<NavigationButton> tabs, String pathToRemove) {
    // Walking backwards keeps the indexes of unvisited tabs stable when one is removed, and
    // removes every tab with that path, not just the first.
    for (int i = tabs.size() - 1; i >= 0; i--) {
      if (tabs.get(i).getPath().equals(pathToRemove)) {
        tabs.remove(i);
      }
    }
  }
}
