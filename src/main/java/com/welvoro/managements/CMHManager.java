/*
 * Uploads stored client management history records to a web service on a minute-tick countdown.
 * run calls startProcess, which registers a receiver for the system's per-minute time tick; the
 * receiver counts ticks down and calls sendCmhs every fifth tick. sendCmhs first checks for a
 * network and for a reachable user host, then, if a one-permit semaphore is free, walks the stored
 * records on a background thread, posting each one, deleting it on success and announcing the
 * success through a local broadcast. The permit is released only when the walk reaches the end of
 * the list.
 */
package com.welvoro.managements;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvoro.remotesalestouch.ConexionHttp;
import com.welvoro.remotesalestouch.CustomCallback;

import java.util.List;


public class CMHManager extends Thread
{
	private final String TAG = "CMHManager";

	com.welvoro.remotesalestouch.MyService mService;
	com.welvoro.remotesalestouch.DatabaseHandler mDb;

	/**
	 * Ticks (minutes) left before the next send. -1 means the countdown is not running.
	 */
	int minutesToSendCmhs = -1;

	public CMHManager(com.welvoro.remotesalestouch.MyService service, com.welvoro.remotesalestouch.DatabaseHandler db)
	{
		this.mService = service;
		this.mDb = db;
	}
 
	@Override
	public void run()
	{
		try
		{
			android.util.Log.d(TAG, "Arranca el hilo");
			startProcess();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	////////////////////////////////////
	/**
	 * Eventos del Proceso
	 */
	private void startProcess()
	{
		// The receiver and alarm objects are created only when no receiver exists; stopProcess
		// clears them so a later call can build them again.
		android.util.Log.d(TAG, "Inicia el proceso de CMHManager");
		if (mAlarmReceiver == null)
		{
			final CMHManager me = this;
			mAlarmReceiver = new android.content.BroadcastReceiver()
			{
				@Override
				public void onReceive(android.content.Context context, android.content.Intent intent)
				{
					try
					{
						android.util.Log.d(TAG, "Se ejecutó el broadcast");
						// Only the time-tick action is acted on; any other intent reaching the
						// receiver is ignored.
						String action = intent.getAction();

						//Recibe cada minuto el lanzamiento de este broadcast
						if (action.compareTo(android.content.Intent.ACTION_TIME_TICK) == 0)
						{
							android.util.Log.d(TAG, "-->minutesToSentCmhs: " + me.minutesToSendCmhs);
							// Countdown trace: from -1 it becomes 4 and is decremented to 3, then
							// ticks give 2, 1 and 0, and the tick that sees 0 sends and leaves -1,
							// so a send happens on every fifth tick, the first on the fifth tick
							// after registration.
							if(me.minutesToSendCmhs == -1)
							{
								me.minutesToSendCmhs = SEND_PENDINGS_INTERVAL;
							}

							if(me.minutesToSendCmhs == 0)
							{
								me.sendCmhs();
							}
							me.minutesToSendCmhs--;
							android.util.Log.d(TAG, "-->minutesToSentCmhs: " + me.minutesToSendCmhs);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						android.util.Log.d(TAG, ex.getMessage(), ex);
					}
				}
			};

			//registro el receptor del tick de cada minuto
			mService.getBaseContext().registerReceiver(mAlarmReceiver, new android.content.IntentFilter(android.content.Intent.ACTION_TIME_TICK));
			alarmManager = (android.app.AlarmManager)mService.getApplicationContext().getSystemService(android.content.Context.ALARM_SERVICE);            

			//configuro el intent para que se recoja el mensaje
			android.content.Intent intent = new android.content.Intent("AlarmIntentToCMHMailerReceiver");
			pendingAlarmIntent = android.app.PendingIntent.getBroadcast(mService.getApplicationContext(), 0, intent, 0);

			android.util.Log.d(TAG, "Configurado el Broadcast para mAlarmReceiver");
		}

		//inicializo el temporizador
		alarmManager.setRepeating(android.app.AlarmManager.RTC_WAKEUP
				, System.currentTimeMillis()
				, SEND_PENDINGS_INTERVAL * 60 * 1000
				, pendingAlarmIntent);
	}

	/**
	 * Only delegates to stopProcess.
	 */
	public void stopProceses()
	{
		stopProcess();
	}

	/**
	 * Cancels the repeating alarm and unregisters the tick receiver, then clears the references so
	 * startProcess rebuilds them; both steps are guarded by alarmManager, which startProcess sets
	 * together with the receiver.
	 */
	public void stopProcess()
	{
		if (alarmManager != null)
		{
			alarmManager.cancel(pendingAlarmIntent);
		}
		if (mService != null && alarmManager != null)
		{
			mService.getBaseContext().unregisterReceiver(mAlarmReceiver);
		}
		mAlarmReceiver = null;
		alarmManager = null;
		pendingAlarmIntent = null;
	}

	//////////////////////////////
	//BROADCAST RECEIVER   

	private final int SEND_PENDINGS_INTERVAL = 4;
	/**
	 * Receives the per-minute tick; null means it is not registered.
	 */
	private android.content.BroadcastReceiver mAlarmReceiver = null;   
	android.app.AlarmManager alarmManager;
	android.app.PendingIntent pendingAlarmIntent;

	/**
	 * One permit, so at most one upload walk runs at a time; sendCmhs takes it with tryAcquire and
	 * sendCmhsAsync releases it after the last record.
	 */
	private java.util.concurrent.Semaphore sendPendingsLock = new java.util.concurrent.Semaphore(1);


	//////////////////////
	// FUNCIONES
	/**
	 * Se accede a la lista de Cmh pedientes y se transmiten por web service.
	 */
	private void sendCmhs()
	{
		// Runs the connectivity check first; its callback, not this method, starts the upload
		// thread. When an earlier walk still holds the permit, tryAcquire returns false at once
		// and this round is skipped rather than queued.
		final CMHManager me = this;

		//compruebo si hay conexion a internet.
		isNetworkAvailable(new CustomCallback()
		{
			@Override
			public void call(boolean hasConnexion)
			{
				if(hasConnexion)
				{
					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							android.util.Log.d(TAG, "Se ejecuta sendCmhs");
							java.util.List<ClientManagementHistory> cmhs = me.mDb.getAllCmhs();
							me.sendCmhsAsync(cmhs, 0);
						}
					});

					//lanzo el hilo de envío asegurando que no compita con otro hilo.
					if (me.sendPendingsLock.tryAcquire()){thread.start();}
				}
			}
		});
	}

