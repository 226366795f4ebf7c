/*
 * Returns the locale handed to the constructor; m_locale is protected and not final, so a subclass
 * may replace it.
 */
package com.belbeno.multitenant.locale;

import com.belbeno.contracts.Contracts;

import java.util.Locale;

public class StaticLocaleProvider implements ILocaleProvider {

  protected Locale m_locale;

  public StaticLocaleProvider(Locale locale) {
    m_locale = Contracts.nonNullValue(locale, "locale");
  }

  //
  // ILocaleProvider Implementation
  //

  @Override
  public Locale getLocale() {
    return m_locale;
  }
}
