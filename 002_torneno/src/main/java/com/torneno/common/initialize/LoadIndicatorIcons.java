/*
 * For each resource path it is handed, uploads a performance-indicator image into the
 * user-pictures folder as a document with a fixed uuid. The uuid is chosen by the image's base
 * name. When no document with that uuid exists, a new one is created. Otherwise a new version of
 * the existing document is made with refreshed metadata. In both cases the stream is then uploaded
 * into the resulting document.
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
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class LoadIndicatorIcons extends ConfigObject {

    private static final Logger LOG = Logger.getLogger(LoadIndicatorIcons.class);

    /**
     * Maps the base file name, without directory or extension, to the document uuid; it holds
     * three entries.
     */
    static final Map<String, String> PERFORMANCE_INDICATOR_NAME_TO_UUID = ArrayUtils.toMap(new String[][]{
        { "indicatorgreen", "SYSTEM_DOC_PERFORMANCE_INDICATOR_GREEN" },
        { "indicatoryellow", "SYSTEM_DOC_PERFORMANCE_INDICATOR_YELLOW" },
        { "indicatorred", "SYSTEM_DOC_PERFORMANCE_INDICATOR_RED" }
    });

    @Override
    public void parse(InputStream resource, String path) throws Exception {
        ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
        FolderService fs = ServiceLocator.getFolderService(sc);
        DocumentService ds = ServiceLocator.getDocumentService(sc);
        ContentService cs = ServiceLocator.getContentService(sc);

        // The name is the text between the last slash and the last dot; for example,
        // "/icons/indicatorred.png" gives "indicatorred" and "png".
        int back = path.lastIndexOf(".");
        int front = path.lastIndexOf("/");
        String imageName = path.substring(front + 1, back);
        String ext = path.substring(back + 1, path.length());

        Long folderContentId = cs.getIdByUuid("SYSTEM_FOLDER_USER_PICTURES");
        Long folderId = fs.getFolderIdForContentId(folderContentId);

        Long docContentId;

        String docUuid = PERFORMANCE_INDICATOR_NAME_TO_UUID.get(imageName);

        docContentId = cs.getIdByUuid(docUuid);

        Document d;

        // The uuid is set only on creation; the version branch keeps the existing document's uuid
        // and rewrites only its name, size, folder, status and extension.
        if (docContentId == null) {
            d = new Document();
            d.setName(imageName);
            d.setSize(resource.available());
            d.setFolderId(folderId);
            d.setStatus(1);
            d.setExtension(ext);
            d.setUuid(docUuid);

            d = ds.createDocument(d);

        } else {
            Long docId = ds.getDocumentIdForContentId(docContentId);
            d = ds.getDocument(docId);

            d.setName(imageName);
            d.setSize(resource.available());
            d.setFolderId(folderId);
            d.setStatus(1);
            d.setExtension(ext);

            d = ds.createVersion(d);
        }
        // The document returned by createDocument or createVersion is the target of the upload.
        FileUploader.uploadFile(resource, d, true);
    }
}
