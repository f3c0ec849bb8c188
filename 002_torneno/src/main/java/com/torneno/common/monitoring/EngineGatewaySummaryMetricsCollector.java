package com.torneno.common.monitoring;

import com.torneno.kougar.driver.ServerTopology;
import com.torneno.kougar.driver.Topology;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.util.JAXBUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.hyperic.jni.ArchLoader;

/**
 * Runs the checkengine diagnostic script and parses its detailed text output into one row per
 * engine gateway. Whether it runs at all is decided once, when the class loads.
 */
public class EngineGatewaySummaryMetricsCollector {

  private static final Logger LOG = Logger.getLogger(EngineGatewaySummaryMetricsCollector.class);

  /**
   * Each field of a gateway delimiter is a single dash, so this never matches the engine
   * delimiter, whose fields are three dashes each.
   */
  private static final Pattern gatewaySectionDelimiterPattern = Pattern.compile("-\\t-\\t-\\t-\\t-\\t-\\t-");
  private static final Pattern engineSectionDelimiterPattern = Pattern.compile("---\\t---\\t---\\t---\\t---\\t---\\t---\\t---");

  private static final Pattern namePattern = Pattern.compile("##([\\w\\s\\-]+)##");
  private static final Pattern idPattern = Pattern.compile("Gateway:.+?(\\d+).+\\(.+");
  private static final Pattern hostPattern = Pattern.compile("Host:(.+)");
  private static final Pattern chainStatusPattern = Pattern.compile("Status:([\\s\\w\\-]+)");
  private static final Pattern sizePattern = Pattern.compile("Size:(.+)");
  private static final Pattern transactionPattern = Pattern.compile("Transactions:(.+)");
  private static final Pattern uptimePattern = Pattern.compile("Online for:(.+)");
  private static final Pattern responseTimePattern = Pattern.compile("Response times:(.+)second.+");

  private static final Pattern kbSizePattern = Pattern.compile("(\\d+).+KB");
  private static final Pattern mbSizePattern = Pattern.compile("(\\d+).+MB");
  /**
   * Every group is optional, so find() always succeeds. If the text does not start with a count,
   * the match is empty and the uptime comes out as 0.
   */
  private static final Pattern uptimeConversionPattern = Pattern.compile("((\\d+)\\sdays?)?\\s?((\\d+)\\shrs?)?\\s?((\\d+)\\smins?)?");

  private static final String CHECKENGINE_COMMAND_WINDOWS = "checkengine.bat -d"; // Include '-d' to print detailed output
  private static final String CHECKENGINE_COMMAND_LINUX = "checkengine.sh -d"; // Include '-d' to print detailed output

  private static final String ENGINE_DIAGNOSTIC_SCRIPTS_FOLDER = "_scripts" + File.separator + "diagnostic";

  private static boolean runCollector = false;
  private static String checkengineCommand;
  /**
   * Replaced with a fresh list on every call to getEngineGatewaySummaryMetrics.
   */
  private static List<EngineSummaryMetrics> engineMetrics;

  static {
    // runCollector is fixed here for the life of the class. When it is false, checkengineCommand
    // stays null.
    determineCollectorStatus(); // Determine whether to run the collector
    if (runCollector) {
    	initializeCheckengineScriptVariables(); // Initialize the script variables when we expect to run it successfully
    }
  }

  protected static void determineCollectorStatus() {
    // We only want to run the collector on the first server in the topology, which presumably hosts the engines
    InputStream in = EngineSystemMetricsCollector.class.getResourceAsStream("/appian-topology.xml");
	if (in == null) { // If this is null, then this is an on-prem run of the collector so let it run
	  runCollector = true;
	} else {
	  runCollector = compareRuntimeServerAndTopology(in);
	}
  }
  
  /**
   * Only the first server in the topology is compared, so an empty server list fails here. A
   * failed local host lookup still reaches the comparison, with a null address.
   */
  protected static boolean compareRuntimeServerAndTopology(InputStream in) {
	Topology t = JAXBUtils.unmarshal(in, Topology.class);
	ServerTopology firstServer = t.getServers().get(0); // Only run the collector on the first server listed - assume that's where it is expected to run
	InetAddress localAddress = null;
	try {
	  localAddress = InetAddress.getLocalHost();
	} catch (UnknownHostException e) {
	  LOG.error("Error resolving the system name as an InetAddress. Identifying the gateways running on this system may not be possible. " + e.getMessage());
	}
	return EngineDiskUsageMetricsCollector.isTopologyHostTheRuntimeHost(localAddress, firstServer);
  }

