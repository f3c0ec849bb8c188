/*
 * Runs several startup handlers against in-memory services registered once for the class and
 * checks the visible effect of each. The effects are creator group ids set on the design service,
 * a report file rejected on upload, a configuration MBean on the platform server, and navigation
 * buttons rewritten once. The navigation test uses an anonymous NavigationService that records
 * each update as a list of paths. The platform MBean server is JVM-wide, and nothing here
 * unregisters the MBean, so it stays registered for later tests.
 */
package com.torneno.common.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.common.config.FileSystemResourceLoader;
import com.torneno.process.analytics2.config.Alias;
import com.torneno.security.authz.SystemRole;
import com.torneno.services.inmemory.InMemoryProcessDesignService;
import com.torneno.services.inmemory.InMemoryServices;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.portal.NavigationButton;
import com.torneno.suiteapi.portal.NavigationService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

public class InitializeHandlersTest {
  @BeforeClass
  public static void registerServices() {
    InMemoryServices.register();
  }

  @Test
  public void systemGroupsHandlerActivatesTheCreatorGroupsOnTheDesignEngine() throws Exception {
    // Only finish is called; the expected ids below come from SystemRole, not from stored data.
    new InitializeSystemGroups().finish();

    // The cast relies on the registered in-memory services providing an
    // InMemoryProcessDesignService under this name.
    InMemoryProcessDesignService design = (InMemoryProcessDesignService) ServiceLocator.getService(
        ServiceLocator.getAdministratorServiceContext(), "extended-process-design-service");
    assertEquals(SystemRole.PROCESS_MODEL_CREATOR.getGroupId(), design.getProcessModelCreatorsGroupId());
    assertEquals(SystemRole.QUICK_APP_CREATOR.getGroupId(), design.getQuickAppCreatorsGroupId());
  }

  @Test
  public void systemReportsHandlerRefusesAFileNamingAClassThatNoReportHolds() throws Exception {
    File base = Files.createTempDirectory("dataload").toFile();
    File report = new File(base, "system-reports/plain.arf");
    report.getParentFile().mkdir();
    // The file is a well-formed XMLDecoder document describing a ProcessReport with id 7, and
    // uploadReport must still reject it with the message checked below.
    Files.write(report.toPath(), ("<java class=\"java.beans.XMLDecoder\">"
        + "<object class=\"com.torneno.suiteapi.process.analytics2.ProcessReport\"><void property=\"id\">"
        + "<object class=\"java.lang.Long\"><string>7</string></object></void></object></java>").getBytes(StandardCharsets.UTF_8));
    // deleteOnExit deletes in reverse order of registration, so the report goes before its folder
    // and the folder before the base, each one empty by then.
    report.deleteOnExit();
    report.getParentFile().deleteOnExit();
    base.deleteOnExit();

    try {
      LoadSystemReports.uploadReport("system-reports/plain.arf", ServiceLocator.getAdministratorServiceContext(),
          new ArrayList<Alias>(), new FileSystemResourceLoader(base));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Not a report file", e.getMessage());
    }
  }

  @Test
  public void jmxHandlerRegistersTheConfigurationWithThePlatformServer() throws Exception {
    MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
    // Only prepare runs; the registration has to exist after it, without finish.
    new InitializeJMX().prepare();

    assertTrue(platform.isRegistered(
        new ObjectName("com.torneno.suite.cfg:type=CompositeConfiguration")));
  }

  @Test
  public void designerTabsAreRemovedOnceAndTheOtherTabsKept() throws Exception {
    // One entry per updateNavigationButtons call, so the list size shows how many times the
    // migration wrote.
    final List<List<String>> updates = new ArrayList<List<String>>();
    NavigationService navigation = new NavigationService() {
      @Override
      public NavigationButton[] getAllNavigationButtons() {
        // Four buttons: a forums path twice, the tempo path, and the first path in TABS_TO_REMOVE.
        return new NavigationButton[] {tab("/forums/viewAllForums.do"), tab("/tempo"),
            tab(MigrateNavigationConfig.TABS_TO_REMOVE.get(0)), tab("/forums/viewAllForums.do")};
      }

      @Override
      public void updateNavigationButtons(NavigationButton[] buttons) {
        List<String> paths = new ArrayList<String>();
        for (NavigationButton button : buttons) {
          paths.add(button.getPath());
        }
        updates.add(paths);
      }
    };

    // a start that ran the navigation migration has recorded it already
    new MigrationFlag(MigrateNavigationConfig.MIGRATION_FLAG_NAME).unSetMigrationOccurred();
    // The first call runs the migration, because the flag was just unset; the second call must
    // write nothing.
    new MigrateNavigationConfig().removeDesignerTabs(navigation);
    new MigrateNavigationConfig().removeDesignerTabs(navigation);

    // Exactly one update, holding only "/tempo": the forums entries and the listed tab are all
    // left out of the written array.
    assertEquals(Arrays.asList(Arrays.asList("/tempo")), updates);
  }

  /**
   * Builds a button that has only its path set, the one property the fake service reads back.
   */
  private static NavigationButton tab(String path) {
    NavigationButton button = new NavigationButton();
    button.setPath(path);
    return button;
  }
}
