/*
 * Wraps a Callable in a FutureTask that runs with its own Spring thread-bound state. Each run or
 * runAndReset first refuses to start if the thread already has request attributes. It then clears
 * the security context, binds this task's attribute map and locale, and runs the callable.
 * Afterwards it empties all three holders again and fires any registered destruction callbacks.
 * runSynchronously lets a caller whose thread has its own context invoke the task inline, saving
 * and restoring that context around the call.
 */
package com.belbeno.multitenant.task;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.locale.ILocaleProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class ThreadLocalTask<V> extends FutureTask<V> {
  /**
   * Delegates with a null locale, which the other constructor replaces with DEFAULT_LOCALE.
   */
  @SafeVarargs
  public ThreadLocalTask(String name, Callable<V> callable, Pair<String, Object>... attributes) {
    this(name, callable, null, attributes);
  }

  @SafeVarargs
  public ThreadLocalTask(String name, Callable<V> callable, Locale locale, Pair<String, Object>... attributes) {
    super(callable);
    m_name = name;
    // With this fallback, m_locale is never null when it is bound in run or runAndReset.
    m_locale = locale != null ? locale : ILocaleProvider.DEFAULT_LOCALE;
    // One attribute map per task, reused by every run; values set in one runAndReset pass remain
    // for the next, except those destroyed by their callbacks at the end of the pass.
    m_requestAttributes = new ThreadLocalRequestAttributes(Pair.toMap(attributes));
  }

  /**
   * Read by done(), so a callback set after the task has completed is never called; a second call
   * replaces the first, and null disables it.
   */
  public final void setDoneCallback(Callable<Void> callable) {
    m_doneCallback = callable;
  }

  public final V runSynchronously() throws Throwable {

    // Captured so the finally block can put them back, because run() leaves all three holders
    // empty.
    SecurityContext previousSecurityContext = SecurityContextHolder.getContext();
    RequestAttributes previousAttributes = RequestContextHolder.getRequestAttributes();
    Locale previousLocale = LocaleContextHolder.getLocale();

    try {
      // Clear the current context (if any), so that the task will run in an empty context.
      SecurityContextHolder.clearContext();
      // Clearing the attributes here is what lets run() pass checkRequestAttributesEmpty on a
      // thread that is already serving a request.
      RequestContextHolder.resetRequestAttributes();
      LocaleContextHolder.resetLocaleContext();

      this.run();

      // run() has finished on this thread, so get() returns at once with the result or throws
      // ExecutionException.
      return this.get();
    } catch (InterruptedException | ExecutionException e) {
      // Unwraps ExecutionException so the caller sees the callable's own exception rather than the
      // wrapper.
      throw e.getCause();
    } finally {
      // Restore the previous security context, request attributes and locale
      SecurityContextHolder.setContext(previousSecurityContext);
      RequestContextHolder.setRequestAttributes(previousAttributes);
      LocaleContextHolder.setLocale(previousLocale);
    }
  }

  //
  // FutureTask Interface
  //

  @Override
  public void done() {
    // FutureTask calls done() once the task completes normally, exceptionally or by cancellation.
    // Exceptions from the callback are logged here instead of being thrown to the thread that
    // completed the future.
    super.done();

    try {
      if (m_doneCallback != null) {
        m_doneCallback.call();
      }
    } catch (Exception e) {
      LOGGER.error("Unable to execute done callback for silo task", e);
    }
  }

  @Override
  public final void run() {
    // Runs before the try, so a rejected start throws without changing the thread's state or
    // firing callbacks.
    checkRequestAttributesEmpty();

    try {
      // Cleared rather than copied, so the callable starts with no authentication carried over
      // from the submitting thread.
      SecurityContextHolder.clearContext();
      RequestContextHolder.resetRequestAttributes();
      // Binds this task's own map, so RequestContextHolder inside the callable returns the pairs
      // given to the constructor.
      RequestContextHolder.setRequestAttributes(m_requestAttributes);
      LocaleContextHolder.setLocale(m_locale);

      LOGGER.trace("Running thread-local task {}.", m_name);
      // FutureTask.run stores the callable's exceptions in the future instead of throwing them, so
      // this catch handles errors raised outside the callable.
      super.run();
    } catch (Throwable t) {
      LOGGER.error("Detected an an error while running thread-local task " + m_name + ".", t);
      throw t;
    } finally {
      // If the requested attributes have any destruction callbacks these need to be invoked.
      SecurityContextHolder.clearContext();
      RequestContextHolder.resetRequestAttributes();
      // The holder is reset before the callbacks run, so destruction callbacks run with no request
      // attributes bound.
      m_requestAttributes.requestCompleted();
      LocaleContextHolder.resetLocaleContext();
    }
  }

  @Override
  public final boolean runAndReset() {
    checkRequestAttributesEmpty();

    try {
      SecurityContextHolder.clearContext();
      RequestContextHolder.resetRequestAttributes();
      RequestContextHolder.setRequestAttributes(m_requestAttributes);
      LocaleContextHolder.setLocale(m_locale);

      LOGGER.trace("Running thread-local task {}.", m_name);
      return super.runAndReset();
    } catch (Throwable t) {
      LOGGER.error("Detected an an error while running thread-local task " + m_name + ".", t);
      throw t;
    } finally {
      // If the requested attributes have any destruction callbacks these need to be invoked.
      SecurityContextHolder.clearContext();
      RequestContextHolder.resetRequestAttributes();
      m_requestAttributes.requestCompleted();
      LocaleContextHolder.resetLocaleContext();
    }
  }

  //
  // Object overrides
  //

  @Override
  public String toString() {
    // Logs and executors that print the task show its name.
    return m_name;
  }


  /**
   * Default rule: any request attributes already on the thread abort the run. SiloTask overrides
   * this to log the conflicting user first.
   */
  protected void checkRequestAttributesEmpty() {
    RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
    if (requestAttributes != null) {
      throw new SiloTaskException(
          "The current thread already contains thread-local request attributes. Cannot overwrite these attributes.");
    }
  }

  //
  // Member Classes
  //

  /**
   * {@code ThreadLocalRequestAttributes} is essentially a wrapper around a map that contains predefined keys and values. For simplicity it does not support any scope other
   * than {@code RequestAttributes#SCOPE_REQUEST}
   */
  public static class ThreadLocalRequestAttributes extends HashMap<String, Object> implements RequestAttributes {
    /**
     * The map is both storage and the RequestAttributes view, so setAttribute calls made in the
     * callable write into the same map the constructor filled.
     */
    public ThreadLocalRequestAttributes(Map<String, Object> attributes) {
      putAll(attributes);
    }

    /**
     * Runs each destruction callback, deletes its attribute, then drops all callbacks so the next
     * pass starts with none. Example: an attribute x with a registered callback is gone after the
     * pass, while USER_ID, which has no callback, stays.
     */
    void requestCompleted() {
      for (Map.Entry<String, Runnable> callback : m_callbacks.entrySet()) {
        callback.getValue().run();
        // The attribute is destroyed, so the next pass must not reuse it.
        remove(callback.getKey());
      }
      m_callbacks.clear();
    }

    //
    // RequestAttributes Implementation
    //

    @Override
    public Object getAttribute(String key, int scope) {
      // Only SCOPE_REQUEST is accepted; any other scope raises IllegalArgumentException instead of
      // returning null.
      if (SCOPE_REQUEST != scope) {
        throw new IllegalArgumentException("RequestHandler attributes only support a request scope.");
      }

      return get(key);
    }

    @Override
    public String[] getAttributeNames(int scope) {
      if (SCOPE_REQUEST != scope) {
        throw new IllegalArgumentException("RequestHandler attributes only support a request scope.");
      }

      return keySet().toArray(new String[size()]);
    }

    @Override
    public String getSessionId() {
      // No session backs these attributes, so session ID and mutex requests fail rather than
      // returning a placeholder.
      throw new UnsupportedOperationException("No session ID is associated with these attributes");
    }

    @Override
    public Object getSessionMutex() {
      throw new UnsupportedOperationException("Session scoped attributes are not supported for RequestHandler attributes");
    }

    @Override
    public void registerDestructionCallback(String attribute, Runnable callback, int scope) {
      if (SCOPE_REQUEST != scope) {
        throw new IllegalArgumentException("RequestHandler attributes can only handle destruction registration callbacks that are scoped to request.");
      }

      // Keeps one callback per attribute name, so registering again for the same name replaces the
      // earlier callback.
      m_callbacks.put(attribute, callback);
    }

    @Override
    public void removeAttribute(String key, int scope) {
      if (SCOPE_REQUEST != scope) {
        throw new IllegalArgumentException("RequestHandler attributes can only be scoped to scope request");
      }

      // The callback map is left untouched, so a callback registered for this key still runs in
      // requestCompleted.
      remove(key);
    }

    @Override
    public Object resolveReference(String key) {
      // No key resolves to an object, so every key yields null.
      return null;
    }

    @Override
    public void setAttribute(String key, Object value, int scope) {
      if (SCOPE_REQUEST != scope) {
        throw new IllegalArgumentException("RequestHandler attributes can only be scoped to scope request");
      }

      put(key, value);
    }

    /**
     * Keyed by attribute name; filled by registerDestructionCallback and emptied by
     * requestCompleted.
     */
    private final Map<String, Runnable> m_callbacks = new HashMap<>();
  }

  //
  // Static Initializers
  //

  private static final Logger LOGGER = LoggerFactory.getLogger(ThreadLocalTask.class);

  //
  // Member Variables
  //

  private Callable<Void> m_doneCallback;
  private final ThreadLocalRequestAttributes m_requestAttributes;
  private final Locale m_locale;
  /**
   * Protected so that SiloTask can name the task in its log messages.
   */
  protected final String m_name;
}
