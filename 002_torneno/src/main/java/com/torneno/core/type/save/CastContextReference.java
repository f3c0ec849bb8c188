/*
 * Turns a context reference into a save expression string by following a chain of context
 * references until one resolves. On each pass, fromContextReference collects a bracketed index
 * suffix when the referable is a select. It then tries these in order: a bare id when there is no
 * parent context, a tracked parse id, a bound key for a top-parent attribute, and finally the
 * attribute's own value. The value is followed when it is another reference. SaveOrSaveTree
 * carries either a save string or a save-tree value, and cast accepts only the string form before
 * preparing it for the client.
 */
package com.torneno.core.type.save;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.tree.SaveOperator;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.portable.common.Session;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.apache.log4j.Logger;

/**
 * Type Cast for the ContextReference to Save Type.
 *
 */
public class CastContextReference extends Cast {
    private static final Logger LOG = Logger.getLogger(CastContextReference.class);

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        try {
            // A value that is not a ContextReference fails this cast, and the generic catch below
            // wraps that failure in a SaveOperatorRuntimeException.
            ContextReference contextReference = (ContextReference) value;
            SaveOrSaveTree saveOrSaveTree = fromContextReference(contextReference, session);
            // A reference that resolves to a save tree cannot become a single save string, so it
            // is rejected here rather than flattened.
            if (!saveOrSaveTree.isSave()) {
                throw new IllegalArgumentException("Cannot create save from SaveTree");
            }

            String result = SaveOperator.prepareSaveForClient(contextReference.getAppianScriptContext(), saveOrSaveTree.getSave());
            return (T) result;
        } catch (SaveOperatorRuntimeException e) {
            // This is rethrown unchanged so it is not wrapped a second time by the generic catch
            // below.
            throw e;
        } catch (ScriptException e) {
            // ScriptException is checked, so it is converted to AppianScriptException before being
            // wrapped for the caller.
            throw new SaveOperatorRuntimeException(new AppianScriptException(e), "");
        } catch (Exception e) {
            throw new SaveOperatorRuntimeException(e, "");
        }
    }

    /**
     * Collected index suffixes are appended in reverse order of collection. For example, if the
     * starting select has [1] and the next hop's select has [2], then allIndices is ["[1]","[2]"]
     * and a resolved id a yields "a[2][1]".
     */
    public static SaveOrSaveTree fromContextReference(ContextReference contextReference, Session session) throws ScriptException {
        Id id;
        // One StringBuilder is added per select hop, holding all of that hop's indices, for
        // example "[1][null]".
        List<StringBuilder> allIndices = new ArrayList<StringBuilder>();

        // Each pass either returns a result or follows one more context reference;
        // the loop only ends early when the referenced value is missing or deferred.
        while (true) {
            if (contextReference == null) {
                // A null reference, whether given at the start or reached by following the chain,
                // resolves to a null save string.
                return new SaveOrSaveTree((String) null);
            }

            Referable referable = contextReference.getReferable();
            AppianScriptContext context = referable.getAppianScriptContext();

            if (referable instanceof Select.SelectReferable) {
                StringBuilder sb = new StringBuilder();
                Value[] indices = ((Select.SelectReferable) referable).getIndices();
                for (int i = 0, length = indices.length; i < length; i++) {
                    // A null index is written as the literal text null, so the bracket count still
                    // matches the number of indices.
                    String index = indices[i] != null ? indices[i].toExpression(context) : "null";
                    sb.append('[').append(index).append(']');
                }
                allIndices.add(sb);
            }
            id = referable.getId();

            // if no parent context, return id expression
            if (context == null) {
                StringBuilder sb = new StringBuilder(id.toString());
                for (int i = allIndices.size() - 1; i >= 0; i--) {
                    sb.append(allIndices.get(i));
                }
                return new SaveOrSaveTree(sb.toString());
            }

            // if this id represents a tracked parse, return parse expression
            String parseId = context.getTrackedParseId(id);
            if (parseId != null) {
                StringBuilder sb = new StringBuilder("'parse!" + parseId + "'");
                for (int i = allIndices.size() - 1; i >= 0; i--) {
                    sb.append(allIndices.get(i));
                }
                return new SaveOrSaveTree(sb.toString());
            }

            // if this is a parent var, return boundKey expression
            try {
                AppianScriptContextTop top = context.getAppianTopParent();
                // Failures from the top-parent lookup are swallowed by the catch below, so
                // resolution continues with the local attribute.
                Value value = top.getAttribute(id);
                // Deferred values and nested references are excluded here; they fall through to
                // the local lookup, which either stops on deferred or follows the reference.
                if (value != null && !Type.DEFERRED.equals(value.getType()) && !Type.CONTEXT_REFERENCE.equals(value.getType())) {
                    Id boundId = context.getBoundKey(id);
                    StringBuilder sb = new StringBuilder(boundId.toString(true));
                    for (int i = allIndices.size() - 1; i >= 0; i--) {
                        sb.append(allIndices.get(i));
                    }
                    return new SaveOrSaveTree(sb.toString());
                }
            } catch (Exception e) {
                // no usable top parent var; fall through to the remaining lookups
            }

            // if this id is in the parse domain and is tracked, return the id expression itself
            if(Domain.PARSE.equals(id.getDomain())){
                parseId = context.getTrackedParseId(id);
                if(parseId != null){
                    StringBuilder sb = new StringBuilder(id.toString());
                    for (int i = allIndices.size() - 1; i >= 0; i--) {
                        sb.append(allIndices.get(i));
                    }
                    return new SaveOrSaveTree(sb.toString());
                }
            }

            // otherwise, return contents of id
            Value value = context.getAttribute(id);
            // A missing, null or deferred value stops the walk; after the loop it is logged at
            // debug level and a null save is returned.
            if (value == null || value.isNull() || Type.DEFERRED.equals(value.getType())) {
                break;
            }
            Type valueType = value.getType();
            if (Type.CONTEXT_REFERENCE.equals(valueType)) {
                // The loop continues with this reference, and indices collected so far are kept
                // for the final expression.
                contextReference = (ContextReference) value.getValue();
            } else if (Type.SAVE.equals(valueType) || Type.LIST_OF_SAVE.equals(valueType)) {
                // A list of saves is also cast down to a single save string here before the
                // indices are appended.
                String save = Type.SAVE.castStorage(value,session);
                // A null or empty stored save gives a null result, and any collected indices are
                // dropped.
                if (Strings.isNullOrEmpty(save)) {
                    return new SaveOrSaveTree((String) null);
                }
                StringBuilder sb = new StringBuilder(SaveOperator.prepareSaveForServer(context, save));
                for (int i = allIndices.size() - 1; i >= 0; i--) {
                    sb.append(allIndices.get(i));
                }
                return new SaveOrSaveTree(sb.toString());
            } else if (Type.SAVE_TREE.equals(valueType) || Type.LIST_OF_SAVE_TREE.equals(valueType)) {
                // The tree value is returned as is; the collected index suffixes are not applied
                // to it.
                return new SaveOrSaveTree(value);
            } else {
                // Inside cast, this exception is wrapped by the generic catch in a
                // SaveOperatorRuntimeException.
                throw new IllegalArgumentException("Cannot create save from " + value.getType());
            }
            // at this point, contextReference points to the next reference in the chain
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Could not cast ContextReference to Save by dereferencing " + id + "; passing null instead");
        }
        return new SaveOrSaveTree((String) null);
    }

    // An auxiliary class that can hold EITHER a single String corresponding to
    // a single Save or a Value corresponding to a SaveTree
    public static final class SaveOrSaveTree {
        private final Value saveTreeValue;
        private final String save;
        /**
         * This records which constructor ran, so a null save string still counts as a save and
         * cast accepts it.
         */
        private final boolean isSave;

        public SaveOrSaveTree(String save) {
            this.save = save;
            this.saveTreeValue = null;
            this.isSave = true;
        }

        public SaveOrSaveTree(Value saveTreeValue) {
            this.saveTreeValue = saveTreeValue;
            this.save = null;
            this.isSave = false;
        }

        public String getSave() {
            return save;
        }

        public Value getSaveTreeValue() {
            return saveTreeValue;
        }

        public boolean isSave() {
            return isSave;
        }

        public boolean isNull() {
            // This is true for a save holding a null or empty string, and also for a tree built
            // from a null value.
            return saveTreeValue == null && Strings.isNullOrEmpty(save);
        }

        @Override
        public String toString() {
            return isSave ? String.valueOf(save) : String.valueOf(saveTreeValue);
        }
    }
}
