package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.common.ServiceLocator;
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
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.Assignment;
import com.torneno.suiteapi.process.Connection;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;
import com.torneno.suiteapi.process.forms.FormConfigMap;
import com.torneno.suiteapi.process.gui.Lane;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates a process model. It checks variable name uniqueness, node and lane assignment, form
 * config, gui ID and connection integrity, start and end counts, complex nodes, subprocess
 * references, and whether every node can be reached from a start node. Results go into the
 * ValidationContext; validate always returns null.
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class ProcessModelValidator extends Validator<ProcessModel> {

   private static final int AC_START = 1;
   private static final int AC_END = 2;
   private static final int AC_SUBPROCESS = 9;
   private static final int AC_OR = 4;
   private static final int AC_XOR = 5;
   private static final int AC_COMPLEX = 6;

   private static final Long LOGIC_INTYPE_ID = new Long(1);

   public ProcessModelValidator() {
      super(Validate.class, ProcessModel.class);
   }

   @SuppressWarnings("boxing")
   @Override
   public Object validate(final ValidationContext vc, final Annotation annotation, final Location msg, final Object containingObject,
         final ProcessModel objectToValidate, final Object contextFromParent) {

      // If objectToValidate is null, then don't attempt to validate it.
      if (objectToValidate == null)
         return null;

      // A null array is reported and stops validation, because variableUniqueness iterates it
      // without a null check.
      ProcessVariable[] variables = objectToValidate.getVariables();
      if (null == variables) {
         vc.error("variables field must be of type ProcessVariable[]");
         return null;
      }

      /*
       * Make sure that keys of variables are case insensitive.
       */
      variableUniqueness(objectToValidate, vc);

      ProcessNode[] processNodes = objectToValidate.getProcessNodes();
      // If this check fails, the model is treated as having no nodes: an error is reported, the
      // illegal-ID flag is set, and nothing else runs.
      if (!vc.pm_val_nn("processNodes", processNodes)) {
         vc.error("There are no process nodes.");
         vc.setIllegalIds(true);
         return null;
      }

      if (variables != null)
         for (ProcessVariable variable : variables)
            if (variable != null)
               ValidateProcessModel.<ProcessVariable> validateInContext(vc, msg.copyAppendingToLast("variables"), variable,
                     null);

      /*
       * unattendedness of each nodes are requires rules for IsLaneAssignment etc
       */
      if (processNodes == null || processNodes.length == 0)
         vc.pm_val_amsg("There must be some nodes.");
      else {
         // useLanes is index-parallel to processNodes. Passing true as the last argument validates
         // each node, and the lane of each lane-assigned node, in context.
         boolean[] useLanes = pm_nodesUseLanes(objectToValidate, vc);
         pm_nodesUnattended(objectToValidate, vc, useLanes, /*
                                                             * isVex
                                                             */true);

         // validate formConfig
         FormConfigMap formConfigMap = objectToValidate.getFormConfigMap();

         // The form config is validated as published, against the context's process variable keys.
         FormConfigMapValidator.ValidationParams formConfigMapValidationParams = new FormConfigMapValidator.ValidationParams(
               /* isPublished= */true, vc.getProcessVariableKeys());

         if (formConfigMap != null) {
            ValidateProcessModel.validateInContext(vc, Location.empty(), formConfigMap,
                  formConfigMapValidationParams);
         }

         // Basic integrity
         try {
            // Reports the first duplicate gui ID or bad connection endpoint and stops. Any
            // exception it throws is dropped, so the checks after it still run.
            vpmn(objectToValidate, vc);
         } catch (Exception ex) {
         }

         pm_valasmt(objectToValidate, vc);
         /* Basic integrity */
         validateStartEnd(objectToValidate, vc);

         // Every node must have an activity class. The first node without one ends the whole
         // validation, before the complex-node, subprocess and flow checks.
         for (ProcessNode processNode : processNodes) {
            ActivityClass ac = processNode.getActivityClass();

            // If processNode does not get passed in from the UI, the ac variable gets a null value here, which
            // NullpointerException further down the code
            if (ac == null) {
               vc.error("Invalid ActivityClass");
               return null;
            }

            if (ac != null) {
               int acNode = ac.getAcSchemaId().intValue();
               // A complex node that fails its required-path check also ends the whole validation.
               if (acNode == AC_COMPLEX && !pm_valComplexNodes(vc, processNode, processNodes))
                  return null;
            }
         }

         // Subprocess checks run only if nothing so far made the context invalid.
         pm_transform(objectToValidate, vc);

         Set<Long> startingNodes = new HashSet<Long>(); /*
                                                         * Need to find all start nodes - the ones with no incoming connections
                                                         */
         Set<Long> remainingNodes = new HashSet<Long>(); /*
                                                          * Need to find all loops - any nodes not found by tracing from start nodes
                                                          */
         Map<Long, ProcessNode> guiIdToProcessNode = new HashMap<Long, ProcessNode>();
         /*
          * Populate the above 3 sets
          */
         for (ProcessNode processNode : processNodes) {
            // If two nodes share a gui ID, both sets hold it once and the map keeps the later
            // node.
            Long guiId = processNode.getGuiId();

            startingNodes.add(guiId);
            remainingNodes.add(guiId);
            guiIdToProcessNode.put(guiId, processNode);
         }

         for (ProcessNode processNode : processNodes) {
            Connection[] connections = processNode.getConnections();

            if (connections != null)
               for (Connection connection : connections) {
                  Long endNodeGuiId = connection.getEndNodeGuiId();

                  startingNodes.remove(endNodeGuiId);
               }

            Connection exceptionFlow = processNode.getExceptionFlow();
            if (exceptionFlow != null)
               startingNodes.remove(exceptionFlow.getEndNodeGuiId());
         }

         for (Long startNodeGuiId : startingNodes)
            traceFromNode(startNodeGuiId, remainingNodes, guiIdToProcessNode);

         String vflPREFIX = "Flow error: ";

         if (remainingNodes.size() > 0)
            vc.pm_val_amsg(vflPREFIX + "Two or more nodes are in a loop and will not be started.");

         // Check that each end point has an incoming flow
         for (ProcessNode processNode : processNodes) {
            ActivityClass ac = processNode.getActivityClass();

            if (ac != null) {
               Long acSchemaId = ac.getAcSchemaId();

               if (AC_END == acSchemaId.intValue()) {
                  boolean foundEndNodeIncomingFlow = false;
                  Long guiId = processNode.getGuiId();

                  search: for (ProcessNode examine : processNodes) {
                     Connection[] connections = examine.getConnections();

                     if (connections != null)
                        for (Connection connection : connections)
                           if (guiId.equals(connection.getEndNodeGuiId())) {
                              foundEndNodeIncomingFlow = true;
                              // The labelled break leaves the scan over all nodes at the first
                              // match.
                              break search;
                           }

                     Connection exceptionFlow = examine.getExceptionFlow();
                     if (exceptionFlow != null && guiId.equals(exceptionFlow.getEndNodeGuiId())) {
                        foundEndNodeIncomingFlow = true;
                        // This break is outside the connection loop, so it also ends the scan over
                        // all nodes.
                        break;
                     }
                  }
                  if (!foundEndNodeIncomingFlow) {
                     vc.pm_val_amsg("End events must have at least one incoming flow.");
                  }
               }

               if (AC_START == acSchemaId.intValue()) {
                  boolean foundStartNodeIncomingFlow = false;
                  Long guiId = processNode.getGuiId();

                  search: for (ProcessNode examine : processNodes) {
                     Connection[] connections = examine.getConnections();

                     if (connections != null)
                        for (Connection connection : connections)
                           if (guiId.equals(connection.getEndNodeGuiId())) {
                              foundStartNodeIncomingFlow = true;
                              break search;
                           }

                     Connection exceptionFlow = examine.getExceptionFlow();
                     if (exceptionFlow != null && guiId.equals(exceptionFlow.getEndNodeGuiId())) {
                        foundStartNodeIncomingFlow = true;
                        break;
                     }
                  }
                  if (foundStartNodeIncomingFlow) {
                     vc.pm_val_amsg("Start events must not have any incoming flows.");
                  }
               }
            }
         }
      }

      return null;
   }

   // Depth-first walk over connections and exception flows. Each reached ID is removed from
   // remainingNodes. IDs that are null or not in the map end that branch. Recursion depth grows
   // with the longest path.
   private void traceFromNode(Long startNodeGuiId, Set<Long> remainingNodes, Map<Long, ProcessNode> guiIdToProcessNode) {
      ProcessNode processNode = guiIdToProcessNode.get(startNodeGuiId);

      if (processNode == null)
         return;

      // Removal doubles as the visited mark, so cycles end here instead of recursing forever.
      if (!remainingNodes.remove(startNodeGuiId))
         return; // node already extracted

      Connection[] connections = processNode.getConnections();

      if (connections != null)
         for (Connection connection : connections)
            traceFromNode(connection.getEndNodeGuiId(), remainingNodes, guiIdToProcessNode);

      Connection exceptionFlow = processNode.getExceptionFlow();
      if (exceptionFlow != null)
         traceFromNode(exceptionFlow.getEndNodeGuiId(), remainingNodes, guiIdToProcessNode);
   }

   /**
    * Make sure that keys of variables are case insensitive.
    * 
    * @param objectToValidate
    * @param vc
    */
   private void variableUniqueness(final ProcessModel objectToValidate, final ValidationContext vc) {
      ProcessVariable[] variables = objectToValidate.getVariables();

      Set<String> processVariableKeys = new HashSet<String>();
      Set<String> duplicateVariableKeys = new HashSet<String>();

      for (ProcessVariable variable : variables) {
         if (variable == null)
            continue;
         String key = variable.getName();
         // null keys are allowed:
         if (key != null) {
            // convert to lowercase for case-insensitive comparison
            key = key.toLowerCase();
         }
         if (!processVariableKeys.add(key)) {
            // we should run through the whole loop even if
            // we have found a duplicate
            duplicateVariableKeys.add(variable.getName());
         }
      }
      if (!duplicateVariableKeys.isEmpty()) {
         // Some variable keys occurred more than once in a case-insensitive way.
         StringBuilder sb = new StringBuilder(
               "Process variable names are not case-sensitive and must be unique. Duplicate process variable names found: ");
         // Joins the names with ", " and ends with a period. Example: "a, b."
         boolean comma = false;
         for (String key : duplicateVariableKeys) {
            if (comma) {
               sb.append(", ");
            }
            sb.append(key);
            comma = true;
         }
         sb.append(".");
         vc.pm_val_amsg(sb.toString());
      }
   }

   /**
    * Checks that nodes are only in existing lanes, that attended lanes which override assignment have assignees, that
    * attended nodes not using lane assignment are assigned, and that node attendedness matches the activity class
    * schema.
    * 
    * @param objectToValidate
    */

   private void pm_valasmt(final ProcessModel objectToValidate, final ValidationContext vc) {
      // A null lane array is handled the same as no lanes.
      Lane[] lanes = objectToValidate.getLanes();
      if (lanes == null)
         lanes = new Lane[0];

      ProcessNode[] processNodes = objectToValidate.getProcessNodes();

      // Without lanes, any node that names a lane is an error. Otherwise each attended node needs
      // its own assignees. The first failure stops.
      if (lanes.length == 0) {
         for (ProcessNode processNode : processNodes) {
            Long lane = processNode.getLane();

            if (lane != null) {
               vc.error("Nodes cannot be in lanes if no lanes exist.");
               return;
            }
         }

         for (ProcessNode processNode : processNodes) {
            Long unattended = null;
            ActivityClass ac = processNode.getActivityClass();

            if (ac != null)
               unattended = ac.getUnattended();

            if (!assignment(vc, unattended, processNode.getAssign(), "Attended nodes must be assigned."))
               return;
         }

         return;
      }

      for (ProcessNode processNode : processNodes) {
         Long lane = processNode.getLane();

         // Once lanes exist every node needs a lane index in 0..lanes.length-1; with 3 lanes only
         // 0, 1 and 2 pass. A null lane is also an error.
         if (lane == null || lane.intValue() < 0 || lane.intValue() >= lanes.length) {
            vc.error("One or more node(s) are in lanes that do not exist.");
            return;
         }
      }

      /*
       * We have some lanes. Check assignment of them individually.
       */
      for (Lane lane : lanes) {
         // Every lane must say whether it overrides assignment. Only overriding lanes that are
         // attended need assignees.
         Boolean ila = lane.getIsLaneAssignment();
         if (ila == null) {
            vc.error("Cannot have null IsLaneAssignment");
            return;
         }
         if (ila) {
            /*
             * This is a lane assignment. Make sure it has someone to assign it to.
             */
            if (!assignment(vc, lane.getUnattended(), lane.getAssign(),
                  "Lanes that override assignment and that are attended must have assignees."))
               return;
         }
      }

      /*
       * Check the assignments of nodes.
       */
      boolean[] useLanes = pm_nodesUseLanes(objectToValidate, vc);
      // Nodes whose lane supplies the assignment skip the node-level check. If pm_nodesUseLanes
      // stopped early, the rest of its result is false.
      int length = processNodes.length;

      for (int i = 0; i < length; i++)
         if (!useLanes[i]) { // useLanes bobs out for certain errors; ignore
                             // errors and do as best as we can
            assignment(vc, processNodes[i].getActivityClass() == null ? null : processNodes[i].getActivityClass().getUnattended(),
                  processNodes[i].getAssign(), // Node level assignment
                  "Attended nodes must be assigned.");
         }

      // unatt holds each node's effective attendedness: the lane's value when lane assignment
      // applies and is non-null, otherwise the activity class's, and 2 when that is null.
      int[] unatt = pm_nodesUnattended(objectToValidate, vc, useLanes, false);

      // Only outside quick mode is each node's effective attendedness compared with its schema's.
      // A null or 2 schema value skips the comparison; the first mismatch stops.
      if (!vc.isQuickMode()) {
         for (int i = 0; i < length; i++) {
            ProcessNode processNode = processNodes[i];
            ActivityClass ac = processNode.getActivityClass();
            if (ac == null)
               continue;
            Long acId = ac.getAcSchemaId();
            Long expectedUnattended = null;

            try {
               ActivityClassSchema acSchema = vc.getActivityClassSchema(acId);
               expectedUnattended = acSchema.getUnattended();
            } catch (InvalidActivityClassSchemaException ex) {
               vc.error("Invalid ActivityClassSchema");
            }

            if (expectedUnattended != null) // some ActivityClasses do not know their attendedness
            {
               int expect = expectedUnattended.intValue();
               if (expect != 2) {
                  if (unatt[i] != expect) {
                     vc.pm_val_amsg("Activity Class attendedness does not match Node attendedness settings on one or more nodes.");
                     return;
                  }
               }
            }
         }
      }
   }

   // A null attendedness passes. Only 0 requires assignees; any other value passes.
   private boolean assignment(ValidationContext vc, Long unattended, Assignment assignment, String msg) {
      if (unattended == null)
         return true;

      switch (unattended.intValue()) {
      case 0:
         // attended
         if (!attendedAssignment(vc, assignment, msg))
            return false;
         break;
      default:
         break;
      }

      return true;
   }

   // A null assignment passes. A non-null one needs at least one assignee; otherwise the message
   // is added and false is returned.
   private boolean attendedAssignment(ValidationContext vc, Assignment assignment, String msg) {
      if (assignment == null)
         return true; // Error condition

      Assignment.Assignee[] assignees = assignment.getAssignees();
      if (assignees != null && assignees.length != 0)
         return true;

      vc.pm_val_amsg(msg);
      return false;
   }

   /**
    * determine if any of the nodes is in a NON-OVERRIDING lane.
    * 
    * @param objectToValidate
    * @param vc
    */
   private boolean[] pm_nodesUseLanes(final ProcessModel objectToValidate, final ValidationContext vc) {

      Lane[] lanes = objectToValidate.getLanes();
      ProcessNode[] nodes = objectToValidate.getProcessNodes();
      boolean[] result = new boolean[nodes.length];

      if (lanes == null || lanes.length == 0)
         return result;

      int counter = 0;

      for (ProcessNode processNode : nodes) {
         Long laneId = processNode.getLane();

         if (laneId == null || laneId.intValue() < 0 || laneId.intValue() >= lanes.length) {
            vc.error("One or more node(s) are in lanes that do not exist.");
            return result;
         }

         Lane lane = lanes[laneId.intValue()];

         if (!processNode.isOverrideLaneAssignment()) {
            Boolean ila = lane.getIsLaneAssignment();
            if (ila != null && ila) {
               result[counter] = true;
            }
         }

         ++counter;
      }

      return result;
   }

   // Null nodes and null activity classes get 2. The vex flag decides whether each node is
   // validated in context as well.
   private int[] pm_nodesUnattended(final ProcessModel objectToValidate, final ValidationContext vc, boolean[] useLanes, boolean vex) {
      Lane[] lanes = objectToValidate.getLanes();
      ProcessNode[] processNodes = objectToValidate.getProcessNodes();

      int[] result = new int[processNodes.length];

      int counter = 0;

      for (ProcessNode processNode : processNodes) {
         if (processNode == null) {
            result[counter++] = 2;
            continue;
         }

         ActivityClass ac = processNode.getActivityClass();
         if (ac == null) {
            result[counter++] = 2;
            continue;
         }

         Long unattended = ac.getUnattended();
         result[counter] = unattended != null ? unattended.intValue() : 2;

         if (useLanes != null) {
            if (useLanes[counter]) {
               // Lane lookup is reached only when useLanes is true, which needs a non-empty lane
               // array and an in-range index.
               int laneId = processNode.getLane().intValue();

               Lane lane = lanes[laneId];
               unattended = lane.getUnattended();

               if (unattended != null) // a lane's attendedness may be null
                  result[counter] = unattended.intValue();

               // A lane shared by several lane-assigned nodes is validated once for each of them.
               ValidateProcessModel.<Lane> validateInContext(vc, new Location("lanes", lane.getLabel()), lane, null);
            }
         }

         // The attendedness passed on is the lane's when the lane supplied a non-null value,
         // otherwise the activity class's.
         if (vex)
            ValidateProcessModel.<ProcessNode> validateInContext(vc, Location.empty(), processNode,
                  new AbstractProcessNodeValidator.ValidationParams(unattended, processNodes));

         ++counter;
      }

      return result;
   }

   // Duplicate IDs collapse here, so a set smaller than the node array means duplicates.
   private Set<Long> extractGuiId(ProcessModel objectToValidate) {
      Set<Long> guiIds = new HashSet<Long>();

      ProcessNode[] processNodes = objectToValidate.getProcessNodes();
      for (ProcessNode processNode : processNodes) {
         Long guiId = processNode.getGuiId();
         guiIds.add(guiId);
      }

      return guiIds;
   }

   /**
    * 1. check for duplicate nodes. 2. check if nodes are connecting themselves, if node start from and end to are same.
    * 3. check all nodes' connections start from belongs to the same node. 4. check if start, to nodeGuId and end to
    * nodeGuid do not belong to the nodeGuIds.
    * 
    * @param objectToValidate
    * @param vc
    */
   private void vpmn(ProcessModel objectToValidate, ValidationContext vc) {
      // Stops at the first problem. A null start or end on a connection skips the checks on that
      // end. Example: node 5 listing connection 7->8 fails with "must start at that node".
      ProcessNode[] processNodes = objectToValidate.getProcessNodes();
      /*
       * List of guIds of processNodes
       */
      Set<Long> guiIds = extractGuiId(objectToValidate);

      /*
       * check for duplicate nodes - using guid. if nodes are not duplicates then the size of node array and guiIds array
       * should be same.
       */
      if (guiIds.size() != processNodes.length) {
         vc.error("Duplicate gui ID");
         return;
      }

      for (ProcessNode processNode : processNodes) {
         Connection[] connections = processNode.getConnections();

         if (connections != null && connections.length > 0) {
            for (Connection connection : connections) {
               Long ps = connection.getStartNodeGuiId();
               Long pe = connection.getEndNodeGuiId();

               // Check for connections which are self loops
               if (ps != null && pe != null && ps.longValue() == pe.longValue()) {
                  /**
                   * Node cannot be connected to itself
                   */
                  vc.error("Node cannot be connected to itself");
                  return;
               }

               /*
                * Check if connections created belong to those of processNodes
                */
               if (ps != null) {
                  /*
                   * Check for link error where connection's start does not lie within the guids list and if the connection's
                   * start nodeGuid is equal to the processNode's guid. This is important because we do not want to have
                   * connections with processNodeGuid not matching with nodeGuid to which link points to.
                   */
                  if (!guiIds.contains(ps)) {
                     vc.error("Invalid node gui ID in connection");
                     return;
                  }

                  if (!processNode.getGuiId().equals(ps)) {
                     vc.error("All connections listed for a node must start at that node");
                     return;
                  }
               }

               /*
                * Checking link errors where end nodeGuid belongs to the list of guiIds of processNodes. This conditions
                * needs to be done in seperate check to handle the cases where end nodeGuid can be null.
                */
               if (pe != null && !guiIds.contains(pe)) {
                  vc.error("Invalid node gui ID in connection");
                  return;
               }
            }
         }
      }
   }

   /**
    * Checks that there is at most one start event and at least one end event.
    * 
    * @param objectToValidate
    * @param vc
    */
   private void validateStartEnd(final ProcessModel objectToValidate, final ValidationContext vc) {
      // Only nodes with a non-null schema ID are counted. Zero start events is accepted.
      ProcessNode[] mnl = objectToValidate.getProcessNodes();

      int countStartNodes = 0;
      int countEndNodes = 0;
      for (ProcessNode processNode : mnl) {
         ActivityClass ac = processNode.getActivityClass();
         if (ac != null) {
            Long acSchemaId = ac.getAcSchemaId();
            if (acSchemaId != null) {
               switch (acSchemaId.intValue()) {
               case AC_START:
                  countStartNodes++;
                  break;
               case AC_END:
                  countEndNodes++;
                  break;
               }
            }
         }
      }

      if (!(countStartNodes >= 0 && countStartNodes <= 1)) {
         // error condition if there is more than one start node
         vc.pm_val_amsg("There must be either zero or one start events.");
         return;
      }
      if (countEndNodes < 1) {
         // error condition if there is no end node
         vc.pm_val_amsg("There must be at least one end event.");
         return;
      }
      return;

   }

   /**
    * This will be called for nodes with complex nodes
    * 
    * @param vc
    * @param complexNode
    * @param processNodes
    */
   @SuppressWarnings({ "boxing", "unchecked" })
   private boolean pm_valComplexNodes(ValidationContext vc, ProcessNode complexNode, ProcessNode[] processNodes) {
      // Get the ACPS of the complex node.
      ActivityClassParameter[] acps = complexNode.getActivityClass().getParameters();
      Long[] reqIncomingNodes;
      ActivityClassParameter acp;
      ActivityClassParameter inTypeACP = vc.getByName(acps, "inType");

      if (inTypeACP == null) {
         /*
          * inType parameter is not required
          */
         return true;
      }

      Set<Long> validConnections = new HashSet<Long>();

      /*
       * Collect the gui IDs of all the nodes.
       */
      for (ProcessNode processNode : processNodes) {
         Long guiId = processNode.getGuiId();

         validConnections.add(guiId);
      }

      // The value must be a Long, or this cast throws.
      Long inType = (Long) inTypeACP.getValue();
      /*
       * For this inType the required incoming nodes must be configured. For all the other inType values they are
       * not checked.
       */
      if (LOGIC_INTYPE_ID.equals(inType)) {
         // Get the list of incoming nodes required for the complex node to be started.
         // If there are no such nodes, then there is something wrong.

         int reqIncomingNodeCount = 0;
         acp = vc.getByName(acps, "guiIdIn");
         if (acp != null) {
            reqIncomingNodes = (Long[]) acp.getValue();

            if (reqIncomingNodes != null) {
               for (Long reqIncomingNode : reqIncomingNodes) {
                  reqIncomingNodeCount++;

                  if (!validConnections.contains(reqIncomingNode)) {
                     vc.error("Invalid guiId specified for required incoming node on complex node.");
                     return false;
                  }
               }
            }
         }

         if (reqIncomingNodeCount == 0) {
            vc.pm_val_amsg("A complex node requires specific paths to complete, but no such paths are configured.");
            return false;
         }
      }

      return true;
   }

   private void pm_transform(final ProcessModel objectToValidate, final ValidationContext vc) {
      if (!vc.isValid())
         return;

      pm_vsub(objectToValidate, vc);
   }

   public static boolean CHECK_RECURISVE_INVALID = false;

   /**
    * Sub process validation
    */
   private void pm_vsub(final ProcessModel objectToValidate, final ValidationContext vc) {
      ProcessNode processNode;
      Long subprocessId;

      Long pmid = objectToValidate.getId();
      vc.validatePmId(pmid);

      /*
       * Gather sub process models: is in order as it was found in process model
       */
      List<SubprocessReference> list = new ArrayList<SubprocessReference>();
      for (ProcessNode node : objectToValidate.getProcessNodes()) {
         processNode = node;
         ActivityClass ac = processNode.getActivityClass();
         // Validate End nodes and sub process nodes
         if (ac != null) {
            Long acSchemaId = ac.getAcSchemaId();
            if (acSchemaId != null) {
               subprocessId = null;
               switch (acSchemaId.intValue()) {
               case AC_END:
                  /*
                   * End nodes can be subprocesses
                   */
                  subprocessId = pm_vsub_node(vc, processNode,
                        "FATAL: ACP of each end node must have exactly one entry for pmID");
                  break;
               case AC_SUBPROCESS:
                  subprocessId = pm_vsub_node(vc, processNode,
                        "FATAL: ACP of each sub node must have exactly one entry for pmID");
                  break;
               default:
                  break;
               }

               if (subprocessId != null && !subprocessId.equals(pmid)) // prohibit recursion
               {
                  list.add(new SubprocessReference(processNode, subprocessId));
               }
            }
         }
      }

      if (!vc.isValid())
         return;
      if (vc.isQuickMode())
         return;

      //
      // This is "validate references" code
      //

      List<Long> subprocessIds = new ArrayList<Long>();
      for (SubprocessReference ref : list) {
         subprocessIds.add(ref.getTargetPmId());
      }
      if (subprocessIds.size() == 0) {
         return;
      }

      /*
       * Check status of sub process model
       */
      Long[] pmids = subprocessIds.toArray(new Long[subprocessIds.size()]);
      // status[i] belongs to pmids[i] and list.get(i).
      int[] status = vc.getProcessModelValidity(pmids);

      for (int i = 0; i < status.length; i++) {
         SubprocessReference ref = list.get(i);
         switch (status[i]) {
         // Status 0: the target does not exist. This sets the illegal-ID flag.
         case 0:
            vc.setIllegalIds(true);
            vc.pm_val_amsg(
                  "Invalid Sub Process: processNode@" + ref.getProcessNode().getGuiId() + "/" + ref.getProcessNode().getFriendlyName().get(vc.getLocale()) + "@Sub process model does not exist");
            break;
         case 1:
            /* unpublished subprocess model, so validate its draft */
            Long unpublishedSubprocessModelId = ref.getTargetPmId();
            if (vc.isValidatePmId(unpublishedSubprocessModelId)) /* already validated */
               break;
            if (vc.attemptToValidate(unpublishedSubprocessModelId)) {
               try {
                  ProcessDesignService aProcessDesignService = ServiceLocator.getProcessDesignService(vc.getServiceContext());
                  AbstractProcessModel abstractProcessModel = aProcessDesignService.getProcessModel(unpublishedSubprocessModelId);

                  ValidationContext vcSub = new ValidationContext(vc.getServiceContext(), abstractProcessModel);
                  vcSub.setValidPmIds(vc.getValidPmIds());
                  ValidateProcessModel.validateInContext(vcSub, abstractProcessModel);
                  vcSub.finish();
                  // Only an empty message list counts as a valid draft; the break skips marking it
                  // invalid.
                  String[] msgs = vcSub.getMessages();
                  if (msgs.length == 0)
                     break;
               } catch (InvalidProcessModelException ipmex) {
               } catch (PrivilegeException pex) {
               } catch (LockException lex) {
               } catch (InvalidStateException isex) {
               } catch (InvalidUserException iuex) {
               } catch (InvalidUuidException iuidex) {
               } catch (InvalidFolderException fex) {
               } catch (InvalidPriorityException ipex) {
               }
            }
            // Reached when the draft produced messages, threw one of the caught exceptions, or
            // attemptToValidate returned false.
            vc.invalidSubprocessModel(unpublishedSubprocessModelId);

            // The message is added only when the context asks for invalid subprocesses to be
            // reported.
            if (vc.isCheckInvalidSubprocess())
               vc.pm_val_amsg(
                     "Invalid Sub Process: processNode@" + ref.getProcessNode().getGuiId() + "/" + ref.getProcessNode().getFriendlyName().get(vc.getLocale()) + "@Sub process model is not published and has an invalid draft");
            break;
         // All other statuses are accepted.
         default:
            break;
         }
      }
   }

   // The node must have exactly one pmID parameter. With zero or several, the message is added and
   // null is returned. The single value must be a Long.
   private Long pm_vsub_node(ValidationContext vc, ProcessNode processNode, String message) {
      Long subprocessId;
      Object[] subprocmodel = pm_gacpinb_pmid(processNode, "pmID");
      if (subprocmodel.length != 1) {
         vc.pm_val_amsg(message);
         return null;
      }

      subprocessId = (Long) subprocmodel[0];

      return subprocessId;
   }

   // Returns the values of every parameter whose key equals findKey, in parameter order, null
   // values included. Both the activity class and its parameter array are dereferenced.
   private Object[] pm_gacpinb_pmid(ProcessNode processNode, String findKey) {

      List<Object> found = new ArrayList<Object>();

      ActivityClass ac = processNode.getActivityClass();

      ActivityClassParameter[] acps = ac.getParameters();

      for (ActivityClassParameter acp : acps) {
         String key = acp.getKey();

         if (findKey.equals(key)) {
            found.add(acp.getValue());
         }
      }

      return found.toArray();
   }

   // Keeps the node next to its target ID so messages can name the node.
   private static class SubprocessReference {
      private ProcessNode processNode;
      private Long targetPmId;

      public SubprocessReference(ProcessNode processNode, Long targetPmId) {
         this.processNode = processNode;
         this.targetPmId = targetPmId;
      }

      public ProcessNode getProcessNode() {
         return processNode;
      }

      public Long getTargetPmId() {
         return targetPmId;
      }
   }
}
