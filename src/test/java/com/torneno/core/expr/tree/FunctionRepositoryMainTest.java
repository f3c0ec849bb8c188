package com.torneno.core.expr.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The command-line listing of the registered functions, run as a user runs it: in a new Java
 * process, with no evaluation environment set up beforehand.
 */
public class FunctionRepositoryMainTest {

  @Test
  public void mainListsFunctionsOfSeveralFamilies() throws IOException, InterruptedException {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        FunctionRepository.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String printed;
    try (InputStream out = process.getInputStream()) {
      printed = new String(out.readAllBytes(), StandardCharsets.UTF_8);
    }
    assertEquals(0, process.waitFor());
    List<String> lines = Arrays.asList(printed.split("\\R"));
    assertTrue(lines.stream().anyMatch(line -> line.startsWith("Functions (")));
    for (String function : new String[] {"upper", "sum", "round", "append", "and", "today"}) {
      assertTrue(function + " is listed", lines.contains(" " + function));
    }
    // a caster registered after tobean, whose type Bean has a list type
    assertTrue("todate is listed", lines.contains(" todate"));
  }
}
