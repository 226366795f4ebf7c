/*
 * Checks that the static providers return the very object they were given and refuse null with
 * IllegalArgumentException. It also checks that DefaultLocaleProvider yields Locale.US and that
 * user IDs print as their number: "0" for the system user and "-1" for the maintenance user.
 */
package com.belbeno.multitenant.user;

import static org.junit.jupiter.api.Assertions.*;

import com.belbeno.multitenant.locale.DefaultLocaleProvider;
import com.belbeno.multitenant.locale.StaticLocaleProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.silo.StaticSiloIDProvider;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ProviderAndUserIDTest {

  @Test
  void staticProvidersHandBackWhatTheyWereGiven() {
    UserID user = new UserID(42);
    SiloID silo = new SiloID("acme");
    // assertSame rather than assertEquals: the provider must return the identical instance, not a
    // copy.
    assertSame(user, new StaticUserIDProvider(user).getID());
    assertSame(silo, new StaticSiloIDProvider(silo).getID());
    assertSame(Locale.FRANCE, new StaticLocaleProvider(Locale.FRANCE).getLocale());
    assertEquals(Locale.US, new DefaultLocaleProvider().getLocale());
  }

  @Test
  void staticProvidersRefuseNull() {
    assertThrows(IllegalArgumentException.class, () -> new StaticUserIDProvider(null));
    assertThrows(IllegalArgumentException.class, () -> new StaticSiloIDProvider(null));
    assertThrows(IllegalArgumentException.class, () -> new StaticLocaleProvider(null));
  }

  @Test
  void userIDsOfOrdinarySystemAndMaintenanceUsers() {
    assertEquals("42", new UserID(42).toString());
    assertEquals("0", SystemUserID.SYSTEM_USER_ID.toString());
    assertEquals("-1", MaintenanceUserID.MAINTENANCE_USER_ID.toString());
  }
}
