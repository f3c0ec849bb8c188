/*
 * Computes great-circle distances in meters between start and end latitude/longitude pairs with
 * the haversine formula, for four scalars or four equal-length lists. eval validates in a fixed
 * order: the arguments must be all scalars or all lists, lists must share a length, values must
 * cast to doubles with no null or NaN, and each value must lie within its degree range. Each
 * failure throws a FunctionException with localized text naming the offending parameters.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.util.BundleUtils;
import com.torneno.util.ControlBundleUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;

public class DistanceBetween extends PublicFunction
{
    private static final String FN_NAME = "distanceBetween";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final double EARTH_RADIUS_IN_METERS = 6_371_000; // Mean radius of Earth in m.

    private static final String START_LAT_PARAM = "startLatitude";
    private static final String START_LON_PARAM = "startLongitude";
    private static final String END_LAT_PARAM = "endLatitude";
    private static final String END_LON_PARAM = "endLongitude";

    /**
     * The order matches the positional order of eval's arguments. The error builders index this
     * array by position to label each parameter.
     */
    private static final String[] KEYWORDS =
            {START_LAT_PARAM, START_LON_PARAM, END_LAT_PARAM, END_LON_PARAM};

    public static final String PORTABLE_FUNCTIONS_APPIAN_INTERNAL_BUNDLE = "appian.system.scripting-functions.portablefunctions_appian_internal";

    private static final String ERROR_TYPE_MISMATCH_KEY
            = "function.resource_appian_internal.distanceBetween.typeMismatchError";

    private static final String ERROR_LENGTH_MISMATCH_KEY
            = "function.resource_appian_internal.distanceBetween.lengthMismatchError";

    private static final String ERROR_UNSUPPORTED_TYPE_KEY
            = "function.resource_appian_internal.distanceBetween.unsupportedTypeError";

    private static final String ERROR_OUT_OF_RANGE_TYPE_KEY
            = "function.resource_appian_internal.distanceBetween.outOfLatLonRangeError";

  /**
   * These build message fragments: a list parameter renders as name [items], a scalar out of range
   * as name (value), and a scalar of the wrong type as name followed by its quoted type name.
   */
  private static final String INVALID_LIST_PARAM_FORMAT = "%s [%s]";
  private static final String INVALID_LAT_LON_SCALAR_PARAM_FORMAT = "%s (%s)";
  private static final String INVALID_TYPES_SCALAR_PARAM_FORMAT = "%s %s";
  private static final String DEGREE_FORMAT = "%sº";
  private static final String TYPE_TEXT_FORMAT = "\"%s\"";


  /**
   * Maximum absolute degrees per parameter. Latitudes may span -90 to 90 and longitudes -180 to
   * 180.
   */
  private static final Map<String, Double> INPUT_RANGE_MAP = Collections.unmodifiableMap(
            new HashMap<String, Double>()
            {
                {
                    put(START_LAT_PARAM, 90.0);
                    put(START_LON_PARAM, 180.0);
                    put(END_LAT_PARAM, 90.0);
                    put(END_LON_PARAM, 180.0);
                }
            });

    public DistanceBetween()
    {
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) throws ScriptException
    {
        check(value, 4, 4);

        final Value startLatValue = value[0].getRuntimeValue();
        final Value startLonValue = value[1].getRuntimeValue();
        final Value endLatValue = value[2].getRuntimeValue();
        final Value endLonValue = value[3].getRuntimeValue();
        final Value[] runtimeParams = {startLatValue, startLonValue, endLatValue, endLonValue};

        final Session session = context.getSession();
        final ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
        // The bundle is loaded on each call for the context's locale and resource control, so
        // error text follows the caller's locale.
        final ResourceBundle bundle = ControlBundleUtils.getBundle(PORTABLE_FUNCTIONS_APPIAN_INTERNAL_BUNDLE, context.getLocale(), control);

        // This must run first. Listness is afterwards read from the first argument alone, which
        // holds only once all four arguments agree.
        checkForInputMismatch(runtimeParams, bundle);

        final boolean areInputsListType = startLatValue.getType().isListType();
        if(areInputsListType) {
            // Length agreement is checked only for lists. For scalars, hasInvalidTypes later
            // compares each cast array against the first argument's length.
            checkForInputsSize(runtimeParams, bundle);
        }

        Double[] startLatitudes = null;
        Double[] startLongitudes = null;
        Double[] endLatitudes = null;
        Double[] endLongitudes = null;

        // Each argument is cast to a Double array so that scalars and lists share one path. Any
        // cast failure is reported as an unsupported-type error instead of the cast's own
        // exception.
        try {
            startLatitudes = Type.LIST_OF_DOUBLE.castStorage(startLatValue, session);
            startLongitudes = Type.LIST_OF_DOUBLE.castStorage(startLonValue, session);
            endLatitudes = Type.LIST_OF_DOUBLE.castStorage(endLatValue, session);
            endLongitudes = Type.LIST_OF_DOUBLE.castStorage(endLonValue, session);
        } catch (final Exception e) {
            throw buildUnsupportedTypeException(runtimeParams, areInputsListType, bundle, session);
        }

        // inputSize comes from the first argument. For lists, the earlier length check guarantees
        // the other arguments match it.
        final int inputSize = startLatValue.getLength();
        // Null or NaN items, and arrays whose length differs from inputSize, also count as
        // unsupported types. So a list such as [10, null] is rejected here, before any range
        // check.
        if (hasInvalidTypes(startLatitudes, startLongitudes, endLatitudes, endLongitudes, inputSize)) {
            throw buildUnsupportedTypeException(runtimeParams, areInputsListType, bundle, session);
        }

        // Range checks are skipped for empty lists, and the loop below then returns an empty list
        // of distances.
        if (inputSize > 0) {
            checkForInvalidLatLonValues(startLatitudes, startLongitudes, endLatitudes, endLongitudes, areInputsListType, bundle);
        }

        // A scalar call returns one DOUBLE built from the first element of each cast array.
        if(!areInputsListType) {
            return Type.DOUBLE.valueOf(haversine(startLatitudes[0], startLongitudes[0],
                    endLatitudes[0], endLongitudes[0]));
        }

        final Double[] distances = new Double[inputSize];

        // Distances are paired by index, so result position i holds the distance from the i-th
        // start point to the i-th end point.
        for (int i = 0; i < inputSize; i++) {
            distances[i] = haversine(startLatitudes[i], startLongitudes[i], endLatitudes[i], endLongitudes[i]);
        }

        return Type.LIST_OF_DOUBLE.valueOf(distances);
    }

    /** Uses the haversine formula to calculate the distance between two latitude, longitude pairs.
     *
     * @param lat1 the starting latitude.
     * @param lon1 the starting longitude.
     * @param lat2 the ending latitude.
     * @param lon2 the ending longitude.
     * @return returns the great-circle distance in meters between the two latitude, longitude pairs.
     */

    private double haversine(double lat1, double lon1, double lat2, double lon2)
    {
        // The differences are taken in degrees and then converted. The latitudes themselves are
        // converted separately because the cosine terms need radians.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        // a is the haversine of the central angle, sin²(dLat/2) +
        // cos(lat1)·cos(lat2)·sin²(dLon/2).
        double a = Math.pow(Math.sin(dLat / 2),2) + Math.pow(Math.sin(dLon / 2),2) * Math.cos(lat1) * Math.cos(lat2);
        // c is the central angle in radians. For example, from (0, 0) to (0, 90), a = 0.5 and c =
        // π/2, so the distance is about 10,007,543 meters.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return EARTH_RADIUS_IN_METERS * c;
    }

    /**
     * Compares each argument's listness with the first argument's. On a mismatch, the message
     * alternates all four parameter names with their quoted type names.
     */
    private void checkForInputMismatch(final Value[] params, final ResourceBundle bundle) {
        final boolean inputsTypeMatch = Arrays.stream(params).allMatch(element -> element.getType().isListType() == params[0].getType().isListType());

        if (!inputsTypeMatch) {
            final String[] error = {START_LAT_PARAM, String.format(TYPE_TEXT_FORMAT, params[0].getType().getTypeName()),
                    START_LON_PARAM, String.format(TYPE_TEXT_FORMAT, params[1].getType().getTypeName()),
                    END_LAT_PARAM, String.format(TYPE_TEXT_FORMAT, params[2].getType().getTypeName()),
                    END_LON_PARAM, String.format(TYPE_TEXT_FORMAT, params[3].getType().getTypeName())};
            final String errorStr = BundleUtils.getText(bundle, ERROR_TYPE_MISMATCH_KEY, error);
            throw new FunctionException(errorStr);
        }
    }

    /**
     * Compares each argument's length with the first argument's. On a mismatch, the message pairs
     * every parameter name with its length, for example startLatitude, 3, startLongitude, 2.
     */
    private void checkForInputsSize(final Value[] params, final ResourceBundle bundle) {
        final boolean inputsLengthMatch = Arrays.stream(params).allMatch(element -> element.getLength() == params[0].getLength());

        if (!inputsLengthMatch) {
            final String[] error = {START_LAT_PARAM, String.valueOf(params[0].getLength()),
                    START_LON_PARAM, String.valueOf(params[1].getLength()),
                    END_LAT_PARAM, String.valueOf(params[2].getLength()),
                    END_LON_PARAM, String.valueOf(params[3].getLength())};
            final String errorStr = BundleUtils.getText(bundle, ERROR_LENGTH_MISMATCH_KEY, error);
            throw new FunctionException(errorStr);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw. It joins one
     * comma-separated fragment per offending parameter. For lists, a parameter is included only
     * when buildInputTypeErrorMessage returns text; for scalars, only when its type is neither
     * DOUBLE nor INTEGER.
     */
    private FunctionException buildUnsupportedTypeException(
            final Value[] params, final boolean areInputsList, final ResourceBundle bundle, final Session session) {
        StringJoiner joiner = new StringJoiner(", ");
        for (int i = 0; i < params.length; i++) {
            final String keyword = KEYWORDS[i];

            if (areInputsList) {
                final String paramValidationString = buildInputTypeErrorMessage(params[i], keyword, session);
                if (paramValidationString != null) {
                    joiner.add(paramValidationString);
                }
            } else {
                final boolean isUnsupportedType = isUnsupportedType(params[i]);

                if(isUnsupportedType) {
                    final String typeString = String.format(TYPE_TEXT_FORMAT, params[i].getType().getTypeName());
                    joiner.add(String.format(INVALID_TYPES_SCALAR_PARAM_FORMAT, keyword, typeString));
                }
            }
        }

        final String errorMessage =
                BundleUtils.getText(bundle, ERROR_UNSUPPORTED_TYPE_KEY, new String[]{joiner.toString()});
        return new FunctionException(errorMessage);
    }

    /**
     * Describes a list argument item by item as quoted type names. Integer and double lists are
     * reported only if they hold a null, and then null items are named by the null type. Other
     * list types are always reported, each item using its own type when it is a Value. The
     * function returns null for integer or double lists with no nulls.
     */
    private String buildInputTypeErrorMessage(final Value param, final String paramName, final Session session) {
        final String defaultItemType = Type.getType(param.getType().getDatatype().getTypeof()).getTypeName();
        final StringJoiner joiner = new StringJoiner(", ");

        if (param.getType() == Type.LIST_OF_INTEGER || param.getType() == Type.LIST_OF_DOUBLE) {
            final Double[] doubleArray = Type.LIST_OF_DOUBLE.castStorage(param, session);
            final boolean hasNullElement = Arrays.stream(doubleArray).anyMatch(Objects::isNull);

            if (hasNullElement) {
                Arrays.stream(doubleArray).forEach(
                        element -> joiner.add(String.format(TYPE_TEXT_FORMAT, element == null ? Type.NULL.getTypeName() : defaultItemType)));
                return String.format(INVALID_LIST_PARAM_FORMAT, paramName, joiner.toString());
            }
        } else {
            final Object[] paramList = (Object[]) param.getValue();
            Arrays.stream(paramList).forEach(element -> joiner.add(String.format(TYPE_TEXT_FORMAT, getTypeName(element, defaultItemType))));
            return String.format(INVALID_LIST_PARAM_FORMAT, paramName, joiner.toString());
        }

        return null;
    }

    /**
     * Checks each array against its INPUT_RANGE_MAP bound and throws one FunctionException naming
     * every out-of-range parameter. A list parameter shows all of its values, not only the bad
     * ones. A scalar startLatitude of 95.0 is reported as startLatitude (95.0º).
     */
    private void checkForInvalidLatLonValues(final Double[] startLat, final Double[] startLon, final Double[] endLat,
            final Double[] endLon, final boolean areInputsList, final ResourceBundle bundle) {
        final Double[][] params = {startLat, startLon, endLat, endLon};
        StringJoiner joiner = new StringJoiner(", ");

        for (int i = 0; i < params.length; i ++) {
            final String keyword = KEYWORDS[i];
            final Double[] param = params[i];
            final Double range = INPUT_RANGE_MAP.get(keyword);

            final boolean areInputsInRange = Arrays.stream(param).noneMatch(element -> isInvalidRange(element, range));
            if (!areInputsInRange) {
                if (areInputsList) {
                    final String paramValidationString = buildInputRangeErrorMessage(param, keyword);
                    joiner.add(paramValidationString);
                } else {
                   final String valueDegree = String.format(DEGREE_FORMAT, param[0]);
                   joiner.add(String.format(INVALID_LAT_LON_SCALAR_PARAM_FORMAT, keyword, valueDegree));
                }
            }
        }

        if (joiner.length() > 0) {
            final String errorMessage =
                    BundleUtils.getText(bundle, ERROR_OUT_OF_RANGE_TYPE_KEY, new String[]{joiner.toString()});
            throw new FunctionException(errorMessage);
        }
    }

    private String buildInputRangeErrorMessage(final Double[] param, final String paramName) {
        StringJoiner joiner = new StringJoiner(", ");
        Arrays.stream(param).forEach(element -> joiner.add(String.format(DEGREE_FORMAT, element)));
        return String.format(INVALID_LIST_PARAM_FORMAT, paramName, joiner.toString());
    }

    private boolean hasInvalidTypes(final Double[] startLat, final Double[] startLon, final Double[] endLat,
                                    final Double[] endLon, int inputSize) {
        final Double[][] params = {startLat, startLon, endLat, endLon};

        return Arrays.stream(params).anyMatch((element) -> element == null ||
                element.length != inputSize ||
                Arrays.stream(element).anyMatch(item -> item == null || item.isNaN()));
    }

    /**
     * Only DOUBLE and INTEGER scalars are accepted, and any other scalar type is named in the
     * error.
     */
    private boolean isUnsupportedType(final Value value) {
        return !Type.DOUBLE.equals(value.getType()) && !Type.INTEGER.equals(value.getType());
    }

    /**
     * Items that are Value objects report their own runtime type, while plain stored items fall
     * back to the list's item type.
     */
    private String getTypeName(final Object value, final String defaultType) {
        return value instanceof Value ? ((Value) value).getType().getTypeName() : defaultType;
    }

    /**
     * The bounds are inclusive. With range 90, both -90 and 90 are valid, while 90.5 is not.
     */
    private boolean isInvalidRange(double value, double range) {
        return value < -range || value > range;
    }

    @Override
    public boolean supportsKeywords() {
        return true;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }

}
