/*
 * Collects report resource paths while parsing and, on finish, turns each one into a process
 * report document in the system report folder tree, recording one alias per report. parse only
 * queues paths. finish uses the administrator service context and passes each path to
 * uploadReport, which reads and deserializes the report and resolves its threshold icon ids. It
 * then creates or reuses one folder per path segment after "system-reports/", and either versions
 * the existing document or creates a new one before uploading the reserialized report.
 * REPORT_NAME_TO_UUID ties known folder and report names to fixed UUIDs so that later runs find
 * the same content.
 */
package com.torneno.common.initialize;

import com.torneno.ac.FileUploader;
import com.torneno.common.config.ConfigObject;
import com.torneno.common.config.ResourceLoader;
import com.torneno.process.analytics2.config.Alias;
import com.torneno.process.analytics2.config.AnalyticsConfig;
import com.torneno.process.analytics2.service.AppianReportFileSerializer;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.collaboration.Document;
import com.torneno.suiteapi.collaboration.DocumentService;
import com.torneno.suiteapi.collaboration.Folder;
import com.torneno.suiteapi.collaboration.FolderService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.Threshold;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LoadSystemReports extends ConfigObject {
  private static final Logger LOG = Logger.getLogger(LoadSystemReports.class);

  private static final String BASE_DIRECTORY = "system-reports/";

  /**
   * Null until finish runs; finish then replaces it with a new list and appends one Alias per
   * processed path, in path order.
   */
  List<Alias> aliases = null;

  /**
   * Keys are folder path segments and report display names; a name absent from the map yields a
   * null UUID, which is then used both for the content lookup and as the UUID of newly created
   * content.
   */
  private static final Map<String, String> REPORT_NAME_TO_UUID = ArrayUtils.toMap(new String[][] {
    {"##!folder.process_model_reports",                      "SYSTEM_FOLDER_PROCESS_MODEL_REPORTS"},
    {"##!all_process_models",                                "SYSTEM_REPORT_ALL_PROCESS_MODELS"},
    {"##!process_details_per_process_model",                 "SYSTEM_REPORT_PROCESS_DETAILS_PER_PROCESS_MODEL"},
    {"##!running_processes_per_model",                       "SYSTEM_REPORT_RUNNING_PROCESSES_PER_PROCESS_MODEL"},
    {"##!versions_per_process_model",                        "SYSTEM_REPORT_VERSIONS_PER_PROCESS_MODEL"},
    {"##!folder.process_optimization_reports",               "SYSTEM_FOLDER_PROCESS_OPTIMIZATION_REPORTS"},
    {"##!node_stats_per_pm",                                 "SYSTEM_REPORT_NODE_STATS_PER_PROCESS_MODEL"},
    {"##!node_stats_per_process",                            "SYSTEM_REPORT_NODE_STATS_PER_PROCESS"},
    {"##!folder.process_reports",                            "SYSTEM_FOLDER_PROCESS_REPORTS"},
    {"##!active_processes",                                  "SYSTEM_REPORT_ACTIVE_PROCESSES"},
    {"##!all_processes",                                     "SYSTEM_REPORT_ALL_PROCESSES"},
    {"##!cancelled_processes",                               "SYSTEM_REPORT_CANCELED_PROCESSES"},
    {"##!completed_processes",                               "SYSTEM_REPORT_COMPLETED_PROCESSES"},
    {"##!favorite_processes",                                "SYSTEM_REPORT_FAVORITE_PROCESSES"},
    {"##!my_processes",                                      "SYSTEM_REPORT_PROCESSES_STARTED_BY_ME"},
    {"##!paused_processes",                                  "SYSTEM_REPORT_PAUSED_PROCESSES"},
    {"##!problem_processes",                                 "SYSTEM_REPORT_PROCESSES_WITH_PROBLEMS"},
    {"##!subprocesses_per_process",                          "SYSTEM_REPORT_SUBPROCESSES_PER_PROCESS"},
    {"##!folder.summary_repots",                             "SYSTEM_FOLDER_SUMMARY_REPORTS"},
    {"##!favorite_process_models",                           "SYSTEM_REPORT_FAVORITE_PROCESS_MODELS"},
    {"##!most_active_process_models",                        "SYSTEM_REPORT_MOST_ACTIVE_PROCESS_MODELS"},
    {"##!statistics_across_processes",                       "SYSTEM_REPORT_STATISTICS_ACROSS_PROCESSES"},
    {"##!folder.task_reports",                               "SYSTEM_FOLDER_TASK_REPORTS"},
    {"##!active_tasks",                                      "SYSTEM_REPORT_ACTIVE_TASKS"},
    {"##!active_tasks_group",                                "SYSTEM_REPORT_ACTIVE_TASKS_GROUP"},
    {"##!active_tasks_group_members",                        "SYSTEM_REPORT_ACTIVE_TASKS_GROUP_MEMBERS"},
    {"##!all_tasks",                                         "SYSTEM_REPORT_ALL_TASKS"},
    {"##!completed_tasks",                                   "SYSTEM_REPORT_COMPLETED_TASKS"},
    {"##!current_tasks_per_process",                         "SYSTEM_REPORT_CURRENT_TASKS_PER_PROCESS"},
    {"##!favorite_tasks",                                    "SYSTEM_REPORT_FAVORITE_TASKS"},
    {"##!high_priority_tasks",                               "SYSTEM_REPORT_HIGH_PRIORITY_TASKS"},
    {"##!overdue_tasks",                                     "SYSTEM_REPORT_OVERDUE_TASKS"},
    {"##!tasks_due_today",                                   "SYSTEM_REPORT_TASKS_DUE_TODAY"},
    {"##!tasks_for_user",                                    "SYSTEM_REPORT_TASKS_FOR_USER"},
    {"##!tasks_per_pm",                                      "SYSTEM_REPORT_TASKS_PER_PROCESS_MODEL"},
  });

  /**
   * Filled in the order parse is called, which is also the order finish uploads the reports.
   */
  private final List<String> paths = new ArrayList<String>();
  
  protected List<Alias> getAliases() {
    return aliases;
  }

  @Override
  public void parse(InputStream resource, String path) throws Exception {
    // The stream is not read here; uploadReport reopens the resource by path through the loader.
    paths.add(path);
  }

  @Override
  public void finish() throws Exception {
    ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
    aliases = new ArrayList<Alias>();
    for (int i = 0; i < paths.size(); i++) {
      String resource = paths.get(i);
      // All uploads share one aliases list, so an exception on one path stops the loop and leaves
      // later paths unprocessed.
      uploadReport(resource, sc, aliases, getLoader());
    }
  }
  
  static void uploadReport(String resource, ServiceContext sc, List<Alias> aliases, ResourceLoader loader) throws IOException, Exception {
    FolderService fs = ServiceLocator.getFolderService(sc);
    DocumentService ds= ServiceLocator.getDocumentService(sc);
    ContentService cs = ServiceLocator.getContentService(sc);

    Long systemFolderId = AnalyticsConfig.getSystemReportFolderId();
    Long folderId;
    Document d;

    InputStream is = loader.accessResource(resource);
    int size;
    ProcessReport pr;
    try {
      // The size is taken from the bytes available before the stream is consumed, and is later
      // stored on the document.
      size = is.available();

      pr = AppianReportFileSerializer.deserialize(readStream(is));
    } finally {
      // Closing in finally releases the stream even when deserialization throws.
      is.close();
    }

    // Icon ids must be set before uploadReport serializes the report, or the stored file would
    // lack them.
    setThresholdIcons(pr, cs);

    List<String> folders = new ArrayList<String>();
    // For "x/system-reports/##!folder.task_reports/active.arf" this yields
    // "##!folder.task_reports/active.arf", which splits into the segments
    // ["##!folder.task_reports", "active.arf"].
    String adjusted = resource.substring(resource.indexOf(BASE_DIRECTORY) + BASE_DIRECTORY.length());
    String[] parsedResources = adjusted.split("/");
    // The last segment is the file name, so only the segments before it become folders.
    for (int j = 0; j < parsedResources.length-1; j++) {
      folders.add(parsedResources[j]);
    }

    // Folders are resolved first because a new document needs the id of its target folder.
    folderId = ensureFolderStructure(cs, fs, systemFolderId, folders);
    d = uploadReport(cs, ds, fs, pr, folderId, size);

    String name = parsedResources[parsedResources.length-1];
    // Drops everything from the first dot, so "active.arf" becomes the alias name "active"; a file
    // name with no dot makes substring throw.
    name = name.substring(0, name.indexOf('.'));
    Alias alias = new Alias();
    alias.setName(name);
    alias.setReportId(d.getId());
    aliases.add(alias);
  }

  /**
   * For each threshold, maps the default icon name to a UUID through LoadIndicatorIcons, then to a
   * content id, and stores that as the icon; a null thresholds array leaves the report unchanged.
   */
  private static void setThresholdIcons(ProcessReport pr, ContentService cs) {
    if (pr.getDisplay().getThresholds() != null){
      for (int i = 0; i < pr.getDisplay().getThresholds().length; i++) {
        Threshold t = pr.getDisplay().getThresholds()[i];
        String iconUuid = LoadIndicatorIcons.PERFORMANCE_INDICATOR_NAME_TO_UUID.get(t.getDefaultIconName());
        t.setIcon(cs.getIdByUuid(iconUuid));
      }
    }
  }

  /**
   * Consumes the caller's list from the front and recurses one level per segment, returning the
   * deepest folder id; for ["A", "B"] under root it resolves A under root, then B under A, and
   * returns B's id, and an empty list returns parent itself.
   */
  private static Long ensureFolderStructure(ContentService cs, FolderService fs, Long parent, List<String> folders) throws Exception {
    if (folders.size() == 0) return parent;

    String next = folders.remove(0);
    String reportFolderUuid = REPORT_NAME_TO_UUID.get(next);

    // A mapped folder that already exists by UUID is used without a name search, and the remaining
    // segments are walked below it; the UUID gives its content id, from which its folder id is taken.
    if(StringUtils.isNotBlank(reportFolderUuid)) {
      Long reportFolderId = cs.getIdByUuid(reportFolderUuid);
      if(reportFolderId != null) {
        return ensureFolderStructure(cs, fs, fs.getFolderIdForContentId(reportFolderId), folders);
      }
    }

    // A count of -1 fetches every child folder, and the first exact, case-sensitive name match is
    // used.
    ResultPage p = fs.getChildFoldersPaging(parent, 0, -1, Folder.SORT_BY_NAME, Constants.SORT_ORDER_ASCENDING);
    Folder existing[] = (Folder[])p.getResults();

    Folder found = null;
    for (int i = 0; i < existing.length; i++) {
      if (existing[i].getName().equals(next)) {
        found = existing[i];
        break;
      }
    }

    // A new folder is searchable, inherits its parent's security, and carries the mapped UUID so
    // that later runs reach it through the UUID branch.
    if (found == null) {
      found = new Folder();

      found.setParentFolderId(parent);
      found.setName(next);
      found.setSearchable(true);
      found.setInheritSecurityFromParent(true);
      found.setUuid(reportFolderUuid);

      Long newId = fs.createFolder(found);

      // The returned id is copied onto the object because the recursive call reads it through
      // found.getId().
      found.setId(newId);
    }

    return ensureFolderStructure(cs, fs, found.getId(), folders);
  }

  /**
   * Looks the report up by the UUID mapped to its display name, and falls back to a name search in
   * the target folder. A found document gets a new version with refreshed name, description and
   * size; otherwise a new document with extension "arf" and the mapped UUID is created. The
   * serialized report is then uploaded as the file of whichever document results.
   */
  private static Document uploadReport(ContentService contentService, DocumentService documentService, FolderService folderService, ProcessReport pr, Long folderId, int size) throws Exception {
    Long docId = null;
    Document d = null;

    String docName = pr.getDisplay().getName();
    String reportUuid = REPORT_NAME_TO_UUID.get(docName);
    Long contentId = contentService.getIdByUuid(reportUuid);

    if(contentId != null) {
      // The UUID resolves to a content id, which is converted to the document id.
      docId = documentService.getDocumentIdForContentId(contentId);
      d= documentService.getDocument(docId);
    }

    // If we could not find the report using the UUID, try to find it using its name instead.
    if(docId == null) {
      Document[] documents = folderService.getDocumentsByName(folderId, docName);
      if(documents != null && documents.length > 0) {
        // When several documents share the name, the first returned is used.
        d = documents[0];
        if(d != null) {
          LOG.warn("Could not obtain report '"+docName+"' via UUID, obtained via name instead.");
          docId = d.getId();
        }
      }
    }

    if (docId != null && d != null) {
      d.setName(docName);
      d.setDescription(pr.getDisplay().getDescription());
      d.setSize(size);
      d.setStatus(1);
      d = documentService.createVersion(d);
    }
    else {
      d = new Document();

      d.setName(docName);
      d.setDescription(pr.getDisplay().getDescription());
      d.setSize(size);
      d.setFolderId(folderId);
      d.setStatus(1);
      d.setExtension("arf");
      d.setUuid(reportUuid);

      d = documentService.createDocument(d);
      docId = d.getId();
    }

    // The report's own id is set to its document id before serializing, so the stored file refers
    // to the document holding it.
    pr.setId(docId);

    String s = AppianReportFileSerializer.serialize(pr);
    // getBytes uses the platform default charset, the same default that readStream uses when
    // decoding.
    InputStream is = new ByteArrayInputStream(s.getBytes());

    FileUploader.uploadFile(is, d, true);

    return d;
  }

  /**
   * Reads the whole stream as characters in 4096-char chunks using the platform default charset;
   * any exception is logged and the method returns null.
   */
  private static String readStream(InputStream is) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      int buf_size = 4096;
      CharArrayWriter data = new CharArrayWriter();
      char buf[] = new char[buf_size];
      for (int ret; (ret = in.read(buf, 0, buf_size)) != -1;) {
        data.write(buf, 0, ret);
      }
      return data.toString();
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }
}
