/*
 * Returns on every getID call the SiloID given to the constructor; the private field is assigned
 * nowhere else.
 */
package com.belbeno.multitenant.silo;

import com.belbeno.contracts.Contracts;

public class StaticSiloIDProvider implements ISiloIDProvider {

  public StaticSiloIDProvider(SiloID siloID) {
    m_siloID = Contracts.nonNullValue(siloID, "silo ID");
  }

  //
  // ISiloIDProvider Implementation
  //

  @Override
  public SiloID getID() {
    return m_siloID;
  }


  //
  // Member Variables
  //

  private SiloID m_siloID;
}
