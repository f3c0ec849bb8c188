/*
 * Registers the conversion functions into a repository: casts, a family of type-named casters,
 * conversions between internal and external forms, lookups, traversals, validation helpers,
 * hashing and query conversions. The constructor arguments are stored and read only inside
 * registerFunctions: the TypeRetriever feeds the display type names given to each externalize
 * registration, one semantic search supplier goes to the query filter and another to the data
 * subset function, and the boolean decides whether the two query conversions are registered at
 * all. The suppliers are passed on unevaluated, so the flags they read are evaluated by the
 * functions that receive them.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.convert.Cast;
import com.torneno.core.expr.fn.convert.CastAssign;
import com.torneno.core.expr.fn.convert.Caster;
import com.torneno.core.expr.fn.convert.CollectLayoutValidationsAppianInternal;
import com.torneno.core.expr.fn.convert.Convert;
import com.torneno.core.expr.fn.convert.DisplayValue;
import com.torneno.core.expr.fn.convert.Hash;
import com.torneno.core.expr.fn.convert.HashToEncryptedValue;
import com.torneno.core.expr.fn.convert.Lookup;
import com.torneno.core.expr.fn.convert.QueryFilterAppianInternal;
import com.torneno.core.expr.fn.convert.ToExpressionAppianInternal;
import com.torneno.core.expr.fn.convert.TraverseApply;
import com.torneno.core.expr.fn.convert.TraverseFind;
import com.torneno.core.expr.fn.convert.TraverseReduce;
import com.torneno.core.expr.fn.convert.TypeCast;
import com.torneno.core.expr.fn.convert.UiCollectValidationAppianInternal;
import com.torneno.core.expr.fn.convert.UiTransformRequiredAppianInternal;
import com.torneno.core.expr.fn.convert.ValidateFloat;
import com.torneno.core.expr.fn.convert.ValidateInteger;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.fn.ref.UpdateFileUploadMetadataAppianInternal;
import com.torneno.core.expr.fn.scripting.ConvertRuleNamesAndTypesToUuids;
import com.torneno.core.expr.fn.scripting.ConvertRuleUuidsToNamesAndTypesToUuids;
import com.torneno.core.expr.fn.scripting.ToDataSubset;
import com.torneno.core.expr.fn.scripting.ToPagingInfo;
import com.torneno.core.expr.fn.serialization.Externalize;
import com.torneno.core.expr.fn.serialization.Internalize;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.TypeRetriever;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.tracing.NoOpSafeTracer;

import java.util.function.Supplier;

/**
 * Registers the conversion functions: casts, conversions between internal and external forms,
 * traversals and the query conversions.
 */
public class ConversionFunctions implements FunctionModule {

  private final TypeRetriever typeRetriever;
  /**
   * Whether the query conversions of scripting (todatasubset, topaginginfo) are registered.
   */
  private final boolean includeQueryConversions;
  /**
   * Handed to the query filter function as a supplier, not as a fixed value.
   */
  private final Supplier<Boolean> isSemanticSearchEnabled;
  private final Supplier<Boolean> isSemanticSearchWorkToImpactEnabled;
  /**
   * Handed only to the data subset function, so it has effect only when includeQueryConversions is
   * true.
   */
  private final Supplier<Boolean> isSemanticSearchStronglyTypedSearchResultsEnabled;

  /**
   * Stores the arguments without checking them; nothing is built or registered until
   * registerFunctions runs.
   */
  public ConversionFunctions(TypeRetriever typeRetriever, boolean includeQueryConversions,
      Supplier<Boolean> isSemanticSearchEnabled, Supplier<Boolean> isSemanticSearchWorkToImpactEnabled,
      Supplier<Boolean> isSemanticSearchStronglyTypedSearchResultsEnabled) {
    this.typeRetriever = typeRetriever;
    this.includeQueryConversions = includeQueryConversions;
    this.isSemanticSearchEnabled = isSemanticSearchEnabled;
    this.isSemanticSearchWorkToImpactEnabled = isSemanticSearchWorkToImpactEnabled;
    this.isSemanticSearchStronglyTypedSearchResultsEnabled = isSemanticSearchStronglyTypedSearchResultsEnabled;
  }

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Cast is registered under two ids, each with its own instance, so calls through either id
    // reach the same class.
    repository.register(Cast.FN_ID, new Cast());
    repository.register(Cast.FN_ALTERNATIVE_ID, new Cast());
    repository.register(CastAssign.FN_ID, new CastAssign());
    repository.register("typecast", new TypeCast());

