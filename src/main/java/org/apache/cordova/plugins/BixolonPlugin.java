/*
 * Connects JavaScript actions to a Bixolon printer and turns the printer's asynchronous events
 * back into JSON replies. execute records the caller's CallbackContext and asks the printer to
 * act; results arrive later on mHandler, and dispatchMessage decodes the status reads. Three
 * callbacks are kept. callBack carries discovery results and connection states and stays open
 * until a NOT_CONNECTED state. printTextCallBack and getStatusCallBack each answer one request and
 * are then cleared. The printer object is created on the first action and reused for every later
 * one.
 */
package org.apache.cordova.plugins;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bixolon.printer.BixolonPrinter;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BixolonPlugin extends CordovaPlugin  {

	private BixolonPrinter mBixolonPrinter;
	
	private static final String LOG_TAG = "BIXOLON PLUGIN";
	/**
	 * Shared by findPrinter, connect and disconnect. Replies sent through respondToJavascript
	 * reuse it, so one JavaScript callback can receive a printer list, CONNECTING and CONNECTED in
	 * turn.
	 */
	private CallbackContext callBack = null;
	private CallbackContext printTextCallBack = null;
	private CallbackContext getStatusCallBack = null;
	
	private static final String CONNECTING = "CONNECTING";
	private static final String CONNECTED = "CONNECTED";
	private static final String NOT_CONNECTED = "NOT_CONNECTED";
	
	/**
	 * Filled from the handler's device-name message and from connect's argument, and reported in
	 * CONNECTED states. Both are reset to null when the state becomes NOT_CONNECTED.
	 */
	private String mConnectedDeviceName = null;
	private String mConnectedDeviceBluetoothAddress = null;
	/**
	 * The handler matches these codes and returns true without doing anything else.
	 */
	final static int MESSAGE_START_WORK = 0x7FFFFFFD;
	final static int MESSAGE_END_WORK = 0x7FFFFFFC;
	
	static final String ACTION_COMPLETE_PROCESS_BITMAP = "com.bixolon.anction.COMPLETE_PROCESS_BITMAP";
	static final String ACTION_GET_DEFINEED_NV_IMAGE_KEY_CODES = "com.bixolon.anction.GET_DEFINED_NV_IMAGE_KEY_CODES";
	static final String EXTRA_NAME_NV_KEY_CODES = "NvKeyCodes";

	/**
	 * Set to true on STATE_CONNECTED and to false on STATE_NONE.
	 */
	private boolean mIsConnected = false;

	private void setCallBack(CallbackContext callBackContext){
		this.callBack = callBackContext;
	}
	
	private void setPrintTextCallBack(CallbackContext callBackContext){
		this.printTextCallBack = callBackContext;
	}
	
	private void setGetStatusCallBack(CallbackContext callBackContext){
		this.getStatusCallBack = callBackContext;
	}
	
	/**
	 * Created lazily by whichever action comes first. The printer reports back through mHandler,
	 * which is already set as a field by the time this runs.
	 */
	private BixolonPrinter getBixolonPrinter(){
		if(mBixolonPrinter == null){
		    mBixolonPrinter =  new BixolonPrinter(cordova.getActivity().getApplicationContext(), mHandler, null);
		}
			
		return mBixolonPrinter;
	}


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(LOG_TAG, "Executing Bixolon plugin");
		Log.d(LOG_TAG, "action: " + action);

		if ("findPrinter".equals(action)) {
			this.setCallBack(callbackContext);
			// 1 = Bluetooth discovery
			findPrinter(1);
			return true;
		} else if ("connect".equals(action)) {
			this.setCallBack(callbackContext);
			connect(args.getString(0));
			return true;
		} else  if ("disconnect".equals(action)) {
			
			// An open callback from an earlier connect or findPrinter is kept. The NOT_CONNECTED
			// state that follows the disconnect is sent there and closes it.
			if(callBack == null){
				this.setCallBack(callbackContext);
			}
			
			disconnect();
			return true;
		} else  if ("printText".equals(action)) {
			this.setPrintTextCallBack(callbackContext);
			
			// A missing or malformed argument is answered with JSON_EXCEPTION. printTextCallBack
			// stays registered until a print-complete message or a NOT_CONNECTED state clears it.
			try {
				JSONObject object = args.getJSONObject(0);
				printText(object);
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			}
			return true;
		} else if ("getStatus".equals(action)) {
			this.setGetStatusCallBack(callbackContext);
			getStatus();
			return true;
		}
		
		Log.d(LOG_TAG, "Invalid action");
		return false;
	}



	/** 
	 * <p>Discovers Bixolon printers based on interface selected. 
	 * The search result is delivered through the handler used at initialization.</p>
	 * 
	 * @param deviceType	the interface for printer discovery: 1 for Bluetooth, 2 for TCP.
	 */
	
	private void findPrinter(int deviceType) {
		// Any deviceType other than 1 or 2 does nothing and sends no reply. execute only ever
		// passes 1.
		switch (deviceType) {
		case 1:
			getBixolonPrinter().findBluetoothPrinters();
			break;
		case 2:
			getBixolonPrinter().findNetworkPrinters(5000);
			break;
		}
	}

	/** 
	 * <p>Connects to Bluetooth printer of specified Bluetooth MAC address.</p>
	 * 
	 * @param address	MAC address of the printer to connect
	 */
	
	private void connect(String address) {
		// The address is saved before the printer confirms, so the CONNECTED state can report it
		// even though the printer only supplies a name.
		this.mConnectedDeviceBluetoothAddress = address;
		getBixolonPrinter().connect(address);
	}

	/** 
	 * <p>Disconnects the printer connected.</p>
	 */
	
	private void disconnect() {
		getBixolonPrinter().disconnect();
	}

	private void getStatus() {
		Log.d(LOG_TAG, "llama a getStatus");
		getBixolonPrinter().getStatus();
	}


	/**
	 * With keepCallback true, the reply is an OK result marked keep-alive, so later events reach
	 * the same JavaScript callback. With false, success closes the callback and the reference is
	 * dropped, so the next reply needs a new action to set callBack. callBack must be non-null on
	 * either path.
	 */
	private void respondToJavascript(JSONObject object, Boolean keepCallback){
		Log.d(LOG_TAG, "respondToJavascript: " + object );
		
		if(keepCallback){
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, object);
			pluginResult.setKeepCallback(true);
			callBack.sendPluginResult(pluginResult);
		}
		else{
			callBack.success(object);
			callBack = null;
		}
	}
	
	
	/**
	 * Reports the current printer connection state to JavaScript.
	 * @param state  CONNECTED, CONNECTING or NOT_CONNECTED
	 */
	private final void setState(String state) {
		Log.d(LOG_TAG, "printer status: " + state);

		JSONObject object = new JSONObject();
		try {
			object.put("type", "STATE");
			object.put("state", state);
			// state is compared by reference. This works because every caller passes one of the
			// three constants.
			if(state == CONNECTED){
				Log.d(LOG_TAG, "device name: " + mConnectedDeviceName);
				object.put("deviceName", mConnectedDeviceName );

				Log.d(LOG_TAG, "mac address: " + mConnectedDeviceBluetoothAddress);
				object.put("bluetoothAddress", mConnectedDeviceBluetoothAddress );
			}
			else if(state == NOT_CONNECTED){
				// Losing the connection also answers any print still waiting, with success set to
				// false, so that request does not hang.
				mConnectedDeviceName = null;
				mConnectedDeviceBluetoothAddress = null;
				
				Log.d(LOG_TAG, "printTextCallBack: " + printTextCallBack);
				if(printTextCallBack != null){
					JSONObject errorNotConnected = new JSONObject();
					try {
						errorNotConnected.put("success", false);
						errorNotConnected.put("code", 145);
						errorNotConnected.put("message", "Impresión cancelada");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					printTextCallBack.success(errorNotConnected);
					Log.d(LOG_TAG, "printTextCallBack finaliza bien: " + printTextCallBack);
					printTextCallBack = null;
					
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// NOT_CONNECTED is the only state that closes callBack. CONNECTING and CONNECTED keep it
		// open for further events.
		if(state ==  NOT_CONNECTED){
			this.respondToJavascript(object, false);
		}
		else{
			this.respondToJavascript(object, true);
		}
		
	}
	
	/**
	 * Sends a message to be shown for the given time to JavaScript.
	 */
	
	private final void showMessage(String message, int time) {
		Log.d(LOG_TAG, "message: " + message);

		JSONObject object = new JSONObject();
		try {
			object.put("type", "MESSAGE");
			object.put("message", message);
			object.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.respondToJavascript(object, true);
	}
	
	/**
	 * Answers and releases the pending print request, if one is still held: a second print's
	 * completion or a NOT_CONNECTED state may have cleared it.
	 */
	private final void printTextFinished() {

		Log.d(LOG_TAG, "printTextFinished: ");

		JSONObject object = new JSONObject();
		try {
			object.put("success", true);
			object.put("type", "MESSAGE");
			object.put("message", "Impresión completada");
			object.put("time", 2000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(printTextCallBack != null){
			printTextCallBack.success(object);
		}
		printTextCallBack = null;
	}
	
	/**
	 * Answers and releases the pending getStatus request, if one is still held: a second status
	 * reply finds it cleared.
	 */
	private final void respondGetStatus(String paperStatus) {

		Log.d(LOG_TAG, "respondGetStatus: ");

		JSONObject object = new JSONObject();
		try {
			object.put("status", paperStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(getStatusCallBack != null){
			getStatusCallBack.success(object);
		}
		getStatusCallBack = null;
	}
	

	/**
	 * Receives every event from the printer, which was given this handler when it was created.
	 * Returning true marks the message as handled, and any code not listed falls through and
	 * returns false.
	 */
	private final Handler mHandler = new Handler(new Handler.Callback() {
		
		
		
		@SuppressWarnings("unchecked")
		public boolean handleMessage(Message msg) {
			Log.d(LOG_TAG, "mHandler.handleMessage(" + msg + ")");
			
			
			switch (msg.what) {
				// state change
				case BixolonPrinter.MESSAGE_STATE_CHANGE:
					 switch (msg.arg1) {
			         case BixolonPrinter.STATE_CONNECTED:
			        	 	// CONNECTED can be sent twice: once here, and again when
			        	 	// MESSAGE_DEVICE_NAME arrives. The second send includes the device
			        	 	// name stored just before it.
			        	 	setState(CONNECTED);
			        	 	mIsConnected = true;
			        	    break;
			        	    
			         case BixolonPrinter.STATE_CONNECTING:
			        	 	setState(CONNECTING);
			                break;
			            
			         case BixolonPrinter.STATE_NONE:
					 		setState(NOT_CONNECTED);
					 		mIsConnected = false;
			                break;
			        }
					return true;
					
				case BixolonPrinter.MESSAGE_DEVICE_NAME:
					Log.d(LOG_TAG, "MESSAGE_DEVICE_NAME");
										
					// The name is stored before setState so that the CONNECTED reply sent right
					// after it carries the name.
					mConnectedDeviceName = msg.getData().getString(BixolonPrinter.KEY_STRING_DEVICE_NAME);
					
					Log.d(LOG_TAG,"mConnectedDeviceId" + msg.getData());
					
					Log.d(LOG_TAG, "mConnectedDeviceName: " + mConnectedDeviceName);

					setState(CONNECTED);

					return true;
					
				case BixolonPrinter.MESSAGE_PRINT_COMPLETE:
    	 	    	Log.d(LOG_TAG, "MESSAGE_PRINT_COMPLETE");
	    	 	    printTextFinished();
					return true;

				// Code 9 is handled like MESSAGE_PRINT_COMPLETE and answers the pending print
				// request.
				case 9:
	        	    Log.d(LOG_TAG, "MESSAGE_COMPLETE_PROCESS_BITMAP");
	    	        printTextFinished();
	    	        return true;

				// For a read, arg1 holds the kind of process and arg2 holds its value. Both are
				// decoded in dispatchMessage.
				case BixolonPrinter.MESSAGE_READ:
					Log.d(LOG_TAG, "MESSAGE_READ");
					dispatchMessage(msg);
					return true;
				// Codes 3, 5, 10 and 12 only log or are acknowledged, and none of them sends a
				// reply.
				case 3:
					Log.d(LOG_TAG, "MESSAGE_WRITE");
					return true;
				case 5:
					Log.d(LOG_TAG, "msg: " + msg.toString());

					Log.d(LOG_TAG, "msg data: "+ msg.getData().toString()+ ", --> toast");
					
					if (msg.what != 5)
						showMessage(msg.getData().getString("toast"), 2000);
					
					return true;
				case 10:
					return true;
				case 12:
					return true;
				// list of paired printers
				case BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET:
					Log.d(LOG_TAG, "msg: " + msg.toString());
					Set<BluetoothDevice> set = new HashSet<BluetoothDevice>();
					JSONArray items = new JSONArray();
					
					if(msg.obj == null){
						Log.d(LOG_TAG, "nuloooo");
						 Toast.makeText(cordova.getActivity().getApplicationContext(),
								 "No paired device",
									 Toast.LENGTH_SHORT).show();
					}
					else {
						// The cast is unchecked. The elements are taken to be BluetoothDevice only
						// when they are iterated.
						set = (Set<BluetoothDevice>) msg.obj;
						Log.d(LOG_TAG, "items : " + set.size());
						
						 for (BluetoothDevice printer : set) {
							 JSONObject object = new JSONObject();
							 try {
								object.put("name", printer.getAddress());
								object.put("bluetoothAddress", printer.getAddress());
								object.put("model", "BIXOLON " + printer.getName());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							 items.put(object) ;
						 }
					}
		

					JSONObject data = new JSONObject();
					try {
						data.put("type", "PRINTER-LIST");
						data.put("printers", items);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					respondToJavascript(data, true);
					
					return true;
				
				case MESSAGE_START_WORK:
					return true;
				case MESSAGE_END_WORK:
					return true;	
				}
			return false;
		}
	});

	
	
    /**
     * Only PROCESS_GET_STATUS sends anything back, through respondGetStatus. Every other process
     * code is only logged, so a pending getStatus waits until a status read arrives.
     */
    private void dispatchMessage(Message msg)
	{       
	    Log.d(LOG_TAG, "-------->dispatchMessage(" + msg + ")");
	    
	    switch (msg.arg1) {
	    	
            case BixolonPrinter.PROCESS_GET_STATUS:
        	    // These lines log each mask applied to arg2 next to the value it must equal.
        	    Log.d(LOG_TAG, "STATUS_NORMAL: " + 0);
        	    Log.d(LOG_TAG, "STATUS_PAPER_NEAR_END: " + (msg.arg2 & 12) + " -> 12");
        	    Log.d(LOG_TAG, "STATUS_ERROR_OCCURRED: " + (msg.arg2 & 64) + " -> 64");
        	    Log.d(LOG_TAG, "STATUS_PRINTING_STOPPED: " + (msg.arg2 & 32) + " -> 32");
        	    Log.d(LOG_TAG, "STATUS_PAPER_FED: " + (msg.arg2 & 8) + " -> 8");
        	    Log.d(LOG_TAG, "STATUS_COVER_OPEN: " + (msg.arg2 & 4) + " -> 4");
        	    Log.d(LOG_TAG, "STATUS_PAPER_NOT_PRESENT: " + (msg.arg2 & 96) + " -> 96");
        	    
        	    String status = "NORMAL";
        	    
        	    // arg2 is a bit mask and each check tests its bits, the last match winning; 12 and 96
        	    // come after the bits they contain. Error with cover open (64 | 4) gives "COVER_OPEN".
        	    if (msg.arg2 == 0) {
        	    	status ="NORMAL";
        	    }
        	    else {
	        	    if ((msg.arg2 & 64) == 64)
	        	    	status ="ERROR_OCCURRED";
	        	    
	        	    // For example, arg2 of 12 sets PAPER_FED at the 8 test, COVER_OPEN at the 4
	        	    // test and finally PAPER_NEAR_END at the 12 test.
	        	    if ((msg.arg2 & 32) == 32)
	        	    	status ="PRINTING_STOPPED";
	        	    
	        	    if ((msg.arg2 & 8) == 8)
	        	    	status ="PAPER_FED";
	        	    
	        	    if ((msg.arg2 & 4) == 4)
	        	    	status ="COVER_OPEN";
	        	    
	        	    if ((msg.arg2 & 12) == 12)
	        	    	status ="PAPER_NEAR_END";
	        	    
	        	    // For arg2 of 96, ERROR_OCCURRED and then PRINTING_STOPPED are set first, and
	        	    // both are replaced here by PAPER_NOT_PRESENT.
	        	    if ((msg.arg2 & 96) == 96)
	        	    	status ="PAPER_NOT_PRESENT";
        	    }
        	    
        	    Log.d(LOG_TAG, status);
        	    this.respondGetStatus(status);
        	    
	        	break; 
	        case 6:
	        	// The result is only logged. Bit 32 picks COVER_OPEN, and a full 12 overrides that
	        	// with PAPER_NOT_PRESENT.
	        	String coverStatus = (msg.arg2 & 32) != 32 ? "STATUS_NORMAL" : "COVER_OPEN";
	        	Log.d(LOG_TAG, (msg.arg2 & 12) != 12 ? coverStatus : "PAPER_NOT_PRESENT");
	        	break;
	        case 7:
        	    if (msg.arg2 == 4)
        	    	Log.d(LOG_TAG, "THERMISTOR_OVERHEATING");
        	    break;

	        case 8:
        	    if (msg.arg2 == 64)
        	    	Log.d(LOG_TAG, "SMPS_MODE");
        	    else {
        	    	Log.d(LOG_TAG, "THERMISTOR_OVERHEATING");
        	    }

        	    break;
	        case 14:
	        	// Values other than 0, 1 and 2 log nothing.
	        	switch (msg.arg2) {
	        		case 0:
	        			Log.d(LOG_TAG, "PRINT_SPEED_LOW");
	        			break;
	        		case 1:
	        			Log.d(LOG_TAG, "PRINT_SPEED_MEDIUM");
	        			break;
	        		case 2:
	        			Log.d(LOG_TAG, "PRINT_SPEED_HIGH");
	        			break;
	        	}
	        	break;
	        case 16:
	        	switch (msg.arg2) {
	        		case 0:
	        			Log.d(LOG_TAG, "PRINT_DENSITY_LIGHT");
	        			break;
	        		case 1:
	        			Log.d(LOG_TAG, "PRINT_DENSITY_DEFAULT");
	        			break;
	        		case 2:
	        			Log.d(LOG_TAG, "PRINT_DENSITY_DARK");
	        			break;
	        	}
	        	break;
	        case 25:
	        	if (msg.arg2 == 32)
	        		Log.d(LOG_TAG, "BATTERY_LOW_VOLTAGE");
	        	else
	        		Log.d(LOG_TAG, "BATTERY_NORMAL_VOLTAGE");
	        	break;

	        case 18:
	        	Log.d(LOG_TAG, "PROCESS_GET_NV_IMAGE_KEY_CODES");
	        	break;

	        case 23:
	        	Log.d(LOG_TAG, "PROCESS_MSR_TRACK");
	        	break;
	        case 9:
	        	Log.d(LOG_TAG, "PROCESS_EXECUTE_DIRECT_IO");
	        	break;
        }
	    
		
	}

    /**
     * Maps the JSON fields onto the printer's integer codes and queues one line of text.
     * JSONObject.get throws JSONException when a key is missing, so alignment, attribute, size,
     * text and lineFeed are all required, and execute answers a missing key with JSON_EXCEPTION. A
     * value that matches no listed string leaves its code at 0. Completion is reported later
     * through the handler.
     */
    private void printText(JSONObject textElement) throws JSONException {
    	Log.d(LOG_TAG, "textElement: " + textElement);
    	
		int actualSize = 0;
		int actualAlignment = 0;
		int actualAttr = 0;
		
		if ("LEFT".equals(textElement.get("alignment"))) {
			actualAlignment = 0;
		} 
		else if	 ("CENTER".equals(textElement.get("alignment"))) {
			actualAlignment = 1;
		}
		else if	 ("RIGHT".equals(textElement.get("alignment"))) {
			actualAlignment = 2;
		}

		// Only one attribute can be chosen per call, because the value is a single string and not
		// a list.
		if ("FONT_A".equals(textElement.get("attribute"))) {
			actualAttr = 0;
		} 
		else if	 ("FONT_B".equals(textElement.get("attribute"))) {
			actualAttr = 1;
		}
		else if	 ("FONT_C".equals(textElement.get("attribute"))) {
			actualAttr = 2;
		}
		else if	 ("UNDERLINE1".equals(textElement.get("attribute"))) {
			actualAttr = 4;
		}
		else if	 ("UNDERLINE2".equals(textElement.get("attribute"))) {
			actualAttr = 8;
		}
		else if	 ("EMPHASIZED".equals(textElement.get("attribute"))) {
			actualAttr = 16;
		}
		else if	 ("REVERSE".equals(textElement.get("attribute"))) {
			actualAttr = 32;
		}
		
		// HORIZONTALn gives (n-1)*16 and VERTICALn gives n-1; for example, HORIZONTAL3 gives 32
		// and VERTICAL3 gives 2. Only one size string is accepted, so a width and a height cannot
		// be sent together.
		if ("HORIZONTAL1".equals(textElement.get("size"))) {
			actualSize = 0;
		} 
		else if	 ("HORIZONTAL2".equals(textElement.get("size"))) {
			actualSize = 16;
		}
		else if	 ("HORIZONTAL3".equals(textElement.get("size"))) {
			actualSize = 32;
		}
		else if	 ("HORIZONTAL4".equals(textElement.get("size"))) {
			actualSize = 48;
		}
		else if	 ("HORIZONTAL5".equals(textElement.get("size"))) {
			actualSize = 64;
		}
		else if	 ("HORIZONTAL6".equals(textElement.get("size"))) {
			actualSize = 80;
		}
		else if	 ("HORIZONTAL7".equals(textElement.get("size"))) {
			actualSize = 96;
		}
		else if	 ("HORIZONTAL8".equals(textElement.get("size"))) {
			actualSize = 112;
		}
		else if	 ("VERTICAL1".equals(textElement.get("size"))) {
			actualSize = 0;
		}
		else if	 ("VERTICAL2".equals(textElement.get("size"))) {
			actualSize = 1;
		}
		else if	 ("VERTICAL3".equals(textElement.get("size"))) {
			actualSize = 2;
		}
		else if	 ("VERTICAL4".equals(textElement.get("size"))) {
			actualSize = 3;
		}
		else if	 ("VERTICAL5".equals(textElement.get("size"))) {
			actualSize = 4;
		}
		else if	 ("VERTICAL6".equals(textElement.get("size"))) {
			actualSize = 5;
		}
		else if	 ("VERTICAL7".equals(textElement.get("size"))) {
			actualSize = 6;
		}
		else if	 ("VERTICAL8".equals(textElement.get("size"))) {
			actualSize = 7;
		}

		// text must be a JSON string. Any other type fails the cast with ClassCastException
		// instead of JSONException.
		String text =  (String) textElement.get("text");
		
		Log.d(LOG_TAG, "-text: " + text + " -alignment: " + actualAlignment + " -attribute: " + actualAttr + " -size: " + actualSize);

		getBixolonPrinter().printDotMatrixText(text, actualAlignment, actualAttr, actualSize, true);
		// lineFeed must be stored as an Integer. A value of 0 skips the feed.
		int lineFeed = (Integer) textElement.get("lineFeed");
		if(lineFeed != 0){
			Log.d(LOG_TAG, "lineFeed---------> " + textElement.get("lineFeed"));
			// mBixolonPrinter is used directly here, which is valid because the getBixolonPrinter
			// call above has already created it.
			mBixolonPrinter.lineFeed(lineFeed, false);
		}
		

		// Every printText call ends with this drawer call, even when no line feed was sent.
		mBixolonPrinter.kickOutDrawer(1);
    	
    }	
	
}
