package com.belbeno.logging;

/**
 * Stand-in for the maker's {@code LogContext}: a named value that a log line carries.
 */
public class LogContext {

  private LogContext(String name, Object value) {
    m_name = name;
    m_value = value;
  }

  public static LogContext context(String name, Object value) {
    return new LogContext(name, value);
  }

  //
  // Object overrides
  //

  @Override
  public String toString() {
    return m_name + ": " + m_value;
  }

  //
  // Member Variables
  //

  private final String m_name;
  private final Object m_value;
}
