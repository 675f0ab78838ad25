/*
 * Hosts the cocos2d-x game and links its native code to a background service and to Android UI.
 * Service broadcasts reach WebSocketReceiver and are forwarded to native callbacks on the GL
 * thread. Native code calls the static methods, which reach this activity through lw, so onCreate
 * must run first. Lifecycle changes are broadcast to the service as stat_change commands, and
 * native code is told when the app moves between foreground and background. A Handler shows or
 * hides the ad banner for unpaid users, and a launch counter in shared preferences drives a
 * one-time rate prompt.
 */
package org.cocos2dx.letterwords;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LetterWords extends Cocos2dxActivity implements AdListener{
    /**
     * Set in onCreate; every static entry point dereferences it, so calling one before onCreate
     * throws NullPointerException.
     */
    static LetterWords lw = null;
    LetterWordsService  lwService = null;
    WebSocketReceiver receiver;
    AdView adView = null;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    public final static int FLINISH_APP = 7;
    /**
     * The stored count starts at 0 and rises by one each onCreate, so the rate prompt appears only
     * on the seventh launch.
     */
    private final static int START_COUNT = 6;
    private AlertView alertView;
    private HowToPlayView htpView;
	/**
	 * Takes the type and message extras from a broadcast and passes them to processMessage.
	 */
	public class WebSocketReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle  bundle = intent.getExtras();
			String	type = bundle.getString("type");
			String msg = bundle.getString("message");
			processMessage(type, msg);
		}
	}
	
	public native void didOpen();
	public native void didRecvMessage(String message);
	public native void didClose();
	public native void applicationDidEnterBackground();
	public native void applicationDidEnterForground();
	public native void alertViewDidDismiss(String protocol);
	
	/**
	 * Matches open, recv and close case-insensitively and ignores any other type; each native
	 * callback is queued onto the GL thread, where the native game code runs.
	 */
	public void processMessage(String type, String msg)
	{
		if (type.equalsIgnoreCase("open"))
		{
			runOnGLThread(new Runnable(){
				public void run()
				{
					didOpen();
				}
			});
		}
		else if (type.equalsIgnoreCase("recv"))
		{
			// Copied into a final local so the anonymous Runnable can capture it.
			final String message = msg;
			runOnGLThread(new Runnable(){
				public void run()
				{
					didRecvMessage(message);
				}
			});
		}
		else if (type.equalsIgnoreCase("close"))
		{
			runOnGLThread(new Runnable(){
				public void run()
				{
					didClose();
				}
			});
		}
	}
	
	
    static {
        // Loads the native game library before any native method of this class can be called.
        System.loadLibrary("game");
    }
    
    protected LWApp app = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	MobclickAgent.onError(this);
    	// The cast requires the app's application class to be LWApp; setShowAdViewState reads the
    	// paid flag through this field.
    	app = (LWApp)getApplication();
    	
    	// Must be assigned before fillAdView, which calls setShowAdViewState and reaches the
    	// instance through lw.
    	lw=this;
    	Typeface type;
    	// Falls back to the default typeface if the asset cannot be loaded.
    	try {
			type= Typeface.createFromAsset(this.getAssets(), "ObelixProBIt-cyr.ttf");
    	}
    	catch (Exception e) {
			type =Typeface.DEFAULT;
		}
    	fillAdView(this.framelayout);
     receiver = new WebSocketReceiver();
     IntentFilter filter = new IntentFilter();
     filter.addAction("org.cocos2dx.letterwords.webservice");
     // Only broadcasts from senders holding this permission are delivered; the receiver is
     // unregistered in onDestroy.
     registerReceiver(receiver, filter, "org.cocos2dx.letterwords.permission.WEBSOCKET", null);
     // Button clicks are passed to native code on the GL thread, along with the protocol string
     // AlertView supplies.
     alertView  = new AlertView(this.framelayout){
		@Override
		public void onAlertViewButtonClick(final String protocol)
		{
			runOnGLThread(new Runnable(){
				public void run()
				{
					alertViewDidDismiss(protocol);
				}
			});
		}
    	 
     };
    // Starts the service that handles the client broadcasts.
    startService(new Intent(LetterWords.this,LetterWordsService.class));
    htpView = new HowToPlayView(this.framelayout);
    // Counts this launch and may show the rate prompt.
    inviteRateMe(this, "Invert Rate Me", getString(R.string.invertrateme), "Sure");
    }
    
    @Override
    protected void onResume() {
    	// Sends the service a stat_change command whose message bytes name the new state, then
    	// notifies native code before the superclass resumes.
    	Intent intent = new Intent();
    	Bundle bd = new Bundle();
    	bd.putByteArray("message", "resume".getBytes());
    	bd.putString("command", "stat_change");
    	intent.putExtras(bd);
    	intent.setAction("org.cocos2dx.letterwords.client");
    	sendBroadcast(intent);
    	applicationDidEnterForground();
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
	@Override
	protected void onStop()
	{
    	// Same stat_change broadcast with the stop state, followed by the native background
    	// notification.
    	Intent intent = new Intent();
    	Bundle bd = new Bundle();
    	bd.putByteArray("message", "stop".getBytes());
    	bd.putString("command", "stat_change");
    	intent.putExtras(bd);
    	intent.setAction("org.cocos2dx.letterwords.client");
    	sendBroadcast(intent);
    	applicationDidEnterBackground();
		super.onStop();
	}

	/**
	 * Two parts after splitting on ';' give an event id and a label, so "level;3" sends id level
	 * with label 3; any other count sends the first part with an empty label, so "a;b;c" drops b
	 * and c.
	 */
	public static void tracEvent(String eventInfo){
		System.out.println("Track Info:" + eventInfo);
		String [] strs = eventInfo.split(";");
		if (strs.length == 2) {
			MobclickAgent.onEvent(lw, strs[0],strs[1]);
		}else{
			MobclickAgent.onEvent(lw, strs[0],"");
		}
	}
    public static void sendMessage(byte[] bytes)
    {
    	// Payloads of four bytes or fewer are dropped without notice.
    	if (bytes.length > 4)
    	{
        	Intent intent = new Intent();
        	Bundle bd = new Bundle();
        	bd.putByteArray("message", bytes);	
        	bd.putString("command", "send");
        	intent.putExtras(bd);
        	intent.setAction("org.cocos2dx.letterwords.client");
        	// The package restriction keeps the send command inside this app.
        	intent.setPackage(lw.getPackageName());
        	lw.sendBroadcast(intent);
    	}
    }
    
    public static void openWebSocket()
    {
    	// Asks the service to open its connection; the bytes only accompany the open command.
    	Intent intent = new Intent();
    	Bundle bd = new Bundle();
    	bd.putByteArray("message", "fucking payload".getBytes());	
    	bd.putString("command", "open");
    	intent.putExtras(bd);
    	intent.setAction("org.cocos2dx.letterwords.client");
    	lw.sendBroadcast(intent);
    }
    
    public static void showNotification(String msg)
    {
    }
    
    @Override
    protected void onDestroy() {
    	if(adView!=null) {
    		adView.destroy();
    	}
    	// Balances the registerReceiver call in onCreate before the service is told the activity
    	// is being destroyed.
    	unregisterReceiver(receiver);
    	Intent intent = new Intent();
    	Bundle bd = new Bundle();
    	bd.putByteArray("message", "destroy".getBytes());
    	bd.putString("command", "stat_change");
    	intent.putExtras(bd);
    	intent.setAction("org.cocos2dx.letterwords.client");
    	sendBroadcast(intent);
    	super.onDestroy();
    }
    
	/**
	 * Lays a full-size RelativeLayout over the game view, with the banner pinned to its bottom
	 * edge.
	 */
	public void fillAdView(FrameLayout fl) {
		FrameLayout.LayoutParams containerParams = 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
		RelativeLayout adContainer = new RelativeLayout(this);
		RelativeLayout.LayoutParams adParams = 
				new RelativeLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		adView.setAdListener(this);
		adView.stopLoading();
		adContainer.addView(adView,adParams);
		// The request to hide goes through the handler and is skipped for paid users.
		setShowAdViewState(false);
		fl.addView(adContainer,containerParams);
	}

	/**
	 * Created during field initialisation on the main thread, so its messages and view changes run
	 * on the UI thread. Showing requests a fresh ad; hiding stops loading and uses INVISIBLE,
	 * which keeps the banner's space.
	 */
	public Handler showAdsHandler = new Handler(){
		public void handleMessage(Message msg) {
			boolean show = msg.getData().getBoolean("show");
			adView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			if (show) {
				adView.loadAd(new AdRequest());
			}
			else {
				adView.stopLoading();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Can be called from any thread because it only posts to showAdsHandler. For paid users no
	 * message is sent and the banner's visibility stays as it is.
	 */
	public static void setShowAdViewState(boolean isShow){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("show", isShow);
		msg.setData(bundle);
		if (!lw.app.isPaid()){
			lw.showAdsHandler.sendMessage(msg);
		}
	}

	/**
	 * Opens the system chooser for sharing a plain-text message.
	 */
	public static void share(){
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				"Check out LetterWords, a sweet new word game for android! " +
				"https://play.google.com/store/apps/details?id=org.cocos2dx.letterwords");
		shareIntent.setType("text/plain");
		lw.startActivity(Intent.createChooser(shareIntent, "LetterWords"));
	}

	/**
	 * Delegates to LWApp on the UI thread.
	 */
	public static void updateToPro(){
		lw.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				lw.app.toPaidMarket(lw);	
			}
			
		});
	}

	/**
	 * None of the AdListener callbacks reacts to ad events.
	 */
	@Override
	public void onDismissScreen(Ad ad) {
		
	}
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
		
	}
	
	//--------------------------------------------hereWeDone---------------------------------------------------
	
	public static void hereWeDone (){
		// Once the user has confirmed the quit dialog, this stops the background service;
		// otherwise it shows that dialog on the UI thread. Confirming sets isflinish and finishes
		// the activity, so a later call stops the service.
		if (lw.isflinish) {
			lw.stopService(new Intent(lw,LetterWordsService.class));
		}
		else
			lw.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					lw.showDialog(FLINISH_APP);	
				}
				
			});
    	
	}
	/**
	 * Set only by the positive button of the quit dialog.
	 */
	public boolean isflinish =false;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog =null;
		// Only FLINISH_APP is handled; any other id returns null.
		switch(id)
		{
			case FLINISH_APP:
				dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.flinishapp)
				.setPositiveButton(R.string.ok, 
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, 
							int which) {
						isflinish=true;
						finish();	
					}
				})
				.setNegativeButton(R.string.cancel, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				})
				.create();	
				break;
		}
		return dialog;
	}
	    
	public static void showAlertView(final String info)
    {
    	lw.runOnUiThread(new Runnable(){
    		public void run()
    		{
    			// Passes the string's default-charset bytes through the service's UTF-8 helper
    			// before showing the text.
    			String msg = new String(LetterWordsService.utf82Unicode(info.getBytes()));
    			lw.alertView.show(msg);
    		}
    	});
    }
	
	public static void showHelpView(){
		lw.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				lw.htpView.show();
			}
			
		});
		
	}
	
	public void inviteRateMe(final Context ct ,String title,String dialogMes,String btnConfirmStr){
		// The count persists in the private rate preferences and is incremented even after the
		// prompt, so it passes START_COUNT and the dialog shows at most once.
		SharedPreferences sp = getSharedPreferences("rate", Context.MODE_PRIVATE);
		final int count = sp.getInt("count", 0);
		if (count == START_COUNT) {
			AlertDialog.Builder rateDialog = new AlertDialog.Builder(ct);
			rateDialog.setTitle(title);
			rateDialog.setMessage(dialogMes);
			rateDialog.setPositiveButton(btnConfirmStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {					
							searchInMarket(ct, ct.getPackageName());	
					}
			});
			rateDialog.show();
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("count", count + 1).commit();
	}
	private static void searchInMarket(Context ct, String pkgName) {
		try {
			// First tries the store app by package; if that throws, it retries the same URI
			// without a package, and shows a toast if neither can start. NEW_TASK is set because
			// ct need not be an activity.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
			intent.setPackage("com.android.vending");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ct.startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + pkgName));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ct.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(ct, "No app market installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public static void dismissHelpView(){
		lw.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				lw.htpView.dismiss();
			}
		});
	}

	/**
	 * Removes the alert on the UI thread.
	 */
	public static void dismissAlertView()
    {
    	lw.runOnUiThread(new Runnable(){
    		public void run()
    		{
    			lw.alertView.destory();
    		}
    	});
    }
	
	public static boolean isShowingAlertView()
	{
		// Reads AlertView's state directly on the caller's thread instead of posting to the UI
		// thread.
		return lw.alertView.isShowing();
	}
	   
}
