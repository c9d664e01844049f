/*
 * Lets the user pick a Bluetooth device. Bonded devices are listed at once; Scan starts discovery,
 * and the broadcast receiver adds each unbonded device it finds. A tap on a row returns that row's
 * name and address. The result stays RESULT_CANCELED unless a device is tapped, and with no
 * adapter or with Bluetooth off the screen returns RESULT_ENABLE_BT at once. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package net.lanlero.andmultiwiiconf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices found. A tap returns the device's
 * address and name with result code 3; with Bluetooth off it returns result code 4.
 */
public class DeviceListActivity extends Activity {
	/* Return Intent extras */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// A back press before any tap therefore returns RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
			setResult(AndMultiWiiConf.RESULT_ENABLE_BT);
			finish();
			// Returns before the list adapters and the receiver exist; onDestroy checks for that
			// case.
			return;
		}

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button is hidden, so the user can start the scan only once per screen.
				v.setVisibility(View.GONE);
			}
		});

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices != null && pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// Rows are name, newline, address, the form the click listener splits.
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			mPairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list adapter is set only when onCreate passed the Bluetooth check and went on to
		// register the receiver, so this check skips unregistering a receiver that was never
		// registered.
		if (mBtAdapter != null && mPairedDevicesArrayAdapter != null) {
			mBtAdapter.cancelDiscovery();
			unregisterReceiver(mReceiver);
		}
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan already running is stopped first so discovery starts anew.
		if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Stopped before returning, since a discovery in progress slows the connect that
			// follows.
			mBtAdapter.cancelDiscovery();

			// Each line is the device name, a newline, then the 17-character MAC address
			String[] info = ((TextView) v).getText().toString().split("\n");
			// A row that splits into fewer than two parts, such as a placeholder text without a
			// newline, is ignored and the screen stays open.
			if (info.length < 2) return;

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info[1]);
			intent.putExtra(EXTRA_DEVICE_NAME, info[0]);
			setResult(AndMultiWiiConf.RESULT_DEVICE_SELECTED, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are already in the paired list, so only the others are added.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// A placeholder row stands in when the scan found nothing.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getResources().getText(R.string.none_found).toString());
				}
			}
		}
	};
}
