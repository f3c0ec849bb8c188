/*
 * Validates a Connection against the node it belongs to and the model's node list, both supplied
 * through ValidationParams in contextFromParent. Both endpoint ids must be present; the start must
 * equal the owning node's guiId and the end must equal the guiId of some node in the list. Missing
 * endpoints log an error and flag illegal ids, while mismatches only add a message.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.AbstractProcessNode;
import com.torneno.suiteapi.process.Connection;

import java.lang.annotation.Annotation;

public class ConnectionValidator extends Validator<Connection> {
  /**
   * Parent context for this validator: the guiId of the node the connection starts from and the
   * full array of process nodes.
   */
  public static class ValidationParams {
    private Long                guiId;
    private AbstractProcessNode[] processNodes;

    public ValidationParams(Long guiId, AbstractProcessNode[] processNodes) {
      this.guiId = guiId;
      this.processNodes = processNodes;
    }

    public Long getGuiId() {
      return guiId;
    }

    public AbstractProcessNode[] getProcessNodes() {
      return processNodes;
    }
  }

  public ConnectionValidator() {
    super(Validate.class, Connection.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
                         Connection objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    // The caller must pass a ValidationParams; its guiId and node array are dereferenced below
    // without null checks.
    ValidationParams validationParams = (ValidationParams) contextFromParent;

    Long start = objectToValidate.getStartNodeGuiId();
    Long end = objectToValidate.getEndNodeGuiId();
    if ((start == null) || (end == null)) {
      vc.error("Invalid Connection");
      vc.setIllegalIds(true);
    } else {
      if (start.longValue() != validationParams.getGuiId().longValue()) {
        vc.pm_val_amsg("Connection startNodeGuiIds must match guiid of node.");
      }

      AbstractProcessNode[] allProcessNodes = validationParams.getProcessNodes();
      boolean endMatchesNode = false;
      // Linear scan that stops at the first node whose guiId equals the end id; for example, end 7
      // checked against nodes 3, 7 and 9 matches on the second node.
      for (AbstractProcessNode processNode : allProcessNodes) {
        if (end.longValue() == processNode.getGuiId().longValue()) {
          endMatchesNode = true;
          break;
        }
      }
      if (!endMatchesNode) {
        vc.pm_val_amsg("Connection endNodeGuiIds must match guiid of a node in this process model.");
      }

    }
    return null;
  }
}
