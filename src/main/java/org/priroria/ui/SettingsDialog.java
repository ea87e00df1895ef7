/*
 * Builds one label and text box per field pair in a two-column grid, filling each box by
 * reflection from the object getSettings returns, and on OK writes every box back before closing.
 * Subclasses supply that object and the title; both are read when the dialog area is built, so
 * they must be ready before open.
 */
package org.priroria.ui;

import java.lang.reflect.Field;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.util.Log;

/**
 * A dialog with a field for each of some public fields of a settings object. OK writes them into
 * that object; Cancel changes nothing. A number field holding something that isn't a number
 * leaves that setting as it was.
 */
abstract class SettingsDialog extends Dialog {

	private final String[][] fields;
	/**
	 * Created in createDialogArea; texts[i] holds the value of fields[i], so okPressed must run
	 * after it.
	 */
	private Text[] texts;

	// --------------------------------------------------------------------------------------
	// SettingsDialog
	// --------------------------------------------------------------------------------------
	/**
	 * fields holds pairs of a settings field's name and its label.
	 */
	protected SettingsDialog(Shell parent, String[][] fields) {
		super(parent);
		this.fields = fields;
	}

	protected abstract Object getSettings();

	protected abstract String getTitle();

	// --------------------------------------------------------------------------------------
	// configureShell
	// --------------------------------------------------------------------------------------
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("PriroRia");
	}

	// --------------------------------------------------------------------------------------
	// createDialogArea
	// --------------------------------------------------------------------------------------
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(2, false));
		Label title = new Label(composite, SWT.NONE);
		title.setText(getTitle());
		// The title spans both columns, above the rows.
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		texts = new Text[fields.length];
		for (int i = 0; i < fields.length; i++) {
			new Label(composite, SWT.NONE).setText(fields[i][1]);
			texts[i] = new Text(composite, SWT.BORDER);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// A fixed preferred width of 300 pixels for every box.
			data.widthHint = 300;
			texts[i].setLayoutData(data);
			try {
				// A name with no public field on the settings class throws NoSuchFieldException,
				// which is logged and leaves that box empty.
				Object value = getSettings().getClass().getField(fields[i][0]).get(getSettings());
				// null is shown as an empty box, so pressing OK then stores an empty string in
				// that field.
				texts[i].setText(value == null ? "" : value.toString());
			} catch (ReflectiveOperationException e) {
				Log.debug(e);
			}
		}
		return composite;
	}

	// --------------------------------------------------------------------------------------
	// okPressed
	// --------------------------------------------------------------------------------------
	@Override
	protected void okPressed() {
		for (int i = 0; i < fields.length; i++) {
			try {
				Field field = getSettings().getClass().getField(fields[i][0]);
				if (field.getType() == int.class) {
					// Trimmed before parsing, so ' 120 ' is read as 120.
					field.setInt(getSettings(), Integer.parseInt(texts[i].getText().trim()));
				} else {
					field.set(getSettings(), texts[i].getText());
				}
			} catch (NumberFormatException | ReflectiveOperationException e) {
				Log.debug(e);
			}
		}
		// Closes with the OK return code only after every field has been written.
		super.okPressed();
	}
}
