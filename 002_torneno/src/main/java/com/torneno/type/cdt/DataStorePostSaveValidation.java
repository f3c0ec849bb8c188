package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The system type DataStorePostSaveValidation: the data stores whose schemas could not be updated
 * after a datatype was saved. Its value has the fields dataStoresDidNotUpdate and error.
 */
public class DataStorePostSaveValidation {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "DataStorePostSaveValidation");

  private final TypeService typeService;
  private List<DataStoreValidationInfo> dataStoresDidNotUpdate;
  private String error;

  public DataStorePostSaveValidation(TypeService typeService) {
    this.typeService = typeService;
  }

  public void setDataStoresDidNotUpdate(List<DataStoreValidationInfo> dataStoresDidNotUpdate) {
    this.dataStoresDidNotUpdate = dataStoresDidNotUpdate;
  }

  public void setError(String error) {
    this.error = error;
  }

  public TypedValue toTypedValue() {
    return new TypedValue(typeService.getTypeByQualifiedName(QNAME).getId(), new Object[] {
        DataStoreValidationInfo.toFieldsList(dataStoresDidNotUpdate), error});
  }
}
