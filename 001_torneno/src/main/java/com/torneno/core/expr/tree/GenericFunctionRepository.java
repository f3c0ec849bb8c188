package com.torneno.core.expr.tree;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.PortableFunctionEvaluator;
import com.torneno.core.expr.fn.FunctionEvoTestFunction;
import com.torneno.core.expr.fn.FunctionEvoTestFunctionV1;
import com.torneno.core.expr.fn.FunctionEvoTestFunctionV2;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.Unsupported;
import com.torneno.core.expr.fn.info.LogLastExceptionFunction;
import com.torneno.core.expr.fn.modules.core.SpecialFunctions;
import com.torneno.core.expr.fn.modules.core.UnsupportedFunctions;
import com.torneno.core.expr.portable.repository.FunctionRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry maps Ids to Evaluables, with side indexes that register and unregister update
 * together: lower-cased names, instance-to-id, Java-only functions, resource categories and
 * registering class.
 */
public class GenericFunctionRepository implements FunctionRepository {

  protected static final Logger LOG = LoggerFactory.getLogger(GenericFunctionRepository.class);

  private final PortableFunctionEvaluator portableFunctionEvaluator;
  private final FunctionNameValidator functionNameValidator;
  private final Map<Id, Evaluable> fns = new HashMap<>();
  /**
   * These names are stored lower-cased. checkFunctionExists does not lower-case its argument, so
   * callers must pass a lower-case name.
   */
  private final Set<String> fnsNames = new HashSet<>();
  /**
   * This is the only concurrent map, because getResourceBoundCategory writes to it on lookups as
   * well as at registration.
   */
  private final Map<Id, ResourceBoundCategory> resourceBoundCategoryMap = new ConcurrentHashMap<>();

  /**
   * Tracks all {@link Evaluable}s which are only meant to be executed within
   * the Java context and should be excluded from consumption in portable Expression
   * contexts such as those on client/mobile.
   *
   * Any Evaluable registered with {@code isAvailableInK = false} should be added to this map
   * during {@link #register(Id, Evaluable, boolean)}.
   *
   * @see FunctionRepository#getJavaOnlyFunction(String)
   */
  private final Map<Id, Evaluable> javaOnlyFns = new HashMap<>();

  private boolean keywordSupportedInFunction = false;
  /**
   * This is the reverse index. Each Evaluable instance may be registered under only one id.
   */
  private final Map<Evaluable, Id> registeredIds = new HashMap<>();

  private final Map<Id, Class> registeringClass = new HashMap<>();
  private Class currentRegisteringClass;

  @com.google.j2objc.annotations.ObjectiveCName("createWithPortableFunctionEvaluator:")
  public static GenericFunctionRepository create(PortableFunctionEvaluator portableFunctionEvaluator) {
    return create(portableFunctionEvaluator, new LimitedFunctionNameValidator());
  }

  @com.google.j2objc.annotations.ObjectiveCName("createWithPortableFunctionEvaluator:withFunctionNameValidator:")
  public static GenericFunctionRepository create(PortableFunctionEvaluator portableFunctionEvaluator,
    FunctionNameValidator functionNameValidator) {
    GenericFunctionRepository repository = new GenericFunctionRepository(portableFunctionEvaluator, functionNameValidator);
    // init runs after the constructor, so subclass overrides of init see a fully constructed
    // object.
    repository.init();
    return repository;
  }

  protected GenericFunctionRepository(PortableFunctionEvaluator portableFunctionEvaluator) {
    this(portableFunctionEvaluator, new LimitedFunctionNameValidator());
  }

  protected GenericFunctionRepository(PortableFunctionEvaluator portableFunctionEvaluator,
      FunctionNameValidator functionNameValidator) {
    currentRegisteringClass = getClass();
    this.portableFunctionEvaluator = portableFunctionEvaluator;
    this.functionNameValidator = functionNameValidator;
  }

