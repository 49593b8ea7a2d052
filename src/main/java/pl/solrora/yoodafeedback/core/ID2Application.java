/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package pl.solrora.yoodafeedback.core;

import android.app.Application;

public class ID2Application extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
