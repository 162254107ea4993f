package io.toro.integrate.core.system;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.logging.Logger;

import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface SystemApi {

    /**
     * Writes the server's log from the given date up to now.
     */
    void downloadLogs(OutputStream outputStream, LocalDate date);

    /**
     * @deprecated tail is not honored: use headLogs, tailLogs or downloadLogs(outputStream, date).
     */
    @Deprecated
    void downloadLogs(OutputStream outputStream, LocalDate date, int tail);

    CompletableFuture<Void> downloadLogsAsync(OutputStream outputStream, LocalDate date);

    /**
     * @deprecated tail is not honored: use headLogsAsync, tailLogsAsync or downloadLogsAsync(outputStream, date).
     */
    @Deprecated
    CompletableFuture<Void> downloadLogsAsync(OutputStream outputStream, LocalDate localDate, int tail);

    /**
     * Writes the first count lines of the log from the given date on.
     */
    void headLogs(OutputStream sink, LocalDate when, int count);

    CompletableFuture<Void> headLogsAsync(OutputStream sink, LocalDate when, int count);

    /**
     * Writes the last count lines of the log from the given date on.
     */
    void tailLogs(OutputStream sink, LocalDate when, int count);

    CompletableFuture<Void> tailLogsAsync(OutputStream sink, LocalDate when, int count);

    Page<Logger> getLogger(String name, Pageable pageable);

    Logger saveLogger(Logger logger);

    CompletableFuture<Logger> saveLoggerAsync(Logger logger);

    boolean deleteLogger(String name);

    CompletableFuture<Boolean> deleteLoggerAsync(String name);

    Collection<String> getLogLevels();

    Page<Thread> getThreads(ThreadSearchParam param, Pageable pageable);

    CompletableFuture<Page<Thread>> getThreadsAsync(ThreadSearchParam param, Pageable pageable);

    Optional<Thread> getThread(Long id);

    CompletableFuture<Thread> getThreadAsync(Long id);

    void shutdown();

    CompletableFuture<Void> shutdownAsync();

    void restart();

    CompletableFuture<Void> restartAsync();
}
