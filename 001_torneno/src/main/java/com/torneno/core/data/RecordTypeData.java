/*
 * Holds the loaded properties of a record type as an immutable value that can only be created
 * through its nested Builder, which comes from Builder.init(), is filled by chained setters, and
 * then build() copies every field across. The builder turns RecordActionDisplayData entries into
 * ImmutableDictionary maps up front, so the built object stores dictionaries rather than action
 * objects. Getters hand back the stored values, except that the action dictionaries come back as a
 * fresh array and the sync source type is hidden unless the type is synced.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;

import java.util.Arrays;

public final class RecordTypeData {
        /**
         * Stored boxed so the builder can leave it unset; getId unboxes it, so calling getId when
         * no id was given throws NullPointerException.
         */
        private final Long id;
        private final String name;
        private final String pluralName;
        private final String urlStub;
        /**
         * Null only when the builder's listActionDisplayData setter was never called, because that
         * setter maps a null argument to an empty array.
         */
        private final ImmutableDictionary[] listActionDisplayData;
        private final Type sourceType;
        private final boolean isSynced;
        private final String syncSourceType;
        private final boolean canUseFieldReferences;
        private final boolean recordTypeNotFoundOrInsufficientPrivileges;

        private RecordTypeData(Builder builder) {
            this.id = builder.id;
            this.name = builder.name;
            this.pluralName = builder.pluralName;
            this.urlStub = builder.urlStub;
            this.listActionDisplayData = builder.listActionDisplayData;
            this.sourceType = builder.sourceType;
            this.isSynced = builder.isSynced;
            this.syncSourceType = builder.syncSourceType;
            this.canUseFieldReferences = builder.canUseFieldReferences;
            this.recordTypeNotFoundOrInsufficientPrivileges = builder.recordTypeNotFoundOrInsufficientPrivileges;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPluralName() {
            return pluralName;
        }

        public String getUrlStub() {
            return urlStub;
        }

        /**
         * Returns a new array on each call, empty when no list was set, so callers cannot replace
         * entries in this object's array; the dictionaries inside are the same instances.
         */
        public ImmutableDictionary[] getListActionDisplayData() {
            return listActionDisplayData == null
                    ? new ImmutableDictionary[0]
                    : Arrays.copyOf(listActionDisplayData, listActionDisplayData.length);
        }

        public Type getSourceType() {
            return sourceType;
        }

        public boolean getIsSynced() {
            return isSynced;
        }

        public String getSyncSourceType() {
            // A source type passed to the builder is ignored while isSynced is false, so readers
            // never see a sync source for an unsynced record type.
            return isSynced ? syncSourceType : null;
        }

        public boolean canUseFieldReferences() {
            return canUseFieldReferences;
        }

        public boolean recordTypeNotFoundOrInsufficientPrivileges() {
            return recordTypeNotFoundOrInsufficientPrivileges;
        }

        public static final class Builder {
            private Long id;
            private String name;
            private String pluralName;
            private String urlStub;
            private ImmutableDictionary[] listActionDisplayData;
            private Type sourceType;
            private boolean isSynced;
            private String syncSourceType;
            private boolean canUseFieldReferences;
            private boolean recordTypeNotFoundOrInsufficientPrivileges;

            /**
             * Private so instances come only from init().
             */
            private Builder() {}

            public static Builder init() {
                return new Builder();
            }

            public RecordTypeData build() {
                return new RecordTypeData(this);
            }

            public Builder id(Long id) {
                this.id = id;
                return this;
            }

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder pluralName(String pluralName) {
                this.pluralName = pluralName;
                return this;
            }

            public Builder urlStub(String urlStub) {
                this.urlStub = urlStub;
                return this;
            }

            public Builder listActionDisplayData(RecordActionDisplayData[] listActionDisplayData) {
                // Converts each action to its dictionary form when it is set; for example, two
                // actions give a two-element array of maps, each with the keys referenceKey and
                // uuid. A null argument yields an empty array.
                this.listActionDisplayData = listActionDisplayData == null
                        ? new ImmutableDictionary[0]
                        : Arrays.stream(listActionDisplayData)
                                .map(RecordActionDisplayData::toDictionary)
                                .toArray(ImmutableDictionary[]::new);
                return this;
            }

            public Builder sourceType(Type sourceType) {
                this.sourceType = sourceType;
                return this;
            }

            public Builder isSynced(boolean isSynced) {
                this.isSynced = isSynced;
                return this;
            }

            public Builder syncSourceType(String syncSourceType) {
                this.syncSourceType = syncSourceType;
                return this;
            }

            public Builder canUseFieldReferences(boolean canUseFieldReferences) {
                this.canUseFieldReferences = canUseFieldReferences;
                return this;
            }

            public Builder recordTypeNotFoundOrInsufficientPrivileges(boolean recordTypeNotFoundOrInsufficientPrivileges) {
                this.recordTypeNotFoundOrInsufficientPrivileges = recordTypeNotFoundOrInsufficientPrivileges;
                return this;
            }
        }

        /**
         * Pairs a reference key with a UUID for one list action, which the builder converts with
         * toDictionary.
         */
        public static final class RecordActionDisplayData {
            private final String referenceKey;
            private final String uuid;

            public RecordActionDisplayData(String referenceKey, String uuid) {
                this.referenceKey = referenceKey;
                this.uuid = uuid;
            }

            /**
             * Wraps both fields as string values under keys matching the field names, the shape
             * read back through the listActionDisplayData property of RecordTypeReference.
             */
            public ImmutableDictionary toDictionary() {
                return ImmutableDictionary.of(
                    "referenceKey", Type.STRING.valueOf(referenceKey),
                    "uuid", Type.STRING.valueOf(uuid)
                );
            }
        }
    }
