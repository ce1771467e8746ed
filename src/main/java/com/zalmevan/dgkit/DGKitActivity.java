/*
 * Hosts a native game engine in a full-screen Android activity and gives the engine the Java-side
 * services it calls into: surface sizing, screen-on control, opening URLs, in-app billing, an
 * online news cache and local notifications. Lifecycle callbacks are forwarded to the native
 * library, which onCreate loads before any native method can run. StartApp builds the view and
 * creates the native app once, only in landscape, and bAppStarted guards it. Purchases go through
 * the bound billing service and come back through onActivityResult with request code 123, using
 * the item id and consumable flag kept in fields. News is fetched on a worker thread into files
 * under the cache directory, and its progress is published through a volatile status field that
 * the engine polls.
 */
package com.zalmevan.dgkit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.kuaiyouxi.gamepad.sdk.shell.assist.SDKAssist;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own surface callback and its own billing connection, so one instance gets
 * surfaceChanged from mainView and onServiceConnected from the bindService call in onCreate.
 */
public class DGKitActivity extends Activity implements SurfaceHolder.Callback, ServiceConnection
{
        //////////////////////////////////////////////////////////////////////////
        private AssetManager 			assetManager;
        /**
         * Set in StartApp from Build.VERSION.SDK_INT and passed to NativeCreateApp; it stays 0
         * until the app has started.
         */
        private int								apiLevel;
        //////////////////////////////////////////////////////////////////////////
		private DGLayout				mainLayout;
		/**
		 * Created in StartApp, so it is null until the app starts in landscape; setResolution and
		 * disableScreenSaver post to it and need StartApp to have run first.
		 */
		private DGView			mainView;
		/**
		 * Last surface width handed to the native side; 0 means none, which makes the next
		 * surfaceChanged always push the surface.
		 */
		private int						nLastSurfaceW;
		private int						nLastSurfaceH;
		/**
		 * Keeps StartApp to one run per activity instance, whether the run comes from onCreate or
		 * from the first landscape focus.
		 */
		private boolean					bAppStarted;
		
		//////////////////////////////////////////////////////////////////////////
		private IInAppBillingService 	billingService;
		/**
		 * Whether the purchase in progress is for a consumable item; onActivityResult reads it to
		 * decide whether to consume the bought item at once.
		 */
		private boolean 				m_bConsumable;
		/**
		 * Set once the already-owned retry has been tried, so a second already-owned result
		 * reports failure instead of retrying again.
		 */
		private boolean					m_bConsumableConsumeForced;
		/**
		 * Item id of the purchase in progress, shared by iapPurchase_Sub and iapFlagAsConsumed; it
		 * starts as an empty string so equals is never called on null.
		 */
		private String					m_strItemId = "";

		//////////////////////////////////////////////////////////////////////////
		public static final int 		NOTIFICATIONS_MAX_COUNT = 10;
		/**
		 * Ring of alarm intents kept so LocalNotification_DeleteAll can cancel up to ten scheduled
		 * notifications; once the index wraps, older entries are overwritten.
		 */
		private PendingIntent			m_pendingIntent[] = new PendingIntent[NOTIFICATIONS_MAX_COUNT];
		/**
		 * Next slot of m_pendingIntent to fill, kept in the range 0 to NOTIFICATIONS_MAX_COUNT-1.
		 */
		private int						m_pendingIntentIndex = 0;

