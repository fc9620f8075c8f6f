package com.eltevan;

import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.welvoro.remotesalestouch.R;

import java.io.ByteArrayOutputStream;

import org.apache.commons.codec.binary.Base64;

public class SignaturepadActivity extends Activity {
	
	private final String TAG = "SignaturepadActivity";

	Button captureButton;
	Button cancelButton;
	/**
	 * Set on the first capture click and cleared in finishMe, so repeated taps start only one
	 * save.
	 */
	private boolean pressed = false;
	
	private final int targetWidth = 500;
	/**
	 * A height of 0 makes scaleBitmap derive the height from the 500 width, keeping the aspect
	 * ratio.
	 */
	private final int targetHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set view
		setContentView(R.layout.eltevan);

		captureButton = findViewById(R.id.captureSignature);
		cancelButton = findViewById(R.id.cancelSignature);


		captureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (pressed == false) {
					pressed = true;
					saveSig(view);
				}

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				finishMe(RESULT_CANCELED);

			}
		});
	}

	public void saveSig(View v) {

		try {
			// Get view and bitmap
			GestureOverlayView gestureView = findViewById(R.id.signaturePad);
			gestureView.setDrawingCacheEnabled(true);
			Bitmap fullBitmap = Bitmap.createBitmap(gestureView.getDrawingCache());

			// Prepare signature Bitmap for scaling and scale it
			fullBitmap = scaleBitmap(fullBitmap, targetWidth, targetHeight);

			// Process the picture
			processPicture(fullBitmap);

		} catch (Exception e) {
			// Log the error
			Log.d(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();

			// Finish the activity in a failure
			finishMe(RESULT_CANCELED);
		}
	}

	/**
	 * Both overloads clear pressed before finishing, so a later capture is not blocked.
	 */
	private void finishMe(int pResultCode, Intent pData) {
		// Reset button press
		pressed = false;

		// Finish the activity
		setResult(pResultCode, pData);
		finish();
	}

	private void finishMe(int pResultCode) {
		// Reset button press
		pressed = false;

		// Finish the activity
		setResult(pResultCode);
		finish();
	}

	public void processPicture(Bitmap vBitmap) {
		ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
		try {
			if (vBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg_data)) {
				byte[] code = jpeg_data.toByteArray();
				// The JPEG bytes go back to the caller as Base64 text in the signatureResponse
				// extra.
				byte[] output = Base64.encodeBase64(code);		
				String js_out = new String(output);
				Log.d(TAG, "js_out: " + js_out);
				
				Bundle conData = new Bundle();
				conData.putString("signatureResponse", js_out);
				
				Intent intent = new Intent();
				intent.putExtras(conData);
				
				finishMe(RESULT_OK, intent);
			} else {
				finishMe(RESULT_CANCELED);
			}
		} catch (Exception e) {
			// Log the error
			Log.d(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();

			// Finish the activity in a failure
			finishMe(RESULT_CANCELED);
		}
	}

	// Scale bitmap
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
		//get the original width and height
		int width = bitmapToScale.getWidth();
		int height = bitmapToScale.getHeight();
		
		Log.d(TAG, "newWidth: " + newWidth + " --> newHeight: " + newHeight);

		// If no new width or height were specified return the original bitmap
		if (newWidth <= 0 && newHeight <= 0) {
			return bitmapToScale;
		}
		// Only the width was specified
		else if (newWidth > 0 && newHeight <= 0) {
			// Multiplying before dividing loses less to integer division; for example, 1000x400 at
			// width 500 gives 500*400/1000 = 200.
			newHeight = newWidth * height / width;
		}
		// only the height was specified
		else if (newWidth <= 0 && newHeight > 0) {
			newWidth = newHeight * width / height;
		}
		// If the user specified both a positive width and height
		//(potentially different aspect ratio) then the width or height is
		//scaled so that the image fits while maintaining aspect ratio.
		else {
			// The cast to double keeps the ratios from being truncated by integer division.
			double newRatio = newWidth / (double) newHeight;
			double origRatio = width / (double) height;

			// If the source is wider than the target box, keep the width and shrink the height; if
			// it is narrower, keep the height. Equal ratios keep both.
			if (origRatio > newRatio) {
				newHeight = newWidth * height / width;
			} else if (origRatio < newRatio) {
				newWidth = newHeight * width / height;
			}
		}

		return Bitmap.createScaledBitmap(bitmapToScale, newWidth, newHeight, true);
	}
	
}
