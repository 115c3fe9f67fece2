/*
 * Shows sync progress in a dialog fragment. While resumed, it listens for
 * BROADCAST_SYNC_INTENT_ACTION broadcasts and copies their extras into a profile line, two status
 * lines and a progress bar. updateViews reads the same extras keys from three sources: live
 * broadcasts, extras handed over before the views exist through setPendingExtras, and the saved
 * instance state. The dialog can be hidden or cancelled only when AppState reports no running
 * task; cancelling asks the hosting activity to mark the sync as forced.
 */
package app.sync;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;

import localization.Localizer;

public class SyncProgressDialog extends DialogFragment
{
    TextView  profilesText;
    TextView  line1Text;
    TextView  line2Text;
    ProgressBar progressBar;
    /**
     * Lets onPause unregister only what onResume registered.
     */
    private              boolean              receiverRegistered    = false;
    /**
     * Extras that arrived before onCreateDialog built the views; they are applied once there and
     * then cleared.
     */
    private              Bundle                 pendingArgs;
    /**
     * Built with the fragment, so broadcasts are delivered on the looper of the thread that
     * constructed it.
     */
    private final        Handler             handler               = new Handler();

    /**
     * Public so code holding this fragment can tell it was hidden through dismiss; it is set
     * before the superclass call.
     */
    public boolean dismissed             = false;

    private String getMyString(String str)
    {
        return Localizer.getInstance().getString(str);
    }

    public static SyncProgressDialog newInstance()
    {
        return new SyncProgressDialog();
    }

    private void updateViews(Bundle extras)
    {
        // Every key is optional: a missing text key leaves its view unchanged, so a partial update
        // touches only what it carries.
        if( extras == null ) return;

        String sprofiles= extras.getString("BROADCAST_SYNC_PROFILES");
        if ( sprofiles != null )   profilesText.setText(Html.fromHtml(sprofiles));

        String sline1 = extras.getString("BROADCAST_SYNC_LINE1");
        if ( sline1 != null )
        {
            sline1 = sline1.replace("...","");
            line1Text.setText(Html.fromHtml(sline1));
        }

        String sline2 = extras.getString("BROADCAST_SYNC_LINE2");
        if ( sline2 != null )  line2Text.setText(Html.fromHtml(sline2));

        if( extras.containsKey("BROADCAST_SYNC_CURRENT_PROGRESS") )
        {
            // The maximum is set before the progress so the new value isn't clamped by the old
            // maximum; without a total the bar is scaled to 1.
            progressBar.setMax(extras.getInt("BROADCAST_SYNC_TOTAL_PROGRESS", 1));
            progressBar.setProgress(extras.getInt("BROADCAST_SYNC_CURRENT_PROGRESS", 0));
        }
    }

    @Override
    public void dismiss()
    {
        dismissed = true;
        super.dismiss();
    }

    public void setPendingExtras(Intent dataIntent)
    {
        pendingArgs = dataIntent.getExtras();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        ((MobiAudit) getActivity()).markSyncForced();
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AppContext.noteUserActivity();


        // AppState is read once, at creation. While a task runs, back, outside touches and the
        // hide button cannot close the dialog, and the button is hidden further down.
        boolean cancelable = AppState.getInstance().getRunningTask()==null;
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.MobiTheme_Dialog);

        dialog.setContentView(R.layout.dialog_sync_progress);
        dialog.setTitle("");
        dialog.setCancelable(cancelable);
        // The fragment flag is set too, because DialogFragment applies its own cancelable value to
        // the dialog.
        setCancelable(cancelable);

        dialog.setCanceledOnTouchOutside(cancelable);

        View titleContainerView = dialog.findViewById(R.id.title_dialog_container);
        if (titleContainerView != null) {
            titleContainerView.setVisibility(View.GONE);
        }

        profilesText  = (TextView) dialog.findViewById(R.id.tv_profile);
        line1Text     = (TextView) dialog.findViewById(R.id.tv_line1);
        line2Text     = (TextView) dialog.findViewById(R.id.tv_line2);
        progressBar   = (ProgressBar) dialog.findViewById(R.id.progress_bar);

        Button buttonCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        buttonCancel.setText(getMyString("R.string.button_hide"));

        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        if( !cancelable)
            buttonCancel.setVisibility(View.GONE);

        // LAYOUT
        profilesText.setMinLines(3);
        // These default texts stay until the first update; the padded trailing line plus
        // setMinLines keeps the profile area three lines tall.
        profilesText.setText(Html.fromHtml(getMyString("R.string.message_syncronization")+"<br/><font color='#9F9F9F' size='14sp'>&nbsp<br/>&nbsp</font>"));
        line1Text.setText(getMyString("R.string.message_loading"));


        // Saved state is applied first and pending extras after it, so values from a later
        // broadcast override the restored ones.
        if( savedInstanceState != null ) updateViews(savedInstanceState);

        if( pendingArgs != null )
        {
            updateViews(pendingArgs);
            pendingArgs = null;
        }

        int maxWidth = getResources().getDimensionPixelSize(R.dimen.ma_project_form_max_width);

        // The width is 90% of the activity window, capped at the form maximum. A 1000 px window
        // with a 720 px cap gives 720; a 700 px window gives 630.
        int screenWidth = (int)(0.90 * getActivity().getWindow().getDecorView().getWidth());
        int width = screenWidth <=maxWidth ? screenWidth : maxWidth;
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Context appContext = AppContext.getContext();
        if( receiverRegistered )
        {
            // The receiver was registered on the application context, so it is unregistered there
            // too; otherwise it would outlive the paused fragment.
            appContext.unregisterReceiver(syncReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final IntentFilter intf = new IntentFilter();
        intf.addAction("BROADCAST_SYNC_INTENT_ACTION");

        Context appContext = AppContext.getContext();
        // From Android 14 on, a receiver registered at runtime must declare whether it is
        // exported; NOT_EXPORTED limits it to this app's broadcasts.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
            appContext.registerReceiver(syncReceiver, intf, null, handler, Context.RECEIVER_NOT_EXPORTED);
        else
            appContext.registerReceiver(syncReceiver, intf, null, handler);
        receiverRegistered = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Plain text is stored under the broadcast keys, so updateViews can restore it. Both
        // progress keys are always written, which makes the restore set the bar as well.
        outState.putString("BROADCAST_SYNC_PROFILES", profilesText.getText().toString());
        outState.putString("BROADCAST_SYNC_LINE1", line1Text.getText().toString());
        outState.putString("BROADCAST_SYNC_LINE2", line2Text.getText().toString());

        outState.putInt("BROADCAST_SYNC_CURRENT_PROGRESS", progressBar.getProgress() );
        outState.putInt("BROADCAST_SYNC_TOTAL_PROGRESS", progressBar.getMax());

        super.onSaveInstanceState(outState);
    }

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ( intent.getAction().equals("BROADCAST_SYNC_INTENT_ACTION") )
            {
                Bundle extras = intent.getExtras();
                if( extras == null ) return;

                // The extras are edited in place and the reported step is shown one higher, so
                // step 4 of 10 fills 5 of 10.
                if( extras.containsKey("BROADCAST_SYNC_CURRENT_PROGRESS") )
                {
                    int value = extras.getInt("BROADCAST_SYNC_CURRENT_PROGRESS", 0);
                    extras.putInt("BROADCAST_SYNC_CURRENT_PROGRESS", value+1);
                }

                updateViews(extras);
            }
        }
    };


}
