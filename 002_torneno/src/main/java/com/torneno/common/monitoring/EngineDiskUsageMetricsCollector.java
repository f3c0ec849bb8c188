/*
 * Collects disk usage figures for an engine installation's logs folder, its archived processes
 * partition and the gateway folders this host runs, all kept in one static metrics object. A
 * static initializer fills the folder list once, on class load. It takes the logs path from suite
 * configuration, reads the archived path from an XML config file in the engine conf folder, and
 * derives gateway folders from a topology file on the classpath. The topology path unmarshals
 * every server, picks the first whose host matches this machine, and numbers its gateways after
 * those declared by earlier servers. getDiskUsage then refreshes all folders, counts .kdb files in
 * the gateway ones and returns per-folder statistics as lists, while resetCollector clears the
 * shared state.
 */
package com.torneno.common.monitoring;

import com.torneno.kougar.driver.ServerTopology;
import com.torneno.kougar.driver.Topology;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.util.DOMUtils;
import com.torneno.util.JAXBUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.DirectoryScanner;
import org.w3c.dom.Document;

/**
 * This class aggregates metrics surrounding the disk usage of various AE system folders into a collection
 * of metrics and
 * various getter methods to transform the metrics into a format suitable for data collection. 
 */
public class EngineDiskUsageMetricsCollector extends DiskUsageMetricsCollector {
  
  private final static Logger LOG = Logger.getLogger(EngineDiskUsageMetricsCollector.class);
  
  /**
   * Both topology names start with '/', so getResourceAsStream resolves them from the classpath
   * root; the custom file is tried before the default.
   */
  protected static final String CUSTOM_TOPOLOGY_CONFIGURATION_FILE = "/appian-topology.xml";
  protected static final String DEFAULT_TOPOLOGY_CONFIGURATION_FILE = "/appian-local-topology.xml";
  protected static final String DEFAULT_ARCHIVED_PROCESSES_CONFIGURATION_FILE = "archived-process-config.xml";
  /**
   * In Ant glob syntax '?' needs exactly one character and '*' any run, so this matches e.g.
   * archived-process-config-node2.xml but never the plain default name, which is only looked up
   * when no such file exists.
   */
  protected static final String CUSTOM_ARCHIVED_PROCESSES_CONFIGURATION_FILE_PATTERN = "archived-process-config?*.xml";
  
  /**
   * Evaluated as a string, this yields the text of the first partition element in document order.
   */
  private static final String ARCHIVED_PROCESS_PARTITION_XPATH = "//partition/text()";
  /**
   * Replaced wherever it appears in the partition text by the engine server path.
   */
  private static final String ARCHIVED_PROCESS_BASE_PATH_TOKEN = "$(AE_SVR)";
  
  /**
   * Topology hosts equal to either of these two values count as this machine without any address
   * lookup.
   */
  private static final String SERVER_NAME_LOCALHOST = "localhost";
  private static final String SERVER_NAME_LOCALHOST_IP = "127.0.0.1";
  
  /**
   * Matches only files directly inside a gateway folder, not in subfolders, and case-sensitively,
   * so a .KDB file is not counted.
   */
  private static final String KDB_FILE_NAME_PATTERN = "*.kdb";
  
  /**
   * Metric object details related AE System component folder sizes.
   * Used for all disk usage metrics calculations.
   */
  private static EngineDiskUsageMetrics metrics = new EngineDiskUsageMetrics();
  
  /**
   * Number of recognised engines declared for this host; it grows on every call to
   * initializeGatewayFoldersForServer and is zeroed only by resetCollector.
   */
  private static long engineCount = 0;
  
