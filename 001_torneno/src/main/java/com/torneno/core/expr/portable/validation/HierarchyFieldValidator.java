/*
 * Validates and normalizes HierarchyField component records. validate stores the label for error
 * messages, runs the shared label-position check, and defaults or checks the layout. When nodes
 * exist, it checks each node and its direct children, checks that the nodes form a parent-to-child
 * path, and rewrites every Document Image in the tree to carry an opaque id. Document ids are
 * gathered first so their latest versions can be fetched in one service call, and that version map
 * is handed to the opaque id maker. The label field is set at the start of each validate call and
 * read by every failure message.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DocumentImageConstants;
import com.torneno.core.expr.portable.cdt.HierarchyFieldLayout;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdAttribute;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HierarchyFieldValidator extends Validator {

    private static Set<String> COMPONENT_NAMES = Collections.singleton("HierarchyField");

    private static final String NODES_FIELD = "nodes";
    private static final String LABEL_FIELD = "label";
    private static final String ATTRIBUTES_FIELD = "@attributes";
    private static final String ANY_ATTRIBUTE_FIELD = "@anyAttribute";

    private final OpaqueIdMakerDriver opaqueIdMakerDriver;
    private final PortableContentVersionService portableContentVersionService;
    private final HasLabelPositionValidator hasLabelPosition;

    // Label of the component being validated, used in error messages
    private String label;

    public HierarchyFieldValidator(OpaqueIdMakerDriver opaqueIdMakerDriver,
                                   HasLabelPositionValidator hasLabelPosition,
                                   PortableContentVersionService portableContentVersionService) {
        this.opaqueIdMakerDriver = opaqueIdMakerDriver;
        this.hasLabelPosition = hasLabelPosition;
        this.portableContentVersionService = portableContentVersionService;
    }

    @Override
    public Record validate(Record record, AppianScriptContext context) {
        // The session is null when no context is given; it is only passed on to
        // updateDocumentLinks, where saveOpaqueIdInAttributes uses it.
        Session session = (context != null) ? context.getSession() : null;
        this.label = (String) record.get(LABEL_FIELD);

        // Validate using individual validation behavior
        record = hasLabelPosition.validate(record, LabelPositions.HIERARCHY_FIELD);
        // Label position and layout are handled before the nodes, so a record with a bad layout
        // fails before any node is checked.
        record = validateLayout(record);

        boolean isReact = Validators.isReactClient(context);

        // Nodes are processed only when the array is present and non-empty; otherwise the record
        // is returned after the label and layout steps.
        Record[] nodes = (Record[]) record.get(NODES_FIELD);
        if (nodes != null && nodes.length > 0) {
            // Node fields are checked first, so every top-level and child id has passed validateId
            // before the ancestry check compares ids.
            validateNodes(nodes, isReact);

            ensureNodesAreChildrenOfAncestor(nodes);

            // Collects document ids from Document Images anywhere in the tree, including nested
            // children at any depth, with repeats removed by the set.
            Set<Integer> documentIds = extractDocumentLinks(nodes);
            int count = documentIds.size();
            Map<Long, Integer> cachedVersionMap = null;
            if (count > 0) {
                Long[] longDocIds = new Long[count];
                int i = 0;
                for (Integer id : documentIds) {
                    longDocIds[i++] = id.longValue();
                }
                // Versions are read back by the same index as longDocIds, so this relies on one
                // entry per id in input order; a null result leaves cachedVersionMap null when it
                // is handed on.
                int[] docVersions = portableContentVersionService.getLatestVersions(longDocIds);
                if (docVersions != null) {
                    cachedVersionMap = new HashMap<>(count);
                    for (i = 0; i < count; ++i) {
                        cachedVersionMap.put(longDocIds[i], docVersions[i]);
                    }
                }
            }

            // A new opaque id cache per call means each distinct document id gets its opaque id
            // made once, and later images of the same document reuse it.
            nodes = updateDocumentLinks(session, nodes, new HashMap<>(), cachedVersionMap);
            // The rebuilt node array replaces the original nodes field on the returned record.
            record = record.setStorage(NODES_FIELD, nodes);
        }

        return record;
    }

    @Override
    public Set<String> getComponentNames() {
        return COMPONENT_NAMES;
    }

    /**
     * A null or empty layout becomes TREE. Any other value must match a HierarchyFieldLayout
     * constant name exactly, case included, because enum valueOf is case-sensitive.
     */
    private Record validateLayout(Record record) {
        String layout = (String) record.get("layout");

        if (layout == null || layout.isEmpty()) {
            // Set the default if unspecified
            record = record.set(DefaultSession.getDefaultSession(), "layout",
                Type.STRING.valueOf(HierarchyFieldLayout.TREE.name()));
        } else {
            try {
                // If given make sure it matches a valid layout
                HierarchyFieldLayout.valueOf(layout);
            } catch (Exception e) {
                // Any exception from valueOf becomes the layout error, carrying the label and the
                // rejected value.
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_INVALID_LAYOUT, this.label, layout);
            }
        }

        return record;
    }

    /**
     * Each top-level node is checked with child index 0. Its direct children are then checked with
     * the parent's one-based position and their own one-based position; deeper descendants are not
     * visited here. Example: the second child of the third node is reported as node 3, child 2.
     */
    private void validateNodes(Record[] nodes, boolean isReact) {
        int length = nodes.length;
        for (int i = 0; i < length; i++) {
            Record node = nodes[i];
            int oneBasedNode = i + 1;
            // The top-level node gets its own empty set, so its id is not compared with the ids of
            // other top-level nodes.
            this.validateNode(node, new HashSet<>(), oneBasedNode, 0, isReact);

            Record[] children = (Record[]) node.get("children");
            if (children != null) {
                // All children of one node share this set, so two siblings with the same id fail,
                // while the same id under different parents does not.
                Set<String> idsSeen = new HashSet<>();
                for (int j = 0, childrenLength = children.length; j < childrenLength; j++) {
                    int oneBasedChild = j + 1;
                    this.validateNode(children[j], idsSeen, oneBasedNode, oneBasedChild, isReact);
                }
            }
        }
    }

    /**
     * Stops at the first failing check, so the order id, image, name, link decides which error a
     * node with several problems reports.
     */
    private void validateNode(Record node, Set<String> idsSeen, int nodeIndex, int oneBasedChildIndex, boolean isReact) {
        // Validate id
        this.validateId((String) node.get("id"), idsSeen, nodeIndex, oneBasedChildIndex);

        // Validate image
        this.validateImage((Variant) node.get("image"), nodeIndex, oneBasedChildIndex, isReact);

        // Validate name
        this.validateName((String) node.get("name"), nodeIndex, oneBasedChildIndex);

        // Validate link
        this.validateLink((Variant) node.get("link"), nodeIndex, oneBasedChildIndex);
    }

    /**
     * A child index of 0 selects the node error codes and a positive index the child codes, a
     * pattern all the per-field checks here follow.
     */
    private void validateId(String id, Set<String> idsSeen, int nodeIndex, int childIndex) {
        if (Strings.isBlank(id)) {
            if (childIndex == 0) {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_NODE_INVALID_ID, this.label, nodeIndex);
            } else {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_CHILD_INVALID_ID, this.label, nodeIndex, childIndex);
            }
        }

        boolean isRootNode = nodeIndex == 1 && childIndex == 0;
        boolean isChildNode = childIndex > 0;
        // Set.add returns false when the id is already present, which is how a repeat is detected.
        if ((isRootNode || isChildNode) && !idsSeen.add(id)) {
            if (childIndex == 0) {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_NODE_DUPLICATE_ID, this.label, nodeIndex, id);
            } else {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_CHILD_DUPLICATE_ID, this.label, nodeIndex, childIndex, id);
            }
        }
    }

    private void validateImage(Variant variantImage, int nodeIndex, int childIndex, boolean isReact) {
        // A missing image becomes the NULL type's null value, so the error message can still name
        // a type.
        Value image = null == variantImage ? Type.NULL.nullValue() : variantImage.getRuntimeValue();
        String type = image == null ? "Null" : image.getType().toString();
        // The type name is computed before this return, but React clients skip every image rule,
        // including the document requirement below.
        if (isReact) {
            // Images are not validated for the React client
            return;
        }
        if (image == null
            || image.isNull()
            || !Validators.isImageKind(image)
        ) {
            if (childIndex == 0) {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_NODE_INVALID_IMAGE, this.label, nodeIndex, type);
            } else {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_CHILD_INVALID_IMAGE, this.label, nodeIndex, childIndex, type);
            }
        }

        // For Document Images, ensure that there is a supplied documentId
        boolean isDocumentImage = Validators.isTypeOf(image, DocumentImageConstants.QNAME);
        // A Document Image must also name its document. Children are reported with the child
        // error code and both indices.
        if (isDocumentImage) {
            // Only the presence of the document id is checked, not its value, and a missing one
            // reports the same invalid-image codes as a wrong kind.
            Record value = (Record) image.getValue();
            Integer document = (Integer) value.get("document");
            if (document == null) {
                if (childIndex == 0) {
                    throw Validators.fail(ErrorCode.HIERARCHY_FIELD_NODE_INVALID_IMAGE, this.label, nodeIndex, type);
                } else {
                    throw Validators.fail(ErrorCode.HIERARCHY_FIELD_CHILD_INVALID_IMAGE, this.label, nodeIndex, childIndex, type);
                }
            }
        }
    }

    private void validateName(String name, int nodeIndex, int childIndex) {
        if (Strings.isBlank(name)) {
            if (childIndex == 0) {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_NODE_INVALID_NAME, this.label, nodeIndex);
            } else {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_CHILD_INVALID_NAME, this.label, nodeIndex, childIndex);
            }
        }
    }

    private void validateLink(Variant link, int nodeIndex, int childIndex) {
        if (link != null
            && !link.isNull()
            && !Validators.isLinkKind(link)) {
            String type = link.getType().toString();

            if (childIndex == 0) {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_NODE_INVALID_LINK, this.label, nodeIndex, type);
            } else {
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_CHILD_INVALID_LINK, this.label, nodeIndex, childIndex, type);
            }
        }
    }

    /**
     * Treats the top-level array as a path: each node after the first must be among the direct
     * children of the node before it, matched by id. Example: for nodes [A, B, C], B must be a
     * child of A and C a child of B; if C is missing from B's children, i is 1 and the error
     * reports position 3 with C's id. A single node skips the loop.
     */
    private void ensureNodesAreChildrenOfAncestor(Record[] nodes) {
        int until = nodes.length - 1;
        for (int i = 0; i < until; i++) {
            Record parent = nodes[i];
            Record child = nodes[i + 1];

            String childId = (String) child.get("id");

            Record[] children = (Record[]) parent.get("children");
            boolean found = false;
            if (children != null) {
                for (Record c : children) {
                    String cId = (String) c.get("id");
                    if (cId.equals(childId)) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                // 1-based. The child index begins at two because the parent is considered element one
                int oneBasedChildIndex = i + 2;
                throw Validators.fail(ErrorCode.HIERARCHY_FIELD_INVALID_ANCESTRY, this.label,
                    oneBasedChildIndex, childId);
            }
        }
    }

    private Set<Integer> extractDocumentLinks(Record[] nodes) {
        Set<Integer> idCache = new HashSet<>();
        extractDocumentLinks(nodes, idCache);
        return idCache;
    }

    private void extractDocumentLinks(Record[] nodes, Set<Integer> idCache) {
        if (nodes == null || nodes.length <= 0) {
            return;
        }

        for (Record node : nodes) {
            extractDocumentLinks(node, idCache);
        }

    }

    /**
     * Recurses through children at any depth; only images whose record type QName is the Document
     * Image type and whose document is set contribute an id.
     */
    private void extractDocumentLinks(Record node, Set<Integer> idCache) {
        final Variant imageVariant = (Variant) node.get("image");
        if (imageVariant != null) {
            final Value image = imageVariant.getRuntimeValue();
            Record imageRecord = (Record) image.getValue();
            if (imageRecord != null && DocumentImageConstants.QNAME.equals(imageRecord.getType().getQName())) {
                Integer documentId = (Integer) imageRecord.get("document");
                if (documentId != null) {
                    idCache.add(documentId);
                }
            }
        }

        Record[] children = (Record[]) node.get("children");
        if (children != null) {
            for (Record child : children) {
                extractDocumentLinks(child, idCache);
            }
        }
    }

    /**
     * Follows the same traversal as extractDocumentLinks but builds new arrays instead of
     * collecting ids; a null input returns null and an empty array is returned as is.
     */
    private Record[] updateDocumentLinks(Session session, Record[] nodes, Map<Integer, String> opaqueIdCache, Map<Long, Integer> cachedVersion) {
        if (nodes == null) { return null; }
        int nodesLen = nodes.length;
        if (nodesLen == 0) {
            return nodes;
        }

        Record[] updatedNodes = new Record[nodesLen];
        for (int i = 0; i < nodesLen; ++i) {
            updatedNodes[i] = updateDocumentLinks(session, nodes[i], opaqueIdCache, cachedVersion);
        }

        return updatedNodes;
    }

    /**
     * The first time a document id is met, the driver makes and saves an opaque id using the
     * cached versions, and its returned record becomes the image. Later hits on the same id only
     * write the cached id into the image attributes. Children are rebuilt recursively and stored
     * back on the node.
     */
    private Record updateDocumentLinks(Session session, Record node, Map<Integer, String> opaqueIdCache, Map<Long, Integer> cachedVersion) {
        final Variant imageVariant = (Variant) node.get("image");
        if (imageVariant != null) {
            final Value image = imageVariant.getRuntimeValue();
            Record imageRecord = (Record) image.getValue();
            if (imageRecord != null && DocumentImageConstants.QNAME.equals(imageRecord.getType().getQName())) {
                Integer documentId = (Integer) imageRecord.get("document");
                // Entries are keyed by document id, so all images that share a document share one
                // opaque id.
                if (opaqueIdCache.containsKey(documentId)) {
                    String opaqueId = opaqueIdCache.get(documentId);
                    imageRecord = saveOpaqueIdInAttributes(session, opaqueId, OpaqueIdAttribute.DOCUMENT_IMAGE.foreignAttributeName(), imageRecord);
                    // The image is rewrapped in a Variant of its original type, so the node keeps
                    // the same image type.
                    node = node.setStorage("image", new Variant(imageVariant.getType().valueOf(imageRecord)));
                } else {
                    OpaqueIdMakerDriver.RecordAndOpaqueId recordAndOpaqueId = opaqueIdMakerDriver.makeAndSaveDocumentImageOpaqueId(imageRecord, cachedVersion);
                    imageRecord = recordAndOpaqueId.getRecord();
                    node = node.setStorage("image", new Variant(imageVariant.getType().valueOf(imageRecord)));
                    String opaqueId = recordAndOpaqueId.getOpaqueId();
                    opaqueIdCache.put(documentId, opaqueId);
                }
            }
        }

        Record[] children = (Record[]) node.get("children");
        if (children != null) {
            int childrenLen = children.length;
            Record[] updatedChildren = new Record[childrenLen];
            for (int i = 0; i < childrenLen; ++i) {
                updatedChildren[i] = updateDocumentLinks(session, children[i], opaqueIdCache, cachedVersion);
            }
            node = node.setStorage("children", updatedChildren);
        }

        return node;
    }

    @Override
    public String toString() {
        return HierarchyFieldValidator.class.getSimpleName();
    }

    private static Record saveOpaqueIdInAttributes(Session session, String opaqueId, String opaqueIdAttributeName,
                                                   Record record) {
        int attributesIndex = record.getIndex(ATTRIBUTES_FIELD);
        Type attributesType = record.getType(attributesIndex);
        Record attributes = (Record) record.getAtIndex(attributesIndex);
        if (attributes == null) {
            attributes = (Record) attributesType.blankOf();
        }
        int anyAttributeIndex = attributes.getIndex(ANY_ATTRIBUTE_FIELD);
        attributes = attributes.set(session, anyAttributeIndex, Type.DICTIONARY.valueOf(dictionary(opaqueIdAttributeName, opaqueId)));
        return record.setStorage(attributesIndex, attributes);
    }

    private static Dictionary dictionary(String attributeName, String opaqueId) {
        return new Dictionary(new String[] { attributeName }, new Value[] { Type.STRING.valueOf(opaqueId) } );
    }
}
