/*
 * Start screen that gates entry on READ_PHONE_STATE: each resume checks it, and when granted
 * initialises the SDK, opens SignInActivity and finishes itself. Otherwise it requests the
 * permission, and the result either continues the same way or finishes the activity.
 */
package pl.solrora.yoodafeedback.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.solmeno.id2.sdk.DOOYAID2Sdk;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;

public class WelcomeActivity extends Activity {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results with other
     * codes are ignored.
     */
    protected static int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 2017121913;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Checked on every resume, so the activity moves on as soon as it returns with the
        // permission granted.
        checkPermissions();
    }

    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            gotoSignIn();
        }
    }

    private void gotoSignIn() {
        // The SDK is initialised only once the permission is held; finish removes this screen so
        // back does not return to it.
        DOOYAID2Sdk.init(getApplicationContext(), true);
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // An empty result array, as for an interrupted request, counts as a denial and closes
            // the activity.
            if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoSignIn();
            } else {
                finish();
            }
        }
    }
}
