/**
 * Gives this package the Objective-C name SAIL for j2objc translation.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.expr.tree;

import com.google.j2objc.annotations.ObjectiveCName;
