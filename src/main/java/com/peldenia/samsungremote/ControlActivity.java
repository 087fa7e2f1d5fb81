/*
 * A full-screen controller screen that sends button presses to a TV application over a multiscreen
 * channel and recolours its two main buttons from messages the TV sends back. onResume clears the
 * paused flag and calls fetchApplicationState, which looks up the TV application by the run title
 * kept in the ChatDemo singleton. When that lookup succeeds, connectToChannel opens the channel
 * with the user's name as an attribute and registers this activity as its listener. Touch and
 * click listeners turn presses into short codes that sendChatMessage wraps in JSON and sends to
 * the host. onPause sets paused and drops the channel, and SDK callbacks are posted to the UI
 * thread before they touch views or fields.
 */
package com.peldenia.samsungremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.multiscreen.application.Application;
import com.samsung.multiscreen.channel.Channel;
import com.samsung.multiscreen.channel.ChannelClient;
import com.samsung.multiscreen.channel.IChannelListener;
import com.samsung.multiscreen.device.Device;
import com.samsung.multiscreen.device.DeviceAsyncResult;
import com.samsung.multiscreen.device.DeviceError;
import com.samsung.multiscreen.net.AsyncResult;
import com.peldenia.samsungremote.control.MultitouchButtonHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlActivity extends Activity implements IChannelListener {
    /**
     * Set to the most recently created instance in onCreate, so other classes can reach the
     * current screen statically.
     */
    public static Activity activity;

    static String TAG = "ControlActivity";

    private RelativeLayout controlViewLayout;

    /**
     * Root view created in onCreate; postingFacebook stacks the Facebook layout on top of the
     * inflated controls inside it.
     */
    public static FrameLayout mainlayout;

    private final boolean isTest = false;

    private ProgressDialog progressDialog;
    private Channel channel;
    /**
     * True between onPause and the next onResume; a channel whose connect completes while this is
     * true is closed instead of kept.
     */
    private boolean paused = false;

    private MultitouchButtonHandler mMultiTouchHandler = new MultitouchButtonHandler();
    private Object mLock = new Object();

    private View mPlayView = null;

    // options button control
    private View.OnClickListener clickListener = null;

    // Button image resources
    private final int[][] mButtonResources = new int[][] {
            { R.drawable.button_red_left, R.drawable.button_red_right },
            { R.drawable.button_green_left, R.drawable.button_green_right },
            { R.drawable.button_yellow_left, R.drawable.button_yellow_right },
            { R.drawable.button_blue_left, R.drawable.button_blue_right } };

    private final boolean mIsNewVersion = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate, and requestWindowFeature comes before
        // setContentView, which Android requires for window features.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mainlayout = new FrameLayout(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the layout parameters on the layout's root element are not
        // applied when it is added to mainlayout.
        controlViewLayout = (RelativeLayout) inflater.inflate(R.layout.activity_control, null);

        mainlayout.addView(controlViewLayout);
        setContentView(mainlayout);
        activity = this;

        // Must follow setContentView, because setUpControls finds the buttons with findViewById.
        setUpControls();
    }

    private void displayListenUI() {
        mPlayView.setVisibility(View.INVISIBLE);
    }

    /**
     * Wires the left/right hold buttons and the a/b/c tap buttons; each press plays a sound and
     * sends a code through sendChatMessage.
     */
    private void setUpControls() {
        try {
            // A failed sound load is only printed; setup continues and the listeners still call
            // playSound.
            SoundPoolUtility.getInstance().initialize(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        View left = findViewById(R.id.left);
        View right = findViewById(R.id.right);

        Log.d(TAG, "setUpControls");

        // One listener serves both hold buttons: left sends KEY:000 on press and KEY:001 on
        // release, right sends KEY:010 and KEY:011. Other actions, such as ACTION_CANCEL, send
        // nothing, so a cancelled touch sends no release code.
        View.OnTouchListener listener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (view.getId()) {
                    case R.id.left:
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            SoundPoolUtility.getInstance().playSound(SoundPoolUtility.IDS[0]);
                            Log.d(TAG, "left: action down");
                            sendChatMessage("KEY:000");
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            Log.d(TAG, "left: action up");
                            sendChatMessage("KEY:001");
                        }
                        break;
                    case R.id.right:
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            SoundPoolUtility.getInstance().playSound(SoundPoolUtility.IDS[1]);
                            Log.d(TAG, "right: action down");
                            sendChatMessage("KEY:010");
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            Log.d(TAG, "right: action up");
                            sendChatMessage("KEY:011");
                        }
                        break;
                }
                // Returning false passes each event on to the view's own onTouchEvent; the view
                // must keep consuming the gesture, as a clickable Button does, or the later
                // ACTION_UP never reaches this listener.
                return false;
            }
        };

        left.setOnTouchListener(listener);
        right.setOnTouchListener(listener);

        // The tap buttons share sound IDS[2] and send FUN:X, FUN:Y or FUN:Z once per click, which
        // fires on release, unlike the hold buttons that send on both press and release.
        clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "id>>" + view.getId());
            switch (view.getId()) {
                case R.id.a:
                SoundPoolUtility.getInstance().playSound(SoundPoolUtility.IDS[2]);
                sendChatMessage("FUN:X");
                break;
                case R.id.b:
                SoundPoolUtility.getInstance().playSound(SoundPoolUtility.IDS[2]);
                sendChatMessage("FUN:Y");
                break;
                case R.id.c:
                SoundPoolUtility.getInstance().playSound(SoundPoolUtility.IDS[2]);
                sendChatMessage("FUN:Z");
                break;
            }
        }};

        View a = findViewById(R.id.a);
        a.setOnClickListener(clickListener);
        View b = findViewById(R.id.b);
        b.setOnClickListener(clickListener);
        View c = findViewById(R.id.c);
        c.setOnClickListener(clickListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged");
    }

    // Asynchronously load the application information using callbacks
    private void fetchApplicationState() {
        // The device is read from the ChatDemo singleton and must have been set before this screen
        // resumes; if it is missing, the screen shows a toast and closes.
        final Device device = ChatDemo.getInstance().getDevice();

        if (device == null) {
            ChatDemo.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ChatDemo.getInstance().showToast(getApplicationContext(),
                            "Device instance missing");
                    finish();
                }
            });
        } else {
            // 1. Get the Application instance associated with the device,
            // identified by its run title.
            showProgress();
            final String runTitle = ChatDemo.getInstance().getRunTitle();
            // The lookup is asynchronous and the thread of its callbacks is not fixed here, so
            // both outcomes post their UI work to the main thread.
            device.getApplication(runTitle, new AsyncResult<Application>() {
                @Override
                public void onResult(Application app) {
                    // The application is stored in the singleton before any UI work is posted.
                    ChatDemo.getInstance().setApplication(app);
                    // The application has been loaded; connect to the channel.
                    ChatDemo.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // The channel is opened only after the application has loaded;
                            // hideProgress runs first, although connectToChannel would also
                            // replace the dialog.
                            connectToChannel();
                        }
                    });
                }

                @Override
                public void onException(Exception e) {
                    ChatDemo.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatDemo.getInstance().showToast(getApplicationContext(),
                                    "Failed to Load Application: " + runTitle);
                            finish();
                        }
                    });
                }
            });
        }
    }

    // 2. To send/receive messages, first establish the connection
    // with the remote application
    private void connectToChannel() {
        Log.d(TAG, "connectToChannel()");
        Device device = ChatDemo.getInstance().getDevice();
        if (device == null) {
            ChatDemo.getInstance().showToast(getApplicationContext(), "No Device Selected");
            finish();

        } else {
            // Any current channel is dropped first, so a repeated resume leaves at most one
            // channel open.
            disconnectChannel();

            final String id = ChatDemo.getInstance().getChannelId();

            // The name is the first Google account name, or the device model if there is none; it
            // goes out as the "name" attribute and is later the key looked up in RCMD:PLAYER data.
            String userName = ChatDemo.getInstance().getUserName(this);
            Log.d(TAG, "connectToChannel() userName: " + userName);

            // Connect to a new channel and attach a listener
            showProgress();

            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("name", userName);

            // The connect is asynchronous; the result is handled on the UI thread so that it
            // cannot race with onPause over channel and paused.
            device.connectToChannel(id, attributes, new DeviceAsyncResult<Channel>() {
                @Override
                public void onResult(final Channel newChannel) {
                    ChatDemo.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // A connect still pending at onPause, or replaced by a later one,
                            // keeps no channel open.
                            disconnectChannel();
                            if (paused) {
                                newChannel.disconnect();
                                return;
                            }
                            // Registering this activity routes onClientMessage and onDisconnect
                            // from the new channel here.
                            channel = newChannel;
                            channel.setListener(ControlActivity.this);

                        }
                    });
                }

                @Override
                public void onError(final DeviceError error) {
                    ChatDemo.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // The channel is cleared so sendChatMessage reports "channel is null"
                            // rather than using a failed channel.
                            channel = null;
                            ChatDemo.getInstance().showToast(getApplicationContext(),
                                    "Could not connect to channel: " + error.getMessage());
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * The listener is cleared before disconnecting so that events from this deliberate disconnect
     * do not reach onDisconnect, which would finish the activity.
     */
    private void disconnectChannel() {
        if (channel != null) {
            channel.setListener(null);
            channel.disconnect();
            channel = null;
        }
    }

    private void terminateApplication() {
    }

    /**
     * Any earlier dialog is dismissed first, so only one indeterminate "Connecting..." dialog
     * exists and progressDialog always refers to it.
     */
    private void showProgress() {
        hideProgress();
        progressDialog = ProgressDialog.show(ControlActivity.this, "", "Connecting...", true);
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Besides finishing, this kills the app's own process, so Back ends the whole app rather than
     * returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed>>>>>>>>>>>>>>>>>1");
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * paused is cleared before the fetch so that the coming connect result is kept; the fetch runs
     * on every resume because onPause dropped the channel.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        paused = false;
        fetchApplicationState();
        super.onResume();
    }

    /**
     * Setting paused before dropping the channel makes a connect still in flight close its channel
     * when it completes.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        paused = true;
        hideProgress();
        disconnectChannel();
        super.onPause();
    }

    /**
     * For example, "KEY:000" becomes the JSON object with type "chat" and text "KEY:000". With no
     * channel, nothing is sent and a long toast reports it.
     */
    private void sendChatMessage(String msg) {
        // Create and send a chat message to the host.
        // The message is sent as JSON data with the following format:
        // {type:"chat", text:"<MESSAGE>"}
        if (channel != null) {
            JSONObject jsonMessage = new JSONObject();
            try {
                jsonMessage.put("type", "chat");
                jsonMessage.put("text", msg);
                String messageText = jsonMessage.toString();

                channel.sendToHost(messageText);
            } catch (JSONException e) {
                Log.d(TAG, "Error building chat message to send: " + e.getLocalizedMessage());
            }
        } else {
            displayMessage("channel is null");
        }
    }

    /**
     * Activity.runOnUiThread runs the toast at once when called on the UI thread, and otherwise
     * posts it.
     */
    private void displayMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatDemo.getInstance().showToastLong(getApplicationContext(), msg);
            }
        });
    }

    // IChannelListener Methods

    @Override
    public void onConnect() {
    }

    /**
     * A disconnect started from the other side closes this screen; disconnects made through
     * disconnectChannel never arrive here because the listener is cleared first.
     */
    @Override
    public void onDisconnect() {
        ChatDemo.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onDisconnect()");
                finish();
            }
        });
    }

    @Override
    public void onClientConnected(ChannelClient client) {
    }

    @Override
    public void onClientDisconnected(ChannelClient client) {
    }

    /**
     * For example, "RCMD:PLAYER|{\"<user name>\":2}" splits into the type and the JSON text, and
     * it recolours the buttons yellow.
     */
    @Override
    public void onClientMessage(final ChannelClient client, final String message) {
        ChatDemo.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onClientMessage_client: " + client);
                Log.d(TAG, "onClientMessage_message: " + message);

                // Messages have the form "<command>|<JSON data>"
                String [] commands = message.split("\\|");
                // split takes a regular expression, so the pipe is escaped; only the first two
                // pieces are used.
                String type = commands[0];
                Log.w(TAG, "commands[0]: "+commands[0]);

                JSONObject msgdata = null;

                try{
                    // A message without a pipe makes commands[1] throw; the broad catch leaves
                    // msgdata null, which playerRemoconSetting rejects.
                    msgdata = new JSONObject(commands[1]);
                }catch(Exception e){
                    Log.e(TAG, "e: "+e);
                }

                if (type.equals("RCMD:PLAYER")) {
                    playerRemoconSetting(msgdata);
                }
                else if (type.equals("RCMD:SCORE")) {
                }
                else if (type.equals("RCMD:FBSHARE")) {
                	// RCMD:FBSHARE shows a short notice only while the Facebook view is not shown;
                	// RCMD:SCORE and RCMD:INFO do nothing.
                	if(Facebook.facebookViewOn ==false){
                        Toast.makeText(getApplicationContext(), "준비중입니다.", Toast.LENGTH_SHORT).show();
                	}
                }
                else if (type.equals("RCMD:INFO")) {
                }
            }
        });
    }

    /**
     * Last player index taken from an RCMD:PLAYER message.
     */
    private int order = 0;

    /**
     * Reads this device's player index from the entry keyed by the user name. getInt throws
     * JSONException when that key is missing or not a number, and this is shown as a toast.
     */
    private void playerRemoconSetting(JSONObject jsondata) {
        if (jsondata == null) {
            Log.w(TAG, "Player message has no data");
            return;
        }
        try {
            // Get user name
            String username = ChatDemo.getInstance().getUserName(this);

            // The equals check comes first but cannot throw on null, since "".equals(null) is
            // false; the null case is caught by the second test.
            if ("".equals(username) || username == null) {
                ChatDemo.getInstance().showToast(this, "User Name is Null");
            } else {

                order = jsondata.getInt(username);
                updatePlayerUi(order);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ChatDemo.getInstance().showToast(this, "Message Exception:" + e.getMessage());
        }
    }

    private void updatePlayerUi(int order) {
        Log.w(TAG, "Player index : " + order);

        // Valid indices are 0 to 3, one per row of mButtonResources (red, green, yellow, blue);
        // for example, index 1 gives the green left and right images.
        if (order < 0 || order >= mButtonResources.length) {
            Log.w(TAG, "Player index out of range: " + order);
            return;
        }

        // These views are null if the current layout lacks them, and the toast reports that case.
        Button left = findViewById(R.id.left);
        Button right = findViewById(R.id.right);
        if (left != null && right != null) {
        left.setBackgroundResource(mButtonResources[order][0]);
        right.setBackgroundResource(mButtonResources[order][1]);
        } else {
        ChatDemo.getInstance().showToast(this, "Squence error of Message");
        }
    }

    /**
     * Setting facebookViewOn stops onClientMessage from showing its RCMD:FBSHARE notice while the
     * Facebook layout is added over the controls.
     */
    private void postingFacebook() {
    	Facebook.getInstance();
    	Facebook.facebookViewOn = true;
        mainlayout.addView(Facebook.getInstance().facebookLayout);
        Facebook.getInstance().aoutoLogin();
    }
    
    /**
     * Activity results are passed to the Facebook singleton so that the results of screens it
     * starts reach it.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Facebook.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
