/*
 * Stand-in for the hosting platform's model component id.
 */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXComponentId extends IENOXObjectId {
}
