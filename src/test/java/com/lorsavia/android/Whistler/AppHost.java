package com.lorsavia.android.Whistler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import com.android.vending.billing.BillingServiceStandIn;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, shared by the tests and the start: the content-server stand-in runs, bindService
 * reaches LorsaviaService and the billing stand-in, and Android's own tab hosting and view switching
 * run in place of Robolectric's recording shadows of TabHost, TabActivity and ViewAnimator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Host.class, AppHost.Spec.class, AppHost.Act.class, AppHost.Group.class, AppHost.Animator.class, AppHost.Sandbox.class})
public abstract class AppHost {

    // These shadows declare no methods: they take the place of Robolectric's default shadows of
    // these classes, so the framework's own code runs.
    @Implements(TabHost.class) public static class Host extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class) public static class Spec {}
    @Implements(TabActivity.class) public static class Act extends ShadowActivity {
        @RealObject Activity real;
        /** As Android does and Robolectric's showDialog does not, the dialog is created before onPrepareDialog. */
        @Implementation protected boolean showDialog(int id, Bundle args) {
            // @Direct reaches the framework's own showDialog rather than a shadow, so the call
            // does not come back here.
            return reflector(DirectActivity.class, real).showDialog(id, args);
        }
    }
    // Reflector for the call above; @Direct marks the method as the real one.
    @ForType(Activity.class) interface DirectActivity { @Direct boolean showDialog(int id, Bundle args); }
    @Implements(ActivityGroup.class) public static class Group extends ShadowActivity {}
    @Implements(ViewAnimator.class) public static class Animator extends ShadowViewGroup {}
    // The class is not in the public SDK, so it is named by class name; returning false keeps
    // every intent an ordinary activity start.
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) { return false; }
    }

    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started, then reset, so a server still running from an earlier test is reset rather than
        // kept as it was.
        ContentServer.start();
        ContentServer.reset();
        BillingServiceStandIn.reset();
        // Each test is a new start of the app: a fresh shared HTTP client, as in a new process.
        LorsaviaService.refreshHttpClient();
        bindServices(app);
    }

    /** A test ends once the app has settled, so that no reply reaches the next test's app. */
    @After
    public void letTheAppSettle() {
        settle();
    }

    /** Waits until the app's requests have stopped and their replies have run. */
    public static void settle() {
        // A 10 s cap, so an app that keeps sending requests cannot hang the run.
        long end = System.currentTimeMillis() + 10000;
        int seen;
        // The app has settled once a 300 ms pause adds no request; each new request means a reply
        // may still be coming.
        do {
            seen = ContentServer.requests().size();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(300);
        } while (seen != ContentServer.requests().size() && System.currentTimeMillis() < end);
        // One last idle runs what the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void bindServices(Application app) {
        // Robolectric starts no service on bindService; each intent is mapped to a binder made
        // here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LorsaviaService.class),
                new ComponentName(app, LorsaviaService.class),
                Robolectric.setupService(LorsaviaService.class).onBind(null));
        // The mapping is found by intent, so action and package must match the intent the app
        // binds with.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName(app, BillingServiceStandIn.class),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
    }

    /** Makes the network the active one (null for none), tells the app as the system does, and returns the one before. */
    public static NetworkInfo switchNetwork(NetworkInfo network) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        // Set before the broadcast, so a receiver that reads the active network sees the new one.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return before;
    }

    /** The next activity the app starts of this type (earlier ones are skipped). */
    public Intent next(Class<?> type) {
        // A one-slot holder, since the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        assertTrue(waitFor(() -> {
            // Each call takes one intent off the queue, so starts of other types are consumed, not
            // kept for a later call.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Runs the main looper and lets the app's threads work, until the condition holds or 15 s pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep lets background threads run; idle only runs the main looper.
            sleep(20);
        }
        return false;
    }

    /** Lets the given time pass on the main looper's clock while the app's threads run. */
    public static void runFor(long millis) {
        // Steps of 100 ms, rounded up: runFor(8000) takes 80 steps and about 1.6 s of real sleep,
        // and runFor(250) advances the clock by 300 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
        }
    }
}
