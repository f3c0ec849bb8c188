/*
 * Unit tests for separate server-side pieces: decoding a multipart POST, reporting a log folder
 * that cannot be made, finding a report folder from its content, binding a datatype uuid to an id,
 * converting engine bytes to Java chars, typing numbers from a user query, and showing a timestamp
 * as text. Tests that touch process-wide state, such as the config repository, System.err, system
 * properties and a static logging flag, undo that change in a finally block, so later tests in the
 * same JVM do not inherit it.
 */
package com.torneno.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.ag.ResultPageWithIdentifiers;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.common.initialize.LoadSystemReports;
import com.torneno.common.logging.ConfigureLog4j;
import com.torneno.common.struts.BaseAction;
import com.torneno.common.struts.FileCleaningTrackerConfig;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.server.fn.object.ObjectDisplayString;
import com.torneno.core.expr.server.fn.query.QueryUser;
import com.torneno.core.type.Cast;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.services.inmemory.InMemoryContentService;
import com.torneno.services.inmemory.InMemoryServices;
import com.torneno.suiteapi.collaboration.FolderService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ServerSideTest {
  @Test
  public void multipartPostWithoutCharsetDecodesItsFields() throws Exception {
    // Creates the config repository with no arguments, rooted at the working directory; the
    // finally block shuts it down even when decoding throws.
    ConfigObjectRepository.create(new String[0], new File("."));
    try {
      // Registers a tracker initialised with an empty list, so the repository holds a
      // FileCleaningTrackerConfig while the request is decoded.
      FileCleaningTrackerConfig tracker = new FileCleaningTrackerConfig();
      tracker.init(Collections.<String>emptyList());
      ConfigObjectRepository.setConfigObject(FileCleaningTrackerConfig.class, tracker);
      // One part named name with the value x, framed by the boundary b. ISO-8859-1 maps each
      // character to one byte, and the content type gives no charset.
      byte[] body = ("--b\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nx\r\n--b--\r\n").getBytes(StandardCharsets.ISO_8859_1);

      Map parameters = BaseAction.decodeParameters(multipartPost("multipart/form-data; boundary=b", body));

      // Each parameter maps to an array of values; a single part yields a one-element array.
      assertArrayEquals(new String[] { "x" }, (String[]) parameters.get("name"));
    } finally {
      ConfigObjectRepository.shutdownInstance();
    }
  }

  @Test
  public void logsFolderThatCannotBeMadeIsReported() throws Exception {
    // The parent is a regular file, so the logs path beneath it cannot be created as a directory.
    File parent = File.createTempFile("logs-parent", ".txt");
    parent.deleteOnExit();
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Points JNDI at the Jndi factory below, so an initial naming context can be built without a
    // server.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
    System.setProperty("AE_LOGS", new File(parent, "logs").getPath());
    // Captures everything written to standard error, with autoflush on, so the check below sees
    // the whole message.
    System.setErr(new PrintStream(printed, true));
    // An earlier test in this JVM may have configured logging already; this one needs a first setup.
    Field configured = ConfigureLog4j.class.getDeclaredField("configured");
    configured.setAccessible(true);
    // The flag is static; its prior value is saved so the finally block can restore it for other
    // tests.
    boolean wasConfigured = configured.getBoolean(null);
    configured.setBoolean(null, false);
    // Whatever the configuration does, the finally block restores the flag, System.err and both
    // system properties.
    try {
      ConfigureLog4j.configureForJeeModule("server", getClass().getClassLoader(), true);
    } finally {
      configured.setBoolean(null, wasConfigured);
      System.setErr(err);
      System.clearProperty("AE_LOGS");
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
    // The captured output doubles as the failure message, so a failing run shows what was actually
    // printed.
    assertTrue(printed.toString(), printed.toString().contains("Unable to create or read from log folder"));
  }

  @Test
  public void existingReportFolderIsFoundByItsFolderId() throws Exception {
    // An unrelated content is stored before the folder, so the folder is not the only content in
    // the service.
    ContentService cs = new InMemoryContentService();
    cs.create(new Content(null), Content.UNIQUE_NONE);
    Content folder = new Content(null);
    // The folder is found by this uuid.
    folder.setUuid("SYSTEM_FOLDER_PROCESS_MODEL_REPORTS");
    Long contentId = cs.create(folder, Content.UNIQUE_NONE);
    // The proxy answers getFolderIdForContentId with 100 plus the content id (content id 2 gives
    // 102) and null for every other call.
    FolderService fs = (FolderService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FolderService.class },
        (proxy, method, args) -> "getFolderIdForContentId".equals(method.getName()) ? 100L + (Long) args[0] : null);
    // The method is private and static; the parameter types must match exactly, or
    // getDeclaredMethod throws NoSuchMethodException.
    Method ensure = LoadSystemReports.class.getDeclaredMethod("ensureFolderStructure", ContentService.class, FolderService.class, Long.class, List.class);
    ensure.setAccessible(true);

    // A null target suits a static method. The list is copied into an ArrayList, which, unlike the
    // fixed-size view from Arrays.asList, accepts additions and removals.
    Object folderId = ensure.invoke(null, cs, fs, 1L, new ArrayList<String>(Arrays.asList("##!folder.process_model_reports")));

    // Matching 100 plus the folder's content id shows the result went through the folder service
    // for the content that was found.
    assertEquals(100L + contentId, folderId);
  }

  @Test
  public void binderResolvesTheUuidOfADatatypeToItsId() throws Exception {
    // Registers the in-memory services before the administrator context is fetched.
    InMemoryServices.register();
    // The uuid used is the string type's qualified name.
    String uuid = Type.STRING.getQName().toString();

    Object id = new BinderFacade(ServiceLocator.getAdministratorServiceContext()).getIdFromUuid(com.torneno.ix.Type.DATATYPE, uuid);

    assertEquals(AppianTypeLong.STRING, id);
  }

  @Test
  public void engineCharactersConvertToJavaChars() {
    ReturnConversionMap map = new ReturnConversionMap();

    // The bytes 97 and 98 become the chars a and b.
    assertArrayEquals(new char[] { 'a', 'b' }, map.convert(char[].class, new byte[] { 'a', 'b' }));
    // A single byte converts to a boxed Character.
    assertEquals(Character.valueOf('c'), map.convert(char.class, (byte) 'c'));
  }

  @Test
  public void userQueryGivesNumbersAsIntegers() throws Exception {
    // Creates a script engine and configures the evaluation environment before any evaluation in
    // this test.
    new AppianScriptEngineFactory().getScriptEngine();
    EvaluationEnvironment.configure();
    // A LinkedHashMap keeps the columns in insertion order; groupCount holds an Integer 3.
    Map<String, Object> row = new LinkedHashMap<String, Object>();
    row.put("username", "jo");
    row.put("groupCount", 3);
    ResultPageWithIdentifiers page = new ResultPageWithIdentifiers();
    // The page carries the one row, its identifier and its paging info.
    page.setResults(new Map[] { row });
    page.setIdentifiers(new String[] { "jo" });
    page.setPagingInfo(new PagingInfo(0, 10));

    // The anonymous subclass gives a method from which queryUser is called; the lambda ignores its
    // query and returns the prepared page.
    DataSubset<TypedValue, TypedValue> users = new QueryUser() {
      DataSubset<TypedValue, TypedValue> run() {
        return queryUser(null, query -> page, null);
      }
    }.run();

    // Each data item's value is a map keyed by typed strings.
    Map<?, ?> user = (Map<?, ?>) users.getData().get(0).getValue();
    // The Integer 3 from the row comes back as an INTEGER typed value holding the long 3.
    assertEquals(new TypedValue(AppianTypeLong.INTEGER, 3L), user.get(new TypedValue(AppianTypeLong.STRING, "groupCount")));
  }

  @Test
  public void objectDisplayStringShowsATimestampInTheRequestedStyle() throws Exception {
    new AppianScriptEngineFactory().getScriptEngine();
    EvaluationEnvironment.configure();
    AppianScriptContext context = AppianScriptContextBuilder.init().buildTop();
    // 978350400000 ms is 978307200 s (2001-01-01 00:00 GMT) plus 43200 s, that is noon GMT, so
    // zones within twelve hours still fall on January 1.
    Value<?> newYear2001Noon = Type.TIMESTAMP.valueOf(Cast.toKTimestamp(978350400000L));

    // Passes the timestamp and the style name long as the two arguments.
    Value<?> shown = new ObjectDisplayString().eval(EvalPath.init(), new Value[] { newYear2001Noon, Type.STRING.valueOf("long") }, context);

    // The long style gives the date spelled out, with no time part.
    assertEquals("January 1, 2001", shown.getValue());
  }

  /**
   * A naming context, so that the log configuration takes the server's path rather than plain
   * Java SE's.
   */
  public static class Jndi implements InitialContextFactory {
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
      // Every call on the context, whatever its method, answers with a new empty Hashtable.
      return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
          (proxy, method, args) -> new Hashtable<Object, Object>());
    }
  }

  /**
   * Builds a POST request whose body, content type and length come from the arguments; only the
   * methods named in the switch answer, and every other call returns null.
   */
  private static HttpServletRequest multipartPost(String contentType, byte[] body) {
    ByteArrayInputStream in = new ByteArrayInputStream(body);
    // Streams the body bytes one at a time; the stream reports finished once no bytes remain.
    ServletInputStream stream = new ServletInputStream() {
      @Override
      public int read() {
        return in.read();
      }

      @Override
      public boolean isFinished() {
        return in.available() == 0;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(ReadListener listener) {
      }
    };
    // A map of its own per request, so a value set by setAttribute is returned by a later
    // getAttribute.
    Map<String, Object> attributes = new HashMap<String, Object>();
    return (HttpServletRequest) Proxy.newProxyInstance(ServerSideTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getMethod": return "POST";
            case "getContentType": return contentType;
            // Reports the body's byte count as the content length, matching what the stream will
            // deliver.
            case "getContentLength": return body.length;
            case "getInputStream": return stream;
            case "getAttribute": return attributes.get(args[0]);
            // setAttribute is void, so the proxy's return value is ignored; only the stored entry
            // matters.
            case "setAttribute": return attributes.put((String) args[0], args[1]);
            default: return null;
          }
        });
  }
}
