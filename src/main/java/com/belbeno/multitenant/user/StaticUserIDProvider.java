/*
 * Returns the user identifier given at construction from every getID call.
 */
package com.belbeno.multitenant.user;

import com.belbeno.contracts.Contracts;

public class StaticUserIDProvider implements IUserIDProvider {
	private UserID m_userID;

	public StaticUserIDProvider(UserID userID) {
		super();

		// Set only here, so getID hands back this same reference each time.
		m_userID = Contracts.nonNullValue(userID, "user identifier");
	}

	@Override
	public UserID getID() {
		return m_userID;
	}
}
