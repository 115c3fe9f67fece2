package com.cylara.mobiaudit.opportunities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import app.ui.Loadable;
import app.ui.PageTab;

import localization.Localizer;

import html.HtmlImageGetter;

import util.DateDiffHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * List of open opportunities from OpportunityManager. Tapping a row opens its summary. The list
 * redraws when the manager reports new data, but only between onResume and onPause, while this
 * fragment is the listener.
 */
public class OpportunityListFragment extends ListFragment implements PageTab, OpportunityManager.OpportunityListener, OnClickListener, Loadable {

    //Location at the time the list was created
    private Location currentLocation = null;


    private String getMyString(String key){
        return Localizer.getInstance().getString(key);
    }


    /*---Layout initialization--- ---------------------------------------------------------------*/

    //Setup all text from res in the layout.
    private void setupLayoutStrings(View rootLayout){
        TextView emptyMessage = (TextView) rootLayout.findViewById(android.R.id.empty);
        emptyMessage.setText(getMyString("R.string.message_opportunity_list_empty"));
    }

    //When data to be shown and displayed are updated
    @Override
    public void onDataChanged(String url, Boolean isOk) {
        // Only a successful update redraws the rows; a failed one leaves the list as it was. The
        // manager refills its list in place, so the list takes the new count and empty state.
        if (isOk) ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onProfileSelected(Profile _p) {
        //do nothing
    }

    @Override
    public void onMessageReceived(String message) {
        //do nothing
    }

    @Override
    public String getTitle() {
        return getMyString("R.string.title_open_opportunities");
    }

    @Override
    public int getPageId() {
        return 21;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //catch the result from applying for an opportunity
        if (requestCode==34449 && data!=null && data.hasExtra("EXTRAKEY_SUCCESS")){
            MobiAudit mainActivity = (MobiAudit)getActivity();
            //If apply was successful then refresh the panel
            if (data.getBooleanExtra("EXTRAKEY_SUCCESS",false)){
                // selectedRow was set in onClick before the apply screen opened; it is gone when the
                // app was restarted meanwhile. The row is marked in place, then the adapter is
                // notified so it redraws.
                if (selectedRow != null) selectedRow.setApplyed(true);
                ((OpportunityAdapter)getListAdapter()).notifyDataSetChanged();

                Toast.makeText(mainActivity,getMyString("R.string.oppo_apply_success_toast"),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*Handle the click event*/
    @Override
    public void onClick(View view) {
		// Two tags are used per row. R.id.profileid holds the action string and R.id.instanceid
		// holds the MailboxRow. Any action other than "summary" or "apply" is ignored.
		String action = (String) view.getTag(R.id.profileid);
		MailboxRow clickedRow = (MailboxRow) view.getTag(R.id.instanceid);
		if ("summary".equals(action)){
		    //Just open the survey display activity
		    ((MobiAudit)getActivity()).openOpportunitySummary(clickedRow);
		} else if ("apply".equals(action)){
		    //Open the apply activity

		    selectedRow = clickedRow;
		    Intent myIntent = new Intent(getActivity(), ApplyActivity.class);
		    myIntent.putExtra("EXTRAKEY_INSTANCE_ID", clickedRow.getSurveyInstanceId());
		    myIntent.putExtra("EXTRAKEY_PROFILE_ID", clickedRow.getProfileId());
		    startActivityForResult(myIntent,34449);
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        AppContext.noteUserActivity();

        // The manager singleton supplies both the rows and their logos.
        OpportunityManager imageCache = OpportunityManager.getInstance();
        ArrayList<MailboxRow> rows = imageCache.getOpportunities();

        //Sets the opportunity adapter to be the only adapter acting for this fragment 
        setListAdapter(new OpportunityAdapter(rows, inflater,
                imageCache, this));

        
        View rootLayout = inflater.inflate(R.layout.opportunities_list_fragment, container,false);

        //setup all strings from the platform
        setupLayoutStrings(rootLayout);


        currentLocation = AppContext.getInstance().locationTracker.getCurrentLocation();

        return rootLayout;
    }

    //MailboxRow that has been selected for application 
    public static MailboxRow selectedRow;

    //The adapter responsible for showing the rows
    class OpportunityAdapter extends BaseAdapter {
        /**
         * One image getter is shared by all rows for images inside the title and location HTML.
         */
        private final HtmlImageGetter htmlImageGetter = new HtmlImageGetter(); 
        ArrayList<MailboxRow> rws;
        LayoutInflater inflater;
        OpportunityManager imageCache;
        OpportunityListFragment listFrag;
	    
        //Place holder drawable when image has not yet been downloaded 
        private Drawable placeholderDrawable;
 
        public OpportunityAdapter(ArrayList<MailboxRow> rws,
                    LayoutInflater inflater, OpportunityManager imageCache, OpportunityListFragment listFrag) {
            this.rws = rws;
            this.inflater = inflater;
            this.imageCache = imageCache;
            this.listFrag = listFrag;
            placeholderDrawable = listFrag.getResources().getDrawable(R.drawable.placeholder);
        }

        @Override
        public int getCount() {
            return rws.size();
        }

        @Override
        public Object getItem(int position) {
            return rws.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // The recycled view argument is not used; every call inflates a new row.
            View rowView = inflater.inflate(R.layout.opportunity_list_item, null);

            rowView.setClickable(true);
            rowView.setOnClickListener(listFrag);

            MailboxRow rowData = rws.get(position);

            // Every row built here routes its click to the summary.
            rowView.setTag(R.id.profileid, "summary");
            rowView.setTag(R.id.instanceid,rowData);

            //Getting the rowView structural components
            TextView t = (TextView) rowView.findViewById(R.id.title);
            TextView l = (TextView) rowView.findViewById(R.id.loc_name);
            TextView cl = (TextView) rowView.findViewById(R.id.loc_city);
            TextView d = (TextView) rowView.findViewById(R.id.distance);
            TextView dl = (TextView) rowView.findViewById(R.id.due_date);
            TextView au = (TextView) rowView.findViewById(R.id.audit_pay);
            TextView po = (TextView) rowView.findViewById(R.id.profile_of);
            ImageView logoImage = (ImageView) rowView.findViewById(R.id.loc_logo);


            //Setting up title which might be different in every case 
            String titlTxt = rowData.getTitle(); 
            // A null or empty title is hidden with GONE, so no blank line is left. The same rule
            // applies to location name and city.
            if (titlTxt==null || "".equals(titlTxt)) {
                t.setVisibility(View.GONE);
            } else {
                t.setVisibility(View.VISIBLE);
                t.setText(Html.fromHtml(titlTxt,htmlImageGetter,null));
            }

            String locTxt = rowData.getLocationName(); 
            if (locTxt==null || "".equals(locTxt)) {
                l.setVisibility(View.GONE);
            } else {
                l.setVisibility(View.VISIBLE);
                l.setText(Html.fromHtml(locTxt,htmlImageGetter,null));
            }


            locTxt = rowData.getLocationCity(); 
            if (locTxt==null || "".equals(locTxt)) {
                cl.setVisibility(View.GONE);
            } else {
                cl.setVisibility(View.VISIBLE);
                cl.setText(locTxt);
            }



            StringBuilder sb; //string builder for building strings

            // Distance is held in miles; null hides the distance line.
            Double dVal = rowData.getDistanceInMilesDouble();
            if (dVal==null){
                d.setVisibility(View.GONE);
            } else {	
                d.setVisibility(View.VISIBLE);
                boolean isKM = "km".equals(rowData.getDistanceUnit());

                String distUnit = isKM ? getMyString("ma_km_short") : getMyString("ma_miles_short");
                // Converted only when the unit is "km", at 1.609344 km per mile. For example 10
                // miles shows as 16.09 with the km label. The format uses the default locale, so
                // the decimal separator follows the device.
                Double distValue = isKM ? dVal.doubleValue() * 1.609344 : dVal; 
                sb = new StringBuilder();

                sb.append(getMyString("R.string.oppos_distance")).append(" ");
                sb.append(String.format("%1$.2f", distValue)).append(" ");
                sb.append(distUnit);

                d.setText(sb.toString());

            }


            //String with profile name
            po.setText(rowData.getProfile().getProfileStringInbox());


            //String with due date
            Date dueDate = DateDiffHelper.parseDate(rowData.getDueDateLocal());
            sb = new StringBuilder();
            sb.append(getMyString("R.string.oppos_due_date")).append(" ");
            sb.append(DateDiffHelper.formatDate(dueDate));
            dl.setText(sb.toString());

            //String with payRate
            boolean showPayRate = rowData.isShowAuditorPayRate(); 
            // Pay and currency are appended as given, and only when the row's flag allows it.
            if (showPayRate){
                au.setVisibility(View.VISIBLE);

                sb = new StringBuilder();
                sb.append(getMyString("R.string.oppos_pay")).append(" ");
                sb.append(rowData.getPayRate()).append(" ");
                sb.append(rowData.getCurrency());
                au.setText(sb.toString());
            } else {
                au.setVisibility(View.GONE);
            }

            //Assign the logo for each opportunity: 
            boolean usingPlaceholder = false;
            // With no logo, meaning null or blank after trim, the app logo is shown centered on
            // the "off" background. No download is requested.
            if (rowData.getLocationLogo()==null || rowData.getLocationLogo().trim().equals("")){
                logoImage.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.textBackgroundOff));
                logoImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.mainscreen_logo));
                logoImage.setScaleType(ScaleType.CENTER);
            } else {
                Drawable logoDrawable = imageCache.getLogo(rowData);
                // A logo not yet fetched shows the placeholder, and requestLogo is asked for it. A
                // later redraw picks it up from getLogo.
                if (logoDrawable==null){
                    usingPlaceholder = true;
                    logoDrawable = placeholderDrawable;
                    imageCache.requestLogo(rowData);
                }

                logoImage.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.textBackground));
                logoImage.setImageDrawable(logoDrawable);


                //We calculate a fitting ratio for the image, if it is outside 1/2-->16/9 we set it to FIT_CENTER
                if (usingPlaceholder){
                    logoImage.setScaleType(ScaleType.CENTER);
                } else {
                    //Getting the logo image real size 
                    double realWidth = logoDrawable.getIntrinsicWidth();     
                    double realHeight = logoDrawable.getIntrinsicHeight();
                    double ratio= realWidth / realHeight; 
                    // ratio is width over height. From 0.5 to 16/9 (exclusive) the logo is cropped
                    // to fill: 100x100 gives 1.0 and crops, while 200x100 gives 2.0 and fits. A
                    // drawable without intrinsic size reports -1 for both, so the ratio is 1.0 and
                    // it crops.
                    if (ratio > 16d/32d && ratio <16d/9d){
                        logoImage.setScaleType(ScaleType.CENTER_CROP);
                        new StringBuilder().append("RATIO: CC ").append(ratio);
                    } else {
                        logoImage.setScaleType(ScaleType.FIT_CENTER);
                        new StringBuilder().append("RATIO: FC ").append(ratio);
                    }
                }

            }

            return rowView;
        }
    }

    @Override
    public void onPause() {
        //Remove the listener
        OpportunityManager.getInstance().setListener(null);
        super.onPause();
    }


    @Override 
    public void onResume(){
        //Add the reference as a listener for events
        OpportunityManager.getInstance().setListener(this);
        super.onResume();
    }


}
