/*
 * Extends the JNDI initial context so that lookups first try a thread-local pending data source
 * provider. That provider is taken from the application context on first use when none was passed
 * in. A name flagged invalid is rewritten, logged with the current stack trace, and tried against
 * the provider again. Otherwise the lookup falls through to the standard context.
 */
package com.torneno.common;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.rdbms.datasource.ThreadLocalPendingDataSourceProvider;

import java.util.Hashtable;
import java.util.Optional;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class StrictNamingInitialContext extends InitialContext {
  Logger LOG = Logger.getLogger(StrictNamingInitialContext.class);
  private ThreadLocalPendingDataSourceProvider dataSourceProvider;

  /**
   * This constructor and the Hashtable one leave the provider null, so it is fetched lazily on the
   * first lookup.
   */
  public StrictNamingInitialContext() throws NamingException {

  }

  public StrictNamingInitialContext(ThreadLocalPendingDataSourceProvider dataSourceProvider)
      throws NamingException {
    this.dataSourceProvider = dataSourceProvider;
  }

  public StrictNamingInitialContext(Hashtable env) throws NamingException {
    super(env);
  }

  @Override
  public Object lookup(String name) throws NamingException {
    loadDataSourceProviderIfNeeded();
    // Provider failures come back as empty, so the lookup goes on to the name fix-up and the
    // standard JNDI fallback.
    Optional<DataSource> dataSource = getDataSourceFromService(name);
    if (dataSource.isPresent()) {
      return dataSource.get();
    }

    if (JndiHelper.invalidDataSourceKey(name)) {
      String fixedName = JndiHelper.fixDataSourceKey(name);

      // Create a stack trace for the log
      Exception e = new Exception();
      StackTraceElement[] elementList = e.getStackTrace();
      StringBuilder stackTraceBuilder = new StringBuilder();
      for (StackTraceElement element : elementList) {
        stackTraceBuilder.append(element.toString() + "\n");
      }

      String warning = "Detected attempted lookup using invalid JNDI name [" + name + "]; "
          + "attempting to recover by lookup using [" + fixedName + "]. Details:\n"
          + stackTraceBuilder.toString();
      // The name is reassigned so that the final standard lookup also uses the fixed name.
      name = fixedName;
      LOG.warn(warning);

      dataSource = getDataSourceFromService(name);
      if (dataSource.isPresent()) {
        return dataSource.get();
      }
    }

    return super.lookup(name);
  }

  private void loadDataSourceProviderIfNeeded() {
    if (dataSourceProvider == null) {
      dataSourceProvider = ApplicationContextHolder.getBean(
          ThreadLocalPendingDataSourceProvider.class);
    }
  }

  private Optional<DataSource> getDataSourceFromService(String name) {
    try {
      return dataSourceProvider.get(name);
    } catch (Exception ex) {
      return Optional.empty();
    }
  }
}
