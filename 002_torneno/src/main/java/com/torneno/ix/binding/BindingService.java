package com.torneno.ix.binding;

/**
 * Binds the objects of one kind (such as groups) between their names in exported packages and
 * their ids in this system.
 */
public interface BindingService {
}
