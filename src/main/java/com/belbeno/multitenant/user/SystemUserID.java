package com.belbeno.multitenant.user;

/**
 * Marker object to represent an instance of a user identifier. The {@link SystemUserID}
 * indicates system records/taskings.
 */
public final class SystemUserID extends UserID {
	/**
	 * Value of a {@link SystemUserID} instance
	 */
	public static final SystemUserID SYSTEM_USER_ID = new SystemUserID();
	/**
	 * Id value for the system user
	 */
	public static final int SYSTEM_USER_ID_VALUE = 0;
	/**
	 * Name of the system user 
	 */
	public static final String SYSTEM_USER_LOGIN = "_NEXPOSE_SYSTEM_USER_";

	/**
	 * Private ctor
	 */
	private SystemUserID() {
		// Constant is inlined, so 0 is set despite declaration order; maintenance uses -1, so
		// these two ids never collide.
		m_id = SYSTEM_USER_ID_VALUE;
	} 
}