	/**
	 * Sends cmhs[idx] and continues with idx + 1 from inside the send callback, so the walk is
	 * recursive rather than a loop. An empty list releases the permit at once, and a failed record
	 * stays in the database while the walk moves on. Because sendCmh calls its callback
	 * synchronously, the upload thread's stack grows by one level per record.
	 */
	private void sendCmhsAsync(final List<ClientManagementHistory> cmhs, int idx)
	{
		android.util.Log.d(TAG, "cmhs count: " + cmhs.size());

		//condicion de parada
		if(idx >= cmhs.size())
		{
			//libero el lock cuando termino
			sendPendingsLock.release();
		}
		else
		{
			final ClientManagementHistory cmh = cmhs.get(idx);
			final CMHManager me = this;
			final int nextIdx = idx + 1;
			sendCmh(cmh, new CustomCallback()
	        {
	            @Override
	            public void call(boolean success)
	            {
	            	if (success)
	            	{
		            	android.util.Log.d(TAG, "Va a borrar la cmh con initDate: " + cmh.getInitDateAtLong());
		                // The record is removed only after the server answered "1"; the next log
		                // line checks by init date that the row is gone.
		                cmh.destroy(me.mService);
		                android.util.Log.d(TAG, "Borro: " + !me.mDb.existsCmhByInitDate(cmh.getInitDateAtLong()));

		                //Aviso a la interfaz que la cmh fue enviada.
	                	me.notifyInitCmhSuccessSending(cmh.getInitDateAtLong());
	            	}
		            me.sendCmhsAsync(cmhs, nextIdx);
	            }
	        });
		}
	}

