/*
 * Holds the descriptive data of one record action as final fields, created only through the nested
 * Builder because the constructor is private. A caller starts with Builder.init(), chains setters
 * that each return the builder, and calls build(), which copies the builder's current values into
 * a new instance. Later changes to the builder do not affect instances already built. The getters
 * for the two boxed numeric ids turn a missing value into -1, and RecordAction maps that -1 to a
 * null value. Other getters return fields as stored, so any field never set on the builder reads
 * as null, or false for the booleans.
 */
package com.torneno.core.data;

public final class RecordActionData {
    private final String referenceKey;
    private final String visibilityExpr;
    /**
     * Boxed so that an absent process model id can be stored as null; the getter reports that as
     * -1.
     */
    private final Long processModelId;
    private final String processModelUuid;
    private final String processModelName;
    private final String processModelDescription;
    private final String titleSource;
    private final String title;
    private final String iconId;
    private final String description;
    private final String descriptionSource;
    private final String recordTypeUrlStub;
    private final String opaqueRelatedActionId;
    /**
     * Boxed like the other ids, but its getter has no fallback for null.
     */
    private final Long id;
    private final boolean isRelatedAction;
    private final boolean isProcessModelVisible;
    /**
     * Boxed so that absence can be stored; see getRecordTypeId for the -1 fallback.
     */
    private final Long recordTypeId;
    private final String recordTypeUuid;
    private final String recordTypeName;
    private final String dialogSize;
    private final String securityType;

    /**
     * Copies every builder field into this object's final fields, so the builder can be changed or
     * reused afterwards without affecting this instance.
     */
    private RecordActionData(Builder builder) {
        this.referenceKey = builder.referenceKey;
        this.visibilityExpr = builder.visibilityExpr;
        this.processModelId = builder.processModelId;
        this.processModelUuid = builder.processModelUuid;
        this.titleSource = builder.titleSource;
        this.title = builder.title;
        this.processModelName = builder.processModelName;
        this.processModelDescription = builder.processModelDescription;
        this.iconId = builder.iconId;
        this.description = builder.description;
        this.descriptionSource = builder.descriptionSource;
        this.recordTypeUrlStub = builder.recordTypeUrlStub;
        this.opaqueRelatedActionId = builder.opaqueRelatedActionId;
        this.id = builder.id;
        this.isRelatedAction = builder.isRelatedAction;
        this.isProcessModelVisible = builder.isProcessModelVisible;
        this.recordTypeId = builder.recordTypeId;
        this.recordTypeUuid = builder.recordTypeUuid;
        this.recordTypeName = builder.recordTypeName;
        this.dialogSize = builder.dialogSize;
        this.securityType = builder.securityType;
    }

    public String getReferenceKey() {
        return referenceKey;
    }

    public String getVisibilityExpr() {
        return visibilityExpr;
    }

    /**
     * Returns -1 when no process model id was set, for example an unset id gives -1 while 42L
     * gives 42.
     */
    public long getProcessModelId() {
        return processModelId == null ? -1L : processModelId;
    }

    public String getProcessModelUuid() {
        return processModelUuid;
    }

    public String getProcessModelName() {
        return processModelName;
    }

    public String getProcessModelDescription() {
        return processModelDescription;
    }

    public String getTitleSource() {
        return titleSource;
    }

    public String getTitle() {
        return title;
    }

