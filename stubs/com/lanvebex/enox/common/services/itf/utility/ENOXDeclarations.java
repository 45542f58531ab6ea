/*
 * Stand-in for the hosting platform's model service names: the model and the property names that
 * this service asks for.
 */
package com.lanvebex.enox.common.services.itf.utility;

public class ENOXDeclarations {

	public static final String sENOPSUModelName = "ENOPSU";

	public static final String sIsXCADContext = "IsXCADContext";

	public static final String sSymbolicType = "SymbolicType";

	public static final String sKind = "Kind";

	public static final String sCADMaster = "CADMaster";
}
