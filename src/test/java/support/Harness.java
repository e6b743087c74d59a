package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import replacement.GatewayServer;
import replacement.PlatformServer;

/**
 * The replacements in stubs/, started once for the JVM (WatchHttpApi keeps the first platform
 * URL it sees), and waiting while the main looper runs, as it does on a phone.
 */
public final class Harness {
    public static GatewayServer gateway;
    public static PlatformServer platform;

    /** Starts both replacements on first use; each test then sees an empty gateway log and auto-answer on. */
    public static synchronized void startServers() throws Exception {
        if (platform == null) {
            gateway = new GatewayServer();
            gateway.start();
            platform = new PlatformServer(gateway.url());
            platform.start();
        }
        gateway.clearReceived();
        gateway.setAutoAnswer(true);
    }

    /** Runs the main looper until the condition holds; false when it does not within timeoutMillis. */
    public static boolean await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
