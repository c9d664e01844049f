/*
 * Saves and loads parameter profiles as .mwc files in an amwc folder on external storage. A file
 * holds one version byte followed by one byte per parameter value. loadProfile reads a whole file
 * and parseProfile splits off the version, passing the remaining bytes as unsigned ints to the
 * MwcParameters given at construction. findProfiles lists only files whose version byte matches
 * the active version, and readVersion reads just that first byte.
 */
package net.lanlero.andmultiwiiconf;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class MwcProfiles {
	private static final String TAG = "AndMultiWiiConf.MwcProfiles";
	private static final boolean D = false;
	protected MwcParameters profileMwcParameters;
	public String profileName = "";
	/**
	 * Set by parseProfile from the first byte of the last loaded file.
	 */
	public int profileVersion = 0;
	
	MwcProfiles(MwcParameters mMwcParameters) {
		profileMwcParameters = mMwcParameters;
	}
	
	/**
	 * Takes a full file path and returns false, after logging, on any exception, including a
	 * missing file or an empty one.
	 */
	public boolean loadProfile(String profileToLoad) {
		boolean status;
		File file = new File(profileToLoad);
	
		try (FileInputStream myfileInputStream = new FileInputStream(file)) {
			long length = file.length();
			
			if (myfileInputStream != null){
		
				// check if file is not too big
				if (length > Integer.MAX_VALUE){
					throw new IOException("The file is too big");
				}
		
		
				// Create the byte array to hold the data
				byte[] bytes = new byte[(int)length];
	
				// Read in the bytes
				int offset = 0;
				int numRead = 0;
				// A single read may return fewer bytes than asked, so this loops until the buffer
				// is full or read returns -1 at end of stream.
				while (offset < bytes.length && (numRead=myfileInputStream.read(bytes, offset, bytes.length-offset)) >= 0) {
					offset += numRead;
				}
	
				// Ensure all the bytes have been read in
				if (offset < bytes.length) {
					throw new IOException("The file was not completely read: "+file.getName());
				}
	
				parseProfile(bytes);
				
			}
			status = true;
		}
		catch (Exception e){
			Log.e(TAG,"loading profile error: " + e.toString());
			status = false;
		}
		return status;
	}
	
	public boolean saveProfile(String profileToSave, int[] dataStream, int mwcVersion) {
		boolean status;
		checkProfileFolder();
		
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		
		
		try (FileOutputStream myfileOutputStream = new FileOutputStream(
					new StringBuilder(extStorageDirectory).append("/amwc/").append(profileToSave).append(".mwc").toString())) {
			
			if (myfileOutputStream != null){

				// Save profile version first
				myfileOutputStream.write(mwcVersion);
				

				// Save the data
				for (int i = 0; i < dataStream.length; i++){
					myfileOutputStream.write(dataStream[i]);
				}
			
			}
			status = true;
		}
		catch (Exception e){
			Log.e(TAG,"saving profileException: " + e.toString());
			status = false;
		}
		return status;
	}
	
	private boolean parseProfile(byte[] data)
	{
		boolean status = false;
	
		if(data != null){
			
			/* Retreive version number */
			profileVersion = data[0] & 0xFF;
		
			// An empty file makes this size -1 and throws, which loadProfile catches and reports
			// as false.
			int[] dataProfile = new int[data.length - 1];
			
			/* Copy the rest of array */
			for(int i = 0; i < data.length - 1; i++)
				dataProfile[i] = data[i + 1] & 0xFF;
			
			/* Load profile to parameters */
			profileMwcParameters.setParamsData(dataProfile);
			
			status = true;
		}
		
		return status;
	}

	private static void checkProfileFolder() {
		File folder = new File(Environment.getExternalStorageDirectory() + "/amwc/");
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
	    }
	}
	
	public static ArrayList<Profile> findProfiles()
	{
		/* Make sure profiles dir exist */
		checkProfileFolder();
		
		/* Show filtered files */
		File dir = new File(Environment.getExternalStorageDirectory() + "/amwc/");
		String[] children;
		
		/* Class to filter mwc files */
		FilenameFilter filter = new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
		        return (name.endsWith(".mwc"));
		    }
		};
		
		// File.list returns null if the folder cannot be listed, and findProfiles then returns
		// null rather than an empty list.
		children = dir.list(filter);
		
		if(children != null) {
			ArrayList<Profile> profileData = new ArrayList<Profile>(); 
			int i = 0;
			// i tracks the index of the last added Profile, since non-matching files are skipped;
			// names keep their .mwc suffix.
			for (String filename : children) {
				/* Show only profiles for current version of MWC */
				if(readVersion(Environment.getExternalStorageDirectory() + "/amwc/" + filename) ==
					MwcConstants.MWC_VERSIONS_LIST[AndMultiWiiConf.getActiveVersion()]) {
					profileData.add(new Profile());
					profileData.get(i).setName(filename);
					profileData.get(i).setVersion(readVersion(Environment.getExternalStorageDirectory() + "/amwc/" + filename));
					i++;
				}
			}
			return profileData;
		}
		else 
			return null;
	}
	
	/**
	 * Returns 0 if the file cannot be opened or is empty, because the buffer then keeps its
	 * initial zero.
	 */
	public static int readVersion(String profile){
		int version = 0;
		// Open profile and read Version number
		try (FileInputStream myInputStream = new FileInputStream(profile)) {
			byte[] buffer = new byte[1];
			try {
				myInputStream.read(buffer, 0, 1);
				version = buffer[0] & 0xFF;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * A version missing from MWC_VERSIONS_LIST maps to index 0, the first entry.
	 */
	public static int getVersionIndex(int version){
		int i;
		for(i = 0; i< MwcConstants.MWC_VERSIONS_LIST.length; i++){
			if(MwcConstants.MWC_VERSIONS_LIST[i] == version) 
				return i;
		}
		return 0;
	}

}
