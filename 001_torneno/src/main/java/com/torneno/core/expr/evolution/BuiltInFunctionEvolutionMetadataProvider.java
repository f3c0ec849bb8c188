/*
 * Supplies evolution metadata for built-in functions, whose uuid type is an Id in the FN domain.
 * The nested builder parses uuid strings into Ids and looks items up through the function
 * repository by name or by uuid string. getUuid places domainless ids into FN before the inherited
 * lookup.
 */
package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.dynamic.InvalidFunction;
import com.torneno.core.expr.portable.repository.FunctionRepository;

import java.util.List;

public class BuiltInFunctionEvolutionMetadataProvider extends EvolutionMetadataProvider<Id> {
  public BuiltInFunctionEvolutionMetadataProvider(FunctionRepository functionRepository,
      List<VersionChain> versionChains) {
    super(new BuiltInFunctionEvolutionMetadataProviderBuilder(functionRepository, versionChains));
  }

  @Override
  public Id getUuid(Id id) {
    // A domainless Id is rewritten into the FN domain with its original key before lookup; an Id
    // that already has a domain is used unchanged.
    return super.getUuid(id.isDefaultDomain() ? new Id(Domain.FN, id.getOriginalKey()) : id);
  }

  static final class BuiltInFunctionEvolutionMetadataProviderBuilder
      extends AbstractEvolutionMetadataProviderBuilder<Id> {
    private final FunctionRepository functionRepository;

    public BuiltInFunctionEvolutionMetadataProviderBuilder(FunctionRepository functionRepository,
        List<VersionChain> versionChains) {
      super(versionChains);
      this.functionRepository = functionRepository;
    }

    private final static class BuiltInFunctionWrapper implements EvolvableWrapper<Id> {
      private final String name;
      private final Id id;

      private BuiltInFunctionWrapper(Evaluable evaluable) {
        this.name = evaluable.getName();
        // The uuid of a built-in function is the FN-domain Id of its own name.
        this.id = new Id(Domain.FN, evaluable.getName());
      }

      @Override
      public Id getUuid() {
        return id;
      }

      @Override
      public String getName() {
        return name;
      }
    }

    @Override
    protected Id toUuid(String uuid) {
      return new Id(uuid);
    }

    @Override
    protected Id unresolvableUuid() {
      // Points replaced-domain names and the "invalidFunction" display name at the invalid
      // function's id.
      return InvalidFunction.FN_ID;
    }

    @Override
    protected EvolvableWrapper<Id> getByName(String name) {
      // Names are lower-cased before lookup, while getByUuid passes its string unchanged.
      String foldedName = name == null ? null : name.toLowerCase();
      Evaluable function = functionRepository.getFunction(foldedName);
      return function == null ? null : new BuiltInFunctionWrapper(function);
    }

    @Override
    protected EvolvableWrapper<Id> getByUuid(String uuid) throws UnresolvableUuidException {
      Evaluable function = functionRepository.getFunction(uuid);
      // A missing function becomes the checked exception that assertUuidExists turns into an
      // IllegalArgumentException.
      if (function == null) throw new UnresolvableUuidException();
      return new BuiltInFunctionWrapper(function);
    }
  }
}
