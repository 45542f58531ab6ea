/*
 * Stand-in for the hosting platform's checked exception.
 */
package matrix.util;

public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}
}
