/*
 * Pairs a data store entity reference with a list of identifier values and maps them to XML
 * through JAXB field access, in the same namespace scheme as the entity data type. The fields are
 * final; a list or a single value can be given, and a single value is wrapped into a one-element
 * list.
 */
package com.torneno.common;

import com.torneno.suiteapi.common.Preview;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.DataStoreEntityRef;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlRootElement(namespace = "http://www.appian.com/ae/types/2009", name = "entityDataIdentifiers")
@XmlType(namespace = "http://www.appian.com/ae/types/2009", name = EntityDataIdentifiers.LOCAL_PART, propOrder = { "entity","identifiers" })
@XmlAccessorType(XmlAccessType.FIELD)
@Preview
public class EntityDataIdentifiers {

  public static final String LOCAL_PART = "EntityDataIdentifiers";
  // Qualified name built from the shared namespace and LOCAL_PART, matching the XML type name.
  public static final QName QNAME  = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  private final DataStoreEntityRef entity;
  
  // A null list is written as a nil element instead of being omitted.
  @XmlElement(namespace = "http://www.appian.com/ae/types/2009",nillable = true)
  private final List<TypedValue> identifiers;

  protected EntityDataIdentifiers() {
    // The cast picks the list constructor; a bare null would match both two-argument constructors
    // and not compile.
    this(null, (List<TypedValue>) null);
  }

  public EntityDataIdentifiers(DataStoreEntityRef entity, List<TypedValue> identifiers) {
    super();
    this.entity = entity;
    this.identifiers = identifiers;
  }
 
  public EntityDataIdentifiers(DataStoreEntityRef entity, TypedValue identifiers) {
    super();
    this.entity = entity;
    // A null argument gives a list holding one null element, not a null list.
    this.identifiers = Lists.newArrayList(new TypedValue[] {identifiers});
  }

  public DataStoreEntityRef getEntity() {
    return entity;
  }

  public List<TypedValue> getIdentifiers() {
    // Returns the stored list directly, not a copy.
    return identifiers;
  }

  @Override
  public String toString() {
    return "EntityDataIdentifiers [entity=" + entity + ", identifiers=" + identifiers + "]";
  }


}
