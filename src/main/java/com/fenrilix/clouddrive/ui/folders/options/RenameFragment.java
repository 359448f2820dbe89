/*
 * Edits a file's display name, checks it, and then asks for the rename by posting an action event
 * from a pool thread. The result comes back as a RenameVirtualFileResponse on the main-thread bus.
 * That handler re-enables the form and then either shows a failure toast or tells the host it is
 * done. isLoading marks an outstanding request and survives recreation through saved state, so the
 * form stays disabled until the response arrives. The fragment is registered on the bus only
 * between onCreateView and onDestroyView, so responses are handled only while its views exist.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.MainThreadBus;
import com.fenrilix.clouddrive.service.events.SafeClientApiSimpleAction;
import com.fenrilix.clouddrive.service.events.fileops.RenameVirtualFileResponse;
import com.fenrilix.clouddrive.utils.CommonUtils;
import com.fenrilix.clouddrive.utils.FenriLixThreadPool;
import com.squareup.otto.Subscribe;

public class RenameFragment extends Fragment {
	
	/**
	 * Characters the input filter refuses, including carriage return and newline, so the name
	 * stays on one line.
	 */
	private final static String DISABLED_SPECIAL_CHARS = "/:?\"<>|*\r\n";
	
    private EditText editText;
    private Button okButton;
    private TextView errorMessageTV;

    private ProgressBar progressBar;
    /**
     * Set when a request is sent and cleared when its response arrives; saved in
     * onSaveInstanceState so a recreated view stays disabled.
     */
    private boolean isLoading = false;

    private OnRenameFragmentListener listener;
    private final MainThreadBus bus = BusProvider.getInstance();

    /**
     * Compared with the trimmed input to detect that nothing changed.
     */
    private String oldName;

    /**
     * The internal name identifies the stored record to rename, and the file name is the editable
     * display name.
     */
    public static RenameFragment newInstance(String fileName, String shareId, String internalName, String parentId) {
    	RenameFragment fragment = new RenameFragment();
		Bundle args = new Bundle();
		args.putString("EXTRAS_FILE_NAME", fileName);
		args.putString("EXTRAS_SHARE_ID", shareId);
		args.putString("EXTRAS_INTERNAL_NAME", internalName);
		args.putString("EXTRAS_PARENT_ID", parentId);
		fragment.setArguments(args);
        
		return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails at once with a message
        // naming the context.
        try {
        	listener = (OnRenameFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRenameFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rename, container, false);
        editText = (EditText) view.findViewById(R.id.edittext);
        okButton = (Button) view.findViewById(R.id.okButton);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        errorMessageTV = (TextView) view.findViewById(R.id.errorMessageTV);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Defaults to an empty string so the lastIndexOf and length calls below cannot hit null.
        oldName = getArguments().getString("EXTRAS_FILE_NAME", "");
        if (savedInstanceState == null) {
            editText.setText(oldName);

            // select all text before the last '.' if there is
            int index = oldName.lastIndexOf(".");
            try { // setSelection may cause exceptions
                // For "report.pdf" the last dot is at 6, so "report" (0 to 6) is selected and the
                // extension stays untouched; for "notes" the index is -1 and the whole name is
                // selected.
                if (index == -1) {
                    editText.setSelection(0, oldName.length());
                } else {
                    editText.setSelection(0, index);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // Show soft keyboard immediately
            boolean requestOK = editText.requestFocus();
            // The keyboard is requested only when the field actually took focus.
            if (requestOK) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

        } else {
            // restore original state everytime this activity is recreated
            isLoading = savedInstanceState.getBoolean("EXTRA_LOADING_IN_PROGRESS", false);
        }

        // Disables editing and OK and shows the progress bar when a request was pending at the
        // time state was saved.
        enableActionButtons(!isLoading);

        // Registered after the views are assigned, because the response handler calls
        // enableActionButtons on them.
        bus.register(this);

        // handle ENTER action of the soft keyboard
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action runs the same checks as the OK button; returning true
                // consumes it, and other actions pass through.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndConfirm();
                    return true;
                } else {
                    return false;
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndConfirm();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClosedWithoutChange();
            }
        });
        
        // Rejects the whole inserted chunk if any character in it is disabled; pasting "a/b"
        // inserts nothing. Returning null accepts the input unchanged.
        InputFilter specialCharsFilter = new InputFilter() {
        	@Override
        	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        		for (int i = start; i < end; i++) {	
        			if (DISABLED_SPECIAL_CHARS.contains(Character.toString(source.charAt(i)))) {
        				return "";
        			}
        		}
        		return null;
        	}
        };
        
        // The second filter caps the name at 255 characters.
        editText.setFilters(new InputFilter[] { specialCharsFilter, new InputFilter.LengthFilter(255)});
        
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_LOADING_IN_PROGRESS", isLoading);
    }

    @Override
    public void onDestroyView() {
        // Unregistering with the view stops responses from reaching views that no longer exist.
        bus.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
    	// Dropped so the fragment does not keep the detached activity.
    	listener = null;
        super.onDetach();
    }

    @Subscribe
    public void onRenameVirtualFileResponse(RenameVirtualFileResponse renameVirtualFileResponse) {
        // Re-enabled before branching, so after a failure the form stays editable for another try.
        enableActionButtons(true);
        isLoading = false;
        if (renameVirtualFileResponse.getError() != null) {
            Toast.makeText(getActivity(), R.string.options__rename_failed, Toast.LENGTH_LONG).show();
        } else {
        	listener.onNameChanged();
        }
    }

    private void checkAndConfirm() {
        // Surrounding spaces are removed first, so " a.txt " is checked and sent as "a.txt".
        String newName = editText.getText().toString().trim();
        String parentId = getArguments().getString("EXTRAS_PARENT_ID");
        
        // Checking input content
        if (TextUtils.isEmpty(newName)) {
            editText.setError(getString(R.string.options__rename_cannot_be_empty));
            errorMessageTV.setVisibility(View.GONE);
            return;
        }
        
        // Checking file extension
        if (newName.lastIndexOf(".") == 0) {
            editText.setError(getString(R.string.options__rename_cannot_be_empty));
            errorMessageTV.setVisibility(View.GONE);
            return;
        }
        
        // Checking network
        if (!CommonUtils.isConnected(getActivity())) {
            errorMessageTV.setVisibility(View.VISIBLE);
            errorMessageTV.setText(R.string.options__rename_offline);
            return;
        }
        
        // No newName change
        if (newName.equals(oldName)) {
        	// An unchanged name closes the form without sending any request.
        	listener.onClosedWithoutChange();
        	return;
        }
        
        // Checking file duplicate
        if (DatabaseHelpers.isVirtualFileDuplicate(getActivity(), parentId, newName)) {
        	String duplicateError = String.format(getString(R.string.options__file_duplicate), newName);
            editText.setError(duplicateError);
            errorMessageTV.setVisibility(View.GONE);
            return;
        }
        
        // isLoading is set before the request goes out, so state saved during the wait keeps the
        // form disabled.
        errorMessageTV.setVisibility(View.GONE);
        isLoading = true;
        enableActionButtons(false);
        renameFile(newName);
    }


    /**
     * Loads the stored record by its internal name and sets the new public name on that object.
     * The modified record is then handed to a pool task.
     */
    private void renameFile(String newName) {
        String fileOldName = getArguments().getString("EXTRAS_INTERNAL_NAME");
        RfVirtualFile virtualFile = VirtualFilesDBA.getVirtualFile(getActivity(), fileOldName);
        virtualFile.publicName = newName;
        FenriLixThreadPool.post(new SafeRenameRequestTask(virtualFile));
    }

    /**
     * Static, so a queued task holds only the record and not the fragment.
     */
    private static class SafeRenameRequestTask implements Runnable {

        RfVirtualFile virtualFile;

        public SafeRenameRequestTask(RfVirtualFile virtualFile) {
            super();
            this.virtualFile = virtualFile;
        }

        @Override
        public void run() {
            // Runs on a pool thread and posts the rename action on the bus returned by
            // getBBusInstance, not on the main-thread bus the fragment listens to.
            BusProvider.getBBusInstance().post(new SafeClientApiSimpleAction(virtualFile, SafeClientApiSimpleAction.ACTION_RENAME));
        }

    }

    private void enableActionButtons(boolean enable) {
        editText.setEnabled(enable);
        okButton.setEnabled(enable);
        // INVISIBLE keeps the progress bar's layout space, so the form does not shift when loading
        // starts or ends.
        progressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Implemented by the hosting activity; both callbacks end the rename screen in RenameActivity.
     */
    public interface OnRenameFragmentListener {
        void onNameChanged();
        void onClosedWithoutChange();
    }
    
}
