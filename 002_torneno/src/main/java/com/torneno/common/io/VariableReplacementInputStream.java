package com.torneno.common.io;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Reads the wrapped stream one line at a time and runs StrSubstitutor over each line using the
 * lookup map. The UTF-8 bytes of the result are served from a queue, so a variable is replaced
 * only when it sits entirely within one line.
 */
public class VariableReplacementInputStream extends FilterInputStream {

  /**
   * Holds the bytes of the current substituted line that have not been handed out yet.
   */
  private final ArrayDeque<Byte> outputQueue = new ArrayDeque<>();
  private final StrSubstitutor stringReplacer;

  public VariableReplacementInputStream(InputStream in, Map<String, String> lookupMap) {
    super(in);
    Preconditions.checkArgument(in != null, "An input stream is required");
    Preconditions.checkArgument(lookupMap != null, "A lookup map is required");
    stringReplacer = new StrSubstitutor(lookupMap);
  }

  public int read() throws IOException {

    // Check to see if we have bytes ready to be read from the outputQueue
    if (outputQueue.isEmpty()) {
      // If not, start reading ahead
      readAhead();
      // If the read-ahead didn't return anything, that means we're at the end of the input stream. Return -1
      if (outputQueue.isEmpty()) {
        return -1;
      }
    }

    // At this point the outputQueue holds data ready to be read.
    return outputQueue.remove() & 0xFF;
  }

  public int read(byte[] buffer, int offset, int length) throws IOException {
    Preconditions.checkArgument(buffer != null, "A byte array buffer is required");
    if (offset < 0) {
      throw new IndexOutOfBoundsException("Offset must be greater than 0");
    }
    if (length < 0 || length > buffer.length - offset) {
      throw new IndexOutOfBoundsException("Length must be greater than zero and less than " +
        "largest possible length");
    }

    // Handle zero length request:
    if (length == 0) {
      return 0;
    }
    byte character = (byte) read();
    // Return -1 in cases where there are no bytes left to be read:
    if (character == -1) {
      return -1;
    }
    buffer[offset] = character;
    int processed = 1;
    try {
      // Copies bytes until length is reached or the stream ends, so a call can fill fewer than
      // length bytes.
      while (processed < length && character != -1) {
        character = (byte) read();
        if (character == -1) {
          // continue goes back to the loop test, which now fails, ending the loop.
          continue;
        }
        buffer[offset + processed] = character;
        processed++;
      }
    }
    // If there is a problem finding the next buffer to fill then return
    catch (IOException e) {
      // Bytes already copied are returned as the count instead of being lost with the exception.
      return processed;
    }
    return processed;
  }

  private void readAhead() throws IOException {

    int next;
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // Keep reading from the input stream until we reach either the end of stream or a newline
    while ((next = this.in.read()) != -1) {
      line.write(next);
      // The line terminator stays in the line, so output keeps it. With "\r\n", the '\r' ends one
      // line and the '\n' comes back alone as the next line.
      if (next == '\n' || next == '\r') {
        break;
      }
    }

    processBuffer(new StringBuilder(new String(line.toByteArray(), StandardCharsets.UTF_8)));

  }

  private void processBuffer(StringBuilder buffer) {

    // An empty buffer happens only at end of stream. Nothing is queued, so read() reports -1.
    if (buffer.length() == 0) {
      return;
    }
    // Process the line with the string replacer
    String currentLine = stringReplacer.replace(buffer.toString());
    // Convert to byte array and place the bytes in the queue
    for (byte character : currentLine.getBytes(StandardCharsets.UTF_8)) {
      this.outputQueue.offer(character);
    }

  }

}
