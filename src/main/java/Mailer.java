/*
 * Sends one email over SMTP from command-line options, retrying up to a set number of attempts
 * with an optional time limit per attempt. main parses the options into static fields through
 * testArguments. For each attempt it starts a sender thread running sendMail and, when a timeout
 * is set, a timer thread; both are Mailer instances told apart by type. Whichever thread finishes
 * first records itself in first and notifies on sync, and main, waiting on sync, then either ends
 * the process or moves on to the next attempt. All message settings live in static fields shared
 * by every thread and attempt.
 */
import ch.infogrips.util.ArgumentUtil;
import ch.infogrips.util.FileUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Class with static methods to parse command line options and generate an mail, send it, and close the session
 */

class Mailer implements Runnable {

  /**
   * Role codes passed to the constructor; the same values are stored in first to tell main which
   * thread signalled, and NONE stands there until one has.
   */
  private static final int SENDER = 0;
  private static final int TIMER  = 1;
  private static final int NONE   = -1;

  /**
   * Monitor on which main waits and on which the sender or timer thread notifies to end an
   * attempt.
   */
  private static Integer sync = 0;
  /**
   * NONE while an attempt runs, then set to SENDER or TIMER by whichever thread notifies, and read
   * by main after it wakes.
   */
  private static int     first = 0;

  private static Thread sender = null;
  private static Thread timer  = null;

  private static String  server;
  private static String  port;
  private static String  encryption;

  private static final String encryptionSSLTLS        = "SSLTLS";
  private static final String encryptionSTARTTLS     = "STARTTLS";

  private static String  from;
  private static String  to;
  private static String  subject;
  private static String  body;
  private static String  hostname;
  private static String  user;
  private static String  password;
  private static String  cc;
  private static String  bcc;
  private static String  mailtype;
  private static String  charset;
  private static String  attach;

  /**
   * When true, log prints nothing, so errors and warnings are suppressed as well.
   */
  private static boolean silent = false;

  /**
   * retry is the number of attempts (1 when -try is absent); timeout is in seconds per attempt, -1
   * when absent, and only values above zero start a timer.
   */
  private static int  retry;
  private static int  timeout;
  private static int  wait;

  /**
   * Result of the latest sendMail call, written by the sender thread and read by main once it is
   * woken.
   */
  private static boolean sendStatus;

  /**
   * type picks sender or timer behaviour in run; run is the 1-based attempt number used as a log
   * prefix.
   */
  private int type, run;

  private static void log(int run, String message) {

    if (!silent) {
      // Attempt numbers start at 1, so run 0 marks messages not tied to an attempt, and these
      // print without a prefix.
      if (run > 0) {
        System.out.println(run + ": " + message);
      }
      else {
        System.out.println(message);
      }
    }
  }

  private static void error(int run, String message) {
    log(run, "*** ERROR *** " + message);
  }

  private static void warning(int run, String message) {
    log(run, "*** WARNING *** " + message);
  }

  private static void showUsage() {

    log(0, "Mailer Version 1.0a, (c) Example Corp");
    log(0, "");
    log(0, "usage: java -jar mailer.jar <options>");
    log(0, "");
    log(0, "required <options>:");
    log(0, "  -server       Specify SMTP server to be used (e.g. username/password@mailserver:port)");
    log(0, "  -from         sender address (must be known to server)");
    log(0, "  -to           recipient list (comma separated)");
    log(0, "  -subject      subject line");
    log(0, "  -body         file with the message body");
    log(0, "");
    log(0, "optional <options>:");
    log(0, "  -encryption   SSLTLS | STARTTLS | NONE (default: NONE)");
    log(0, "  -hostname     hostname used to send the message");
    log(0, "  -username     username for SMTP server (if not defined in option server)");
    log(0, "  -password     password for SMTP server (if not defined in option server)");
    log(0, "");
    log(0, "  -cc           carbon copy recipient list (comma separated)");
    log(0, "  -bcc          blind carbon copy recipient list (comma separated)");
    log(0, "  -mailtype     html | mime (default: mime)");
    log(0, "  -charset      charset (default: ISO-8859-1)");
    log(0, "  -attach       attachment files list (comma separated)");
    log(0, "");
    log(0, "  -try          number of retries (default: 0)");
    log(0, "  -timeout      timeout for each retry in seconds (default: infinite)");
  }

