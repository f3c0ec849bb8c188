package com.torneno.common.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.search.EntityMetadata;
import com.torneno.common.search.LastModifiedProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchEngineLuceneImplTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  public static class Note {
    final String id;
    final String text;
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
      document.add(new StringField("id", note.id, Field.Store.YES));
      document.add(new TextField("text", note.text, Field.Store.NO));
    }

    @Override
    public EntityMetadata getEntityMetadata() {
      return new EntityMetadata(Note.class, "id", String.class);
    }
  };

  @Test
  public void indexedDocumentIsFoundByParsedQuery() throws Exception {
    SearchEngineLuceneImpl engine = new SearchEngineLuceneImpl(folder.getRoot().getPath(), Version.LATEST,
        new AppianAnalyzer(), false, ImmutableSet.of(BRIDGE.getEntityMetadata()),
        ImmutableMap.<Class<?>, LuceneBridge>of(Note.class, BRIDGE));
    String entity = Note.class.getName();
    engine.initialize(Arrays.asList(entity));
    engine.index(entity, Arrays.asList(new Note("1", "The quick brown fox"), new Note("2", "A lazy dog sleeps")));
    engine.index(new Note("2", "A lazy cat sleeps"));
    engine.commitChanges(entity);

    AppianQueryParser parser = new AppianQueryParser(new AppianQueryAnalyzer(), new AppianPhraseQueryAnalyzer(), "text");
    assertEquals(Arrays.asList("1"), engine.search(entity, new LuceneQueryData(parser.parse("qui"), null, 0, 10), "id").getResults());
    assertEquals(Arrays.asList("2"), engine.search(entity, new LuceneQueryData(parser.parse("\"lazy cat\""), null, 0, 10), "id").getResults());
    assertTrue(engine.search(entity, new LuceneQueryData(parser.parse("dog"), null, 0, 10), "id").getResults().isEmpty());
    assertEquals(2, engine.getIndexSize(entity));
    engine.close();
  }
}
