package com.torneno.common;

import com.torneno.process.common.presentation.JSONSerializerUtil;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Utilities;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides utility methods for manipulating JSON objects. 
 */
public class JSONUtils {
    
    /**
     * Returns a list from the unwrapped json value of object that can be either JSONObject, JSONArray, or single element. 
     * Elements of JSONArray are flattened. 
     */
    public static List<Object> extractValue(Object input) {
      // Only a JSONObject carrying a "value" key is unwrapped, recursively. Other JSONObjects are
      // kept whole.
      List<Object> output = Lists.newArrayList(); 
      if (input instanceof JSONObject) {
        JSONObject jo = (JSONObject)input; 
        if (jo.has("value")) {
          for (Object o: extractValue(jo.get("value"))) {
            output.add(o);
          }
        } else {
          output.add(jo);
        }
      } else if (input instanceof JSONArray) {
        JSONArray ja= (JSONArray)input; 
        // Array elements are added as they are, so a "value" wrapper inside an array is not
        // unwrapped and nested arrays stay nested.
        for (int i=0; i<ja.length(); i++) {
          output.add(ja.get(i));
        }
      } else {
        output.add(input);
      }
      return output;
    }
    
    
    /**
     * Converts an object to a JSON-encoded string.
     */
    public static String toJSON(Object object, ServiceContext serviceContext ) {
        try {
            return JSONSerializerUtil.marshall(object, serviceContext);
        } catch (Exception e) {
            throw new IllegalArgumentException("Object '" + object + "' of type '" + object.getClass().getName() + "' could not be serialized into a JSON-formatted string: " + Utilities.getStackTrace(e));
        }
    }
    
    /**
     * Converts a JSON-encoded string back into an object.  The returned
     * object will be of one of the following types:<ul>
     * <li>HashMap (for a JSON-encoded map or an object)</li>
     * <li>ArrayList (for a JSON-encoded array)</li>
     * <li>Java wrapper type (String, Integer, etc.)</li></ul>
     *
     */
    public static Object fromJSON(String jsonString) {
        if (jsonString == null || jsonString.length()== 0) {
           // Null and empty input both give a new empty map rather than null.
           return new HashMap<>();  //to boost performance, don't even bother to call JSONObject if it's an empty string
        }

        // Try to unserialize as a map first:
        try {
            // Parsing as an object comes first, so the array parse is reached only when the object
            // parse fails.
            JSONObject jsonObject = new JSONObject(jsonString);
            return deserialize(jsonObject);
        }
        catch (ParseException joe) {
            try {
                //now try to deserialize as an array:
                JSONArray jsonArray = new JSONArray(jsonString);
                return deserialize(jsonArray);
            }
            catch (ParseException jae) {
                // The message reports only the array parse failure. Input that parses as neither
                // an object nor an array ends here.
                throw (new IllegalArgumentException("String '" + jsonString + "' is not a well-formatted JSON string: " + jae));
            }
        }
    }

    /**
     * Converts a JSON-encoded string back into an object.  The returned
     * object will match the input.  In the event that the input was not
     * well-formed, it will try to perform a simple conversion to a
     * list or map.  
     */
    public static Object fromJSON(String jsonString, ServiceContext serviceContext) {
        // A null context is rejected before any parse is attempted, so it never reaches the
        // fallback below.
        if(serviceContext == null){
            throw new IllegalArgumentException("Null ServiceContext not allowed");
        }
        try {
            return JSONSerializerUtil.unmarshall(jsonString, Object.class, serviceContext);
        } catch (Exception e) {
           // Any unmarshalling failure falls back to the plain parse. The caller then gets maps
           // and lists instead of typed objects, or that parse's IllegalArgumentException.
           return fromJSON(jsonString);
        }
    }

    //Recursively converts JSON objects and arrays into maps and lists, skipping null children
    private static Object deserialize(Object object) {
        if (object instanceof JSONObject) {
           JSONObject jo = (JSONObject) object;
           Map m = new HashMap();
           Object child = null;
           for (Iterator iter = jo.keys(); iter.hasNext(); ) {
              Object key = iter.next();
              Object value = jo.get((String) key);
              child = deserialize(value);
              // A child that deserializes to null is left out. Its key is missing from the map,
              // and later list elements move down one index.
              if (child != null) {
                 m.put(key, child);
              }
           }
           return m;
         }

        if (object instanceof JSONArray) {
            JSONArray ja = (JSONArray) object;
            List l = new ArrayList();
            Object child = null;
            for (int i = 0; i < ja.length(); i++) {
               Object value = ja.get(i);
               child = deserialize(value);
               if (child != null) {
                  l.add(child);
               }
            }
            return l;
        }

        return object; //default: leave the object alone 
    }

}