  /**
   * @see GenericFunctionRepository#createBaseFunctionRepository(PortableFunctionEvaluator, FunctionNameValidator)
   */
  @com.google.j2objc.annotations.ObjectiveCName("createBaseFunctionRepositoryWithPortableFunctionEvaluator:")
  public static BaseFunctionRepository createBaseFunctionRepository(PortableFunctionEvaluator portableFunctionEvaluator) {
    BaseFunctionRepository fxnRepo = new BaseFunctionRepository(portableFunctionEvaluator);
    fxnRepo.init();
    return fxnRepo;
  }

  @com.google.j2objc.annotations.ObjectiveCName("createBaseFunctionRepositoryWithPortableFunctionEvaluator:withFunctionNameValidator:")
  public static BaseFunctionRepository createBaseFunctionRepository(PortableFunctionEvaluator portableFunctionEvaluator,
      FunctionNameValidator functionNameValidator) {
    BaseFunctionRepository fxnRepo = new BaseFunctionRepository(portableFunctionEvaluator, functionNameValidator);
    fxnRepo.init();
    return fxnRepo;
  }

  @Override
  public Set<String> getAllowedFnFunctionNames() {
    return this.functionNameValidator.getAllowedFunctionNames();
  }

  protected void init() {
    // Functions registered by init are attributed to this class rather than to the concrete
    // subclass.
    setCurrentRegisteringClass(GenericFunctionRepository.class);

    //register internal functions needed for testing
    registerInternalTestingFunctions();

    register(LogLastExceptionFunction.FN_ID, new LogLastExceptionFunction());
  }

  /**
   * For debugging purposes, record the class currently expected to be
   * registering function instances, so we have an easy way of looking up
   * that information in the repository later to help identify where a
   * particular function was registered from.
   */
  @com.google.j2objc.annotations.ObjectiveCName("setCurrentRegisteringClass:")
  public final Class setCurrentRegisteringClass(Class clazz) {
    // The previous class is returned so the caller can restore it afterwards, as
    // registerFunctionModules does.
    Class prior = this.currentRegisteringClass;
    this.currentRegisteringClass = clazz;
    return prior;
  }

  /**
   * For debugging purposes, get the Class that was registered with
   * {@link #setCurrentRegisteringClass(Class)} when the specified {@link Id}
   * was registered within this {@code GenericFunctionRepository}.
   */
  @com.google.j2objc.annotations.ObjectiveCName("registeringClassWithId:")
  public final Class getRegisteringClass(Id id) {
    return this.registeringClass.get(id);
  }

  /**
   * Register internal-only testing functions.
   */
  private void registerInternalTestingFunctions() {
    register("functionEvoTest_appian_internal", FunctionEvoTestFunction.INSTANCE);
    register("functionEvoTestV1_appian_internal", FunctionEvoTestFunctionV1.INSTANCE);
    register("functionEvoTestV2_appian_internal", FunctionEvoTestFunctionV2.INSTANCE);
  }

  @Override
  public String[] getFunctionNames() {
    List<String> list = new ArrayList<>();
    for (Id fnId : this.fns.keySet()) {
      list.add(fnId.getName());
    }
    String[] fnNames = list.toArray(new String[0]);
    Arrays.sort(fnNames);
    return fnNames;
  }

  @Override
  public boolean checkFunctionExists(String name) {
    return fnsNames.contains(name);
  }

  @Override
  public Id[] getSpecialFunctionIds() {
    // Only SpecialFunction instances are kept. The ids are returned sorted.
    Set<Id> specialFnIds = this.fns.entrySet().stream()
        .filter(e -> e.getValue() instanceof SpecialFunction)
        .map(e -> e.getKey())
        .collect(Collectors.toSet());
    return getFunctionIds(specialFnIds);
  }

  @Override
  public Id[] getFunctionIds() {
    return getFunctionIds(this.fns.keySet());
  }

  @com.google.j2objc.annotations.ObjectiveCName("functionIdsWithIds:")
  public Id[] getFunctionIds(Collection<Id> ids) {
    // This sorts a copy, so the passed collection is left unchanged.
    List<Id> list = new ArrayList<>(ids);
    Id[] fnIds = list.toArray(new Id[0]);
    Arrays.sort(fnIds);
    return fnIds;
  }

