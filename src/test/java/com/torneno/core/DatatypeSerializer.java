package com.torneno.core;

import com.torneno.core.type.PortableDatatype;
import com.torneno.environments.core.BuiltInDatatypes;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Writes the built-in datatypes to datatypes.ser, the list the minimal environment's thunk reads.
 * Run it again whenever the datatype classes or the built-in datatypes change; the argument is the
 * file to write.
 */
public final class DatatypeSerializer {

  private DatatypeSerializer() {
  }

  public static void main(String[] args) throws IOException {
    Path target = Paths.get(args.length > 0 ? args[0] : "001_torneno/src/main/resources/datatypes.ser");
    try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(target))) {
      out.writeObject(new ArrayList<PortableDatatype>(BuiltInDatatypes.ALL_DATATYPES));
    }
  }
}
