/*
 * Stand-in for the hosting platform's list of strings.
 */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

	public StringList(int initialCapacity) {
		super(initialCapacity);
	}
}
