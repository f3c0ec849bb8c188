package com.appian.services;

/**
 * Stands in for the maker's user service interface (com.appian.services.UserService), which no
 * registry serves and which has no twin in this program: the type the spring user service bean is
 * declared as. Nothing calls a method of it.
 */
public interface UserService {
}
