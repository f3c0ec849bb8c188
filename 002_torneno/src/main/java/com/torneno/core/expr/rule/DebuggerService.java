package com.torneno.core.expr.rule;

import com.appian.core.base.Assume;
import com.appian.core.base.Postconditions;
import com.torneno.core.Constants;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.StructureAnalyzer;
import com.torneno.core.expr.fn.security.Digest;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.GeneratorSignal;
import com.torneno.core.expr.signal.GlobalBindingSignal;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.Signal;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Utility for recording information for debugging. When enabled, records data on rule
 * and constant structure (see {@link Parse}); each time we evaluate, propagate or re-evaluate
 * a rule or constant, and each time we update a global binding (variable or attribute).
 */
public final class DebuggerService {

	private final static Logger LOG = Logger.getLogger(DebuggerService.class);

    /**
     * The core is built when this class first loads, so a set ped.output.dir whose directory
     * cannot be created throws from the constructor and fails class initialisation.
     */
    private final static DebuggerServiceCore INSTANCE = new DebuggerServiceCore();

    private DebuggerService() {
        
    }

    /**
     * Every static entry point checks isEnabled first, so a disabled service costs one boolean
     * check per call; the core methods check again.
     */
    public static void cacheRuleStructure(String uuid, Parse parse) {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.cacheRuleStructure(uuid, parse);
    }

	public static <T> void onEvaluation(Class<?> aClass, EvalPath evalPath, String ruleUuid, Value<T> newValue, boolean isSaveMode) {
        if (!INSTANCE.isEnabled()) {
	        return;
	    }
        INSTANCE.onEvaluation(aClass, evalPath, ruleUuid, newValue, isSaveMode);
    }

    public static void onReevaluation(EvalPath evalPath, String ruleUuid, Value<?> oldValue, Value<?> newValue, boolean isSaveMode) {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.onReevaluation(evalPath, ruleUuid, oldValue, newValue, isSaveMode);
    }

    public static void onPropagationSent(Class<?> aClass, EvalPath evalPath, String ruleUuid, boolean isChanged, boolean isSaveMode) {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.onPropagationSent(aClass, evalPath, ruleUuid, isChanged, isSaveMode);
    }

    public static void onBindingUpdate(Id bindingId, Value oldValue, Value newValue, Optional<Value[]> indices) {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.onBindingUpdate(bindingId, oldValue, newValue, indices);
    }

    public static boolean isEnabled() {
        return INSTANCE.isEnabled();
    }

    /**
     * Does nothing if the service is already enabled, so an existing output directory is kept. The
     * flag is set before initialising so that isEnabled is true from then on, whether or not the
     * temp directory turns out to be writable.
     */
    public static void forceEnabled() {
        if (!isEnabled()) {
            INSTANCE.forced = true;
            INSTANCE.initializeWithOutputDir(System.getProperty("java.io.tmpdir"));
        }
    }

    /**
     * This only clears the flag. The directories and any open trace writer stay as they are.
     * Without ped.output.dir, isEnabled becomes false, and later calls, including
     * stopRecordingTrace, return early, so stop the trace before cancelling.
     */
    public static void cancelForced() {
        INSTANCE.forced = false;
    }

    public static void recordTraceTo(String testClass, String testName) {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.recordTraceTo(testClass, testName);
    }

    public static void recordTraceTo(String testClass, String testName, int caseNumber) {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.recordTraceTo(testClass, testName, caseNumber);
    }

    public static void recordTraceTo(String testClass, String testName, int caseNumber, int stepNumber) {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.recordTraceTo(testClass, testName, caseNumber, stepNumber);
    }

    public static void stopRecordingTrace() {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.stopRecordingTrace();
    }

    public static void pauseRecording() {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.pauseRecording();
    }

    public static void resumeRecording() {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        INSTANCE.resumeRecording();
    }

    private static final class DebuggerServiceCore {

        /**
         * Set this system prop to enable debugging. The value is the output directory;
         * it is created if it does not exist yet.
         */
        private final static String PED_OUTPUT_DIR = "ped.output.dir";

