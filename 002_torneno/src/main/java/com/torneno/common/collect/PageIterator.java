package com.torneno.common.collect;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the pages of a result, one list of items at a time.
 */
public interface PageIterator<T> extends Iterator<List<T>> {
}
