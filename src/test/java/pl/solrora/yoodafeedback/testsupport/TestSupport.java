package pl.solrora.yoodafeedback.testsupport;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmeno.id.BaseActivity;
import com.solmeno.id2.sdk.DOOYAID2Sdk;
import com.solmeno.xutils.DbHelp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Stack;
import java.util.function.Predicate;

import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DeviceStateHolder;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.ModeManager;
import pl.solrora.yoodafeedback.utils.PageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-only helpers. The app keeps its state in singletons that outlive one test inside
 * Robolectric's sandbox, so reset() brings them back to a fresh start of the app, as after a
 * process start; launch() starts a screen from its intent as Android would.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Call from @Before: a fresh app process, the SDK initialised as WelcomeActivity does. */
    public static void reset() {
        DialogShadows.reset();
        try {
            AdapterSDK.getInstance().setDemoMode(false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        DOOYAID2Sdk.getSharedInstance().stop();
        DOOYAID2Sdk.getSharedInstance().setSdkCallback(null);
        setStatic(DbHelp.class, "hasInit", false);
        ((Stack<?>) getField(PageManager.getSharedPageManager(), "activityStack")).clear();
        DevicesSynchroniser.getInstance().reset();
        try {
            // kept by reset() in the app; a fresh process starts at 0
            findField(DevicesSynchroniser.class, "lastRequestTime").set(DevicesSynchroniser.getInstance(), 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        DeviceStateHolder.getInstance().reset();
        ModeManager.setIsOn(null, false);
        setStatic(BaseActivity.class, "isRequestComplete", false);
        DOOYAID2Sdk.init(RuntimeEnvironment.getApplication(), false);
    }

    /** Registers and signs in through AdapterSDK (the SDK stand-in) and binds hubs found by Wi-Fi configuration. */
    public static void signInWithHubs(int hubs) {
        AdapterSDK sdk = AdapterSDK.getInstance();
        final String[] mac = new String[1];
        sdk.setSdkCallback((DOOYAID2Sdk.DOOYAID2SdkInterface) Proxy.newProxyInstance(
                DOOYAID2Sdk.DOOYAID2SdkInterface.class.getClassLoader(),
                new Class<?>[]{DOOYAID2Sdk.DOOYAID2SdkInterface.class}, (p, m, args) -> {
                    if (m.getName().equals("didWifiConfigResult")) mac[0] = (String) args[1];
                    return null;
                }));
        sdk.start();
        sdk.registerUserByEmail("ann@example.com", "secret1");
        idle();
        sdk.userLogin("ann@example.com", "secret1");
        idleFor(3000);
        for (int i = 0; i < hubs; i++) {
            sdk.startWifiConfig("HOME", "wifi-pass", 0);
            idleFor(3000);
            sdk.bindHost(mac[0], "HUB " + (i + 1), null);
            idle();
        }
        if (sdk.getHostList().size() != hubs) throw new AssertionError("hubs bound: " + sdk.getHostList());
    }

    public static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the screen that the given one asked Android to start last, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        try {
            return (T) launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first view, depth first from v (v included), that matches; null when none. */
    public static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the clickable row holding the given text. */
    public static void click(Activity screen, String shown) {
        View v = find(screen.getWindow().getDecorView(), x -> x instanceof TextView && shown.contentEquals(((TextView) x).getText()));
        if (v == null) throw new AssertionError("no view shows " + shown);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Object getField(Object target, String name) {
        try {
            Field field = findField(target.getClass(), name);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            findField(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
