/*
 * Gives the shared settings dialog the book fields of an NDSSettings; the caller sets settings and
 * title before opening it.
 */
package org.priroria.ui;

import org.eclipse.swt.widgets.Shell;
import org.priroria.NDSSettings;

/**
 * Edits a book's settings: the defaults for new rows, or one row's own.
 */
public class NDSSettingsUI extends SettingsDialog {

	/**
	 * Read when the dialog area is built and written on OK, so set it before open.
	 */
	public NDSSettings settings;
	public String title;

	// --------------------------------------------------------------------------------------
	// NDSSettingsUI
	// --------------------------------------------------------------------------------------
	public NDSSettingsUI(Shell parent) {
		// Pairs of field name and label; nbPages isn't listed, so only a conversion sets it.
		super(parent, new String[][] {
			{"name", "Name"},
			{"path", "Output path"},
			{"author", "Author"},
			{"provider", "Provider"},
			{"manga", "Manga (1 right to left, 0 left to right)"},
			{"iSize", "Page size max (bytes)"},
			{"iWidth", "Page width max"},
			{"iHeight", "Page height max"},
			{"iQuality", "Page JPEG quality"},
			{"thWidth", "Icon width"},
			{"thHeight", "Icon height"},
			{"thQuality", "Icon JPEG quality"}});
	}

	protected Object getSettings() {
		return settings;
	}

	protected String getTitle() {
		return title;
	}
}
