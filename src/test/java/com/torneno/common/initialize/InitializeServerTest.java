/*
 * Loads configuration objects with ConfigObjectRepository from an XML list resolved under a
 * FileSystemResourceLoader base folder, then checks what got loaded. The first test uses the
 * shipped config from the web application folder and compares the loaded names in order. It then
 * reads back, through the content service, documents the handlers stored: the navigation document,
 * and two shipped files compared byte for byte. The second test writes a small config in which one
 * object depends on an undefined name, and expects that object to be left out while the other
 * loads.
 */
package com.torneno.common.initialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.common.config.FileSystemResourceLoader;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class InitializeServerTest {
  @Test
  public void loadsTheConfigurationObjectsOfTheShippedConfigFileAndStoresTheirFilesInContent() throws Exception {
    // InitializeServer's config, with the web application folder as the base its README command runs in
    File webApp = new File("002_torneno/src/main/webapp");
    ConfigObjectRepository.create(new String[] {"WEB-INF/conf/dataload/config.xml"}, new FileSystemResourceLoader(webApp));

    // Order matters: the list is compared with the names in the order the repository returns them,
    // 22 in all, from struts to migrate-system-reports-62.
    assertEquals(Arrays.asList("struts", "tiles", "file-cleaning-tracker", "bundles", "locales", "smart-services", "jmx", "timer", "time-zones",
        "system-groups", "system-home-page", "navigation", "indicator-icons", "priority-icons", "email-templates",
        "system-reports", "dashboards", "migrate-data-store-jndi-names", "migrate-invalid-time-zones",
        "migrate-navigation-config", "migrate-sail-components", "migrate-system-reports-62"),
        new ArrayList<>(ConfigObjectRepository.getInstance().getConfigObjectNames()));

    ContentService content = ServiceLocator.getContentService(ServiceLocator.getAdministratorServiceContext());
    // the navigation document, which the navigation migration marked with the running version
    Document navigation = (Document) content.getVersion("SYSTEM_DOC_NAVIGATION_CONFIG", Content.VERSION_CURRENT);
    assertEquals("navigation", navigation.getName());
    String stored = new String(read(content, navigation), StandardCharsets.UTF_8);
    // Passing stored as the message prints the whole document if either marker is missing, such as
    // the version attribute of 1.0.0.
    assertTrue(stored, stored.contains("appian-version=\"1.0.0\"") && stored.contains("<tab id=\"tempo\""));
    // an icon and a template, as shipped
    Document green = (Document) content.getVersion("SYSTEM_DOC_PERFORMANCE_INDICATOR_GREEN", Content.VERSION_CURRENT);
    assertEquals("png", green.getExtension());
    // The byte comparison with the file on disk shows the icon was stored unchanged.
    assertArrayEquals(Files.readAllBytes(new File(webApp, "dataload/icons/indicatorgreen.png").toPath()), read(content, green));
    Document header = (Document) content.getVersion("SYSTEM_DOC_EMAIL_HEADER", Content.VERSION_CURRENT);
    assertArrayEquals(Files.readAllBytes(
        new File(webApp, "dataload/smart-nodes/##!folder.email_templates/emailHeader.html").toPath()), read(content, header));
  }

  @Test
  public void objectWhoseDependencyIsNotDefinedIsReportedAndTheOthersLoad() throws Exception {
    File base = Files.createTempDirectory("config").toFile();
    // base is registered before config.xml, and deleteOnExit runs in reverse order, so the file is
    // removed first and the folder is empty when it is deleted.
    base.deleteOnExit();
    new File(base, "config.xml").deleteOnExit();
    Files.write(new File(base, "config.xml").toPath(), ("<config-objects>"
        + "<config-object name=\"icons\" type=\"com.torneno.common.initialize.LoadPriorityIcons\" lazy=\"false\" depends=\"no-such-object\"/>"
        + "<config-object name=\"priority-icons\" type=\"com.torneno.common.initialize.LoadPriorityIcons\" lazy=\"false\"/>"
        + "</config-objects>").getBytes(StandardCharsets.UTF_8));
    ConfigObjectRepository.create(new String[] {"config.xml"}, new FileSystemResourceLoader(base));

    // "icons" depends on "no-such-object", which the file never defines, so only "priority-icons"
    // remains; both objects have one type, so the type is not what excludes "icons".
    assertEquals(Arrays.asList("priority-icons"), new ArrayList<>(ConfigObjectRepository.getInstance().getConfigObjectNames()));
  }

  private static byte[] read(ContentService content, Document document) throws Exception {
    // getInternalFilename maps the document's current content id to a file path, and the bytes are
    // read directly from there.
    return Files.readAllBytes(Paths.get(content.getInternalFilename(document.getCurrentContentId())));
  }
}
