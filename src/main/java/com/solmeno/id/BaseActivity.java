/*
 * Serves as the base screen class for the app. On create, each screen registers itself in a shared
 * page stack and leaves it on destroy. It also makes itself the listener and context of an SDK
 * adapter held in a static field shared by all screens, starting the adapter if it is not running.
 * On every resume it re-registers with the adapter and checks connectivity, opening an error
 * screen when offline. It also offers shared helpers: a reusable loading overlay, toolbar
 * insertion, hub checks with dialogs, logout to sign-in, and hiding the keyboard when a tap lands
 * outside a focused text field. Its SDK callbacks are defaults that mostly only log, except that
 * device updates go to a synchroniser and request completion sets a shared static flag.
 */
package com.solmeno.id;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.Favorite;
import com.solmeno.data.HostBox;
import com.solmeno.data.Room;
import com.solmeno.data.Scene;
import com.solmeno.data.SensorTrigger;
import com.solmeno.data.Timer;
import com.solmeno.data.User;
import com.solmeno.id2.sdk.DOOYAID2Sdk;
import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;
import com.zf.iosdialog.widget.TimeOutListener;

import java.util.ArrayList;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.AdapterSDK;
import pl.solrora.yoodafeedback.core.DevicesSynchroniser;
import pl.solrora.yoodafeedback.core.ErrorActivity;
import pl.solrora.yoodafeedback.core.Helpers;
import pl.solrora.yoodafeedback.core.hub.AddHubActivity;
import pl.solrora.yoodafeedback.core.signInUp.SignInActivity;
import pl.solrora.yoodafeedback.utils.DialogHelper;
import pl.solrora.yoodafeedback.utils.LoadingOverlay;
import pl.solrora.yoodafeedback.utils.PageManager;
import pl.solrora.yoodafeedback.utils.Toolbar;
import pl.solrora.yoodafeedback.utils.UserUtils;

