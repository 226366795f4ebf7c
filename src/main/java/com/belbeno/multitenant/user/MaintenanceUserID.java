package com.belbeno.multitenant.user;

/**
 * Marker object to represent an instance of a user identifier. The {@link MaintenanceUserID}
 * indicates maintenance records/taskings.
 */
public final class MaintenanceUserID extends UserID {
	/**
	 * Value of a {@link MaintenanceUserID} instance
	 */
	public static final MaintenanceUserID MAINTENANCE_USER_ID = new MaintenanceUserID();
	/**
	 * Id value for the maintenance user
	 */
	public static final int MAINTENANCE_USER_ID_VALUE = -1;

	/**
	 * Private ctor
	 */
	private MaintenanceUserID() {
		// Reads -1 although declared below the instance, because compile-time constants are
		// inlined; a non-constant value would still be 0 here.
		m_id = MAINTENANCE_USER_ID_VALUE;
	}
}
