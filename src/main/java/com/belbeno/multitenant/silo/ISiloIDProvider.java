/*
 * Narrows the generic identity provider so that getID yields a SiloID.
 */
package com.belbeno.multitenant.silo;

import com.belbeno.model.identity.IIdentityProvider;

public interface ISiloIDProvider extends IIdentityProvider<SiloID> {

  @Override
  SiloID getID();
}
