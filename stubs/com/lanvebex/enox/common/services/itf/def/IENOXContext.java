/*
 * Stand-in for the hosting platform's model service session.
 */
package com.lanvebex.enox.common.services.itf.def;

import java.util.Map;

import matrix.db.Context;

public interface IENOXContext {

	void init(Context context, Map options);

	void open(boolean readOnly);

	void startTransaction(boolean update, Object transactionName);
}
