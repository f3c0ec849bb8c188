/*
 * Declares no members; all of its behaviour comes unchanged from ConfigObject.
 */
package com.torneno.common.initialize;

import com.torneno.common.config.ConfigObject;

public class LoadPriorityIcons extends ConfigObject {
}
