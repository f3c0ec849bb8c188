package com.torneno.core.expr.portable;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;

/**
 * Record type metadata looked up by uuid. Data lookups come in pairs: a checked form that may
 * throw InsufficientPrivilegesException, and an AsAdmin form that skips privilege checks. A
 * deleted record type is reported as ObjectNotFoundException, while getRecordTypeUuidById returns
 * null when nothing matches.
 */
public interface PortableRecordTypeFacade {

  /**
   * Declares no checked exceptions, unlike the data lookups below, so callers cannot catch
   * ObjectNotFoundException or InsufficientPrivilegesException from a name lookup.
   */
  String getRecordNameByUuid(String uuid);

  /**
   * Named after the AsAdmin data lookups below, which skip privilege checks.
   */
  String getRecordNameByUuidAsAdmin(String uuid);

  /**
   * Gets the {@link RecordFieldData}s for a given record type.
   *
   * @param uuid The uuid of the record type
   * @return The {@link RecordFieldData}s for a given record type
   *
   * @throws InsufficientPrivilegesException If the user is denied privileges by security
   * @throws ObjectNotFoundException If the record type is deleted
   */
  RecordFieldData[] getRecordFieldsData(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * {@link #getRecordFieldsData(String)} but does not perform privilege checks
   */
  RecordFieldData[] getRecordFieldsDataAsAdmin(String uuid) throws ObjectNotFoundException;

  /**
   * Gets the {@link RecordRelationshipData}s for a given record type
   *
   * @param uuid The uuid of the record type
   * @return The {@link RecordRelationshipData}s for a given record type
   *
   * @throws InsufficientPrivilegesException If the user is denied privileges by security
   * @throws ObjectNotFoundException If the record type is deleted
   */
  RecordRelationshipData[] getRecordRelationshipsData(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * {@link #getRecordRelationshipsData(String)} but does not perform privilege checks
   */
  RecordRelationshipData[] getRecordRelationshipsDataAsAdmin(String uuid) throws ObjectNotFoundException;

  /**
   * Gets the {@link RecordMapKeyData}s for a given record type
   *
   * @param uuid The uuid of the record type
   * @return The {@link RecordMapKeyData}s for a given record type
   *
   * @throws ObjectNotFoundException If the record type is deleted
   */
  RecordMapKeyData[] getRecordMapKeyDataAsAdmin(String uuid) throws ObjectNotFoundException;

  /**
   * Gets the {@link RecordMapKeyData}s for a given record type
   *
   * @param uuid The uuid of the record type
   * @return The {@link RecordMapKeyData}s for a given record type
   *
   * @throws InsufficientPrivilegesException If the user is denied privileges by security
   * @throws ObjectNotFoundException If the record type is deleted
   */
  RecordMapKeyData[] getRecordMapKeyData(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * Returns the Record Type UUID given the DR Type ID
   *
   * @param id The DR Type ID
   * @return The record type UUID, or null if none was found
   */
  String getRecordTypeUuidById(Long id);

}
