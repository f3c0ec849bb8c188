package com.torneno.common.monitoring;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.object.selector.SelectId;
import com.torneno.object.selector.SelectUnion;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.type.ExtendedTypeService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Looks up name, preferred editor, version and id for a set of dependencies. Reads go through an
 * object service bound to the administrator context.
 */
public class TypesOutdatedRefsHelper {

	private final ExtendedTypeService ets;
	private final AppianObjectService aos;

	TypesOutdatedRefsHelper(ExtendedTypeService ets) {
		this.ets = ets;
		// The service is built once, so every lookup from this helper runs under the same
		// administrator context.
		this.aos = getAppianObjectService();
	}

	/**
	 * Converts dependencies to objects and query them from AppianObjectService. The return from
	 * AppianObjectService will contain the properties listed in the ObjectPropertyName list.
	 *
	 * @param ods
	 *            a set of dependencies
	 * @return map of object uuid to a dictionary of the selected object properties
	 */
	ImmutableMap<String, Dictionary> getObjectProperties(Set<ObjectDependencies> ods) {
		ImmutableMap.Builder<String, Dictionary> objectUuidToObjectProperties = ImmutableMap.<String, Dictionary>builder();

		// select the objects
		AppianObjectSelection selection = aos.select(new Select[] { new SelectUnion(constructSelection(ods)) });

		// get object properties
		AppianObjectSelectionResult objectsSelectionResult = selection.getAll(new ObjectPropertyName[] {
				ObjectPropertyName.NAME, ObjectPropertyName.PREFERRED_EDITOR, ObjectPropertyName.VERSION, ObjectPropertyName.ID,
				ObjectPropertyName.UUID });

		// build map of { uuid1: dictionary1, uuid2: dictionary2 }
		Dictionary[] dictionary = (Dictionary[]) objectsSelectionResult.getResultPage().getResults();
		for (Dictionary dic : dictionary) {
			// Results are keyed by their UUID property. ImmutableMap.Builder.build throws
			// IllegalArgumentException if two results share a UUID.
			objectUuidToObjectProperties.put(dic.get(ObjectPropertyName.UUID.getParameterName()).toString(), dic);
		}

		return objectUuidToObjectProperties.build();
	}

	private List<Select> constructSelection(Set<ObjectDependencies> ods) {
		List<Select> selections = Lists.newArrayList();
		for (ObjectDependencies od : ods) {
			// Each dependency becomes one id selector made of its type id and UUID. The caller
			// wraps them in a union so one select call fetches every object.
			selections.add(new SelectId(od.getType().getTypeId(ets), od.getUuid()));
		}
		return selections;
	}

	private AppianObjectService getAppianObjectService() {
		/*
		 * Uses the administrator context so all objects can be read
		 */
		ServiceContext sc = ServiceContextFactory.getAdministratorServiceContext();
		AppianScriptContext asc = AppianScriptContextBuilder.init().serviceContext(sc).build();

		return new AppianObjectService.AppianObjectServiceImpl(new SelectContext(asc));
	}
}
