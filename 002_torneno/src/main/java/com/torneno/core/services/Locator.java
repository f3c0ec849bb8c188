/*
 * Looks up and builds named services for one service interface type T, using the administrator
 * service context unless a context is passed in. Four shared instances cover the SDL, DML,
 * change-log and engine-work services. Public getters turn a fixed singleton name, a numbered
 * execution or analytics engine, or an Engine constant into a service name. Every lookup ends in
 * the four-argument getService, which fetches the ServiceInfo, has instantiateService create the
 * object through a factory method or constructor, and then gives a ContextSensitiveService its
 * context. Engine numbers are checked against 0 to 15 before any numbered name is built.
 */
package com.torneno.core.services;

import com.torneno.common.persistence.changes.ChangeLogService;
import com.torneno.naming.Multiple;
import com.torneno.process.background.EngineWorkService;
import com.torneno.services.ContextSensitiveService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceInfo;
import com.torneno.services.ServiceManager;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.suiteapi.common.ServiceLocator;

import java.beans.IntrospectionException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang.ArrayUtils;

public class Locator<T> {
  /**
   * Fully qualified name of the interface T stands for; it is passed as serviceInterface, so
   * kougar factory methods receive it as a parameter.
   */
  private String serviceName;
  /**
   * Element type for the arrays made by newService, so a T[] built here really has the service
   * class as its runtime component type.
   */
  private Class serviceClass;

  /**
   * Private, so the static locators below are the only instances, each bound to the class that T
   * stands for.
   */
  private Locator(Class serviceClass) {
    this.serviceName = serviceClass.getName();
    this.serviceClass = serviceClass;
  }

  static final Locator<SDLService> SDL = new Locator<SDLService>(SDLService.class);
  static final Locator<DMLService> DML = new Locator<DMLService>(DMLService.class);
  static final Locator<ChangeLogService> CHANGE_LOG = new Locator<ChangeLogService>(ChangeLogService.class);
  static final Locator<EngineWorkService> ENGINE_WORK = new Locator<EngineWorkService>(EngineWorkService.class);

  /**
   * Default context for every lookup that does not take one explicitly, which includes all the
   * engine getters.
   */
  private ServiceContext getServiceContext() {
    return com.torneno.suiteapi.common.ServiceLocator.getAdministratorServiceContext();
  }

  // SINGLETONS
  public T getPersonalization() throws Exception {
    // Each singleton getter resolves one fixed registered name through the global ServiceManager.
    // The result is cast to T unchecked, so T must match what that name's factory returns.
    return getService("personalization-user-service-TEST");
  }

  public T getCollaboration() throws Exception {
    return getService("collab-user");
  }

  public T getCollaborationStatistics() throws Exception {
    return getService("collaboration-statistics-service");
  }

  public T getPortal() throws Exception {
    return getService("portal-page-service");
  }

  public T getChannels() throws Exception {
    return getService("leadermessage-service");
  }

  public T getForums() throws Exception {
    return getService("forums-convenience-service");
  }

  public T getProcessDesign() throws Exception {
    return getService("process-design-service-kougar");
  }

  public T getNotification() throws Exception {
    return getService("portal-notification-service");
  }

  public T getNotificationEmail() throws Exception {
    return getService("notification-email-service");
  }

  public T getMetadata() throws Exception {
    return getService("metadata-service");
  }

  // PROCESS ANALYTICS
  public T[] getProcessAnalytics() throws Exception {
    // One slot per configured analytics connection; with more than 16 connections, the call for
    // index 16 throws from validateEngine.
    int numberOfAnalytics = Multiple.ANALYTICS.getNumberOfConnections();
    T[] service = newService(numberOfAnalytics);
    for (int i = 0; i < numberOfAnalytics; i++){
      service[i] = getProcessAnalytics(i);
    }
    return service;
  }

  public T getProcessAnalytics(int engine) throws Exception {
    // Engine 3 becomes the name process-analytics-service-3. It is looked up in the analytics
    // service manager rather than the global one.
    Engine.validateEngine(engine);
    ServiceManager serviceManager = Multiple.ANALYTICS.getServiceManager();
    return getService(serviceManager, getServiceContext(), "process-analytics-service-" + engine, serviceName);
  }

  private T[] newService(int count) {
    // Reflection is needed because a generic T[] cannot be created directly; the unchecked cast
    // holds because the array's element type is serviceClass.
    return (T[]) Array.newInstance(serviceClass, count);
  }

