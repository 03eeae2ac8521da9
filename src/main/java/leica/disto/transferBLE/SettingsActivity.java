/*
 * Only inflates the preference screen; the platform's preference framework reads and writes each
 * value, and DistoBluetoothService.UpdateDistoSettings applies them.
 */
package leica.disto.transferBLE;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings, kept in the default shared preferences. On return DISTOtransfer has the Bluetooth
 * service read them again.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
