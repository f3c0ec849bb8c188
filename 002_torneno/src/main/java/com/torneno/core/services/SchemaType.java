/*
 * Holds the properties of one schema type as a plain mutable bean, and SDLService's getSchemaType
 * and getColumnSchemaType return it. Each private field has a matching getter and setter that read
 * or assign it directly, with no checks or conversion. A field that is never set keeps the Java
 * default: null for the references and the boxed bitmask, false for the flags. Instances share no
 * state and their methods need no call order.
 */
package com.torneno.core.services;

public class SchemaType {
	// Type properties
	private String type;
	private String external;
	private String human;
	// SDL properties
	private Object defaultValue; // The default JavaType object value
	private Object importValue;
	private Object examine;
	private Object enumValue;
    /**
     * Typed as Object, so values and range accept any shape; a reader must know what kind of
     * object the writer stored.
     */
    private Object values;
    private Object range;
	// TDL properties
	private Integer bitmask;

	// Enumeration of value identifiers, where index = identifier/bitmask 
	private String[] names;	
	/**
	 * Arrays are stored and returned by reference, so changes a caller makes to the array after
	 * setting or getting it also change this object.
	 */
	private String[] reference;
	private String freference;

	/**
	 * Like the other Object-typed properties, nullValue and retained start out null, so null
	 * cannot tell "unset" apart from "set to null".
	 */
	private Object nullValue;
	private Object retained;

	/**
	 * The flags start false on a new instance and change only through their setters.
	 */
	private boolean variant;
	private boolean lazy;
	private boolean extern;
	private boolean ix_noexport;
	private boolean reference_absolute;
	private boolean reference_nonnegative;
	private boolean notraverse;
	private boolean weak;
	
	private String namespace;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExternal() {
		return external;
	}

	public void setExternal(String external) {
		this.external = external;
	}

	public String getHuman() {
		return human;
	}

	public void setHuman(String human) {
		this.human = human;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getImportValue() {
		return importValue;
	}

	public void setImportValue(Object importValue) {
		this.importValue = importValue;
	}

	public Object getExamine() {
		return examine;
	}

	public void setExamine(Object examine) {
		this.examine = examine;
	}

	public Object getEnumValue() {
		return enumValue;
	}

	public void setEnumValue(Object enumValue) {
		this.enumValue = enumValue;
	}

	public Object getValues() {
        return values;
    }

    public void setValues(Object values) {
        this.values = values;
    }

    public Object getRange() {
        return range;
    }

    public void setRange(Object range) {
        this.range = range;
    }

    /**
     * Boxed, so this returns null when the bitmask was never set; unboxing the result to int
     * without a check throws NullPointerException.
     */
    public Integer getBitmask() {
		return bitmask;
	}

	public void setBitmask(Integer bitmask) {
		this.bitmask = bitmask;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] getNames() {
		return names;
	}

	/**
	 * Keeps the caller's array, so later edits to it show up through getNames.
	 */
	public void setNames(String[] names) {
		this.names = names;
	}

	public String[] getReference() {
		return reference;
	}

	public void setReference(String[] reference) {
		this.reference = reference;
	}

	public String getFreference() {
        return freference;
    }

    public void setFreference(String freference) {
        this.freference = freference;
    }

    public Object getNullValue() {
		return nullValue;
	}

	public void setNullValue(Object nullValue) {
		this.nullValue = nullValue;
	}

	public Object getRetained() {
		return retained;
	}

	public void setRetained(Object retained) {
		this.retained = retained;
	}

	public boolean isVariant() {
		return variant;
	}

	public void setVariant(boolean variant) {
		this.variant = variant;
	}

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}

	public boolean isExtern() {
		return extern;
	}

	public void setExtern(boolean extern) {
		this.extern = extern;
	}

	public boolean isIx_noexport() {
		return ix_noexport;
	}

	public void setIx_noexport(boolean ix_noexport) {
		this.ix_noexport = ix_noexport;
	}

	public boolean isReference_absolute() {
		return reference_absolute;
	}

	public void setReference_absolute(boolean reference_absolute) {
		this.reference_absolute = reference_absolute;
	}

	public boolean isReference_nonnegative() {
		return reference_nonnegative;
	}

	public void setReference_nonnegative(boolean reference_nonnegative) {
		this.reference_nonnegative = reference_nonnegative;
	}

	public boolean isNotraverse() {
		return notraverse;
	}

	public void setNotraverse(boolean notraverse) {
		this.notraverse = notraverse;
	}

	public boolean isWeak() {
		return weak;
	}

	public void setWeak(boolean weak) {
		this.weak = weak;
	}
	
	public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

}
