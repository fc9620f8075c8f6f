/*
 * Saves, deletes and lists client management history records in the app's local database for
 * JavaScript callers. Each action's work runs on Cordova's thread pool, which answers the callback
 * from that thread. The database handler is fetched on the first execute call and reused by later
 * ones.
 */
package org.apache.cordova.plugins;

import android.util.Log;

import com.welvoro.managements.ClientManagementHistory;
import com.welvoro.remotesalestouch.DatabaseHandler;

import java.sql.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CMHManagerPlugin extends CordovaPlugin  {

	private DatabaseHandler mDb = null;
	
	private static final String LOG_TAG = "CMHManagerPlugin";

	
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
		Log.d(LOG_TAG, "Executing CMHManagerPlugin plugin");
		
		// The handler is fetched before the action is dispatched, so the pooled tasks and the
		// helper methods can use mDb.
		if(mDb == null){
			mDb = DatabaseHandler.getInstance(cordova.getActivity().getApplicationContext());
		}
		
		
		
		if ("save".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() { public void run() {
				if(save(args)){
					callbackContext.success(); // Thread-safe.
				}
				else{
					callbackContext.error("CMH no guardado"); // Thread-safe.
				}
				
				
			};});
			return true;
			
		} else if ("deleteByInitDate".equals(action)) {
			// A date argument that cannot be read deletes nothing and answers an error.
			cordova.getThreadPool().execute(new Runnable() { public void run() {
				if(deleteByInitDate(args)){
					callbackContext.success(); // Thread-safe.
				}
				else{
					callbackContext.error("CMH no eliminado"); // Thread-safe.
				}
			};});
			return true;
		}else if ("getPendingChms".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() { public void run() {
				// The list is sent as is, so an empty database gives an empty array.
				callbackContext.success(getPendingChms(args)); // Thread-safe.
			};});
			return true;
		}
		
		
		
		Log.d(LOG_TAG, "Invalid action");
		return false;
	}



	/**
	 * Reads 20 positional arguments. Indices 3 and 4 are epoch milliseconds turned into
	 * java.sql.Date values. A missing or mistyped argument throws JSONException, which makes this
	 * return false and send an error reply.
	 */
	private Boolean save(JSONArray args){

		try {

			String CODCLI = args.getString(0);
			String USERID = args.getString(1);
			String TIPO = args.getString(2);
			Date FECINI = new Date(args.getLong(3));
			Date FECFIN = new Date(args.getLong(4));
			String RAZON = args.getString(5);
			String OBSERVA = args.getString(6);
			String ESG_ID = args.getString(7);
			String ERR_ID = args.getString(8);
			String CON_NOM = args.getString(9);
			String CON_TEL = args.getString(10);
			String CON_MAIL = args.getString(11);
			String PUNENT = args.getString(12);
			String PERENT = args.getString(13);
			String COMENTARIO = args.getString(14);
			int CALIFICA = args.getInt(15);
			String MODO = args.getString(16);
			int DURACION = args.getInt(17);
			String CON_MAIL_OBS = args.getString(18);
            int IDTIPOGESTION = args.getInt(19);


			Log.d(LOG_TAG, "Va a crear el objeto ClientManagementHistory");
			// The constructor's order differs from the argument order: CALIFICA (index 15) and a
			// literal 0 come before COMENTARIO (index 14), and the id is passed as -1.
			ClientManagementHistory c = new ClientManagementHistory(
					-1,
					CODCLI, USERID, TIPO, FECINI, FECFIN, RAZON, OBSERVA, ESG_ID, ERR_ID, CON_NOM, 
					CON_TEL, CON_MAIL, PUNENT, PERENT, CALIFICA, 0, COMENTARIO, MODO, DURACION, CON_MAIL_OBS, IDTIPOGESTION);
					
			Log.d(LOG_TAG, "Va a guardar el ClientManagementHistory creado");
			return c.save(cordova.getActivity().getApplicationContext());
		
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "Fallo en la creacion del ClientManagementHistory");
		}
		
		return false;
	}

    private Boolean deleteByInitDate(JSONArray args){

        try {
            // Only reading this argument can fail here. Once the date is read, the delete call's
            // own result is not checked, and the method reports true.
            long FECINI = args.getLong(0);
            mDb.deleteCmhByInitDate(FECINI);
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Fallo en el delete del ClientManagementHistory");
        }

        return false;
    }

    private JSONArray getPendingChms(JSONArray args){

        JSONArray list = new JSONArray();

        // Every stored record is returned and none is filtered here. The args parameter is not
        // read.
        List<ClientManagementHistory> dbChmList = mDb.getAllCmhs();

        for (ClientManagementHistory chm : dbChmList) {
            list.put(chm.toJSONObject());
        }
        Log.d(LOG_TAG, "getPendingChms " + list);
        return list;
    }
	
}
