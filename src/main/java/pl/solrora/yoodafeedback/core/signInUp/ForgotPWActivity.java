/*
 * Requests a password reset for an email address. The field is prefilled with the stored login
 * name, checked for email form when Next is tapped, and then passed to
 * id2SDK.resetUserPasswordByEmail behind a loading dialog. The answer arrives in
 * didChangeUserPassword, which closes the dialog and shows either a notice to check email or, for
 * one failure code, an account-not-found error.
 */
package pl.solrora.yoodafeedback.core.signInUp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solmeno.id.BaseActivity;
import com.solmeno.id2.utils.ToastTools;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.UserUtils;

public class ForgotPWActivity extends BaseActivity implements View.OnClickListener{

    private EditText etEmail;
    private Button btNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pw);
        findView();
        addListener();
        setToolbar(R.string.reset_password);
    }

    private void findView() {
        etEmail = (EditText) findViewById(R.id.et_email);
        btNext = (Button) findViewById(R.id.bt_next);

        // restoreLoginedUserInfo fills the array it is given. Slot 0 holds the saved user name,
        // which is used here as the email.
        String[] userInfo = new String[3];
        UserUtils.restoreLoginedUserInfo(ForgotPWActivity.this, userInfo);

        if (!TextUtils.isEmpty(userInfo[0])) {
            etEmail.setText(userInfo[0]);
        }
    }

    private void addListener() {
        btNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                // The address is lower-cased before it is validated and sent. Surrounding spaces
                // are not trimmed, unlike in SignInActivity.
                String strEmail = etEmail.getText().toString().toLowerCase();
                if (strEmail == null || !UserUtils.isEmail(strEmail)) {
                    ToastTools.short_Toast(this, getString(R.string.content_address_error));
                    return;
                }
                showLoadingDialog();
                id2SDK.resetUserPasswordByEmail(strEmail, "000000");

                break;

            default:
                break;
        }

    }

    @Override
    public void didChangeUserPassword(boolean ok, int reason, String token){
        super.didChangeUserPassword(ok,reason,token);
        closeLoadingDialog();

        if (ok) {
            new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
                    getResources().getString(R.string.reset_password),
                    getResources().getString(R.string.reset_password_check_email)).showNoResultDialog();
        } else {
            // Only reason 9005 gets a message. Any other failure just closes the loading dialog
            // with no feedback.
            if (reason == 9005) {
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
                        R.string.title_error, R.string.account_doesnt_exist).showNoResultDialog();
            }
        }
    }
}
