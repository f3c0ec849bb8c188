/**
 * Sets the Objective-C prefix SAIL for this package's translated types.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.util;

import com.google.j2objc.annotations.ObjectiveCName;
