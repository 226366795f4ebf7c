package com.belbeno.model.identity.typesafe;

import java.util.Objects;

/**
 * Stand-in for the maker's {@code TypeSafeStringID}: a string identifier, equal to another only of
 * the same class and value.
 */
public abstract class TypeSafeStringID {

  /**
   * Leaves the value null.
   */
  protected TypeSafeStringID() {
  }

  protected TypeSafeStringID(String id) {
    m_id = id;
  }

  //
  // Object overrides
  //

  @Override
  public boolean equals(Object other) {
    return (other != null) && (other.getClass() == getClass()) && Objects.equals(m_id, ((TypeSafeStringID) other).m_id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(m_id);
  }

  @Override
  public String toString() {
    return m_id;
  }

  //
  // Member Variables
  //

  private String m_id;
}