  @Override
  public Evaluable getFunction(String fnName) {
    return getFunction(fnName, SearchMode.PUBLIC);
  }

  @Override
  public Evaluable getFunction(String name, SearchMode searchMode) {
    Id id = new Id(name);
    return getFunction(id, searchMode);
  }

  @Override
  public Evaluable getFunction(Id id) {
    return getFunction(id, SearchMode.PUBLIC);
  }

  @Override
  public Evaluable getFunction(Id id, SearchMode searchMode) {
    Evaluable evaluable = fns.get(id);
    // An fn-domain id also finds a function registered under the default domain with the same key.
    if (evaluable == null && id.isDomain(Domain.FN)) {
      evaluable = fns.get(new Id(id, Domain.DEFAULT));
    }

    if (SearchMode.PUBLIC.equals(searchMode)) {
      // PUBLIC mode hides system-only functions by returning null. Other modes return them.
      return (evaluable == null || !evaluable.isSystemOnly()) ? evaluable : null;
    } else {
      return evaluable;
    }
  }

  @Override
  public Id idOf(Evaluable fn) {
    return this.registeredIds.get(fn);
  }

  /**
   * Retrieves a registered {@link Evaluable} using the name provided, but
   * <strong>only if</strong> it is declared to be used in a <em>Java-only</em>
   * context.
   *
   * @param name name of the evaluable
   * @return the registered {@link Evaluable} or {@code null} if the evaluable
   *     is not marked for {@code Java}-only use.
   * @see FunctionRepository#getJavaOnlyFunction(String)
   */
  @Override
  public Evaluable getJavaOnlyFunction(String name) {
    Id id = new Id(name);
    Evaluable fn = getJavaOnlyFunction(id);

    // This is the reverse of getFunction's fallback: a default-domain name is retried in the fn
    // domain.
    if (fn == null && Domain.DEFAULT.equals(id.getDomain())) {
      id = new Id(Domain.FN, name);
      fn = getJavaOnlyFunction(id);
    }

    return fn;
  }

  /**
   * Retrieves a registered {@link Evaluable} using the {@code id} provided, but
   * <strong>only if</strong> it is declared to be used in a <em>Java-only</em>
   * context.
   *
   * @param id {@code id}, {@link Domain} <em>and</em> {@code key}, of the function
   *
   * @return the registered {@link Evaluable} or {@code null} if the evaluable
   *     is not marked for {@code Java}-only use.
   * @see FunctionRepository#getJavaOnlyFunction(String)
   */
  @com.google.j2objc.annotations.ObjectiveCName("javaOnlyFunctionWithId:")
  public Evaluable<?> getJavaOnlyFunction(Id id) {
    return this.javaOnlyFns.get(id);
  }
  /**
   * Register a function @fn with the name @name.
   */
  @Override
  public AutoCloseable register(String name, Evaluable fn) {
    register(name, fn, true);
    // The returned handle unregisters the same name, so it fits try-with-resources in tests.
    return () -> unregister(name);
  }

  /**
   * Register a function @fn with the name @name for testing, without checking
   * the name against the {@link FunctionNameValidator}.
   */
  @Override
  public AutoCloseable registerForTest(String name, Evaluable fn) {
    Id id = new Id(name);
    // Test registrations are always Java-only and skip the name allow-list, but duplicate ids are
    // still rejected.
    register(id, fn, false, true);
    return () -> unregister(name);
  }

  /**
   * Register a function called by name.
   * @param name                      the name of the function
   * @param fn                        the evaluable
   * @param isAvailableInKContexts    whether this function can be consumed
   *                                  in portable Expression Contexts
   */
  @com.google.j2objc.annotations.ObjectiveCName("registerWithName:function:isAvailableInK:")
  public void register(String name, Evaluable fn, boolean isAvailableInKContexts) {
    Id id = new Id(name);
    register(id, fn, isAvailableInKContexts);
  }


