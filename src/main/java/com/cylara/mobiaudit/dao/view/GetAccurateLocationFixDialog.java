/*
 * Shows a non-cancelable dialog that waits for a location fix whose accuracy radius is at or below
 * a required value, with a countdown to a timeout. The creator sets the threshold and timeout
 * through newInstance or the setters. onCreateView sizes and labels the layout, onViewCreated
 * keeps the view, onActivityCreated starts the countdown, and onResume registers a high-accuracy
 * listener with the application's location tracker. Each fix refreshes the accuracy label. The
 * dialog closes as soon as a fix meets the threshold or the timer finishes, and closeDialog then
 * reports the outcome and last fix to the hosting activity if it implements
 * LocationFixDialogClosedListenner.
 */
package com.cylara.mobiaudit.dao.view;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.R;

import localization.Localizer;
import location.LocationChangeListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GetAccurateLocationFixDialog extends DialogFragment {

	/**
	 * Formats a millisecond duration as minutes:seconds; the time zone is set to UTC before each
	 * use so the Date prints as elapsed time, e.g. 90000 ms gives "01:30".
	 */
	SimpleDateFormat timeFormatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
	
	/**
	 * Required radius, compared with Location.getAccuracy() in meters; a fix counts as accurate
	 * when its radius is less than or equal to this.
	 */
	float accuracy;
	/**
	 * Timeout in seconds, multiplied by 1000 for the countdown and the message text.
	 */
	int timeoutSeonds;

	private View view;
	private TextView timeRemainingTextView;
	private CountDownTimer countDown;
	private LocationChangeListener geoListener;
	/**
	 * Latest non-null fix; every update replaces it, whether or not it is more accurate than the
	 * previous one.
	 */
	private Location bestLocation;

	/**
	 * Shows "--" until a fix arrives; "%6.0f" rounds and pads to six characters, e.g. 12.4 becomes
	 * "    12".
	 */
	private void bestLocationChanged(){
		TextView tvCurAccuracy = (TextView) view.findViewById(R.id.tvCurAccuracy);
		if (bestLocation != null) {
			tvCurAccuracy.setText(getMyString("ma_message_current_accuracy").replace("%accuracy%", String.format("%6.0f", bestLocation.getAccuracy())));
		} else {
			tvCurAccuracy.setText(getMyString("ma_message_current_accuracy").replace("%accuracy%","--"));
		}
	}
	/**
	 * Cancels the timer first so onFinish cannot close a second time, detaches the listener from
	 * the tracker, reports to the activity, then dismisses allowing state loss because this can
	 * run from a timer or location callback after state was saved.
	 */
	private void closeDialog(){
		
		if(countDown!=null){
			countDown.cancel();
		}
		
		boolean successFix = bestLocation != null && bestLocation.getAccuracy() <= accuracy; 
		Activity activity = getActivity();
		// Without an activity the listener stays attached and the dialog is not dismissed.
		if(activity==null)
			return;
		((MobiAuditApplication)activity.getApplication()).locationTracker.setChangeListenerLocationFixDialog(null);
		
			if(getActivity() instanceof LocationFixDialogClosedListenner){
				((LocationFixDialogClosedListenner)getActivity()).locationFixDialogClosed(successFix,bestLocation);
			}
		dismissAllowingStateLoss();
	}
	
	private String  getMyString(String id){
		return Localizer.getInstance().getString(id);
	}
	/**
	 * Synchronized so tracker callbacks and the direct call from startTrackingLocation update
	 * bestLocation one at a time; a null fix leaves the label unchanged.
	 */
	private synchronized void locationUpdate(Location newLocation) {
		
		if (newLocation == null)
			return;
		
		bestLocation = newLocation;
		
		bestLocationChanged();
		
		// With a threshold of 20, a fix of 15 closes the dialog at once, while a fix of 25 keeps
		// it waiting for the next update or the timeout.
		if(bestLocation.getAccuracy()<=accuracy)
			closeDialog();
		
	}

	/**
	 * Requests high-accuracy updates every second, at most every 500 ms, with zero displacement so
	 * fixes keep arriving while the device is still.
	 */
	private void startTrackingLocation() {
		MobiAuditApplication application = (MobiAuditApplication) getActivity().getApplication();
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(1000L);
		mLocationRequest.setFastestInterval(500L);
		mLocationRequest.setSmallestDisplacement(0.0F);
		application.locationTracker.setLocationRequest(mLocationRequest);
		
		geoListener = new LocationChangeListener() {
			@Override
			public void onLocationChanged(Location newLocation) {
				locationUpdate(newLocation);
			}

		};
		application.locationTracker.setChangeListenerLocationFixDialog(geoListener);
		application.locationTracker.setInSurvey(true);
		application.locationTracker.start();
		// Feeds the tracker's current fix right away, so an already accurate cached fix closes the
		// dialog without waiting for an update.
		locationUpdate(application.locationTracker.getCurrentLocation());
	}
	
	
	public float getAccuracy() {
		return accuracy;
	}

	public int getTimeoutSeonds() {
		return timeoutSeonds;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		timeRemainingTextView = (TextView) view.findViewById(R.id.tvTimeRemaining);
		bestLocationChanged();
		
		// Counts down timeoutSeonds*1000 ms, ticking each second, e.g. 120 seconds gives 120000 ms
		// and shows "02:00" down to "00:00".
		countDown = new CountDownTimer(timeoutSeonds*1000, 1000) {
		     public void onTick(long millisUntilFinished) {
		    	 timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		    	 timeRemainingTextView.setText(" " + timeFormatter.format(new Date(millisUntilFinished)));
		     }

		     public void onFinish() {
		    	 closeDialog();
		     }
		  };
		  countDown.start();
		  
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AppContext.noteUserActivity();
		Dialog dialog = new AppCompatDialog(getActivity(),
				R.style.SM_TextAppearance_Dialog);
		// Hides the dialog's own title view when the theme provides one.
		View innerTitleView = dialog.findViewById(R.id.layout_title);
		if (innerTitleView != null) {
			innerTitleView.setVisibility(View.GONE);
		}

		return dialog;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Back and outside taps cannot close the dialog, so only closeDialog ends it.
		setCancelable(false);
		if (savedInstanceState != null) {
			accuracy = savedInstanceState.getFloat("accuracy");
			timeoutSeonds = savedInstanceState.getInt("timeoutSeonds");
		}
		View view = inflater.inflate(R.layout.dialog_get_accurate_locaiton_fix, container,
				false);
		int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_max_width);
		
		int minWidth = getResources().getDimensionPixelSize(R.dimen.dialog_min_width);
		
		int screenWidth = getActivity().getWindow().getDecorView().getWidth();
		
		int screenHeight = getActivity().getWindow().getDecorView().getHeight();
		
		// The dialog width is the smaller of dialog_max_width and 85% of the window width, e.g. a
		// 1000 px window with a 900 px maximum gives 850 px.
		int mainWidth = (int) (screenWidth * 0.85);
		// use it if very small width
		if (mainWidth <= maxWidth) {
			maxWidth = mainWidth;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.findViewById(R.id.mainDialogLayout).setLayoutParams(params);
		setupLayoutStrings(view);
		TextView tvReqAccuracy = (TextView) view.findViewById(R.id.tvRequiredAccuracy);
		tvReqAccuracy.setText(getMyString("ma_message_required_accuracy").replace("%accuracy%", String.format("%6.0f", accuracy)));
		
		return view;
	}
	private void setupLayoutStrings(View v) {
		((TextView)v.findViewById(R.id.layout_title)).setText(getMyString("ma_title_location_fix_dialog"));
		((TextView)v.findViewById(R.id.tvTitleTimeRemaining)).setText(getMyString("ma_message_time_remaining"));
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		((TextView)v.findViewById(R.id.tvMessage)).setText(getMyString("ma_message_location_fix_dialog").replace("%timeout%", timeFormatter.format(new Date(timeoutSeonds*1000))));
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tracking is started again on every resume.
		startTrackingLocation();
	}
	@Override
	public void onViewCreated(@NonNull View view,
			@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Stored for bestLocationChanged and onActivityCreated, which look up text views through
		// it and run after this.
		this.view=view;
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setTimeoutSeonds(int timeoutSeonds) {
		this.timeoutSeonds = timeoutSeonds;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreateView can restore the threshold and timeout after recreation.
		outState.putFloat("accuracy", accuracy);
		outState.putInt("timeoutSeonds", timeoutSeonds);
	}


	/**
	 * The int accuracy widens to the float field.
	 */
	public static GetAccurateLocationFixDialog newInstance(int accuracy,
			int timeoutSeonds) {
		
		GetAccurateLocationFixDialog frag = new GetAccurateLocationFixDialog();
		frag.accuracy = accuracy;
		frag.timeoutSeonds = timeoutSeonds;
		return frag;
	}
	/**
	 * gotAccurate is true only when the last fix met the threshold; bestAvailable is null if no
	 * fix arrived.
	 */
	public interface LocationFixDialogClosedListenner{
		public void locationFixDialogClosed(boolean gotAccurate, Location bestAvailable);
	}
}
