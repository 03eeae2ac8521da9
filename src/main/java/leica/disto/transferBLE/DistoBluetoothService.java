/*
 * Keeps one connection at a time to a meter and moves it through NONE, IDLE, CONNECTING and
 * CONNECTED, posting each change to the handler. connect picks the transport: serial work runs on
 * SerialThread, LE work in m_GattCallback. Both feed raw bytes into onMeterData, which joins them
 * into lines for onMeterLine, and that turns each line into a handler message, measurements going
 * through formatMeasurement with the settings UpdateDistoSettings read. Commands go out through
 * SendCommand and write, which send nothing unless the state is CONNECTED. The service's monitor
 * guards the state, the current thread or GATT, and the line buffer.
 */
package leica.disto.transferBLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/***********************************************************************************************************************
	Connects to a DISTO over classic Bluetooth serial (mode 0) or Bluetooth LE (mode 1), sends it commands and hands
	what it sends to the activity's handler.

	Wire format, alike for both transports: ASCII lines that end in CR LF. Over serial they travel on the RFCOMM
	socket. Over LE the app writes its commands to kCommandCharacteristic and the meter notifies its lines on
	kEventCharacteristic, split into pieces of at most 20 bytes, so lines are joined here for both transports.
************************************************************************************************************************/
public class DistoBluetoothService {
	private static final String TAG = "DistoBluetoothService";

	// states, as DISTOtransfer's MESSAGE_STATE_CHANGE switch reads them
	static final int STATE_NONE       = 0;
	static final int STATE_IDLE       = 1;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED  = 3;

	static final int MODE_SERIAL = 0;
	static final int MODE_BLE    = 1;

	// arg1 of MESSAGE_BLUETOOTH_ERROR
	static final int ERROR_SOCKET  = 1;
	static final int ERROR_CLOSE   = 2;
	static final int ERROR_STREAMS = 3;
	static final int ERROR_WRITE   = 4;

	// serial port profile
	static final UUID kSerialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// the meter's LE service, its two characteristics, and the standard client configuration descriptor
	static final UUID kDistoServiceUuid = UUID.fromString("d0039537-75ec-498a-802e-3c3964ff7e80");
	static final UUID kCommandCharacteristic = UUID.fromString("abec3f08-2dc1-42c1-b3a4-b3a828db413e");
	static final UUID kEventCharacteristic = UUID.fromString("d1b7a4b8-bb65-4860-bcc3-c65a14852f29");
	static final UUID kClientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static final String kLineEnd = "\r\n";
	// commands to the meter; the numbers are those of SendCommand
	static final String kCmdIdentify     = "TYPE?";
	static final String kCmdMeasure      = "MEASURE";       // 2
	static final String kCmdMeasureAngle = "MEASURE ANGLE"; // 3
	static final String kCmdLaserOn      = "LASER ON";      // 7
	static final String kCmdLaserOff     = "LASER OFF";     // 8
	// lines from the meter
	static final String kMsgType        = "TYPE";  // TYPE <type 0..3>, the answer to kCmdIdentify
	static final String kMsgMeasurement = "MEAS";  // MEAS <distance> <unit: m cm mm ft in> [<angle in degrees>]
	static final String kMsgKey         = "KEY";   // KEY <navigation key code>
	static final String kMsgError       = "ERR";   // ERR <error code>
	static final String kMsgLaser       = "LASER"; // LASER <0|1>, the answer to the laser commands

	// the units a DISTO shows and their length in metres; the first three are metric
	static final String[] kUnits = { "m", "cm", "mm", "ft", "in" };
	/**
	 * Indexed like kUnits, so a reading converts to metres by one multiplication: 12 ft gives 12 ×
	 * 0.3048 = 3.6576 m.
	 */
	static final double[] kUnitMetres = { 1, 0.01, 0.001, 0.3048, 0.0254 };
	// kDistoMetric 1 to 4 (0 keeps the meter's own): the unit index and the decimals
	private static final int[] kMetricUnit = { 0, 0, 1, 2, 2 };
	/**
	 * Index 0 of both tables is never read, as format 0 keeps the meter's own text.
	 */
	private static final int[] kMetricDecimals = { 0, 3, 1, 1, 0 };

