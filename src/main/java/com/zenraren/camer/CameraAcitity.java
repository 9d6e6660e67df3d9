/*
 * Camera screen that shows a rotated live preview and saves a half-resolution JPEG under external
 * storage whenever a capture is triggered, either by the button or by a broadcast whose integer
 * extra equals 1. The surface callback opens the camera when the preview surface appears and
 * releases it when the surface goes away, so capture works only while the surface exists. The
 * previewRunning flag is shared by the button thread, the broadcast receiver and the JPEG
 * callback. It is cleared before takePicture and set again once the preview restarts, so a second
 * capture is refused while one is in flight.
 */
package com.zenraren.camer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import no.nordicsemi.pgt.gotcha2.R;

@SuppressLint("WorldReadableFiles")
@SuppressWarnings("deprecation")
public class CameraAcitity extends Activity {

	private static final String TAG = CameraAcitity.class.getName();

	private SurfaceHolder holder = null;
	private SurfaceView surface = null;

	private Camera camera = null;

	private Button but = null;
	private Bitmap bmp = null;

	/**
	 * Capture guard, where true means a picture may be taken; it starts true, but triggers still
	 * return early until surfaceCreated sets camera, because each one checks camera for null
	 * first.
	 */
	private boolean previewRunning = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.activity_camer_layout);
		this.initView();
		IntentFilter filter = new IntentFilter(
				"com.zenraren.camer.BROADCAST_CONNECTION_STATE");
		Log.v(TAG, "filter= " + filter);
		// Registered here and unregistered in onDestroy, so broadcasts with this action reach
		// receiveBroadcastReceiver only while the activity exists.
		registerReceiver(receiveBroadcastReceiver, filter);

		initData();
	}

	private void initView() {

		but = (Button) super.findViewById(R.id.but);
		this.surface = (SurfaceView) this.findViewById(R.id.surface);
		this.holder = this.surface.getHolder();
		this.holder.addCallback(new MySurfaceViewCallback());
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
		// The surface buffer is fixed at 500 by 350 pixels whatever the view's layout size, and
		// the platform scales it to fit the view.
		this.holder.setFixedSize(500,350);
		but.setOnClickListener(new OnClickListenerImpl());
	}
	
	public void initData(){
		// isTip stays true for as long as this activity exists, and onDestroy writes false under
		// the same file and key; commit writes synchronously.
		SharedPreferences share = super.getSharedPreferences("FILENAME",MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putBoolean("isTip", true);
		edit.commit();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiveBroadcastReceiver);
		SharedPreferences share = super.getSharedPreferences("FILENAME",MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putBoolean("isTip", false);
		edit.commit();
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
		// surfaceDestroyed already releases the camera and nulls the field, so this only releases
		// a camera still held when the activity ends.
		if (camera != null) {
			camera.release();
		}
		super.onDestroy();
	}

	private class OnClickListenerImpl implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (camera == null || previewRunning == false) {
				return;
			}
			// takePicture runs on a new thread, and the guard is checked again there because state
			// can change between the click and the thread starting.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if (camera == null || previewRunning == false) {
						return;
					}
					// Cleared before the call so that a click or broadcast arriving meanwhile is
					// refused; the JPEG callback sets it back to true.
					previewRunning = false;
					try {
						camera.takePicture(shutterCallback, rawCallback, jpegCallback);
					} catch (Exception e) {
						// When takePicture throws, no callback follows, so the guard is restored
						// here or every later capture would be refused.
						previewRunning = true;
					}
				}
			});
			t.start();
		}
	}

	private class MySurfaceViewCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			camera = Camera.open(0);
			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			Camera.Parameters param = camera.getParameters();
			Log.v(TAG, "134 with=" + display.getWidth() + " height="
					+ holder.getSurfaceFrame().height());
			param.setPictureFormat(PixelFormat.JPEG);
			// The camera's own JPEG quality is 85, but the saved file is re-encoded at 80 from a
			// downsampled decode.
			param.set("jpeg-quality", 85);
			camera.setParameters(param);
			// Rotates only the on-screen preview by 90 degrees; the JPEG bytes handed to the
			// callback are not rotated.
			camera.setDisplayOrientation(90);

			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The preview is started even if setPreviewDisplay failed, since that IOException is
			// only printed.
			camera.startPreview();
			previewRunning = true;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				if (previewRunning == true) {
					previewRunning = false;
				}
				// Let go, so that surfaceCreated can open it again when the screen comes back.
				camera.stopPreview();
				// Nulling the field makes every capture trigger return early until the surface is
				// created again.
				camera.release();
				camera = null;
			}
		}
	}

	private class AutoFocusCallbackImpl implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera cam) {
			Log.v(TAG, "onAutoFocus start success" + success);
			if (success) {
				try {
					camera.takePicture(shutterCallback, rawCallback, jpegCallback);
				} catch (Exception e) {

				}
				Log.v(TAG, "onAutoFocus end");
			}
		}
	}

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		// The parameter named camera shadows the field, so this method works on the device that
		// took the picture; only the catch block reads the field.
		@Override
		public synchronized void onPictureTaken(byte[] data, Camera camera) {
			try {
				Log.v(TAG, "162 onPictureTaken start data=" + data + " length=" + data.length);
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at half width and half height: a 4000 by 3000 JPEG becomes a 2000 by
					// 1500 bitmap, a quarter of the pixels.
					options.inSampleSize = 2;
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length,options);
				} catch (OutOfMemoryError e) {
					// On running out of memory nothing is saved; the preview restarts and the
					// guard reopens so another capture can be tried.
					Log.v(TAG, "onPictureTaken start e=" + e);
					camera.stopPreview();
					camera.startPreview();
					previewRunning = true;
					return;
				}

				String fileName = Environment.getExternalStorageDirectory().toString()
								+ File.separator + "gotchaphoto"
								+ File.separator + "IMAGE_"
								+ System.currentTimeMillis() + ".jpg";
				
				File file = new File(fileName);
		        if (!file.getParentFile().exists())
		            file.getParentFile().mkdirs();
		        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		        try {
		        	bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		        	bos.flush();
		        } finally {
		        	bos.close();
		        }
		        
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
				Toast.makeText(CameraAcitity.this, "照片已保存"+fileName, Toast.LENGTH_SHORT).show();
				// The preview stops after takePicture, so restarting it and setting the guard is
				// what lets the next capture through.
				camera.stopPreview();
				camera.startPreview();
				previewRunning = true;
				Log.v(TAG, "onPictureTaken end");
			} catch (Exception e) {
				// The preview comes back, so that the next picture can be taken, unless the
				// camera was let go when the surface went away.
				Log.e(TAG, "onPictureTaken failed", e);
				// Goes through CameraAcitity.this because the parameter of the same name shadows
				// the field.
				if (CameraAcitity.this.camera != null) {
					camera.startPreview();
					previewRunning = true;
				}
			}
		}
	};

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
			Log.v(TAG, "onShutter end");
		}
	};

	private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			Log.v(TAG, "onPictureTaken end");
		}
	};

	// ----接受到广播信号
	private BroadcastReceiver receiveBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			// A missing extra reads as -1, so only an explicit 1 triggers a capture.
			int receiveData = intent.getIntExtra("EXTRA_RECEIVE_DATA", -1);
			Log.v(TAG, "269  receiveData=" + receiveData);
			if (receiveData == 1) {
				if (camera == null || previewRunning == false) {
					return;
				}
				// Same guard as the button path, but takePicture runs on the thread that delivers
				// the broadcast, the main thread for a receiver registered this way.
				previewRunning = false;
				try {
					camera.takePicture(shutterCallback, rawCallback, jpegCallback);
				} catch (Exception e) {
					previewRunning = true;
				}
			}
		}
	};

}
