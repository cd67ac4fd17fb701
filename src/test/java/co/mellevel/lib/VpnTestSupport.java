package co.mellevel.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import co.mellevel.lib.model.Account;
import co.mellevel.lib.net.ActivateTask;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatWorkerThread;
import co.mellevel.lib.stat.config.ConfigLoader;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.ServerUrls;
import co.mellevel.lib.storage.UserSession;
import co.mellevel.lib.storage.VpnPrefs;

import com.flurry.android.FlurryAgent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.vpn.VpnApiServer;

/**
 * The SDK keeps its state in statics, which outlive Robolectric's application of each test: this
 * puts them back, points the SDK at the stand-in API and waits on the main looper.
 */
public class VpnTestSupport {
    private static ServiceController<OpenVpnService> service;
    private static int startId;

    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fetch that an earlier test set going ends first.
        for (int i = 0; i < 500 && ServerListFetcher.isRunning(); i++) {
            Thread.sleep(20);
        }
        // The stats worker that an earlier test left ends first, so its last task cannot clear
        // the worker of this test.
        StatWorkerThread worker = (StatWorkerThread) getStatic(StatAgent.class, "worker");
        if (worker != null) {
            worker.quitSafely();
            worker.join();
        }
        setStatic(StatAgent.class, "worker", null);
        // No session is open, so a session start and the next onResume do not both flush.
        setStatic(StatAgent.class, "lastSessionTime", -1L);
        setStatic(StatAgent.class, "paused", false);
        // The framework's clock, which DateUtils.isToday reads, starts on another day.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        FirebaseRemoteConfig.setRemoteValue("vpn_sdk_api", VpnApiServer.get().getUrl());
        FirebaseRemoteConfig.setRemoteValue("server_list_opt", null);
        ConfigLoader.load(app, new HashMap<String, Object>());
        ServerUrls.init(app);
        service = null;
        setStatic(VpnManager.class, "instance", null);
        setStatic(VpnPrefs.class, "instance", null);
        setStatic(OpenVpnService.class, "instance", null);
        setStatic(ServerListFetcher.class, "running", false);
        setStatic(ServerListFetcher.class, "fetched", false);
        setStatic(UserSession.class, "loggedIn", false);
        // A renewal of the account would race the test: it counts as just activated.
        setStatic(ActivateTask.class, "activatedMillis", System.currentTimeMillis());
        VpnPrefs.init(app);
        UserSession.currentUser = null;
        UserSession.currentServer = null;
        UserSession.serverList = new ArrayList<>();
        DeviceInfo.clearServerCache();
        return app;
    }

    /** An account issued by the stand-in, as the session's user. */
    public static Account activate(Application app) throws Exception {
        Account account = DeviceInfo.requestAccount(app, ServerUrls.getUrl(ServerUrls.ApiType.ACTIVATE));
        UserSession.currentUser = account;
        UserSession.saveUser(app, account, false);
        return account;
    }

    /** Reloads the saved servers off the main thread, as the manager wants, and waits. */
    public static void reloadServers(final VpnManager manager) throws InterruptedException {
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.reloadServers();
            }
        });
        loader.start();
        loader.join();
    }

    /** Opens a stats session that lasts, as the app's resumed screen does: events go to Flurry. */
    public static void openStatSession(Application app) throws Exception {
        StatAgent.startSession(app, "flurry-key");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (long) getStatic(StatAgent.class, "lastSessionTime") != -1;
            }
        });
        StatAgent.onResume(app);
        FlurryAgent.getLoggedEvents().clear();
    }

    /** Whether Flurry got the event, with any parameters. */
    public static boolean logged(String event) {
        synchronized (FlurryAgent.getLoggedEvents()) {
            for (String logged : FlurryAgent.getLoggedEvents()) {
                if (logged.equals(event) || logged.startsWith(event + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper, in step with the clock, until the condition holds, for at most 40 s;
     * meanwhile it hosts the VPN service as Android does.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            runHost();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Creates the VPN service on a start and destroys it once it stopped itself. */
    private static void runHost() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!OpenVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(OpenVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