        /**
         * Recorded rule structures are written to files in a subdirectory called this.
         * This is a subdirectory of the output directory as specified by {@link #PED_OUTPUT_DIR}
         */
        private final static String RULES_STRUCTURE_SUBDIRECTORY = "rules";

        /** When writing parsed rule structures to file, this is the file extension we'll use. */
        private final static String STRUCTURE_FILE_EXTENSION = ".structure";

        /**
         * When recording traces using methods like {@link #recordTraceTo},
         * they will recorded as files under a subdirectory with this name.
         */
        private final static String TRACE_SUBDIRECTORY = "tests";

        /** Trace subdirectories will start with a trace file with this name. See also {@link #TRACE_SUBDIRECTORY} */
        private final static String INITIAL_TRACE_FILENAME = "initial.trace";

        /** Extension of trace files written on {@link #TRACE_SUBDIRECTORY} */
        private final static String TRACE_FILE_EXTENSION = ".trace";

        /**
         * Uses the platform separator, so on Unix a trace path looks like
         * "tests/MyTest/testFoo/case-2".
         */
        private final static Joiner JOINER = Joiner.on(File.separator);

        /**
         * Rules that have been cached so far. If a rule is in this set, then we
         * know that its structure has been recorded to a file and so we don't need
         * to write it again. See {@link #cacheRuleStructure}
         */
        private final Set<String> recordedRules = new HashSet<>();

        private final StructureAnalyzer structureAnalyzer = new StructureAnalyzer();

        /**
         * This is the directory we'll write trace files to.
         */
        private File outputDir;

        /**
         * This is the directory we'll write parsed rule structures to.
         */
        private File rulesDir;

        /** Serializes trace events to JSON. */
        private final ObjectMapper objectMapper;

        /* Property caches */
        private boolean enabled;
        /**
         * Set only through forceEnabled and cancelForced; it is ORed with enabled instead of
         * replacing it.
         */
        private boolean forced;

        /**
         * The writer we'll use to record traces. Set to null if tracing is not enabled.
         * Call {@link #startRecordingTrace} to obtain one. NOT thread safe.
         */
        private Writer currentTraceWriter;

        /**
         * Have any events been written to {@link #currentTraceWriter} yet?
         * This is so we know if we have to prefix any future events with a comma.
         * Set to true whenever a new {@link #currentTraceWriter} is created.
         */
        private boolean noEventsWritten;

        /**
         * Only this field is volatile. Writer state and the recorded rule set are unsynchronised,
         * so recording is meant for one thread.
         */
        private volatile boolean paused;

        /**
         * The directories must be initialised before enabled is computed, because enabled depends
         * on both. With the property unset, both are null and enabled is false.
         */
        private DebuggerServiceCore() {
            initializeWithOutputDir(System.getProperty(PED_OUTPUT_DIR));

            enabled = isExistingWritableDirectory(outputDir) && isExistingWritableDirectory(rulesDir);

            // Set up Jackson Object Mapper:
            objectMapper = new ObjectMapper();
            // Writes dates as text rather than numeric timestamps.
            objectMapper.configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);
            // Registers a module with no serializers; events are plain maps of strings, booleans
            // and the binding Id.
            SimpleModule module = new SimpleModule("toJsonModule", new Version(1,0,0,null));
            objectMapper.registerModule(module);
        }

        /**
         * Prepares a directory as the output for this service. If a null property is provided,
         * the output directory and the rules subdirectory will be set to null.
         * @param outputPath in which to store the output files for this service.
         */
        public final void initializeWithOutputDir(String outputPath) {
            // A null path leaves both directories null, which keeps the service disabled unless it
            // is forced.
            if (outputPath != null) {
                outputDir = makeOutputDirectory(outputPath);
                // Must run after outputDir is assigned, since makeOutputSubdirectories asserts
                // that outputDir exists.
                rulesDir = makeOutputSubdirectories(RULES_STRUCTURE_SUBDIRECTORY);
            } else {
                outputDir = null;
                rulesDir = null;
            }
        }

