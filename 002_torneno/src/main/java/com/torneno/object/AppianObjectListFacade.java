package com.torneno.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of objects, each given as the dictionary of its properties, read by the properties that
 * identify an object: its id and its uuid.
 */
public final class AppianObjectListFacade implements Iterable<AppianObjectListFacade.AppianObjectFacade> {
  private static final String ID = "id";
  private static final String UUID = "uuid";

  private final List<AppianObjectFacade> objects;

  private AppianObjectListFacade(List<AppianObjectFacade> objects) {
    this.objects = objects;
  }

  /**
   * The objects of a list of values, each holding the dictionary of an object's properties. Null
   * entries are left out.
   */
  public static AppianObjectListFacade wrap(Value[] values) {
    List<AppianObjectFacade> objects = new ArrayList<AppianObjectFacade>(values.length);
    for (Value value : values) {
      Value runtimeValue = value == null ? null : value.getRuntimeValue();
      if (runtimeValue != null && runtimeValue.getValue() != null) {
        objects.add(new AppianObjectFacade((Dictionary) runtimeValue.getValue()));
      }
    }
    return new AppianObjectListFacade(objects);
  }

  /**
   * The objects of a list of dictionaries of properties. Null entries are left out.
   */
  public static AppianObjectListFacade wrap(Dictionary[] dictionaries) {
    List<AppianObjectFacade> objects = new ArrayList<AppianObjectFacade>(dictionaries.length);
    for (Dictionary dictionary : dictionaries) {
      if (dictionary != null) {
        objects.add(new AppianObjectFacade(dictionary));
      }
    }
    return new AppianObjectListFacade(objects);
  }

  public int size() {
    return objects.size();
  }

  @Override
  public Iterator<AppianObjectFacade> iterator() {
    return Collections.unmodifiableList(objects).iterator();
  }

  /**
   * The properties of each object by its uuid, in the order of the list; of objects sharing a
   * uuid, the last one is kept.
   */
  public Map<String, Dictionary> getUuidToPropertiesMap() {
    Map<String, Dictionary> uuidToProperties = new LinkedHashMap<String, Dictionary>();
    for (AppianObjectFacade object : objects) {
      uuidToProperties.put(object.getUuid(), object.getDictionary());
    }
    return uuidToProperties;
  }

  /**
   * One object of the list: the dictionary of its properties.
   */
  public static final class AppianObjectFacade {
    private final Dictionary dictionary;

    AppianObjectFacade(Dictionary dictionary) {
      this.dictionary = dictionary;
    }

    public Dictionary getDictionary() {
      return dictionary;
    }

    /**
     * The id property, typed by the kind of object; null when the object has none.
     */
    public Variant getId() {
      return dictionary.get(ID);
    }

    /**
     * The uuid property, or null when the object has none.
     */
    public String getUuid() {
      Variant uuid = dictionary.get(UUID);
      return uuid == null || uuid.getValue() == null ? null : uuid.getValue().toString();
    }
  }
}
