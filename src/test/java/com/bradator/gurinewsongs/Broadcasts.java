/*
 * Registers one receiver with the application's LocalBroadcastManager that matches prefix plus
 * each name with category DEFAULT and appends every match to the caller's list; each call adds its
 * own receiver.
 */
package com.bradator.gurinewsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions (category DEFAULT, as the app sends them). */
final class Broadcasts {

    static void record(List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(prefix + name);
        // An intent that carries a category matches only filters that list it, and the app's
        // broadcasts carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }
}
