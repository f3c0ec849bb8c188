/*
 * Collects the state for validating one process model. It records error messages together with a
 * validity flag, and it queues ids and usernames by table so they can be checked later in a single
 * batch. It also holds the known process variables, the registered expression transformers, and
 * sets of process model ids used to guard against repeated subprocess validation. Callers register
 * ids with validateId and validateUsername while they walk a model, and then call finish. finish
 * checks the queued type ids through the type service, sends the remaining ids and usernames to
 * the design access service in one call, clears the worklists and records any returned messages.
 * Expressions go through vex in a fixed order: a syntax check, discovery of references against
 * bindings seeded with the known variable keys, transformation, and then reports of missing or
 * disallowed references.
 */
package com.torneno.core.design.validation;

import com.torneno.core.Expression;
import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.design.DependenciesTransformer;
import com.torneno.core.design.Transformer;
import com.torneno.core.design.ValidationException;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.InvalidRuleUUIDException;
import com.torneno.core.services.Services;
import com.torneno.kougar.mapper.exceptions.UndeclaredException;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidPriorityException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidUuidException;
import com.torneno.suiteapi.common.exceptions.LockException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.AbstractProcessModel;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityClassParameterSchema;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One instance serves one validation request and accumulates results across many calls, so the
 * same instance must be passed to everything that validates parts of that model.
 */
public class ValidationContext {

    public static final boolean THROW_EXCEPTION_ON_ERROR = true;
    private static final Logger LOG = Logger.getLogger(ValidationContext.class);
    /**
     * Shared by all instances and incremented under the class lock in the constructor; each
     * instance's number appears as "log=N" in its log prefix so interleaved log lines can be told
     * apart.
     */
    private static int validationContextInstanceCounter = 0;

    /**
     * finish looks for this prefix on messages returned by the batch id check; for example
     * "Invalid users: alice,bob" yields invalidUsers {"alice", "bob"}.
     */
    private static final String INVALID_USERS_HEADER = "Invalid users: ";

    /**
     * Used by the two-argument constructor; the flag is only stored and exposed through
     * isProcessModelServer here.
     */
    private static final boolean DEFAULT_PROCESS_MODEL_SERVER = true;

    /**
     * vex(LocaleString) treats a text as an expression only when it starts with this prefix; other
     * texts are returned without being checked.
     */
    public static final String EXPR_PREFIX = "=";
    /**
     * Starts every expression message built in vexInternal, followed by the location, "@" and the
     * detail.
     */
    public static final String vexPREFIX = "Invalid expression: ";

    /**
     * This is a collection of logging messages to provide context to the caller
     */
    private List<String> messages = new ArrayList<String>();

    /**
     * The starting value is true. When messages are added it is set to false.
     */
    private boolean valid = true;
    private boolean processModelServer;
    /**
     * Looked up with the administrator context; it stays null if the lookup in the constructor
     * fails.
     */
    private ProcessDesignService aProcessDesignService;
    /**
     * Administrator context with i18n settings filled in; finish, the type checks and the process
     * model lookups all use it rather than the caller's context.
     */
    private ServiceContext adminSc;
    /**
     * Caller's context; its locale is used to render Location messages.
     */
    private ServiceContext sc;

    /**
     * Numeric ids queued per table for the batch check in finish; lists keep duplicates and
     * insertion order, and finish clears the map.
     */
    private Map<Table, List<Integer>> ids = new HashMap<Table, List<Integer>>();
    /**
     * String ids queued per table, sent in the same batch call and cleared the same way as the
     * numeric ids.
     */
    private Map<Table, List<String>> stringIds = new HashMap<Table, List<String>>();
    /**
     * Queued usernames; a set, so registering the same name twice queues it once.
     */
    private Set<String> uns = new HashSet<String>();
    /**
     * Applied in registration order by transform; vexInternal also passes invalid rule UUIDs to
     * any DependenciesTransformer found here.
     */
    private List<Transformer> transformers = new ArrayList<Transformer>();
    private Set<Class> validated = new HashSet<Class>();
    /**
     * Read only in the constructor, where its id and name go into the log prefix.
     */
    private AbstractProcessModel processModel;

    public ValidationContext(ServiceContext sc, AbstractProcessModel pm) {
        this(sc, pm, DEFAULT_PROCESS_MODEL_SERVER);
    }

