/*
 * Registers broadcast receivers through one process-wide instance bound to the application
 * context, and records each one in a list. Registering a receiver that is already listed first
 * unregisters it, so it stays registered once, under the newest filter. Unregistering calls the
 * system only for receivers in the list. Both methods are synchronized, which keeps the list and
 * the system state in step, and both log failures instead of throwing.
 */
package ralleren.bsd.backseat.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers broadcast receivers on the application context and keeps track of them, so that a
 * receiver is registered once and unregistering one that is not registered does no harm.
 */
public class ReceiverManager {

    private static ReceiverManager receiverManager;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final Context context;

    private ReceiverManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance; later calls return that instance and ignore their
     * context.
     */
    public static synchronized ReceiverManager init(Context context) {
        if (receiverManager == null) {
            receiverManager = new ReceiverManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return receiverManager;
    }

    public synchronized Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        try {
            if (receivers.contains(receiver)) {
                context.unregisterReceiver(receiver);
                receivers.remove(receiver);
            }
            // Returns the system's result, which is the matching sticky broadcast or null, and
            // returns null after a failure; the receiver is added to the list only once
            // registration has succeeded.
            Intent intent = context.registerReceiver(receiver, filter);
            receivers.add(receiver);
            return intent;
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("ReceiverManager", "[Exception in ReceiverManager:registerReceiver] \n[" + e.getLocalizedMessage() + "]\n");
            return null;
        }
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            if (receivers.remove(receiver)) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("ReceiverManager", "[Exception in ReceiverManager:unregisterReceiver] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
}
