/*
 * Unchecked exception for an invalid process model, whose message always starts with a fixed
 * sentence and which can carry an array of further messages.
 */
package com.torneno.core.design;

public class ValidationException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
    private static final String PROCESS_MODEL_INVALID = "Process Model is not valid.";
    private static final String PROCESS_MODEL_INVALID_SPACE = "Process Model is not valid. ";
    private String[] msgs;

    public ValidationException() {
        super(PROCESS_MODEL_INVALID);
    }

    public ValidationException(Exception e) {
        super(PROCESS_MODEL_INVALID, e);
    }

    public ValidationException(String msg) {
        // A given message follows the fixed sentence after a space; for example, "x" gives
        // "Process Model is not valid. x".
        super(PROCESS_MODEL_INVALID_SPACE + msg);
    }

    public ValidationException(String msg, Exception e) {
        super(PROCESS_MODEL_INVALID_SPACE + msg, e);
    }

    public ValidationException(String[] msgs) {
        super(PROCESS_MODEL_INVALID);
        this.msgs = msgs;
    }

    public ValidationException(Exception e, String[] msgs) {
        super(PROCESS_MODEL_INVALID, e);
        this.msgs = msgs;
    }
    public ValidationException(String msg, String[] msgs) {
        super(PROCESS_MODEL_INVALID_SPACE + msg);
        this.msgs = msgs;
    }

    public ValidationException(String msg, Exception e, String[] msgs) {
        super(PROCESS_MODEL_INVALID_SPACE + msg, e);
        this.msgs = msgs;
    }

    /**
     * Null when the exception was built without an array; otherwise the array that was given, not
     * a copy.
     */
    public String[] getMessages() {
        return msgs;
    }
}
