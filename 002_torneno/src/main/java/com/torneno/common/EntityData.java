/*
 * Holds a data store entity reference and a list of typed values as a fixed pair that JAXB reads
 * and writes straight from the fields, in one namespace shared by the root element, the type and
 * both child elements. Both fields are final and set only by a constructor.
 */
package com.torneno.common;

import com.torneno.suiteapi.common.Preview;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.DataStoreEntityRef;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlRootElement(namespace = "http://www.appian.com/ae/types/2009", name = "entityData")
@XmlType(namespace = "http://www.appian.com/ae/types/2009", name = EntityData.LOCAL_PART, propOrder = { "entity","data" })
@XmlAccessorType(XmlAccessType.FIELD)
@Preview
public class EntityData {

  public static final String LOCAL_PART = "EntityData";
  // Joins the namespace with LOCAL_PART, the same name given to the XML type above.
  public static final QName QNAME  = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);

  @XmlElement(namespace = "http://www.appian.com/ae/types/2009")
  private final DataStoreEntityRef entity;
  
  // With nillable, a null list is written as an element marked nil rather than left out.
  @XmlElement(namespace = "http://www.appian.com/ae/types/2009",nillable = true)
  private final List<TypedValue> data;

  protected EntityData() {
    // JAXB needs a no-argument constructor to create instances; this one leaves both fields null.
    this(null, null);
  }

  public EntityData(DataStoreEntityRef entity, List<TypedValue> data) {
    super();
    this.entity = entity;
    this.data = data;
  }

  public DataStoreEntityRef getEntity() {
    return entity;
  }

  // Returns the stored list itself, so changes made by a caller show in this object.
  public List<TypedValue> getData() {
    return data;
  }
  
  @Override
  public String toString() {
    return "EntityData [entity=" + entity + ", data=" + data + "]";
  }



}
