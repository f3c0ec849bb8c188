/*
 * Contract for cell-level reads and writes on named tables, where each row is addressed by an int
 * handle, as returned by allocateRows or reallocateRows. Tables and columns are named by strings,
 * and rows are checked through the valid-handle, mask and validateHandles methods. A boolean
 * $UPDATES constant comes before most methods. It is true only for setCells, setCell,
 * allocateRows, reallocateRows, deleteRows and excludeRows, and false for the rest.
 */
package com.torneno.core.services;

import com.torneno.services.ContextSensitiveService;

public interface DMLService extends ContextSensitiveService {
  public static final boolean getCell$UPDATES = false;
  Object getCell(String tableName, String column, int row);

  public static final boolean setCells$UPDATES = true;
  /**
   * values is passed as a single Object for all the given rows, whereas the multi-cell reads
   * return Object[].
   */
  void setCells(String tableName, String column, int[] rows, Object values);

  public static final boolean setCell$UPDATES = true;
  void setCell(String tableName, String column, int row, Object value);

  public static final boolean getCells$UPDATES = false;
  Object[] getCells(String tableName, String[] column, int row);
  public static final boolean getColumn$UPDATES = false;
  Object[] getCells(String tableName, String column, int[] rows);
  Object[] getColumn(String tableName, String column);

  public static final boolean getVariable$UPDATES = false;
  Object getVariable(String name);

  public static final boolean allocateRows$UPDATES = true;
  /**
   * rows here is a count of rows to allocate, and the returned array holds their handles.
   */
  int[] allocateRows(String tableName, int rows);

  public static final boolean reallocateRows$UPDATES = true;
  int[] reallocateRows(String tableName, int[] toReuseRows);

  public static final boolean deleteRows$UPDATES = true;
  void    deleteRows(String tableName, int[] rows);

  public static final boolean excludeRows$UPDATES = true;
  void    excludeRows(String tableName, int[] rows);

  public static final boolean getValidRowHandles$UPDATES = false;
  int[] getValidRowHandles(String tableName);

  public static final boolean getValidRowHandlesWithin$UPDATES = false;
  int[] getValidRowHandlesWithin(String tableName, int[] rows);

  public static final boolean getValidRowMaskWithin$UPDATES = false;
  boolean[] getValidRowMaskWithin(String tableName, int[] rows);

  public static final boolean validateHandles$UPDATES = false;
  void    validateHandles(String tableName, int[] rows);
  /**
   * Long[] overload of validateHandles; both overloads sit under the one flag above.
   */
  void    validateHandles(String tableName, Long[] rows);

  public static final boolean getRowCount$UPDATES = false;
  int     getRowCount(String tableName);

  public static final boolean getModifiedTime$UPDATES = false;
  Double  getModifiedTime(String tableName, int row);
  Double[]  getModifiedTime(String tableName, int[] rows);
}
