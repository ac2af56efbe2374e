/*
 * Application subclass whose startup only runs the default Application initialization.
 */
package si.ralvelix.hhone;

import android.app.Application;

/**
 * Android Application class.
 */
public class HHApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
