/*
 * Robolectric tests for connectivity handling and BaseActivity behaviour. They cover the
 * no-network ErrorActivity, the loading-dialog timeout, which screen owns the AdapterSDK listener
 * and context after another closes, the rule for hiding the keyboard on touches, active-hub checks
 * and Back on blocking dialogs. setNetwork swaps the shadow ConnectivityManager's active network.
 * DialogShadows records every shown message and supplies scripted yes/no answers. The reflector
 * interfaces marked @Direct call the real, unshadowed show methods, so blocking dialogs can be
 * tested on a thread of their own.
 */
package pl.solrora.yoodafeedback.core;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.solmeno.id.BaseActivity;
import com.zf.iosdialog.widget.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import pl.solrora.yoodafeedback.core.device.SelectDialogHelper;
import pl.solrora.yoodafeedback.core.hub.AddHubActivity;
import pl.solrora.yoodafeedback.core.signInUp.ForgotPWActivity;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.UserUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndLoadingTest {

    /**
     * The full message a timed-out loading dialog must produce: the connection-error prefix and
     * the timeout text.
     */
    private static final String TIMED_OUT = "Connection error: The connection timed out.";

    private Application app;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setNetwork(boolean connected) {
        // Connected means an active, connected Wi-Fi network; disconnected means no active network
        // at all (null).
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    private static String nextScreen(android.app.Activity from) {
        // getNextStartedActivity removes the intent it returns. A second call therefore only sees
        // screens started after the first.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    // job 6: no-network screen

    @Test
    public void noNetworkOpensErrorScreenThatLeavesWhenNetworkIsBack() {
        // The stored logged-in flag is set first so the test can see the no-network path clear it.
        UserUtils.storeLoginedStatus(app, true);
        setNetwork(false);
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        // peek leaves the intent queued so follow can still launch ErrorActivity from it. ERROR_NO
        // 1 is the no-network case.
        Intent error = shadowOf(signIn).peekNextStartedActivity();
        assertEquals(1, error.getIntExtra(ErrorActivity.ERROR_NO, 0));
        assertFalse(UserUtils.restoreLoginedStatus(app));

        ErrorActivity screen = TestSupport.follow(signIn);
        assertFalse(screen.isFinishing());
        // While still offline, the error screen stays open and starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        setNetwork(true);
        // Restoring the network alone is not enough; the screen reacts to the connectivity
        // broadcast and then finishes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorScreenResumedWithNetworkLeavesAtOnce() {
        // The screen is created with a network available, so it finishes immediately on resume
        // rather than waiting for a broadcast.
        ErrorActivity screen = TestSupport.launch(ErrorActivity.class,
                new Intent(app, ErrorActivity.class).putExtra(ErrorActivity.ERROR_NO, 1));
        assertTrue(screen.isFinishing());
    }

    // job 7: loading timeout

    @Test
    public void screenInFrontAgainGetsTheAdapterBackFromTheClosedOne() {
        // Sign-in stays alive while another screen runs its full lifecycle. Resuming sign-in must
        // point the SDK's listener and context back at it.
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class).setup();
        Robolectric.buildActivity(ForgotPWActivity.class).setup().pause().stop().destroy();
        signIn.pause().resume();
        assertSame(signIn.get(), TestSupport.getField(AdapterSDK.getInstance(), "listener"));
        assertSame(signIn.get(), TestSupport.getField(AdapterSDK.getInstance(), "context"));
    }

    @Test
    public void loadingLeftOpenReportsTimeout() {
        ForgotPWActivity screen = TestSupport.launch(ForgotPWActivity.class);
        screen.showLoadingDialog();
        // One second before the limit nothing is shown; the timeout message appears exactly at the
        // limit, and only once.
        TestSupport.idleFor(LoadingDialog.TIMEOUT_MILLIS - 1000);
        assertTrue(DialogShadows.shown.isEmpty());
        TestSupport.idleFor(1000);
        assertEquals(TIMED_OUT, DialogShadows.last());
        assertEquals(1, DialogShadows.shown.size());
    }

    @Test
    public void signInTimeoutClearsStoredStatus() {
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        // Set after launch so the timeout, not the launch, is what clears the flag.
        UserUtils.storeLoginedStatus(app, true);
        signIn.showLoadingDialog();
        TestSupport.idleFor(LoadingDialog.TIMEOUT_MILLIS);
        assertEquals(TIMED_OUT, DialogShadows.last());
        assertFalse(UserUtils.restoreLoginedStatus(app));
    }

    @Test
    public void loadingClosedByAnswerReportsNothing() {
        // sign-in shows its overlay until the SDK answers, which closes it
        TestSupport.launch(SignInActivity.class);
        // Waiting the full limit shows no message, because the answer already closed the overlay.
        TestSupport.idleFor(LoadingDialog.TIMEOUT_MILLIS);
        assertTrue(DialogShadows.shown.isEmpty());
    }

    // BaseActivity rules

    @Test
    public void shouldHideInputOnlyForTouchOutsideFocusedField() {
        BaseActivity screen = TestSupport.launch(ForgotPWActivity.class);
        // The field reports window position (20, 100) and is laid out 200 × 40, so its area is x
        // 20–220 and y 100–140.
        EditText field = new EditText(screen) {
            @Override
            public void getLocationInWindow(int[] location) {
                location[0] = 20;
                location[1] = 100;
            }
        };
        field.layout(0, 0, 200, 40);
        // (120, 120) is inside, so input stays. (20, 120) on the left edge and (120, 140) on the
        // bottom edge count as outside, as does (10, 10).
        assertFalse(screen.isShouldHideInput(field, touch(120, 120)));
        assertTrue(screen.isShouldHideInput(field, touch(20, 120)));
        assertTrue(screen.isShouldHideInput(field, touch(120, 140)));
        assertTrue(screen.isShouldHideInput(field, touch(10, 10)));
        // Only text fields count: a plain View or null never hides input.
        assertFalse(screen.isShouldHideInput(new View(screen), touch(10, 10)));
        assertFalse(screen.isShouldHideInput(null, touch(10, 10)));
    }

    private static MotionEvent touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the given window coordinates is all the check reads.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void noHubAsksToAddOne() {
        ForgotPWActivity screen = TestSupport.launch(ForgotPWActivity.class);
        // With no hub, a yes answer opens the add-hub screen. A no answer repeats the warning and
        // starts nothing.
        DialogShadows.answer(true);
        assertFalse(screen.checkActiveHostBox());
        assertEquals("Warning!: There is no hub in this account. Add one now?", DialogShadows.last());
        assertEquals(AddHubActivity.class.getName(), nextScreen(screen));
        DialogShadows.answer(false);
        assertFalse(screen.checkActiveHostBox());
        assertNull(nextScreen(screen));
    }

    @Test
    public void inactiveHubSaysNoActiveHub() {
        // One hub is bound but not active, so the check fails with a different message and does
        // not offer to add one.
        TestSupport.signInWithHubs(1);

        ForgotPWActivity screen = TestSupport.launch(ForgotPWActivity.class);
        DialogShadows.answer(false);
        assertFalse(screen.checkActiveHostBox());
        assertEquals("Connection error: No hub is active.", DialogShadows.last());
        assertNull(nextScreen(screen));
    }

    @Test
    public void demoHubIsActiveAndQuitLeavesDemoForSignIn() throws Exception {
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        signIn.findViewById(pl.solrora.yoodafeedback.R.id.demo_mode_textview).performClick();
        MainActivity main = TestSupport.follow(signIn);
        TestSupport.idleFor(2000);
        // Messages from the demo startup are discarded so the assertion sees only the check's own
        // output.
        DialogShadows.reset();
        // The demo hub counts as active, so the check passes silently.
        assertTrue(main.checkActiveHostBox());
        assertTrue(DialogShadows.shown.isEmpty());

        main.quitToSignIn();
        assertFalse(AdapterSDK.getInstance().isDemoMode());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // Only the two flags are compared, so other flags on the intent do not break the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertTrue(main.isFinishing());
    }

    @ForType(DialogHelper.class)
    interface RealDialogHelper {
        @Direct boolean showYesOrNoDialog();
    }

    @ForType(SelectDialogHelper.class)
    interface RealSelectDialogHelper {
        @Direct Object showSelectDialog();
    }

    /** Runs a real blocking show on a thread of its own (the nested loop is that thread's), presses Back, gives what it returned. */
    private static <D extends Dialog> Object backDuring(Supplier<D> make, Function<D, Object> show) throws Exception {
        AtomicReference<D> dialog = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        // The placeholder stays if show never returns, making a hung dialog visible in the
        // assertion instead of a null.
        AtomicReference<Object> answer = new AtomicReference<>("still waiting");
        Thread waiting = new Thread(() -> {
            // The show blocks in a nested loop on this thread's own Looper, which the test thread
            // cannot run.
            Looper.prepare();
            looper.set(Looper.myLooper());
            dialog.set(make.get());
            answer.set(show.apply(dialog.get()));
        });
        waiting.start();
        try {
            // Polls up to 500 × 10 ms = 5 s for the dialog to exist and show before pressing Back
            // from the test thread.
            for (int i = 0; i < 500 && (dialog.get() == null || !dialog.get().isShowing()); i++) Thread.sleep(10);
            dialog.get().onBackPressed();
            waiting.join(5000);
            return answer.get();
        } finally {
            // Quitting the looper lets the thread end even if Back did not end the show, so the
            // test cannot hang.
            if (looper.get() != null) looper.get().quit();
            waiting.join(5000);
        }
    }

    @Test
    public void backOnBlockingDialogsEndsTheirWaitAsCancel() throws Exception {
        ForgotPWActivity screen = TestSupport.launch(ForgotPWActivity.class);
        // Back ends the yes/no wait as false and the select wait as null; these are the values
        // callers receive on cancel.
        assertEquals(false, backDuring(() -> new DialogHelper(screen, DialogHelper.DialogType.ATTENTION_YES_OR_NO, "Q", "?"),
                d -> reflector(RealDialogHelper.class, d).showYesOrNoDialog()));
        assertNull(backDuring(() -> new SelectDialogHelper(screen, "Q", Arrays.asList("a", "b")),
                d -> reflector(RealSelectDialogHelper.class, d).showSelectDialog()));
    }
}
