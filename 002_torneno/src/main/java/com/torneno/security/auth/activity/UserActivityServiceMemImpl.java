/*
 * A user activity service with no fields and no methods.
 */
package com.torneno.security.auth.activity;

public class UserActivityServiceMemImpl implements UserActivityService {
}
