package com.torneno.core.expr.portable;

/**
 * A minimal common superinterface of objects that are referenced by a type code and an id.
 */
public interface PortableLocalObject {

    /**
     * A number identifying the type corresponding to the implementation class of the instance.
     * @return A number identifying the type of entity that this represents.
     */
    Integer getType();

    /**
     * A numeric id for identifying the instance of the entity.
     * @return An id identifying the instance of the underlying entity.
     */
    Long getId();

    /**
     * A string id corresponding to the value returned by {@link #getId()}.
     *
     * @return A {@code String}-representation of {@link #getId()}
     */
    String getStringId();

}
