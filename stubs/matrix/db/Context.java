/*
 * Stand-in for the hosting platform's user session. Here it only holds the user, the locale and
 * whether a transaction is open; there is no database behind it.
 */
package matrix.db;

import java.util.Locale;

import matrix.util.MatrixException;

public class Context {

	private final String user;
	private Locale locale;
	private boolean inTransaction;

	public Context(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setLocale(Locale locale) throws MatrixException {
		this.locale = locale;
	}

	public void start(boolean update) throws MatrixException {
		inTransaction = true;
	}

	public void abort() throws MatrixException {
		if (!inTransaction)
			throw new MatrixException("No transaction to abort");
		inTransaction = false;
	}
}
