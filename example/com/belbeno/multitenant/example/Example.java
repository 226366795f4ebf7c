/*
 * Builds silo, user and locale providers from the command-line arguments and prints what a task's
 * callable sees on its thread. It runs three tasks one after another on a single-thread executor:
 * a user task, a silo-wide admin task and a global admin task. It then runs one more user task on
 * the calling thread. Each task takes its identifiers when it is constructed. The callable reads
 * the user and silo back from the request attributes and the locale from LocaleContextHolder. The
 * executor is shut down in finally, because its non-daemon thread would otherwise keep the JVM
 * running.
 */
package com.belbeno.multitenant.example;

import com.belbeno.multitenant.SessionAttributes;
import com.belbeno.multitenant.locale.DefaultLocaleProvider;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.locale.StaticLocaleProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.silo.StaticSiloIDProvider;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.StaticUserIDProvider;
import com.belbeno.multitenant.user.UserID;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Runs tasks in a silo as a caller would, and prints what each task saw on its thread.
 * Arguments: silo ID, user ID, optional locale tag (e.g. "default 42 fr-FR").
 */
public final class Example {

  public static void main(String[] args) throws Throwable {
    final ISiloIDProvider siloIDProvider;
    try {
      // A silo ID the SiloID constructor refuses, such as "-acme", ends the program with status 1
      // and the exception's message.
      siloIDProvider = new StaticSiloIDProvider(new SiloID(args[0]));
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      System.exit(1);
      // System.exit never returns, but javac needs this return to treat siloIDProvider as
      // definitely assigned below.
      return;
    }
    // A non-numeric user ID makes Integer.parseInt throw NumberFormatException, which nothing here
    // catches.
    final IUserIDProvider userIDProvider = new StaticUserIDProvider(new UserID(Integer.parseInt(args[1])));
    // For example, "fr-FR" gives Locale fr_FR; with no third argument the default provider is
    // used, which yields en_US.
    final ILocaleProvider localeProvider =
        args.length > 2 ? new StaticLocaleProvider(Locale.forLanguageTag(args[2])) : new DefaultLocaleProvider();

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      final SiloTask<String> siloTask = new SiloTask<>("user task", siloIDProvider.getID(),
          userIDProvider.getID(), localeProvider.getLocale(), Example::seen);
      // get() blocks until the executor's thread has run the task, so the three tasks never
      // overlap.
      executor.execute(siloTask);
      System.out.println("SiloTask:        " + siloTask.get());

      // No user or locale is given here; the tests expect this task to see user 0 and locale
      // en_US.
      final AdminSiloTask<String> adminSiloTask = new AdminSiloTask<>("system task", siloIDProvider.getID(), Example::seen);
      executor.execute(adminSiloTask);
      System.out.println("AdminSiloTask:   " + adminSiloTask.get());

      // No silo is given, so seen() prints "silo null".
      final AdminGlobalTask<String> adminGlobalTask = new AdminGlobalTask<>("global task", Example::seen);
      executor.execute(adminGlobalTask);
      System.out.println("AdminGlobalTask: " + adminGlobalTask.get());
    } finally {
      executor.shutdown();
    }

    final SiloTask<String> synchronousTask = new SiloTask<>("synchronous task", siloIDProvider.getID(),
        userIDProvider.getID(), localeProvider.getLocale(), Example::seen);
    // runSynchronously runs the callable on the main thread and returns its value directly.
    System.out.println("runSynchronously: " + synchronousTask.runSynchronously());
  }

  /**
   * What a task's callable sees on its thread.
   */
  private static String seen() {
    // currentRequestAttributes throws IllegalStateException when nothing is bound, so seen() only
    // works inside a running task.
    final RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
    return "user " + attributes.getAttribute(SessionAttributes.USER_ID, RequestAttributes.SCOPE_REQUEST)
        + ", silo " + attributes.getAttribute(SessionAttributes.SILO_ID, RequestAttributes.SCOPE_REQUEST)
        + ", locale " + LocaleContextHolder.getLocale().toLanguageTag();
  }
}
