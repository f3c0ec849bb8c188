/*
 * Declares no methods; TempoReportServiceImpl is its implementation in the impl package.
 */
package com.torneno.uicontainer.service;

public interface TempoReportService {
}
