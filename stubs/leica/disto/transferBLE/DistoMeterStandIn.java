package leica.disto.transferBLE;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * STAND-IN for the DISTO laser meter, a device that can't be had here; not part of the app.
 *
 * It plays a meter through Robolectric's Bluetooth shadows and speaks the wire format that
 * DistoBluetoothService defines: it accepts the app's classic serial connection (the shared
 * BluetoothSocket) and its LE connection (the BluetoothGatt the app opens), answers each command,
 * and sends a measurement, a navigation key or an error code when its caller presses them, as the
 * meter's own keys do. Measurements are computed from the distance and angle its caller sets, in
 * the unit the meter shows. Everything it sends is posted to the main looper, as a meter's data
 * arrives later than the command that asked for it.
 */
public class DistoMeterStandIn {
	// the decimals the meter shows for each unit of DistoBluetoothService.kUnits
	private static final int[] kUnitDecimals = { 3, 1, 0, 3, 2 };
	// LE notifications carry at most 20 bytes
	private static final int kNotificationSize = 20;

	private final BluetoothDevice m_Device;
	private final int m_nType;
	private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
	private String m_Unit = "m";
	private double m_dDistance = 1.0;
	private Double m_Angle = null;
	private boolean m_bLaserOn = false;
	private boolean m_bRefusing = false;

	// serial link
	private BluetoothSocket m_Socket;
	private PipedOutputStream m_ToApp;
	private Thread m_SerialReader;
	// LE link
	private BluetoothGatt m_Gatt;
	private BluetoothGattCallback m_AppCallback;
	private BluetoothGattCharacteristic m_Events;

	/** A meter with this address and name, of type 0 to 3, switched on and waiting for the app. */
	public DistoMeterStandIn(String address, String name, int type) {
		m_Device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		m_nType = type;
		shadowOf(m_Device).setName(name);
		shadowOf(m_Device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
		shadowOf(m_Device).setGattConnectionInterceptor(this::acceptGatt);
		acceptSerial();
	}

	public BluetoothDevice getDevice() {
		return m_Device;
	}

	/** What the next measurement finds: a distance in metres and the meter's tilt (null: none). */
	public void setTarget(double dMetres, Double angle) {
		m_dDistance = dMetres;
		m_Angle = angle;
	}

	/** The unit the meter shows: m, cm, mm, ft or in. */
	public void setUnit(String unit) {
		m_Unit = unit;
	}

	public boolean isLaserOn() {
		return m_bLaserOn;
	}

	/** The meter's measure key: a measurement with its tilt, unasked. */
	public void pressMeasureKey() {
		send(measurement(true));
	}

	/** A navigation key of the meter, by the code it sends. */
	public void pressNavigationKey(int code) {
		send(DistoBluetoothService.kMsgKey + " " + code);
	}

	/** The meter shows an error code. */
	public void showError(int code) {
		send(DistoBluetoothService.kMsgError + " " + code);
	}

	/** The link breaks (out of range); the meter stays on and accepts the app again. */
	public void dropConnection() {
		if (null != m_Gatt) {
			BluetoothGatt gatt = m_Gatt;
			m_Gatt = null;
			shadowOf(gatt).notifyDisconnection(m_Device.getAddress());
			return;
		}
		PipedOutputStream toApp = m_ToApp;
		Thread reader = m_SerialReader;
		acceptSerial();
		reader.interrupt();
		try {
			toApp.close();
		}
		catch (IOException e) {
		}
	}

	/** The meter is switched off: it drops the link and takes no new one. */
	public void switchOff() {
		m_bRefusing = true;
		try {
			m_Socket.close();
		}
		catch (IOException e) {
		}
		dropConnection();
	}

	/** The meter as an LE scan reports it: a scan record with its flags and its name. */
	public void advertise(int rssi) {
		byte[] name = m_Device.getName().getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[62];
		record[0] = 2;
		record[1] = 0x01; // flags
		record[2] = 0x06;
		record[3] = (byte)(name.length + 1);
		record[4] = 0x09; // complete local name
		System.arraycopy(name, 0, record, 5, name.length);
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			callback.onLeScan(m_Device, rssi, record);
		}
	}

