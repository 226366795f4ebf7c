package com.belbeno.multitenant;

public final class SessionAttributes {

  private SessionAttributes() {
    // Private constructor to prevent instantiation; all members are statics.
  }

  public static final String USER = "nexpose.user";

  /**
   * Key under which the tasks store the acting user's ID as a request attribute.
   */
  public static final String USER_ID = "nexpose.user.id";

  public static final String SILO_ID = "nexpose.silo.id";
}
