/*
 * Registers the list functions, many of them under more than one name. Almost every registration
 * gets a fresh instance, so aliases such as sort and asort are separate objects of one class
 * rather than one shared object. The exception is the AppendListAppianInternal instance, which is
 * registered and also passed to MergeDictionariesAppianInternal, so those two share it. A few
 * registrations pass false as a third argument, and the rest use the two-argument form of
 * register.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.IdGridDataAppianInternal;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.vector.ASort;
import com.torneno.core.expr.fn.vector.ASortIndices;
import com.torneno.core.expr.fn.vector.Append;
import com.torneno.core.expr.fn.vector.AppendListAppianInternal;
import com.torneno.core.expr.fn.vector.AppendListsAppianInternal;
import com.torneno.core.expr.fn.vector.BulkUpdateBooleanAttributes;
import com.torneno.core.expr.fn.vector.DSort;
import com.torneno.core.expr.fn.vector.DSortIndices;
import com.torneno.core.expr.fn.vector.Delete;
import com.torneno.core.expr.fn.vector.DropLeft;
import com.torneno.core.expr.fn.vector.DropRight;
import com.torneno.core.expr.fn.vector.Index;
import com.torneno.core.expr.fn.vector.Ins;
import com.torneno.core.expr.fn.vector.Insert;
import com.torneno.core.expr.fn.vector.Length;
import com.torneno.core.expr.fn.vector.Lin;
import com.torneno.core.expr.fn.vector.MaskContains;
import com.torneno.core.expr.fn.vector.MaskNull;
import com.torneno.core.expr.fn.vector.MergeDictionariesAppianInternal;
import com.torneno.core.expr.fn.vector.MergeInto;
import com.torneno.core.expr.fn.vector.MergeMapsAppianInternal;
import com.torneno.core.expr.fn.vector.Prepend;
import com.torneno.core.expr.fn.vector.QueueAndTriggerFunction;
import com.torneno.core.expr.fn.vector.RejectNull;
import com.torneno.core.expr.fn.vector.Reverse;
import com.torneno.core.expr.fn.vector.Rotate;
import com.torneno.core.expr.fn.vector.Select;
import com.torneno.core.expr.fn.vector.Update;
import com.torneno.core.expr.fn.vector.UpdateArray;
import com.torneno.core.expr.fn.vector.Update_v1;
import com.torneno.core.expr.fn.vector.Where;
import com.torneno.core.expr.fn.vector.WhereContains;
import com.torneno.core.expr.fn.vector.WhereContainsAppianInternal;
import com.torneno.core.expr.fn.vector.WhereIn;
import com.torneno.core.expr.fn.vector.Zip;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the list functions.
 */
public class VectorFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("append", new Append());
    // Kept in a local variable so the same object can be registered here and also handed to
    // MergeDictionariesAppianInternal further down. Creating a second instance for the merge would
    // end that sharing.
    AppendListAppianInternal appendListAppianInternal = new AppendListAppianInternal();
    // The two internal append names and the dictionary merge below are the only registrations in
    // this module that pass false as the third argument.
    repository.register("appendlist_appian_internal", appendListAppianInternal, false);
    repository.register("appendlists_appian_internal", new AppendListsAppianInternal(), false);
    repository.register("asort", new ASort());
    repository.register("sort", new ASort());
    repository.register("asortindices", new ASortIndices());
    repository.register("asortindex", new ASortIndices());
    // remove and delete both map to Delete.
    repository.register("remove", new Delete());
    repository.register("delete", new Delete());
    // DropLeft is registered under three names, and DropRight below under three more.
    repository.register("ldrop", new DropLeft());
    repository.register("dropleft", new DropLeft());
    repository.register("dropl", new DropLeft());
    repository.register("rdrop", new DropRight());
    repository.register("dropright", new DropRight());
    repository.register("dropr", new DropRight());
    repository.register("dsort", new DSort());
    repository.register("dsortindices", new DSortIndices());
    repository.register("dsortindex", new DSortIndices());
    // property is an alias of index, but each name gets its own Index instance.
    repository.register("index", new Index());
    repository.register("property", new Index());
    repository.register("insert", new Insert());
    repository.register("ins", new Ins());
    // length and lengthnonull both build Length with true, so they behave alike. Only
    // lengthwithnull is built with false.
    repository.register("length", new Length(true));
    repository.register("lengthnonull", new Length(true));
    repository.register("lengthwithnull", new Length(false));
    repository.register("lin", new Lin());
    // maskin is an alias of lin.
    repository.register("maskin", new Lin());
    repository.register("maskcontains", new MaskContains());
    repository.register("masknull", new MaskNull());
    repository.register("maskna", new MaskNull());
    repository.register("reverse", new Reverse());
    repository.register("rotate", new Rotate());
    repository.register("where", new Where());
    repository.register("wherecontains", new WhereContains());
    repository.register("whereContains_appian_internal", new WhereContainsAppianInternal());
    repository.register("wherein", new WhereIn());
    repository.register("select", new Select());
    repository.register("prepend", new Prepend());
    // update and modify share the Update class. Update_v1 is a different class, registered under
    // the name held in its FN_ID constant.
    repository.register("update", new Update());
    repository.register("modify", new Update());
    repository.register(Update_v1.FN_ID, new Update_v1());
    repository.register("updatearray", new UpdateArray());
    repository.register(BulkUpdateBooleanAttributes.FN_ID, new BulkUpdateBooleanAttributes());
    // Reuses the AppendListAppianInternal instance created above rather than building a new one.
    repository.register("mergeDictionaries_appian_internal", new MergeDictionariesAppianInternal(appendListAppianInternal), false);
    repository.register("mergeinto_appian_internal", new MergeInto());
    repository.register(MergeMapsAppianInternal.FN_ID, new MergeMapsAppianInternal());
    // This class comes from the com.torneno.core.expr package, not from the vector package like
    // the others.
    repository.register("idgriddata_appian_internal", new IdGridDataAppianInternal());
    repository.register(RejectNull.FN_ID, new RejectNull());
    repository.register(QueueAndTriggerFunction.FN_ID, new QueueAndTriggerFunction());
    repository.register(Zip.FN_ID, new Zip());
  }
}
