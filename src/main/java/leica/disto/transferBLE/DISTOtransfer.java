/*
 * Main activity that takes measurements from a Bluetooth device through DistoBluetoothService and
 * writes them into a spreadsheet held with Apache POI, shown as a grid of cells. The service posts
 * messages to mHandler on the main thread. A measurement result is written into the cursor cell by
 * addMeasurementToExcelTable, then the shared cursor in ExcelGridView.m_Position moves and the
 * visible part of the sheet is refilled. The service, workbook, sheet and file name are static, so
 * they outlive a recreated activity, and each new instance hands the service its own handler
 * through setupBtService. New rows, new cells and measurements raise m_nExcelDataDirty, which
 * saveDirtyExcelFile clears after writing a temporary file and renaming it over the target. Drags
 * are caught in dispatchTouchEvent by a gesture detector that moves the visible window instead of
 * letting the grid scroll.
 */
package leica.disto.transferBLE;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/***********************************************************************************************************************
	Bluetooth DISTO Transfer App.
************************************************************************************************************************/
@SuppressLint({"ResourceAsColor", "DefaultLocale"})
public class DISTOtransfer extends Activity {
	private static final String TAG = "DISTOtransfer";
	private static final boolean D = false;

	// Message types sent from the DistoBluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_RESULT       = 2;
	public static final int MESSAGE_DEVICE_NAME  = 3;
	public static final int MESSAGE_TOAST        = 4;
	public static final int MESSAGE_DISTOERROR   = 5;
	public static final int MESSAGE_KEYBOARD     = 6;
	public static final int MESSAGE_BLUETOOTH_ERROR = 7;

	// Key names received from the DistoBluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_ADDRESS = "device_address";
	// Doubles as the bundle key under which MESSAGE_TOAST carries its text.
	public static final String TOAST = "DISTO transfer";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT      = 2;
	private static final int INTENT_SETSETTINGS     = 3;
	private static final int FILEDLG_REQUEST_SAVE   = 4;
	private static final int FILEDLG_REQUEST_OPEN   = 5;
	// Id of the single notification posted in onStart; notify with the same id replaces it rather
	// than adding a second one.
	final int DistoTransferNotifyId  = 1;

	// minimum squared scroll distance before the grid is scrolled
	private static final int SCROLL_MIN_DISTANCE = 90;

	// cursor moves after a cell entry
	static final int kNoMove = 0;
	static final int kMoveDown = 1;
	static final int kMoveRight = 2;

	// some global variables
	private static String m_AppName = "DISTO transfer";
	// Static, so the connected device name stays across activity instances; it is set by
	// MESSAGE_DEVICE_NAME and appended to the info line.
	private static String m_ConnectedDeviceName = null;
	// Counts live activity instances; the exit menu item forces it to zero before killing the
	// process.
	private static int m_NbrInstances = 0;
	// Limits the automatic launch of the device list to once per process when no stored address
	// exists.
	static int m_OnStartCount = 0;
    // Static so one service and its connection outlive activity recreation; setupBtService points
    // it at the newest handler.
    private static DistoBluetoothService m_DistoBtService = null;
	// Local record of the laser state, flipped on every laseronoff selection; no message handled
	// here sets it from the device.
	static boolean m_bLaserOn = false;

	// some excel related stuff
	private static final String EXCELTAG = "Excel";
    // Workbook, sheet, evaluator and file name are static, so a turned screen keeps the open
    // spreadsheet; loadExcelFile and newExcelFile replace them together.
    private static Workbook m_ExcelWorkbook = null;
    private static Sheet m_ExcelSheet = null;
    private static FormulaEvaluator m_ExcelFormulaEvaluator = null;
    private static DataFormatter m_ExcelDataFormatter = new DataFormatter();
    private static String m_ExcelfileName = null;

	private ExcelGridView m_ExcelGridview;
	private int m_nExcelCellHeight;
	private int m_nExcelCellWidth;
	// Height of the column header row in pixels; createAndShowSpreadSheetLayout resets it to 33
	// and scales it on dense screens, e.g. 33 * 1.2 = 39.
	private int kExcelColumnMarkerHeight = 33;
	private TextView[] m_ExcelColHeader;
	private TextView[] m_ExcelRowHeader;
	private int m_nExcelRowMarkerWidth;
	private LinearLayout m_ExcelLinearLayout;
	// Height of the edit field in dp; one and a half times this is taken off the display for the
	// title and input area.
	private int k_dp_ExcelEditFieldheight = 38;
	private EditText m_ExcelSelectedCellEditText;
	private Button m_ExcelFormulaButton;

    // Counts unsaved changes: new rows, new cells and measurements raise it, saveExcelFile adds
    // one, and only a successful write in saveDirtyExcelFile sets it back to zero.
    volatile int m_nExcelDataDirty = 0;
    // A measurement that leaves the counter above this triggers an immediate save from the
    // handler.
    final private int kMaxDirtyAutoSave = 10;
    // True when the current workbook was read as .xls through HSSF; set by loadExcelFile.
    boolean m_bExcel_hssf;
	// Keeps saveDirtyExcelFile from starting a second write while one is under way.
	volatile boolean m_bExcelSaving = false;
	// True while the file list from ListExcelFilesAsyncTask replaces the grid; onScroll ignores
	// gestures then.
	volatile boolean m_bExcelFilelistVisible = false;
	// In formula editor mode, clicks on cells insert references into the edit field instead of
	// just selecting them.
	private boolean m_bExcelFormulaEditorMode = false;
	// Sheet column and row of the cell that will receive the formula, taken when formula mode
	// starts.
	private int m_ExcelFormulaTargetX = 0;
	private int m_ExcelFormulaTargetY = 0;
	// Filled by RecursiveFileList on a worker thread and drained by onPostExecute on the main
	// thread.
	private LinkedList <String>m_ExcelfileList = new LinkedList<String>();
	// The cell view currently highlighted, so the next click or mode switch can recolor it.
	TextView m_LastClickedCellTextView = null;
	// Set while a click refills the edit field, so the TextWatcher's switch into formula mode is
	// ignored for that text change.
	boolean m_bClickProcessing = false;

	// Created on first use in toastDistoError.
	private DistoErrorStringTab m_DistoErrorTable;
	// one tone generator for all beeps: each holds native audio resources
	private ToneGenerator m_ToneGenerator = null;

