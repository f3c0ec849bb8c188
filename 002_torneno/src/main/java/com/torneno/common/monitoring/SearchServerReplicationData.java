/*
 * Packages the statistics of one search-server replication run as a single CSV row. A Builder
 * collects the server id, the replication id and the stats. The constructor rejects a null or
 * empty id and rejects null stats. The Column enum fixes both the column order and the header
 * text, and Layout hands those headers to CsvLayout. getCsvFields walks Column.values() in
 * declaration order and asks getDataForColumn for each cell, so cells and headers stay aligned as
 * long as every constant has a case.
 */
package com.torneno.common.monitoring;

import com.appian.dl.replicator.stats.ReplicationBulkLoadStats;
import com.appian.dl.replicator.stats.ReplicationIncrementalUpdateStats;
import com.appian.dl.replicator.stats.ReplicationStats;
import com.torneno.common.logging.CsvLayout;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SearchServerReplicationData implements CsvLayout.HasCsvFields {

  private final String serverId;
  private final String replicationId;
  private final ReplicationStats stats;

  /**
   * A failed id check throws IllegalArgumentException. requireNonNull throws NullPointerException
   * when Builder.stats was never called or was passed null.
   */
  public SearchServerReplicationData(Builder b) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(b.serverId));
    this.serverId = b.serverId;
    Preconditions.checkArgument(!Strings.isNullOrEmpty(b.replicationId));
    this.replicationId = b.replicationId;
    this.stats = Objects.requireNonNull(b.replicationStats);
  }

  public String getReplicationId() {
    return replicationId;
  }

  public ReplicationStats getReplicationStats() {
    return stats;
  }

  /**
   * Neither id is checked here; validation happens only when build() runs the constructor.
   */
  public static Builder builder(String serverId, String replicationId) {
    return new Builder(serverId, replicationId);
  }

  public static final class Builder {
    private final String serverId;
    private final String replicationId;
    private ReplicationStats replicationStats;

    private Builder(String serverId, String replicationId) {
      this.serverId = serverId;
      this.replicationId = replicationId;
    }

    /**
     * Calling this more than once keeps only the last stats. Never calling it makes build() throw.
     */
    public Builder stats(ReplicationStats stats) {
      this.replicationStats = stats;
      return this;
    }

    public SearchServerReplicationData build() {
      return new SearchServerReplicationData(this);
    }
  }

  // To add a new column to the CSV layout simply add a new Column enum
  // and a corresponding value to getDataForColumn()
  public enum Column {
    START_TS("Timestamp"),
    SERVER_ID("Server Id"),
    ID("ID"),
    SOURCE("Source"),
    SINK("Sink"),
    ACTION("Action"),
    TOTAL_TIME_MS("Total Time (ms)"),
    TXN_COUNT("Txn Count"),
    DELETE_COUNT("Delete Count"),
    DELETE_TIME_MS("Delete Time (ms)"),
    LOAD_COUNT("Load Count"),
    LOAD_TIME_MS("Load Time (ms)"),
    UPSERT_COUNT("Upsert Count"),
    UPSERT_PREPARE_TIME_MS("Upsert Prepare Time (ms)"),
    UPSERT_PERSIST_TIME_MS("Upsert Persist Time (ms)");

    private final String header;
    private static final List<String> headers;

    static {
      // Runs once when the enum class is initialised, after all constants exist. It gathers the
      // headers in declaration order into an immutable list, so callers of getHeaders cannot alter
      // the shared list.
      ImmutableList.Builder<String> b = ImmutableList.builder();
      for (Column column : values()) {
        b.add(column.getHeader());
      }
      headers = b.build();
    }

    Column(String header) {
      this.header = Objects.requireNonNull(header);
    }

    public String getHeader() {
      return this.header;
    }

    public static List<String> getHeaders() {
      return headers;
    }
  }

  public static class Layout extends CsvLayout {
    public Layout() {
      super();
      setColumnNamesList(Column.getHeaders());
      // The row already supplies its own timestamp from the stats in the START_TS column, so
      // CsvLayout is told not to add another.
      setAddTimestamp(false);
    }
  }


  @Override
  public List<? extends Object> getCsvFields() {
    // Holds one element per Column in ordinal order, so with 15 constants each row has 15 cells
    // matching the 15 headers.
    List<Object> dataList = new ArrayList<>();
    for (Column column : Column.values()) {
      dataList.add(getDataForColumn(column));
    }
    return dataList;
  }

  private Object getDataForColumn(Column column) {
    switch (column) {
      case START_TS:
        return CsvLayout.formatTimestamp(stats.getStartTs().getTime());
      case SERVER_ID:
        return serverId;
      case ID:
        return replicationId;
      case SOURCE:
        return stats.getSourceSinkKeyPair().getSourceKey();
      case SINK:
        return stats.getSourceSinkKeyPair().getSinkKey();
      case ACTION:
        // An absent Guava Optional is written as the literal text NONE instead of an empty cell.
        return stats.getActionTaken().isPresent() ? stats.getActionTaken().get() : "NONE";
      case TOTAL_TIME_MS:
        return stats.getTotalTimeMs();
      case TXN_COUNT: {
        Optional<ReplicationIncrementalUpdateStats> iuStats = stats.getIncrementalUpdateStats();
        // A cell gets -1 whenever the stats carry no incremental-update stats.
        return iuStats.isPresent() ? iuStats.get().getNumTxns() : -1;
      }
      case DELETE_COUNT: {
        Optional<ReplicationIncrementalUpdateStats> iuStats = stats.getIncrementalUpdateStats();
        return iuStats.isPresent() ? iuStats.get().getNumDeletes() : -1;
      }
      case DELETE_TIME_MS:
        return stats.getDeleteTimeMs();
      case LOAD_COUNT: {
        // Bulk-load stats take precedence. If both kinds are present, only the bulk-load count is
        // written; if neither is present, the cell is -1.
        Optional<ReplicationBulkLoadStats> blStats = stats.getBulkLoadStats();
        if (blStats.isPresent()) {
          return blStats.get().getNumLoaded();
        }
        Optional<ReplicationIncrementalUpdateStats> iuStats = stats.getIncrementalUpdateStats();
        if (iuStats.isPresent()) {
          return iuStats.get().getNumLoaded();
        }
        return -1;
      }
      case LOAD_TIME_MS:
        return stats.getLoadTimeMs();
      case UPSERT_COUNT: {
        // Uses the same precedence as LOAD_COUNT: bulk-load first, then incremental, then -1.
        Optional<ReplicationBulkLoadStats> blStats = stats.getBulkLoadStats();
        if (blStats.isPresent()) {
          return blStats.get().getNumUpserts();
        }
        Optional<ReplicationIncrementalUpdateStats> iuStats = stats.getIncrementalUpdateStats();
        if (iuStats.isPresent()) {
          return iuStats.get().getNumUpserts();
        }
        return -1;
      }
      case UPSERT_PREPARE_TIME_MS:
        return stats.getUpsertPrepareTimeMs();
      case UPSERT_PERSIST_TIME_MS:
        return stats.getUpsertPersistTimeMs();
      default:
        // Reached only if a Column constant has no case above. Adding a constant without a case
        // here makes getCsvFields throw for every row.
        throw new IllegalStateException(column + "");
    }
  }
}
