package org.priroria.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to quit: open() returns 0 for yes, anything else for no.
 */
public class ExitUI extends MessageDialog {

	// --------------------------------------------------------------------------------------
	// ExitUI
	// --------------------------------------------------------------------------------------
	public ExitUI(Shell parent) {
		super(parent, "PriroRia", null, "Do you really want to quit PriroRia?", QUESTION, 1, "Yes", "No");
	}
}