    /***********************************************************************************************************************
    	MESSAGE HANDLER
    ************************************************************************************************************************/
	private final Handler mHandler = new Handler() {
		// The Handler is built during activity construction, so messages run on the main thread
		// and may change views directly.
		@Override
		public void handleMessage(Message msg) {
			Resources res = getResources();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// textViewInfo is absent while the file list replaces the layout, hence the null
			// checks below.
			TextView textviewInfo = (TextView)findViewById(R.id.textViewInfo);
			String txt = "";

			switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					// Menu items that need a connection are re-evaluated on every state change.
					EnableDisableDistoButtons();
					// No link and idle show only the file name, connecting shows the connecting
					// text, and connected appends the connected device name.
					switch (msg.arg1) {
						case DistoBluetoothService.STATE_NONE:
						case DistoBluetoothService.STATE_IDLE:
							if (null != m_ExcelfileName && m_ExcelfileName.length() > 0) {
								txt = m_ExcelfileName;
							}
							if (null != textviewInfo) {
								textviewInfo.setText(txt);
							}
							break;
						case DistoBluetoothService.STATE_CONNECTING:
							txt += res.getString(R.string.connecting);
							if (null != textviewInfo) {
								textviewInfo.setText(txt);
							}
							break;
						case DistoBluetoothService.STATE_CONNECTED:
							if (null != m_ExcelfileName && m_ExcelfileName.length() > 0) {
								txt = m_ExcelfileName;
							}
							txt += ": " + m_ConnectedDeviceName;
							if (null != textviewInfo) {
								textviewInfo.setText(txt);
							}
							break;
					}
					break;
				case MESSAGE_KEYBOARD:
					// arg1 is a key code from the service; each listed code moves the cursor one
					// or two steps, other codes leave it in place, but the refresh below still
					// runs.
					switch (msg.arg1) {
					case 1:
						ExcelGridView.m_Position.down();
						break;
					case 2:
						ExcelGridView.m_Position.up();
						break;
					case 3:
						ExcelGridView.m_Position.left();
						break;
					case 4:
						ExcelGridView.m_Position.up();
						ExcelGridView.m_Position.left();
						break;
					case 6:
						ExcelGridView.m_Position.right();
						break;
					case 8:
						ExcelGridView.m_Position.up();
						ExcelGridView.m_Position.right();
						break;
					case 10:
						ExcelGridView.m_Position.down();
						ExcelGridView.m_Position.left();
						break;
					case 15:
						ExcelGridView.m_Position.down();
						ExcelGridView.m_Position.right();
						break;
					}
					// The position object sets m_bOffsetChanged when a move shifts the visible
					// window; headers and cell texts are then rebuilt from the sheet and the flag
					// is cleared for the next move.
					if (ExcelGridView.m_Position.m_bOffsetChanged) {
						ExcelGridView.m_Position.m_bOffsetChanged = false;
						labelExcelRowsCols();
						getExcelAreaForDisplay();
					}
					// Selection follows the cursor, and invalidateViews lets the adapter paint the
					// new cursor cell green.
					m_ExcelGridview.requestFocus();
					m_ExcelGridview.setSelection(ExcelGridView.m_Position.getGridPosition());
					m_ExcelGridview.invalidateViews();
					showExcelValueOrFormula();
					break;
				case MESSAGE_RESULT:
					BleDistoMeasurementFormat aMeasObj = (BleDistoMeasurementFormat)msg.obj;

					// A measurement arriving with no workbook open starts a new timestamped .xls
					// file first.
					if (null == m_ExcelWorkbook) {
						newExcelFile();
					}

					// Distance goes into the cursor cell; if the cursor index is at or past
					// m_ValArray.length nothing is written, not even into the sheet.
					if (null != aMeasObj.m_Distance) {
						if (ExcelGridView.m_Position.getGridPosition() < m_ExcelGridview.m_ValArray.length) {
							m_ExcelGridview.m_ValArray[ExcelGridView.m_Position.getGridPosition()] = addMeasurementToExcelTable(aMeasObj.m_Distance, aMeasObj.m_DistanceUnit, aMeasObj.m_bMetric, aMeasObj.m_nExcelFormatDezimals);
						}
					}
					// With an angle the cursor first steps down or right, the angle is written
					// with two decimals, then Enter and Tab move again. From A1 with Tab only:
					// distance in A1, right to B1, angle in B1, right to C1. With Enter only: A1,
					// A2, then A3.
					if (null != aMeasObj.m_Angle) {
						if (aMeasObj.m_bEnter) {
							ExcelGridView.m_Position.down();
						}
						else {
							ExcelGridView.m_Position.right();
						}
						if (ExcelGridView.m_Position.getGridPosition() < m_ExcelGridview.m_ValArray.length) {
							m_ExcelGridview.m_ValArray[ExcelGridView.m_Position.getGridPosition()] = addMeasurementToExcelTable(aMeasObj.m_Angle, aMeasObj.m_AngleUnit, true, 2);
						}
						if (aMeasObj.m_bEnter) {
							ExcelGridView.m_Position.down();
						}
						if (aMeasObj.m_bTab) {
							ExcelGridView.m_Position.right();
						}
					}
					else {
						// Without an angle, Enter moves down and Tab moves right; both set
						// together move diagonally.
						if (aMeasObj.m_bEnter) {
							ExcelGridView.m_Position.down();
						}
						if (aMeasObj.m_bTab) {
							ExcelGridView.m_Position.right();
						}
					}

					// Same refresh as for key moves, since the cursor may have left the visible
					// window.
					if (ExcelGridView.m_Position.m_bOffsetChanged) {
						ExcelGridView.m_Position.m_bOffsetChanged = false;
						labelExcelRowsCols();
						getExcelAreaForDisplay();
					}

					// Formulas in view may depend on the cell just written, so they are recomputed
					// before the grid is redrawn.
					updateVisibleExcelFormulas();
					m_ExcelGridview.setSelection(ExcelGridView.m_Position.getGridPosition());
					m_ExcelGridview.invalidateViews();
					showExcelValueOrFormula();

					// Beeps only when the preference is on; the one generator is created lazily at
					// volume 100 and kept for later beeps.
					if (prefs.getBoolean(res.getString(R.string.kDistoBeep), false)) {
						if (null == m_ToneGenerator) {
							m_ToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
						}
						m_ToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
					}

					// Clipboard gets the distance, a space, and the angle when present.
					if (prefs.getBoolean(res.getString(R.string.ksendto_Clipboard), false)) {
						String cptxt = aMeasObj.m_Distance + " ";
						if (null != aMeasObj.m_Angle) {
							cptxt += aMeasObj.m_Angle;
						}

						@SuppressWarnings("deprecation")
						ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						clipboardManager.setText(cptxt);
					}

					// Readings that each land in a new row add three here (row, cell, value), so
					// the fourth such reading reaches 12, passes 10 and saves.
					if (m_nExcelDataDirty > kMaxDirtyAutoSave)	{
						saveExcelFile();
					}
					break;
				case MESSAGE_DEVICE_NAME:
					// The name replaces the whole info line, without the file name.
					m_ConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					Toast.makeText(getApplicationContext(), res.getString(R.string.connectedto)+ " " + m_ConnectedDeviceName, Toast.LENGTH_SHORT).show();
					txt = m_ConnectedDeviceName;
					if (null != textviewInfo) {
						textviewInfo.setText(txt);
					}
					break;
				case MESSAGE_DISTOERROR:
				   	// arg1 carries the device error code.
				   	toastDistoError(msg.arg1);
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_BLUETOOTH_ERROR:
					// arg1 selects the suffix; an unknown code shows only the first line.
					String errorTxt = "Bluetooth Error: \n";
					switch (msg.arg1) {
					case DistoBluetoothService.ERROR_SOCKET: errorTxt += "Error Create Socket. Permissions?"; break;
					case DistoBluetoothService.ERROR_CLOSE: errorTxt += "Error close connection"; break;
					case DistoBluetoothService.ERROR_STREAMS: errorTxt += "Error creating streams"; break;
					case DistoBluetoothService.ERROR_WRITE: errorTxt += "Error write"; break;
					}
					Toast toast = Toast.makeText(getBaseContext(), errorTxt, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
					toast.show();
					break;
			}
		}
	};

	// Shows a long toast with the device error code and its text from DistoErrorStringTab, looked
	// up for the device type the service reports, or type 2 when no service exists. Code 203 is
	// passed over without any message.
	@SuppressLint("DefaultLocale")
	public void toastDistoError(int iErrorCode) {
	   	Resources res = getResources();
		if (203 != iErrorCode) {
	   		if (null == m_DistoErrorTable) {
	   			m_DistoErrorTable = new DistoErrorStringTab();
	   		}
	   		String txtError;
	   		if (null != m_DistoBtService) {
	   			txtError = m_DistoErrorTable.get(getResources(), iErrorCode, m_DistoBtService.m_DistoMachine.mDistoType );
	   		}
	   		else {
	   			txtError = m_DistoErrorTable.get(getResources(), iErrorCode, 2 );
	   		}

	   		// Four lines: a fixed line, a fixed label with the code, another fixed line, then the
	   		// looked-up text.
	   		String txt = String.format("%s\n%s %d\n%s\n%s",
    			res.getString(R.string.distoerror_usermessage1),
    			res.getString(R.string.distoerror_usermessage2),
	   			iErrorCode,
	   			res.getString(R.string.distoerror_usermessage3),
	   			txtError
	   		);

		    Toast toast = Toast.makeText(getBaseContext(), txt, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}

    /***********************************************************************************************************************
 	SETTINGS
     ************************************************************************************************************************/

	final static String PREFS_NAME = "DistoTransferSettings";
	// Keys in the private DistoTransferSettings file that hold the last device address and its
	// connection mode.
	final static String PREFS_DISTOBTADRESS = "DistoBTAdress";
	final static String PREFS_DISTOBTMODE = "DistoBTMode";
	final static String PREFS_LASTEXCELFILENAME = "ExcelFilename";

	// apply() stores the value in memory at once and writes it to disk asynchronously.
	public void setSettingsDistoBtAdress(String adress) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	   	SharedPreferences.Editor editor = settings.edit();
	   	editor.putString(PREFS_DISTOBTADRESS, adress);
		editor.apply();
	}

	// The mode is stored next to the address; onActivityResult updates both only when the address
	// changes.
	public void setSettingsDistoBtMode(int mode) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	   	SharedPreferences.Editor editor = settings.edit();
	   	editor.putInt(PREFS_DISTOBTMODE, mode);
		editor.apply();
	}

