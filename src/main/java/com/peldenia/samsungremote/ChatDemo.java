package com.peldenia.samsungremote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.samsung.multiscreen.application.Application;
import com.samsung.multiscreen.device.Device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide holder for the selected device, the loaded application and UI helpers. getInstance
 * is not synchronized, so it is only race-free when every caller is on one thread.
 */
public class ChatDemo {
    private static ChatDemo INSTANCE = null;

    static private final String LOGTAG = "ChatDemo";

    // Channel ID used to connect to the TV application.
    static private String channelId = "com.samsung.multiscreen.chatdemo";

    // Title used to identify the application to run on the TV.
    static private String runTitle = "MiracleBand";

    private Application application;

    private final ExecutorService executor;

    public static ChatDemo getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ChatDemo();
        }
        return INSTANCE;
    }

    private ChatDemo() {
        Log.d(LOGTAG, "new ChatDemo()");
        // The cached pool grows threads on demand. After shutdown() nothing new can be submitted,
        // and because the singleton keeps this instance, the pool is not recreated.
        executor = Executors.newCachedThreadPool();
    }

    public void shutdown() {
        executor.shutdown();
    }

    // A reference to the device is stored here for easy global access.
    private Device device;

    public void setDevice(Device d) {
        device = d;
    }

    public Device getDevice() {
        return device;
    }

    public String getChannelId() {
        return channelId;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application a) {
        application = a;
    }

    public String getRunTitle() {
        return runTitle;
    }

    public void showToast(Context context, String message) {
        // Show Pop-up message (~ 2sec)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastLong(Context context, String message) {
        // Show Pop-up message (~ 3.5sec)
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void runOnUIThread(Runnable run) {
        /*
         * Execute the runnable on the UI thread to update the user interface
         */
        // A new Handler bound to the main looper is made on each call, so this works from any
        // thread. The runnable runs later, not inline.
        new Handler(Looper.getMainLooper()).post(run);
    }

    /**
     * Uses the first Google account name when one exists, otherwise the device model name.
     * ControlActivity looks up this same string as the key in the host's player JSON, so both
     * sides must agree on it.
     */
    public String getUserName(Context context) {
        String possibleEmail = Build.MODEL; // Default to phone model
                                            // name
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            possibleEmail = accounts[0].name;
        }
        return possibleEmail;
    }
}