  //Disk folders that represent different gateways and their default file paths.
  public enum EngineGatewayProperty {
    /**
     * Each constant ties the engine name used in the topology file to a folder path relative to
     * the engine server directory and a label; the label ends with a space so the gateway number
     * can be appended, e.g. 'process-exec03 GW ' plus 2 gives 'process-exec03 GW 2'.
     */
    FORUMS("forums", "forums", "forums GW "),
    NOTIFY("notify", "notifications", "notifications GW "), 
    /**
     * Shares its path and label with NOTIFY, so the first gateway of each resolves to
     * notifications/gw1 under the same label.
     */
    NOTIFY_EMAIL("notify-email", "notifications", "notifications GW "), 
    CHANNELS("channels", "channels", "channels GW "), 
    CONTENTS("content", "collaboration", "collaboration GW "), 
    COLLAB_STATS("collaboration-statistics", "collaboration", "collaboration GW "), 
    PERSONALIZATION("personalization", "personalization", "personalization GW "),
    PORTAL("portal", "portal", "portal GW "),
    METADATA("metadata", "metadata", "metadata GW "),
    /**
     * Path segments are joined with File.separator, so the relative paths follow the platform's
     * separator.
     */
    DESIGN("process-design", "process" + File.separator + "design", "process-design GW "),
    ANALYTICS_0("process-analytics0", "process" + File.separator + "analytics" + File.separator + "0000", "process-analytics0000 GW "),
    EXECUTION_0("process-execution0", "process" + File.separator + "exec" + File.separator + "00", "process-exec00 GW "),
    ANALYTICS_1("process-analytics1", "process" + File.separator + "analytics" + File.separator + "0001", "process-analytics0001 GW "),
    EXECUTION_1("process-execution1", "process" + File.separator + "exec" + File.separator + "01", "process-exec01 GW "),
    ANALYTICS_2("process-analytics2", "process" + File.separator + "analytics" + File.separator + "0002", "process-analytics0002 GW "),
    EXECUTION_2("process-execution2", "process" + File.separator + "exec" + File.separator + "02", "process-exec02 GW "),
    ANALYTICS_3("process-analytics3", "process" + File.separator + "analytics" + File.separator + "0003", "process-analytics0003 GW "),
    EXECUTION_3("process-execution3", "process" + File.separator + "exec" + File.separator + "03", "process-exec03 GW "),
    ANALYTICS_4("process-analytics4", "process" + File.separator + "analytics" + File.separator + "0004", "process-analytics0004 GW "),
    EXECUTION_4("process-execution4", "process" + File.separator + "exec" + File.separator + "04", "process-exec04 GW "),
    ANALYTICS_5("process-analytics5", "process" + File.separator + "analytics" + File.separator + "0005", "process-analytics0005 GW "),
    EXECUTION_5("process-execution5", "process" + File.separator + "exec" + File.separator + "05", "process-exec05 GW "),
    ANALYTICS_6("process-analytics6", "process" + File.separator + "analytics" + File.separator + "0006", "process-analytics0006 GW "),
    EXECUTION_6("process-execution6", "process" + File.separator + "exec" + File.separator + "06", "process-exec06 GW "),
    ANALYTICS_7("process-analytics7", "process" + File.separator + "analytics" + File.separator + "0007", "process-analytics0007 GW "),
    EXECUTION_7("process-execution7", "process" + File.separator + "exec" + File.separator + "07", "process-exec07 GW "),
    ANALYTICS_8("process-analytics8", "process" + File.separator + "analytics" + File.separator + "0008", "process-analytics0008 GW "),
    EXECUTION_8("process-execution8", "process" + File.separator + "exec" + File.separator + "08", "process-exec08 GW "),
    ANALYTICS_9("process-analytics9", "process" + File.separator + "analytics" + File.separator + "0009", "process-analytics0009 GW "),
    EXECUTION_9("process-execution9", "process" + File.separator + "exec" + File.separator + "09", "process-exec09 GW "),
    ANALYTICS_10("process-analytics10", "process" + File.separator + "analytics" + File.separator + "0010", "process-analytics0010 GW "),
    EXECUTION_10("process-execution10", "process" + File.separator + "exec" + File.separator + "10", "process-exec10 GW "),
    ANALYTICS_11("process-analytics11", "process" + File.separator + "analytics" + File.separator + "0011", "process-analytics0011 GW "),
    EXECUTION_11("process-execution11", "process" + File.separator + "exec" + File.separator + "11", "process-exec11 GW "),
    ANALYTICS_12("process-analytics12", "process" + File.separator + "analytics" + File.separator + "0012", "process-analytics0012 GW "),
    EXECUTION_12("process-execution12", "process" + File.separator + "exec" + File.separator + "12", "process-exec12 GW "),
    ANALYTICS_13("process-analytics13", "process" + File.separator + "analytics" + File.separator + "0013", "process-analytics0013 GW "),
    EXECUTION_13("process-execution13", "process" + File.separator + "exec" + File.separator + "13", "process-exec13 GW "),
    ANALYTICS_14("process-analytics14", "process" + File.separator + "analytics" + File.separator + "0014", "process-analytics0014 GW "),
    EXECUTION_14("process-execution14", "process" + File.separator + "exec" + File.separator + "14", "process-exec14 GW "),
    ANALYTICS_15("process-analytics15", "process" + File.separator + "analytics" + File.separator + "0015", "process-analytics0015 GW "),
    EXECUTION_15("process-execution15", "process" + File.separator + "exec" + File.separator + "15", "process-exec15 GW ");
    
    private String engineName;
    private String gatewayPath;
    private String displayName;
    