  /**
   * Register a function with @fn with the id @id.
   */
  @Override
  public AutoCloseable register(Id id, Evaluable fn) {
    register(id, fn, true);
    return () -> unregister(id);
  }

  /**
   * Register a function with @fn with the id @id for testing.
   */
  @Override
  public AutoCloseable registerForTest(Id id, Evaluable fn) {
    register(id, fn, false, true);
    return () -> unregister(id);
  }

  @com.google.j2objc.annotations.ObjectiveCName("isFunctionIdRegistered:")
  public boolean isRegistered(Id id) {
    return this.fns.get(id) != null;
  }

  @com.google.j2objc.annotations.ObjectiveCName("isFunctionIdStringRegistered:")
  public boolean isRegistered(String id) {
    return isRegistered(new Id(id));
  }

  /**
   * Register a function with the specified `id`
   */
  @com.google.j2objc.annotations.ObjectiveCName("registerWithId:function:isAvailableInK:")
  public void register(Id id, Evaluable fn, boolean isAvailableInKContexts) {
    register(id, fn, isAvailableInKContexts, false);
  }

  /**
   * @param skipFnValidation skips the check done by the FunctionNameValidator; the check for an
   * already registered id is still done.
   */
  private void register(Id id, Evaluable fn, boolean isAvailableInKContexts, boolean skipFnValidation) {
    validateRegistrationRequest(id, fn, skipFnValidation);
    Id previouslyRegisteredId = registeredIds.get(fn);
    if (previouslyRegisteredId != null) {
      throw new IllegalArgumentException(
          "Evaluable " + fn + " instance already registered under " +
              previouslyRegisteredId + ", cannot register again under " + id);
    }

    // Only an unnamed Evaluable takes its name and id from this registration. A named one keeps
    // its own.
    if (fn.getName() == null) {
      fn.setName(id.getOriginalKey());
      fn.setId(id);
    }
    this.fns.put(id, fn);
    // Names are stored lower-cased so existence checks ignore case, provided the query is
    // lower-cased too.
    this.fnsNames.add(id.getName().toLowerCase());
    this.registeringClass.put(id, this.currentRegisteringClass);

    if (!isAvailableInKContexts) {
      javaOnlyFns.put(id, fn);
    }

    // Default-domain ids are stored here as fn-domain ids, so idOf returns the fn-domain form for
    // a function registered by bare name.
    registeredIds.put(fn, (id.isDefaultDomain()) ? new Id(id, Domain.FN) : id);
    // SpecialFunctions get no category entry. Lookups for them fall back to the portable evaluator
    // or UNKNOWN.
    if (!(fn instanceof SpecialFunction)) {
      registerResourceBoundCategory(id, fn);
    }
  }

  /**
   * Register Evaluable's {@link ResourceBoundCategory} with a resourceBoundCategoryMap to make a lookup later.
   * If Evaluable was registered under the fn {@link Domain}, also register it with the default and int domains;
   * if it was registered under the default domain, also register it with the fn and int domains.
   *
   * {@link Evaluable} is always registered with the {@link Evaluable#getResourceBoundCategory()} in the implementation
   * of this method.
   *
   * @param evaluableId {@link Evaluable}'s {@link Id}
   * @param evaluable the registered {@link Evaluable}
   */
  private void registerResourceBoundCategory(Id evaluableId, Evaluable evaluable) {
    ResourceBoundCategory evaluableResourceBoundCategory = evaluable.getResourceBoundCategory();
    if (evaluableResourceBoundCategory != null) {
      resourceBoundCategoryMap.put(evaluableId, evaluableResourceBoundCategory);
    } else {
      throw new NullPointerException(
          "Cannot retrieve ResourceBoundCategory for [" + evaluableId + "], Evaluable [" + evaluable.getClass() + "]");
    }
    // Fn and default ids are also cached under their fn, default and int spellings so lookup by
    // any of them hits. Other domains get only their own id.
    if (evaluableId.isDomain(Domain.FN)) {
      resourceBoundCategoryMap.put(new Id(evaluableId.getKey()), evaluableResourceBoundCategory);
      resourceBoundCategoryMap.put(new Id(Domain.INT, evaluableId.getKey()), evaluableResourceBoundCategory);
    } else if (evaluableId.isDefaultDomain()) {
      resourceBoundCategoryMap.put(new Id(Domain.FN, evaluableId.getKey()), evaluableResourceBoundCategory);
      resourceBoundCategoryMap.put(new Id(Domain.INT, evaluableId.getKey()), evaluableResourceBoundCategory);
    }
  }

