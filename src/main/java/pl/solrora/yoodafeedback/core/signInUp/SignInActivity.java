/*
 * Signs a user in, either with typed credentials or automatically with saved ones once the SDK
 * reports it is ready. It can also switch into demo mode. onCreate reads the saved name and
 * password. Outside demo mode, onResume shows a loading dialog until the SDK is initialized, and
 * it arms auto-login when the stored logged-in flag is set. sdkInitResult then logs in with the
 * saved values, and didUserLogin judges the result, stores the user and the flag, and opens
 * MainActivity. The logged-in flag is cleared on failure, on a connection timeout, and before
 * going to sign-up or password reset.
 */
package pl.solrora.yoodafeedback.core.signInUp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solmeno.data.User;
import com.solmeno.id.BaseActivity;
import com.solmeno.id2.sdk.DOOYAID2Sdk;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.MainActivity;
import pl.solrora.yoodafeedback.core.ModeManager;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.UserUtils;

public class SignInActivity extends BaseActivity implements View.OnClickListener {

    private EditText etEmail, etPassword;
    private Button btSignIn;
    private TextView tvSignUp, tvForgotPW;

    /**
     * Set only by a successful sdkInitResult. While it is false, each onResume outside demo mode
     * shows the loading dialog.
     */
    private boolean isSDKInitialized = false;
    /**
     * Set from the stored logged-in flag in onResume and read by sdkInitResult. Nothing here sets
     * it back to false.
     */
    private boolean shouldAutoLoginUser = false;

    /**
     * Saved credentials from an earlier successful login. Either one stays null when nothing was
     * stored.
     */
    private String email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slots 0 and 1 hold the saved name and password. An empty slot leaves the matching field
        // null.
        String[] userInfo = new String[3];
        UserUtils.restoreLoginedUserInfo(SignInActivity.this, userInfo);

        if (!TextUtils.isEmpty(userInfo[0])) {
            email = userInfo[0];
        }
        if (!TextUtils.isEmpty(userInfo[1])) {
            password = userInfo[1];
        }

        // ModeManager state is loaded before the layout is inflated.
        ModeManager.loadState(this);

        setContentView(R.layout.activity_sign_in);

        setViews();
        addListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // only show loading if the SDK isn't yet initialized
        if (!isSDKInitialized && !id2SDK.isDemoMode()) {
            showLoadingDialog();
        }
        if (UserUtils.restoreLoginedStatus(this)) {
            // if the login was done, auto-login user when SDK is initialized
            shouldAutoLoginUser = true;
        }
    }

    private void addListener() {
        btSignIn.setOnClickListener(this);
        tvSignUp.setOnClickListener(this);
        tvForgotPW.setOnClickListener(this);

        findViewById(R.id.demo_mode_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If setDemoMode throws, the exception is only printed and MainActivity is
                    // still opened.
                    id2SDK.setDemoMode(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(SignInActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    private void setViews() {
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        btSignIn = (Button) findViewById(R.id.bt_signIn);
        tvSignUp = (TextView) findViewById(R.id.tv_signUp);
        tvForgotPW = (TextView) findViewById(R.id.tv_forgotPW);

        etEmail.setText(email);
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());

        // The saved password is filled in only while the stored logged-in flag is true.
        if (UserUtils.restoreLoginedStatus(this)) {
            etPassword.setText(password);
        }
    }

    private void doLogin() {
        // The email is trimmed and lower-cased and the password only trimmed; both are then
        // checked for emptiness.
        String strEmail = etEmail.getText().toString().trim().toLowerCase();
        String strPassword = etPassword.getText().toString().trim();

        if (UserUtils.isEmptyOrNull(strEmail) || UserUtils.isEmptyOrNull(strPassword)) {
            new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                    R.string.title_error, R.string.incorrect_credentials).showNoResultDialog();
            return;
        }
        try {
            // Demo mode is switched off before a real login. A failure here is printed and the
            // login still proceeds.
            id2SDK.setDemoMode(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showLoadingDialog();
        id2SDK.userLogin(strEmail, strPassword);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bt_signIn:
                doLogin();
                break;

            case R.id.tv_signUp: {
                UserUtils.storeLoginedStatus(SignInActivity.this, false);
                Intent intent = new Intent(SignInActivity.this, SignUpActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.tv_forgotPW: {
                UserUtils.storeLoginedStatus(SignInActivity.this, false);
                Intent intent = new Intent(SignInActivity.this, ForgotPWActivity.class);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    public void didUserLogin(boolean result, int error, String errorMessage) {
        super.didUserLogin(result, error, errorMessage);
        closeLoadingDialog();

        Log.v("logged in :" + result + ",errorMessage" + errorMessage);

        boolean isLoggedIn = false;

        if (result) {
            User currentUser = id2SDK.getCurrentUser();
            // With a true result, error 0 is a normal login and stores the current user's name,
            // password and token. Error -1 counts as logged in only when the typed password equals
            // the saved one. Any other code, or a false result, fails.
            if (error == 0) {
                isLoggedIn = true;
                if (currentUser != null) {
                    UserUtils.storeLoginedUserInfo(SignInActivity.this, currentUser.getName(), currentUser.getPassswd(), currentUser.getToken());
                }
            } else if (error == -1) {
                isLoggedIn = (password != null && etPassword.getText().toString().trim().equals(password));
            }
        }

        if (isLoggedIn) {
            UserUtils.storeLoginedStatus(SignInActivity.this, true);
            Intent intent = new Intent(SignInActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            UserUtils.storeLoginedStatus(SignInActivity.this, false);
            new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                    getResources().getString(R.string.title_error),
                    getString(R.string.incorrect_credentials)).showNoResultDialog();
        }
    }

    @Override
    public void sdkInitResult(boolean success) {
        super.sdkInitResult(success);
        closeLoadingDialog();

        if (success) {
            isSDKInitialized = true;
        } else {
            return;
        }
        if (shouldAutoLoginUser) {
            showLoadingDialog();
            // Demo mode is switched off through the static setter here, not through id2SDK as in
            // doLogin.
            DOOYAID2Sdk.setDemoMode(false);
            // Logs in with the email and password saved in onCreate, not with the text fields.
            id2SDK.userLogin(email, password);
        }
    }

    @Override
    public void timeOutConnectError() {
        // The flag is cleared before the base handling runs, so the next onResume does not arm
        // auto-login.
        UserUtils.storeLoginedStatus(SignInActivity.this, false);
        super.timeOutConnectError();
    }
}
