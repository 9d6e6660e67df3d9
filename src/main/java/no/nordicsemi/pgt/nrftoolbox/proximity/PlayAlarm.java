/*
 * Plays an alarm sound for the app through one shared instance. getInstance lazily builds it
 * around the application context. playAlarm saves a "finding" flag in shared preferences. Unless
 * the shared config's onPhoneAlert is 0, it then raises the alarm stream to maximum and plays the
 * default alarm ringtone. stopAlarm stops that ringtone, clears the flag and resets playAlarmType.
 */
package no.nordicsemi.pgt.nrftoolbox.proximity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.zenraren.configer.ConfigerDataBase;

public class PlayAlarm {
	private static PlayAlarm mPlayAlarm;
	private Context mContext;
	private Ringtone mRingtoneAlarm;
	private AlertDialog alert;
	private String TAG = PlayAlarm.class.getName();
	private static final String IS_FINGING = "IS_FINGING";
	
	/**
	 * Read by callers to choose which tip to show. Here only stopAlarm writes it, resetting it to
	 * 0.
	 */
	public int playAlarmType = 0;
	
	public PlayAlarm(Context context){
		Log.v("PlayAlarm", "3 PlayAlarm" + mPlayAlarm);
		// Keeping the application context rather than the caller's context stops the long-lived
		// instance from holding an activity.
		this.mContext = context.getApplicationContext();
		Log.v("PlayAlarm", "4 PlayAlarm" + mPlayAlarm);
	}
	
	/**
	 * Not synchronized. The first caller's application context is kept for good, and later
	 * contexts are ignored.
	 */
	public static PlayAlarm getInstance(Context context){
		Log.v("PlayAlarm", "getInstance" + mPlayAlarm);
		if(null == mPlayAlarm){
			Log.v("PlayAlarm", "2 getInstance" + mPlayAlarm);
			mPlayAlarm = new PlayAlarm(context);
			Log.v("PlayAlarm", "3 getInstance" + mPlayAlarm);
		}
		return mPlayAlarm;
	}
	

	public void playAlarm(){
		Log.v(TAG, "playAlarm");
		//保存开关状态。
		setIsFinding(true);
		//先判断alert状态
		ConfigerDataBase mConfDB = ConfigerDataBase.shareConfigerDataBase();
		// The flag is already saved at this point, so getIsFinding returns true even when the
		// alert setting is off and nothing plays.
		if (mConfDB.onPhoneAlert == 0) {
			return;
		}
    	try{	
    		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    		// FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change itself from making a sound or
    		// vibrating.
    		am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

    		// The ringtone is built once and reused, so later calls can test isPlaying and
    		// stopAlarm can stop the same instance.
    		if (mRingtoneAlarm == null) {
    			Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    			mRingtoneAlarm = RingtoneManager.getRingtone(mContext, alarmUri);
    			mRingtoneAlarm.setStreamType(AudioManager.STREAM_ALARM);
		    }
    		
    		if(!mRingtoneAlarm.isPlaying())
    			mRingtoneAlarm.play();
    	} catch(Exception e) {   	
    		// Failures are only logged, so the caller never sees an exception from here.
    		Log.e(TAG, "The alarm could not be played", e);
    	}
	}
	
	public void stopAlarm(){
		try {
			Log.v(TAG, "stopAlarm");
			//停止声音
			if(mRingtoneAlarm != null && mRingtoneAlarm.isPlaying())
				mRingtoneAlarm.stop();
			//保存开关状态。
			setIsFinding(false);
			playAlarmType = 0;
		} catch (Exception e) {
			
		}
	}
	
	public void setIsFinding(boolean isFinding) {
		SharedPreferences share = mContext.getSharedPreferences("FILENAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putBoolean(IS_FINGING, isFinding);
		// commit writes synchronously, so an immediately following getIsFinding sees the new
		// value.
		edit.commit(); // 保存键值对.
	}
	
	public boolean getIsFinding() {
		SharedPreferences share = mContext.getSharedPreferences("FILENAME", Context.MODE_PRIVATE);
		return share.getBoolean(IS_FINGING, false);
	}
	

	
}
