/*
 * Converts between record type lists and arrays of record type references. As in the scalar cast,
 * the inspecting instance chooses a concrete cast from the element types of source and target,
 * registers it for the type pair and runs it: record type sources go to the reference conversion,
 * record type targets to the reverse conversion, other lists to the generic list cast, a single
 * reference is wrapped, and anything else goes to null-or-invalid. Each element is converted by
 * the scalar casts in CastToRecordReferenceType.
 */
package com.torneno.core.type.record_type_reference;

import com.torneno.core.data.Record;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordTypeConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.type.list.CastList;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public final class CastToRecordTypeReferenceList extends Cast {

  public static final CastToRecordTypeReferenceList ATTEMPT_RECORD_TYPE_REFERENCE_LIST_CAST = new CastToRecordTypeReferenceList( false );
  public static final CastToRecordTypeReferenceList TO_RECORD_TYPE_LIST = new CastToRecordTypeReferenceList( true );
  public static final CastFromRecordTypeReferenceList FROM_RECORD_TYPE_LIST = new CastFromRecordTypeReferenceList();
  
  public static final CastNullOrInvalid CAST_NULL_OR_INVALID = new CastNullOrInvalid();
  
  
  /**
   * True means the source is known to hold record types, so type inspection is skipped.
   */
  private final boolean determinedCast;
  private CastToRecordTypeReferenceList( boolean determinedCast ) {
    this.determinedCast = determinedCast;
  }

  @Override
  public <T> T cast (Type<T> castTo, Type castFrom, Object from, Session session) throws InvalidTypeException {
    if ( determinedCast ) {
      return castToRecordTypeListReference( castTo, castFrom, from, session );
    } else {
      // Matches on the qualified name of typeOf() of each type, not of the types themselves.
      if ( RecordTypeConstants.QNAME.equals( castFrom.typeOf().getQName() ) ) {
        registerDynamicCast( castTo, castFrom, TO_RECORD_TYPE_LIST );
        return castToRecordTypeListReference( castTo, castFrom, from, session );
      } else if ( RecordTypeConstants.QNAME.equals( castTo.typeOf().getQName() ) ) {
        registerDynamicCast( castTo, castFrom, FROM_RECORD_TYPE_LIST );
        return FROM_RECORD_TYPE_LIST.cast( castTo, castFrom, from, session );
      } else if (castFrom.isListType()){
        // A new CastList is built and registered for each list pair that reaches this branch.
        Cast cast = new CastList();
        registerDynamicCast( castTo, castFrom, cast );
        return cast.cast( castTo, castFrom, from, session );
      } else if(castFrom == Type.RECORD_TYPE_REFERENCE){
        return castFrom.isNull( from ) ? (T)new RecordTypeReference[0] : (T)new RecordTypeReference[]{(RecordTypeReference)from};
      } else {
        Cast cast = CAST_NULL_OR_INVALID;
        registerDynamicCast(castTo, castFrom, cast);
        return cast.cast(castTo, castFrom, from, session);        
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  private <T> T castToRecordTypeListReference( Type<T> castTo, Type<?> castFrom, Object from, Session session ) {
    if ( castFrom.isListType() ) {
      return castList( castTo, castFrom, from, session );
    } else {
      return castScalar( castTo, castFrom, from, session );
    }
  }
  
  @SuppressWarnings("unchecked")
  private <T> T castList( Type<T> castTo, Type<?> castFrom, Object from, Session session ) {
    // Each record is converted with FROM_RECORD_TYPE, so the output keeps the input order and
    // length, e.g. two records give two references.
    Record[] recordTypeList = (Record[]) from;
    RecordTypeReference[] recordTypeReferenceList = new RecordTypeReference[recordTypeList.length];
    try {
      for ( int i = 0; i < recordTypeList.length; ++i ) {
        recordTypeReferenceList[i] = (RecordTypeReference) CastToRecordReferenceType.FROM_RECORD_TYPE.cast( castTo, castFrom, recordTypeList[i], session );
      }
      return (T) recordTypeReferenceList; 
    } catch ( TypeCastException e ) {
      throw new TypeCastException( castTo, castFrom, e );
    } catch ( Exception e ) {
      return CastToRecordReferenceType.INVALID_CAST.cast( castTo, castFrom, from, session );
    }
  }
    
  @SuppressWarnings("unchecked")
  private <T> T castScalar( Type<T> castTo, Type<?> castFrom, Object from, Session session ) {
    // A single record becomes a one-element reference array.
    RecordTypeReference recordTypeReference = (RecordTypeReference) CastToRecordReferenceType.FROM_RECORD_TYPE.cast( castTo, castFrom, from, session );
    return (T)new RecordTypeReference[] { recordTypeReference };
  }
  
  /**
   * Reverse direction: reference arrays become Record arrays, and a scalar becomes a one-element
   * Record array.
   */
  private static class CastFromRecordTypeReferenceList extends Cast {

    @Override
    public <T> T cast( Type<T> castTo, Type castFrom, Object from, Session session ) throws InvalidTypeException {
      if ( castFrom.isListType() ) {
        return castList( castTo, castFrom, from, session );
      } else {
        return castScalar( castTo, castFrom, from, session );
      }
    }

    @SuppressWarnings("unchecked")
    private <T> T castList( Type<T> castTo, Type<?> castFrom, Object from, Session session ) {
      // castTo may be a list type or a scalar type; use its element type if it is a list, itself if not.
      Type scalarTypeOfTo = castTo.isListType() ? castTo.typeOf() : castTo;
      RecordTypeReference[] recordTypeReferenceList = (RecordTypeReference[]) from;
      Record[] recordTypeList = new Record[recordTypeReferenceList.length];
      try {
        for ( int i = 0; i < recordTypeReferenceList.length; ++i ) {
          // Each element is converted to the scalar element type, since TO_RECORD_TYPE builds one
          // record type per uuid.
          recordTypeList[i] = (Record) CastToRecordReferenceType.TO_RECORD_TYPE.cast( scalarTypeOfTo, castFrom, recordTypeReferenceList[i], session );
        }
      } catch ( Exception e ) {
        return CastToRecordReferenceType.INVALID_CAST.cast( castTo, castFrom, from, session );
      }
      return (T) recordTypeList;
    }

    @SuppressWarnings("unchecked")
    private <T> T castScalar( Type<T> castTo, Type<?> castFrom, Object from, Session session ) {
      // castTo is passed unchanged here, unlike the list path, which unwraps the element type.
      Record recordType = (Record) CastToRecordReferenceType.TO_RECORD_TYPE.cast( castTo, castFrom, from, session );
      return (T) new Record[] { recordType };
    }
  }
}
