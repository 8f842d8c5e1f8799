/*
 * Hands control from the Autour activity to AutourWebActivity. onStart launches that activity
 * without animation and with the reload extra set to true. onResume then finishes the Autour
 * activity, so coming back to it closes it. getConfig supplies no config.
 */
package com.brisalio.autour.web;

import android.content.Intent;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourConfig;
import com.brisalio.autour.IAutourApp;

public abstract class AutourWebApplication extends IAutourApp
{
  /**
   * Intent extra key; onStart always sets it to true on the launch intent.
   */
  public static final String K_ACTION_RELOAD_WEBVIEW = "reloadWebView";

  @Override
  public AutourConfig getConfig ()
  {
    return null;
  }

  @Override
  public boolean onStart (Autour app)
  {
    Intent i = new Intent(app, AutourWebActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    i.putExtra(K_ACTION_RELOAD_WEBVIEW, true);
    app.startActivity(i);
    return true;
  }
  
  @Override
  public void onStop (Autour app)
  {
  }

  @Override
  public void onResume (Autour app)
  {
    app.finish();
  }

  @Override
  public void onPause (Autour app)
  {
  }
}
