/*
 * Unlike the framework's Invoke, which answers the web page, this one keeps the last resolve or
 * reject for the host to read.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Stand-in for the app framework's command call, which no registry here serves: made from the
 * command's argument JSON, it is answered once, resolved with a result or rejected with a message,
 * and the host reads which.
 */
public final class Invoke {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String arguments;
    private JSObject resolved;
    private String rejected;

    public Invoke(String arguments) {
        this.arguments = arguments;
    }

    /** The arguments, parsed into an @InvokeArg class. */
    public <T> T parseArgs(Class<T> type) throws IOException {
        return MAPPER.readValue(arguments, type);
    }

    /** Rejects the call. */
    public void reject(String message) {
        rejected = message;
    }

    /** Resolves the call. */
    public void resolve(JSObject result) {
        resolved = result;
    }

    /** The result, or null while the call isn't resolved. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The rejection's message, or null while the call isn't rejected. */
    public String getRejected() {
        return rejected;
    }
}
