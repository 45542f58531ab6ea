/*
 * Stand-in for the hosting platform's licence check. No licence server is present here, so every
 * check is refused.
 */
package com.matrixone.apps.common.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ComponentsUtil {

	public static void checkLicenseReserved(Context context, String[] licenses) throws MatrixException {
		throw new MatrixException("No licence server: licence refused");
	}
}
