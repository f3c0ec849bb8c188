package com.torneno.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *  Class to represent the basics for base configuration data.
 *
 *  @deprecated
 */

@Deprecated
public abstract class ConfigObject {

  static private final Logger LOG = Logger.getLogger(ConfigObject.class);

  private boolean initialized;
  private ResourceLoader loader;

  @XmlTransient
  public boolean isInitialized() {
    return initialized;
  }

  protected void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  protected void parseResource(String resource) throws Exception {
    InputStream in = null;
    try {
      in = loader.accessResource(resource);
      if (in == null) {
        LOG.error("Defined resource is not available: [" + resource + "]");
        // A missing resource is logged and skipped, and init goes on with the next one.
        return;
      }
      parse(in, resource);
    }
    finally {
      // This is null-safe, so it also covers the path where accessResource returned null.
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Parses each of the given resources, accessed through the ResourceLoader.
   * Does nothing if the object is already initialized.
   */
  public final void init(List<String> resources) {
    if (isInitialized()) {
      return;
    }
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Initializing the config object " +
            getClass().getName() +
            (resources.size() == 0 ? "" : " using the following resources: " + StringUtils.join(resources, ", ")));
      }
      prepare();

      // now parse
      for (String resource : resources) {
        parseResource(resource);
      }
      finish();
      setInitialized(true);
    }
    catch (FatalConfigurationException e) {
      // This is rethrown rather than logged. Since init declares no checked exceptions, it must be
      // unchecked.
      throw e;
    }
    catch (Exception e) {
      LOG.error(
          "An error occurred while trying to initialize the config object " +
          getClass().getName() +
          (resources.size() == 0 ? "" : " using the following resources: " + StringUtils.join(resources, ", ")),
          e);
    }
  }

  @XmlTransient
  public ResourceLoader getLoader() {
    return loader;
  }

  public void setLoader(ResourceLoader loader) {
    this.loader = loader;
  }

  /**
   * Removes any objects represented by the resource specified.
   * 
   * @param resource The resource to remove
   * @param path The fully qualified resource name
   * @throws Exception on error
   */
  public void remove(InputStream resource, String path) throws Exception {
    // By default this only logs. Subclasses that support removing resources must override it.
    LOG.error("No remove implementation method for " + getClass().getName());
  }

  /**
   * Parses the resource specified and registers any objects represented by the
   * resource.
   * 
   * @param resource The resource to parse
   * @param path The fully qualified resource name
   * @throws Exception on error
   */
  public void parse(InputStream resource, String path) throws Exception {
    parse(resource);
  }

  /**
   * Parses the resource specified and registers any objects represented by the
   * resource.
   * 
   * @param resource The resource to parse
   * @throws Exception on error
   */
  public void parse(InputStream resource) throws Exception {
    // This throws an Error, not an Exception, so a subclass that lists resources without
    // overriding parse fails init outright.
    throw new AbstractMethodError("The parse method must be overridden in the class " + getClass().getName() + " if resources are expected.");
  }

  public void finish() throws Exception {
  }

  public void prepare() throws Exception {
  }

  protected static Node parseResourceAsNode(InputStream resource) throws SAXException, IOException {
    // A new parser is created for each call, so none is shared between threads.
    DOMParser parser = new DOMParser();
    // external entities and DTDs are not resolved
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    parser.parse(new InputSource(resource));
    return parser.getDocument();
  }

  protected static String parseResourceAsString(InputStream resource) throws IOException {
    // This uses the platform default charset.
    Reader r = new InputStreamReader(resource);

    BufferedReader br = null;
    StringBuilder sb = new StringBuilder();

    try {
      br = new BufferedReader(r);

      String line = null;
      boolean first = true;
      while ((line = br.readLine()) != null) {
        // readLine drops line terminators, so lines are joined with '\n' between them.
        if (!first) {
          sb.append('\n');
        }
        sb.append(line);
        first = false;
      }
    }
    finally {
      if (br != null) {
        br.close();
      }
      // Closing br already closes r, so this second close has no further effect. Either way, the
      // caller's stream is closed on return.
      r.close();
    }

    return sb.toString();
  }

  /**
   * Gives the object a chance to close any connections, free up any memory, or
   * anything else prior to re-initialization.
   */
  protected void shutdown() throws Exception {
    // Clearing the flag lets the next init call run prepare, parse and finish again.
    initialized = false;
  }

}
