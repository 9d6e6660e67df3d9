/*
 * Shows an on/off switch as a button plus two images. Each click flips isOn, swaps the images so
 * one shows the active state, and reports 1 for on or 0 for off to the registered
 * ChangeValueInterface. setOn and setOnInt set the state and images from code without calling the
 * listener, and isOn reads the state back.
 */
package com.zenraren.configer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import no.nordicsemi.pgt.gotcha2.R;

public class SwichView extends LinearLayout{

	private final static String TAG = SwichView.class.getName();
	private Button btn;
	private ImageView onImage;
	private ImageView offImage;
	/**
	 * Starts false, and until setOn or setOnInt runs, the images are whatever the layout sets.
	 */
	private boolean isOn;
	private ChangeValueInterface mChangeValueInterface;
	public SwichView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.switch_view, null);
		btn = (Button) root.findViewById(R.id.switchBtn);
		onImage = (ImageView) root.findViewById(R.id.swich_on_image);
		offImage = (ImageView) root.findViewById(R.id.switch_off_image);
		btn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The flip comes first so that the images and the reported value both reflect the
				// new state.
				isOn = !isOn;
				Log.v(TAG, "onClick isOn="+isOn);
				if(isOn){
					onImage.setImageResource(R.drawable.is_on);
					offImage.setImageResource(R.drawable.is_not_off);
				}else{
					onImage.setImageResource(R.drawable.is_not_on);
					offImage.setImageResource(R.drawable.is_off);
				}
				if(mChangeValueInterface!=null){
					if(isOn){
						mChangeValueInterface.changeValue(1);
					}else{
						mChangeValueInterface.changeValue(0);
					}
				}
			}
		});

		this.addView(root);
	}
	public boolean isOn() {
		return isOn;
	}
	public void setOn(boolean isOn) {
		this.isOn = isOn;
		Log.v(TAG, "onClick isOn="+isOn);
		if(isOn){
			onImage.setImageResource(R.drawable.is_on);
			offImage.setImageResource(R.drawable.is_not_off);
		}else{
			onImage.setImageResource(R.drawable.is_not_on);
			offImage.setImageResource(R.drawable.is_off);
		}
	}
	
	public void setOnInt(int status){
		Log.v(TAG, "onClick isOn="+status);
		// Any nonzero status counts as on, so 2 gives the same result as 1.
		if(status != 0){
			isOn = true;
			onImage.setImageResource(R.drawable.is_on);
			offImage.setImageResource(R.drawable.is_not_off);
		}else{
			isOn = false;
			onImage.setImageResource(R.drawable.is_not_on);
			offImage.setImageResource(R.drawable.is_off);
		}
	}
	
	public void setOnChangeValue(ChangeValueInterface l ){
		mChangeValueInterface = l;
	}
	
}
