/*
 * Casts values into and out of record type references. The inspecting instance looks at the source
 * and target types, picks one concrete cast (record type to reference, reference or UUID string to
 * record type, UUID to reference, list head, or invalid), registers it for that type pair with
 * registerDynamicCast and then runs it. The determined instance and the nested classes each do one
 * fixed conversion, and a reference is built from the uuid inside a record's @attributes record.
 */
package com.torneno.core.type.record_type_reference;

import com.torneno.core.data.Record;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordTypeConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.type.common.CastHead;
import com.torneno.core.type.common.CastInvalid;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public final class CastToRecordReferenceType extends Cast {
	/**
	 * Inspecting instance: selects and registers a concrete cast on every call.
	 */
	public static final CastToRecordReferenceType ATTEMPT_RECORD_TYPE_REFERENCE_CAST = new CastToRecordReferenceType(false);
	/**
	 * Determined instance: converts a record type value directly, with no inspection.
	 */
	public static final CastToRecordReferenceType RECORD_TYPE_REFERENCE_CAST = new CastToRecordReferenceType(true);
	public static final CastFromRecordType FROM_RECORD_TYPE = new CastFromRecordType();
	public static final CastRecordTypeReferenceList RECORD_TYPE_REFERENCE_LIST_CAST = new CastRecordTypeReferenceList();
	private static final CastRecordTypeUuid RECORDTYPE_UUID_CAST = new CastRecordTypeUuid();
	public static final Cast TO_RECORD_TYPE = new CastToRecordTypeFromRecordTypeReference();

	public static final CastHead CAST_HEAD = new CastHead();
	public static final CastInvalid INVALID_CAST = new CastInvalid();
	/**
	 * Reports a record type value that has no readable uuid under its own error code.
	 */
	private static final CastInvalid INVALID_NO_UUID = new CastInvalid(ErrorCode.NO_UUID_CAST_TO_RECORD_REFERENCE_TYPE);

	private final boolean determinedCast;

	private CastToRecordReferenceType(boolean determinedCast) {
		this.determinedCast = determinedCast;
	}

	@Override
	public <T> T cast(Type<T> castTo, Type castFrom, Object from, Session session) throws InvalidTypeException {

		if (determinedCast) {
			return castRecordTypeToRecordTypeReference(castTo, castFrom, from, session);
		} else {

			// List sources are handed to CAST_HEAD rather than to the scalar branches.
			if (castFrom.isListType()) {
        return castList(castTo, castFrom, from, session);
			} else {
			  return castScalar(castTo, castFrom, from, session);
			}
		}
	}

	private <T> T castScalar(Type<T> castTo, Type<?> castFrom, Object from, Session session) {
		// Order matters: a record type source is tested before a record type target, and the UUID
		// source is checked only after both.
		if (RecordTypeConstants.QNAME.equals(castFrom.getQName())) {
			registerDynamicCast(castTo, castFrom, FROM_RECORD_TYPE);
			return castRecordTypeToRecordTypeReference(castTo, castFrom, from, session);
		} else if (RecordTypeConstants.QNAME.equals(castTo.getQName())) {
			registerDynamicCast(castTo, castFrom, TO_RECORD_TYPE);
			return TO_RECORD_TYPE.cast(castTo, castFrom, from, session);
		} else if (Type.RECORDTYPE_UUID.equals(castFrom)) {
			registerDynamicCast(castTo, castFrom, RECORDTYPE_UUID_CAST);
			return RECORDTYPE_UUID_CAST.cast(castTo, castFrom, from, session);
		} else {
			registerDynamicCast(castTo, castFrom, INVALID_CAST);
			return INVALID_CAST.cast(castTo, castFrom, from, session);
		}
	}

  private <T> T castList(Type<T> castTo, Type<?> castFrom, Object from, Session session) {
    registerDynamicCast(castTo, castFrom, CAST_HEAD);
    return CAST_HEAD.cast(castTo, castFrom, from, session);
  }

	private <T> T castRecordTypeToRecordTypeReference(Type<T> castTo, Type<?> castFrom, Object from, Session session) {
		Record recordType = (Record) from;
		if (recordType == null) {
			return castTo.nullOf();
		} else {
			Value v = recordType.getValue("@attributes");
			if (v != null && v.getValue() instanceof Record) {
				Record attributes = (Record) v.getValue();
				String uuid = (String) attributes.getValue("uuid").getValue();
				if (uuid != null) {
					return (T) EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordTypeReference(uuid);
				}
			}
		}
		return INVALID_NO_UUID.cast(castTo, castFrom, from, session);
	}
	
	/**
	 * Forwards to the determined instance; this is the cast registered for record type sources.
	 */
	static class CastFromRecordType extends Cast {
	  @Override
	  public <T> T cast(Type<T> castTo, Type castFrom, Object from, Session session) throws InvalidTypeException {
	    return RECORD_TYPE_REFERENCE_CAST.cast(castTo, castFrom, from, session);
	  }
	}
	
	/**
	 * A null array gives the target's null and an empty one its blank; otherwise the first element
	 * is returned unless the source type calls it null, and later elements are dropped.
	 */
	private static class CastRecordTypeReferenceList extends Cast {

		@Override
		public <T> T cast(Type<T> castTo, Type castFrom, Object from, Session session) throws InvalidTypeException {
			RecordTypeReference[] temp = (RecordTypeReference[]) from;
			if (temp == null) {
				return castTo.nullOf();
			} else if (temp.length == 0) {
				return castTo.blankOf();
			} else {
				return castFrom.isNull(temp[0]) ? castTo.nullOf() : (T) temp[0];
			}
		}
	}

	/**
	 * Takes the uuid from a String or a reference and builds a record type through the recordtype
	 * package's UUID cast; any other input, or a null uuid, throws TypeCastException.
	 */
	private static class CastToRecordTypeFromRecordTypeReference extends Cast {

		@Override
		public <T> T cast(Type<T> castTo, Type castFrom, Object from, Session session) {
			String uuid = null;
			if (from instanceof String) {
				uuid = (String) from;
			} else if (from instanceof RecordTypeReference) {
				uuid = ((RecordTypeReference) from).getUuid();
			}
			if (uuid == null) {
				throw new TypeCastException(castTo, castFrom, "Invalid or missing UUID");
			} else {
				return (T) com.torneno.core.type.recordtype.CastRecordTypeUuid.newRecordType(castTo, uuid);
			}
		}
	}
}
