/*
 * Function repository layered over a delegate. It holds substituted functions
 * (IsSubstitutedFunction instances) in local maps and passes everything else through. Lookups try
 * the local forward map first, with an fn! fallback to the key without a domain, then the
 * delegate. idOf uses the local reverse map in the same way. register routes by type: substituted
 * functions are stored locally and get a closeable that unregisters them, while others go to the
 * delegate. Listing and existence checks come only from the delegate, so local substitutes do not
 * appear in names or ids.
 */
package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.repository.FunctionRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SubstituteFunctionRepository implements FunctionRepository {

    /**
     * Answers every call that the local maps do not, including all listing and registration of
     * non-substituted functions.
     */
    private FunctionRepository delegateFunctionRepository;
    /**
     * A function registered under an fn! id has two keys here: the fn! id and the id without a
     * domain.
     */
    private final Map<Id, Evaluable> fns = new HashMap<>();
    /**
     * Holds one entry per registered instance. register uses it to reject the same instance a
     * second time.
     */
    private final Map<Evaluable, Id> registeredIds = new HashMap<>();

    public SubstituteFunctionRepository(FunctionRepository delegateFunctionRepository) {
        this.delegateFunctionRepository = delegateFunctionRepository;
    }

    @Override
    public Evaluable getFunction(String functionId)
    {
        // String ids are parsed into Id and searched with SearchMode.ANY.
        return getFunction(new Id(functionId),SearchMode.ANY);
    }

    @Override
    public Evaluable getFunction(String functionId, SearchMode mode)
    {
        return getFunction(new Id(functionId),mode);
    }

    @Override
    public Evaluable getFunction(Id functionId)
    {
        return getFunction(functionId, SearchMode.ANY);
    }

    @Override
    public Evaluable getFunction(Id functionId, SearchMode mode)
    {
        /* return the mocked instance */
        Evaluable fn = fns.get(functionId);
        /* fn! domain fallback and remapping */
        if (fn == null && functionId.isDomain(Domain.FN))
        {
            // For example, a lookup of fn!foo that misses tries the key foo, which register also
            // fills for fn! registrations.
            fn = fns.get(new Id(functionId.getKey()));
        }
        // A local substitute shadows the delegate's function with the same id, whatever the search
        // mode.
        return fn != null ? fn : delegateFunctionRepository.getFunction(functionId, mode);
    }

    @Override
    public Id idOf(Evaluable fn)
    {
        Id id = registeredIds.get(fn);
        // Falls back to the delegate for functions that were never substituted here.
        return id != null ? id : delegateFunctionRepository.idOf(fn);
    }

    @Override
    public String[] getFunctionNames()
    {
        // Reports the delegate's names only; local substitutes are not added.
        return delegateFunctionRepository.getFunctionNames();
    }

    @Override
    public boolean checkFunctionExists(String functionName)
    {
        return delegateFunctionRepository.checkFunctionExists(functionName);
    }

    @Override
    public Id[] getFunctionIds()
    {
        return delegateFunctionRepository.getFunctionIds();
    }

    @Override
    public Id[] getSpecialFunctionIds()
    {
        return delegateFunctionRepository.getSpecialFunctionIds();
    }

    @Override
    public Evaluable getJavaOnlyFunction(String token)
    {
        return delegateFunctionRepository.getJavaOnlyFunction(token);
    }

    @Override
    public ResourceBoundCategory getResourceBoundCategory(Id id)
    {
        return delegateFunctionRepository.getResourceBoundCategory(id);
    }

    @Override
    public AutoCloseable register(String ns, Evaluable fn)
    {
        return register(new Id(ns), fn);
    }

    @Override
    public AutoCloseable register(Id id, Evaluable fn)
    {
        return register(id, fn, false);
    }

    @Override
    public AutoCloseable registerForTest(String ns, Evaluable fn)
    {
        return register(new Id(ns), fn, true);
    }

    @Override
    public AutoCloseable registerForTest(Id id, Evaluable fn) {
        return register(id, fn, true);
    }

    private AutoCloseable register(Id id, Evaluable fn, boolean forTest) {
        // Only substituted functions stay local; any other evaluable is registered in the
        // delegate, where unregister(id) can still remove it.
        if (fn instanceof IsSubstitutedFunction) {
            // Registering the same instance a second time throws.
            Id idRegisteredUnder = registeredIds.get(fn);
            if (idRegisteredUnder != null)
            {
                throw new IllegalArgumentException(
                        "Evaluable " + fn + " instance already registered under " + idRegisteredUnder
                                + ", cannot register again under " + id);
            }
            fns.put(id, fn);
            /* If registering into fn! domain, also register under the key without a domain, so the function is
             * found when called without the fn! prefix */
            if (id.isDomain(Domain.FN))
            {
                fns.put(new Id(id.getKey()), fn);
            }
            // Ids in the default domain are recorded in the reverse map as fn! ids.
            registeredIds.put(fn, id.isDefaultDomain() ? new Id(id, Domain.FN) : id);
            // The closeable captures the id it was registered under, so closing it removes both
            // keys and the reverse entry.
            return () -> { unregister(id); };

        }
        else {
            // The test flag picks between the delegate's two register methods.
            return forTest
                    ? delegateFunctionRepository.registerForTest(id, fn)
                    : delegateFunctionRepository.register(id, fn);
        }
    }

    @Override
    public boolean unregister(String id)
    {
        return unregister(new Id(id));
    }

    /**
     * Unregister from this (mocked) repository, or from the delegate if the id was not mocked here.
     * @param id id to be removed from repository
     * @return true if a mocked function was removed, otherwise the result of unregistering from the delegate
     */
    @Override
    public boolean unregister(Id id)
    {
        // An fn! id also clears its key without a domain, mirroring register.
        Evaluable mockedFunction = fns.remove(id);
        if (id.isDomain(Domain.FN))
        {
            fns.remove(new Id(id.getKey()));
        }
        // If nothing was substituted under this id, the delegate's own unregister result is
        // returned.
        if (mockedFunction == null)
        {
            return delegateFunctionRepository.unregister(id);
        }
        // Removing the reverse entry lets the same instance be registered again later.
        registeredIds.remove(mockedFunction);
        return true;
    }

    @Override
    public Set<String> getAllowedFnFunctionNames() { return delegateFunctionRepository.getAllowedFnFunctionNames(); }

    @Override
    public boolean isKeywordSupportedInFunction() {
        return delegateFunctionRepository.isKeywordSupportedInFunction();
    }

    @Override
    public void setKeywordSupportedInFunction(boolean bool) {
        delegateFunctionRepository.setKeywordSupportedInFunction(bool);
    }
}
