/*
 * A provider fixed at construction to DEFAULT_LOCALE, which is Locale.US.
 */
package com.belbeno.multitenant.locale;

public class DefaultLocaleProvider extends StaticLocaleProvider {
  public DefaultLocaleProvider() {
    super(DEFAULT_LOCALE);
  }
}
