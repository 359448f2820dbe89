/*
 * Shows a progress dialog while a public-link request for one virtual file travels over the shared
 * event bus, then switches to a finished view once a CreatePublicLinkResponse arrives. The request
 * is built from the token, internal name, share id and domain that newInstance stores in the
 * arguments, and it is posted only when the dialog is first created. A requestIsRunning flag is
 * saved across recreation and decides, through changeViewsState, whether the waiting or the
 * finished layout is shown. A non-empty link is copied to the clipboard; an empty one brings a
 * toast and closes the dialog. The OK button reports back to the host activity through
 * CreatePublicLinkDialogListener.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.MainThreadBus;
import com.fenrilix.clouddrive.service.events.fileops.CreatePublicLinkRequest;
import com.fenrilix.clouddrive.service.events.fileops.CreatePublicLinkResponse;
import com.squareup.otto.Subscribe;

public class CreatePublicLinkDialogFragment extends DialogFragment {
    private static final String ARG_TOKEN = "token";
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_INTERNALNAME = "internalName";
    private static final String ARG_SHARE_ID = "shareId";
    /**
     * Bundle key for requestIsRunning, so a dialog recreated after the response keeps its finished
     * state instead of falling back to the waiting layout.
     */
    private static final String EXTRAS__REQUEST_IS_RUNNING = "EXTRAS__REQUEST_IS_RUNNING";

    private Button cancelButton;
    private ProgressBar progressBar;
    private ImageView successIV;
    private TextView titleTV;
    private TextView subtitleTV;
    private Button okButton;

    private CreatePublicLinkDialogListener listener;
    private MainThreadBus bus = BusProvider.getInstance();

    /**
     * Starts true because a freshly created dialog posts its request at once; only
     * onCreatePublicLinkResponse sets it to false.
     */
    boolean requestIsRunning = true;

    /**
     * rfVirtualFile must be non-null, since its internal name and share id are copied into the
     * arguments here; only these strings reach the request, not the object.
     */
    public static CreatePublicLinkDialogFragment newInstance(String token, RfVirtualFile rfVirtualFile, String domain) {
        CreatePublicLinkDialogFragment fragment = new CreatePublicLinkDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        args.putString(ARG_INTERNALNAME, rfVirtualFile.internalName);
        args.putString(ARG_SHARE_ID, rfVirtualFile.shareId);
        args.putString(ARG_DOMAIN, domain);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CreatePublicLinkDialogListener; otherwise the failed
        // cast is rethrown with a message naming the activity.
        try {
            listener = (CreatePublicLinkDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CreatePublicLinkDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_create_public_link_dialog, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        successIV = (ImageView) view.findViewById(R.id.successIV);
        titleTV = (TextView) view.findViewById(R.id.titleTV);
        subtitleTV = (TextView) view.findViewById(R.id.subtitleTV);
        okButton = (Button) view.findViewById(R.id.okButton);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        // Registered before posting so the fragment is already listening when the response is
        // delivered; it is unregistered in onDestroy.
        bus.register(this);

        // Only the first creation posts a request; after recreation the saved flag is restored
        // instead, so the link is not requested twice. A missing flag defaults to true.
        if (savedInstanceState == null) {
            CreatePublicLinkRequest request = new CreatePublicLinkRequest(
                    getArguments().getString(ARG_TOKEN),
                    getArguments().getString(ARG_INTERNALNAME),
                    getArguments().getString(ARG_SHARE_ID),
                    getArguments().getString(ARG_DOMAIN));
            bus.post(request);
        } else {
            requestIsRunning = savedInstanceState.getBoolean(EXTRAS__REQUEST_IS_RUNNING, true);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            listener.onPublicLinkConfirmed();
            dismissAllowingStateLoss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });


        // Applied after the flag is settled, so a recreated dialog shows the state it had when it
        // was saved.
        changeViewsState(requestIsRunning);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRAS__REQUEST_IS_RUNNING, requestIsRunning);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onCreatePublicLinkResponse(CreatePublicLinkResponse response) {
        // The finished layout is applied before the link is checked; an empty link then closes the
        // dialog straight away.
        requestIsRunning = false;
        changeViewsState(requestIsRunning);

        String fullLink = response.getFullLink();
        // A null or empty link counts as failure: a toast is shown and the dialog is dismissed
        // without waiting for the user.
        if (!TextUtils.isEmpty(fullLink)) {
            // The link becomes the primary clip under the label "Public Link", replacing whatever
            // the clipboard held.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Public Link", fullLink);
            clipboard.setPrimaryClip(clip);
        } else {
            Toast.makeText(getActivity(), R.string.options__link_failed,
                    Toast.LENGTH_LONG).show();
            dismissAllowingStateLoss();
        }
    }

    /**
     * While running, only the progress bar and waiting texts show, OK is hidden and Cancel is
     * disabled, so the user cannot leave mid-request; once finished, the success icon and OK
     * appear and Cancel turns into a back button.
     */
    private void changeViewsState(boolean requestIsRunning) {
        if (requestIsRunning) {
            progressBar.setVisibility(View.VISIBLE);
            successIV.setVisibility(View.GONE);
            titleTV.setText(R.string.options__creating_link);
            subtitleTV.setText(R.string.options__please_wait);
            okButton.setEnabled(false);
            okButton.setVisibility(View.INVISIBLE);
            cancelButton.setEnabled(false);
            cancelButton.setText(R.string._cancel);
        } else {
            progressBar.setVisibility(View.GONE);
            successIV.setVisibility(View.VISIBLE);
            titleTV.setText(R.string.options__success);
            subtitleTV.setText(R.string.options__link_placed);
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(true);
            cancelButton.setText(R.string.options__back);
        }
    }

    /**
     * Implemented by the host activity and called when the user presses OK after the link was
     * created.
     */
    public interface CreatePublicLinkDialogListener {
        void onPublicLinkConfirmed();
    }
}
