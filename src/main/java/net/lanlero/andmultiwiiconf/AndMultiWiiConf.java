package net.lanlero.andmultiwiiconf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.bugsense.trace.BugSenseHandler;

import java.util.Timer;
import java.util.TimerTask;

import net.lanlero.andmultiwiiconf.protocol.MwcProtocol;
import net.lanlero.andmultiwiiconf.protocol.ProtocolNew;

/**
 * This is the main configuration screen. It handles the Bluetooth link, page flipping between five
 * pages, monitor polling and profile loading and saving.
 */
public class AndMultiWiiConf extends Activity implements View.OnTouchListener {
        
	// General debugging variables
	private static final boolean D = false;
	@SuppressWarnings("unused")
	private static final String TAG = "AndMultiWiiConf.Main";
	
	// Build configuration
	private static final boolean isReleaseVersion = true;
	
	// To hold current MultiWii server state
	volatile boolean mMonitorState = false;
	
	// To hold MultiWii controller version data
	private static int mActiveMwcVersion;
	
	// To hold references to UI elements
	private TextView mStatusBar;
	private ViewFlipper mViewFlipper;
	private MwcGraph mMwcGraph;
	private MwcUIHelper mMwcUIHelper;
	private MwcProtocol mMwcProtocol;
	
	// Variables needed for bluetooth handling
	private BluetoothAdapter mBluetoothAdapter = null;
	private BTService mBTService = null;	
	/**
	 * These are static, so the selected device survives activity recreation within the same
	 * process.
	 */
	private static String btMacAddress = null;
	private static String btName = null;
	private int mBTState;
	
	// Variables needed for flow control
	private static boolean useSliderDialog = false;
	/**
	 * This is the Timer repeat period in ms, separate from the 40 ms polling delay inside the
	 * task.
	 */
	private static int frequency = 1000; // 1000 = 1 second
	private boolean readSent = false;
	
	// Variables needed for configuration handling
	private MwcParameters mMwcParameters = new MwcParameters();
	private DataProcessor mDataProcessor = new DataProcessor();
	MwcProfiles mMwcProfiles = new MwcProfiles(mMwcParameters);
	
	// Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int PARAMS_WRITE = 6;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    /*** REQUEST CODES ***/
    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1; // asks for specific BT device
    public static final int REQUEST_ENABLE_BT = 2; // asks to activate BT adapter in system
    public static final int REQUEST_PROFILE_ACTION = 5; // asks to open profiles list
    public static final int REQUEST_VERSION_CHANGE = 8; // asks to open version chooser
    public static final int REQUEST_OPEN_MONITOR = 10; // asks to open monitor
    
    /*** RESULT CODES ***/
    // Intent result codes
    public static final int RESULT_DEVICE_SELECTED = 3; // confirms a valid device is found
    public static final int RESULT_ENABLE_BT = 4; // confirms bluetooth is enabled and user was asked to take the necessary steps 
    public static final int RESULT_LOAD_PROFILE = 6; // loads a profile
    public static final int RESULT_SAVE_PROFILE = 7; // saves a profile
    public static final int RESULT_VERSION_CHANGED = 9; // version was changed by user
    
    /* Variables used in detecting left/right swipe for ViewFlipper */
    float downXValue;
    float downYValue;
    long downTime;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Start tracking crashes in release version
        if(isReleaseVersion) BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");
        
        setContentView(R.layout.activity_params);
        
        // Configure soft input mode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
        
		// Set initial bluetooth state (not connected)
		mBTState = BTService.STATE_NONE;
		
		// Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            showMessage(getString(R.string.no_bluetooth));
            finish();
        	return;
        }
        else {

        	/*
             * Read from preferences:
             * 	- last used bluetooth device mac
             *  - last used bluetooth device name
             *  - active version number
             *  - use slider
             */
        	useSliderDialog = getPreferences(MODE_PRIVATE).getBoolean("UseSlider", false);
    		String lastConnectedMAC = getPreferences(MODE_PRIVATE).getString("lastConnectedMAC", "");
    		String lastConnectedName = getPreferences(MODE_PRIVATE).getString("lastConnectedName", "");
    		// When nothing is stored, index 4 is used, which selects the new protocol class.
    		mActiveMwcVersion = getPreferences(MODE_PRIVATE).getInt("DefaultMwcVersion", 4);
    		
    		// Instantiate selected MultiWii protocol version class
    		setProtocol(mActiveMwcVersion);

            // Perform some initial setup for the UI
            LinearLayout layMain = (LinearLayout) findViewById(R.id.layout_parameters_main);
            if (layMain != null) {
            	mMwcUIHelper = new MwcUIHelper(layMain);
            	mMwcUIHelper.reloadLayoutToVersion(mActiveMwcVersion);
            	mMwcUIHelper.setKeepScreenOn(getPreferences(MODE_PRIVATE).getBoolean("KeepScreenOn", false));
            	layMain.setOnTouchListener(this);
            }
    		
    		// Get a good object reference for the flipper view
    		mViewFlipper = ((ViewFlipper) this.findViewById(R.id.viewFlipperMain));
    		View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {
    			@Override
    			public boolean onTouch(View view, MotionEvent event) {
    				int currentChildViewIndex = mViewFlipper.getDisplayedChild();
    				
    				switch (event.getAction()) {
    					
    					case MotionEvent.ACTION_DOWN: {
    						downXValue = event.getX();
    						downTime = event.getEventTime();
    						break;
    					}
    					
    					case MotionEvent.ACTION_UP: {
    						float currentX = event.getX();
    						long currentTime = event.getEventTime();
    						float difference = Math.abs(downXValue-currentX);
    						long time = currentTime - downTime;

    						// A swipe counts only when it moves more than 150 px horizontally and
    						// the time check exceeds 150. Smaller moves are left to the touched
    						// view.
    						if (downXValue < currentX && time > 150 && difference > 150) {
    							// left to right swipe
    							if (mViewFlipper.getDisplayedChild() > 0) {
    								mViewFlipper.setInAnimation(inFromLeftAnimation());
    								mViewFlipper.setOutAnimation(outToRightAnimation());
    								mViewFlipper.showPrevious();
    							}
    						}

    						if (downXValue > currentX && time > 150 && difference > 150) {
    							// right to left swipe
    							if (mViewFlipper.getDisplayedChild() < 4) {
    								mViewFlipper.setInAnimation(inFromRightAnimation());
    								mViewFlipper.setOutAnimation(outToLeftAnimation());
    								mViewFlipper.showNext();
    							}
    						}
    						
    					}
    				}
    				
    				// Update active dot
    				dotViewChange(mViewFlipper.getDisplayedChild(), currentChildViewIndex);
    				// Returning false lets the ScrollView still scroll after the swipe check.
    				return false;
    			}
    		};

    		/*
    		 * Pass touch events from each ScrollView to the swipe handling,
    		 * so the ViewFlipper can still be swiped over components inside a ScrollView
    		 */
    		ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
    		scrollView1.setOnTouchListener(myOnTouchListener);

    		ScrollView scrollView2 = (ScrollView) findViewById(R.id.scrollView2);
    		scrollView2.setOnTouchListener(myOnTouchListener);
    		
    		ScrollView scrollView3 = (ScrollView) findViewById(R.id.scrollView3);
    		scrollView3.setOnTouchListener(myOnTouchListener);
    		
    		ScrollView scrollView4 = (ScrollView) findViewById(R.id.scrollView4);
    		scrollView4.setOnTouchListener(myOnTouchListener);

    		// Set UI objects
            mStatusBar = (TextView) findViewById(R.id.status_bar);
    		
    		// Status bar should display last connected device
            if (lastConnectedName.equals("")) {
            	mStatusBar.setText(getString(R.string.no_device_selected));
            	btMacAddress = null;
            }
            else {
            	mStatusBar.setText(getString(R.string.last_bt_device) + lastConnectedName);
            	btMacAddress = lastConnectedMAC;
            }
            
    		// Try to open any profile file received as intent parameter
    		Intent receivedIntent = getIntent();
    		// An intent with extras is treated as opening a profile file. Its data URI path is
    		// loaded and its version is read from the same file.
    		if (receivedIntent.getExtras() != null) {
    			// Loading the file as if it was a profile...
    			if (mMwcProfiles.loadProfile(receivedIntent.getData().getPath())) {
    				// Detect version defined on file being loaded
    				int version = mMwcProfiles.getVersionIndex(mMwcProfiles.readVersion(receivedIntent.getData().getPath()));
    				if (mMwcUIHelper != null) {
    					// If different than default, restart UI and protocol on new selected version
    					if (version != mActiveMwcVersion) {
    						mActiveMwcVersion = version;
    						mMwcUIHelper.reloadLayoutToVersion(mActiveMwcVersion); // Needed in order to force layout to expected MWC version
    						setProtocol(mActiveMwcVersion);
    						// The file was parsed in the previous version's layout, so it is parsed again
    						mMwcProfiles.loadProfile(receivedIntent.getData().getPath());
    					}
    					mMwcUIHelper.setUIParams(mMwcParameters, mActiveMwcVersion);
    					Toast.makeText(getApplicationContext(), "Profile loaded", Toast.LENGTH_LONG).show();
    				}
    			}
    		}
            
     	   	// Create graph helper and initialize it
     	   	mMwcGraph = new MwcGraph(this.getApplicationContext(), 200, -500.0, 500.0);
     	   	mMwcGraph.initSensorGraph();
     	   	LinearLayout layout = (LinearLayout) findViewById(R.id.MwcSensorsGraph);
     	   	layout.addView(mMwcGraph.getGraphView());
        }
        
    }
    
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public synchronized void onResume() {
	    super.onResume();

	    if (mBTService != null) {	    	
	        // Only if the state is "none" (0), do we want to start our service in
	        // case activity is resumed from stopped state and user already
	        // connected to a device
	        if (mBTService.getState() == BTService.STATE_NONE) {
	        	mBTService.start();
	        }
	    }
	}

	@Override
	public synchronized void onPause() {
	    super.onPause();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // The polling and the link end with the screen, so that a new one does not find them running.
	    stopAutoUpdate();
	    if (mBTService != null) mBTService.stop();
	    // Drawable callbacks are cleared so the view tree can be released with the activity.
	    unbindDrawables(findViewById(R.id.layout_parameters_main));
	    System.gc();
	}

	public void showMessage(String message) {
		Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();	
	}
	
    private String getProtocolVersion(int version) {
    	// The choice reads the field mActiveMwcVersion, not the argument, so callers must assign
    	// the field before calling setProtocol. Indexes above 3 get ProtocolNew and 0 to 3 get
    	// ProtocolOld.
    	return (mActiveMwcVersion > 3 ? "net.lanlero.andmultiwiiconf.protocol.ProtocolNew" : "net.lanlero.andmultiwiiconf.protocol.ProtocolOld");
    }
    
    /**
     * The Handler that gets information back from the BluetoothService!!!
     */
    private final Handler btHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
	                // mBTState mirrors the link's state, and elsewhere commands are sent only when
	                // it is connected.
	                case BTService.STATE_CONNECTED: {
	                	mBTState = BTService.STATE_CONNECTED;
	                	mStatusBar.setText(getString(R.string.connected_to) + mBluetoothAdapter.getRemoteDevice(btMacAddress).getName());
						// The connected device is saved so onCreate can show it and preselect it
						// on the next launch.
						SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit(); // preferences of the activity instance
						editor.putString("lastConnectedMAC", mBluetoothAdapter.getRemoteDevice(btMacAddress).getAddress());
						editor.putString("lastConnectedName", mBluetoothAdapter.getRemoteDevice(btMacAddress).getName());
						editor.commit();
						// Parameters are requested as soon as the link is up so the UI is filled
						// without a manual read.
						mBTService.write(mMwcProtocol.readPARAMS(mActiveMwcVersion));
	                
	                    break;
	                }
	                case BTService.STATE_CONNECTING: {
	                	mBTState = BTService.STATE_CONNECTING;
	                	mStatusBar.setText(getString(R.string.connecting_to) + mBluetoothAdapter.getRemoteDevice(btMacAddress).getName());
	                	break;
	                }
	                case BTService.STATE_NONE: {
	                	mBTState = BTService.STATE_NONE;
	                	mStatusBar.setText(getString(R.string.not_connected));
	                	break;
	                }
	                case BTService.STATE_WAITING: {
	                	mBTState = BTService.STATE_WAITING;
	                	mStatusBar.setText(getString(R.string.waiting_for) + mBluetoothAdapter.getRemoteDevice(btMacAddress).getName());
	                	break;
	                }
                }
                break;
	            case MESSAGE_READ:
	            	// setData returns false when the buffer cannot be processed. That packet is
	            	// then only logged and the UI is left unchanged.
	            	if (mDataProcessor.setData((byte[]) msg.obj, msg.arg1)) {
	            		
	            		// detect monitor
	            		if (mMonitorState) {
	            			
	            			mMwcUIHelper.updateChannelsBars(mDataProcessor.getChannels(mActiveMwcVersion), mActiveMwcVersion);
	            			mMwcGraph.updateSensorGraph(mDataProcessor.getSensors(mActiveMwcVersion));
	            			mMwcUIHelper.updateSensorState(mDataProcessor.getSensorState(mActiveMwcVersion));
	            			// Parameter replies arrive mixed with monitor traffic, so parameters
	            			// are applied only after btnParamsRead set readSent. The flag is
	            			// cleared after one use so later monitor packets do not overwrite the
	            			// UI.
	            			if (readSent) {
	            				Log.d(TAG, "readSent detected!");
		            			mMwcParameters.setParamsData(mDataProcessor.getParameters(mActiveMwcVersion)); // load data into proper parameters object
		                		mMwcUIHelper.setUIParams(mMwcParameters, mActiveMwcVersion); // show mMwcParameters values in UI elements
		            			readSent = false;
	            			}
	            		}
	            		else {
		            		// When not monitoring, every successfully processed packet is treated
		            		// as a parameter reply.
		            		mMwcParameters.setParamsData(mDataProcessor.getParameters(mActiveMwcVersion)); // load data into proper parameters object
	                		mMwcUIHelper.setUIParams(mMwcParameters, mActiveMwcVersion); // show mMwcParameters values in UI elements
	            		}
	            	}
	            	else {
	            		Log.e(TAG, "Data processing failed!");
	            	}
	            	
	                break;
	            case MESSAGE_TOAST:
	            	if (msg.getData().getString(TOAST) != null) showMessage( msg.getData().getString(TOAST) );
	                break;
            }
        }
    };

    
    /*** *** *** *** *** *** *** *** *** *** *** *** *** ***
     * Methods to setup bluetooth connection
     *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***/
    
    private void setupBTService() {
        // Initialize the BluetoothService to perform bluetooth connections
    	Log.d(TAG, "setupBTService() - initializing BTService");
    	
        if (BluetoothAdapter.getDefaultAdapter() != null) {
    		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
    			// Device does not have bluetooth enabled
    			 Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    	         // Enabling Bluetooth is asynchronous, so no connection is attempted in this call.
    	         // The user has to connect again once the adapter is on.
    	         startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    		}
			else {
		        // The service is created once and reused, so repeated connects do not start a
		        // second service.
		        if (mBTService == null) {
		        	mBTService = new BTService(this.getApplicationContext(), btHandler);
		        	mBTService.start();
		        }

		        // btMacAddress must be non-null here. Callers reach this only with a selected
		        // address, since the connect item is disabled without one.
		        BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(btMacAddress);
	        	// Calls state listener that will handle state changes to keep user informed
	        	mBTService.connect(btDevice);
			}
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
         /** Getting the MenuItem for Update */
         MenuItem connect = menu.findItem(R.id.connect);
         MenuItem disconnect = menu.findItem(R.id.disconnect);
         MenuItem calibrate = menu.findItem(R.id.calibrate);
         MenuItem calibrateACC = menu.findItem(R.id.calibrateACC);
         MenuItem calibrateMAG = menu.findItem(R.id.calibrateMAG);
         MenuItem resetToDefaults = menu.findItem(R.id.resetToDefaults);
         MenuItem keepScreeOn = menu.findItem(R.id.mnuKeepSreenOn);
         MenuItem useSlider = menu.findItem(R.id.mnuUseSlider);
         
         if (mBTState == BTService.STATE_CONNECTED) {
                 connect.setVisible(false);
                 disconnect.setVisible(true);
                 calibrate.setEnabled(true);
                 calibrateACC.setEnabled(true);
                 // The magnetometer calibration item is shown only for version index 1 and up.
                 calibrateMAG.setVisible((mActiveMwcVersion >= 1));
                 resetToDefaults.setEnabled(true);
         }
         else {
             connect.setVisible(true);
             disconnect.setVisible(false);
             calibrate.setEnabled(false);
             calibrateACC.setEnabled(false);
             resetToDefaults.setEnabled(false);
         }
         
         // With no known device address, connect is disabled because setupBTService needs the MAC.
         if (btMacAddress != null) {
        	 connect.setEnabled(true);
         }
         else {
        	 connect.setEnabled(false);
         }
         
         keepScreeOn.setChecked(getPreferences(MODE_PRIVATE).getBoolean("KeepScreenOn", false));
         useSlider.setChecked(getPreferences(MODE_PRIVATE).getBoolean("UseSlider", false));
         
         return super.onPrepareOptionsMenu(menu); 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
   
    	SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit(); //  this is the activity instance
   	 
    	switch (item.getItemId()) {
	        case R.id.connect: {
	        	setupBTService();
	        	return true;
	        }
	        case R.id.disconnect: {
	        	mBTService.stop();
	        	return true;
	        }
	        case R.id.calibrateACC: {
	        	if (mBTState == BTService.STATE_CONNECTED)
        			mBTService.write(mMwcProtocol.calibrateACC(mActiveMwcVersion));
	        	showMessage("   Calibration executed\nWait for process to finish");
	        	return true;
	        }
	        case R.id.calibrateMAG: {
	        	if (mBTState == BTService.STATE_CONNECTED)
        			mBTService.write(mMwcProtocol.calibrateMAG(mActiveMwcVersion));
	        	showMessage("   Calibration executed\nWait for process to finish");
	        	return true;
	        }
	        case R.id.findMAC: {
	            // Launch the DeviceListActivity for a scan!
  	            Intent serverIntent = new Intent(this.getApplicationContext(), DeviceListActivity.class);
  	            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
  	          return true;
	        }
            case R.id.mwcVersion: {
                // Launch the VersionChooseActivity to choose a specific MW version
                 Intent mwcversionIntent = new Intent(this.getApplicationContext(), VersionChooseActivity.class);
                 // The active index selects the version entry passed to the picker.
                 mwcversionIntent.putExtra("ACTIVE_VERSION", MwcConstants.MWC_VERSIONS_LIST[mActiveMwcVersion]);
                 startActivityForResult(mwcversionIntent, REQUEST_VERSION_CHANGE);
                return true;
            }
            case R.id.mnuKeepSreenOn: {
            	if (item.isChecked()) {
            		mMwcUIHelper.setKeepScreenOn(false);
                	editor.putBoolean("KeepScreenOn",false);
				}
            	else {
            		mMwcUIHelper.setKeepScreenOn(true);
                	editor.putBoolean("KeepScreenOn",true);
				}
            	editor.commit();
                return true;
            }
            case R.id.mnuUseSlider: {
            	if (item.isChecked()) {
            		useSliderDialog = false;
                	editor.putBoolean("UseSlider",false);
				}
            	else {
            		useSliderDialog = true;
                	editor.putBoolean("UseSlider",true);
				}
            	editor.commit();
                return true;
            }
            case R.id.readProfile: {
                // Launch the ProfileListActivity to load a profile
                Intent loadProfileIntent = new Intent(this.getApplicationContext(), ProfileListActivity.class);
                loadProfileIntent.putExtra("ACTION", ProfileListActivity.PROFILE_ACTION_LOAD);
                startActivityForResult(loadProfileIntent, REQUEST_PROFILE_ACTION);
                return true;
            }
            case R.id.saveProfile: {
                // Launch the ProfileListActivity to save a profile
                Intent saveProfiletIntent = new Intent(this.getApplicationContext(), ProfileListActivity.class);
                saveProfiletIntent.putExtra("ACTION", ProfileListActivity.PROFILE_ACTION_SAVE);
                startActivityForResult(saveProfiletIntent, REQUEST_PROFILE_ACTION);
                return true;
            }
            case R.id.saveScreenshot: {
                
                View myCurrentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                mMwcUIHelper.saveScreenshot(myCurrentView);
                return true;
            }
            case R.id.resetToDefaults: {
            	// Indexes 0 to 3 reset defaults locally in the UI. Newer versions ask the
            	// controller to reset and then read back the result, so the UI shows what the
            	// board actually holds.
            	if (mActiveMwcVersion <=3) 	{
	        		mMwcParameters.resetToDefaults(mActiveMwcVersion);
	        		mMwcUIHelper.setUIParams(mMwcParameters, mActiveMwcVersion);
            	}
            	else {
            		mBTService.write(mMwcProtocol.resetCONF(mActiveMwcVersion));
            		mBTService.write(mMwcProtocol.readPARAMS(mActiveMwcVersion));
            	}
            	return true;
            }
            case R.id.aboutApp: {
            	mMwcUIHelper.showAboutApp(this);
            	return true;
            }
            case R.id.exitApp: {
            	// The service is stopped only if some connection state is active. exit then ends
            	// the whole process.
            	if (mBTState != BTService.STATE_NONE) mBTService.stop();
                System.exit(-1);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case  REQUEST_CONNECT_DEVICE: {
                switch (resultCode) {
		            case RESULT_DEVICE_SELECTED: {
		            	btMacAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		                btName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME); 
		                if (btName != null) {
				            mStatusBar.setText(getString(R.string.selected_bt_device) + btName);
		                }
		                else {
		                	if (btMacAddress != null) mStatusBar.setText(getString(R.string.selected_bt_mac) + btMacAddress);
		                	else mStatusBar.setText(getString(R.string.no_device_selected));
		                }
		                
		                break;
		            }
		            case RESULT_ENABLE_BT: {
		                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		            	break;
		            }
	            }
                // falls through to the profile and version result handling
    		}
    		case REQUEST_PROFILE_ACTION: {
    			// Perform additional processing only if resultCode == RESULT_LOAD_PROFILE or RESULT_SAVE_PROFILE
    			switch (resultCode) {
	                case RESULT_LOAD_PROFILE: {
	                	if (mMwcProfiles.loadProfile(data.getExtras().getString(ProfileListActivity.SELECTED_PROFILE_NAME)) )
	                		{
	                		// loadProfile fills the shared mMwcParameters, which is why only the
	                		// UI needs refreshing here.
	                		mMwcUIHelper.setUIParams(mMwcParameters, mActiveMwcVersion);
	                		Log.d(TAG,"profile read successefully!");
	                		}
	                	else
	                		Log.d(TAG,"profile read failed!");
	                	break;
	                }
	                case RESULT_SAVE_PROFILE: {
		            	// UI values are copied into mMwcParameters first so the saved profile
		            	// matches what is on screen.
		            	mMwcUIHelper.getUIParams(mMwcParameters, mActiveMwcVersion);
	                	mMwcProfiles.saveProfile(data.getExtras().getString(ProfileListActivity.SAVE_PROFILE_NAME),
	                			mMwcParameters.getParamsData(),MwcConstants.MWC_VERSIONS_LIST[mActiveMwcVersion]);
	                	break;
	                }

    			}
    			// falls through to the version result handling
    		}
    		case REQUEST_VERSION_CHANGE: {
                switch (resultCode) {
	                case RESULT_VERSION_CHANGED: {
	            		int mwcVersionNumber = data.getExtras().getInt(VersionChooseActivity.SELECTED_VERSION);
	                	// The picker returns a version number, and it is converted to an index.
	                	// The index is what is stored and used for MWC_VERSIONS_LIST and protocol
	                	// selection.
	                	mActiveMwcVersion = mMwcProfiles.getVersionIndex(mwcVersionNumber);
	                	// Persist active MW version in preferences
	    				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	    				editor.putInt("DefaultMwcVersion",mActiveMwcVersion);
	    		    	editor.commit();

						// Layout is reloaded before setProtocol, and both follow the field
						// assignment, which setProtocol depends on.
						mMwcUIHelper.reloadLayoutToVersion(mActiveMwcVersion); // Needed in order to force layout to expected MWC version
						setProtocol(mActiveMwcVersion);
	                	break;
	                }
	            }
                break;
      		}
    	}
    }

 
    /*
     * Informs user when a different state of the TabPanel changes 
     */
    protected void dotViewChange(int displayedChild, int previousChild) {
    	
		// If previous active Tab was MONITOR, must freeze Monitor again, if it was started
		if ( previousChild == 3 ) { // position is FIXED at 3   =/
			// Only leaving page 3 restores the normal buttons. Moving from 4 to 3 reloads the
			// monitor buttons anyway.
			MwcUIHelper.loadButtons(0); // retrata botoes a como eram originalmente antes de agora
		}

    	TextView dotViewLeft = (TextView) findViewById(R.id.flipperDotLeft);
    	TextView dotViewRight = (TextView) findViewById(R.id.flipperDotRight);
		
    	switch (displayedChild) {
	    	case 0: {
	    		dotViewLeft.setTextAppearance(this.getApplicationContext(), R.style.ViewFlipperDotsOn);
	    		dotViewRight.setTextAppearance(this.getApplicationContext(), R.style.ViewFlipperDotsOff);
	    		break;
	    	}
	    	case 1: {
	    		dotViewLeft.setTextAppearance(this.getApplicationContext(), R.style.ViewFlipperDotsOff);
	    		dotViewRight.setTextAppearance(this.getApplicationContext(), R.style.ViewFlipperDotsOn);
	    		break;
	    	}
	    	// Pages 3 and 4 both use the monitor buttons, and the toggle reflects whether polling
	    	// is still on.
	    	case 3: { // position in Monitor TabPanel
	    		MwcUIHelper.loadButtons(1); // retrata botoes a como sera durante esta Tab (Monitor)
            	ToggleButton toggleMonitor = (ToggleButton) findViewById(R.id.tglMonitor);
            	toggleMonitor.setChecked(mMonitorState); // If last state was monitoring, keep on
	    		break;	
	    	}
	    	case 4: { // position in Gauge TabPanel
           		MwcUIHelper.loadButtons(1); // retrata botoes a como sera durante esta Tab (Gauge)
            	ToggleButton toggleMonitor = (ToggleButton) findViewById(R.id.tglMonitor);
            	toggleMonitor.setChecked(mMonitorState); // If last state was monitoring, keep on
	    		break;
	    	}
    	}
    }

    /*
     * Timer / TimerTask methods 
     */
    
    // Variables needed for timer
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    
    
    private void startAutoUpdate(long delay) {        	
    	// Start timer if needed
    	if (mTimer == null) {
     	   mTimer = new Timer();
     	}
    	
    	// Create timer task if needed
    	if (mTimerTask == null) {
        	mTimerTask = new TimerTask() {
         	   public void run() {
                   Log.i(TAG, "Starting auto update task.");
                   // The status request is sent when count reaches 15 and count is then reset to
                   // 0, so it goes out about every 15 polling cycles. At the 40 ms delay used by
                   // the monitor toggle, that is roughly every 600 ms.
                   int count = 0; // limit running time for status packet (it returns much slower)
	               // The task loops on its own while mMonitorState is true, so one run keeps
	               // polling until stopAutoUpdate or the toggle clears the flag.
	               do {
	         		   try {
	         			  
	         			  if (mActiveMwcVersion <= 3) {
	     	            	    mBTService.write(mMwcProtocol.readSensorRaw(mActiveMwcVersion)); // request raw sensor data
	         			  }
	         			  else {
	               			  mBTService.write(mMwcProtocol.readSensorRaw(mActiveMwcVersion)); // request raw sensor data
	               			  mBTService.write(mMwcProtocol.readChannels(mActiveMwcVersion)); // request RC channels
	               			  if (count == 15) { // only requests status every few polling cycles
	               				  mBTService.write(mMwcProtocol.readState(mActiveMwcVersion)); // request status
	               				  count = 0; // resets to count again
	               			  }
	         			  }
	         			  count++;
	         			  Thread.sleep(delay);
	         		   } catch (InterruptedException e) {}
	               } while (mMonitorState);
         	   }
        	};
    	}

    	// Schedule timer
    	if (mTimer != null && mTimerTask != null )
    		mTimer.schedule(mTimerTask, delay, frequency);
    	    
    }
    
    /**
     * This nulls both the timer and the task, so the next startAutoUpdate builds fresh ones. A
     * cancelled Timer cannot be scheduled again.
     */
    public void stopAutoUpdate() {
        Log.i(TAG, "Stopping auto update task...");
    	if (mTimer != null) {
    	    mTimer.cancel();
    	    mTimer = null;
    	}
    	if (mTimerTask != null) {
    	    mTimerTask.cancel();
    	    mTimerTask = null;
    	}
    	// Clearing the flag is what ends the do-while loop in a task that is already running.
    	// Cancelling the timer does not stop a run in progress.
    	mMonitorState = false;
    }
    

    public void switchClicked(View v) {     
        CheckBox checkBoxClicked = (CheckBox) findViewById(v.getId());

        boolean activationState = checkBoxClicked.isChecked();
        
        // Resource name is split into box, channel and position keys
        String[] idTypeArray = getResources().getResourceName(v.getId()).split("/")[1].split("_");

        mMwcParameters.setBoxActivation( MwcConstants.MWC_21_BOX_LIST.get(idTypeArray[0]) , MwcConstants.MWC_BOX_CHANNEL.get(idTypeArray[1]), MwcConstants.MWC_BOX_POSITION.get(idTypeArray[2]), activationState); 

    }
    
    /*
     * Methods linked to XML resources
     */
    public void clickDataAction(View v) {
    	// This is the main listener for buttons, receiving commands and guiding to specific actions.
    	
    	if (mBTState == BTService.STATE_CONNECTED) {
    		switch (v.getId()) {
	    		case R.id.tglMonitor: {
	    			
	    			ToggleButton toggleMonitor = (ToggleButton) v;
	    			if (toggleMonitor.isChecked()) {
	    				mMonitorState = true;
		   				// The monitor starts polling only when connected. Other
		   				// clicks fall to the else branch below.
		   				startAutoUpdate(40); // requests data immediately, 40 ms interval
	    			}
	    			else {
	   					mMonitorState = false;
		   				stopAutoUpdate(); // stops
	    			}
	    			break;
	    		}
	    		case R.id.btnParamsRead: {
	        		mBTService.write(mMwcProtocol.readPARAMS(mActiveMwcVersion));
	        		// A read sent during monitoring is marked so the handler applies the next
	        		// processed packet as parameters.
	        		if (mMonitorState) readSent = true;
	        		
	    			showMessage("Reading parameters");
	            	break;
	    		}
	    		case R.id.btnParamsWrite: {
	    			mMwcUIHelper.getUIParams(mMwcParameters, mActiveMwcVersion);
	    			// Indexes 0 to 3 send one combined parameter write. Newer versions send each
	    			// group separately, and eepromWRITE comes last so that all groups are set
	    			// before they are stored.
	    			if (mActiveMwcVersion <= 3)
	    				mBTService.write(MwcCommands.writePARAMS(mMwcParameters.getParamstoArray(mActiveMwcVersion), mActiveMwcVersion));
	    			else  {
	    				mBTService.write(mMwcProtocol.setPID(mActiveMwcVersion, mMwcParameters.getValues(mActiveMwcVersion, ProtocolNew.MSP_SET_PID)));
	    				mBTService.write(mMwcProtocol.setRCTUNING(mActiveMwcVersion, mMwcParameters.getValues(mActiveMwcVersion, ProtocolNew.MSP_SET_RC_TUNING)));
	    				mBTService.write(mMwcProtocol.setBOX(mActiveMwcVersion, mMwcParameters.getValues(mActiveMwcVersion, ProtocolNew.MSP_SET_BOX)));
	    				mBTService.write(mMwcProtocol.setMISC(mActiveMwcVersion, mMwcParameters.getValues(mActiveMwcVersion, ProtocolNew.MSP_SET_MISC)));
	    				mBTService.write(mMwcProtocol.eepromWRITE(mActiveMwcVersion));
	    			}
	    			
	    			showMessage("Writing parameters");
	    			break;
	    		}
	    	} // end of switch
    	}
    	else {
    		// With no saved or selected MAC address, the toggle is reset so it does not show
    		// monitoring that never started.
    		if (btMacAddress == null) {
    			showMessage("No device selected!");
        		if (v.getId() == R.id.tglMonitor) {
        			ToggleButton toggleMonitor = (ToggleButton) v;
        			toggleMonitor.setChecked(false);
        		}
    		}
    		else {
    			// When an address is known but there is no connection, the click only starts
    			// connecting. The requested action is not performed.
    			setupBTService();
    		}
    	} // end of if isConnected
    }

    
    /*
     * PlaceHolder to animation called on rigth swipe move
     */
    private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
    }
    
    /*
     * PlaceHolder to animation called on rigth swipe move
     */
    private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
    }
    
    /*
     * PlaceHolder to animation called on left swipe move
     */
    private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
    }
    
    /*
     * PlaceHolder to animation called on left swipe move
     */
    private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		int currentChildViewIndex = mViewFlipper.getDisplayedChild();
		
		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN: {
				downXValue = event.getX();
				downTime = event.getEventTime();
				break;
			}
			
			case MotionEvent.ACTION_UP: {
				float currentX = event.getX();
				long currentTime = event.getEventTime();
				float difference = Math.abs(downXValue-currentX);
				long time = currentTime - downTime;

				if (downXValue < currentX && time > 150 && difference > 150) {
					// left to right swipe
					if (mViewFlipper.getDisplayedChild() > 0) {
						mViewFlipper.setInAnimation(inFromLeftAnimation());
		    			mViewFlipper.setOutAnimation(outToRightAnimation());
						mViewFlipper.showPrevious();
					}
				}

				if (downXValue > currentX && time > 150 && difference > 150) {
					// right to left swipe
					if (mViewFlipper.getDisplayedChild() < 4) {
						mViewFlipper.setInAnimation(inFromRightAnimation());
		    			mViewFlipper.setOutAnimation(outToLeftAnimation());
						mViewFlipper.showNext();
					}
				}
				
			}
		}
				
		// Update active dot
		dotViewChange(mViewFlipper.getDisplayedChild(), currentChildViewIndex);				
		// Unlike the ScrollView listener, this consumes the event on the main layout.
		return true;
	}
	
	/*
	 * Listener to change views from when clicking on flipper dots buttons
	 */
	public void changeViewFlipper(View v) {

		int currentChildViewIndex = mViewFlipper.getDisplayedChild();

		// Detects whether it was called by right or left button, then calls the following animation
		if (mViewFlipper.getDisplayedChild() == 0 && v.getId() == findViewById(R.id.flipperDotRightText).getId()) {
			mViewFlipper.setInAnimation(inFromRightAnimation());
			mViewFlipper.setOutAnimation(outToLeftAnimation());
			mViewFlipper.showNext();
		}
		else if (mViewFlipper.getDisplayedChild() == 1 && v.getId() == findViewById(R.id.flipperDotLeftText).getId()) {
			mViewFlipper.setInAnimation(inFromLeftAnimation());
			mViewFlipper.setOutAnimation(outToRightAnimation());
			mViewFlipper.showPrevious();
		}
		
		// Update active dot
		dotViewChange(mViewFlipper.getDisplayedChild(), currentChildViewIndex);
	}

	/*
	 * UI Control methods
	 */
	 public void changeValue(View v) {

		 // The dialog is shown only when the slider preference is on. The view must be an
		 // RCEditText.
		 if (useSliderDialog) {
			 final RCEditText rcEditView = (RCEditText) v;
			 ValueChangeDialog changeDialog = new ValueChangeDialog(this, rcEditView, getParamName(rcEditView));
			 changeDialog.setDialogResult(new ValueChangeDialog.OnMyDialogResult(){
				          public void finish(String result){
				        	  rcEditView.setText(result);
				          }
				     });
			 changeDialog.show();
		 	}
		 else
			 Log.i(TAG, "Slider is disabled!");
	 }

	 public String getParamName(View v) {
		 
		 String formatedName = "n/a";
		 // The entry name after the "/" of the resource name is used. For example "valP_Roll"
		 // becomes "P Roll", and names without the "val" prefix give "n/a".
		 String viewName = getResources().getResourceName(v.getId()).split("/")[1];
		 if (viewName.startsWith("val")) {
			 formatedName = viewName.substring(3).replace("_", " ");
		 }
		 return formatedName;
	 }
	 
	 public boolean getUseSliderState() {
		 return useSliderDialog;
	 }
	 
	 /**
	  * Static, so other classes can read the active version index without an activity reference.
	  */
	 public static int getActiveVersion() {
		 return mActiveMwcVersion;
	 }
	 
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		  }
		  if (view instanceof ViewGroup) {
		    // Children are unbound recursively before removeAllViews so each child's background
		    // callback is cleared.
		    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		      unbindDrawables(((ViewGroup) view).getChildAt(i));
		    }
		    ((ViewGroup) view).removeAllViews();
		  }
	}
	
	/**
	 * The parameter shadows the field of the same name and only reaches getProtocolVersion, which
	 * reads the field anyway.
	 */
	private void setProtocol(int mActiveMwcVersion) {
		// Instantiate selected MultiWii protocol version class
		String protocolClassName = getProtocolVersion(mActiveMwcVersion);

		try {
			// The class is loaded by name, so the names returned by getProtocolVersion must match
			// real classes that implement MwcProtocol. If any exception is caught, mMwcProtocol
			// keeps its previous instance, or stays null on the first call.
			mMwcProtocol = (MwcProtocol) Class.forName(protocolClassName).newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

}
