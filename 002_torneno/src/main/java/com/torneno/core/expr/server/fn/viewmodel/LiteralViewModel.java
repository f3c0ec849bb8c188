/*
 * Holds the state of a literal editor in the config panel: the value shown, whether it may be
 * edited, and the type that picks the editor. build0 turns these into dictionary entries under
 * fixed keys, and toString appends them to the base description.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.google.common.base.Preconditions;

final class LiteralViewModel extends BaseConfigPanelViewModel<LiteralViewModel> {
  private final static String VALUE_KEY = "value";
  private final static String READ_ONLY_KEY = "readOnly";
  private final static String UI_TYPE_KEY = "uiType";

  private Value<?> value;
  private boolean readOnly;
  private Type uiType;

  public LiteralViewModel(Value<?> value, boolean readOnly, Type uiType, ParseModel parentParseModel) {
    super(parentParseModel);
    this.value = value;
    this.readOnly = readOnly;
    // The UI type may not be null, because build0 reads its type id.
    this.uiType = Preconditions.checkNotNull(uiType);
  }

  @Override
  protected String getUiRule() {
    return "expd_designView_literalEditorView";
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary builder) {
    return
        builder
            .put(VALUE_KEY, value)
            .put(READ_ONLY_KEY, readOnly ? Value.TRUE : Value.FALSE)
            .put(UI_TYPE_KEY, Type.INTEGER.valueOf(uiType.getTypeId().intValue()))
            .toValue();
  }

  @Override
  public String toString() {
    return
        new StringBuilder(super.toString()).append(System.lineSeparator())
        .append(VALUE_KEY + ": " + value + System.lineSeparator())
        .append(READ_ONLY_KEY + ": " + readOnly + System.lineSeparator())
        .append(UI_TYPE_KEY + ": " + uiType)
        .toString();
  }
}