        /**
         * Creates a new directory to store output or throws an exception if it couldn't be
         * created.
         * @param outputPath path to create.
         * @return the created directory.
         * @throws IllegalStateException if the directory could not be created.
         */
        private File makeOutputDirectory(final String outputPath) {
            File directory = new File(outputPath);
            // mkdir creates only the last path element and returns false when the directory
            // already exists, so a false result is only logged; the exists check below decides.
            if (!directory.mkdir()) {
                LOG.warn("Did not create directory: " + outputPath + ", it may have already existed.");
            }

            // This checks existence, not that the path is a directory. The constructor's
            // writability check covers that case.
            if (!directory.exists()) {
                throw new IllegalStateException("Could not create output directory: " + directory.getAbsolutePath());
            }
            return directory;
        }

        private boolean isExistingWritableDirectory(File file) {
            return file != null && file.exists() && file.isDirectory() && file.canWrite();
        }

        public boolean isEnabled() {
            return enabled || forced;
        }

        public void cacheRuleStructure(String uuid, Parse parse) {
            if (!isEnabled()) { return; }

            // The uuid is added before writing, so a rule whose write fails is never retried, and
            // each rule is written at most once per process.
            boolean newRule = recordedRules.add(uuid);
            if (!newRule) { return; }

            try {
                // Any failure is logged and swallowed so that recording never interrupts rule
                // parsing.
                recordStructure(recreateStructureFile(uuid), structureAnalyzer.structureAsJson(parse));
            } catch (Exception e) {
                LOG.error(String.format("Could not record structure for rule with UUID: %s", uuid), e);
            }
        }

        private void recordStructure(File file, String structureAsJson) throws IOException {
            // try-with-resources closes the file even if the append throws.
            try (Writer writer = makeFileWriter(file)) {
                writer.append(structureAsJson);
            }
        }

        private File recreateStructureFile(String uuid) throws IOException {
            String filename = uuid + STRUCTURE_FILE_EXTENSION;
            // A 36-character uuid plus ".structure" is 46 characters and is kept. Names over 100
            // characters become an MD5 digest, which drops the extension.
            return recreateFile(rulesDir, toWindowsCompatibleFilename(filename));
        }

        /*
         * All methods for recording traces:
         */

        /**
         * Tells the service to begin recording a trace (an ordered set of evaluator, propagator and binding updates)
         * under the directory: /tests/{@code testClass}/{@code testName}. The file that will be created will always have the name: {@code initial.trace}, without any suffix.
         * @param testClass in which to store the recorded trace.
         * @param testName under the test class path traces for this service will be stored.
         */
        public void recordTraceTo(String testClass, String testName) {
            if (!isEnabled()) { return; }

            // For example, ("MyTest", "testFoo") writes tests/MyTest/testFoo/initial.trace. Only
            // the file name is made Windows compatible; testClass and testName are used as given.
            startRecordingTrace(JOINER.join(TRACE_SUBDIRECTORY, testClass, testName), INITIAL_TRACE_FILENAME);
        }

        /**
         * Tells the service to begin recording a trace (an ordered set of evaluator, propagator and binding updates)
         * under the directory: /tests/{@code testClass}/{@code testName}/{@code case-{caseNumber}}.<br/>
         * The file that will be created will always have the name: {@code initial.trace}, without any suffix.
         * @param testClass in which to store the recorded trace.
         * @param testName under the test class path traces for this service will be stored.
         * @param caseNumber A number to <b>uniquely identify</b> the <i>case</i> we are testing
         *          out of a list of possible <i>cases</i> to take.
         *          For instance, if we're testing a list of inputs like:
         *          {@code ([1, 2, 3, 4, 5], "List sum")}.<br/>
         */
        public void recordTraceTo(String testClass, String testName, int caseNumber) {
            if (!isEnabled()) { return; }

            // With caseNumber 3, the file is tests/MyTest/testFoo/case-3/initial.trace.
            startRecordingTrace(JOINER.join(TRACE_SUBDIRECTORY, testClass, testName, "case-" + caseNumber), INITIAL_TRACE_FILENAME);
        }

