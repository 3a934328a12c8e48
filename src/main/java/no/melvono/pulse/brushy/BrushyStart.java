/*
 * Hosts the brushing timer screen: it makes a BrushyView the whole content, copies the user's
 * preferences into that view and into its own touch flags on each resume, and builds a menu for
 * settings, help and exit, plus start or stop when a tap is not set to do that. The view reads
 * TOUCHTOSTART and TOUCHTOEND back from this activity on every tap, so the two share those flags.
 * Pausing stops any running session and releases its wake lock.
 */
package no.melvono.pulse.brushy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class BrushyStart extends Activity {

	private static final String TAG = "BrushyStart";
	private AlertDialog help;
	
	private BrushyView view;
	
	
	
	private static final String PREFS_NAME = "BrushyPrefs";
	
	/**
	 * These stay false until processPrefs runs in onResume; BrushyView.onTouchEvent reads them to
	 * decide whether a tap starts or stops the session.
	 */
	public boolean TOUCHTOSTART = false;
	public boolean TOUCHTOEND = false;
	
	private String stopString;

	private String startString;

	private String exitString;

	private String helpString;

	private String settingsString;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.v(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
		
		// Menu titles are cached because onMenuItemSelected tells items apart by comparing their
		// titles to these strings.
		settingsString = getResources().getString(R.string.menu_settings);
		helpString = getResources().getString(R.string.menu_help);
		exitString = getResources().getString(R.string.menu_exit);
		startString = getResources().getString(R.string.menu_start);
		stopString = getResources().getString(R.string.menu_stop);
        view =  new BrushyView(this);
        view.setWillNotDraw(false);
        setContentView(view);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        
        // The help dialog is built once here and only shown later from the help menu item.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Brushy can help you to improve your teeth " +
				"brushing\n\n" +
				"To start, just tap the screen. \n" +
				"After a short preparation countdown, Brushy will show you which " +
				"area of your mouth you should brush (highlighted area) " +
				"and how long. When the next area is highlighted, it is time for " +
				"you to brush that area in your mouth.\n\n" +
				"You can interrupt the countdown by tapping the screen again.");
		
		help= builder.create();
		
    	
    }
    
    public void processPrefs( BrushyView view ) {
		Log.v(TAG,"processing Preferences");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences are stored as strings, so a value that is not a whole number makes valueOf
		// throw below; with nothing stored, the session is 120 seconds with a 5-step preparation.
		String brush = settings.getString("brushingtime", "120");
		String prep = settings.getString("preparationtime", "5");
		view.COUNTERSECONDS = Long.valueOf(brush);
		view.PRECOUNT = Integer.valueOf(prep);
		TOUCHTOSTART = settings.getBoolean("touchtostart", true);
		TOUCHTOEND = settings.getBoolean("touchtoend", true);
    }
    
    
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stopping here resets the session to not running, so returning to the app shows the idle
    	// screen.
    	view.killWakeHolder();
    }



	@Override
	protected void onResume() {
		Log.v(TAG,"onResume");
		// Reading again on every resume picks up changes made in BrushyPreferences.
		processPrefs(view);
		super.onResume();

		view.postInvalidate();

	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear(); //to avoid multiple adds
        
        Log.d(TAG, "onCreateOptionsMenu. TOUCHTOEND: "+TOUCHTOEND+", TOUCHTOSTART: "+TOUCHTOSTART);
        		
        // Start and stop are offered only when a tap is not set to do the same thing, and only the
        // one that fits the current running state.
        if (view != null ){
        	if (view.isRunning() && !TOUCHTOEND) {
        		menu.add(stopString);
        	}
        	if (!view.isRunning() && !TOUCHTOSTART) {
        		menu.add(startString);
        	}
        }
      
        
        menu.add(settingsString); 
        menu.add(helpString);
        menu.add(exitString);
        
              
        return (super.onCreateOptionsMenu(menu));
    }
    
    
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	
		// Titles that match nothing go to the superclass; every matched item reports the event as
		// handled.
		boolean result  = true;
		
		if (item.getTitle().equals(settingsString)) {
			Log.d(TAG, "setting menu activated");
			startActivity(new Intent(this, BrushyPreferences.class));
		} else if (item.getTitle().equals(helpString)) {
			Log.d(TAG, "help menu activated");
			help.show();
		} else if (item.getTitle().equals(exitString)){
			Log.d(TAG, "exit menu activated");
			finish();
		}  else if (item.getTitle().equals(stopString)){
			Log.d(TAG, "stop menu activated");
			view.stopCounter();
		}  else if (item.getTitle().equals(startString)){
			Log.d(TAG, "start menu activated");
			view.startCounter();
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}


    
    
}
