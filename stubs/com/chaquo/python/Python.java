/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, whose Python is Android native code and cannot
 * load on a desktop JVM. start() runs the machine's python3 as one child process (stubs/python/java.py)
 * that imports the app's modules from src/main/python and calls back static Java methods (jclass).
 * Messages are JSON lines on the child's stdin and on a copy of its stdout; what Python prints goes
 * to stderr.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {
    public static class Platform { }

    private static Python instance;
    private final Process process;
    private final Writer channel;
    private final Map<Integer, CompletableFuture<String>> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private Python() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("python3", "-c", "import java; java.serve()");
        builder.environment().put("PYTHONPATH", new File("src/main/python").getAbsolutePath()
                + File.pathSeparator + new File("stubs/python").getAbsolutePath());
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        process = builder.start();
        channel = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read, "python-channel");
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * The platform is ignored: this stub always launches the machine's python3 as a child process,
     * while Chaquopy's start uses the platform to set up its own embedded Python.
     */
    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        try {
            instance = new Python();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        // Nothing is imported here, so an unknown module fails only at its first callAttr, unlike
        // Chaquopy's getModule, which imports at once and throws for a missing module.
        return new PyObject(name, "<module '" + name + "'>");
    }

    /** Calls module.name(*args) in the child and answers str() of the result. */
    String call(String module, String name, Object[] args) {
        int id = ids.incrementAndGet();
        CompletableFuture<String> result = new CompletableFuture<>();
        waiting.put(id, result);
        try {
            send(new JSONObject().put("call", id).put("module", module).put("name", name)
                    .put("args", new JSONArray(Arrays.asList(args))));
            return result.get();
        } catch (ExecutionException e) {
            throw (RuntimeException) e.getCause();
        } catch (InterruptedException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void send(JSONObject message) {
        try {
            channel.write(message + "\n");
            channel.flush();
        } catch (IOException e) {
            throw new IllegalStateException("Python has ended", e);
        }
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject message = new JSONObject(line);
                if (message.has("jcall")) {
                    new Thread(() -> answer(message), "python-jcall").start();
                    continue;
                }
                CompletableFuture<String> result = waiting.remove(message.getInt("reply"));
                // A Python error comes back as a plain RuntimeException carrying its message,
                // where Chaquopy throws its PyException.
                if (message.has("error")) result.completeExceptionally(new RuntimeException(message.getString("error")));
                else result.complete(message.getString("value"));
            }
        } catch (IOException | JSONException e) {
            // The child has gone; the calls still waiting fail below.
        }
        waiting.values().forEach(r -> r.completeExceptionally(new IllegalStateException("Python has ended")));
    }

    /** Runs jclass(name).method(*args) from Python: a static method, bytes as byte[], str, int. */
    private void answer(JSONObject call) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("jreply", call.getInt("jcall"));
            try {
                String name = call.getString("name");
                JSONArray raw = call.getJSONArray("args");
                Class<?> type = Class.forName(call.getString("class"), true, Python.class.getClassLoader());
                Method method = Arrays.stream(type.getMethods())
                        .filter(m -> m.getName().equals(name) && m.getParameterCount() == raw.length())
                        .findFirst().orElseThrow(() -> new NoSuchMethodException(name));
                Object[] args = new Object[raw.length()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> parameter = method.getParameterTypes()[i];
                    args[i] = parameter == byte[].class ? Base64.getDecoder().decode(raw.getJSONObject(i).getString("bytes"))
                            : parameter == int.class ? raw.getInt(i) : raw.get(i);
                }
                Object value = method.invoke(null, args);
                reply.put("value", value instanceof byte[]
                        ? new JSONObject().put("bytes", Base64.getEncoder().encodeToString((byte[]) value))
                        : JSONObject.wrap(value));
            } catch (InvocationTargetException e) {
                reply.put("error", String.valueOf(e.getCause().getMessage()));
            } catch (Exception e) {
                reply.put("error", String.valueOf(e));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(reply);
    }
}
