/*
 * Defines a rule subtype that carries plugin-component metadata: icon, vendor, support contacts,
 * locales, a supported flag, drop-down choices and a plugin key. Instances are made through the
 * nested builder, whose build also registers the new rule in the evaluation environment's rule
 * repository. Static checks recognise these rules by type plus a uuid prefix. During discovery the
 * plugin key is reported as a literal plugin uuid.
 */
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.util.Map;

public class PluginComponentRule extends Rule {
  private String iconName;
  private String iconUrl;

  private String supportedUserAgents;
  private String vendorName;
  private String vendorUrl;

  private String supportPhone;
  private String supportEmail;
  private String supportUrl;
  private String appMarketUrl;
  private String supportedLocales;

  private String pluginKey;

  /**
   * Boxed, so it may be null when the builder never set it, besides true or false.
   */
  private Boolean supportedFlag;
  /**
   * Holds the builder's map reference as passed; the rule makes no copy of its own.
   */
  private final Map<String, PluginComponentEnumDefinition> dropDownChoices;

  public PluginComponentRule(final PluginComponentRuleBuilder builder) {
    super(builder);
    this.iconName = builder.iconName;
    this.iconUrl = builder.iconUrl;
    this.supportedUserAgents = builder.supportedUserAgents;
    this.vendorName = builder.vendorName;
    this.vendorUrl = builder.vendorUrl;
    this.supportedFlag = builder.supportedFlag;
    this.supportPhone = builder.supportPhone;
    this.supportEmail = builder.supportEmail;
    this.supportUrl = builder.supportUrl;
    this.appMarketUrl = builder.appMarketUrl;
    this.supportedLocales = builder.supportedLocales;
    this.dropDownChoices = builder.dropDownChoices;
    this.pluginKey = builder.pluginKey;
  }

