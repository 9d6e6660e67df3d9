/*
 * Manages one Bluetooth LE link to an alert tag. It connects on request or through a ten-second
 * retry, exchanges a code with the tag, and then turns notifications and signal strength into
 * alarms, notifications and broadcasts. After a connection, discovery starts a chain of GATT
 * callbacks in which each step is started from the previous one's completion: code read (when
 * pairing) and write, status read, notification enable, link-loss level write, battery read. The
 * first battery read broadcasts two config actions, and the manager's own receiver answers them by
 * starting the once-a-second RSSI poll and location tracking when those are enabled. RSSI readings
 * go to rssiAlert, which raises or clears a link-loss alarm, rings or silences the tag and stores
 * the last location fix, while fields such as connectionState, isloss, password, isAutoConnect and
 * autoConnect carry state between callbacks, timers and Handlers.
 */
package no.nordicsemi.pgt.nrftoolbox.proximity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zenraren.configer.ConfigerDataBase;
import com.zenraren.configer.LocationDataBase;
import com.zenraren.configer.PGTDatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.pgt.gotcha2.ProximityActivity;
import no.nordicsemi.pgt.gotcha2.R;
import no.nordicsemi.pgt.nrftoolbox.profile.BleManager;
import no.nordicsemi.pgt.nrftoolbox.utility.DebugLogger;

@SuppressLint("NewApi")
public class ProximityManager implements BleManager<ProximityManagerCallbacks>, OnGetGeoCoderResultListener {
    private final String TAG = "ProximityManager";
	/**
	 * These are the standard Immediate Alert (0x1802) and Link Loss (0x1803) services. Both carry
	 * an Alert Level characteristic with the same UUID, so each one is looked up through its own
	 * service.
	 */
	public static final UUID IMMEIDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID LINKLOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");

	// 0x2A06 is uint8 that contains value 0,1 or 2
	private static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	
	// Battery service
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	/**
	 * Battery Level (0x2A19). onCharacteristicRead takes its first byte as the level.
	 */
	private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	
	//寻找丢失的设备
	private static final UUID FIND_PHONE_SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
	/**
	 * Notifications on this characteristic are enabled once the code is accepted. They reach
	 * onCharacteristicChanged and toggle the find alarm.
	 */
	private static final UUID FIND_PHONE_CHARACTERISTIC_UUID = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb");
	/**
	 * In pairing mode the value of this code characteristic is read from the device and written
	 * straight back. In other modes the code saved by saveConnectDevice is written.
	 */
	private static final UUID UUID_CHARACTERISTIC_CODE = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
	/**
	 * Read after each successful code write. A first byte of 0x01 means the device accepted the
	 * code.
	 */
	private static final UUID UUID_CHARACTERISTIC_CODE_STATUS = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
	/**
	 * Client Characteristic Configuration descriptor (0x2902). Writing ENABLE_NOTIFICATION_VALUE
	 * to it turns on notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/** No alert level */
	private static final int NO_ALERT = 0x00;
	/** High/panic alert level */
	private static final int HIGH_ALERT = 0x02;

	/**
	 * Fired by the action button of the alert notification built in createNotifcation.
	 */
	final static String ACTION_DISCONNECT = "no.nordicsemi.android.nrftoolbox.proximity.ACTION_DISCONNECT";

	private static final int DISCONNECT_REQ = 1;
	private static final int OPEN_ACTIVITY_REQ = 0;
	public static final String DEVICE_NAME = "DEVICE_NAME";
	/**
	 * Passed to onError when a write fails for insufficient authentication while the phone still
	 * lists a bond with the device.
	 */
	private static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";

	private static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
	private static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
	private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
	private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";


	/**
	 * There is a single id, so each alert notification replaces the last one and
	 * cancelNotification removes whichever is shown.
	 */
	private static final int NOTIFICATION_ID = 100;

	/**
	 * Set by the connect methods and used by nearly every other method, so a connect call has to
	 * come first.
	 */
	private Context mContext;
	private ProximityManagerCallbacks mCallbacks;
	
