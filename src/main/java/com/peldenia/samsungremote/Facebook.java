/*
 * Lets the player share a game result to their Facebook feed from an overlay that the caller adds
 * to ControlActivity's layout. setSongTitle and setScore fill the result fields from JSON,
 * FacebookViewInit builds the overlay and wires its yes, no and login buttons, and the yes button
 * posts only once a session is open and holds publish_actions. The login button opens or closes
 * the active session. Its status callback fetches the user name used in the post text, and when a
 * pending publish grant updates the token it retries the post. onActivityResult must be forwarded
 * here so the SDK can finish the login and permission flows.
 */
package com.peldenia.samsungremote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IActivityListener so activity results can be handed to the active session.
 */
public class Facebook implements IActivityListener{
	// Facebook 로그인 관련 변수
	private String userName;
	/**
	 * Set by postPermission when the session lacks publish_actions, and cleared by the login
	 * callback when the token update for that grant arrives.
	 */
	private boolean pendingPublishReauthorization = false;
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final List<String> PERMISSIONS =
        Arrays.asList("publish_actions");
	
	/**
	 * Lazily created shared instance; its fields carry state between the overlay, the JSON setters
	 * and the SDK callbacks.
	 */
	public static Facebook instance = null;
	/**
	 * Cleared whenever the overlay is removed, by the no button or by a post that returns an id.
	 */
	public static boolean facebookViewOn = false;
	private Button btn_YES;
	private Button btn_NO;
	private Button btn_LOGIN;
    public LinearLayout facebookLayout;
    ProgressDialog dialog;
    /**
     * Result fields keep "test" until setSongTitle and setScore replace them, and they are
     * concatenated straight into the post text.
     */
    String m_songTitle = "test";
    String m_score  = "test";
    String m_maxCombo  = "test";
    String m_perfect  = "test";
    String m_good  = "test";
    String m_miss  = "test";

