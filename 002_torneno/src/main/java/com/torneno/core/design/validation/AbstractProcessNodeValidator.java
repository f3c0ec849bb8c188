/*
 * Validates one process node in the context of its whole model. It covers, in order, notes,
 * security, attachments, connections, display, the activity class with its form config and
 * outgoing-flow count, assignment, deadline, multiple instance, exception flow, pre-triggers,
 * unattended flags, logic-node rules, priority and event producers. The parent passes
 * ValidationParams holding the node's unattended code and every node of the model; that node list
 * is how connection and exception-flow targets are checked to exist. Most problems go to
 * vc.pm_val_amsg and checking continues. A null attachment, a null ACP schema id on an unattended
 * node, or failed logic rules return early and skip every later check.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.process.AbstractProcessNode;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.Attachment;
import com.torneno.suiteapi.process.Connection;
import com.torneno.suiteapi.process.MultipleInstance;
import com.torneno.suiteapi.process.Note;
import com.torneno.suiteapi.process.Priority;
import com.torneno.suiteapi.process.events.Event;
import com.torneno.suiteapi.process.events.EventProducer;
import com.torneno.suiteapi.process.events.EventTrigger;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;
import com.torneno.suiteapi.process.forms.FormConfigMap;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutableTriple;

public class AbstractProcessNodeValidator extends Validator<AbstractProcessNode> {

  /**
   * Activity-class schema ids for node kinds, compared against ac.getAcSchemaId().
   */
  static final int AC_START = 1;
  static final int AC_END = 2;
  static final int AC_AND = 3;
  static final int AC_OR = 4;
  static final int AC_XOR = 5;
  static final int AC_COMPLEX = 6;
  /**
   * An outType value meaning every outgoing flow is taken; such logic nodes need no rules.
   */
  private static final int LOGIC_OUTTYPE_ALL = 0;
  /**
   * Default-node value meaning no default node; pm_vlnacp accepts it as a valid target.
   */
  private static final Long LOGIC_DEFAULTNODE_NONODE = new Long(-1);
  /**
   * Local id of a consuming intermediate event, which is flagged when it has no outgoing flow.
   */
  private static final String AC_INTERMEDIATE_CONSUMING_EVENT_EID = "core.7";

  /**
   * unattended is 0 for attended, 1 for unattended and 2 for undefined, as the checks further down
   * read it. processNodes is every node of the model, used to resolve target GUI ids.
   */
  public static class ValidationParams {
    private Long unattended;
    private AbstractProcessNode[] processNodes;

    public ValidationParams(Long unattended, AbstractProcessNode[] processNodes) {
      this.unattended = unattended;
      this.processNodes = processNodes;
    }

    public Long getUnattended() {
      return unattended;
    }

    public AbstractProcessNode[] getProcessNodes() {
      return processNodes;
    }
  }

  public AbstractProcessNodeValidator() {
    super(Validate.class, AbstractProcessNode.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
      AbstractProcessNode objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }

    // Both fields are dereferenced later without null checks: unattended.intValue() and
    // getProcessNodes().
    ValidationParams validationParams = (ValidationParams) contextFromParent;

    // Validate node notes
    Note[] notes = objectToValidate.getNotes();
    if (notes != null) {
      for (Note note : notes) {
        ValidateProcessModel.validateInContext(vc, msg, note, null);
      }
    }

    // Validate node security
    Security defaultNodeInstanceSecurity = objectToValidate.getDefaultNodeInstanceSecurity();
    if (defaultNodeInstanceSecurity != null) {
      ValidateProcessModel.validateInContext(vc, msg, defaultNodeInstanceSecurity, null);
    }

    // Validate node attachments
    Attachment[] processNodeAttachments = objectToValidate.getAttachments();
    if (processNodeAttachments != null) {
      for (Attachment attachment : processNodeAttachments) {
        // A null attachment records a message and an error, then stops all further checks for this
        // node.
        if (attachment == null) {
          vc.pm_val_amsg("At least one attachment bean is invalid.");
          vc.error("Attachment is null");
          return null;
        }
        ValidateProcessModel.validateInContext(vc, msg, attachment, null);
      }
    }

    // Validate connections
    Long guiId = objectToValidate.getGuiId();
    // Connections are also used without checks in the outgoing-flow and logic-node steps, so null
    // is rejected here.
    if (objectToValidate.getConnections() == null) {
      throw new NullPointerException("null connections");
    }
    for (Connection connection : objectToValidate.getConnections()) {
      ValidateProcessModel.validateInContext(vc, msg, connection, new ConnectionValidator.ValidationParams(guiId, validationParams.getProcessNodes()));
    }

    LocaleString friendlyName = objectToValidate.getFriendlyName();
    // From here on the location carries the triple (GUI id, friendly name, schema id or null), so
    // later messages identify the node; the checks above use the parent location.
    msg = msg.copyWith("processNodes", new ImmutableTriple(guiId, friendlyName,
        objectToValidate.getActivityClass() == null ? null : objectToValidate.getActivityClass().getAcSchemaId()));

    // vex validates the display expression, and its result replaces the stored display.
    objectToValidate.setDisplay(vc.vex(objectToValidate.getDisplay(), msg.copyWith("display")));

    // Validate ActivityClass
    ActivityClass ac = objectToValidate.getActivityClass();

    // A new set is used, so adding ACP keys leaves the context's own variable keys untouched; the
    // form config may then reference process variables plus this node's parameter keys.
    Set<String> localPvs = new HashSet<String>();
    localPvs.addAll(vc.getProcessVariableKeys());

    Long unattended = validationParams.getUnattended();

    if (ac != null) {
      // Allow keys of ACPs as variables that can be referenced from the form
      ActivityClassParameter[] acps = ac.getParameters();
      if (acps != null) {
        for (ActivityClassParameter acp : acps) {
          String key = acp.getKey();
          localPvs.add(key);
        }
      }
      acps = ac.getCustomParameters();
      if (acps != null) {
        for (ActivityClassParameter acp : acps) {
          String key = acp.getKey();
          localPvs.add(key);
        }
      }

      // Attended nodes get their form config validated against the local keys. Unattended nodes
      // outside the process model server have the form config removed, which changes the node
      // itself.
      if (0 == unattended.intValue()) {
        // Allow local pv keys to be used.
        FormConfigMap formConfigMap = ac.getFormConfigMap();
        ValidateProcessModel.validateInContext(vc, msg, formConfigMap, new FormConfigMapValidator.ValidationParams(
            false, localPvs));
      } else if (!vc.isProcessModelServer()) {
        // Strip FormConfigMap from unattended node activity classes
        ac.setFormConfigMap(null);
      }

      // Check the outgoing flows against the node type
      String acEid = ac.getLocalId();
      Long acSchemaId = ac.getAcSchemaId();
      Connection[] connections = objectToValidate.getConnections();
      // With no outgoing flow, logic nodes are flagged. Other nodes, outside quick mode, are
      // checked for being a consuming intermediate event, resolving an empty local id from the
      // schema. If that lookup fails, acEid stays empty and no message is given.
      if (connections.length == 0) {
        switch (acSchemaId.intValue()) {
        case AC_AND:
        case AC_OR:
        case AC_XOR:
        case AC_COMPLEX:
          vc.pm_val_amsg("Logic Nodes must have at least one outgoing flow.");
          break;

        default:
          if (!vc.isQuickMode()) {
            if (acEid == null || acEid.length() == 0) {
              try {
                ActivityClassSchema acSchema = vc.getActivityClassSchema(acSchemaId);
                acEid = acSchema.getLocalId();
              } catch (InvalidActivityClassSchemaException e) {
                // Schema lookup failure is ignored here
              }
            }

            if (AC_INTERMEDIATE_CONSUMING_EVENT_EID.equals(acEid)) {
              vc.pm_val_amsg("Consuming Intermediate Events must have at least one outgoing flow.");
            }
          }
          break;
        }
      } else if (acSchemaId.intValue() == AC_END) {
        // End events must not have any outgoing flows.
        vc.pm_val_amsg("End events must not have any outgoing flows.");
      }

      // Validate ActivityClass
      ValidateProcessModel.validateInContext(vc, msg, ac, new ActivityClassValidator.ValidationParams(true, unattended, true));
    }

    // Assignments only matter for attended nodes
    if (0 == unattended.intValue() && objectToValidate.getAssign() != null) {
      ValidateProcessModel.validateInContext(vc, msg.copyWith("assign"), objectToValidate.getAssign(), null);
    }

    // Validate deadline
    ValidateProcessModel.validateInContext(vc, msg.copyWith("deadline"), objectToValidate.getDeadline(), null);

    // Validate MNI
    MultipleInstance mni = objectToValidate.getMultipleInstance();
    // The multiple-instance validator receives the same params this node received.
    if (mni != null) {
      ValidateProcessModel.validateInContext(vc, msg, mni, validationParams);
    }

    // Validate event triggers
    EventValidator.ValidationParams eventValidationParams = new EventValidator.ValidationParams(objectToValidate.getGuiId());
    Connection exceptionFlow = objectToValidate.getExceptionFlow();
    EventTrigger[] exceptionFlowTriggers = objectToValidate.getExceptionFlowTriggers();
    // Exception triggers and an exception flow must both be present or both absent. Trigger
    // locations are numbered from 1 here, whereas pre-triggers below are numbered from 0.
    if (exceptionFlowTriggers != null && exceptionFlowTriggers.length > 0) {
      if (exceptionFlow == null) {
        vc.pm_val_amsg("All nodes with exception events require an exception flow.");
      }

      // Validate the exception flow triggers
      for (int i = 0; i < exceptionFlowTriggers.length; i++) {
        ValidateProcessModel.validateInContext(vc, msg.copyWith("exceptionFlowTriggers", i + 1),
            exceptionFlowTriggers[i], eventValidationParams);
      }
    } else {
      if (exceptionFlow != null) {
        vc.pm_val_amsg("Can't define ExceptionFlow for node that does not have ExceptionFlowTriggers.");
      }
    }

    // The flow must start at this node and end at some node of the model. Example: on node 7, a
    // flow 7 to 12 passes when 12 is in processNodes; a null end gets the same message as an
    // unknown end.
    if (exceptionFlow != null) {
      Long exceptionFlowGuiId = exceptionFlow.getStartNodeGuiId();
      Long exceptionFlowEndGuiId = exceptionFlow.getEndNodeGuiId();

      if (exceptionFlowGuiId == null || !exceptionFlowGuiId.equals(objectToValidate.getGuiId())) {
        vc.pm_val_amsg("Exception Flow Connection startNodeGuiId must match guiid of node.");
      } else if (exceptionFlowEndGuiId != null) {
        boolean foundEnd = false;
        for (AbstractProcessNode processNode : validationParams.getProcessNodes()) {
          if (exceptionFlowEndGuiId.equals(processNode.getGuiId())) {
            foundEnd = true;
            break;
          }
        }
        if (!foundEnd) {
          vc.pm_val_amsg("Exception Flow Connection endNodeGuiId must match guiid of a node in this process model.");
        }
      } else {
        vc.pm_val_amsg("Exception Flow Connection endNodeGuiId must match guiid of a node in this process model.");
      }
    }

    // Validate event trigger
    EventTrigger[] pt = objectToValidate.getPreTriggers();
    if (pt != null) {
      // prevent event rule in Start Node
      for (int i = 0; i < pt.length; i++) {
        EventTrigger pretrigger = pt[i];
        // Schema id 1 marks a start node, and each rule-type pre-trigger on it is flagged
        // separately; the activity class is read here without a null check.
        boolean startNode = 1 == objectToValidate.getActivityClass().getAcSchemaId().intValue();
        if (startNode && Event.RULE_EVENT_TRIGGER.equals(pretrigger.getType())) {
          vc.pm_val_amsg("A Start Node must not contain an event rule.");
        }
        ValidateProcessModel.validateInContext(vc, msg.copyWith("preTriggers", i),
            pretrigger, eventValidationParams);
      }
    }

    // allows back cannot do discard form data.
    boolean allowsBack = objectToValidate.isAllowsBack();
    boolean onCompleteKeepFormData = objectToValidate.isOnCompleteKeepFormData();
    // Applies only to attended nodes; the message names the node by its display in the context
    // locale.
    if (allowsBack && !onCompleteKeepFormData && unattended.longValue() == 0l) {
      vc.pm_val_amsg("Cannot discard form data and allow back button ("
          + objectToValidate.getDisplay().get(vc.getLocale()) + ")");
    }

    if (unattended.longValue() != 0 && objectToValidate.isLingering()) {
      vc.pm_val_amsg("Lingering nodes must be attended.");
    }

    // Code 2 means the node's unattendedness was never set.
    if (unattended.longValue() == 2l) {
      vc.pm_val_amsg("Unattendedness of all nodes must be defined.");
    }

    // The schema ID for an ACP defined for an unattended node must not be null
    if (unattended.longValue() == 1l) {
      ActivityClassParameter[] acps = objectToValidate.getActivityClass().getParameters();
      if (acps != null) {
        // The first null ACP schema id returns at once, skipping the logic, priority and producer
        // checks.
        for (ActivityClassParameter acp : acps) {
          Long acpSchemaId = acp.getAcpSchemaId();
          if (acpSchemaId == null) {
            vc.pm_val_amsg("ACP schema id must not be null.");
            return null;
          }
        }
      }
    }

    if (ac != null) {
      int acNode = ac.getAcSchemaId().intValue();
      // Only OR, XOR and COMPLEX nodes with at least one flow get rule checks. A failure returns
      // early, so priority and event producers go unchecked.
      switch (acNode) {
      case AC_OR:
      case AC_XOR:
      case AC_COMPLEX:
        Connection[] connections = objectToValidate.getConnections();
        if (connections != null && connections.length > 0) {
          if (!pm_vlnacp(vc, ac.getParameters(), connections)) {
            return null;
          }
        }
        break;

      default: // nothing
      }
    }

    // Validate priority
    Priority priority = objectToValidate.getPriority();
    if (priority != null) {
      ValidateProcessModel.validateInContext(vc, msg, priority, null);
    }

    // Validate event producers
    if (objectToValidate.getEventProducers() != null) {
      for (EventProducer eventProducer : objectToValidate.getEventProducers()) {
        ValidateProcessModel.validateInContext(vc, msg.copyWith("eventProducers"), eventProducer, new EventValidator.ValidationParams(
            objectToValidate.getGuiId()));
      }
    }

    return null;
  }

  /**
   * Checks a logic node's outType, rules and defaultNode parameters against its flows. It returns
   * true only when defaultNode exists and its value is null, -1 or an end node of some connection,
   * and the first rule's node, if given, is also one of these. Example: flows to 5 and 8, outType
   * not ALL, defaultNode -1 and rule node 8 give true; rule node 9 gives a message and false.
   */
  private boolean pm_vlnacp(ValidationContext vc, ActivityClassParameter[] acps, Connection[] connections) {
    ActivityClassParameter outType = vc.getByName(acps, "outType");
    ActivityClassParameter rules = vc.getByName(acps, "rules");

    boolean outTypeAll = false;
    if (outType != null) {
      // The cast throws ClassCastException if outType holds a non-Number value.
      Number outTypeNumber = (Number) outType.getValue();
      if ((outTypeNumber != null) && (outTypeNumber.intValue() == LOGIC_OUTTYPE_ALL)) {
        outTypeAll = true;
      }
    }

    boolean rulesExist = false;
    ActivityClassParameter[] rulesValue = null;
    if (rules != null) {
      rulesValue = (ActivityClassParameter[]) rules.getValue();
      if (rulesValue != null) {
        rulesExist = 0 < rulesValue.length;
        if (rulesExist) {
          // Only the first element of rules is inspected, and its value becomes the array searched
          // for "node". A null first element counts as no rules.
          ActivityClassParameter dig = rulesValue[0];
          if (dig != null) {
            rulesValue = (ActivityClassParameter[]) dig.getValue();
          } else {
            rulesExist = false;
          }
        }
      }
    }

    // Rules are required when an OR/XOR/COMPLEX node has more than one outgoing flow
    // and is not of OutputType ALL.
    if (!outTypeAll && 1 != connections.length && !rulesExist) {
      vc.pm_val_amsg("Logic node rules must exist for OR/XOR/COMPLEX node with more than one outgoing flow.");
      return false;
    }

    Set<Long> validConnections = new HashSet<Long>();
    // Admitting null and -1 lets an unset default node, or the no-node value, pass.
    validConnections.add(null);
    validConnections.add(LOGIC_DEFAULTNODE_NONODE); // Default nodeid can be -1

    for (Connection connection : connections) {
      Long endNodeGuiId = connection.getEndNodeGuiId();
      validConnections.add(endNodeGuiId);
    }

    ActivityClassParameter defaultNode = vc.getByName(acps, "defaultNode");

    // contains relies on Long.equals, so a defaultNode value of another numeric type, such as
    // Integer 5, does not match Long 5.
    if ((defaultNode != null) && validConnections.contains(defaultNode.getValue())) {
      if (rulesExist) {
        ActivityClassParameter node = vc.getByName(rulesValue, "node");
        if (node != null && !validConnections.contains(node.getValue())) {
          vc.pm_val_amsg("Logic node rules specify output nodes that do not exist.");
          return false;
        }
      }
      return true;
    }

    // Reached when the defaultNode parameter is missing or points to no connected node.
    vc.pm_val_amsg("Logic node rules specify output nodes that do not exist.");
    return false;
  }
}
