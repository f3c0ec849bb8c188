/*
 * Tests SearchEngineLuceneImpl on a small Note entity indexed into a temporary folder. BRIDGE
 * turns a Note into a Lucene Document: id as a stored exact string, text analysed for search, and
 * n and f as numeric fields, with metadata naming id as the key. Each test builds a fresh engine,
 * initializes the Note entity, indexes, commits, searches and closes. Queries come either from
 * AppianQueryParser on free text or from a QueryLuceneBridge that turns Query objects with filters
 * or sorting into LuceneQueryData. Results are the stored id values.
 */
package com.torneno.common.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericFilter;
import com.torneno.common.query.Query;
import com.torneno.common.search.EntityMetadata;
import com.torneno.common.search.LastModifiedProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchEngineLuceneImplTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A plain holder for the fields BRIDGE reads; modified carries LastModifiedProperty, but BRIDGE
   * does not write it into the document.
   */
  public static class Note {
    final String id;
    final String text;
    int n;
    float f;
    @LastModifiedProperty
    long modified;

    Note(String id, String text) {
      this.id = id;
      this.text = text;
    }
  }

  private static final LuceneBridge<Note> BRIDGE = new LuceneBridge<Note>() {
    @Override
    public void set(Note note, Document document) {
      // id is the only stored field, so it is the only value a search can return.
      document.add(new StringField("id", note.id, Field.Store.YES));
      // TextField is tokenized and analysed, which lets single words and prefixes of the text
      // match; it is not stored.
      document.add(new TextField("text", note.text, Field.Store.NO));
      document.add(new IntField("n", note.n, Field.Store.NO));
      document.add(new FloatField("f", note.f, Field.Store.NO));
    }

    @Override
    public EntityMetadata getEntityMetadata() {
      return new EntityMetadata(Note.class, "id", String.class);
    }
  };

  /**
   * Each engine writes into the folder the TemporaryFolder rule makes fresh for every test, so no
   * index carries over between tests.
   */
  private SearchEngineLuceneImpl newEngine() {
    return new SearchEngineLuceneImpl(folder.getRoot().getPath(), Version.LATEST,
        new AppianAnalyzer(), false, ImmutableSet.of(BRIDGE.getEntityMetadata()),
        ImmutableMap.<Class<?>, LuceneBridge>of(Note.class, BRIDGE));
  }

  @Test
  public void indexedDocumentIsFoundByParsedQuery() throws Exception {
    SearchEngineLuceneImpl engine = newEngine();
    String entity = Note.class.getName();
    engine.initialize(Arrays.asList(entity));
    engine.index(entity, Arrays.asList(new Note("1", "The quick brown fox"), new Note("2", "A lazy dog sleeps")));
    // Same id "2" as before; the index size of 2 and the empty "dog" search show this replaces the
    // earlier note instead of adding a third.
    engine.index(new Note("2", "A lazy cat sleeps"));
    engine.commitChanges(entity);

    AppianQueryParser parser = new AppianQueryParser(new AppianQueryAnalyzer(), new AppianPhraseQueryAnalyzer(), "text");
    // "qui" finds note 1 because it is matched as a prefix of "quick".
    assertEquals(Arrays.asList("1"), engine.search(entity, new LuceneQueryData(parser.parse("qui"), null, 0, 10), "id").getResults());
    // The quoted phrase has to match the words in sequence, and only the re-indexed note 2
    // contains "lazy cat".
    assertEquals(Arrays.asList("2"), engine.search(entity, new LuceneQueryData(parser.parse("\"lazy cat\""), null, 0, 10), "id").getResults());
    // unquoted words beside a phrase are prefix terms, not a second phrase
    assertEquals(Arrays.asList("1"), engine.search(entity, new LuceneQueryData(parser.parse("qui fox \"quick brown\""), null, 0, 10), "id").getResults());
    // "dog" appeared only in note 2's first text, so after the replacement nothing matches.
    assertTrue(engine.search(entity, new LuceneQueryData(parser.parse("dog"), null, 0, 10), "id").getResults().isEmpty());
    assertEquals(2, engine.getIndexSize(entity));
    engine.close();
  }

  @Test
  public void rangeFiltersOfQueriesIncludeTheirBounds() throws Exception {
    SearchEngineLuceneImpl engine = newEngine();
    String entity = Note.class.getName();
    engine.initialize(Arrays.asList(entity));
    for (int i = 1; i <= 5; i++) {
      Note note = new Note(String.valueOf(i), "note");
      note.n = i;
      engine.index(note);
    }
    engine.commitChanges(entity);

    // Only n is declared, as Integer, so filters on n become numeric ranges; the "null" string and
    // the text field list are passed as given.
    QueryLuceneBridge bridge = new QueryLuceneBridge(Version.LATEST, ImmutableMap.<String, Class<?>>of("n", Integer.class),
        "null", Arrays.asList("text"));
    // BETWEEN 1 and 5 over n = 1..5 returns all five notes, so both bounds are included.
    assertEquals(5, find(engine, bridge, FilterOperator.BETWEEN, Arrays.asList(1, 5)).size());
    // Bounds 2 and 4 give exactly ids 2, 3 and 4.
    assertEquals(new HashSet<>(Arrays.asList("2", "3", "4")), find(engine, bridge, FilterOperator.BETWEEN, Arrays.asList(2, 4)));
    assertEquals(5, find(engine, bridge, FilterOperator.GREATER_EQUALS_THAN, 1).size());
    // GREATER_EQUALS_THAN 1 keeps note 1, while GREATER_THAN 4 leaves only note 5, leaving out the
    // bound itself.
    assertEquals(new HashSet<>(Arrays.asList("5")), find(engine, bridge, FilterOperator.GREATER_THAN, 4));
    engine.close();
  }

  @Test
  public void floatFieldsSortByTheirValue() throws Exception {
    SearchEngineLuceneImpl engine = newEngine();
    String entity = Note.class.getName();
    engine.initialize(Arrays.asList(entity));
    // Ids 1 to 4 receive 2.5, 10.25, 0.5 and 1.75 in turn.
    float[] values = {2.5f, 10.25f, 0.5f, 1.75f};
    for (int i = 0; i < values.length; i++) {
      Note note = new Note(String.valueOf(i + 1), "note");
      note.f = values[i];
      engine.index(note);
    }
    engine.commitChanges(entity);

    QueryLuceneBridge bridge = new QueryLuceneBridge(Version.LATEST, ImmutableMap.<String, Class<?>>of("f", Float.class),
        "null", Arrays.asList("text"));
    // Sorts on f with the flag true, and the expected order shows smallest first; there are no
    // criteria, so every note matches.
    Query<Object> query = new Query<Object>(null, null, new PagingInfo(0, 10, new SortInfo("f", true))) {
      @Override
      public Criteria getCriteria() {
        return null;
      }

      @Override
      protected void setCriteria(Criteria criteria) {
      }
    };
    // By value: 0.5 (id 3), 1.75 (id 4), 2.5 (id 1), 10.25 (id 2); a text sort would put "10.25"
    // before "2.5".
    assertEquals(Arrays.asList("3", "4", "1", "2"), engine.search(entity, bridge.internalizeQuery(query), "id").getResults());
    engine.close();
  }

  /**
   * Wraps one GenericFilter on n in an anonymous Query and returns the ids as a set, so result
   * order does not affect the assertions.
   */
  private static HashSet<String> find(SearchEngineLuceneImpl engine, QueryLuceneBridge bridge, FilterOperator op, Object value)
      throws Exception {
    final Criteria filter = new GenericFilter<Object>("n", op, value);
    // Query is subclassed anonymously, with getCriteria returning the filter and setCriteria doing
    // nothing, so the criteria stay fixed.
    Query<Object> query = new Query<Object>(null, filter, new PagingInfo(0, 10)) {
      @Override
      public Criteria getCriteria() {
        return filter;
      }

      @Override
      protected void setCriteria(Criteria criteria) {
      }
    };
    return new HashSet<>(engine.search(Note.class.getName(), bridge.internalizeQuery(query), "id").getResults());
  }
}
