/*
 * Uploads the parsed resource as the navigation configuration document, which has a fixed uuid,
 * into the folder registered under indicator_image_folder_id. The first load creates the document;
 * later loads add a new version of it. parse catches and logs any exception, so a failed upload
 * does not propagate to the caller.
 */
package com.torneno.common.initialize;

import com.torneno.ac.FileUploader;
import com.torneno.common.config.ConfigObject;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.collaboration.Document;
import com.torneno.suiteapi.collaboration.DocumentService;
import com.torneno.suiteapi.collaboration.FolderService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class LoadNavigation extends ConfigObject {
    private static final Logger LOG = Logger.getLogger(LoadNavigation.class);

    @Override
    public void parse(InputStream resource, String path) throws Exception {
        try {
            ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
            Document doc = uploadIndicatorImage(resource, path, sc);
            if (doc != null) {
                return;
            }
        } catch (Exception e) {
            // Only logged and not rethrown, unlike LoadIndicatorIcons, where errors propagate from
            // parse.
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * The document name is the path segment after the last slash, with the extension after the
     * last dot removed; for example, "/config/navigation.xml" gives "navigation" and "xml". The
     * folder comes from a system-folder key rather than a uuid.
     */
    private Document uploadIndicatorImage(InputStream is, String path, ServiceContext sc) throws Exception {
        FolderService adminFs = ServiceLocator.getFolderService(sc);
        DocumentService adminDs = ServiceLocator.getDocumentService(sc);
        ContentService adminCs = ServiceLocator.getContentService(sc);
        int back = path.lastIndexOf(".");
        int front = path.lastIndexOf("/");
        String docname = path.substring(front + 1, back);
        String ext = path.substring(back + 1, path.length());
        Long folderId = adminFs.getSystemFolderId("indicator_image_folder_id");
        Long contentId = adminCs.getIdByUuid("SYSTEM_DOC_NAVIGATION_CONFIG");
        // The uuid is stamped only on creation, so later loads find this same document and version
        // it instead of creating another.
        if (contentId == null) {
            Document d = new Document();
            d.setName(docname);
            d.setSize(is.available());
            d.setFolderId(folderId);
            d.setStatus(1);
            d.setExtension(ext);
            d.setUuid("SYSTEM_DOC_NAVIGATION_CONFIG");
            Document document = adminDs.createDocument(d);
            FileUploader.uploadFile(is,document,true);
            return document;
        } else {
            Long docId = adminDs.getDocumentIdForContentId(contentId);
            Document d = adminDs.getDocument(docId);
            d.setName(docname);
            d.setSize(is.available());
            d.setFolderId(folderId);
            d.setStatus(1);
            d.setExtension(ext);
            // createVersion returns the document that the stream is then uploaded into.
            d = adminDs.createVersion(d);
            FileUploader.uploadFile(is,d,true);
            return d;
        }
    }
}
