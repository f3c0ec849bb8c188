/*
 * Wraps a smart-service activity class as a reaction function keyed "sys.smartService.<id>".
 * Activation turns an optional dictionary argument into activity parameters and builds execution
 * metadata for the current user. It then validates and runs the activity through an executor and
 * returns a dictionary reporting the outcome, all timed under the service's display name.
 * Subclasses can replace the executor, the display-name lookup and the error-message extraction.
 * Every failure inside activation, including bad arguments and validation messages, is caught and
 * returned as an error dictionary rather than thrown.
 */
package com.torneno.core.expr.reaction.smartservicebridge;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.process.admin.LoadPalettes;
import com.torneno.process.runtime.framework.ActivityExecutor;
import com.torneno.process.runtime.framework.LegacyUnattendedActivityExecutor;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityClassParameterSchema;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.ActivityProperties;
import com.torneno.suiteapi.process.ActivityReturnVariable;
import com.torneno.suiteapi.process.Palette;
import com.torneno.suiteapi.process.PaletteItem;
import com.torneno.suiteapi.process.ProcessModelProperties;
import com.torneno.suiteapi.process.ProcessProperties;
import com.torneno.suiteapi.process.TaskProperties;
import com.torneno.suiteapi.process.framework.ActivityExecutionMetadata;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.core.expr.portable.PortableTypedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class SmartServiceBridgeReaction implements ReactionFunction {

  public static final String KEY_PREFIX = "sys.smartService.";
  public static final String SUCCESS_DICTIONARY_KEY = "success";
  public static final String ERROR_DICTIONARY_KEY = "error";
  public static final String OUTPUT_DICTIONARY_KEY = "output";

  private static final Logger LOG = Logger.getLogger(SmartServiceBridgeReaction.class);

  protected final String key;
  protected final ServiceContextProvider serviceContextProvider;
  protected final ActivityClassSchema activityClassSchema;

  SmartServiceBridgeReaction(final ServiceContextProvider serviceContextProvider,
      final ActivityClassSchema activityClassSchema, final String smartServiceId) {
    this.serviceContextProvider = serviceContextProvider;
    this.activityClassSchema = activityClassSchema;
    // For example, an id of "abc" gives the key "sys.smartService.abc".
    this.key = KEY_PREFIX + smartServiceId;
  }

  @Override
  public String getKey() {
    return this.key;
  }

  @Override
  public Supplier<Optional<String>> getDisplayNameSupplier(final Locale locale) {
    // Scans every item of every configured palette and returns the name of the first item whose
    // schema local id matches this schema's. With no match the result is empty.
    return () -> {
      final Map<Long, Palette> palettes = ConfigObjectRepository.getConfigObject(LoadPalettes.class).getPalettes();
      for (final Palette palette : palettes.values()) {
        for (final PaletteItem item : palette.getItems()) {
          if (item.getAcSchemaLocalId().equals(activityClassSchema.getLocalId())) {
            return Optional.ofNullable(item.getName());
          }
        }
      }
      return Optional.empty();
    };
  }

  @Override
  public Value activate(final Value[] args) {
    // The display name is resolved before timing starts and falls back to the reaction key when
    // the lookup finds nothing.
    final String displayName = getDisplayNameSupplier(serviceContextProvider.get().getLocale()).get().orElse(getKey());
    return ActivationMetricRecorder.executeAndTime(displayName, () -> {
      try {
        final Dictionary dictionaryOfParameters = checkAndCastArgs(args);
        final ActivityExecutionMetadata activityExecutionMetadata = buildActivityExecutionMetadata(
            dictionaryOfParameters);

        final ActivityExecutor activityExecutor = createActivityExecutor(activityExecutionMetadata);
        // A non-null message means validation failed; throwing it routes the failure through the
        // catch below into an error dictionary.
        final String errorMessage = activityExecutor.validate();

        if (errorMessage != null) {
          throw new RuntimeException(errorMessage);
        }

        final ActivityReturnVariable[] returnVariables = activityExecutor.execute();
        // On success the result is {success: true, output: {<return variable name>: value, ...}}.
        final Dictionary result = buildDictionaryForSuccess(returnVariables);

        return Type.DICTIONARY.valueOf(result);
      } catch (final Exception e) {
        LOG.error("Exception occurred during activation of " + ReactionFunction.toString(this), e);
        // Every exception is logged and reported as {success: false, error: {errorMessage:
        // <message>}}, so callers read the success flag instead of catching.
        return Type.DICTIONARY.valueOf(buildDictionaryForError(getErrorMessage(e)));
      }
    });
  }

  private Dictionary checkAndCastArgs(final Value[] args) {
    // Null or empty args yield an empty dictionary, and a single Dictionary argument is used as
    // the parameter map. Anything else, such as two arguments or one string, throws
    // IllegalArgumentException, which activate turns into an error result.
    final boolean hasArgs = args != null && args.length > 0;
    if (hasArgs && (args.length > 1 || !Type.DICTIONARY.equals(args[0].getRuntimeValue().getType()))) {
      throw new IllegalArgumentException("Expected no arguments or exactly one argument of type Dictionary");
    }
    return hasArgs ? ((Dictionary) args[0].getRuntimeValue().getValue()) : new Dictionary(new String[]{}, new Value[]{});
  }

  private ActivityExecutionMetadata buildActivityExecutionMetadata(final Dictionary dictionaryOfParameters) {
    final ActivityExecutionMetadata activityExecutionMetadata = new ActivityExecutionMetadata();
    // The activity runs as the current service context's identity; process model, process and task
    // properties are left as fresh empty objects.
    activityExecutionMetadata.setUser(getEffectiveUsername());

    final ActivityProperties activityProperties = new ActivityProperties();
    activityProperties.setProcessModelProperties(new ProcessModelProperties());
    activityProperties.setProcessProperties(new ProcessProperties());
    activityProperties.setTaskProperties(new TaskProperties());
    activityExecutionMetadata.setActivityProperties(activityProperties);

    activityExecutionMetadata.setJavaActivityClassname(activityClassSchema.getJavaClassName());
    activityExecutionMetadata.setHelper(activityClassSchema.getHelperClass());
    activityExecutionMetadata.setParameters(buildActivityClassParameterArray(dictionaryOfParameters));
    activityExecutionMetadata.setReturnVariables(buildActivityReturnVariablesArray());

    return activityExecutionMetadata;
  }

  /**
   * Default executor, run with the current service context; PluginSmartServiceBridgeReaction
   * overrides this.
   */
  protected ActivityExecutor createActivityExecutor(final ActivityExecutionMetadata activityExecutionMetadata) {
    return new LegacyUnattendedActivityExecutor(activityExecutionMetadata, serviceContextProvider.get());
  }

  private ActivityClassParameter[] buildActivityClassParameterArray(final Dictionary params) {
    // The array length comes from params.size(), and the array is filled in the dictionary's key
    // order with one parameter per key, named after it. For example, {a: 1, b: "x"} gives two
    // parameters named a and b.
    final ActivityClassParameter[] activityClassParameters = new ActivityClassParameter[params.size()];
    int i = 0;
    for (final String paramName : params.getKeys()) {
      final Value value = params.getValue(paramName);
      final PortableTypedValue typedValue = API.valueToTypedValue(value);
      final NamedTypedValue namedTypedValue = new NamedTypedValue(paramName, typedValue.getInstanceType(), typedValue.getValue());
      activityClassParameters[i++] = new ActivityClassParameter(namedTypedValue);
    }

    return activityClassParameters;
  }

  private ActivityReturnVariable[] buildActivityReturnVariablesArray() {
    // Only schema parameters that are not inputs to the activity become return variables. With
    // three schema parameters of which one is not an input, the array holds one entry. The list
    // capacity is the total parameter count, an upper bound.
    final List<ActivityReturnVariable> activityReturnVariables = new ArrayList<>(activityClassSchema.getParameters().length);
    for (final ActivityClassParameterSchema activityClassParameterSchema : activityClassSchema.getParameters()) {
      if (!activityClassParameterSchema.getInputToAc()) {
        activityReturnVariables.add(new ActivityReturnVariable(activityClassParameterSchema));
      }
    }

    return activityReturnVariables.toArray(new ActivityReturnVariable[activityReturnVariables.size()]);
  }

  static Dictionary buildDictionaryForSuccess(final ActivityReturnVariable[] returnVariables) {
    final Value<Dictionary> dictionaryOfReturnVariablesValue = Type.DICTIONARY.valueOf(toDictionary(returnVariables));
    return DictionaryBuilder.builder()
        .add(SUCCESS_DICTIONARY_KEY, Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE))
        .add(OUTPUT_DICTIONARY_KEY, dictionaryOfReturnVariablesValue).build();
  }

  static Dictionary buildDictionaryForError(final String message) {
    // Nests the message under "errorMessage" inside the "error" entry, beside a false "success"
    // flag.
    final Dictionary errorDictionary = DictionaryBuilder.builder().add("errorMessage", Type.STRING.valueOf(message)).build();
    return DictionaryBuilder.builder()
        .add(SUCCESS_DICTIONARY_KEY, Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE))
        .add(ERROR_DICTIONARY_KEY, Type.DICTIONARY.valueOf(errorDictionary)).build();
  }

  /**
   * Hook for subclasses; the base version returns the exception's message, which may be null.
   */
  protected String getErrorMessage(final Exception exception) {
    return exception.getMessage();
  }

  static Dictionary toDictionary(final ActivityReturnVariable[] returnVariables) {
    final DictionaryBuilder dictionaryBuilder = DictionaryBuilder.builder();
    // Each return variable becomes an entry keyed by its name, with its typed value converted back
    // to an expression value.
    for (final ActivityReturnVariable returnVariable : returnVariables) {
      dictionaryBuilder.add(returnVariable.getName(), API.typedValueToValue(returnVariable));
    }
    return dictionaryBuilder.build();
  }

  private String getEffectiveUsername() {
    final ServiceContext serviceContext = serviceContextProvider.get();
    // Returns the identity name of the current service context's user.
    return serviceContext.getIdentity().getIdentity();
  }

}
