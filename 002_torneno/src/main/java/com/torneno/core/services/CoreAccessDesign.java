/*
 * Contract for the design-side core service: rule lookups by name, uuid or id, working-calendar
 * lookups, process model validation, and the steps that prepare, publish, create, update and
 * version process models. It extends CoreAccess for getData reads and ContextSensitiveService, so
 * when Locator builds an implementation it must hand over a ServiceContext or the lookup fails. A
 * boolean $UPDATES constant precedes each method except the ProcessDiagram overload of
 * versionValidatedProcessModel and getProcessModelNodeByUuidNoValidation. It is true only for the
 * five methods that take a ProcessModel to prepare, publish, create, update or version.
 */
package com.torneno.core.services;

import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleProperties;
import com.torneno.kougar.mapper.parameters.UuidParameterConverter;
import com.torneno.kougar.mapper.parameters.annotations.ConvertWith;
import com.torneno.core.design.validation.ValidationContext;
import com.torneno.services.ContextSensitiveService;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidNodeException;
import com.torneno.suiteapi.common.exceptions.InvalidPriorityException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidUuidException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.LockException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDiagram;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelWithErrors;
import com.torneno.suiteapi.process.TaskDesignProperties;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassParameterException;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CoreAccessDesign extends ContextSensitiveService, CoreAccess {
  /**
   * Three int codes, 0 for not existing, 1 for invalid and 2 for valid, matching the int[] that
   * getProcessModelValidity returns for an array of model ids.
   */
  public static final int PROCESS_MODEL_VALIDITY_NOT_EXIST = 0;
  public static final int PROCESS_MODEL_VALIDITY_INVALID = 1;
  public static final int PROCESS_MODEL_VALIDITY_VALID = 2;

  static final boolean getRuleByName$UPDATES = false;
  /**
   * checkAttachments is a second switch on the name lookup; the uuid lookups below take no such
   * flag.
   */
  Rule getRuleByName(String ruleName, boolean checkAttachments);

  static final boolean getRuleByUuid$UPDATES = false;
  Rule getRuleByUuid(@ConvertWith(UuidParameterConverter.class) final String uuid);

  static final boolean getRulePropertiesByUuid$UPDATES = false;
  RuleProperties getRulePropertiesByUuid(@ConvertWith(UuidParameterConverter.class) final String uuid);

  static final boolean getDependentRules$UPDATES = false;
  /**
   * Dependent and impacted rule lookups both take a single Long id and return an array of Rule.
   */
  Rule[] getDependentRules(Long id);

  static final boolean getImpactedRules$UPDATES = false;
  Rule[] getImpactedRules(Long id);

  static final boolean getMissingDependentRules$UPDATES = false;
  /**
   * ids and verIds are passed as two separate Long arrays together with an int flags value.
   */
  Rule[] getMissingDependentRules(Long[] ids, Long[] verIds, int flags);

  static final boolean getCalendarByName$UPDATES = false;
  WorkingCalendar getCalendarByName(String name);

  static final boolean getDefaultCalendarName$UPDATES = false;
  String getDefaultCalendarName();

  static final boolean validateProcessModelIds$UPDATES = false;
  /**
   * Audit ids and process model uuids arrive as lists grouped under ValidationContext.Table keys,
   * plus a flat set of uuids; the result is a String array.
   */
  String[] validateProcessModelIds(Map<ValidationContext.Table, List<Integer>> tableAuditIds,
                                  Set<String> processModelUuids, Map<ValidationContext.Table, List<String>> tableProcessModelUuids)
      throws InvalidProcessModelException, InvalidPriorityException,
      InvalidActivityClassSchemaException, InvalidActivityClassParameterException, InvalidTypeException;

  static final boolean getProcessModelValidity$UPDATES = false;
  int[] getProcessModelValidity(Long[] pmIds);

  static final boolean validateProcessModelVersion$UPDATES = false;
  ProcessModel validateProcessModelVersion(Long searchId, String searchVersionUuid)
      throws InvalidProcessModelException,
        InvalidVersionException, PrivilegeException;

  static final boolean getPublishableChildren$UPDATES = false;
  /**
   * PublishableChildren holds the publishable ids as a Long[] and the others as a ResultList, and
   * defines RLIST_* codes ranging from -3 to 1.
   */
  PublishableChildren getPublishableChildren(Long pmVersionId, Long[] newPmUuids);

  static final boolean prepareProcessModel$UPDATES = true;
  /**
   * Takes a uuid to link to, a switch for keeping wait-for values, and int flags; it returns a
   * ProcessModel.
   */
  ProcessModel prepareProcessModel(ProcessModel pm, String uuidForLink, boolean preserveWaitForWfcsVals, int flags)
      throws InvalidProcessModelException, PrivilegeException, LockException, InvalidStateException,
      InvalidUserException, InvalidUuidException, InvalidFolderException, InvalidPriorityException;

  static final boolean publishValidatedProcessModel$UPDATES = true;
  /**
   * Unlike the create, update and version methods, this returns ProcessModelWithErrors and takes
   * the ids to publish plus a force switch.
   */
  ProcessModelWithErrors publishValidatedProcessModel(ProcessModel pm, Long[] publishPmIds,
                         boolean force)      
      throws InvalidProcessModelException, PrivilegeException, LockException, InvalidStateException,
      InvalidUserException, InvalidUuidException, InvalidFolderException, InvalidPriorityException;

  static final boolean createValidatedProcessModel$UPDATES = true;
  /**
   * Create, update and both version overloads each take an acpCheckOnly switch next to the model.
   */
  public ProcessModel createValidatedProcessModel(ProcessModel pm, boolean acpCheckOnly)
      throws PrivilegeException, InvalidFolderException, InvalidPriorityException,
          InvalidUserException, DuplicateUuidException;

  static final boolean updateValidatedProcessModel$UPDATES = true;
  public ProcessModel updateValidatedProcessModel(ProcessModel pm, boolean acpCheckOnly)
      throws InvalidUuidException, InvalidProcessModelException, InvalidPriorityException,
          PrivilegeException, LockException, InvalidUserException;

  static final boolean versionValidatedProcessModel$UPDATES = true;
  ProcessModel versionValidatedProcessModel(ProcessModel childPm, boolean acpCheckOnly)
      throws InvalidProcessModelException, PrivilegeException, LockException, InvalidUserException;

  /**
   * ProcessDiagram overload of the method above, declaring the same exceptions but with no
   * $UPDATES constant of its own.
   */
  ProcessModel versionValidatedProcessModel(ProcessDiagram pd, boolean acpCheckOnly)
      throws InvalidProcessModelException, PrivilegeException, LockException, InvalidUserException;

  TaskDesignProperties getProcessModelNodeByUuidNoValidation(@ConvertWith(UuidParameterConverter.class) final String uuid) throws
      InvalidNodeException;
}
