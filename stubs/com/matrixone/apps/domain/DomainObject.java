/*
 * Stand-in for the hosting platform's database objects. The platform is not present here, so
 * reading objects fails.
 */
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.util.StringList;

public class DomainObject {

	public static MapList getInfo(Context context, String[] objectIds, StringList selects) {
		throw new UnsupportedOperationException("The platform database is not present");
	}
}
