/*
 * Storage for parse-tree values. Trees are kept and converted by reference, and deep copies share
 * the same instance. Conversion to or from typed storage returns null for anything that is not a
 * Tree. Hash bytes come from the tree's textual form. Every tree is reported as a non-serializable
 * PARSE_TREE value. Arrays of trees go through StorageParseTreeArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.util.Optional;

public final class StorageParseTree extends StorageAtom<Tree> {
    private static final long serialVersionUID = 1L;

    private static final StorageParseTree INSTANCE = new StorageParseTree();

    static final Tree[] EMPTY_ARRAY = new Tree[0];
    /**
     * Each non-null tree weighs 1, whatever its size.
     */
    private static final int MEMORY_WEIGHT = 1;

    public static StorageParseTree getInstance() {
        return INSTANCE;
    }

    private StorageParseTree() {
    }

    @Override
    public StorageArray getArrayStorage() {
        return StorageParseTreeArray.getInstance();
    }

    @Override
    public Class<Tree> getStorageClass() {
        return Tree.class;
    }

    @Override
    public boolean isInstance(Object o) {
        return o instanceof Tree;
    }

    @Override
    public Tree[] newArray(int size) {
        // A size of 0 returns the shared EMPTY_ARRAY.
        return (size != 0) ? new Tree[size] : EMPTY_ARRAY;
    }

    @Override
    public long getMemoryWeight(Tree storageValue) {
        return (storageValue == null) ? 0 : MEMORY_WEIGHT;
    }

    @Override
    public Tree toTypedValueStorage(final Type<Tree> expectedType, final Object storageValue) {
        // A non-Tree input, including null, becomes null instead of throwing.
        if (storageValue instanceof Tree) {
            return (Tree)storageValue;
        }
        else {
            return null;
        }
    }

    @Override
    public Tree fromTypedValueStorage(final Type<Tree> expectedType, final Object typedValueStorage) {
        if (typedValueStorage instanceof Tree) {
            return (Tree)typedValueStorage;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the same tree; no copy is made.
     */
    @Override
    public Tree deepCopyOf(final Tree object) {
        return object;
    }

    @Override
    public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<Tree> type, Tree value) {
        // value must be non-null. The bytes hashed are the string from toString(true), so two
        // trees with the same text give the same bytes.
        outputStream.writeString(value.toString(true));
    }

    @Override
    public Optional<Type> getNonSerializableType(final Tree value, final Type<Tree> type) {
        // The same type is reported for every tree, whatever type is passed in.
        return Optional.of(Type.PARSE_TREE);
    }
}