	public BluetoothAdapter m_BluetoothAdapter = null;
	public DistoMachine m_DistoMachine = new DistoMachine();
	// set before a distance-only measurement: the angle of the next measurement is dropped
	static boolean m_bSupressNextAngleMeasurement = false;
	/**
	 * Read only by connectionLost: when set, a lost connection leaves the state IDLE instead of
	 * connecting again.
	 */
	boolean m_bDisableAutoReconnect = false;

	private final Context m_Context;
	private Handler m_Handler;
	private int m_nState = STATE_NONE;
	private BluetoothDevice m_Device;
	private int m_nMode = MODE_SERIAL;
	private SerialThread m_SerialThread;
	/**
	 * Volatile because the GATT callbacks compare against it without taking the monitor.
	 */
	private volatile BluetoothGatt m_Gatt;
	private BluetoothGattCharacteristic m_CommandCharacteristic;
	/**
	 * Holds a partial line between chunks; it is cleared on each connect so leftovers of an
	 * earlier connection are not joined to new data.
	 */
	private final StringBuilder m_Line = new StringBuilder();

	// the settings that a measurement follows
	private boolean m_bSendEnter;
	private boolean m_bSendTab;
	private boolean m_bSendUnits;
	private int m_nMetricFormat;
	private int m_nImperialFormat;

	public DistoBluetoothService(Context context, Handler handler) {
		// The application context is kept, not the activity's, since replaceHandler lets the
		// service serve a later activity.
		m_Context = context.getApplicationContext();
		m_Handler = handler;
		// Settings are read once here; after the settings change, UpdateDistoSettings must be
		// called again for measurements to follow them.
		UpdateDistoSettings(m_Context);
	}

	public synchronized void replaceHandler(Handler handler) {
		// Every later message, including state changes, goes to the new handler.
		m_Handler = handler;
	}

	public synchronized int getState() {
		return m_nState;
	}

