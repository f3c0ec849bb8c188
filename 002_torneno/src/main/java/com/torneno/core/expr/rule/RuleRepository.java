/*
 * Caches rules in the shared Repository under keys built from the lower-cased name, the system
 * name, the uuid and the content id, and loads a rule when it is missing. A lookup first checks
 * its key. A cached Rule is returned, and a Boolean stored there marks a known miss, which yields
 * null. Anything else falls through to the CoreAccessDesign service or, for uuid and id lookups,
 * the content service. A loaded rule passes through setRule, which stores it under every key it
 * has and swaps record type uuid values in constant rules for the record types themselves. The
 * service handles and the caching override flag are static state shared by all callers.
 */
package com.torneno.core.expr.rule;

import com.torneno.cache.persist.Repository;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.common.performance.Measurement;
import com.torneno.common.performance.Performance;
import com.torneno.core.API;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FunctionRepository;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.core.services.Services;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeManager;
import com.torneno.rules.util.RuleToCoreConverter;
import com.torneno.rules.util.RuleToCoreConverterFactory;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Repository of Rules by id, uuid, or name
 */
public class RuleRepository {

  private static final Logger LOG = Logger.getLogger(RuleRepository.class);

  public static final boolean RULE_REPOSITORY_ENABLED = true;

  private static final String RULE_NODE = "/rule";
  /**
   * Every key is one of these prefixes followed by a lower-cased name, a uuid or a numeric content
   * id; for example "/rule/id/" + 42 gives "/rule/id/42". Uuids are appended without case folding.
   */
  private static final String RULE_UUID_NODE = RULE_NODE + "/uuid/";
  private static final String RULE_NAME_NODE = RULE_NODE + "/name/";
  private static final String RULE_SYSNAME_NODE = RULE_NODE + "/sysname/";
  private static final String RULE_ID_NODE = RULE_NODE + "/id/";

  /**
   * Resolved lazily by getCoreAccessDesign with the administrator service context and then reused.
   */
  private static CoreAccessDesign cad;

  /**
   * Resolved lazily by getContentService with the administrator service context and then reused.
   */
  private static ContentService contentService;


  public static final Performance performance = new Performance("rule");
  private static final String PERFORMANCE_RULE_FROM_CACHE = "cache";
  private static final String PERFORMANCE_RULE_FROM_EXTERNAL = "external";


  /**
   * These child timers split lookup time into cache hits and external loads for getRuleByUUID and
   * getRuleById. The name lookups start the same sub-measurements by name on the parent.
   */
  public static final Performance performanceRuleFromCache = new Performance(performance, PERFORMANCE_RULE_FROM_CACHE);
  public static final Performance performanceRuleFromExternal = new Performance(performance, PERFORMANCE_RULE_FROM_EXTERNAL);

  /**
   * When true, miss markers and invalidation behave as if running inside the web app, which
   * otherwise requires a web app class loader.
   */
  private static boolean cachingOverrideEnabled = false;

  @VisibleForTesting
  public static void enableOverrideCaching(boolean state) {
    boolean previousState = cachingOverrideEnabled;
    cachingOverrideEnabled = state;
    // The whole Repository is cleared only when the override goes from on to off outside the web
    // app, so markers written under the override do not outlive it.
    if (!state && previousState && ConfigurationLoader.getWebAppClassLoader() == null) {
      clear();
    }
  }

  @VisibleForTesting
  synchronized static void forceInvalidateRuleInCache() {
    enableOverrideCaching(true);
  }

  @VisibleForTesting
  synchronized static void disableForceInvalidateRuleInCache() {
    enableOverrideCaching(false);
  }

  /**
   * Returns the instance actually stored, which for a constant rule with a record type uuid value
   * is a new unwrapped rule rather than the argument, so callers should use the returned value. A
   * null rule is returned unchanged.
   */
  public static Rule setRule(Rule rule) {
    // Short circuit
    if (rule == null) {
      return rule;
    }

    rule = unwrapHiddenTypes(rule);
    if (rule != null) {
      if (rule.getName() != null) {
        Repository.put(ruleName(rule), rule);
      }
      if (rule.getUuid() != null) {
        Repository.put(ruleUuid(rule), rule);
      }
      if (rule.getId() != null) {
        // The id key is built from the content id, the same value that getCachedRuleIds parses
        // back and getRuleById looks up.
        Repository.put(ruleId(rule.getContentId()), rule);
      }
    }
    return rule;
  }

