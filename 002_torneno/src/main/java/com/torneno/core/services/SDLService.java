package com.torneno.core.services;

import com.torneno.services.ContextSensitiveService;

/**
 * Service for performing SDL transformations on the system.
 */
public interface SDLService extends ContextSensitiveService {

    /**
     * Get all types defined in the system.
     * 
     * @return All type names.
     */
    String[] getAllTypes();

    /**
     * Get all tables defined at the top-level of the system.
     * 
     * @return All table names.
     */
    String[] getTables();

    /**
     * Get the name of the root table for a column within a table.
     * 
     * @return The name of the table
     */
    String getRoot(String column);
    
    // ###
    // ### Table transformations
    // ###

    /**
     * Rename a table within the system.
     * 
     * @param from
     *            The from table
     * @param name
     *            The table to rename
     */
    void renameTable(String from, String name);

    /**
     * Copy a table from one value to another tables.
     * 
     * @param from
     *            The from table
     * @param name
     *            The destination table
     */
    void copyTable(String from, String name);

    /**
     * Clone a table.
     * 
     * @param from
     *            The from table
     * @param name
     *            The destination table
     */
    void cloneTable(String from, String name);

    /**
     * Check for whether a table exists within the system.
     * 
     * @param name
     *            The name of the table to check for
     * @return true if the table exists
     */
    boolean existsTable(String name);

    /**
     * Check for whether metadata for a table exists within the system.
     * 
     * @param name
     *            The name of the table to check for
     * @return true if the table metadata exists
     */
    boolean existsTableMetadata(String name);

    /**
     * Drop the table for a column within the system.
     * 
     * @param table
     *            The table name
     */
    void dropTable(String table);

    // ###
    // ### Column transformations
    // ###

    /**
     * Check if a column exists for a table.
     * 
     * @param table
     *            The table name
     * @param column
     *            The column name
     * 
     * @return true if the column exists, false otherwise
     */
    boolean existsColumn(String table, String column);

    /**
     * Create a column for a table within the system.
     * 
     * @param table
     *            The table name
     * @param column
     *            The column name
     * @param role
     */
    void defineColumn(String table, String column, String... role);

    /**
     * Drop a column within a table of the system.
     * 
     * @param table
     *            The table name
     * @param column
     *            The column name
     */
    void dropColumn(String table, String column);

    /**
     * Rename a column within a table of the system.
     * 
     * @param table
     *            The table name
     * @param from
     *            The from column name
     * @param column
     *            The column to rename
     */
    void renameColumn(String table, String from, String column);

    /**
     * Copy a column within a table of the system.
     * 
     * @param fromTable
     *            The from table name
     * @param fromColumn
     *            The from column name
     * @param toTable
     *            The table to copy to
     * @param toColumn
     *            The column to copy to
     */
    void copyColumn(String fromTable, String fromColumn, String toTable, String toColumn);

    /**
     * Get all the columns for a given table
     * 
     * @param table
     *            The table name
     * 
     * @return the columns for the table
     */
    String[] getColumns(String table);

    // ###
    // ### Variable transformations
    // ###

    /**
     * Check whether a variable exists or is defined.
     * 
     * @param name
     *            The variable name
     * @return true if the variable is defined
     */
    boolean existsVariable(String name);

    /**
     * Create a variable within the system.
     * 
     * @param name
     *            The name of the variable
     * @param role
     */
    void defineVariable(String name, String... role);

    /**
     * Drop a variable within the system.
     * 
     * @param name
     *            The variable name
     */
    void dropVariable(String name);

    /**
     * Rename a variable within the system.
     * 
     * @param from
     *            The from variable name
     * @param name
     *            The variable to rename
     */
    void renameVariable(String from, String name);

    /**
     * Copy a variable within the system.
     * 
     * @param from
     *            The from variable name
     * @param name
     *            The variable to copy to
     */
    void copyVariable(String from, String name);

    // ####
    // #### SchemaType
    // ####

    /**
     * Return a globally defined schema type from the type system.
     * 
     * @param name
     *            The name of the globally defined schema type.
     * @return The schema type
     */
    SchemaType getSchemaType(String name);
    
    /**
     * Return the schema type of a column from the type system.
     * 
     * @param table
     *            The table name
     * @param column
     *            The column name
     * @return The schema type
     */
    SchemaType getColumnSchemaType(String table, String column);

}
