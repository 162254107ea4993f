/*
 * Name and level pair, read through create and written through the @JsonProperty accessors, so
 * saveLogger can send it as a body. The level is a free string, unchecked here.
 */
package io.toro.integrate.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * One of the server's loggers and its level.
 */
@AutoValue
public abstract class Logger {

    @JsonProperty
    public abstract String name();

    @JsonProperty
    public abstract String level();

    @JsonCreator
    public static Logger create(@JsonProperty("name") String name, @JsonProperty("level") String level) {
        return new AutoValue_Logger(name, level);
    }
}
