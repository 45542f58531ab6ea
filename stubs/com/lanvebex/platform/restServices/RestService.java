/*
 * Stand-in for the hosting platform's sign-in. Here it opens a session for the request's remote
 * user; when asked to check the security context, a request without a SecurityContext header is
 * refused with 401.
 */
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;

import matrix.db.Context;

public class RestService {

	protected Context getAuthenticatedContext(HttpServletRequest request, boolean iChecksecurityContext) {
		if (iChecksecurityContext && request.getHeader("SecurityContext") == null)
			throw new WebApplicationException(401);
		return new Context(request.getRemoteUser());
	}
}
