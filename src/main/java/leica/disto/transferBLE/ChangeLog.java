/*
 * Decides whether the change log is due by comparing the version name stored in the default shared
 * preferences with the installed one. The constructor stores the installed version at once, so
 * only the ChangeLog built on the first start after an update reports firstRun as true.
 * getLogDialog reads the raw change log resource into an alert dialog.
 */
package leica.disto.transferBLE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The change log, shown once on the first start of each new version.
 */
public class ChangeLog {
	private static final String VERSION_KEY = "ChangeLogLastVersion";

	private final Context m_Context;
	private final String m_LastVersion;
	private final String m_ThisVersion;

	public ChangeLog(Context context) {
		m_Context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// On a fresh install nothing is stored, so the empty default differs from any real version
		// name.
		m_LastVersion = prefs.getString(VERSION_KEY, "");
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		// If the package info can't be read the version stays empty; with nothing stored either,
		// firstRun is then false.
		m_ThisVersion = version;
		// this version is seen from now on, so the next start is no first run
		prefs.edit().putString(VERSION_KEY, m_ThisVersion).apply();
	}

	public boolean firstRun() {
		return !m_LastVersion.equals(m_ThisVersion);
	}

	public AlertDialog getLogDialog() {
		String text = "";
		try (InputStream in = m_Context.getResources().openRawResource(R.raw.changelog)) {
			// The delimiter matches only the start of input, so the first token is the whole
			// resource.
			text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		catch (IOException e) {
		}
		// The null listener means the OK button only dismisses the dialog.
		return new AlertDialog.Builder(m_Context)
			.setTitle(R.string.changelog_title)
			.setMessage(text)
			.setPositiveButton(R.string.changelog_ok_button, null)
			.create();
	}
}
