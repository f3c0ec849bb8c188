/*
 * Validates a process diagram inside a ValidationContext and records every problem on that context
 * with vc.error or vc.pm_val_amsg instead of throwing. validate runs a fixed sequence: variables,
 * node presence, lane and attendedness computation, form config, gui id and connection integrity,
 * assignments, start and end counts, complex-node parameters, subprocess references, then a
 * reachability trace and start/end flow checks. Helpers share arrays indexed by node position:
 * pm_nodesUseLanes produces per-node flags that pm_nodesUnattended and pm_valasmt read by the same
 * index. Subprocess checks run only while vc is still valid and not in quick mode, and may
 * recursively validate unpublished drafts in a fresh ValidationContext that inherits the model ids
 * already validated.
 */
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
import com.torneno.suiteapi.process.AbstractProcessNode;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.Assignment;
import com.torneno.suiteapi.process.Connection;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessDiagram;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.ProcessVariableInstance;
import com.torneno.suiteapi.process.RuntimeProcessNode;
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
 * Bound to the Validate annotation on ProcessDiagram values; it keeps no instance fields, so every
 * result flows through the ValidationContext passed to each call.
 */
public class ProcessDiagramValidator extends Validator<ProcessDiagram> {

	private static final boolean FIX_FROM_PROCESS_UPGRADE_BRANCH_PRESENT = false;
	
	/**
	 * Activity class schema ids compared with ac.getAcSchemaId(); AC_END is also used as the
	 * fallback unattended value in pm_nodesUnattended and as the skip value in pm_valasmt's schema
	 * comparison.
	 */
	private static final int AC_START = 1;
	private static final int AC_END = 2;
	private static final int AC_SUBPROCESS = 9;
	private static final int AC_OR = 4;
	private static final int AC_XOR = 5;
	private static final int AC_COMPLEX = 6;

	/**
	 * The inType value for which pm_valComplexNodes requires a non-empty guiIdIn list of required
	 * incoming nodes.
	 */
	private static final Long LOGIC_INTYPE_ID = 1L;

	public ProcessDiagramValidator() {
		super(Validate.class, ProcessDiagram.class);
	}

