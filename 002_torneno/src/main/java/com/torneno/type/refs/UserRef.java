package com.torneno.type.refs;

/**
 * A reference to a user, by the user's id and uuid.
 */
public interface UserRef extends Ref<Long, String> {
}