	/**
	 * Envia los parametros de la cmh por web service e informa el resultado al callback.
	 */
	private void sendCmh(ClientManagementHistory cmh, CustomCallback callBack)
	{
		// Stays false unless the server's parsed reply is exactly "1". The callback is invoked in
		// the finally block, so it also runs when building or sending the request throws, and the
		// exception then propagates after the callback returns.
		boolean returnValue = false;
		String response;
		try
		{
			// Endpoint is built from the current user's host and the record's company code.
			String urlwebserv = mDb.getCurrentUser().getHost() + "/servicios/" + cmh.getCompanyCode() + "/guardar.asmx/GestionesInicioInsert4";

			ConexionHttp http = new ConexionHttp(urlwebserv);

			// Names and values are paired by position, so a new parameter has to go into both
			// arrays at the same index; the init date in milliseconds doubles as CODIGO_GESTION.
			response = http.conexionPOST(new String[]
			{
					"EMPRESA_CODIGO"
					, "VENDEDOR_CODIGO"
					, "CLIENTE_CODIGO"
					, "CODIGO_GESTION"
					, "FECHA_INICIO"
					, "LATITUD_INICIO"
					, "LONGITUD_INICIO"
					, "PRECISION_INICIAL"
					, "IMEI"
					, "CODIGO_AGENDA"
					, "INFO_ADICIONAL"
					, "TIEMPO_DESPLAZAMIENTO" 
                    , "CODIGO_GESTION_ANTERIOR"
                    , "GESTION_ORDEN"
                    , "RSALES_TOKEN"
			}
	        , new String[]
	        {
	        		cmh.getCompanyCode() 															//"EMPRESA_CODIGO"
	        		, cmh.getUserCode() 															//, "VENDEDOR_CODIGO"
	                , cmh.getClientCode() 															//, "CLIENTE_CODIGO"
	                , Long.toString(cmh.getInitDateAtLong()) 										//, "CODIGO_GESTION"
	                , getFormatedDate(cmh.getInitDate(),"MM/dd/yyyy HH:mm:ss")		//, "FECHA_INICIO"
	                , cmh.getInitLatitude() 														//, "LATITUD_INICIO"
	                , cmh.getInitLongitude() 														//, "LONGITUD_INICIO"
	                , cmh.getInitAccuracy() 														//, "PRECISION_INICIAL"
	                , cmh.getImei() 																//, "IMEI"
	                , cmh.getAgendaCode() 															//, "CODIGO_AGENDA"
	                , cmh.getAditionalInfo() 														//, "INFO_ADICIONAL"
	                , Long.toString(cmh.getDisplacementTime()) 										//, "TIEMPO_DESPLAZAMIENTO"
	                , cmh.getBeforeManagementCode() 												//, "CODIGO_GESTION_ANTERIOR"
	                , Integer.toString(cmh.getManagementDayOrder()) 								//, "GESTION_ORDEN"
	                , mDb.getCurrentUser().getRsalesToken()
	        }
	        , false);

			if (response != null && !response.equals(""))
			{
				try
				{                
					// The reply is taken from an XML element named string; a parse failure is
					// mapped to "N" so it counts as a failed send instead of aborting.
					response = com.welvoro.activeGps.ActiveGps.parseXmlToStringResponse(response, "string");
				}
				catch(Exception e)
				{
					android.util.Log.d(TAG, "Error al parsear XML de respuesta. Detalle: " + e.getMessage());
					e.printStackTrace();
					response = "N";
				}
				returnValue = response.equals("1");
			}
			else
			{
				response = "respuesta nula del servidor";
			}
			android.util.Log.d(TAG, "RESPUESTA GestionesInicioInsert-----> " + response);
			android.util.Log.d(TAG, "sendCmh returnValue-----> " + returnValue);
			android.util.Log.d(TAG, "--------------------------------------------------");

		}
		finally
		{
	         callBack.call(returnValue);
	    }
	}

	/**
	 * Formats in the fixed GMT-05 zone with US locale whatever the device's zone is, so an instant
	 * at 15:30:00 UTC becomes 10:30:00.
	 */
	private String getFormatedDate(java.util.Date date, String format)
	{
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(format, java.util.Locale.US);
		sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT-05"));
		return sdf.format(date);
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app registered for
	 * "remoteSalesNotification" get it.
	 */
	private void notifyInitCmhSuccessSending(long initCmhCode)
	{
		//Preparo el mensaje
		android.content.Intent intent = new android.content.Intent("remoteSalesNotification");
		intent.putExtra("actionCode", 5001); //este codigo representa la accion

		LocalBroadcastManager.getInstance(mService.getApplicationContext()).sendBroadcast(intent);      
	}

	/**
	 * Reports reachability through the callback, not a return value. Without an active network it
	 * answers false at once on the calling thread; otherwise a new thread sends a GET to the
	 * user's host with 10000 ms connect and read timeouts and redirects off, and reports true only
	 * for status 200, so a redirect response counts as unavailable.
	 */
	public void isNetworkAvailable(final CustomCallback callBack)
	{
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		android.util.Log.d(TAG, "isNetworkAvailable method has been called: "+networkInfo);
		if(networkInfo != null)
		{
			final CMHManager me = this;
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						com.welvoro.remotesalestouch.CurrentUser user = me.mDb.getCurrentUser();
						String strUrl = user.getHost();
						java.net.URL url = new java.net.URL(strUrl);
						java.net.HttpURLConnection urlc = (java.net.HttpURLConnection) url.openConnection();
						urlc.setRequestMethod("GET");
						urlc.setUseCaches(false);
						urlc.setConnectTimeout(10000);
						urlc.setReadTimeout(10000);
						urlc.setInstanceFollowRedirects(false);
						urlc.connect();
						int status = urlc.getResponseCode();
						android.util.Log.d(TAG, "HTTP STATUS CODE: " + status);
						android.util.Log.d(TAG, "HTTP response Message: " + urlc.getResponseMessage());
						urlc.disconnect();
						callBack.call(status == java.net.HttpURLConnection.HTTP_OK);
					}
					catch (java.net.SocketTimeoutException e)
					{
						e.printStackTrace();
						callBack.call(false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						callBack.call(false);
					}
				}
			});
			thread.start();
		}
		else
		{
			callBack.call(false);
		}
	}
}
