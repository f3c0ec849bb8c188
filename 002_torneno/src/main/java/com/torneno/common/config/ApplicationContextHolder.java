package com.torneno.common.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * (1) Provides access to the Spring context. (2) Provides answers to key
 * questions about the Spring context (3) Provides global access to beans stored
 * in the Spring context.
 * <p/>
 * It is a singleton bean managed by the Spring context. It looks for the
 * ApplicationContext injection to access the available ApplicationContext as
 * the source of the data it will be providing access to. Many applications will
 * load the Spring context from web.xml, but that will not be available if you
 * are running a command line application. In such cases, the implementation
 * will load a spring context when it is needed. Additionally, the
 * ApplicationContext can be overridden for the JUnit tests to limit the number
 * of beans loaded.
 */
public class ApplicationContextHolder implements ApplicationContextAware {

  private static final Logger LOG = Logger.getLogger(ApplicationContextHolder.class);

  static final Logger LOG_TIMING = Logger.getLogger(ApplicationContextHolder.class.getName() + ".timing");

  /**
   * Random per class load; isCreateIfNeededContext recognises the standalone context by this
   * display name alone.
   */
  private static final String CREATE_IF_NEEDED_DISPLAY_NAME = UUID.randomUUID().toString();

  private static final Object contextLock = new Object();
  /*
   * nonnull, reasoning: public interface must support early init before a ctx is set
   */
  @Nonnull
  private static volatile Optional<ApplicationContext> ctx = Optional.empty();

  // Must be volatile to prevent double initialization problems when two threads
  // need the createIfNeededContext at the same time
  @Nullable
  private static volatile ApplicationContext createIfNeededContext = null;

  /**
   * Returns the context that has been set, or lazily builds a standalone one
   * if none is available.
   */
  @Deprecated
  public static ApplicationContext getContextCreateIfNeeded() {
    // A context set through setApplicationContext or setStaticApplicationContext always wins; the
    // standalone context is built or reused only while none is set.
    return ctx.orElseGet(createIfNeededSupplier);
  }

