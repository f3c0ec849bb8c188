package com.torneno.core.expr.fn.serialization;

public final class DataHandlerTypes {
  private DataHandlerTypes() {
  }

  // { symbol-vec, character-vec, float-vec, integer-vec, list-vec, integer, float, character, symbol,
  // dictionary, null }
  private static final DataHandler<?>[] types = {
      SymbolVectorHandler.INSTANCE, CharacterVectorHandler.INSTANCE,
      FloatVectorHandler.INSTANCE, IntegerVectorHandler.INSTANCE,
      ListHandler.INSTANCE, IntegerHandler.INSTANCE, FloatHandler.INSTANCE,
      CharacterHandler.INSTANCE, SymbolHandler.INSTANCE, DictionaryHandler.INSTANCE,
      NullHandler.INSTANCE
  };

  /**
   * The array order must match the handlers' type ids, because index = id + 4. For example,
   * dictionary id 5 is slot 9 and symbol-vec id -4 is slot 0.
   */
  static DataHandler<?> getType(int kTypeId) {
    // type ids start at -4
    return types[kTypeId + 4];
  }
}
