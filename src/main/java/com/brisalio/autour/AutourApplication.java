/*
 * Application subclass that starts ACRA crash reporting before the base onCreate runs.
 */
package com.brisalio.autour;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey="")
public class AutourApplication extends Application
{
    @Override
    public void onCreate()
    {
        ACRA.init(this);
        super.onCreate();

    }
}
