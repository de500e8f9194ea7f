package com.mimelor.soundbird.finchsoundbird;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

/**
 * Application subclass that keeps the application context and resources in statics, so code
 * without a Context of its own can still reach them.
 */
public class AndromoApplication extends AirBopApplication {
	
	//Application context
    private static Context       appContext;
    
    //Memory leak detection
  	@SuppressWarnings("unused")
	private RefWatcher refWatcher;
  	
    //Resources
  	private static Resources	resources;

    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @SuppressWarnings("unused")
	@Override
    public void onCreate() {

    	// Base class setup runs first, before any of the statics below are assigned.
    	super.onCreate();

    	//Initialise memory leak detection
 		refWatcher = RefWatcher.DISABLED;

    	//Get application context
    	appContext = getApplicationContext();
    	
        //Initialise resources reference
        resources = getResources();
        
        //Initialise static AppSettings singleton
        AppSettings appSettings = AppSettings.Holder.INSTANCE;
        AppSettings appSettings2 = AppSettings.Holder.INSTANCE;
        AppSettings appSettings3 = AppSettings.Holder.INSTANCE;
        AppSettings appSettings4 = AppSettings.Holder.INSTANCE;
        
        //Initialise Flurry analytics
        FlurryAgent.setVersionName("5.0.12");
        new FlurryAgent.Builder()
        		.withLogEnabled(false)
        		.withLogLevel(Log.VERBOSE)
        		.withListener(new FlurrySessionListener())
        		.build(
        		                          this, 
//Flurry Analytics config
                                          "YOUR_FLURRY_API_KEY");
        
        //Initialise ad manager
        AdManager adManager = AdManager.getInstance();
        
        //Initialise cache manager
        CacheManager cacheManager = CacheManager.Holder.INSTANCE;
        CacheManager cacheManager2 = CacheManager.Holder.INSTANCE;
    	
    }
    
    /**
     * Get the application context
     * @return the application context
     */
    public static Context getAppContext() {
        // Null until onCreate has run, so callers from attachBaseContext or earlier get null.
        return appContext;
    }
    
    /**
     * Execute base class attach and then install multidex support
     * @param context
     */
    @Override
    protected void attachBaseContext(Context context) {
        // MultiDex.install needs the base context attached, so it must follow
        // super.attachBaseContext. It runs before onCreate so classes in secondary dex files can
        // be loaded there.
        super.attachBaseContext(context);
        MultiDex.install(this);
    }
}
