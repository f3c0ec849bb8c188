/*
 * Renders a site page reference as the text from its getUrlStub, giving the empty string for a
 * null value; a value that is not a SitePageReference fails the cast.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.SitePageReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastSitePageReference extends Cast {
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
        return value == null ? (T)"" : (T)((SitePageReference)value).getUrlStub();
    }
}
