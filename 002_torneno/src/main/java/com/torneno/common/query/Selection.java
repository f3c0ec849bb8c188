package com.torneno.common.query;

import java.util.List;

/**
 * A projection that returns the selected columns of each row.
 */
public class Selection extends Projection<Column> {
  public Selection(List<? extends Column> columns) {
    super(columns);
  }
}
