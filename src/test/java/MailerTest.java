/*
 * Runs Mailer as its users do, in a child JVM with the classes mailer.jar holds, against a subethasmtp
 * server on a free loopback port, and checks its output, exit code and what the server received.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Each test starts its own SMTP server through startServer, runs Mailer through mailer or send,
 * then checks output, exit and what the listener stored. stopServer ends the server after every
 * test. The keystore and SSL context are built once for the whole class.
 */
class MailerTest {

  /**
   * Static so that the keystore made in makeKeystore lives for the whole class; output.txt and
   * body.txt in it are overwritten by each run.
   */
  @TempDir
  static Path dir;

  /**
   * Passed to the child JVM as its trust store, so the child accepts the server's self-signed
   * certificate.
   */
  static Path keystore;
  /**
   * The server-side context, given to the builder for implicit TLS or STARTTLS.
   */
  static SSLContext ssl;

  SMTPServer server;
  int port;
  /**
   * Synchronized because deliver runs on the server's connection threads while the test thread
   * reads these lists.
   */
  final List<String> recipients = Collections.synchronizedList(new ArrayList<>());
  final List<byte[]> messages = Collections.synchronizedList(new ArrayList<>());
  /**
   * How many recipients to refuse before accepting. With 1, the first accept sees 1 and refuses,
   * leaving 0; the next sees 0 and accepts. Later calls drive it negative and keep accepting.
   */
  final AtomicInteger refusals = new AtomicInteger();

  /**
   * Set by mailer: the child's merged stdout and stderr, and its exit code.
   */
  String output;
  int exit;

  @BeforeAll
  static void makeKeystore() throws Exception {
    keystore = dir.resolve("test.p12");
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
      "-genkeypair", "-keystore", keystore.toString(), "-storepass", "secret", "-alias", "test",
      "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
    // Stops here if keytool failed, rather than failing later with a missing keystore.
    assertEquals(0, p.waitFor());
    KeyStore ks = KeyStore.getInstance(keystore.toFile(), "secret".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "secret".toCharArray());
    ssl = SSLContext.getInstance("TLS");
    // Null trust managers and random source pick the defaults; the server only needs to present
    // its key.
    ssl.init(kmf.getKeyManagers(), null, null);
  }

  void startServer(UnaryOperator<SMTPServer.Builder> setup) {
    // Port 0 lets the system choose a free port. setup is applied after the listener is set, so
    // tests can add auth or TLS to the same builder.
    server = setup.apply(SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
      .simpleMessageListener(new SimpleMessageListener() {
        public boolean accept(String from, String recipient) {
          // Returns false while refusals is still above zero, which makes the server refuse that
          // recipient.
          return refusals.getAndDecrement() <= 0;
        }

        // Called once per accepted recipient, so recipients keeps to, cc and bcc addresses in the
        // order the server got them.
        public void deliver(String from, String recipient, InputStream data) throws java.io.IOException {
          recipients.add(recipient);
          messages.add(data.readAllBytes());
        }
      })).build();
    server.start();
    // Read only after start, because port 0 becomes a real port only when the socket binds.
    port = server.getPortAllocated();
  }

  @AfterEach
  void stopServer() {
    // Null in tests that start no server, such as badOptionsPrintUsageAndExit1 and
    // timesOutOnSilentServer.
    if (server != null) {
      server.stop();
    }
  }