	/**
	 * Always returns null; the outcome lives in vc's messages and flags. Early returns cut off
	 * every later check, so a null variables array, an empty node list or a node without an
	 * activity class means no flow or subprocess checks run.
	 */
	@Override
	public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
						   ProcessDiagram objectToValidate, Object contextFromParent) {
		if (objectToValidate == null)
			return null;

		ProcessVariableInstance[] variables = objectToValidate.getVariables();
		// A null variables array is reported and ends validation, while an empty array passes on
		// to the later checks.
		if (null==variables) {
			vc.error("variables field must be of type ProcessVariable[]");
			return null;
		}

		// check uniqueness of process variable names
		variableUniqueness(objectToValidate, vc);

		// get the nodes
		AbstractProcessNode[] processNodes = objectToValidate.getRuntimeProcessNodes();
		// When pm_val_nn rejects the node array, vc is also flagged with illegal ids before
		// returning.
		if (!vc.pm_val_nn("processNodes", processNodes)) {
			vc.error("There are no process nodes.");
			vc.setIllegalIds(true);
			return null;
		}

		if (variables != null) {
			for (ProcessVariable variable: variables) {
				if (variable != null) {
					// Each non-null variable is validated at a location that appends "variables"
					// to the incoming path.
					ValidateProcessModel.validateInContext(vc, msg.copyAppendingToLast("variables"), variable, null);
				}
			}
		}
		if (processNodes == null || processNodes.length == 0) {
			vc.pm_val_amsg("There must be some nodes.");
			return null;
		}

		// Computed once here and handed to pm_nodesUnattended with vex true, which also validates
		// each node and each lane in use; pm_valasmt recomputes both with vex false, so that
		// per-node validation is not repeated.
		boolean[] useLanes = pm_nodesUseLanes(objectToValidate, vc);

		pm_nodesUnattended(objectToValidate, vc, useLanes, true);

		FormConfigMap formConfigMap = objectToValidate.getFormConfigMap();
		// The form config is validated with vc's process variable keys; the params object is built
		// even when no map is present.
		FormConfigMapValidator.ValidationParams formConfigMapValidationParams = new FormConfigMapValidator.ValidationParams(true,vc.getProcessVariableKeys());
		if (formConfigMap != null) {
			ValidateProcessModel.validateInContext(vc, Location.empty(), formConfigMap, formConfigMapValidationParams);
		}

		// Any exception from the gui id and connection checks is swallowed, so a malformed
		// connection shows up only through whatever vc.error calls ran before it.
		try {
			vpmn(objectToValidate, vc);
		} catch (Exception e) {
			// ignored
		}

		// Assignments
		pm_valasmt(objectToValidate, vc);
		
		validateStartEnd(objectToValidate, vc);

		// Only complex nodes get extra checks here; a node with a null activity class, or a failed
		// complex check, ends validate at once.
		for (AbstractProcessNode processNode : processNodes){
			ActivityClass ac = processNode.getActivityClass();
			if (ac == null) {
				vc.error("Invalid ActivityClass");
				return null;
			}
			if (ac != null && ac.getAcSchemaId() != null) {
				int acNode = ac.getAcSchemaId().intValue();
				if (acNode == AC_COMPLEX){
					if (!pm_valComplexNodes(vc, processNode, processNodes)) {
						return null;
					}
				}					
			}
		}
		// validate subprocess references
		pm_transform(objectToValidate, vc);

		// -------------------------------------
		// find nodes that cannot be reached from any node without incoming flows
		Set<Long> startingNodes = new HashSet<Long>();
		// remainingNodes ends up holding the nodes unreachable from any root. Example: nodes A, B,
		// C with B->C and C->B gives roots {A}; tracing removes only A, leaving {B, C}, so the
		// loop message is raised.
		Set<Long> remainingNodes = new HashSet<Long>();
		Map<Long, AbstractProcessNode> guiIdToProcessNode = new HashMap<>();
		
		// start tracing from all nodes and then remove ones we find connections to
		for (AbstractProcessNode processNode : processNodes) {
			// Duplicate gui ids collapse into one map entry with the later node winning; vpmn
			// reports duplicates on its own.
			Long guiId = processNode.getGuiId();
			startingNodes.add(guiId);
			remainingNodes.add(guiId);
			guiIdToProcessNode.put(guiId, processNode);
		}
		
		// remove nodes we find connections to from starting nodes
		for (AbstractProcessNode processNode : processNodes) {
			Connection[] connections = processNode.getConnections();
			if (connections != null) {
				for (Connection connection : connections) {
					Long endNodeGuiId = connection.getEndNodeGuiId();
					// Exception flows count as incoming edges too, so a node reached only by an
					// exception flow is not treated as a root.
					startingNodes.remove(endNodeGuiId);
				}
			}
			Connection exceptionFlow = processNode.getExceptionFlow();
			if (exceptionFlow != null) {
				startingNodes.remove(exceptionFlow.getEndNodeGuiId());
			}
		}
		
		// trace from starting nodes and then remove from remaining
		for (Long startNodeGuiId : startingNodes) {
			traceFromNode(startNodeGuiId, remainingNodes, guiIdToProcessNode);
		}
		
		String vflPREFIX = "Flow error: ";
		// One message is raised no matter how many nodes are stranded.
		if (remainingNodes.size() > 0) {
			vc.pm_val_amsg(vflPREFIX+"Two or more nodes are in a loop and will not be started.");
		}
		// -------------------------------------
				
		for (AbstractProcessNode processNode : processNodes) {
			ActivityClass ac = processNode.getActivityClass();
			if (ac != null) {
				Long acSchemaId = ac.getAcSchemaId();
				// END NODE
				if (AC_END == acSchemaId.intValue()) {
					boolean foundEndNodeIncomingFlow = false;
					
					Long guiId = processNode.getGuiId();
					endSearch: for (AbstractProcessNode examine : processNodes) {
						Connection[] connections = examine.getConnections();
						if (connections != null) {
							for (Connection connection : connections) {
								if (guiId.equals(connection.getEndNodeGuiId())) {
									foundEndNodeIncomingFlow = true;
									break endSearch;
								}
							}
						}
						Connection exceptionFlow = examine.getExceptionFlow();
						if (exceptionFlow != null) {
							if (guiId.equals(exceptionFlow.getEndNodeGuiId())) {
								foundEndNodeIncomingFlow = true;
								break;
							}
						}
					}
					
					if (!foundEndNodeIncomingFlow) {
						vc.pm_val_amsg("End events must have at least one incoming flow.");
					}
				}
				
				// START NODE
				if (AC_START == acSchemaId.intValue()) {
					// The mirror of the end-node search, except that finding any incoming
					// connection or exception flow is the error.
					boolean foundStartNodeIncomingFlow = false;
					
					Long guiId = processNode.getGuiId();
					startSearch: for (AbstractProcessNode examine : processNodes) {
						Connection[] connections = examine.getConnections();
						if (connections != null) {
							for (Connection connection : connections) {
								if (guiId.equals(connection.getEndNodeGuiId())) {
									foundStartNodeIncomingFlow = true;
									break startSearch;
								}
							}
						}
						Connection exceptionFlow = examine.getExceptionFlow();
						if (exceptionFlow != null) {
							if (guiId.equals(exceptionFlow.getEndNodeGuiId())) {
								foundStartNodeIncomingFlow = true;
								break;
							}
						}
					}
					
					if (foundStartNodeIncomingFlow) {
						vc.pm_val_amsg("Start events must not have any incoming flows.");
					}
				}
			}
		}
		
		return null;
	}

	
	// removes every node reachable from startNodeGuiId from remainingNodes
	private void traceFromNode(Long startNodeGuiId, Set<Long> remainingNodes, Map<Long, AbstractProcessNode> guiIdToProcessNode) {
		// Depth-first recursive walk that follows both connections and exception flows; removal
		// from remainingNodes serves as the visited mark.
		AbstractProcessNode processNode = guiIdToProcessNode.get(startNodeGuiId);
		// invalid handled by other checks
		if (null == processNode) {
			return; 
		}
		// remove returns false for a node already visited, which stops the walk at cycles and at
		// successors shared by several paths.
		if (!remainingNodes.remove(startNodeGuiId)) {
			return;
		}
		
		Connection[] connections = processNode.getConnections();
		if (connections != null) {
			for (Connection connection : connections) {
				traceFromNode(connection.getEndNodeGuiId(), remainingNodes, guiIdToProcessNode);
			}
		}
		Connection exceptionFlow = processNode.getExceptionFlow();
		if (exceptionFlow != null) {
			traceFromNode(exceptionFlow.getEndNodeGuiId(), remainingNodes, guiIdToProcessNode);
		}
	}
	
	//check uniqueness of process variable names
	private void variableUniqueness(ProcessDiagram objectToValidate, ValidationContext vc) {
		// Compares the count of non-null variables with the size of their key set. For example,
		// keys x, y, x give a count of 3 and a set size of 2, so one message is raised; null keys
		// all collapse into one set entry.
		ProcessVariableInstance[] variables = objectToValidate.getVariables();
		Set<String> processVariableKeys = new HashSet<String>();
		int count = 0;
		for (ProcessVariable variable : variables) {
			if (variable == null)
				continue;
			count++;
			String key = variable.getKey();
			processVariableKeys.add(key);
		}
		if (processVariableKeys.size() != count) {
			vc.pm_val_amsg("Process variable names cannot be duplicated.");
		}

	}

	private void pm_valasmt(ProcessDiagram objectToValidate, ValidationContext vc) {
		// Two regimes. With no lanes, every node must be laneless and attended nodes need
		// assignees. With lanes, each lane index must be in range and assignment is checked on the
		// lane or the node depending on useLanes. Most failures stop at the first offending node
		// or lane.
		Lane[] lanes = objectToValidate.getLanes();
		if (lanes == null)
			lanes = new Lane[0];
		AbstractProcessNode[] processNodes = objectToValidate.getProcessNodes();
		if (lanes.length == 0) {
			for (AbstractProcessNode processNode : processNodes) {
				Long lane = processNode.getLane();
				if (lane != null) {
					vc.error("Nodes cannot be in lanes if no lanes exist.");
					return;
				}
			}
			for (AbstractProcessNode processNode : processNodes) {
				Long unattended = null;
				ActivityClass ac = processNode.getActivityClass();
				if (ac != null)
					unattended = ac.getUnattended();
				if (!assignment(vc, unattended, processNode.getAssign(), "Attended nodes must be assigned.")) {
					return;
				}
			}
		} else {
			for (AbstractProcessNode processNode : processNodes) {
				Long lane = processNode.getLane();
				// Lane ids are indexes into the lanes array, so with 3 lanes only 0, 1 and 2 are
				// accepted.
				if (lane == null || lane.intValue() < 0 || lane.intValue() >= lanes.length) {
					vc.error("One or more node(s) are in lanes that do not exist.");
					return;
				}
			}
			for (Lane lane : lanes) {
				Boolean ila = lane.getIsLaneAssignment();
				if (ila == null) {
					vc.error("Cannot have null IsLaneAssignment");
					return;
				}
				// Only lanes that take over assignment need assignees, and only when assignment()
				// sees them as attended.
				if (ila && !assignment(vc, lane.getUnattended(), lane.getAssign(), "Lanes that override assignment and that are attended must have assignees.")) {
					return;
				}
			}
			boolean[] useLanes = pm_nodesUseLanes(objectToValidate, vc);
			int length = processNodes.length;
			for (int i = 0; i < length; i++) {
				// Nodes not covered by a lane assignment are checked against their own activity
				// class; failures here are reported but do not stop the loop.
				if (!useLanes[i]) {
					assignment(vc, processNodes[i].getActivityClass() != null ? processNodes[i].getActivityClass().getUnattended() : null, processNodes[i].getAssign(), "Attended nodes must be assigned.");
				}
			}
			// Effective unattended value per node, where a lane's value overrides the activity
			// class wherever useLanes is set.
			int[] unatt = pm_nodesUnattended(objectToValidate, vc, useLanes, false);
			// Schema lookups are skipped in quick mode. A schema unattended value equal to AC_END
			// skips the comparison; otherwise the first node whose effective value differs reports
			// once and ends the method.
			if (!vc.isQuickMode()) {
				for (int i = 0; i < length; i++) {
					AbstractProcessNode processNode = processNodes[i];
					ActivityClass ac = processNode.getActivityClass();
					if (ac == null)
						continue;
					Long acId = ac.getAcSchemaId();
					Long expectedUnattended = null;
					try {
						ActivityClassSchema acSchema = vc.getActivityClassSchema(acId);
						expectedUnattended = acSchema.getUnattended();
					} catch (InvalidActivityClassSchemaException e) {
						// A failed lookup is reported and leaves expectedUnattended null, so that
						// node is not compared.
						vc.error("Invalid ActivityClassSchema");
					}
					if (expectedUnattended != null) {
						int expect = expectedUnattended.intValue();
						if (expect != AC_END && unatt[i] != expect) {
							vc.pm_val_amsg("Activity Class attendedness does not match Node attendedness settings on one or more nodes.");
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * A null unattended value passes, 0 requires assignees through attendedAssignment, and any
	 * other value passes. A false return tells the caller to stop.
	 */
	private boolean assignment(ValidationContext vc, Long unattended, Assignment assignment, String msg) {
		if (unattended == null)
			return true;

		switch (unattended.intValue()) {
			case 0:
				if (!attendedAssignment(vc, assignment, msg)) {
					return false;
				}
				break;
			default:
				break;
		}

		return true;
	}

	/** Returns false and reports msg if the assignment exists but has no assignees **/
	private boolean attendedAssignment(ValidationContext vc, Assignment assignment, String msg) {
		// A missing assignment passes; only an assignment that exists with a null or empty
		// assignee list is rejected.
		if (assignment == null)
			return true;

		Assignment.Assignee[] assignees = assignment.getAssignees();
		if (assignees == null || assignees.length == 0) {
			vc.pm_val_amsg(msg);
			return false;
		}

		return true;
	}

	/**
	 * Flags, by node position, the nodes whose lane has IsLaneAssignment true and that do not
	 * override lane assignment. With no lanes every flag stays false. An out-of-range lane reports
	 * an error and returns the flags filled so far, with the remaining positions false.
	 */
	private boolean[] pm_nodesUseLanes(ProcessDiagram objectToValidate, ValidationContext vc) {
		Lane[] lanes = objectToValidate.getLanes();
		RuntimeProcessNode[] nodes = objectToValidate.getRuntimeProcessNodes();
		boolean[] result = new boolean[nodes.length];
		if (lanes == null || lanes.length == 0)
			return result;
		int counter = 0;
		for (AbstractProcessNode processNode : nodes) {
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
			counter++;
		}
		return result;
	}

	/**
	 * Result per position: the lane's unattended value when useLanes flags the node and the lane
	 * has one, else the activity class value, else AC_END; null nodes and null activity classes
	 * also get AC_END. With vex true, the node validator receives the raw value last read (the
	 * lane's when a lane applies, possibly null), not the defaulted result entry.
	 */
	private int[] pm_nodesUnattended(ProcessDiagram objectToValidate, ValidationContext vc, boolean[] useLanes,
			boolean vex) {
		Lane[] lanes = objectToValidate.getLanes();
		AbstractProcessNode[] processNodes = objectToValidate.getProcessNodes();

		int[] result = new int[processNodes.length];

		int counter = 0;
		for (AbstractProcessNode processNode : processNodes) {
			if (processNode == null) {
				result[counter] = AC_END;
			} else {
				ActivityClass ac = processNode.getActivityClass();
				if (ac == null) {
					result[counter] = AC_END;
				} else {
					Long unattended = ac.getUnattended();
					result[counter] = (unattended != null) ? unattended.intValue() : AC_END;

					if ((useLanes != null) && useLanes[counter]) {
						// The flag is true only where pm_nodesUseLanes already confirmed that the
						// lane index lies within lanes.
						int laneId = processNode.getLane().intValue();
						Lane lane = lanes[laneId];
						unattended = lane.getUnattended();
						if (unattended != null)
							result[counter] = unattended.intValue();

						ValidateProcessModel.validateInContext(vc,
								new Location("lanes", lane.getLabel()), lane,
								null);
					}

					if (vex) {
						ValidateProcessModel.validateInContext(vc, Location.empty(),
								processNode, new AbstractProcessNodeValidator.ValidationParams(unattended, processNodes));
					}
				}
			}
			// counter advances for every node, and useLanes is read with it.
			counter++;
		}
		return result;
	}

	/**
	 * Duplicate gui ids collapse in the set, which lets vpmn detect them by comparing sizes.
	 */
	private Set<Long> extractGuiId(ProcessDiagram objectToValidate) {
		Set<Long> guiIds = new HashSet<Long>();
		AbstractProcessNode[] processNodes = objectToValidate.getProcessNodes();
		for (AbstractProcessNode processNode : processNodes) {
			Long guiId = processNode.getGuiId();
			guiIds.add(guiId);
		}
		return guiIds;
	}

	/** Checks for duplicate gui ids and invalid connections **/
	private void vpmn(ProcessDiagram objectToValidate, ValidationContext vc) {
		// Stops at the first problem found, and a null start or end id skips the checks for that
		// id. Example with nodes 10 and 11: node 10 listing 10->10 is a self connection, 10->12
		// names an unknown id, and node 11 listing 10->11 fails because the connection does not
		// start at 11.
		AbstractProcessNode[] processNodes = objectToValidate.getProcessNodes();
		Set<Long> guiIds = extractGuiId(objectToValidate);
		if (guiIds.size() != processNodes.length) {
			vc.error("Duplicate gui ID");
			return;
		}

		for (AbstractProcessNode processNode : processNodes) {
			Connection[] connections = processNode.getConnections();
			if (connections == null || connections.length <= 0) {
				continue;
			}

			for (Connection connection : connections) {
				Long ps = connection.getStartNodeGuiId();
				Long pe = connection.getEndNodeGuiId();
				if ((ps != null && pe != null) && (ps.longValue() == pe.longValue())) {
					vc.error("Node cannot be connected to itself");
					return;
				}

				if (ps != null) {
					if (!guiIds.contains(ps)) {
						vc.error("Invalid node gui ID in connection");
						return;
					}
					if (!processNode.getGuiId().equals(ps)) {
						vc.error("All connections listed for a node must start at that node");
						return;
					}
				}
				if (pe != null && !guiIds.contains(pe)) {
					vc.error("Invalid node gui ID in connection");
					return;
				}
			}
		}
	}

	/**
	 * Counts nodes by schema id, skipping those without an activity class or schema id. Two or
	 * more start nodes, or no end node, each produce one message; the start check returns first.
	 */
	private void validateStartEnd(ProcessDiagram objectToValidate, ValidationContext vc) {
		AbstractProcessNode[] mnl = objectToValidate.getProcessNodes();

		int countStartNodes = 0;
		int countEndNodes = 0;
		for (AbstractProcessNode processNode : mnl) {
			ActivityClass ac = processNode.getActivityClass();
			if (ac == null)
				continue;
			Long acSchemaId = ac.getAcSchemaId();
			if (acSchemaId == null)
				continue;
			switch (acSchemaId.intValue()){
				case AC_START:
					++countStartNodes;
					break;
				case AC_END:
					++countEndNodes;
					break;
			}
		}

		if (countStartNodes < 0 || countStartNodes > 1) {
			vc.pm_val_amsg("There must be either zero or one start events.");
			return;
		}
		if (countEndNodes < 1) {
			vc.pm_val_amsg("There must be at least one end event.");
			return;
		}
	}

	/**
	 * Without an inType parameter the node passes. When inType equals LOGIC_INTYPE_ID, guiIdIn
	 * must list at least one id, and each id must be the gui id of some node; for example, guiIdIn
	 * [5, 8] with nodes 5 and 7 fails on 8. Other inType values pass.
	 */
	private boolean pm_valComplexNodes(ValidationContext vc, AbstractProcessNode complexNode, AbstractProcessNode[] processNodes){
		ActivityClassParameter[] acps = complexNode.getActivityClass().getParameters();
		ActivityClassParameter inTypeACP = vc.getByName(acps, "inType");
		if (inTypeACP == null){
			return true;
		}
		else {
			Set<Long> validConnections = new HashSet<Long>();
			for (AbstractProcessNode processNode : processNodes){
				Long guiId = processNode.getGuiId();
				validConnections.add(guiId);					
			}
			Long inType = (Long) inTypeACP.getValue();
			if (LOGIC_INTYPE_ID.equals(inType)){
				int reqIncomingNodeCount = 0;
				ActivityClassParameter acp = vc.getByName(acps, "guiIdIn"); 
				if (acp != null){
					Long[] reqIncomingNodes = (Long[]) acp.getValue();
					if (reqIncomingNodes!=null){
						for (Long reqIncomingNode : reqIncomingNodes) {
							reqIncomingNodeCount++;
							if (!validConnections.contains(reqIncomingNode)){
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
			
		}
		return true;
	}

	/**
	 * Subprocess checks run only while vc.isValid() still holds, so they are skipped once earlier
	 * checks have recorded an error.
	 */
	private void pm_transform(ProcessDiagram objectToValidate, ValidationContext vc) {
		if (!vc.isValid())
			return;

		pm_vsub(objectToValidate, vc);
	}
	public static boolean CHECK_RECURISVE_INVALID=false;
	
	/**
	 * Collects the single pmID from each end and subprocess node, keeping those that differ from
	 * this model's id. It then asks vc for the validity status of all targets in one call and
	 * reads the status array by the same index as the reference list.
	 */
	private void pm_vsub(ProcessDiagram objectToValidate, ValidationContext vc) {
		Long pmid = objectToValidate.getId();

		vc.validatePmId(pmid);

		List<SubprocessReference> list = new ArrayList<SubprocessReference>();
		RuntimeProcessNode[] processNodes = objectToValidate.getProcessNodes();
		for (AbstractProcessNode processNode : processNodes) {
			ActivityClass ac = processNode.getActivityClass();
			if (ac != null) {
				Long acSchemaId = ac.getAcSchemaId();
				if (acSchemaId != null) {
					Long subprocessId = null;
					switch (acSchemaId.intValue()){
						case AC_END:
							subprocessId = pm_vsub_node(vc, processNode, "FATAL: ACP of each end node must have exactly one entry for pmID");
							break;
						case AC_SUBPROCESS:
							subprocessId = pm_vsub_node(vc, processNode, "FATAL: ACP of each sub node must have exactly one entry for pmID");
							break;

					}
					if (subprocessId != null) {
						// References back to this same model are dropped, so they are never looked
						// up.
						if (!subprocessId.equals(pmid)) {
							list.add(new SubprocessReference(processNode, subprocessId));
						}
					}
				}
			}
		}

		// Stops if any pmID count error was recorded above; in quick mode no model lookups happen
		// at all.
		if (!vc.isValid())
			return;

		if (vc.isQuickMode())
			return;

		List<Long> subprocessIds = new ArrayList<Long>();
		for (SubprocessReference ref : list) {
			subprocessIds.add(ref.getTargetPmId());
		}
		if (subprocessIds.size() == 0)
			return;

		Long[] pmids = subprocessIds
				.toArray(new Long[subprocessIds.size()]);
		int[] status = vc.getProcessModelValidity(pmids);
		for (int i = 0; i < status.length; i++) {
			SubprocessReference ref = list.get(i);

			// Only statuses 0 and 1 add messages; any other status passes silently.
			switch (status[i]) {
				// sub process model does not exist
				case 0:
					{
						vc.setIllegalIds(true);
						vc.pm_val_amsg("Invalid Sub Process: "
								+ "processNode@" + ref.getProcessNode().getGuiId() + "/"
								+ ref.getProcessNode().getFriendlyName().get(vc.getLocale())
								+ "@"
								+ "Sub process model does not exist");
						break;
					}

				// sub process model is not published; validate its draft
				case 1:
					{
						Long unpublishedSubprocessModelId = ref.getTargetPmId();
						if (vc.isValidatePmId(unpublishedSubprocessModelId)) {
							// we already recursively validated this model
							continue;
						}
						// When attemptToValidate returns false, the draft is reported as invalid
						// without being validated.
						if (vc.attemptToValidate(unpublishedSubprocessModelId)) {
							try {
								ProcessDesignService aProcessDesignService = ServiceLocator.getProcessDesignService(vc.getServiceContext());
								AbstractProcessModel abstractProcessModel = aProcessDesignService.getProcessModel(unpublishedSubprocessModelId);
								// A separate context keeps the draft's messages out of vc; all
								// that matters here is whether it produced any.
								ValidationContext vcSub = new ValidationContext(vc.getServiceContext(), abstractProcessModel);
								// copy over validated pm's from next level up
								vcSub.setValidPmIds(vc.getValidPmIds());

								ValidateProcessModel.validateInContext(vcSub, abstractProcessModel);
									
								vcSub.finish();
								String[] msgs = vcSub.getMessages();
								// Any message, or any of the caught exceptions, leads to the
								// single invalid-draft message below.
								if (msgs.length == 0) {
									// recursive validation succeeded
									continue;
								}

								// else fall through to error processing

							} catch (InvalidProcessModelException e) {
								// Fall through...
							} catch (PrivilegeException e) {
								// Fall through...
							} catch (LockException e) {
								// Fall through...
							} catch (InvalidStateException e) {
								// Fall through...
							} catch (InvalidUserException e) {
								// Fall through...
							} catch (InvalidUuidException e) {
								// Fall through...
							} catch (InvalidFolderException e) {
								// Fall through...
							} catch (InvalidPriorityException e) {
								// Fall through...
							}
						}

						vc
								.pm_val_amsg("Invalid Sub Process: "
										+ "processNode@" + ref.getProcessNode().getGuiId() + "/"
										+ ref.getProcessNode().getFriendlyName().get(vc.getLocale())
										+ "@" 
										+ "Sub process model is not published and has an invalid draft");
						break;
					}
			}
		}
	}

	/**
	 * Exactly one pmID parameter is required. Zero or several entries report the given message and
	 * return null, which pm_vsub then skips.
	 */
	private Long pm_vsub_node(ValidationContext vc, AbstractProcessNode processNode, String message) {
		Object[] subprocessIds = pm_gacpinb_pmid(processNode, "pmID");
		if (subprocessIds.length != 1) {
			vc.pm_val_amsg(message);
			return null;
		}

		return (Long) subprocessIds[0];
	}

	/**
	 * Gathers the values of every parameter with the given key, in parameter order; the caller
	 * decides what count is acceptable.
	 */
	private Object[] pm_gacpinb_pmid(AbstractProcessNode processNode, String findKey) {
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

	/**
	 * Pairs a node with the model id it references, so that status results can be reported with
	 * the node's gui id and friendly name.
	 */
	private static class SubprocessReference {
		private AbstractProcessNode processNode;

		private Long targetPmId;

		public SubprocessReference(AbstractProcessNode processNode, Long targetPmId) {
			this.processNode = processNode;
			this.targetPmId = targetPmId;
		}

		public AbstractProcessNode getProcessNode() {
			return processNode;
		}

		public Long getTargetPmId() {
			return targetPmId;
		}
	}
}
