/*
 * Lets the user pick a firmware version from radio buttons, one per entry in MWC_VERSIONS_LIST,
 * labelled from the matching MWC_VERSIONS_LIST_NAME entry. The button whose version equals the
 * ACTIVE_VERSION extra starts checked. Each check change updates mActiveMwcVersion, and the close
 * button returns that value with RESULT_VERSION_CHANGED, while backing out leaves RESULT_CANCELED.
 */
package net.lanlero.andmultiwiiconf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;

public class VersionChooseActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	/* Return Intent extra */
    protected static final String SELECTED_VERSION = "selected_version";
    
	// Debugging
	private static final String TAG = "AndMultiWiiConf.VersionChooseActivity";
	private static final boolean D = false;

	
	/**
	 * Holds a version value from MWC_VERSIONS_LIST, not an index into it.
	 */
	int mActiveMwcVersion = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Set up the window layout */
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.version_chooser);
        
        /* Read active version from Intent */
        mActiveMwcVersion = getIntent().getExtras().getInt("ACTIVE_VERSION",0);
        
        RadioGroup mRadioGroup = (RadioGroup) findViewById(R.id.choose_version_radiogroup);
        mRadioGroup.setOnCheckedChangeListener(this);
        
        // The two arrays are parallel, so name i labels version i.
        for (int i = 0; i < MwcConstants.MWC_VERSIONS_LIST.length; i++) {
        	String tmpVersionName = MwcConstants.MWC_VERSIONS_LIST_NAME[i];
			RadioButton rb = new RadioButton(getBaseContext());
			rb.setText(tmpVersionName);
			mRadioGroup.addView(rb);
			if (MwcConstants.MWC_VERSIONS_LIST[i] == mActiveMwcVersion) rb.setChecked(true);
		}
        
        /* Initialize the close button */
        Button closeButton = (Button) findViewById(R.id.choose_version_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Create the result Intent and include the selected version
                Intent intent = new Intent();
                // Sends the version value itself, as last set by a check change or taken from the
                // launching Intent.
                intent.putExtra(SELECTED_VERSION, mActiveMwcVersion);

                // Set result and finish this Activity
                setResult(AndMultiWiiConf.RESULT_VERSION_CHANGED, intent);
            	finish();
            }
        });

        /* Set result CANCELED in case the user backs out */
        setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton mRadioButton = (RadioButton) findViewById(checkedId);
        
        // binarySearch only works if MWC_VERSIONS_LIST_NAME is sorted ascending, and the index it
        // finds is used in MWC_VERSIONS_LIST, so both arrays must share that order; the second
        // name maps to MWC_VERSIONS_LIST[1].
        mActiveMwcVersion = MwcConstants.MWC_VERSIONS_LIST[Arrays.binarySearch(MwcConstants.MWC_VERSIONS_LIST_NAME, mRadioButton.getText())];
        
	}
	

}
