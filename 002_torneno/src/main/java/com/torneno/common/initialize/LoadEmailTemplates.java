/*
 * Runs in the finish step to make sure the email-template folder exists and to load the header and
 * footer templates into it. The folder is found through the id-by-uuid cache. If it is absent, it
 * is created in the same knowledge center as the user-pictures folder and registered as a system
 * folder. Files in the bundled directory whose base name matches the header or footer name,
 * ignoring case, are uploaded once each. Templates whose uuid already resolves are skipped. The
 * static getters resolve the template ids through the same cache.
 */
package com.torneno.common.initialize;

import com.torneno.ac.FileUploader;
import com.torneno.common.config.ConfigObject;
import com.torneno.content.IdByUuidCache;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.collaboration.Document;
import com.torneno.suiteapi.collaboration.DocumentService;
import com.torneno.suiteapi.collaboration.Folder;
import com.torneno.suiteapi.collaboration.FolderService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LoadEmailTemplates extends ConfigObject {

    private static final Logger LOG = Logger.getLogger(LoadEmailTemplates.class);

    private static final String HEADER = "emailHeader";
    private static final String FOOTER = "emailFooter";

    /**
     * The local directory that holds the template files shares its last path segment with the
     * folder name, and it is resolved through the loader in finish.
     */
    private static final String BASE_DIRECTORY = File.separator + "dataload" + File.separator + "smart-nodes" + File.separator;
    private final static String EMAIL_TEMPLATE_FOLDER_NAME = "##!folder.email_templates";

    @Override
    public void finish() throws Exception {

        ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
        FolderService fs = ServiceLocator.getFolderService(sc);
        ContentService cs = ServiceLocator.getContentService(sc);
        // The cache returns a content id, so both branches end up holding a folder id: here by
        // converting that content id, below by taking the id of the newly created folder.
        Long emailTemplateFolderId = IdByUuidCache.getIdByUuidFromCache(cs, "SYSTEM_FOLDER_EMAIL_TEMPLATES");
        if (emailTemplateFolderId != null) {
            emailTemplateFolderId = fs.getFolderIdForContentId(emailTemplateFolderId);
        } else {
            LOG.info("Email Template folder getting created for the first time.");
            //Create the folder in the knowledge center of the user pictures folder
            Long contentTempFolderId = IdByUuidCache.getIdByUuidFromCache(cs, "SYSTEM_FOLDER_USER_PICTURES");
            Long tempFolderId = fs.getFolderIdForContentId(contentTempFolderId);
            Folder tempFolder = fs.getFolder(tempFolderId);
            Long systemKCId = tempFolder.getKnowledgeCenterId();

            Folder f = new Folder();
            f.setName(EMAIL_TEMPLATE_FOLDER_NAME);
            f.setSearchable(true);
            f.setInheritSecurityFromParent(true);
            f.setKnowledgeCenterId(systemKCId);
            f.setUuid("SYSTEM_FOLDER_EMAIL_TEMPLATES");

            emailTemplateFolderId = fs.createFolder(f);
            // Registering the id under this key lets code look the folder up by key as well as by
            // uuid.
            fs.setSystemFolderId("email_template_folder_id", emailTemplateFolderId);
        }

        String emailTemplateDirPath =
                getLoader().getResource(BASE_DIRECTORY + EMAIL_TEMPLATE_FOLDER_NAME + File.separator);
        File emailTemplateDir = new File(emailTemplateDirPath);
        File[] files = emailTemplateDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            String fullFileName = files[i].getName();
            // The base name has its extension stripped before matching; for example,
            // "EmailHeader.html" gives "EmailHeader", which matches HEADER ignoring case. Files
            // matching neither name are ignored.
            String fileName = fullFileName.substring(0, fullFileName.lastIndexOf('.'));
            if (HEADER.equalsIgnoreCase(fileName)) {
                uploadTemplate(emailTemplateFolderId, files[i], "email_header_template_id",
                        "SYSTEM_DOC_EMAIL_HEADER", sc);
            } else if (FOOTER.equalsIgnoreCase(fileName)) {
                uploadTemplate(emailTemplateFolderId, files[i], "email_footer_template_id",
                        "SYSTEM_DOC_EMAIL_FOOTER", sc);
            }
        }
    }

    /**
     * Returns early when the uuid already resolves, so repeated runs never create a second
     * template. Otherwise it creates the document record and streams the file into it. For
     * example, "emailFooter.htm" gives the name "emailFooter" and the extension "htm".
     */
    private void uploadTemplate(Long folderId, File f, String templateId, String templateUuid,
            ServiceContext sc) throws Exception {
        //Skip if the template document already exists
        Long contentDocId = IdByUuidCache.getIdByUuidFromCache(sc, templateUuid);
        if (contentDocId != null) {
            return;
        }
        DocumentService ds = ServiceLocator.getDocumentService(sc);

        String fullFileName = f.getName();
        String fileName = fullFileName.substring(0, fullFileName.lastIndexOf('.'));
        String ext = fullFileName.substring(fullFileName.lastIndexOf('.') + 1);
        FileInputStream fis = new FileInputStream(f);

        Document d = new Document();
        d.setName(fileName);
        // The size is taken from the stream's available() before anything is read from it.
        d.setSize(fis.available());
        d.setFolderId(folderId);
        d.setStatus(1);
        d.setExtension(ext);
        d.setUuid(templateUuid);

        Document newDoc = ds.createDocument(d);
        FileUploader.uploadFile(fis, newDoc, true);

        // Both callers pass non-blank keys, so the new document is always registered as a system
        // document here.
        if (StringUtils.isBlank(templateId) == false) {
            ds.setSystemDocumentId(templateId, newDoc.getId());
        }
    }

    /**
     * Resolves the footer document through the same cache that uploadTemplate checks, so it is
     * null until the template has been uploaded.
     */
    public static Long getEmailFooterId(ServiceContext sc) {
        return IdByUuidCache.getIdByUuidFromCache(sc, "SYSTEM_DOC_EMAIL_FOOTER");
    }

    public static Long getEmailHeaderId(ServiceContext sc) {
        return IdByUuidCache.getIdByUuidFromCache(sc, "SYSTEM_DOC_EMAIL_HEADER");
    }

}
