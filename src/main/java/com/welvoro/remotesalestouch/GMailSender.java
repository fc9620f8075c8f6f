/*
 * Builds one JavaMail session per instance from system properties and sends single plain-text
 * UTF-8 messages through it. The instance is also the session's Authenticator, so the session
 * calls getPasswordAuthentication for the stored account whenever the SMTP server asks for a
 * login.
 */
package com.welvoro.remotesalestouch;

import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends a plain text mail by SMTP with the given account. The server is a setting: system
 * properties rsales.smtp.host (smtp.gmail.com), rsales.smtp.port (465) and rsales.smtp.ssl (true).
 */
public class GMailSender extends Authenticator {
    private final String user;
    private final String password;
    private final Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
        // turns SSL off. The default port 465 goes with SSL on.
        boolean ssl = Boolean.parseBoolean(System.getProperty("rsales.smtp.ssl", "true"));
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", System.getProperty("rsales.smtp.host", "smtp.gmail.com"));
        props.setProperty("mail.smtp.port", System.getProperty("rsales.smtp.port", "465"));
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.ssl.enable", Boolean.toString(ssl));
        // Connect and read timeouts are in milliseconds, so an unresponsive server makes the send
        // fail after about 15 seconds instead of blocking.
        props.setProperty("mail.smtp.connectiontimeout", "15000");
        props.setProperty("mail.smtp.timeout", "15000");
        // Passing this as the authenticator, together with mail.smtp.auth true, makes the
        // transport fetch the credentials from getPasswordAuthentication.
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /** recipients: one address or several separated by commas. */
    public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        // Callers are serialized by synchronized, so one instance sends one message at a time
        // through its shared session.
        MimeMessage message = new MimeMessage(session);
        message.setSender(new InternetAddress(sender));
        message.setFrom(new InternetAddress(sender));
        message.setSubject(subject);
        message.setText(body, "UTF-8");
        // InternetAddress.parse splits the comma-separated list and throws on a malformed address
        // before any connection is opened.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        // Transport.send connects with the session's settings, sends and closes; any failure
        // reaches the caller as an exception.
        Transport.send(message);
    }
}
