/*
 * Shows one alarm tip dialog at a time through a lazily created shared instance. showTip replaces
 * any visible dialog with a new non-cancelable one whose OK button stops PlayAlarm, then posts the
 * showing to the handler.
 */
package no.nordicsemi.pgt.nrftoolbox.proximity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import no.nordicsemi.pgt.nrftoolbox.utility.DebugLogger;

public class ShowTip {
	private AlertDialog alert;
	private static ShowTip mShowTip;
	private String TAG = ShowTip.class.getName();

	public static ShowTip getInstance() {
		if (mShowTip == null) {
			mShowTip = new ShowTip();
		}
		return mShowTip;
	}

	public void showTip(Context context, int id, String message) {
		dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setTitle(id).setCancelable(false).setPositiveButton("ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PlayAlarm.getInstance(context).stopAlarm();
			}
		});
		alert = builder.create();
		Message msg=new Message();
		msg.what=1;
		handler.sendMessage(msg);
		DebugLogger.d(TAG, "alert show =" + alert.isShowing());
	}
	
	/**
	 * Created with the instance, so it runs on the looper of the thread that first calls
	 * getInstance. what 1 shows the current dialog and logs any failure; other codes dismiss it.
	 */
	Handler handler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				if (!alert.isShowing()) {
					DebugLogger.d(TAG, "alert show 2 =" + alert.isShowing());
					try{
					alert.show();
					}catch (Exception e) {
						DebugLogger.d(TAG, "alert show 2 =" + e);
					}
					
				}
			}else{
				dismiss();
			}
		};
	};
	public void dismiss() {
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}
}
