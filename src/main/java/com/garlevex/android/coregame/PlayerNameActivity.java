/*
 * Full-screen name entry screen driven by a game controller: a text field capped at MAX_LENGTH
 * characters and an OK button, with a listener keeping keyboardshown in step with the soft
 * keyboard. While the keyboard is hidden, controller A is rewritten to X and acts on whatever has
 * focus, and B is rewritten to BACK. Pressing A on the OK button stores the text through
 * GameBase.SetDefaultPlayerName and closes the screen.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class PlayerNameActivity extends Activity implements View.OnClickListener
{
	 private static final int MAX_LENGTH = 11;
	EditText txtInputData;
	Button btnTextOk;

	SoftKeyboardStateHelper softKeyboardStateHelper;
	/**
	 * Starts true and is then updated by the soft-keyboard listener; the controller remapping only
	 * applies while it is false.
	 */
	boolean keyboardshown = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
           super.onCreate(savedInstanceState);
    		try
    		{
    
    			WindowManager.LayoutParams windowLayoutParams = 
    					super.getWindow().getAttributes(); 
    			windowLayoutParams.flags |= 
    					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    					
    			
    			super.getWindow().setAttributes(windowLayoutParams);
    	        
              setContentView (R.layout.textinput);
              txtInputData =(EditText)findViewById(R.id.txtInputData);
              
              InputFilter[] FilterArray = new InputFilter[1];
              // Input longer than 11 characters is cut to the first 11 as it is typed or pasted.
              FilterArray[0] = new InputFilter.LengthFilter(MAX_LENGTH);
              
              txtInputData.setFilters(FilterArray);
              
              btnTextOk=(Button)findViewById(R.id.btnTextOk);
              btnTextOk.setOnClickListener(this);
                   
    		}
    		catch (Exception e)
    		{
              // A failure during layout setup is only printed; creation continues with the
              // keyboard listener below.
              e.printStackTrace();                  
    		}

		softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.layout_playerNameAct));
		softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener()
		{
			
			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx)
			{
				Log.d("keyevent", "onSoftKeyboardOpened");
				keyboardshown = true;
			}

			@Override
			public void onSoftKeyboardClosed()
			{
				Log.d("keyevent", "onSoftKeyboardClosed");
				keyboardshown = false;
			}
		});

	}



	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	    

		Log.d("keyevent", "keycode value is = "+keyCode);

        	// A on the focused OK button while the keyboard is hidden confirms the entry: the
        	// button is disabled, the keyboard hidden, the text saved as the default player name
        	// and the screen closed.
        	if(keyCode == KeyEvent.KEYCODE_BUTTON_A && !keyboardshown
        			&& btnTextOk.hasFocus())
		{
		
			keyCode = KeyEvent.KEYCODE_BUTTON_X;

			btnTextOk.setEnabled(false);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			getWindow().getDecorView();
			imm.hideSoftInputFromWindow(btnTextOk.getApplicationWindowToken(), 0);
		
			
			GameBase.SetDefaultPlayerName(txtInputData.getText().toString());
			finish();
			Log.d("keyevent", "SHOULD SWAP TO X Up");						
		}
        	else if(keyCode == KeyEvent.KEYCODE_BUTTON_A && !keyboardshown
        			&& txtInputData.hasFocus())
		{
			
			keyCode = KeyEvent.KEYCODE_BUTTON_X;
		
			// A on the focused text field while the keyboard is hidden brings the soft keyboard up
			// for editing.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(findViewById(R.id.txtInputData), 0);


		}	
        
        	// With the keyboard hidden, B reaches the default handling as BACK; every other key,
        	// including A rewritten to X, passes through as it now stands.
        	return super.onKeyDown(keyCode==KeyEvent.KEYCODE_BUTTON_B && !keyboardshown ? KeyEvent.KEYCODE_BACK : keyCode, event);
        }
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BUTTON_A && !keyboardshown)
		{
			Log.d("keyevent", "SHOULD SWAP TO X Down");
			
			keyCode = KeyEvent.KEYCODE_BUTTON_X;
		}
		
		// A real BACK key-up is consumed while the keyboard is hidden, whereas B, rewritten to
		// BACK below, still reaches the default back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && !keyboardshown)
		{
			return true;
		}
		
		return super.onKeyUp(keyCode == KeyEvent.KEYCODE_BUTTON_B && !keyboardshown ? KeyEvent.KEYCODE_BACK : keyCode, event);

	}


	@Override
	public void onClick(View v)
    {
	}

}
