/*
 * Covers the settings, about and change-log screens opened from the main activity. A setting
 * changed through SettingsActivity's preferences must shape the next measurement, even though the
 * screen returns a canceled result. The about screen's version text is read through a view tag.
 * The change log must appear on the first start only.
 */
package leica.disto.transferBLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends DistoTestBase {

	// job 20
	@Test
	@SuppressWarnings("deprecation")
	public void changedSettingShapesTheNextMeasurement() {
		DistoMeterStandIn meter = startConnected(0);
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent request = started(SettingsActivity.class.getName());
		// The preference setters store the values. The main activity then gets RESULT_CANCELED, so
		// the change has to take effect without an OK result.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
		((ListPreference)settings.findPreference("kDistoMetric")).setValue("2");
		((CheckBoxPreference)settings.findPreference("kDistoEnter")).setChecked(false);
		((CheckBoxPreference)settings.findPreference("kDistoTab")).setChecked(true);
		settings.finish();
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

		meter.setTarget(1.5, null);
		tap(0, 0);
		meter.pressMeasureKey();
		assertTrue(waitFor(() -> !cell(0, 0).isEmpty()));
		// Setting "2" gives centimetres with one decimal, so 1.5 m shows as 150.0 cm. With Enter
		// off and Tab on, the cursor moves to position 1.
		assertEquals("150.0 cm", cell(0, 0));
		assertEquals(1, ExcelGridView.m_Position.getGridPosition());
	}

	// job 21
	@Test
	public void aboutShowsTheVersion() {
		start();
		shadowOf(activity).clickMenuItem(R.id.about);
		DistoAboutActivity about = Robolectric.buildActivity(DistoAboutActivity.class, started(DistoAboutActivity.class.getName())).setup().get();
		// The version view is found by its "version" tag rather than by an id.
		TextView version = (TextView)about.getWindow().getDecorView().findViewWithTag("version");
		assertEquals(about.getString(R.string.str_version) + " 1.0", version.getText().toString());
	}

	// job 1's change log
	@Test
	public void changeLogShowsOnTheFirstStartOnly() {
		start();
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.changelog_title), shadowOf(log).getTitle());
		assertTrue(shadowOf(log).getMessage().toString().startsWith("Version 1.0"));
		// After the activity is torn down and the dialog record cleared, a second start must show
		// no change log.
		app.pause().stop().destroy();
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