  /**
   * The .bat script is chosen when ArchLoader reports Windows; otherwise the .sh script is used.
   * Both are run from the diagnostic folder under the configured engine server directory.
   */
  protected static void initializeCheckengineScriptVariables() {
	SuiteConfiguration suiteConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
	String scriptFolderPath = suiteConfig.getEngineServer() + File.separator + ENGINE_DIAGNOSTIC_SCRIPTS_FOLDER;
	if (ArchLoader.IS_WIN32) {
	  checkengineCommand = scriptFolderPath + File.separator + CHECKENGINE_COMMAND_WINDOWS;
	} else {
	  checkengineCommand = scriptFolderPath + File.separator + CHECKENGINE_COMMAND_LINUX;
	}
  }

  /**
   * Returns one row per gateway across all engines. It returns an empty list when the script
   * cannot be started.
   */
  public static List<List<Object>> getEngineGatewaySummaryMetrics() {
	engineMetrics = new ArrayList<EngineSummaryMetrics>();
	BufferedReader reader = executeCheckengine();
	try {
	  updateEngineSummaryMetrics(engineMetrics, reader);
	} finally {
	  IOUtils.closeQuietly(reader);
	}
	return getEngineSummaryMetricsAsLists(engineMetrics);
  }

  protected static List<List<Object>> getEngineSummaryMetricsAsLists(List<EngineSummaryMetrics> engines) {
	List<List<Object>> results = new ArrayList<List<Object>>();
	for (EngineSummaryMetrics engine : engines) {
	  results.addAll(engine.getMetricsAsLists());
	}
	return results;
  }

  /**
   * A line-driven state machine over parseIndex. State 0 ignores lines until the first delimiter.
   * States 1 to 8 expect name, id, host, chain status, uptime, response time, size and
   * transactions, in that order. A state advances only when its pattern matches, so lines that
   * don't match are skipped. A field that appears out of order leaves the later fields unset, and
   * they are logged as "". After state 8, lines are ignored until the next delimiter.
   */
  protected static void updateEngineSummaryMetrics(List<EngineSummaryMetrics> engines, BufferedReader reader){
	if (reader == null){
	  return;
	}
	LOG.debug("Starting parsing the checkengine outputs");
	EngineSummaryMetrics engine = null;
	EngineGatewaySummaryMetrics gateway = null;
	int parseIndex = 0;
	try {
	  String line;
	  while ((line = reader.readLine())!=null) {
		Matcher engineSectionDelimiterMatcher = engineSectionDelimiterPattern.matcher(line);
		// A delimiter starts a new section no matter which state the previous section stopped in.
		if (engineSectionDelimiterMatcher.find()) {
		  engine = new EngineSummaryMetrics();
		  parseIndex = 1; // 1 indicates next lines are expected to contain the engine name
		  continue;
		}

		Matcher gatewaySectionDelimiterMatcher = gatewaySectionDelimiterPattern.matcher(line);
		if (gatewaySectionDelimiterMatcher.find()) {
		  gateway = new EngineGatewaySummaryMetrics();
		  // The gateway joins its engine before the engine name is known. If the name line never
		  // matches, the engine is not added to engines and its gateways are dropped. A gateway
		  // delimiter before any engine delimiter throws here on the null engine.
		  engine.getGateways().add(gateway);
		  parseIndex = 2; // 2 indicates next lines are expected to contain the id
		  continue;
		}

		if (parseIndex == 1) { // Engine name expected
		  Matcher nameMatcher  = namePattern.matcher(line);
		  if (nameMatcher.find()){
			engine.setName(nameMatcher.group(1).trim()); // Group 1 contains only the engine name
			engines.add(engine);
			parseIndex++;
		  }
		}
		else if (parseIndex == 2) { // Engine gateway id expected
		  Matcher idMatcher  = idPattern.matcher(line);
		  if (idMatcher.find()){
			gateway.setId(idMatcher.group(1).trim()); // Group 1  contains only the id
			parseIndex++;
		  }
		}
		else if (parseIndex == 3) { // Engine gateway host expected
		  Matcher hostMatcher  = hostPattern.matcher(line);
		  if (hostMatcher.find()){
			gateway.setHostname(hostMatcher.group(1).trim()); // Group 1 contains only the hostname
			parseIndex++;
		  }
		}
		else if (parseIndex == 4) { // Engine gateway chain status expected
		  Matcher chainMatcher  = chainStatusPattern.matcher(line);
		  if (chainMatcher.find()){
			gateway.setChainStatus(chainMatcher.group(1).trim()); // Group 1 contains only the chain status
			parseIndex++;
		  }
		}
		else if (parseIndex == 5) { // Engine gateway uptime expected
		  Matcher uptimeMatcher  = uptimePattern.matcher(line);
		  if (uptimeMatcher.find()){
			gateway.setUptime(getUptimeInSeconds(uptimeMatcher.group(1).trim())); // Group 1 contains only the uptime
			parseIndex++;
		  }
		}
		else if (parseIndex == 6) { // Engine gateway response time expected
		  Matcher respTimeMatcher  = responseTimePattern.matcher(line);
		  if (respTimeMatcher.find()){
			gateway.setReponseTime(getResponseTimeInMs(respTimeMatcher.group(1).trim())); // Group 1 contains only the response time
			parseIndex++;
		  }
		}
		else if (parseIndex == 7) { // Engine gateway size on disk expected
		  Matcher sizemMatcher  = sizePattern.matcher(line);
		  if (sizemMatcher.find()){
			gateway.setSizeOnDisk(getSizeOnDiskInMB(sizemMatcher.group(1).trim())); // Group 1 contains only the size
			parseIndex++;
		  }
		}
		else if (parseIndex == 8) { // Engine gateway transaction count expected
		  Matcher transactionmMatcher  = transactionPattern.matcher(line);
		  if (transactionmMatcher.find()){
			gateway.setTransactionCount(transactionmMatcher.group(1).trim()); // Group 1 contains only the transaction count
			parseIndex++;
		  }
		}
	  }
	} catch (Exception e) {
	  LOG.error("Error while reading through the checkengine outputs.", e);
	}

	if (LOG.isDebugEnabled()){
	  LOG.debug("Number of engines: "+engines.size());
	  LOG.debug(engines);
	}
  }

