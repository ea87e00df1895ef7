/*
 * Gives the shared settings dialog fourteen fields of a UserSettings; the caller sets settings and
 * title before opening it.
 */
package org.priroria.ui;

import org.eclipse.swt.widgets.Shell;
import org.priroria.UserSettings;

/**
 * Edits the reader's user settings.
 */
public class UserSettingsUI extends SettingsDialog {

	/**
	 * Read when the dialog is built and written on OK; it must not be null by then.
	 */
	public UserSettings settings;
	public String title;

	// --------------------------------------------------------------------------------------
	// UserSettingsUI
	// --------------------------------------------------------------------------------------
	public UserSettingsUI(Shell parent) {
		// Pairs of field name and label; prefix, which the settings test checks, isn't listed, so
		// this dialog never edits it.
		super(parent, new String[][] {
			{"lefty", "Left-handed mode (1 on, 0 off)"},
			{"author", "Author"},
			{"provider", "Provider"},
			{"scrollIncrement", "Scroll increment"},
			{"zoomIncrement", "Zoom increment"},
			{"landscape", "Landscape"},
			{"screenspace", "Screen space"},
			{"scrollChange", "Scroll change"},
			{"resizeFilter", "Resize filter"},
			{"startupSound", "Startup sound"},
			{"soundsEffect", "Sound effects"},
			{"iconLock", "Icon lock"},
			{"iconAnim", "Icon animation"},
			{"transitionAnim", "Transition animation"}});
	}

	protected Object getSettings() {
		return settings;
	}

	protected String getTitle() {
		return title;
	}
}
