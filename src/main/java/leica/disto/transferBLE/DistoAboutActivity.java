/*
 * Shows the about layout and adds the installed version name to the label tagged "version".
 */
package leica.disto.transferBLE;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The about screen: the app's name, its version and what it does.
 */
public class DistoAboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disto_about);

		// The label is found by its tag anywhere in the window's views, not by id.
		TextView version = (TextView)getWindow().getDecorView().findViewWithTag("version");
		try {
			// Appending keeps the label's own text in front of the number.
			version.append(" " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			// the label stays without a number
		}
	}
}
