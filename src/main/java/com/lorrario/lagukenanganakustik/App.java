/*
 * Gives ConnectivityUtils the application context once, when the app process starts.
 */
package com.lorrario.lagukenanganakustik;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.setContext(getApplicationContext());
    }
}