  private void validateRegistrationRequest(Id id, Evaluable fn, boolean skipFnValidation) {
    // Duplicate ids are rejected even when name validation is skipped.
    if (isRegistered(id))
      throw new IllegalArgumentException("Attempt to register '" + id + "' function multiple times.");

    // System-only functions must use the sys domain; PUBLIC lookups hide them.
    if (!Domain.SYS.equals(id.getDomain()) && fn.isSystemOnly()) {
      throw new IllegalArgumentException("Function " + id + "is a system only function and must be registered with the sys domain");
    }

    // The allow-list applies only to the fn and default domains. Sys and other domains are not
    // checked.
    if (!skipFnValidation && (Domain.FN.equals(id.getDomain()) || Domain.DEFAULT.equals(id.getDomain())) && !functionNameValidator.isValid(id.getKey())) {
      throw new IllegalArgumentException("Function " + id + " not found in allowed_fn_functions.txt");
    }
  }

  @Override
  public boolean unregister(String name) {
    return unregister(new Id(name));
  }

  @Override
  public boolean unregister(Id id) {
    // An id that was never registered returns false and leaves the maps unchanged.
    javaOnlyFns.remove(id);
    Evaluable evaluable = this.fns.remove(id);
    this.registeredIds.remove(evaluable);
    this.registeringClass.remove(id);
    this.resourceBoundCategoryMap.remove(id);
    String lowerName = id.getName().toLowerCase();
    if (evaluable != null && this.fns.keySet().stream().noneMatch(k -> k.getName().toLowerCase().equals(lowerName))) {
      this.fnsNames.remove(lowerName);
    }
    return (evaluable != null);
  }

  /**
   * Register a currently unsupported function @fn with the name @fnName.
   */
  protected void unsupported(String fnName) {
    // The placeholder goes through normal validation, so the name must still pass the allow-list.
    register(fnName, new Unsupported(fnName));
  }

  /**
   * Register a SpecialFunction with the specified `fnId` and `specialFactory`.
   * The function is registered in this repository unless the id is already registered,
   * and the factory is registered with the main Parse factory when it doesn't know
   * the id yet, so it can be recognized.
   *
   * @param fnId  the Id or String name of the function
   */
  @com.google.j2objc.annotations.ObjectiveCName("registerSpecialFunctionWithId:specialFactory:")
  public <T> void registerSpecialFunction(T fnId, SpecialFactory specialFactory) {
    SpecialFunction fn = specialFactory.newInstance();

    if (fnId instanceof Id) {
      // An id that is already registered is left alone and Parse is not touched, so repeated calls
      // do nothing.
      if (isRegistered((Id) fnId))
        return;
      register((Id) fnId, fn);
      // Parse's registry is static and shared, so an id keeps the first factory registered for it.
      if (!Parse.hasSpecialFunction((Id) fnId)) {
        Parse.registerSpecialFunction((Id) fnId, specialFactory);
      }
    } else if (fnId instanceof String) {
      if (isRegistered((String) fnId))
        return;
      register((String) fnId, fn);
      if (!Parse.hasSpecialFunction((String) fnId)) {
        Parse.registerSpecialFunction((String) fnId, specialFactory);
      }
    } else {
      // Only Id or String keys are accepted. A null key reaches this branch and fails on getClass.
      throw new IllegalArgumentException("Unsupported function id ["+fnId+"] class ["+fnId.getClass()+"]");
    }
  }

