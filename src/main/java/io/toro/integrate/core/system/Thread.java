package io.toro.integrate.core.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A thread of the server's JVM.
 */
@AutoValue
public abstract class Thread {

    Thread() {
    }

    public abstract long id();

    /**
     * Writes the thread's current stack trace, as the server prints it. Only a thread that the
     * SystemApi handed out can: it asks the server.
     */
    public void printStackTrace(OutputStream outputStream) throws IOException {
        throw new UnsupportedOperationException("Only a thread fetched from the server prints its stack trace");
    }

    @JsonCreator
    static Thread create(@JsonProperty("id") long id) {
        return new AutoValue_Thread(id);
    }
}
