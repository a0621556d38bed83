/*
 * A ViewGroup that lays out no children and claims every touch event for itself, logging each
 * interception.
 */
package ralleren.bsd.backseat.classes;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class CustomViewGroup extends ViewGroup  {

	public CustomViewGroup(Context context) {
		super(context);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.v("customViewGroup", "**********Intercepted");
		// Returning true keeps touches from reaching any child.
		return true;
	}

}
