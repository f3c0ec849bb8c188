/*
 * Lists, for each HTML tag that may carry attributes, the attribute names the sanitizer allows on
 * it. Formats reference A and TD, and the mentions option uses SPAN.
 */
package com.torneno.core.expr.fn.security;

public enum StyledTextEditorHtmlTagsToAttributes {
    A("a", new String[]{"href", "rel", "target"}),
    TD("td", new String[]{"rowspan", "colspan"}),
    SPAN("span", new String[]{"rowspan", "colspan", "data-mention"});

    private final String htmlTag;
    private final String[] htmlAttributes;

    StyledTextEditorHtmlTagsToAttributes(String htmlTag, String[] htmlAttributes) {
        this.htmlTag = htmlTag;
        this.htmlAttributes = htmlAttributes;
    }

    public String getHtmlTag() {return  htmlTag; }
    public String[] getAllowedAttributes() {
        return htmlAttributes;
    }
}
