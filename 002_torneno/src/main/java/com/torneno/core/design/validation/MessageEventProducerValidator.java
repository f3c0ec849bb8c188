/*
 * Validates the property mappings of a send message event producer in two passes over the same
 * array. The first pass checks each name for duplicates and identifier syntax and notes whether
 * any of the four destination properties carries a value or an expression. The second pass
 * validates each mapping in context, tallies the DestinationPMID and DestinationPMUUID mappings
 * and gathers their non-empty values, and checks event ids. A PMID/PMUUID count mismatch then ends
 * validation early. Otherwise, on a process model server outside quick mode, the gathered UUIDs
 * are resolved and the PMIDs are checked.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.messaging.Mapping;
import com.torneno.suiteapi.process.events.MessageEventProducer;
import com.google.common.annotations.VisibleForTesting;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * We want to reject:
 * 1. send message events whose property mappings have duplicate or invalid names
 * 2. send message events whose PMID and PMUUID mappings are not exactly one each with matching value counts
 * 3. send message events that specify no destination.
 */
public class MessageEventProducerValidator extends Validator<MessageEventProducer>
{
    @VisibleForTesting
    public static final String ERROR_DESTINATION_NOT_SPECIFIED =
        "Error: A destination must be specified for Send Message Events";

    @VisibleForTesting
    public static final String ERROR_NON_NULL =
        "Error: DestinationProcessID, DestinationPMID, and DestinationPMUUID cannot be all null" +
        " for a Process or Process Model Destination.";

    private static final String MSGPROP_DESTINATION_PMID = "DestinationPMID";
    private static final String MSGPROP_DESTINATION_PMUUID = "DestinationPMUUID";
    private static final String MSGPROP_DESTINATION_PID = "DestinationProcessID";
    private static final String MSGPROP_DESTINATION_EVENT_PERSISTENT_ID = "DestinationEventPersistentID";