    private EngineGatewayProperty(String name, String path, String displayName) {
      this.engineName = name;
      this.gatewayPath = path;
      this.displayName = displayName;
    }
    
    public String getEngineName() {
      return engineName;
    }
    
    public String getGatewayPath() {
      return gatewayPath;
    }
    
    public String getDisplayName() {
      return displayName;
    }
    
    /**
     * Linear, case-sensitive scan over all constants; a name with no match, null included, returns
     * null, which callers treat as an unknown gateway.
     */
    public static EngineGatewayProperty getEnumByEngineName(String name) {
      for(EngineGatewayProperty e : EngineGatewayProperty.values()) {
        if(e.getEngineName().equals(name)) {
          return e;
        }
      }
      return null;
    }
    
  }
  
  static {

    //Initialize the white-listed folders
    initializeLogsFolder();
    
    // Runs between the logs and gateway initializers, so the folder list keeps the order logs,
    // archived processes, gateways.
    initializeArchivedProcessesFolder();
    
    //Add folders representing engine gateways
    initializeGatewayFolders();
  }
  
  /**
   * Finds the archived process config in the engine conf folder, reads its partition path with the
   * engine server path substituted, and adds it as 'Archived Processes'; a missing file or a read
   * or XPath failure only logs an error, so class loading continues.
   */
  protected static void initializeArchivedProcessesFolder() {
    
    SuiteConfiguration suiteConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);

    String engineConfFolder = suiteConfig.getEngineServerConfPath();
    
    String xmlPath = getConfigFilePath(engineConfFolder, CUSTOM_ARCHIVED_PROCESSES_CONFIGURATION_FILE_PATTERN, DEFAULT_ARCHIVED_PROCESSES_CONFIGURATION_FILE);
    
