package com.belbeno.logging;

/**
 * Stand-in for the maker's {@code LogMessageBuilder}: builds a log message with its contexts
 * appended, as the format string handed to an slf4j logger.
 */
public class LogMessageBuilder {

  private LogMessageBuilder(String message) {
    m_message = message;
  }

  public static LogMessageBuilder log(String message) {
    return new LogMessageBuilder(message);
  }

  /**
   * The message followed by each context, e.g. "... [Silo ID: default]"; its {} placeholders are
   * left for the logger.
   */
  public String with(LogContext... contexts) {
    StringBuilder builder = new StringBuilder(m_message);
    for (LogContext context : contexts) {
      builder.append(" [").append(context).append(']');
    }

    return builder.toString();
  }

  //
  // Member Variables
  //

  private final String m_message;
}
