/*
 * Robolectric tests drive the sign-in flow through its real screens: the welcome screen's
 * phone-permission gate, signing in by typed and stored credentials, demo mode, sign-up and
 * password reset. Each test starts from TestSupport.reset(), which resets the app singletons and
 * the SDK, then types into fields and clicks buttons. The main looper is idled after every click
 * so that posted work finishes before the asserts run. Blocking dialogs are answered by
 * DialogShadows, whose record of "title: content" strings is what the dialog asserts read.
 */
package pl.solrora.yoodafeedback.core.signInUp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solmeno.id2.sdk.DOOYAID2Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.MainActivity;
import pl.solrora.yoodafeedback.core.WelcomeActivity;
import pl.solrora.yoodafeedback.testsupport.DialogShadows;
import pl.solrora.yoodafeedback.testsupport.TestSupport;
import pl.solrora.yoodafeedback.utils.UserUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInUpTest {

    /**
     * Registered account used by most tests; several tests type it in other cases or with spaces
     * to check how the e-mail is normalised.
     */
    private static final String EMAIL = "anna@example.com";
    private static final String PASSWORD = "secret1";
    /**
     * Dialog text expected for every refused sign-in, whether fields were blank, the password was
     * wrong or the account is unknown.
     */
    private static final String BAD_CREDENTIALS = "Error: Incorrect e-mail or password.";

    private Application app;

    @Before
    public void setUp() {
        // Must run before getApplication's state is used, because the singletons and recorded
        // dialogs otherwise carry over from the previous test in the same sandbox.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the account directly through the SDK, skipping the sign-up screen, then idles so the
     * registration has completed before any screen opens.
     */
    private void register(String email, String password) {
        DOOYAID2Sdk.getSharedInstance().registerUserByEmail(email, password);
        TestSupport.idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets handlers and SDK callbacks posted by the click run, so the
     * asserts see their effects.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each call checks the
     * next start in order; a null intent is compared as a null class name, which fails with a
     * readable message.
     */
    private static void assertStarted(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /**
     * Launches a fresh sign-in screen, fills both fields and presses the button, returning the
     * screen so callers can inspect what it started.
     */
    private SignInActivity signIn(String email, String password) {
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        type(signIn, R.id.et_email, email);
        type(signIn, R.id.et_password, password);
        click(signIn, R.id.bt_signIn);
        return signIn;
    }

    // job 1: start -> permission -> sign-in

    @Test
    public void startWithPhonePermissionOpensSignIn() {
        // Granting the permission before launch means the welcome screen has no request to make
        // and goes straight on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = TestSupport.launch(WelcomeActivity.class);
        assertStarted(welcome, SignInActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void permissionRequestAnsweredGrantedOpensSignInDeniedFinishes() {
        WelcomeActivity welcome = TestSupport.launch(WelcomeActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Removing the permission dialog's intent from the queue lets the later assertNull prove
        // the screen itself started nothing after the denial.
        shadowOf(welcome).getNextStartedActivity(); // the system's permission request
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // A second welcome screen in the same test gets its own permission request, this time
        // answered with a grant.
        WelcomeActivity again = TestSupport.launch(WelcomeActivity.class);
        request = shadowOf(again).getLastRequestedPermission();
        shadowOf(again).getNextStartedActivity();
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertStarted(again, SignInActivity.class);
    }

    // job 2: sign in, auto sign-in, errors

    @Test
    public void signInWithRegisteredAccountOpensMain() {
        register(EMAIL, PASSWORD);
        // Leading and trailing spaces and capitals are typed here, while the user name check below
        // expects the stored lowercase address, so the sign-in screen is expected to trim and
        // lowercase the e-mail.
        SignInActivity signIn = signIn(" Anna@Example.com ", PASSWORD);
        assertStarted(signIn, MainActivity.class);
        assertTrue(signIn.isFinishing());
        assertEquals(EMAIL, AdapterSDK.getInstance().getCurrentUser().getName());
        // A successful sign-in must leave the logged-in flag and both credentials in storage,
        // which the auto sign-in test depends on.
        assertTrue(UserUtils.restoreLoginedStatus(app));
        String[] info = new String[2];
        UserUtils.restoreLoginedUserInfo(app, info);
        assertEquals(EMAIL, info[0]);
        assertEquals(PASSWORD, info[1]);
    }

    @Test
    public void storedSignInLogsInOnceSdkIsReady() {
        register(EMAIL, PASSWORD);
        // Stored credentials plus a true logged-in flag make the sign-in screen fill its fields
        // and log in without a click.
        UserUtils.storeLoginedUserInfo(app, EMAIL, PASSWORD, "token");
        UserUtils.storeLoginedStatus(app, true);
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        assertEquals(PASSWORD, ((EditText) signIn.findViewById(R.id.et_password)).getText().toString());
        assertStarted(signIn, MainActivity.class);
        assertEquals(EMAIL, AdapterSDK.getInstance().getCurrentUser().getName());
    }

    @Test
    public void emptyFieldsAreRefusedWithoutAsking() {
        register(EMAIL, PASSWORD);
        // A password made only of a space counts as empty, giving the same refusal dialog with no
        // user and no next screen.
        SignInActivity signIn = signIn(EMAIL, " ");
        assertEquals(BAD_CREDENTIALS, DialogShadows.last());
        assertNull(AdapterSDK.getInstance().getCurrentUser());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAndUnknownAccountAreRefusedAndClearStatus() {
        register(EMAIL, PASSWORD);
        // Runs the same checks for a wrong password on a known account and for an unknown account.
        for (String[] credentials : new String[][]{{EMAIL, "wrong"}, {"nobody@example.com", PASSWORD}}) {
            DialogShadows.reset();
            SignInActivity signIn = TestSupport.launch(SignInActivity.class);
            // The flag is set true after launch so the assert below shows that a failed sign-in
            // clears it.
            UserUtils.storeLoginedStatus(app, true);
            type(signIn, R.id.et_email, credentials[0]);
            type(signIn, R.id.et_password, credentials[1]);
            click(signIn, R.id.bt_signIn);
            assertEquals(BAD_CREDENTIALS, DialogShadows.last());
            assertFalse(UserUtils.restoreLoginedStatus(app));
            assertNull(shadowOf(signIn).getNextStartedActivity());
            assertNull(AdapterSDK.getInstance().getCurrentUser());
        }
    }

    // job 3: demo mode

    @Test
    public void demoModeShowsDemoHomeAndQuitEndsIt() {
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        signIn.findViewById(R.id.demo_mode_textview).performClick();
        MainActivity main = TestSupport.follow(signIn);
        // Advances the main looper clock by 2000 ms so delayed posts run before the home view tree
        // is read.
        TestSupport.idleFor(2000);
        assertTrue(AdapterSDK.getInstance().isDemoMode());
        StringBuilder sb = new StringBuilder();
        // The demo home is checked by its visible texts, collected from the whole window.
        dump(main.getWindow().getDecorView(), sb);
        assertTrue(sb.toString(), sb.toString().contains(main.getString(R.string.demo_living_room)));

        // Quitting ends demo mode, so sign-up and sign-in answer when the app is opened again.
        main.onBackPressed();
        // The back press opens a confirm dialog; pressing its OK button is what finishes the main
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_OK_return_yn).performClick();
        assertTrue(main.isFinishing());

        // The process stays: the app is opened again in the same run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Following the welcome screen's start intent gives the sign-in screen the app would show
        // on reopening.
        SignInActivity again = TestSupport.follow(TestSupport.launch(WelcomeActivity.class));
        click(again, R.id.tv_signUp);
        SignUpActivity signUp = TestSupport.follow(again);
        type(signUp, R.id.et_email, EMAIL);
        type(signUp, R.id.et_password, PASSWORD);
        type(signUp, R.id.et_confirm_pw, PASSWORD);
        click(signUp, R.id.bt_signUp);
        assertTrue(signUp.isFinishing());
        // Signing in with the new account only succeeds if demo mode ended on quit, so this line
        // checks that quitting left demo mode.
        assertStarted(signIn(EMAIL, PASSWORD), MainActivity.class);
        assertEquals(EMAIL, AdapterSDK.getInstance().getCurrentUser().getName());
    }

    /**
     * Walks the view tree depth first, appending the text of every TextView, buttons and edit
     * fields included, each followed by '|'.
     */
    private static void dump(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }

    // job 4: sign up

    @Test
    public void signUpCreatesAccountThatSignsIn() {
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        click(signIn, R.id.tv_signUp);
        SignUpActivity signUp = TestSupport.follow(signIn);
        // The account is created with capitals and signed into in lowercase below, so sign-up is
        // expected to normalise the address as sign-in does.
        type(signUp, R.id.et_email, "New.User@Example.com");
        type(signUp, R.id.et_password, PASSWORD);
        type(signUp, R.id.et_confirm_pw, PASSWORD);
        click(signUp, R.id.bt_signUp);
        assertEquals("Create account: The account has been created.", DialogShadows.last());
        assertTrue(signUp.isFinishing());

        SignInActivity again = signIn("new.user@example.com", PASSWORD);
        assertStarted(again, MainActivity.class);
    }

    @Test
    public void signUpWithTakenEmailSaysUnavailable() {
        register(EMAIL, PASSWORD);
        SignUpActivity signUp = TestSupport.launch(SignUpActivity.class);
        type(signUp, R.id.et_email, EMAIL);
        type(signUp, R.id.et_password, "other");
        type(signUp, R.id.et_confirm_pw, "other");
        click(signUp, R.id.bt_signUp);
        assertEquals("Create account: This e-mail address is already registered.", DialogShadows.last());
        // A refused sign-up keeps the screen open so the user can correct the form.
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void signUpRefusesInvalidEmailAndDifferingPasswords() {
        SignUpActivity signUp = TestSupport.launch(SignUpActivity.class);
        type(signUp, R.id.et_email, "not-an-email");
        type(signUp, R.id.et_password, PASSWORD);
        type(signUp, R.id.et_confirm_pw, PASSWORD);
        click(signUp, R.id.bt_signUp);
        assertEquals("Create account: Enter a valid e-mail address.", DialogShadows.last());

        type(signUp, R.id.et_email, EMAIL);
        // The e-mail is now valid, so only the differing confirmation can cause the second
        // refusal.
        type(signUp, R.id.et_confirm_pw, PASSWORD + "x");
        click(signUp, R.id.bt_signUp);
        assertEquals("Create account: Enter the same password twice.", DialogShadows.last());
        // no registration answer followed either refusal
        assertEquals(2, DialogShadows.shown.size());
        assertFalse(signUp.isFinishing());
    }

    // job 5: reset password

    @Test
    public void resetPasswordOfKnownAccountSaysCheckEmail() {
        register(EMAIL, PASSWORD);
        // Stored credentials let the reset screen prefill the e-mail, which the assert below
        // checks; no token is needed for this.
        UserUtils.storeLoginedUserInfo(app, EMAIL, PASSWORD, null);
        SignInActivity signIn = TestSupport.launch(SignInActivity.class);
        click(signIn, R.id.tv_forgotPW);
        ForgotPWActivity forgot = TestSupport.follow(signIn);
        assertEquals(EMAIL, ((EditText) forgot.findViewById(R.id.et_email)).getText().toString());
        click(forgot, R.id.bt_next);
        assertEquals("Reset password: Check your e-mail to set a new password.", DialogShadows.last());
    }

    @Test
    public void resetPasswordOfUnknownAccountSaysItDoesNotExist() {
        ForgotPWActivity forgot = TestSupport.launch(ForgotPWActivity.class);
        type(forgot, R.id.et_email, "Nobody@Example.com");
        click(forgot, R.id.bt_next);
        assertEquals("Error: This account does not exist.", DialogShadows.last());
    }

    @Test
    public void resetPasswordRefusesInvalidEmail() {
        ForgotPWActivity forgot = TestSupport.launch(ForgotPWActivity.class);
        type(forgot, R.id.et_email, "nobody");
        click(forgot, R.id.bt_next);
        // An invalid address is reported by a toast rather than a blocking dialog, so no dialog is
        // recorded.
        assertEquals(forgot.getString(R.string.content_address_error),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(DialogShadows.shown.isEmpty());
    }
}
