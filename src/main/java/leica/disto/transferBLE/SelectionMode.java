/*
 * Groups two distinct int constants, MODE_CREATE (0) and MODE_OPEN (1), marking a selection mode.
 */
package leica.disto.transferBLE;

class SelectionMode
{
	static final int MODE_CREATE = 0;
	static final int MODE_OPEN = 1;
}
