/*
 * Command-line entry point that configures log4j and blocks until WaitForServers returns. It then
 * builds the ConfigObjectRepository from one config file and logs the name of each initialized
 * object. Any exception is logged and printed, and main still returns normally.
 */
package com.torneno.common.initialize;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.common.config.FileSystemResourceLoader;
import com.torneno.common.logging.ConfigureLog4j;
import com.torneno.tools.WaitForServers;

import org.apache.log4j.Logger;

public class InitializeServer {

  private static final Logger LOG = Logger.getLogger(InitializeServer.class);

  public static void main(String[] args) {
    try {
      new ConfigureLog4j().initialize();

      WaitForServers wfs = new WaitForServers();
      wfs.await();

      String fileLoc = "WEB-INF/conf/dataload/config.xml";
      // Only exactly one argument overrides the default path; no arguments, or two or more, keep
      // the default.
      if (args != null && args.length == 1) {
        fileLoc = args[0];
      }
      LOG.info("Starting ConfigObjectRepository creation from [" + fileLoc + "].");
      ConfigObjectRepository.create(new String[] {fileLoc}, new FileSystemResourceLoader());
      for (String key : ConfigObjectRepository.getInstance().getConfigObjectNames()) {
        LOG.info("Initialized [" + key + "].");
      }

      LOG.info("ConfigObjectRepository created.");
    } catch (Exception e) {
      LOG.info(e.getMessage());
      e.printStackTrace();
    }
    LOG.info("Exiting.");
    return;
  }
}
