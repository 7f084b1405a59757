/*
 * Shows a screen of up to three other apps plus one operator entry, all described by assets.
 * ParseAppDescriptionFile fills ItemLinks and ItemStrings from GMG/GMG_App_description.txt before
 * the layout is set; onCreate then walks the four slots and, for each with text, sets its
 * description, an image from the GMG folder and either a printed URL or, when the intent's
 * "dynamic_urls" extra is true, a click handler that opens the URL. Slots without text are hidden.
 * The options menu offers exit and the info screen.
 */
package garlevex.android.minisquadron;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsazo.minisquadron.gamestick.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoreGamesActivity extends Activity
{
	/**
	 * Indexes 0 to 2 are apps 1 to 3 and index 3 is the operator; ItemStrings uses the same order.
	 */
	String[] ItemLinks = new String[4];
	/**
	 * A null entry hides that slot on screen.
	 */
	String[] ItemStrings = new String[4];
	
	TextView AppDescView = null;
	
	String TAG = "MoreGamesActivity";

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		ParseAppDescriptionFile();
		
		Bundle bundle = this.getIntent().getExtras();
		// A missing "dynamic_urls" key counts as false, so URLs are printed as text.
		final boolean follow_links = bundle.getBoolean("dynamic_urls",false);
		
		setContentView(R.layout.more_games_screen);
		
		ImageView[] image_views = new ImageView[4];
		View[] screens = new View[4];
		// Stays null unless the lookup succeeds, which the operator click setup below checks.
		View operator_view = null;
		try
		{

			// set the image for each app listed in the description file
			operator_view = this.findViewById(R.id.linearLayout1);
			image_views[0] = (ImageView)findViewById(R.id.CarouselImageView1);
			image_views[1] = (ImageView)findViewById(R.id.CarouselImageView2);
			image_views[2] = (ImageView)findViewById(R.id.CarouselImageView3);
			image_views[3] = (ImageView)findViewById(R.id.CarouselImageView4);

			screens[0] = findViewById(R.id.gamescreen1);
			screens[1] = findViewById(R.id.gamescreen2);
			screens[2] = findViewById(R.id.gamescreen3);
			screens[3] = findViewById(R.id.gamescreen4);
		}
		catch( Exception e )
		{
			Log.e(TAG, "Error in more games activity");
		}
		
		final TextView[] text_views = new TextView[4];
		final TextView[] url_views = new TextView[4];
		try
		{
			text_views[0] = (TextView)findViewById(R.id.gameDesc1);
			text_views[1] = (TextView)findViewById(R.id.gameDesc2);
			text_views[2] = (TextView)findViewById(R.id.gameDesc3);
			// The fourth description view is the operator text, matching index 3.
			text_views[3] = (TextView)findViewById(R.id.operatortext1);
			
			url_views[0] = (TextView)findViewById(R.id.gameurl1);
			url_views[1] = (TextView)findViewById(R.id.gameurl2);
			url_views[2] = (TextView)findViewById(R.id.gameurl3);
			url_views[3] = (TextView)findViewById(R.id.gameurl4);
		}
		catch( Exception e )
		{
			Log.e(TAG, "Error in more games activity");
		}
		
		for( int i = 0; i < screens.length; i++ )
		{
			if( ItemStrings[i] != null )
			{
				// Slots 0 to 2 load GMG/App1.jpg to App3.jpg and slot 3 loads GMG/Operator.jpg; a
				// missing image gives null, so the text shows with no picture and no click
				// handler.
				Bitmap bm = (i < 3) ? GetBitmapFromAsset("GMG/App" +  (i+1) + ".jpg") :  GetBitmapFromAsset("GMG/Operator.jpg");
				text_views[i].setText( ItemStrings[i] );
				
				// With dynamic links off the URL is printed; with them on the text is blanked and
				// the image carries the link.
				if( !follow_links && ItemLinks[i] != null )
				{
					url_views[i].setText( ItemLinks[i] );
				}
				else
				{
					url_views[i].setText("");
				}
				
				if( bm != null )
				{
					image_views[i].setImageBitmap( bm );
					
					if( follow_links && ItemLinks[i] != null )
					{
						final int index = i;
						// The cloned links and the captured index fix the URL when the listener is
						// made.
						final String urls[] = ItemLinks.clone();
						final Activity activity = this;
						image_views[i].setOnClickListener(
								new View.OnClickListener() 
								{		
									@Override
									public void onClick(View v) 
									{
										if( follow_links )
										{
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( urls[ index ] ) );
											activity.startActivity( intent );
										}
									}
								});
					}
				}
		    }
			else if( screens[i] != null )
			{
			    screens[i].setVisibility(View.GONE);
			}
		}
		
		// The whole operator row also opens link 3, besides its image.
		if( operator_view != null && follow_links && ItemLinks[3] != null )
		{
			final String urls[] = ItemLinks.clone();
			final Activity activity = this;
			operator_view.setOnClickListener(
					new View.OnClickListener() 
					{		
						@Override
						public void onClick(View v) 
						{
							if( follow_links )
							{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( urls[ 3 ] ) );
								activity.startActivity( intent );
							}
						}
					});
		}
	}

	
	public void ParseAppDescriptionFile()
	{
		for( int i = 0; i < 4; i ++ )
		{
			// Descriptions are cleared first, so a slot is shown only when the file supplies its
			// text.
			ItemStrings[i] = null;
		}
		
		AssetManager assets = getAssets();
 
	    try 
	    {
	      InputStream input = assets.open( "GMG/GMG_App_description.txt" );
	      BufferedReader br = new BufferedReader(new InputStreamReader(input));
	      String strLine;
	      
	      while ((strLine = br.readLine()) != null)   
	      {
	    	  Log.d(TAG, strLine);
	    	  ParseAppDescriptionLine(strLine);
	      }
	      
	      
	      input.close();
	    }
	    catch (IOException e) 
	    {
	       // Without the file every description stays null, so all four slots are hidden.
	       Log.e(TAG, "GMG_App_description.txt not present");
	    }
	}
	
	
	void ParseAppDescriptionLine(String line)
	{
		// The key group is lazy, so it stops at the first colon and drops spaces before it; a
		// value that itself contains colons, such as a URL, is kept whole.
		Pattern regex_pattern = Pattern.compile("\\s*(.*?)\\s*:\\s*(.*)\\s*");

		Matcher matcher = regex_pattern.matcher(line);
		
		if( matcher.matches() )
		{
			Log.d(TAG, "Setting:" + matcher.group(1) + " value:" + matcher.group(2) );
			
			if( matcher.group(1).equals("MoreGames-App1") )
			{
				ItemLinks[0] = matcher.group(2);
			}
			else if( matcher.group(1).equals("MoreGames-App2") )
			{
				ItemLinks[1] = matcher.group(2);
			}
			else if( matcher.group(1).equals("MoreGames-App3") )
			{
				ItemLinks[2] = matcher.group(2);
			}
			else if( matcher.group(1).equals("MoreGames-Operator") )
			{
				ItemLinks[3] = matcher.group(2);
			}
		}
				
		// Each line is tried against both forms; description keys use '=' rather than ':', and the
		// value keeps any trailing spaces.
		regex_pattern = Pattern.compile("\\s*(.*?)\\s*=\\s*(.*)\\s*");
	
		matcher = regex_pattern.matcher(line);
		
		if( matcher.matches() )
		{
			if( matcher.group(1).equals("TEXT_ID_MORE_GAMES_APP1_TEXT") )
			{
				ItemStrings[0] = matcher.group(2);
			}
			else if( matcher.group(1).equals("TEXT_ID_MORE_GAMES_APP2_TEXT") )
			{
				ItemStrings[1] = matcher.group(2);
			}
			else if( matcher.group(1).equals("TEXT_ID_MORE_GAMES_APP3_TEXT") )
			{
				ItemStrings[2] = matcher.group(2);
			}
			else if( matcher.group(1).equals("TEXT_ID_MORE_GAMES_OPERATOR_TEXT") )
			{
				ItemStrings[3] = matcher.group(2);
			}
		}
	}
	
	
	
    /**
     * Returns null when the asset can't be opened or can't be decoded; a failed close is ignored.
     */
    private Bitmap GetBitmapFromAsset(String strName)
    {
        AssetManager assetManager = getAssets();
        
        Bitmap bitmap = null;
        
        InputStream istr;
        try 
        {
            istr = assetManager.open(strName);
        } 
        catch (IOException e) 
        {
            return bitmap;
        }
        bitmap = BitmapFactory.decodeStream(istr);
        try
        {
            istr.close();
        }
        catch (IOException e)
        {
        }

        return bitmap;
    }

	@Override	    	
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.context_menu, menu);
	    // Returning true lets the inflated menu be shown.
	    return true;
	}

	@Override	    	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	    case R.id.exititem:
	    	Log.d("gamerender", "exit app6"); 
	        finish();
	        result = true;
	        break;
	    case R.id.aboutitem:
	    	Context context = getApplicationContext();
			Intent intent = new Intent(context, InfoScreen.class); 
			startActivity(intent);
	        result = true;
	        break;
	    default:
	        // Unknown items return false so the system can handle them.
	        result = false;            
	    }
	    
	    return result;
	}
	
}
