/*
 * Keeps a Bluetooth LE GATT server open for the life of the service and reacts to alert writes
 * from a remote button device. onCreate opens the server through connect, and services are then
 * registered one after another: the Immediate Alert service on a worker thread, then the Link Loss
 * service once onServiceAdded reports the first. Writes arrive in mGattServerCallbacks on binder
 * threads. A non-empty Immediate Alert write becomes a Message for a Handler that starts or stops
 * PlayAlarm and posts or cancels a notification, unless a shared-preferences flag suppresses it,
 * and a broadcast is sent either way. connectDevice, set by the callbacks, supplies the device
 * name shown in the notification.
 */
package no.nordicsemi.pgt.nrftoolbox.proximity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

import no.nordicsemi.pgt.gotcha2.ProximityActivity;
import no.nordicsemi.pgt.gotcha2.R;
import no.nordicsemi.pgt.nrftoolbox.utility.DebugLogger;

/**
 * 手机端使用服务代理,监听蓝牙按钮的广播服务
 * Runs a GATT server with the Immediate Alert and Link Loss services and
 * plays an alarm when the remote device writes a non-zero Immediate Alert level.
 */
public class ProximityBlueService extends Service {
	
	private final String TAG="ProximityBlueService";
	/**
	 * One fixed id, so each alert notification replaces the previous one and cancelNotification
	 * removes whichever is shown.
	 */
	private static final int NOTIFICATION_ID = 100;

	/** Action used for broadcasting proximity-wide device connection state updates */
	public static final String BROADCAST_SERVER_STATE = "com.zenraren.camer.BROADCAST_SERVER_STATE";
	public static final String EXTRA_SERVER_STATE_DATA = "EXTRA_SERVER_STATE_DATA";
	public static final String DEVICE_NAME = "DEVICE_NAME";
	
	/**
	 * Action of the broadcast sent after each non-empty Immediate Alert write; it carries
	 * EXTRA_RECEIVE_DATA and DEVICE_NAME.
	 */
	public static final String BROADCAST_RECEIVE_DATA = "com.zenraren.camer.BROADCAST_CONNECTION_STATE";
	public static final String EXTRA_RECEIVE_DATA = "EXTRA_RECEIVE_DATA";
	private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
	private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
	private static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
	private static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
	private static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
	/**
	 * Any first byte other than NO_ALERT starts the alarm; HIGH_ALERT is only the initial value
	 * given to both alert characteristics.
	 */
	private static final int NO_ALERT = 0;
	private static final int HIGH_ALERT = 2;
	private static final int OPEN_ACTIVITY_REQ = 0;
	
	public static final UUID IMMEIDIATE_ALERT_SERVICE_UUID=UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID LINKLOSS_SERVICE_UUID=UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	
	private static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	/**
	 * Set by connect, which onCreate calls with the service itself; the callback threads use it
	 * for shared preferences and broadcasts.
	 */
	private Context mContext;
	/**
	 * Preference key read from the "FILENAME" preferences; while it is true, Immediate Alert
	 * writes ring nothing but are still broadcast.
	 */
	public static final String isEnterCamer = "isTip";


