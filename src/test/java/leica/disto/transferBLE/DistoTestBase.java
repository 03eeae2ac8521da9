/*
 * Base for the Robolectric tests: before each test it resets the statics that would carry state
 * from one test to the next, partly through reflection, and after each test it stops any Bluetooth
 * service left running. Subclasses start the app through DistoTransferStart, wait for conditions,
 * and read or drive the visible grid through cell, tap, editField and enter, which find a cell at
 * row times grid width plus column.
 */
package leica.disto.transferBLE;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A fresh app for each test, started as the launcher starts it, and what the tests read of it. */
@RunWith(RobolectricTestRunner.class)
public abstract class DistoTestBase {
	ActivityController<DISTOtransfer> app;
	DISTOtransfer activity;

	// the app keeps its service, workbook, file name and cursor in statics that outlive an activity
	@Before
	public void freshApp() throws Exception {
		// These statics are private, so they are cleared through field rather than set directly.
		for (String name : new String[] { "m_DistoBtService", "m_ExcelWorkbook", "m_ExcelSheet", "m_ExcelfileName", "m_ConnectedDeviceName" }) {
			setStatic(name, null);
		}
		setStatic("m_NbrInstances", 0);
		DISTOtransfer.m_OnStartCount = 0;
		DISTOtransfer.m_bLaserOn = false;
		ExcelGridView.m_Position = new ExcelPosition();
		DistoBluetoothService.m_bSupressNextAngleMeasurement = false;
		// Every test starts with Bluetooth on; tests that need it off change it themselves.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void stopService() {
		DistoBluetoothService service = service();
		if (null != service) {
			// Reconnecting is switched off first so that no connection reported lost while
			// stopping starts a new one.
			service.m_bDisableAutoReconnect = true;
			service.stop();
		}
	}

	private static Field field(String name) throws Exception {
		Field field = DISTOtransfer.class.getDeclaredField(name);
		// Reaches private statics of DISTOtransfer only.
		field.setAccessible(true);
		return field;
	}

	static void setStatic(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	static DistoBluetoothService service() {
		try {
			return (DistoBluetoothService)field("m_DistoBtService").get(null);
		}
		catch (Exception e) {
			// Reflection errors become unchecked, so the lambdas passed to waitFor can call
			// service.
			throw new IllegalStateException(e);
		}
	}

	void start() {
		app = DistoTransferStart.launch();
		activity = app.get();
	}

	/** Started with the stand-in as its stored meter, and connected to it. */
	DistoMeterStandIn startConnected(int mode) {
		DistoMeterStandIn meter = DistoTransferStart.storedMeter(mode);
		start();
		// The results are not checked here; a test that needs the connection asserts on it
		// afterwards.
		waitFor(() -> info().endsWith(": " + DistoTransferStart.kMeterName));
		// the meter has told its type
		waitFor(() -> 2 == service().m_DistoMachine.mDistoType);
		return meter;
	}

	static boolean waitFor(BooleanSupplier condition) {
		return DistoTransferStart.waitFor(condition);
	}

	String info() {
		return DistoTransferStart.info(activity);
	}

	ExcelGridView grid() {
		return (ExcelGridView)((ViewGroup)activity.findViewById(R.id.bottomfillerlayout)).getChildAt(1);
	}

	/** The text of a visible cell, by column and row on the screen. */
	String cell(int column, int row) {
		// With a grid 5 cells wide, column 2 of row 1 is entry 7; an empty cell reads as "".
		String value = grid().m_ValArray[row * ExcelGridView.m_Position.m_nSizeGridViewX + column];
		return null == value ? "" : value.trim();
	}

	void tap(int column, int row) {
		int position = row * ExcelGridView.m_Position.m_nSizeGridViewX + column;
		// the cell is brought into view and laid out first
		grid().setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		grid().getChildAt(position - grid().getFirstVisiblePosition()).performClick();
	}

	EditText editField() {
		return (EditText)activity.findViewById(R.id.selectedcellcontenttv);
	}

	/** The latest activity the app started with this action or class. */
	Intent started(String what) {
		// Each call takes an intent off the shadow's record, so non-matching ones are dropped and
		// a match can't be found twice.
		for (Intent started; null != (started = shadowOf(activity).getNextStartedActivity()); ) {
			if (what.equals(started.getAction()) || null != started.getComponent() && what.equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		throw new AssertionError("not started: " + what);
	}

	void enter() {
		// Only the key-down event is sent.
		editField().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	void typeAndEnter(String text) {
		editField().setText(text);
		enter();
	}
}
