/*
 * Type of the user activity services; it declares no methods.
 */
package com.torneno.security.auth.activity;

public interface UserActivityService {
}
