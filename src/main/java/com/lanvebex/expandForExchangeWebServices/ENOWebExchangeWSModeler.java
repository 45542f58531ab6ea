/*
 * Registers the JAX-RS application at its resource path and exposes one service class,
 * ENOWebExchangesServicesImpl.
 */
package com.lanvebex.expandForExchangeWebServices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * This class defines the application to run.
 */
@ApplicationPath("/resources/ENOWebExchangesWSAPI")
public class ENOWebExchangeWSModeler extends ModelerBase
{

	@Override
	public Class<?>[] getServices() {
		return new Class[] {ENOWebExchangesServicesImpl.class } ;
	}
}