    /**
     * Checks for null both outside and inside the class lock, so concurrent first callers create
     * only one instance.
     */
    public static Facebook getInstance(){
    	if( instance == null){
    		synchronized (Facebook.class){
    			if( instance == null ){
    				instance = new Facebook();
    			}
    		}
    	}
    	return instance;
    }
    public void FacebookViewInit(){
    	
    	LayoutInflater inflater = (LayoutInflater)ControlActivity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the caller must add facebookLayout to a view; the yes and no
		// handlers remove it from ControlActivity.mainlayout.
		facebookLayout = (LinearLayout)inflater.inflate(R.layout.facebook_layout, null);
		
    	btn_YES = facebookLayout.findViewById(R.id.button_YES);
    	btn_NO = facebookLayout.findViewById(R.id.button_NO);
    	btn_LOGIN = facebookLayout.findViewById(R.id.button_LOGIN);
    	// The login button toggles login and logout, so its image starts as logout when a session
    	// is already open.
    	if(isLogined()){
    		btn_LOGIN.setBackgroundResource(R.drawable.btn_logout);
    	}
    	btn_YES.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				FacebookEvent_YES();	
			}
    	});
    	btn_NO.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {				
				FacebookEvent_NO();
			}
		});
    	btn_LOGIN.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {				
				FacebookEvent_LOGIN();
			}
		});
    	Log.w("Facebook", "end init");
    }
    
    /**
     * order indexes the "Players" array, e.g. order 1 reads the second player; a missing key or
     * index throws JSONException, which is caught, and fields assigned before the failing key keep
     * their new values.
     */
    public void setScore(int order, JSONObject jsonObject){
    	JSONArray jArray_data;
    	JSONObject object = null;
    	try {
			 jArray_data = jsonObject.getJSONArray("Players");

			 object = jArray_data.getJSONObject(order);
			 m_score = object.getString("Score");
			 m_maxCombo = object.getString("MaxCombo");
			 m_perfect = object.getString("Perfect");
			 m_good = object.getString("Good");
			 m_miss = object.getString("Miss");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    public void setSongTitle(JSONObject jsonObject){	
    	try {
			m_songTitle = jsonObject.getString("SongTitle");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * True only for a non-null session that is opened.
     */
    boolean isLogined(){
    	boolean isLogin = false;
    	Session session = Session.getActiveSession();
    	if(session != null){
    		if(session.isOpened()){
    			isLogin = true;
    		}
    	}
    	return isLogin;
    }
    private void FacebookEvent_YES(){
    	// Returns before the progress dialog is created, so none is left on screen.
    	if(!isLogined()){
    		Toast.makeText(ControlActivity.activity,  "로그인을 해주세요.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	// From here on every exit path has to dismiss the dialog: the pending-permission return, a
    	// response with no graph object, and a response carrying an id.
    	dialog = ProgressDialog.show(ControlActivity.activity, "", 
                "\ufffd\uc88e\ub586\uf9cd\ufffd\u6e72\uacd5\ub58e\ufffd\u317c\uff1c\ufffd\uba84\uc282.", true);
    	dialog.show();

		Session session = Session.getActiveSession();
        if (session != null){
        	
        	// Asynchronous; without the permission nothing is posted now, and the login callback
        	// calls this method again once the grant updates the token.
        	postPermission();
        	// The flag was just set by postPermission, so true means the grant request is still in
        	// flight.
        	if (pendingPublishReauthorization) {
        		dialog.dismiss();
        		return;
        	}
        	
			// userName stays null until the login callback's user request completes, and string
			// concatenation then writes "null" into the text.
			Bundle postParams = new Bundle();
	        postParams.putString("name", "\u8a98\uba83\uc52a\ufffd\ub300\uac1d\ufffd\ufffd");
	        postParams.putString("caption", "samplestudio");
	        postParams.putString("message", userName+"\ufffd\uc10f\uc520 \u8a98\uba83\uc52a\ufffd\ub300\uac1d\ufffd\ufffd\u5bc3\ub6af\uc5eb\ufffd\uba2f\uaf4c "+ m_score +"\ufffd\uba2f\uc4e3 \ufffd\ub77e\ubc77\ufffd\ub349\ub4bf\ufffd\ub348\ub58e.\n \ufffd\ub6af\ube19: "+ m_songTitle +"\nMaxCombo:"+ m_maxCombo +"\ufffd\ufffdn Perfect: "+m_perfect+"\ufffd\ufffdn Good: "+m_good+"\ufffd\ufffdn Miss: "+m_miss+"\ufffd\ufffd");
	        postParams.putString("description", userName+"\ufffd\uc10f\uc520 \u8a98\uba83\uc52a\ufffd\ub300\uac1d\ufffd\ufffd\u5bc3\ub6af\uc5eb\ufffd\uba2f\uaf4c "+ m_score +"\ufffd\uba2f\uc4e3 \ufffd\ub77e\ubc77\ufffd\ub349\ub4bf\ufffd\ub348\ub58e.");
	        postParams.putString("link", "http://app.example/");
	        postParams.putString("picture", "http://static.example/GameAppIcon_SmartHub_firstscr.jpg");
	        
	        Request.Callback callback = new Request.Callback() {
	            @Override
	            public void onCompleted(Response response) {
	                Log.w("Facebook.java", "IN posting onCompleted");
	                
	                // a failed post has no graph object
	                if (response.getGraphObject() == null) {
	                    dialog.dismiss();
	                    return;
	                }
	                JSONObject graphResponse = response
	                                           .getGraphObject()
	                                           .getInnerJSONObject();
	                try {
	                    // The overlay is removed only when the response carries an "id"; without
	                    // one the JSONException is caught and the overlay stays.
	                    graphResponse.getString("id");
	                   
	                    dialog.dismiss();
	                    ControlActivity.mainlayout.removeView(facebookLayout);
	    		        facebookViewOn = false;
	                    
	                } catch (JSONException e) {

	                }
	                response.getError();
	            }
	        };

	        // Posts the parameters to the current user's feed; the callback runs when the async
	        // task finishes.
	        Request request = new Request(session, "me/feed", postParams, 
	                              HttpMethod.POST, callback);

	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
        }
    
    }
    /**
     * Closes the overlay without posting.
     */
    private void FacebookEvent_NO(){
    	facebookViewOn = false;
    	ControlActivity.mainlayout.removeView(facebookLayout);
    }
    /**
     * Opens a session when none is open, otherwise closes it and clears the cached token.
     */
    private void FacebookEvent_LOGIN(){
    	if(!isLogined()){
			// Passing true lets the SDK show its login UI.
			Session.openActiveSession(ControlActivity.activity, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// Callback fires on every state change; only an opened session triggers the
					// user lookup, and a token updated by the publish grant makes the pending post.
					if (pendingPublishReauthorization && state == SessionState.OPENED_TOKEN_UPDATED) {
						pendingPublishReauthorization = false;
						FacebookEvent_YES();
					}
					// The callback also fires for closing states, so only an opened session
					// triggers the user lookup.
					if(session.isOpened()){
						Request.executeMeRequestAsync(session , new Request.GraphUserCallback(){
							
							@Override
							public void onCompleted(GraphUser user, Response response) {
								Log.w("Facebook", "in login completed");
								// The name is stored for later posts, and the button switches to
								// its logout image.
								userName = user.getName();
								btn_LOGIN.setBackgroundResource(R.drawable.btn_logout);
								facebookLayout.invalidate();
							}
							public void onError(FacebookException error) {
								Toast.makeText(ControlActivity.activity, "\u6fe1\uc493\ub807\ufffd\uba84\ub58e\ufffd\ufffd "+error, Toast.LENGTH_SHORT).show();
							}
							
						});
						
					}
						
				}
			});
		}else if(isLogined()){
	
			Session session = Session.getActiveSession();
			if(session != null){
				// Clearing the token forces a full login the next time the button is pressed.
				session.closeAndClearTokenInformation();
    			btn_LOGIN.setBackgroundResource(R.drawable.btn_login);
			}
		}
    }
    /**
     * Does nothing when a session is already open; otherwise it starts the same flow as the login
     * button.
     */
    public void aoutoLogin(){
    	if(!isLogined()){
			FacebookEvent_LOGIN();
		}
    }
    /**
     * True when every subset entry is in superset, and also for an empty subset; e.g.
     * ["publish_actions"] against ["email"] gives false.
     */
    private boolean isSubsetOf(List<String> subset, List<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    private void postPermission(){
    	Session session = Session.getActiveSession();
    	if (session != null) {
	    	List<String> permissions = session.getPermissions();
	    	// Recomputed on every call, so it is reset to false once the session holds the
	    	// permission.
	    	pendingPublishReauthorization = !isSubsetOf(PERMISSIONS, permissions);
	    	if (pendingPublishReauthorization) {
	            // Never saved under PENDING_PUBLISH_KEY in this class.
	            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ControlActivity.activity, PERMISSIONS);
	            session.requestNewPublishPermissions(newPermissionsRequest);
	    	}
    	}
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.w("Facebook", "in onActivityResult");
    	// Calls onActivityResult on Session.getActiveSession() with no null check, so an active
    	// session must exist when this is called.
    	Session.getActiveSession().onActivityResult(ControlActivity.activity, requestCode, resultCode, data);
	}
}
