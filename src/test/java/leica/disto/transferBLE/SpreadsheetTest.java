/*
 * Checks the spreadsheet screen of the main activity through its views. The tests cover start-up
 * layout, permissions and notification, Bluetooth refusal, typed values and formulas, formula mode
 * with tapped references, swipe scrolling across a recreate, and saving on leaving or through a
 * chosen path. Cells are reached through the base class's tap, typeAndEnter and cell helpers.
 * Header and row labels are read as TextView children, and saved workbooks are reopened with
 * Apache POI to check what was written.
 */
package leica.disto.transferBLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class SpreadsheetTest extends DistoTestBase {

	/**
	 * Returns the text of a TextView child, used for column letters and row numbers.
	 */
	private static String text(ViewGroup group, int index) {
		return ((TextView)group.getChildAt(index)).getText().toString();
	}

	// job 1
	@Test
	public void startShowsTheSpreadsheet() {
		start();
		// The column header has one extra leading child, so its letters start at index 1 and it
		// holds nColumns + 1 children. The row numbers are the first child of bottomfillerlayout.
		ViewGroup columns = (ViewGroup)activity.findViewById(R.id.columnlayout);
		ViewGroup rows = (ViewGroup)((ViewGroup)activity.findViewById(R.id.bottomfillerlayout)).getChildAt(0);
		int nColumns = ExcelGridView.m_Position.m_nSizeGridViewX;
		int nRows = ExcelGridView.m_Position.m_nSizeGridViewY;
		assertEquals(nColumns + 1, columns.getChildCount());
		assertEquals("A", text(columns, 1));
		assertEquals("D", text(columns, 4));
		assertEquals(nRows, rows.getChildCount());
		// Row labels start at 1, so a last label of "12" means twelve rows are shown.
		assertEquals("12", text(rows, nRows - 1));
		assertEquals(nColumns * nRows, grid().getAdapter().getCount());
		assertEquals("fx", ((Button)activity.findViewById(R.id.formulabutton)).getText().toString());
		assertNotNull(editField());

		// Start also asks for coarse location, posts one notification whose intent reopens
		// DISTOtransfer, and keeps the screen on.
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
		NotificationManager notifications = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		assertEquals(DISTOtransfer.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void startWithoutAdapterSaysSo() {
		// With no Bluetooth support, start only toasts.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		assertTrue(ShadowToast.showedToast("Bluetooth not available"));
	}

	// job 2
	@Test
	public void declinedBluetoothLeaves() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		start();
		Intent request = started(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Declining the enable request toasts bt_not_enabled_leaving and finishes the activity.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	// job 12
	@Test
	public void cellsAreEnteredByHand() {
		start();
		tap(0, 0);
		assertEquals(0xFF00FF00, ((ColorDrawable)grid().getChildAt(0).getBackground()).getColor());
		// Each entry moves the cursor down one cell, so the five values fill one column; "1,5" is
		// read as 1.5.
		typeAndEnter("1,5");
		typeAndEnter("text");
		typeAndEnter("=A1*2");
		typeAndEnter("=1/0");
		// a function that the evaluator does not implement shows the formula
		typeAndEnter("=ISPMT(1,2,3,4)");
		assertEquals("1.5", cell(0, 0));
		assertEquals("text", cell(0, 1));
		// A formula result is shown with six decimals.
		assertEquals("3.000000", cell(0, 2));
		// the next entry refreshes the visible formulas
		typeAndEnter("x");
		// The division error and the unimplemented function appear only after the next entry has
		// refreshed the formulas.
		assertEquals("#DIV/0", cell(0, 3));
		assertEquals("ISPMT(1,2,3,4)", cell(0, 4));

		tap(0, 2);
		// Tapping a formula cell puts the formula in the edit field, not its value.
		assertEquals("=A1*2", editField().getText().toString());
		tap(0, 0);
		assertEquals("1.5", editField().getText().toString());
	}

	// job 13
	@Test
	public void formulaTakesTappedReferences() {
		start();
		tap(0, 0);
		typeAndEnter("4");
		Button formulaButton = (Button)activity.findViewById(R.id.formulabutton);
		// a leading '=' enters formula mode
		tap(1, 1);
		// An '=' typed into the empty field turns the button into Esc. While in that mode, tapping
		// A1 inserts its reference instead of moving the cursor.
		editField().append("=");
		assertEquals("Esc", formulaButton.getText().toString());
		assertEquals(0xFFFF0000, ((ColorDrawable)formulaButton.getBackground()).getColor());
		tap(0, 0);
		editField().append("*2");
		assertEquals("=A1*2", editField().getText().toString());
		enter();
		assertEquals("fx", formulaButton.getText().toString());
		assertEquals("8", cell(1, 1));

		// fx enters it for the formula a tapped cell shows
		tap(1, 1);
		// fx reopens formula mode on the shown formula. The caret is moved to the end so that "+"
		// and the tapped A1 follow it: A1*2+A1 with A1 = 4 gives 12.
		formulaButton.performClick();
		assertEquals("Esc", formulaButton.getText().toString());
		editField().setSelection(editField().length());
		editField().append("+");
		tap(0, 0);
		enter();
		assertEquals("12", cell(1, 1));
		assertEquals("4", cell(0, 0));
	}

	private void swipe(float dx, float dy) {
		// Down, move and up use the same start time, 20 and 30 ms later, starting at (200, 300)
		// and ending offset by dx and dy.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200 + dx, 300 + dy, 0));
	}

	// job 14
	@Test
	public void swipesScrollTheSheet() {
		start();
		tap(1, 1);
		typeAndEnter("=2*3");
		ViewGroup columns = (ViewGroup)activity.findViewById(R.id.columnlayout);
		ViewGroup rows = (ViewGroup)((ViewGroup)activity.findViewById(R.id.bottomfillerlayout)).getChildAt(0);
		// finger to the left and up: the sheet moves right and down
		swipe(-120, -120);
		assertEquals("B", text(columns, 1));
		assertEquals("2", text(rows, 0));
		// the fling at the end has evaluated the formula, now in the first visible cell
		assertEquals("6", cell(0, 0));
		// A downward swipe scrolls back one row and leaves the column unchanged.
		swipe(0, 120);
		assertEquals("1", text(rows, 0));
		assertEquals("B", text(columns, 1));
		// turned, the app keeps the scrolled sheet and puts an entry in the selected cell
		app.recreate();
		activity = app.get();
		typeAndEnter("5");
		assertEquals("5", cell(1, 2));
	}

	// jobs 15 and 18
	@Test
	public void newWorkbookIsSavedOnLeaving() throws Exception {
		start();
		// excel_new starts an empty sheet, and pausing the activity saves it under a timestamped
		// name.
		activity.onContextItemSelected(new RoboMenuItem(R.id.excel_new));
		assertEquals("", cell(1, 1));
		tap(0, 0);
		typeAndEnter("2,25");
		typeAndEnter("m");
		app.pause();

		File[] saved = Environment.getExternalStorageDirectory().listFiles();
		assertEquals(1, saved.length);
		// The name must be Disto_, eight digits, T, six digits and .xls.
		assertTrue(saved[0].getName(), saved[0].getName().matches("Disto_\\d{8}T\\d{6}\\.xls"));
		String name = saved[0].getPath();
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(name))) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals(2.25, sheet.getRow(0).getCell(0).getNumericCellValue(), 0);
			assertEquals("m", sheet.getRow(1).getCell(0).getStringCellValue());
		}
		// No file named after the workbook plus ".tmp" may remain beside it.
		assertFalse(new File(name + ".tmp").exists());
	}

	@Test
	public void failedSaveIsToasted() {
		start();
		tap(0, 0);
		typeAndEnter("1");
		activity.onContextItemSelected(new RoboMenuItem(R.id.excel_save_as));
		Intent request = started(FileDialog.class.getName());
		// The chosen folder does not exist. The app appends .xls to the name and toasts
		// excel_error_cant_openforsave with that path.
		String name = RuntimeEnvironment.getApplication().getFilesDir() + "/missing/sheet";
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, name));
		assertEquals(activity.getString(R.string.excel_error_cant_openforsave) + "\n" + name + ".xls", ShadowToast.getTextOfLatestToast());
	}
}
