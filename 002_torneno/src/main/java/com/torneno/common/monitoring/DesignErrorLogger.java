/*
 * Records errors raised by design objects such as forms, reports and web APIs without blocking the
 * caller. log wraps the details in a LogErrorRunnable and hands it to a private thread pool. The
 * runnable looks up the owning applications and the error code, writes one list of values to the
 * design errors logger and increments a product metric keyed by the object type. Application
 * lookups go through the relationships service and then the application service, which the public
 * constructor obtains with an administrator service context.
 */
package com.torneno.common.monitoring;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectImpacts;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class DesignErrorLogger {

  private static final String NA = "N/A";

  private static final Logger APP_SERVER_LOG = Logger.getLogger(DesignErrorLogger.class);
  private static final Logger EVAL_ERRORS_LOG = Logger.getLogger("com.appian.DesignErrors");
  private static final Joiner APPLICATION_NAME_JOINER = Joiner.on(';');

  public enum ObjectType {

    RECORD_VIEW("Record View", "recordView"),
    RELATED_ACTION("Related Action", "relatedAction"),
    REPORT("Report", "report"),
    START_FORM("Start Form", "startForm"),
    TASK_FORM("Task Form", "taskForm"),
    WEB_API("Web API", "webApi");

    private String label;
    private String productMetricKey;

    ObjectType(String label, String productMetricKey) {
      this.label = label;
      // The key is namespaced, e.g. WEB_API yields "designErrors.webApi".
      this.productMetricKey = "designErrors." + productMetricKey;
    }

    public String getLabel() {
      return label;
    }

    public String getProductMetricKey() {
      return productMetricKey;
    }
  }

  /**
   * A cached pool creates threads as logging calls arrive and reuses idle ones; daemon threads
   * keep pending log work from holding the JVM open at shutdown.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool(
      new ThreadFactoryBuilder()
          .setDaemon(true)
          .setNameFormat("design-errors-%d")
          .build()
  );
  private final ObjectRelationshipsService relationshipsService;
  private final ApplicationService appService;

  /**
   * Fails fast on a null relationships service; application names are then looked up with an
   * administrator context rather than the erroring user's.
   */
  public DesignErrorLogger(ObjectRelationshipsService relationshipsService) {
    this(
        Objects.requireNonNull(relationshipsService),
        ServiceLocator.getApplicationService(
            ServiceContextFactory.getAdministratorServiceContext()
        )
    );
  }

  @VisibleForTesting
  DesignErrorLogger(ObjectRelationshipsService relationshipsService, ApplicationService appService) {
    this.relationshipsService = relationshipsService;
    this.appService = appService;
  }

  /**
   * Returns as soon as the task is queued; lookups and logging happen later on a pool thread, so
   * failures there do not reach the caller.
   */
  public void log(String username, String objectName, ObjectType objectType, TypedUuid objectUuid, Exception error) {
    executor.execute(new LogErrorRunnable(username, objectName, objectType, objectUuid, error));
  }

  private final class LogErrorRunnable implements Runnable {

    private final String username;
    private final String objectName;
    private final ObjectType objectType;
    private final TypedUuid objectUuid;
    private final Exception error;

    public LogErrorRunnable(
        String username,
        String objectName,
        ObjectType objectType,
        TypedUuid objectUuid,
        Exception exception) {
      this.username = username;
      this.objectName = objectName;
      this.objectType = objectType;
      this.objectUuid = objectUuid;
      this.error = exception;
    }

    @Override
    public void run() {
      // The six values match the DesignErrorLayout columns after Timestamp, in the same order.
      EVAL_ERRORS_LOG.error(Lists.newArrayList(
          username,
          objectName,
          objectType.getLabel(),
          getApplicationName(objectUuid),
          getErrorCode(error),
          error.getMessage()));

      ProductMetricsAggregatedDataCollector.recordData(objectType.getProductMetricKey());
    }
  }

  @VisibleForTesting
  String getApplicationName(TypedUuid objectUuid) {
    // Impacts are filtered to the application type, so the uuids read below are those of
    // applications linked to the object.
    Map<TypedUuid, ObjectImpacts> map = relationshipsService.getImpactsFiltered(
        Collections.singleton(objectUuid),
        Collections.singleton(IaType.APPLICATION)
    );
    Set<String> applicationUuids = TypedUuid.getUuids(map.get(objectUuid).getAllTypedUuids());
    List<String> applicationNames = Lists.newArrayListWithCapacity(applicationUuids.size());
    for (String uuid : applicationUuids) {
      try {
        applicationNames.add(
            appService.getApplicationByUuid(uuid).getDisplayName()
        );
      } catch (PrivilegeException | ApplicationNotFoundException e) {
        APP_SERVER_LOG.error("Unable to retrieve design object application name.", e);
      }
    }
    // Readable applications "Sales" and "HR" give e.g. "Sales;HR"; no names at all, including when
    // every lookup fails, give "N/A".
    return applicationNames.isEmpty() ? NA : APPLICATION_NAME_JOINER.join(applicationNames);
  }

  @VisibleForTesting
  String getErrorCode(Exception error) {
    // The runtime type is checked first; any other exception type carries no code here and is
    // logged as "N/A".
    if (error instanceof AppianRuntimeException) {
      return ((AppianRuntimeException) error).getErrorCode().toString();
    } else if (error instanceof AppianException) {
      return ((AppianException) error).getErrorCode().toString();
    }
    return NA;
  }
}
