/*
 * The start command's launcher (see README): starts the app under Robolectric through Host and
 * prints what the main screen holds.
 */
package enginestub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app through Host, then prints its content view tree with each view's class, id,
 * visibility, focus and text.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLauncher {
	
	@Test
	public void start() throws Exception {
		View content = Host.start().get().findViewById(android.R.id.content);
		System.out.println("Main screen:");
		print(content, "  ");
	}
	
	static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
		String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + " " + visibility + (view.isFocused() ? " focused" : "") + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
