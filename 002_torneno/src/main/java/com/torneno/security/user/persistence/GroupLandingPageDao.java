/*
 * Declares a DAO type with no members; GroupLandingPageServiceImpl holds one.
 */
package com.torneno.security.user.persistence;

public interface GroupLandingPageDao {
}
