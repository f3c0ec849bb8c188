package com.torneno.core.util;

import com.torneno.core.CharsetConstants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link java.io.ByteArrayOutputStream}-like stream that calculates a hash of the bytes written to it.
 * 
 */
public class DigestingByteArrayOutputStream extends OutputStream implements ByteProcessingOutputStream {

    /**
     * One shared reducer. This stream keeps only the running digest, not the bytes written.
     */
    private static final FnvHashingByteReducer byteReducer = FnvHashingByteReducer.getInstance();
    private long digest;
    /**
     * Wraps this stream, so writeInt, writeDouble, writeLong and writeString pass their big-endian
     * bytes through write(int) into the digest.
     */
    private DataOutputStream dataWriter = new DataOutputStream(this);

    public DigestingByteArrayOutputStream() {
        digest = byteReducer.init();
    }

    /**
     * Writes the byte to the stream and recalculates the digest.
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) {
        // Only the low eight bits count: 0x1FF digests the same as 0xFF.
        digest = byteReducer.reduce(digest, (byte) b);
    }

    /**
     * Writes the int to the stream and recalculates the digest.
     * @see com.torneno.core.util.ByteProcessingOutputStream#writeInt(int)
     */
    public void writeInt(int i) {
        try {
            // write(int) here throws no IOException; the checked exception that DataOutputStream
            // declares is rethrown unchecked.
            dataWriter.writeInt(i);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public void writeDouble(double d) {
        try {
            dataWriter.writeDouble(d);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public void writeLong(long l) {
        try {
            dataWriter.writeLong(l);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    };
    
    public void writeString(String s) {
        try {
          // The prefix is s.length(), a count of UTF-16 chars, which can differ from the number of
          // encoded bytes that follow. A null s throws NullPointerException.
          dataWriter.writeInt(s.length());
          dataWriter.write(s.getBytes(CharsetConstants.UTF8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the current, hashed value of the bytes written to this stream.
     */
    public long getDigest() {
        return digest;
    }

    /**
     * No-op.
     * @see java.io.OutputStream#close()
     */
    public void close() {
        // no-op
    }

}
