/*
 * Activity that only shows the info_screen layout, opened from the About menu items and the game's
 * info button.
 */
package garlevex.android.minisquadron;

import android.app.Activity;
import android.os.Bundle;

import com.garsazo.minisquadron.gamestick.R;

public class InfoScreen extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info_screen);
	}
	
}