        /**
         * Tells the service to begin recording a trace (an ordered set of evaluator, propagator and binding updates)
         * under the directory: /tests/{@code testClass}/{@code testName}/{@code case-{caseNumber}} with the name: {@code step-{stepNumber}.trace}.<br/>
         * We use the {@code step-{stepNumber}.trace} convention when tests perform multiple interactions and we want
         * to diff the files w.r.t. one another.
         * @param testClass in which to store the recorded trace.
         * @param testName under the test class path traces for this service will be stored.
         * @param caseNumber A number to <b>uniquely identify</b> the <i>case</i> we are testing
         *          out of a list of possible <i>cases</i> to take.
         *          For instance, if we're testing a list of inputs like:
         *          {@code ([1, 2, 3, 4, 5], "List sum")}.<br/>
         * @param stepNumber A number to identify the <i>step</i> for the test case <i>case</i>.
         *          For a list of inputs like:
         *          {@code [
         *                      ([1, 2, 3, 4, 5], "List sum"),
         *                      ([3, 4, 5], "Another list Test")
         *                 ]}
         *            - {@code stepNumber = 0} stands for the application of the first input to the test case
         *            - {@code stepNumber = 1} for the second.
         */
        public void recordTraceTo(String testClass, String testName, int caseNumber, int stepNumber) {
            if (!isEnabled()) { return; }

            // With caseNumber 3 and stepNumber 2, the file is
            // tests/MyTest/testFoo/case-3/step-2.trace.
            startRecordingTrace(JOINER.join(TRACE_SUBDIRECTORY, testClass, testName, "case-" + caseNumber), "step-" + stepNumber + TRACE_FILE_EXTENSION);
        }

        /**
         * Stops any current trace and starts recording a new one.
         * @param trace subdirectory path under the output directory.
         * @param fileName name of the trace file to create in that subdirectory.
         */
        private void startRecordingTrace(String trace, String fileName) {
            // Stop the current recording if it exists
            stopRecordingTrace();

            // Ensure that we aren't paused when starting to record a new trace.
            resumeRecording();

            // Only IOException is caught; an IllegalStateException from creating the directory or
            // file propagates to the caller. If the header append fails, the writer stays set and
            // events are still written to it.
            try {
                File traceFileDir = makeOutputSubdirectories(trace);

                File traceFile = recreateFile(traceFileDir, toWindowsCompatibleFilename(fileName));
                currentTraceWriter = makeFileWriter(traceFile);
                // Reset for every new trace so that its first event gets no leading comma.
                noEventsWritten = true;

                // Start a JSON map with an array called: "events".
                currentTraceWriter.append("{\n  \"events\": [");

            } catch (IOException e) {
                LOG.error("Unable to create trace writer to " + trace, e);
            }
        }

        /**
         * FileOutputStream truncates an existing file, so earlier contents never survive, even
         * when recreateFile could not delete the file.
         */
        private OutputStreamWriter makeFileWriter(File file) throws FileNotFoundException {
            Preconditions.checkNotNull(file, "file must not be null.");
            Preconditions.checkArgument(file.exists(), "file must exist.");
            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            return new OutputStreamWriter(out, Constants.UTF8);
        }

        /**
         * Transforms a pure filename to be compatible with windows constraints.
         * Removes double quotes and replaces names longer than 100 characters with their MD5 digest.
         *
         * @param filename to be transformed.
         * @return the filename processed.
         */
        private static String toWindowsCompatibleFilename(String filename) {
            // Quotes are removed before the length check, so a 102-character name with two quotes
            // becomes 100 characters and is kept.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(filename), "filename cannot be null/empty");
            String windowsCompatibleFilename = filename.replace("\"", "");
            if (windowsCompatibleFilename.length() > 100) {
                windowsCompatibleFilename = Digest.digest(windowsCompatibleFilename, "MD5");
            }
            Postconditions.ensure(!Strings.isNullOrEmpty(windowsCompatibleFilename));
            return windowsCompatibleFilename;
        }