    repository.register("touniformstring", new Caster(Type.STRING));
    repository.register("tobinary", new Caster(Type.STRING));
    repository.register("tonumber", new Caster(Type.INTEGER));
    repository.register("tolong", new Caster(Type.INTEGER));
    repository.register("toint", new Caster(Type.INTEGER));
    repository.register("tointeger", new Caster(Type.INTEGER));
    repository.register("todecimal", new Caster(Type.DOUBLE));
    repository.register("tofloat", new Caster(Type.DOUBLE));
    repository.register("todouble", new Caster(Type.DOUBLE));
    // toplaindate and toplaintimestamp target the types without a time zone, while todate,
    // datevalue, todatetime and totimestamp further down target the time-zoned types, so a new
    // name must be placed in the right group.
    repository.register("toplaindate", new Caster(Type.DATE));
    repository.register("totime", new Caster(Type.TIME));
    repository.register("toplaintimestamp", new Caster(Type.TIMESTAMP));
    repository.register("toportlet", new Caster(Type.PORTLET));
    repository.register("topage", new Caster(Type.PAGE));
    repository.register("toforum", new Caster(Type.FORUM));
    repository.register("todiscussion_thread", new Caster(Type.DISCUSSION_THREAD));
    repository.register("todiscussionthread", new Caster(Type.DISCUSSION_THREAD));
    // totopic is a third name for the discussion thread target, beside todiscussion_thread and
    // todiscussionthread.
    repository.register("totopic", new Caster(Type.DISCUSSION_THREAD));
    repository.register("tomessage", new Caster(Type.MESSAGE));
    repository.register("toknowledge_center", new Caster(Type.KNOWLEDGE_CENTER));
    repository.register("tokc", new Caster(Type.KNOWLEDGE_CENTER));
    repository.register("toknowledgecenter", new Caster(Type.KNOWLEDGE_CENTER));
    repository.register("tocommunity", new Caster(Type.COMMUNITY));
    repository.register("totask", new Caster(Type.TASK));
    repository.register("toprocess", new Caster(Type.PROCESS));
    repository.register("toprocessmodel", new Caster(Type.PROCESS_MODEL));
    repository.register("totemplate", new Caster(Type.PROCESS_MODEL));
    repository.register("toattachment", new Caster(Type.ATTACHMENT));
    repository.register("torole", new Caster(Type.INTEGER));
    repository.register("toboolean", new Caster(Type.BOOLEAN));
    repository.register("toyesno", new Caster(Type.BOOLEAN));
    repository.register("tofolder", new Caster(Type.FOLDER));
    repository.register("todocument", new Caster(Type.DOCUMENT));
    repository.register("touser", new Caster(Type.USERNAME));
    repository.register("togroup", new Caster(Type.GROUP));
    repository.register("topeople", new Caster(Type.USER_OR_GROUP));
    repository.register("tocontent", new Caster(Type.DOCUMENT_OR_FOLDER));
    repository.register("toemailrecipient", new Caster(Type.EMAIL_RECIPIENT));
    repository.register("toemailaddress", new Caster(Type.EMAIL_ADDRESS));
    // toduration, tointerval_d_s and tointervalds are three names for the same day-to-second
    // interval target.
    repository.register("toduration", new Caster(Type.INTERVAL_D_S));
    repository.register("tointerval_d_s", new Caster(Type.INTERVAL_D_S));
    repository.register("tointervalds", new Caster(Type.INTERVAL_D_S));
    repository.register("tonote", new Caster(Type.NOTE));
    repository.register("tocontentitem", new Caster(Type.CONTENT_ITEM));
    repository.register("tocontentdocument", new Caster(Type.CONTENT_DOCUMENT));
    repository.register("tocontentfolder", new Caster(Type.CONTENT_FOLDER));
    repository.register("tocontentkc", new Caster(Type.CONTENT_KNOWLEDGE_CENTER));
    repository.register("tocontentcommunity", new Caster(Type.CONTENT_COMMUNITY));
    repository.register("tocontentrule", new Caster(Type.CONTENT_RULE));
    repository.register("tocontentconstant", new Caster(Type.CONTENT_CONSTANT));
    repository.register("todate", new Caster(Type.DATE_WITH_TZ));
    repository.register("datevalue", new Caster(Type.DATE_WITH_TZ));
    repository.register("todatetime", new Caster(Type.TIMESTAMP_WITH_TZ));
    repository.register("totimestamp", new Caster(Type.TIMESTAMP_WITH_TZ));

