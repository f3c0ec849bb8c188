/**
 * Marks the package with j2objc's ObjectiveCName annotation for Objective-C translation.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.type;

import com.google.j2objc.annotations.ObjectiveCName;