  /**
   * Copies options into the static fields and returns false when server, from, to, subject or body
   * is missing or when try or timeout is not an integer; optional options get defaults, so later
   * code can call isEmpty without null checks.
   */
  private static boolean testArguments(Hashtable args) {

    int p;
    String user_password;
    String trys, timeouts;

    server = (String)args.get("server");
    if (server == null) {
      return false;
    }

    // The last '@' separates credentials from the host, so a user name that itself contains '@'
    // stays intact: name@x/pass@host:2525 gives user name@x, password pass and server host:2525.
    p = server.lastIndexOf("@");
    if (p >= 0) {
      user_password = server.substring(0, p);
      server = server.substring(p + 1);
      p = user_password.lastIndexOf("/");
      if (p >= 0) {
        user = user_password.substring(0, p);
        password = user_password.substring(p + 1);
      }
      else {
        user = user_password;
      }
    }

    encryption = (String)args.get("encryption");

    if (encryption == null) {
      encryption = "none";
    }

    // Only a host:port pair with exactly one colon sets the port; otherwise the default follows
    // the case-insensitive encryption choice, so STARTTLS gives 587 and an unrecognised value
    // gives 25.
    String[] serverArray = server.split(":");
    if (serverArray.length == 2) {
      server = serverArray[0];
      port = serverArray[1];
    }
    else {
      if (encryption.equalsIgnoreCase(encryptionSSLTLS)) {
        port = "465";
      }
      else if (encryption.equalsIgnoreCase(encryptionSTARTTLS)) {
        port = "587";
      }
      else {
        port = "25";
      }
    }

    from = (String)args.get("from");
    if (from == null) {
      return false;
    }

    to = (String)args.get("to");
    if (to == null) {
      return false;
    }

    subject = (String)args.get("subject");
    if (subject == null) {
      return false;
    }

    body = (String)args.get("body");
    if (body == null) {
      return false;
    }

    hostname = (String)args.get("hostname");
    if (hostname == null) {
      hostname = "";
    }

    // Credentials from -server take precedence; the separate username and password keys are read
    // only when the server string supplied none.
    if (user == null) {
      user = (String)args.get("username");

      if (user == null) {
        user = "";
      }
    }

    if (password == null) {
      password = (String)args.get("password");

      if (password == null) {
        password = "";
      }
    }

    cc = (String)args.get("cc");
    if (cc == null) {
      cc = "";
    }

    bcc = (String)args.get("bcc");
    if (bcc == null) {
      bcc = "";
    }

    mailtype = (String)args.get("mailtype");
    if (mailtype == null) {
      mailtype = "mime";
    }

    charset = (String)args.get("charset");
    if (charset == null) {
      charset = "ISO-8859-1";
    }

    attach = (String)args.get("attach");
    if (attach == null) {
      attach = "";
    }

    trys = (String)args.get("try");
    if (trys == null) {
      retry = 1;
    }
    else {
      try {
        retry = Integer.parseInt(trys);
      }
      catch (Exception e) {
        error(0, "invalid retry number " + trys);
        return false;
      }
    }

    timeouts = (String)args.get("timeout");
    if (timeouts == null) {
      // At -1 the timeout stays at or below zero, so main starts no timer and waits for the sender
      // alone.
      timeout = -1;
    }
    else {
      try {
        timeout = Integer.parseInt(timeouts);
      }
      catch (Exception e) {
        error(0, "invalid timeout number " + timeouts);
        return false;
      }
    }

    return true;
  }

  public Mailer(int type, int run) {
    this.type = type;
    this.run = run;
  }

