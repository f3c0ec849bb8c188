package com.torneno.core.expr.portable.dataprotocol;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.storage.StorageString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link WriteDataProtocol} that gives support for storing large strings
 * by breaking them up into smaller chunks on writes, and piecemeal
 * building up the resulting strings on reads.
 * <p>
 * This is an example of the chain of responsibility pattern in action.
 *
 */
public class WriteDataProtocolStringChunker implements WriteDataProtocol {
    /**
     * The default maximum number of chunks.
     */
    public static final int DEFAULT_MAXIMUM_CHUNKS = 1_000_000;

    /**
     * The default maximum string length.
     */
    protected static final int DEFAULT_MAXIMUM_STRING_LENGTH = 8192;

    /**
     * Lower bound applied to the configured maximum string length.
     */
    public static final int DEFAULT_MINIMUM_STRING_LENGTH = 100;

    /**
     * Value of the maximum chunk count when chunking is disabled.
     */
    public static final int CHUNKING_DISABLED = -1;

    private final int maximumStringLength;
    private final int maximumChunks;

    private static final String EMPTY_STRING = "";

    private WriteDataProtocol chain;

    /**
     * Constructor uses default values.
     *
     * @param chain
     *      the write data protocol implementation to chain to.
     */
    public WriteDataProtocolStringChunker(WriteDataProtocol chain) {
        this(chain, DEFAULT_MAXIMUM_STRING_LENGTH, DEFAULT_MAXIMUM_CHUNKS);
    }

    /**
     * @param chain
     *      the write data protocol implementation to chain to.
     * @param maximumStringLength
     *      the maximum string length
     * @param maximumChunks
     *      number of chunks allowed
     */
    public WriteDataProtocolStringChunker(WriteDataProtocol chain, int maximumStringLength, int maximumChunks) {
        if (chain == null) {
            throw new NullPointerException("chain");
        }

        this.chain = chain;
        // The stored length is never below DEFAULT_MINIMUM_STRING_LENGTH (100), whatever smaller
        // value is passed in. The default of 8192 stays 8192.
        this.maximumStringLength = Math.max(DEFAULT_MINIMUM_STRING_LENGTH, maximumStringLength);

        // A negative chunk count together with an unbounded string length disables chunking;
        // otherwise the chunk count is kept so that the total length fits in an int.
        if (maximumChunks < 0 && (maximumStringLength == Integer.MAX_VALUE)) {
            this.maximumChunks = CHUNKING_DISABLED;
        } else {
            // Dividing Integer.MAX_VALUE by the stored length keeps length times chunks within an int.
            // With defaults this is min(2147483647 / 8192, 1_000_000) = 262143 chunks. The result
            // is never below 1.
            this.maximumChunks = Math.max(1, Math.min(Integer.MAX_VALUE / this.maximumStringLength, maximumChunks));
        }
    }

    /**
     * @return the maximum string size which should be split into chunks
     */
    public int getMaximumStringLength() {
        return maximumStringLength;
    }

    /**
     * @return the maximum number of chunks allowed.
     */
    public int getMaximumChunks() {
        return maximumChunks;
    }

