/*
 * Concrete record converter whose pre- and post-processing hooks around a record type uuid both do
 * nothing.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;

public class RecordConverter extends AbstractRecordConverter {

  @Override
  protected void preProcess(String recordTypeUuid, AppianScriptContext appianScriptContext) {

  }

  @Override
  protected void postProcess(String recordTypeUuid, AppianScriptContext appianScriptContext) {

  }
}