        /**
         * Makes a sequence of nested directories under the output dir.
         * @param path to create.
         * @return the last folder created.
         */
        private File makeOutputSubdirectories(String path) {
            // mkdirs creates every missing level, so a nested path like "tests/A/b/case-1" works
            // in one call. The trace path is resolved under outputDir.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "path cannot be null/empty");

            Assume.notNull(outputDir, "outputDir must be initialized to create a subdirectory");
            Assume.that(outputDir.exists(), "output directory %s does not exist.", outputDir.getAbsolutePath());
            File subdirectory = new File(outputDir, path);
            // The directory may appear between the checks, for example from another process, so a
            // false mkdirs is only logged and existence is checked again.
            if (!subdirectory.exists()) {
                if (!subdirectory.mkdirs()) {
                    LOG.warn("Did not create directory: " + path + ", it may have already existed.");
                }
                if (!subdirectory.exists()) {
                    throw new IllegalStateException("Could not create subdirectory: " + subdirectory.getAbsolutePath());
                }
            }

            Postconditions.ensureNotNull(subdirectory);
            Postconditions.ensure(subdirectory.exists());

            return subdirectory;
        }

        /**
         * Destroys and creates a file.
         * @param directory in which the file resides
         * @param filename of the file to be created.
         * @return a new file already created.
         * @throws java.io.IOException if the file could not be created.
         */
        private File recreateFile(File directory, String filename) throws IOException {
            Preconditions.checkArgument(directory.exists(), "Directory does %s not exist ", directory.getAbsolutePath());
            Preconditions.checkArgument(!Strings.isNullOrEmpty(filename), "Filename cannot be null/empty");

            File file = new File(directory, filename);
            // A failed delete is only logged. createNewFile then returns false and the existing
            // file is returned, to be truncated when it is opened for writing.
            if (file.exists() && !file.delete()) {
                LOG.error("Did Could not delete file: " + file.getAbsolutePath());
            }
            if (!file.createNewFile()) {
                LOG.warn("Did not create file: " + file.getAbsolutePath() + ", it may have already existed.");
            }

            if (!file.exists()) {
                throw new IllegalStateException("Could not create file: " + file.getAbsolutePath());
            }

            return file;
        }

        /**
         * Stop recording trace events to the current directory.
         */
        public void stopRecordingTrace() {
            // Safe to call repeatedly: once the writer is nulled, later calls return here.
            if (!isEnabled() || currentTraceWriter == null) { return; }

            try {
                // Close the events array and then close the map.
                currentTraceWriter.append("\n  ]\n}");
                currentTraceWriter.close();
            } catch (IOException e) {
                LOG.error("Error closing trace file", e);
            }
            // The writer is cleared even when close fails, so later events are dropped instead of
            // written to a broken writer.
            currentTraceWriter = null;
        }

        public void onEvaluation(Class<?> aClass, EvalPath evalPath, String ruleUuid, Value<?> newValue, boolean isSaveMode) {
            // Events are dropped when disabled, when no trace is open or while paused. aClass must
            // not be null.
            if (!isEnabled() || currentTraceWriter == null || paused) { return; }

            // Ignore "Artificially" Lifted Trees and SignalTrees (We are interested in recording actual evaluations, not artificial events)
            if (LiftedTree.class.isAssignableFrom(aClass) || Signal.SignalTree.class.isAssignableFrom(aClass)) {
                return;
            }

            onEvaluation(evalPath, ruleUuid, newValue, isSaveMode);
        }

        private void onEvaluation(EvalPath evalPath, String ruleUuid, Value<?> newValue, boolean isSaveMode) {
            Map<String, Object> event = new HashMap<>();
            // evalPath must be non-null here, unlike for propagation events.
            event.put("evalPath", evalPath.toString());
            if (ruleUuid != null) {
                event.put("ruleId", ruleUuid);
            }
            event.put("type", "evaluation");
            putNewValue(event, newValue);
            event.put("isSaveMode", isSaveMode);

            writeEvent(event);
        }

