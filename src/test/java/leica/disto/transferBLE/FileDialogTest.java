/*
 * Drives the FileDialog picker, and the spreadsheet's Open and Save menu entries, under
 * Robolectric against files written into the shadowed external storage. Test workbooks are made
 * with Apache POI. Each picker is built from the very Intent the main activity started, so it sees
 * the same extras the app sent. Rows are picked by the text under each list item's "key" entry, so
 * tests never depend on positions. A picker only affects the sheet once its finishing result has
 * been handed back to the main activity through returnResult.
 */
package leica.disto.transferBLE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FileDialogTest extends DistoTestBase {

	/**
	 * Resolves the name under whatever directory Environment reports at call time, so it follows a
	 * directory swapped in through ShadowEnvironment.
	 */
	private static File storage(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/**
	 * Creates any missing parent folders, then writes a one-sheet workbook holding value in its
	 * first cell. A name ending in .xlsx gets XSSF; every other name gets HSSF. Both the workbook
	 * and the stream are closed even when writing throws.
	 */
	private static void writeWorkbook(File file, double value) throws Exception {
		file.getParentFile().mkdirs();
		try (Workbook workbook = file.getName().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
				OutputStream out = new FileOutputStream(file)) {
			workbook.createSheet().createRow(0).createCell(0).setCellValue(value);
			workbook.write(out);
		}
	}

	private static FileDialog dialog(Intent intent) {
		// setup() runs create, start and resume, so the list is already filled from the intent's
		// extras when the test reads it.
		return Robolectric.buildActivity(FileDialog.class, intent).setup().get();
	}

	/**
	 * Reads the "key" value of each adapter item in adapter order; choose turns a name into a
	 * click position with this list, so the order must match the list view.
	 */
	private static List<String> entries(FileDialog dialog) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < dialog.getListAdapter().getCount(); i++) {
			names.add((String)((Map<?, ?>)dialog.getListAdapter().getItem(i)).get("key"));
		}
		return names;
	}

	private static void choose(FileDialog dialog, String name) {
		// Idling the main looper first lets the adapter catch up with the previous navigation. A
		// name that is not listed gives index -1.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(dialog.getListView()).performItemClick(entries(dialog).indexOf(name));
	}

	private void returnResult(FileDialog dialog, Intent request) {
		// The dialog must already have finished. Its result code and intent are then delivered to
		// the main activity as the answer to request.
		assertTrue(dialog.isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	// job 16, the enumerate setting off
	@Test
	public void openBrowsesToTheFile() throws Exception {
		// With kEnumExcel off, Open goes through FileDialog in MODE_OPEN, as asserted below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("kEnumExcel", false).commit();
		writeWorkbook(storage("sheets/levels.xlsx"), 42);
		start();
		activity.onContextItemSelected(new RoboMenuItem(R.id.excel_open));
		Intent request = started(FileDialog.class.getName());
		assertEquals(SelectionMode.MODE_OPEN, request.getIntExtra(FileDialog.SELECTION_MODE, -1));
		FileDialog dialog = dialog(request);
		assertFalse(dialog.findViewById(R.id.fdButtonNew).isEnabled());
		// The first click enters the folder and the second marks the file, after which Select
		// returns its path.
		choose(dialog, "sheets");
		choose(dialog, "levels.xlsx");
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		returnResult(dialog, request);
		assertEquals("42", cell(0, 0));
	}

	// job 16, the enumerate setting on
	@Test
	public void openListsEveryWorkbook() throws Exception {
		// the list holds lower-cased paths, so the storage's own path is lower-case
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage"));
		// Only the two workbooks may appear: deep.xls two folders down and top.xlsx at the top;
		// notes.txt is left out.
		writeWorkbook(storage("a/b/deep.xls"), 7);
		writeWorkbook(storage("top.xlsx"), 8);
		storage("notes.txt").createNewFile();
		start();
		activity.onContextItemSelected(new RoboMenuItem(R.id.excel_open));
		// waitFor polls, so the listing has time to complete before the list is read.
		assertTrue(waitFor(() -> activity.m_bExcelFilelistVisible));
		// The list is the second child of the layout placed in the content view.
		ListView list = (ListView)((ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(2, list.getAdapter().getCount());
		// The two entries may come in either order, so the index of deep.xls is looked up instead
		// of assumed.
		int nDeep = list.getAdapter().getItem(0).toString().endsWith("deep.xls") ? 0 : 1;
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(nDeep);
		assertEquals("7", cell(0, 0));
		assertTrue(null != activity.findViewById(R.id.spreadsheetlayout));
	}

	// job 17
	@Test
	public void saveAsWritesTheTypedName() throws Exception {
		start();
		activity.onContextItemSelected(new RoboMenuItem(R.id.excel_save));
		Intent request = started(FileDialog.class.getName());
		// Plain Save starts the picker with no selection mode and an xls-only filter.
		assertFalse(request.hasExtra(FileDialog.SELECTION_MODE));
		assertArrayEquals(new String[] { "xls" }, request.getStringArrayExtra(FileDialog.FORMAT_FILTER));

		// "3,5" typed with a decimal comma is stored as 3.5, as the saved file shows below.
		tap(0, 0);
		typeAndEnter("3,5");
		activity.onContextItemSelected(new RoboMenuItem(R.id.excel_save_as));
		request = started(FileDialog.class.getName());
		FileDialog dialog = dialog(request);
		// New shows the name field. Create returns the bare typed name, and the saved file comes
		// out as site.xls.
		dialog.findViewById(R.id.fdButtonNew).performClick();
		((EditText)dialog.findViewById(R.id.fdEditTextFile)).setText("site");
		dialog.findViewById(R.id.fdButtonCreate).performClick();
		returnResult(dialog, request);

		File saved = storage("site.xls");
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(saved))) {
			assertEquals(3.5, workbook.getSheetAt(0).getRow(0).getCell(0).getNumericCellValue(), 0);
		}
		// After saving, the info line shows the full path of the saved file.
		assertEquals(saved.getPath(), info());
	}

	// job 19
	@Test
	public void dialogShowsFoldersAndFilteredFiles() throws Exception {
		storage("sub").mkdirs();
		// The filter ignores case, so b.XLSX matches "xlsx"; c.txt matches neither extension.
		for (String name : new String[] { "a.xls", "b.XLSX", "c.txt" }) {
			storage(name).createNewFile();
		}
		File root = Environment.getExternalStorageDirectory();
		FileDialog dialog = dialog(new Intent().putExtra(FileDialog.START_PATH, root.getPath()).putExtra(FileDialog.FORMAT_FILTER, new String[] { "xls", "xlsx" }));
		// The parent entry "../" comes first, then folders, then matching files.
		assertEquals(Arrays.asList("../", "sub", "a.xls", "b.XLSX"), entries(dialog));
		// Select stays disabled until a file has been chosen.
		assertFalse(dialog.findViewById(R.id.fdButtonSelect).isEnabled());

		choose(dialog, "../");
		// Going up lists the parent folder, which contains the storage folder, and the path label
		// follows.
		assertTrue(entries(dialog).contains(root.getName()));
		assertEquals(dialog.getString(R.string.filedlg_location) + ": " + root.getParent(), ((TextView)dialog.findViewById(R.id.path)).getText().toString());

		// an empty name is not returned
		dialog.findViewById(R.id.fdButtonNew).performClick();
		// Create with an empty name only toasts filedlg_err and leaves the dialog open.
		dialog.findViewById(R.id.fdButtonCreate).performClick();
		assertEquals(dialog.getString(R.string.filedlg_err), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
		dialog.findViewById(R.id.fdButtonCancel).performClick();
		assertTrue(dialog.isFinishing());
		// Cancel finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}

	@Test
	public void folderItselfCanBeSelected() {
		File root = Environment.getExternalStorageDirectory();
		// With CAN_SELECT_DIR, Select returns the current folder as RESULT_PATH with RESULT_OK,
		// without any entry being chosen.
		FileDialog dialog = dialog(new Intent().putExtra(FileDialog.START_PATH, root.getPath()).putExtra(FileDialog.CAN_SELECT_DIR, true));
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(root.getPath(), shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void unreadableFolderIsSaid() {
		// An unreadable start path toasts a text beginning with filedlg_cant_read_folder, and the
		// dialog falls back to "/", as the path label shows.
		FileDialog dialog = dialog(new Intent().putExtra(FileDialog.START_PATH, "/no/such/folder"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(dialog.getString(R.string.filedlg_cant_read_folder)));
		assertEquals(dialog.getString(R.string.filedlg_location) + ": /", ((TextView)dialog.findViewById(R.id.path)).getText().toString());
	}
}
