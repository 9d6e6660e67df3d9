/*
 * Turns an inflated seek bar into a three-level selector: when a touch starts or stops, the thumb
 * snaps to 0, 50 or 100, and the level 0, 1 or 2 is stored and sent to the registered
 * ChangeValueInterface. setProgress moves the thumb to a level without notifying the listener.
 */
package com.zenraren.configer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import no.nordicsemi.pgt.gotcha2.R;

public class MySeekBar extends LinearLayout {

	private final static String TAG = MySeekBar.class.getName();
	public SeekBar mSeekBar;
	private int progress;
	private ChangeValueInterface mChangeValueInterface;
	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater  = LayoutInflater.from(context);
		
		View root = inflater.inflate(R.layout.my_seekbar, null);
		mSeekBar = (SeekBar) root.findViewById(R.id.sensor_sensitivity);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekbar) {
				int postion = seekbar.getProgress();
				Log.v(TAG, "end touch postion="+postion);
				// Both touch handlers snap with the same thresholds: below 25 is level 0, 25 to 74
				// is level 1 at 50, and the rest is level 2 at 100. A release at 60 stores 1 and
				// moves the thumb to 50.
				if(postion < 25){
					progress = 0;
					seekbar.setProgress(0);
				}else if(postion >= 25 && postion < 75){
					progress = 1;
					seekbar.setProgress(50);
				}else{
					seekbar.setProgress(100);
					progress = 2;
				}
				if(mChangeValueInterface != null){
					mChangeValueInterface.changeValue(progress);
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekbar) {
				int postion = seekbar.getProgress();
				Log.v(TAG, "end touch postion="+postion);
				if(postion < 25){
					progress = 0;
					seekbar.setProgress(0);
				}else if(postion >= 25 && postion < 75){
					progress = 1;
					seekbar.setProgress(50);
				}else{
					progress = 2;
					seekbar.setProgress(100);
				}
				if(mChangeValueInterface != null){
					mChangeValueInterface.changeValue(progress);
				}
			}
			
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			}
		});
		this.addView(root);
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * 0 1 2
	 * @param progress
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		// Any value other than 0, 1 or 2 puts the thumb at 100 but is still stored, so getProgress
		// then returns it unchanged.
		switch (progress) {
		case 0:
			mSeekBar.setProgress(0);
			break;
		case 1:
			mSeekBar.setProgress(50);
			break;
		case 2:
			mSeekBar.setProgress(100);
			break;

		default:  
			mSeekBar.setProgress(100);
			break;
		}
	}
	
	public void setOnChangeValue(ChangeValueInterface l ){
		mChangeValueInterface = l;
	}

}