		//////////////////////////////////////////////////////////////////////////
		public static final String 	NEWS_URL = "http://news.example/news/android/newsglobal";
		/**
		 * Local base name in the cache directory; BuildFileName adds the same optional _x2 and
		 * extension that BuildURL adds to NEWS_URL, so each downloaded file has a matching local
		 * file.
		 */
		public static final String 	NEWS_BASENAME = "androidnews";
		/**
		 * Extensions of the news records: txt and gfx are downloaded, while time, date, last and
		 * info are only written locally.
		 */
		public static final String 	NEWS_FILE_TYPE_TXT = "txt";
		public static final String 	NEWS_FILE_TYPE_IMAGE = "gfx";
		public static final String 	NEWS_FILE_TYPE_TIME = "time";
		public static final String 	NEWS_FILE_TYPE_DATE = "date";
		public static final String 	NEWS_FILE_TYPE_LAST = "last";
		public static final String 	NEWS_FILE_TYPE_SHOWN = "info";
		/**
		 * Download states published to the engine: INITIATED when a check starts, then NOT_TIME,
		 * FAILED, NO_NEWS or GOT_NEWS from the worker, and IDLE again after
		 * OnlineNews_ClearDownloadStatus.
		 */
		public static final int 		NEWS_DOWNLOADSTATUS_NONE = 0;
		public static final int 		NEWS_DOWNLOADSTATUS_IDLE = 1;
		public static final int 		NEWS_DOWNLOADSTATUS_INITIATED = 2;
		public static final int 		NEWS_DOWNLOADSTATUS_NOT_TIME = 3;
		public static final int 		NEWS_DOWNLOADSTATUS_FAILED = 4;
		public static final int 		NEWS_DOWNLOADSTATUS_NO_NEWS = 5;
		public static final int 		NEWS_DOWNLOADSTATUS_GOT_NEWS = 6;
		/**
		 * Volatile because the worker thread writes it while the engine reads it on another thread
		 * through OnlineNews_GetDownloadStatus.
		 */
		private volatile int            iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_IDLE;
		/**
		 * Handed to the worker through this field rather than a parameter; it is written before
		 * Thread.start, so the new thread sees the value.
		 */
		private        boolean          g_bForceCheck = false;
		
		
        //////////////////////////////////////////////////////////////////////////
        // Native Functions
        //////////////////////////////////////////////////////////////////////////
        public native void NativeSetSurface( Surface pSurface );
        /**
         * Called once from StartApp with the asset manager, the private files and cache directory
         * paths, the averaged display density and the fixed audio settings.
         */
        public native void NativeCreateApp( AssetManager pAssetManager, String sFilesDir, String sCacheDir, float fDisplayPPI, int iApiLevel, int iAudioSampleRate, int iAudioBufferSamples );
        public native void NativeOnFocus( boolean bStatus );
        /**
         * Reports a purchase outcome: onActivityResult passes the bought product id with true, or
         * the text "ERROR" with false.
         */
        public native void NativeOnIAPPurchaseComplete( String sItemID, boolean bStatus );
        public native void NativeOnStart();
        public native void NativeOnDestroy();
        public native void NativeOnStop();
        public native void NativeOnPause();
        public native void NativeOnResume();
        public native void NativeOnBackPressed();
        /**
         * Read right after NativeSetSurface in surfaceChanged, and used to size the surface buffer
         * to the resolution the native app reports.
         */
        public native int  NativeGetAppResolutionW();
        public native int  NativeGetAppResolutionH();
        /**
         * Used by the news file and URL builders, where a value of 2 or more selects the _x2
         * image.
         */
        public native int  NativeGetScreenGfxMultiplier();
        //////////////////////////////////////////////////////////////////////////
        // Main
        //////////////////////////////////////////////////////////////////////////
    	protected void StartApp()
    	{   
            //////////////////////////////////////////////////////////////////////////
            mainLayout = new DGLayout(this);
            // Id 1 plus this activity as the holder callback; the surface callbacks below reach
            // the native side through NativeSetSurface.
            mainView = new DGView(this);
            mainView.setId(1);
            mainView.getHolder().addCallback(this);
            mainLayout.addView(mainView);
            //
        	setContentView(mainLayout);
            //////////////////////////////////////////////////////////////////////////
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Averages the horizontal and vertical density; for example, xdpi 400 and ydpi 420
            // give 410.
            float fDisplayPPI = (metrics.xdpi + metrics.ydpi)*0.5f;
            //////////////////////////////////////////////////////////////////////////
            apiLevel = Build.VERSION.SDK_INT;
            //////////////////////////////////////////////////////////////////////////
            assetManager = getAssets();
            //////////////////////////////////////////////////////////////////////////
            // Default Audio Sampling Rates and Buffers
            //////////////////////////////////////////////////////////////////////////
            int audioSampleRate = 44100;
            // These defaults are passed to NativeCreateApp unchanged; the device values read below
            // are only logged.
            int audioBufferSamples = 512;
            //////////////////////////////////////////////////////////////////////////
            // Log the low latency audio properties on API 17 and above.
            //////////////////////////////////////////////////////////////////////////
            if(apiLevel>=17)
            {
            	// AudioManager.getProperty exists only from API 17, hence the guard; WriteLog has
            	// an empty body, so the values are read but go nowhere.
            	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            	String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            	String fpb = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            	
            	WriteLog("low latency features: Sample rate = " + sampleRate + ", Buffer samples = " + fpb);
            }
            //////////////////////////////////////////////////////////////////////////
            NativeCreateApp( assetManager, getFilesDir().getAbsolutePath() , getCacheDir().getAbsolutePath() , fDisplayPPI, apiLevel, audioSampleRate, audioBufferSamples );
    	}
        //////////////////////////////////////////////////////////////////////////
        @Override
    	public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            //////////////////////////////////////////////////////////////////////////
            SDKAssist.onCreate(this);
            //////////////////////////////////////////////////////////////////////////
            try 
            {
                // Loads the engine library by absolute path under the app data directory; every
                // native method here depends on it, so a failed load ends the process instead of
                // letting a later native call fail.
                String sPath = getApplicationInfo().dataDir + "/lib/libDGKit.so";
                
                System.load(sPath);
            }
            catch (UnsatisfiedLinkError e)
            {
                System.err.println("Native code library failed to load.\n" + e);
                System.exit(1);
            }                
            //////////////////////////////////////////////////////////////////////////
            nLastSurfaceW = 0;
            // Zero sizes make the first surfaceChanged always push the surface to the native side.
            nLastSurfaceH = 0;
            bAppStarted = false;
            //////////////////////////////////////////////////////////////////////////
            requestWindowFeature( Window.FEATURE_NO_TITLE );
            // requestWindowFeature above has to come before any setContentView, and StartApp sets
            // the content view, so StartApp is only called after it.
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN );
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );	
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );	
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
            //////////////////////////////////////////////////////////////////////////
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            //////////////////////////////////////////////////////////////////////////
            // Start right away if already in landscape; otherwise the app is
            // started once the window gets focus in landscape.
            //////////////////////////////////////////////////////////////////////////
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
            	StartApp();
            	bAppStarted = true;
            }
            //////////////////////////////////////////////////////////////////////////
            // IAB Init
            //////////////////////////////////////////////////////////////////////////
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Binds to the store billing service by action and package; until onServiceConnected
            // fires, billingService is null and every iap method returns its failure value.
            serviceIntent.setPackage("com.android.vending");
            // This binding is released in onDestroy through unbindService(this).
            bindService (serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onStart()
        {
                super.onStart();
                NativeOnStart();
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onResume()
        {
                super.onResume();
                SDKAssist.onResume(this);
                NativeOnResume();
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onPause()
        {
                super.onPause();
                SDKAssist.onPause(this);
                NativeOnPause();
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onStop()
        {
                super.onStop();
                SDKAssist.onStop(this);
                NativeOnStop();
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onDestroy()
        {
                super.onDestroy();
                // SDKAssist is told before the native side, the same order the other lifecycle
                // methods use; the billing binding made in onCreate is dropped last.
                SDKAssist.onDestory(this);
                NativeOnDestroy();
                //
                unbindService(this);
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onWindowFocusChanged (boolean hasFocus)
        {
            // Focus may arrive before the device is in landscape, so each focus gain checks the
            // orientation again until the engine has started; the focus state reaches the native
            // side whether or not it has started.
            if(hasFocus && !bAppStarted)
            {
            	//Start the engine only once, and only in landscape.
            	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            	{
                	StartApp();
                	bAppStarted = true;
            	}
            }
            
            NativeOnFocus(hasFocus);
        }        
        //////////////////////////////////////////////////////////////////////////
        @Override
        public boolean onKeyDown( int keyCode, KeyEvent e )
        {        		
            // Key events get only the default handling; no key is passed to the native side here.
            return super.onKeyDown( keyCode, e );
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public boolean onKeyUp( int keyCode, KeyEvent e )
        {
            return super.onKeyUp( keyCode, e );
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onBackPressed()
        {
			// super is not called, so Back never finishes the activity by default; what happens on
			// Back is left to the native side.
			NativeOnBackPressed();
        }
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onConfigurationChanged(Configuration newConfig)
        {
			// Only the default handling runs here; the native side is not told about configuration
			// changes.
			super.onConfigurationChanged(newConfig);
        }
        //////////////////////////////////////////////////////////////////////////
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// Reacts only when the size differs from the stored one. After setFixedSize the stored
			// values equal the native resolution, so the follow-up callback at that size does
			// nothing; for example, a 1920x1080 window with a 1280x720 native app stores 1280x720,
			// and the next callback at 1280x720 is skipped.
			if( width!=nLastSurfaceW || height!=nLastSurfaceH )
			{
	            // Clears any earlier fixed size so the buffer follows the view layout until the
	            // native resolution is applied below.
	            holder.setSizeFromLayout();
	            //
	            Surface pSurface = holder.getSurface();
	            NativeSetSurface( pSurface );
	            //
				nLastSurfaceW = NativeGetAppResolutionW();
				nLastSurfaceH = NativeGetAppResolutionH();
	            // The native resolution is read after NativeSetSurface and then used as the buffer
	            // size.
	            holder.setFixedSize(nLastSurfaceW, nLastSurfaceH);
			}
		}
        //////////////////////////////////////////////////////////////////////////
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}
        //////////////////////////////////////////////////////////////////////////
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Clears the native surface and the stored size, so a recreated surface is always
			// pushed again, even when it has the same size.
			NativeSetSurface( null );
			nLastSurfaceW = 0;
			nLastSurfaceH = 0;
		}
        //////////////////////////////////////////////////////////////////////////
		public void setResolution( final int nWidth, final int nHeight )
		{
			// Posted to mainView so the holder and layout change on the view thread. The stored
			// size is updated first, so the surfaceChanged this resize causes is ignored and does
			// not replace it with the native resolution.
			mainView.post(new Runnable()
			{
			    public void run()
			    {
			    	nLastSurfaceW = nWidth;
			    	nLastSurfaceH = nHeight;
			    	
			        mainView.getHolder().setFixedSize(nWidth, nHeight);
			        // Lays the view out again at its current bounds so the new buffer size takes
			        // effect.
			        mainView.layout(mainView.getLeft(), mainView.getTop(), mainView.getRight(), mainView.getBottom());
			    }
			});
		}
		public void disableScreenSaver( final boolean bDisable )
		{
			// Posted like setResolution so setKeepScreenOn runs on the view thread.
			mainView.post(new Runnable()
			{
			    public void run()
			    {
			    	mainView.setKeepScreenOn(bDisable); //To disable the screen saver, keep the screen ON.
			    }
			});
		}
        //////////////////////////////////////////////////////////////////////////
		public void openUrl( String strUrl )
		{
			// Hands the address to whatever activity handles ACTION_VIEW; if none does,
			// startActivity throws ActivityNotFoundException to the caller.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl) );
			startActivity(browserIntent);
		}
        //////////////////////////////////////////////////////////////////////////
		public void requestBanner( int adType, String strAdId )
		{
			mainLayout.setBannerStatus( 0 );
			mainLayout.post(new Runnable()
			{
			    public void run()
			    {
			    }
			});
		}
        //////////////////////////////////////////////////////////////////////////
		public void setBannerPos( int nX, int nY, boolean bVisible )
		{
			mainLayout.setBannerPos( nX, nY, bVisible );
		}
		//iap
		//////////////////////////////////////////////////////////////////////////
		public String iapGetPrice( String strItemId )
		{
			// Returns null both when billing is not yet bound and when no price is found, so
			// callers cannot tell the two apart.
			if( null==billingService )
				return null;
			
            // Queries a single product id with billing API version 3 and the inapp type, the same
            // version and type every billing call here uses.
            ArrayList <String> skuList = new ArrayList <String> ();
            skuList.add(strItemId);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            
            try 
            {
                Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                
                int response = skuDetails.getInt("RESPONSE_CODE");
                
                // 0 is the billing success code; any other response falls through to null.
                if (response == 0)
                {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                     
                    for (String thisResponse : responseList)
                    {
                        // A malformed entry throws JSONException, which leaves the loop entirely
                        // and returns null even if a later entry would match.
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        if (sku.equals(strItemId))
                            return price;
                    }
                }
            } 
            catch (RemoteException e) 
            {
                e.printStackTrace();
            }
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
            
            return null;
		}
		//////////////////////////////////////////////////////////////////////////
		public boolean iapIsPurchased( String strItemId )
		{
			if( null==billingService )
				return false;
			
			 try 
			 {
			        // Matches the id against INAPP_PURCHASE_ITEM_LIST from a single getPurchases
			        // call made with no continuation token.
			        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
  
		    		int response = ownedItems.getInt("RESPONSE_CODE");
		    		
		    		if (response == 0) 
			        {
		    			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		    			
			            for (String strSku : ownedSkus) 
			            	if( strSku.equals(strItemId) )
			            		return true;
			        }
			 }
			 catch (RemoteException e) 
			 {
				 e.printStackTrace();
			 }
			 
			 return false;
		}
		//////////////////////////////////////////////////////////////////////////////////////////////////////	
		public boolean iapPurchase( boolean bConsumable, String strItemId )
		{
			if( null==billingService )
				return false;
			
			    // The purchase state is kept in fields because the result arrives later in
			    // onActivityResult, which only gets the returned intent; resetting the
			    // forced-consume flag gives each new purchase one already-owned retry.
			    m_bConsumable = bConsumable;  
			    m_bConsumableConsumeForced = false;
			    m_strItemId = strItemId;

				return iapPurchase_Sub();
		}
		//////////////////////////////////////////////////////////////////////////////////////////////////////	
		private boolean iapPurchase_Sub()
		{
			if( null==billingService )
				return false;
			
			    try
			    {  
			    // Separate from iapPurchase so that onActivityResult can retry with the stored
			    // item id without resetting the retry flag; the developer payload is the fixed
			    // text "payload".
			    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), m_strItemId, "inapp", "payload");
			  
			    int response = buyIntentBundle.getInt("RESPONSE_CODE");  
			    
			    if(0 == response)  
			    {  
			    	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");  
			    	// Request code 123 is what onActivityResult matches. A true result only means
			    	// the purchase screen was launched, since the outcome comes later; exceptions
			    	// are swallowed and reported as false.
			    	startIntentSenderForResult(pendingIntent.getIntentSender(), 123, new Intent(), 0, 0, 0);
			    	return true; 
			    }  
			    }  
			    catch(RemoteException e)
			    {}  
			    catch(IntentSender.SendIntentException e)
			    {}  
			    
				return false;
		}
		//////////////////////////////////////////////////////////////////////////
		private boolean iapFlagAsConsumed()
		{
			// Only reached from the already-owned branch of onActivityResult, after billingService
			// was needed to launch the purchase, so it does not check it for null again;
			// non-consumables are never consumed.
			if( !m_bConsumable )
				return false;
			
			    try
			    {  
			    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
			  
			    int response = ownedItems.getInt("RESPONSE_CODE");
			    
			    if(0 == response)
			    {
			    	// Searches the owned purchase data for the stored item id and consumes the
			    	// first match by its purchase token.
			    	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			    	
			        for(int i = 0; i < purchaseDataList.size(); ++i) 
			        {
			        	// The catch around each entry lets a malformed entry or a failed consume
			        	// move on to the next entry instead of ending the search.
			        	try
			        	{
			            String purchaseData = purchaseDataList.get(i);
			            
			            JSONObject jo = new JSONObject(purchaseData);
			            String strItemId = jo.getString("productId");
			            
			            if( m_strItemId.equals(strItemId) )
			            {
				            String sPurchaseToken = jo.getString("purchaseToken");
				            billingService.consumePurchase(3, getPackageName(), sPurchaseToken);
				            return true;
			            }
			        	}
					    catch(RemoteException e)
					    {}
			        	catch (JSONException e)
			        	{} 
			        }
			    }
			    }
			    catch(RemoteException e)
			    {}
			    
			    return false;
		}
		//////////////////////////////////////////////////////////////////////////
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Only request code 123 from iapPurchase_Sub is handled; other codes are ignored.
			if(requestCode == 123)
			{  
				if( resultCode == RESULT_OK)  
				{
					// The purchase data JSON carries productId and purchaseToken; if it fails to
					// parse, no completion is reported at all.
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");  

					try
					{
					JSONObject jo = new JSONObject(purchaseData);
					
					String strItemId = jo.getString("productId");
					
				    // Consumables are consumed right after purchase so they can be bought again; a
				    // failed consume is ignored, and the purchase still counts as complete.
				    if(m_bConsumable)
				    {
						String sPurchaseToken = jo.getString("purchaseToken");
						try 
			            {
							billingService.consumePurchase(3, getPackageName(), sPurchaseToken);
						} 
			            catch (RemoteException e)
			            {}
				    }
					
					NativeOnIAPPurchaseComplete(strItemId,true);
					}
					catch (JSONException e)
					{}
				}
				// Item already owned: consume it once and retry the purchase.
				else if( 7 == resultCode )
				{
					// On the first already-owned result, the owned copy is consumed and the
					// purchase is launched again for the same item; the flag stops a second retry,
					// so a repeat ends in failure, and non-consumables fail at once.
					if( m_bConsumable && !m_bConsumableConsumeForced )
					{
						m_bConsumableConsumeForced = true;
						iapFlagAsConsumed();
						iapPurchase_Sub();
					}
					else
						NativeOnIAPPurchaseComplete("ERROR",false);
				}
				else
					NativeOnIAPPurchaseComplete("ERROR",false);
			} 
		}
		//////////////////////////////////////////////////////////////////////////
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Sets the interface that every iap method checks for null; onServiceDisconnected
			// leaves it unchanged.
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
		//////////////////////////////////////////////////////////////////////////
		public void onServiceDisconnected(ComponentName name)
		{
		}
        //////////////////////////////////////////////////////////////////////////
		public static void WriteLog( String sCaption )
		{
		}
        //////////////////////////////////////////////////////////////////////////
        // News 
        /////////////////////////////////////////////////////////////////////////
        private String  OnlineNews_GetUserPath( String sFile )
        {
        	// An empty name yields the cache directory itself; any other name is joined under it,
        	// so "androidnews" becomes the cache directory path plus "/androidnews".
        	if( sFile.equals("") )
        	{
        		return getCacheDir().getAbsolutePath();
        	}
        	else
        	{
        		return getCacheDir().getAbsolutePath() + "/" + sFile;
        	}
        }
        /////////////////////////////////////////////////////////////////////////
        private String BuildFileName( String sFileType )
        {
        	// With a multiplier of 2 or more the image path ends in androidnews_x2.gfx, while
        	// every other type stays androidnews plus its extension, such as androidnews.date;
        	// this calls into native code, so the library must be loaded.
        	String sFileName = OnlineNews_GetUserPath( NEWS_BASENAME ); 
        	
        	int nGfxMult = NativeGetScreenGfxMultiplier();
        	
        	if( sFileType==NEWS_FILE_TYPE_IMAGE && nGfxMult >= 2 )
        		sFileName += "_x2";
        	
        	sFileName += ".";
    		sFileName += sFileType; 
        	
        	return sFileName;
        }
        /////////////////////////////////////////////////////////////////////////
        private String BuildURL( String sFileType )
        {
        	String sURL;
        	
        	// Mirrors BuildFileName on the server side so each local file matches its download;
        	// only the image gets the _x2 variant on dense screens.
        	sURL = NEWS_URL;

        	int nGfxMult = NativeGetScreenGfxMultiplier();
        	
        	if( sFileType==NEWS_FILE_TYPE_IMAGE && nGfxMult >= 2 )
        		sURL += "_x2";
        	
        	sURL += ".";
        	sURL += sFileType;
        	
        	return sURL;
        }
        /////////////////////////////////////////////////////////////////////////
        private byte[] DownloadImageFromURL( String sFileType )
        {
        	URL url;
        	
    		// Reads the whole response into memory in 4096-byte chunks; any failure, including a
    		// bad address, closes the stream and returns an empty array, which the caller treats
    		// as a failed download.
    		String sUrl = BuildURL( sFileType );
        	
        	WriteLog("DownloadImageFromURL(): Url = " + sUrl);

        	InputStream in = null;

        	try
        	{
            	url = new URL(sUrl);
            	
        	    in = url.openStream();
        	    ByteArrayOutputStream out = new ByteArrayOutputStream();
        	    byte[] byBuffer = new byte[4096];
        	    
        	    while (true) 
        	    {
        	        int count = in.read(byBuffer);
        	        
        	        if (count == -1) 
        	            break;
        	        
        	        out.write(byBuffer, 0, count);
        	    }
        	    
        	    out.close();
        	    
        	    byte[] byResponse = out.toByteArray();

        	    in.close(); 
        	    
        	    WriteLog("DownloadImageFromURL(): Content Length " + byResponse.length);
        	    
        	    return byResponse;
        	}
        	catch( Exception e )
        	{
        		WriteLog("DownloadImageFromURL(): Exception " + e.getMessage());

        		try { if( null!=in ) in.close(); } catch( Exception eClose ) {}
        	}	
        	
        	byte[] byResponse = new byte[0];
        	
        	return byResponse;
        }
        /////////////////////////////////////////////////////////////////////////        
        private String DownloadStringFromURL( String sFileType )
        {
        	URL url;
        	
    		// Lines are joined with a carriage return after each one, so any text that is not
    		// empty ends in "\r"; an empty body and a failure both return "", which the caller
    		// treats as no connection.
    		String sUrl = BuildURL( sFileType );
    		
        	WriteLog("DownloadStringFromURL(): Url = " + sUrl);

        	BufferedReader br = null;

        	try
        	{
        	String sOutput = "";
        	url = new URL(sUrl);
     
        	br = new BufferedReader(new InputStreamReader(url.openStream()));
     
        	while (true)
        	{
        		String sTemp = br.readLine();

        		if( null==sTemp )
        			break;
        		//
        		sOutput += sTemp;
        		sOutput += "\r";
        	}
     
        	br.close();
        	
         	WriteLog("DownloadStringFromURL(): Content " + sOutput);
        	
         	return sOutput;
        	}
        	catch( Exception e )
        	{
        		WriteLog("DownloadStringFromURL(): Exception " + e.getMessage());

        		try { if( null!=br ) br.close(); } catch( Exception eClose ) {}
        	}	
        	
        	return "";
        }
        /////////////////////////////////////////////////////////////////////////        
        private String GetFormattedDate( Date dateInput )
        {
        	// Zero-padded yyyy-MM-dd, so plain string comparison orders these dates correctly; the
        	// due check in OnlineNews_DownloadNewNews_Thread relies on this.
        	SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
        	
        	return sdfInput.format(dateInput);
        }
        /////////////////////////////////////////////////////////////////////////
        private String GetFormattedDateAndTime( Date dateInput )
        {
        	// Format of the last-shown stamp; ConvertStringToDate parses with the same pattern.
        	SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	
        	return sdfInput.format(dateInput);
        }
        /////////////////////////////////////////////////////////////////////////
        private String GetCurrentDate()
        {
        	// Get the current date
        	return GetFormattedDate( new Date() );
        }
        /////////////////////////////////////////////////////////////////////////
        // SUNDAY = 1, SATURDAY = 7
        // We return SUNDAY = 7, SATURDAY = 6
        /////////////////////////////////////////////////////////////////////////
        private int GetWeekDay()
        {
        	int iDay;
        	
        	GregorianCalendar calendar = new GregorianCalendar();
        	// Shifts the Sunday-first numbering to Monday=1 through Sunday=7: Monday's 2 becomes
        	// 1, and Sunday's 1 becomes 0, which is then lifted to 7.
        	iDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        	if( iDay <= 0 )
        		iDay = 7;
        	
        	return iDay;
        }
        /////////////////////////////////////////////////////////////////////////
        private void SaveDataToFile( String sFileType, byte[] byArray )
        {
        	// Overwrites the whole file for the type; failures are only logged, so callers cannot
        	// tell whether the write succeeded.
        	String sFileName = BuildFileName( sFileType );
        	
        	WriteLog("SaveDataToFile(): Name = " + sFileName);

        	try
        	{
                FileOutputStream foStream = new FileOutputStream( sFileName );
                foStream.write( byArray );
                foStream.flush();
                foStream.close();
        	}
        	catch( Exception e )
        	{
        		WriteLog("SaveDataToFile(): Exception " + e.getMessage());
        	}
        }
        /////////////////////////////////////////////////////////////////////////
        private void SaveStringToFile( String sFileType, String sData )
        {
        	// Same as SaveDataToFile for text, encoded with the platform default charset, which
        	// OnlineNews_ReadFile also decodes with.
        	String sFileName = BuildFileName( sFileType );
        	
        	WriteLog("SaveStringToFile(): Name = " + sFileName);

        	try
        	{
            	FileOutputStream foStream = new FileOutputStream( sFileName );
            	foStream.write( sData.getBytes() );
            	foStream.flush();
            	foStream.close();
        	}
        	catch( Exception e )
        	{
        		WriteLog("SaveStringToFile(): Exception " + e.getMessage());
        	}
        }
        /////////////////////////////////////////////////////////////////////////
        private String OnlineNews_LoadNextUpdateDateFromDisk()
        {
        	// Returns "" when no date was ever saved, which the download check treats as due now.
        	String sFileName = BuildFileName( NEWS_FILE_TYPE_DATE );
        	
        	String sTemp = OnlineNews_ReadFile(sFileName);
        	
        	WriteLog("OnlineNews_LoadNextUpdateDateFromDisk(): Content " + sTemp);
        	
        	return sTemp;
        }
        /////////////////////////////////////////////////////////////////////////
        private String OnlineNews_ReadFile( String sFileName )
        {
        	try
           	{
        	    // Reads the file in one call into a buffer sized from FileUtils.length; any
        	    // exception, including a missing file, yields "", so callers treat "" as absent.
        	    File file = new File(sFileName);
        	    FileInputStream fis = new FileInputStream(file);
        	    byte[] data = new byte[(int) FileUtils.length(file)];
        	    fis.read(data);
        	    fis.close();
        	    //
        	    String sData = new String(data);

        	    return sData;
           	}
           	catch( Exception e )
           	{
           		WriteLog("OnlineNews_ReadFile(): Exception " + e.getMessage());
           	}
        	
        	return "";
        }
        /////////////////////////////////////////////////////////////////////////
        private String OnlineNews_GetVersionFromString( String sInput )
        {
        	String sVersion = "";
        	
        	//The version is the first six characters
        	if( sInput.length() >= 6 )
        	{
        		// Input shorter than six characters gives "", which callers read as no version;
        		// for example, "abcdef-3" gives "abcdef".
        		sVersion = sInput.substring(0,6);
        	}
        	
        	return sVersion;
        }
        /////////////////////////////////////////////////////////////////////////
        private String OnlineNews_GetVersionOnDisk()
        {
        	String sFileType = NEWS_FILE_TYPE_TXT;
        	// Reads the saved text file, so an empty or missing file means no stored version.
        	String sFileName = BuildFileName( sFileType );

        	String sFileContent = OnlineNews_ReadFile(sFileName);

        	WriteLog("OnlineNews_GetVersionOnDisk() Content " + sFileContent);

        	return OnlineNews_GetVersionFromString(sFileContent);
        }
        /////////////////////////////////////////////////////////////////////////
        private String GetCurrentDateAndAddDays( int iDayCount ) 
        {
        	String sDate;
        	    
        	GregorianCalendar calendar = new GregorianCalendar();
        	String sDateInput = GetFormattedDate(calendar.getTime());
        	
        	WriteLog("GetCurrentDateAndAddDays(): Old Date " + sDateInput + ", Days to Add " + iDayCount);
        	
        	// Adding to DAY_OF_MONTH carries into the next month or year as needed, and the result
        	// keeps the date-only format used for comparison.
        	calendar.add(Calendar.DAY_OF_MONTH, iDayCount);
        	    
        	sDate = GetFormattedDate(calendar.getTime());

        	WriteLog("GetCurrentDateAndAddDays(): New Date " + sDate);
        	
        	return sDate;
        }
        /////////////////////////////////////////////////////////////////////////
        private String OnlineNews_CalculateNextUpdateDate( int iNextWeekDay )
        {
        	String sNextDate;
        	int    iDayCountDiff;
        	
        	// -1 means tomorrow; 1 to 7 means the next such weekday strictly after today, so from
        	// Wednesday (3) to Monday (1) gives -2+7=5 days and the same weekday gives 7; any
        	// other value falls back to 7 days.
        	if( -1 == iNextWeekDay )
        	{
        		//Next day update
        		iDayCountDiff = 1;
        	}
        	else if( iNextWeekDay>= 1 && iNextWeekDay <= 7 )
        	{
            	int iCurrentWeekDay = GetWeekDay();
            	
            	iDayCountDiff = iNextWeekDay - iCurrentWeekDay;
            	
            	if( iDayCountDiff <= 0 )
            		iDayCountDiff += 7;
        	}
        	else
        		iDayCountDiff = 7; //Default to next week.
        	
        	sNextDate = GetCurrentDateAndAddDays(iDayCountDiff);
        	
        	WriteLog("OnlineNews_CalculateNextUpdateDate(): Next Date " + sNextDate + ", Diff (days) " + iDayCountDiff);
        	
        	return sNextDate;
        }
        /////////////////////////////////////////////////////////////////////////
        private int OnlineNews_GetNextUpdateWeekDayFromString( String sInput )
        {
        	// Short input, a non-digit or a value outside 1 to 7 all fall back to today's weekday,
        	// which OnlineNews_CalculateNextUpdateDate turns into a date one week ahead.
        	String sWeekDay = "";
        	
        	//The eighth character holds the next update week day (1-7)
        	if( false == sInput.equals("") && sInput.length() >= 8 )
        	{
        		// Takes the character at index 7; for example, "abcdef-3" gives "3", and so
        		// weekday 3.
        		sWeekDay = sInput.substring(7,8);
        	}
        	
        	int iWeekDay;
        	
        	try
        	{
        		if( sWeekDay.length() >= 1 )
        		{
        			iWeekDay = Integer.parseInt(sWeekDay);
        		}
        		else
        		{
            		iWeekDay = GetWeekDay();
        		}
        	}
        	catch( Exception e )
        	{
        		WriteLog("OnlineNews_GetNextUpdateWeekDayFromString(): Exception " + e.getMessage());
        		
        		iWeekDay = GetWeekDay();
        	}
        	
        	if( iWeekDay < 1 || iWeekDay > 7 )
        	{
        		iWeekDay = GetWeekDay();
        	}

        	return iWeekDay;
        }
        /////////////////////////////////////////////////////////////////////////
        void OnlineNews_SetNextUpdateDateToTomorrow()
        {
        	// Writes the date one day ahead; it is used after an unforced failure so the next try
        	// waits only a day.
        	String sNextUpdateDate = OnlineNews_CalculateNextUpdateDate(-1);
        	//
        	SaveStringToFile(NEWS_FILE_TYPE_DATE,sNextUpdateDate);
        }
        /////////////////////////////////////////////////////////////////////////
        void OnlineNews_SetHoursBetween( int iHours ) 
        {
        	WriteLog("OnlineNews_SetHoursBetween(): Method Called! Value: " + iHours);
        	
        	// Stored as decimal text. The download path writes -1 when new news arrives, and a
        	// missing file also reads back as -1.
        	SaveStringToFile(NEWS_FILE_TYPE_TIME, Integer.toString( iHours) );    	
        }
        /////////////////////////////////////////////////////////////////////////
        private void OnlineNews_DownloadNewNews_Thread( boolean bForceCheck )
        {
        	WriteLog("OnlineNews_DownloadNewNews_Thread(): Method Called!");
       	
        	if( !bForceCheck )
        	{
            	// Unless forced, the check is skipped while today is still before the saved
            	// next-check date; an empty or missing date file means the check is due now.
            	String sNextUpdateDate = OnlineNews_LoadNextUpdateDateFromDisk();
            	
            	// compareTo below 0 means today's yyyy-MM-dd text sorts before the saved date, so
            	// the saved day has not arrived yet.
            	if( !sNextUpdateDate.equals("") && GetCurrentDate().compareTo(sNextUpdateDate) < 0 )
            	{
            		WriteLog("OnlineNews_DownloadNewNews_Thread(): Not time to run check yet!");
            		iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_NOT_TIME;
            		return;
            	}
        	}

        	// The old version is read before the download, because the text file is only
        	// overwritten when new news is saved.
        	String sOldVersion = OnlineNews_GetVersionOnDisk();
        	
        	String sFileContentFromServer = DownloadStringFromURL( NEWS_FILE_TYPE_TXT );
        	
        	if( !sFileContentFromServer.equals("") )
        	{
            	String sNewVersion = OnlineNews_GetVersionFromString(sFileContentFromServer);

            	WriteLog("OnlineNews_DownloadNewNews_Thread(): Old Version: " + sOldVersion);
            	WriteLog("OnlineNews_DownloadNewNews_Thread(): New Version: " + sNewVersion);
            	
        		// A forced check downloads again even when the version is unchanged, as long as
        		// the server text yields a version.
        		if( sNewVersion!="" && ( 0 != sNewVersion.compareTo(sOldVersion) || bForceCheck ) )
        		{
                	// The image is fetched before anything is written, so a failed image download
                	// leaves the old files as they were.
                	byte[] byArrayNewImage = DownloadImageFromURL( NEWS_FILE_TYPE_IMAGE );       		
                	
                	if( byArrayNewImage.length > 0 )
                	{
                		WriteLog("OnlineNews_DownloadNewNews_Thread(): New News Version Found!");
                		
                		int iNextUpdateWeekDay = OnlineNews_GetNextUpdateWeekDayFromString(sFileContentFromServer);
                		String sNextUpdateDate = OnlineNews_CalculateNextUpdateDate(iNextUpdateWeekDay);
                		
                		// Files are written in this order: image, text, next date, and then shown
                		// flag 0, so the new news counts as not yet shown.
                		SaveDataToFile(NEWS_FILE_TYPE_IMAGE, byArrayNewImage);
                		SaveStringToFile(NEWS_FILE_TYPE_TXT, sFileContentFromServer);
                		SaveStringToFile(NEWS_FILE_TYPE_DATE, sNextUpdateDate);
                		SaveStringToFile(NEWS_FILE_TYPE_SHOWN, "0");
                		
                		iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_GOT_NEWS;
                		
                		OnlineNews_SetHoursBetween(-1);
                	}
                	else
                	{
                		WriteLog("OnlineNews_DownloadNewNews_Thread(): Couldn't load image from server!");

                		iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_FAILED;
                		
                		// A forced check leaves the schedule alone; an unforced failure tries
                		// again tomorrow.
                		if( !bForceCheck )
                			OnlineNews_SetNextUpdateDateToTomorrow();
                	}
        		}
        		else
        		{
            		WriteLog("OnlineNews_DownloadNewNews_Thread(): There was no new version!");

            		iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_NO_NEWS;

            		if( !bForceCheck )
            		{
                		WriteLog("OnlineNews_DownloadNewNews_Thread(): Update next check date!");
//////////////////////////////////////////////////////////////////////////
            	String sFileType = NEWS_FILE_TYPE_TXT;
            	// With no new version, the next check date comes from the weekday stored in the
            	// local text; for example, a stored "abcdef-3" read on Friday (5) gives 3-5+7=5
            	// days, and an empty local text uses today's weekday, which means a week ahead.
            	String sFileName = BuildFileName( sFileType );
            	String sFileContent = OnlineNews_ReadFile(sFileName);

            	WriteLog("OnlineNews_DownloadNewNews_Thread(): sFileContent: " + sFileContent);
//////////////////////////////////////////////////////////////////////////
       			int  iNextWeekDay;
       			
       			if( !sFileContent.equals("") )
       				iNextWeekDay = OnlineNews_GetNextUpdateWeekDayFromString(sFileContent);
       			else
       				iNextWeekDay = GetWeekDay();
       			
           		String sNextUpdateDate = OnlineNews_CalculateNextUpdateDate(iNextWeekDay);
        		SaveStringToFile(NEWS_FILE_TYPE_DATE,sNextUpdateDate);
            		}
        		}
        	}
        	else
        	{ 
        		WriteLog("OnlineNews_DownloadNewNews_Thread(): Couldn't connect to server (or download file)!");

        		iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_FAILED;  
        		
        		if( !bForceCheck )
        			OnlineNews_SetNextUpdateDateToTomorrow();
        	}
        }
        /////////////////////////////////////////////////////////////////////////
        private void DownloadNewNewsThreadCaller() 
        {
        	WriteLog("DownloadNewNewsThreadCaller(): Method Called!");

        	// Each call starts its own thread; nothing here waits for earlier threads or limits
        	// how many run.
        	new Thread( new Runnable() 
        	{ 
        		public void run()
        		{ 
        			// Reads g_bForceCheck when the thread runs, not when the thread object was
        			// created.
        			OnlineNews_DownloadNewNews_Thread(g_bForceCheck);  
        		} 
            }
            ).start(); 
        }
        /////////////////////////////////////////////////////////////////////////
        public void OnlineNews_DownloadNewNews( boolean bForceCheck )
        {
        	WriteLog("OnlineNews_DownloadNewNews(): Method Called!");
        	
        	g_bForceCheck = bForceCheck;
        	
        	// The status is set on the calling thread before the worker starts, so the previous
        	// result is replaced before any new outcome is written.
        	iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_INITIATED;
        	
        	DownloadNewNewsThreadCaller();
        }
        /////////////////////////////////////////////////////////////////////////
        public void OnlineNews_FlagAsShown()
        {
        	WriteLog("OnlineNews_FlagAsShown(): Method Called!");

        	// Records the show time used by OnlineNews_GetHoursSinceLastShowDate and sets the
        	// shown flag, which a new download resets to 0.
        	String sCurrentTimeAndDate = GetFormattedDateAndTime(new Date());
        	
        	WriteLog("OnlineNews_FlagAsShown(): Date and Time: " + sCurrentTimeAndDate);
        	
        	SaveStringToFile(NEWS_FILE_TYPE_LAST,sCurrentTimeAndDate);
        	
        	SaveStringToFile(NEWS_FILE_TYPE_SHOWN,"1");
        }
        /////////////////////////////////////////////////////////////////////////
        public int OnlineNews_GetDownloadStatus()
        {
        	WriteLog("OnlineNews_GetDownloadStatus(): Download Status " + iOnlineNewsDownloadStatus);
        	
        	return iOnlineNewsDownloadStatus;
        }
        /////////////////////////////////////////////////////////////////////////
        private String OnlineNews_LoadHoursBetweenFromDisk()
        {
		    String sTemp;
		    
        	String sFileName = BuildFileName( NEWS_FILE_TYPE_TIME );

        	// A missing file means "-1", the same value the download path stores after new news; a
        	// file that exists but cannot be read gives "".
        	boolean bResult = new File(sFileName).isFile();
        	
        	WriteLog("OnlineNews_LoadHoursBetweenFromDisk(): File name: " + sFileName);
        	
        	if(bResult)
        	{
            	sTemp = OnlineNews_ReadFile(sFileName);
            	
            	WriteLog("OnlineNews_LoadHoursBetweenFromDisk(): Content: " + sTemp);
        	}
        	else
        	{
        		sTemp = "-1";
        		
        		WriteLog("OnlineNews_LoadHoursBetweenFromDisk(): No File Found!!!");
        	}
    		
        	return sTemp;
        }
        /////////////////////////////////////////////////////////////////////////
        public int OnlineNews_GetHoursBetween()
        {
        	WriteLog("OnlineNews_GetHoursBetween(): Method Called!");

        	String sHours = OnlineNews_LoadHoursBetweenFromDisk();
        	
        	// Integer.parseInt throws NumberFormatException if the stored text is not a whole
        	// number, including the "" returned when a read fails.
        	return Integer.parseInt(sHours);
        }
        /////////////////////////////////////////////////////////////////////////
        private Date ConvertStringToDate( String sDate )
        {
        	Date date;
        	
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		
    		try 
    		{
    			// Parses in the default time zone, the same one GetFormattedDateAndTime writes in;
    			// a parse failure returns null.
    			date = dateFormat.parse(sDate);
    		}
       	    catch( Exception e )
       	    {
       	    	WriteLog("ConvertStringToDate(): Exception " + e.getMessage());
       	    	
       	    	date = null;
       	    }
		
    		return date;
        }
        /////////////////////////////////////////////////////////////////////////
        private Date OnlineNews_LoadLastShowDateFromDisk()
        {
		    String sTemp;
		    Date date;
		    
        	String sFileName = BuildFileName( NEWS_FILE_TYPE_LAST );

        	boolean bResult = new File(sFileName).isFile();
        	if( bResult )
        	{
        		sTemp = OnlineNews_ReadFile(sFileName);
        		
        		WriteLog("OnlineNews_LoadLastShowDateFromDisk(): Content: " + sTemp);
        		
        		date = ConvertStringToDate(sTemp);
	        }
        	else
        	{
        		// With no saved stamp it returns exactly 24 hours ago, so
        		// OnlineNews_GetHoursSinceLastShowDate reports 24, as if the news was shown a day
        		// ago.
        		GregorianCalendar calendar = new GregorianCalendar();
        		//        		
        		calendar.add(Calendar.HOUR, -24);
        		//
        		date = calendar.getTime();
        		        		
        		WriteLog("OnlineNews_LoadLastShowDateFromDisk(): No File Found!!! Created Time Stamp: " + GetFormattedDateAndTime(date));
        	}
    		
        	return date;
        }
        /////////////////////////////////////////////////////////////////////////
        public int OnlineNews_GetHoursSinceLastShowDate()
        {
        	WriteLog("OnlineNews_GetHoursSinceLastShowDate(): Method Called!");

        	Date lastShowDate = OnlineNews_LoadLastShowDateFromDisk();
        	//
        	int iHoursSinceLastShow = 24;
        	//
        	if( lastShowDate != null )
        	{
            	Date dateToday = new Date();
            	// Whole hours, truncated: 5400 seconds since the last show give 1 hour. A stamp in
            	// the future gives a negative count, and an unparseable stamp keeps the default
            	// 24.
            	long lDateDiffSeconds = (dateToday.getTime() - lastShowDate.getTime()) / 1000;
            	
            	long lSecondsInAnHour = 3600;
            	iHoursSinceLastShow = (int)(lDateDiffSeconds / lSecondsInAnHour);
            	
            	WriteLog("OnlineNews_GetHoursSinceLastShowDate(): Current Time: " + GetFormattedDateAndTime(dateToday));
            	WriteLog("OnlineNews_GetHoursSinceLastShowDate(): Diff (hours): " + iHoursSinceLastShow);
        	}
        	
        	return iHoursSinceLastShow;
        }
        /////////////////////////////////////////////////////////////////////////      
        String OnlineNews_LoadShownFromDisk()
        {
        	String sFileName = BuildFileName( NEWS_FILE_TYPE_SHOWN );
        	
        	String sTemp = OnlineNews_ReadFile(sFileName);
        	
        	WriteLog("OnlineNews_LoadShownFromDisk(): Content: " + sTemp);
        	
        	return sTemp;
        }
        /////////////////////////////////////////////////////////////////////////
        public boolean OnlineNews_HasBeenShown()
        {
        	WriteLog("OnlineNews_HasBeenShown(): Method Called!");
        	
        	// True only after OnlineNews_FlagAsShown; "0" after a new download and "" for a
        	// missing file both mean not shown.
        	return OnlineNews_LoadShownFromDisk().equals("1");
        }
        /////////////////////////////////////////////////////////////////////////
        public boolean OnlineNews_HasNews()
        {
        	WriteLog("OnlineNews_HasNews(): Method Called!");
        	
        	//There is news if version file is not empty and image file exists
        	boolean hasNews;
        	
        	// Needs both a stored version, which takes at least six characters of text, and an
        	// image file at the path for the current multiplier, so a change of multiplier can
        	// point at an image file that does not exist.
        	hasNews = !OnlineNews_GetVersionOnDisk().equals("");
        	
        	if( hasNews )
        	{
        		String sFileName = BuildFileName( NEWS_FILE_TYPE_IMAGE );
        	
        		boolean bResult = new File(sFileName).isFile();
        	
        		hasNews = bResult;
        	}
        	
        	return hasNews;
        }
        /////////////////////////////////////////////////////////////////////////         
        public String OnlineNews_GetTextPath()
        {
        	WriteLog("OnlineNews_GetTextPath(): Method Called!");

        	// Returns the path whether or not the file exists; OnlineNews_HasNews tells whether
        	// the files are there.
        	return BuildFileName( NEWS_FILE_TYPE_TXT );
        }
        /////////////////////////////////////////////////////////////////////////         
        public String OnlineNews_GetImagePath()
        {
        	WriteLog("OnlineNews_GetImagePath(): Method Called!");

        	return BuildFileName( NEWS_FILE_TYPE_IMAGE );
        }
        /////////////////////////////////////////////////////////////////////////
        public void OnlineNews_ClearDownloadStatus()
        {
        	WriteLog("OnlineNews_ClearDownloadStatus(): Method Called!");

        	// Lets the engine acknowledge a result; later polls then see IDLE until the next
        	// download starts.
        	iOnlineNewsDownloadStatus = NEWS_DOWNLOADSTATUS_IDLE;
        }
        //////////////////////////////////////////////////////////////////////
		public boolean HasGameInstalled( String sGameName )
		{
			boolean bFound = false;
			
			// Builds the full package name by appending the given name to the fixed prefix, then
			// scans the installed applications for an exact match.
			String sPackageName = "com.zalmevan." + sGameName;
		    
			PackageManager pm = getPackageManager();
	        
			List<ApplicationInfo> packages = pm.getInstalledApplications(0);

		    for(ApplicationInfo packageInfo : packages)
		    {
		    	if( packageInfo.packageName.equals(sPackageName) )
		    	{
		    		bFound = true;
		    		break;
		        }
		    }	
		    
		    return bFound;
		}
		//////////////////////////////////////////////////////////////////////
		public void LocalNotification_DeleteAll()
		{
	        WriteLog("LocalNotification_DeleteAll(): Method Called!");

	        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	         
	        // Cancels every stored alarm intent but keeps the entries and the index, so later
	        // calls go on filling slots in the same rotation.
	        for( int i=0 ; i<NOTIFICATIONS_MAX_COUNT ; i++ )
	        {
	        	if( null!=m_pendingIntent[i] )
	        	{
	        		try
	        		{
	        			am.cancel(m_pendingIntent[i]);
	        		}
	        		catch( Exception e )
	        		{
	        			
	        		}
	        	}
	        }
		}
		//////////////////////////////////////////////////////////////////////
		public void LocalNotification_Set( int iMinutesFromNow, String sMessage )
		{
	        WriteLog("LocalNotification_Set(): Method Called!");

	        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	         
	        // The extras carry the activity title, the message and the slot index to the
	        // AlarmNotification component.
	        Intent intent = new Intent(getBaseContext(), AlarmNotification.class);
	        
	        intent.putExtra("theappname", getTitle().toString());
	        intent.putExtra("themessage", sMessage);
	        intent.putExtra("theid", m_pendingIntentIndex);
	        
	        // Request code slot+1 keeps the ten broadcasts apart, and FLAG_CANCEL_CURRENT cancels
	        // any earlier intent with the same code, so reusing a slot after wrap-around drops the
	        // notification scheduled there before.
	        m_pendingIntent[m_pendingIntentIndex] = PendingIntent.getBroadcast(getBaseContext(), m_pendingIntentIndex+1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        
	        // Minutes are converted to milliseconds in long arithmetic, so 30 minutes adds
	        // 1,800,000 ms; RTC_WAKEUP fires against wall-clock time and may wake the device.
	        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(iMinutesFromNow*60*1000L), m_pendingIntent[m_pendingIntentIndex]);	
	        
	        m_pendingIntentIndex++;
	        
	        // The eleventh call wraps to slot 0 and replaces the first notification's intent.
	        if( m_pendingIntentIndex>=NOTIFICATIONS_MAX_COUNT )
	        	m_pendingIntentIndex = 0;
		}
}
