/*
 * Stand-in for the hosting platform's navigation service, which reads model properties along
 * paths.
 */
package com.lanvebex.enox.navigation.services.itf.def.v1;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IENOXXCADNavigationServices {

	Map getENOXProperties(IENOXContext context, List<List<IENOXObjectId>> paths, Map requestedProperties,
			Map blackList, HashMap selectInfo);
}
