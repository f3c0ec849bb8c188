/*
 * Formats literal object reference text inside single quotes. It starts with the domain's original
 * name, then the object uuid in braces and the escaped object name. It can be followed by a
 * property segment and then a metadata segment.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.tree.LiteralObjectReference;

public final class LiteralObjectReferenceConverterUtils {

    /**
     * The class holds only static helpers, so this private constructor keeps it from being
     * instantiated.
     */
    private LiteralObjectReferenceConverterUtils() {
    }

    /**
     * For domain name d, uuid u and name n, this gives 'd!{u}n', with n passed through
     * LiteralObjectReference.escapeName.
     */
    static String getDisplayText(Domain domain, String objectUuid, String objectName) {
        return String.format("'%s!{%s}%s'", domain.getOriginalDomainName(),
          objectUuid, LiteralObjectReference.escapeName(objectName));
    }

    /**
     * Adds a property segment: for property p, uuid q and name m, the result ends with
     * .p.{q}<escaped m>, and the property text p is not escaped.
     */
    static String getDisplayText(Domain domain, String objectUuid, String objectName, String property, String propertyUuid, String propertyName) {
        return String.format("'%s!{%s}%s.%s.{%s}%s'", domain.getOriginalDomainName(), objectUuid,
                LiteralObjectReference.escapeName(objectName), property, propertyUuid, LiteralObjectReference.escapeName(propertyName));
    }

    static String getDisplayTextForSearchResult(Domain domain, String objectUuid, String objectName,
                                        String property, String propertyUuid, String propertyName,
                                        String metadataId, String metadataName) {
        // The metadata id and name are appended as .{id}name without escaping, unlike the object
        // and property names.
        return String.format("'%s!{%s}%s.%s.{%s}%s.{%s}%s'", domain.getOriginalDomainName(), objectUuid,
                LiteralObjectReference.escapeName(objectName), property, propertyUuid, LiteralObjectReference.escapeName(propertyName), metadataId, metadataName);
    }
}
