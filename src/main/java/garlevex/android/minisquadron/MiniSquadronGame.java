/*
 * Registers the game with the core framework: when the application is created, it passes an inner
 * GameBase subclass to SetGame. That game reads "key: value" lines from the GMG.txt asset to
 * decide whether its store button reads "More Games" and opens MoreGamesActivity, or reads "About"
 * and opens InfoScreen. It also runs an orientation listener that shows a toast while the device
 * is held outside a landscape band, switching the listener off and on with OnPause and OnResume.
 * Key events are consumed while GameView.freezeInput is set and passed on otherwise.
 */
package garlevex.android.minisquadron;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.widget.Toast;

import com.garsazo.minisquadron.gamestick.R;
import com.garlevex.android.coregame.CoreGameApp;
import com.garlevex.android.coregame.GameBase;
import com.garlevex.android.coregame.GameView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiniSquadronGame extends CoreGameApp
{
	/**
	 * Either way freezeInput is returned: true consumes the key, false leaves it to the system.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if( GameView.freezeInput )
		{	
			return true;
		}
		
		return GameView.freezeInput;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if( GameView.freezeInput )
		{	
			return true;
		}
		
		return GameView.freezeInput;
	}
	
	@Override
    public void onCreate()
	{
        super.onCreate();
    	// The game object is created after the base application's onCreate has run.
    	SetGame(new MiniSquadron());
    }

    class MiniSquadron extends GameBase
    {

    	public boolean mEnableMoreGamesButton 		= false;
    	public boolean mDynamicMoreGamesButton 		= false;
    	
    	OrientationEventListener mOrientationListener;
    	Toast mToast;
    	
        @Override
		protected void OnInit() 
        {
        	mSettings.UseOpenFeint = false;
        	mSettings.UseBlueToothDiscovery = false; 
        }
        
    	@Override
    	protected void InitialiseGame()
    	{
    		// Must run first: the flags it sets choose the button label below and the screen
    		// OnInfoButtonPressed opens.
    		ParseGMGFile();
    		
    		if( mEnableMoreGamesButton )
    		{
    			// The override is on in both branches; only the label differs.
    			mSettings.mStoreButtonOverride = true;
    			mSettings.mStoreButtonTextOverride = "More Games";
    		}
    		else
    		{
    			mSettings.mStoreButtonOverride = true;
	        	mSettings.mStoreButtonTextOverride = "About";
    		}
    		
    		// Final so the anonymous listener can build its toast with it.
    		final Context game_context = mGameActivity;
    		
    		mOrientationListener = new OrientationEventListener(game_context, SensorManager.SENSOR_DELAY_NORMAL)
    		{

    	        @Override
    	        public void onOrientationChanged(int orientation) 
    	        {
    	        	// ORIENTATION_UNKNOWN (e.g. lying flat) and 225 to 315 degrees count as
    	        	// landscape and hide the warning. Outside that band the toast is shown once.
    	        	// mToast stays set, which blocks repeats until the band is re-entered.
    	        	if( orientation == ORIENTATION_UNKNOWN || (orientation >= 225 &&  orientation <= 315) )
    	        	{
    	        		if( mToast != null)
    	        		{
    	        			mToast.cancel();
    	        			mToast = null;
    	        		}
    	        	}
    	        	else
    	        	{
    	        		if( mToast == null )
    	        		{
    	        			mToast = Toast.makeText(game_context, "MiniSquadron can only be played in landscape mode", Toast.LENGTH_SHORT);
    	        			mToast.show();
    	        		}
    	        	}
    	        }
    		};
    		
    		// Without an orientation sensor the listener stays off and no warning appears.
    		if(mOrientationListener.canDetectOrientation())
    		{
    			mOrientationListener.enable();
    		}
    		
    		super.InitialiseGame();
    	}
    

    	@Override
    	public void OnPause()
    	{
    		// Null check covers a pause before InitialiseGame has made the listener; disabling
    		// stops sensor updates while paused.
    		if( mOrientationListener != null )
    		{
    			mOrientationListener.disable();
    		}
    		
    		super.OnPause();
    	}
    	
    	@Override
    	public void OnResume()
    	{
    		if( mOrientationListener != null )
    		{
    			mOrientationListener.enable();
    		}
    		
    		super.OnResume();
    	}
    	
    	@Override
    	public void OnStoreButtonPressed()
    	{
    		// The store button and the info button open the same screen.
    		OnInfoButtonPressed();
    	}
    	
    	@Override
    	public void OnInfoButtonPressed()
    	{
    		Context context = MiniSquadronGame.this.getApplicationContext();
			if( mEnableMoreGamesButton )
			{
				Intent intent = new Intent(context, MoreGamesActivity.class); 
				// Tells MoreGamesActivity to turn images into link buttons instead of printing
				// URLs as text.
				intent.putExtra("dynamic_urls", mDynamicMoreGamesButton);
				mGameActivity.startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(context, InfoScreen.class); 
				mGameActivity.startActivity(intent);
			}

    	}
    	
    	@Override	    	
    	public void OnCreateOptionsMenu(Menu menu)
    	{    		
    	    MenuInflater inflater = mGameActivity.getMenuInflater();
    	    inflater.inflate(R.menu.context_menu, menu);
    	}
    	
    	@Override	    	
    	public boolean OnOptionsItemSelected(MenuItem item)
    	{
    		// 1 marks a handled item; unknown items leave 0, so false is returned and the caller
    		// may handle them.
    		int result = 0;
    		
    	    // Handle item selection
    	    switch (item.getItemId()) 
    	    {
    	    case R.id.exititem:
    	    	Log.d("gamerender", "exit app5"); 
    	        mGameActivity.finish();
    	        result = 1;
    	        break;
    	    case R.id.aboutitem:
    	    	Context context = MiniSquadronGame.this.getApplicationContext();
				Intent intent = new Intent(context, InfoScreen.class); 
				mGameActivity.startActivity(intent);
    	        result = 1;
    	        break;         
    	    }
    	    
    	    return (result == 1);
    	}
    	

    	
    	// Reads the "More Games" settings from GMG.txt in the assets
    	public void ParseGMGFile()
		{
			// A missing file is logged and leaves both flags false, giving the About button.
			AssetManager assets = mGameActivity.getAssets();
	 
		    try 
		    {
		      InputStream input = assets.open( "GMG.txt" );
		      BufferedReader br = new BufferedReader(new InputStreamReader(input));
		      String strLine;
		      
		      while ((strLine = br.readLine()) != null)   
		      {
		    	  Log.d(TAG, strLine);
		    	  // Later lines with the same key overwrite earlier ones.
		    	  ParseGMGLine(strLine);
		      }
		      
		      input.close();
		    }
		    catch (IOException e) 
		    {
		       Log.e(TAG, "GMG.txt not present");
		    }
		}    	
    	
    	void ParseGMGLine(String line)
		{
			// Both groups are greedy: the key runs to the last colon and keeps spaces before it,
			// and the value keeps trailing spaces, so "MoreGames-Enabled: true" gives
			// "MoreGames-Enabled" and "true", while "MoreGames-Enabled : true" gives a key with a
			// trailing space that matches neither setting.
			Pattern regex_pattern = Pattern.compile("\\s*(.*)\\s*:\\s*(.*)\\s*");

			Matcher matcher = regex_pattern.matcher(line);
			
			if( matcher.matches() )
			{
				Log.d(TAG, "Setting:" + matcher.group(1) + " value:" + matcher.group(2) );
				
				if( matcher.group(1).equals("MoreGames-Enabled") )
				{
					// Only the exact lowercase "true" enables; any other value, "True" included,
					// sets false.
					boolean is_true = matcher.group(2).equals("true");
					if( is_true )
					{
						Log.d(TAG, "MoreGames-Enabled is true" );
					}
					else
					{
						Log.d(TAG, "MoreGames-Enabled is false" );
					}
					mEnableMoreGamesButton = is_true;			
				}
				
				else if( matcher.group(1).equals("MoreGames-Dinamic") )
				{
					boolean is_true = matcher.group(2).equals("true");
					if( is_true )
					{
						Log.d(TAG, "MoreGames-Dinamic is true" );
					}
					else
					{
						Log.d(TAG, "MoreGames-Dinamic is false" );
					}
					mDynamicMoreGamesButton = is_true;	
				}
			}
		}
    }
}
