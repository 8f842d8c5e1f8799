package com.brisalio.autour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Follows the sticky BATTERY_CHANGED broadcast and tells LoaderMediator when the charging state
 * changes. The first broadcast only sets the state.
 */
public class PowerConnectionReceiver extends BroadcastReceiver
{
	private Boolean charging = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean now = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		Boolean before = charging;
		charging = now;
		if (before != null && before != now)
			LoaderMediator.batteryChargeStateChanged(now);
	}

	public boolean isCharging()
	{
		return charging != null && charging;
	}
}
