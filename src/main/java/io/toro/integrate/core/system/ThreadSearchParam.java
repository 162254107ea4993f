/*
 * Holds two nullable filters. java.lang.Thread is spelled out because this package's Thread
 * shadows it. stateAsString gives the constant name, so RUNNABLE becomes "RUNNABLE" and null stays
 * null.
 */
package io.toro.integrate.core.system;

import com.google.auto.value.AutoValue;

import org.jspecify.annotations.Nullable;

/**
 * Narrows a thread listing; a null part matches every thread.
 */
@AutoValue
public abstract class ThreadSearchParam {

    public abstract @Nullable String name();

    public abstract java.lang.Thread.@Nullable State state();

    public @Nullable String stateAsString() {
        return state() == null ? null : state().name();
    }

    public static ThreadSearchParam of(@Nullable String name, java.lang.Thread.@Nullable State state) {
        return new AutoValue_ThreadSearchParam(name, state);
    }
}