    /**
     * Returns true only for a non-empty ASCII letter followed by ASCII letters, digits or
     * underscores; for example "Dest_1" passes, while "1abc", "a-b" and null fail.
     */
    private static final boolean isValidIdentifier(String name)
    {
        if (name == null || name.length() == 0) {
            return false;
        }
        boolean valid = isValidInitialChar(name.charAt(0));
        if (!valid) {
            return valid;
        } else {
            if (name.length() > 1) {
                for (int i = 1; i < name.length(); i++) {
                    if (!isValidSubsequentChar(name.charAt(i))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private static final boolean isValidInitialChar(char c) {
        return (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z');
    }

    private static final boolean isValidSubsequentChar(char c) {
        return (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_');
    }

    /**
     * The destination property names that the first pass checks for a specified value or
     * expression.
     */
    private static final Set<String> MSGPROP_DESTINATION_FIELD_LIST = new HashSet<String>();
    static {
        MSGPROP_DESTINATION_FIELD_LIST.add(MSGPROP_DESTINATION_PMID);
        MSGPROP_DESTINATION_FIELD_LIST.add(MSGPROP_DESTINATION_PMUUID);
        MSGPROP_DESTINATION_FIELD_LIST.add(MSGPROP_DESTINATION_PID);
        MSGPROP_DESTINATION_FIELD_LIST.add(MSGPROP_DESTINATION_EVENT_PERSISTENT_ID);
    }

    public MessageEventProducerValidator() {
        super(Validate.class, MessageEventProducer.class);
    }

    @Override
    public Object validate(ValidationContext vc, Annotation annotation, Location msg,
            Object containingObject, MessageEventProducer objectToValidate, Object contextFromParent) {

        if (objectToValidate == null)
        {
            return null;
        }

        Mapping[] mappings = objectToValidate.getPropertyMappings();
        // With no mappings at all, none of the checks below run, including the missing-destination
        // error.
        if (mappings == null) {
            return null;
        }
        Set<String> names = new HashSet<String>();
        boolean destinationSpecified = false;
        for (Mapping mapping : mappings)
        {
            String name = mapping.getName();
            // A repeated name gets only the duplicate message; because of the else-if, its
            // identifier syntax is not checked again.
            if (names.contains(name))
            {
                vc.pm_val_amsg("Error: EventProducers mappings cannot have duplicate names.");
            } else if (!isValidIdentifier(name))
            {
                vc.pm_val_amsg("PropertyMapping names can only contain letters, numbers, and " +
                    "underscores, and must begin with a letter.");
            }
            if (MSGPROP_DESTINATION_FIELD_LIST.contains(name))
            {
                // The flag is ORed, so once any destination mapping has a value or expression it
                // stays true for the rest of the loop.
                destinationSpecified |= isValueSpecified(mapping) || isExpressionSpecified(mapping);
            }
            names.add(name);
        }
        if (!destinationSpecified)
        {
            vc.pm_val_amsg(ERROR_DESTINATION_NOT_SPECIFIED);
        }

        // The PMID and PMUUID value counts are overwritten by each matching mapping, so with
        // several such mappings the last one wins. The count rule below rejects that case anyway.
        int count_pmid = 0;        //looking for exactly 1 destination process model id
        int count_pmuuid = 0;      //looking for exactly 1 destination process model uuid
        int count_value_pmid = 0;  //number of values in the destination process model id mapping
        int count_value_pmuuid = 0;//number of values in the destination process model uuid mapping
        Object pmid = null;
        Object pmuuid = null;
        // Set when any destination property supplies something usable; if it stays false,
        // ERROR_NON_NULL is raised.
        boolean nonNull = false;

        List<Long> pmids = new ArrayList<>();
        List<String> pmuuids = new ArrayList<>();
        for (int i = 0; i < mappings.length; i++)
        {
            Mapping mapping = mappings[i];
            // Each mapping is validated at this location extended by its name and "expression".
            ValidateProcessModel.validateInContext(vc, msg.copyWith(mapping.getName(), "expression"), mapping, null);

            String name = mapping.getName();
            if (MSGPROP_DESTINATION_PMID.equals(name)) {
                count_pmid++;
                pmid = mapping.getValue();
                // Non-empty array elements are appended to pmids. A non-array, non-null value
                // counts as 1 and sets nonNull, but it is not added to the list.
                if (lengthOfNonNulls(pmid, pmids) > 0) {
                    nonNull = true;
                }
                // Counts every element, nulls included; for example {5L, null} gives 2 here but
                // only 1 non-empty value above.
                count_value_pmid = lengthOfValue(pmid);
            } else if (MSGPROP_DESTINATION_PMUUID.equals(name)) {
                count_pmuuid++;
                pmuuid = mapping.getValue();
                if (lengthOfNonNulls(pmuuid, pmuuids) > 0) {
                    nonNull = true;
                }
                count_value_pmuuid = lengthOfValue(pmuuid);
            } else if (MSGPROP_DESTINATION_EVENT_PERSISTENT_ID.equals(name)) {
                Object value = mapping.getValue();
                // Only String[] values are checked. A non-empty array sets nonNull even if its
                // elements are null, and each element is passed to validateId against the EVENT
                // table.
                if (value instanceof String[]) {
                    String [] eventPersistentIds = (String[])value;
                    if (eventPersistentIds.length > 0) {
                        nonNull = true;
                    }
                    for (String eventPersistentId : eventPersistentIds) {
                        vc.validateId(ValidationContext.Table.EVENT, eventPersistentId);
                    }
                }
            } else if (MSGPROP_DESTINATION_PID.equals(name)) {
                if (isValueSpecified(mapping) || isExpressionSpecified(mapping)) {
                    nonNull = true;
                }
            }
        }
        if (!nonNull) {
            vc.pm_val_amsg(ERROR_NON_NULL);
        }

        // Applies only when a PMID or PMUUID mapping exists; then there must be exactly one of
        // each with equal value counts. For example, PMID {1L, 2L} with PMUUID {"a"} fails because
        // 2 != 1.
        if (((count_pmid > 0 || count_pmuuid > 0) &&
            (count_pmid != 1 || count_pmuuid != 1 || count_value_pmid != count_value_pmuuid)))
        {
            vc.error("There must be exactly one DestinationPMID PropertyMapping" +
                " and one DestinationPMUUID PropertyMapping.");
            // Marks the ids as illegal and returns early, so the server lookups below are skipped.
            vc.setIllegalIds(true);
            return null;
        }

        if (vc.isProcessModelServer() && !vc.isQuickMode())
        {
            Long[] pmidsArray = pmids.toArray(new Long[0]);
            String[] pmuuidsArray = pmuuids.toArray(new String[0]);

            // report uuids that cannot be resolved to a process model
            try {
                Long[] pmidsByUuids = vc.getProcessModelIdsByUuids(pmuuidsArray);
                if (pmidsByUuids != null) {
                    for (Long pmidByUuid : pmidsByUuids) {
                        // A null entry means a UUID did not resolve. The loop breaks so the
                        // message is reported once, however many UUIDs fail.
                        if (pmidByUuid == null) {
                            vc.pm_val_amsg("Error: A Send Message Event specifies a destination Process Model by UUID that cannot be found");
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception from the lookup is reported with the same not-found message
                // instead of propagating.
                vc.pm_val_amsg("Error: A Send Message Event specifies a destination Process Model by UUID that cannot be found");
            }
            vc.validateId(ValidationContext.Table.PROCESS_MODEL, pmidsArray);
        }
        return null;
    }

    @VisibleForTesting
    boolean neitherNullNorEmpty(Object o) {
        // False only for null and the empty string; any other object, such as 0L, counts as
        // specified.
        return (o != null && !"".equals(o));
    }

    @VisibleForTesting
    boolean isValueSpecified(Mapping mapping) {
        Object destination = mapping.getValue();
        if (destination != null && destination instanceof Object[]) {
            Object[] array = (Object[]) destination;
            if (array.length > 0) {
                for (Object element : array) {
                    if (neitherNullNorEmpty(element)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @VisibleForTesting
    boolean isExpressionSpecified(Mapping mapping) {
        // Surrounding whitespace is trimmed first, so " = " becomes "=" and is treated as no
        // expression, like a blank one.
        String expr = mapping.getExpression();
        if (expr != null) {
            expr = expr.trim();
        }
        return neitherNullNorEmpty(expr) && (!"=".equals(expr));
    }

    private int lengthOfValue(Object value) {
        // A non-array value, even null, counts as one value.
        return value instanceof Object[] ? ((Object[]) value).length : 1;
    }

    private int lengthOfNonNulls(Object value, List accumulate) {
        // Returns the number of non-null, non-empty elements of an array, adding each one to
        // accumulate; a non-array, non-null value returns 1 and adds nothing.
        if (value == null) {
            return 0;
        }
        int count = 0;
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            for (Object o : array) {
                if (neitherNullNorEmpty(o)) {
                    accumulate.add(o);
                    count++;
                }
            }
            return count;
        } else {
            return 1;
        }
    }
}
