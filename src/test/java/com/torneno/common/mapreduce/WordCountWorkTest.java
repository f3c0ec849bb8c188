/*
 * Runs a word count through Work. The setup reads key/value pairs from a LinkedHashMap, the mapper
 * emits each word with 1, and the reducer sums the ones for each word. The submitted result is
 * walked with nextKeyValue, and the test expects keys in the order they first appear in the input.
 */
package com.torneno.common.mapreduce;

import static org.junit.Assert.assertEquals;

import com.torneno.common.mapreduce.lib.input.KeyValueIteratorMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class WordCountWorkTest {

  @Test
  public void mapsGroupsAndReducesInFirstSeenOrder() throws Exception {
    Map<Integer, String> lines = new LinkedHashMap<Integer, String>();
    lines.put(1, "b a b");
    lines.put(2, "a - c");
    Work.WorkSetup setup = new Work.WorkSetup(new KeyValueIteratorMap<Integer, String>(lines)) {
      @Override
      public Mapper getMapper() {
        return new Mapper<Integer, String, String, Integer>() {
          @Override
          protected void map(Integer key, String line, Context context) {
            // Splitting on single spaces gives b, a, b for the first line and a, -, c for the
            // second.
            for (String word : line.split(" ")) {
              // null keys are dropped by the map output
              context.write("-".equals(word) ? null : word, 1);
            }
          }
        };
      }

      @Override
      public Reducer getReducer() {
        return new Reducer<String, Integer, String, Integer>() {
          @Override
          protected void reduce(String word, Iterable<Integer> ones, Context context) {
            int count = 0;
            for (Integer one : ones) {
              count += one;
            }
            // b gets 1+1=2, a gets 1+1=2, c gets 1; the "-" token never reaches the reducer.
            context.write(word, count);
          }
        };
      }
    };
    KeyValueIterator<String, Integer> counts = new Work<String, Integer>(setup).submit().getKeyValueIterator();
    StringBuilder result = new StringBuilder();
    while (counts.nextKeyValue()) {
      result.append(counts.getCurrentKey()).append('=').append(counts.getCurrentValue()).append(' ');
    }
    // There is a trailing space because every pair appends one.
    assertEquals("b=2 a=2 c=1 ", result.toString());
  }
}