  @com.google.j2objc.annotations.ObjectiveCName("unregisterSpecialFunctionWithId:")
  public void unregisterSpecialFunction(Id fnId) {
    unregister(fnId);
    // This also removes the id from the static Parse registry used by every repository.
    Parse.unregisterSpecialFunction(fnId);
  }

  /**
   * Registers each entry of the map (id:factory) as a special function.
   */
  protected <T> void registerSpecialFunctions(Map<T, SpecialFactory> specialFnMap) {
    for (Map.Entry<T, SpecialFactory> entry : specialFnMap.entrySet()) {
      registerSpecialFunction(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public boolean isKeywordSupportedInFunction() {
    return this.keywordSupportedInFunction;
  }

  @Override
  public void setKeywordSupportedInFunction(boolean b) {
    this.keywordSupportedInFunction = b;
  }

  /**
   * Delegate to registered {@link PortableFunctionEvaluator} to resolve the {@link ResourceBoundCategory} for the portable functions
   * as they are not registered in the {@link FunctionRepository} and referenced at runtime.
   *
   * @param functionId function Id
   * @return ResourceBoundCategory
   */
  @Override
  public ResourceBoundCategory getResourceBoundCategory(Id functionId) {
    // Lookups check the cache first. A miss is resolved through the portable evaluator, and the
    // result, including UNKNOWN, is cached so the next lookup skips resolution.
    ResourceBoundCategory resourceBoundCategory = resourceBoundCategoryMap.get(functionId);
    if (resourceBoundCategory != null) {
      return resourceBoundCategory;
    }
    try {
      // Only the key is passed, so the domain is dropped when resolving.
      Evaluable<?> fn = portableFunctionEvaluator != null ? portableFunctionEvaluator.resolve(functionId.getKey()) : null;
      if (fn != null) {
        resourceBoundCategory = fn.getResourceBoundCategory();
      }
    } catch (Exception e) {
      // if none of the portable evaluators were able to resolve the function, for example non-sys domain is called from repo
      // that only has sys domain evaluators
    }

    if (resourceBoundCategory == null) {
      resourceBoundCategory = ResourceBoundCategory.UNKNOWN;
    }
    resourceBoundCategoryMap.put(functionId,  resourceBoundCategory);
    return resourceBoundCategory;
  }

  @com.google.j2objc.annotations.ObjectiveCName("registerFunctionModules:")
  protected GenericFunctionRepository registerFunctionModules(FunctionModule...modules) {
    for (FunctionModule module : modules) {
      // Registrations are attributed to the module's class, then the previous class is restored
      // for the next module.
      Class<?> clazz = setCurrentRegisteringClass(module.getClass());
      module.registerFunctions(this);
      setCurrentRegisteringClass(clazz);
    }
    return this;
  }

  public static class BaseFunctionRepository extends GenericFunctionRepository {
    /**
     * @see BaseFunctionRepository#BaseFunctionRepository(PortableFunctionEvaluator, FunctionNameValidator)
     */
    protected BaseFunctionRepository(PortableFunctionEvaluator portableFunctionEvaluator) {
      this(portableFunctionEvaluator, new LimitedFunctionNameValidator());
    }
    protected BaseFunctionRepository(PortableFunctionEvaluator portableFunctionEvaluator, FunctionNameValidator functionNameValidator) {
      super(portableFunctionEvaluator, functionNameValidator);
    }

    @Override
    protected void init() {
      // Core special and unsupported functions are registered after the base and testing
      // functions.
      super.init();

      // Register core functions without which a function repository would never be complete!
      new SpecialFunctions().registerFunctions(this);
      new UnsupportedFunctions().registerFunctions(this);
    }

    @Override
    public GenericFunctionRepository registerFunctionModules(FunctionModule...modules) {
      // This override only makes the method public.
      return super.registerFunctionModules(modules);
    }
  }

}