    repository.register("convert", new Convert());
    repository.register("displayvalue", new DisplayValue());
    // Four names map to Externalize, each with its own TypenameForDisplay built from the shared
    // TypeRetriever; the three internalize names after them likewise each get a separate instance.
    repository.register("externalize", new Externalize(new TypenameForDisplay(typeRetriever)));
    repository.register("do_externalize", new Externalize(new TypenameForDisplay(typeRetriever)));
    repository.register("externalize2", new Externalize(new TypenameForDisplay(typeRetriever)));
    repository.register("externalize1", new Externalize(new TypenameForDisplay(typeRetriever)));
    repository.register("do_internalize", new Internalize());
    repository.register("dbinternalize", new Internalize());
    repository.register("internalize", new Internalize());
    // lookup and lookupindex are built identically, with the same class and no constructor
    // arguments.
    repository.register("lookup", new Lookup());
    repository.register("lookupindex", new Lookup());
    // The boolean given to the traversal classes is false for the three plain names and true for
    // the two ui-prefixed ones; no ui-prefixed form of traversefind is registered.
    repository.register("traversefind", new TraverseFind(false));
    repository.register("traverseapply", new TraverseApply(false));
    repository.register("traversereduce", new TraverseReduce(false));
    repository.register("uitraverseapply", new TraverseApply(true));
    repository.register("uitraversereduce", new TraverseReduce(true));
    repository.register("collectLayoutValidations_appian_internal", new CollectLayoutValidationsAppianInternal());
    repository.register("uicollectvalidation_appian_internal", new UiCollectValidationAppianInternal());
    repository.register("uitransformrequired_appian_internal", new UiTransformRequiredAppianInternal());
    repository.register("updatefileuploadmetadata_appian_internal", new UpdateFileUploadMetadataAppianInternal());
    repository.register("toexpression_appian_internal", new ToExpressionAppianInternal());
    repository.register("validate_float_appian_internal", new ValidateFloat());
    repository.register("validate_integer_appian_internal", new ValidateInteger());
    // Both hash functions use Hash.hash, so the encrypted form wraps exactly the text the plain
    // hash function returns for the same value.
    repository.register(HashToEncryptedValue.FN_ID, new HashToEncryptedValue());
    repository.register(Hash.FN_ID, new Hash());
    // The query filter gets a tracer that does nothing and the supplier itself rather than its
    // current value, so the semantic search flag is read at the moment that function calls get.
    repository.register("queryfilter_appian_internal", new QueryFilterAppianInternal(NoOpSafeTracer.INSTANCE, isSemanticSearchEnabled));
    repository.register("convertRuleNamesAndTypesToUuids_appian_internal", new ConvertRuleNamesAndTypesToUuids());
    repository.register("convertRuleUuidsToNamesAndTypesToUuids_appian_internal", new ConvertRuleUuidsToNamesAndTypesToUuids());
    // With includeQueryConversions false, todatasubset and the paging info function are absent
    // from the repository and the strongly typed search results supplier goes unused.
    if (includeQueryConversions) {
      repository.register("todatasubset", new ToDataSubset(isSemanticSearchStronglyTypedSearchResultsEnabled));
      // Registered under its declared FN_ID, while todatasubset above uses a literal name.
      repository.register(ToPagingInfo.FN_ID, new ToPagingInfo());
    }
  }
}