	private BluetoothGattServer mBluetoothGattServer;
	private Handler mHandler;
	/**
	 * Last device seen by a write or connection-state callback; createNotifcation reads it for the
	 * message text.
	 */
	public BluetoothDevice connectDevice;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "==onCreate===");
		connect(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "==onDestroy===");
		// Nulling the field after closing makes the worker threads' null checks skip any later
		// addService.
		if (mBluetoothGattServer != null) {
			mBluetoothGattServer.close();
			mBluetoothGattServer = null;
		}
		
		super.onDestroy();
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		mHandler = new Handler();
		// Returning null gives binding clients no interface, so the service is used by starting it
		// and through its broadcasts.
		return null;
	}

	/**
	 * Registers the Link Loss service: one alert-level characteristic, readable and writable with
	 * response, starting at HIGH_ALERT. It is called only from onServiceAdded, after the Immediate
	 * Alert service has been reported, so only one addService is in progress at a time. The Link
	 * Loss report does not trigger another add.
	 */
	private void addLinklossService() {
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "===addLinklossService===");
				 if (mBluetoothGattServer != null) {
				        BluetoothGattCharacteristic alertLevel;
				        int properties;
				        int permissions;

				        properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
				        permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
				        alertLevel = new BluetoothGattCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID,properties,permissions);
				        // Initial level HIGH_ALERT, stored as one unsigned byte at offset 0;
				        // writes to this service replace it in onCharacteristicWriteRequest.
				        alertLevel.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

				        BluetoothGattService linkloss = new BluetoothGattService(LINKLOSS_SERVICE_UUID,BluetoothGattService.SERVICE_TYPE_PRIMARY);
				        
				        linkloss.addCharacteristic(alertLevel);
				        
				        mBluetoothGattServer.addService(linkloss);
				    }
			}
		});
		thread.start();
	       
	}

	/**
	 * Opens the GATT server, closing a previously opened one first.
	 */
	private void openGattServer(Context context, BluetoothManager manager) {
		if (mBluetoothGattServer != null)
		{
			mBluetoothGattServer.close();
			mBluetoothGattServer = null;
		}
		
		// All requests and service-add results go to mGattServerCallbacks; a null server leaves
		// addImmediateAlertService doing nothing, so Link Loss is never added either.
		mBluetoothGattServer = manager.openGattServer(context, mGattServerCallbacks);
	}
    /**
     * Opens the server and starts the first service registration; the second waits for its
     * onServiceAdded. An exception from either step is only logged, leaving the service running
     * without a server. A repeat call closes and replaces the previous server.
     */
    public void connect(Context context) {
    	mContext=context;
        BluetoothManager mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        try {
        	Log.v(TAG, "[Proximity Server] Starting Gatt server...");
        	
        	openGattServer(context, mManager);
        	// 添加服务
        	addImmediateAlertService();
        } catch (Exception e) {
        	Log.e(TAG, "[Proximity Server] Gatt server failed to start");
            Log.e(TAG, "Creating Gatt Server failed", e);
        }
    }
	
	
	/**
	 * Registers the Immediate Alert service on a worker thread: one alert-level characteristic
	 * that accepts only writes without response, so its writes never take the sendResponse branch.
	 * The final result of addService arrives in onServiceAdded, which then adds Link Loss.
	 */
	private void  addImmediateAlertService(){
		Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
		        BluetoothGattCharacteristic alertLevel;
		        int properties;
		        int permissions;

		        properties = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
		        permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
		        alertLevel = new BluetoothGattCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID,properties,permissions);
		        alertLevel.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

		        BluetoothGattService imm = new BluetoothGattService(IMMEIDIATE_ALERT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		        imm.addCharacteristic(alertLevel);
		        
		        Log.v(TAG, "add server mBluetoothGattServer="+ mBluetoothGattServer);
		        
		        if(mBluetoothGattServer!=null){
		        	boolean successed=mBluetoothGattServer.addService(imm);
		        	Log.v(TAG, "add server successed ="+ successed);
		        }
		        
			}
		});
		thread.start();
	   
	}

	/**
	 * BLE server gatt callback
	 */
	BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {

		// Created while the service instance is constructed on the main thread, so it runs alarm
		// and notification work there instead of on the GATT binder thread. what 1 plays the
		// alarm, sets playAlarmType to 1 and shows the find alert notification with defaults 0;
		// any other value stops the alarm and removes the notification.
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.v(TAG, "play music what=" + msg.what);
				if (msg.what == 1) {
					PlayAlarm.getInstance(getApplicationContext()).playAlarm();
					PlayAlarm.getInstance(getApplicationContext()).playAlarmType = 1;
					createNotifcation(R.string.proximity_notification_find_alert, 0);
				} else {
					PlayAlarm.getInstance(getApplicationContext()).stopAlarm();
					cancelNotification();
				}
			};
		};

		// Read requests are only logged.
		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device,
				int requestId, int offset,
				BluetoothGattCharacteristic characteristic) {
			DebugLogger.d(TAG,"[Proximity Server] onCharacteristicReadRequest " + device.getName());
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device,
				int requestId, BluetoothGattCharacteristic characteristic,
				boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			// Stored before the alarm message is sent, so a notification triggered by this write
			// names this device.
			connectDevice = device;
			DebugLogger.d(TAG,"[Proximity Server] onCharacteristicWriteRequest " + device.getName());
			// A write with response (the Link Loss level's) is acknowledged.
			if (responseNeeded) {
				mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			}

			// An empty write is acknowledged above but changes nothing and sends no broadcast.
			if (value == null || value.length == 0) {
				return;
			}
			// Both services share this characteristic UUID. The Link Loss level is only stored;
			// it rings nothing.
			if (LINKLOSS_SERVICE_UUID.equals(characteristic.getService().getUuid())) {
				characteristic.setValue(value);
				return;
			}
			// Only the first byte is used, as a signed Java byte: 0xFF reads as -1 and still
			// counts as an alert. Extra bytes and the offset are ignored.
			int receivedValue=value[0];
			// Read on every write, so a change to the flag applies to the next write without
			// restarting the service.
			SharedPreferences sp = mContext.getSharedPreferences("FILENAME", Context.MODE_PRIVATE);
				boolean enterCamer = sp.getBoolean(isEnterCamer, false);
	
			Log.v(TAG,"enterCamer="+enterCamer+" receive value="+receivedValue);

			// 未进入拍照界面时才响铃
			if(!enterCamer){
				// Example: with the flag false, a write of {0x01} sends what 1 and rings; {0x00}
				// sends what 0, stopping the alarm and clearing the notification.
				if (receivedValue != NO_ALERT) {
					Log.i(TAG, "[Proximity Server] Immediate alarm request received: ON");
					Message msg=new Message();
					msg.what=1;
					msg.obj=device.getName();
					handler.sendMessage(msg);
				} else{
					Message msg=new Message();
					msg.what=0;
					msg.obj=device.getName();
					handler.sendMessage(msg);
					Log.i(TAG, "[Proximity Server] Immediate alarm request received: OFF");
				}
			}
			
			// Sent for every non-empty Immediate Alert write, even when the flag suppresses the
			// alarm. The extra is always 2, whatever byte was written.
			Intent broadcast = new Intent(BROADCAST_RECEIVE_DATA);
			Log.v(TAG, "broadcast="+broadcast);
			broadcast.putExtra(EXTRA_RECEIVE_DATA, 2);
			broadcast.putExtra(DEVICE_NAME, device.getName());
			mContext.sendBroadcast(broadcast);
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device,
				int status, int newState) {
			// Set on every state change, disconnection included.
			connectDevice = device;
			if (BluetoothProfile.STATE_CONNECTED == newState) {
				Intent broadcast = new Intent(BROADCAST_SERVER_STATE);
				Log.v(TAG, "broadcast="+broadcast);
			}
			DebugLogger.d(TAG,"[Proximity Server] onConnectionStateChange " + device.getName() 
					+ " status: " + status + " new state: " + newState);
		}

		// Descriptor and execute-write requests are only logged.
		@Override
		public void onDescriptorReadRequest(BluetoothDevice device,
				int requestId, int offset, BluetoothGattDescriptor descriptor) {
			DebugLogger.d(TAG,"[Proximity Server] onDescriptorReadRequest " + device.getName());
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device,
				int requestId, BluetoothGattDescriptor descriptor,
				boolean preparedWrite, boolean responseNeeded, int offset,
				byte[] value) {
			DebugLogger.d(TAG,"[Proximity Server] onDescriptorWriteRequest " + device.getName());
		}

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId,
				boolean execute) {
			DebugLogger.d(TAG,"[Proximity Server] onExecuteWrite " + device.getName());
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			DebugLogger.d(TAG,"[Proximity Server] onServiceAdded " + service.getUuid());
			// Chains the second registration: a report for the Immediate Alert service, whatever
			// its status, starts addLinklossService, and the Link Loss report ends the chain.
			if(IMMEIDIATE_ALERT_SERVICE_UUID.equals(service.getUuid())){
				 Log.v(TAG, "onServiceAdded post if");
				 addLinklossService();
			}
			Log.v(TAG, "onServiceAdded end");
		}

	};
	
	/**
	 * Builds the alert notification; tapping it opens ProximityActivity with EXTRA_NOTIFY and a
	 * message formatted from messageId and the device name. FLAG_UPDATE_CURRENT with the fixed
	 * request code refreshes the extras of any earlier pending intent, so the activity receives
	 * the latest message.
	 */
	@SuppressLint("NewApi")
	private void createNotifcation(int messageId, int defaults) {
		final Intent contentIntent = new Intent(this, ProximityActivity.class);
		contentIntent.putExtra("EXTRA_NOTIFY", true);
		contentIntent.putExtra("EXTRA_NOTIFY_STRING",getString(R.string.proximity_notification_linkloss_alert, connectDevice.getName()));
		String str;
		if (connectDevice != null) {
			str = getString(messageId, connectDevice.getName());
		} else {
			str = getString(messageId, R.string.app_name);
		}
		// Replaces the EXTRA_NOTIFY_STRING set above, so the extra carries the messageId text.
		contentIntent.putExtra("EXTRA_NOTIFY_STRING", str);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivities(this, OPEN_ACTIVITY_REQ, 
                new Intent[]{contentIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        
		Notification.Builder builder = new Notification.Builder(this).setContentIntent(resultPendingIntent);
       final String title = getString(R.string.app_name);
          builder.setContentTitle(title).setContentText(str);
			builder.setSmallIcon(R.drawable.stat_notif_proximity);
		
		// With defaults 0, as the handler passes, the timestamp is hidden and no default sound,
		// vibration or lights are added.
		builder.setShowWhen(defaults != 0);
		builder.setDefaults(defaults);
		// Auto-cancel removes the notification when tapped, and ongoing stops it being swiped
		// away, so otherwise only cancelNotification clears it.
		builder.setAutoCancel(true);
		builder.setOngoing(true);
		
		final Notification notification = builder.build();
		final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}
	
	
	private void cancelNotification() {
		final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}
}
