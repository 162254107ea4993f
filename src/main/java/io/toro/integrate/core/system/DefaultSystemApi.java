/*
 * Implements SystemApi on the client side by sending log, logger, thread and lifecycle requests
 * through a Retrofit-built HttpSystemApi. Every request's future is mapped with handle: a
 * successful response yields its body, null or true, and anything else throws the
 * ApiServiceException that the injected exceptionParser builds. Blocking methods wait on the async
 * form with get(). On failure they either rethrow the parser's ApiServiceException or wrap the
 * root cause, or they log at debug and return an empty result. Threads returned to callers are
 * cglib proxies whose printStackTrace(OutputStream) fetches the trace from the server.
 */
package io.toro.integrate.core.system;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.ApiServiceException;
import io.toro.integrate.logging.PaginatedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DefaultSystemApi implements SystemApi {

  private static final Logger logger = LoggerFactory.getLogger(DefaultSystemApi.class);
  /**
   * Turns a LocalDate into a four-digit year, two-digit month and two-digit day joined by hyphens;
   * every log endpoint receives the date in this form.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  private final HttpSystemApi api;
  /**
   * Receives the Retrofit response (null when the call itself failed) and the call's throwable.
   * The exception it returns is thrown inside handle, so get() reports it as the cause of an
   * ExecutionException.
   */
  private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

  public DefaultSystemApi(final Retrofit retrofit,
                            final BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
    Preconditions.checkNotNull(retrofit, "null retrofit");
    // The created interface returns futures of Retrofit responses, which every method below maps
    // with handle.
    this.api = retrofit.create(HttpSystemApi.class);
    this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exceptionParser");
  }

  @Override
  public void downloadLogs(OutputStream outputStream, LocalDate date) {
    try {
      downloadLogsAsync(outputStream, date).get();
    } catch (InterruptedException | ExecutionException ex) {
      // An ApiServiceException from the parser reaches get() as the ExecutionException's cause and
      // is rethrown unchanged. Anything else, such as an IOException from copying, is wrapped with
      // its root cause's message. An InterruptedException normally has no cause, so its root cause
      // is itself.
      if (ex.getCause() != null) {
        Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
      }
      Throwable cause = Throwables.getRootCause(ex);
      throw new ApiServiceException("Unable to download logs (" + cause.getMessage() + ")", ex);
    }
  }

  @Override
  public void downloadLogs(OutputStream outputStream, LocalDate date, int tail) {
    // The tail argument is ignored: each call logs this warning and then downloads the whole log
    // starting at the date.
    logger.warn(
            "The 'downloadLogs(outputStream, date, tail)' no longer honors the 'tail' parameter. " +
            "Use 'headLogs(outputStream, date, count)' to fetch the first N lines, " +
            "or 'downloadLogs(outputStream, date)' to download logs starting from 'date' up to present."
    );
    downloadLogs(outputStream, date);
  }

  @Override
  public CompletableFuture<Void> downloadLogsAsync(final OutputStream outputStream, final LocalDate date) {
    final String formattedDate = DATE_FORMAT.format(date);
    return api.downloadLogs(formattedDate).handle((response, ex) -> {
      // writeLogsFromResponse returns false for a null or unsuccessful response, so both a
      // transport failure (response null, ex set) and an HTTP error reach the parser.
      if (writeLogsFromResponse(outputStream, response)) {
        return null;
      }
      throw exceptionParser.apply(response, ex);
    });
  }

  @Override
  public CompletableFuture<Void> downloadLogsAsync(final OutputStream outputStream, final LocalDate localDate, final int tail) {
    // Same as the blocking overload: tail is dropped after a warning on each call.
    logger.warn(
            "The 'downloadLogs(outputStream, date, tail)' no longer honors the 'tail' parameter. " +
            "Use 'headLogs(outputStream, date, count)' to fetch the first N lines, " +
            "or 'downloadLogs(outputStream, date)' to download logs starting from 'date' up to present."
    );
    return downloadLogsAsync(outputStream, localDate);
  }

  @Override
  public void headLogs(final OutputStream sink, final LocalDate when, final int count) {
    try {
      // Unlike downloadLogs, an interruption gets its own message naming the requested date.
      headLogsAsync(sink, when, count).get();
    } catch (InterruptedException e) {
      throw new ApiServiceException("Request to head of logs on '" + when + "' was interrupted", e);
    } catch (ExecutionException ex) {
      if (ex.getCause() != null) {
        Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
      }
      Throwable cause = Throwables.getRootCause(ex);
      throw new ApiServiceException("Unable to download logs (" + cause.getMessage() + ")", ex);
    }
  }

  @Override
  public CompletableFuture<Void> headLogsAsync(final OutputStream sink, final LocalDate when, final int count) {
    // These checks run on the caller's thread, so a null argument throws IllegalArgumentException
    // before any request is sent.
    Preconditions.checkArgument(sink != null, "null outputStream");
    Preconditions.checkArgument(when != null, "null date");
    // A count of zero or less, for example 0, sends no request, writes nothing and returns an
    // already completed future.
    if (count <= 0) {
      return CompletableFuture.completedFuture(null);
    }
    final String formattedDate = DATE_FORMAT.format(when);
    return api.headLogs(formattedDate, count).handle((response, ex) -> {
      if (writeLogsFromResponse(sink, response)) {
        return null;
      }
      throw exceptionParser.apply(response, ex);
    });
  }

  @Override
  public void tailLogs(final OutputStream sink, final LocalDate when, final int count) {
    try {
      tailLogsAsync(sink, when, count).get();
    } catch (InterruptedException e) {
      throw new ApiServiceException("Request to tail of logs on '" + when + "' was interrupted", e);
    } catch (ExecutionException ex) {
      if (ex.getCause() != null) {
        Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
      }
      Throwable cause = Throwables.getRootCause(ex);
      throw new ApiServiceException("Unable to download logs (" + cause.getMessage() + ")", ex);
    }
  }

  @Override
  public CompletableFuture<Void> tailLogsAsync(final OutputStream sink, final LocalDate when, final int count) {
    Preconditions.checkArgument(sink != null, "null outputStream");
    Preconditions.checkArgument(when != null, "null date");
    // Same short-circuit as headLogsAsync: a count of -5 or 0 returns at once with nothing
    // written.
    if (count <= 0) {
      return CompletableFuture.completedFuture(null);
    }
    final String formattedDate = DATE_FORMAT.format(when);
    return api.tailLogs(formattedDate, count).handle((response, ex) -> {
      if (writeLogsFromResponse(sink, response)) {
        return null;
      }
      throw exceptionParser.apply(response, ex);
    });
  }

  /**
   * Copies the whole response body into sink and returns true. The body stream is closed, but sink
   * is left open for the caller. Returns false without touching sink when the response is null or
   * unsuccessful.
   */
  private boolean writeLogsFromResponse(final OutputStream sink,
                                        final Response<ResponseBody> response) {
    if (response != null && response.isSuccessful()) {
      try (InputStream bis = response.body().byteStream()) {
        ByteStreams.copy(bis, sink);
        return true;
      } catch (IOException e) {
        // The handle lambda cannot throw a checked exception, so the IOException is wrapped; get()
        // then reports the IOException itself as the ExecutionException's cause.
        throw new CompletionException("Failed to write logs to output stream", e);
      }
    }
    return false;
  }

  @Override
  public Page<io.toro.integrate.logging.Logger> getLogger(final String name, final Pageable pageable) {
    try {
      return api.getLoggers(name, pageable.getPageNumber(), pageable.getPageSize())
              .handle((response, ex) -> {
                // Rebuilds the server's paginated reply as a DefaultPage, keeping its items, page
                // position and total count.
                if (response != null && response.isSuccessful()) {
                  PaginatedLogger page = response.body();
                  return new DefaultPage<>(
                          page.items(),
                          page.toPageable(),
                          page.totalResults()
                  );
                }
                throw exceptionParser.apply(response, ex);
              }).get();
    } catch (InterruptedException | ExecutionException e) {
      // Any failure, including a server error the parser turned into an exception, yields an empty
      // page, so callers cannot tell an error from no matches.
      logger.debug("Failed to fetch loggers from server", e);
      return Page.empty();
    }
  }

  @Override
  public io.toro.integrate.logging.Logger saveLogger(final io.toro.integrate.logging.Logger logger) {
    try {
      return saveLoggerAsync(logger).get();
    } catch (InterruptedException ex) {
      // Interruption and execution failures are reported separately; an ApiServiceException from
      // the parser passes through unchanged.
      throw new ApiServiceException("Request to save logger was interrupted", ex);
    } catch (ExecutionException ex) {
      if (ex.getCause() != null) {
        Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
      }
      Throwable cause = Throwables.getRootCause(ex);
      throw new ApiServiceException("Unable to save logger (" + cause.getMessage() + ")", ex);
    }
  }

  @Override
  public CompletableFuture<io.toro.integrate.logging.Logger> saveLoggerAsync(final io.toro.integrate.logging.Logger logger) {
    return api.saveLogger(logger).handle((response, ex) -> {
      if (response != null && response.isSuccessful()) {
        return response.body();
      }
      throw this.exceptionParser.apply(response, ex);
    });
  }

  @Override
  public boolean deleteLogger(final String name) {
    try {
      // Returns true only when the server answered successfully; every failure is logged at debug
      // and becomes false.
      return deleteLoggerAsync(name).get();
    } catch (InterruptedException | ExecutionException e) {
      logger.debug("Failed to delete logger {} from server", name, e);
      return false;
    }
  }

  @Override
  public CompletableFuture<Boolean> deleteLoggerAsync(final String name) {
    return api.deleteLogger(name).handle((response, ex) -> {
      if (response != null && response.isSuccessful()) {
        return true;
      }
      throw this.exceptionParser.apply(response, ex);
    });
  }

  @Override
  public Collection<String> getLogLevels() {
    try {
      // Returns the server's list of level names as sent; on any failure the result is an empty
      // list.
      return api.getLoggerLevels().handle((response, ex) -> {
        if (response != null && response.isSuccessful()) {
          return response.body();
        }
        throw this.exceptionParser.apply(response, ex);
      }).get();
    } catch (InterruptedException | ExecutionException e) {
      logger.debug("Failed to fetch logger levels from server", e);
      return Collections.emptyList();
    }
  }

  @Override
  public Page<Thread> getThreads(final ThreadSearchParam param, final Pageable pageable) {
    try {
      return getThreadsAsync(param, pageable).get();
    } catch (InterruptedException | ExecutionException ex) {
      logger.debug("Failed to fetch system threads from server", ex);
      return Page.empty();
    }
  }

  @Override
  public CompletableFuture<Page<Thread>> getThreadsAsync(final ThreadSearchParam param, final Pageable pageable) {
    // The thread name and state string from the search parameter are sent along with the page
    // number and size from pageable.
    return api.getThreads(param.name(), param.stateAsString(), pageable.getPageNumber(), pageable.getPageSize())
        .handle((response, ex) -> {
          if (response != null && response.isSuccessful()) {
            PaginatedThread page = response.body();
            // Each thread is wrapped in a proxy so that printStackTrace on it asks the server for
            // the trace.
            List<Thread> threads = page.items().stream()
                    .map(this::createProxy).collect(Collectors.toList());
            return new DefaultPage<Thread>(
                    threads,
                    page.toPageable(),
                    page.totalResults()
            );
          }
          throw this.exceptionParser.apply(response, ex);
        });
  }

  @Override
  public Optional<Thread> getThread(final Long id) {
    try {
      Thread thread = getThreadAsync(id).get();
      return Optional.ofNullable(thread);
    } catch (InterruptedException | ExecutionException ex) {
      // Every failure, including an HTTP error, is logged at debug and turned into an empty
      // Optional.
      logger.debug("Failed to fetch thread '{}' from server", id, ex);
      return Optional.empty();
    }
  }

  @Override
  public CompletableFuture<Thread> getThreadAsync(final Long id) {
    return api.getThreadById(id).handle((response, ex) -> {
      if (response != null && response.isSuccessful()) {
        // The single thread gets the same stack-trace proxy as the threads in a page.
        return createProxy(response.body());
      }
      throw this.exceptionParser.apply(response, ex);
    });
  }

  @Override
  public void shutdown() {
    try {
      shutdownAsync().get();
    } catch (InterruptedException | ExecutionException ex) {
      // Same unwrapping as downloadLogs: the parser's ApiServiceException is rethrown, and other
      // failures are wrapped with the root cause message.
      if (ex.getCause() != null) {
        Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
      }
      Throwable cause = Throwables.getRootCause(ex);
      throw new ApiServiceException("Unable to shutdown integrate (" + cause.getMessage() + ")", ex);
    }
  }

  @Override
  public CompletableFuture<Void> shutdownAsync() {
    return api.shutdown().handle((response, ex) -> {
      if (response != null && response.isSuccessful()) {
        return null;
      }
      throw exceptionParser.apply(response, ex);
    });
  }

  @Override
  public void restart() {
    try {
      restartAsync().get();
    } catch (InterruptedException | ExecutionException ex) {
      // Only the request is awaited; a successful response means the server accepted the restart
      // and completes the future with null.
      if (ex.getCause() != null) {
        Throwables.throwIfInstanceOf(ex.getCause(), ApiServiceException.class);
      }
      Throwable cause = Throwables.getRootCause(ex);
      throw new ApiServiceException("Unable to send restart request to integrate (" + cause.getMessage() + ")", ex);
    }
  }

  @Override
  public CompletableFuture<Void> restartAsync() {
    return api.restart().handle((response, ex) -> {
      if (response != null && response.isSuccessful()) {
        return null;
      }
      throw this.exceptionParser.apply(response, ex);
    });
  }

  private Thread createProxy(Thread delegate) {
    // cglib builds a subclass of Thread at runtime and sends every call on it to the interceptor,
    // which holds the real instance.
    return (Thread) Enhancer.create(Thread.class, new PrintThreadStackTraceInterceptor(delegate));
  }

  /**
   * Non-static so that the interceptor can use the enclosing api and exceptionParser when a trace
   * is requested.
   */
  private class PrintThreadStackTraceInterceptor implements MethodInterceptor {

    private final Thread delegate;

    PrintThreadStackTraceInterceptor(Thread delegate) {
      this.delegate = delegate;
    }

    @Override
    public Object intercept(Object o, Method method, Object[] arguments, MethodProxy proxy) throws Throwable {
      // Every method except a one-argument printStackTrace is forwarded to the delegate, so
      // getters return the values the server sent.
      if (!method.getName().equals("printStackTrace") || arguments.length != 1) {
        return proxy.invoke(delegate, arguments);
      }
      // A one-argument printStackTrace whose argument is not an OutputStream fails with an
      // AssertionError rather than being forwarded.
      if (!(arguments[0] instanceof OutputStream)) {
        throw new AssertionError("Expecting an argument of type OutputStream");
      }
      try {
        // Fetches the trace by the delegate's id and waits until it has been copied into the
        // caller's stream. The caller's stream is not closed, and a null body writes nothing.
        api.printThreadStackTrace(delegate.id()).handle((response, ex) -> {
          if (response != null && response.isSuccessful()) {
            return response.body();
          }
          throw exceptionParser.apply(response, ex);
        })
        .thenAccept((responseBody) -> {
          OutputStream os = (OutputStream) arguments[0];
          if (responseBody == null) {
            return;
          }
          try (InputStream is = responseBody.byteStream()) {
            ByteStreams.copy(is, os);
          } catch (IOException e) {
            throw new CompletionException("Failed to write content to output stream", e);
          }
        })
        .get();
      } catch (ExecutionException ex) {
        // Rethrow the first IOException in the cause chain, if any
        for (Throwable ioEx = ex; ioEx != null; ioEx = ioEx.getCause()) {
          // The IOException thrown from thenAccept comes wrapped, so the walk runs
          // ExecutionException, then IOException, and throws the IOException to the
          // printStackTrace caller.
          if (ioEx instanceof IOException) {
            throw ioEx;
          }
        }
        // With no IOException in the chain, for example an ApiServiceException from the parser,
        // the ExecutionException itself leaves intercept.
        throw ex;
      }
      // printStackTrace returns nothing, so the proxy returns null after the copy.
      return null;
    }
  }
}
