package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.torneno.suite.Constants;
import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import java.util.Objects;

/**
 * Creates a link string.
 * 
 * This function creates an HTML string to create a link to Appian&reg;.
 */
public class LinkString extends Signature  {
	/**
	 * An empty target means no target attribute is written.
	 */
	public static final String DEFAULT_TARGET = "";
	
	/**
	 * The target used to open the link in a new window.
	 */
	public static final String NEW_WINDOW_TARGET ="_blank";
	
	private String relativeUrl;
	private String target;
	private Type linkType;

	/**
	 * Make a link which drills down into the application.
	 * @param relativeUrl The URL, relative to the Appian&reg; URL.
	 */
	public LinkString(String relativeUrl) {
		// Without a type, the link id is a string.
		this(Type.STRING, relativeUrl, DEFAULT_TARGET);
	}

	/**
	 * Make a link which drills down into the application.
	 * @param relativeUrl The URL, relative to the Appian&reg; URL.
	 * @param target The target frame.
	 */
	public LinkString(String relativeUrl, String target) {
		this(Type.STRING, relativeUrl, target);
	}

	public LinkString(Type linkType, String relativeUrl) {
		this(linkType, relativeUrl, DEFAULT_TARGET);
	}

	public LinkString(Type linkType, String relativeUrl, String target) {
		super(Type.STRING, new Type[] { linkType, Type.STRING, Type.BOOLEAN });
        // The id has no default. The link text defaults to "" and the new-window flag to false.
        setDefaultParameters(null,Type.STRING.valueOf(DEFAULT_TARGET),Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
		this.relativeUrl = relativeUrl;
		this.target = target;
		this.linkType = linkType;
	}

	@Override
	protected Value op(boolean[] scalar, Value[] params) {
		String id = Objects.toString(params[0].getValue(), null);
		// With no id, no link is built and the result is a null string.
		if (id == null) {
			return Type.STRING.valueOf(null);
		}
		String linkText = (String)params[1].getValue();
		// A null link text becomes "", so link() shows the URL as the text.
		if (linkText == null) {
			linkText = ""; 
		}
		Integer newWindow = (Integer)params[2].getValue();
		// A null flag counts as false.
		if (newWindow == null) {
			newWindow = 0;
		}

		return Type.STRING.valueOf(link(id,linkText,relativeUrl,target,newWindow != 0));
	}

    @Override
    public Structure analyze (StructureBindings bindings, String[] keywords, Structure... body) {
      return new StructureTypes ( Type.STRING , Type.LIST_OF_STRING );
    }

	public static String link(String id,String linkText,String relativeUrl,String target, boolean newWindow) {
		Escaper html = HtmlEscapers.htmlEscaper();
		// The href is LINK_ROOT, relativeUrl and id joined with no separator.
		String linkTarget = Constants.LINK_ROOT + relativeUrl + id;	
		StringBuilder link = new StringBuilder();
		// The href, target and text are HTML-escaped. NEW_WINDOW_TARGET is a fixed value and is
		// appended as it is.
		link.append("<a href=\"").append(html.escape(linkTarget)).append("\"");
		// A new window overrides any target given to the constructor.
		if (newWindow) {
			link.append(" target=\"").append(NEW_WINDOW_TARGET).append("\"");
		} else if (target != null && !DEFAULT_TARGET.equals(target)) {
			link.append(" target=\"").append(html.escape(target)).append("\"");
		}
		// With no link text, the unescaped URL is used and then escaped below like any text.
		if (linkText == null || "".equals(linkText)) {
			linkText = linkTarget;
		}				
		link.append(">").append(html.escape(linkText)).append("</a>");
		return link.toString();
	}

}