	/** The meter as classic discovery reports it, then the end of that discovery. */
	public void discover(Context context) {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, m_Device));
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	private String measurement(boolean bWithAngle) {
		int nUnit = Arrays.asList(DistoBluetoothService.kUnits).indexOf(m_Unit);
		String line = String.format(Locale.US, "%s %." + kUnitDecimals[nUnit] + "f %s",
			DistoBluetoothService.kMsgMeasurement, m_dDistance / DistoBluetoothService.kUnitMetres[nUnit], m_Unit);
		if (bWithAngle && null != m_Angle) {
			line += String.format(Locale.US, " %.1f", m_Angle);
		}
		return line;
	}

	private void answer(String command) {
		switch (command.trim()) {
			case DistoBluetoothService.kCmdIdentify:
				send(DistoBluetoothService.kMsgType + " " + m_nType);
				break;
			case DistoBluetoothService.kCmdMeasure:
				send(measurement(false));
				break;
			case DistoBluetoothService.kCmdMeasureAngle:
				send(measurement(true));
				break;
			case DistoBluetoothService.kCmdLaserOn:
			case DistoBluetoothService.kCmdLaserOff:
				m_bLaserOn = DistoBluetoothService.kCmdLaserOn.equals(command.trim());
				send(DistoBluetoothService.kMsgLaser + " " + (m_bLaserOn ? 1 : 0));
				break;
		}
	}

	// one line to the app over the link it holds
	private void send(String line) {
		final byte[] bytes = (line + DistoBluetoothService.kLineEnd).getBytes(StandardCharsets.US_ASCII);
		final BluetoothGatt gatt = m_Gatt;
		final PipedOutputStream toApp = m_ToApp;
		m_MainHandler.post(() -> {
			if (null != gatt) {
				for (int i = 0; i < bytes.length; i += kNotificationSize) {
					byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + kNotificationSize));
					m_Events.setValue(piece);
					m_AppCallback.onCharacteristicChanged(gatt, m_Events, piece);
				}
				return;
			}
			try {
				toApp.write(bytes);
				toApp.flush();
			}
			catch (IOException e) {
				// the link is gone
			}
		});
	}

	// the next RFCOMM socket the app makes is this meter's
	private void acceptSerial() {
		ShadowBluetoothDevice.reset();
		try {
			m_Socket = m_Device.createRfcommSocketToServiceRecord(DistoBluetoothService.kSerialPortUuid);
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowBluetoothSocket socket = shadowOf(m_Socket);
		if (m_bRefusing) {
			try {
				m_Socket.close();
			}
			catch (IOException e) {
			}
		}
		m_ToApp = socket.getInputStreamFeeder();
		final BufferedReader fromApp = new BufferedReader(new InputStreamReader(socket.getOutputStreamSink(), StandardCharsets.US_ASCII));
		m_SerialReader = new Thread(() -> {
			try {
				for (String command = fromApp.readLine(); null != command; command = fromApp.readLine()) {
					answer(command);
				}
			}
			catch (IOException e) {
				// the link is gone
			}
		}, "DISTO stand-in");
		m_SerialReader.setDaemon(true);
		m_SerialReader.start();
	}

	// the app opens an LE connection: the meter offers its service and connects
	private void acceptGatt(BluetoothGatt gatt) {
		if (m_bRefusing) {
			return;
		}
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(DistoBluetoothService.kDistoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic commands = new BluetoothGattCharacteristic(DistoBluetoothService.kCommandCharacteristic,
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		m_Events = new BluetoothGattCharacteristic(DistoBluetoothService.kEventCharacteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		m_Events.addDescriptor(new BluetoothGattDescriptor(DistoBluetoothService.kClientConfigDescriptor,
			BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(commands);
		service.addCharacteristic(m_Events);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(m_Events);

		// the app's callback, with the meter listening to what the app writes
		m_AppCallback = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				m_AppCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				m_AppCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				m_AppCallback.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				answer(new String(shadow.getLatestWrittenBytes(), StandardCharsets.US_ASCII));
				m_AppCallback.onCharacteristicWrite(g, characteristic, status);
			}
		});
		m_Gatt = gatt;
		m_MainHandler.post(() -> shadow.notifyConnection(m_Device.getAddress()));
	}
}
