package ralleren.bsd.backseat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import ralleren.bsd.backseat.R;

import java.io.Serializable;
import java.util.List;

public class ApplicationSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    //----------------------------------------
    // static fields
    //----------------------------------------
    private static final String ARG_LIST_APPS = "LIST";


    //----------------------------------------
    // fields
    //----------------------------------------

    private Listener listener;
    private ArrayAdapter<ApplicationIdentifier> listAdapter;

    public ApplicationSelectionDialog() {
    }

    /**
     * The dialog will create a DataWrapper wrapping around the ApplicationIdentifier collection
     *
     * @param applicationIdentifierList The list of applications to display
     * @return The new dialog
     */
    public static ApplicationSelectionDialog newInstance(List<ApplicationIdentifier> applicationIdentifierList) {
        ApplicationSelectionDialog dialog = new ApplicationSelectionDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARG_LIST_APPS, new DataWrapper(applicationIdentifierList));

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Build the view used for the dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_application_selection, null);

        //Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        builder.setTitle(getActivity().getString(R.string.select_application));

        //Setup the list view
        ListView lvAppList = (ListView) view.findViewById(R.id.available_readers_list);
        listAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_row_application);
        lvAppList.setAdapter(listAdapter);
        lvAppList.setOnItemClickListener(this);

        //Setup the cancel button
        builder.setNegativeButton("Cancel", this);
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onApplicationSelected(null);
        dialog.dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A fragment that asked sets itself as the target; an activity host is the listener itself
            listener = (Listener) (getTargetFragment() != null ? getTargetFragment() : activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ApplicationSelectionDialog Listener");
        }

    }


    @Override
    public void onStart() {
        super.onStart();

        //Reset the list view
        listAdapter.clear();
        //Get the data from the arguments
        DataWrapper dataWrapper = (DataWrapper) getArguments().getSerializable(ARG_LIST_APPS);
        List<ApplicationIdentifier> applicationIdentifiers = null;

        if (dataWrapper != null) {
            applicationIdentifiers = dataWrapper.getApplicationIdentifiers();
        }
        //Add the data to the listview
        if (applicationIdentifiers != null) {
            for (ApplicationIdentifier applicationIdentifier : applicationIdentifiers) {
                listAdapter.add(applicationIdentifier);
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Invoked when the user selects an application
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //Retrieve the application that was selected
        ApplicationIdentifier application = (ApplicationIdentifier) parent.getItemAtPosition(position);
        //Callback to whoever initiated this dialog
        listener.onApplicationSelected(application);
        dismiss();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Serializable wrapper around the ApplicationIdentifier list so it can be passed in the arguments bundle
     */
    public static class DataWrapper implements Serializable {
        private final List<ApplicationIdentifier> applicationIdentifiers;

        public DataWrapper(List<ApplicationIdentifier> applicationIdentifiers) {
            this.applicationIdentifiers = applicationIdentifiers;
        }

        public List<ApplicationIdentifier> getApplicationIdentifiers() {
            return applicationIdentifiers;
        }
    }

    /**
     * Receives the application chosen in the dialog, or null when cancelled
     */
    public interface Listener {
        void onApplicationSelected(ApplicationIdentifier applicationIdentifier);
    }
}
