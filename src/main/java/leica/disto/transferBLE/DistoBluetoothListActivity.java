/*
 * Lists nearby measuring devices found over Bluetooth and returns the one the user taps to the
 * calling activity, with its name, address and connection mode. On a phone with Bluetooth LE, a
 * scan cycle waits about 9 s, runs an LE scan for 9.9 s, then hands over to classic discovery.
 * Without LE, it runs classic discovery alone. LE results arrive through the scan callback and
 * classic results through the broadcast receiver, and both feed the same list adapter. The
 * m_bScanning flag is shared by delayed handler runnables, menu state and stop requests, so
 * clearing it cancels any pending step.
 */
package leica.disto.transferBLE;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Activity for scanning and displaying available Bluetooth devices.
 */
public class DistoBluetoothListActivity extends ListActivity
{
	private BluetoothDeviceListAdapter m_BluetoothDeviceListAdapter;
	private BluetoothAdapter m_BluetoothAdapter;
	private boolean m_bScanning;
	private Handler m_Handler;
	/**
	 * Held as Object and cast to BluetoothAdapter.LeScanCallback at each use. It is assigned only
	 * when the LE feature is present, and every cast in this class sits on a path reached under
	 * that check.
	 */
	private Object m_BluetoothLeScanCallback;
	
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Length of one LE scan in milliseconds. restartBluetoothScan also derives its 7000 ms second
	 * delay from it (9900 - 2900).
	 */
	private static final long SCAN_PERIOD = 9900;
	
	/**
	 * Static, so it is shared by all instances. The ACTION_DISCOVERY_FINISHED handler sets it, and
	 * StartSppScanTask clears it, so its 20 s check can tell whether classic discovery ended.
	 */
	private static boolean m_bHAS_FINISHED = false;

	/**
	 * Keys of the result Intent built in onListItemClick. The mode value is
	 * DistoBluetoothService.MODE_BLE or MODE_SERIAL.
	 */
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	// modes
	public static final String EXTRAS_DEVICE_MODE = "DEVICE_MODE";

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getActionBar().setTitle("Leica DISTOs:");

