/*
 * Drives DISTOtransfer from launch to save under Robolectric: start() prepares storage, the clock,
 * Bluetooth and the stored meter, then launches the activity through the launcher intent. It waits
 * for the info line to name the meter, then feeds each requested value through the meter's measure
 * key and waits for the grid to react. Time passes only inside waitFor, which idles the main
 * looper where the meter's posted replies and the app's callbacks run, so every wait depends on
 * it.
 */
package leica.disto.transferBLE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: DISTOtransfer in Robolectric, launched through the manifest's launcher intent as
 * Android launches it, with Bluetooth on and the meter's stand-in stored as the app's meter, as the
 * device list stores it. Each value of -Ddisto.values (metres, or metres/degrees with the meter's
 * tilt) is measured by the meter's own key; -Ddisto.mode picks 0 classic serial or 1 Bluetooth LE.
 * Then the app leaves the foreground, which saves, and the screen and the saved file are printed.
 *
 *   mvn -B -q test -Dtest=DistoTransferStart -Ddisto.mode=1 -Ddisto.values=1.234,2.5/12.3
 *
 * A JUnit class because Robolectric runs through JUnit; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DistoTransferStart {
	static final String kMeterAddress = "02:00:00:00:00:01";
	static final String kMeterName = "DISTO StandIn";

	@Test
	public void start() {
		// the saved files stay in target/storage
		File storage = new File("target", "storage").getAbsoluteFile();
		storage.mkdirs();
		// External storage points at target/storage, so the file the app saves lands there and can
		// be checked on disk afterwards.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// Robolectric's clock starts in 1970: the new file is named after today's time
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());

		// Bluetooth is switched on before launch, so the app starts with the adapter already
		// enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Integer.getInteger gives 0 when disto.mode is unset or not a number, so serial is the
		// default; the meter is stored before launching.
		DistoMeterStandIn meter = storedMeter(Integer.getInteger("disto.mode", 0));

		ActivityController<DISTOtransfer> app = launch();
		final DISTOtransfer activity = app.get();
		// A timeout only prints a note; the values are still sent.
		if (!waitFor(() -> info(activity).endsWith(": " + kMeterName))) {
			System.out.println("The meter did not connect.");
		}
		// An unset disto.values splits into one empty string, which the blank check skips, so
		// nothing is measured.
		for (String value : System.getProperty("disto.values", "").split(",")) {
			if (value.trim().isEmpty()) {
				continue;
			}
			String[] parts = value.trim().split("/");
			// For "2.5/12.3" the target is 2.5 m with tilt 12.3; a value without "/" passes null,
			// so no tilt, and a value that is not a number throws NumberFormatException.
			meter.setTarget(Double.parseDouble(parts[0]), parts.length > 1 ? Double.valueOf(parts[1]) : null);
			// Both are read before the key is pressed, so the wait ends as soon as either changes;
			// if neither does, it runs its full ten seconds and the loop moves on.
			final int nCells = activity.m_nExcelDataDirty;
			final int nPosition = ExcelGridView.m_Position.getGridPosition();
			meter.pressMeasureKey();
			waitFor(() -> activity.m_nExcelDataDirty != nCells || ExcelGridView.m_Position.getGridPosition() != nPosition);
		}
		app.pause().stop();

		System.out.println(screen(activity));
		String info = info(activity);
		// The info line is split at its last ": ", keeping a path that contains ": " whole; with
		// no separator the whole line is tried as a path.
		int nEnd = info.lastIndexOf(": ");
		File saved = new File(nEnd < 0 ? info : info.substring(0, nEnd));
		System.out.println(saved.isFile() ? "Saved: " + saved : "Nothing measured, nothing saved.");
	}

	/** The meter's stand-in, of type 2, stored as the app's meter in this mode as the device list stores it. */
	static DistoMeterStandIn storedMeter(int mode) {
		// Type 2 is what the meter answers to the app's identify command.
		DistoMeterStandIn meter = new DistoMeterStandIn(kMeterAddress, kMeterName, 2);
		// commit() writes synchronously, so address and mode are in place before the activity is
		// built.
		RuntimeEnvironment.getApplication().getSharedPreferences(DISTOtransfer.PREFS_NAME, 0).edit()
			.putString(DISTOtransfer.PREFS_DISTOBTADRESS, kMeterAddress)
			.putInt(DISTOtransfer.PREFS_DISTOBTMODE, mode)
			.commit();
		return meter;
	}

	/** DISTOtransfer as the launcher starts it, shown and in front. */
	static ActivityController<DISTOtransfer> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails at once if the manifest's launcher activity is not DISTOtransfer, rather than
		// driving some other screen.
		if (!DISTOtransfer.class.getName().equals(intent.getComponent().getClassName())) {
			throw new IllegalStateException("the launcher starts " + intent.getComponent());
		}
		// setup() runs create, start, postCreate, resume and visible, so the activity is in front
		// on return.
		return Robolectric.buildActivity(DISTOtransfer.class, intent).setup();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static boolean waitFor(BooleanSupplier condition) {
		// The limit is wall-clock time; the 10 ms sleep lets other threads post to the looper
		// between idles.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return false;
	}

	static String info(Activity activity) {
		return ((TextView)activity.findViewById(R.id.textViewInfo)).getText().toString();
	}

	/** The info line, then the grid's cell texts under their column letters and row numbers. */
	static String screen(Activity activity) {
		// The five-space pad aligns the column letters with the five-wide row labels below.
		StringBuilder s = new StringBuilder(info(activity)).append("\n     ");
		ViewGroup columns = (ViewGroup)activity.findViewById(R.id.columnlayout);
		ViewGroup bottom = (ViewGroup)activity.findViewById(R.id.bottomfillerlayout);
		ViewGroup rows = (ViewGroup)bottom.getChildAt(0);
		ExcelGridView grid = (ExcelGridView)bottom.getChildAt(1);
		// The column layout's first child is not a column letter; the letters start at index 1.
		int nColumns = columns.getChildCount() - 1;
		for (int c = 0; c < nColumns; c++) {
			s.append(String.format("%-14s", ((TextView)columns.getChildAt(c + 1)).getText()));
		}
		for (int r = 0; r < rows.getChildCount(); r++) {
			s.append(String.format("%n%-5s", ((TextView)rows.getChildAt(r)).getText()));
			for (int c = 0; c < nColumns; c++) {
				// Cells are stored row by row: row 2, column 1 of a 3-column grid is index 2*3+1 =
				// 7; null cells print blank.
				String value = grid.m_ValArray[r * nColumns + c];
				s.append(String.format("%-14s", null == value ? "" : value.trim()));
			}
		}
		return s.toString();
	}
}
