/*
 * Enum with two constants, TOP_DOWN and BOTTOM_UP, and no other state.
 */
package unnamed;

public enum TreeOrder {
	TOP_DOWN,
	BOTTOM_UP;

	TreeOrder() {
	}
}
