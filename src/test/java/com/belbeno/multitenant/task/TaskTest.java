/*
 * Tests SiloTask, AdminSiloTask, AdminGlobalTask and their ThreadLocalTask base with callables
 * that report what they see on their thread. They report the user and silo request attributes, the
 * LocaleContextHolder locale and the Spring Security authentication. clearThread resets all three
 * holders after each test, so context left on the JUnit thread cannot leak into the next test.
 * Cases cover running on an executor, synchronously and repeatedly, refusing already-bound
 * attributes, the done callback, and the request-scope-only attribute map.
 */
package com.belbeno.multitenant.task;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.web.context.request.RequestAttributes.SCOPE_REQUEST;
import static org.springframework.web.context.request.RequestAttributes.SCOPE_SESSION;

import com.belbeno.multitenant.SessionAttributes;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.ThreadLocalTask.ThreadLocalRequestAttributes;
import com.belbeno.multitenant.user.UserID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

class TaskTest {

  /**
   * The ID is stored lower-cased, which is why expected strings contain "acme".
   */
  private static final SiloID SILO = new SiloID("Acme");

  @AfterEach
  void clearThread() {
    SecurityContextHolder.clearContext();
    RequestContextHolder.resetRequestAttributes();
    LocaleContextHolder.resetLocaleContext();
  }

  /** What a callable sees: user, silo, locale and authentication. */
  private static String seen() {
    // Four space-separated values, for example "42 acme fr_FR null", where the trailing null means
    // no authentication is set.
    RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
    return attributes.getAttribute(SessionAttributes.USER_ID, SCOPE_REQUEST) + " "
        + attributes.getAttribute(SessionAttributes.SILO_ID, SCOPE_REQUEST) + " "
        + LocaleContextHolder.getLocale() + " " + SecurityContextHolder.getContext().getAuthentication();
  }

