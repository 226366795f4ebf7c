package com.belbeno.multitenant.task;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.SystemUserID;

import java.util.concurrent.Callable;

/**
 * A {@code AdminSiloTask} houses the runnable code to be executed when switching immediately
 * into the correct silo level context when running internal system level task, rather than that of a typical
 * user/silo level scope.
 *
 * @param <V> The result type returned by this Future's get method
 */
public class AdminSiloTask<V> extends SiloTask<V> {
  public AdminSiloTask(final String name, final SiloID siloID, final Callable<V> callable) {
    // Runs as the system user inside the given silo; with no locale given, ThreadLocalTask falls
    // back to its default.
    super(name, siloID, SystemUserID.SYSTEM_USER_ID, callable);
  }
}