  public T[] getProcessExecution() throws Exception {
    // Same pattern as getProcessAnalytics(), sized by the execution connection count.
    int numberOfExecution = Multiple.EXECUTION.getNumberOfConnections();
    T[] service = newService(numberOfExecution);
    for (int i = 0; i < numberOfExecution; i++){
      service[i] = getProcessExecution(i);
    }
    return service;
  }

  public T getProcessExecution(int engine) throws Exception {
    Engine.validateEngine(engine);
    ServiceManager serviceManager = Multiple.EXECUTION.getServiceManager();
    // Engine 0 becomes process-engine-execution-service-0, looked up in the execution service
    // manager.
    return getService(serviceManager, getServiceContext(), "process-engine-execution-service-" + engine, serviceName);
  }

  /**
   * Finds the service of the execution engine that owns the encoded id.
   *
   * @param encodedId
   * @throws Exception
   */
  public T getProcessExecutionFromEncodedId(Long encodedId) throws Exception {
      // Engine.getServerId maps a null id to 0, so a null encodedId resolves to execution engine
      // 0.
      return getProcessExecution(Engine.getServerId(encodedId));
  }

  /**
   * Finds the service of the analytics engine that owns the encoded id.
   *
   * @param encodedId
   * @throws Exception
   */
  public T getProcessAnalyticsFromEncodedId(Long encodedId) throws Exception {
      // Same routing as the execution variant, including engine 0 for a null id.
      return getProcessAnalytics(Engine.getServerId(encodedId));
  }

  public T[] getTestServices() throws Exception {
    // Ten fixed slots, one for each singleton getter below. The execution and analytics arrays are
    // then appended, so with 2 and 3 connections the result has 15 entries.
    T[] service = newService(10);

    int index = 0;
    service[index++] = getChannels();
    service[index++] = getCollaboration();
    service[index++] = getCollaborationStatistics();
    service[index++] = getForums();
    service[index++] = getMetadata();
    service[index++] = getNotification();
    service[index++] = getNotificationEmail();
    service[index++] = getPersonalization();
    service[index++] = getPortal();
    service[index++] = getProcessDesign();
    // ArrayUtils.addAll returns a new array rather than growing service, hence the reassignment.
    service = (T[]) ArrayUtils.addAll(service, getProcessExecution());
    service = (T[]) ArrayUtils.addAll(service, getProcessAnalytics());

    return service;
  }

  /**
   * Numbered constants route by their engineId, so ProcessAnalytics07 calls
   * getProcessAnalytics(7). A null engine fails at the switch with NullPointerException.
   */
  public T getService(Engine engine) throws Exception {
    switch (engine) {
      case ProcessExec00:
      case ProcessExec01:
      case ProcessExec02:
      case ProcessExec03:
      case ProcessExec04:
      case ProcessExec05:
      case ProcessExec06:
      case ProcessExec07:
      case ProcessExec08:
      case ProcessExec09:
      case ProcessExec10:
      case ProcessExec11:
      case ProcessExec12:
      case ProcessExec13:
      case ProcessExec14:
      case ProcessExec15:
        return getProcessExecution(engine.getEngineId());
      case Channels:
        return getChannels();
      case Collaboration:
        return getCollaboration();
      case CollabStat:
        return getCollaborationStatistics();
      case Forums:
        return getForums();
      case Metadata:
        return getMetadata();
      case Notifications:
        return getNotification();
      case NotificationsEmail:
        return getNotificationEmail();
      case Personalization:
        return getPersonalization();
      case Portal:
        return getPortal();
      case ProcessAnalytics00:
      case ProcessAnalytics01:
      case ProcessAnalytics02:
      case ProcessAnalytics03:
      case ProcessAnalytics04:
      case ProcessAnalytics05:
      case ProcessAnalytics06:
      case ProcessAnalytics07:
      case ProcessAnalytics08:
      case ProcessAnalytics09:
      case ProcessAnalytics10:
      case ProcessAnalytics11:
      case ProcessAnalytics12:
      case ProcessAnalytics13:
      case ProcessAnalytics14:
      case ProcessAnalytics15:
        return getProcessAnalytics(engine.getEngineId());
      case ProcessDesign:
        return getProcessDesign();
      // Every current Engine constant has a case above, so null comes back only for a constant
      // added to Engine without a case here.
      default:
        return null;
    }
  }

  /**
   * Results keep the order of the input array. A failed lookup aborts the whole call instead of
   * leaving a gap.
   */
  protected T[] getServices(Engine[] engines) throws Exception {
    T[] service = newService(engines.length);
    for(int i = 0; i < engines.length; i++){
      service[i] = getService(engines[i]);
    }
    return service;
  }