  /**
   * Builds and sends the message from the static fields. It returns false on any exception, such
   * as an unreadable body file, an unknown charset name or a rejected address, after logging the
   * error and printing the stack trace.
   */
  private boolean sendMail() {

    String bodyContent;

    try {
      log(0, "");

      bodyContent = Files.readString(Path.of(body), Charset.forName(charset));

      log(run, "smtp server: " + server + " user: " + user);
      log(run, "sending email to: " + to + " from: " + from + " with subject: " + subject);

      // Settings go into the JVM-wide system properties, so values set in one attempt remain for
      // the next.
      Properties props = System.getProperties();

      props.put("mail.smtp.host", server);
      props.put("mail.smtp.port", port);

      if (!hostname.isEmpty()) {
        props.setProperty("mail.host", hostname);
      }

      Authenticator auth = null;

      // SMTP authentication is enabled and an Authenticator supplied only when a user name is
      // known; the password may be empty.
      if (!user.isEmpty()) {
        props.put("mail.smtp.auth", "true");
        auth = new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, password);
          }
        };
      }

      if (encryption.equalsIgnoreCase(encryptionSTARTTLS)) {
        props.put("mail.smtp.starttls.enable", "true");
      }
      else if (encryption.equalsIgnoreCase(encryptionSSLTLS)) {
        // Implicit TLS wraps the socket from the start on the same port, whereas STARTTLS upgrades
        // a plain connection.
        props.put("mail.smtp.socketFactory.port", port);
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      }

      Session session = Session.getInstance(props, auth);
      MimeMessage msg = new MimeMessage(session);

      if (mailtype.equalsIgnoreCase("html")) {
        msg.addHeader("Content-type", "text/html; charset=" + charset);
      }

      msg.setFrom(new InternetAddress(from));
      msg.setSubject(subject, charset);
      msg.setSentDate(new Date());

      // With strict checking off, parse accepts a comma-separated list, so -to a@x,b@y yields two
      // recipients.
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));

      if (!cc.isEmpty()) {
        msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
      }

      if (!bcc.isEmpty()) {
        msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
      }

      // With attachments, the body becomes the first part of a multipart message, followed by one
      // part per existing file; missing files are warned about and left out rather than failing
      // the send.
      if (!attach.isEmpty()) {
        Multipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        if (mailtype.equalsIgnoreCase("html")) {
          messageBodyPart.setContent(bodyContent, "text/html; charset=" + charset);
        }
        else {
          messageBodyPart.setText(bodyContent, charset);
        }
        multipart.addBodyPart(messageBodyPart);

        // Names are split on commas without trimming, so a space after a comma becomes part of the
        // next file name.
        String[] attachments = attach.split(",");
        for (String attachment : attachments) {
          if (!FileUtil.fileExists(attachment)) {
            warning(run, "attachment: " + attachment + " skipped / does not exist");
          }
          else {
            MimeBodyPart attachmentPart = new MimeBodyPart();
            attachmentPart.attachFile(new File(attachment));
            multipart.addBodyPart(attachmentPart);
          }
        }

        msg.setContent(multipart);
      }
      else {
        if (mailtype.equalsIgnoreCase("html")) {
          msg.setContent(bodyContent, "text/html; charset=" + charset);
        }
        else {
          msg.setText(bodyContent, charset);
        }
      }

      Transport.send(msg);

      log(run, "email sent successfully");
    }
    catch (Exception e) {
      error(run, e.getMessage());

      e.printStackTrace();

      return false;
    }

    return true;
  }

  @Override
  public void run() {

    if (type == SENDER) {
      /*
       * send mail thread
       */
      try {
        // Cleared before sending so that a value left by an earlier attempt is not reported for
        // this one.
        sendStatus = false;
        sendStatus = sendMail();

        first = SENDER;
        synchronized (sync) {
          sync.notify();
        }
      }
      catch (Exception e) {}
    }
    else {
      /*
       * timer thread
       */
      try {
        // Sleeps for the whole per-attempt limit in milliseconds, so 30 s becomes 30000 ms, and
        // then claims the attempt as timed out.
        Thread.sleep(timeout * 1000);
        first = TIMER;
        synchronized (sync) {
          sync.notify();
        }
      }
      catch (Exception e) {}
    }
  }

  /**
   * Exit code 1 means bad options, 2 means a missing body file or every attempt failing, and 0
   * means a successful send.
   */
  public static void main(String[] argv) {

    if (!testArguments(
      ArgumentUtil.getArguments(
        argv
      )
    )) {
      showUsage();

      System.exit(1);
    }

    if (!FileUtil.fileExists(body)) {
      error(0, "file " + body + " does not exist");

      System.exit(2);
    }

    // Each pass is one attempt; every attempt after the first sleeps for wait seconds before
    // starting.
    for (int i = 0; i < retry; i++) {
      int run = i + 1;
      try {
        if (i > 0) {
          Thread.sleep(wait * 1000);
        }
      }
      catch (InterruptedException ie) {
        error(run, "can not wait for " + wait + "s");
      }

      first = NONE;
      sender = new Thread(new Mailer(SENDER, run));
      sender.start();

      if (timeout > 0) {
        timer = new Thread(new Mailer(TIMER, run));
        timer.start();
      }

      // Blocks until one thread has set first, which then tells whether the send finished or the
      // limit passed; a thread that ends before main waits is not missed.
      try {
        synchronized (sync) {
          while (first == NONE) {
            sync.wait();
          }
        }

        if (first == SENDER) {
          if (timeout > 0) {
            timer.interrupt();
          }

          // A failed send that finished before the limit falls through to the next attempt instead
          // of exiting.
          if (sendStatus == true) {
            System.exit(0);
          }
        }
        else {
          error(run, "timeout after " + timeout + "s");
          sender.stop();
        }
      }
      catch (Exception e) {
        error(run, e.getMessage());
      }
    }

    // Reached only when no attempt sent successfully.
    System.exit(2);
  }
}