  public String getIconName() {
    return iconName;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public String getSupportedUserAgents() {
    return supportedUserAgents;
  }

  public String getVendorName() {
    return vendorName;
  }

  public String getVendorUrl() {
    return vendorUrl;
  }

  public Boolean getSupportedFlag() {
    return supportedFlag;
  }

  public String getSupportPhone() {
    return supportPhone;
  }

  public String getSupportEmail() {
    return supportEmail;
  }

  public String getSupportUrl() {
    return supportUrl;
  }

  public String getAppMarketUrl() {
    return appMarketUrl;
  }

  public String getSupportedLocales() {
    return supportedLocales;
  }

  public Map<String, PluginComponentEnumDefinition> getDropDownChoices() { return dropDownChoices; }

  public String getPluginKey() {
    return pluginKey ;
  }

  static public class PluginComponentRuleBuilder extends AbstractRuleBuilder<PluginComponentRule> {
    private String iconName;
    private String iconUrl;
    private String supportedUserAgents;
    private String vendorName;
    private String vendorUrl;
    private String supportEmail;
    private String supportPhone;
    private String supportUrl;
    private String appMarketUrl;
    private String supportedLocales;
    private String pluginKey;
    private Boolean supportedFlag;
    private Map<String, PluginComponentEnumDefinition> dropDownChoices;

    /**
     * Starts with empty parameter name and type arrays, so a rule built without parameters has
     * none rather than null arrays.
     */
    public PluginComponentRuleBuilder() {
      this.parameterNames = new String[] {};
      this.parameterTypes = new Type[] {};
    }

    /**
     * Only the plugin-specific fields are copied; name, uuid, type and parameters keep the
     * defaults from this(). The drop-down map is shared with the source rule, not copied.
     */
    public PluginComponentRuleBuilder(final PluginComponentRule fromPluginComponentRule) {
      this();
      this.iconName = fromPluginComponentRule.getIconName();
      this.iconUrl = fromPluginComponentRule.getIconUrl();
      this.pluginKey = fromPluginComponentRule.getPluginKey();
      this.supportedUserAgents = fromPluginComponentRule.getSupportedUserAgents();
      this.vendorName = fromPluginComponentRule.getVendorName();
      this.vendorUrl = fromPluginComponentRule.getVendorUrl();
      this.supportEmail = fromPluginComponentRule.getSupportEmail();
      this.supportPhone = fromPluginComponentRule.getSupportPhone();
      this.supportUrl = fromPluginComponentRule.getSupportUrl();
      this.appMarketUrl = fromPluginComponentRule.getAppMarketUrl();
      this.supportedFlag = fromPluginComponentRule.getSupportedFlag();
      this.supportedLocales = fromPluginComponentRule.getSupportedLocales();
      this.dropDownChoices = fromPluginComponentRule.getDropDownChoices();
    }

    @Override
    public PluginComponentRuleBuilder setName(final String name) {
      // A null name throws here. The lowercased form is stored as the name, and the given spelling
      // is kept as originalName.
      this.name = name.toLowerCase();
      this.originalName = name;
      // A uuid set earlier is kept; otherwise it is derived from the unlowercased original name.
      // Example: setName("MyComp") gives name "mycomp" and a uuid folded from the FN id "MyComp".
      // Calling setUuid afterwards overrides either.
      if (this.uuid == null) {
        this.uuid = Id.foldedUuidForSystemRule(new Id(Domain.FN, originalName));
      }
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setOriginalName(final String originalName) {
      this.originalName = originalName;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setUuid(final String uuid) {
      this.uuid = uuid;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setContentId(final Long contentId) {
      this.contentId = contentId;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setParameterNames(final String... parameterNames) {
      this.parameterNames = parameterNames;
      // Cleared so that stale ids for the old names are not reused.
      parameterIds = null; // Reset since the parameter ids will need to be generated
      return this;
    }

    @Override
    public AbstractRuleBuilder<PluginComponentRule> setFunctionCategory(String functionCategory) {
      this.functionCategory = functionCategory;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setParameterTypes(final Long... parameterLongTypes) {
      // Converts the numeric type codes and delegates to the Type overload, so both overloads
      // store the same field.
      setParameterTypes(Type.getType(parameterLongTypes));
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setParameterTypes(final Type... parameterTypes) {
      this.parameterTypes = parameterTypes;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setType(final RuleType type) {
      this.type = type;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setType(final int internalType) {
      // Maps the numeric code to a RuleType before storing it.
      this.type = RuleType.getRuleType(internalType);
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setSystem(final boolean system) {
      this.system = system;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setLambda(final boolean isLambda) {
      this.isLambda = isLambda;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setParse(final Parse parse) {
      this.parse = parse;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setValue(final Value value) {
      this.value = value;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setMetadataExpr(final Expression metadataExpr) {
      this.metadataExpr = metadataExpr;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setAsyncPlaceholderExpr(final Expression asyncPlaceholderExpr) {
      this.asyncPlaceholderExpr = asyncPlaceholderExpr;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder setRuleExpression(final Expression ruleExpression) {
      this.ruleExpression = ruleExpression;
      return this;
    }

    public PluginComponentRuleBuilder setIconName(final String iconName) {
      this.iconName = iconName;
      return this;
    }

    public PluginComponentRuleBuilder setSupportedUserAgents(final String supportedUserAgents) {
      this.supportedUserAgents = supportedUserAgents;
      return this;
    }

    public PluginComponentRuleBuilder setVendorName(final String vendorName) {
      this.vendorName = vendorName;
      return this;
    }

    public PluginComponentRuleBuilder setVendorUrl(final String vendorUrl) {
      this.vendorUrl = vendorUrl;
      return this;
    }

    public PluginComponentRuleBuilder setSupportEmail(final String supportEmail) {
      this.supportEmail = supportEmail;
      return this;
    }

    public PluginComponentRuleBuilder setSupportPhone(final String supportPhone) {
      this.supportPhone = supportPhone;
      return this;
    }

    public PluginComponentRuleBuilder setSupportUrl(final String supportUrl) {
      this.supportUrl = supportUrl;
      return this;
    }

    public PluginComponentRuleBuilder setAppMarketUrl(final String appMarketUrl) {
      this.appMarketUrl = appMarketUrl;
      return this;
    }

    public PluginComponentRuleBuilder setSupportedFlag(final Boolean supportedFlag) {
      this.supportedFlag = supportedFlag;
      return this;
    }

    public PluginComponentRuleBuilder setIconUrl(final String iconUrl) {
      this.iconUrl = iconUrl;
      return this;
    }

    public PluginComponentRuleBuilder setSupportedLocales(final String supportedLocales) {
      this.supportedLocales = supportedLocales;
      return this;
    }

    @Override
    public PluginComponentRuleBuilder autoCreateUuid() {
      this.autoCreateUuid = true;
      return this;
    }

    public PluginComponentRuleBuilder setDropDownChoices(Map<String, PluginComponentEnumDefinition> dropDownChoices) {
      this.dropDownChoices = dropDownChoices;
      return this;
    }

    public PluginComponentRuleBuilder setPluginKey(String pluginKey) {
      this.pluginKey = pluginKey;
      return this;
    }

    /**
     * Build a {@link PluginComponentRule} and register it in the rule repository.
     */
    @Override
    public PluginComponentRule build() {
      // The rule is built from the builder's current field values, so every setter must be called
      // before build.
      final PluginComponentRule pluginComponentRule = new PluginComponentRule(this);
      RuleRepository ruleRepository = EvaluationEnvironment.getRuleRepository();
      // Entries under this name and uuid are invalidated before the new rule is stored. Each build
      // therefore replaces whatever the repository held for them, including a rule from an earlier
      // build of this builder.
      ruleRepository.invalidateRule(pluginComponentRule.getName(), pluginComponentRule.getUuid());
      ruleRepository.setRule(pluginComponentRule);
      return pluginComponentRule;
    }

    public PluginComponentRule create() {
      // Same as build, including registration in the repository.
      return build();
    }
  }

  public static PluginComponentRuleBuilder builder() {
    return new PluginComponentRuleBuilder();
  }

  @Override
  public boolean equals(final Object o) {
    // Plugin metadata takes no part in equality; two plugin rules compare as the base Rule
    // compares them, and hashCode stays consistent with that.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  public static Boolean isPluginComponentRule(Rule rule) {
    // Both checks must hold: a PluginComponentRule with another uuid prefix yields false. A null
    // rule fails instanceof and yields false.
    return rule instanceof PluginComponentRule && isPluginComponentRule(rule.getUuid());
  }

  public static Boolean isPluginComponentRule(String uuid) {
    // Null gives false. The uuid is lowercased before the prefix test, so case in the uuid does
    // not matter.
    return uuid != null && uuid.toLowerCase().startsWith(Id.LOWERCASE_UUID_PREFIX_PLUGIN_COMPONENT);
  }

  @Override
  protected RuleLoadedFrom getLoadedFrom() {
    return RuleLoadedFrom.PLUGIN;
  }

  public void discoverPluginBindings(DiscoveryBindings bindings, Integer line) {
    // Records the plugin key as a literal PLUGIN uuid at the given line; if setPluginKey was never
    // called, the key passed is null.
    bindings.useLiteralUuid(Type.PLUGIN, pluginKey, line);
  }
}
