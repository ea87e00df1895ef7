/*
 * Gives the shared settings dialog the three path fields of a PriroriaSettings, under a fixed
 * title.
 */
package org.priroria.ui;

import org.eclipse.swt.widgets.Shell;
import org.priroria.PriroriaSettings;

/**
 * Edits the paths: input folder, output folder and unrar program.
 */
public class PriroRiaSettingsUI extends SettingsDialog {

	/**
	 * Set before open; the dialog reads it when built and writes into it on OK.
	 */
	public PriroriaSettings settings;

	// --------------------------------------------------------------------------------------
	// PriroRiaSettingsUI
	// --------------------------------------------------------------------------------------
	public PriroRiaSettingsUI(Shell parent) {
		super(parent, new String[][] {
			{"inputPath", "Input folder"},
			{"outputPath", "Output folder"},
			{"unrarPath", "unrar program"}});
	}

	protected Object getSettings() {
		return settings;
	}

	protected String getTitle() {
		return "Paths:";
	}
}
