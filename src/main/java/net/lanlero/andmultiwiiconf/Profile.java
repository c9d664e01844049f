/*
 * Holds one profile's file name and version byte as filled in by MwcProfiles.findProfiles,
 * defaulting to an empty name and version 0.
 */
package net.lanlero.andmultiwiiconf;

public class Profile {
    private String name = "";
    private int version = 0;
    
    Profile(){           
    }

    public void setName(String profileName){
            name = profileName;
            }

    public void setVersion(int profileVersion){
            version = profileVersion;
    }
    
    public String getName(){
            return name;
            }

    public int getVersion(){
            return version;
    }
}
