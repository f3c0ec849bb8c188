package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Creates a link string.
 * 
 * This function creates an HTML string to create a link to Appian&reg;.
 */
public class Link extends Signature implements Constants {
	/**
	 * An empty target means no target attribute is written.
	 */
	public static final String DEFAULT_TARGET = "";
	
	private String relativeUrl;
	private String target;

	/**
	 * Make a link which drills down into the application.
	 * @param relativeUrl The URL, relative to the Appian&reg; URL.
	 */
	public Link(String relativeUrl) {
		this(relativeUrl, DEFAULT_TARGET);
	}

	/**
	 * Make a link which drills down into the application.
	 * @param relativeUrl The URL, relative to the Appian&reg; URL.
	 * @param target The target frame.
	 */
	public Link(String relativeUrl, String target) {
		// Without a type, the link id is an integer.
		this(Type.INTEGER, relativeUrl, target);
	}

	public Link(Type linkType, String relativeUrl) {
		this(linkType, relativeUrl, DEFAULT_TARGET);
	}

	public Link(Type linkType, String relativeUrl, String target) {
		super(Type.STRING, new Type[] { linkType, Type.STRING, Type.BOOLEAN });
        // The id has no default. The link text defaults to "" and the new-window flag to false.
        setDefaultParameters(null,Type.STRING.valueOf(DEFAULT_TARGET),Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
		this.relativeUrl = relativeUrl;
		this.target = target;
	}

	@Override
	protected Value op(boolean[] scalar, Value[] params) {
		Object id = params[0].getValue();
		// The integer null value counts as no id, so the href ends with relativeUrl alone.
		if (INTEGER_NULL_OBJECT.equals(id)) {
			id = null;
		}
		if ( id == null ) {
			id = "";
		}
		String linkText = (String)params[1].getValue();
		// Unlike linkString, a null link text or a null flag is an error here rather than a
		// default.
		if (linkText == null) {
			throw new NullPointerException("Cannot have null link text");
		}
		// The boolean flag arrives as an Integer, and any non-zero value opens a new window.
		Integer newWindow = (Integer)params[2].getValue();
		if (newWindow == null) {
			throw new NullPointerException("Cannot have null new window flag");
		}

		return Type.STRING.valueOf(LinkString.link(
            String.valueOf(id),linkText,relativeUrl,target,
			newWindow != 0));
	}

    @Override
    public Structure analyze (StructureBindings bindings, String[] keywords, Structure... body) {
      return new StructureTypes ( Type.STRING , Type.LIST_OF_STRING );
    }
}
