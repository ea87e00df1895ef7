/*
 * Drives the main window without blocking: each test opens it, reaches its private widgets and
 * settings through reflection, fires SWT events at them, and disposes the shell afterwards. One
 * test checks that sorting by the name column carries each row's data and check mark along; the
 * other answers the error dialog of a failed run by closing it from a timer.
 */
package org.priroria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.priroria.NDSSettings;
import org.priroria.PriroriaSettings;

/** The main window as main() opens it; needs a display (xvfb-run). */
public class PriroriaUITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PriroriaUI ui = new PriroriaUI() {
		{
			// The status line is added in an initializer of this subclass, before open builds the
			// window.
			addStatusLine();
		}
	};
	private int errors = 0;

	@Before
	public void open() {
		// open then returns at once instead of running the event loop.
		ui.setBlockOnOpen(false);
		ui.open();
	}

	@After
	public void dispose() {
		// close() would ask to exit, then end the JVM
		ui.getShell().dispose();
	}

	@Test
	public void sortMovesEachRowsSettingsAndCheckMark() throws Exception {
		Table list = (Table) field("list");
		row(list, "b", true);
		row(list, "a", false);
		row(list, "c", false);
		TableColumn name = list.getColumn(3);
		// A Selection event on column 3, the name column in row(), sorts ascending the first time
		// and descending the second.
		name.notifyListeners(SWT.Selection, new Event());
		assertRows(list, "a", "b", "c");
		name.notifyListeners(SWT.Selection, new Event());
		assertRows(list, "c", "b", "a");
	}

	@Test
	public void proceedWithMissingUnrarShowsAnErrorAndComesBack() throws Exception {
		PriroriaSettings paths = (PriroriaSettings) field("priroriaSettings");
		paths.unrarPath = new File(tmp.getRoot(), "unrar").getPath();
		paths.outputPath = tmp.getRoot().getPath();
		row((Table) field("list"), "a", true);
		// Armed before the click, which may block in a dialog's own event loop until the timer
		// closes it.
		closeDialogs(Display.getCurrent());
		Button proceed = (Button) field("create");
		proceed.notifyListeners(SWT.MouseUp, new Event());
		assertEquals(1, errors);
		assertEquals("PROCEED", proceed.getText());
		assertTrue(((Button) field("addFile")).getEnabled());
	}

	private Object field(String name) throws Exception {
		// Looked up on PriroriaUI, not ui.getClass(), since ui is an anonymous subclass that
		// declares none of these fields.
		Field field = PriroriaUI.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(ui);
	}

	private void row(Table list, String name, boolean checked) {
		TableItem item = new TableItem(list, SWT.NONE);
		NDSSettings settings = new NDSSettings();
		settings.name = name;
		item.setText(new String[] {"/in/" + name, "/out/" + name + ".cbds", "false", name, "", "", ""});
		item.setData(settings);
		item.setChecked(checked);
	}

	private void assertRows(Table list, String... names) {
		for (int i = 0; i < names.length; i++) {
			TableItem item = list.getItem(i);
			assertEquals(names[i], item.getText(3));
			assertEquals(names[i], ((NDSSettings) item.getData()).name);
			assertEquals(names[i].equals("b"), item.getChecked());
		}
	}

	/** Counts and closes each dialog that opens over this test's window, while it waits for an answer. */
	private void closeDialogs(Display display) {
		display.timerExec(200, () -> {
			for (Shell shell : display.getShells()) {
				// a timer left from an earlier test must not close the next test's window
				if (shell.getParent() == ui.getShell()) {
					errors++;
					shell.close();
					// Rearms only after closing a dialog, so a following one is caught; a check
					// that finds none ends the chain.
					closeDialogs(display);
				}
			}
		});
	}
}
