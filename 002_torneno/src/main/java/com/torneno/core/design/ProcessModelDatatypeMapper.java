/*
 * Builds, for one process model, a fixed map from each datatype id the model references to the
 * datatype version the model should use. createDatatypeMapper runs a validation pass with a
 * non-recursive DependenciesTransformer to collect type references from expressions, and adds the
 * process variables' own type ids. It then loads all those types by id and by qualified name and
 * asks the extended type service for their latest versions. ProcessVariableTransformer and
 * UuidToRuleNameTransformer consult the resulting immutable map.
 */
package com.torneno.core.design;

import com.torneno.core.design.validation.ValidateProcessModel;
import com.torneno.core.design.validation.ValidationContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.DatatypeProperties;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedTypeService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

public class ProcessModelDatatypeMapper {
    private final ImmutableMap<Long, Datatype> refDeactivatedTypeToLatestType;

    /**
     * Package-private, so instances come from createDatatypeMapper.
     */
    ProcessModelDatatypeMapper(final ImmutableMap<Long, Datatype> typeMap) {
        this.refDeactivatedTypeToLatestType = typeMap;
    }

    public static ProcessModelDatatypeMapper createDatatypeMapper(ProcessModel pm, ServiceContext sc) {
        // The type service is looked up with the administrator context; the caller's context sc is
        // used only for the validation pass.
        final ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(),
                "extended-type-service");

        final Set<Datatype> refTypeSet = Sets.newHashSet();
        final DependenciesTransformer dependencies = new DependenciesTransformer(false);
        // Running this pass is what fills dependencies, and the returned context supplies the
        // process variables read below.
        final ValidationContext vc = ValidateProcessModel.transform(sc, pm, dependencies, true);

        // get datatypes referenced by ID
        final Set<Long> refTypeIdSet = Sets.newHashSet();
        refTypeIdSet.addAll(dependencies.getTypesReferencedById());
        // process variable datatypes are collected separately from the expression dependencies
        refTypeIdSet.addAll(vc.getProcessVariables().stream().map(pv -> pv.getTypeRef().getId()).collect(Collectors.toSet()));

        refTypeSet.addAll(getDatatypesById(refTypeIdSet.toArray(new Long[refTypeIdSet.size()]), ets));

        // fetch the types referenced by qualified name and add them to the type set
        final Set<QName> refTypeQNames = dependencies.getTypesReferencedByQName();
        // Entries may be null and are skipped, so a name that cannot be resolved drops out of the
        // map.
        final Datatype[] refDatatypes = ets.getTypeByQualifiedNames(refTypeQNames.toArray(new QName[refTypeQNames.size()]));
        for (final Datatype refDatatype : refDatatypes) {
            if (refDatatype != null) {
                refTypeSet.add(refDatatype);
            }
        }

        // fetch the latest versions of all the referenced types
        final Datatype[] referencedTypes = refTypeSet.toArray(new Datatype[refTypeSet.size()]);
        final Long[] referencedTypeIds = Arrays.stream(referencedTypes).map(DatatypeProperties::getId).toArray(Long[]::new);
        // latestDatatypes[i] is read as the latest version of referencedTypes[i], so this relies
        // on the service answering in input order.
        final Datatype[] latestDatatypes = ets.getLastVersionOfTypes(referencedTypeIds);

        final ImmutableMap.Builder<Long, Datatype> typeMapBuilder = ImmutableMap.builder();
        for (int i = 0; i < referencedTypes.length; i++) {
            final Datatype referencedDatatype = referencedTypes[i];
            Datatype latestDatatype = latestDatatypes[i];

            // keep the referenced type when no latest version exists
            // or latest version mode is off for process models
            if (latestDatatype == null || !latestDatatype.isLatestVersionModeOnForProcessModels()) {
                latestDatatype = referencedDatatype;
            }

            // Each referenced id maps to something, at worst to its own type. For example, type 7
            // whose latest version is 9 maps 7 to 9 when latest version mode is on, and 7 to 7
            // when it is off.
            typeMapBuilder.put(referencedDatatype.getId(), latestDatatype);
        }

        return new ProcessModelDatatypeMapper(typeMapBuilder.build());
    }

    // return null if dt isn't in the map
    public Datatype getLatestDatatype(Long typeId) {
        return refDeactivatedTypeToLatestType.get(typeId);
    }

    /**
     * Tries one batch call first; if that throws, it fetches each id on its own and drops those
     * that throw, so one bad id does not cost the whole set.
     */
    private static Set<Datatype> getDatatypesById(Long[] refTypeIds, TypeService ts) {
        final Set<Datatype> datatypes = Sets.newHashSet();
        try {
            final Datatype[] refDatatypes = ts.getTypes(refTypeIds);
            datatypes.addAll(Arrays.asList(refDatatypes));
        } catch (Exception e) {
            // fall back to fetching the types one by one, skipping any that cannot be fetched
            for (Long refTypeId : refTypeIds) {
                try {
                    Datatype refDatatype = ts.getType(refTypeId);
                    datatypes.add(refDatatype);
                } catch (Exception ex) {
                }
            }
        }

        return datatypes;
    }
}
