/*
 * Checks SiloID's validation and normalisation: accepted IDs are stored lower-cased, and "default"
 * in any case is the default silo. The refused inputs are null, empty, a leading hyphen, a space,
 * an accented letter and any ID over 50 characters.
 */
package com.belbeno.multitenant.silo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SiloIDTest {

  @Test
  void acceptsLettersDigitsUnderscoreAndInnerHyphenStoredLowerCased() {
    assertEquals("acme_1-x", new SiloID("Acme_1-x").toString());
    assertEquals("Silo ID: acme", SiloID.siloIDContext(new SiloID("ACME")).toString());
    assertTrue(new SiloID("Default").isDefaultSiloID());
    assertEquals("default", SiloID.DEFAULT_SILO_ID.toString());
    assertFalse(new SiloID("acme").isDefaultSiloID());
  }

  @Test
  void refusesInvalidIdentifiers() {
    char[] fifty = new char[50];
    Arrays.fill(fifty, 'a');
    // 50 characters are accepted and the 51-character ID below is refused, so 50 is the longest
    // allowed.
    assertEquals(50, new SiloID(new String(fifty)).toString().length());
    for (String id : new String[] {null, "", "-acme", "ac me", "acmé", new String(fifty) + "a"}) {
      assertThrows(IllegalArgumentException.class, () -> new SiloID(id), id);
    }
  }
}