		// Created on the UI thread, so runnables posted to it run on the main looper, even when
		// scanLeDevice posts from an AsyncTask thread.
		m_Handler = new Handler();
		
		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
	    {
			// Initializes Bluetooth adapter.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( BLUETOOTH_SERVICE );
			m_BluetoothAdapter = bluetoothManager.getAdapter();
			
			// Device scan callback.
			m_BluetoothLeScanCallback =  new BluetoothAdapter.LeScanCallback()
			{
				
				@Override
				public void onLeScan( final BluetoothDevice device, final int rssi, final byte[] scanRecord )
				{
					// one character per byte, so that indices into the string are indices into the record
					String scanR = new String(scanRecord, StandardCharsets.ISO_8859_1);		
					if (device.getName()==null)
					{
					}
					String lowScanR = scanR.toLowerCase(Locale.ENGLISH);
					// Keywords are matched in the lowercased record, so "DISTO", "Disto" and
					// "disto" are all found at the same index.
					int iPosDisto = lowScanR.indexOf("disto");
					int iPosStabila = lowScanR.indexOf("stabila");
					int iPosWdm = lowScanR.indexOf("wdm");

					if (-1!=iPosDisto || -1!= iPosStabila || -1!=iPosWdm)
					{
						// When several keywords appear, priority goes disto, then stabila, then
						// wdm, not whichever comes first in the record.
						int iPos = 0;
						if (iPosDisto>-1)
							iPos = iPosDisto;
						else if (iPosStabila>-1)
							iPos = iPosStabila;
						else if (iPosWdm>-1)
							iPos = iPosWdm;
						
						// the name ends at the first control character
						int iEnd;
						for (iEnd=iPos;iEnd<scanRecord.length;iEnd++)
						{
							if (Character.isISOControl(scanR.charAt(iEnd) ))
							{
								break;
							}
						}
						final String name;
						String nameTemp;
						// The copy takes bytes iPos up to but not including the control character.
						// For example, with "DISTO D2" followed by a 0x00 byte, the copy is
						// exactly "DISTO D2".
						nameTemp = new String(Arrays.copyOfRange(scanRecord, iPos, iEnd));
						StringBuilder nameB = new StringBuilder(nameTemp);
						// Deletes run from the end so that removing a character never shifts the
						// indices still to be checked. Spaces and characters from '0' (48) to 'z'
						// (122) are kept: "DISTO-X3" becomes "DISTOX3", while '_' survives.
						for (int i=nameTemp.length()-1;i>=0;i--)
						{
							
							if ((nameTemp.charAt(i)!=' ') && (nameTemp.charAt(i)<48 || nameTemp.charAt(i)>122))
							{
								nameB.deleteCharAt(i);
							}
						}
						name = nameB.toString();
						
						// onLeScan may run off the UI thread, while the adapter and its ListView
						// must change on it.
						runOnUiThread(new Runnable()
						{
							
							@Override
							public void run()
							{
								// MODE_BLE marks a device found by the LE scan. Classic discovery
								// adds with MODE_SERIAL, and the mode is returned in
								// EXTRAS_DEVICE_MODE.
								m_BluetoothDeviceListAdapter.addDevice(device,name,DistoBluetoothService.MODE_BLE);
								m_BluetoothDeviceListAdapter.notifyDataSetChanged();		
							} // end run()
						});			
					}					
				}

				
			};
		}
		else
		{
			// Without LE only classic discovery is used, and m_BluetoothLeScanCallback stays null.
			m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		// Checks if Bluetooth is supported on the device.
		if (m_BluetoothAdapter == null)
		{
			Toast.makeText( this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT ).show();
			finish();
		}
		else
		{
			// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
			// One receiver serves both actions. onDestroy unregisters it once, under the same null
			// check on the adapter.
			registerReceiver( mBroadcastReceiver, filter );
			
			IntentFilter filter2 = new IntentFilter( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
			
			registerReceiver( mBroadcastReceiver, filter2);
			
			restartBluetoothScan();			
		}

	}

	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.bluetooth_scan, menu );
		// invalidateOptionsMenu calls this again. With m_bScanning set, the stop item and a
		// progress spinner show; otherwise the scan item shows.
		if( !m_bScanning )
		{
			menu.findItem( R.id.menu_stop ).setVisible( false );
			menu.findItem( R.id.menu_scan ).setVisible( true );
			menu.findItem( R.id.menu_refresh ).setActionView( null );
		}
		else
		{
			menu.findItem( R.id.menu_stop ).setVisible( true );
			menu.findItem( R.id.menu_scan ).setVisible( false );
			menu.findItem( R.id.menu_refresh ).setActionView( R.layout.actionbar_indeterminate_progress );
		}
		
		return true;
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case R.id.menu_scan:
			{
				// Clearing first means a rescan lists only devices heard in the new cycle.
				m_BluetoothDeviceListAdapter.clear();
				m_BluetoothDeviceListAdapter.notifyDataSetChanged();
				// start restart scan again
				restartBluetoothScan();
				break;
			}
			
			case R.id.menu_stop:
			{
				scanLeDevice( false );
				break;
			}
			
