/*
 * Application subclass that installs MultiDex in attachBaseContext, right after the superclass
 * attaches the base context.
 */
package com.veldanix.classes;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class MYAPPLICATION extends Application {
    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        MultiDex.install(this);

    }
}