public class BaseActivity extends FragmentActivity implements
		DOOYAID2Sdk.DOOYAID2SdkInterface, TimeOutListener {

	/**
	 * One static logger shared by every subclass, so log lines from all screens carry the base
	 * class as their source.
	 */
	protected static Logger Log = LoggerManager.getLogger(BaseActivity.class);
	/**
	 * Shared stack of open screens: each screen is pushed in onCreate, popped in onDestroy, and
	 * the whole stack is cleared by quitToSignIn.
	 */
	protected static PageManager pageManager = PageManager.getSharedPageManager();
	/**
	 * Static, so one adapter serves all screens; whichever screen last ran onCreate or onResume is
	 * its listener and context. quitToSignIn and checkActiveHostBox use it without a null check,
	 * so they expect onCreate to have run first.
	 */
	protected static AdapterSDK id2SDK;

	/**
	 * Static and shared across screens; set to true by didCheckRequestComplete, and nothing in
	 * this class sets it back to false.
	 */
	protected static boolean isRequestComplete = false;

	/**
	 * Created on the first showLoadingDialog call and then reused for this screen's lifetime;
	 * dismissed in onDestroy.
	 */
	protected LoadingOverlay loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this screen in the page stack before SDK setup, so quitToSignIn can later
		// clear it with popAll.
		pageManager.push(this);

		if (id2SDK == null){
			id2SDK = AdapterSDK.getInstance();
		}
		// Set on every create so that a newly opened screen, not the one beneath it, receives SDK
		// callbacks.
		id2SDK.setListener(this);
		id2SDK.setContext(this);

		// Starts the adapter only once; later screens reuse the running adapter instead of
		// starting it again.
		if (!id2SDK.isStarted()){
            id2SDK.start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (id2SDK != null) {
			// Re-registers on resume so that, when a screen above is closed, callbacks, listener
			// and context go back to the screen now in front, not the closed one.
			id2SDK.setListener(this);
			id2SDK.setContext(this);
			id2SDK.setSdkCallback(this);
		}

		// Runs after re-registration on every resume, so coming back from the error screen repeats
		// the connectivity check.
		checkNetwork();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismisses a still-visible overlay before the screen goes away so its dialog window is
		// not left attached to a finished activity.
		closeLoadingDialog();
		pageManager.pop(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a finger-down event can hide the keyboard; every other action skips the check and
		// goes to the window first, falling back to onTouchEvent when no view consumes it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					// v cannot be null here, because isShouldHideInput returns false for a null
					// view.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);

	}

	/**
	 * Sends the user to the error screen when no connected network is active; it is called from
	 * onResume, so it runs each time a screen comes to the front.
	 */
	protected void checkNetwork(){
		// the error screen itself is never checked
		if(this instanceof ErrorActivity){
			return;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which the next check
		// treats the same as being disconnected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isConnected()) {
			if (this instanceof SignInActivity){
				// Only the sign-in screen clears the stored logged-in flag when offline; other
				// screens leave it as it is.
				UserUtils.storeLoginedStatus(this, false);
			}
			closeLoadingDialog();
			Intent intent = new Intent(this, ErrorActivity.class);
			intent.putExtra(ErrorActivity.ERROR_NO, 1);
			// This screen is not finished, so it stays below the error screen and checks the
			// network again when it resumes.
			this.startActivity(intent);

		}
	}


	
	/**
	 * Returns true only when the adapter knows at least one hub and Helpers counts at least one of
	 * them as active. An empty list shows a dialog offering to add a hub; a non-empty list with no
	 * active hub shows one with Add and Try again buttons. For example, two known hubs with zero
	 * active give the second dialog and false. Choosing yes in either dialog opens AddHubActivity,
	 * but the method still returns false.
	 */
	public boolean checkActiveHostBox(){
		
		ArrayList<HostBox> hostBoxList=id2SDK.getHostList();
		if (hostBoxList.size()==0) {
			
			DialogHelper helper = new DialogHelper(BaseActivity.this,
					DialogHelper.DialogType.ATTENTION_YES_OR_NO, R.string.warning_excl,
					R.string.no_account_hub);
			if (helper.showYesOrNoDialog()) {
				Intent addIntent = new Intent(BaseActivity.this, AddHubActivity.class);
				BaseActivity.this.startActivity(addIntent);
			}
			return false;
			
		}

		else if (Helpers.getActiveHostsCount(hostBoxList) == 0){
				DialogHelper helper = new DialogHelper(BaseActivity.this,
						DialogHelper.DialogType.ATTENTION_YES_OR_NO,
						R.string.connection_error, R.string.no_active_hub);
				// Relabels the buttons; the non-add choice does nothing here beyond the false
				// return, leaving any retry to the caller.
				helper.setYesOrNoDialogButtons(getString(R.string.add), getString(R.string.try_again));
				if (helper.showYesOrNoDialog()) {
					Intent addIntent = new Intent(BaseActivity.this, AddHubActivity.class);
					BaseActivity.this.startActivity(addIntent);
				}
				return false;
			
		}
		return true;
	}
	
	/**
	 * Logs the user out to the sign-in screen. It turns demo mode off (a failure there is only
	 * printed), stops the adapter, starts sign-in with NEW_TASK and CLEAR_TOP flags, and then
	 * clears the page stack.
	 */
	public void quitToSignIn()
	{
		try {
			AdapterSDK.getInstance().setDemoMode(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		id2SDK.stop();
        Intent intent = new Intent(BaseActivity.this, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

		pageManager.popAll();
	}
	
	 /**
	  * Resolves the string resource and delegates to the String overload.
	  */
	 protected Toolbar setToolbar(int id){
		 return setToolbar(this.getString(id));
	 }

	/**
	 * Requires the current layout to contain a ViewGroup with id toolbar_container and throws a
	 * RuntimeException otherwise. Each call adds a new Toolbar, so calling it twice leaves two
	 * toolbars in the container.
	 */
	protected Toolbar setToolbar(String title){
		ViewGroup viewGroup = this.findViewById(R.id.toolbar_container);
		if(viewGroup == null){
			throw new RuntimeException(this.toString()+" layout must contain ViewGroup with id: toolbar_container");
		}
		Toolbar toolbar = new Toolbar(this,title);
		viewGroup.addView(toolbar);
		return toolbar;
	}
	
	 /**
	  * Returns true only when the focused view is an EditText and the touch falls strictly outside
	  * its bounds in window coordinates. For example, a field at (20,100) sized 200x50 spans x
	  * 20..220 and y 100..150, so a tap at (30,120) keeps the keyboard and a tap at (30,200) hides
	  * it. A tap exactly on an edge, such as x=20, counts as outside because the comparisons are
	  * strict.
	  */
	 public boolean isShouldHideInput(View v, MotionEvent event) {
		  if (v != null && (v instanceof EditText)) {
		   int[] leftTop = { 0, 0 };
		   //获取输入框当前的location位置
		   v.getLocationInWindow(leftTop);
		   int left = leftTop[0];
		   int top = leftTop[1];
		   int bottom = top + v.getHeight();
		   int right = left + v.getWidth();
		   if (event.getX() > left && event.getX() < right
		     && event.getY() > top && event.getY() < bottom) {
		    // 点击的是输入框区域，保留点击EditText的事件
		    return false;
		   } else {
		    return true;
		   }
		  }
		  return false;
	 }
	
	
	public void showLoadingDialog(String title){
		if(loadingDialog == null){
			loadingDialog = new LoadingOverlay(this, this);
			loadingDialog.setCanceledOnTouchOutside(false);
		}

		// Setting the title before the isShowing check means a second call on a visible overlay
		// only changes its text.
		loadingDialog.setTitle(title);;
		if(!loadingDialog.isShowing()){
			loadingDialog.show();
		}
	}

	public void showLoadingDialog(){
		if(loadingDialog == null){
			loadingDialog = new LoadingOverlay(this, this);
			loadingDialog.setCanceledOnTouchOutside(false);
		}

		// The empty title clears any text left by an earlier titled call, since the overlay
		// instance is reused.
		loadingDialog.setTitle("");;
		if(!loadingDialog.isShowing()){
			loadingDialog.show();
		}
	}

	/**
	 * Changes the text only while the overlay is visible; it never creates or shows the overlay.
	 */
	public void updateLoadingDialogTitle(String title){
		if(loadingDialog!=null&&loadingDialog.isShowing()){
			loadingDialog.setTitle(title);
		}

	}
	
	/**
	 * Does nothing when no overlay was ever created or it is already hidden, so onDestroy and the
	 * error paths can call it unconditionally.
	 */
	protected void closeLoadingDialog(){
		if(loadingDialog!=null&&loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	/**
	 * Resolves the string resource and delegates to the titled overload.
	 */
	public void showLoadingDialog(int resourceId){
		showLoadingDialog(getString(resourceId));
	}
	

	/**
	 * The SDK callbacks from here down are defaults for subclasses to override; most only log.
	 */
	@Override
	public void sdkInitResult(boolean success) {
		Log.i("sdk init result: " + success);
	}

	@Override
	public void idHostLoginResult(long clientId, int auResult) {
		// The logger takes printf-style arguments, so %d is filled from the two numbers that
		// follow.
		Log.i("h %d auth result: %d", clientId, auResult);

	}

	@Override
	public void idHostLoseTcpConnection(long clientId) {
		Log.i("h %d lose connection", clientId);

	}

	@Override
	public void roomCreated(long clientId, Room room) {
		Log.i(room+" id:"+room.getId() + " rid:"+room.getRoomId()+"  create");

	}

	@Override
	public void roomUpdated(long clientId, Room roomUpdate) {
		Log.i(roomUpdate+" id:"+roomUpdate.getId() + " rid:"+roomUpdate.getRoomId()+"  update");

	}

	@Override
	public void roomdDeleted(long clientId, Room room) {
		Log.i(room+" id:"+room.getId() + " rid:"+room.getRoomId()+"  deleted");
	}

	@Override
	public void deviceCreated(long clientId, Device device) {
		Log.i(device+" id:"+device.getId() + " did:"+device.getDeviceId()+"  create");

	}

	@Override
	public void deviceUpdated(long clientId, Device device) {
		Log.i(device+" id:"+device.getId() + " did:"+device.getDeviceId()+ " para:"+ device.isRequestPara()+"  update");

		// Forwards every device update to the shared synchroniser, so a subclass that overrides
		// this must call super to keep device data in sync.
		DevicesSynchroniser.getInstance().onDeviceInfoReceived(device);
	}

	@Override
	public void deviceDeleted(long clientId, Device device) {
		Log.i(device+" id:"+device.getId() + " did:"+device.getDeviceId()+"  deleted");

	}

	@Override
	public void sceneCreated(long clientId, Scene scene) {
		Log.i(scene+" id:"+scene.getId() + " rid:"+scene.getSceneId()+"  created");

	}

	@Override
	public void sceneUpdated(long clientId, Scene sceneUpdate) {
		Log.i(sceneUpdate+" id:"+sceneUpdate.getId() + " rid:"+sceneUpdate.getSceneId()+"  update");

	}

	@Override
	public void sceneDeleted(long clientId, Scene scene) {
		Log.i(scene+" id:"+scene.getId() + " rid:"+scene.getSceneId()+"  deleted");
	}

	@Override
	public void timerCreated(long clientId, Timer timer) {
		Log.i(timer+"  create");
	}

	@Override
	public void timerUpdated(long clientId, Timer timer) {
		Log.i(timer+"  update");
	}

	@Override
	public void timerDeleted(long clientId, Timer timer) {
		Log.i(timer+"  deleted");

	}

	@Override
	public void sensorTriggerCreated(long clientId, SensorTrigger trigger) {
		Log.i(trigger + "  create");
	}

	@Override
	public void sensorTriggerUpdated(long clientId, SensorTrigger trigger) {
		Log.i(trigger + "  update");
	}

	@Override
	public void sensorTriggerDeleted(long clientId, SensorTrigger trigger) {
		Log.i(trigger + "  deleted");

	}

	@Override
	public void hostFound(HostBox host) {
		Log.i(host+"  found");
	}


	@Override
	public void hostUpdate(HostBox host) {
		Log.i(host+"  update");
	}

	@Override
	public void hostDataLoadFinish(long clientid) {
		Log.i("hostDataLoadFinish:%d", clientid);

	}

	/**
	 * Intentionally empty default; screens that react to logout override it.
	 */
	@Override
	public void didUserLogout(boolean result, String errorMsg) {
		
	}

	@Override
	public void didUserLogin(boolean result, int errorCode,
			String errorMessage) {
		// result + "" turns the boolean into a String to match the %s slot in the format.
		Log.v(String.format("didUserLogin result=%s, errorCode=%d, errorMessage=%s", result + "", errorCode, errorMessage));
	}

	@Override
	public void didRegisterUser(boolean result, String email,
			String errorMessage) {

	}

	@Override
	public void didWifiConfigResult(boolean result, String mac,
			String errorMessage) {
		Log.i("didWifiConfigResult result:"+result+"mac :"+mac+" error :"+errorMessage);
		
	}

	@Override
	public void didBindDevice(boolean result, String did, String errorMessage) {
		Log.i("didBindDevice result:"+result+" did:"+did+" error:"+errorMessage);
		
	}

	@Override
	public void didUnBindDevice(boolean result, String did, String errorMessage) {
		Log.i("didUnBindDevice result:"+result);
		
	}

	@Override
	public void didSetDeviceSubscribe(boolean result, String did, String errorMessage) {
		Log.i("didSetDeviceSubscribe result:"+result+" did:"+did+" errotMessage :"+errorMessage);
		
	}

	@Override
	public void didSetDeviceCostumInfo(boolean result, String did) {
		Log.i("didSetDeviceCostumInfo result:"+result);

	}

	/**
	 * Closes the loading overlay first so the single-button timeout dialog is not hidden behind
	 * it.
	 */
	@Override
	public void timeOutConnectError() {
		Log.w("timeOutConnectError");
		closeLoadingDialog();
		new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
				R.string.connection_error, R.string.connection_timeout).showNoResultDialog();
		
	}


	/**
	 * Not part of either listener interface; lets a screen show the same timeout handling with its
	 * own title and message resources.
	 */
	public void timeOutConnectError(int titleResId, int messageResId){
		Log.w("timeOutConnectErrorWithMessage");
		closeLoadingDialog();
		new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,
				titleResId, messageResId).showNoResultDialog();
	}
	
	@Override
	public void frameWriteFail(long hostId, String frameMd5) {
		
	}

	@Override
	public void didFrameSendFailed(long clientId, String anchorSign,String errorId) {
		// hostId in the message is the clientId parameter; anchorSign is logged under the label
		// key.
		Log.w("didFrameSendFailed: hostId=%d  key=%s  error=%s", clientId, anchorSign, errorId);
	}

	 @Override
	    public void didRegistCloudUser(boolean result, String message) {
	    	 Log.i("registClouduser result :"+result+" ,"+message);
	    }
	    
	    @Override
	    public void checkCloudUserResult(boolean result, String message) {
	    	Log.i("checkCloudUser result :"+result+" ,"+message);
	    	
	    }
	    
	    @Override
	    public void didAddLocation(boolean result,String regionId, String message) {
	    	Log.i("didAddLocation result :"+result+" ,"+regionId+" ,"+message);
	    	
	    	
	    }
	    
	    @Override
	    public void didGetCaptchaCode(boolean result, String codeId, String codeValue, String codeUrl, String message) {
	    	
	    }

		@Override
	    public void didChangerCloudPassword(boolean result, String message) {
	    	Log.i("didChangerCloudPassword result :"+result+" ,"+message);
	    }
	    
	    @Override
	    public void didDelLocation(boolean result, String message) {
	    	Log.i("didDelLocation result :"+result+" ,"+message);

	    }
	    
	    @Override
	    public void didRequestClouduserInfo(boolean result, String message) {
	    	Log.i("didRequestClouduserInfo result :"+result+" ,"+message);
	    }
	    
	    @Override
	    public void didRequestCloudAll(boolean result, String message) {
	    	Log.i("didRequestCloudAll result :"+result+" ,"+message);
	    }

		@Override
		public void didGetUserInfo(boolean result, String email, User user) {

		}

	    @Override
	    public void userCreated(long clientId, User user) {

	    }

	    @Override
	    public void userUpdate(long clientId, User user) {

	    }

	    @Override
	    public void userDeleted(long clientId, User user) {

	    }

	    @Override
	    public void didChangeLocationInfo(boolean result, String message) {
	    	Log.i("didChangeLocationInfo result :"+result+" ,"+message);
	    }
	    
	    @Override
	    public void didAddCloudHubToLocation(boolean result,String message) {
	    	Log.i("didAddCloudHubToLocation result :"+result+" ,"+message);

	    }
	    
	    @Override
	    public void didDelCloudHub(boolean result,String email, String message) {
	    	Log.i("didDelCloudHub result :"+result+" ,email,"+email+" "+message);
	    }
	    
	    @Override
	    public void didRequestUserPermission(boolean result,String message, Constants.Role role) {
	    	Log.i("didRequestUserPermission result :"+result+" ,"+message+", "+role);
	    }
	    
	    @Override
	    public void didChangeCloudUserInfo(boolean resultNickName,  boolean resultIcon,String message) {
	    	Log.i("didChangeCloudUserInfo resultNickName :"+resultNickName+"resultIcon :"+resultIcon+"message :"+message);
	    }
	    
	    @Override
	    public void didCheckRequestComplete(boolean result) {
	    	// The flag is set whatever result holds, so it records that the check finished, not
	    	// that it succeeded.
	    	isRequestComplete = true;
	    	Log.i("didCheckRequestComplete result :"+result);
	    }
	    
	    @Override
	    public void didAddUserPermission(boolean result, Object data) {
	    	Log.i("didAddUserPermission result :"+result+"data :"+data);
	    }
	    
	    @Override
	    public void didSetHostTime(boolean result, String mac) {
	    	Log.i("didSetHostTime result :"+result+","+mac);
	    }
	    
	    @Override
	    public void didRequestDevicePointStatus(Device devicePointStatus) {
	    	Log.i("didRequestDevicePointStatus");
	    }
	    
	    @Override
	    public void didDiscoveredBySoftap(String macAddressMsg) {
	    	Log.i("didDiscoveredBySoftap mac :"+macAddressMsg);
	    }
	    
	    @Override
	    public void didCheckRequestStart(boolean result) {
	    	Log.i("didCheckRequestStart result :"+result);
	    }

	    @Override
	    public void didWifiChanged(boolean result, String mac) {
	    }

	@Override
	public void didRequestLocation(boolean result, String location) {
		Log.i("didRequestLocation result :" + result + " ," + location);
	}

	@Override
    public void didEditCloudHubRemark(boolean result, String message){
        Log.i("didEditCloudHubRemark result :" + result + " ," + message);
    }


	@Override
	public void didNetworkConnectChanged(boolean result) {
		Log.i("didNetworkConnectChanged: " + result);
	}

	/**
	 * Only logs the error; screens that must show failures to the user override this.
	 */
	@Override
	public void didOperatorFailed(Constants.Error error) {
		Log.i("didOperatorFailed Error :" + error);
	}

	@Override
	public void didiCheckDatas(boolean result) {
		Log.i("didiCheckDatas result :" + result);
	}

    @Override
    public void didVerifyPhoneSMSCode(boolean result, String message){
    }

    @Override
    public void didRequestSendPhoneSMSCode(boolean result, String message){
	}

	@Override
	public void didChangeUserPhone(boolean result, String message){

	}


	/**
	 * Logs only the success flag; the version fields are left for overriding screens to use.
	 */
	@Override
	public void didRequestAppLatestVersion(boolean result,String versionName, String versionCode,String appLinkUrl, String updateText, String appFlag) {
		Log.i("didRequestAppLatestVersion: " + result);

	}

	/**
	 * Favorite changes are ignored by default, and both favorite callbacks are empty.
	 */
	@Override
	public void favoriteCreated(long hostId, Favorite<?> favorite) {

	}

	@Override
	public void favoriteDeleted(long hostId, Favorite<?> favorite) {

	}

	@Override
	public void didRequestSendVerifyCode(boolean success, String message) {

	}

	/**
	 * Empty default; the errorCode is only available to screens that override this.
	 */
	@Override
	public void didChangeUserPassword(boolean success, int errorCode, String message) {

	}


	@Override
	public void didChangeUserInfo(boolean success, String email) {

	}

	@Override
	public void didChangeUserEmail(boolean success, String message) {

	}
}
