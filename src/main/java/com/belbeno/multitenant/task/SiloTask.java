/*
 * Runs a callable as a given user inside a given silo. The constructor binds the user ID and silo
 * ID under the SessionAttributes keys, so the callable can read them from RequestContextHolder.
 * Both IDs are also kept in fields, used here only to name them in the log when the task refuses
 * to start because the thread already has request attributes.
 */
package com.belbeno.multitenant.task;

import com.belbeno.lang.Pair;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.SessionAttributes;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * A {@code SiloTask} houses the runnable code to be executed when switching immediately into the correct silo
 * level context when running a user/silo level non-admin task.
 *
 * @param <V> The result type returned by this Future's get method
 */
public class SiloTask<V> extends ThreadLocalTask<V> {

  public SiloTask(final String name, final SiloID siloID, final UserID userID, final Callable<V> callable) {
    // Passes a null locale, which ThreadLocalTask replaces with DEFAULT_LOCALE.
    this(name, siloID, userID, null, callable);
  }

  public SiloTask(
      final String name,
      final SiloID siloID,
      final UserID userID,
      final Locale locale,
      final Callable<V> callable) {
    // These two pairs form the attribute map bound during each run: USER_ID maps to the user and
    // SILO_ID to the silo.
    super(name, callable, locale,
        new Pair<String, Object>(SessionAttributes.USER_ID, userID),
        new Pair<String, Object>(SessionAttributes.SILO_ID, siloID));
    m_siloID = siloID;
    m_userID = userID;
  }

  @Override
  protected void checkRequestAttributesEmpty() {
    // Attributes already bound to the thread are the only condition that aborts the run.
    final RequestAttributes req = RequestContextHolder.getRequestAttributes();
    if (req != null) {
      final UserID conflictingUserID =
          (UserID) req.getAttribute(SessionAttributes.USER_ID, RequestAttributes.SCOPE_REQUEST);
      // The existing attributes may hold no user, so one message names only the task and its
      // intended user, and the other also names the user already bound.
      if (conflictingUserID == null) {
        LOGGER.error(
            LogMessageBuilder.log("The silo task {} cannot run as user {}, the task is already in a request context.")
                .with(SiloID.siloIDContext(m_siloID)),
            m_name,
            m_userID);
      } else {
        LOGGER.error(
            LogMessageBuilder.log("The silo task {} cannot run as user {}, the task is already in a request context for user {}.")
                .with(SiloID.siloIDContext(m_siloID)),
            m_name,
            m_userID,
            conflictingUserID);
      }

      // Thrown after logging in both branches, so the task does not overwrite attributes set by
      // another request.
      throw new SiloTaskException(
          "The current thread already contains request attributes. Cannot overwrite these attributes.");
    }
  }

  //
  // Static Initializers
  //

  private static final Logger LOGGER = LoggerFactory.getLogger(SiloTask.class);

  //
  // Member Variables
  //

  private SiloID m_siloID;
  private UserID m_userID;
}
