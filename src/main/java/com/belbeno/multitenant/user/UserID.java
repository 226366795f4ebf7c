package com.belbeno.multitenant.user;

/**
 * Identifier of a user; {@link SystemUserID} and {@link MaintenanceUserID} mark the special ones.
 */
public class UserID {
	/**
	 * Id value of the user
	 */
	protected int m_id;

	/**
	 * For subclasses, which set m_id themselves
	 */
	protected UserID() {
	}

	/**
	 * Identifier of an ordinary user
	 */
	public UserID(int id) {
		m_id = id;
	}

	@Override
	public String toString() {
		return String.valueOf(m_id);
	}
}
