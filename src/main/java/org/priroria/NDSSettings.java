package org.priroria;

public class NDSSettings {
	public int iSize = 860000; // page size max
	public int iWidth = 700; // max width of displayed image
	public int iHeight = 1400; // max height of displayed image
	public int iQuality = 90; // quality of page jpeg

	public int oSize = 0; // not implemented
	public int oWidth = 256; // not used
	public int oHeight = 192; // not used
	public int oQuality = 90; // not used

	public int thSize = 0; // not implemented
	public int thWidth = 62; // icon width
	public int thHeight = 46; // icon height
	public int thQuality = 90; // quality of icon

	/**
	 * Defaults to 0, so a new instance is left to right unless set.
	 */
	public int manga; // 1 if manga (right to left), 0 if comics (left to right)
	public int nbPages = 0;
	public String path;
	public String name = null;
	public String provider = "Unknown";
	public String author = "Unknown";
	
	public NDSSettings() {
	}
	
	/**
	 * Copies every setting from base except nbPages and path: nbPages goes back to 0 and path to
	 * null. name comes from outputname, not from base.
	 */
	public NDSSettings(NDSSettings base, String outputname) {
		iSize = base.iSize;
		iWidth = base.iWidth;
		iHeight = base.iHeight;
		iQuality = base.iQuality;

		oSize = base.oSize;
		oWidth = base.oWidth;
		oHeight = base.oHeight;
		oQuality = base.oQuality;

		thSize = base.thSize;
		thWidth = base.thWidth;
		thHeight = base.thHeight;
		thQuality = base.thQuality;

		manga = base.manga;

		name = outputname;
		author = base.author;
		provider = base.provider;
	}
}
