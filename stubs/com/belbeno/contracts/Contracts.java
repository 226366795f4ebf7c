package com.belbeno.contracts;

/**
 * Stand-in for the maker's contracts library: replaces its {@code Contracts} class with the one
 * check this library calls.
 */
public final class Contracts {

  private Contracts() {
    // All members are statics.
  }

  /**
   * Returns the value; a null value is refused with an exception naming it.
   */
  public static <T> T nonNullValue(T value, String name) {
    if (value == null) {
      throw new IllegalArgumentException("The " + name + " cannot be null.");
    }

    return value;
  }
}
