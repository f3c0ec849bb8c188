package com.torneno.util;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Helpers for JAXB binding.
 */
public final class JAXBUtils {
  private JAXBUtils() {
  }

  /**
   * Reads an object of the annotated class from XML.
   *
   * @throws IllegalArgumentException when the XML does not bind to the class
   */
  public static <T> T unmarshal(InputStream in, Class<T> type) {
    try {
      return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(in));
    } catch (JAXBException e) {
      throw new IllegalArgumentException("Cannot read a " + type.getName() + " from XML", e);
    }
  }
}
