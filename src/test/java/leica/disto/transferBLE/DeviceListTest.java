/*
 * Robolectric tests of the meter list: finding a meter by LE scan or by classic discovery and
 * choosing it, which stores its address and transport mode and leads the app to connect; how rows
 * show names and keep one entry per address; and closing when the phone has no Bluetooth. Scans
 * are driven by advancing the main looper's clock and by calling the shadow adapter's registered
 * LE callbacks directly.
 */
package leica.disto.transferBLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class DeviceListTest extends DistoTestBase {
	private static final String kAddress = DistoTransferStart.kMeterAddress;
	private static final String kName = DistoTransferStart.kMeterName;

	private static void phoneWithLe(boolean bLe) {
		// meterIsFoundAndChosen pairs true with an LE advertisement and false with classic
		// discovery.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bLe);
	}

	private static TextView shownName(DistoBluetoothListActivity list, int position) {
		// A fresh row view is built from the adapter for the position and its name field read.
		return (TextView)list.getListAdapter().getView(position, null, list.getListView()).findViewById(R.id.device_name);
	}

	// the LE scan begins nine seconds after the list opens, on a task of its own
	private static void waitForLeScan() {
		// idleFor runs what is due within nine seconds; the scan registers from another task, so
		// its callback is then polled for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()));
	}

	// job 3
	private void meterIsFoundAndChosen(boolean bLe) {
		phoneWithLe(bLe);
		// A meter at the test address with that name and type 2.
		DistoMeterStandIn meter = new DistoMeterStandIn(kAddress, kName, 2);
		start();
		// no stored meter: the list opens in front of the app
		Intent request = started(DistoBluetoothListActivity.class.getName());
		// The app is paused and stopped, as when the list covers it.
		app.pause().stop();
		// Built with the very intent the app sent, so the result goes back to the same request.
		DistoBluetoothListActivity list = Robolectric.buildActivity(DistoBluetoothListActivity.class, request).setup().get();
		if (bLe) {
			waitForLeScan();
			meter.advertise(-60);
		}
		else {
			meter.discover(list);
		}
		// Rows appear later than the search, so the count is polled.
		assertTrue(waitFor(() -> 1 == list.getListAdapter().getCount()));
		assertEquals(kName, shownName(list, 0).getText().toString());
		// Pending main-thread work is run before the click.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list.getListView()).performItemClick(0);
		assertTrue(list.isFinishing());

		// The list's result code and intent are delivered to the app as onActivityResult would get
		// them.
		shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		SharedPreferences settings = activity.getSharedPreferences(DISTOtransfer.PREFS_NAME, 0);
		assertEquals(kAddress, settings.getString(DISTOtransfer.PREFS_DISTOBTADRESS, ""));
		// 1 is MODE_BLE and 0 MODE_SERIAL; the default -1 makes a missing value fail.
		assertEquals(bLe ? 1 : 0, settings.getInt(DISTOtransfer.PREFS_DISTOBTMODE, -1));
		// Restarting makes the app connect to the stored meter, whose name then ends the info
		// line.
		app.restart().resume();
		assertTrue(waitFor(() -> info().endsWith(": " + kName)));
	}

	@Test
	public void meterIsFoundByLeScanAndChosen() {
		meterIsFoundAndChosen(true);
	}

	@Test
	public void meterIsFoundByDiscoveryAndChosen() {
		// also where the phone's language lowers "I" to a dotless i
		Locale.setDefault(new Locale("tr", "TR"));
		meterIsFoundAndChosen(false);
	}

	@Test
	public void listCleansNamesAndKeepsOneEntryPerAddress() {
		phoneWithLe(true);
		DistoMeterStandIn meter = new DistoMeterStandIn(kAddress, "STABILA LD-520", 2);
		// A bonded device, later expected to show in green.
		shadowOf(meter.getDevice()).setBondState(BluetoothDevice.BOND_BONDED);
		DistoBluetoothListActivity list = Robolectric.buildActivity(DistoBluetoothListActivity.class).setup().get();
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_stop).isVisible());
		waitForLeScan();
		meter.advertise(-60);
		assertEquals("DISTO STABILA LD520", shownName(list, 0).getText().toString());
		assertEquals(Color.GREEN, shownName(list, 0).getCurrentTextColor());

		// The same address advertised under a new name must replace the row, not add one.
		shadowOf(meter.getDevice()).setName("WDM 8");
		meter.advertise(-60);
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("DISTO WDM 8", shownName(list, 0).getText().toString());

		// a field before the name whose bytes \xc3\xa9 would read as one UTF-8 character
		byte[] record = { 3, (byte)0xff, (byte)0xc3, (byte)0xa9, 9, 0x09, 'D', 'I', 'S', 'T', 'O', ' ', 'D', '2', 0, 0 };
		// The record goes straight to every registered callback; the expected name differs from
		// the device's "WDM 8", so the row must take it from the record.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().forEach(callback -> callback.onLeScan(meter.getDevice(), -60, record));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DISTO D2", shownName(list, 0).getText().toString());

		// Stopping removes every scan callback, and a fresh options menu shows Scan instead of
		// Stop.
		shadowOf(list).clickMenuItem(R.id.menu_stop);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_stop).isVisible());
		assertTrue(menu.findItem(R.id.menu_scan).isVisible());
	}

	@Test
	public void phoneWithoutBluetoothClosesTheList() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<DistoBluetoothListActivity> list = Robolectric.buildActivity(DistoBluetoothListActivity.class).setup();
		assertEquals(list.get().getString(R.string.bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(list.get().isFinishing());
		// Destroyed so the finished activity does not outlive the test.
		list.destroy();
	}
}
