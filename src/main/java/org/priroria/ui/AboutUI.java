/*
 * A JFace message dialog with an information icon that names the program and the sources it
 * converts.
 */
package org.priroria.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells what the program is.
 */
public class AboutUI extends MessageDialog {

	// --------------------------------------------------------------------------------------
	// AboutUI
	// --------------------------------------------------------------------------------------
	public AboutUI(Shell parent) {
		// One button, OK, at index 0, which is also the default button.
		super(parent, "About PriroRia", null,
				"PriroRia\n\nTurns comics (a folder of images, or a .zip, .cbz, .rar or .cbr archive)\n"
				+ "into .cbds books for the ComicBookDS reader on the Nintendo DS.",
				INFORMATION, 0, "OK");
	}
}
