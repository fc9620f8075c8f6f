/*
 * Runs a periodic sender for queued mails. run calls startProcess, which registers a receiver for
 * a custom broadcast action and schedules a repeating wake-up alarm that fires that broadcast
 * every minsInterval minutes. Each broadcast spawns a worker thread that loads all stored mails,
 * hands each one to Mailer and deletes those that went out. The alarm keeps repeating until
 * stopProcess cancels it and unregisters the receiver.
 */
package com.welvoro.mails;

public class MailManager extends Thread
{
    private final String TAG = "MailManager";
    
    com.welvoro.remotesalestouch.MyService mService;
    com.welvoro.remotesalestouch.DatabaseHandler mDb;
    
    /**
     * Alarm period in minutes; 5 gives 5 * 60 * 1000 = 300000 ms between broadcasts.
     */
    int minsInterval = 5;
    
    /**
     * Only stores the service and database; nothing is scheduled until the thread is started.
     */
    public MailManager(com.welvoro.remotesalestouch.MyService service, com.welvoro.remotesalestouch.DatabaseHandler db) 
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
        // The receiver, alarm manager and pending intent are built only when no receiver exists,
        // so a repeated call just reschedules the alarm with the existing pending intent, first
        // firing at the current time.
        android.util.Log.d(TAG, "Inicia el proceso de MailManager");
        if (mAlarmReceiver == null)
        {
            final MailManager me = this;
            mAlarmReceiver = new android.content.BroadcastReceiver()
            {
                @Override
                public void onReceive(android.content.Context context, android.content.Intent intent)
                {
                    try
                    {
                        android.util.Log.d(TAG, "Se ejecutó el broadcast");
                        // onReceive runs on the thread that delivers broadcasts, so sendMails
                        // moves the network work onto a new thread.
                        me.sendMails();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        android.util.Log.d(TAG, ex.getMessage(), ex);
                    }
                }
            };
            // The receiver listens on the base context for the same action string that the pending
            // intent below broadcasts; the two strings must match for the alarm to reach it.
            mService.getBaseContext().registerReceiver(mAlarmReceiver, new android.content.IntentFilter("AlarmIntentToMailerReceiver"));
            alarmManager = (android.app.AlarmManager)mService.getApplicationContext().getSystemService(android.content.Context.ALARM_SERVICE);

            //configuro el intent para que se recoja el mensaje
            android.content.Intent intent = new android.content.Intent("AlarmIntentToMailerReceiver");
            pendingAlarmIntent = android.app.PendingIntent.getBroadcast(mService.getApplicationContext(), 0, intent, 0);

            android.util.Log.d(TAG, "Configurado el Broadcast para mAlarmReceiver");
        }

        //inicializo el temporizador
        alarmManager.setRepeating(android.app.AlarmManager.RTC_WAKEUP
                , System.currentTimeMillis()
                , minsInterval * 60 * 1000
                , pendingAlarmIntent);
    }

    /**
     * Checks each reference before use so it can run even if startProcess never did; clearing them
     * afterwards lets a later startProcess register everything again.
     */
    public void stopProcess()
    {
        if (alarmManager != null && pendingAlarmIntent != null)
        {
            alarmManager.cancel(pendingAlarmIntent);
        }
        if (mService != null && mAlarmReceiver != null)
        {
            mService.getBaseContext().unregisterReceiver(mAlarmReceiver);
        }

        mAlarmReceiver = null;
        alarmManager = null;
        pendingAlarmIntent = null;
    }

    //////////////////////////////
    //BROADCAST RECEIVER   
    private android.content.BroadcastReceiver mAlarmReceiver = null;   
    /**
     * Set in startProcess and cleared by stopProcess.
     */
    android.app.AlarmManager alarmManager;
    android.app.PendingIntent pendingAlarmIntent;
    
    //////////////////////
    // FUNCIONES
    /**
     * Se accede a la lista de mails pedientes y se llama Mailer para que los transmita.
     */
    private void sendMails()
    {
        // Each alarm starts a separate thread; nothing here waits for an earlier round to finish.
        final MailManager me = this;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                android.util.Log.d(TAG, "Se ejecuta sendMails");
                java.util.List<Mail> mails = me.mDb.getAllMails();
                android.util.Log.d(TAG, "sendMails count: " + mails.size());
                for (Mail m : mails)
                {
                    // A mail is deleted only after Mailer reports success; a failed one stays
                    // stored with its attempt counter raised by Mailer and is tried again on the
                    // next alarm.
                    if (Mailer.sendMail(me.mService, m))
                    {
                        android.util.Log.d(TAG, "Se va a destruir el mail : " + m);
                        m.destroy(me.mService);
                    }
                }
            }
        });

        //lanzo el hilo de envío
        thread.start();
    } 
}
