/*
 * Holds per-user viewer options and metadata as public mutable fields, most of them int flags
 * defaulting to 1. A copy constructor clones another instance but gives the result its own
 * output-name prefix.
 */
package org.priroria;

public class UserSettings {
	public int lefty; // flip image in left-handed mode
	public String prefix; // prefix added to the output name
	// user settings
	public String author = "Unknown"; // author metadata
	public String provider = "Unknown"; // provider metadata
	public int scrollIncrement = 20;
	public int zoomIncrement = 2;
	public int landscape = 1;
	public int screenspace = 0;
	public int scrollChange = 1;
	public int resizeFilter = 1;
	public int startupSound = 1;
	public int soundsEffect = 1;
	public int iconLock = 1;
	public int iconAnim = 1;
	public int transitionAnim = 1;

	/**
	 * Leaves lefty at 0 and prefix null.
	 */
	public UserSettings() {
	}
	
	/**
	 * Copies every option from base except prefix, which takes outputname instead; base must be
	 * non-null.
	 */
	public UserSettings(UserSettings base, String outputname) {
		lefty = base.lefty;

		author = base.author; 
		provider = base.provider; 
		scrollIncrement = base.scrollIncrement;
		zoomIncrement = base.zoomIncrement;
		landscape = base.landscape;
		screenspace = base.screenspace;
		scrollChange = base.scrollChange;
		iconLock = base.iconLock;
		transitionAnim = base.transitionAnim;
		iconAnim = base.iconAnim;

		soundsEffect = base.soundsEffect;
		startupSound = base.startupSound;
		resizeFilter = base.resizeFilter;

		prefix = outputname;
	}
}