        public void onReevaluation(EvalPath evalPath, String ruleUuid, Value<?> oldValue, Value<?> newValue, boolean isSaveMode) {
            if (!isEnabled() || currentTraceWriter == null || paused) { return; }

            Map<String, Object> event = new HashMap<>();
            event.put("evalPath", evalPath.toString());
            if (ruleUuid != null) {
                event.put("ruleId", ruleUuid);
            }
            event.put("type", "reevaluation");
            putOldValue(event, oldValue);
            putNewValue(event, newValue);
            event.put("isSaveMode", isSaveMode);

            writeEvent(event);
        }

        public void onPropagationSent(Class<?> aClass, EvalPath evalPath, String ruleUuid, boolean isChanged, boolean isSaveMode) {
            if (!isEnabled() || currentTraceWriter == null || paused) { return; }

            // Ignore GeneratorSignal ("Artificially" Lifted Trees) and Global binding signal (We capture them when updating bindings instead)
            if (GeneratorSignal.class.isAssignableFrom(aClass) || GlobalBindingSignal.class.isAssignableFrom(aClass)) {
                return;
            }

            onPropagationSent(evalPath, ruleUuid, isChanged, isSaveMode);
        }

        private void onPropagationSent(EvalPath evalPath, String ruleUuid, boolean isChanged, boolean isSaveMode) {
            Map<String, Object> event = new HashMap<>();
            // Propagation may have no eval path, so the key is omitted rather than written as
            // null.
            if (evalPath != null) { event.put("evalPath", evalPath.toString()); }
            if (ruleUuid != null) { event.put("ruleId", ruleUuid); }
            event.put("type", "propagationSent");
            event.put("changed", isChanged);
            event.put("isSaveMode", isSaveMode);

            writeEvent(event);
        }

        /**
         * Handle a global variable or field getting updated.
         */
        public void onBindingUpdate(Id bindingId, Value oldValue, Value newValue, Optional<Value[]> indices) {
            if (!isEnabled() || currentTraceWriter == null || paused) { return; }

            Map<String, Object> event = new HashMap<>();
            event.put("type", "bindingUpdate");
            // The Id object itself is stored, so its JSON form is whatever Jackson produces for
            // Id, not its toString.
            event.put("bindingId", bindingId);
            putOldValue(event, oldValue);
            putNewValue(event, newValue);
            // indices itself must not be null; pass Optional.empty() when there are no indices.
            // The list is written as text such as "[a, b]".
            if (indices.isPresent()) {
                event.put("indices", Arrays.toString(indices.get()));
            }

            writeEvent(event);
        }

        private void putNewValue(Map<String, Object> event, Value<?> newValue) {
            if (newValue != null) {
                putValue(event, newValue, "new");
            }
        }

        private void putOldValue(Map<String, Object> event, Value<?> oldValue) {
            if (oldValue != null) {
                putValue(event, oldValue, "old");
            }
        }

        /**
         * The prefix gives the keys "newValue"/"newType" or "oldValue"/"oldType"; the parameter
         * name is used for both.
         */
        private void putValue(Map<String, Object> event, Value<?> newValue, String prefix) {
            event.put(prefix + "Value", newValue.toString());
            event.put(prefix + "Type", newValue.getType().toString());
        }

        /**
         * Records an {@code event} onto the currently recording trace.
         * @param event that happened in the SAIL runtime.
         */
        private void writeEvent(Map<String, Object> event) {
            Assume.notNull(currentTraceWriter, "currentTraceWriter must not be null at this point.");

            try {
                // Prefix every event except the first with a comma so the events array
                // can be closed by stopRecordingTrace
                currentTraceWriter.append(System.lineSeparator() + (noEventsWritten ? "" : ", ") + objectMapper.writeValueAsString(event));
                // Cleared only after a successful append, so a failed first event still leaves the
                // next one without a comma.
                noEventsWritten = false;
                // Flushing after each event keeps the events on disk even if the trace is never
                // stopped, though the JSON then stays unclosed.
                currentTraceWriter.flush();
            } catch (IOException e) {
                LOG.error("Error logging trace event", e);
            }
        }

        /**
         * Pausing keeps the writer open; events are dropped until resumeRecording or the next
         * recordTraceTo.
         */
        public void pauseRecording() {
            paused = true;
        }

        public void resumeRecording() {
            paused = false;
        }
    }
}
