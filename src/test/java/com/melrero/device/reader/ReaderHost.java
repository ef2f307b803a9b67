/*
 * Keeps the reader app alive as a running host. main runs the single JUnit test in Host and turns
 * its result into the exit code. That test's Robolectric config creates HostApplication and
 * installs the HostBluetoothAdapter shadow, then hands control to keepRunning. keepRunning
 * advances the main looper's clock in step with wall time, so posted work and timers run as they
 * would on a board.
 */
package com.melrero.device.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.pm.ApplicationInfo;
import android.net.ethernet.EthernetManager;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Host launcher: Robolectric plays the Android host. It creates the app (sdk 35) with the board
 * vendor's "ethernet" system service published, and keeps the main looper running, its clock
 * moving with real time, until the process is stopped. Started by the README's start command,
 * inside stubs/board.
 */
public class ReaderHost {

    public static void main(String[] args) {
        // The exit code is 0 only if Host.run passes, but run never returns on its own, so the
        // process normally ends by being stopped.
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * The app as the board runs its debug build: the vendor's ethernet service is there before
     * onCreate.
     */
    public static class HostApplication extends ReaderApplication {
        @Override
        public void onCreate() {
            // The flag is set before super.onCreate, so the app sees a debuggable build from its
            // first line.
            getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            // The "ethernet" service is registered before super.onCreate, so any lookup the app
            // makes while it starts already finds it.
            shadowOf(this).setSystemService("ethernet", new EthernetManager());
            super.onCreate();
        }
    }

    /**
     * The host's Bluetooth stack: Robolectric's adapter shadow lacks the encrypted RFCOMM listen
     * the app uses, so it gets the same shadow server socket as the plain one.
     */
    @Implements(BluetoothAdapter.class)
    public static class HostBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * Holds the server socket from the most recent listen call; volatile because other threads
         * read it.
         */
        static volatile BluetoothServerSocket server;

        @Implementation
        protected BluetoothServerSocket listenUsingEncryptedRfcommWithServiceRecord(String name, UUID uuid) {
            // Each listen call replaces the previously stored socket.
            return server = ShadowBluetoothServerSocket.newInstance(
                    BluetoothSocket.TYPE_RFCOMM, true, true, new ParcelUuid(uuid));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, application = HostApplication.class, shadows = HostBluetoothAdapter.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            // TimeUnit saturates Long.MAX_VALUE milliseconds to Long.MAX_VALUE nanoseconds, so the
            // loop's bound is never reached.
            keepRunning(Long.MAX_VALUE);
        }
    }

    /**
     * Runs the main looper for ms of real time, moving Android's clock along with it as a board's
     * clock moves.
     */
    public static void keepRunning(long ms) throws InterruptedException {
        long start = System.nanoTime();
        long last = start;
        // The looper is advanced by exactly the nanoseconds measured since the previous step, so
        // Android's clock does not drift from real time. For example, if a sleep takes 53 ms,
        // idleFor(53 ms) runs.
        while (last - start < TimeUnit.MILLISECONDS.toNanos(ms)) {
            Thread.sleep(50);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }
}
