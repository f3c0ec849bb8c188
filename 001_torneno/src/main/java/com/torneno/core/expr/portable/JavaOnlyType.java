/*
 * Builds, once when the class loads, a fixed set of type descriptors for values that exist only on
 * the Java side, as pairs of a scalar type and its list type. A static initializer fills each
 * PortableDatatypeImpl through setters and stores it in a package-visible static final field, so
 * other classes in the package read shared instances instead of building their own. Each scalar
 * entry names its own id as base, foundation, id and typeof, and links to its list id through
 * setList. Each list entry uses the generic list id as base and foundation and names the scalar id
 * as its typeof.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.type.CoreTypeLong;
import com.torneno.core.type.PortableDatatypeImpl;
import com.torneno.environments.core.BuiltInTypeIdToQname;
import com.torneno.environments.core.DefaultThunk;
import com.torneno.type.AppianTypeLong;

/**
 * These are types that only exist in java
 *
 */
final class JavaOnlyType {
    /**
     * Private and empty so the class only holds the static descriptors and cannot be instantiated.
     */
    private JavaOnlyType() {}

    /**
     * One instance per field, shared by every reader in the package; a setter called on it
     * anywhere changes what all other readers see.
     */
    static final PortableDatatypeImpl DATA_POINTER_DATATYPE;
    static final PortableDatatypeImpl LIST_OF_DATA_POINTER_DATATYPE;
    static final PortableDatatypeImpl CONTEXT_REFERENCE_DATATYPE;
    static final PortableDatatypeImpl LIST_OF_CONTEXT_REFERENCE_DATATYPE;

    static final PortableDatatypeImpl EVALUATION_ERROR_DATATYPE;
    static final PortableDatatypeImpl LIST_OF_EVALUATION_ERROR_DATATYPE;

    static final PortableDatatypeImpl PARSE_TREE_DATATYPE;
    static final PortableDatatypeImpl LIST_OF_PARSE_TREE_DATATYPE;

    static final PortableDatatypeImpl VARIABLE_CONFIG_DATATYPE;
    static final PortableDatatypeImpl LIST_OF_VARIABLE_CONFIG_DATATYPE;

    static final PortableDatatypeImpl UNSAFE_COUNTER_DATATYPE;
    static final PortableDatatypeImpl LIST_OF_UNSAFE_COUNTER_DATATYPE;

    static final PortableDatatypeImpl LAMBDA;
    static final PortableDatatypeImpl LIST_OF_LAMBDA;

    /**
     * The async-value pair sets the most fields: besides what every other pair sets, it adds
     * default and null values, a mask, a qualified name, empty property arrays and a localized
     * name, and it uses flags 12 where all other entries use 8.
     */
    static final PortableDatatypeImpl ASYNC_VALUE;
    static final PortableDatatypeImpl LIST_OF_ASYNC_VALUE;

