/*
 * Stand-in for the hosting platform's navigation services. The platform is not present here, so
 * every call fails.
 */
package com.lanvebex.enox.navigation.services.itf.utility;

import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;

public class ENOXNavigationServicesProvider {

	public static IENOXXCADNavigationServices getENOXXCADNavigationServices(String version, String modelName) {
		throw new UnsupportedOperationException("The platform navigation services are not present");
	}
}