  private static String ruleName(Rule rule) {
    // System and non-system rules use separate key spaces, so a system rule named Foo is stored
    // under "/rule/sysname/foo" and is never found by getRuleByName.
    String node = (rule.isSystem()) ? RULE_SYSNAME_NODE : RULE_NAME_NODE;
    return node + rule.getName().toLowerCase();
  }

  private static String ruleUuid(Rule rule) {
    return RULE_UUID_NODE + rule.getUuid();
  }

  private static String ruleId(Long id) {
    return RULE_ID_NODE + id;
  }

  /**
   * Removes only the non-system name key; the uuid and id entries for the same rule stay cached.
   */
  public static void removeRule(String name) {
    Repository.remove(RULE_NAME_NODE + name.toLowerCase());
  }

  public static void clear() {
    Repository.clear();
  }

  /**
   * Loads in this order: the cache, then CoreAccessDesign, then the content definition. The
   * definition is the given knownContentRule if present, otherwise the current version from the
   * content service, converted to a core rule. Any exception on the content path is logged at
   * debug level and yields null, and unlike getRuleByFoldedName, a miss here stores no marker.
   */
  private static Rule getRuleByUUID(String uuid, com.torneno.suiteapi.rules.Rule knownContentRule) {
    Measurement cacheTime = performanceRuleFromCache.begin();
    Object object = Repository.get(RULE_UUID_NODE + uuid);
    if (object instanceof Rule) {
      cacheTime.end();
      return (Rule)object;
    } else if (object instanceof Boolean) {
      cacheTime.end();
      return null;
    }
    cacheTime.end();

    Measurement externalTime = performanceRuleFromExternal.begin();

    CoreAccessDesign cad = getCoreAccessDesign();
    Rule rule = cad.getRuleByUuid(uuid);
    if (rule != null) {
      rule = setRule(rule);
      externalTime.end();
      return rule;
    }
    ContentService contentService = getContentService();
    try {
      // Passing in the definition already fetched by getRuleById avoids a second content service
      // call.
      final Object o = knownContentRule != null ? knownContentRule : contentService.getVersion(uuid, ContentConstants.VERSION_CURRENT);
      if (o != null) {
        // If the content is not a rules definition, this cast throws and the catch below turns
        // that into a null result.
        final com.torneno.suiteapi.rules.Rule ruleDefinition = (com.torneno.suiteapi.rules.Rule) o;
        RuleToCoreConverter ruleToCoreConverter = RuleToCoreConverterFactory.getRuleToCoreConverter(ruleDefinition);
        rule = ruleToCoreConverter.convert();
        if (rule != null) {
          rule = setRule(rule);
          externalTime.end();
          return rule;
        }
      }
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Could not retrieve rule with UUID [" + uuid + "]." , e);
      }
    }
    externalTime.end();
    return null;
  }

  public static Rule getRuleByUUID(String uuid) {
    return getRuleByUUID(uuid, null);
  }

  /**
   * On a miss, the content item for the id is fetched and its uuid is resolved through the uuid
   * path, and setRule then caches the result under the id key too. Any failure, including content
   * that is not a rule, returns null.
   */
  public static Rule getRuleById(Long id) {
    Measurement cacheTime = performanceRuleFromCache.begin();
    Object object = Repository.get(ruleId(id));
    if (object instanceof Rule) {
      cacheTime.end();
      return (Rule)object;
    } else if (object instanceof Boolean) {
      cacheTime.end();
      return null;
    }
    cacheTime.end();

    try {
      com.torneno.suiteapi.rules.Rule contentRule = (com.torneno.suiteapi.rules.Rule) getContentService().getContent(id);
      return getRuleByUUID(contentRule.getUuid(), contentRule);
    } catch (Exception e) {
      return null;
    }
  }

  public static Rule getRuleByName(String name) {
    return RuleRepository.getRuleByFoldedName(name.toLowerCase());
  }

  /**
   * Expects a name that is already lower-cased, as getRuleByName supplies; a mixed-case argument
   * builds a key that setRule never writes.
   */
  public static Rule getRuleByFoldedName(String name) {
    Measurement cacheTime = performance.begin(PERFORMANCE_RULE_FROM_CACHE);
    Object object = Repository.get(RULE_NAME_NODE + name);
    if (object instanceof Rule) {
      cacheTime.end();
      return (Rule)object;
    } else if (object instanceof Boolean) {
      cacheTime.end();
      return null;
    }
    cacheTime.end();

    Measurement externalTime = performance.begin(PERFORMANCE_RULE_FROM_EXTERNAL);
    performance.count(PERFORMANCE_RULE_FROM_EXTERNAL);
    CoreAccessDesign cad = getCoreAccessDesign();
    // The false flag requests a non-system rule, matching this key space.
    Rule rule = cad.getRuleByName(name, false);
    if (rule != null) {
      rule = setRule(rule);
      externalTime.end();
      return rule;
    }
    // Records the miss so later lookups of the same name skip the service, though only inside the
    // web app or under the override.
    invalidAsRule(name);
    externalTime.end();
    return null;
  }

  public static Rule getSysRuleByFoldedName(String name) {
    Measurement cacheTime = performance.begin(PERFORMANCE_RULE_FROM_CACHE);
    Object object = Repository.get(RULE_SYSNAME_NODE + name);
    if (object instanceof Rule) {
      cacheTime.end();
      return (Rule)object;
    } else if (object instanceof Boolean) {
      cacheTime.end();
      return null;
    }
    cacheTime.end();
    Id systemId = new Id(Domain.SYS, name);
    // A system name that already belongs to a built-in function or a special parse function is
    // marked as not a rule and is never sent to the service.
    if (FunctionRepository.getFunction(systemId) != null || Parse.SPECIAL_FUNCTION_BY_ID.get(systemId) != null) {
      invalidAsSysRule(name);
      return null;
    }

    Measurement externalTime = performance.begin(PERFORMANCE_RULE_FROM_EXTERNAL);
    performance.count(PERFORMANCE_RULE_FROM_EXTERNAL);
    CoreAccessDesign cad = getCoreAccessDesign();
    Rule rule = cad.getRuleByName(name, true);
    if (rule != null) {
      rule = setRule(rule);
      externalTime.end();
      return rule;
    }
    // Unlike the non-system lookup, a service miss here leaves no marker, so the service is asked
    // again the next time.
    externalTime.end();
    return null;
  }

  /**
   * Sends the requested ids and the ids already cached to the service, which returns the missing
   * dependent rules up to getMaxRules, and each returned rule is stored with setRule. An empty
   * collection returns before any service call.
   */
  public static void ensureDependentRulesAreCached(Collection<Long> ruleIds) {
    if (ruleIds.isEmpty()) {
      return;
    }
    Long[] ruleIdsArray = ruleIds.toArray(new Long[ruleIds.size()]);
    Long[] cachedRuleIds = getCachedRuleIds();
    Rule[] rulesToCache = getCoreAccessDesign().getMissingDependentRules(ruleIdsArray, cachedRuleIds, getMaxRules());
    for (Rule r : rulesToCache) {
      RuleRepository.setRule(r);
    }
  }

  /**
   * Scans every Repository key for the id prefix and parses the rest, so "/rule/id/42" gives 42. A
   * suffix that is not a number is logged and skipped.
   */
  private static Long[] getCachedRuleIds() {
    List<Long> ids = Lists.newArrayList();
    for (Object o : Repository.keySet()) {
      if (!(o instanceof String)) {
        continue;
      }
      String key = (String) o;
      if (!key.startsWith(RULE_ID_NODE)) {
        continue;
      }
      key = key.substring(RULE_ID_NODE.length());
      try {
        ids.add(Long.valueOf(key));
      } catch (NumberFormatException e) {
        LOG.error("Could not parse rule id", e);
      }
    }
    return ids.toArray(new Long[ids.size()]);
  }

  private static int getMaxRules() {
    // At most a third of the cache capacity is requested at once
    return Repository.getMaxObjects() / 3;
  }

 /**
  * Unwraps record type uuid values and lists of record type uuid values.
  * @return value or value containing the record types for the uuids.
  */
  private static Value unwrapRecordTypeValue(Value value) {

    if (value!=null) {
      // A single uuid becomes the record type's typed value, converted back to a core Value.
      if (Type.RECORDTYPE_UUID.equals(value.getType())) {
        String uuid = (String)value.getValue();
        TypedValue result = unwrapRecordTypeUuid(uuid);
        return API.typedValueToValue(result);
      } else if (Type.LIST_OF_RECORDTYPE_UUID.equals(value.getType())) {
        // For a list, each uuid is resolved at the same position and only the raw values are kept.
        // These are then wrapped in one typed value of the record type list type, so two uuids
        // give a two-element array.
        Object[] uuidList = (Object[])value.getValue();
        Object[] unwrappedList = new Object[uuidList.length];
        for (int i = 0; i < uuidList.length; i++){
          String uuid = (String)uuidList[i];
          TypedValue result = unwrapRecordTypeUuid(uuid);
          unwrappedList[i] = result.getValue();
        }
        TypedValue result = new TypedValue(recordTypeManager.getRecordTypeListId(), unwrappedList);
        return API.typedValueToValue(result);
      }
    }
    return value;
  }

  /**
   * Function to unwrap hidden types in constant rules. Returns a new rule
   * when the value is unwrapped, otherwise the given rule.
   */
  private static Rule unwrapHiddenTypes(Rule rule) {
    Rule toReturn = rule;
    // Only constant rules whose value type is a record type uuid or a list of them are rebuilt;
    // every other rule is returned as is.
    if (rule != null && RuleType.CONSTANT.equals(rule.getType())) {
      Value value = rule.getValue();
      if (Type.RECORDTYPE_UUID.equals(value.getType()) || Type.LIST_OF_RECORDTYPE_UUID.equals(value.getType())) {
        value = unwrapRecordTypeValue(value);
        // Builds a copy carrying the new value instead of changing the given rule.
        toReturn = new Rule.RuleBuilder(rule).setValue(value).build();
      }
    }
    return toReturn;
  }

  public static TypedValue unwrapRecordTypeUuid(String uuid){
    // Builds an empty record type for the uuid and returns it in typed value form.
    RecordType recordType = recordTypeManager.getEmptyRecordType(uuid);
    TypedValue typedValue = recordTypeManager.getTypedValueFromRecordType(recordType);
    return typedValue;
  }

  private static RecordTypeManager recordTypeManager = RecordTypeManager.getInstance();

  private static void invalidAsRule(String name) {
    if (ConfigurationLoader.getWebAppClassLoader() != null || cachingOverrideEnabled) {
      // Only cache misses for rules in the webapp
      Repository.put(RULE_NAME_NODE + name.toLowerCase(), Boolean.FALSE);
    }
  }

  private static void invalidAsSysRule(String name) {
    // Writes the system miss marker unconditionally, unlike invalidAsRule.
    Repository.put(RULE_SYSNAME_NODE + name.toLowerCase(), Boolean.FALSE);
  }

  public static void invalidateRule(String name, String uuid) {
    // Removes the uuid and non-system name entries so the next lookup reloads the rule. The system
    // name and id keys are left in place.
    if (ConfigurationLoader.getWebAppClassLoader() != null || cachingOverrideEnabled) {
      // This is only for rules in the webapp
      String node = RULE_UUID_NODE + uuid;
      Repository.remove(node);

      node = RULE_NAME_NODE + name.toLowerCase();
      Repository.remove(node);
    }
  }

  public static void definingRule(String name, String uuid) {
    // Places miss markers on the uuid and name keys only where nothing is cached, so an existing
    // rule is never overwritten. Lookups on those keys then return null without a service call
    // until setRule replaces the markers or invalidateRule removes them.
    if (ConfigurationLoader.getWebAppClassLoader() != null || cachingOverrideEnabled) {
      // This is only for rules in the webapp
      String node = RULE_UUID_NODE + uuid;
      Object object = Repository.get(node);
      if (object == null) {
        Repository.put(node, Boolean.FALSE);
      }

      node = RULE_NAME_NODE + name.toLowerCase();
      object = Repository.get(node);
      if (object == null) {
        Repository.put(node, Boolean.FALSE);
      }
    }
  }

  private static CoreAccessDesign getCoreAccessDesign() {
    // Resolved on the first call and kept in the static field, and later calls reuse it.
    if (cad == null) {
      ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
      cad = Services.getCoreAccessDesign(sc);
    }
    return cad;
  }

  private static ContentService getContentService() {
    if (contentService == null) {
      ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
      contentService = ServiceLocator.getContentService(sc);
    }
    return contentService;
  }

  /**
   * Replaces the cached rule with the changed rule and clears all user rules, or
   * refreshes a cached constant rule value
   */
  public static void updateCacheForRuleChange(Rule rule) {
    if (null != rule) {
      // The existing entry is looked up by uuid first, with the name key as a fallback.
      Object cachedValue = Repository.get(ruleUuid(rule));
      if (cachedValue == null) {
        cachedValue = Repository.get(ruleName(rule));
      }
      if (null != cachedValue && cachedValue instanceof Rule) {
        Rule cachedRule = (Rule) cachedValue;
        // For a constant rule equal to the cached one, the cached instance gets the unwrapped
        // value in place. Every key that points at that instance sees the new value, and nothing
        // else is cleared.
        if (rule.getType() == RuleType.CONSTANT
            && rule.equals(cachedRule)) {
          Value value = unwrapRecordTypeValue(rule.getValue());
          cachedRule.setValue(value);
          return;
        }
        // Any other change to a cached rule drops all non-system rules before the new one is
        // stored. If nothing was cached, the rule is simply stored.
        clearNonSystemCache();
      }
      setRule(rule);
    }
  }

  /**
   * Checks if rule is present in cache and is not a constant. If a rule is present
   * but is found to be a constant, we will return false. Specify ruleName or ruleUuid
   * or both to find rule in corresponding cache entry.
   * @return true if rule is found to be non-constant in cache; otherwise, false
   */
  public static boolean isCachedNonConstant(String ruleName, String ruleUuid) {
    Object cachedValue = null;
    // The name is checked before the uuid, and a constant rule or a miss marker under one key does
    // not stop the other check.
    if (ruleName != null) {
      ruleName = ruleName.toLowerCase();
      cachedValue = Repository.get(RULE_NAME_NODE + ruleName);
      if (null != cachedValue && cachedValue instanceof Rule) {
        Rule cachedRule = (Rule) cachedValue;
        if (cachedRule.getType() != RuleType.CONSTANT) {
          return true;
        }
      }
    }
    if (ruleUuid != null) {
      cachedValue = Repository.get(RULE_UUID_NODE + ruleUuid);
      if (null != cachedValue && cachedValue instanceof Rule) {
        Rule cachedRule = (Rule) cachedValue;
        if (cachedRule.getType() != RuleType.CONSTANT) {
          return true;
        }
      }
    }
    return false;
  }

  public static void clearNonSystemCache() {
    // Resolves each key to its cached Rule, keeps the non-system ones, and gathers all their name,
    // uuid and id keys into one set, so keys shared by the same rule appear once. Boolean miss
    // markers are not Rules, so they stay cached.
    final String[] removeKeys = Repository.keySet().stream()
            .map(RuleRepository::getRuleFromKey)
            .filter(cacheRule -> cacheRule != null && !cacheRule.isSystem())
            .reduce(Sets.newHashSet(), RuleRepository::collectKeys, (set, ignore) -> set)
            .toArray(new String[0]);
    Repository.removeLocal(removeKeys);
  }

  private static Rule getRuleFromKey(Object key) {
    // Returns null for keys that are not strings and for entries that are not rules, and the
    // caller filters those out.
    if (key instanceof String) {
      Object cached = Repository.get((String) key);
      if (cached instanceof Rule) {
        return (Rule) cached;
      }
    }
    return null;
  }

  private static HashSet<String> collectKeys(HashSet<String> set, Rule rule) {
    // Builds the same keys that setRule writes, so every entry of the rule is removed.
    if (rule.getName() != null) {
      set.add(ruleName(rule));
    }
    if (rule.getUuid() != null) {
      set.add(ruleUuid(rule));
    }
    if (rule.getId() != null) {
      set.add(ruleId(rule.getContentId()));
    }
    return set;
  }
}
