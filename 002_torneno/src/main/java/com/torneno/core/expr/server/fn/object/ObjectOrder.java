/*
 * Reorders a list of object dictionaries ("data") to follow a requested list of ids or uuids,
 * returning dictionaries parallel to the requested keys. eval0 collects the keywords, requires
 * non-null data and exactly one non-null key list, wraps the data in AppianObjectListFacade, and
 * dispatches the work. Each ordering method builds a lookup map from the objects, then walks the
 * requested keys in order. A key with no matching object yields a null entry. When two objects
 * share a key, the later one replaces the earlier one in the map.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.collect.Maps;

import java.util.Map;

public class ObjectOrder extends Function implements Constants {

	private static final long serialVersionUID = 1L;
	private static final Class LOG_CLASS = ObjectOrder.class;

	private static final String[] KEYWORDS = { "ids", //
			"uuids", "data" };

	@Override
	public String[] getKeywords() {
		return KEYWORDS;
	}

	@Override
	public boolean supportsKeywords() {
		return true;
	}

	@Override
	public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
		EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);
		check(value, 0);
		FeatureContext.beginMethod(LOG_CLASS, "eval");

		Value idsValue = null;
		Value uuidsValue = null;
		Value dataValue = null;

		try {
			// Assign the incoming values for the keywords
			int numKeywords = keywords.length;
			// Expects keywords and value to be parallel arrays. Null ids or uuids are accepted
			// here and treated as absent below.
			for (int i = 0; i < numKeywords; i++) {
				String keyword = keywords[i];
				Value val = value[i];
				if ("ids".equals(keyword)) {
					idsValue = val;
				} else if ("uuids".equals(keyword)) {
					uuidsValue = val;
				} else if ("data".equals(keyword)) {
					if (val.isNull()) {
						throw new AppianObjectRuntimeException("keyword [" + keyword + "] cannot be null");
					}
					dataValue = val;
				} else {
					throw new AppianObjectRuntimeException("keyword [" + keyword + "] is invalid");
				}
			}

			if (dataValue == null) {
				throw new AppianObjectRuntimeException("keyword [data] is required");
			}
			AppianObjectListFacade objectList = AppianObjectListFacade.wrap((Value[]) dataValue.getValue());

			// Supplying both ids and uuids is an error; otherwise whichever one is non-null
			// selects the ordering.
			boolean hasUuidKeyword = uuidsValue != null && !uuidsValue.isNull();
			if (idsValue != null && !idsValue.isNull()) {
				if (hasUuidKeyword) {
					throw new AppianObjectRuntimeException("cannot provide both keywords [ids] and [uuids]");
				}
				return orderObjectsById(objectList, idsValue);
			} else if (hasUuidKeyword) {
				return orderObjectsByUuid(objectList, uuidsValue);
			} else {
				throw new AppianObjectRuntimeException("keywords [id] and [uuid] cannot both be null");
			}
		} finally {
			FeatureContext.endMethod();
			EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
		}
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
	}

	@SuppressWarnings("rawtypes")
	private static Value<Dictionary[]> orderObjectsById(AppianObjectListFacade objectList, Value idsValue) {
		int maxSize = objectList.size();

		Map<Variant, Dictionary> idTypeMappedToObjectDict = Maps.newHashMapWithExpectedSize(maxSize);
		Map<Integer, Dictionary> idMappedToObjectDict = Maps.newHashMapWithExpectedSize(maxSize);
		for (AppianObjectListFacade.AppianObjectFacade object : objectList) {
			idTypeMappedToObjectDict.put(object.getId(), object.getDictionary());
			idMappedToObjectDict.put(object.getId().intValue(), object.getDictionary());
		}

		Object[] objectIds = (Object[]) idsValue.getValue();
		int numIds = objectIds.length;
		Dictionary[] objectsOrderedByIdDict = new Dictionary[numIds];

		for (int i = 0; i < numIds; i++) {
			Object objId = objectIds[i];
			Dictionary dict = null;
			if (objId instanceof Variant) {
				/*
				 * Variant ids are looked up by the typed id; a three-element
				 * integer array holds the id value and its type id.
				 */
				Variant objIdVariant = (Variant) objId;
				Object objectIdVariantValue = objIdVariant.getValue();

				// A three-element Integer array carries the id in element 0 and a type id in
				// element 1. It is rebuilt as a typed Variant so it equals the Variant keys stored
				// above.
				if ((objectIdVariantValue instanceof Integer[]) && ((Integer[]) objectIdVariantValue).length == 3) {
					Integer[] identifiers = (Integer[]) objectIdVariantValue;
					Type type = Type.getType(identifiers[1]);
					objId = new Variant(type.valueOf(identifiers[0]));
				}
				dict = idTypeMappedToObjectDict.get(objId);
			} else {
				// The map keys are Integer, so only an Integer request can match; for example, a
				// Long with the same number returns null.
				dict = idMappedToObjectDict.get(objId);
			}

			objectsOrderedByIdDict[i] = dict;
		}
		return Type.LIST_OF_DICTIONARY.valueOf(objectsOrderedByIdDict);
	}

	/**
	 * Objects are keyed by uuid string, and each requested element is looked up as is; a missing
	 * uuid leaves a null slot.
	 */
	private static Value<Dictionary[]> orderObjectsByUuid(AppianObjectListFacade objectList, Value uuidsValue) {
		Map<String, Dictionary> uuidMappedToObjectDict = Maps.newHashMap();
		for (AppianObjectListFacade.AppianObjectFacade object : objectList) {
			uuidMappedToObjectDict.put(object.getUuid(), object.getDictionary());
		}

		Object[] objectUuids = (Object[]) uuidsValue.getValue();
		int numUuids = objectUuids.length;
		Dictionary[] objectsOrderedByUuidDict = new Dictionary[numUuids];
		for (int i = 0; i < numUuids; i++) {
			objectsOrderedByUuidDict[i] = uuidMappedToObjectDict.get(objectUuids[i]);
		}
		return Type.LIST_OF_DICTIONARY.valueOf(objectsOrderedByUuidDict);
	}
}
