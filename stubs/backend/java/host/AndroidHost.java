package host;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.talvatix.mnewsapp.setup.SectionsAndCategories;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the part of the Android system that Robolectric leaves to the caller: it creates
 * the manifest's content providers at the start of the process, in their init order, and runs the
 * services the app starts (Robolectric only records them), as Android would.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Starts the app's process: statics of an earlier run in this JVM are dropped, and the
     * providers of the manifest are created, as Android does when the app's process starts.
     */
    @SuppressWarnings("unchecked")
    public static void startApp() throws Exception {
        Field seccats = SectionsAndCategories.class.getDeclaredField("me");
        seccats.setAccessible(true);
        seccats.set(null, null);
        // A new process has a new LocalBroadcastManager, without an earlier test's receivers.
        Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Providers are created after Application.onCreate has already run here; Android creates
        // them before it.
        Application app = RuntimeEnvironment.getApplication();
        // A phone has an ANDROID_ID (the subscription registration sends it); Robolectric has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b0e7c0ffee123");
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, new Comparator<ProviderInfo>() {
            @Override
            public int compare(ProviderInfo a, ProviderInfo b) {
                return b.initOrder - a.initOrder;
            }
        });
        for (ProviderInfo info : providers) {
            Robolectric.setupContentProvider(
                    (Class<ContentProvider>) Class.forName(info.name), info.authority);
        }
    }

    /** Runs every service started so far, and those they start, each as Android runs it. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name;
            if (intent.getComponent() != null) {
                name = intent.getComponent().getClassName();
            } else {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    continue;
                }
                name = info.serviceInfo.name;
            }
            Class<?> cls = Class.forName(name);
            // Each intent gets a newly created service; Android keeps one running instance, calls
            // onCreate once and counts start ids up.
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Runs the main looper's due work. */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app work (services, main looper, background threads) until the condition holds or
     * ten seconds have passed; returns whether it holds.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
