package com.Ixtadex.Aicn.GCM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM messages sent to this app and shows each one's title and message.
 */
public class GCMReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		Notify.Show(ctx, intent.getStringExtra("title"), intent.getStringExtra("message"));
	}
}
