package leica.disto.transferBLE;

/**
 * The connected DISTO as far as it has told about itself.
 */
public class DistoMachine {
	// type 0 to 3, the column of DistoErrorStringTab
	int mDistoType = 0;
}