    /**
     * The log prefix is built before anything can record a message, because pm_val_amsg logs with
     * it. With a model it looks like "[process_model_validation id=5 name=X username=u log=3] ",
     * and with a null model it is "[process_model_validation] ". Each part is read in its own try,
     * so a failure reading the name still leaves the id and username in the prefix.
     */
    public ValidationContext(ServiceContext sc, AbstractProcessModel pm, boolean processModelServer) {
        int validationContextInstance;
        // The counter is static and shared across threads, so the increment and read are done
        // together under the class lock.
        synchronized (ValidationContext.class) {
            validationContextInstance = ++validationContextInstanceCounter;
        }
        StringBuilder sb = new StringBuilder("[process_model_validation");
        this.processModel = pm;
        if (pm != null) {
            try {
                Long id = pm.getId();
                if (id != null)
                    sb.append(" id=").append(id);
            } catch (Exception ex) {
                // ignore
            }
            try {
                // toEncodedString is called on the name directly, so a null name throws; that
                // exception is swallowed and the name is simply left out of the prefix.
                String name = pm.getName().toEncodedString();
                if (name != null)
                    sb.append(" name=" + name);
            } catch (Exception ex) {
                // ignore
            }
            try {
                String username = sc.getIdentity().getIdentity();
                if (username != null)
                    sb.append(" username=" + username);
            } catch (Exception ex) {
                // ignore
            }
            sb.append(" log=").append(validationContextInstance);

        }
        sb.append("] ");
        // Must be assigned before the catch below can call pm_val_amsg, since that method prefixes
        // its log line with this value.
        this.logMessage = sb.toString();
        if (LOG.isDebugEnabled()) {
            LOG.debug(logMessage + "begin");
        }

        this.processModelServer = processModelServer;
        this.sc = sc;

        this.adminSc = ServiceContextFactory.populateServiceContextI18nSettings(ServiceLocator.getAdministratorServiceContext());
        try {
            // A failed lookup does not abort construction; it records a message, which makes
            // isValid false from the start.
            this.aProcessDesignService = ServiceLocator.getProcessDesignService(adminSc);
        } catch (Exception ex1) {
            pm_val_amsg("Cannot access process design");
        }
    }

