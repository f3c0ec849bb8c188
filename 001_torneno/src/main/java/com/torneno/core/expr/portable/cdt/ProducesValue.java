/*
 * Describes a component with a typed value and a list of save targets, named by the VALUE and
 * SAVE_INTO keys.
 */
package com.torneno.core.expr.portable.cdt;

import java.util.List;

public interface ProducesValue<T> {
    String VALUE = "value";
    String SAVE_INTO = "saveInto";

    T getValue();

    List<String> getSaveInto();

    final class Util {

        public static String getFirstOrNull(List<String> saveInto) {
            // Null and empty lists both give null.
            if (saveInto == null || saveInto.size() == 0) {
                return null;
            }

            return saveInto.get(0);
        }

        private Util() {}
    }
}
