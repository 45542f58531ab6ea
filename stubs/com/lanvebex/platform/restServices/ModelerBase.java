/*
 * Stand-in for the hosting platform's JAX-RS application base. Here it hands the classes that a
 * subclass lists in getServices() to Jersey, which serves them under the subclass's
 * @ApplicationPath.
 */
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.Set;

public abstract class ModelerBase extends Application {

	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses() {
		return Set.of(getServices());
	}
}
