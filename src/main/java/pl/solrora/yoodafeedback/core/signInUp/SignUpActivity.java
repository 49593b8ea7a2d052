/*
 * Registers a new account by email. The address is checked with UserUtils.checkEmail and the two
 * password entries with UserUtils.checkPassword; only if both pass is id2SDK.registerUserByEmail
 * called behind a loading dialog. didRegisterUser closes that dialog and either shows a success
 * notice and ends the activity or reports the failure. mResources is cached in init, which
 * onCreate runs before the click listener is attached, so it is set before any dialog uses it.
 */
package pl.solrora.yoodafeedback.core.signInUp;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.UserUtils;

public class SignUpActivity extends BaseActivity {

    private Button btSignUp;
    private EditText etEmail, etPassword, etConfirmPW;
    private Resources mResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        findView();
        init();
        addListener();
        setToolbar(R.string.create_account);
    }

    private void findView() {
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPW = (EditText) findViewById(R.id.et_confirm_pw);
        btSignUp = (Button) findViewById(R.id.bt_signUp);

        // Both password fields get the default typeface and a masking transformation, as the
        // password field in SignInActivity does.
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        etConfirmPW.setTypeface(Typeface.DEFAULT);
        etConfirmPW.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void init() {
        mResources = getResources();

    }

    private void addListener() {
        btSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void doRegister() {
        // Input is taken exactly as typed, with no trimming or lower-casing, unlike the sign-in
        // screen.
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        String confirmPw = etConfirmPW.getText().toString();

        // The email is checked first, so with both a bad email and mismatched passwords only the
        // email error appears.
        if (!UserUtils.checkEmail(email)) {
            showEmailErrorDialog();
            return;
        } else if (!UserUtils.checkPassword(password, confirmPw)) {
            showPasswordErrorDialog();
            return;
        }
        showLoadingDialog();
        id2SDK.registerUserByEmail(email, password);
    }

    @Override
    public void didRegisterUser(boolean success, String email, String msg) {
        super.didRegisterUser(success, email, msg);
        closeLoadingDialog();

        if (success) {
            showAttentionDialog();
        } else {
            // A failure message containing "EMAIL UNAVALIABLE" gets a localized
            // login-not-available dialog; any other message is toasted as received. msg must be
            // non-null here.
            if (msg.contains("EMAIL UNAVALIABLE")) {
                new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                        mResources.getString(R.string.create_account),
                        mResources.getString(R.string.login_not_available)).showNoResultDialog();
            } else {
                Toast.makeText(SignUpActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAttentionDialog() {
        new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
                mResources.getString(R.string.create_account),
                mResources.getString(R.string.registration_successfull)).showNoResultDialog();
        // The activity finishes as soon as showNoResultDialog returns.
        finish();
    }

    private void showEmailErrorDialog() {
        new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                mResources.getString(R.string.create_account),
                mResources.getString(R.string.content_address_error)).showNoResultDialog();
    }

    private void showPasswordErrorDialog() {
        new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                mResources.getString(R.string.create_account),
                mResources.getString(R.string.enter_password_twice)).showNoResultDialog();
    }


}
