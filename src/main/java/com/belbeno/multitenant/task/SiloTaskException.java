/*
 * Unchecked error thrown when a task finds request attributes already bound.
 */
package com.belbeno.multitenant.task;

public class SiloTaskException extends RuntimeException {

  public SiloTaskException(String msg) {
    super(msg);
  }
}
