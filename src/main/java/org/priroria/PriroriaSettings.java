package org.priroria;

import java.io.File;
import java.io.IOException;

import org.util.Log;

public class PriroriaSettings {
	public int iSize; // page size max
	public int iWidth; // max width of displayed image
	public int iHeight; // max height of displayed image
	public int iQuality; // quality of page jpeg

	public int oSize; // not implemented
	public int oWidth; // not used
	public int oHeight; // not used
	public int oQuality; // not used

	public int thSize; // not implemented
	public int thWidth; // icon width
	public int thHeight; // icon height
	public int thQuality; // quality of icon

	public String inputPath;
	public String outputPath;
	public String unrarPath;
	
	/**
	 * Paths resolve against the current working directory, so "../nds" depends on where the
	 * program is started.
	 */
	public PriroriaSettings() {
		try {
			inputPath = null;
			// Always true, so inputPath always starts as the empty string.
			if (inputPath == null) inputPath = "";
			outputPath = new File("../nds").getCanonicalPath();
			unrarPath = new File("../bin/unrar.exe").getCanonicalPath();
		} catch (IOException e) {
			Log.debug(e);
		}
	}
}
