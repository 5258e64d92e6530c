package com.melleza.billing;

import android.content.BroadcastReceiver;

/** A receiver of Play's purchase-update broadcasts, unregistered when its screen goes. */
public abstract class BillingReceiver extends BroadcastReceiver {
}
