/*
 * Stand-in for the hosting platform's model services. The platform is not present here, so every
 * call fails.
 */
package com.lanvebex.enox.common.services.itf.utility;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

public class ENOXServicesProvider {

	public static IENOXContext getENOXContext(String modelName) {
		throw new UnsupportedOperationException("The platform model services are not present");
	}

	public static IENOXObjectId[] createObjectId(String modelName, IENOXContext context, String[] ids) {
		throw new UnsupportedOperationException("The platform model services are not present");
	}
}
