// Stand-in for the framework's vmomi HTTP server: a small JSON-over-HTTP dispatcher on 127.0.0.1.
package com.vmware.vim.vmomi.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;

/**
 * Serves the registered managed objects at {@code POST /vslm/{moId}/{method}}, where moId is the
 * value of the object's {@code _getRef()} and the body is a JSON array of the arguments that come
 * before the method's trailing Future parameter. A method without a Future parameter is called
 * directly and its return value is the result. The caller's user is read from the
 * {@code X-Vslm-User} header. Answers 200 with the result as JSON ({@code null} for none), 500 with
 * {@code {"fault": ..., "message": ...}} when the call failed, 404 for an unknown object or method,
 * 400 for a body that does not bind.
 */
public class Server {
   public static final String USER_HEADER = "X-Vslm-User";

   private static final Logger logger = LoggerFactory.getLogger(Server.class);
   private static final String CONTEXT = "/vslm/";
   private static final long CALL_TIMEOUT_MINUTES = 10;
   private static final int THREADS = 8;

   private final ObjectMapper mapper = createMapper();
   private final Map<String, ManagedObject> objects = new ConcurrentHashMap<>();
   private int port;
   private HttpServer httpServer;
   private ExecutorService executor;
   private CountDownLatch stopped = new CountDownLatch(1);

   /** The configured port before start (0 = any free port); the bound port after start. */
   public synchronized int getPort() {
      return httpServer != null ? httpServer.getAddress().getPort() : port;
   }

   public synchronized void setPort(int port) {
      this.port = port;
   }

   /** Registers each of the given objects (in addition to those already registered). */
   public void setManagedObjects(List<ManagedObject> managedObjects) {
      for (ManagedObject mo : managedObjects) {
         register(mo);
      }
   }

   /** Serves the object under the value of its reference, replacing any object with that value. */
   public void register(ManagedObject mo) {
      objects.put(mo._getRef().getValue(), mo);
   }

   public void unregister(ManagedObjectReference ref) {
      objects.remove(ref.getValue());
   }

   public synchronized void start() throws IOException {
      if (httpServer != null) {
         throw new IllegalStateException("Server already started");
      }
      AtomicInteger threadCount = new AtomicInteger();
      executor = Executors.newFixedThreadPool(THREADS, r -> {
         Thread t = new Thread(r, "vslm-http-" + threadCount.incrementAndGet());
         t.setDaemon(true);
         return t;
      });
      HttpServer server =
            HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext(CONTEXT, this::handle);
      server.setExecutor(executor);
      server.start();
      httpServer = server;
      if (stopped.getCount() == 0) {
         stopped = new CountDownLatch(1); // a restart after stop()
      }
      logger.info("vmomi server listening on 127.0.0.1:" + getPort());
   }

   /** Stops serving and releases join(); does nothing when not started. */
   public synchronized void stop() {
      if (httpServer == null) {
         return;
      }
      httpServer.stop(1);
      executor.shutdownNow();
      httpServer = null;
      executor = null;
      stopped.countDown();
      logger.info("vmomi server stopped");
   }

   /** Blocks until stop() is called. */
   public void join() throws InterruptedException {
      CountDownLatch latch;
      synchronized (this) {
         latch = stopped;
      }
      latch.await();
   }

