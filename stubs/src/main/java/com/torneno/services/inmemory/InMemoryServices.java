package com.torneno.services.inmemory;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.type.PortableDatatype;
import com.torneno.environments.core.DefaultThunkWithSystemCdts;
import com.torneno.ix.binding.BindingService;
import com.torneno.services.ProcessKougarServiceConfig;
import com.torneno.services.ServiceInfo;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.MapBackedTypeService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * Registers, for the server to find, the in-memory forms of the services a deployment gets from
 * its engines (type, content, folders and documents, groups, users and their profiles, the
 * portal's pages, portlets, navigation and time zones, process design, execution and analytics,
 * discussion metadata). Each engine of several servers runs here as a single server.
 */
public final class InMemoryServices {
  private InMemoryServices() {
  }

  /**
   * Registers each service whose name no service is registered under yet.
   *
   * @throws IllegalStateException when a service cannot be registered
   */
  public static synchronized void register() {
    registerIfAbsent(ServiceLocator.TYPE_SERVICE, new MapBackedTypeService(InMemoryServices::systemTypes));
    // The type service is asked for under both of its names.
    registerIfAbsent("extended-type-service", ServiceLocator.getService(null, ServiceLocator.TYPE_SERVICE));
    registerIfAbsent(ServiceLocator.CONTENT_SERVICE, new InMemoryContentService());
    if (!ServiceLocator.hasService(ServiceLocator.FOLDER_SERVICE)) {
      InMemoryCollaborationService collaboration = new InMemoryCollaborationService(
          ServiceLocator.getContentService(null));
      registerIfAbsent(ServiceLocator.FOLDER_SERVICE, collaboration);
      registerIfAbsent(ServiceLocator.DOCUMENT_SERVICE, collaboration);
    }
    if (!ServiceLocator.hasService(ServiceLocator.PAGE_SERVICE)) {
      InMemoryPortalService portal = new InMemoryPortalService();
      for (String name : new String[] {ServiceLocator.PORTAL_ADMINISTRATION_SERVICE, ServiceLocator.PAGE_SERVICE,
          ServiceLocator.PORTLET_SERVICE, ServiceLocator.NAVIGATION_SERVICE, ServiceLocator.GLOBALIZATION_SERVICE}) {
        registerIfAbsent(name, portal);
      }
    }
    registerIfAbsent(ServiceLocator.GROUP_SERVICE, new InMemoryGroupService());
    registerIfAbsent("group-binding-service", new BindingService() {
    });
    registerIfAbsent("personalization-extended-user-profile-service", new InMemoryUserProfileService());
    // The user profiles are asked for under both names.
    registerIfAbsent(ServiceLocator.USER_SERVICE, ServiceLocator.getService(null, "personalization-extended-user-profile-service"));
    registerIfAbsent(ProcessKougarServiceConfig.PROCESS_DESIGN_SERVICE, new InMemoryProcessDesignService());
    registerIfAbsent("extended-process-execution-service", new InMemoryEngineServers(1));
    registerIfAbsent(ServiceLocator.PROCESS_ANALYTICS_SERVICE, new InMemoryEngineServers(1));
    registerIfAbsent("extended-discussion-metadata-service", new InMemoryDiscussionMetadataService());
    if (!ServiceLocator.hasService("process-design-service-kougar")) {
      try {
        ServiceLocator.getServiceManager().register("process-design-service-kougar",
            ServiceInfo.forConstructor(InMemoryEngineWorkService.class));
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * The system types of the type engine, with the ids of the engine's type registry: the built-in
   * types and those of the system type XSDs, as the evaluation environment of every start holds
   * them (FormLayout, ButtonLayout and PagingInfo among them).
   */
  private static List<Datatype> systemTypes() {
    List<Datatype> datatypes = new ArrayList<Datatype>();
    for (PortableDatatype portable : new DefaultThunkWithSystemCdts().getDatatypes()) {
      datatypes.add(datatype(portable));
    }
    return datatypes;
  }

  private static Datatype datatype(PortableDatatype portable) {
    Datatype datatype = new Datatype();
    datatype.setId(portable.getId());
    datatype.setBase(portable.getBase());
    datatype.setFoundation(portable.getFoundation());
    datatype.setTypeof(portable.getTypeof());
    datatype.setList(portable.getList());
    datatype.setFlags(portable.getFlags());
    datatype.setName(portable.getName());
    datatype.setDescription(portable.getDescription());
    QName qualifiedName = portable.getQualifiedName();
    if (qualifiedName != null) {
      datatype.setNamespace(qualifiedName.getNamespaceURI());
      datatype.setNameWithinNamespace(qualifiedName.getLocalPart());
    }
    PropertyDescriptor[] properties = portable.getInstanceProperties();
    NamedTypedValue[] instanceProperties = new NamedTypedValue[properties == null ? 0 : properties.length];
    for (int i = 0; i < instanceProperties.length; i++) {
      instanceProperties[i] = new NamedTypedValue(properties[i].getName(), properties[i].getType().getTypeId());
    }
    datatype.setInstanceProperties(instanceProperties);
    return datatype;
  }

  private static void registerIfAbsent(String serviceName, Object service) {
    if (!ServiceLocator.hasService(serviceName)) {
      ServiceLocator.register(serviceName, service);
    }
  }
}
