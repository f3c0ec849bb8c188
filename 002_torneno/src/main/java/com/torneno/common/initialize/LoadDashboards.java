/*
 * Recreates two system dashboard pages during the prepare step. For each page it looks up the
 * existing id by a fixed system uuid, deletes that page if there is one, then builds a new page in
 * its place. Each builder creates a public one-zone page with no portlets and makes the
 * administrator user its only named administrator. It then publishes the draft, adds portlets
 * through the static helpers that create a portlet and place it by zone and index, and finally
 * approves the draft. All calls run under the administrator service context.
 */
package com.torneno.common.initialize;

import com.torneno.ap2.LocaleConfig;
import com.torneno.common.config.ConfigObject;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidPageException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.portal.AdministrationService;
import com.torneno.suiteapi.portal.Page;
import com.torneno.suiteapi.portal.PageRoleMap;
import com.torneno.suiteapi.portal.PageService;
import com.torneno.suiteapi.portal.Portlet;
import com.torneno.suiteapi.portal.PortletService;
import com.torneno.util.BundleUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class LoadDashboards extends ConfigObject {

    private static final Logger LOG = Logger.getLogger(LoadDashboards.class);
    /**
     * Loaded once when the class loads, using the bootstrap locale; it supplies the localized
     * names of the portlets added to the dashboards.
     */
    private static final ResourceBundle BUNDLE = BundleUtils.getBundle(BundleUtils.getBundleName(LoadDashboards.class), LocaleConfig.getBootstrapLocale());

    /**
     * These uuids are stamped onto the pages the builders create, so the lookup in prepare on a
     * later run finds those same pages and replaces them.
     */
    public static final String PROCESS_MODEL_DASHBOARD_UUID = "SYSTEM_PAGE_PROCESS_MODEL_DASHBOARD";
    public static final String PROCESS_DASHBOARD_UUID = "SYSTEM_PAGE_PROCESS_DASHBOARD";

    /**
     * The model dashboard is fully replaced before the process dashboard is touched, so if its
     * creation throws, the process dashboard is left as it was.
     */
    @Override
    public void prepare() throws Exception {

        ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
        AdministrationService pas = ServiceLocator.getPortalAdministrationService(sc);

        Long pmdId = pas.getSystemPageId(PROCESS_MODEL_DASHBOARD_UUID);
        // A null id means no page carries this uuid yet, so there is nothing to remove and
        // creation goes ahead directly.
        if (pmdId != null) {
            deletePage(pmdId);
        }
        pmdId = createProcessModelDashboard();
        LOG.info("Created Process Model Dashboard " + "(uuid=" + PROCESS_MODEL_DASHBOARD_UUID + ") Id=" + pmdId);

        Long pdId = pas.getSystemPageId(PROCESS_DASHBOARD_UUID);
        if (pdId != null) {
            deletePage(pdId);
        }
        pdId = createProcessDashboard();
        LOG.info("Created Process Dashboard " + "(uuid=" + PROCESS_DASHBOARD_UUID + ") Id=" + pdId);
    }

    /**
     * Swallows every failure so prepare always goes on to create the replacement page: a missing
     * page is logged as a warning and any other exception as an error.
     */
    private void deletePage(Long pageId) {
        try {
            ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
            PageService ps = ServiceLocator.getPageService(sc);
            ps.deletePage(pageId);
        }
        catch (InvalidPageException e) {
            LOG.warn("Page does not exist: id=" + pageId, e);
        }
        catch (Exception e) {
            LOG.error("An error occured while deleting the page: id=" + pageId, e);
        }
    }

    /**
     * Builds the process model dashboard: a running-processes report at zone 0, index 0 and a
     * process launcher at zone 0, index 1, both in the page's single zone. The page is created
     * before the try block, so if a later step fails the page already exists; its id is logged and
     * the exception is rethrown to prepare.
     */
    static Long createProcessModelDashboard() throws Exception
    {

        ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
        User adminUser = ServiceLocator.getAdministratorUser();
        PageService ps = ServiceLocator.getPageService(sc);

        Page processModelDetails = new Page();
        processModelDetails.setCreator(adminUser.getUsername());
        processModelDetails.setDateCreated(new java.sql.Timestamp(System.currentTimeMillis()));

        // Type 2, the single zone and the home.1 template together fix the layout that the later
        // addPortlet calls target with zone 0.
        processModelDetails.setType(2);
        processModelDetails.setName("Process Model Dashboard");
        processModelDetails.setDescription("The default template page for Process Model Dashboards");
        processModelDetails.setPublic(true);
        processModelDetails.setApprovalRequired(true);

        // Create Portlet Layout
        processModelDetails.setZoneCount(1);
        processModelDetails.setTemplate("portal.template.home.1");

        // Leave empty
        Portlet emptyPortlets[][] = new Portlet[0][0];
        processModelDetails.setPortlets(emptyPortlets);

        processModelDetails.setUuid(PROCESS_MODEL_DASHBOARD_UUID);

        // The returned id is the handle that the role map, publish, portlet and approve calls all
        // use.
        Long pageId = ps.createPage(processModelDetails);
        try {
            PageRoleMap prm = new PageRoleMap();
            prm.setAdministrators(new String[] {adminUser.getUsername()});
            // Only the administrator user is named; the editor and viewer lists and the
            // administrator and editor groups are set to empty arrays.
            prm.setEditors(new String[] {});
            prm.setViewers(new String[] {});
            Long[] emptyGroups = new Long[] {};
            prm.setAdministratorGroups(emptyGroups);
            prm.setEditorGroups(emptyGroups);
            ps.setRoleMapForPage(pageId, prm);

            // Publishing comes before the portlets are added, and approval comes last, because the
            // page was marked as requiring approval.
            ps.publishDraft(pageId);

            addReportPortletToPage(sc, "SYSTEM_REPORT_RUNNING_PROCESSES_PER_PROCESS_MODEL", BundleUtils.getText(BUNDLE, "processes_per_pm_report"), pageId, 0, 0);

            addLauncherPortletToPage(sc, pageId, 0, 1);

            // The fetched page is not used; only the approveDraft call that follows changes state.
            ps.getPage(pageId);
            ps.approveDraft(pageId);
        } catch (Exception e) {
            LOG.error("Error during initializing process model dashboard page, pageId = " + pageId, e);
            throw e;
        }
        return pageId;
    }

    /**
     * Follows the same steps as createProcessModelDashboard, except that it adds only one portlet,
     * a current-tasks report at zone 0, index 0, and no launcher.
     */
    static Long createProcessDashboard() throws Exception
    {
        ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
        User adminUser = ServiceLocator.getAdministratorUser();
        PageService ps = ServiceLocator.getPageService(sc);

        Page processModelDetails = new Page();
        processModelDetails.setCreator(adminUser.getUsername());
        processModelDetails.setDateCreated(new java.sql.Timestamp(System.currentTimeMillis()));

        processModelDetails.setType(2);
        processModelDetails.setName("Process Dashboard");
        processModelDetails.setDescription("The default template page for Process Dashboards");
        processModelDetails.setPublic(true);
        processModelDetails.setApprovalRequired(true);

        // Create Portlet Layout
        processModelDetails.setZoneCount(1);
        processModelDetails.setTemplate("portal.template.home.1");

        // Leave empty
        Portlet emptyPortlets[][] = new Portlet[0][0];
        processModelDetails.setPortlets(emptyPortlets);

        processModelDetails.setUuid(PROCESS_DASHBOARD_UUID);

        Long pageId = ps.createPage(processModelDetails);
        try {

            PageRoleMap prm = new PageRoleMap();
            prm.setAdministrators(new String[] {adminUser.getUsername()});
            prm.setEditors(new String[] {});
            prm.setViewers(new String[] {});
            Long[] emptyGroups = new Long[] {};
            prm.setAdministratorGroups(emptyGroups);
            prm.setEditorGroups(emptyGroups);
            ps.setRoleMapForPage(pageId, prm);

            ps.publishDraft(pageId);

            addReportPortletToPage(sc, "SYSTEM_REPORT_CURRENT_TASKS_PER_PROCESS", BundleUtils.getText(BUNDLE, "tasks_per_process_report"), pageId, 0, 0);

            ps.getPage(pageId);
            ps.approveDraft(pageId);

        } catch (Exception e) {
            LOG.error("Error during initializing process dashboard page, pageId = " + pageId, e);
            throw e;
        }
        return pageId;
    }

    /**
     * Creates a report portlet owned by the service context's identity and attaches it to the page
     * at the given zone and index. The report is referenced by the content id resolved from
     * reportUuid, not by the uuid itself.
     */
    private static void addReportPortletToPage(ServiceContext sc, String reportUuid, String name, Long pageId, int zone, int index) throws Exception {
        PortletService portletService = ServiceLocator.getPortletService(sc);
        PageService pgs = ServiceLocator.getPageService(sc);

        Portlet portlet = new Portlet();
        portlet.setCreator(sc.getIdentity().getIdentity());
        portlet.setDateCreated(new java.sql.Timestamp(System.currentTimeMillis()));
        portlet.setPublic(true);
        portlet.setShareable(false);
        portlet.setInheritsSecurity(true);
        portlet.setFrame("portlet.default");
        portlet.setPortletType("portal.portlet.report");
        portlet.setName(name);
        ContentService cs = ServiceLocator.getContentService(sc);
        Long reportId = cs.getIdByUuid(reportUuid);

        Map<String, Object> parameters = new HashMap<String, Object>();
        // These entries make the portlet take its context from the dashboard and hide the report
        // toolbar.
        parameters.put("useDashboardContext", Boolean.TRUE);
        parameters.put("reportId", reportId);
        parameters.put("showToolbar", Boolean.FALSE);
        portlet.setParameters(parameters);

        // The portlet must exist first; its new id is what addPortlet places on the page.
        Long portletId = portletService.createPortlet(portlet);
        pgs.addPortlet(pageId, portletId, zone, index);
    }

    /**
     * Same construction as the report helper, but with the launcher portlet type and no report
     * lookup; both the portlet name and its title come from the bundle.
     */
    private static void addLauncherPortletToPage(ServiceContext sc, Long pageId, int zone, int index) throws Exception {
        PortletService portletService = ServiceLocator.getPortletService(sc);
        PageService pgs = ServiceLocator.getPageService(sc);

        Portlet portlet = new Portlet();
        portlet.setCreator(sc.getIdentity().getIdentity());
        portlet.setDateCreated(new java.sql.Timestamp(System.currentTimeMillis()));
        portlet.setPublic(true);
        portlet.setShareable(false);
        portlet.setInheritsSecurity(true);
        portlet.setFrame("portlet.default");
        portlet.setPortletType("process.portlet.launcher");
        portlet.setName(BundleUtils.getText(BUNDLE, "process_launcher"));

        Map<String, Object> parameters = new HashMap<String, Object>();
        // Launcher options: popStartForm and redirect are passed as strings, while the other flags
        // are Boolean objects.
        parameters.put("portletTitle", BundleUtils.getText(BUNDLE, "process_launcher.portletTitle"));
        parameters.put("useDashboardContext", Boolean.TRUE);
        parameters.put("popStartForm", "true");
        parameters.put("redirect", "inchannel");
        parameters.put("hasStartForm", Boolean.FALSE);
        parameters.put("useButton", Boolean.TRUE);
        parameters.put("refreshPage", Boolean.TRUE);
        portlet.setParameters(parameters);

        Long portletId = portletService.createPortlet(portlet);
        pgs.addPortlet(pageId, portletId, new Integer(zone), index);

    }

}
