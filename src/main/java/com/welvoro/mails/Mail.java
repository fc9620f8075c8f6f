/*
 * Holds one queued outgoing mail with its receivers, retry counters and timestamps, and stores
 * itself through the shared DatabaseHandler. An id of -1 marks a mail not yet stored, so save
 * inserts it and stamps the current user's codes; any other id makes save update the existing row.
 * Mailer reads the counters to choose a receiver and raises currentRetry when a send fails, and
 * MailManager calls destroy once a send succeeds.
 */
package com.welvoro.mails;

import java.sql.Date;

public class Mail
{

    /**
     * -1 is the not-yet-stored marker that save checks; the shorter constructor leaves it at -1.
     */
    private int id= -1;
    private String type;
    private String subject; 
    private String body; 
    private String docType; 
    private String receiver;
    private String alternativeReceiver;
    /**
     * Number of failed attempts allowed before Mailer switches to alternativeReceiver; Mailer
     * compares currentRetry against it.
     */
    private int retry;
    /**
     * Failed send attempts so far, raised by one per failure through addToCurrentRetry.
     */
    private int currentRetry;
    private Date createdAt;
    private Date lastRetryAt;
    private Date transmitedAt;
    private String userCode;
    private String transactionCode;
    private String companyCode;
    
    /**
     * Cached handler, filled lazily by getMDb and reused by save and destroy.
     */
    private com.welvoro.remotesalestouch.DatabaseHandler mDb;

    public Mail(int id , String type , String subject , String body , String docType , String receiver , String alternativeReceiver , int retry , int currentRetry , Date createdAt , Date lastRetryAt , Date transmitedAt , String userCode ,String transactionCode, String companyCode)
    {
        this.id = id;
        this.type = type;
        this.subject = subject;
        this.body = body;
        this.docType = docType; 
        this.receiver = receiver;
        this.alternativeReceiver = alternativeReceiver;
        this.retry = retry;
        this.currentRetry = currentRetry;
        this.createdAt = createdAt;
        this.lastRetryAt = lastRetryAt;
        this.transmitedAt = transmitedAt;
        this.userCode = userCode;
        this.transactionCode = transactionCode;
        this.companyCode = companyCode;
    }
    

    /**
     * Builds a mail meant for insertion: id stays -1, and userCode and companyCode stay null until
     * save fills them from the current user.
     */
    public Mail(String type , String subject , String body , String docType , String receiver , String alternativeReceiver , int retry , int currentRetry , Date createdAt , Date lastRetryAt , Date transmitedAt ,String transactionCode)
    {
        this.type = type;
        this.subject = subject;
        this.body = body;
        this.docType = docType; 
        this.receiver = receiver;
        this.alternativeReceiver = alternativeReceiver;
        this.retry = retry;
        this.currentRetry = currentRetry;
        this.createdAt = createdAt;
        this.lastRetryAt = lastRetryAt;
        this.transmitedAt = transmitedAt;
        this.transactionCode = transactionCode;
    }

    /**
     * Looks up the handler on first use only, so once mDb is set the context passed to later calls
     * is not used.
     */
    private com.welvoro.remotesalestouch.DatabaseHandler getMDb(android.content.Context context)
    {
        if (mDb == null)
        {
            mDb = com.welvoro.remotesalestouch.DatabaseHandler.getInstance(context);
        }
        return mDb;
    }

    public int getId()
    {
        return id;
    }

    
    public int getRetry(){return retry;}

    public int getCurrentRetry(){return currentRetry;}


    public String getType(){return this.type;}

    public String getSubject(){return this.subject;}

    public String getBody(){return this.body;}

    public String getDocType(){return this.docType;}

    public String getReceiver(){return this.receiver;}

    public String getAlternativeReceiver(){return this.alternativeReceiver;} 

    public String getUserCode(){return this.userCode;}
    
    /**
     * Returns the creation time in epoch milliseconds, or 0 when createdAt is null because the
     * resulting exception is caught.
     */
    public Long getCreatedAtLong()
    {
        try
        {
            return this.createdAt.getTime();
        }
        catch(Exception  e)
        {
            return 0L;
        }
    }
    
    /**
     * Same conversion as getCreatedAtLong; an unset lastRetryAt gives 0.
     */
    public Long getLastRetryAtLong()
    {
        try
        {
            return this.lastRetryAt.getTime();
        }
        catch(Exception  e)
        {
            return 0L;
        }
    }
    
    /**
     * Same conversion; 0 means transmitedAt was never set.
     */
    public Long getTransmitedAtLong()
    {
        try
        {
            return this.transmitedAt.getTime();
        }
        catch(Exception  e)
        {
            return 0L;
        }
    }

    public String getTransactionCode(){return this.transactionCode;} 
    public String getCompanyCode(){return this.companyCode;}     

    public Date setLastRetryAt(Date lastRetryAt){this.lastRetryAt = lastRetryAt; return this.lastRetryAt;}
        
    public Date setCreatedAt(Date createdAt){this.createdAt = createdAt; return this.createdAt;} 

    /**
     * Adds value to the attempt counter and returns the new total, e.g. 2 plus 1 gives 3.
     */
    public int addToCurrentRetry(int value){ this.currentRetry += value; return this.currentRetry;}

    /**
     * Returns false instead of throwing when the database call inside the try fails; the stack
     * trace is printed.
     */
    public boolean save(android.content.Context context) 
    {
        boolean returnValue = true;
        com.welvoro.remotesalestouch.DatabaseHandler db = this.getMDb(context);  
        try
        {
            if (this.getId()!= -1)
            {
                db.updateMail(this);
            }
            else
            {
                // New rows take their user and company codes from whoever is logged in at save
                // time, replacing any values the object held before.
                com.welvoro.remotesalestouch.CurrentUser currentUser = db.getCurrentUser();
                this.userCode = currentUser.getCode();
                this.companyCode = currentUser.getCompanyCode();
                db.insertMail(this);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Deletes this mail's row and reports a failure as false; the object itself keeps its id.
     */
    public boolean destroy(android.content.Context context)
    {
        boolean returnValue = true;
        com.welvoro.remotesalestouch.DatabaseHandler db = this.getMDb(context);  
        try
        {
            db.deleteMail(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    } 
}
