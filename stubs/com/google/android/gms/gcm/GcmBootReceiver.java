/*
 * Stand-in for the boot handling of Google Play services' GCM Network Manager
 * (com.google.android.gms.gcm): after boot it re-arms the persisted tasks and sends
 * SERVICE_ACTION_INITIALIZE to every service of the app that declares that action.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GcmNetworkManager.getInstance(context);
        Intent init = new Intent(GcmTaskService.SERVICE_ACTION_INITIALIZE).setPackage(context.getPackageName());
        for (ResolveInfo ri : context.getPackageManager().queryIntentServices(init, 0))
            context.startService(new Intent(GcmTaskService.SERVICE_ACTION_INITIALIZE).setClassName(context, ri.serviceInfo.name));
    }
}