  /**
   * Sets an authentication and the German locale, so tests can check that a task hides this caller
   * context and that it is restored afterwards.
   */
  private static void dirtyThread() {
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("caller", "secret"));
    LocaleContextHolder.setLocale(Locale.GERMANY);
  }

  /**
   * Uses getRequestAttributes rather than currentRequestAttributes, because the latter throws when
   * nothing is bound.
   */
  private static boolean threadIsClean() {
    return RequestContextHolder.getRequestAttributes() == null
        && SecurityContextHolder.getContext().getAuthentication() == null
        && LocaleContextHolder.getLocaleContext() == null;
  }

  @Test
  void siloTaskRunsOnAnotherThreadAsUserInSiloAndLeavesItClean() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    List<Object> boundAtCallback = new ArrayList<>();
    try {
      // Dirties the executor's single thread first; with one thread, the task below runs on that
      // same dirtied thread.
      executor.submit(TaskTest::dirtyThread).get();
      SiloTask<String> task = new SiloTask<>("user task", SILO, new UserID(42), Locale.FRANCE, () -> {
        // Registering a second callback under the same name "a" replaces this one, so "replaced"
        // must never appear.
        RequestContextHolder.currentRequestAttributes().registerDestructionCallback("a", () -> boundAtCallback.add("replaced"), SCOPE_REQUEST);
        RequestContextHolder.currentRequestAttributes().registerDestructionCallback("a",
            () -> boundAtCallback.add(RequestContextHolder.getRequestAttributes()), SCOPE_REQUEST);
        return seen();
      });
      executor.execute(task);
      // The trailing null shows the dirtied thread's authentication is hidden, and fr_FR shows the
      // task's locale overrides Germany.
      assertEquals("42 acme fr_FR null", task.get());
      // The next task starts once the run, its callbacks included, has ended.
      assertTrue(executor.submit(TaskTest::threadIsClean).get());
      // The one surviving callback ran after the task's attributes were unbound, since it recorded
      // null.
      assertEquals(Collections.singletonList(null), boundAtCallback);
    } finally {
      executor.shutdown();
    }
  }

  @Test
  void adminSiloTaskRunsAsSystemUserWithDefaultLocale() throws Throwable {
    // With no user or locale given, the task runs as user 0 with en_US.
    assertEquals("0 acme en_US null", new AdminSiloTask<>("system task", SILO, TaskTest::seen).runSynchronously());
  }

  @Test
  void adminGlobalTaskHasSystemUserAndNoSiloAttribute() throws Throwable {
    AdminGlobalTask<String[]> task = new AdminGlobalTask<>("global task",
        () -> RequestContextHolder.currentRequestAttributes().getAttributeNames(SCOPE_REQUEST));
    // run() completes the task on this thread, so the get() below does not block.
    task.run();
    assertArrayEquals(new String[] {SessionAttributes.USER_ID}, task.get());
    assertEquals("0 null en_US null", new AdminGlobalTask<>("global task", TaskTest::seen).runSynchronously());
  }

  @Test
  void runSynchronouslyUnwrapsExceptionAndRestoresCallerContext() throws Throwable {
    dirtyThread();
    Object authentication = SecurityContextHolder.getContext().getAuthentication();
    RequestAttributes callerAttributes = new ThreadLocalRequestAttributes(Map.of());
    // This empty attribute map makes run() throw in refusesToOverwriteBoundRequestAttributes, yet
    // runSynchronously accepts it and puts the same object back.
    RequestContextHolder.setRequestAttributes(callerAttributes);

    assertEquals("42 acme fr_FR null", new SiloTask<>("t", SILO, new UserID(42), Locale.FRANCE, TaskTest::seen).runSynchronously());
    IOException thrown = new IOException("own");
    SiloTask<String> failing = new SiloTask<>("t", SILO, new UserID(42), () -> { throw thrown; });
    // assertSame shows the callable's own exception is rethrown, not wrapped in
    // ExecutionException.
    assertSame(thrown, assertThrows(IOException.class, failing::runSynchronously));

    assertSame(authentication, SecurityContextHolder.getContext().getAuthentication());
    assertSame(callerAttributes, RequestContextHolder.getRequestAttributes());
    assertEquals(Locale.GERMANY, LocaleContextHolder.getLocale());
  }

  @Test
  void runAndResetKeepsAttributesBetweenPassesUntilCallableThrows() {
    List<Object> destroyed = new ArrayList<>();
    // Trace: pass 1 sees passes null, registers "scoped null" and sets passes to 1. Pass 2 sees 1,
    // finds "scoped" gone and registers "scoped 1". Pass 3 sees 2, registers "scoped 2" and
    // throws. So "passes" survives between passes, while the scoped object is destroyed after each
    // pass, the failing one included.
    AdminGlobalTask<Void> task = new AdminGlobalTask<>("counter", () -> {
      RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
      Integer passes = (Integer) attributes.getAttribute("passes", SCOPE_REQUEST);
      // A request-scoped object is destroyed after its pass and made afresh in the next.
      if (attributes.getAttribute("scoped", SCOPE_REQUEST) == null) {
        Object scoped = "scoped " + passes;
        attributes.setAttribute("scoped", scoped, SCOPE_REQUEST);
        attributes.registerDestructionCallback("scoped", () -> destroyed.add(scoped), SCOPE_REQUEST);
      }
      if (passes != null && passes == 2) {
        throw new IllegalStateException("third pass");
      }
      attributes.setAttribute("passes", passes == null ? 1 : passes + 1, SCOPE_REQUEST);
      return null;
    });
    assertTrue(task.runAndReset());
    assertTrue(task.runAndReset());
    // The throwing third pass makes runAndReset return false and still leaves the thread clean.
    assertFalse(task.runAndReset());
    assertTrue(threadIsClean());
    assertEquals(List.of("scoped null", "scoped 1", "scoped 2"), destroyed);
  }

  @Test
  void refusesToOverwriteBoundRequestAttributes() {
    PrintStream err = System.err;
    ByteArrayOutputStream logged = new ByteArrayOutputStream();
    // The refusal message is checked in what the tasks write to System.err, so stderr is captured
    // and restored in finally.
    System.setErr(new PrintStream(logged, true));
    try {
      // An empty map and a map holding user 7 are both refused, so any bound attributes block the
      // task, not just a conflicting user.
      for (Map<String, Object> bound : List.of(Map.<String, Object>of(), Map.<String, Object>of(SessionAttributes.USER_ID, new UserID(7)))) {
        RequestAttributes attributes = new ThreadLocalRequestAttributes(bound);
        RequestContextHolder.setRequestAttributes(attributes);
        for (ThreadLocalTask<String> task : List.of(new SiloTask<>("t", SILO, new UserID(42), TaskTest::seen),
            new AdminGlobalTask<>("g", TaskTest::seen))) {
          assertThrows(SiloTaskException.class, task::run);
          assertThrows(SiloTaskException.class, task::runAndReset);
          // A refused run leaves the task not done and the caller's attributes bound.
          assertFalse(task.isDone());
          assertSame(attributes, RequestContextHolder.getRequestAttributes());
        }
      }
    } finally {
      System.setErr(err);
    }
    // The message names the task, its user 42, the bound user 7 and the silo as a log context.
    assertTrue(logged.toString().contains(
        "The silo task t cannot run as user 42, the task is already in a request context for user 7. [Silo ID: acme]"), logged.toString());
  }

  @Test
  void doneCallbackRunsOnSuccessFailureAndCancelWithoutChangingResult() throws Exception {
    List<String> calls = new ArrayList<>();
    SiloTask<String> succeeding = new SiloTask<>("ok", SILO, new UserID(1), () -> "result");
    // The callback throws, yet get() below still returns "result", so a failing callback does not
    // change the outcome.
    succeeding.setDoneCallback(() -> {
      calls.add("success");
      throw new IllegalStateException("callback failed");
    });
    succeeding.run();
    assertEquals("result", succeeding.get());

    SiloTask<String> failing = new SiloTask<>("fail", SILO, new UserID(1), () -> { throw new IOException("failed"); });
    failing.setDoneCallback(() -> { calls.add("failure"); return null; });
    failing.run();
    assertInstanceOf(IOException.class, assertThrows(ExecutionException.class, failing::get).getCause());

    SiloTask<String> cancelled = new SiloTask<>("cancel", SILO, new UserID(1), () -> "never");
    cancelled.setDoneCallback(() -> { calls.add("cancel"); return null; });
    // Cancelling before any run also fires the callback; the list shows one call per task, in
    // order.
    cancelled.cancel(false);
    assertEquals(List.of("success", "failure", "cancel"), calls);
  }

  @Test
  void requestAttributesAllowRequestScopeOnly() {
    // ThreadLocalRequestAttributes is itself a map and starts as a copy holding "a" = 1.
    ThreadLocalRequestAttributes attributes = new ThreadLocalRequestAttributes(Map.of("a", 1));
    attributes.setAttribute("b", 2, SCOPE_REQUEST);
    attributes.removeAttribute("a", SCOPE_REQUEST);
    assertNull(attributes.getAttribute("a", SCOPE_REQUEST));
    assertEquals(2, attributes.getAttribute("b", SCOPE_REQUEST));
    assertArrayEquals(new String[] {"b"}, attributes.getAttributeNames(SCOPE_REQUEST));

    assertThrows(IllegalArgumentException.class, () -> attributes.getAttribute("b", SCOPE_SESSION));
    assertThrows(IllegalArgumentException.class, () -> attributes.getAttributeNames(SCOPE_SESSION));
    assertThrows(IllegalArgumentException.class, () -> attributes.setAttribute("c", 3, SCOPE_SESSION));
    assertThrows(IllegalArgumentException.class, () -> attributes.removeAttribute("b", SCOPE_SESSION));
    assertThrows(IllegalArgumentException.class, () -> attributes.registerDestructionCallback("b", () -> { }, SCOPE_SESSION));
    // Every session-scope call above threw without changing the map.
    assertEquals(Map.of("b", 2), attributes);
    assertThrows(UnsupportedOperationException.class, attributes::getSessionId);
    assertThrows(UnsupportedOperationException.class, attributes::getSessionMutex);
  }
}
