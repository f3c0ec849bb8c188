/*
 * Declares a service type with no members; UserServiceImpl implements it.
 */
package com.torneno.security.user.service;

public interface UserService {
}
