/*
 * Stands in for the system around the app under Robolectric. A test calls launch once, then turn
 * or until after each step. Each turn creates and runs the services the app started, builds each
 * activity started for a result on top of its caller, closes finishing activities and routes their
 * results back, and runs delayed main-thread work at its real time. The activities list is the
 * back stack, with the last entry on top; callers and requestCodes are keyed by the launched
 * activity and emptied when it closes. udp and tcp send the till's messages to loopback ports, and
 * stop ends the server threads and sockets between tests.
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * Does the device's part for the app under Robolectric: grants what a user would, creates and
 * starts the services the app starts, launches the activities it starts and hands their results
 * back, and turns the main looper in step with real time. It also plays the till's part.
 */
public class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack of the launched activities, bottom first.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * For each activity launched for a result, the controller of the activity that asked and its
     * request code; close reads both back.
     */
    private final Map<Activity, ActivityController<? extends Activity>> callers = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * Service controllers keyed by class name, so a second start of the same service reuses the
     * created instance and only runs startCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Nanosecond time up to which the main looper has been idled; each turn advances it by the
     * real time that has passed.
     */
    private long clock = System.nanoTime();
    /**
     * Socket the previous udp call sent to, so the next call can wait for a different one.
     */
    private DatagramSocket lastSocket;

    public Device() {
        app.getSharedPreferences("MyPreferences", 0).edit().putBoolean("local", true).commit();
        // Granted up front, as a user would; a test that wants the request dialog denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Lets Utilities.disableBar get past its overlay check, so LockService's views are added.
        ShadowSettings.setCanDrawOverlays(true);
    }

    public Device launch() {
        // A request code of -1 records no caller, so the first screen never hands a result
        // anywhere.
        launch(new Intent(app, MainActivity.class), null, -1);
        turn();
        return this;
    }

    /** The activity on top, the one that the customer sees. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Hands on what the app asked of the system, then runs the main looper up to now. */
    public void turn() {
        // Repeats until a pass finds nothing to do, because a started service or a new activity
        // can start more work or finish.
        boolean changed = true;
        while (changed) {
            long now = System.nanoTime();
            // Idles by the wall-clock time since the last turn. A runnable posted with a 1500 ms
            // delay therefore runs once 1.5 s of real time have passed, in step with the servers'
            // real threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            changed = false;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(serviceClass(name), service).create());
                }
                // startId is the number of distinct services built so far.
                services.get(name).startCommand(0, services.size());
                changed = true;
            }
            // Iterates over a copy because launch appends to activities.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
                // An intent without a component is taken off the queue but not launched.
                if (started != null && started.intent.getComponent() != null) {
                    launch(started.intent, controller, started.requestCode);
                    changed = true;
                }
            }
            // Also iterates over a copy, because close removes entries.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    close(controller);
                    changed = true;
                }
            }
        }
    }

    /** Turns the main looper until the condition holds, for ten seconds at most. */
    public void until(String what, Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time; the 20 ms sleep lets the server threads run between
        // checks.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            turn();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Not seen in time: " + what);
    }

    /** Sends one datagram to ServerUDP once it listens again. */
    public void udp(String json) throws Exception {
        // Needs ServerUDP to have been started through turn; otherwise services.get returns null
        // and this throws.
        Object server = services.get(ServerUDP.class.getName()).get();
        DatagramSocket socket = null;
        // Polls every 10 ms, up to 500 times (about five seconds), until the datagramSocket field
        // holds an open socket other than the one the last call used. After that it sends anyway.
        for (int i = 0; i < 500 && (socket == null || socket == lastSocket || socket.isClosed()); i++) {
            Thread.sleep(10);
            socket = (DatagramSocket) field(server, "datagramSocket");
        }
        lastSocket = socket;
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 10301));
        }
    }

    /** Sends one message to ServerTCP and closes the connection. */
    public void tcp(String json) throws Exception {
        // The message is the whole stream: the socket is closed right after the write.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 10300)) {
            OutputStream out = socket.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stops the servers' threads, as the end of the app's process would. */
    public void stop() throws Exception {
        ServiceController<? extends Service> udp = services.get(ServerUDP.class.getName());
        if (udp != null) {
            // Sets ServerUDP's private exit field to true before closing its socket; a receive
            // blocked on a closed DatagramSocket throws SocketException.
            Field exit = ServerUDP.class.getDeclaredField("exit");
            exit.setAccessible(true);
            exit.set(udp.get(), true);
            for (int i = 0; i < 2; i++) { // once more, should the loop have just bound a new socket
                DatagramSocket socket = (DatagramSocket) field(udp.get(), "datagramSocket");
                if (socket != null) {
                    socket.close();
                }
                Thread.sleep(50);
            }
        }
        ServiceController<? extends Service> tcp = services.get(ServerTCP.class.getName());
        if (tcp != null) {
            ((java.net.ServerSocket) field(tcp.get(), "serverSocket")).close();
        }
    }

    private void launch(Intent intent, ActivityController<? extends Activity> caller, int requestCode) {
        Activity top = top();
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        // The activity below is paused before the new one is set up and stopped after it, the
        // platform's order. Both steps are skipped when the top is already finishing, since close
        // runs its own pause, stop and destroy.
        if (below != null && !top.isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        if (below != null && !top.isFinishing()) {
            below.stop();
        }
        activities.add(controller);
        // Only activities started for a result, with a code of 0 or more, get entries in callers
        // and requestCodes.
        if (requestCode >= 0) {
            callers.put(controller.get(), caller);
            requestCodes.put(controller.get(), requestCode);
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        boolean wasTop = activity == top();
        controller.pause().stop().destroy();
        activities.remove(controller);
        ActivityController<? extends Activity> caller = callers.remove(activity);
        // The activity below is brought back only when the closed one was on top and the new top
        // is not itself finishing; a finishing one is closed on the same pass.
        ActivityController<? extends Activity> next = wasTop && !activities.isEmpty() && !top().isFinishing()
                ? activities.get(activities.size() - 1) : null;
        if (next != null) {
            // As on the platform, the caller is restarted, receives onActivityResult, and only
            // then resumes.
            next.restart();
        }
        if (caller != null && !caller.get().isFinishing()) {
            shadowOf(caller.get()).callOnActivityResult(requestCodes.get(activity),
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (next != null) {
            next.resume();
        }
        // Removed last, because the result call above still reads it.
        requestCodes.remove(activity);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component naming a class that is not on the test classpath fails the turn at once.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
