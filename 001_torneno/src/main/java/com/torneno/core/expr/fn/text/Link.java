/*
 * Builds an HTML anchor from an id, link text and new-window flag, handing the markup to
 * LinkString.link with this instance's fixed relative URL and target. op turns a null id into an
 * empty one, rejects null text or a null flag, and passes the id through getIdForLink. For the
 * "/doc/" path, getIdForLink swaps a numeric id for an opaque one unless the content configuration
 * enables the insecure document endpoint. The three providers are kept from construction and
 * consulted on each call.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ContentConfigurationProvider;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.structure.StructureTypes;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

public class Link extends PublicSignature {

  private final SettingsProvider settingsProvider;
  private final ContentConfigurationProvider contentConfigurationProvider;
  private final PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;
  private final String relativeUrl;
  private final String target;

  public static final String DEFAULT_TARGET = "";
  
  /**
   * Defaults to the low-code platform only; the constructors that take a set replace it after
   * delegating.
   */
  private Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes = Sets.immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));

  public Link(SettingsProvider settingsProvider, ContentConfigurationProvider contentConfigurationProvider, PortableOpaqueUrlBuilder portableOpaqueUrlBuilder, Type type, String relativeUrl) {
    this(settingsProvider, contentConfigurationProvider, portableOpaqueUrlBuilder, type, relativeUrl, DEFAULT_TARGET);
  }
  
  public Link(SettingsProvider settingsProvider, ContentConfigurationProvider contentConfigurationProvider, PortableOpaqueUrlBuilder portableOpaqueUrlBuilder, Type type, String relativeUrl, Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes) {
    this(settingsProvider, contentConfigurationProvider, portableOpaqueUrlBuilder, type, relativeUrl, DEFAULT_TARGET);
    // Assigned after this(...) so it overrides the field's default set, while the target stays
    // DEFAULT_TARGET.
    this.supportedEvaluationEnvironmentTypes = supportedEvaluationEnvironmentTypes;
  }

  public Link(SettingsProvider settingsProvider, ContentConfigurationProvider contentConfigurationProvider, PortableOpaqueUrlBuilder portableOpaqueUrlBuilder, Type type, String relativeUrl, String target) {
    super(Type.STRING, new Type[] { type, Type.STRING, Type.BOOLEAN });
    this.settingsProvider = settingsProvider;
    this.contentConfigurationProvider = contentConfigurationProvider;
    this.portableOpaqueUrlBuilder = portableOpaqueUrlBuilder;
    // Only the id parameter has no default: link text defaults to empty, which LinkString.link
    // replaces with the URL itself, and the new-window flag defaults to false.
    setDefaultParameters(null, Type.STRING.valueOf(DEFAULT_TARGET), Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
    this.relativeUrl = relativeUrl;
    this.target = target;
  }
  
  public Link(SettingsProvider settingsProvider, ContentConfigurationProvider contentConfigurationProvider, PortableOpaqueUrlBuilder portableOpaqueUrlBuilder, Type type, String relativeUrl, String target, Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes) {
    this(settingsProvider, contentConfigurationProvider, portableOpaqueUrlBuilder, type, relativeUrl, target);
    this.supportedEvaluationEnvironmentTypes = supportedEvaluationEnvironmentTypes;
  }

  @Override
  protected Value op(boolean[] scalar, Value[] operands) {
    Object id = operands[0].getValue();
    // The integer null marker is folded into null, so both become the empty id below; for "/doc/"
    // with opaque ids, that empty id then fails Long.valueOf and surfaces as the exception in
    // getIdForLink.
    if (Constants.INTEGER_NULL_OBJECT.equals(id)) {
      id = null;
    }
    id = (id == null ? "" : id); // a null id becomes an empty id
    String text = (String) operands[1].getValue();
    if (text == null) {
      throw new NullPointerException("Cannot have null link text");
    }
    // The boolean flag arrives as an Integer; any nonzero value means open in a new window.
    Integer newWindow = (Integer)operands[2].getValue();
    if (newWindow == null) {
      throw new NullPointerException("Cannot have null new window flag");
    }
    return Type.STRING.valueOf(LinkString.link(getIdForLink(id), text, relativeUrl, target, newWindow != 0, settingsProvider));
  }

  @Override
  public Structure analyze(StructureBindings b, String[] l, Structure... operandTypes) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  private String getIdForLink(Object id) {
    //Document ids are made opaque unless the insecure document endpoint is enabled
    if(!"/doc/".equals(relativeUrl) || contentConfigurationProvider.getContentConfiguration().isDocInsecureEndpointEnabled()) {
      return String.valueOf(id);
    }

    try {
      // The id must parse as a long; any failure here, including a non-numeric id, is rethrown as
      // a NullPointerException.
      return portableOpaqueUrlBuilder.makeContentIdOpaque(Long.valueOf(id.toString()), -1);
    }
    catch (Exception e) {
      throw new NullPointerException("Failed to encrypt document id");
    }
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return supportedEvaluationEnvironmentTypes;
  }
}
