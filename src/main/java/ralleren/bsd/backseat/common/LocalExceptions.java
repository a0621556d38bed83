/*
 * Shows a message to the user either as a long Toast or as an indefinite Snackbar with a DISMISS
 * action, depending on which UI handles the caller passes in.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.widget.Toast;

public class LocalExceptions {

    Context                     mcontext;
    CoordinatorLayout           coordinatorLayout;

    /**
     * A null message shows nothing; a non-null layout gives a Snackbar whatever the context; a
     * null layout gives a Toast only when the context is non-null, and nothing when both are null.
     */
    public void LogException(Context context, CoordinatorLayout coordinatorLayout, String snackbar){
        try {

            // Both fields are overwritten on every call, so they reflect only the most recent
            // caller.
            this.coordinatorLayout  = coordinatorLayout;
            this.mcontext           = context;

            if(snackbar != null){
                if(coordinatorLayout==null){
                    if(context !=null){
                        StaticFunctions.showToast(snackbar, Toast.LENGTH_LONG);
                    }

                } else {

                    StaticFunctions.createSnackBar(coordinatorLayout, snackbar, "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
                }
            }

        } catch (Exception e){
            // Errors are logged under the "LogException" tag and swallowed, so the caller never
            // sees them.
            Log.d("LogException",e.toString());
            e.printStackTrace();

        }

    }

}