	private synchronized void setState(int state) {
		m_nState = state;
		// Posted on every call, even when the state does not change.
		m_Handler.obtainMessage(DISTOtransfer.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public void UpdateDistoSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// the defaults are those of res/xml/preferences.xml
		m_bSendEnter = prefs.getBoolean(context.getString(R.string.kDistoEnter), true);
		m_bSendTab = prefs.getBoolean(context.getString(R.string.kDistoTab), false);
		m_bSendUnits = prefs.getBoolean(context.getString(R.string.kDistoUnits), true);
		// The formats are stored as strings and parsed; their meaning is chosen in
		// formatMeasurement.
		m_nMetricFormat = Integer.parseInt(prefs.getString(context.getString(R.string.kDistoMetric), "0"));
		m_nImperialFormat = Integer.parseInt(prefs.getString(context.getString(R.string.kDistoImperial), "0"));
	}

	public synchronized void connect(BluetoothDevice device, int mode) {
		// Any earlier connection is closed first, so only one thread or GATT ever reports for the
		// service.
		closeConnection();
		m_Device = device;
		m_nMode = mode;
		m_Line.setLength(0);
		setState(STATE_CONNECTING);
		if (MODE_BLE == mode) {
			// autoConnect false asks for a direct connection; the result arrives in
			// m_GattCallback's onConnectionStateChange.
			m_Gatt = device.connectGatt(m_Context, false, m_GattCallback);
			return;
		}
		// Only the socket is made here; its blocking connect runs on SerialThread so this call
		// returns at once.
		BluetoothSocket socket;
		try {
			socket = device.createRfcommSocketToServiceRecord(kSerialPortUuid);
		}
		catch (IOException e) {
			Log.e(TAG, "socket", e);
			sendBluetoothError(ERROR_SOCKET);
			setState(STATE_IDLE);
			return;
		}
		m_SerialThread = new SerialThread(socket);
		m_SerialThread.start();
	}

	public synchronized void stop() {
		// Called with the monitor held, so a failing serial thread waits and then finds itself no
		// longer current.
		closeConnection();
		setState(STATE_NONE);
	}

	private void closeConnection() {
		// Closing the socket ends a read or connect blocked in the thread; its catch then waits
		// for the monitor held by the caller and by then sees m_SerialThread null, so it ends
		// quietly.
		if (null != m_SerialThread) {
			m_SerialThread.cancel();
			m_SerialThread = null;
		}
		if (null != m_Gatt) {
			// forgotten first, so that its disconnection is not taken for a lost connection
			BluetoothGatt gatt = m_Gatt;
			m_Gatt = null;
			gatt.disconnect();
			gatt.close();
		}
		m_CommandCharacteristic = null;
	}

	/**
	 * Any number other than 2, 3, 7 or 8 is ignored without a message.
	 */
	public void SendCommand(int command) {
		String line;
		switch (command) {
			case 2: line = kCmdMeasure; break;
			case 3: line = kCmdMeasureAngle; break;
			case 7: line = kCmdLaserOn; break;
			case 8: line = kCmdLaserOff; break;
			default: return;
		}
		write(line);
	}

	private void write(String line) {
		// US-ASCII with CR LF appended: "MEASURE ANGLE", the longest command, becomes 15 bytes.
		byte[] bytes = (line + kLineEnd).getBytes(StandardCharsets.US_ASCII);
		SerialThread thread;
		BluetoothGatt gatt;
		BluetoothGattCharacteristic characteristic;
		// The references are copied under the lock and used after it, so a slow socket write does
		// not hold up onMeterData on the reading thread.
		synchronized (this) {
			if (STATE_CONNECTED != m_nState) {
				return;
			}
			thread = m_SerialThread;
			gatt = m_Gatt;
			characteristic = m_CommandCharacteristic;
		}
		if (null != thread) {
			thread.write(bytes);
		}
		else if (null != gatt) {
			characteristic.setValue(bytes);
			// False means the write could not be queued; completion of a queued write is not
			// waited for.
			if (!gatt.writeCharacteristic(characteristic)) {
				sendBluetoothError(ERROR_WRITE);
			}
		}
	}

	private void connected() {
		// The device name is posted before the state becomes CONNECTED, and write checks that
		// state, so the identify command below is only sent after setState.
		Message msg = m_Handler.obtainMessage(DISTOtransfer.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DISTOtransfer.DEVICE_NAME, m_Device.getName());
		msg.setData(bundle);
		m_Handler.sendMessage(msg);
		setState(STATE_CONNECTED);
		// the meter answers with its type, which picks the texts of its errors
		write(kCmdIdentify);
	}

	private void connectionLost() {
		Message msg = m_Handler.obtainMessage(DISTOtransfer.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(DISTOtransfer.TOAST, m_Context.getString(R.string.bluetooth_connection_lost));
		msg.setData(bundle);
		m_Handler.sendMessage(msg);
		setState(STATE_IDLE);
		// The same device and transport are tried again, which posts CONNECTING right after IDLE.
		if (!m_bDisableAutoReconnect) {
			connect(m_Device, m_nMode);
		}
	}

	// a connection that could not be made: told, closed, and the state back to idle
	private synchronized void connectionFailed(int error) {
		// Runs with the monitor held, so the state cannot change between closing and going back to
		// IDLE.
		sendBluetoothError(error);
		closeConnection();
		setState(STATE_IDLE);
	}

	private void sendBluetoothError(int error) {
		m_Handler.obtainMessage(DISTOtransfer.MESSAGE_BLUETOOTH_ERROR, error, -1).sendToTarget();
	}

	// bytes from either transport; each complete line is handled
	synchronized void onMeterData(byte[] data, int length) {
		// Only the first length bytes are read, as SerialThread reuses a partly filled buffer.
		// Chunks "MEAS 1.2" and "34 m\r\n" give one line "MEAS 1.234 m"; trim drops the CR, and
		// each byte maps to a char from 0 to 255.
		for (int i = 0; i < length; i++) {
			char c = (char)(data[i] & 0xff);
			if ('\n' == c) {
				onMeterLine(m_Line.toString().trim());
				m_Line.setLength(0);
			}
			else {
				m_Line.append(c);
			}
		}
	}

	void onMeterLine(String line) {
		// "MEAS 2.5 m 12.3" splits into MEAS, 2.5, m and 12.3, so the fourth part is the angle; an
		// empty line gives one empty part and falls to default.
		String[] parts = line.split("\\s+");
		try {
			switch (parts[0]) {
				case kMsgMeasurement:
					BleDistoMeasurementFormat measurement = formatMeasurement(parts[1], parts[2], parts.length > 3 ? parts[3] : null);
					m_Handler.obtainMessage(DISTOtransfer.MESSAGE_RESULT, measurement).sendToTarget();
					break;
				case kMsgKey:
					m_Handler.obtainMessage(DISTOtransfer.MESSAGE_KEYBOARD, Integer.parseInt(parts[1]), -1).sendToTarget();
					break;
				case kMsgError:
					m_Handler.obtainMessage(DISTOtransfer.MESSAGE_DISTOERROR, Integer.parseInt(parts[1]), -1).sendToTarget();
					break;
				case kMsgType:
					// Stored on the shared DistoMachine so the error texts can be picked by type.
					m_DistoMachine.mDistoType = Integer.parseInt(parts[1]);
					break;
				default:
					// the laser's state needs nothing: the activity keeps its own
					break;
			}
		}
		catch (RuntimeException e) {
			// A missing field, a bad number or an unknown unit throws here; the line is logged and
			// dropped, and later lines are still read.
			Log.w(TAG, "unreadable line from the DISTO: " + line);
		}
	}

	// the measurement as the settings want it in the sheet
	BleDistoMeasurementFormat formatMeasurement(String distance, String unit, String angle) {
		BleDistoMeasurementFormat m = new BleDistoMeasurementFormat();
		// An unknown unit gives -1, and the array access throws, which onMeterLine catches.
		int nUnit = Arrays.asList(kUnits).indexOf(unit);
		double dMetres = Double.parseDouble(distance) * kUnitMetres[nUnit];
		m.m_bMetric = nUnit < 3;
		// Units m, cm and mm are metric; ft and in fall to the imperial branches.
		if (m.m_bMetric) {
			if (0 == m_nMetricFormat) {
				m.m_Distance = distance;
				int nDot = distance.indexOf('.');
				// The decimals are counted from the text: "1.20" gives 2, "3" gives 0.
				m.m_nExcelFormatDezimals = nDot < 0 ? 0 : distance.length() - nDot - 1;
			}
			else {
				nUnit = kMetricUnit[m_nMetricFormat];
				m.m_nExcelFormatDezimals = kMetricDecimals[m_nMetricFormat];
				// Locale.US keeps a dot as decimal point whatever the phone's language. "1.234" m
				// with format 2 is cm with 1 decimal: 1.234 / 0.01 gives "123.4".
				m.m_Distance = String.format(Locale.US, "%." + m.m_nExcelFormatDezimals + "f", dMetres / kUnitMetres[nUnit]);
			}
			unit = kUnits[nUnit];
		}
		else if (2 == m_nImperialFormat) {
			// feet, inches and sixteenths
			long nSixteenths = Math.round(dMetres / kUnitMetres[4] * 16);
			// 192 sixteenths make a foot. 40.3 in gives 644.8, rounded to 645: 645 / 192 = 3 feet,
			// 69 / 16 = 4 inches, 69 % 16 = 5, so "3' 4 5/16".
			m.m_Distance = (nSixteenths / 192) + "' " + (nSixteenths % 192 / 16);
			if (0 != nSixteenths % 16) {
				m.m_Distance += " " + (nSixteenths % 16) + "/16";
			}
			// The unit is the inch sign even though the text holds feet as well.
			unit = "\"";
		}
		else if (1 == m_nImperialFormat) {
			// Inches with two decimals: 3.6576 m gives "144.00".
			m.m_Distance = String.format(Locale.US, "%.2f", dMetres / kUnitMetres[4]);
			unit = "\"";
		}
		else {
			// Any other format value, including 0, gives feet with three decimals, so a reading in
			// inches is converted too: 120 in gives "10.000".
			m.m_Distance = String.format(Locale.US, "%.3f", dMetres / kUnitMetres[3]);
			unit = "'";
		}
		// Null when units are off, so the sheet gets the number alone.
		m.m_DistanceUnit = m_bSendUnits ? unit : null;

		if (null != angle && !m_bSupressNextAngleMeasurement) {
			m.m_Angle = angle;
			m.m_AngleUnit = m_bSendUnits ? "°" : null;
		}
		// Reset after every measurement, so the suppression applies to exactly one; the flag is
		// static and shared by every service.
		m_bSupressNextAngleMeasurement = false;
		m.m_bEnter = m_bSendEnter;
		m.m_bTab = m_bSendTab;
		return m;
	}

	/*******************************************************************************************************************
		Bluetooth LE
	*******************************************************************************************************************/
	private final BluetoothGattCallback m_GattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A GATT that closeConnection already forgot is ignored here, as in the other
			// callbacks.
			if (gatt != m_Gatt) {
				return;
			}
			if (BluetoothProfile.STATE_CONNECTED == newState) {
				// Services are discovered before anything is sent, since the characteristics are
				// needed for both directions.
				gatt.discoverServices();
			}
			else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
				synchronized (DistoBluetoothService.this) {
					// Cleared under the monitor before connectionLost, which may call connect and
					// so set a new m_Gatt.
					m_Gatt = null;
					m_CommandCharacteristic = null;
				}
				gatt.close();
				connectionLost();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (gatt != m_Gatt) {
				return;
			}
			// An unexpected device ends with ERROR_STREAMS and state IDLE.
			BluetoothGattService service = gatt.getService(kDistoServiceUuid);
			if (null == service) {
				// not a meter that speaks this format
				connectionFailed(ERROR_STREAMS);
				return;
			}
			m_CommandCharacteristic = service.getCharacteristic(kCommandCharacteristic);
			BluetoothGattCharacteristic events = service.getCharacteristic(kEventCharacteristic);
			// Notifications need both the local switch and the descriptor write to the meter;
			// without the write the meter sends nothing.
			gatt.setCharacteristicNotification(events, true);
			BluetoothGattDescriptor config = events.getDescriptor(kClientConfigDescriptor);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// The connection counts as made only when this write completes, in onDescriptorWrite.
			gatt.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (gatt == m_Gatt) {
				// Only after notifications are on is connected called, so the meter's answer to
				// the identify command can arrive.
				connected();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// No check against m_Gatt here; the pieces of a line join in m_Line.
			byte[] value = characteristic.getValue();
			onMeterData(value, value.length);
		}
	};

	/*******************************************************************************************************************
		Classic serial: connects, then reads until the connection ends
	*******************************************************************************************************************/
	private class SerialThread extends Thread {
		private final BluetoothSocket m_Socket;
		/**
		 * Set in run before connected, and write is only reached once the state is CONNECTED, so
		 * it is never null when used.
		 */
		private OutputStream m_OutStream;

		SerialThread(BluetoothSocket socket) {
			m_Socket = socket;
		}

		@Override
		public void run() {
			InputStream inStream;
			try {
				// Blocks until the meter accepts or the attempt fails.
				m_Socket.connect();
			}
			catch (IOException e) {
				Log.e(TAG, "connect", e);
				failed(ERROR_SOCKET);
				return;
			}
			try {
				inStream = m_Socket.getInputStream();
				m_OutStream = m_Socket.getOutputStream();
			}
			catch (IOException e) {
				failed(ERROR_STREAMS);
				return;
			}
			connected();

			// One buffer reused for every read; only its first n bytes are valid each time.
			byte[] buffer = new byte[256];
			try {
				while (true) {
					int n = inStream.read(buffer);
					if (n < 0) {
						// End of stream is turned into an IOException so it takes the same
						// lost-connection path as a read error.
						throw new IOException("end of stream");
					}
					onMeterData(buffer, n);
				}
			}
			catch (IOException e) {
				synchronized (DistoBluetoothService.this) {
					// a stopped thread ends quietly, the current one has lost the meter
					if (this == m_SerialThread) {
						connectionLost();
					}
				}
			}
		}

		// only the current thread speaks for the connection: a stopped one ends quietly
		private void failed(int error) {
			synchronized (DistoBluetoothService.this) {
				if (this == m_SerialThread) {
					connectionFailed(error);
				}
			}
		}

		void write(byte[] bytes) {
			try {
				m_OutStream.write(bytes);
				m_OutStream.flush();
			}
			catch (IOException e) {
				// A failed write is reported but does not close the connection; a broken socket
				// ends the read loop instead.
				sendBluetoothError(ERROR_WRITE);
			}
		}

		void cancel() {
			try {
				// Closing the socket makes a blocked connect or read in run throw, which ends the
				// thread.
				m_Socket.close();
			}
			catch (IOException e) {
				sendBluetoothError(ERROR_CLOSE);
			}
		}
	}
}
