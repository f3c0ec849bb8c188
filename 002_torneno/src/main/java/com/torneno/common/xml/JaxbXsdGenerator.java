/*
 * Generates XML Schema files from JAXB-bound classes or packages and bundles them into a temporary
 * zip file. Callers pass either a set of classes, or a set of package names with a class loader.
 * Both paths build a JAXBContext and hand it to the zip method. That method has the context write
 * one schema per namespace into a fresh temporary directory, naming each file with
 * IxPackageAccessor's datatype filename for that namespace. It then copies each schema into a zip
 * entry under the datatype base path. The schema files and the directory are deleted afterwards,
 * leaving only the returned zip, which the caller owns.
 */
package com.torneno.common.xml;

import com.torneno.common.net.URI;
import com.torneno.ix.Type;
import com.torneno.ix.xml.IxPackageAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JaxbXsdGenerator {
  private static final Logger LOG = Logger.getLogger(JaxbXsdGenerator.class);

  private static final String JAXB_CONTEXT_PATH_ELEMENT_SEPARATOR = ":";

  public File generateXsdsZipFile(Set<Class<?>> classes) throws JAXBException, IOException {
    final JAXBContext ctx = getJaxbContext(classes);
    return generateXsdsZipFile(ctx);
  }

  public JAXBContext getJaxbContext(Set<Class<?>> classes) throws JAXBException {
    // An empty set is rejected as well, and both cases throw NullPointerException.
    if (classes==null || classes.isEmpty()) {
      throw new NullPointerException("The classes argument must not be null or empty.");
    }
    LOG.debug("Parsing classes " + classes + " with JAXB.");
    Class<?>[] classesArray = classes.toArray(new Class[classes.size()]);


    return JAXBContext.newInstance(classesArray);
  }

  public File generateXsdsZipFile(Set<String> packages, ClassLoader cl) throws JAXBException, IOException {
    final JAXBContext ctx = getJaxbContext(packages, cl);
    return generateXsdsZipFile(ctx);
  }

  public JAXBContext getJaxbContext(Set<String> packages, ClassLoader cl) throws JAXBException {
    if (packages==null || packages.isEmpty()) {
      throw new NullPointerException("The packages argument must not be null or empty.");
    }
    LOG.debug("Parsing packages " + packages + " with JAXB.");
    // A JAXB context path is a colon-separated list of package names, so {a.b, c.d} becomes
    // "a.b:c.d", and each package is resolved through cl.
    final String jaxbContextPath = StringUtils.join(packages, JAXB_CONTEXT_PATH_ELEMENT_SEPARATOR);

    return JAXBContext.newInstance(jaxbContextPath, cl);
  }

  public File generateXsdsZipFile(JAXBContext ctx) throws IOException {
    final Map<String, File> nsUriToXsdFileMap = new LinkedHashMap<String, File>();
    File tempDir = null;
    try {
      // Generate a XSD Schema for each namespace
      LOG.debug("Generating XSDs...");

      // Create a temp dir
      tempDir = File.createTempFile(getClass().getSimpleName() + "-", "");
      // createTempFile only reserves a unique name as a plain file; deleting it and making a
      // directory under that name gives a unique temporary directory.
      tempDir.delete();
      tempDir.mkdir();

      final File dir = tempDir;
      // JAXB calls the resolver once per namespace, and each call records where that schema went
      // so the loop below can read it back.
      ctx.generateSchema(new SchemaOutputResolver() {
        @Override
        public Result createOutput(String namespaceUri, String suggestedFileName) throws IOException {
          final QName qName = new QName(namespaceUri, "");
          final String ixLikeSchemaLocation = IxPackageAccessor.INSTANCE.getFilename(Type.DATATYPE, qName);
          final File xsdFile = new File(dir, ixLikeSchemaLocation);
          // The LinkedHashMap keeps namespaces in the order JAXB produced them, which fixes the
          // order of the zip entries.
          nsUriToXsdFileMap.put(namespaceUri, xsdFile);
          final String systemId = xsdFile.toURI().toASCIIString();

          return new StreamResult(systemId);
        }
      });

      File zipFile = File.createTempFile(getClass().getSimpleName() + "-", ".zip");
      final ZipOutputStream os = new ZipOutputStream(new FileOutputStream(zipFile));
      String xsdEntriesBasePath = IxPackageAccessor.INSTANCE.getBasePath(Type.DATATYPE);
      try {

      for (Map.Entry<String, File> entry : nsUriToXsdFileMap.entrySet()) {
        String nsUri = entry.getKey();
        File xsdFile = entry.getValue();
        String schemaLocation = xsdFile.getName();
        // The file is read under its URI-encoded name, while the zip entry below keeps the
        // unencoded name taken from the map.
        xsdFile = new File(xsdFile.getParent(), URI.encode(xsdFile.getName()));

        if (LOG.isDebugEnabled()) {
          LOG.debug("Generated XSD with target namespace: " + nsUri + "\n" + FileUtils.readFileToString(xsdFile, "UTF-8"));
        }

        os.putNextEntry(new ZipEntry(xsdEntriesBasePath + schemaLocation));
        final FileInputStream is = new FileInputStream(xsdFile);
        try {
          IOUtils.copy(is, os);
        } finally {
          IOUtils.closeQuietly(is);
        }
        os.closeEntry();
      }
      // The explicit close lets write errors surface as IOException; the quiet close in the
      // finally block only matters when an earlier step threw.
      os.close();
      } finally {
        IOUtils.closeQuietly(os);
      }

      // The zip lives outside the temporary directory, so the cleanup below leaves it in place.
      return zipFile;
    } finally {
      // Cleanup
      for (File xsdTempFile : nsUriToXsdFileMap.values())
        FileUtils.deleteQuietly(xsdTempFile);
      // The directory is removed after its files; this also runs when generation fails, and
      // tempDir is still null if createTempFile threw.
      FileUtils.deleteQuietly(tempDir);
    }

  }

}
