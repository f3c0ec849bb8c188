/*
 * Turns a process model link's numeric id into an opaque id. A record with a null "processModel"
 * comes back unchanged. Otherwise OpaqueIdMakerDriver.makeAndSaveIdOpaque gets a template that
 * builds the opaque id, names the error code for a failure and names the attribute to save under.
 * The record from the returned pair is what the method returns.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdAttribute;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriverTemplate;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class ProcessModelLinkValidator extends Validator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("ProcessModelLink");

  private final PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;

  public ProcessModelLinkValidator(PortableOpaqueUrlBuilder portableOpaqueUrlBuilder) {
    this.portableOpaqueUrlBuilder = portableOpaqueUrlBuilder;
  }

  @Override
  public Record validate(Record record, AppianScriptContext asc) {
    Object processModel = record.get("processModel");
    if(record.isNull("processModel")) {
      return record;
    }
    // The value is cast to Integer and widened to Long, and a final local is needed so the
    // anonymous template can capture it.
    final Long processModelId =((Integer) processModel).longValue();
    OpaqueIdMakerDriver.RecordAndOpaqueId recordAndOpaqueId = OpaqueIdMakerDriver.makeAndSaveIdOpaque(record, new OpaqueIdMakerDriverTemplate() {
      @Override
      public String makeOpaqueId() throws Exception {
        return portableOpaqueUrlBuilder.makeProcessModelIdOpaque(processModelId);
      }

      // The error code used if makeOpaqueId throws.
      @Override
      public ErrorCode operationFailure() {
        return ErrorCode.OPAQUE_URL_BUILDER_ERROR_OPAQUING_PROCESS_MODEL_ID;
      }

      // The attribute under which the opaque id is saved on the record.
      @Override
      public OpaqueIdAttribute saveAttributeId() {
        return OpaqueIdAttribute.PROCESS_MODEL_LINK;
      }
    });
    return recordAndOpaqueId.getRecord();
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
}
