/*
 * Maps each styled text editor format name to the HTML tags it permits and to the tags whose
 * attributes it permits. The sanitizer looks a format up by name with getFormat and adds both
 * lists to its policy.
 */
package com.torneno.core.expr.fn.security;

public enum StyledTextEditorFormatToHtmlTags {

  BOLD("BOLD", new String[]{"strong"}, new StyledTextEditorHtmlTagsToAttributes[]{}),
  ITALIC("ITALIC", new String[]{"em"}, new StyledTextEditorHtmlTagsToAttributes[]{}),

  UNDERLINE("UNDERLINE", new String[]{"u"}, new StyledTextEditorHtmlTagsToAttributes[]{} ),

  STRIKETHROUGH("STRIKETHROUGH", new String[]{"s"}, new StyledTextEditorHtmlTagsToAttributes[]{} ),

  /**
   * Both list formats allow li, so enabling either one permits list items.
   */
  NUMBERED_LIST("NUMBERED_LIST", new String[]{"ol", "li"}, new StyledTextEditorHtmlTagsToAttributes[]{} ),

  BULLETED_LIST("BULLETED_LIST", new String[]{"ul", "li"}, new StyledTextEditorHtmlTagsToAttributes[]{} ),

  LINK("LINK", new String[]{"a"}, new StyledTextEditorHtmlTagsToAttributes[]{StyledTextEditorHtmlTagsToAttributes.A} ),

  /**
   * Only td gets extra attributes, rowspan and colspan; th does not.
   */
  TABLE("TABLE", new String[]{"table", "tbody", "colgroup", "th","tr", "td"}, new StyledTextEditorHtmlTagsToAttributes[]{StyledTextEditorHtmlTagsToAttributes.TD} ),

  SUBSCRIPT("SUBSCRIPT", new String[]{"sub"}, new StyledTextEditorHtmlTagsToAttributes[]{} ),

  SUPERSCRIPT("SUPERSCRIPT", new String[]{"sup"}, new StyledTextEditorHtmlTagsToAttributes[]{} );

  /**
   * Matched exactly against caller-supplied names; for each entry it equals the constant's own
   * name.
   */
  private final String formatName;
  private final String[] htmlTags;
  private final StyledTextEditorHtmlTagsToAttributes[] htmlTagsWithAllowedAttributesList;

  StyledTextEditorFormatToHtmlTags(String formatName, String[] htmlTags, StyledTextEditorHtmlTagsToAttributes[] htmlTagsWithAllowedAttributesList) {
    this.formatName = formatName;
    this.htmlTags = htmlTags;
    this.htmlTagsWithAllowedAttributesList = htmlTagsWithAllowedAttributesList;
  }

  public String getFormatName() {
    return formatName;
  }

  /**
   * Linear scan with case-sensitive equals, so "bold" or null matches nothing and throws
   * IllegalArgumentException naming the value.
   */
  public static StyledTextEditorFormatToHtmlTags getFormat(String formatName) {
      for (StyledTextEditorFormatToHtmlTags format : StyledTextEditorFormatToHtmlTags.values()) {
        if (format.getFormatName().equals(formatName)) {
          return format;
        }
      }
      throw new IllegalArgumentException("Invalid format name " + '"' + formatName + '"' + " provided");
  }

  public String[] getAllowedHtmlTags() {
    return htmlTags;
  }

  public StyledTextEditorHtmlTagsToAttributes[] getHtmlTagsWithAllowedAttributes() {return htmlTagsWithAllowedAttributesList;}
}