  /** The places of these classes: what mailer.jar holds, without the test server's own mail classes. */
  static String classpath(Class<?>... classes) throws Exception {
    List<String> places = new ArrayList<>();
    for (Class<?> c : classes) {
      // The jar or class directory that holds each class. Mailer, javax.mail and javax.activation
      // together make up what the child needs.
      places.add(Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
    }
    return String.join(File.pathSeparator, places);
  }

  void mailer(String... args) throws Exception {
    // The trust store options make the child trust the certificate from makeKeystore.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=secret",
      "-cp", classpath(Mailer.class, Session.class, DataHandler.class), "Mailer"));
    command.addAll(List.of(args));
    File log = dir.resolve("output.txt").toFile();
    // Writing to a file instead of a pipe means a child that prints a lot never blocks on a full
    // buffer.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    boolean ended = p.waitFor(30, TimeUnit.SECONDS);
    // Forcing the end and waiting makes exitValue safe to call; exitValue throws while a process
    // still runs.
    p.destroyForcibly().waitFor();
    output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    // Checked after output is read, so a hang is reported with what the child printed.
    assertTrue(ended, "still running: " + output);
    exit = p.exitValue();
  }

  /** Sends from a@example.com to b@example.com through the server, with extra options after. */
  void send(String server, String... options) throws Exception {
    Path body = dir.resolve("body.txt");
    Files.writeString(body, "Hello world");
    List<String> args = new ArrayList<>(List.of("-server", server, "-from", "a@example.com",
      "-to", "b@example.com", "-subject", "Test", "-body", body.toString()));
    args.addAll(List.of(options));
    mailer(args.toArray(new String[0]));
  }

  /**
   * The empty session only serves parsing; nothing is sent through it.
   */
  static MimeMessage parse(byte[] data) throws Exception {
    return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
  }

  @Test
  void badOptionsPrintUsageAndExit1() throws Exception {
    // Without -to, -subject and -body, Mailer prints its usage and exits 1.
    mailer("-server", "localhost", "-from", "a@example.com");
    assertEquals(1, exit);
    assertTrue(output.contains("usage: java -jar mailer.jar <options>"), output);

    send("localhost", "-try", "x");
    assertEquals(1, exit);
    assertTrue(output.contains("invalid retry number x"), output);
  }

  @Test
  void missingBodyFileExits2() throws Exception {
    // The server runs, so only the missing body file can cause exit 2, and nothing is delivered.
    startServer(b -> b);
    mailer("-server", "127.0.0.1:" + port, "-from", "a@example.com", "-to", "b@example.com",
      "-subject", "Test", "-body", dir.resolve("missing.txt").toString());
    assertEquals(2, exit);
    assertTrue(output.contains("missing.txt does not exist"), output);
    assertTrue(messages.isEmpty());
  }

  @Test
  void sendsToAllRecipientsInCharset() throws Exception {
    startServer(b -> b);
    Path body = dir.resolve("umlaut.txt");
    // Files.writeString writes UTF-8, matching the -charset option below.
    Files.writeString(body, "Grüße aus Zürich");
    mailer("-server", "127.0.0.1:" + port, "-from", "a@example.com", "-to", "b@example.com,c@example.com",
      "-cc", "d@example.com", "-bcc", "e@example.com", "-subject", "Größe", "-body", body.toString(),
      "-charset", "UTF-8", "-hostname", "mail.example.org");
    assertEquals(0, exit, output);
    assertTrue(output.contains("email sent successfully"), output);
    assertEquals(List.of("b@example.com", "c@example.com", "d@example.com", "e@example.com"), recipients);
    MimeMessage msg = parse(messages.get(0));
    assertEquals("Größe", msg.getSubject());
    // Trimmed because the parsed text may end with a line break.
    assertEquals("Grüße aus Zürich", ((String)msg.getContent()).trim());
    assertTrue(msg.getMessageID().endsWith("@mail.example.org>"), msg.getMessageID());
  }

  @Test
  void htmlMailtype() throws Exception {
    startServer(b -> b);
    send("127.0.0.1:" + port, "-mailtype", "html");
    assertEquals(0, exit, output);
    assertTrue(parse(messages.get(0)).isMimeType("text/html"));
  }

  @Test
  void attachesExistingFilesAndSkipsMissingOnes() throws Exception {
    startServer(b -> b);
    Path file = dir.resolve("data.txt");
    Files.writeString(file, "attached");
    String missing = dir.resolve("none.txt").toString();
    // Attachments are one comma-separated list; the second path does not exist.
    send("127.0.0.1:" + port, "-attach", file + "," + missing);
    assertEquals(0, exit, output);
    assertTrue(output.contains("attachment: " + missing + " skipped / does not exist"), output);
    Multipart parts = (Multipart)parse(messages.get(0)).getContent();
    // Two parts: the body, and only the file that exists.
    assertEquals(2, parts.getCount());
    assertEquals("Hello world", parts.getBodyPart(0).getContent());
    assertEquals("data.txt", parts.getBodyPart(1).getFileName());
    assertEquals("attached", parts.getBodyPart(1).getContent());
  }

  void startAuthServer() {
    startServer(b -> b.requireAuth().authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(
      (user, password, context) -> {
        // Any user or password other than bob and s3cret fails the login.
        if (!user.equals("bob") || !password.equals("s3cret")) {
          throw new LoginFailedException();
        }
      })));
  }

  @Test
  void authenticatesWithCredentialsInServer() throws Exception {
    startAuthServer();
    // The credentials go in the server string as user/password@host:port; the wrong password gives
    // exit 2.
    send("bob/wrong@127.0.0.1:" + port);
    assertEquals(2, exit, output);
    send("bob/s3cret@127.0.0.1:" + port);
    assertEquals(0, exit, output);
    assertEquals(1, messages.size());
  }

  @Test
  void authenticatesWithUsernameOption() throws Exception {
    startAuthServer();
    send("127.0.0.1:" + port, "-username", "bob", "-password", "s3cret");
    assertEquals(0, exit, output);
    assertEquals(1, messages.size());
  }

  @Test
  void encryptsWithImplicitTls() throws Exception {
    // The whole connection uses TLS from the start, which the SSLTLS option must match.
    startServer(b -> b.serverSocketFactory(ssl));
    send("127.0.0.1:" + port, "-encryption", "SSLTLS");
    assertEquals(0, exit, output);
    assertEquals(1, messages.size());
  }

  @Test
  void encryptsWithStartTls() throws Exception {
    // requireTLS makes the plain send fail with exit 2 before STARTTLS is tried.
    startServer(b -> b.enableTLS().requireTLS().startTlsSocketFactory(ssl));
    send("127.0.0.1:" + port);
    assertEquals(2, exit, output);
    send("127.0.0.1:" + port, "-encryption", "STARTTLS");
    assertEquals(0, exit, output);
    assertEquals(1, messages.size());
  }

  @Test
  void retriesAfterRefusal() throws Exception {
    // Set before the server starts, so the first attempt's only recipient is refused.
    refusals.set(1);
    startServer(b -> b);
    send("127.0.0.1:" + port, "-try", "2", "-timeout", "10");
    assertEquals(0, exit, output);
    assertTrue(output.contains("1: *** ERROR ***"), output);
    assertTrue(output.contains("2: email sent successfully"), output);
    assertEquals(1, messages.size());

    // Attempts that fail at once, with no time limit, each still end.
    send("127.0.0.1:" + port, "-charset", "none", "-try", "50");
    assertEquals(2, exit, output);
    assertTrue(output.contains("50: *** ERROR *** none"), output);
  }

  @Test
  void timesOutOnSilentServer() throws Exception {
    // A backlog of 1 and no accept: the connection is made, but no greeting ever comes, so the
    // one-second timeout ends the attempt.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      send("127.0.0.1:" + silent.getLocalPort(), "-timeout", "1");
    }
    assertEquals(2, exit, output);
    assertTrue(output.contains("1: *** ERROR *** timeout after 1s"), output);
  }
}
