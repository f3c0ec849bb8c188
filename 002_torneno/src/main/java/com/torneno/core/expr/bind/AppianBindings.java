/*
 * Maps Id keys to expression Values, with constructors that build the map from named typed values
 * or from the fields of an addressable value. createAppianBindings chooses the bindings subclass
 * from the type of a context value. serialize and deserialize convert the bindings to and from
 * comma-separated text in the form name=externalizedValue, escaping names so that names containing
 * '=' or '\' survive. Java serialization (writeObject and readObject) uses that same text form.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.API;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.convert.Externalize;
import com.torneno.core.expr.fn.convert.Internalize;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;

public class AppianBindings extends IdBindings<Value> implements Serializable {
  public AppianBindings() {}

  protected AppianBindings(Map<Id,Value> map) {
    super(map);
  }

  public AppianBindings(Id key, Value value) {
    super(new TinyMap<Id,Value>(key,value));
  }

  /**
   * A null varargs array gives empty bindings; each entry is keyed by its bare name, with no
   * domain applied.
   */
  public AppianBindings(NamedTypedValue ... context) throws InvalidTypeException {
    if (context != null) {
      for (NamedTypedValue tv: context) {
        put(new Id(tv.getName()), API.typedValueToValue(tv));
      }
    }
  }

  /**
   * Every key is placed in the given domain. InvalidTypeException is rethrown as
   * IllegalArgumentException, and the default domain is set only after all entries are stored.
   */
  public AppianBindings(Domain domain, NamedTypedValue ... data) {
    try {
      for (NamedTypedValue ntv: data) {
        put(new Id(domain, ntv.getName()), API.typedValueToValue(ntv));
      }
    } catch (InvalidTypeException ex) {
      throw new IllegalArgumentException("The given data contained an invalid type." + " data=" + Arrays.toString(data), ex);
    }
    setDefaultDomain(domain);
  }

  /**
   * Each field key of the addressable value becomes an Id in the given domain, bound to that
   * field's value.
   */
  public AppianBindings(Domain domain, Value<? extends FieldAddressable> data) {
    Preconditions.checkNotNull(data);

    try {
      FieldAddressable fValue = data.getValue();

      for (String fieldName: fValue.getFieldKeys()) {
        put(new Id(domain, fieldName), fValue.getValue(fieldName));
      }
    } catch (InvalidTypeException ex) {
      throw new IllegalArgumentException("The given data contained an invalid type." + " data=" + data, ex);
    }
    setDefaultDomain(domain);
  }
  
  /**
   * Wraps a JSR-223 bindings object to create an Appian binding object, with unlimited polymorphism-ness (any object can be bound, not just Values).
   * 
   * @param bindings JSR-223 bindings object to wrap.
   */
  public static AppianBindings wrap(Bindings bindings) {
    // Returns a view that reads and writes the JSR-223 object directly; see
    // AppianBindingsOverBindings.
    return new AppianBindingsOverBindings(bindings);
  }

  public boolean isLazyGet() { return false; }

  public Value[] getAll(Object[] keys) {
    int len = keys.length;
    Value[] r = new Value[len];
    // The result lines up with keys by index: one get per key.
    for (int i = 0; i < len; i++) { r[i] = get(keys[i]); }
    return r;
  }

  public static AppianBindings createAppianBindings(ServiceContext serviceContext, Value context) {
    AppianBindings result = null;
    // A null context, or a context type other than the five listed, gives plain empty bindings.
    if (context != null) {
      if (Type.PROCESS_MODEL.equals(context.getType())) {
        result = new ProcessModelBindings(serviceContext, context);
      } else if (Type.PROCESS.equals(context.getType())) {
        result = new ProcessBindings(serviceContext, context);
      } else if (Type.TASK.equals(context.getType())) {
        result = new TaskBindings(serviceContext, context);
      } else if (Type.EVENT_ID.equals(context.getType())) {
        result = new EventBindings(serviceContext, context);
      } else if (Type.START_EVENT_ID.equals(context.getType())) {
        result = new StartEventBindings(serviceContext, context);
      } else {
        result = new AppianBindings();
      }
    } else {
      result = new AppianBindings();
    }
    return result;
  }

  public static final Id PARSE_CONTEXT = new Id(Domain.PARSE, "context");

  @Override  public Value valueOf(Object value) { return Value.valueOf(value); }

  public final Id applyDefaultDomain(Id key) {
    if (key == null) throw new NullPointerException("key can not be null");
    // Keys that already name a domain are returned unchanged. A default-domain key moves into this
    // object's default domain only when one is set.
    if (!key.isDefaultDomain()) return key;    
    Domain defaultDomain = this.getDefaultDomain();
    return (defaultDomain != null) ? new Id(key, defaultDomain) : key;
  }


  /**
   * Serializes the given bindings into a string that may be deserialized by calling {@link #deserialize(String)}. 
   * 
   * @return A string that may be deserialized by calling {@link #deserialize(String)}. Values stored in the bindings should
   * have a type that can be externalized.
   * @see Externalize#externalize(Value)
   * @see #deserialize(String)
   */
  public static final String serialize(AppianBindings bindings) {
    Set<Map.Entry<Id,Value>> bindingsEntrySet = bindings.entrySet();
    // Sizes the buffer at a rough ten characters per binding. Entries are joined as name=value
    // with commas between them.
    StringBuilder listOfExternalizedBindings = new StringBuilder(bindingsEntrySet.size() * 10);
    for (Map.Entry<Id,Value> binding : bindingsEntrySet) {
      Id id= binding.getKey();
      String name = id.getName();
      Value value = binding.getValue();
      String externalizedValue;
      try {
        externalizedValue = Externalize.externalize(value);
      } catch(Exception e) {
        // On failure, the error message names only the last segment of the key's path, taken as
        // the variable name.
        List<?> bindingPaths = EvalPath.valueOf(id.getOriginalKey()).getPath();
        String variableName = bindingPaths.get(bindingPaths.size() - 1).toString();
        StringBuilder message = new StringBuilder("A value of type \"")
            .append(value.getType())
            .append("\" was stored in the variable \"")
            .append(variableName)
            .append("\", but values of this type cannot be stored in SAIL context variables. ")
            .append("Use a with() variable or change the type of this value.");
        FeatureToggleConfiguration fcToggles = (FeatureToggleConfiguration)
            ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
        // The evaluation path and the root cause message are added only when the
        // engineering-features toggle is on.
        if (fcToggles.enableAppianEngineeringFeatures()) {
          message
              .append(" [Engineering-only debug info follows] evalpath: ")
              .append(id)
              .append(", root cause: ")
              .append(e.getMessage());
        }
        throw new AppianRuntimeException(ErrorCode.UI_SERVICE_CANNOT_CREATE_CONTEXT, message);
      }

      if (listOfExternalizedBindings.length() > 0) {
        listOfExternalizedBindings.append(',');
      }

      // Only the name is escaped; the externalized value is appended as is.
      listOfExternalizedBindings.append(escapeName(name)).append('=').append(externalizedValue);
    }
    return listOfExternalizedBindings.toString();
  }

  private static final String QUOTED_BACKSLASH = Pattern.quote("\\");
  private static final String QUOTED_DOUBLE_BACKSLASH = Pattern.quote("\\\\");
  private static final String QUOTED_EQUALS = Pattern.quote("=");
  private static final String QUOTED_BACKSLASH_EQUALS = Pattern.quote("\\=");


  /**
   * Escape the name of a variable from these bindings for serialization, replacing backslashes and equals signs.
   * 
   * @param name
   * @return The escaped name.
   */
  private final static String escapeName(String name) {
    // Backslashes must be doubled before '=' is escaped, or the backslash added in front of '='
    // would be doubled too. Example: a\b=c becomes a\\b=c and then a\\b\=c.
    if (name.indexOf('\\') >= 0) {
      name = name.replaceAll(QUOTED_BACKSLASH, Matcher.quoteReplacement("\\\\"));
    }
    if (name.indexOf('=') >= 0) {
      name = name.replaceAll(QUOTED_EQUALS, Matcher.quoteReplacement("\\="));
    }
    return name;
  }

  /**
   * Unescape the name of a variable that has been serialized, reversing the replacements of {@link #escapeName(String)}.
   * 
   * @param name
   * @return The unescaped name.
   */
  private final static String unescapeName(String name) {
    // Reverses escapeName in the opposite order: '\=' to '=' first, then '\\' to '\'. Example:
    // a\\b\=c becomes a\\b=c and then a\b=c.
    if (name.indexOf('\\') >= 0) {
      name = name.replaceAll(QUOTED_BACKSLASH_EQUALS, Matcher.quoteReplacement("="));
      name = name.replaceAll(QUOTED_DOUBLE_BACKSLASH, Matcher.quoteReplacement("\\"));
    }
    return name;
  }

  /**
   * Deserializes externalized bindings from the given input into a new object. This input must be in the format returned by
   * {@link #serialize(AppianBindings)}.
   * @param listOfExternalizedBindings The string to deserialize. This string should be in the format generated by {@link #serialize(AppianBindings)}
   * @see {@link #serialize(AppianBindings)}
   */
  public final static AppianBindings deserialize(String listOfExternalizedBindings) {
    AppianBindings bindings = new AppianBindings();
    deserialize(bindings, listOfExternalizedBindings);
    return bindings;
  }

  private final static void deserialize(AppianBindings bindings, String listOfExternalizedBindings) {
    // Null or empty input leaves the bindings untouched.
    if (listOfExternalizedBindings == null || listOfExternalizedBindings.length() == 0) {
      return;
    }

    try {
      int start = 0;
      do {
        int equals = listOfExternalizedBindings.indexOf('=', start);
        // Skips any '=' that has a backslash just before it, because that one belongs to an
        // escaped name. Example: for a=1,b\=c=2, the second entry starts at index 4. The '=' at
        // index 6 follows a backslash, so the split happens at index 8, and the name b\=c
        // unescapes to b=c.
        while (equals > 0 && listOfExternalizedBindings.charAt(equals - 1) == '\\') {
          equals = listOfExternalizedBindings.indexOf('=', equals + 1);
        }
        // If no unescaped '=' remains, parsing stops and any trailing text is ignored.
        if (equals < 0) {
          break;
        }

        // The value runs from just after '=' to the next comma, or to the end of the input when no
        // comma follows.
        int comma = listOfExternalizedBindings.indexOf(',', equals + 1);
        String name = listOfExternalizedBindings.substring(start, equals);
        String stringValue;
        if (comma >= 0) {
          stringValue = listOfExternalizedBindings.substring(equals + 1, comma);
        } else {
          stringValue = listOfExternalizedBindings.substring(equals + 1);
        }

        // Unescape the name - this must be done after splitting the string as the split depends upon escaped equals signs not
        // being interpreted as the correct split indices
        name = unescapeName(name);

        Id key = new Id(name);
        // A name with no domain is placed in the default domain of the bindings being filled, or
        // in Domain.DEFAULT if that is unset.
        if (key.getDomain() == null) {
          Domain defaultDomain = bindings.getDefaultDomain();
          if (defaultDomain == null) {
            defaultDomain = Domain.DEFAULT;
          }
          key = new Id(defaultDomain, name);
        }

        try {
          Value value = Internalize.internalize(stringValue);
          bindings.put(key, value);
        } catch(Exception e) {
          // An internalization failure is wrapped here. The outer catch then wraps it again, along
          // with any other failure, under the same error code.
          throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Internalization");
        }

        // A start of -1 means the last entry has been read and ends the loop.
        start = comma >= 0 ? comma + 1 : -1;
      } while (start >= 0);

    } catch(Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Bindings");
    }
  }

  private static final long serialVersionUID = 5492866374380903022L;

  private void writeObject(ObjectOutputStream stream) throws IOException {
    // Java serialization writes only the text form from serialize, so every value must be
    // externalizable.
    stream.writeObject(serialize(this));
  }

  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    deserialize(this, (String) stream.readObject());
  }

  /**
   * Always produces a plain instance of this base class, whatever the runtime class of the object
   * being copied.
   */
  public AppianBindings copy() {
    AppianBindings copy = new AppianBindings();
    copy.putAll(this);
    return copy;
  }
}
