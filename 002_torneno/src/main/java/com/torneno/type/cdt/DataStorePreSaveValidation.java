package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The system type DataStorePreSaveValidation: what saving a datatype would do to the data stores
 * that use it, checked before the save. Its value has the fields numImpactedDataStores,
 * numInvisibleDataStores, dataStoresWillUpdate, dataStoresWillNotVerify and error.
 */
public class DataStorePreSaveValidation {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "DataStorePreSaveValidation");

  private final TypeService typeService;
  private int numImpactedDataStores;
  private int numInvisibleDataStores;
  private List<DataStoreValidationInfo> dataStoresWillUpdate;
  private List<DataStoreValidationInfo> dataStoresWillNotVerify;
  private String error;

  public DataStorePreSaveValidation(TypeService typeService) {
    this.typeService = typeService;
  }

  public void setNumImpactedDataStores(int numImpactedDataStores) {
    this.numImpactedDataStores = numImpactedDataStores;
  }

  /**
   * The number of impacted data stores the user may not see.
   */
  public void setNumInvisibleDataStores(int numInvisibleDataStores) {
    this.numInvisibleDataStores = numInvisibleDataStores;
  }

  public void setDataStoresWillUpdate(List<DataStoreValidationInfo> dataStoresWillUpdate) {
    this.dataStoresWillUpdate = dataStoresWillUpdate;
  }

  public void setDataStoresWillNotVerify(List<DataStoreValidationInfo> dataStoresWillNotVerify) {
    this.dataStoresWillNotVerify = dataStoresWillNotVerify;
  }

  public void setError(String error) {
    this.error = error;
  }

  public TypedValue toTypedValue() {
    return new TypedValue(typeService.getTypeByQualifiedName(QNAME).getId(), new Object[] {
        Long.valueOf(numImpactedDataStores), Long.valueOf(numInvisibleDataStores),
        DataStoreValidationInfo.toFieldsList(dataStoresWillUpdate), DataStoreValidationInfo.toFieldsList(dataStoresWillNotVerify),
        error});
  }
}
