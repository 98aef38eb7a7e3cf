/*
 * An end-to-end check of the service entry point. It builds a class path that puts a private copy
 * of the configuration first, then launches the service in a child JVM on a free loopback port
 * with an in-memory database. It repeats one HTTP call until the service answers, then sends
 * SIGTERM and checks the log, the rewritten properties in the copy and the untouched original.
 */
package com.vmware.vslm.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Starts the service through VslmLocalService.main in a child JVM, on a copy of conf/ (the start
 * writes the server GUID into vslm.properties), answers one call over HTTP, and stops on SIGTERM.
 */
class VslmLocalServiceMainTest {
   private static final Duration START_LIMIT = Duration.ofSeconds(40);

   @Test
   void mainServesACallAndStops(@TempDir Path tmp) throws Exception {
      // Resolved against the working directory, which must be the project root that holds conf/.
      Path conf = Path.of("conf").toAbsolutePath().normalize();
      Path tempConf = Files.createDirectory(tmp.resolve("conf"));
      try (Stream<Path> files = Files.list(conf)) {
         // Only regular files are copied; subdirectories of conf/ are not.
         for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
            Files.copy(file, tempConf.resolve(file.getFileName()));
         }
      }
      // The original bytes are saved so the last assertion can prove that the child wrote only to
      // the copy.
      byte[] repoProperties = Files.readAllBytes(conf.resolve("vslm.properties"));

      // surefire lists the test class path in java.class.path (and surefire.test.class.path);
      // the copy of conf/ goes first and the real one is left out.
      String testClassPath = System.getProperty("surefire.test.class.path",
            System.getProperty("java.class.path"));
      List<String> classPath = new ArrayList<>(List.of(tempConf.toString()));
      for (String entry : testClassPath.split(File.pathSeparator)) {
         // Entries are normalized before the comparison, so the real conf/ is left out even when
         // it is listed as a relative path; empty entries from doubled separators are skipped.
         if (!entry.isEmpty() && !Path.of(entry).toAbsolutePath().normalize().equals(conf)) {
            classPath.add(entry);
         }
      }
      // Guards against a class path that lost the compiled service, which would otherwise show up
      // only as a startup failure.
      assertTrue(classPath.stream().anyMatch(e -> Files.exists(Path.of(e, "com/vmware/vslm/app/VslmLocalService.class"))),
            "the class path lists its entries: " + classPath);

      int port;
      // Binding port 0 lets the OS pick a free port; the socket is closed before the child starts,
      // so the child can bind that port.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         port = socket.getLocalPort();
      }
      Path log = tmp.resolve("service.log");
      // Uses the same Java runtime as the test; output and errors go to one log file, which the
      // assertions and failure messages read.
      Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", String.join(File.pathSeparator, classPath),
            "-Dvslm.config=" + tempConf.resolve("vslm-config.xml"),
            "-Dvslm.http.port=" + port,
            "-Dvslm.db.url=jdbc:h2:mem:vslm-main;DB_CLOSE_DELAY=-1",
            VslmLocalService.class.getName())
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
      boolean exited;
      try {
         JsonNode statuses = firstAnswer(process, port, log);
         Set<String> urls = new HashSet<>();
         // Each status's datastoreURL goes into a set, so order and duplicates do not matter.
         statuses.forEach(s -> urls.add(s.path("datastoreURL").asText()));
         // alice holds Datastore.FileManagement on datastore-11, -12 and -13
         assertEquals(Set.of("ds:///vmfs/volumes/5f3b1a2c-0b9e41d2-a1c3-0050569a0001/",
               "ds:///vmfs/volumes/vsan:52c8d4c3b1f0a9e7-8d1e4b2f3a6c5d90/",
               "ds:///vmfs/volumes/6a2c9e14-3f7d5b80/"), urls, statuses.toString());
      } finally {
         process.destroy(); // SIGTERM: the shutdown hook calls stop()
         // Waits up to 20 seconds for a clean exit, then kills the child so it never outlives the
         // test.
         exited = process.waitFor(20, TimeUnit.SECONDS);
         if (!exited) {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
         }
      }
      assertTrue(exited, "the service did not exit on SIGTERM");
      assertTrue(Files.readString(log).contains("vmomi server stopped"), "stop() ran:\n" + tail(log));

      Properties written = new Properties();
      try (InputStream in = Files.newInputStream(tempConf.resolve("vslm.properties"))) {
         written.load(in);
      }
      String guid = written.getProperty("vslm.serverGuid");
      // The start must have replaced the marker value with a lowercase UUID in the 8-4-4-4-12 hex
      // form.
      assertNotEquals("##VSLM_SERVER_GUID##", guid);
      assertTrue(guid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), guid);
      assertEquals("N", written.getProperty("vslm.disablePeriodicSync"), "other lines kept");
      assertEquals(new String(repoProperties), Files.readString(conf.resolve("vslm.properties")),
            "conf/vslm.properties left as it was");
   }

   /** Calls queryGlobalCatalogSyncStatus as alice until the service answers (bounded). */
   private static JsonNode firstAnswer(Process process, int port, Path log) throws Exception {
      HttpClient http = HttpClient.newHttpClient();
      HttpRequest request = HttpRequest.newBuilder(
                  URI.create("http://127.0.0.1:" + port + "/vslm/VStorageObjectManager/queryGlobalCatalogSyncStatus"))
            .header("X-Vslm-User", "alice").timeout(Duration.ofSeconds(10))
            .POST(HttpRequest.BodyPublishers.ofString("[]")).build();
      // nanoTime is monotonic, so a change to the wall clock cannot stretch or cut the 40-second
      // limit.
      long deadline = System.nanoTime() + START_LIMIT.toNanos();
      while (System.nanoTime() < deadline) {
         if (!process.isAlive()) {
            fail("the service exited with " + process.exitValue() + ":\n" + tail(log));
         }
         try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-200 answer fails the test at once; the assertion error is not an IOException,
            // so it is not retried.
            assertEquals(200, response.statusCode(), response.body());
            return new ObjectMapper().readTree(response.body());
         } catch (IOException notYetListening) {
            Thread.sleep(200);
         }
      }
      // fail is generic in its return type, so it can stand as the return value, although it
      // always throws.
      return fail("the service did not answer within " + START_LIMIT + ":\n" + tail(log));
   }

   private static String tail(Path log) throws IOException {
      String text = Files.readString(log);
      // Keeps only the last 3000 characters, or the whole log if it is shorter.
      return text.substring(Math.max(0, text.length() - 3000));
   }
}