	// Returns an empty string when no device was chosen yet; connectToDistoOrSearchForDisto then
	// treats the address as missing because its length is not above 4.
	public String getSettingsDistoBtAdress() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		return settings.getString(PREFS_DISTOBTADRESS, "");
	}

	// Defaults to the serial mode constant of DistoBluetoothService.
	public int getSettingsDistoBtMode() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		return settings.getInt(PREFS_DISTOBTMODE, DistoBluetoothService.MODE_SERIAL);
	}

	// Shares value 1 with REQUEST_CONNECT_DEVICE, but permission answers arrive in
	// onRequestPermissionsResult, not onActivityResult, so the two do not meet.
	static final int REQUEST_COARSE_LOCATION = 1;

	// Asks for coarse location only if it is not yet granted; the answer is only logged.
	protected void checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_COARSE_LOCATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				Log.i(TAG, "Permession  ACCESS_COARSE_LOCATION OK");
			} else {
				// Permission denied
				Log.i(TAG, "Permession  ACCESS_COARSE_LOCATION ERROR");
			}
			return;
		}
		}
	}

	/***********************************************************************************************************************
	 	ACTIVITY LIFE CYCLE
	************************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is stopped in onDestroy only when this counter of created activities drops
        // to zero or below.
        m_NbrInstances++;

		// requestWindowFeature has to run before any content view is set, so it comes before the
		// layout is built.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		checkLocationPermission();

        // The grid is built before the service is set up, so a service that gets this handler
        // already finds the grid views in place.
        createAndShowSpreadSheetLayout();

      	// show changelog in case of a new version
    	ChangeLog cl = new ChangeLog(this);
        if (cl.firstRun())
            cl.getLogDialog().show();

		// Creates the static service on first launch, or hands the existing one this activity's
		// handler.
		setupBtService();

        if (m_DistoBtService.m_BluetoothAdapter == null) {
			// For API level 18 and above, get a reference to BluetoothAdapter through the BluetoothManager
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			m_DistoBtService.m_BluetoothAdapter = bluetoothManager.getAdapter();

            if (m_DistoBtService.m_BluetoothAdapter == null) {
            	// Device does NOT support Bluetooth
            	displayToastLong("Bluetooth not available");
        	}
        }
        // screen should not go off while app is running
      	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	private void displayToastLong(String msg) {
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
    public void onStart() {
        // If BT is not on, request that it be enabled.
        // setupBtService() will then be called during onActivityResult
        super.onStart();

        // Any exception here, such as from a missing adapter, is swallowed so start-up goes on;
        // setupBtService runs again so the handler is current even after the enable request was
        // sent.
        try {
        	if (!m_DistoBtService.m_BluetoothAdapter.isEnabled()) {
        		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        	}
    		setupBtService();
        }
        catch (Exception ex) {
        }

        // A notification that reopens this activity is posted only while the service is not
        // connected.
        if (null != m_DistoBtService && m_DistoBtService.getState() != DistoBluetoothService.STATE_CONNECTED) {
        	// Reconnects to the stored device, or opens the device list once when none is stored.
        	connectToDistoOrSearchForDisto();

  			// Get a reference to the NotificationManager
  			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

  			// Instantiate the Notification:
  			int icon = R.drawable.disto_transfer_notify;
  			CharSequence tickerText = "";
  	        long when = System.currentTimeMillis();
  	        // Builds the notification with the old constructor and setLatestEventInfo; its
  	        // PendingIntent reopens this activity.
  	        Notification notification = new Notification(icon, tickerText, when);

  			// Define the Notification's expanded message and Intent:
  			Context context = getApplicationContext();
			Resources res = getResources();

  	        CharSequence contentTitle = res.getString(R.string.app_name);
  	        CharSequence contentText = "";
  	        Intent notificationIntent = new Intent(this, DISTOtransfer.class);
   	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

   	        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

   	        // Pass the Notification to the NotificationManager:
            mNotificationManager.notify(DistoTransferNotifyId, notification);

            // m_AppName feeds the window title in loadExcelFile and the sheet name in
            // newExcelFile, so it is refreshed from resources here.
            m_AppName = res.getString(R.string.app_name);
   		}

         // Info line shows the file name, then ': ' and the device name when one is known.
         TextView textview = (TextView)findViewById(R.id.textViewInfo);
         if (null != textview) {
         	String txt = "";
        	if (null != m_ExcelfileName && m_ExcelfileName.length() > 0) {
        		txt += m_ExcelfileName;
        	}
     		if (null != m_ConnectedDeviceName) {
     			txt += ": " + m_ConnectedDeviceName;
     		}

         	textview.setText(txt);
         }

        EnableDisableDistoButtons();
    }

    // Connects to a stored address longer than four characters in its stored mode; otherwise opens
    // the device list, but only on the first such call in this process. Any failure, such as an
    // address getRemoteDevice rejects, is swallowed.
    public void connectToDistoOrSearchForDisto() {
        String address = getSettingsDistoBtAdress();
        int DeviceMode = getSettingsDistoBtMode();
        try {
        	if (address.length() > 4) {
	           	BluetoothDevice device = m_DistoBtService.m_BluetoothAdapter.getRemoteDevice(address);
	           	m_DistoBtService.connect(device, DeviceMode);
            }
        	else if (m_OnStartCount < 1) {
        		m_OnStartCount++;
            	// Launch the DeviceListActivity to see devices and do scan
	            Intent serverIntent = new Intent(this, DistoBluetoothListActivity.class);
	            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        	}

        }
        catch (Exception ex) {}
    }

    // Clears the file-list flag so scrolling is accepted again, and refreshes the menu state.
    @Override
    public synchronized void onResume() {
        super.onResume();
		m_bExcelFilelistVisible = false;

    	if (null != m_DistoBtService) {
            if (m_DistoBtService.getState() == DistoBluetoothService.STATE_NONE) {
            }
    	}

    	EnableDisableDistoButtons();
	}

	// reuses an existing service instance or creates a new one, and attaches this activity's handler to it
    private void setupBtService() {
    	// The service keeps the handler it was built with until replaced, so a recreated activity
    	// must swap in its own mHandler or messages would go to the destroyed instance.
    	if (null == m_DistoBtService) {
        	// Initialize the DistoBluetoothService to perform bluetooth connections
        	m_DistoBtService = new DistoBluetoothService(this, mHandler);
    	}
    	else {
			m_DistoBtService.replaceHandler(mHandler);
    	}
	}

    @Override
    public synchronized void onPause() {
        super.onPause();
       	// Pending changes are written whenever the activity leaves the foreground.
       	saveDirtyExcelFile();
    }
	@Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is stopped below only when this reaches zero or below and no configuration
        // change is in progress.
        m_NbrInstances--;

    	// we only stop the service if there is no instance of the activity left, and none is
    	// about to be made again for a turned screen
        if (m_NbrInstances <= 0 && !isChangingConfigurations()) {
            if (null != m_DistoBtService) m_DistoBtService.stop();

            // Get a reference to the NotificationManager
  			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
  			// cancelAll also removes the notification posted in onStart.
  			mNotificationManager.cancelAll();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DistoBluetoothListActivity.EXTRAS_DEVICE_ADDRESS);
                    // The mode is stored only together with a new address, so choosing the same
                    // device again keeps the earlier mode. The connection itself is made later by
                    // connectToDistoOrSearchForDisto.
                    int mode = data.getExtras().getInt(DistoBluetoothListActivity.EXTRAS_DEVICE_MODE);
                    String oldAdress = getSettingsDistoBtAdress();
                	if (!oldAdress.equals(address)) {
                		setSettingsDistoBtAdress(address);
                		setSettingsDistoBtMode(mode);
                	}
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up the service
                    setupBtService();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    // Without Bluetooth the activity closes.
                    finish();
                }
                break;
	       case INTENT_SETSETTINGS:
	           if (null != m_DistoBtService) {
	           		// Settings may have changed, so the service reloads them.
	           		m_DistoBtService.UpdateDistoSettings(getApplicationContext());
	           }
	           break;
	       case FILEDLG_REQUEST_SAVE:
	        	if (resultCode == RESULT_OK)	{
	        		// '.xls' is appended unless the path already ends so in any letter case, e.g.
	        		// 'data' becomes 'data.xls' and 'DATA.XLS' stays; saveExcelFile then writes
	        		// because a name is set.
	        		m_ExcelfileName = data.getStringExtra(FileDialog.RESULT_PATH);
	        		if (!m_ExcelfileName.toLowerCase().endsWith(".xls")) {
	        			m_ExcelfileName += ".xls";
	        		}
	        		saveExcelFile();
	                TextView textview = (TextView)findViewById(R.id.textViewInfo);
	                if (null != textview) {
	                	String txt = "";
	                   	if (null != m_ExcelfileName && m_ExcelfileName.length() > 0) {
	                   		txt += m_ExcelfileName;
	                   	}
	               		if (null != m_ConnectedDeviceName) {
	               			txt += ": " + m_ConnectedDeviceName;
	               		}

	                	textview.setText(txt);
	                }
	        	}
	            break;
	       case FILEDLG_REQUEST_OPEN:
	        	if (resultCode == RESULT_OK)	{
	        		m_ExcelfileName = data.getStringExtra(FileDialog.RESULT_PATH);
	        		String tmp = m_ExcelfileName.toLowerCase();
	        		// Only .xls and .xlsx paths are loaded; for any other the break leaves the
	        		// grid as it was.
	        		if (!tmp.endsWith(".xls") && !tmp.endsWith(".xlsx")) {
	        			break;
	        		}
	                ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
	        		// The bar is animated toward 500 over five seconds while loadExcelFile runs on
	        		// this main thread.
	        		ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, "progress", 0, 500); // animate towards this max value
	        		animation.setDuration (5000); //in milliseconds
	        		animation.setInterpolator (new DecelerateInterpolator());
	        		animation.start ();

	        		loadExcelFile();

	        		progressBar.clearAnimation();

	        		m_ExcelGridview.invalidateViews();
	        	}
	            break;
        }
    }

    public void EnableDisableDistoButtons() {
    	// call onPrepareOptionsMenu(Menu) to enable or disable the options menu items
      invalidateOptionsMenu();
	}

    /*****************************************************************************************************
    	MENU
    ******************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A missing service throws inside the try and leaves the items disabled; the laser and
		// both measure items are enabled only while connected.
		boolean bNotConnected = true;
		try {
			bNotConnected = (m_DistoBtService.getState() != DistoBluetoothService.STATE_CONNECTED);
		}
		catch (Exception ex) {}

		MenuItem itemLaserOnOff = menu.findItem(R.id.laseronoff);
		MenuItem itemDist = menu.findItem(R.id.dist);
		MenuItem itemDistAngle = menu.findItem(R.id.dist_angle);

		if (null != itemLaserOnOff) {
			itemLaserOnOff.setEnabled(!bNotConnected);
		}
		if (null != itemDist) {
			itemDist.setEnabled(!bNotConnected);
		}
		if (null != itemDistAngle) {
			itemDistAngle.setEnabled(!bNotConnected);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProcessed = true;

		switch (item.getItemId()) {
			case R.id.laseronoff:
				if (m_bLaserOn) {
					// Sends command 8 or 7 depending on the local laser flag, which then flips.
					m_DistoBtService.SendCommand(8);
				}
				else {
					m_DistoBtService.SendCommand(7);
				}
				m_bLaserOn = !m_bLaserOn;
				break;
			case R.id.dist:
				// Sets the service's static m_bSupressNextAngleMeasurement flag before command 2
				// goes out.
				DistoBluetoothService.m_bSupressNextAngleMeasurement = true;
				m_DistoBtService.SendCommand(2);
				break;
			case R.id.dist_angle:
				m_DistoBtService.SendCommand(3);
				break;
			case R.id.scan:
				// Launch the DeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(this, DistoBluetoothListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				break;
			case R.id.about:
				// Launch 'about' window
		    	Intent aboutIntent = new Intent(this, DistoAboutActivity.class);
			    startActivity(aboutIntent);
			    break;
			case R.id.settings:
				// Launch 'settings' window
				startActivityForResult(new Intent(this, SettingsActivity.class), INTENT_SETSETTINGS);
				break;
			case R.id.excelMenu:
				// Launch 'msExcel' context Menu
				openContextMenu(m_ExcelGridview);
			    break;
			case R.id.exit:
				// exit the App
				if (m_nExcelDataDirty > 0) {
					saveExcelFile();
				}
				m_NbrInstances = 0;
	            m_DistoBtService.m_bDisableAutoReconnect = true;

	            // Get a reference to the NotificationManager
	  			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	  			mNotificationManager.cancelAll();

				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
			    break;
			default:
				bProcessed = false;
				break;
		}
		return bProcessed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  MenuInflater inflater = getMenuInflater();
		// Inflates excel_menu for the grid, which was registered for context menus in
		// createAndShowSpreadSheetLayout.
		inflater.inflate(R.menu.excel_menu, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean bProcessed = true;
		switch (item.getItemId()) {
	    	case R.id.excel_open:
				openExcelFile();
	    		break;
	    	case R.id.excel_save:
				saveExcelFile();
	    		break;
	    	case R.id.excel_save_as:
	    		// save must ask for filename, so just clear the name
				m_ExcelfileName = "";
	    		saveExcelFile();
	    		break;
	    	case R.id.excel_new:
				// A new workbook, then a rebuilt layout so grid arrays and headers start over.
				newExcelFile();
				createAndShowSpreadSheetLayout();
	    		break;
	    	default:
	    		bProcessed = super.onContextItemSelected(item);
	    		break;
	    }
	    return bProcessed;
		}

	 /****************************************************************************************************************************/

	void RecursiveFileList(File dir)	{
		// Walks the tree depth first, descending only into readable directories, and collects
		// every file ending in .xls or .xlsx in any letter case. Paths are stored lowercased. Runs
		// on the AsyncTask worker thread and appends to m_ExcelfileList.
		if (dir.isDirectory()) {
			String[] children = dir.list();
	        if (dir.canRead()) {
	        	for (String aChildren : children) {
	        		RecursiveFileList(new File(dir, aChildren));
	        	}
	        }
		}
		else	{	// not a directory
			String ap = dir.getAbsolutePath();
			ap = ap.toLowerCase();

			if (ap.endsWith(".xls") || ap.endsWith(".xlsx")) {
				m_ExcelfileList.add(ap);
			}
		}
	}

	/*******************************************************************************************************************/
	private class ListExcelFilesAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shows a wait dialog on the main thread, scans external storage in the background, then
		 * swaps the content view for a list of found files; choosing one loads it and puts the
		 * grid layout back.
		 */
		ProgressDialog aWaitCursorDlg;
        File file;
        @Override
        protected void onPreExecute() {
    		Resources res = getResources();
            aWaitCursorDlg = ProgressDialog.show(DISTOtransfer.this, res.getString(R.string.app_name),
 			res.getString(R.string.excel_findExcelFiles));
        }

        @Override
        protected Void doInBackground(Void... unused) {
			file = Environment.getExternalStorageDirectory();
			RecursiveFileList(file);
            return(null);
        }
        @Override
        protected void onPostExecute(Void unused) {
            aWaitCursorDlg.dismiss();

    		// The list is drained into the array, so the next scan starts from an empty list.
    		String aExcelFileTable[] = new String[m_ExcelfileList.size()];
    		setProgressBarIndeterminateVisibility(false);

    		int i = 0;
    		while (m_ExcelfileList.size() > 0) {
    			aExcelFileTable[i++] = m_ExcelfileList.remove();
    		}
    		ArrayAdapter<String> adapter = new ArrayAdapter<>(DISTOtransfer.this,
    			    android.R.layout.simple_list_item_1, aExcelFileTable);

    		ListView listview = new ListView(DISTOtransfer.this);
    		listview.setBackgroundColor(getResources().getColor(R.color.ltblue));
    		listview.setAdapter(adapter);
    		TextView rv = new TextView(DISTOtransfer.this);

    		if (aExcelFileTable.length > 0) {
    			rv.setText(R.string.excel_files_found);
    		}
    		else {
    			rv.setText(R.string.excel_no_files_found);
    		}
    		LinearLayout linearLayout = new LinearLayout(DISTOtransfer.this);
    		linearLayout.setOrientation(LinearLayout.VERTICAL);
    		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    		linearLayout.addView(rv);
    		linearLayout.addView(listview);

    		// The file list replaces the whole content view until an entry is chosen.
    		setContentView(linearLayout);
    		m_bExcelFilelistVisible = true;

    		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    				CharSequence selectionCS = ((TextView)view).getText();
    				// The list shows lowercased absolute paths, and that text becomes the file
    				// name to load and later save to.
    				m_ExcelfileName = selectionCS.toString();
    				loadExcelFile();
    				m_ExcelGridview.invalidateViews();
    				setContentView(m_ExcelLinearLayout);
    				m_bExcelFilelistVisible = false;
    			}
    		});
        }
    }
	
	public void listAndOpenExcelFile() {
		new ListExcelFilesAsyncTask().execute();
	}
	
 	// Opens FileDialog at the storage root, filtered to xls and xlsx; the chosen path comes back
 	// to onActivityResult under FILEDLG_REQUEST_OPEN.
 	void openExcelFileDlg() {
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		intent.putExtra(FileDialog.START_PATH, Environment.getExternalStorageDirectory().getPath());
		intent.putExtra(FileDialog.CAN_SELECT_DIR, true);
		intent.putExtra(FileDialog.FORMAT_FILTER, new String[] { "xls", "xlsx" });
		intent.putExtra(FileDialog.SELECTION_MODE, SelectionMode.MODE_OPEN);
		startActivityForResult(intent, FILEDLG_REQUEST_OPEN);
 	    }

	void openExcelFile() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Resources res = getResources();
        // kEnumExcel, true by default, picks the full storage scan over the file dialog.
        boolean bOpenModeEnumerate = prefs.getBoolean(res.getString(R.string.kEnumExcel),true);
        if (bOpenModeEnumerate) {
    		listAndOpenExcelFile();
        }
        else {
        	openExcelFileDlg();
        }
	}

	// With no file name, asks for one through FileDialog; onActivityResult then adds .xls and
	// calls back here. With a name, the counter is raised so the write happens even when nothing
	// has changed.
	void saveExcelFile() {
        if (null == m_ExcelfileName || m_ExcelfileName.length() == 0) {
    		Intent intent = new Intent(getBaseContext(), FileDialog.class);
    		intent.putExtra(FileDialog.START_PATH, Environment.getExternalStorageDirectory().getPath());
    		intent.putExtra(FileDialog.CAN_SELECT_DIR, true);
    		intent.putExtra(FileDialog.FORMAT_FILTER, new String[] { "xls" });
    		startActivityForResult(intent, FILEDLG_REQUEST_SAVE);
        }
        else {
        	m_nExcelDataDirty++;
        	saveDirtyExcelFile();
        }
	}

	// Writes only when a name, a workbook and pending changes exist and no write is running. The
	// workbook goes to the name plus '.tmp' first; only after a complete write is the old file
	// deleted and the temporary file renamed onto its name, so a failed write leaves the old file
	// in place. Failures are shown as a toast and keep the counter, so a later save tries again.
	void saveDirtyExcelFile() {
		FileOutputStream fileOut;
		if (null != m_ExcelfileName && m_nExcelDataDirty != 0 && null != m_ExcelWorkbook && !m_bExcelSaving) {
			// we save at first in an TMP file and if this is ok we then rename the old file and the new file
			String tmpfilename = m_ExcelfileName + ".tmp";
			try {
				try {
					fileOut = new FileOutputStream(tmpfilename);
				}
				catch (FileNotFoundException e1) {
					Resources res = getResources();
					String txt = res.getString(R.string.excel_error_cant_openforsave) + "\n" + m_ExcelfileName;
					displayToastLong(txt);
					return;
				}

				m_bExcelSaving = true;
				try	{
					// Marks formulas for recalculation so the spreadsheet program computes fresh
					// values when it opens the file.
					m_ExcelWorkbook.setForceFormulaRecalculation(true);
					m_ExcelWorkbook.write(fileOut);
					fileOut.close();
					// on success we rename the filenames
					File oldfile = new File(m_ExcelfileName);
					if (oldfile.exists()) {
						oldfile.delete();
					}
					File newFile = new File(tmpfilename);
					newFile.renameTo(oldfile);
					m_nExcelDataDirty = 0;
				}
				catch (IOException e)	{
					try {
						fileOut.close();
					}
					catch (IOException e2) {
					}
					Resources res = getResources();
					String txt = res.getString(R.string.excel_error_cant_openforsave);
					displayToastLong(txt);
					e.printStackTrace();
				}
				}
				catch (Throwable e) {
					Log.e("saveDirtyExcelFile", e.toString());
				}
				// Cleared after either outcome, including a Throwable caught above.
				m_bExcelSaving = false;
			}
		}

	// Accepts an optional sign, digits with at most one point or comma, and an optional exponent;
	// at least one digit must follow the separator. For example '-1,25' and '3e2' pass, while '5.'
	// and the empty string fail.
	boolean isStringNumeric(String value) {
	    return value.matches("^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?$")
	    	|| value.matches("^[-+]?[0-9]*\\,?[0-9]+([eE][-+]?[0-9]+)?$");
	}
	// A formula is any text starting with '='; empty text is not one.
	boolean isStringFormula(String value) {
	    return value.isEmpty() ? false : value.charAt(0) == '=';
	}

	// Linear search for the first style whose format string equals format, returning its index or
	// -1; reusing styles keeps each measurement from adding a new style to the workbook.
	int isCellStyleInExcelWorkbook(String format) {
		int i, nFormats = m_ExcelWorkbook.getNumCellStyles();
		for (i = 0; i < nFormats; i++) {
			CellStyle aStyle = m_ExcelWorkbook.getCellStyleAt(i);
			if (aStyle.getDataFormatString().equals(format)) {
				return i;
			}
		}
		return -1;
		}

	// Bound to the fx/Esc button; toggles formula mode.
	public void OnFormulaButton(View view) {
		switchGridToFormulaEditMode(!m_bExcelFormulaEditorMode);
	}

	/*******************************************************************************************************************/
	void switchGridToFormulaEditMode(boolean bFlag) {
		// Ignored while a click is refilling the edit field. Entering paints the button red with
		// 'Esc' and records the cursor's sheet position as formula target; leaving paints it green
		// with 'fx'. A call in the direction already set changes nothing.
		if (!m_bClickProcessing) {
			if (bFlag) {
				if (!m_bExcelFormulaEditorMode) {
					m_bExcelFormulaEditorMode = true;
					m_ExcelFormulaButton.setBackgroundColor(Color.RED);
					m_ExcelFormulaButton.setText("Esc");
					if (m_LastClickedCellTextView != null) {
						m_LastClickedCellTextView.setBackgroundColor(Color.RED);
					}
					m_ExcelFormulaTargetX = ExcelGridView.m_Position.getExcelPosX();
					m_ExcelFormulaTargetY = ExcelGridView.m_Position.getExcelPosY();
				}
			}
			else {
				if (m_bExcelFormulaEditorMode) {
					m_bExcelFormulaEditorMode = false;
					m_ExcelFormulaButton.setBackgroundColor(Color.GREEN);
					m_ExcelFormulaButton.setText("fx");
					if (m_LastClickedCellTextView != null) {
						m_LastClickedCellTextView.setBackgroundColor(Color.GREEN);
					}
				}
			}
		}
	}

	// Scales dp by dpi / 160; e.g. 57 dp at 320 dpi gives 57 * 320 / 160 = 114 px. Integer
	// division rounds down.
	int convert_dp_to_px(int dp, int dpi) {
		return (dp * dpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	// Builds the whole spreadsheet screen: chooses how many columns and rows fit the display,
	// sizes cells so headers and grid fill it, creates header views and the grid with its adapter,
	// and wires the edit field. Each call creates a fresh ExcelGridView with new, empty value
	// arrays and then refills them from the sheet.
	void createAndShowSpreadSheetLayout()
	{
		m_ExcelGridview = new ExcelGridView(this);
		int iExtraScale = 1;
		int iTitleAndInputHeight;

		// start from the unscaled column marker height, the layout may be rebuilt
		kExcelColumnMarkerHeight = 33;

		// Determine size of display

		int nExtraRowsVal = 1;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		// The title and input area is 1.5 times the edit field height: 38 * 1.5 = 57 dp.
		iTitleAndInputHeight = convert_dp_to_px((int)(k_dp_ExcelEditFieldheight * 1.5), displayMetrics.densityDpi);

		// Above 430 dpi on both axes the title area and landscape row marker are doubled and the
		// column marker scaled by 1.8 (33 to 59); between 260 and 430 the marker is scaled by 1.2
		// (33 to 39).
		if ((displayMetrics.xdpi > 260) && (displayMetrics.ydpi > 260)) {
			if ((displayMetrics.xdpi > 430) && (displayMetrics.ydpi > 430)) {
				iExtraScale = 2;
				iTitleAndInputHeight *= 2;
				kExcelColumnMarkerHeight = (int)(kExcelColumnMarkerHeight * 1.8);
			}
			else {
				kExcelColumnMarkerHeight = (int)(kExcelColumnMarkerHeight * 1.2);
			}
		}
		/***********************************************************************************************
					LANDSCAPE
		***********************************************************************************************/
		if (displayMetrics.heightPixels < displayMetrics.widthPixels) {
			// Landscape: 5 by 7 cells, 8 by 8 above 620 px height, 10 by 13 from 750 px.
			m_nExcelRowMarkerWidth = 38;
			ExcelGridView.m_Position.m_nSizeGridViewX = 5;
			ExcelGridView.m_Position.m_nSizeGridViewY = 7;

			if (displayMetrics.heightPixels > 620) {
				m_nExcelRowMarkerWidth = 42 * iExtraScale;
				ExcelGridView.m_Position.m_nSizeGridViewX = 8;
				ExcelGridView.m_Position.m_nSizeGridViewY = 8;
			}
			if (displayMetrics.heightPixels >= 750) {
				ExcelGridView.m_Position.m_nSizeGridViewX = 10;
				ExcelGridView.m_Position.m_nSizeGridViewY = 13;
			}
		}
		/***********************************************************************************************
					PORTRAIT
		***********************************************************************************************/
		else {
			// Portrait: 4 by 12, then 4 by 22 from 800 px with two extra rows of height reserved,
			// then 5 by 28 from 1200 px with none.
			m_nExcelRowMarkerWidth = 38;
			ExcelGridView.m_Position.m_nSizeGridViewX = 4;
			ExcelGridView.m_Position.m_nSizeGridViewY = 12;
			if (displayMetrics.heightPixels >= 800) {
				nExtraRowsVal = 2;
				m_nExcelRowMarkerWidth = 38 * iExtraScale;
				ExcelGridView.m_Position.m_nSizeGridViewX = 4;
				ExcelGridView.m_Position.m_nSizeGridViewY = 22;
				if (displayMetrics.heightPixels >= 1200) {
					nExtraRowsVal = 0;
					ExcelGridView.m_Position.m_nSizeGridViewX = 5;
					ExcelGridView.m_Position.m_nSizeGridViewY = 28;
				}
			}
		}

        // Inflating main replaces any earlier views, so every header and grid view below is
        // created anew.
        setContentView(R.layout.main);
        ExcelGridView.m_Position.setGridPosFromExcelXY();


		m_ExcelFormulaButton = (Button)findViewById(R.id.formulabutton);
		m_ExcelSelectedCellEditText = (EditText) findViewById(R.id.selectedcellcontenttv);
		// Raw text input with a Go action; the editor listener below acts only on actionId
		// IME_NULL with a key-down event.
		m_ExcelSelectedCellEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        m_ExcelSelectedCellEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        m_ExcelSelectedCellEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	 @Override  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		 boolean handled = false;

        		 if ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                		// Disable the formula mode because we have pressed the tab or enter button
                		switchGridToFormulaEditMode(false);
        			// Commits the text to the cursor cell and moves down; bEnableDelete true means
        			// empty text is stored as an empty string, clearing the cell.
        			addToExcelTable(m_ExcelSelectedCellEditText.getText().toString(), kMoveDown, true);
        			handled = true;
        	        }
        		 return handled;
        	     }
        	    } );

        m_ExcelSelectedCellEditText.setOnKeyListener(new View.OnKeyListener() {
                     public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // on any key-down event switch to formula mode if the text is a formula
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                // Returning false lets the key reach the field normally.
                                if (isStringFormula(m_ExcelSelectedCellEditText.getText().toString())) {
                                	switchGridToFormulaEditMode(true);
                                }
                                return false;
                            }
                            return false;
                    } });

        m_ExcelSelectedCellEditText.addTextChangedListener(new TextWatcher() {
        	 @Override  public void afterTextChanged(Editable s) {
        		 // Typing and setText both end here, so any text starting with '=' turns formula
        		 // mode on.
        		 if (isStringFormula(s.toString())) {
        			 	switchGridToFormulaEditMode(true);
				 }
			 }
        	 	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        	 	public void onTextChanged(CharSequence s, int start, int before, int count) { }
        	});

		// the theme's action bar stands above the layout and takes its height off the display too
		TypedValue actionBarSize = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true);
		int tempHeight = displayMetrics.heightPixels - kExcelColumnMarkerHeight - iTitleAndInputHeight
			- TypedValue.complexToDimensionPixelSize(actionBarSize.data, displayMetrics);
		tempHeight -= (ExcelGridView.m_Position.m_nSizeGridViewY-1); // compensate for added space via spacing
		// For example, take a 1280 px portrait screen with a 96 px action bar, a 39 px marker, a
		// 114 px title, 28 rows and no extra rows. That gives 1280-96-39-114 = 1031, minus 27 px
		// spacing = 1004, divided by 28 = 35, plus 2 = 37 px per cell.
		m_nExcelCellHeight = (tempHeight / ( ExcelGridView.m_Position.m_nSizeGridViewY + nExtraRowsVal)) + 2;

        // Both arrays are sized by getGridSize, one entry per visible cell; the adapter's getCount
        // is the value array's length.
        m_ExcelGridview.m_ValArray = new String[ExcelGridView.m_Position.getGridSize()];
        m_ExcelGridview.m_bFormulaArray = new Boolean[ExcelGridView.m_Position.getGridSize()];

		// Width split: 720 px, a 38 px marker and 4 columns give 720 - 38 - 3 = 679, 679 / 4 = 169
		// px per cell, and the 3 px left over widen the row marker to 41.
		int tempWidth = displayMetrics.widthPixels;
		tempWidth -= m_nExcelRowMarkerWidth;
		tempWidth -= (ExcelGridView.m_Position.m_nSizeGridViewX - 1); // compensate for space via spacing
		m_nExcelCellWidth = tempWidth / ExcelGridView.m_Position.m_nSizeGridViewX;
		tempWidth -= (m_nExcelCellWidth * ExcelGridView.m_Position.m_nSizeGridViewX);
		m_nExcelRowMarkerWidth += tempWidth;

		TextView empty = new TextView(this);
		m_ExcelColHeader = new TextView[ExcelGridView.m_Position.m_nSizeGridViewX];
		m_ExcelRowHeader = new TextView[ExcelGridView.m_Position.m_nSizeGridViewY];
		m_ExcelLinearLayout = (LinearLayout)findViewById(R.id.spreadsheetlayout);
		LinearLayout rowLinearLayout = new LinearLayout(this);

		// Header cells are one pixel larger than cells so they line up with the 1 px grid spacing.
		LayoutParams cmLayoutParams = new LayoutParams(m_nExcelCellWidth + 1, kExcelColumnMarkerHeight + 1);
		LayoutParams columnMarkerLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, kExcelColumnMarkerHeight);
		LayoutParams rowMarkerLayoutParams = new LayoutParams(m_nExcelRowMarkerWidth, LayoutParams.FILL_PARENT);
		LayoutParams rMarkerLayoutParams = new LayoutParams(m_nExcelRowMarkerWidth, m_nExcelCellHeight + 1);
        LayoutParams midMarkerParams = new LayoutParams(m_nExcelRowMarkerWidth, kExcelColumnMarkerHeight);

        LinearLayout bottomll = (LinearLayout)findViewById(R.id.bottomfillerlayout);
		bottomll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	    // Row labels are 1-based: view row 0 of a window starting at sheet row 0 reads '1'.
	    for(int i = 0; i < ExcelGridView.m_Position.m_nSizeGridViewY; i++) {
			m_ExcelRowHeader[i] = new TextView(this);
			m_ExcelRowHeader[i].setText(Integer.toString(ExcelGridView.m_Position.getExcelViewYmin() + i + 1));
			m_ExcelRowHeader[i].setTextColor(Color.BLACK);
			m_ExcelRowHeader[i].setBackgroundResource(R.drawable.rowheader_style);
			m_ExcelRowHeader[i].setGravity(Gravity.CENTER);
			rowLinearLayout.addView(m_ExcelRowHeader[i], rMarkerLayoutParams);
			}
		m_ExcelLinearLayout = (LinearLayout)findViewById(R.id.spreadsheetlayout);

		m_ExcelGridview.setPadding(0, 0, 0, 0);
		m_ExcelGridview.setSelector(android.R.color.transparent);
		m_ExcelGridview.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		m_ExcelGridview.setColumnWidth(m_nExcelCellWidth);
		m_ExcelGridview.setHorizontalSpacing(1);
		m_ExcelGridview.setVerticalSpacing(1);
		m_ExcelGridview.setGravity(Gravity.CENTER);
		m_ExcelGridview.setStretchMode(GridView.NO_STRETCH);
		// The column count matches the computed width, so each grid row shows exactly one sheet
		// row of the window.
		m_ExcelGridview.setNumColumns(ExcelGridView.m_Position.m_nSizeGridViewX);
		m_ExcelGridview.setAdapter(new ExcelCellTextAdapter(this));
		m_ExcelGridview.setBackgroundResource(R.color.dgrey);
		// A long press on the grid opens excel_menu; the Excel menu item opens it too.
		registerForContextMenu(m_ExcelGridview);

		LinearLayout columnMarkerLinearLayout = (LinearLayout)findViewById(R.id.columnlayout);
		columnMarkerLinearLayout.addView(empty, midMarkerParams);
		for (int i = 0; i < ExcelGridView.m_Position.m_nSizeGridViewX; i++) {
			m_ExcelColHeader[i] = new TextView(this);
			m_ExcelColHeader[i].setGravity(Gravity.CENTER);
			// Column labels come from numToColumn for the window's first column plus i.
			m_ExcelColHeader[i].setText(m_ExcelGridview.numToColumn(ExcelGridView.m_Position.getExcelViewXmin() + i));
			m_ExcelColHeader[i].setTextColor(Color.BLACK);
			m_ExcelColHeader[i].setBackgroundResource(R.drawable.colheader_style);
			columnMarkerLinearLayout.addView(m_ExcelColHeader[i], cmLayoutParams);
		}

        rowLinearLayout.setBackgroundResource(R.color.thgrey);
		m_ExcelLinearLayout.setBackgroundResource(R.color.lightblue);
        columnMarkerLinearLayout.setBackgroundResource(R.color.thgrey);
		rowLinearLayout.setOrientation(LinearLayout.VERTICAL);
		m_ExcelLinearLayout.setOrientation(LinearLayout.VERTICAL);
		bottomll.addView(rowLinearLayout, rowMarkerLayoutParams);
		bottomll.addView(m_ExcelGridview);
		columnMarkerLinearLayout.setLayoutParams(columnMarkerLayoutParams);
		// Fills the value arrays from the sheet for the current window, so an open workbook stays
		// visible after a rebuild.
		getExcelAreaForDisplay();
		if (m_ExcelGridview.getSelectedItemPosition() > 0) {
			showExcelValueOrFormula();
		}

		// Move events are consumed so the GridView does not scroll itself; scrolling is done by
		// moving the window in the gesture detector.
		m_ExcelGridview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});
	}

	// Fills the edit field from the cursor cell: formulas with a leading '=', numbers via
	// Double.toString (3 shows as '3.0'), booleans as 1 or 0, errors as 'Error'. A missing cell
	// empties the field; a blank cell matches no case and leaves the earlier text. A formula text
	// also fires the TextWatcher, which turns formula mode on unless m_bClickProcessing is set.
	void showExcelValueOrFormula() {
    	Cell cell = getCurrentCell();
    	if (null != cell) {
        	switch (cell.getCellType()) {
        	case Cell.CELL_TYPE_FORMULA:
        		m_ExcelSelectedCellEditText.setText("=" + cell.getCellFormula());
        		break;
        	case Cell.CELL_TYPE_NUMERIC:
        		m_ExcelSelectedCellEditText.setText(Double.toString(cell.getNumericCellValue()));
        		break;
        	case Cell.CELL_TYPE_STRING:
        		m_ExcelSelectedCellEditText.setText(cell.getStringCellValue());
        		break;
        	case Cell.CELL_TYPE_ERROR:
        		m_ExcelSelectedCellEditText.setText("Error");
        		break;
        	case Cell.CELL_TYPE_BOOLEAN:
        		m_ExcelSelectedCellEditText.setText(cell.getBooleanCellValue() ? "1" : "0");
        		break;
        	}
    	}
    	else {
    		m_ExcelSelectedCellEditText.setText(null);
    	}
	}

	// Relabels headers after the window moved; both loops stop at the smaller of the grid size and
	// the header array length.
	void labelExcelRowsCols() {
		int i;

		for (i = 0; i < ExcelGridView.m_Position.m_nSizeGridViewX && i < m_ExcelColHeader.length; i++) {
			m_ExcelColHeader[i].setGravity(Gravity.CENTER);
			m_ExcelColHeader[i].setText(m_ExcelGridview.numToColumn(ExcelGridView.m_Position.getExcelViewXmin() + i));
		}
		for (i = 0; i < ExcelGridView.m_Position.m_nSizeGridViewY && i < m_ExcelRowHeader.length; i++) {
			m_ExcelRowHeader[i].setGravity(Gravity.CENTER);
			m_ExcelRowHeader[i].setText(Integer.toString(ExcelGridView.m_Position.getExcelViewYmin() + i + 1));
		}
    }

	// Stores the sheet's data extent: the number of physically present rows and the largest cell
	// count found among rows 0 to nRows - 1.
	void getCurrentExcelSheetTableSize() {
    	int nRows = m_ExcelSheet.getPhysicalNumberOfRows();
    	int r, nMaxColumns = 0;

    	for (r = 0; r < nRows; r++) {
    		Row row = m_ExcelSheet.getRow(r);
    		if (null != row) {
    			int cellCount = row.getPhysicalNumberOfCells();
    			if (cellCount > nMaxColumns) {
    				nMaxColumns = cellCount;
    			}
    		}
    	}
    	ExcelGridView.m_Position.m_nExcelDataSizeX = nMaxColumns;
    	ExcelGridView.m_Position.m_nExcelDataSizeY = nRows;
    }

	// Maps POI formula error codes to display text; any other code gives 'Unknown'.
	String getExcelErrorAsString(int iCode) {
    	String ret = "Unknown";
		if (iCode == FormulaError.DIV0.getCode()) {
			ret = "#DIV/0";
		}
		else if (iCode == FormulaError.NA.getCode()) {
			ret = "#N/A";
		}
		else if (iCode == FormulaError.NAME.getCode()) {
			ret = "#Name?";
		}
		else if (iCode == FormulaError.NULL.getCode()) {
			ret = "#NULL";
		}
		else if (iCode == FormulaError.NUM.getCode()) {
			ret = "#NUM!";
		}
		else if (iCode == FormulaError.REF.getCode()) {
			ret = "#REF!";
		}
		else if (iCode == FormulaError.VALUE.getCode()) {
			ret = "#VALUE!";
		}
    	else if (iCode == FormulaError.CIRCULAR_REF.getCode()) {
    		ret = "#CIRCULAR!";
    	}
    	return ret;
    }

	// Text for one cell: formulas are evaluated with the shared evaluator, strings returned as
	// they are, everything else formatted by DataFormatter.
	String getFormattedCellValue(Cell cell) {
		String ret;
    	switch (cell.getCellType()) {
    	case Cell.CELL_TYPE_FORMULA:
    		// formula evaluation may fail, so protect
    		try {
    		ret = m_ExcelDataFormatter.formatCellValue(cell, m_ExcelFormulaEvaluator);
    		}
    		catch (Exception e) {
    			// Formula evaluation can throw (a function it does not implement). An error result
    			// is then shown as text, any other result as the formula itself.
    			ret = Cell.CELL_TYPE_ERROR == cell.getCachedFormulaResultType() ? getExcelErrorAsString(cell.getErrorCellValue()) : m_ExcelDataFormatter.formatCellValue(cell);
    		}
    		break;
    	case Cell.CELL_TYPE_STRING:
    		ret = cell.getStringCellValue();
      		break;
    	default:
    		ret = m_ExcelDataFormatter.formatCellValue(cell);
    	}
    	return ret;
	}

	// Reloads the visible window from the sheet into the value arrays, evaluating formulas.
	// Strings and plain values get a leading space, the same as addToExcelTable writes, while
	// formula results do not. Missing rows and cells stay as clearExcelValuesArray left them.
	void getExcelAreaForDisplay() {
    	if (null == m_ExcelSheet) return;

		m_ExcelGridview.clearExcelValuesArray();
		for (int y = ExcelGridView.m_Position.getExcelViewYmin(); y < ExcelGridView.m_Position.getExcelViewYmax(); y++) {
			Row row = m_ExcelSheet.getRow(y);
			if (null == row) {
				continue;
			}
			for (int c = ExcelGridView.m_Position.getExcelViewXmin(); c < ExcelGridView.m_Position.getExcelViewXmax(); c++) {
				Cell cell = row.getCell(c);
				if (null == cell) continue;

				int x = cell.getColumnIndex();
				// The column index is checked against the window once more before it becomes a
				// grid index.
				if (x >= ExcelGridView.m_Position.getExcelViewXmin() && x < ExcelGridView.m_Position.getExcelViewXmax()) {
					int iPos = ExcelGridView.m_Position.getGridPosFromExcelXY(x, y);
					m_ExcelGridview.m_ValArray[iPos] = " ";
					switch (cell.getCellType()) {
					case Cell.CELL_TYPE_STRING:
						m_ExcelGridview.m_ValArray[iPos] += cell.getStringCellValue();
						m_ExcelGridview.m_bFormulaArray[iPos] = false;
						break;
					case Cell.CELL_TYPE_FORMULA:
						m_ExcelGridview.m_bFormulaArray[iPos] = true;
						// evaluated, or on failure shown as getFormattedCellValue says
						m_ExcelGridview.m_ValArray[iPos] = getFormattedCellValue(cell);
						break;
					default:
						m_ExcelGridview.m_ValArray[iPos] += m_ExcelDataFormatter.formatCellValue(cell);
						m_ExcelGridview.m_bFormulaArray[iPos] = false;
						break;
					}
				}
			}
		}
	}

	// Cheap reload used while dragging: formulas show '...', numbers are raw Double.toString text
	// without style formats or a leading space. The 50 ms budget is checked after each row, so
	// later rows stay empty until a fling runs the full reload.
	void getExcelAreaForDisplayFast() {
    	if (null == m_ExcelSheet) return;

		long timestart = System.currentTimeMillis();
		m_ExcelGridview.clearExcelValuesArray();
		for (int y = ExcelGridView.m_Position.getExcelViewYmin(); y < ExcelGridView.m_Position.getExcelViewYmax(); y++) {
			Row row = m_ExcelSheet.getRow(y);
			if (null == row) {
				continue;
			}
			for (int c = ExcelGridView.m_Position.getExcelViewXmin(); c < ExcelGridView.m_Position.getExcelViewXmax(); c++) {
				Cell cell = row.getCell(c);
				if (null == cell) continue;

				int x = cell.getColumnIndex();
				if (x >= ExcelGridView.m_Position.getExcelViewXmin() && x < ExcelGridView.m_Position.getExcelViewXmax()) {
					int iPos = ExcelGridView.m_Position.getGridPosFromExcelXY(x, y);
					switch (cell.getCellType()) {
					case Cell.CELL_TYPE_STRING:
						m_ExcelGridview.m_ValArray[iPos] = cell.getStringCellValue();
						break;
					case Cell.CELL_TYPE_FORMULA:
						m_ExcelGridview.m_ValArray[iPos] = "...";
						break;
					case Cell.CELL_TYPE_NUMERIC:
						m_ExcelGridview.m_ValArray[iPos] = Double.toString(cell.getNumericCellValue());
						break;
					case Cell.CELL_TYPE_BLANK:
						m_ExcelGridview.m_ValArray[iPos] = null;
						break;
					case Cell.CELL_TYPE_ERROR:
						m_ExcelGridview.m_ValArray[iPos] = "Error";
					}
				}
			}
			// keep scrolling responsive: stop filling after 50 ms
			long timenow = System.currentTimeMillis();
			if (timenow - timestart > 50) {
				break;
			}
		}
	}

	// Re-evaluates every visible formula cell with a new evaluator, so no result cached in the
	// shared one is reused. The shared cursor is set to each index only to turn it into sheet
	// column and row, then restored. Numbers use %f in the default locale, e.g. 2.5 becomes
	// '2.500000'.
	void updateVisibleExcelFormulas() {
		if (null == m_ExcelWorkbook) return;
		FormulaEvaluator evaluator = m_ExcelWorkbook.getCreationHelper().createFormulaEvaluator();

    	int iPosSave = ExcelGridView.m_Position.getGridPosition();
		for (int i = 0; i < m_ExcelGridview.m_bFormulaArray.length; i++) {
			if (m_ExcelGridview.m_bFormulaArray[i]) {
				ExcelGridView.m_Position.setGridPos(i);
				int x = ExcelGridView.m_Position.getExcelPosX();
				int y = ExcelGridView.m_Position.getExcelPosY();
				CellValue cellValue;
				Row row = m_ExcelSheet.getRow(y);
				if (null != row) {
					Cell cell = row.getCell(x);
					if (cell != null) {
						if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
				    		try {
							cellValue = evaluator.evaluate(cell);
							switch (cellValue.getCellType())
					        {
					            case Cell.CELL_TYPE_BOOLEAN:
					            	m_ExcelGridview.m_ValArray[i] = cellValue.getBooleanValue() ? "1" : "0";
					            	break;
					            case Cell.CELL_TYPE_NUMERIC:
					            	String txt = String.format("%f",cellValue.getNumberValue());
									m_ExcelGridview.m_ValArray[i] = txt;
					            	break;
					            case Cell.CELL_TYPE_STRING:
									m_ExcelGridview.m_ValArray[i] = cellValue.getStringValue();
									break;
					            case Cell.CELL_TYPE_BLANK:
									m_ExcelGridview.m_ValArray[i] = null;
									break;
					            case Cell.CELL_TYPE_ERROR:
									m_ExcelGridview.m_ValArray[i] = getExcelErrorAsString(cellValue.getErrorValue());
									break;
					        }
				    		 }
				    		// a formula that cannot be evaluated keeps the text it shows
				    		catch (StackOverflowError | RuntimeException e) {}
						}
						else {
							String txt = String.format("Cell %d %d no Formula",x, y);
							Log.d("ERROR",txt);
						}
					}
				}
			}
		}
		// Restores the cursor the loop moved.
		ExcelGridView.m_Position.setGridPos(iPosSave);
	}

	// Loads m_ExcelfileName: .xlsx through XSSF, anything else through HSSF, always sheet 0. The
	// window title is set first. Any error is only logged, and by then the grid has already been
	// cleared.
	void loadExcelFile() {
		String txt = m_AppName;
		if (null != m_ExcelfileName && m_ExcelfileName.length() > 0) {
			txt += " - " +  m_ExcelfileName;
		}
		if (null != m_ConnectedDeviceName) {
			txt += ": " + m_ConnectedDeviceName;
		}
 		setTitle(txt);

		try {
	       	m_ExcelGridview.clearExcelValuesArray();
	    	File file = new File(m_ExcelfileName);
	    	long filelength = file.length();
	    	Log.d(EXCELTAG, "Excel filelength " + filelength);
			FileInputStream aExcelFileInputStream = new FileInputStream(m_ExcelfileName);

			Log.d(EXCELTAG, "m_ExcelWorkbook Start ");

			// .xls is read as HSSF, .xlsx as XSSF
			String lowerFileName = m_ExcelfileName.toLowerCase();
			// Defaults to HSSF, so a name with neither ending is read as .xls.
			m_bExcel_hssf = true;
			if (lowerFileName.endsWith(".xls")) {
				m_bExcel_hssf = true;
			}
			else if (lowerFileName.endsWith(".xlsx")) {
				m_bExcel_hssf = false;
			}

			if (m_bExcel_hssf) {
				m_ExcelWorkbook = new HSSFWorkbook(aExcelFileInputStream);
			}
			else {
				Log.d(EXCELTAG, "XSSFWorkbook read start");
				m_ExcelWorkbook = new XSSFWorkbook(aExcelFileInputStream);
				Log.d(EXCELTAG, "XSSFWorkbook read end");
			}

			m_ExcelSheet =  m_ExcelWorkbook.getSheetAt(0);
			// The evaluator belongs to this workbook and is recreated with it, since
			// getFormattedCellValue uses it.
			m_ExcelFormulaEvaluator = m_ExcelWorkbook.getCreationHelper().createFormulaEvaluator();

			getCurrentExcelSheetTableSize();
			getExcelAreaForDisplay();
	    }
	    catch (Exception e)	{
            Log.d(EXCELTAG,"error "+e.getMessage());
	    }
	}

	// Starts an empty HSSF workbook with one sheet named m_AppName, names it 'Disto_' plus a
	// timestamp and '.xls' under external storage, and resets the cursor and data extent. Nothing
	// reaches disk until a save.
	void newExcelFile() {
		Time timer = new Time();
		timer.setToNow();

		File filedir = Environment.getExternalStorageDirectory();
		m_ExcelfileName = filedir.getAbsolutePath() + File.separatorChar + "Disto_" + timer.format2445() +".xls";
        TextView textview = (TextView)findViewById(R.id.textViewInfo);
        if (null != textview) {
        	String txt = "";
        	if (null != m_ExcelfileName && m_ExcelfileName.length() > 0) {
        		txt = m_ExcelfileName;
        	}
    		if (null != m_ConnectedDeviceName) {
    			txt += ": " + m_ConnectedDeviceName;
    		}

        	textview.setText(txt);
        }
		m_ExcelGridview.clearExcelValuesArray();
	    m_ExcelWorkbook = new HSSFWorkbook();
	    m_ExcelSheet = m_ExcelWorkbook.createSheet(m_AppName);
	    m_ExcelFormulaEvaluator = m_ExcelWorkbook.getCreationHelper().createFormulaEvaluator();
		m_ExcelGridview.setSelection(0);
		ExcelGridView.m_Position.clearExcelDataInfo();
		getCurrentExcelSheetTableSize();
	}

	// Returns the cursor cell, creating the workbook, row and cell as needed; each created row or
	// cell raises the dirty counter by one.
	Cell getCurrentCellOrCreate() {
		if (null == m_ExcelWorkbook) {
			newExcelFile();
		}

		int x = ExcelGridView.m_Position.getExcelPosX();
		int y = ExcelGridView.m_Position.getExcelPosY();
		Row row = m_ExcelSheet.getRow(y);
		if (null == row) {
			row = m_ExcelSheet.createRow(y);
			m_nExcelDataDirty++;
		}

		Cell cell = row.getCell(x);
		if (cell == null) {
			cell = row.createCell(x);
			m_nExcelDataDirty++;
		}
		return cell;
}

	// Same lookup without creating anything; null when there is no workbook, row or cell.
	Cell getCurrentCell() {
		Cell cell = null;
		if (null != m_ExcelWorkbook) {
			int x = ExcelGridView.m_Position.getExcelPosX();
			int y = ExcelGridView.m_Position.getExcelPosY();
			Row row = m_ExcelSheet.getRow(y);
			if (null != row) {
				cell = row.getCell(x);
			}
		}
		return cell;
	}

	// Builds an Excel number format with n zero decimals: 3 gives '0.000', 0 or a negative count
	// gives '0'.
	String getMetricFormatString(int nMetricDezimals) {
		String s;
		int i;
		if (nMetricDezimals > 0) {
			s = "0.";
			for (i = 0; i < nMetricDezimals; i++) {
				s += "0";
			}
		}
		else {
			s = "0";
		}
		return s;
	}

	// Stores text typed for the cursor cell and moves the cursor by eMove. Numeric text becomes a
	// number, '=' text a formula at the target taken when formula mode began, anything else a
	// string. Empty text with bEnableDelete false only moves.
	void addToExcelTable(String value, int eMove, boolean bEnableDelete) {
		if (value.length() == 0 && !bEnableDelete) {
			switch (eMove) {
			case kMoveDown: ExcelGridView.m_Position.down();
				break;
			case kMoveRight: ExcelGridView.m_Position.right();
				break;
			}
			if (eMove != kNoMove) {
				showExcelValueOrFormula();
			}
			m_ExcelGridview.invalidateViews();
			return;
		}

		Cell cell;
		if (isStringNumeric(value)) {
			cell = getCurrentCellOrCreate();
			// Comma decimals are accepted: '1,5' is stored as 1.5.
			double dval = Double.valueOf(value.replace(',', '.'));
			cell.setCellValue(dval);
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			m_ExcelFormulaEvaluator.notifyUpdateCell(cell);
			m_ExcelGridview.m_bFormulaArray[ExcelGridView.m_Position.getGridPosition()] = false;
		}
		else if (isStringFormula(value)) {
			// The whole formula is uppercased, so 'sum(a1:a3)' is stored as SUM(A1:A3).
			String s = value.toUpperCase();
			int x = ExcelGridView.m_Position.getExcelPosX();
			int y = ExcelGridView.m_Position.getExcelPosY();
			// Clicks in formula mode move the cursor onto referenced cells, so it is set back to
			// the formula's own cell before writing.
			if (x != m_ExcelFormulaTargetX || y != m_ExcelFormulaTargetY) {
				ExcelGridView.m_Position.setGridPosX(m_ExcelFormulaTargetX);
				ExcelGridView.m_Position.setGridPosY(m_ExcelFormulaTargetY);
			}
			cell = getCurrentCellOrCreate();
	    	try {
				m_ExcelGridview.m_bFormulaArray[ExcelGridView.m_Position.getGridPosition()] = true;
				cell.setCellFormula(s.substring(1)); // get rid of the leading '='
				m_ExcelFormulaEvaluator.notifyUpdateCell(cell);
	    	}
	    	catch (Exception e) {
	    		// a formula that does not parse is not stored, which the user is told
	    		displayToastLong(e.getMessage());
	    	}
		}
		 else {
			cell = getCurrentCellOrCreate();
			cell.setCellValue(value);
			cell.setCellType(Cell.CELL_TYPE_STRING);
			m_ExcelFormulaEvaluator.notifyUpdateCell(cell);
			m_ExcelGridview.m_bFormulaArray[ExcelGridView.m_Position.getGridPosition()] = false;
		}
		// Formulas in view are refreshed first, then the edited cell's text is shown with the
		// leading space the grid uses.
		updateVisibleExcelFormulas();
		m_ExcelGridview.m_ValArray[ExcelGridView.m_Position.getGridPosition()] = " " + getFormattedCellValue(cell);
		switch (eMove) {
		case kMoveDown: ExcelGridView.m_Position.down();
			break;
		case kMoveRight: ExcelGridView.m_Position.right();
			break;
		}
		if (eMove != kNoMove) {
			showExcelValueOrFormula();
		}
		m_ExcelGridview.invalidateViews();
	}

	/*
	 * Returns text-value from added cell
	 */
	String addMeasurementToExcelTable(String value, String unit, boolean bMetric, int nMetricDezimals) {
		String s;
		CellStyle style;
			try {
			Cell cell = getCurrentCellOrCreate();
			if (bMetric) {
				String formatstring = getMetricFormatString(nMetricDezimals);
				if (null != unit) {
					// A char plus a String concatenates to a String, so '0.000' with unit 'm'
					// becomes '0.000 m'.
					formatstring += ' ' + unit;
				}
				int nIndexStyle = isCellStyleInExcelWorkbook(formatstring);

				if (-1 == nIndexStyle) {
					DataFormat dataFormat = m_ExcelWorkbook.createDataFormat();
					style = m_ExcelWorkbook.createCellStyle();
					style.setDataFormat(dataFormat.getFormat(formatstring));
				}
				else {
					style = m_ExcelWorkbook.getCellStyleAt(nIndexStyle);
				}
				// Comma decimals are turned into points before parsing.
				cell.setCellValue(Double.parseDouble(value.replace(',', '.')));
				cell.setCellStyle(style);
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
				m_ExcelFormulaEvaluator.notifyUpdateCell(cell);
			}
			else {
				cell.setCellType(Cell.CELL_TYPE_STRING);
				if (null == unit) {
					cell.setCellValue(value);
				}
				else {
					cell.setCellValue(value + unit);
				}
				m_ExcelFormulaEvaluator.notifyUpdateCell(cell);
			}

			// Extent and dirty count are updated for every measurement stored.
			getCurrentExcelSheetTableSize();
			m_nExcelDataDirty++;
			if (ExcelGridView.m_Position.getGridPosition() < m_ExcelGridview.m_bFormulaArray.length) {
				m_ExcelGridview.m_bFormulaArray[ExcelGridView.m_Position.getGridPosition()] = false;
			}
			// A new formatter applies the cell's style, so the returned text shows the chosen
			// decimals.
			DataFormatter dataFormater = new DataFormatter();
			s = dataFormater.formatCellValue(cell);
			}
		catch (Throwable e) {
			Log.e("DISTOtransfer", "addMeasurementToExcelTable " + e.toString());
			s = "";
		}
		return s;
	}

	// Grid adapter: one TextView per m_ValArray entry, white, with the cursor cell green. Clicks
	// move the cursor, or in formula mode insert the clicked cell's reference into the edit field.
	public class ExcelCellTextAdapter extends BaseAdapter {
		private Context m_context;

		public ExcelCellTextAdapter(Context localContext) {
			super();
			m_context = localContext;
		    }
		public int getCount() {
			return m_ExcelGridview.m_ValArray.length;
		    }
		/**
		 * getItem and getItemId carry no per-cell data; the views read m_ValArray directly.
		 */
		public Object getItem(final int position) {
			return this;
		    }
		public long getItemId(int position) {
			return 0;
		    }
	    public View getView(final int position, View convertView, ViewGroup parent) {
			m_bExcelFilelistVisible = false;
			TextView textview;
			// Recycled views keep their layout params; only new ones get the cell size.
			if (convertView == null) {
				textview = new TextView(m_context);
				textview.setLayoutParams(new GridView.LayoutParams(m_nExcelCellWidth, m_nExcelCellHeight));
				textview.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				textview = (TextView) convertView;
			}

			textview.setTextColor(Color.BLACK);
			textview.setText(m_ExcelGridview.m_ValArray[position]);
			textview.setBackgroundColor(Color.WHITE);
			// The cursor cell is painted green and remembered, so a later click can repaint it
			// white.
			if (position == ExcelGridView.m_Position.getGridPosition()) {
				textview.setBackgroundColor(Color.GREEN);
				m_LastClickedCellTextView = textview;
			}
			final TextView cellView = textview;
			textview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try {
					if (!m_bExcelFormulaEditorMode) {
						// hide keyboard after click a cell, maybe user wants enter the value on disto
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_ExcelSelectedCellEditText.getWindowToken(), 0);
					}

					if (m_LastClickedCellTextView != null) {
						m_LastClickedCellTextView.setBackgroundColor(Color.WHITE);
					}
					m_LastClickedCellTextView = cellView;
					ExcelGridView.m_Position.setGridPos(position);
					if (m_bExcelFormulaEditorMode) {
						int x = ExcelGridView.m_Position.getExcelPosX();
						int y = ExcelGridView.m_Position.getExcelPosY();
						// Clicking the formula's own cell only marks it; any other cell puts its
						// reference, numToColumn(x) followed by y + 1, over the current selection
						// in the edit field, e.g. row index 4 gives row label 5.
						if (x == m_ExcelFormulaTargetX && y == m_ExcelFormulaTargetY) {
							cellView.setBackgroundColor(Color.GREEN);
						}
						else {
							cellView.setBackgroundColor(Color.RED);
							String label = m_ExcelGridview.numToColumn(x);
							label += Integer.toString(y + 1);
							int start = m_ExcelSelectedCellEditText.getSelectionStart();
							int end = m_ExcelSelectedCellEditText.getSelectionEnd();
							m_ExcelSelectedCellEditText.getText().replace(Math.min(start, end), Math.max(start, end),label, 0, label.length());
						}
					}
					else {
						// The flag stops the setText in showExcelValueOrFormula from switching
						// into formula mode through the TextWatcher.
						m_bClickProcessing = true;
						showExcelValueOrFormula();
						cellView.setBackgroundColor(Color.GREEN);
						m_bClickProcessing = false;
					}
					}
					catch (Exception e) {

					}
				}});
			return textview;
	    }
	}


	// Turns drags into moves of the visible window by one column or row per event, and reloads
	// with formulas evaluated on a fling after a drag.
	private class ExcelGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private boolean m_bScrolled;

		public ExcelGestureDetector() {
			super();
			m_bScrolled = false;
		    }
		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// m_bScrolled is not reset here, so every later fling reloads as well.
			if (m_bScrolled) {
				Log.d("DISTOtransfer","onFling update Everything");
				updateVisibleExcelFormulas();
				getExcelAreaForDisplay();
				m_ExcelGridview.invalidateViews();
			}
			return true;
	    }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (m_bExcelFilelistVisible) return false;

			boolean bRet = true;
			// The squared length is compared with 90, so a 6 by 7 px step (36 + 49 = 85) is
			// ignored while a 10 by 0 px step (100) counts.
			double dCarthesicLength = distanceX * distanceX + distanceY * distanceY;
			if (dCarthesicLength > SCROLL_MIN_DISTANCE) {
				int nSegment;
				try {
				bRet = false;
				m_bScrolled = true;
				// distanceX and distanceY are old minus new position; adding 180 degrees maps
				// atan2 onto 0 to 360. E.g. distanceX 10, distanceY 0 gives 180 degrees, segment
				// 8, scrollRight.
				double dAngle  = Math.atan2(distanceY, distanceX);
				dAngle = (dAngle * 180 / Math.PI);
				dAngle += 180;

				// split the scroll direction into 16 sectors
				nSegment = (int)((dAngle/360.0)*16);
				// Sectors 0, 1 and 15 move left, 3 to 5 up, 7 to 9 right, 11 to 13 down, and 2, 6,
				// 10 and 14 move diagonally.
				switch (nSegment) {
					case  0:
					case  1:
					case 15:
						ExcelGridView.m_Position.scrollLeft();
						break;
					case  2:
						ExcelGridView.m_Position.scrollLeft();
						ExcelGridView.m_Position.scrollUp();
						break;
					case  3:
					case  4:
					case  5:
						ExcelGridView.m_Position.scrollUp();
						break;
					case  6:
						ExcelGridView.m_Position.scrollUp();
						ExcelGridView.m_Position.scrollRight();
						break;
					case  7:
					case  8:
					case  9:
						ExcelGridView.m_Position.scrollRight();
						break;
					case 10:
						ExcelGridView.m_Position.scrollRight();
						ExcelGridView.m_Position.scrollDown();
						break;
					case 11:
					case 12:
					case 13:
						ExcelGridView.m_Position.scrollDown();
						break;
					case 14:
						ExcelGridView.m_Position.scrollDown();
						ExcelGridView.m_Position.scrollLeft();
						break;
					}
				// Only a real window move relabels and refills; the fast fill keeps dragging
				// responsive.
				if (ExcelGridView.m_Position.m_bOffsetChanged) {
					ExcelGridView.m_Position.m_bOffsetChanged = false;
					labelExcelRowsCols();
					getExcelAreaForDisplayFast();
					m_ExcelGridview.invalidateViews();
					bRet = true;
				}
				}
				catch (Exception ex) {
				}
			}
			// True means dispatchTouchEvent swallows the event: small steps and steps that moved
			// the window are consumed, large steps that left the window in place go on to the
			// views.
			return bRet;
	    }
	}

	// Built during activity construction on the main thread, whose looper the detector uses.
	private GestureDetector m_ScrollGestureDetector = new GestureDetector(new ExcelGestureDetector());

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
       // Every touch goes to the gesture detector first; when it reports the event handled, false
       // is returned without dispatching to any view, otherwise normal dispatch runs.
       return !m_ScrollGestureDetector.onTouchEvent(ev) ? super.dispatchTouchEvent(ev) : false;
	}
}
