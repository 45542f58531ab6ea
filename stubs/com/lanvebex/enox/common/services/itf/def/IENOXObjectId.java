/*
 * Stand-in for the hosting platform's model object id.
 */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXObjectId {

	String getPublicId();
}
