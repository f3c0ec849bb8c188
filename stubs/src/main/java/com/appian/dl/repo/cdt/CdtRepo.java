package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Schema;
import com.torneno.suiteapi.type.Datatype;

/**
 * Stands in for the maker's repository of typed documents (com.appian.dl.repo.cdt.CdtRepo).
 */
public interface CdtRepo {
  /**
   * Makes the repository ready to hold documents of the schema; doing it again changes nothing.
   */
  void initialize(Schema<Datatype> schema) throws Exception;
}
