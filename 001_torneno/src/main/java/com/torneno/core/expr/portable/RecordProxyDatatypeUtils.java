package com.torneno.core.expr.portable;

import com.torneno.core.data.RecordRelationshipData;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecordProxyDatatypeUtils {
  public static final String RECORD_PROXY_TYPE_NAMESPACE = "urn:com:appian:recordtype:datatype";
  private static final Logger LOG = LoggerFactory.getLogger(RecordProxyDatatypeUtils.class);

  private RecordProxyDatatypeUtils() {
    // prevent instantiation
  }

  /**
   * The record type uuid becomes the QName local part; getRecordTypeUuidFromProxyDatatype reads it
   * back.
   */
  public static QName getProxyQName(String uuid) {
    return new QName(RECORD_PROXY_TYPE_NAMESPACE, uuid);
  }

  public static String getRecordProxyTypeFriendlyQName(Type recordProxyType) {
    return recordProxyType.getTypeName() + " (" + RECORD_PROXY_TYPE_NAMESPACE +")";
  }

  public static Type getProxyType(String recordTypeUuid) {
    return Type.getType(getProxyQName(recordTypeUuid));
  }

  public static boolean isRecordProxyDatatype(Type t) {
    QName qName = t.getQName();
    return isRecordProxyDatatype(qName);
  }

  public static boolean isRecordProxyDatatype(QName qName) {
    // A null QName is not a proxy. Only the namespace is compared, not the local part.
    return qName != null && RECORD_PROXY_TYPE_NAMESPACE.equals(qName.getNamespaceURI());
  }

  public static String getRecordTypeUuidFromProxyDatatype(QName qName){
    // Returns the local part of any QName; this method makes no namespace check.
    return qName.getLocalPart();
  }

  /**
   * Adds alternating relationship UUIDs and types as [UUID1, TYPE1, UUID2, TYPE2] at the end of
   * {@code indices}. Last item is type of the related field or record.
   *
   * Relationship UUIDs are from {@code relationshipPath}.
   *
   * @param indices             The list of indices being constructed.
   * @param currentRecordUuid          UUID of the current record type in the relationship path.
   * @param relationshipPath    List of relationship UUIDs to add.
   * @param recordTypeFacade    {PortableRecordTypeFacade}
   *
   * @throws InsufficientPrivilegesException If the user is denied privileges by security
   */
  public static void addRelationshipProxyTypes(List<Value> indices, String currentRecordUuid, Iterable<String> relationshipPath, PortableRecordTypeFacade recordTypeFacade)
      throws InsufficientPrivilegesException {
    // Each relationship appends exactly two entries, uuid then type, so a path of n uuids adds 2n
    // values.
    for (String relationshipUuid : relationshipPath) {
      indices.add(Type.STRING.valueOf(relationshipUuid));

      RecordRelationshipData[] relationships;
      try {
        // InsufficientPrivilegesException propagates to the caller; only ObjectNotFoundException
        // is handled here.
        relationships = recordTypeFacade.getRecordRelationshipsData(currentRecordUuid);
      } catch (ObjectNotFoundException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Record type {} deleted. Intializing as list of record map.", currentRecordUuid);
        }
        // A deleted record type falls back to list of record map. Clearing currentRecordUuid means
        // the next relationship is looked up with a null uuid.
        indices.add(Type.DATATYPE.valueOf(Type.LIST_OF_RECORD_MAP.getTypeId()));
        currentRecordUuid = null;
        continue;
      }

      RecordRelationshipData relationship = Arrays.stream(relationships)
          .filter(rel -> rel.getUuid().equals(relationshipUuid))
          .findFirst()
          .orElse(null);

        // A relationship missing from the current type is handled the same way as a deleted type.
        if (relationship == null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Relationship {} deleted. Intializing as list of record map.", relationshipUuid);
          }
          indices.add(Type.DATATYPE.valueOf(Type.LIST_OF_RECORD_MAP.getTypeId()));
          currentRecordUuid = null;
          continue;
        }

      indices.add(Type.DATATYPE.valueOf(relationship.getType().getTypeId()));
      // Moves on to the target record type, so the next uuid in the path is resolved there.
      currentRecordUuid = relationship.getTargetRecordTypeUuid();
    }
  }
}
