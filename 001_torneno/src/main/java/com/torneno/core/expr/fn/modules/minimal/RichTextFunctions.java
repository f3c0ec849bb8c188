/*
 * Registers the rich text functions and shares one RichTextTypes object between its own
 * registration and RichTextDisplayField.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.sail.GetValuesFromMapOrDictionary;
import com.torneno.core.expr.fn.sail.RichTextDisplayField;
import com.torneno.core.expr.fn.sail.RichTextTypes;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the rich text functions.
 */
public class RichTextFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Created once and kept in a local variable, so the display field is built with the same
    // instance that is registered under RichTextTypes.FN_ID. Building a fresh instance for the
    // display field would end that sharing.
    RichTextTypes richTextTypes = new RichTextTypes();
    repository.register(RichTextTypes.FN_ID, richTextTypes);
    repository.register(RichTextDisplayField.FN_ID, new RichTextDisplayField(richTextTypes));
    repository.register(GetValuesFromMapOrDictionary.FN_ID, new GetValuesFromMapOrDictionary());
  }
}
