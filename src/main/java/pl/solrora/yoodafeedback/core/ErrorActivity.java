package pl.solrora.yoodafeedback.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.solmeno.id.BaseActivity;

import pl.solrora.yoodafeedback.R;

/**
 * Shown by BaseActivity when there is no network. It says so and finishes, back to the screen
 * before, as soon as the network is back: checked on every resume and on each connectivity change
 * while in front.
 */
public class ErrorActivity extends BaseActivity {

    /**
     * Extra with the error number; BaseActivity puts 1, no network, under this key.
     */
    public static final String ERROR_NO = "ErrorActivity.ERROR_NO";

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected()) {
                Log.i("network is back");
                finish();
            }
        }
    };

    private boolean isReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        setToolbar(R.string.connection_error);

        Log.i("error no: %d", getIntent().getIntExtra(ERROR_NO, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isNetworkConnected()) {
            finish();
            return;
        }
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        isReceiverRegistered = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isReceiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            isReceiverRegistered = false;
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
