/*
 * Checks each entry of the link array held in a property whose name the subclass supplies. A Java
 * null or null record goes to failLinkNull, and anything that is not a link-kind record goes to
 * failInvalidLinkType with its zero-based index. Through these hooks the subclass decides what
 * error to raise and whether checking stops.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.HasType;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;

abstract class LinksValidatorTemplate {

  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  LinksValidatorTemplate(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }

  final void validateLinks(Record input) {
    Object value = Validators.value(input, linksPropertyName()).getValue();
    Object[] links = (Object[]) value;
    // An absent array is allowed and checks nothing.
    if (null != links) {
      int i = 0;
      for (Object link : links) {
        validateLink(link, i++, input);
      }
    }
  }

  abstract String linksPropertyName();

  private void validateLink(Object value, int i, Record input) {
    if (null == value) {
      failLinkNull(input);
    } else if (value instanceof Variant) {
      validateLink((Variant) value, i, input);
    } else if (value instanceof Value) {
      validateLink((Value<?>) value, i, input);
    } else if (value instanceof Record) {
      validateLink((Record) value, i, input);
    } else {
      // presumes a value like true or "zoob"
      failInvalidLinkType(null, i, input);
    }
  }

  private void validateLink(Value<?> value, int i, Record input) {
    Object plain = value.getValue();
    // An empty string is treated as a missing link, so it reaches failLinkNull through the Record
    // overload instead of failing the cast.
    if ("".equals(plain)) {
      plain = null;
    }
    validateLink((Record) plain, i, input);
  }

  private void validateLink(Record link, int i, Record input) {
    // Checked before the kind test, so a null record is reported as null rather than as a wrong
    // type.
    if (isNull(link)) {
      failLinkNull(input);
    } else if (!Validators.isLinkKind(link)) {
      failInvalidLinkType(link, i, input);
    }
  }

  abstract void failLinkNull(Record input);

  abstract <T extends HasType & Nullable> void failInvalidLinkType(T value, int i, Record input);

  private static boolean isNull(Nullable element) {
    return (null == element) || element.isNull();
  }

  @Override
  public abstract String toString(); // for debugging

}