			default:
				break;
		}
		
		return true;
	}

	/**
	 * With LE: m_bScanning is set at once, and after 2000 ms plus 7000 ms scanTaskBLE starts the
	 * LE scan. Each delayed step checks the flag again, so pressing stop in between cancels the
	 * chain. Without LE, classic discovery starts immediately.
	 */
	private void restartBluetoothScan()
	{
		// start the real discovery of bluetooth devices:
		if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
		{
			m_bScanning = true;
			invalidateOptionsMenu();
			m_Handler.postDelayed( new Runnable()
			{
				
				@Override
				public void run()
				{
					if( m_bScanning == true )
					{
						// Restart
						m_Handler.postDelayed( new Runnable()
						{
							
							@Override
							public void run()
							{
								if( m_bScanning == true )
								{
									// start the real discovery of bluetooth devices:
									new scanTaskBLE().execute();
								}
							}
						}, SCAN_PERIOD - 2900 );
						
					}
				}
			}, 2000 );
		}
		else
		{
			m_bScanning = true;
			invalidateOptionsMenu();
			scanLeDevice( true );
		}
	}

	
	private void showRestartPopup()
	{
		Context context = getApplicationContext();
		CharSequence text = "Bluetooth restart";
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText( context, text, duration );
		toast.show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A fresh, empty adapter on each resume. onPause stops scanning and clears the list, so a
		// resumed activity shows nothing until the next scan.
		m_BluetoothDeviceListAdapter = new BluetoothDeviceListAdapter();
		setListAdapter( m_BluetoothDeviceListAdapter );
	}
	
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// A cancelled enable-Bluetooth request closes the list without passing the result to
		// super.
		if( requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED )
		{
			finish();
			return;
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops LE scan and discovery only if m_bScanning is set. scanLeDevice(false) does nothing
		// otherwise.
		scanLeDevice( false );
		m_BluetoothDeviceListAdapter.clear();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// registered only when there is an adapter
		if (m_BluetoothAdapter != null)
			unregisterReceiver( mBroadcastReceiver );
	}
	

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		// processing when the list item is selected
		final BluetoothDevice device = m_BluetoothDeviceListAdapter.getDevice( position ).m_Bluetoothdevice;
		if (device == null)
			return;
		final Intent intent = new Intent();
		
		intent.putExtra( EXTRAS_DEVICE_NAME, device.getName() );
		intent.putExtra( EXTRAS_DEVICE_ADDRESS, device.getAddress() );
		intent.putExtra( EXTRAS_DEVICE_MODE, m_BluetoothDeviceListAdapter.getDevice(position).m_Btmode);

		// stop inqury: classic discovery runs with m_bScanning already cleared, so it is cancelled
		// in any case, and the chosen device is not still being scanned while the caller uses it
		m_BluetoothAdapter.cancelDiscovery();
		if (m_bScanning)
		{
	     	if (getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ))
	     			m_BluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) m_BluetoothLeScanCallback);
			m_bScanning = false;
			
			try
			{
			    // Pauses 50 ms after stopping the LE scan before returning the result. An
			    // interrupt just ends the pause early.
			    Thread.sleep(50, 0);
			}
			catch( InterruptedException e )
			{
			}
		}
		
		setResult( Activity.RESULT_OK, intent );
		finish();
	}
	
	
	// Starts or stops scanning.
	private void scanLeDevice( final boolean bEnable )
	{
		// With enable and LE, the LE scan starts now and a runnable fires after SCAN_PERIOD. If
		// scanning is still on, it clears the flag and runs StartSppScanTask, which stops LE and
		// starts classic discovery.
		if( bEnable )
		{
			if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
			{
				m_Handler.postDelayed( new Runnable()
				{
					
					@Override
					public void run()
					{
						// A stop request or a list click clears the flag first, so this handoff is
						// skipped and no classic discovery follows.
						if( m_bScanning == true )
						{
							m_bScanning = false;
							// start the real discovery of bluetooth devices:
							new StartSppScanTask().execute();
						}
					}
				}, SCAN_PERIOD );
				
				m_BluetoothAdapter.startLeScan( (BluetoothAdapter.LeScanCallback) m_BluetoothLeScanCallback );
				
			}
			else
			{
				if(m_BluetoothAdapter.isDiscovering() )
					m_BluetoothAdapter.cancelDiscovery();

				m_BluetoothAdapter.startDiscovery();
			}
		
			m_bScanning = true;
		}
		else
		{
			// Guarded by the flag, so repeated stop calls (menu, onPause) stop the adapter and
			// refresh the menu only once.
			if( m_bScanning )
			{
				m_bScanning = false;
				if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
				{
					m_BluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback)m_BluetoothLeScanCallback);
				}
				m_BluetoothAdapter.cancelDiscovery();
				invalidateOptionsMenu();
			}
		}
	}
	
	private class BluetoothDeviceListAdapter extends BaseAdapter
	{
		private ArrayList<DisplayDeviceElement> m_BtLeDevicesArrayList;
		private LayoutInflater mInflator;
		
		
		public BluetoothDeviceListAdapter()
		{
			super();
			m_BtLeDevicesArrayList = new ArrayList<DisplayDeviceElement>();
			mInflator = DistoBluetoothListActivity.this.getLayoutInflater();
		}
		
		
		/**
		 * Entries are keyed by address. The same address and name returns with no change. The same
		 * address with a new name drops the old entry and appends the new one at the end. For
		 * example, an LE hit named "DISTO D2" followed by the same address named "DISTO D2 BT"
		 * leaves one row, "DISTO D2 BT".
		 */
		public void addDevice( final BluetoothDevice device, final String name, int mode)
		{
			for( int i = 0; i < m_BtLeDevicesArrayList.size(); i++ )
			{
				final DisplayDeviceElement dev = m_BtLeDevicesArrayList.get(i);
				if( dev.m_Bluetoothdevice.getAddress().equals( device.getAddress()) && dev.m_Name.equals( name) )
					return;
				else if( dev.m_Bluetoothdevice.getAddress().equals( device.getAddress()) )
				{
					m_BtLeDevicesArrayList.remove(dev);
				}
			}
			
			// Names that are empty or all spaces after filtering are not listed.
			if( !name.trim().equals( "" ) )
				m_BtLeDevicesArrayList.add( new DisplayDeviceElement( device, name, mode ) );
		}
		
		
		public DisplayDeviceElement getDevice( int position )
		{
			return m_BtLeDevicesArrayList.get( position );
		}
		
		
		public void clear()
		{
			m_BtLeDevicesArrayList.clear();
		}
		
		
		@Override
		public int getCount()
		{
			return m_BtLeDevicesArrayList.size();
		}
		
		
		@Override
		public Object getItem( int i )
		{
			return m_BtLeDevicesArrayList.get( i );
		}
		
		
		@Override
		public long getItemId( int i )
		{
			return i;
		}
		
		
		@Override
		public View getView( int i, View view, ViewGroup viewGroup )
		{
			ViewHolder viewHolder;
			// A new row view is inflated on every call rather than reusing view, so the ViewHolder
			// is only a tag on the fresh row.
			view = mInflator.inflate( R.layout.bluetooth_listitem_device, null );
			viewHolder = new ViewHolder();
			viewHolder.deviceAddress = (TextView) view.findViewById( R.id.device_address );
			viewHolder.deviceName = (TextView) view.findViewById( R.id.device_name );
			view.setTag( viewHolder );
			
			final DisplayDeviceElement device = m_BtLeDevicesArrayList.get(i);
			String deviceName = device.m_Name;
			// Shown names always contain "disto": a device named "STABILA LD" is shown as "DISTO
			// STABILA LD". The stored m_Name stays unchanged.
			if (!deviceName.toLowerCase(Locale.ENGLISH).contains("disto"))
				deviceName = "DISTO " + deviceName;
			
			viewHolder.deviceName.setText( deviceName );
			viewHolder.deviceAddress.setText( device.m_Bluetoothdevice.getAddress() );
			
			// Bonded devices show green text on red, others black on yellow.
			if( device.m_Bluetoothdevice.getBondState() == BluetoothDevice.BOND_BONDED )
			{
				viewHolder.deviceName.setTextColor( Color.GREEN );
				viewHolder.deviceName.setBackgroundColor( Color.RED );
			}
			else
			{
				viewHolder.deviceName.setTextColor( Color.BLACK );
				viewHolder.deviceName.setBackgroundColor( Color.YELLOW );
			}
			return view;
		}
		
	}
	
	private class DisplayDeviceElement
	{
		BluetoothDevice m_Bluetoothdevice;
		String m_Name;
		int m_Btmode;

		private DisplayDeviceElement(final BluetoothDevice device, final String name, final int mode)
		{
			m_Btmode = mode;
			m_Name = name;
			m_Bluetoothdevice = device;
		}
	}
	

	// Holds the views of a list item.
	static class ViewHolder
	{
		TextView deviceName;
		TextView deviceAddress;
	}


	// displays discoverd devices of BluetoothDevice.ACTION_FOUND directly on the
	// listbox. bluetooth device gets selected by the user.
	// when the discovery has finished, the LE scan is run once more for 6900 ms
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			
			// bluetooth device found
			String action = intent.getAction();
			
	        if( BluetoothDevice.ACTION_FOUND.equals(action) )
			{
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
				// With LE available, LE-only devices are skipped here because the scan callback
				// lists them in MODE_BLE. Dual and classic devices still pass.
				if (getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ))
				{
					if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
						return;
				}
				// Classic discovery can report a device with no name, and such devices are not
				// listed.
				String lowercase = device.getName();
				if (lowercase != null)
				{
					lowercase = lowercase.toLowerCase(Locale.ENGLISH);
					if (lowercase.contains("disto") || lowercase.contains("stabila")|| lowercase.contains("wdm")) {
						m_BluetoothDeviceListAdapter.addDevice(device, device.getName(), DistoBluetoothService.MODE_SERIAL);
						m_BluetoothDeviceListAdapter.notifyDataSetChanged();
					}
				}
			}
			else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) )
			{
				m_bHAS_FINISHED = true;
				// If scanning is still flagged, the LE scan runs again for 6900 ms before the
				// title and menu reset. Otherwise the reset happens now.
				if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) && m_bScanning )
				{
					m_Handler.postDelayed( new Runnable()
					{
						
						@Override
						public void run()
						{
							if( m_bScanning == true )
							{
								m_BluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback)m_BluetoothLeScanCallback);

								setProgressBarIndeterminateVisibility( false );
								setTitle( R.string.select_device );
								m_bScanning = false;
								invalidateOptionsMenu();
								
							}
							
						}
					}, 6900 );
					
					m_BluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) m_BluetoothLeScanCallback);
				}
				else
				{
					setProgressBarIndeterminateVisibility( false );
					setTitle( R.string.select_device );
					m_bScanning = false;
					invalidateOptionsMenu();
				}
				
			}
			
		}
	};
	

	/**
	 * Async task that stops the LE scan and starts the classic discovery
	 */
	private class StartSppScanTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground( Object... params )
		{
			// Runs in the background. The LE scan must stop before classic discovery starts, and a
			// discovery already in progress is cancelled first.
			m_BluetoothAdapter.stopLeScan( (BluetoothAdapter.LeScanCallback) m_BluetoothLeScanCallback );
			if(m_BluetoothAdapter.isDiscovering() )
				m_BluetoothAdapter.cancelDiscovery();
			m_BluetoothAdapter.startDiscovery();
			m_bHAS_FINISHED = false;
			
			Runnable mEnableAutoDeviceSelect = new Runnable()
			{
				@Override
				public void run()
				{
					// discovery has not finished yet and nothing was found
					if( !m_bHAS_FINISHED )
					{
						if(m_BluetoothDeviceListAdapter.getCount()==0)
							showRestartPopup();
					}
				}
			};
		
			// After 20 s, if discovery has not reported finishing and the list is still empty, a
			// "Bluetooth restart" toast appears. It only informs and restarts nothing.
			m_Handler.postDelayed( mEnableAutoDeviceSelect, 20000 );
			return null;
		}
		
	
	}
	
	
	/**
	 * Async task that starts the scan
	 */
	private class scanTaskBLE extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground( Object... params )
		{
			// Runs scanLeDevice(true) off the UI thread. Its delayed handoff still lands on the
			// main looper through m_Handler.
			scanLeDevice( true );
			return true;
		}
		

	}
}
