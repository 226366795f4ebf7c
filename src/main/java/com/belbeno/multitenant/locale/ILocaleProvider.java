/*
 * Supplies a locale, with Locale.US as the shared DEFAULT_LOCALE fallback.
 */
package com.belbeno.multitenant.locale;

import java.util.Locale;

public interface ILocaleProvider {

  Locale DEFAULT_LOCALE = Locale.US;

  Locale getLocale();
}
