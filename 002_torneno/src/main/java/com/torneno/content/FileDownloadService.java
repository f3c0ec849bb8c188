/*
 * A type with no members of its own; FileDownloadServiceImpl implements it.
 */
package com.torneno.content;

public interface FileDownloadService {
}
