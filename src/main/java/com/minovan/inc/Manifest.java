/*
 * Exposes one custom permission name as a compile-time string constant, nested under a permission
 * class.
 */
package com.minovan.inc;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.minovan.inc.permission.MAPS_RECEIVE";
	}
}
