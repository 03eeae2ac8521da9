/*
 * Checks the measuring side of the app against DistoMeterStandIn, a simulated meter reached over
 * serial (mode 0) or LE (mode 1), and then checks DistoBluetoothService's formatting and line
 * parsing on their own. The UI tests start the main activity connected and make the meter measure,
 * press keys, fail or drop the link. Results arrive asynchronously, so waitFor polls until they
 * have reached the grid, the toasts or the info line. The last tests build the service directly on
 * a main-looper Handler and feed it preferences or raw meter text, so no activity is involved.
 * Static state such as ExcelGridView.m_Position and m_bSupressNextAngleMeasurement is read and set
 * directly.
 */
package leica.disto.transferBLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

public class MeterTest extends DistoTestBase {
	private static final String kName = DistoTransferStart.kMeterName;

	/**
	 * Enabled states are set in onPrepareOptionsMenu, so a fresh menu is run through create and
	 * then prepare. The result is true only when the distance, distance-with-angle and laser items
	 * are all enabled.
	 */
	private boolean measureMenusEnabled() {
		// the menu as Android prepares it when the app invalidates it
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.dist).isEnabled() && menu.findItem(R.id.dist_angle).isEnabled() && menu.findItem(R.id.laseronoff).isEnabled();
	}

	// the socket that the app's next serial connection gets
	private ShadowBluetoothSocket nextSocket(DistoMeterStandIn meter) throws Exception {
		// Blocking connect or closing the output sink on this shadow therefore acts on the app's
		// own serial link.
		return shadowOf(meter.getDevice().createRfcommSocketToServiceRecord(DistoBluetoothService.kSerialPortUuid));
	}

	private int gridPosition() {
		// Positions run through the grid row by row: position / m_nSizeGridViewX is the row, as
		// the last-row test uses.
		return ExcelGridView.m_Position.getGridPosition();
	}

	// job 4
	@Test
	public void connectsOverSerial() throws Exception {
		DistoMeterStandIn meter = DistoTransferStart.storedMeter(0);
		ShadowBluetoothSocket socket = nextSocket(meter);
		// Holding the connect open lets the test see the connecting state: info says connecting
		// and the measure menus are disabled.
		socket.blockConnect();
		start();
		assertEquals(activity.getString(R.string.connecting), info());
		assertFalse(measureMenusEnabled());
		socket.unblockConnect();
		// Once the connect is released, the info line ends with ": " and the meter name, and a
		// toast names the meter.
		assertTrue(waitFor(() -> info().endsWith(": " + kName)));
		assertEquals(activity.getString(R.string.connectedto) + " " + kName, ShadowToast.getTextOfLatestToast());
		assertTrue(measureMenusEnabled());
	}

	@Test
	public void connectsOverLe() {
		startConnected(1);
		assertTrue(info().endsWith(": " + kName));
		assertEquals(activity.getString(R.string.connectedto) + " " + kName, ShadowToast.getTextOfLatestToast());
		assertTrue(measureMenusEnabled());
	}

	// job 5
	@Test
	public void measuredDistanceLandsInTheCell() {
		// Clipboard copy and beep are turned on so both effects can be checked after the first
		// measurement.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("ksendto_Clipboard", true).putBoolean("kDistoBeep", true).commit();
		DistoMeterStandIn meter = startConnected(0);
		// The first value is the distance in metres and the second an angle; the dist menu asks
		// for the distance only.
		meter.setTarget(2.345, 7.5);
		tap(0, 0);
		shadowOf(activity).clickMenuItem(R.id.dist);
		assertTrue(waitFor(() -> !cell(0, 0).isEmpty()));
		assertEquals("2.345 m", cell(0, 0));
		// A distance-only measurement leaves the neighbouring cell empty, even though the target
		// has an angle.
		assertEquals("", cell(0, 1));
		assertEquals(4, gridPosition());
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the number and a trailing space, without the unit.
		assertEquals("2.345 ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

		// each measurement in a new row changes three things: the fourth passes ten and saves
		meter.setTarget(1.0, null);
		// Storage stays empty before each of the three further measurements; only after the third
		// does one file exist.
		for (int i = 1; i <= 3; i++) {
			assertEquals(0, Environment.getExternalStorageDirectory().listFiles().length);
			final int nRow = i;
			meter.pressMeasureKey();
			assertTrue(waitFor(() -> !cell(0, nRow).isEmpty()));
		}
		assertEquals(1, Environment.getExternalStorageDirectory().listFiles().length);
		// a metric distance is a number with a unit format
		tap(0, 0);
		// The edit field shows only the number, while the grid shows "2.345 m".
		assertEquals("2.345", editField().getText().toString());
	}

	@Test
	public void imperialDistanceIsText() {
		DistoMeterStandIn meter = startConnected(1);
		// With the meter in feet, a 1.0 m target comes out as 3.281'. It is kept as text, so the
		// edit field shows the apostrophe as well.
		meter.setUnit("ft");
		meter.setTarget(1.0, null);
		tap(0, 0);
		meter.pressMeasureKey();
		assertTrue(waitFor(() -> !cell(0, 0).isEmpty()));
		assertEquals("3.281'", cell(0, 0));
		tap(0, 0);
		assertEquals("3.281'", editField().getText().toString());
	}

	// job 6
	@Test
	public void distanceAndAngleLandSideBySide() {
		DistoMeterStandIn meter = startConnected(0);
		meter.setTarget(3.2, 12.5);
		tap(0, 0);
		// dist_angle writes the distance and the angle into adjacent cells, the angle with two
		// decimals and a degree sign.
		shadowOf(activity).clickMenuItem(R.id.dist_angle);
		assertTrue(waitFor(() -> !cell(0, 1).isEmpty()));
		assertEquals("3.200 m", cell(0, 0));
		assertEquals("12.50 °", cell(0, 1));
		assertEquals(8, gridPosition());
	}

	// job 7, its line split over two LE notifications
	@Test
	public void meterKeySendsUnasked() {
		DistoMeterStandIn meter = startConnected(1);
		// A negative angle keeps its sign in the cell.
		meter.setTarget(12.345, -12.3);
		tap(2, 0);
		meter.pressMeasureKey();
		// Waiting on the angle cell means both pieces of the split line were joined before either
		// value was written.
		assertTrue(waitFor(() -> !cell(2, 1).isEmpty()));
		assertEquals("12.345 m", cell(2, 0));
		assertEquals("-12.30 °", cell(2, 1));
	}

	// job 8
	@Test
	public void laserSwitchesOnAndOff() {
		DistoMeterStandIn meter = startConnected(1);
		shadowOf(activity).clickMenuItem(R.id.laseronoff);
		// The same menu item toggles the laser, and waitFor takes the meter's laser state directly
		// as its condition.
		assertTrue(waitFor(meter::isLaserOn));
		shadowOf(activity).clickMenuItem(R.id.laseronoff);
		assertTrue(waitFor(() -> !meter.isLaserOn()));
	}

	// job 9
	@Test
	public void navigationKeysMoveTheCursor() {
		DistoMeterStandIn meter = startConnected(0);
		// Each navigation key code moves the cursor to the position the test then waits for.
		assertEquals(5, gridPosition());
		meter.pressNavigationKey(6);
		assertTrue(waitFor(() -> 6 == gridPosition()));
		meter.pressNavigationKey(10);
		assertTrue(waitFor(() -> 9 == gridPosition()));
	}

	// job 1 and 9: the grid is sized for the room below the action bar, so the cursor on its last
	// row needs no scrolling inside the grid and each cell stays beside its row number
	@Test
	public void cursorOnTheLastRowLeavesTheGridUnscrolled() {
		DistoMeterStandIn meter = startConnected(0);
		int nRows = ExcelGridView.m_Position.m_nSizeGridViewY;
		// Starting at 2, the loop presses key 1 nRows - 2 times. It waits for each move before the
		// next press, so no key is lost.
		for (int nRow = 2; nRow < nRows; nRow++) {
			int nPosition = gridPosition();
			meter.pressNavigationKey(1);
			assertTrue(waitFor(() -> nPosition != gridPosition()));
		}
		// Dividing the position by the column count gives the row, so this confirms the cursor is
		// on the last row.
		assertEquals(nRows - 1, gridPosition() / ExcelGridView.m_Position.m_nSizeGridViewX);
		ExcelGridView grid = grid();
		// The first item sits at the top with no offset and the last item is fully inside the
		// grid's height, so nothing was scrolled within the grid.
		assertEquals(0, grid.getFirstVisiblePosition());
		assertEquals(0, grid.getChildAt(0).getTop());
		assertEquals(grid.getCount() - 1, grid.getLastVisiblePosition());
		assertTrue(grid.getChildAt(grid.getChildCount() - 1).getBottom() <= grid.getHeight());
	}

	// job 10
	@Test
	public void meterErrorIsToastedForItsType() {
		DistoMeterStandIn meter = startConnected(0);
		// The toast includes the error code and ends with the message chosen for it.
		meter.showError(156);
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast().contains("156")));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.distoerror_angle_traverseaxis_out_of_range)));
		int nToasts = ShadowToast.shownToastCount();
		// The second error code gives no toast. The navigation key that follows is a marker: once
		// the cursor has moved, the meter data sent before it has been handled, so the toast count
		// can be compared.
		meter.showError(203);
		meter.pressNavigationKey(6);
		assertTrue(waitFor(() -> 6 == gridPosition()));
		assertEquals(nToasts, ShadowToast.shownToastCount());
	}

	// job 11
	@Test
	public void refusedConnectionIsToasted() {
		DistoMeterStandIn meter = DistoTransferStart.storedMeter(0);
		// A switched-off meter refuses the socket, which is toasted, and the info line ends up
		// empty.
		meter.switchOff();
		start();
		assertTrue(waitFor(() -> ShadowToast.showedToast("Bluetooth Error: \nError Create Socket. Permissions?")));
		assertTrue(waitFor(() -> "".equals(info())));
	}

	@Test
	public void failedWriteIsToasted() throws Exception {
		DistoMeterStandIn meter = startConnected(0);
		// Closing the sink under the app's socket makes its next write fail, and that failure is
		// toasted.
		nextSocket(meter).getOutputStreamSink().close();
		shadowOf(activity).clickMenuItem(R.id.dist);
		assertTrue(waitFor(() -> ShadowToast.showedToast("Bluetooth Error: \nError write")));
	}

	@Test
	public void leDeviceWithoutTheMeterServiceIsToasted() {
		// This device's GATT offers only a randomly numbered service. The interceptor adds that
		// service and posts the connection notification on the main looper.
		String address = "02:00:00:00:00:02";
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
		});
		// The stored address and mode 1 make start() connect to this device over LE.
		RuntimeEnvironment.getApplication().getSharedPreferences(DISTOtransfer.PREFS_NAME, 0).edit()
			.putString(DISTOtransfer.PREFS_DISTOBTADRESS, address).putInt(DISTOtransfer.PREFS_DISTOBTMODE, 1).commit();
		start();
		assertTrue(waitFor(() -> ShadowToast.showedToast("Bluetooth Error: \nError creating streams")));
		// After the error the service reports state 1.
		assertEquals(1, service().getState());
	}

	/**
	 * Shared by both link types: after the drop, the lost-connection toast appears, then state 3
	 * with the meter name in the info line. A navigation key then proves that data flows over the
	 * new link.
	 */
	private void lostConnectionReconnects(int mode) {
		DistoMeterStandIn meter = startConnected(mode);
		meter.dropConnection();
		assertTrue(waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.bluetooth_connection_lost))));
		assertTrue(waitFor(() -> 3 == service().getState() && info().endsWith(": " + kName)));
		meter.pressNavigationKey(6);
		assertTrue(waitFor(() -> 6 == gridPosition()));
	}

	@Test
	public void lostSerialConnectionReconnects() {
		lostConnectionReconnects(0);
	}

	@Test
	public void lostLeConnectionReconnects() {
		lostConnectionReconnects(1);
	}

	// job 22
	@Test
	public void exitSavesAndStopsReconnecting() throws Exception {
		// A value is typed so that exit has something to save.
		DistoMeterStandIn meter = startConnected(0);
		tap(0, 0);
		typeAndEnter("7");
		shadowOf(activity).clickMenuItem(R.id.exit);
		// The only file in storage is the workbook saved by exit.
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(Environment.getExternalStorageDirectory().listFiles()[0]))) {
			assertEquals(7, workbook.getSheetAt(0).getRow(0).getCell(0).getNumericCellValue(), 0);
		}
		assertEquals(0, shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// Exit also removes the notification and kills the process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// After exit a dropped link is still toasted, but the service stays at state 1 instead of
		// reconnecting.
		meter.dropConnection();
		assertTrue(waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.bluetooth_connection_lost))));
		assertEquals(1, service().getState());
	}

	/*******************************************************************************************************************
		the service's rules
	*******************************************************************************************************************/

	private static void check(BleDistoMeasurementFormat m, String distance, String unit, boolean bMetric, int nDecimals) {
		// The number of decimals is compared only for metric results.
		assertEquals(distance, m.m_Distance);
		assertEquals(unit, m.m_DistanceUnit);
		assertEquals(bMetric, m.m_bMetric);
		if (bMetric) {
			assertEquals(nDecimals, m.m_nExcelFormatDezimals);
		}
	}

	/**
	 * Writes kDistoMetric, kDistoImperial, kDistoUnits and kDistoTab before constructing, so the
	 * new service picks up these values.
	 */
	private static DistoBluetoothService serviceWith(String metric, String imperial, boolean bUnits) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("kDistoMetric", metric)
			.putString("kDistoImperial", imperial).putBoolean("kDistoUnits", bUnits).putBoolean("kDistoTab", true).commit();
		return new DistoBluetoothService(context, new Handler(Looper.getMainLooper()));
	}

	@Test
	public void settingsPickTheFormat() {
		DistoBluetoothService service = new DistoBluetoothService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		// With default preferences, a metre value keeps its text and its four decimals, with Enter
		// on and Tab off.
		BleDistoMeasurementFormat m = service.formatMeasurement("1.2340", "m", null);
		check(m, "1.2340", "m", true, 4);
		assertTrue(m.m_bEnter);
		assertFalse(m.m_bTab);

		// Worked traces: setting "1" turns 123.4 cm into 1.234 m with three decimals. "2" turns
		// 1.2346 m into 123.5 cm with one decimal, "3" into 1234.6 mm, and "4" into 1235 with zero
		// decimals. Because kDistoUnits is false for "4", its unit is null.
		check(serviceWith("1", "0", true).formatMeasurement("123.4", "cm", null), "1.234", "m", true, 3);
		check(serviceWith("2", "0", true).formatMeasurement("1.2346", "m", null), "123.5", "cm", true, 1);
		check(serviceWith("3", "0", true).formatMeasurement("1.2346", "m", null), "1234.6", "mm", true, 1);
		m = serviceWith("4", "0", false).formatMeasurement("1.2346", "m", null);
		check(m, "1235", null, true, 0);
		assertTrue(m.m_bTab);

		// an imperial meter's distance stays imperial, as text
		check(serviceWith("1", "0", true).formatMeasurement("39.37", "in", null), "3.281", "'", false, 0);
		check(serviceWith("1", "1", true).formatMeasurement("1", "ft", null), "12.00", "\"", false, 0);
		check(serviceWith("1", "2", true).formatMeasurement("3.281", "ft", null), "3' 3 6/16", "\"", false, 0);
		check(serviceWith("0", "2", false).formatMeasurement("2", "ft", null), "2' 0", null, false, 0);
	}

	@Test
	public void angleOfADistanceOnlyMeasurementIsDropped() {
		DistoBluetoothService service = new DistoBluetoothService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		// The static flag drops the angle of the next measurement only: the second identical call
		// keeps "5.0" with a degree sign.
		DistoBluetoothService.m_bSupressNextAngleMeasurement = true;
		assertNull(service.formatMeasurement("1.000", "m", "5.0").m_Angle);
		BleDistoMeasurementFormat m = service.formatMeasurement("1.000", "m", "5.0");
		assertEquals("5.0", m.m_Angle);
		assertEquals("°", m.m_AngleUnit);
	}

	@Test
	public void meterLinesBecomeMessages() {
		final List<Message> messages = new ArrayList<Message>();
		// Each message is copied with Message.obtain because the looper recycles the original
		// after handleMessage returns.
		DistoBluetoothService service = new DistoBluetoothService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		});
		// Of these eight lines only the first three become messages. TYPE sets mDistoType, while
		// LASER, the malformed "MEAS x", the measurement in yd and the bare KEY produce none.
		byte[] data = "MEAS 1.5 m 3.0\r\nKEY 15\r\nERR 204\r\nTYPE 3\r\nLASER 1\r\nMEAS x m\r\nMEAS 2 yd\r\nKEY\r\n".getBytes(StandardCharsets.US_ASCII);
		// pieces as LE notifications bring them
		for (int i = 0; i < data.length; i += 7) {
			// Seven-byte slices cut lines mid-token, so the service has to keep partial text
			// between calls.
			byte[] piece = java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + 7));
			service.onMeterData(piece, piece.length);
		}
		// The messages are posted, so the looper is idled before counting them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, messages.size());
		assertEquals(DISTOtransfer.MESSAGE_RESULT, messages.get(0).what);
		assertEquals("1.5", ((BleDistoMeasurementFormat)messages.get(0).obj).m_Distance);
		assertEquals("3.0", ((BleDistoMeasurementFormat)messages.get(0).obj).m_Angle);
		assertEquals(DISTOtransfer.MESSAGE_KEYBOARD, messages.get(1).what);
		assertEquals(15, messages.get(1).arg1);
		assertEquals(DISTOtransfer.MESSAGE_DISTOERROR, messages.get(2).what);
		assertEquals(204, messages.get(2).arg1);
		assertEquals(3, service.m_DistoMachine.mDistoType);
	}
}
