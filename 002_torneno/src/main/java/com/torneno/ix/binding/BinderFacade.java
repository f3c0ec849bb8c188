package com.torneno.ix.binding;

import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;

import java.util.function.Supplier;

import javax.xml.namespace.QName;

/**
 * Resolves the uuid of an object to its id on this system, through the service that stores objects
 * of its type, with the rights of the given service context.
 */
public class BinderFacade {

  private final Supplier<ServiceContext> serviceContext;

  public BinderFacade(ServiceContext serviceContext) {
    this.serviceContext = () -> serviceContext;
  }

  /**
   * Resolves with the service context of the current request, taken at each call.
   */
  public BinderFacade(ServiceContextProvider serviceContextProvider) {
    this.serviceContext = serviceContextProvider::get;
  }

  /**
   * @throws UnresolvedException when no object of the type has the uuid
   */
  public Object getIdFromUuid(Type type, String uuid) throws UnresolvedException {
    Long id;
    switch (type) {
      case CONTENT:
        id = ServiceLocator.getContentService(serviceContext.get()).getIdByUuid(uuid);
        break;
      case DATATYPE:
        // a datatype's uuid is its qualified name, "{namespace}localPart"
        Datatype datatype = ServiceLocator.getTypeService(serviceContext.get()).getTypeByQualifiedName(QName.valueOf(uuid));
        id = datatype == null ? null : datatype.getId();
        break;
      default:
        throw new UnsupportedOperationException("Objects of type " + type + " are not resolved by uuid");
    }
    if (id == null) {
      throw new UnresolvedException(type, uuid);
    }
    return id;
  }
}