  /**
   * Provides a lazy load of spring for cases where it isn't loaded through the
   * normal mechanism (i.e. in WEB-INF/web.xml) AppianSpringConfig is the
   * top-level, and also could be the lowest common denominator in the case of
   * multiple servers being potentially loaded.
   * <p/>
   * If this is used, only one spring context will ever be created. All
   * instances of this class will share the context.
   */
  private static Supplier<ApplicationContext> createIfNeededSupplier = () -> {
    // The null check runs under the lock, so concurrent first callers build AppianSpringConfig
    // once, and later callers wait and then reuse it.
    synchronized (contextLock) {
      if (createIfNeededContext == null) {
        LOG.warn("Building custom context outside of normal Spring instantiation.");
        LOG_TIMING.info("Loading Spring context...");
        Stopwatch sw = Stopwatch.createStarted();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppianSpringConfig.class);
        sw.stop();
        if (LOG_TIMING.isInfoEnabled()) {
          LOG_TIMING.info("Loaded Spring context in " + sw.elapsed(TimeUnit.SECONDS) + " seconds.");
        }
        // The constructor has already refreshed the context. Naming it before the next line
        // publishes it means readers of the volatile field never see it unnamed.
        context.setDisplayName(CREATE_IF_NEEDED_DISPLAY_NAME);
        createIfNeededContext = context;
      }
    }
    // Never null here: the field is only ever assigned non-null contexts and is never reset.
    LOG.info("Using createIfNeededContext");
    return createIfNeededContext;
  };

  public static boolean hasCreatedIfNeededContext() {
    // Reads the volatile field without the lock. True once a standalone context has been built or
    // registered.
    return createIfNeededContext != null;
  }

  /**
   * Cache key. A key without a name and a key with a name are separate entries, even for the same
   * bean.
   */
  private static class ClassAndNameKey {
    private final Optional<String> beanName;
    private final Class<?> beanClass;

    public ClassAndNameKey(String beanName, Class<?> beanClass) {
      this.beanClass = beanClass;
      // beanName must not be null, because Optional.of rejects it.
      this.beanName = Optional.of(beanName);
    }

    public ClassAndNameKey(Class<?> beanClass) {
      this.beanClass = beanClass;
      this.beanName = Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ClassAndNameKey))
        return false;
      ClassAndNameKey key = (ClassAndNameKey) o;
      return Objects.equals(key.beanName, beanName) && Objects.equals(key.beanClass, beanClass);
    }

    @Override
    public int hashCode() {
      return Objects.hash(beanClass, beanName);
    }

    @Override
    public String toString() {
      return "ClassAndNameKey [beanName=" + beanName + ", beanClass=" + beanClass + "]";
    }
  }

  /**
   * Entries never expire; they live until clearCache, which every context change calls. Lookups
   * that found no bean are cached too, as throwing suppliers, so a bean added later is not seen
   * until the next clear.
   */
  private static final LoadingCache<ClassAndNameKey, Supplier<?>> classAndNameToBeanProviderCache = CacheBuilder
      .newBuilder().build(CacheLoader.from(key -> getBeanSupplier(key)));

  private static Supplier<?> getBeanSupplier(ClassAndNameKey key) {
    Class<?> beanClass = key.beanClass;
    if (key.beanName.isPresent()) {
      return getBeanSupplierGivenClassAndName(beanClass, key.beanName.get());
    }
    // better get the name ourselves then
    return getBeanSupplierGivenClass(beanClass);
  }

  private static Supplier<?> getBeanSupplierGivenClass(Class<?> beanClass) {
    String beanName;
    try {
      beanName = getBeanNameGivenClass(beanClass);
    } catch (NoSuchBeanDefinitionException e) {
      // A missing bean becomes a cached supplier that throws on every get, rather than a loader
      // failure.
      return new NoSuchBeanDefinitionExceptionSupplier<>(beanClass);
    }
    return getBeanSupplierGivenClassAndName(beanClass, beanName);
  }

  private static Supplier<?> getBeanSupplierGivenClassAndName(Class<?> beanClass, String beanName) {
    ApplicationContext context = getContextCreateIfNeeded();
    boolean isDebugEnabled = LOG.isDebugEnabled();
    boolean isSingleton;
    try {
      // An unknown name surfaces here, not at getBean.
      isSingleton = context.isSingleton(beanName);
    } catch (NoSuchBeanDefinitionException e) {
      return new NoSuchBeanDefinitionExceptionSupplier<>(beanClass, beanName);
    }
    if (isSingleton) {
      if (isDebugEnabled) {
        LOG.debug("Creating SingletonBeanProvider for: " + beanClass + " " + beanName);
      }
      // The singleton is fetched once, now, and that instance is returned for the life of the
      // cache entry.
      return new SingletonBeanSupplier<>(context.getBean(beanName, beanClass));
    } else {
      if (isDebugEnabled) {
        LOG.debug("Creating PrototypeBeanProvider for: " + beanClass + " " + beanName);
      }
      // For a prototype, each get asks this captured context for a fresh instance.
      return new PrototypeBeanSupplier<>(context, beanClass, beanName);
    }
  }

  private static String getBeanNameGivenClass(Class<?> beanClass) throws NoSuchBeanDefinitionException {
    // Walks from the current context up through its parents, and the first level with any match
    // wins, so a child's bean hides a parent's. Two or more matches at one level throw
    // IllegalArgumentException rather than picking one.
    for (ApplicationContext context = getContextCreateIfNeeded(); context != null; context = context.getParent()) {
      // The set drops duplicate names within one level.
      Set<String> names = Sets.newHashSet(context.getBeanNamesForType(beanClass));
      if (names.size() > 1) {
        throw new IllegalArgumentException("Need to specifiy name for " + beanClass);
      }
      if (!names.isEmpty()) {
        return names.iterator().next();
      }
    }
    throw new NoSuchBeanDefinitionException(beanClass);
  }

  private static class NoSuchBeanDefinitionExceptionSupplier<T> implements Supplier<T> {
    private final Class<T> beanClass;
    private final Optional<String> beanName;

    public NoSuchBeanDefinitionExceptionSupplier(Class<T> beanClass) {
      this.beanClass = beanClass;
      this.beanName = Optional.empty();
    }

    public NoSuchBeanDefinitionExceptionSupplier(Class<T> beanClass, String beanName) {
      this.beanClass = beanClass;
      this.beanName = Optional.of(beanName);
    }

    @Override
    public T get() {
      if (beanName.isPresent()) {
        throw new NoSuchBeanDefinitionException(beanName.get());
      }
      throw new NoSuchBeanDefinitionException(beanClass);
    }
  }

  private static class SingletonBeanSupplier<T> implements Supplier<T> {
    private final T bean;

    public SingletonBeanSupplier(T bean) {
      this.bean = bean;
    }

    @Override
    public T get() {
      return bean;
    }
  }

  private static class PrototypeBeanSupplier<T> implements Supplier<T> {
    private final ApplicationContext context;
    private final Class<T> beanClass;
    private final String beanName;

    public PrototypeBeanSupplier(ApplicationContext context, Class<T> beanClass, String beanName) {
      this.context = context;
      this.beanClass = beanClass;
      this.beanName = beanName;
    }

    @Override
    public T get() {
      return context.getBean(beanName, beanClass);
    }
  }

  /**
   * Returns the only bean of beanClass found at the nearest context level, and warns when it comes
   * from the standalone context.
   */
  public static <T> T getBean(Class<T> beanClass) {
    ApplicationContext context = getContextCreateIfNeeded();
    if (isCreateIfNeededContext(context)) {
      if (LOG.isEnabledFor(Level.WARN)) {
        LOG.warn("Bean of type [" + beanClass + "] is being requested from "
            + "ApplicationContextHolder.getContextCreateIfNeeded(). Please fix.");
      }
    }
    // Keyed by class alone; the bean name is resolved once, when the entry loads.
    ApplicationContextHolder.ClassAndNameKey key = new ApplicationContextHolder.ClassAndNameKey(beanClass);
    try {
      @SuppressWarnings("unchecked")
      Supplier<T> beanSupplier = (Supplier<T>) classAndNameToBeanProviderCache.get(key);
      return beanSupplier.get();
    } catch (ExecutionException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Looks up by exact name; a missing name throws NoSuchBeanDefinitionException from get on every
   * call.
   */
  public static <T> T getBean(String beanName, Class<T> beanClass) {
    ApplicationContext context = getContextCreateIfNeeded();
    if (isCreateIfNeededContext(context)) {
      if (LOG.isEnabledFor(Level.WARN)) {
        LOG.warn("Bean [" + beanName + "] of type [" + beanClass + "] is being requested from "
            + "ApplicationContextHolder.getContextCreateIfNeeded(). Please fix.");
      }
    }
    ApplicationContextHolder.ClassAndNameKey key = new ApplicationContextHolder.ClassAndNameKey(beanName, beanClass);
    try {
      @SuppressWarnings("unchecked")
      Supplier<T> beanSupplier = (Supplier<T>) classAndNameToBeanProviderCache.get(key);
      return beanSupplier.get();
    } catch (ExecutionException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "The design practice is bad, but not worth changing here at this point.")
  @Override
  public void setApplicationContext(ApplicationContext ctx) throws BeansException {
    // Cached suppliers are bound to the context that was current when they loaded; dropping them
    // first keeps them from outliving it.
    clearCache();
    // A standalone-named context is recorded as createIfNeededContext, under the same lock as the
    // builder, and ctx is left unchanged.
    if (isCreateIfNeededContext(ctx)) {
      LOG.warn("The Spring ApplicationContext was loaded by something other than the web.xml.");
      if (LOG.isDebugEnabled()) {
        // Log a stack trace of the current call to help find the caller
        LOG.debug(
            "The trace below should point to the problem class: " + Throwables.getStackTraceAsString(new RuntimeException()));
      }
      synchronized (contextLock) {
        createIfNeededContext = ctx;
      }
    } else {
      LOG.info("ApplicationContext is available via ApplicationContextHolder.");
      setStaticApplicationContext(ctx);
    }
  }

  /**
   * ctx must not be null, because Optional.of rejects it.
   */
  public static void setStaticApplicationContext(ApplicationContext ctx) {
    clearCache();
    ApplicationContextHolder.ctx = Optional.of(ctx);
  }

  @VisibleForTesting
  public static void clearContext() {
    clearCache();
    // createIfNeededContext is kept, so a later lookup reuses the standalone context instead of
    // rebuilding it.
    ApplicationContextHolder.ctx = Optional.empty();
  }

  private static void clearCache() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Clearing BeanProviderCache");
    }
    classAndNameToBeanProviderCache.invalidateAll();
  }

  public static boolean isCreateIfNeededContext(ApplicationContext ctx) {
    // Null-safe, and matches by display name only.
    return ctx != null && CREATE_IF_NEEDED_DISPLAY_NAME.equals(ctx.getDisplayName());
  }

}
