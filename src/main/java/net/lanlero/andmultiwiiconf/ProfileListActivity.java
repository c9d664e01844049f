package net.lanlero.andmultiwiiconf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists profiles to load, or asks for a name to save under, depending on the "ACTION" extra. The
 * result codes are 6 for a profile selected and 7 for a save name given.
 */
public class ProfileListActivity extends Activity {
	// Debugging
	private static final String TAG = "AndMultiWiiConf.ProfileListActivity";
	private static final boolean D = false;
	
	/* Return Intent extra */
    public static String SELECTED_PROFILE_NAME = "selected_profile_name";
    public static String SELECTED_PROFILE_VERSION = "selected_profile_version";
    public static String SAVE_PROFILE_NAME = "save_profile_name";
    
    public static final int PROFILE_ACTION_LOAD    = 0;
    public static final int PROFILE_ACTION_SAVE    = 1;
    public static final int PROFILE_FILENAME 	   = 2;
    
	/** Variables */
	private ArrayAdapter<String> mProfilesArrayList;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		Button closeButton;
		
		super.onCreate(savedInstanceState);
		
		
		/* Check for action mode */
		int intentRequestType = getIntent().getExtras().getInt("ACTION",-1);
		
		switch(intentRequestType){
		
		case PROFILE_ACTION_LOAD:
			/* Set up the window layout */
	        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	        setContentView(R.layout.profile_load);
	
	        /* Set result CANCELED in case the user backs out */
	        setResult(Activity.RESULT_CANCELED);
	

	        /* Initialize the close button */
	        closeButton = (Button) findViewById(R.id.button_close);
	        closeButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	finish();
	            }
	        });
	
	
	        /* Initialize the profiles array adapter */
	
	        mProfilesArrayList = new ArrayAdapter<String>(this, R.layout.profile_name);
	
	        /* Find and set up the ListView for profiles */
	        ListView profilesListView = (ListView) findViewById(R.id.found_profiles);
	        profilesListView.setAdapter(mProfilesArrayList);
	        profilesListView.setOnItemClickListener(mProfileClickListener);
	        profilesListView.setOnItemLongClickListener(mProfileLongClickListener);
	
	        /* Get the profiles stored for the active version */
	        ArrayList<Profile> profilesFound = MwcProfiles.findProfiles();
	
	        /* If there are profiles, add each one to the ArrayAdapter */
	        if (profilesFound != null) {
	            findViewById(R.id.title_found_profiles).setVisibility(View.VISIBLE);
	            
	            for (Profile profile : profilesFound) {
	                // The name goes on the first line because the click listeners split on the
	                // newline to recover it. The version is shown divided by ten, so a stored 21
	                // appears as 2.1.
	                mProfilesArrayList.add(profile.getName() + "\n" + "Ver: " + (float)profile.getVersion()/10 );
	            }
	        } else {
	            String noProfiles = getResources().getText(R.string.no_profile_found).toString();
	            mProfilesArrayList.add(noProfiles);
	        }
			break;
			
		case PROFILE_ACTION_SAVE:
        	/* Set up the window layout */
        	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        	setContentView(R.layout.profile_save);
        	
        	/* Set result CANCELED in case the user backs out */
        	setResult(Activity.RESULT_CANCELED);

        	/* Initialize the save button */
        	Button saveProfileButton = (Button) findViewById(R.id.button_profile_save);
        	saveProfileButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// Create the result Intent and include the profile name
        			EditText editTextSaveProfileName = 
        					(EditText) ProfileListActivity.this.findViewById(R.id.save_profile_name);
        						Intent intent = new Intent();
        						intent.putExtra(SAVE_PROFILE_NAME, editTextSaveProfileName.getText().toString());

        						// Set result and finish this Activity
        						setResult(AndMultiWiiConf.RESULT_SAVE_PROFILE, intent);
        						finish();
        					}
        			});
			break;
		
		}

	}

    /**
     * The on-click listener for all profiles in the ListView
     */
    private AdapterView.OnItemClickListener mProfileClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Get the profile filename, which is the first line in the View (filename version)
            String profileName = ((TextView) v).getText().toString().split("\\n")[0];

            /* Create the result Intent and include the filename */
            if (!profileName.equals(getResources().getText(R.string.no_profile_found).toString())) {
            	Intent intent = new Intent();
                intent.putExtra(SELECTED_PROFILE_NAME, Environment.getExternalStorageDirectory() + "/amwc/" + profileName);
                
                /* Set result and finish this Activity */
                setResult(AndMultiWiiConf.RESULT_LOAD_PROFILE, intent);
                finish();
        	}
        }
    };
	
    private AdapterView.OnItemLongClickListener mProfileLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View v, int arg2, long arg3) {

            // Get the profile filename, which is the first line in the View (filename version)
            String profileName = ((TextView) v).getText().toString().split("\\n")[0];

            /* Share the profile file */
            if (!profileName.equals(getResources().getText(R.string.no_profile_found).toString())) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("application/mwc");
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/amwc/" , profileName)));
                startActivity(Intent.createChooser(i, "Share MWC Profile"));
        	}
            // The long click is consumed, so the normal click does not also load the profile.
            return true;
        }
    };

    
}
