/*
 * Uncaught-exception handler that renders the stack trace as text, saves it to a timestamp-named
 * file under localPath and mails it to emailTo when those are non-null. It then hands the
 * exception on to the default handler that was installed when this object was built. That previous
 * handler is captured in the constructor, not at call time.
 */
package com.welvoro.remotesalestouch;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private String localPath;
    private String url;
    private String emailTo = "user@mail.example";
    private Thread.UncaughtExceptionHandler defaultUEH;

    /*
     * if localPath, url or emalTo is null, the respective functionality
     * will not be used
     */
    public CustomExceptionHandler(String localPath, String url, String emalTo) {
        this.localPath = localPath;
        this.url = url;
        // The field's initial value is always overwritten here, so passing null disables email.
        this.emailTo = emalTo;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        GregorianCalendar c = (GregorianCalendar) GregorianCalendar.getInstance();
        Timestamp timeStamp = new Timestamp(c.getTimeInMillis());

        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff, so the file name contains spaces
        // and colons before the .stacktrace suffix.
        String timeName = timeStamp.toString();
        String stacktrace = result.toString();
        printWriter.close();
        String filename = timeName + ".stacktrace";

        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }
        if (url != null) {
            sendToServer(stacktrace, filename);
        }
        if (emailTo != null) {
            sendEmail(stacktrace);
        }

        // Delegation comes last so the reports are made before the previous handler runs, since
        // that handler normally ends the process on Android.
        defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String stacktrace, String filename) {
        // Failures are only printed, so the later reporting steps and the delegation still run.
        try {
            try (BufferedWriter bos = new BufferedWriter(new FileWriter(
                    localPath + "/" + filename))) {
                bos.write(stacktrace);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendToServer(String stacktrace, String filename) {
    }

    private void sendEmail(final String stacktrace){
        GMailSender sender = new GMailSender("support@mail.example", "YOUR_PASSWORD");
        // Send errors are swallowed for the same reason, so delegation is never skipped.
        try {
            sender.sendMail("Error R-Sales Android",
                    stacktrace,
                    "support@mail.example",
                    emailTo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
