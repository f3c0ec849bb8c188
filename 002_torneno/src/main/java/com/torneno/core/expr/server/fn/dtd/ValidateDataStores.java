/*
 * Implements an expression function that takes one argument, either an XSD schema value or a
 * document id, and reports how saving that data type schema would affect data stores. After the
 * argument count check, eval creates a pre-save validation result with zero counts and resolves
 * the argument to an XSD input stream through getDataTypeXsdInputStream. It hands that stream to
 * the data store schema service, then copies the impacted and invisible counts and the two data
 * store lists into the result through doPreSaveValidation and its conversion helpers. Validation
 * runs only when the extended type service reports DTE enabled for data stores. Failures become a
 * localized error message on the result rather than an exception.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.content.util.ContentUtils;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.DataStorePreSaveValidation;
import com.torneno.type.cdt.DataStoreValidationInfo;
import com.torneno.type.cdt.DatatypeXsdSchema;
import com.torneno.type.config.xsd.DatatypeXsdSchemaUpdateProcessor;
import com.torneno.type.external.DataStoreConfigWithValidationResult;
import com.torneno.type.external.DataStoreSchemaService;
import com.torneno.type.external.SchemaValidationResult;
import com.torneno.type.external.ValidationResult;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;

public class ValidateDataStores extends Function {

  public static final Id FUNCTION_ID = new Id(Domain.SYS, "validateDataStores");

  //TODO: Can this just be "schema"?
  private final static String EXTENSION_XSD = "xsd";

  /**
   * Compared with the argument's type to tell an XSD schema value apart from a document id.
   */
  private final Type datatypeXsdSchemaType = Type.getType(DatatypeXsdSchema.QNAME);

  // TODO is there a better way to generate this link?
  private final String DSC_URL_TEMPLATE = ConfigurationFactory.getConfiguration(SuiteConfiguration.class)
      .getBaseUri() + "/contents/GetContent.do?version=-1&appian_environment=designer&id=";

  /**
   * Params: 1) A schema (or document-id as a fallback)
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    //Validate number of parameters
    check(value, 1, 1);

    TypeService typeService = context.getTypeService();
    DataStorePreSaveValidation preSaveValidation = new DataStorePreSaveValidation(
        typeService);
    // Both counts start at zero, so a skipped or failed validation still reports a complete result
    // with nothing impacted.
    preSaveValidation.setNumInvisibleDataStores(0);
    preSaveValidation.setNumImpactedDataStores(0);

    try {
      // TODO a cleaner way to do this would be to add a new endpoint and client method, and then ask the client if it's enabled
      ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService("extended-type-service");

      // We don't have to validate anything locally when this cluster isn't enabled for Data Type Export
      if (ets.isDTEEnabledForDataStores()) {
        // Try-with-resources closes the schema stream after validation, including when validation
        // throws, whether the stream is the merged schema or an opened file.
        try (InputStream typeXsdIS = getDataTypeXsdInputStream(value[0], context)) {
          doPreSaveValidation(typeXsdIS, context, preSaveValidation);
        }
      }
    } catch (AppianException ae) {
      // Errors are recorded on the result in the caller's locale instead of propagating, so the
      // caller always gets a value back once the argument check has passed.
      preSaveValidation.setError(ae.getLocalizedMessage(context.getLocale()));
    } catch (AppianRuntimeException ae) {
      preSaveValidation.setError(ae.getLocalizedMessage(context.getLocale()));
    } catch (Throwable t) { //This will capture OutOfMemoryError and other errors
      // Catch exception during validation of datatype database access
      AppianException ae = new AppianException(ErrorCode.TYPE_DB_VALIDATE_UNEXPECTED_ERROR,
          new Object[] { t.getLocalizedMessage() });
      // Anything else, including the IllegalArgumentException for an unsupported argument type, is
      // wrapped in a TYPE_DB_VALIDATE_UNEXPECTED_ERROR exception so its message can be localized
      // like the others.
      preSaveValidation.setError(ae.getLocalizedMessage(context.getLocale()));
    }

    // convert to TypedValue
    TypedValue rTypedValue = preSaveValidation.toTypedValue();

    // convert to Value
    return API.typedValueToValue(rTypedValue);
  }

  /**
   * Three cases are chosen by argument type: a schema value is merged with the stored datatype, an
   * integer or document is read from the content store as an uploaded .xsd file, and any other
   * type is rejected.
   */
  private InputStream getDataTypeXsdInputStream(Value schemaOrDocIdValue, AppianScriptContext context) throws FileNotFoundException, AppianException {
    final TypeService typeService = context.getTypeService();

    if (datatypeXsdSchemaType.equals(schemaOrDocIdValue.getType())) {
      DatatypeXsdSchema datatypeXsdSchema = new DatatypeXsdSchema((TypedValue) API.valueToTypedValue(
          schemaOrDocIdValue), typeService);
      DatatypeXsdSchemaUpdateProcessor datatypeXsdSchemaUpdateProcessor = ApplicationContextHolder
          .getBean(DatatypeXsdSchemaUpdateProcessor.class);

      // The datatype is looked up by the schema's namespace and name; a null lookup means the type
      // no longer exists, and that is reported as a deleted type rather than validated.
      QName qname = new QName(datatypeXsdSchema.getNamespace(), datatypeXsdSchema.getName());
      Datatype datatype = typeService.getTypeByQualifiedName(qname);
      // Throw an appian exception if the datatype being validated for is deleted
      if (datatype == null) {
        throw new AppianException(ErrorCode.TYPE_DELETED_AFTER_SAVE_ERROR, new Object[] {qname});
      }
      // Returns the schema with its changes merged onto the existing datatype, so validation sees
      // the type as it would be after saving.
      return datatypeXsdSchemaUpdateProcessor
          .mergeDatatypeXsdSchemaChanges(datatypeXsdSchema, datatype);
    } else if(Type.INTEGER.equals(schemaOrDocIdValue.getType()) || Type.DOCUMENT.equals(schemaOrDocIdValue.getType())) {
      // Integer and document arguments are both read as a long id of an uploaded document.
      Long docId = schemaOrDocIdValue.longValue();

      ServiceContext serviceContext = context.getServiceContext();
      //Retrieve the document to work with
      ContentService contentService = context
          .findServiceMatch(serviceContext, ContentService.class);
      // Only a document with the xsd extension is accepted here.
      Document doc = ContentUtils.retrieveUploadedDocument(docId, new String[]{EXTENSION_XSD}, contentService);

      // The caller owns this stream; eval closes it through try-with-resources.
      return new FileInputStream(doc.getInternalFilename());
    } else {
      throw new IllegalArgumentException("Invalid type: " + schemaOrDocIdValue.getType() + "; expected " + datatypeXsdSchemaType + " or " + Type.INTEGER);
    }
  }

  private void doPreSaveValidation(InputStream typeXsdIS, AppianScriptContext context, DataStorePreSaveValidation preSaveValidation) throws IOException {
    final TypeService typeService = context.getTypeService();
    DataStoreSchemaService dataStoreSchemaService = getDataStoreSchemaService();
    // The service reads the whole schema stream and returns the effect on existing data stores.
    SchemaValidationResult validationResult = dataStoreSchemaService.validateDataStoreSchemasPreSave(typeXsdIS);
    // A null result leaves the zero counts from eval and sets neither data store list.
    if (validationResult != null) {
      Locale locale = context.getLocale();
      preSaveValidation.setNumImpactedDataStores(validationResult.numImpactedDataStores());
      preSaveValidation.setNumInvisibleDataStores(validationResult.numDataStoresNoViewPrivs());
      preSaveValidation.setDataStoresWillUpdate(
          convertToDataStoreValidationList(validationResult.dataStoresThatWillAutoUpdate(), locale,
              typeService));
      preSaveValidation.setDataStoresWillNotVerify(
          convertToDataStoreValidationList(validationResult.dataStoresThatWillNotAutoUpdate(),
              locale, typeService));
    }
  }


  /**
   * A null input list gives null rather than an empty list; otherwise the method builds one info
   * object per entry, in input order.
   */
  private List<DataStoreValidationInfo> convertToDataStoreValidationList(List<DataStoreConfigWithValidationResult> dscWithValidationResults, Locale locale, TypeService typeService) {
    if (dscWithValidationResults == null) {
      return null;
    }
    List<DataStoreValidationInfo> validationInfos = Lists.newArrayListWithCapacity(dscWithValidationResults.size());
    for (DataStoreConfigWithValidationResult dscWithValidationResult : dscWithValidationResults) {
      validationInfos.add(createDataStoreValidationInfo(dscWithValidationResult, locale, typeService));
    }
    return validationInfos;
  }

  private DataStoreValidationInfo createDataStoreValidationInfo(DataStoreConfigWithValidationResult dscWithValidationResult, Locale locale, TypeService typeService) {
    DataStoreValidationInfo dataStoreValidationInfo = new DataStoreValidationInfo(typeService);
    PersistedDataStoreConfig dsc = dscWithValidationResult.getDsc();
    dataStoreValidationInfo.setId(dsc.getId());
    dataStoreValidationInfo.setName(dsc.getName());
    // The link is the configured base URI plus the GetContent path, with the data store id
    // appended; for id 42 it ends in "&id=42".
    dataStoreValidationInfo.setUrl(DSC_URL_TEMPLATE + dsc.getId());
    dataStoreValidationInfo.setMsgs(getValidationMessages(dscWithValidationResult.getValidationResult(), locale));
    return dataStoreValidationInfo;
  }

  /**
   * Collects the result's localized messages for the given locale, dropping null and empty ones so
   * only real messages reach the caller.
   */
  private List<String> getValidationMessages(ValidationResult result, Locale locale) {
    List<String> errorList = Lists.newArrayList();
    for (String error : result.getLocalizedMessages(locale, false)) {
      if (!Strings.isNullOrEmpty(error)) {
        errorList.add(error);
      }
    }
    return errorList;
  }

  /**
   * Package-private and marked for tests; it fetches the service bean from the application context
   * on each call.
   */
  @VisibleForTesting
  DataStoreSchemaService getDataStoreSchemaService() {
    return ApplicationContextHolder.getBean(DataStoreSchemaService.class);
  }

}
