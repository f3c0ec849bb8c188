package com.torneno.common.config;

import clojure.lang.RT;

import com.torneno.common.event.JeeDeploymentVerifier;
import com.torneno.common.jvm.GmtTimezoneAsserter;
import com.torneno.common.timer.AppianTimerSystem;
import com.torneno.security.changelog.AuditLogLocationService;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.eclipse.emf.teneo.hibernate.hbannotation.HbannotationPackage;
import org.osgi.framework.Bundle;

public class ConfigurationLoader implements ServletContextListener {

  /**
   * The servlet init parameter named "file" holds comma-separated config file locations.
   */
  private static final String CONFIG_CLASSES = "file";
  private static final Logger LOG = Logger.getLogger(ConfigurationLoader.class);

  private static ClassLoader webAppClassLoader = null;

  public static ClassLoader getWebAppClassLoader() {
    return webAppClassLoader;
  }

  /**
   * @return true if a web application class loader has been set, otherwise false
   */
  public static boolean isWithinApplicationServer() {
     return (getWebAppClassLoader() == null) ? false : true;
  }

  /**
   * Sets the class loader of the web application, e.g. to provide one under test conditions.
   * @param webAppClassLoader
   */
  public static void setWebAppClassLoader(ClassLoader webAppClassLoader) {
     ConfigurationLoader.webAppClassLoader = webAppClassLoader;
  }

  @Override
  public void contextInitialized(ServletContextEvent event) {
    // The timezone check runs first, so a wrong JVM timezone stops startup before anything is
    // loaded.
    GmtTimezoneAsserter.validate();
    fixWebsphereLinkageError(Bundle.class);
    fixTeneoPackageLoader();
    // Captured before the repository is created, so isWithinApplicationServer returns true while
    // config objects initialize.
    webAppClassLoader = Thread.currentThread().getContextClassLoader();
    loadClojureRuntime();
    try {
      final ServletContext sc = event.getServletContext();
      final String configFileLoc = sc.getInitParameter(CONFIG_CLASSES);
      AuditLogLocationService.runWithLocation(AuditLogLocationService.Location.CONFIGURATION_LOADER,
          new AuditLogLocationService.RunnableWithException() {
            @Override
            public void run() throws Exception {
              // If the "file" parameter is absent, the resulting exception is only logged, and
              // getInstance later throws.
              ConfigObjectRepository.create(configFileLoc.split(","), new WebResourceLoader(sc));
            }
          }
      );
    } catch (FatalConfigurationException e) {
      // A fatal configuration error fails deployment. Any other error is logged and startup
      // continues.
      throw e;
    } catch (Exception e) {
      LOG.error("An error occurred while trying to initialize the ConfigObjectRepository.", e);
    }
    // Sent even when repository creation failed.
    JeeDeploymentVerifier.notifyModuleDeployment(JeeDeploymentVerifier.JeeModuleType.WEB, "Web Application");
  }

   /**
    * Loads the OSGi Bundle class early to avoid JEE linkage errors on WebSphere.
    */
  private void fixWebsphereLinkageError(Class<Bundle> c) {
    // Referencing Bundle.class here forces the class to load early.
    LOG.debug(c.getName() + " loaded by " + c.getClassLoader());
  }

  /**
   * Load the HbannotationPackage eclipse class before the tomcat classloader
   * has an opportunity to get hold of it when trying
   * to load(org/eclipse/emf/teneo/hibernate/hbannotation/provider/HbannotationItemProviderAdapterFactory)
   */
  private void fixTeneoPackageLoader(){
     HbannotationPackage.eINSTANCE.getClass();
  }

  private void loadClojureRuntime() {
    try {
      // Any Throwable is caught, so a Clojure load failure does not stop startup.
      RT.load("clojure/core");
    } catch (Throwable t) {
      LOG.error("An error occurred while trying to initialize the Clojure core library", t);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    // Timers stop before config objects shut down.
    AppianTimerSystem.shutdown();
    ConfigObjectRepository.shutdownInstance();
  }
}
