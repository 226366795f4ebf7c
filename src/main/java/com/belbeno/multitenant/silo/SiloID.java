package com.belbeno.multitenant.silo;

import com.belbeno.logging.LogContext;
import com.belbeno.model.identity.typesafe.TypeSafeStringID;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiloID extends TypeSafeStringID {

  @Deprecated
  public SiloID() {
    super();
  }

  public SiloID(final String id) {
    super(SiloID.validateID(id));
  }

  public boolean isNSESiloID() {
    return false;
  }

  public boolean isDefaultSiloID() {
    return equals(DEFAULT_SILO_ID);
  }

  public static LogContext siloIDContext(final SiloID siloID) {
    return LogContext.context("Silo ID", siloID);
  }

  private static final Pattern ID_PATTERN;

  static {
    // Accepts 1 to 50 characters: an ASCII letter, digit or underscore first, then any of those or
    // hyphens. For example "a-1" passes, "-a" fails.
    ID_PATTERN = Pattern.compile(
        "^" +              // Beginning of line anchor.
        "[\\p{Alnum}_]" +  // Matches an alphanumeric character for the first character.
        "{1}" +
        "[\\p{Alnum}_-]" + // Matches a series of alphanumeric characters for all characters following the first.
        "{0,49}" +
        "$"                // End of the line anchor.
    );
  }

  private static String validateID(final String id) {
    // The pattern would reject empty input too; null is checked here because matcher(null) would
    // throw a NullPointerException instead.
    if ((id == null) || id.isEmpty()) {
      throw new IllegalArgumentException("The identifier cannot be null or empty.");
    }

    final Matcher matcher = SiloID.ID_PATTERN.matcher(id);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("The identifier does not match the acceptable pattern.");
    }

    // Lowercased with Locale.US so the result does not depend on the JVM default locale; "Silo_A"
    // becomes "silo_a".
    return id.toLowerCase(Locale.US);
  }

  /**
   * Must stay below the static block: static initializers run in textual order, and this
   * constructor needs ID_PATTERN already compiled.
   */
  public static final SiloID DEFAULT_SILO_ID = new SiloID("default");
}
