package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The system type DataStoreValidationInfo: a data store that a change of a datatype affects, with
 * the link to it and the messages about it. Its value has the fields id, name, url and msgs.
 */
public class DataStoreValidationInfo {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "DataStoreValidationInfo");

  private final TypeService typeService;
  private Long id;
  private String name;
  private String url;
  private List<String> msgs;

  public DataStoreValidationInfo(TypeService typeService) {
    this.typeService = typeService;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setMsgs(List<String> msgs) {
    this.msgs = msgs;
  }

  Object[] toFields() {
    return new Object[] {id, name, url, msgs == null ? null : msgs.toArray(new String[0])};
  }

  /**
   * The field values of a list of these, as a value of a list of records holds them.
   */
  static Object[] toFieldsList(List<DataStoreValidationInfo> infos) {
    if (infos == null) {
      return null;
    }
    Object[] list = new Object[infos.size()];
    for (int i = 0; i < list.length; i++) {
      list[i] = infos.get(i).toFields();
    }
    return list;
  }

  public TypedValue toTypedValue() {
    return new TypedValue(typeService.getTypeByQualifiedName(QNAME).getId(), toFields());
  }
}
