/*
 * Stand-in for the hosting platform's model property: a name and its value.
 */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXProperty {

	String getPropertyName();

	String getPropertyValue();
}
