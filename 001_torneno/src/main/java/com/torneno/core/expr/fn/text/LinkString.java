/*
 * Renders an HTML anchor whose href joins the settings provider's link root, the relative URL and
 * the id, with every inserted value HTML-escaped. op maps a null id to a null string result and
 * fills null text or a null flag with defaults, then calls the static link, which Link also uses.
 * The target here is always DEFAULT_TARGET, so through op only the new-window flag adds a target
 * attribute.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.structure.StructureTypes;
import com.google.common.collect.Sets;
import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;

import java.util.EnumSet;
import java.util.Set;

public class LinkString extends PublicSignature {

  private final SettingsProvider settingsProvider;
  private final Type linkType;
  private final String relativeUrl;
  private final String target;

  public static final String DEFAULT_TARGET = "";
  public static final String NEW_WINDOW_TARGET = "_blank";
  
  private Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes = Sets.immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));

  public LinkString(SettingsProvider settingsProvider, Type type, String relativeUrl) {
    super(Type.STRING, new Type[] { type, Type.STRING, Type.BOOLEAN });
    this.settingsProvider = settingsProvider;
    setDefaultParameters(null, Type.STRING.valueOf(DEFAULT_TARGET), Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
    this.relativeUrl = relativeUrl;
    this.target = DEFAULT_TARGET;
    this.linkType = type;
  }
  
  public LinkString(SettingsProvider settingsProvider, Type type, String relativeUrl, Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes) {
    this(settingsProvider, type, relativeUrl);
    this.supportedEvaluationEnvironmentTypes = supportedEvaluationEnvironmentTypes;
  }

  @Override
  protected Value op(boolean[] scalar, Value[] operands) {
    String id = (String) operands[0].getValue();

    // A null id yields a null string rather than a link, whereas Link turns a null id into an
    // empty one.
    if (id == null) {
      return Type.STRING.valueOf(null);
    }

    String text = (String) operands[1].getValue();
    // Null text becomes empty, which link then replaces with the URL.
    text = (text == null ? DEFAULT_TARGET : text);
    Integer newWindow = (Integer)operands[2].getValue();
    newWindow = (newWindow == null ? 0 : newWindow);
    return Type.STRING.valueOf(link(id, text, relativeUrl, target, newWindow != 0, settingsProvider));
  }

  @Override
  public Structure analyze(StructureBindings b, String[] l, Structure... operandTypes) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  public static String link(String id, String text, String relativeUrl, String target, boolean newWindow, SettingsProvider settingsProvider) {
    Escaper html = HtmlEscapers.htmlEscaper();
    // The parts are joined without separators, so relativeUrl must carry its own slashes: root
    // "r/", relative "doc/" and id "7" give "r/doc/7".
    String url = settingsProvider.getLinkRoot() + relativeUrl + id;
    StringBuilder link = new StringBuilder("<a href=\"");
    link.append(html.escape(url)).append("\"");
    // newWindow takes precedence, writing _blank and ignoring target; a null or empty target
    // writes no attribute at all.
    if (newWindow) {
      link.append(" target=\"").append(NEW_WINDOW_TARGET).append("\"");
    } else if (target != null && !DEFAULT_TARGET.equals(target)) { // only use target if newWindow isn't specified
      link.append(" target=\"").append(html.escape(target)).append("\"");
    }

    // Null or empty text shows the URL as the visible text, escaped on the next line like any
    // other text.
    if (text == null || DEFAULT_TARGET.equals(text)) {
      text = url;
    }
    link.append(">").append(html.escape(text)).append("</a>");
    return link.toString();
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return supportedEvaluationEnvironmentTypes;
  }
}
