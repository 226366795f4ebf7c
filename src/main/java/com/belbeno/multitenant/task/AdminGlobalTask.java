package com.belbeno.multitenant.task;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.SessionAttributes;
import com.belbeno.multitenant.user.SystemUserID;

import java.util.concurrent.Callable;

/**
 * A {@code AdminGlobalTask} houses the runnable code to be executed when running an Admin or in other words "System"
 * level task.
 *
 * @param <V> The type of the object returned by {@link #get()}.
 */
public class AdminGlobalTask<V> extends ThreadLocalTask<V> {

  public AdminGlobalTask(String name, Callable<V> callable) {
    // Only the user ID is set, to the system user; unlike SiloTask, no silo ID attribute is
    // present.
    super(name, callable, new Pair<String, Object>(SessionAttributes.USER_ID, SystemUserID.SYSTEM_USER_ID));
  }
}
