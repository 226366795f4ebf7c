package com.belbeno.multitenant.user;

import com.belbeno.model.identity.IIdentityProvider;

/**
 * Provides an interface to acquire the identifier for a distinct user
 */
@FunctionalInterface
public interface IUserIDProvider extends IIdentityProvider<UserID> {
	/**
	 * Gets the identifier
	 * @return Identifier for a user context
	 */
	@Override
	public UserID getID();
}