    static {
        // Each final field must be definitely assigned exactly once in this block. The object is
        // created first and configured afterwards, so every setter below runs on the instance the
        // field already holds.
        DATA_POINTER_DATATYPE = new PortableDatatypeImpl();
        LIST_OF_DATA_POINTER_DATATYPE = new PortableDatatypeImpl();

        // This scalar pattern repeats for every type in this class. Base, foundation, id and
        // typeof all carry the type's own id, so the type describes itself, and setList points it
        // at its list counterpart.
        DATA_POINTER_DATATYPE.setBase(CoreTypeLong.DATA_POINTER);
        DATA_POINTER_DATATYPE.setDescription("Driver Pointer");
        DATA_POINTER_DATATYPE.setFoundation(CoreTypeLong.DATA_POINTER);
        DATA_POINTER_DATATYPE.setId(CoreTypeLong.DATA_POINTER);
        DATA_POINTER_DATATYPE.setName("Driver Pointer");
        DATA_POINTER_DATATYPE.setTypeof(CoreTypeLong.DATA_POINTER);
        DATA_POINTER_DATATYPE.setList(CoreTypeLong.LIST_OF_DATA_POINTER);
        DATA_POINTER_DATATYPE.setFlags(8);

        // The list pattern uses the generic list id as base and foundation and the list's own id
        // as id. Typeof is the element type id, which ties this list back to the data pointer
        // entry.
        LIST_OF_DATA_POINTER_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_DATA_POINTER_DATATYPE.setDescription("List of Driver Pointer");
        LIST_OF_DATA_POINTER_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_DATA_POINTER_DATATYPE.setId(CoreTypeLong.LIST_OF_DATA_POINTER);
        LIST_OF_DATA_POINTER_DATATYPE.setName("List of Driver Pointer");
        LIST_OF_DATA_POINTER_DATATYPE.setTypeof(CoreTypeLong.DATA_POINTER);
        LIST_OF_DATA_POINTER_DATATYPE.setList(CoreTypeLong.LIST_OF_DATA_POINTER);
        LIST_OF_DATA_POINTER_DATATYPE.setFlags(8);

        // The context reference pair repeats the data pointer pair's scalar and list configuration
        // with the context reference ids.
        CONTEXT_REFERENCE_DATATYPE = new PortableDatatypeImpl();
        LIST_OF_CONTEXT_REFERENCE_DATATYPE = new PortableDatatypeImpl();

        CONTEXT_REFERENCE_DATATYPE.setBase(CoreTypeLong.CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setDescription("Context Reference");
        CONTEXT_REFERENCE_DATATYPE.setFoundation(CoreTypeLong.CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setId(CoreTypeLong.CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setName("Context Reference");
        CONTEXT_REFERENCE_DATATYPE.setTypeof(CoreTypeLong.CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setList(CoreTypeLong.LIST_OF_CONTEXT_REFERENCE);
        CONTEXT_REFERENCE_DATATYPE.setFlags(8);

        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setDescription("List of Context Reference");
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setId(CoreTypeLong.LIST_OF_CONTEXT_REFERENCE);
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setName("List of Context Reference");
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setTypeof(CoreTypeLong.CONTEXT_REFERENCE);
        LIST_OF_CONTEXT_REFERENCE_DATATYPE.setFlags(8);

        // The evaluation error pair, and each pair after it up to lambda, follows the same steps
        // in the same order with its own ids and names.
        EVALUATION_ERROR_DATATYPE = new PortableDatatypeImpl();
        LIST_OF_EVALUATION_ERROR_DATATYPE =  new PortableDatatypeImpl();

        EVALUATION_ERROR_DATATYPE.setBase(CoreTypeLong.EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setDescription("Evaluation Error");
        EVALUATION_ERROR_DATATYPE.setFoundation(CoreTypeLong.EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setId(CoreTypeLong.EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setName("Evaluation Error");
        EVALUATION_ERROR_DATATYPE.setTypeof(CoreTypeLong.EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setList(CoreTypeLong.LIST_OF_EVALUATION_ERROR);
        EVALUATION_ERROR_DATATYPE.setFlags(8);

        LIST_OF_EVALUATION_ERROR_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_EVALUATION_ERROR_DATATYPE.setDescription("List of Evaluation Error");
        LIST_OF_EVALUATION_ERROR_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_EVALUATION_ERROR_DATATYPE.setId(CoreTypeLong.LIST_OF_EVALUATION_ERROR);
        LIST_OF_EVALUATION_ERROR_DATATYPE.setName("List of Evaluation Error");
        LIST_OF_EVALUATION_ERROR_DATATYPE.setTypeof(CoreTypeLong.EVALUATION_ERROR);
        LIST_OF_EVALUATION_ERROR_DATATYPE.setFlags(8);

        PARSE_TREE_DATATYPE = new PortableDatatypeImpl();
        LIST_OF_PARSE_TREE_DATATYPE = new PortableDatatypeImpl();

        PARSE_TREE_DATATYPE.setBase(CoreTypeLong.PARSE_TREE);
        PARSE_TREE_DATATYPE.setDescription("Parse Tree");
        PARSE_TREE_DATATYPE.setFoundation(CoreTypeLong.PARSE_TREE);
        PARSE_TREE_DATATYPE.setId(CoreTypeLong.PARSE_TREE);
        PARSE_TREE_DATATYPE.setName("Parse Tree");
        PARSE_TREE_DATATYPE.setTypeof(CoreTypeLong.PARSE_TREE);
        PARSE_TREE_DATATYPE.setList(CoreTypeLong.LIST_OF_PARSE_TREE);
        PARSE_TREE_DATATYPE.setFlags(8);

        LIST_OF_PARSE_TREE_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_PARSE_TREE_DATATYPE.setDescription("List of Parse Tree");
        LIST_OF_PARSE_TREE_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_PARSE_TREE_DATATYPE.setId(CoreTypeLong.LIST_OF_PARSE_TREE);
        LIST_OF_PARSE_TREE_DATATYPE.setName("List of Parse Tree");
        LIST_OF_PARSE_TREE_DATATYPE.setTypeof(CoreTypeLong.PARSE_TREE);
        LIST_OF_PARSE_TREE_DATATYPE.setFlags(8);

        VARIABLE_CONFIG_DATATYPE = new PortableDatatypeImpl();
        LIST_OF_VARIABLE_CONFIG_DATATYPE = new PortableDatatypeImpl();

        VARIABLE_CONFIG_DATATYPE.setBase(CoreTypeLong.VARIABLE_CONFIG);
        VARIABLE_CONFIG_DATATYPE.setDescription("Variable Config");
        VARIABLE_CONFIG_DATATYPE.setFoundation(CoreTypeLong.VARIABLE_CONFIG);
        VARIABLE_CONFIG_DATATYPE.setId(CoreTypeLong.VARIABLE_CONFIG);
        VARIABLE_CONFIG_DATATYPE.setName("Variable Config");
        VARIABLE_CONFIG_DATATYPE.setTypeof(CoreTypeLong.VARIABLE_CONFIG);
        VARIABLE_CONFIG_DATATYPE.setList(CoreTypeLong.LIST_OF_VARIABLE_CONFIG);
        VARIABLE_CONFIG_DATATYPE.setFlags(8);

        LIST_OF_VARIABLE_CONFIG_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_VARIABLE_CONFIG_DATATYPE.setDescription("List of Variable Config");
        LIST_OF_VARIABLE_CONFIG_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_VARIABLE_CONFIG_DATATYPE.setId(CoreTypeLong.LIST_OF_VARIABLE_CONFIG);
        LIST_OF_VARIABLE_CONFIG_DATATYPE.setName("List of Variable Config");
        LIST_OF_VARIABLE_CONFIG_DATATYPE.setTypeof(CoreTypeLong.VARIABLE_CONFIG);
        LIST_OF_VARIABLE_CONFIG_DATATYPE.setFlags(8);

        UNSAFE_COUNTER_DATATYPE = new PortableDatatypeImpl();
        LIST_OF_UNSAFE_COUNTER_DATATYPE = new PortableDatatypeImpl();

        UNSAFE_COUNTER_DATATYPE.setBase(CoreTypeLong.UNSAFE_COUNTER);
        UNSAFE_COUNTER_DATATYPE.setDescription("Unsafe Counter");
        UNSAFE_COUNTER_DATATYPE.setFoundation(CoreTypeLong.UNSAFE_COUNTER);
        UNSAFE_COUNTER_DATATYPE.setId(CoreTypeLong.UNSAFE_COUNTER);
        UNSAFE_COUNTER_DATATYPE.setName("Unsafe Counter");
        UNSAFE_COUNTER_DATATYPE.setTypeof(CoreTypeLong.UNSAFE_COUNTER);
        UNSAFE_COUNTER_DATATYPE.setList(CoreTypeLong.LIST_OF_UNSAFE_COUNTER);
        UNSAFE_COUNTER_DATATYPE.setFlags(8);

        LIST_OF_UNSAFE_COUNTER_DATATYPE.setBase(AppianTypeLong.LIST);
        LIST_OF_UNSAFE_COUNTER_DATATYPE.setDescription("List of Unsafe Counter");
        LIST_OF_UNSAFE_COUNTER_DATATYPE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_UNSAFE_COUNTER_DATATYPE.setId(CoreTypeLong.LIST_OF_UNSAFE_COUNTER);
        LIST_OF_UNSAFE_COUNTER_DATATYPE.setName("List of Unsafe Counter");
        LIST_OF_UNSAFE_COUNTER_DATATYPE.setTypeof(CoreTypeLong.UNSAFE_COUNTER);
        LIST_OF_UNSAFE_COUNTER_DATATYPE.setFlags(8);

        LAMBDA = new PortableDatatypeImpl();
        LIST_OF_LAMBDA = new PortableDatatypeImpl();
        LAMBDA.setBase(CoreTypeLong.LAMBDA);
        LAMBDA.setDescription("Lambda");
        LAMBDA.setFoundation(CoreTypeLong.LAMBDA);
        LAMBDA.setId(CoreTypeLong.LAMBDA);
        LAMBDA.setName("Lambda");
        LAMBDA.setTypeof(CoreTypeLong.LAMBDA);
        LAMBDA.setList(CoreTypeLong.LIST_OF_LAMBDA);
        LAMBDA.setFlags(8);

        LIST_OF_LAMBDA.setBase(AppianTypeLong.LIST);
        LIST_OF_LAMBDA.setDescription("List of Lambda");
        LIST_OF_LAMBDA.setFoundation(AppianTypeLong.LIST);
        LIST_OF_LAMBDA.setId(CoreTypeLong.LIST_OF_LAMBDA);
        LIST_OF_LAMBDA.setName("List of Lambda");
        LIST_OF_LAMBDA.setTypeof(CoreTypeLong.LAMBDA);
        LIST_OF_LAMBDA.setFlags(8);

        // This field is created directly before its own setup, unlike the earlier pairs, which
        // create both objects first.
        ASYNC_VALUE = new PortableDatatypeImpl();
        ASYNC_VALUE.setBase(CoreTypeLong.ASYNC_VALUE);
        ASYNC_VALUE.setDescription("Async Value");
        ASYNC_VALUE.setFoundation(CoreTypeLong.ASYNC_VALUE);
        ASYNC_VALUE.setId(CoreTypeLong.ASYNC_VALUE);
        ASYNC_VALUE.setName("Async Value");
        ASYNC_VALUE.setTypeof(CoreTypeLong.ASYNC_VALUE);
        // Default and null are both typed with the scalar async id and built from the same
        // arguments, but as two separate instances.
        ASYNC_VALUE.setDefault(new DefaultThunk.MinimalTypedValue(CoreTypeLong.ASYNC_VALUE, ""));
        ASYNC_VALUE.setNull(new DefaultThunk.MinimalTypedValue(CoreTypeLong.ASYNC_VALUE, ""));
        ASYNC_VALUE.setMask("");
        ASYNC_VALUE.setList(CoreTypeLong.LIST_OF_ASYNC_VALUE);
        ASYNC_VALUE.setFlags(12);
        // The qualified name comes from a lookup on the id rather than a literal, so it follows
        // whatever mapping BuiltInTypeIdToQname holds. The lookup runs during class
        // initialization, so an exception here would stop this class from loading.
        ASYNC_VALUE.setQualifiedName(BuiltInTypeIdToQname.getQnameFromId(CoreTypeLong.ASYNC_VALUE));
        // Zero-length arrays give callers an empty, non-null property list for both type and
        // instance properties.
        ASYNC_VALUE.setTypeProperties(new PropertyDescriptorValue[0]);
        ASYNC_VALUE.setInstanceProperties(new PropertyDescriptor[0]);
        ASYNC_VALUE.setLocalizedName("Async Value");

        LIST_OF_ASYNC_VALUE = new PortableDatatypeImpl();
        LIST_OF_ASYNC_VALUE.setBase(AppianTypeLong.LIST);
        LIST_OF_ASYNC_VALUE.setDescription("List of Async Value");
        LIST_OF_ASYNC_VALUE.setFoundation(AppianTypeLong.LIST);
        LIST_OF_ASYNC_VALUE.setId(CoreTypeLong.LIST_OF_ASYNC_VALUE);
        LIST_OF_ASYNC_VALUE.setName("List of Async Value");
        LIST_OF_ASYNC_VALUE.setTypeof(CoreTypeLong.ASYNC_VALUE);
        // The default wraps an empty Object array typed as the list id, while the null value wraps
        // a Java null, so an empty list and a null list remain distinguishable.
        LIST_OF_ASYNC_VALUE.setDefault(new DefaultThunk.MinimalTypedValue(CoreTypeLong.LIST_OF_ASYNC_VALUE, new Object[0]));
        LIST_OF_ASYNC_VALUE.setNull(new DefaultThunk.MinimalTypedValue(CoreTypeLong.LIST_OF_ASYNC_VALUE, null));
        LIST_OF_ASYNC_VALUE.setMask("");
        // A list of async values has no further list type, so its list link is set explicitly to
        // null.
        LIST_OF_ASYNC_VALUE.setList(null);
        LIST_OF_ASYNC_VALUE.setFlags(12);
        // This is the same id-based lookup as for the scalar, applied to the list id.
        LIST_OF_ASYNC_VALUE.setQualifiedName(BuiltInTypeIdToQname.getQnameFromId(CoreTypeLong.LIST_OF_ASYNC_VALUE));
        LIST_OF_ASYNC_VALUE.setTypeProperties(new PropertyDescriptorValue[0]);
        LIST_OF_ASYNC_VALUE.setInstanceProperties(new PropertyDescriptor[0]);
        LIST_OF_ASYNC_VALUE.setLocalizedName("List of Async Value");
    }
}