   private void handle(HttpExchange exchange) throws IOException {
      try {
         if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, fault("InvalidRequest", "Only POST is served"));
            return;
         }
         String[] parts = exchange.getRequestURI().getPath().substring(CONTEXT.length()).split("/");
         if (parts.length != 2) {
            send(exchange, 404, fault("InvalidRequest", "Expected /vslm/{moId}/{method}"));
            return;
         }
         ManagedObject mo = objects.get(parts[0]);
         if (mo == null) {
            send(exchange, 404, fault("ManagedObjectNotFound", "No managed object " + parts[0]));
            return;
         }
         JsonNode args;
         try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            args = body.length == 0 ? mapper.createArrayNode() : mapper.readTree(body);
         }
         if (args == null || !args.isArray()) {
            send(exchange, 400, fault("InvalidRequest", "The body must be a JSON array"));
            return;
         }
         Method method = findMethod(mo, parts[1], args.size());
         if (method == null) {
            send(exchange, 404, fault("MethodNotFound",
                  "No method " + parts[1] + " with " + args.size() + " arguments on " + parts[0]));
            return;
         }
         String user = exchange.getRequestHeaders().getFirst(USER_HEADER);
         Activation activation = user == null || user.isEmpty() ? null : new Activation(user);
         invoke(exchange, mo, method, args, activation);
      } catch (Exception e) {
         logger.error("Failed to serve " + exchange.getRequestURI(), e);
         if (exchange.getResponseCode() == -1) {
            send(exchange, 500, mapper.writeValueAsBytes(e));
         }
      } finally {
         exchange.close();
      }
   }

   private void invoke(HttpExchange exchange, ManagedObject mo, Method method, JsonNode args,
         Activation activation) throws IOException {
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      try {
         for (int i = 0; i < args.size(); i++) {
            JavaType type =
                  mapper.getTypeFactory().constructType(method.getGenericParameterTypes()[i]);
            values[i] = mapper.convertValue(args.get(i), type);
         }
      } catch (IllegalArgumentException e) {
         send(exchange, 400, fault("InvalidRequest", "Cannot bind the arguments of "
               + method.getName() + ": " + e.getMessage()));
         return;
      }
      boolean withFuture = types.length == args.size() + 1;
      ServerFutureImpl<Object> future = new ServerFutureImpl<>(activation);
      if (withFuture) {
         values[types.length - 1] = future;
      }
      Object result;
      try {
         Object returned = method.invoke(mo, values);
         result = withFuture
               ? future.result.get(CALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)
               : returned;
      } catch (InvocationTargetException | ExecutionException e) {
         send(exchange, 500, mapper.writeValueAsBytes(e.getCause()));
         return;
      } catch (TimeoutException e) {
         send(exchange, 500, fault("TimeoutException", method.getName() + " did not complete in "
               + CALL_TIMEOUT_MINUTES + " minutes"));
         return;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         send(exchange, 500, fault("InterruptedException", "Interrupted while serving"));
         return;
      } catch (IllegalAccessException e) {
         send(exchange, 500, mapper.writeValueAsBytes(e));
         return;
      }
      send(exchange, 200, mapper.writeValueAsBytes(result));
   }

   /**
    * The public method of that name taking the arguments then a trailing Future, or else taking
    * the arguments alone; null when there is none. Methods of Object are not served.
    */
   private static Method findMethod(Object mo, String name, int argCount) {
      Method direct = null;
      for (Method m : mo.getClass().getMethods()) {
         if (!m.getName().equals(name) || m.getDeclaringClass() == Object.class) {
            continue;
         }
         Class<?>[] types = m.getParameterTypes();
         if (types.length == argCount + 1
               && types[argCount].isAssignableFrom(ServerFutureImpl.class)) {
            m.trySetAccessible();
            return m;
         }
         if (types.length == argCount && direct == null && !hasFuture(types)) {
            direct = m;
         }
      }
      if (direct != null) {
         direct.trySetAccessible();
      }
      return direct;
   }

   private static boolean hasFuture(Class<?>[] types) {
      for (Class<?> type : types) {
         if (com.vmware.vim.vmomi.core.Future.class.isAssignableFrom(type)) {
            return true;
         }
      }
      return false;
   }

   private byte[] fault(String fault, String message) throws IOException {
      Map<String, String> body = new LinkedHashMap<>();
      body.put("fault", fault);
      body.put("message", message);
      return mapper.writeValueAsBytes(body);
   }

   private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   /**
    * Jackson as the wire needs it: unknown properties ignored, empty beans allowed, Calendar and
    * Date as ISO-8601 text, and every Throwable as {"fault": simple class name, "message": ...},
    * followed for a MethodFault by the fields its subclass adds (e.g. an invalid property).
    */
   private static ObjectMapper createMapper() {
      SimpleModule module = new SimpleModule("vmomi-stand-in");
      module.addSerializer(Throwable.class, new FaultSerializer());
      return new ObjectMapper()
            .registerModule(module)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
   }

   private static class FaultSerializer extends StdSerializer<Throwable> {
      private static final long serialVersionUID = 1L;

      FaultSerializer() {
         super(Throwable.class);
      }

      @Override
      public void serialize(Throwable t, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
         gen.writeStartObject();
         gen.writeStringField("fault", t.getClass().getSimpleName());
         gen.writeStringField("message", t.getMessage());
         if (t instanceof MethodFault) {
            BeanDescription bean =
                  provider.getConfig().introspect(provider.constructType(t.getClass()));
            for (BeanPropertyDefinition prop : bean.findProperties()) {
               AnnotatedMember getter = prop.getAccessor();
               // skip what MethodFault and the JDK exception classes declare
               if (getter != null
                     && !getter.getDeclaringClass().isAssignableFrom(MethodFault.class)) {
                  provider.defaultSerializeField(prop.getName(), getter.getValue(t), gen);
               }
            }
         }
         gen.writeEndObject();
      }

      /** The "fault" field already names the type, so no separate type id is written. */
      @Override
      public void serializeWithType(Throwable t, JsonGenerator gen, SerializerProvider provider,
            TypeSerializer typeSer) throws IOException {
         serialize(t, gen, provider);
      }
   }

   /** The future handed to a served method; the first completion wins. */
   private static class ServerFutureImpl<T> implements ServerFuture<T> {
      private final CompletableFuture<T> result = new CompletableFuture<>();
      private final Activation activation;

      ServerFutureImpl(Activation activation) {
         this.activation = activation;
      }

      @Override
      public Activation getActivation() {
         return activation;
      }

      @Override
      public void set() {
         result.complete(null);
      }

      @Override
      public void set(T value) {
         result.complete(value);
      }

      @Override
      public void setException(Exception e) {
         result.completeExceptionally(
               e != null ? e : new IllegalStateException("setException(null)"));
      }
   }
}