  protected static BufferedReader executeCheckengine() {
	LOG.debug("Executing checkengine");
	try {
	  // Returns as soon as the process starts. Reading the output then blocks until the script
	  // prints, so the "Completed" log does not mean the script has finished.
	  int argIndex = checkengineCommand.lastIndexOf(' ');
	  ProcessBuilder builder = new ProcessBuilder(checkengineCommand.substring(0, argIndex), checkengineCommand.substring(argIndex + 1));
	  builder.redirectErrorStream(true);
	  final Process proc = builder.start();
	  proc.getOutputStream().close();
	  BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream())) {
		@Override
		public void close() throws IOException {
		  try {
			super.close();
		  } finally {
			proc.destroy();
		  }
		}
	  };
	  LOG.debug("Completed checkengine. Reader:"+reader);
	  return reader;
	} catch (IOException e) {
	  LOG.error("Error while executing the checkengine command.", e);
	  return null;
	}
  }

  /**
   * Example: "2 days 3 hrs 5 mins" gives 2*86400 + 3*3600 + 5*60 = 183900. Zero uptime and
   * unparsed text both give "".
   */
  protected static String getUptimeInSeconds(String uptimeStr) {
	Matcher matcher = uptimeConversionPattern.matcher(uptimeStr);
	if (matcher.find()) {
	  String days = matcher.group(2);
	  String hours = matcher.group(4);
	  String minutes = matcher.group(6);
	  long uptime =
		  // Seconds in a day * num days
		  (days != null ? Long.parseLong(days) * 3600 * 24: 0)
		  // Seconds in an hour * num hours
		  + (hours != null ? Long.parseLong(hours) * 3600: 0)
		  // Seconds in a minute * num minutes
		  + (minutes != null ? Long.parseLong(minutes) * 60: 0);

	  return uptime == 0 ? "" : String.valueOf(uptime);
	}
	return "";
  }

  /**
   * Any KB value becomes "1". Only the integer part before MB is kept: "2048 MB" gives "2048" and
   * "1.5 MB" gives "1". There must be at least one character between the number and the unit.
   */
  protected static String getSizeOnDiskInMB(String sizeStr) {
	// Values < 1MB returned in KB
	if (kbSizePattern.matcher(sizeStr).find()) {
	  return "1"; // Declare the size to be 1MB
	}

	// Extract the number in front of 'MB'
	Matcher matcher = mbSizePattern.matcher(sizeStr);
	if (matcher.find()) {
	  return matcher.group(1).trim(); // Group 1 contains only the size number
	}
	return "";
  }

  /**
   * Seconds to whole milliseconds, truncated: "0.125" gives 125 and "0.0019" gives 1. Non-numeric
   * text gives "".
   */
  protected static String getResponseTimeInMs(String respTime) {
	if (NumberUtils.isNumber(respTime)) {
      double time = Double.parseDouble(respTime); // Value is a time in seconds with decimal precision up to ms
      int timeMs = (int)(time * 1000); // Convert to ms by multiplying by 1000
	  return String.valueOf(timeMs);
	}
	return "";
  }

  /**
   * Returns whether the collector should be run by this host. False returned when NOT on onprem
   * and the current host name is not the same as the host name in the appian-topology.xml file.
   * @return a boolean indicating whether the collector should be run by this host
   */
  public static boolean runCollector() {
    return runCollector;
  }
}