    public String getIconId() {
        return iconId;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionSource() {
        return descriptionSource;
    }

    public String getRecordTypeUrlStub() {
        return recordTypeUrlStub;
    }

    public String getOpaqueRelatedActionId() {
        return opaqueRelatedActionId;
    }

    /**
     * Unboxes id directly, so id must have been set on the builder; a null id makes this call
     * throw NullPointerException.
     */
    public long getId() {
        return id;
    }

    public boolean isRelatedAction() {
        return isRelatedAction;
    }

    public boolean isProcessModelVisible() {
        return isProcessModelVisible;
    }

    /**
     * Returns -1 when no record type id was set, matching getProcessModelId.
     */
    public long getRecordTypeId() {
        return recordTypeId == null ? -1L : recordTypeId;
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public String getRecordTypeName() {
        return recordTypeName;
    }

    public String getDialogSize() {
        return dialogSize;
    }

    public String getSecurityType(){
        return securityType;
    }

    /**
     * Mutable collector of values for one RecordActionData; every setter stores its argument
     * unchanged, accepting null, and returns this builder for chaining.
     */
    public static final class Builder {
        private String referenceKey;
        private String visibilityExpr;
        private Long processModelId;
        private String processModelUuid;
        private String processModelName;
        private String processModelDescription;
        private String titleSource;
        private String title;
        private String iconId;
        private String description;
        private String descriptionSource;
        private String recordTypeUrlStub;
        private String opaqueRelatedActionId;
        private Long id;
        private boolean isRelatedAction;
        private boolean isProcessModelVisible;
        private Long recordTypeId;
        private String recordTypeUuid;
        private String recordTypeName;
        private String dialogSize;
        private String securityType;

        /**
         * Private so that Builder.init() is the only way to get a builder.
         */
        private Builder() {}

        public static Builder init() {
            return new Builder();
        }

        /**
         * May be called more than once; each call gives a new instance holding the values set at
         * that moment.
         */
        public RecordActionData build() {
            return new RecordActionData(this);
        }

        public Builder referenceKey(String referenceKey) {
            this.referenceKey = referenceKey;
            return this;
        }

        public Builder visibilityExpr(String visibilityExpr) {
            this.visibilityExpr = visibilityExpr;
            return this;
        }

        /**
         * Passing null records that there is no process model id, which the built object reports
         * as -1.
         */
        public Builder processModelId(Long processModelId) {
            this.processModelId = processModelId;
            return this;
        }

        public Builder processModelUuid(String processModelUuid) {
            this.processModelUuid = processModelUuid;
            return this;
        }

        public Builder processModelName(String processModelName) {
            this.processModelName = processModelName;
            return this;
        }

        public Builder processModelDescription(String processModelDescription) {
            this.processModelDescription = processModelDescription;
            return this;
        }

        public Builder titleSource(String titleSource) {
            this.titleSource = titleSource;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder iconId(String iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder descriptionSource(String descriptionSource) {
            this.descriptionSource = descriptionSource;
            return this;
        }

        public Builder recordTypeUrlStub(String recordTypeUrlStub) {
            this.recordTypeUrlStub = recordTypeUrlStub;
            return this;
        }

        public Builder opaqueRelatedActionId(String opaqueRelatedActionId) {
            this.opaqueRelatedActionId = opaqueRelatedActionId;
            return this;
        }

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        /**
         * Left unset, this flag and isProcessModelVisible stay false, Java's default for boolean
         * fields.
         */
        public Builder isRelatedAction(boolean isRelatedAction) {
            this.isRelatedAction = isRelatedAction;
            return this;
        }

        public Builder isProcessModelVisible(boolean isProcessModelVisible) {
            this.isProcessModelVisible = isProcessModelVisible;
            return this;
        }

        /**
         * Passing null records that there is no record type id, which the built object reports as
         * -1.
         */
        public Builder recordTypeId(Long recordTypeId) {
            this.recordTypeId = recordTypeId;
            return this;
        }

        public Builder recordTypeUuid(String recordTypeUuid) {
            this.recordTypeUuid = recordTypeUuid;
            return this;
        }

        public Builder recordTypeName(String recordTypeName) {
            this.recordTypeName = recordTypeName;
            return this;
        }

        public Builder dialogSize(String dialogSize) {
            this.dialogSize = dialogSize;
            return this;
        }

        public Builder securityType(String securityType) {
            this.securityType = securityType;
            return this;
        }
    }
}