	/**
	 * Device of the latest connect call. Its name goes into alarm messages, notifications and
	 * broadcasts.
	 */
	public BluetoothDevice mDeviceToConnect;
	/**
	 * The one live GATT client. Each connect method closes the previous client before replacing
	 * it.
	 */
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Filled by onServicesDiscovered. A field stays null when the device lacks that service.
	 */
	private BluetoothGattCharacteristic mAlertLevelCharacteristic, mLinklossCharacteristic, mBatteryCharacteritsic;
	private BluetoothGattCharacteristic mFindPhoneCharacteritsic;
	/**
	 * Code and code-status characteristics of the find phone service, used by the handshake.
	 */
	private BluetoothGattCharacteristic codeBGC,codeStatusBGC;
	private AlertDialog lossAlert;
	private  Ringtone mRingtoneNotification;
	/**
	 * Seconds since the epoch of the last timed battery read. Because it starts at 0, the first
	 * timed check in onCharacteristicWrite always passes.
	 */
	private double  readBatteryTime = 0.0;
	private LocationClient mLocClient;
	/**
	 * Updated by onConnectionStateChange as its own comment describes. The receiver starts the
	 * RSSI poll and location only while this equals STATE_CONNECTED.
	 */
	private int connectionState =0;
	/**
	 * True while a link-loss alert raised by rssiAlert is active. This lets each crossing of the
	 * threshold fire one alert and one recovery.
	 */
	private boolean isloss =false;
	private GeoCoder mSearch;
	private Timer timer;
	/**
	 * Also serves as the mark that the RSSI poll is running. startTimer creates a timer only while
	 * this is null.
	 */
	TimerTask rssiTask;
	/**
	 * A single record holding the latest location fix. Each fix overwrites it, and
	 * saveLocationToBasse inserts it into the database.
	 */
	LocationDataBase mLocationDataBase;
    private int connectState;//连接状态
	public MyLocationListenner myListener = new MyLocationListenner();
    private final String SAVE_DEVICE_MAC = "SAVE_DEVICE_MAC";
    /**
     * Cleared by disconnect2 and set again by connect or the reconnect handler. A reconnect is
     * scheduled only while it is true.
     */
    private boolean isAutoConnect = true;
	/**
	 * Each message from the RSSI timer asks the stack for one reading, and the result comes back
	 * in onReadRemoteRssi. The handler has no Looper argument, so it runs on the thread that built
	 * the manager.
	 */
	Handler rssiHandler = new Handler(){
		 
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mBluetoothGatt!=null){
				mBluetoothGatt.readRemoteRssi();
			}
		}
	};
    /**
     * Ten-second reconnect timer and its task. Both are null while no reconnect is scheduled.
     */
    private Timer autoConnectTimer;
    TimerTask autoConnectTask;
    /**
     * Fired every 10 s by startAutoconnect. It stops itself once connected. After a manual
     * disconnect2 it also stops, and re-arms isAutoConnect for later connections, as connect does.
     */
    Handler autoConnectHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            if(connectionState==BluetoothProfile.STATE_CONNECTED){
                stopAutoConnect();
            }else if(!isAutoConnect){
                stopAutoConnect();//手动断开
                isAutoConnect = true;
            }else{
                // autoConnect is set when the device accepts the code and cleared when it rejects
                // it. Retries therefore run only after a successful handshake, and the timer keeps
                // firing without retrying until one of the branches above stops it.
                if(autoConnect){
                    autoConnect();//每隔10s尝试下
                }
            }
        };


    };
    /**
     * Cleared when a write fails for insufficient authentication. disconnect2 reads it when there
     * is no client.
     */
    private boolean isBond = false;
    /**
     * Posted from the GATT callback that reports a rejected code, so the long toast is made on
     * this handler's thread.
     */
    Handler showToastHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            Toast.makeText(mContext,"请先使设备进入到配对状态", Toast.LENGTH_LONG).show();
        };
    };

    /**
     * Moves sendDisconnectBroadcast onto the handler's thread.
     */
    Handler sendBroadcastHandler = new Handler(){
        public void handleMessage(Message msg) {
            sendDisconnectBroadcast();

        };
    };


    /**
     * Sends the connection-state action with a state extra of 0 to whatever receivers listen for
     * it.
     */
    private void sendDisconnectBroadcast(){
        Intent intent = new Intent("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE");
        intent.putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE", 0);
        mContext.sendBroadcast(intent);

        Log.i("ProximityManager","217   -----------发送了断开连接的广播。");
    }

	
	@SuppressLint("HandlerLeak")
	Handler alarmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v("ProximityManager", "play music what="+msg.what);
			if (msg.what == 1) {
				PlayAlarm.getInstance(mContext).playAlarm();
                PlayAlarm.getInstance(mContext).playAlarmType = 1;
                createNotifcation(R.string.proximity_notification_find_alert, 0);
			} else if (msg.what == 2) {
				PlayAlarm.getInstance(mContext).stopAlarm();
				cancelNotification();
			}else if (msg.what == 11) {
				PlayAlarm.getInstance(mContext).playAlarm();
                PlayAlarm.getInstance(mContext).playAlarmType = 11;
				createNotifcation(R.string.proximity_notification_linkloss_alert, 0);
			} else if (msg.what == 12) {
				PlayAlarm.getInstance(mContext).stopAlarm();
				cancelNotification();
			}
		}
	};
	/**
	 * Action and extra used to report alarm codes 1, 2, 11 and 12, with the device name under
	 * DEVICE_NAME.
	 */
	public static final String EXTRA_RECEIVE_DATA = "EXTRA_RECEIVE_DATA";
	public static final String BROADCAST_RECEIVE_DATA ="com.zenraren.camer.BROADCAST_CONNECTION_STATE";
	/**
	 * Preferences file and key for the isEnterCamer flag. When the flag is true, rssiAlert returns
	 * early and onCharacteristicChanged sends no alarm message.
	 */
	public static final String FILENAME = "FILENAME";
	public static final String isEnterCamer = "isTip";

	private int foundPhonehandlerWhat = 0;
    /**
     * MODE_CONNECT_PAIR reads the code from the device. MODE_CONNECT writes the saved code.
     * MODE_PAIR_OR_CONNECT writes the saved code and, on each rejection, reads the device's code
     * and writes that.
     */
    private final int MODE_CONNECT_PAIR = 1;
    private final int MODE_CONNECT = 2;
    private final int MODE_PAIR_OR_CONNECT = 3;//判断是配对还是直接连接
    private int connectMode = MODE_CONNECT;
	/**
	 * Code sent to the device. When pairing it holds whatever the device returned, and
	 * saveConnectDevice needs at least five bytes in it.
	 */
	private byte[] password ;

    /**
     * Gates both starting the reconnect timer on disconnect and each retry the timer makes.
     */
    private boolean autoConnect =false;

	/**
	 * Registers the receiver for bond changes and three app actions. mContext is not set here, so
	 * a connect method must still run before anything that uses it. From Android 13 the receiver
	 * is not exported, so other apps cannot send it these actions.
	 */
	public ProximityManager(final Context context) {
        initializeAlarm(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("com.zenraren.configer.BROADCAST_CONFIGER_RSSI");
        filter.addAction("com.zenraren.configer.BROADCAST_CONFIGER_LOCATION");
        filter.addAction("com.zenraren.camer.BROADCAST_SERVER_STATE");
        Log.i(TAG, "注册绑定服务");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mBondingBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mBondingBroadcastReceiver, filter);
        }
    }

	private void closeGattServer() {

	}
	
	@Override
	public void setGattCallbacks(ProximityManagerCallbacks callbacks) {
		mCallbacks = callbacks;
	}
	
	private LogSession mLogSession;
	
	public void setLogger(final LogSession session) {
		mLogSession = session;
	}

	/**
	 * Reconnects with autoConnect true on connectGatt, and closes and clears the old client first.
	 * Unlike connect, it does not stop the reconnect timer, re-arm isAutoConnect or save the MAC,
	 * and it keeps the current connectMode.
	 */
	public void connect2(Context context, BluetoothDevice bluetoothDevice) {
        Log.v(TAG, "278 connect2 ");
		mContext = context;
		mDeviceToConnect = bluetoothDevice;
        if(mBluetoothGatt!=null) {
            Log.i(TAG, "connect2 消除原来的 mBluetoothGatt");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
		Log.v(TAG, "connect2 0");
		mBluetoothGatt = mDeviceToConnect.connectGatt(mContext, true, mGattCallback);
	}

    @Override
    public void pairConnect(Context context, BluetoothDevice bluetoothDevice) {
        connectMode = MODE_CONNECT_PAIR;
        connect(context, bluetoothDevice);
    }

    @Override
    public void connectOrPair(Context context, BluetoothDevice bluetoothDevice) {
        connectMode = MODE_PAIR_OR_CONNECT;
        connect(context, bluetoothDevice);
    }

    @Override
	public void connect(final Context context, final BluetoothDevice bluetoothDevice) {
		mContext = context;
		//手动连接停止10s一次的自动连接
		stopAutoConnect();
		// A connection asked for by hand re-arms reconnection after a manual disconnect2.
		isAutoConnect = true;
		
		mDeviceToConnect = bluetoothDevice;
        if(mBluetoothGatt!=null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        Log.v(TAG, "314 connect 0");
        Log.v(TAG,"要连接的MAC号是="+mDeviceToConnect.getAddress());
        // This MAC goes to the SAVE_DEVICE_MAC file. autoConnect reads the MAC from the
        // connect_device file written by saveConnectDevice instead.
        SharedPreferences.Editor ed = mContext.getSharedPreferences(SAVE_DEVICE_MAC, Context.MODE_PRIVATE).edit();
        ed.putString(SAVE_DEVICE_MAC, mDeviceToConnect.getAddress());
        ed.commit();
        // With autoConnect true, the stack keeps trying in the background until the device comes
        // into range.
        mBluetoothGatt = mDeviceToConnect.connectGatt(mContext, true, mGattCallback);

	}

    /**
     * Makes one direct attempt (autoConnect false on connectGatt) to the device saved by
     * saveConnectDevice. Repetition comes from the ten-second timer or the server state broadcast.
     * getRemoteDevice throws IllegalArgumentException if the stored string is not a valid address.
     * MODE_CONNECT makes the handshake write the saved code.
     */
    public void autoConnect(){
        Log.v(TAG, "345 my autoConnect");
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        SharedPreferences preferences = mContext.getSharedPreferences("connect_device", Context.MODE_PRIVATE);
        String mac = preferences.getString("mac", "");
        BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(mac);
        Log.i(TAG, "356 通过MAC 地址获得设备 "+mDevice.getAddress());
        Log.i(TAG, "357 通过MAC 地址获得设备 "+mDevice.getName());
        connectMode = MODE_CONNECT;
        // The previous attempt's GATT is closed, so repeated attempts do not use up client slots.
        if(mBluetoothGatt!=null) mBluetoothGatt.close();
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }
	
	@Override
	public void disconnect() {
		if(mBluetoothGatt != null) mBluetoothGatt.disconnect();
	}

	private void initializeAlarm(final Context context) {
		Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mRingtoneNotification = RingtoneManager.getRingtone(context, alertSound);
	}
	
	/**
	 * Creates the notification
	 * 
	 * @param messageId
	 *            message resource id. The message must contain one String parameter %s
	 * @param defaults
	 */
	@SuppressLint("NewApi")
	private void createNotifcation(final int messageId, final int defaults) {
		final Intent notificationIntent = new Intent(mContext, ProximityActivity.class);
		notificationIntent.putExtra("EXTRA_NOTIFY", true);
		notificationIntent.putExtra(DEVICE_NAME, mDeviceToConnect.getName());
		String tipContent;
		if(mDeviceToConnect != null){
			tipContent = mContext.getString(messageId, mDeviceToConnect.getName());
		}else{
			tipContent = mContext.getString(messageId, R.string.app_name);
		}
		Log.v(TAG, "createNotifcation tipContent="+tipContent);
		notificationIntent.putExtra("EXTRA_NOTIFY_STRING",tipContent);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.v(TAG, "createNotifcation 2 tipContent="+notificationIntent.getStringExtra("EXTRA_NOTIFY_STRING"));
		final Intent disconnectIntent = new Intent(ACTION_DISCONNECT);
		final PendingIntent disconnectAction = PendingIntent.getBroadcast(mContext, DISCONNECT_REQ, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		final PendingIntent pendingIntent = PendingIntent.getActivities(mContext, OPEN_ACTIVITY_REQ, new Intent[] { notificationIntent },
				PendingIntent.FLAG_UPDATE_CURRENT);

		final Notification.Builder builder = new Notification.Builder(mContext).setContentIntent(pendingIntent);
		builder.setContentTitle(mContext.getString(R.string.app_name)).setContentText(tipContent);
		builder.setSmallIcon(R.drawable.stat_notif_proximity);
		// Both callers pass 0, so no timestamp is shown and no default sound or vibration plays.
		// Ongoing keeps a swipe from removing the notification, and autoCancel removes it on tap.
		builder.setShowWhen(defaults != 0).setDefaults(defaults).setAutoCancel(true).setOngoing(true);
		// The action button is labelled with the same text and fires ACTION_DISCONNECT.
		builder.addAction(R.drawable.ic_action_bluetooth, tipContent, disconnectAction);
		final Notification notification = builder.build();

		final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
    }
	
    private void cancelNotification() {
        final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

	/**
	 * 保存已配对设备的地址和密码
	 * @param mac
     */
    private void saveConnectDevice(String mac){
        SharedPreferences preferences = mContext.getSharedPreferences("connect_device", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("mac",mac);
        ed.putBoolean("is_pair",true);
        ed.putInt("code0",password[0]);
        ed.putInt("code1",password[1]);
        ed.putInt("code2",password[2]);
        ed.putInt("code3",password[3]);
        ed.putInt("code4",password[4]);
        ed.commit();
    }
	/**
	 * 开始定位
	 */
	private void startLocationMonitor(){
		if(ConfigerDataBase.shareConfigerDataBase().locationEnable==1 && mLocClient == null){
			// 定位初始化
			  mLocClient = new LocationClient(mContext);
			  mLocClient.registerLocationListener(myListener);
			  LocationClientOption option = new LocationClientOption();
			  option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
			  option.setOpenGps(true);//打开gps
			  option.setCoorType("gcj02");//设置坐标类型
			  option.setIsNeedAddress(true);
			  option.setScanSpan(1000);
			  mLocClient.setLocOption(option);
			  mLocClient.start();
			  Log.v(TAG, "startLocationMonitor");
			  mSearch = GeoCoder.newInstance();
			  mSearch.setOnGetGeoCodeResultListener(this);

		}
	}
	public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
			Log.v(TAG, "onReceiveLocation location lat="+location.getLatitude()+" long="+location.getLongitude()+" address="+location.getStreet());
			if(mLocationDataBase == null){
				mLocationDataBase = new LocationDataBase();
			}
			mLocationDataBase.gcjlat = location.getLatitude();
			mLocationDataBase.latitude = location.getLatitude();
			mLocationDataBase.gcjlng = location.getLongitude();
			mLocationDataBase.longitude = location.getLongitude();
			mLocationDataBase.address = location.getAddrStr();
			mLocationDataBase.time = System.currentTimeMillis();
			mLocationDataBase.tableId = (int) (System.currentTimeMillis()/1000);
			Log.i(TAG,"定位  gcjLat="+mLocationDataBase.gcjlat+" gcjlng="+mLocationDataBase.gcjlng);
			Log.i(TAG,"定位  bdlat="+mLocationDataBase.getBdLL().latitude+" bdlng="+mLocationDataBase.getBdLL().longitude);
			LatLng p = mLocationDataBase.getBdLL();
			// The lookup runs only when the address equals the empty string; a null address skips
			// it.
			if("".equals(mLocationDataBase.address)){
				
				// The answer arrives later in onGetReverseGeoCodeResult and fills the address of
				// whatever record is current at that moment.
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(p));
			}
        }
        
        public void onReceivePoi(BDLocation poiLocation) {
			Log.v(TAG, "onReceivePoi poiLocation="+poiLocation);
        }
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null or failed result leaves the address unchanged.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			if(mLocationDataBase == null){
				mLocationDataBase = new LocationDataBase();
			}
			mLocationDataBase.address = result.getAddress();
			Log.v(TAG, "反编译得到的地址为 address="+result.getAddress());
		}
	}
	/**
	 * Called when a link loss is detected. It saves nothing until a first fix has arrived, and it
	 * opens a new helper on each call.
	 */
	private void saveLocationToBasse(){
		if(mLocationDataBase!=null){
			PGTDatabaseHelper mPGTDatabaseHelper = new PGTDatabaseHelper(mContext);
			mLocationDataBase.insertSelf(mPGTDatabaseHelper.getWritableDatabase());
		}
	}
	/**
	 * Stops the client and destroys the geocoder. It does nothing when location is not running.
	 */
	private void stopLocationMonitor(){
		if(mLocClient!=null){
			Log.v(TAG, "stopLocationMonitor");
			mLocClient.stop();
			mSearch.destroy();
			// Nulling lets startLocationMonitor build a new client and geocoder.
			mLocClient = null; //停止查询后再置空
		}
	}
	/**
	 * 开始定时器
	 */
	private void startTimer(){
		Log.v(TAG," startTimer ");
		if(rssiTask==null){
			rssiTask = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 1;
					rssiHandler.sendMessage(message);
				}
			};
			timer = new Timer();
			timer.schedule(rssiTask, 0, 1000);
		}
	}

    /**
     * 开始10秒的定时器
     */
    private void startAutoconnect(){
        Log.v(TAG," startTimer ");
        if(autoConnectTask==null){
            autoConnectTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    autoConnectHandler.sendMessage(message);
                }
            };
            autoConnectTimer = new Timer();
            autoConnectTimer.schedule(autoConnectTask, 0, 10000);
        }
    }


    /**
     * Cancels and nulls both the timer and the task so that startAutoconnect can schedule again. A
     * message already posted to the handler can still run once.
     */
    public void stopAutoConnect(){
        Log.v(TAG,"854 stopAutoConnect ");
        if(autoConnectTimer!=null){
            autoConnectTimer.cancel();
            autoConnectTimer = null;
        }
        if(autoConnectTask !=null){
            autoConnectTask.cancel();
            autoConnectTask = null;
        }
    }


	/**
	 * Stops the RSSI poll the same way, which lets startTimer start a fresh one later.
	 */
	private void closeAllTimer(){
		Log.v(TAG," closeAllTimer ");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if(rssiTask != null){
			rssiTask.cancel();
			rssiTask = null;
		}
	}

	/**
	 * Previous RSSI reading. Because it starts at 0, the first reading after creation cannot raise
	 * an alert.
	 */
	private int lastRssi  = 0;
	/**
	 * Thresholds in dBm selected by extremeValue 0 to 3. A higher index needs a weaker signal
	 * before alerting.
	 */
	private final int EXTREME_RSSI_0 = -70;
	private final int EXTREME_RSSI_1 = -80;
	private final int EXTREME_RSSI_2 = -90;
	private final int EXTREME_RSSI_3 = -100;
	/**
	 * Raises the link-loss alert when two readings in a row fall below the selected threshold, and
	 * clears it on the first reading that does not. For example, with extremeValue 1, readings of
	 * -82 then -85 alert, but -75 then -85 do not. An extremeValue outside 0 to 3 never alerts, so
	 * an active alert clears on the next reading.
	 */
	private void rssiAlert(int rssi){
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		boolean isCamera = sharedPreferences.getBoolean(isEnterCamer, false);
		// Camera mode skips the check and leaves lastRssi unchanged. The two-reading test then
		// resumes from the last reading taken before camera mode.
		if(isCamera){
			return;
		}
		int extreme = ConfigerDataBase.shareConfigerDataBase().extremeValue;
		boolean isTip = false;
		if (extreme == 0) {
			if (rssi < EXTREME_RSSI_0 && lastRssi < EXTREME_RSSI_0) {
				isTip = true;
			}
		} else if (extreme == 1) {
			if (rssi < EXTREME_RSSI_1 && lastRssi < EXTREME_RSSI_1) {
				isTip = true;
			}
		} else if (extreme == 2) {
			if (rssi < EXTREME_RSSI_2 && lastRssi < EXTREME_RSSI_2) {
				isTip = true;
			}
		}else if (extreme == 3) {
			if (rssi < EXTREME_RSSI_3 && lastRssi < EXTREME_RSSI_3) {
				isTip = true;
			}
		}
		lastRssi = rssi;
		
		Log.v(TAG, "extreme="+(extreme)+" rssi="+rssi+" isTip="+isTip+" isloss ="+isloss);
			if(isTip){
				if(!isloss){
					isloss =true;
					// Rings the tag through the Immediate Alert level, saves the last fix, starts
					// alarm 11 and broadcasts 11.
					writeImmediateAlertOn();
					saveLocationToBasse();
					Message message = new Message();
					message.what = 11;
					message.obj = mDeviceToConnect.getName();
					alarmHandler.sendMessage(message);
					
					final Intent broadcast = new Intent(BROADCAST_RECEIVE_DATA);
					Log.v(TAG, "broadcast="+broadcast);
					broadcast.putExtra(EXTRA_RECEIVE_DATA, 11);
					broadcast.putExtra(DEVICE_NAME, mDeviceToConnect.getName());
					mContext.sendBroadcast(broadcast);
					Log.v(TAG,"Myis loss ");
				}
			}else{
				if(isloss){
					isloss =false;
					Log.v(TAG, "My is find ");
					if(lossAlert!=null && lossAlert.isShowing()){
						lossAlert.dismiss();
					}
                    // Recovery silences the tag with level 0, stops the alarm through message 12
                    // and broadcasts 12.
                    writeImmediateAlertOff();
					Log.v(TAG,"Myis find 2");
					Message message = new Message();
					message.what = 12;
					message.obj = mDeviceToConnect.getName();
					alarmHandler.sendMessage(message);
					
					final Intent broadcast = new Intent(BROADCAST_RECEIVE_DATA);
					Log.v(TAG, "broadcast="+broadcast);
					broadcast.putExtra(EXTRA_RECEIVE_DATA, 12);
					broadcast.putExtra(DEVICE_NAME, mDeviceToConnect.getName());
					mContext.sendBroadcast(broadcast);
					Log.v(TAG,"Myis loss ");
				}
			}
		}

    /**
     * Callbacks from the Bluetooth stack. Each handshake step is started from the completion of
     * the one before, which keeps one handshake request in flight at a time.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Set when services are found and cleared after the first battery read. Only that first
        // read after a connection broadcasts the two config actions.
        private boolean isFirst = false;

        // Follows the notification descriptor write, the only descriptor this code writes,
        // whatever its status. It enables local delivery of find phone notifications, writes
        // onTagAlert as the link-loss level, and reports to the callbacks. The services callback
        // gets true only when the Immediate Alert characteristic was found.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            mBluetoothGatt.setCharacteristicNotification(mFindPhoneCharacteritsic, true);
            foundPhonehandlerWhat = 1;
            Log.i(TAG,"443--------写入 mFindPhoneCharacteritsic 完成 ");
            writeLinklossAlertLevel(ConfigerDataBase.shareConfigerDataBase().onTagAlert);
            mCallbacks.onServicesDiscovered(mAlertLevelCharacteristic != null);
            mCallbacks.onDeviceConnected();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.v(TAG, "connect status="+status+" newState="+newState);
            connectState = newState;
            // Successful transitions update connectionState, and so does a disconnect with any
            // status, such as the timeout of a link loss; another failed one keeps the last
            // value. connectState records every newState.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = newState ;
                // Connecting stops any sounding alarm, and discovery starts the handshake.
                if(newState == BluetoothProfile.STATE_CONNECTED) {
                    //当连接上之后，停止响声
                    Log.i(TAG,"461  onConnectionStateChange----->设备连接了");
                    PlayAlarm.getInstance(mContext).stopAlarm();
                    mBluetoothGatt.discoverServices();
                }else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    mCallbacks.onDeviceDisconnected();
                    gatt.close();
                    closeAllTimer();

                    stopLocationMonitor();
                    Log.i(TAG,"516 开始了自动连接线程------，----");
                    if(isAutoConnect){
                        if(autoConnect){
                            startAutoconnect();
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "554 找到了  服务");
            Log.i(TAG, "onServicesDiscovered  "+"+status ="+status);
            isFirst = true;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final List<BluetoothGattService> services = mBluetoothGatt.getServices();
                for(BluetoothGattService service: services){
                    if(service.getUuid().equals(IMMEIDIATE_ALERT_SERVICE_UUID))
                        mAlertLevelCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
                    else if(service.getUuid().equals(LINKLOSS_SERVICE_UUID))
                        mLinklossCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
                    else if(service.getUuid().equals(BATTERY_SERVICE_UUID))
                        mBatteryCharacteritsic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
                    else if(service.getUuid().equals(FIND_PHONE_SERVICE_UUID)){
                        mFindPhoneCharacteritsic = service.getCharacteristic(FIND_PHONE_CHARACTERISTIC_UUID);

                        codeBGC = service.getCharacteristic(UUID_CHARACTERISTIC_CODE);
                        codeStatusBGC = service.getCharacteristic(UUID_CHARACTERISTIC_CODE_STATUS);
                    }
                }

                // Pairing reads the device's code first. Every other mode writes the code saved by
                // saveConnectDevice, or the getInt defaults if none was saved.
                if(connectMode == MODE_CONNECT_PAIR){
                    gatt.readCharacteristic(codeBGC);
                }else {
                    password = new byte[5];
                    SharedPreferences sp = mContext.getSharedPreferences("connect_device", Context.MODE_PRIVATE);
                    password[0] = (byte)sp.getInt("code0",0);
                    password[1] = (byte)sp.getInt("code1",0);
                    password[2] = (byte)sp.getInt("code2",0);
                    password[3] = (byte)sp.getInt("code3",0);
                    password[4] = (byte)sp.getInt("code4",0);
                    codeBGC.setValue(password);
//					direct connect,we need to send code
                    gatt.writeCharacteristic(codeBGC);
                }
            } else if (status == 129) {
                // Status 129 only reports the error. Other failures also stop the RSSI poll and
                // location first.
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            } else {
                closeAllTimer();
                stopLocationMonitor();
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        /**
         * 自动开始连接下广播请求设备电量
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are ignored. The battery level byte is sign-extended, so levels from 0
            // to 100 come through unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                    int value = characteristic.getValue()[0];
                    mCallbacks.onBatteryValueReceived(value);
                    if(isFirst){
                        // These reach this manager's own receiver, which starts the RSSI poll and
                        // location if they are enabled, now that connectionState is
                        // STATE_CONNECTED.
                        mContext.sendBroadcast(new Intent("com.zenraren.configer.BROADCAST_CONFIGER_RSSI"));
                        mContext.sendBroadcast(new Intent("com.zenraren.configer.BROADCAST_CONFIGER_LOCATION"));
                        Log.i(TAG,"591....发送查看设备的广播~~");
                        isFirst = false;
                    }
                } else if (UUID_CHARACTERISTIC_CODE.equals(characteristic.getUuid()) ) {
                    // Pairing echoes the code just read back to the device. The write callback
                    // then reads the status.
                    password = characteristic.getValue();
                    codeBGC.setValue(password);
                    gatt.writeCharacteristic(codeBGC);
                } else if( UUID_CHARACTERISTIC_CODE_STATUS.equals(characteristic.getUuid()) ){
                    byte value = characteristic.getValue()[0];
                    // When the code is accepted, the mode switches to MODE_CONNECT, reconnection
                    // is allowed, the MAC and code are saved, and notifications are enabled.
                    // onDescriptorWrite continues from there.
                    if(value == 0x01){
                        connectMode = MODE_CONNECT;
                        autoConnect = true;
                        saveConnectDevice(gatt.getDevice().getAddress());

                        BluetoothGattDescriptor notifyBGD = mFindPhoneCharacteritsic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                        notifyBGD.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(notifyBGD);
                    }else if(connectMode == MODE_PAIR_OR_CONNECT ){
                        Log.i(TAG,"619   重新去读密码");
                        gatt.readCharacteristic(codeBGC);
                    }else {
                        autoConnect = false;
                        Log.i(TAG,"623  认证密码错误");
                        showToastHandler.sendEmptyMessage(0);
                    }
                }
            }
        }

        // Only the find phone characteristic has notifications enabled here, and its value is only
        // logged. Each notification starts the find alarm, or stops it if PlayAlarm reports a
        // search in progress. In camera mode no alarm message is sent and the broadcast still
        // carries 1.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "633 [Proximity Server] onCharacteristicChanged " + mDeviceToConnect.getName());
            final int value = characteristic.getValue()[0];
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
            boolean enterCamer = sharedPreferences.getBoolean(isEnterCamer, false);
            Log.v(TAG, "638 enterCamer="+enterCamer+" receive value="+value);
            int what = 1;
            if (!enterCamer) {
                if (!PlayAlarm.getInstance(mContext).getIsFinding()) {
                    Log.i(TAG, "[Proximity Server] Immediate alarm request received: ON");
                    what = 1;
                } else {
                    what = 2;
                    Log.i(TAG, "[Proximity Server] Immediate alarm request received: OFF");
                }
                Message message = new Message();
                message.what = what;
                message.obj = mDeviceToConnect.getName();
                alarmHandler.sendMessage(message);
            }

            final Intent broadcast = new Intent(BROADCAST_RECEIVE_DATA);
            Log.v(TAG, "broadcast=" + broadcast);
            broadcast.putExtra(EXTRA_RECEIVE_DATA, what);
            broadcast.putExtra(DEVICE_NAME, mDeviceToConnect.getName());
            mContext.sendBroadcast(broadcast);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Matches both the link-loss and immediate alert characteristics, since they share
                // the 2A06 UUID. The first such write after discovery reads the battery at once;
                // later ones read it at most once per 120 s. For example, with readBatteryTime at
                // 1000, a write at 1100 skips the read and one at 1130 reads and stores 1130.
                if (characteristic.getUuid().equals(ALERT_LEVEL_CHARACTERISTIC_UUID)) {
                    Log.i(TAG,"664--------level  写入完成，准备读取电量" );
                    if(isFirst){
                        readBatteryLevel();
                    }else if(mBatteryCharacteritsic!=null){
                        double time = System.currentTimeMillis()/1000 - readBatteryTime;
                        Log.v(TAG, "onCharacteristicWrite time="+time);
                        if(time>120){
                            readBatteryTime = System.currentTimeMillis()/1000;
                            readBatteryLevel();
                        }
                    }
                }else{
                    // After a code write completes, the status characteristic is read.
                    if (characteristic.getUuid().equals(UUID_CHARACTERISTIC_CODE) ) {
                        gatt.readCharacteristic(codeStatusBGC);
                    }

                }
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // It is possible that the remote device has removed bond information.
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    Log.w(TAG, ERROR_AUTH_ERROR_WHILE_BONDED);
                    mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
                }

                Log.i(TAG, "684   isBond=false");
                // isBond is cleared whatever the bond state is.
                isBond = false;
            }
        }

        // Every reading from the RSSI poll goes to rssiAlert.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            rssiAlert(rssi);
        }

    };

    /**
     * Writes data as one unsigned byte, without response, to the characteristic with this UUID in
     * each service from getSupportedGattServices that has it. Null entries for absent services are
     * skipped. FORMAT_UINT8 keeps only the low byte, so 258 is sent as 2.
     */
    public void writeDataByUUID(UUID uuid,int data) {
        Log.v(TAG, "=writeDataByUUID==");
        if (null == mBluetoothGatt)
            return;
        List<BluetoothGattService> serviceList = getSupportedGattServices();

        for (int i = 0; i < serviceList.size(); i++) {
            BluetoothGattService mBluetoothGattService = serviceList.get(i);
            if (null == mBluetoothGattService || null == uuid)
                continue;
            BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService
                    .getCharacteristic(uuid);
            if (null == mBluetoothGattCharacteristic
                    || !mBluetoothGattCharacteristic.getUuid().equals(uuid))
                continue;
            // A characteristic that allows only writes without response lacks PROPERTY_WRITE and
            // is skipped.
            if ((mBluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0)
                continue;
            Log.v(TAG, "=="+"UUID"+"=="+mBluetoothGattCharacteristic.getUuid());
            Log.v(TAG, "=="+"getProperties"+"=="+mBluetoothGattCharacteristic.getProperties());
            mBluetoothGattCharacteristic
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGattCharacteristic.setValue(data,BluetoothGattCharacteristic.FORMAT_UINT8,0);
            boolean successed = mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);
            Log.v(TAG, "write successed="+successed);
        }
    }

    /**
     * Returns the Immediate Alert, Link Loss and Battery services in that order, with null for any
     * the device lacks. Returns null when there is no client.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (null == mBluetoothGatt){
            return null;
        }
        List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
        services.add(mBluetoothGatt.getService(IMMEIDIATE_ALERT_SERVICE_UUID));
        services.add(mBluetoothGatt.getService(LINKLOSS_SERVICE_UUID));
        services.add(mBluetoothGatt.getService(BATTERY_SERVICE_UUID));
        Log.i("user", ""+mBluetoothGatt.getServices());
        Log.i("user", ""+services);
        return services;
    }

    /**
     * Writes onTagAlert as one byte, without response, to the Immediate Alert level. It looks the
     * characteristic up again instead of using the cached field, and it needs a live client.
     */
    public void writeIasAlertLevel() {
        Log.v(TAG, "writeIasAlertLevel start");
        BluetoothGattCharacteristic alertLevelCharacteristic;
        final BluetoothGattService alertService = mBluetoothGatt.getService(IMMEIDIATE_ALERT_SERVICE_UUID);
        if (alertService != null) {
            alertLevelCharacteristic = alertService.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
            if (alertLevelCharacteristic != null) {
                int writeType = alertLevelCharacteristic.getWriteType();

                Log.d(TAG, "writeIasAlertLevel() - writeType=" + writeType);
                alertLevelCharacteristic.setValue(ConfigerDataBase.shareConfigerDataBase().onTagAlert,BluetoothGattCharacteristic.FORMAT_UINT8,0);
                alertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean status=mBluetoothGatt.writeCharacteristic(alertLevelCharacteristic);

                Log.d(TAG, "writeIasAlertLevel() - status=" + status);
            }
        }
    }
    /**
     * Message 1 writes onTagAlert and message 0 writes 0 to the cached Immediate Alert
     * characteristic. Nothing is written until services have been discovered.
     */
    Handler handlerOnAndOff = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                if (mAlertLevelCharacteristic != null) {
                    mAlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mAlertLevelCharacteristic.setValue(ConfigerDataBase.shareConfigerDataBase().onTagAlert, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    mBluetoothGatt.writeCharacteristic(mAlertLevelCharacteristic);
                }
            }else if(msg.what == 0){
                if (mAlertLevelCharacteristic != null) {
                    mAlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mAlertLevelCharacteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    mBluetoothGatt.writeCharacteristic(mAlertLevelCharacteristic);
                }

            }
        }
    };
    /**
     * Posts the write instead of making it, so that rssiAlert, which runs in a GATT callback, has
     * the write made on the handler's thread.
     */
    public void writeImmediateAlertOn() {
        Message message = new Message();
        message.what =1;
        handlerOnAndOff.sendMessage(message);
    }

    public void writeImmediateAlertOff() {
        Message message = new Message();
        message.what =0;
        handlerOnAndOff.sendMessage(message);
    }
	
	@Override
	public void closeBluetoothGatt() {
		Log.v(TAG, "closeBluetoothGatt");
		try {
			mContext.unregisterReceiver(mBondingBroadcastReceiver);
		} catch (final Exception e) {

		}
		
		closeAllTimer();
		stopAutoConnect();
		if(mBluetoothGatt != null) mBluetoothGatt.close();
		
		stopLocationMonitor();
	}
	
	/**
	 * The value arrives in onCharacteristicRead, where the first read after a connection also
	 * sends the config broadcasts.
	 */
	private void readBatteryLevel() {
		if (mBatteryCharacteritsic != null) {
			Log.i(TAG,"1193------->开始读取设备的电量");
			mBluetoothGatt.readCharacteristic(mBatteryCharacteritsic);
		}
	}
	
	/**
	 * Tries to read the Linkloss characteristic
	 */
	private void readLinklossAlertLevel() {
		if (mLinklossCharacteristic != null) {
			DebugLogger.d(TAG, "reading linkloss alert level characteristic");
			mBluetoothGatt.readCharacteristic(mLinklossCharacteristic);
		}
	}

	/**
	 * 写入 ALERT_LEVEL_CHARACTERISTIC_UUID   2A06
	 * @param level
	 */
	private void writeLinklossAlertLevel(final int level /* 0 || 1 || 2 */) {
		if (mLinklossCharacteristic != null) {
			Log.d(TAG, "1081 writing linkloss alert level characteristic");
			mLinklossCharacteristic.setValue(level,BluetoothGattCharacteristic.FORMAT_UINT8,0);
			mLinklossCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );
			mBluetoothGatt.writeCharacteristic(mLinklossCharacteristic);
			Log.i(TAG,"1005-------在这里写了 LinklossAlert 的Characteristic ");
		} else {
			Log.w(TAG, "Linkloss Alert Level Characteristic is not found");
		}
	}


    @Override
    public void disconnect2() {
    	// Clearing isAutoConnect marks the disconnect as manual. The reconnect handler then stops
    	// instead of retrying, and onConnectionStateChange does not restart it; the next connect
    	// re-arms it. The branch below runs only when there is no GATT.
    	isAutoConnect = false;
        Log.v(TAG, "my disconnect" + mBluetoothGatt);
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
        else {
            Log.d(TAG, "1151 Device disconnected userDisconnectedFlag="+userDisconnectedFlag + "  isBond="+isBond);
            // userDisconnectedFlag is consumed once here and not reset anywhere else in this
            // class.
            if(userDisconnectedFlag){
                userDisconnectedFlag = false;
            }else{
                // With isBond set, a link loss is reported. Since isAutoConnect was just cleared,
                // the disconnected callback follows instead of the alarm.
                if(isBond){
                	mCallbacks.onLinklossOccur();
                	if(isAutoConnect){
                		PlayAlarm.getInstance(mContext).playAlarm();
	                    PlayAlarm.getInstance(mContext).playAlarmType = 21;

	                    saveLocationToBasse();
                	}
                    else{
                    	mCallbacks.onDeviceDisconnected();
                    }
                }


            }
            // Without a client, the poll, location and reconnect timers are stopped here. With a
            // client, onConnectionStateChange handles them after the disconnect.
            closeAllTimer();
            stopLocationMonitor();
            stopAutoConnect();
        }
    }

    private boolean userDisconnectedFlag = false;
    
	/**
	 * Bond-state changes are registered but match none of the branches. The RSSI and location
	 * actions, sent by this class after the first battery read or by any other sender, stop their
	 * feature when it is disabled and start it only while connected.
	 */
	private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if("com.zenraren.configer.BROADCAST_CONFIGER_RSSI".equals(action)){
				if(ConfigerDataBase.shareConfigerDataBase().extremeEnable ==0){
					closeAllTimer();
					Log.v(TAG, "cancel timer");
				}else{
					if(connectionState==BluetoothProfile.STATE_CONNECTED){ //只有为连上的时候才显示
						Log.v(TAG, "schedule timer");
						startTimer();
					}
				}
			}else if("com.zenraren.configer.BROADCAST_CONFIGER_LOCATION".equals(action)){
				if(ConfigerDataBase.shareConfigerDataBase().locationEnable==0){
					stopLocationMonitor();
					Log.v(TAG, "stop location");
				}else{
					if(connectionState==BluetoothProfile.STATE_CONNECTED){ //只有为连上的时候才显示
						Log.v(TAG, "start location");
						startLocationMonitor();
					}
				}
			}else if("com.zenraren.camer.BROADCAST_SERVER_STATE".equals(action)){
				// Runs even while connected. autoConnect closes the current client before opening
				// a new direct connection.
				autoConnect();
			}
		}
	};
}
