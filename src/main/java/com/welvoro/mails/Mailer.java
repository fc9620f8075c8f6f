/*
 * Sends a single queued mail through the web-service sender and records the outcome on the mail.
 * Once currentRetry has reached retry, the mail goes to the alternative receiver with the original
 * receiver appended to the subject; for example retry 3 and currentRetry 3 give
 * "subject(P)->{receiver}". Success saves fresh timestamps and returns true, while a false reply
 * or any exception raises currentRetry by one, saves, and returns false.
 */
package com.welvoro.mails;

public class Mailer
{
    private static final String TAG = "Mailer";


    public static boolean sendMail(android.content.Context context, Mail mail)
    {
        boolean returnValue;
        boolean sendToAlternative = mail.getCurrentRetry() >= mail.getRetry();
        String receiver = sendToAlternative ?mail.getAlternativeReceiver(): mail.getReceiver();

        String subject = sendToAlternative
                ? mail.getSubject() + "(P)->{" + mail.getReceiver() + "}"
                : mail.getSubject() + "(P)";
        
        try
        {
            android.util.Log.d(TAG, "Va a transmitir correo");
            boolean enviado = com.welvoro.remotesalestouch.EmailSender.sendByWebService(receiver, "", subject, mail.getBody());
            android.util.Log.d(TAG, "Correo Transmitido correctamente"); 
            if (enviado)
            {
                returnValue = true;
            }
            else
            {
                // Turning a false reply into an exception routes it into the same retry-counting
                // path as a transport failure.
                throw new Exception("sendByWebService respondio false");
            }

            //actualizo el correo antes de borrarlo
            java.util.Date today = new java.util.Date();
            mail.setLastRetryAt(new java.sql.Date(today.getTime()));
            mail.setCreatedAt(new java.sql.Date(today.getTime()));
            mail.save(context);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            returnValue = false;
            android.util.Log.d(TAG, "No se pudo transmitir el correo: " + mail);  

            //caso contrario aumento
            java.util.Date today = new java.util.Date();
            mail.setLastRetryAt(new java.sql.Date(today.getTime()));
            mail.addToCurrentRetry(1);
            mail.save(context);
        }
        return returnValue;
    }

}