    /**
     * @return TRUE if chunking is disabled
     */
    public boolean isChunkingDisabled() {
        // This is true only when the constructor received a negative chunk count together with
        // Integer.MAX_VALUE as the length.
        return this.maximumChunks < 0;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation reassembles strings that were stored as chunks under
     * synthetic keys appended to the original key.
     */
    @Override
    public <T> Box<T> select(DataProtocolKey key, Type<T> type) {
        // Only string-stored types are chunked. All other types pass straight through to the
        // chain.
        if (!(type.getStorage() instanceof StorageString)) {
            return chain.select(key, type);
        }

        // Null means the base key holds no value, which is different from an empty string.
        List<String> listOfChunks = retrieveChunksPiecemeal(key, type);
        if (listOfChunks == null) {
            return Box.of(null);
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (String chunk : listOfChunks) {
            stringBuilder.append(chunk);
        }
        return (Box<T>) Box.of(stringBuilder.toString());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Map<DataProtocolKey, T> select(DataProtocolKey[] keys, Type<T> type) {
        if (!(type.getStorage() instanceof StorageString)) {
            return chain.select(keys, type);
        }
        throw new UnsupportedOperationException("Not supported for StorageString");
    }

    @Override
    public Set<String> selectAllBasesInScope(String scope) {
        return chain.selectAllBasesInScope(scope);
    }

    /**
     * Given the key and type information for the "first chunk", piecemeal retrieve all subsequent data pieces
     * for that same key. Store each chunk as an entry in a {@code List<String>}.
     *
     * @param key
     *      the key for the top most chunk
     * @param type
     *      the data type for all chunk values
     *
     * @return
     *      A List of Strings, where each element represents a fractional piece of the final string. The logical
     *      sequencing of entries in this list may be implied by the value of the {@code key} parameter. If there
     *      is no value corresponding to {@code key} at all, then the return value is null.
     */
    protected <PT> List<String> retrieveChunksPiecemeal(DataProtocolKey key, Type<PT> type) {
        // The base key holds the first chunk. Later chunks sit under synthetic keys "c1", "c2" and
        // so on.
        Box<String> resultBox = (Box<String>) (Box<?>) chain.select(key, type);
        if (resultBox.isNull()) {
            return null;
        }

        List<String> listOfStrings = new ArrayList<String>();
        // An empty box is read as "" so that it can start the list.
        String string = (resultBox.isEmpty() ? EMPTY_STRING : resultBox.openNonNullable());
        listOfStrings.add(string);

        // A first value shorter than the maximum length cannot have been split. A value of exactly
        // the maximum length means more chunks may follow.
        if (isChunkingDisabled() || (string.length() < this.getMaximumStringLength())) {
            return listOfStrings;
        }

        // Only check up to "maximumChunks" sequential chunks.
        int maximumChunks = this.getMaximumChunks();
        // At most maximumChunks entries are read, counting the base key, so synthetic keys run
        // from c1 to c(maximumChunks - 1).
        for (int chunk = 1; chunk < maximumChunks; chunk++) {
            DataProtocolKey chunkKey = key.appendSynthetic("c" + chunk);
            Box<String> chunkValueBox = (Box<String>) (Box<?>) chain.select(chunkKey, type);
            // A missing chunk ends the sequence.
            if (chunkValueBox.isNullOrEmpty()) {
                break;
            }

            String chunkValue = chunkValueBox.openNonNullable();
            listOfStrings.add(chunkValue);

            // An empty chunk is the terminator written after a final chunk that was exactly full.
            // It is kept in the list so the list size matches the stored key count.
            if (EMPTY_STRING.equals(chunkValue)) {
                // Last chunk was an empty string.
                break;
            }
        }

        return listOfStrings;
    }

    @Override
    public boolean containsKey(DataProtocolKey key) {
        return chain.containsKey(key);
    }

    @Override
    public <T> void upsert(DataProtocolKey key, Type<T> type, T value, AnnotationList annotationList,
            ReadDataProtocol.KeyStatus keyStatus) {
        if (!(type.getStorage() instanceof StorageString) || isChunkingDisabled()) {
            chain.upsert(key, type, value, annotationList, keyStatus);
            return;
        }

        // The key status is resolved first, because a new key skips reading existing chunks.
        keyStatus = keyStatus.resolve(this, key);

        // We may be performing an update on an existing attribute.
        // Retrieve information about what may be there.
        //
        List<String> existingChunks = (keyStatus.isNew() ? null : retrieveChunksPiecemeal(key, type));

        // Next step is storage.
        //
        final int maxStringLength = this.getMaximumStringLength();
        // The count includes the base key, so an unchunked value counts as 1.
        final int existingChunkCount = (existingChunks != null ? existingChunks.size() : 0);
        int cursor = 0;
        // Any value that is not a String is stored as null.
        value = (value instanceof String ? value : null);
        String string = (String) value;
        if (value == null) {
            // Only store the null when the key already has a value or is new.
            //
            if (existingChunks != null || keyStatus.isNew()) {
                chain.upsert(key, type, null, annotationList, keyStatus);
            }
        } else if (string.length() < maxStringLength && (existingChunks == null || !string.equals(existingChunks.get(0)))) {
            // Not so fast ... if we are UPDATING an existing key of type STRING and the existing String
            // does NOT exceed the maximum String length, then DO NOT delegate to the chained protocol if
            // the existing string matches what we are setting it to.
            //
            chain.upsert(key, type, value, annotationList, keyStatus);
        } else {
            // A string that matches an unchunked existing value also reaches here. Its single
            // chunk equals the stored one, so nothing is written.
            char[] allChars = string.toCharArray();
            int length = allChars.length;

            // Reject strings that would need more chunks than allowed.
            long maximumTotalLength = (long) maxStringLength * getMaximumChunks();
            if (length > maximumTotalLength) {
                throw new DataProtocolRuntimeException("Cannot store String, length too large [" + length + "], " +
                        "exceeds length [" + maximumTotalLength + "], which is [" + getMaximumChunks() +
                        "] chunks of length [" + maxStringLength + "].");
            }

            int bufferLength = 0;
            // Chunk 0 goes to the base key and chunk n goes to "c" + n. For example, 250
            // characters with a length of 100 give base, c1 and c2, holding 100, 100 and 50
            // characters.
            for (int startIndex = 0; startIndex < length; startIndex += maxStringLength) {
                DataProtocolKey key1;
                if (startIndex > 0) {
                    cursor++;
                    key1 = key.appendSynthetic("c" + cursor);
                } else {
                    key1 = key;
                }
                DataProtocolKey chunkKey = key1;
                bufferLength = Math.min(maxStringLength, length - startIndex);
                String chunk = new String(allChars, startIndex, bufferLength);
                // Positions that already exist are rewritten only when their content differs. New
                // positions are inserted.
                if (cursor < existingChunkCount) {
                    if (!chunk.equals(existingChunks.get(cursor))) {
                        chain.update(chunkKey, type, (T) chunk, annotationList);
                    }
                } else {
                    chain.insert(chunkKey, type, (T) chunk, annotationList);
                }
            }
            // When the last chunk is exactly full, an empty "" chunk is stored after it. Readers
            // stop there, because a full chunk otherwise tells them to keep reading. For example,
            // 200 characters with a length of 100 give base, c1 and c2 = "".
            if (bufferLength == maxStringLength) {
                cursor++;
                DataProtocolKey chunkKey = key.appendSynthetic("c" + cursor);
                if (cursor < existingChunkCount) {
                    if (!EMPTY_STRING.equals(existingChunks.get(cursor))) {
                        chain.update(chunkKey, type, (T) EMPTY_STRING, annotationList);
                    }
                } else {
                    chain.insert(chunkKey, type, (T) EMPTY_STRING, annotationList);
                }
            }
        }

        // Stale trailing chunks are removed. For example, 5 existing entries (base, c1 to c4)
        // replaced by 2 (cursor 1) delete c2, c3 and c4. A null or short value leaves cursor at 0
        // and deletes every synthetic chunk.
        if (cursor < existingChunkCount) {
            // Trim off excess baggage because we have fewer chunks than
            // we used to. Call the chain to delete the keys.
            int firstChunkToRemove = cursor + 1;
            DataProtocolKey[] keysToRemove = new DataProtocolKey[existingChunkCount - firstChunkToRemove];
            for (int chunkToRemove = firstChunkToRemove; chunkToRemove < existingChunkCount; chunkToRemove++) {
                keysToRemove[chunkToRemove - firstChunkToRemove] = key.appendSynthetic("c" + chunkToRemove);
            }
            chain.deleteKeyOfType(keysToRemove, Type.STRING);
        }
    }

    @Override
    public <T> void insert(DataProtocolKey key, Type<T> type, T value, AnnotationList annotationList) {
        // An insert is an upsert on a key known to be new, so no existing chunks are read.
        upsert(key, type, value, annotationList, ReadDataProtocol.KeyStatus.NEW);
    }

    @Override
    public <T> void update(DataProtocolKey key, Type<T> type, T value, AnnotationList annotationList) {
        // An update treats the key as present and reads its chunks for comparison and trimming.
        upsert(key, type, value, annotationList, ReadDataProtocol.KeyStatus.CONTAINED);
    }

    @Override
    public <T> void upsert(DataProtocolKey key, Type<T> type, T value, AnnotationList annotationList) {
        upsert(key, type, value, annotationList, ReadDataProtocol.KeyStatus.UNKNOWN);
    }

    /**
     * Deletes each key with the type at the same index.
     *
     * @param keys
     *      the keys to be deleted
     * @param typeOfKeyValue
     *      the type associated with the key to be deleted.
     */
    @Override
    public void deleteKeyOfType(DataProtocolKey[] keys, Type[] typeOfKeyValue) {
        // Both arrays are indexed together, so typeOfKeyValue must be at least as long as keys.
        for (int i = 0; i < keys.length; i++) {
            deleteKeyOfType(keys[i], typeOfKeyValue[i]);
        }
    }

    @Override
    public void deleteKeyOfType(DataProtocolKey key, Type type) {
        if (!(type.getStorage() instanceof StorageString) || isChunkingDisabled()) {
            chain.deleteKeyOfType(key, type);
            return;
        }

        // The base value decides whether chunk keys exist at all.
        Box<String> existingStringBox = chain.<String>select(key, type);
        if (existingStringBox.isNullOrEmpty()) {
            chain.deleteKeyOfType(key, type);
            return;
        }

        String string = existingStringBox.openNonNullable();
        if (string.length() < this.getMaximumStringLength()) {
            // Strings shorter than the maximum length are never chunked.
            chain.deleteKeyOfType(key, type);
            return;
        }

        int maximumChunks = this.getMaximumChunks();
        // The base key is deleted before the chunks.
        chain.deleteKeyOfType(key, type);
        for (int chunk = 1; chunk < maximumChunks; chunk++) {
            DataProtocolKey chunkKey = key.appendSynthetic("c" + chunk);
            // Each chunk is read before it is deleted, because its content decides whether to go
            // on. A missing chunk or the "" terminator ends the walk, and that key is still
            // deleted.
            Box<String> chunkValueBox = chain.<String>select(chunkKey, type);
            chain.deleteKeyOfType(chunkKey, type);
            if (chunkValueBox.isNullOrEmpty()) {
                return;
            }

            String chunkValue = chunkValueBox.openNonNullable();
            if (EMPTY_STRING.equals(chunkValue)) {
                return;
            }
        }
    }

    @Override
    public int addAndGet(DataProtocolKey key, int delta) {
        return chain.addAndGet(key, delta);
    }

    @Override
    public void setAtomicCounter(DataProtocolKey key, int value) {
        chain.setAtomicCounter(key, value);
    }

    @Override
    public long getValueSizeLimitBytes() {
        return chain.getValueSizeLimitBytes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAtomicCounter(DataProtocolKey key) {
        return chain.getAtomicCounter(key);
    }
}
