/*
 * Shows the profiles held by the ProfileManager singleton as a list tab, one row per profile, each
 * with an active/inactive icon and a switch. onCreateView registers the fragment as a
 * ProfileManager listener and onDestroyView removes it, and refreshList redraws the rows on the UI
 * thread. Flipping a switch changes the stored profile's active flag and saves it, unless AppState
 * reports a sync in progress; then a warning dialog is shown and the row is redrawn. Clicking a
 * row, the floating button or the add menu item delegates navigation to the hosting MobiAudit
 * activity, which must be that class for the casts to succeed.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.OpportunityManager;

import localization.Localizer;
import app.sync.AppState;
import app.ui.Loadable;
import app.ui.MessageDialog;
import app.ui.PageTab;

public class ProfileListFragment extends ListFragment 
	implements ProfileManager.ProfileListener
	,PageTab
	,Loadable
{
    private static final String TAG = ProfileListFragment.class.toString();
    
    /**
     * Strings come from the Localizer keyed by the resource name text, not from Android resources.
     */
    private String getMyString(String s) {
        return Localizer.getInstance().getString(s);
    }

    @Override
    public String getTitle() {
        return getMyString("R.string.title_profiles");
    }   
        
	@Override
	public int getPageId() {
		return 31;
	}

	@Override
	public void refreshList() {
		// getActivity() is null when the fragment is not attached; in that case the refresh is
		// dropped. The cast assumes the BaseAdapter set in onCreateView.
		Activity host = getActivity();
		if (null != host) {
			host.runOnUiThread(new Runnable() {
				public void run() {
					((BaseAdapter)getListAdapter()).notifyDataSetChanged();
				}
			});
		}
	}

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	// Row positions map straight to ProfileManager indexes, because the adapter's getItem uses
    	// the same getProfileAt(position).
    	ProfileManager profiles =ProfileManager.getInstance();
    	((MobiAudit)getActivity()).openErrorPage(profiles.getProfileAt(position).getId());
		super.onListItemClick(l, v, position, id);
	}

    
	@Override
	public void onCreate( Bundle savedInstanceState ) {
	
	    super.onCreate( savedInstanceState );

	}

    
    /**
     * Only the title is set here, so the item must exist in profile_menu or findItem returns null.
     */
    private void updateAddProfileTitle(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_item_add);
		item.setTitle(getMyString("R.string.button_add_profile"));
    }
    
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
    	super.onCreateOptionsMenu( menu, inflater );
    	
    	inflater.inflate( R.menu.profile_menu, menu ); 

    	MenuItem item = menu.findItem(R.id.menu_item_add);
		// The add item is hidden but still gets its localized title below.
		item.setVisible(false);
    	
    	updateAddProfileTitle(menu);
	}


    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

        AppContext.noteUserActivity();
		
        setHasOptionsMenu(true);
        
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.profile_list_fragment, null);

		final ProfileManager profiles = ProfileManager.getInstance();
		
		// Registration is paired with removeListener in onDestroyView, so each created view adds
		// exactly one listener.
		profiles.addListener(this);
		
		// The adapter keeps no copy and queries ProfileManager on every call, so count and rows
		// reflect its current contents; item ids are just positions.
		BaseAdapter sourceAdapter = new BaseAdapter() {
			
			private LayoutInflater inflater =  (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			
			public int getCount() {
				return profiles.getCount();
			}

			public Object getItem(int position) {
				return profiles.getProfileAt(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				
				// A fresh row is inflated on each call, so the switch has no listener yet when
				// setChecked runs below. Initializing its state therefore does not trigger
				// toggleProfile.
				View sourceView = inflater.inflate(R.layout.profile_list_item,null);
				
				Profile profile = profiles.getProfileAt(position);

				String label = profile.getUrlShort();
				
				((TextView)sourceView.findViewById(R.id.text)).setText(profile.getUsername());
				((TextView)sourceView.findViewById(R.id.urlText)).setText(label);

		        ImageView profileIcon =  (ImageView)sourceView.findViewById(R.id.profileIcon);

		        SwitchCompat profileToggle =  (SwitchCompat)sourceView.findViewById(R.id.toggle);
		        
				if (profile.getActive()) {
		        	profileIcon.setImageResource(R.drawable.active_icon);
		        	profileToggle.setChecked(true);
		        } else {
		        	profileIcon.setImageResource(R.drawable.inactive_icon);
		        	profileToggle.setChecked(false);
		        }
		        
		        // In tour mode the switch still shows the profile's state but cannot be flipped.
		        if (AppContext.isTourMode()) {
		        	profileToggle.setEnabled(false);
		        }
		        
		        // The tags let toggleProfile find the row's profile and icon from the switch
		        // alone.
		        profileToggle.setTag(R.id.profile_tag, profile);
		        profileToggle.setTag(R.id.profile_icon_tag, profileIcon);
		        
		        // Wire up checked change listener
		        profileToggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// check if syncing is in progress
						AppState state = AppState.getInstance();
						// While syncing, nothing is saved. Redrawing rebuilds every row from the
						// stored profile state, which moves the switch back to its previous
						// position.
						if(state.syncing ) {
							MessageDialog dialog = MessageDialog.newInstance();
							dialog.setTitle( getMyString( "R.string.title_warning" ) );
							dialog.setMessage( getMyString( "R.string.message_error_syncing") );
							dialog.setButtonText( getMyString( "R.string.button_ok") );
							dialog.show( getActivity().getSupportFragmentManager(), "SYNCING_WARNING" );
							
							// set status of toggle button to match profile state
							notifyDataSetChanged();
						} else {
							toggleProfile(buttonView);
						}
					}
				});
				
				return sourceView;
			}
			
		};
		
        // Setting the adapter here is what refreshList and onListItemClick rely on when they read
        // getListAdapter().
        setListAdapter(sourceAdapter);
        
        FloatingActionButton addProfile = (FloatingActionButton) v.findViewById(R.id.addProfile);
        addProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MobiAudit)getActivity()).openProfileList();
            }
        });
        
		return v;
	}

	@Override
	public void onDestroyView() {
		// This undoes the addListener in onCreateView so the manager stops calling back into a
		// view that is gone.
		ProfileManager.getInstance().removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Activates or deactivates the profile behind a switch, then updates its icon and shows a toast.
	 */
	private void toggleProfile(CompoundButton buttonView) {
    	
    	// The tags were set in getView; the tagged profile is only used for its id.
    	Profile selectedProfile =(Profile)buttonView.getTag(R.id.profile_tag);
        ImageView profileIcon =(ImageView)buttonView.getTag(R.id.profile_icon_tag);
        
    	ProfileManager profiles =ProfileManager.getInstance();
    	// The profile is looked up again by id, so the change is made on the manager's current
    	// copy, which save() then persists.
    	selectedProfile =profiles.getProfile(selectedProfile.getId());
    	selectedProfile.setActive(buttonView.isChecked());
    	profiles.save();

    	if (selectedProfile.getActive()) {
        	profileIcon.setImageResource(R.drawable.active_icon);
        	showToast(getMyString("R.string.profile_activated"));
        } else {
        	profileIcon.setImageResource(R.drawable.inactive_icon);
        	// Deactivating also drops that profile's opportunities; activating removes nothing.
        	OpportunityManager.getInstance().removeForProfile(selectedProfile.getId());
        	showToast(getMyString("R.string.profile_deactivated"));
        }
		
	}

	private void showToast(String msg) {
		// getActivity() is read at call time, so this expects the fragment to still be attached.
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	   @Override
	    public boolean onOptionsItemSelected( MenuItem item ) {
	        int id = item.getItemId();
	        // This is the same navigation as the floating button, and super's result is returned
	        // in every case.
	        if ( id == R.id.menu_item_add ) {
	            // Add new profile
	            MobiAudit ma = (MobiAudit)getActivity();
	            ma.openProfileList();
	        } 
	        return super.onOptionsItemSelected( item );
	    }

}
