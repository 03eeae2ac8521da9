/*
 * Shows one folder at a time as a list: a parent row, then the subfolders, then the files that
 * pass the extension filter, each group sorted by name. m_Paths holds the full path of every row
 * in the same order as the adapter's items, so a tapped position maps straight to a file. Tapping
 * a folder reloads the list through getDir; tapping a file selects it. The Select button, or
 * Create with a typed name, ends the activity with the path put into the launching intent.
 */
package leica.disto.transferBLE;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Browses folders to open a file, or to name a new one to save. Extras: START_PATH, CAN_SELECT_DIR
 * (the current folder itself may be selected), FORMAT_FILTER (the extensions of the files shown) and
 * SELECTION_MODE (SelectionMode.MODE_OPEN, or MODE_CREATE when absent). RESULT_OK carries RESULT_PATH.
 */
public class FileDialog extends ListActivity {
	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String RESULT_PATH = "RESULT_PATH";

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ROOT = "/";
	private static final String PARENT = "../";

	private List<String> m_Paths = new ArrayList<String>();
	private String m_CurrentPath = ROOT;
	/**
	 * Null after every folder change; set only by tapping a file.
	 */
	private File m_SelectedFile = null;
	private String[] m_FormatFilter;
	private boolean m_bCanSelectDir;
	private TextView m_PathTextView;
	private EditText m_FileNameEditText;
	private Button m_SelectButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so leaving with the back key returns RESULT_CANCELED.
		setResult(RESULT_CANCELED, getIntent());
		setContentView(R.layout.file_dialog_main);

		m_PathTextView = (TextView)findViewById(R.id.path);
		m_FileNameEditText = (EditText)findViewById(R.id.fdEditTextFile);
		m_FormatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
		m_bCanSelectDir = getIntent().getBooleanExtra(CAN_SELECT_DIR, false);
		// An absent extra means MODE_CREATE.
		int nSelectionMode = getIntent().getIntExtra(SELECTION_MODE, SelectionMode.MODE_CREATE);

		m_SelectButton = (Button)findViewById(R.id.fdButtonSelect);
		m_SelectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A selected file wins; without one the current folder is returned only when
				// folders may be chosen.
				if (null != m_SelectedFile) {
					returnPath(m_SelectedFile.getPath());
				}
				else if (m_bCanSelectDir) {
					returnPath(m_CurrentPath);
				}
			}
		});

		// only a file to save gets a new name
		Button newButton = (Button)findViewById(R.id.fdButtonNew);
		newButton.setEnabled(SelectionMode.MODE_CREATE == nSelectionMode);
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Swaps the select row for the name entry row.
				findViewById(R.id.fdLinearLayoutSelect).setVisibility(View.GONE);
				findViewById(R.id.fdLinearLayoutCreate).setVisibility(View.VISIBLE);
				m_FileNameEditText.requestFocus();
			}
		});

		findViewById(R.id.fdButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
		});

		findViewById(R.id.fdButtonCreate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed; no file is created here, only its path returned.
				String name = m_FileNameEditText.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(FileDialog.this, R.string.filedlg_err, Toast.LENGTH_SHORT).show();
				}
				else {
					// The name is joined to the current folder: "/sdcard" and "a.xls" give
					// "/sdcard/a.xls".
					returnPath(new File(m_CurrentPath, name).getPath());
				}
			}
		});

		String startPath = getIntent().getStringExtra(START_PATH);
		// A missing or unreadable start folder falls back to the root; if that fails too, the list
		// stays empty with "/" as current path.
		if (null == startPath || !getDir(startPath)) {
			getDir(ROOT);
		}
	}

	// lists a folder's folders and its files with the given extensions; false when it can't be read
	private boolean getDir(String dirPath) {
		File dir = new File(dirPath);
		// Null when the path is not a folder or can't be read; nothing is changed then, so the
		// previous folder stays shown.
		File[] children = dir.listFiles();
		if (null == children) {
			Toast.makeText(this, getString(R.string.filedlg_cant_read_folder) + "\n" + dirPath, Toast.LENGTH_LONG).show();
			return false;
		}
		m_CurrentPath = dir.getPath();
		m_SelectedFile = null;
		// No file is selected yet, so Select is active only where the folder itself may be chosen.
		m_SelectButton.setEnabled(m_bCanSelectDir);
		m_PathTextView.setText(getString(R.string.filedlg_location) + ": " + m_CurrentPath);

		// TreeMap orders by String compare, so "B.xls" comes before "a.xls".
		TreeMap<String, String> dirs = new TreeMap<String, String>();
		TreeMap<String, String> files = new TreeMap<String, String>();
		for (File child : children) {
			if (child.isDirectory()) {
				dirs.put(child.getName(), child.getPath());
			}
			else if (isShown(child.getName())) {
				files.put(child.getName(), child.getPath());
			}
		}

		m_Paths.clear();
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// The root has no parent and so no "../" row.
		if (null != dir.getParent()) {
			addItem(items, PARENT, dir.getParent(), R.drawable.folder);
		}
		for (Map.Entry<String, String> entry : dirs.entrySet()) {
			addItem(items, entry.getKey(), entry.getValue(), R.drawable.folder);
		}
		for (Map.Entry<String, String> entry : files.entrySet()) {
			addItem(items, entry.getKey(), entry.getValue(), R.drawable.file);
		}
		setListAdapter(new SimpleAdapter(this, items, R.layout.file_dialog_row,
			new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
		return true;
	}

	private void addItem(List<Map<String, Object>> items, String name, String path, int imageId) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, name);
		item.put(ITEM_IMAGE, imageId);
		items.add(item);
		// Rows and paths are added together, keeping the position match that onListItemClick
		// relies on.
		m_Paths.add(path);
	}

	private boolean isShown(String name) {
		// Without a filter every file is shown.
		if (null == m_FormatFilter) {
			return true;
		}
		String lowerName = name.toLowerCase();
		for (String extension : m_FormatFilter) {
			// Case-insensitive: "Data.XLS" matches the extension "xls".
			if (lowerName.endsWith("." + extension.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes m_Paths, which matches the rows.
		File file = new File(m_Paths.get(position));
		if (file.isDirectory()) {
			getDir(file.getPath());
		}
		else {
			m_SelectedFile = file;
			// Highlights the chosen row; Select is now enabled whatever the folder rule says.
			v.setSelected(true);
			m_SelectButton.setEnabled(true);
		}
	}

	private void returnPath(String path) {
		// The launching intent is reused, so its extras travel back with RESULT_PATH.
		getIntent().putExtra(RESULT_PATH, path);
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
