package com.torneno.environments.core;

import com.torneno.core.type.PortableDatatype;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * An interface for providing datatypes by id, qualified name or local name.
 */
public interface ThunkTypeProvider
{
    PortableDatatype getDatatypeById(final Long typeId);
    PortableDatatype getDatatypeByQName(final QName qname);
    PortableDatatype getDatatypeByLocalPartOfQName(final String qname);
    List<PortableDatatype> getAllDatatypes();
    List<Long> getAllDatatypeIds();
    /**
     * Adds the given datatypes to those this provider serves.
     */
    void addDatatypes(final List<PortableDatatype> allDatatypes);
}