  protected T getService(ServiceManager serviceManager, ServiceContext serviceContext, String serviceName, String serviceInterface) throws ClassNotFoundException, ServiceException, IllegalArgumentException,
      SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException, IntrospectionException {
    // The object is created before the context check, so a ContextSensitiveService with a null
    // context is built and then rejected with ServiceException.
    ServiceInfo serviceInfo = serviceManager.getServiceInfo(serviceName);
    T service = instantiateService(serviceInfo, serviceInterface);
    if (service instanceof ContextSensitiveService) {
      if (serviceContext == null) {
        throw new ServiceException("Service <" + serviceName
            + "> requires a ServiceContext because it implements ContextSensitiveService");
      }
      ((ContextSensitiveService) service).setServiceContext(serviceContext);
    }
    return service;
  }

  public T getService(ServiceContext serviceContext, String serviceName) throws ClassNotFoundException, ServiceException, IllegalArgumentException,
      SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException, IntrospectionException {

    // Uses this locator's interface name, not the registered name, as serviceInterface.
    return getService(serviceContext, serviceName, this.serviceName);
  }

  /**
   * The parameter is the registered service name and shadows the field of the same name; the field
   * is still the value passed as the interface.
   */
  public T getService(String serviceName) throws ClassNotFoundException, ServiceException, IllegalArgumentException,
      SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException, IntrospectionException {
    return getService(getServiceContext(), serviceName, this.serviceName);
  }

  protected T getService(ServiceContext serviceContext, String serviceName, String serviceInterface) throws ClassNotFoundException, ServiceException, IllegalArgumentException,
  SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException, IntrospectionException {

    // Global manager; the engine getters instead pass their analytics or execution manager
    // straight to the four-argument overload.
    ServiceManager serviceManager = com.torneno.suiteapi.common.ServiceLocator.getServiceManager();
    return getService(serviceManager, serviceContext, serviceName, serviceInterface);
  }

  private T instantiateService(ServiceInfo serviceInfo, String serviceInterface) throws ClassNotFoundException, ServiceException, IllegalArgumentException, SecurityException,
      IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException, IntrospectionException {
    // The configured parameters are copied into a fresh array, so writing the interface name below
    // changes only this copy; null stays null.
    Object[] params = null;
    Object[] defaultParameters = serviceInfo.getFunctionParameters();
    if (defaultParameters == null) {
      params = null;
    }
    else {
      params = new Object[defaultParameters.length];
      for (int i = 0; i < defaultParameters.length; i++) {
        params[i] = defaultParameters[i];
      }
    }

    // for a kougar service, pass the service interface name in place of the
    // registered result type parameter
    if (params != null) {
      String factoryMethod = serviceInfo.getConfig().getFactoryMethodName();
      // For getKougarService, the interface name replaces parameter 2 when there are at least
      // three, or parameter 1 when there are exactly two. With fewer than two, the parameters are
      // unchanged.
      if ("getKougarService".equals(factoryMethod)) {

        if (params.length >= 3) {
          params[2] = serviceInterface;
        }
        else if (params.length >= 2) {
          params[1] = serviceInterface;
        }
      }
    }

    Object service = null;
    Class factoryClass = null;

    factoryClass = serviceInfo.getFactoryClass();
    if (factoryClass != null) {
      Method factoryMethod = serviceInfo.getFactoryMethod();
      // An instance factory method needs a factory object, made with the factory class's
      // no-argument constructor. Its InstantiationException is rethrown with the class named in
      // the message.
      if (!Modifier.isStatic(factoryMethod.getModifiers())) {
        try {
          Object factory = factoryClass.newInstance();
          service = factoryMethod.invoke(factory, params);
        }
        catch (InstantiationException ex) {
          throw new InstantiationException("Could not instantiate factory class " + factoryClass);
        }
      }
      else {
        // Static factory methods are invoked with no receiver.
        service = factoryMethod.invoke(null, params);
      }
    }
    else {

      // Without a factory class, the registered constructor builds the service directly from
      // params.
      Constructor constructor = serviceInfo.getConstructor();
      service = constructor.newInstance(params);
    }

    // Runs on both creation paths, after construction and before the caller sets any
    // ServiceContext.
    serviceInfo.populateProperties(service); // Set writable properties

    // Unchecked cast; a wrong type surfaces only where the caller uses the result.
    return (T) service;
  }
}
