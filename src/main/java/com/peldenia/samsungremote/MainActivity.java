/*
 * Entry screen that shows a splash for three seconds, then a pin code field. Pressing Enter or
 * Done with at least six characters searches for a device by that code while a note animation
 * plays. On success it stores the device in ChatDemo, finishes itself and starts ControlActivity.
 * On failure it restores the pin field and shows a toast.
 */
package com.peldenia.samsungremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.samsung.multiscreen.device.Device;
import com.samsung.multiscreen.device.DeviceAsyncResult;
import com.samsung.multiscreen.device.DeviceError;

public class MainActivity extends Activity {
	private static final String LOGTAG = "MainActivity";
	private ProgressDialog progressDialog;
	private EditText pinCodeEditText;
	private ImageView mSequenceImage = null;
	private AnimationDrawable noteAnimation;
	
	private View splashView = null;
	private View pinCodeView = null;
	private View loadingView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise the platform throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.d(LOGTAG, "onCreate()");
		
		setContentView(R.layout.activity_main);
		setUpControls();
	}
	
	private void setUpControls() {
		
		pinCodeEditText = findViewById(R.id.pinCodeEntry);
		pinCodeEditText.setBackgroundResource(R.drawable.text_field);
		
		pinCodeEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				// event is null for IME actions, so either the hardware Enter key or the Done
				// action starts the search; returning false leaves default handling in place.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					findDeviceByPinCode();
				}
				
				return false;
			}
		});
		
		mSequenceImage = findViewById(R.id.sequence);
		mSequenceImage.setBackgroundResource(R.drawable.note_list);
		// The cast requires note_list to be an animation-list drawable.
		noteAnimation = (AnimationDrawable)mSequenceImage.getBackground();
		
		splashView = findViewById(R.id.splash);
		pinCodeView = findViewById(R.id.pincode_input);
		loadingView = findViewById(R.id.loading);
		
		// After 3000 ms the splash is hidden and the pin entry is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				splashView.setVisibility(View.INVISIBLE);
				pinCodeView.setVisibility(View.VISIBLE);
			}
		} ,3000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		Log.d(LOGTAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(LOGTAG, "onPause()");
		super.onPause();
	}
	
	private void findDeviceByPinCode() {
		String pinCode = pinCodeEditText.getText().toString();
		// Only the length is checked: "12345" is rejected and any six or more characters are
		// searched.
		if (pinCode.length() < 6) {
			ChatDemo.getInstance().showToast(getApplicationContext(), "6 digits are required");
		}
		else {
			showProgress("Searching...");
			
			Log.d(LOGTAG, "findDeviceByPinCode() pinCode: "+pinCode);
			// Both callbacks post their work through ChatDemo.runOnUIThread before they touch
			// views or start activities.
			Device.getByCode(pinCode, new DeviceAsyncResult<Device>() {
		
				@Override
				public void onResult(final Device device) {
					ChatDemo.getInstance().runOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							// finish() ends this screen, so Back from ControlActivity does not
							// return to pin entry.
							finish();
							hideProgress();
							ChatDemo.getInstance().setDevice(device);
							startActivity(new Intent(MainActivity.this, ControlActivity.class));
						}
					});
				}
				
				@Override
				public void onError(DeviceError error) {
					Log.d(LOGTAG, "findDeviceByPinCode onError() error: "+error);
					
					ChatDemo.getInstance().runOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							hideProgress();
							ChatDemo.getInstance().showToast(getApplicationContext(), "Device not found");
						}
					});
				}
			});
		}
	}
	
	private void showProgress(String msg) {
		// Stops any running animation first so start() begins from a reset state.
		hideProgress();
		pinCodeView.setVisibility(View.INVISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		noteAnimation.start();
	}

	private void hideProgress() {
		pinCodeView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.INVISIBLE);
		noteAnimation.stop();
	}
}