    /**
     * Records the class in a set, so a repeated call only logs again.
     */
    public void validateClass(Class c) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(logMessage + "Validating " + c.getName());
        }
        validated.add(c);
    }

    public Set<Class> getValidated() {
        return validated;
    }

    public Locale getLocale() {
        return sc.getLocale();
    }

    public ServiceContext getServiceContext() {
        return sc;
    }

    public boolean isProcessModelServer() {
        return processModelServer;
    }

    /**
     * Starts true and becomes false once any message is recorded; pm_val_rmsg clears the messages
     * but does not set this back to true.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Whether invalid subprocesses should be checked.
     */
    private boolean checkInvalidSubprocess = true;

    public boolean isCheckInvalidSubprocess() {
        return checkInvalidSubprocess;
    }

    public void setCheckInvalidSubprocess(boolean checkInvalidSubprocess) {
        this.checkInvalidSubprocess = checkInvalidSubprocess;
    }

    private Set<Long> invalidSubprocessModels = new HashSet<Long>();

    public void invalidSubprocessModel(Long pmid) {
        invalidSubprocessModels.add(pmid);
    }

    public Set<Long> getInvalidSubprocessModels() {
        return invalidSubprocessModels;
    }

    /**
     * Renders the location in the caller's locale, then records and logs it like a plain message.
     */
    public void pm_val_amsg(Location msg) {
        pm_val_amsg(msg.asMessage(getLocale()));
    }

    public void pm_val_amsg(String msg) {
        pm_val_amsg(msg, true);
    }

    /**
     * Add a message to the message list. This automatically sets valid=false.
     *
     * @param msg
     * @param log  If log is true then also log the message
     */
    private void pm_val_amsg(String msg, boolean log) {
        // Adding a message is what marks the context invalid; no other path sets valid to false.
        messages.add(msg);
        valid = false;
        // error and vexInternal pass log=false because they either log with the exception
        // themselves or do not log. Quick mode suppresses this info log entirely.
        if (log && !quickMode && LOG.isInfoEnabled()) {
            LOG.info(logMessage + msg);
        }
    }

    /**
     * Add all messages from a array of messages. This automatically sets valid=false.
     *
     * @param msgs
     */
    public void pm_val_amsg(String[] msgs) {
        // A null or empty array leaves both the messages and the validity flag unchanged; these
        // messages are never logged.
        if (msgs != null && msgs.length > 0) {
            for (String msg : msgs) {
                messages.add(msg);
            }
            valid = false;
        }
    }

    /**
     * Always records the message. In quick mode it returns normally, so the caller keeps running.
     * Otherwise it logs with the exception, marks illegal ids and throws ValidationException,
     * which ends the current validation step.
     */
    public void error(String message, Exception e) {
        pm_val_amsg(message, false);
        if (quickMode) {
            return;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info(logMessage + message, e);
        }
        setIllegalIds(true);
        throw new ValidationException(message, e);
    }

    public void error(String message) {
        error(message, null);
    }

    /**
     * removes all of the messages from the message list.
     */
    public void pm_val_rmsg() {
        messages.clear();
    }

    /**
     * Returns a new array, so changing it does not affect the recorded messages.
     */
    public String[] getMessages() {
        return messages.toArray(new String[messages.size()]);
    }

    /**
     * Linear scan that returns the first non-null parameter whose key equals name; a null array
     * gives null. name must not be null whenever the array holds a non-null element, since equals
     * is called on it.
     */
    public ActivityClassParameter getByName(ActivityClassParameter[] acps, String name) {
        if (acps == null) {
            return null;
        }
        for (ActivityClassParameter acp : acps) {
            if (acp != null && name.equals(acp.getKey())) {
                return acp;
            }
        }
        return null;
    }

    /**
     * A set of process model ids that have been attempted validation but
     * may not have been finished. This is to prevent loops of calls
     * for multiple validation requests in the subprocess.
     */
    private Set<Long> attemptToValidate = new HashSet<Long>();

    /**
     * Returns true only the first time an id is added and false if it was already attempted;
     * callers can use this to stop a subprocess that leads back to a model already in progress.
     */
    public boolean attemptToValidate(Long pmid) {
        return attemptToValidate.add(pmid);
    }

    public boolean hasAttemptedtoValidate(Long pmid) {
        return attemptToValidate.contains(pmid);
    }

    /**
     * A set of process model ids that have been validated by this request.
     */
    private Set<Long> pmIdsBeingValidated = new HashSet<Long>();

    public void validatePmId(Long pmid) {
        pmIdsBeingValidated.add(pmid);
    }

    /**
     * A set of process models that are already being validated by this request.
     *
     * @param pmid
     * @return
     */
    public boolean isValidatePmId(Long pmid) {
        return pmIdsBeingValidated.contains(pmid);
    }

    public Set<Long> getValidPmIds() {
        return pmIdsBeingValidated;
    }

    /**
     * Replaces the set with the caller's own instance rather than a copy, so later validatePmId
     * calls add to that shared set.
     */
    public void setValidPmIds(Set<Long> pmIdsBeingValidated) {
        this.pmIdsBeingValidated = pmIdsBeingValidated;
    }

    /**
     * Same first-match key lookup as the parameter overload, applied to parameter schemas.
     */
    public ActivityClassParameterSchema getByName(ActivityClassParameterSchema[] acps, String name) {
        if (acps == null) {
            return null;
        }
        for (ActivityClassParameterSchema acp : acps) {
            if (acp != null && name.equals(acp.getKey())) {
                return acp;
            }
        }
        return null;
    }

    /**
     * Adds a message and returns false if the value is null or empty.
     */
    public boolean pm_val_nn(String msg, Object val) {
        // Only an empty String equals ""; values such as " " or 0 pass this check.
        if (val == null || val.equals("")) {
            pm_val_amsg("Null not allowed: " + msg);
            return false;
        }
        return true;
    }

    /**
     * Keys for the allowed tables for table validation
     */
    public enum Table {
        AC("ac"), ACP("acp"), TYPE("type"), PROCESS_MODEL_FOLDER("fo"), PRIORITY("prrty"), PROCESS_MODEL("T"), EVENT(
            "evM"), PROCESS_MODEL_UUID("T");
        private String name;

        Table(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Add an id and table pair for later verification
     */
    public void validateId(Table table, String id) {
        // String ids go into a list separate from the numeric ids, and both maps are sent to the
        // batch check.
        tableString(table).add(id);
    }

    public void validateId(Table table, int id) {
        table(table).add(id);
    }

    /**
     * Add the array of ids and table to the validation worklist.
     */
    public void validateId(Table table, int[] ids) {
        // The array must not be null; each element is boxed into the table's list in order.
        List list = table(table);
        for (int id : ids) {
            list.add(id);
        }
    }

    public void validateId(Table table, Number id) {
        // A null id is rejected at once. intValue narrows the number, so a Double of 2.9 is queued
        // as 2.
        if (id == null)
            throw new NullPointerException();

        validateId(table, id.intValue());
    }

    public void validateId(Table table, Number[] ids) {
        // A null array is ignored, but a null element still reaches the single-id overload and
        // throws.
        if (ids == null)
            return;

        for (Number id : ids) {
            validateId(table, id);
        }
    }

    /**
     * Creates the list for a table the first time it is used, so validateId callers never see a
     * missing entry.
     */
    private List table(Table table) {
        List list = ids.get(table);
        if (list == null) {
            list = new ArrayList<Integer>();
            ids.put(table, list);
        }
        return list;
    }

    private List tableString(Table table) {
        List list = stringIds.get(table);
        if (list == null) {
            list = new ArrayList<String>();
            stringIds.put(table, list);
        }
        return list;
    }

    /**
     * Returns null if nothing was queued for the table, and also after finish has cleared the map.
     */
    public List<Integer> getIds(Table table) {
        return ids.get(table);
    }

    public void validateUsername(String username) {
        uns.add(username);
    }

    public void validateUsername(String[] usernames) {
        if (usernames != null) {
            for (String username : usernames) {
                validateUsername(username);
            }
        }
    }

    public void validateUsername(Collection<String> usernames) {
        if (usernames != null) {
            // Adds every element, including any null entry; a null collection is ignored.
            uns.addAll(usernames);
        }
    }

    /**
     * True if in the tables there are ids that do not exist.
     */
    private boolean illegalIds;

    public boolean isIllegalIds() {
        return illegalIds;
    }

    public void setIllegalIds(boolean illegalIds) {
        this.illegalIds = illegalIds;
    }

    /**
     * Validate all of the ids, the type ids and the usernames that
     * were registered here.
     *
     * @return
     * @throws InvalidProcessModelException
     * @throws com.torneno.suiteapi.common.exceptions.PrivilegeException
     *
     * @throws com.torneno.suiteapi.common.exceptions.LockException
     *
     * @throws com.torneno.suiteapi.common.exceptions.InvalidUserException
     *
     * @throws com.torneno.suiteapi.common.exceptions.InvalidUuidException
     *
     * @throws com.torneno.suiteapi.common.exceptions.InvalidFolderException
     *
     * @throws com.torneno.suiteapi.common.exceptions.InvalidPriorityException
     */
    public String[] finish() throws InvalidProcessModelException, PrivilegeException, LockException,
        InvalidStateException, InvalidUserException, InvalidUuidException, InvalidFolderException,
        InvalidPriorityException {

        // The outer finally logs "end" on every exit, including the exceptions thrown from error.
        try {
            // Runs while the TYPE ids are still queued. If it throws, the batch call and the
            // clearing in the inner finally below are skipped, so the worklists stay filled.
            validateTypes();
            String[] msgs = null;
            // Reset on each call, so getInvalidUsers reflects only the most recent finish.
            invalidUsers = null;

            try {
                // One call checks every queued table, string id and username; the TYPE list is
                // sent along with the rest.
                msgs = Services.getCoreAccessDesign(adminSc).validateProcessModelIds(ids, uns, stringIds);
            } catch (InvalidProcessModelException e) {
                // Outside quick mode error throws here; in quick mode msgs stays null and the
                // method returns null.
                error("A Process Model is referenced by ID that cannot be found");
            } catch (UndeclaredException e) {
                // Uses the wrapped cause's message when there is one, so the reported text comes
                // from the underlying failure rather than the wrapper.
                if (e.getCause() instanceof Exception) {
                    error(((Exception)e.getCause()).getMessage(), e);
                } else {
                    error(e.getMessage(), e);
                }
            } catch (Exception e) {
                msgs = new String[] { e.getMessage() };
                // Outside quick mode this call throws, so the next two lines run only in quick
                // mode, where the single failure message is returned.
                this.error(e.getMessage(), e);
                this.illegalIds = true;
                return msgs;
            } finally {
                // Clears the worklists and the schema cache whatever the batch call did, so a
                // later finish checks only ids queued after this one.
                ids.clear();
                stringIds.clear();
                uns.clear();
                this.acSchemaCache = null;
            }

            if (msgs != null && msgs.length > 0) {
                for (String msg : msgs) {
                    // The remainder is split on commas with no trimming, so "Invalid users: a, b"
                    // gives "a" and " b". If several messages carry the header, the last one wins.
                    if (msg.startsWith(INVALID_USERS_HEADER)) {
                        illegalIds = true;
                        String check = msg.substring(INVALID_USERS_HEADER.length());
                        invalidUsers = check.split(",");
                    }
                }
                // Every returned message is recorded without logging, which marks the context
                // invalid.
                pm_val_amsg(msgs);
                // Every message is recorded before the throw, and the exception carries only the
                // first message, which need not be the invalid-users one. invalidUsers is reset at
                // the start of each call, so only this call's messages trigger this.
                if (invalidUsers != null && invalidUsers.length > 0) {
                    throw new InvalidUserException(msgs[0]);
                }
            }
            // Returns null when the service returned null; an empty array records nothing.
            return msgs;
        } finally {
            if (LOG.isDebugEnabled()) {
                LOG.debug(logMessage + "end");
            }
        }
    }

    /**
     * The usernames found to be in the process model that are invalid.
     */
    private String[] invalidUsers;

    /**
     * Null unless the most recent finish found an invalid-users message.
     */
    public String[] getInvalidUsers() {
        return invalidUsers;
    }

    /**
     * When true, errors are recorded without being logged or thrown.
     */
    private boolean quickMode;
    public boolean isQuickMode() {
        return quickMode;
    }
    public void setQuickMode(boolean state) {
        quickMode = state;
    }

    /**
     * Resolves the schema id for each activity class and returns an array aligned with the input,
     * with null for null entries. Classes whose schema id is null or negative are resolved by
     * local id in one batch. For example, [A(7), B(-1,"x"), null, C(null,"y")] sends ["x","y"],
     * and B and C take results 0 and 1. A null array throws; an empty array returns at once
     * without a service call.
     */
    public Long[] pm_valacm(ActivityClass[] acs) {

        int length = acs.length;
        if (length == 0) {
            return new Long[0];
        }
        Long[] acIds = new Long[length];
        String[] acLocalIds = new String[length];
        List<String> eids = new ArrayList<String>();
        for (int i = 0; i < length; i++) {
            ActivityClass ac = acs[i];
            if (ac != null) {
                acIds[i] = ac.getAcSchemaId();
                acLocalIds[i] = ac.getLocalId();
                if (acIds[i] == null || acIds[i] < 0) {
                    eids.add(acLocalIds[i]);
                }
            }
        }

        String[] missingAcLocalIds = eids.toArray(new String[eids.size()]);

        // Called even when no class needs resolving, in which case an empty array is sent.
        ResultList resultList = aProcessDesignService.getACInstanceIdsForLocalIds(missingAcLocalIds);
        Long[] missingAcIds = (Long[])resultList.getResults();
        Integer[] resultCodes = resultList.getResultCodes();

        int counter = 0;
        // The second pass reads the same values in the same order as the first, so counter walks
        // the results in the order the local ids were queued.
        for (int i = 0; i < length; i++) {
            ActivityClass ac = acs[i];
            if (ac != null) {
                acIds[i] = ac.getAcSchemaId();
                acLocalIds[i] = ac.getLocalId();
                if (acIds[i] == null || acIds[i] < 0) {
                    // A result code other than 1 for any queued local id rejects the whole call.
                    if (resultCodes[counter] != 1) {
                        error("Invalid Activity Class Schema ID");
                        // Thrown explicitly because error returns normally in quick mode; the
                        // method therefore always aborts on an unresolved schema.
                        throw new ValidationException("Invalid Activity Class Schema ID");
                    }
                    acIds[i] = missingAcIds[counter];
                    counter++;
                }
            }
        }

        return acIds;

    }

    /**
     * Caches schemas by id until finish sets this back to null, which starts a fresh cache for the
     * next round.
     */
    private Map<Long, ActivityClassSchema> acSchemaCache = null;

    public ActivityClassSchema getActivityClassSchema(Long acId)
        throws InvalidActivityClassSchemaException {

        if (acSchemaCache == null) {
            acSchemaCache = new HashMap<Long, ActivityClassSchema>();
        }

        // A null schema returned by the service is stored, but get then returns null, so that id
        // is fetched again on every call.
        ActivityClassSchema acSchema = acSchemaCache.get(acId);
        if (acSchema != null) {
            return acSchema;
        }

        acSchema = aProcessDesignService.getActivityClassSchema(acId);
        acSchemaCache.put(acId, acSchema);

        return acSchema;
    }

    public static final int PROCESS_MODEL_VALIDITY_DOES_NOT_EXIST = 0;
    public static final int PROCESS_MODEL_VALIDITY_EXISTS_INVALID = 1;
    public static final int PROCESS_MODEL_VALIDITY_EXISTS_VALID = 2;

    /**
     * Passes the ids to the design access service under the administrator context and returns its
     * result unchanged.
     */
    public int[] getProcessModelValidity(Long[] processModelIds) {
        return Services.getCoreAccessDesign(adminSc).getProcessModelValidity(processModelIds);
    }

    public Long[] getProcessModelIdsByUuids(String[] pmUUIDs)
        throws PrivilegeException {
        return aProcessDesignService.getProcessModelIdsByUuids(pmUUIDs);
    }

    /**
     * Checks the queued TYPE ids in four stages: existence, a non-empty name within the namespace,
     * the flag tested with 16, and no bound type. Each stage reports every offender it finds, and
     * the first stage that fails ends the method. Outside quick mode error throws, so the
     * setIllegalIds and return calls after each error only take effect in quick mode.
     */
    private void validateTypes() {
        TypeService typeService = ServiceLocator.getTypeService(adminSc);

        // Without queued type ids there is nothing to check; the type service was already looked
        // up above.
        List<Integer> typeIds = ids.get(Table.TYPE);
        if (typeIds == null)
            return;
        Long[] listOfTypeIds = new Long[typeIds.size()];
        for (int i = 0; i < listOfTypeIds.length; i++) {
            // The queued ints are widened to the Long ids the type service takes.
            listOfTypeIds[i] = typeIds.get(i).longValue();
        }

        Set<Long> invalidTypeIds = new HashSet<Long>();
        Datatype[] datatypes;
        try {
            datatypes = typeService.getTypes(listOfTypeIds);
            // A null result is treated as an empty list, so the stage loops below do nothing.
            if (datatypes == null)
                datatypes = new Datatype[0]; // count as empty list for
            // mainstream computation
        } catch (InvalidTypeException e) {
            // Find out which of the ids are invalid.
            for (Long typeId : listOfTypeIds) {
                try {
                    typeService.getType(typeId);
                } catch (InvalidTypeException e1) {
                    invalidTypeIds.add(typeId);
                }
            }
            error("The following type ids referenced by the model are invalid: " + toStringTypeNames(invalidTypeIds));
            setIllegalIds(true);
            return;
        }

        invalidTypeIds.clear();
        for (Datatype datatype : datatypes) {
            String nwns = datatype.getNameWithinNamespace();
            if (nwns == null || "".equals(nwns)) {
                invalidTypeIds.add(datatype.getId());
            }
        }
        if (invalidTypeIds.size() > 0) {
            error("The following types are anonymous and cannot be referenced in a model: "
                + toStringTypeNames(invalidTypeIds));
            setIllegalIds(true);
            return;
        }

        invalidTypeIds.clear();
        for (Datatype datatype : datatypes) {
            if (datatype.hasFlag(16)) {
                invalidTypeIds.add(datatype.getId());
            }
        }
        if (invalidTypeIds.size() > 0) {
            error("The following types used in the model have not finished importing: "
                + toStringTypeNames(invalidTypeIds));
            setIllegalIds(true);
            return;
        }

        invalidTypeIds.clear();
        for (Datatype datatype : datatypes) {
            // A type with a bound type is reported with the external-types message.
            if (datatype.getBoundType() != null) {
                invalidTypeIds.add(datatype.getId());
            }
        }
        if (invalidTypeIds.size() > 0) {
            error("The following types used in the model are external and cannot be referenced in a model: "
                + toStringTypeNames(invalidTypeIds));
            setIllegalIds(true);
            return;
        }
    }

    /**
     * Lists the types by qualified name, falling back to the numeric id when a lookup fails; the
     * order follows the set's iteration order.
     */
    private final String toStringTypeNames(Set<Long> invalidTypeIds) {
        TypeService typeService = ServiceLocator.getTypeService(adminSc);
        String[] typeNames = new String[invalidTypeIds.size()];
        int counter = 0;
        for (Long invalidTypeId : invalidTypeIds) {
            try {
                Datatype datatype = typeService.getType(invalidTypeId);
                typeNames[counter] = datatype.getQualifiedName().toString();
            } catch (InvalidTypeException e) {
                typeNames[counter] = String.valueOf(invalidTypeId);
            }
            counter++;
        }
        return toString(typeNames);
    }

    /**
     * Joins the elements with ", "; for example ["a","b"] gives "a, b", an empty array gives ""
     * and a null array gives "null".
     */
    private final static String toString(Object[] list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        boolean comma = false;
        for (Object element : list) {
            if (comma) {
                sb.append(", ");
            } else {
                comma = true;
            }
            sb.append(String.valueOf(element));
        }
        return sb.toString();
    }

    /**
     * Usernames registered to be validated. These are cleared by
     * the call to finish.
     */
    public Set<String> getUsernames() {
        // Returns the live set, so it is empty after finish and reflects later registrations.
        return uns;
    }

    /**
     * Return true if name is null or zero length.
     */
    public final static boolean isBlank(String name) {
        // Whitespace is not blank here: " " returns false.
        return name == null || "".equals(name);
    }

    public final static boolean isBlank(LocaleString name) {
        // A LocaleString counts as blank only when it is null; its content is not inspected.
        return name == null;
    }

    public String vex(String expression, Location msg, Set<Domain> disallowedDomains, String disallowedDomainMsg) {
        return vex(expression, msg, disallowedDomains, disallowedDomainMsg, false);
    }

    public String vex(String expression, Location msg, Set<Domain> disallowedDomains, String disallowedDomainMsg, boolean forbidByReference) {
        // Defaults to this context's lower-cased process variable keys as the known names.
        return vex(expression, msg, disallowedDomains, disallowedDomainMsg, forbidByReference, pvs);
    }

    public String vex(String expression, Location msg, Set<Domain> disallowedDomains, String disallowedDomainMsg, boolean forbidByReference, Set<String> pvs) {
    	// In quick mode any Throwable, including the ValidationException from error, is swallowed
    	// and the input is returned untransformed.
    	if(quickMode) {
    		try {
                return vexInternal(expression, msg, disallowedDomains, disallowedDomainMsg, forbidByReference, pvs);
    		} catch (Throwable t) {
    			return expression;
    		}
    	} else {
            return vexInternal(expression, msg, disallowedDomains, disallowedDomainMsg, forbidByReference, pvs);
    	}
    }

    private String vexInternal(String expression, Location msg, Set<Domain> disallowedDomains, String disallowedDomainMsg, boolean forbidByReference, Set<String> pvs) {
        // Null or empty expressions are returned as given, without being checked or transformed.
        if (expression == null || expression.length() == 0) {
            return expression;
        }

        try {
            Expression.validateExpression(expression);
        } catch(InvalidRuleUUIDException e) {
            String emsg = vexPREFIX + msg + "@" + e.getMessage();
            pm_val_amsg(emsg, false);
            for (Transformer transformer : transformers) {
                if (transformer instanceof DependenciesTransformer) {
                    DependenciesTransformer dt = (DependenciesTransformer)transformer;
                    dt.addInvalidRuleUUID(e.getUUID());
                }
            }
            return expression;
        } catch (Exception e) {
            // Any other syntax failure is recorded with the location rendered in the caller's
            // locale, and the expression is returned untransformed.
            String emsg = vexPREFIX + msg.asMessage(getLocale()) + "@" + e.getMessage();
            pm_val_amsg(emsg, false);
            return expression;
        }
        // Fresh bindings are built for each call with the administrator context. Each known
        // variable key is bound to an unknown structure so that references to existing variables
        // resolve during discovery.
        TopLevelDiscoveryBindings bindings = Discovery.createTopLevelBindings(ServiceLocator.getAdministratorServiceContext(), Domain.PV, true, Discovery.Limit.ALL);
        bindings.loadDefaults();
        for (String name : pvs) {
            bindings.put(new Id(Domain.PV, name), Structure.unknown());
        }
        bindings.clearDefinitions();

        AppianScriptEngine appianScriptEngine = Expression.getAppianScriptEngineFactory().getScriptEngine();
        try {
            // Discovery fills the bindings' use, definition and invalid sets that the checks below
            // read.
            appianScriptEngine.discover(expression, bindings);
        } catch (Exception e) {
            String emsg = vexPREFIX + msg + "@" + e.getMessage();
            pm_val_amsg(emsg, false);
            return expression;
        }
        Set<String> invalidUUID = bindings.getInvalidUUID();
        // Every unknown UUID goes into one message, for example "Invalid Rule UUID in expression:
        // u1, u2", and each is also handed to the dependency transformers; the method then returns
        // before transforming.
        if (invalidUUID.size() > 0) {
            StringBuilder sb = new StringBuilder("Invalid Rule UUID in expression: ");
            boolean init = false;
            for (String uuid : invalidUUID) {
                if (init) {
                    sb.append(", ");
                } else {
                    init = true;
                }
                sb.append(uuid);
                for (Transformer transformer : transformers) {
                    if (transformer instanceof DependenciesTransformer) {
                        DependenciesTransformer dt = (DependenciesTransformer)transformer;
                        dt.addInvalidRuleUUID(uuid);
                    }
                }
            }
            String emsg = vexPREFIX + msg + "@" + sb;
            pm_val_amsg(emsg, false);
            return expression;
        }

        // Using byreference where it is forbidden is recorded, but checking continues.
        if (forbidByReference) {
            Map<Id, Evaluable> eval = bindings.getEvaluable();
            if (eval.containsKey(new Id("byreference"))) {
                pm_val_amsg(vexPREFIX + msg + "@" + "Invalid location for byreference function, only available in subprocess expression.");
            }
        }

        // Transformation runs before the missing-reference reports, so the returned text is
        // transformed even when messages are added below; those messages describe references found
        // in the original text.
        expression = transformExpression(expression, msg);

        StringBuilder ruleNotFound = new StringBuilder();
        StringBuilder sysruleNotFound = new StringBuilder();
        StringBuilder constantNotFound = new StringBuilder();
        StringBuilder defaultNotFound = new StringBuilder();
        StringBuilder pvNotFound = new StringBuilder();
        StringBuilder invalidOther = new StringBuilder();
        StringBuilder invalidConstant = new StringBuilder();
        Set<String> types = new HashSet<String>();

        // Maps each disallowed domain to the keys that used, defined or failed to resolve in it.
        // An id that is in several of the sets below is listed more than once.
        Map<Domain, StringBuilder> errors = new HashMap<Domain, StringBuilder>();

        if (disallowedDomains != null) {
            for (Id var : bindings.getUse()) {
                Domain dom = var.getDomain();
                if (disallowedDomains.contains(dom)) {
                    StringBuilder current = errors.get(dom);
                    // append creates the builder on first use, so a domain's list has no leading
                    // space.
                    errors.put(dom, append(current, var));
                }
            }
            for (Id var : Sets.union(bindings.getInvalid(), bindings.getInvalidEvaluable())) {
                Domain dom = var.getDomain();
                if (disallowedDomains.contains(dom)) {
                    StringBuilder current = errors.get(dom);
                    errors.put(dom, append(current, var));
                }
            }
            for (Id var : bindings.getInvalidConstant()) {
                Domain dom = var.getDomain();
                if (disallowedDomains.contains(dom)) {
                    StringBuilder current = errors.get(dom);
                    errors.put(dom, append(current, var));
                }
            }
            for (Id var : bindings.getDefine()) {
                Domain dom = var.getDomain();
                if (disallowedDomains.contains(dom)) {
                    StringBuilder current = errors.get(dom);
                    errors.put(dom, append(current, var));
                }
            }
        }

        // Sorts the unresolved references by domain. AC references are never reported, and other
        // domains are skipped here if they are disallowed, since they were already reported above.
        for (Id var : Sets.union(bindings.getInvalid(), bindings.getInvalidEvaluable())) {
            Domain dom = var.getDomain();
            if (dom == Domain.DEFAULT) {
                // These builders start empty rather than null, so append adds a leading space;
                // keys a and b give the message "@Rule(s) not found: a b".
                defaultNotFound = append(defaultNotFound, var);
            } else if (dom == Domain.RULE) {
                ruleNotFound = append(ruleNotFound, var);
            } else if (dom == Domain.SYS) {
                sysruleNotFound = append(sysruleNotFound, var);
            } else if (dom == Domain.CONS) {
                constantNotFound = append(constantNotFound, var);
            } else if (dom == Domain.TYPE) {
                // Type names are collected by their original key and checked one by one further
                // down.
                types.add(var.getOriginalKey());
            } else if (dom == Domain.PV) {
                pvNotFound = append(pvNotFound, var);
            } else if ((disallowedDomains == null || !disallowedDomains.contains(dom)) && dom != Domain.AC) {
                invalidOther = appendOther(invalidOther, var);
            }
            // else am not going to validate.
        }
        // Constants that resolved but have no value are listed by their original expression text.
        for (Id var : bindings.getInvalidConstant()) {
            invalidConstant = appendOther(invalidConstant, var);
        }
        // Report the disallowed domains first, then the missing references.

        for (Domain dom : errors.keySet()) {
            StringBuilder current = errors.get(dom);
            if (current != null) {
                // For example "Invalid expression: <loc>@<long domain name> <disallowedDomainMsg>:
                // a b"; domains are reported in HashMap order.
                pm_val_amsg(vexPREFIX + msg + "@" + dom.getLongDomainName() + " " + disallowedDomainMsg + ": " + current);
            }
        }
        if (defaultNotFound.length() > 0) {
            pm_val_amsg(vexPREFIX + msg + "@Neither variable(s) nor rule(s) found:" + defaultNotFound.toString());
        }
        if (ruleNotFound.length() > 0) {
            pm_val_amsg(vexPREFIX + msg + "@Rule(s) not found:" + ruleNotFound.toString());
        }
        if (sysruleNotFound.length() > 0) {
            pm_val_amsg(vexPREFIX + msg + "@System Rule(s) not found:" + sysruleNotFound.toString());
        }
        if (constantNotFound.length() > 0) {
            pm_val_amsg(vexPREFIX + msg + "@Constant(s) not found:" + constantNotFound.toString());
        }
        if (pvNotFound.length() > 0) {
            pm_val_amsg(vexPREFIX + msg + "@Variable(s) not found:" + pvNotFound.toString());
        }
        if (invalidOther.length() > 0) {
            pm_val_amsg(vexPREFIX + msg + "@Variable(s) not found:" + invalidOther.toString());
        }
        if (invalidConstant.length() > 0) {
            pm_val_amsg(vexPREFIX + msg + "@Constant(s) found but value not set:" + invalidConstant.toString());
        }
        if (types.size() > 0) {
            // Can only be TYPE not found
            TypeService typeService = ServiceLocator.getTypeService(adminSc);
            for (String type : types) {
                try {
                    // A type that cannot be loaded is reported with the runtime error code when
                    // one is available, otherwise with its name only.
                    Type.getType(type);
                } catch (AppianRuntimeException e) {
                    pm_val_amsg(vexPREFIX + msg + "@Variable(s) not found: type!" + type + " ("
                        + e.getErrorCode() + ")");
                } catch (Exception e) {
                    pm_val_amsg(vexPREFIX + msg + "@Variable(s) not found: type!" + type);
                }
            }
        }

        return expression;
    }

    @SuppressWarnings("boxing")
    private StringBuilder append(StringBuilder current, Id id) {
        String text = id.getKey();
        if (current == null) {
            current = new StringBuilder();
        } else {
            current.append(' ');
        }
        current.append(text);
        return current;
    }

    @SuppressWarnings("boxing")
    private StringBuilder appendOther(StringBuilder current, Id id) {
        String text = id.getOriginalExpression();
        if (current == null) {
            current = new StringBuilder();
        } else {
            current.append(' ');
        }
        current.append(text);
        return current;
    }

    /**
     * Validates the expression, adding messages for references to variables that do not exist
     * or constants that are not defined, and returns the transformed expression. ACs are
     * not reported as invalid references.
     *
     * @param expression
     * @param msg
     *            location used in the messages
     * @return
     */
    public String vex(String expression, Location msg) {
         return vex(expression, msg, null, "");
    }

    public String vex(String expression, Location msg, boolean forbidByReference) {
        return vex(expression, msg, null, "", forbidByReference);
    }

    /**
     * Without locales, the single text is checked only if it starts with "=": it is then wrapped
     * in a new LocaleString, and otherwise the same object is returned. With locales, each text is
     * handled the same way, non-expression texts are copied, and a null text becomes "".
     */
    public LocaleString vex(LocaleString expression, Location msg) {
        if (expression == null) {
            return expression;
        }

        Set<Locale> locales = expression.getLocales();

        if (locales.size() == 0) {
            /*
             * so if locales length is 0 we're going to go down one of two paths.
             * In one case the expression is an actual locale string, i.e. it doesn't
             * start with "=", in which case we will not validate it and simply return
             * the same expression back
             * In the other case it is an expression, i.e. starts with "=", and needs
             * vexing.
             */
            String text = expression.toString();

            if (text != null && text.startsWith(EXPR_PREFIX)) {
                text = vex(text, msg);
                return new LocaleString(text);
            }
            return expression;
        }

        // return LocaleStrings with the vex'd text per locale. Ignore any non-expression text.
        LocaleString result = new LocaleString();
        for (Locale locale : locales) {
            // If text as locale is not an expression, do not call vex on it.
            // Else (text as locale is an expression) call vex on it.
            String localizedText = expression.get(locale);
            if (localizedText != null && localizedText.startsWith(EXPR_PREFIX)) {
                localizedText = vex(localizedText, msg);
            }
            if (localizedText == null)
                localizedText = "";

            result.put(locale, localizedText);
        }
        return result;
    }

    /**
     * Lower-cased keys of the process variables that have been added.
     */
    private final Set<String> pvs= new HashSet<String>();
    /**
     * Stores the variables as given, while pvs keeps their lower-cased keys; a null variable or a
     * null key adds null to pvs.
     */
    private final Set<ProcessVariable> processVariables = new HashSet<ProcessVariable>();

    public void addProcessVariable(ProcessVariable processVariable) {
        processVariables.add(processVariable);
        if (processVariable != null) {
            String key = processVariable.getKey();
            if (key != null) {
                pvs.add(key.toLowerCase());
            } else {
                pvs.add(null);
            }
        } else {
            pvs.add(null);
        }
    }

    public Set<String> getProcessVariableKeys() {
        return pvs;
    }

    /**
     * Case-insensitive linear scan returning the first match; a null key matches a variable whose
     * key is null.
     */
    public ProcessVariable getProcessVariable(String key) {
        if (key != null)
            key = key.toLowerCase();
        if (processVariables != null) {
            for (ProcessVariable pv : processVariables) {
                if (pv == null) {
                    continue;
                }
                String pvKey = pv.getKey();
                if (pvKey == null) {
                    if (key == null) {
                        return pv;
                    }
                    continue;
                } else {
                    pvKey = pvKey.toLowerCase();
                }
                if (pvKey.equals(key)) {
                    return pv;
                }
            }
        }
        return null;
    }

    public Set<ProcessVariable> getProcessVariables() {
        return processVariables;
    }

    /**
     * Multiple transformers are allowed for each expression
     * @param transformer
     */
    public void addTransformer(Transformer transformer) {
        // Transformers run in the order they were added, each one receiving the previous one's
        // output.
        this.transformers.add(transformer);
    }

    /**
     * There may be multiple transformers registered at any given time. Transform the value
     * with all transformation objects that have been registered.  Exceptions thrown from the
     * transformers are just ignored.
     */
    @SuppressWarnings("boxing")
    private Object transform(Transformer.Type type, Object o, Location location) {
        // A transformer that throws leaves the value as it was before that transformer, and the
        // remaining transformers still run.
        for (Transformer transformer : transformers) {
            try {
                o = transformer.transform(o, type, getProcessVariables(), location);
            } catch (Exception e) {
                // noop
            }
        }
        return o;
    }

    @SuppressWarnings("boxing")
    private String transformExpression(String expression, Location msg) {
        // The result of the transformer chain is cast back to String.
        return (String)transform(Transformer.Type.EXPR, expression, msg);
    }

    /**
     * Log prefix built in the constructor, holding the model id, name, username and instance
     * number.
     */
    private String logMessage;
}
