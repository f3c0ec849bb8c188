/*
 * Holds the timings, counts and result ids of one search as a fixed record and lays them out as
 * CSV. getCsvFields builds the values in the same order as CSV_HEADERS, and getCsv pairs the two
 * lists by position into an ordered map, which toString prints. getCsvValuesStr and
 * getCsvHeadersStr each join one side with ", " for single-line output.
 */
package com.torneno.common.lucene;

import com.torneno.common.logging.CsvLayout;
import com.torneno.common.query.Query;
import com.google.common.base.Joiner;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class QueryLogData implements CsvLayout.HasCsvFields {
	
	private final Timestamp startTs;
	private final long threadId;
	private final String indexName;
	private final String rawUserSearchQuery;
	private final Query query;
	private final LuceneQueryData luceneQueryData;
	private final long luceneExecTimeMs;
	private final Long[] rdbmsExecTimeMs; // It's a list of times in case we do multiple RDBMS queries
	private final int numIdsFromLucene;
	private final int numObjectsFromRdbms;
	@SuppressWarnings("rawtypes")
	private final List idsFromLucene;
	@SuppressWarnings("rawtypes")
	private final List invalidIds;
	
	public QueryLogData(Timestamp startTs, long threadId, String indexName, String rawUserSearchQuery,	Query query,
			LuceneQueryData luceneQueryData, long luceneExecTimeMs,	Long[] rdbmsExecTimeMs, int numIdsFromLucene, int numObjectsFromRdbms) {
		// Passes null for both id lists, so the Ids and Invalid ids columns come out as empty
		// strings.
		this(startTs, threadId, indexName, rawUserSearchQuery,	query, luceneQueryData, luceneExecTimeMs, rdbmsExecTimeMs, numIdsFromLucene,
				numObjectsFromRdbms, null, null);
	}
	
	public QueryLogData(Timestamp startTs, long threadId, String indexName, String rawUserSearchQuery,	Query query,
			LuceneQueryData luceneQueryData, long luceneExecTimeMs,	Long[] rdbmsExecTimeMs, int numIdsFromLucene, int numObjectsFromRdbms, List<?> idsFromLucene, List<?> invalidIds) {
		this.startTs = startTs;
		this.threadId = threadId;
		this.indexName = indexName;
		this.rawUserSearchQuery = rawUserSearchQuery;
		this.query = query;
		this.luceneQueryData = luceneQueryData;
		this.luceneExecTimeMs = luceneExecTimeMs;
		// Only the total of these times reaches the CSV, via sum. The array therefore must be
		// non-null and hold no null element, because sum unboxes each entry.
		this.rdbmsExecTimeMs = rdbmsExecTimeMs;
		this.numIdsFromLucene = numIdsFromLucene;
		this.numObjectsFromRdbms = numObjectsFromRdbms;
		this.idsFromLucene = idsFromLucene;
		this.invalidIds = invalidIds;
	}
	
	public Timestamp getStartTs() {
		return startTs;
	}

	public long getThreadId() {
		return threadId;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getRawUserSearchQuery() {
		return rawUserSearchQuery;
	}

	public Query getQuery() {
		return query;
	}

	public LuceneQueryData getLuceneQueryData() {
		return luceneQueryData;
	}

	public long getLuceneExecTimeMs() {
		return luceneExecTimeMs;
	}

	public Long[] getRdbmsExecTimeMs() {
		return rdbmsExecTimeMs;
	}

	public int getNumIdsFromLucene() {
		return numIdsFromLucene;
	}

	public int getNumObjectsFromRdbms() {
		return numObjectsFromRdbms;
	}
	
	/**
	 * The unchecked cast changes only the static type, so this returns the stored list itself, or
	 * null when the short constructor was used.
	 */
	public List<Object> getIdsFromLucene() {
		@SuppressWarnings("unchecked")
		List<Object> ids = (List<Object>)idsFromLucene;
		return ids;
	}
	
	public List<Object> getInvalidIds() {
		@SuppressWarnings("unchecked")
		List<Object> invalidIdList = (List<Object>)invalidIds;
		return invalidIdList;
	}
	
	/**
	 * Adds the entries in order, so {12, 30} gives 42 and an empty array gives 0.
	 */
	static public long sum(Long[] values) {
		long rv = 0;
		for (long v : values) {
			rv += v;
		}
		return rv;
	}

	@Override
	public List<? extends Object> getCsvFields() {
		List<Object> csvValues = new ArrayList<Object>();
		csvValues.add(startTs);
		csvValues.add(threadId);
		csvValues.add(indexName);
		csvValues.add(rawUserSearchQuery == null ? "" : rawUserSearchQuery);
		csvValues.add(query);
		csvValues.add(luceneQueryData);
		csvValues.add(luceneExecTimeMs);
		csvValues.add(sum(rdbmsExecTimeMs));
		csvValues.add(numIdsFromLucene);
		// The number of invalid ids is derived rather than stored: 10 ids from Lucene and 7
		// objects loaded from the RDBMS give 3.
		csvValues.add(numIdsFromLucene - numObjectsFromRdbms);
		csvValues.add(numObjectsFromRdbms);
		// Ids are joined with ";" inside brackets so they stay one field when the row is joined
		// with ", ". For example, ids 4 and 9 become "[4;9]".
		csvValues.add(idsFromLucene == null ? "" : "["+Joiner.on(";").join(idsFromLucene)+"]");
		csvValues.add(invalidIds == null ? "" : "["+Joiner.on(";").join(invalidIds)+"]");
		return csvValues;
	}

	/**
	 * Each header must sit at the same index as its value in getCsvFields, because getCsv pairs
	 * them by position; both lists hold 13 entries.
	 */
	static public final List<String> CSV_HEADERS;
	static {
		List<String> headers = new ArrayList<String>();
		headers.add("Timestamp");
		headers.add("Thread");
		headers.add("Index name");
		headers.add("Raw user search query");
		headers.add("Appian query");
		headers.add("Lucene query");
		headers.add("Lucene exec time ms");
		headers.add("RDBMS exec time ms");
		headers.add("Num result ids");
		headers.add("Num invalid result ids");
		headers.add("Num result objects");
		headers.add("Ids");
		headers.add("Invalid ids");
		CSV_HEADERS = Collections.unmodifiableList(headers);
	}

	public LinkedHashMap<String, Object> getCsv() {
		List<? extends Object> csvValues = getCsvFields();
		LinkedHashMap<String, Object> csv = new LinkedHashMap<String, Object>();
		// Loops over the header count, so a values list shorter than the headers would throw
		// IndexOutOfBoundsException.
		for (int i = 0; i < CSV_HEADERS.size(); i++) {
			csv.put(CSV_HEADERS.get(i), csvValues.get(i));
		}
		return csv;
	}
	
	/**
	 * You should really only use this when you don't need headers or need them on the same line
	 * 
	 * @return CSV values on one line
	 */
	public String getCsvValuesStr() {
		return Joiner.on(", ").join(getCsvFields());
	}
	
	/* Likewise, you should really only use this when you don't need headers or need them on the same line
	 */
	public String getCsvHeadersStr() {
		return Joiner.on(", ").join(CSV_HEADERS);
	}

	@Override
	public String toString() {
		// Prints the ordered map, so the output reads like {Timestamp=..., Thread=..., ...}, with
		// keys in header order.
		return getCsv().toString();
	}

}