    if(xmlPath != null) {
      
      // try-with-resources closes the config stream whether or not parsing succeeds.
      try (InputStream archivedConfig = Files.newInputStream(Paths.get(xmlPath))) {
        String partitionPath = getArchivedProcessFolderFromConfig(archivedConfig, suiteConfig.getEngineServer());
        metrics.getFolders().add(new EngineSystemDiskPartition(new File(partitionPath), "Archived Processes"));
      }
      catch(XPathExpressionException | IOException e) {
        LOG.error("Error retrieving the archived processes folder name from the configuration file. The archived processes folder will not be monitored.");
      }
    }
    else {
      LOG.error("Error retrieving the archived processes folder name from the configuration file. The archived processes folder will not be monitored.");
    }
  }
  
  /**
   * Adds the configured AE logs folder as 'Logs'; the static initializer registers it first.
   */
  protected static void initializeLogsFolder() {

    SuiteConfiguration suiteConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);

    metrics.getFolders().add(new EngineSystemDiskPartition(new File(suiteConfig.getAeLogs()), "Logs"));
  }
  
  /**
   * Parses the whole stream as a DOM document, takes the first partition text and swaps every
   * occurrence of the AE_SVR token for baseEnginePath, e.g. '$(AE_SVR)/archive' with '/opt/ae'
   * becomes '/opt/ae/archive'.
   */
  protected static String getArchivedProcessFolderFromConfig(InputStream inputStream, String baseEnginePath) throws XPathExpressionException {
    
    //Get DOM3Document from the xml file in the file system
    Document d = DOMUtils.parseDOM3Document(inputStream);
    
    //Retrieve the archived process partition from the configuration element
    String partitionPath = (String)DOMUtils.evaluateXpathQuery(d, ARCHIVED_PROCESS_PARTITION_XPATH, XPathConstants.STRING);
    
    //The returned archived process folder expression uses a custom token '$(AE_SVR)' instead of a folder path.
    //Replace this string with the engine.server property value.
    partitionPath = partitionPath.replace(ARCHIVED_PROCESS_BASE_PATH_TOKEN, baseEnginePath);
    
    return partitionPath;
  }

  /**
   * Returns the full path of the first file the scanner reports for overridePattern, falling back
   * to basePattern only when the override matched nothing, or null when neither matches; the
   * result is baseDirPath joined to the scanner's relative name with File.separator.
   */
  protected static String getConfigFilePath(String baseDirPath, String overridePattern, String basePattern) {
    
    //Looks for the most specific filename, if it doesn't exist then look for the default
    DirectoryScanner ds = new DirectoryScanner();
    ds.setBasedir(baseDirPath);
    // Case-sensitive matching, so a file name differing only in case is ignored.
    ds.setCaseSensitive(true);
    // A missing conf folder matches no file, so the caller logs it instead of failing the class.
    ds.setErrorOnMissingDir(false);
    ds.setIncludes(new String[]{overridePattern});
    ds.scan();
    
    // The same scanner is reused; setting new includes and scanning again replaces the earlier
    // result.
    if(ds.getIncludedFilesCount() <= 0) {
      ds.setIncludes(new String[]{basePattern});
      ds.scan();
    }
    
    if(ds.getIncludedFilesCount() > 0) {
      return(baseDirPath + File.separator + ds.getIncludedFiles()[0]);
    }
    else {
      return null;
    }
  }
  
  /**
   * Adds the gateway folders this host runs, reading the custom topology resource if present and
   * the default otherwise; with no resource, or no server matching this host, it logs an error and
   * adds nothing.
   */
  protected static void initializeGatewayFolders() {
    
    //First check for the custom topology configuration, then the default one, then fail
    InputStream in = EngineSystemMetricsCollector.class.getResourceAsStream(CUSTOM_TOPOLOGY_CONFIGURATION_FILE);
    if(in == null) {
      in = EngineSystemMetricsCollector.class.getResourceAsStream(DEFAULT_TOPOLOGY_CONFIGURATION_FILE);
    }
    if(in != null) {
      //Retrieve the configured list of gateway partitions and add them to the metrics object
      List<EngineSystemDiskPartition> engineGatewayFolders;
      try {
        engineGatewayFolders = initializeGatewayFoldersFromTopology(in);
      }
      finally {
        // Closes the resource even if unmarshalling throws; that exception still propagates to the
        // caller.
        IOUtils.closeQuietly(in);
      }
      // null means no topology server matched this host; an empty list, from a matching server
      // with no recognised engines, adds nothing and logs nothing.
      if(engineGatewayFolders == null) {
        LOG.error("The system does not appear to be running any Appian engines. The engine gateway folders will not be monitored.");
      }
      else {
        metrics.getFolders().addAll(engineGatewayFolders);
      }
    }
    else {
      LOG.error("The network topology configuration file is not present on the system. The engine gateway folders will not be monitored.");
    }
    
  }
  
  // Parses the desired network-topology configuration file and attempts to determine the topology of the
  // engine gateways. A null return value indicates that no server in the configuration matches this host.
  protected static ArrayList<EngineSystemDiskPartition> initializeGatewayFoldersFromTopology(InputStream in) {
    
    InetAddress localAddress = null;
    try {
      localAddress = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      LOG.error("Error resolving the system name as an InetAddress. Identifying the gateways running on this system may not be possible. " + e.getMessage());
    }

    Topology t = JAXBUtils.unmarshal(in, Topology.class);
    
    // Servers listed before the match are kept so gateway numbers continue across servers instead
    // of restarting at 1.
    List<ServerTopology> previousServers = new ArrayList<ServerTopology>();
    
    for (ServerTopology st : t.getServers()) {
      //Determine if the runtime machine matches the server defined in the topology
      if(isTopologyHostTheRuntimeHost(localAddress, st)) {
        // The first matching server wins; servers after it are never examined.
        return initializeGatewayFoldersForServer(st.getEngines(), previousServers);
      }
      else {
        previousServers.add(st);
      }
    }
    
    //No matching host found in the configuration file
    return null;
  }
  
  /**
   * Builds one partition per recognised engine of the matching server. Each engine name goes into
   * a bag that already holds the names from earlier servers, and its count after adding becomes
   * the gateway number: if an earlier server declares forums twice and this one once, the local
   * gateway is 3, giving forums/gw3 under the engine server path, labelled 'forums GW 3'.
   */
  protected static ArrayList<EngineSystemDiskPartition> initializeGatewayFoldersForServer(List<IpcConnectionConfiguration> engines, List<ServerTopology> previousServers) {
    
    ArrayList<EngineSystemDiskPartition> partitions = new ArrayList<EngineSystemDiskPartition>();
    SuiteConfiguration suiteConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    String enginePath = suiteConfig.getEngineServer();
    HashBag engineBag = getPreviouslyDeclaredEngines(previousServers);
    
    //Iterate through each runtime engine declared in this matching server, adding them to the directories to monitor
    for (IpcConnectionConfiguration configuration : engines) {
      engineBag.add(configuration.getName());
      
      //Lookup display name via the engine name
      EngineGatewayProperty gatewayProperty = EngineGatewayProperty.getEnumByEngineName(configuration.getName());
      if(gatewayProperty == null) {
        LOG.error("Gateway " + configuration.getName() + " defined in the topology file " +
          "does not match any known engine gateway. This gateway will be ignored in the disk usage metrics.");
        continue;
      }
      
      //bag method starts with an index of 1
      int gatewayId = engineBag.getCount(configuration.getName());
      
      EngineSystemDiskPartition partition = null;
      
      //Use the explicit gateway folder path from the topology file if present, otherwise build the default path
      if(configuration.getDir() != null) {
        // An explicit dir is used as given and no gwN path is built; the label still carries the
        // computed number.
        partition = new EngineSystemDiskPartition(new File(configuration.getDir()), gatewayProperty.getDisplayName() + gatewayId, true);
      }
      else {
        String gatewayFolderPath = gatewayProperty.getGatewayPath() + File.separator + "gw" + gatewayId;
        partition = new EngineSystemDiskPartition(new File(enginePath, gatewayFolderPath), gatewayProperty.getDisplayName() + gatewayId, true);
      }
      
      // A partition already in the list, as judged by its equals, is not added twice, yet
      // engineCount still rises for that engine.
      if(!partitions.contains(partition)) {
        partitions.add(partition);
      }
      engineCount++;
    }
    
    return partitions;
  }
  
  /**
   * Counts how often each engine name appears across the given servers; null or empty input yields
   * an empty bag, so local numbering starts at 1.
   */
  protected static HashBag getPreviouslyDeclaredEngines(List<ServerTopology> previousServers) {
    HashBag bag = new HashBag();
    
    if(previousServers != null && previousServers.size() > 0) {
      for(ServerTopology previousServer : previousServers) {
        for(IpcConnectionConfiguration previousEngine : previousServer.getEngines()) {
          bag.add(previousEngine.getName());
        }
      }
    }
    
    return bag;
  }
  
  /**
   * Trims and lowercases the topology host, then compares it by form: a dotted quad against the
   * local IP string, a name containing a dot against the lowercased canonical name, and a bare
   * name against the lowercased host name; e.g. ' Node1.lan ' becomes 'node1.lan' and is checked
   * against the canonical name.
   */
  protected static boolean isTopologyHostTheRuntimeHost(InetAddress localAddress, ServerTopology topoServer) {
    
    String topologyHost = topoServer.getHost().trim().toLowerCase();
    
    LOG.debug("Host information from the topology file: " + topologyHost);
    
    //Check for generic local host
    if(topologyHost.equals(SERVER_NAME_LOCALHOST) || topologyHost.equals(SERVER_NAME_LOCALHOST_IP)) {
      return true;
    }
    else if(localAddress != null) {
      //Check if host in configuration is an IP address or a name
      if(topologyHost.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
        if(topologyHost.equals(localAddress.getHostAddress())) {
          return true;
        }
      }
      else if(topologyHost.indexOf(".") != -1) {
        if(topologyHost.equals(localAddress.getCanonicalHostName().toLowerCase())) {
          return true;
        }
      }
      else {
        if(topologyHost.equals(localAddress.getHostName().toLowerCase())) {
          return true;
        }
      }
    }
    
    LOG.debug("The topology host does not match the runtime host.");
    
    return false;
  }
  
  /**
   * Stores the .kdb count on the partition instead of returning it; a folder that does not exist
   * gets -1, which sets it apart from an existing folder with no such files.
   */
  protected static void getKdbFileCountInFolder(EngineSystemDiskPartition folder) {
    
    if(!folder.getFile().exists()) {
      folder.setKdbCount(-1L);
    }
    else {
      DirectoryScanner ds = new DirectoryScanner();
      ds.setBasedir(folder.getFile());
      ds.setCaseSensitive(true);
      ds.setIncludes(new String[]{KDB_FILE_NAME_PATTERN});
      ds.scan();
      folder.setKdbCount(ds.getIncludedFilesCount());
    }    
  }
  
  protected static long getEngineCount() {
    return engineCount;
  }

  /**
   * Refreshes the shared folders through the inherited updatePartitionMetrics, sets .kdb counts on
   * gateway folders only, and returns the statistics lists from the same metrics object, so each
   * call reflects disk state at that moment.
   */
  public static List<List<Object>> getDiskUsage() {
    
    updatePartitionMetrics(metrics.getFolders());
    
    //Get KDB count total for all the folders
    for(EngineSystemDiskPartition folder : metrics.getFolders()) {
      if(folder.isGatewayFolder()) {
        getKdbFileCountInFolder(folder);
      }
    }
    
    return metrics.getFoldersStatsAsLists();
  }
  
  /**
   * Replaces the metrics object with an empty one, dropping the folders the static initializer
   * registered; the protected initializers must be called again to register folders.
   */
  protected static void resetCollector() {
    engineCount = 0;
    metrics = new EngineDiskUsageMetrics();
  }
}
