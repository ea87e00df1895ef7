/*
 * Queues comic archives or folders as rows of a checkable table and converts each checked row in
 * turn through Priroria, one background thread per row. Add File and Add Folder insert rows that
 * each carry an NDSSettings object as row data; Modify edits that object and refreshItem redraws
 * the row from it. PROCEED switches the window into cancel mode, checks the configured paths, then
 * calls currentFileToNds from row 0. Each finished job comes back through jobFinished, the
 * listener handed to Priroria, which marks the row and calls nextJob until the last row resets the
 * window and plays a sound. MyProgressMonitor carries progress and the cancel flag between the
 * worker thread and the UI thread, while settings are loaded in the constructor and saved on a
 * confirmed close.
 */
package org.priroria.ui;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.priroria.IPriroRiaJobListener;
import org.priroria.NDSSettings;
import org.priroria.Priroria;
import org.priroria.PriroriaSettings;
import org.priroria.UserSettings;
import org.util.IProgressMonitor;
import org.util.Log;
import org.util.Maths;

/**
 * The instance is its own job listener: it is passed to Priroria.fileToNds so that a worker's
 * completion reaches jobFinished.
 */
public class PriroriaUI extends ApplicationWindow implements IPriroRiaJobListener {

	/**
	 * Set in configureShell and used by createContents for the menu bar, so it relies on JFace
	 * configuring the shell before it creates the contents.
	 */
	private Shell dialogShell;
	private Group listGroup;
	private Group buttonGroup;
	private Table list;
	private Button addFolder;
	private Button modify;
	private Button delete;
	private Button addFile;
	private Button create;
	/**
	 * Shared dialogs: fd allows several files, and both remember the last folder used, so the next
	 * add starts there unless inputPath is set.
	 */
	private FileDialog fd;
	private DirectoryDialog dd;
	private ProgressBar progressBar;
	/**
	 * Single Priroria instance, created in the constructor from priroriaSettings and used for all
	 * loading, saving and converting.
	 */
	private static Priroria biz;
	/**
	 * Index of the row whose job is running; it is only read and changed on the UI thread, by
	 * proceedMouseUp, nextJob and jobFinished.
	 */
	private int currentIndex;
	private static final int WIDTH = 400;
	/**
	 * Monitor of the current job, replaced for each row started, so Cancel flags only the running
	 * row's monitor, and jobFinished reads that same flag.
	 */
	private MyProgressMonitor pm;

	/**
	 * Passed to the NDSSettings constructor for every new row, edited from the NDS Settings menu
	 * and saved on close.
	 */
	private final NDSSettings defaultNdsSettings = new NDSSettings();
	private final UserSettings defaultUserSettings = new UserSettings();
	private final PriroriaSettings priroriaSettings = new PriroriaSettings();
	/**
	 * Relative paths resolve against the process working directory, so these files sit one level
	 * above it.
	 */
	private final String NDS_CONFIG_FILE = "../ComicBookDS_book.ini";
	private final String USER_CONFIG_FILE = "../ComicBookDS.ini";
	private final String PRIRORIA_CONFIG_FILE = "../priroria.properties";

	/**
	 * Table column indices, in the same order as COLUMN_NAMES.
	 */
	private static final int SRC_FILE_NAME = 0;
	private static final int DEST_FILE_NAME = 1;
	private static final int MANGA = 2;
	private static final int NAME = 3;
	private static final int AUTHOR = 4;
	private static final int PROVIDER = 5;
	private static final int STATUS = 6;

	private static final String []COLUMN_NAMES = new String[]{"Input","Output","Manga","Name","Author","Provider","Status"};
	/**
	 * Column of the last ascending sort, or -1 so that the next header click sorts ascending.
	 */
	private int lastSortColumn = -1;
	
	// --------------------------------------------------------------------------------------
	// main
	// --------------------------------------------------------------------------------------
	public static void main(String[] args) {
		PriroriaUI inst = new PriroriaUI();
		// addStatusLine has to come before open, because JFace builds the status line only while
		// it creates the window, and later setStatus calls depend on it.
		inst.addStatusLine();
		// With blocking on, open runs the event loop and returns only when the window closes.
		inst.setBlockOnOpen(true);
		inst.open();
	}

	// --------------------------------------------------------------------------------------
	// open
	// --------------------------------------------------------------------------------------
	@Override
	public int open() {

		return super.open();
	}

	// --------------------------------------------------------------------------------------
	// PriroriaUI
	// --------------------------------------------------------------------------------------
	public PriroriaUI() {
		// No parent shell, so this is a top-level window.
		super(null);
		// passes priroria settings to biz.
		biz = new Priroria(priroriaSettings);
		// replaces from reading file if exist
		File configFile = new File(NDS_CONFIG_FILE);

		// Each file is optional; when one is absent, the matching settings object keeps its
		// constructed values.
		if (configFile.exists()){
			biz.loadNdsSettings(NDS_CONFIG_FILE, defaultNdsSettings);
		}
		configFile = new File(USER_CONFIG_FILE);

		if (configFile.exists()){
			biz.loadUserSettings(USER_CONFIG_FILE, defaultUserSettings);
		}
		configFile = new File(PRIRORIA_CONFIG_FILE);
		if (configFile.exists()){
			biz.loadPriroRiaSettings(PRIRORIA_CONFIG_FILE);
		}
	}
	// --------------------------------------------------------------------------------------
	// close
	// --------------------------------------------------------------------------------------
	public boolean close() {
		// ExitUI returning 0 confirms the exit: settings are cleaned and saved and the process
		// ends, so the return false below is reached only when exit is declined, which keeps the
		// window open.
		if (new ExitUI(getShell()).open() == 0) {
			// cleans
			biz.clean();
			// saves default settings for nds
			biz.saveNdsSettings(NDS_CONFIG_FILE, defaultNdsSettings);
			// saves full user settings
			biz.saveUserSettings(USER_CONFIG_FILE, defaultUserSettings);
			// saves complete settings for priroria
			biz.savePriroRiaSettings(PRIRORIA_CONFIG_FILE);
			// Ends the process directly instead of returning to the JFace event loop.
			System.exit(0);
		}
		return false;
	}

	// --------------------------------------------------------------------------------------
	// createContents
	// --------------------------------------------------------------------------------------
	@Override
	protected Control createContents(Composite parent) {
		// The menu bar is attached to dialogShell, which configureShell has already set.
		Composite composite = (Composite) super.createContents(parent);
		composite.setLayout(new GridLayout(1,false));

		// menu
		Menu menuBar = new Menu(dialogShell, SWT.BAR);
		dialogShell.setMenuBar(menuBar);
		
		// file menu
		MenuItem fileItem = new MenuItem(menuBar,SWT.CASCADE);
		fileItem.setText("File");
		Menu fileMenu = new Menu(fileItem);
		fileItem.setMenu(fileMenu);
		
		// file menu/load PriroRia Settings
		MenuItem loadItem = new MenuItem(fileMenu,SWT.PUSH);
		loadItem.setText("Load PriroRia Settings");
		
		// Loads a chosen properties file into the PriroRia settings through biz; a cancelled
		// dialog returns null and nothing is loaded.
		loadItem.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}

			public void widgetSelected(SelectionEvent arg0) {
				FileDialog fd = new FileDialog(getShell(),SWT.OPEN);
				fd.setFilterExtensions(new String []{"*.properties","*.*"});
				String file = fd.open();
				if (file != null){
					biz.loadPriroRiaSettings(file);
				}
			}
			
		});
		
		// file menu/save PriroRia Settings
		MenuItem saveItem = new MenuItem(fileMenu,SWT.PUSH);
		saveItem.setText("Save PriroRia Settings");
		// Offers a suggested file name; nothing is written if the dialog is cancelled.
		saveItem.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				FileDialog fd = new FileDialog(getShell(),SWT.SAVE);
				fd.setFileName("NewPriroria.properties");
				fd.setFilterExtensions(new String []{"*.properties","*.*"});
				String file = fd.open();
				if (file != null){
					biz.savePriroRiaSettings(file);
				}
			}
			
		});

		// file menu exit
		MenuItem exitItem = new MenuItem(fileMenu,SWT.PUSH);
		exitItem.setText("Exit");
		// Exit goes through close, so the same confirmation and saving apply.
		exitItem.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			public void widgetSelected(SelectionEvent arg0) {
				close();
			}
		});
		
		// options menu
		MenuItem optionsItem = new MenuItem(menuBar,SWT.CASCADE);
		optionsItem.setText("Options");
		Menu optionsMenu = new Menu(optionsItem);
		optionsItem.setMenu(optionsMenu);

		// options path
		MenuItem pathItem = new MenuItem(optionsMenu,SWT.PUSH);
		pathItem.setText("Configure Path");
		pathItem.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent arg0) {
				// The dialog is given the window's own priroriaSettings object, so any change it
				// makes there is seen by later adds, jobs and checkPathes.
				PriroRiaSettingsUI inst = new PriroRiaSettingsUI(getShell());
				inst.settings = priroriaSettings;
				inst.open();
			}
		});
		
		MenuItem ndsItem = new MenuItem(optionsMenu,SWT.PUSH);
		ndsItem.setText("NDS Settings");
		ndsItem.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				NDSSettingsUI inst = new NDSSettingsUI(getShell());
				// Edits defaultNdsSettings, the object that each later Add File or Add Folder
				// passes to the NDSSettings constructor and that close saves.
				inst.settings = defaultNdsSettings;
				inst.title = "Default .nds settings:";
				inst.open();
			}
		});

		MenuItem userItem = new MenuItem(optionsMenu,SWT.PUSH);
		userItem.setText("User Settings");
		userItem.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				UserSettingsUI inst = new UserSettingsUI(getShell());
				inst.settings = defaultUserSettings;
				inst.title = "User settings:";
				inst.open();
			}
		});

		// help menu
		MenuItem helpItem = new MenuItem(menuBar,SWT.CASCADE);
		helpItem.setText("Help");
		Menu helpMenu = new Menu(helpItem);
		helpItem.setMenu(helpMenu);

		MenuItem getFreeCBDSItem = new MenuItem(helpMenu,SWT.PUSH);
		getFreeCBDSItem.setText("Get some free cbds !");
		getFreeCBDSItem.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				// Opens the address with the system's default handler.
				Program.launch("http://cbds.example/");
			}
		});

		// help about
		MenuItem aboutItem = new MenuItem(helpMenu,SWT.PUSH);
		aboutItem.setText("About");
		aboutItem.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent arg0) {
				AboutUI inst = new AboutUI(getShell());
				inst.open();
			}
		});

		// listGroup has two columns: the table fills the first and grows with the window, and the
		// button group takes the second.
		listGroup = new Group(composite, SWT.NONE);
		{
			GridLayout listGroupLayout = new GridLayout();
			listGroupLayout.makeColumnsEqualWidth = false;
			listGroupLayout.numColumns = 2;
			listGroup.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));
			listGroup.setLayout(listGroupLayout);
			// CHECK gives each row a check box, and only checked rows are converted; MULTI lets
			// Delete remove several rows at once.
			list = new Table(listGroup, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
			
			list.setHeaderVisible(true);
			list.setLinesVisible(true);			
			list.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));
			// Double-clicking a row opens the same settings dialog as the Modify button.
			list.addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent arg0) {
					modifyMouseUp();
				}
			});
			for( int i=0; i<COLUMN_NAMES.length; i++ ) {
				TableColumn column = new TableColumn( list, SWT.NONE );
				column.setText(COLUMN_NAMES[i]);
				// The two path columns are 200 pixels wide, the others 75.
				if( i==SRC_FILE_NAME || i==DEST_FILE_NAME ) {
					column.setWidth(200);
				} else {
					column.setWidth(75);
				}
				
				// A final copy per iteration, so each header's listener keeps its own column
				// index.
				final int columnIndex = i;
				
				column.addSelectionListener(new SelectionAdapter() {
					        public void widgetSelected(SelectionEvent e) {
					          sort(columnIndex);
					        }
				});
			}			
			
			
		}

		{			
			// The default GridLayout has one column, so the four buttons stack vertically.
			buttonGroup = new Group(listGroup,SWT.NONE);
			GridLayout buttonGroupLayout = new GridLayout();
			buttonGroupLayout.makeColumnsEqualWidth = true;
			buttonGroup.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,false));
			buttonGroup.setLayout(buttonGroupLayout);
			addFile = new Button(buttonGroup, SWT.PUSH | SWT.CENTER);
			addFile.setLayoutData(new GridData(GridData.FILL,GridData.FILL, false, false));
			addFile.setText("Add File");
			addFile.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent evt) {
					addFileMouseUp();
				}
			});
			addFolder = new Button(buttonGroup, SWT.PUSH | SWT.CENTER);
			addFolder.setLayoutData(new GridData(GridData.FILL,GridData.FILL, false, false));
			addFolder.setText("Add Folder");
			addFolder.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent evt) {
					addFolderMouseUp();
				}
			});
			delete = new Button(buttonGroup, SWT.PUSH | SWT.CENTER);
			delete.setLayoutData(new GridData(GridData.FILL,GridData.FILL, false, false));
			delete.setText("Delete");
			delete.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent evt) {
					deleteMouseUp();
				}
			});
			modify = new Button(buttonGroup, SWT.PUSH | SWT.CENTER);
			modify.setLayoutData(new GridData(GridData.FILL,GridData.FILL, false, false));
			modify.setText("Modify");
			modify.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent evt) {
					modifyMouseUp();
				}
			});
		}
		{
			GridData progressBarLData = new GridData();
			progressBarLData.horizontalAlignment = GridData.FILL;
			// The same button starts and cancels a run; its text is the mode, which isCancel
			// reads.
			create = new Button(composite, SWT.PUSH | SWT.CENTER);
			create.setLayoutData(new GridData(GridData.FILL,GridData.FILL, true, false));
			create.setText("PROCEED");

			create.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent evt) {

					// In proceed mode nothing starts unless the table has rows and at least one of
					// them is checked.
					if( !isCancel() ) {
						// if nothing in list,leaves
						if( list.getItemCount() == 0 ) {
							return;
						}
						// if no item checked, leaves
						int i = 0;
						int count = list.getItems().length;
						// Stops at the first checked row; reaching count means that no row is
						// checked.
						for( i=0; i<count && !list.getItem(i).getChecked(); i++ ) {
						}
						if( i==count ) {
		
							return;
						}
						// Cancel mode is set first, so a failed path check in proceedMouseUp can
						// switch straight back with cancelToProceed.
						proceedToCancel();
						proceedMouseUp();
					} else {
						// In cancel mode the click only sets the running monitor's flag; the
						// window resets when jobFinished next sees that flag.
						pm.cancel();
					}
				}
			});
			// Hidden until a run starts.
			progressBar = new ProgressBar(composite,SWT.NONE);
			progressBar.setLayoutData(progressBarLData);
			progressBar.setVisible(false);
		}

		return composite;
	}

	// --------------------------------------------------------------------------------------
	// configureShell
	// --------------------------------------------------------------------------------------
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		dialogShell = newShell;
		newShell.setText("PriroRia");
		newShell.setImage(new Image(Display.getCurrent(),"../resources/priroria.ico"));
		dialogShell.setMinimumSize(WIDTH, -1);
		fd = new FileDialog(newShell,SWT.OPEN | SWT.MULTI);
		// The first filter entry lists four archive extensions separated by semicolons; the second
		// allows any file.
		fd.setFilterExtensions(new String [] {"*.zip; *.rar; *.cbz; *.cbr","*.*"});
		dd = new DirectoryDialog(newShell,SWT.OPEN);

	}

	// --------------------------------------------------------------------------------------
	// proceedToCancel
	// --------------------------------------------------------------------------------------
	private void proceedToCancel() {
		// Disables every control that could change the rows while jobs run; the button text set
		// here is the mode flag.
		create.setText("Cancel");
		progressBar.setVisible(true);
		addFile.setEnabled(false);
		addFolder.setEnabled(false);
		delete.setEnabled(false);
		modify.setEnabled(false);
		list.setEnabled(false);
		
	}

	// --------------------------------------------------------------------------------------
	// cancelToProceed
	// --------------------------------------------------------------------------------------
	private void cancelToProceed() {
		// Restores proceed mode and clears the status line and the progress value, so the next run
		// starts from 0.
		create.setText("PROCEED");
		progressBar.setVisible(false);
		setStatus("");
		progressBar.setSelection(0);
		addFile.setEnabled(true);
		addFolder.setEnabled(true);
		delete.setEnabled(true);
		modify.setEnabled(true);
		list.setEnabled(true);
		
	}

	// --------------------------------------------------------------------------------------
	// isCancel
	// --------------------------------------------------------------------------------------
	private boolean isCancel() {
		// The button text is the only record of the mode, so this literal must match the one in
		// proceedToCancel.
		return create.getText().equals("Cancel");
	}

	// --------------------------------------------------------------------------------------
	// addFileMouseUp
	// --------------------------------------------------------------------------------------
	private void addFileMouseUp() {

		// A configured input path overrides the folder remembered from the last add.
		if (!priroriaSettings.inputPath.equals("")){
			fd.setFilterPath(priroriaSettings.inputPath);
		}
		// open returns the full path of the first selected file, or null if the dialog is
		// cancelled.
		String filename = fd.open();
		if (filename == null) return;
		// path for next directory dialog
		File file = new File(filename);
		// The selected names are relative to this folder; backslashes become slashes so the row
		// paths built below use one separator.
		String parent = file.getParent();
		parent = parent.replace('\\','/');
		fd.setFilterPath(parent);
		dd.setFilterPath(parent);

		// getFileNames returns only the names of the files picked in the last open, all inside the
		// parent folder.
		String filenames[] = fd.getFileNames();

		if (filenames == null) return;
		for (int i = 0; i < filenames.length; i++) {
			filename = filenames[i];
			// The row's settings are built from the file name without its last extension; for
			// example, vol.1.cbz passes vol.1.
			NDSSettings newSettings = new NDSSettings(defaultNdsSettings,getOutputName(filename));

			// new checked item inserted at the top of the list
			TableItem newone = new TableItem(list,SWT.CHECK,0);
			// Each row is inserted at index 0, so when files a and b are selected, b ends up above
			// a.
			newone.setChecked(true);
			newone.setText(SRC_FILE_NAME,parent + '/' + filename);
			newone.setText(MANGA,newSettings.manga == 0 ? "false" : "true");
			// Output path is outputPath, a slash, the name and .cbds; for example, an output
			// folder out and the name vol1 give out/vol1.cbds.
			newSettings.path = priroriaSettings.outputPath + "/" + newSettings.name + ".cbds";
			newone.setText(DEST_FILE_NAME,newSettings.path);
			newone.setText(NAME,newSettings.name);
			newone.setText(AUTHOR,newSettings.author);
			newone.setText(PROVIDER,newSettings.provider);
			newone.setText(STATUS,"");

			// The row carries its settings object, which Modify, refreshItem, currentFileToNds and
			// sort read back through getData.
			newone.setData(newSettings);
			}
	}

	// --------------------------------------------------------------------------------------
	// addFolderMouseUp
	// --------------------------------------------------------------------------------------
	private void addFolderMouseUp() {
		if (!priroriaSettings.inputPath.equals("")){
			dd.setFilterPath(priroriaSettings.inputPath);
		}
		String dirname = dd.open();
		if (dirname == null) return;
		// The folder's last path element is passed as the name, with no extension stripped, and
		// the whole folder becomes a single row at the top.
		dirname = dirname.replace('\\','/');
		dd.setFilterPath(dirname);
		fd.setFilterPath(dirname);

		NDSSettings newSettings = new NDSSettings(defaultNdsSettings,new File(dirname).getName());

		TableItem newone = new TableItem(list,SWT.CHECK,0);
		newone.setChecked(true);
		newone.setText(SRC_FILE_NAME,dirname);
		newone.setText(MANGA,newSettings.manga == 0 ? "false" : "true");
		newSettings.path = priroriaSettings.outputPath + "/" + newSettings.name + ".cbds";
		newone.setText(DEST_FILE_NAME,newSettings.path);
		newone.setText(NAME,newSettings.name);
		newone.setText(AUTHOR,newSettings.author);
		newone.setText(PROVIDER,newSettings.provider);
		newone.setText(STATUS,"");

		newone.setData(newSettings);
	}

	// --------------------------------------------------------------------------------------
	// deleteMouseUp
	// --------------------------------------------------------------------------------------
	private void deleteMouseUp() {
		// Indices of all selected rows, removed in one call.
		int [] indices = list.getSelectionIndices();

		if (indices.length == 0) return;
		list.remove(indices);
		// new indice for selection is min-1(but not < 0)
		int minidx = Maths.min(indices) - 1;
		// When the top row was among those removed, the index is -1. It becomes 0 if any rows
		// remain, and stays -1 on an empty table, which selects nothing.
		if(minidx < 0 && list.getItemCount() > 0) minidx = 0;
		list.setSelection(minidx);
		
	}

	// --------------------------------------------------------------------------------------
	// modifyMouseUp
	// --------------------------------------------------------------------------------------
	private void modifyMouseUp() {
		// -1 when no row is selected.
		int idx = list.getSelectionIndex();
		if (idx == -1) return;
		TableItem item = list.getItem(idx);
		NDSSettingsUI ui = new NDSSettingsUI(getShell());
		// The dialog is given the row's own settings object, so refreshItem can show whatever the
		// dialog left in it.
		ui.settings = (NDSSettings)item.getData();
		ui.title = "Settings for " + item.getText(SRC_FILE_NAME) + ":";
		ui.open();
		refreshItem(item);
	}
	// --------------------------------------------------------------------------------------
	// currentFileToNds
	// --------------------------------------------------------------------------------------
	private void currentFileToNds(){

		// An unchecked row is skipped by going straight to nextJob.
		if (list.getItem(currentIndex).getChecked()){
			// A fresh monitor for each job, so its cancel flag starts false.
			pm = new MyProgressMonitor();
			try {
				TableItem currentItem = list.getItem(currentIndex);
				// Row texts and data are read here on the UI thread, because the worker thread may
				// not touch widgets; the finals carry them into the thread.
				final String src = currentItem.getText(SRC_FILE_NAME);
				final String dest = currentItem.getText(DEST_FILE_NAME);
				// pending
				currentItem.setText(STATUS,"PENDING");
				final NDSSettings data = (NDSSettings) currentItem.getData();
				final IPriroRiaJobListener listener = this;
				// The conversion runs off the UI thread so the window keeps responding; progress
				// and completion come back through pm and the listener.
				new Thread(new Runnable(){
					public void run() {
						pm.setPrefix(src + ": ");
						biz.fileToNds(src,dest,data,defaultUserSettings,
								priroriaSettings,pm,listener);
					}
				}).start();
			} catch (Throwable t) {
				// Only failures while starting the thread land here; an exception inside run
				// happens on the worker thread and is not caught by this block.
				Log.debug(t);
				MessageDialog.openError(getShell(),"PriroRia error","A problem has occured :(\nPlease, see log traces.");
			}
		}
		else{
			nextJob();
		}
	}
	// --------------------------------------------------------------------------------------
	// nextJob
	// --------------------------------------------------------------------------------------
	private void nextJob(){
		// syncExec called from the UI thread runs the runnable at once, so this works both inside
		// jobFinished's runnable and directly from currentFileToNds.
		Display.getDefault().syncExec(new Runnable(){
			public void run() {
				currentIndex++;

				// An index past the last row ends the run; for example, with three rows, finishing
				// the third raises currentIndex to 3.
				if (currentIndex == list.getItemCount()){
					cancelToProceed();
					list.setSelection(-1);
					// tells it's finished
					try {
						// The sound plays on the UI thread, so the window waits until playback has
						// drained.
						playAudioFile("../resources/smb3_1-up.wav");
					} catch (Exception e) {
						Log.debug(e);
					}
				} else {
					currentFileToNds();
				}
			}
		});		
	}

	// --------------------------------------------------------------------------------------
	// jobFinished
	// --------------------------------------------------------------------------------------
	public void jobFinished(){
		// Called from the job's thread, so every table change is moved onto the UI thread.
		Display.getDefault().syncExec(new Runnable(){
			public void run() {
				// if user has canceled we stop here
				if (pm.isCanceled()){
					// On cancel the row keeps its check mark and its PENDING status, so the next
					// PROCEED runs it again.
					cancelToProceed();
					list.setSelection(-1);
					return;
				}
				// unchecks the finished item
				list.getItem(currentIndex).setChecked(false);
				// ok
				list.getItem(currentIndex).setText(STATUS,"OK");
				// Finished rows were unchecked above, so a later PROCEED skips them; the next row
				// starts from here.
				nextJob();
			}
		});
	}
	// --------------------------------------------------------------------------------------
	// checkPathes
	// --------------------------------------------------------------------------------------
	private boolean checkPathes(){
		// Both paths are checked and each missing one gets its own error box, so both problems
		// show in one attempt.
		boolean result = true;
		if (!new File(priroriaSettings.unrarPath).exists()){
			result = false;
			// Called on the UI thread, where syncExec opens the dialog immediately.
			Display.getDefault().syncExec(new Runnable(){
				public void run() {
					MessageDialog.openError(getShell(),"Priroria error",
							priroriaSettings.unrarPath + " not found.Please, check path in options.");
				}
			});
		}
		if (!new File(priroriaSettings.outputPath).exists()){
			result = false;
			Display.getDefault().syncExec(new Runnable(){
				public void run() {
					MessageDialog.openError(getShell(),"Priroria error",
							priroriaSettings.outputPath + " not found.Please, check path in options.");
				}
			});
		}
		return result;
	}
	// --------------------------------------------------------------------------------------
	// proceedMouseUp
	// --------------------------------------------------------------------------------------
	private void proceedMouseUp() {

		if (!checkPathes()) {
			cancelToProceed();
			return;
		}

		// Every run starts from the top row, and done rows are skipped because they were
		// unchecked.
		currentIndex = 0;

		currentFileToNds();
	}
	// --------------------------------------------------------------------------------------
	// getOutputName
	// --------------------------------------------------------------------------------------
	private String getOutputName(String filename) {
		// we remove the extension if it exists
		int end = filename.lastIndexOf('.');
		// For example, vol.1.cbz becomes vol.1, a name without a dot is returned unchanged, and
		// .hidden becomes an empty string.
		if(end != -1)
			filename = filename.substring(0,end);
		return filename;
	}
	// --------------------------------------------------------------------------------------
	// refreshItem
	// --------------------------------------------------------------------------------------
	private void refreshItem(TableItem item) {
		// Rewrites only the columns taken from the settings object; the source path and STATUS are
		// left as they are.
		NDSSettings set = (NDSSettings)item.getData();
		item.setText(MANGA,set.manga == 0 ? "false" : "true");
		item.setText(DEST_FILE_NAME,set.path);
		item.setText(NAME,set.name);
		item.setText(AUTHOR,set.author);
		item.setText(PROVIDER,set.provider);
	}

	// --------------------------------------------------------------------------------------
	// playAudioFile
	// --------------------------------------------------------------------------------------
	public void playAudioFile(String fileName) {
		File soundFile = new File(fileName);
		
		// try-with-resources closes the stream after playback or on failure, and every exception
		// is only logged.
		try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(soundFile)) {
			playAudioStream(audioInputStream);
		} catch (Exception e) {
			Log.debug("Problem with file " + fileName);
			Log.debug(e);
		}
	}

	// --------------------------------------------------------------------------------------
	// playAudioStream
	// --------------------------------------------------------------------------------------
	public static void playAudioStream(AudioInputStream audioInputStream) {
		AudioFormat audioFormat = audioInputStream.getFormat();
		SourceDataLine dataLine;
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
		// A format the system can't play is logged and skipped, not thrown.
		if (!AudioSystem.isLineSupported(info)) {
			Log.debug("Play.playAudioStream does not handle this type of audio on this system.");
			return;
		}
		try {
			dataLine = (SourceDataLine) AudioSystem.getLine(info);
			dataLine.open(audioFormat);
			// control audio (sound volume)
			if(dataLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
				FloatControl volume = (FloatControl) dataLine.getControl(FloatControl.Type.MASTER_GAIN);
				try {
					// MASTER_GAIN is in decibels: 70 is above every line's range, so the gain
					// goes to the line's maximum.
					volume.setValue(Math.min(70f, volume.getMaximum()));
				} catch(Exception exception) {

				}
			}
			dataLine.start();
			// Makes a buffer for reading from the file.
			int bufferSize = (int) audioFormat.getSampleRate() * audioFormat.getFrameSize();
			// Sample rate times frame size is one second of audio; for example, 44100 Hz with
			// 4-byte frames gives 176400 bytes.
			byte buffer[] = new byte[bufferSize];
			// Reads from the file then writes to the audio
			// stream until the file has ended.
			try {
				int count = 0;
				while (count >= 0) {
					// read returns -1 at the end of the stream, which ends the loop; only the
					// bytes actually read are written.
					count = audioInputStream.read(buffer, 0, buffer.length);
					if (count >= 0)
						dataLine.write(buffer, 0, count);
				}
			} catch (IOException e) {
				Log.debug(e);
			}
			// drain blocks until the queued audio has played, so close does not cut the sound off.
			dataLine.drain();
			dataLine.close();
		} catch (LineUnavailableException e) {
			Log.debug(e);
		}
	}

	// --------------------------------------------------------------------------------------
	// MyProgressMonitor
	// --------------------------------------------------------------------------------------
	public class MyProgressMonitor implements IProgressMonitor {

		/**
		 * volatile because cancel runs on the UI thread while other threads may poll isCanceled.
		 */
		private volatile boolean canceled = false;
		private int selection;
		private String prefix = "";

		public MyProgressMonitor(){
			canceled = false;
		}
		// --------------------------------------------------------------------------------------
		// setMaximum
		// --------------------------------------------------------------------------------------
		public void setMaximum(final int max){
			// Every widget access is wrapped in syncExec so Priroria's worker thread can call
			// these methods; each call blocks until the UI thread has applied it.
			Display.getDefault().syncExec(new Runnable(){
				public void run() {
					progressBar.setMaximum(max);
				}
			});
		}
		// --------------------------------------------------------------------------------------
		// setSelection
		// --------------------------------------------------------------------------------------
		public void setSelection(int sel){
			selection = sel;

			Display.getDefault().syncExec(new Runnable(){
				public void run() {
					progressBar.setSelection(selection);
				}
			});
		}
		// --------------------------------------------------------------------------------------
		// getSelection
		// --------------------------------------------------------------------------------------
		public int getSelection(){

			// Reads the bar's value on the UI thread into selection, then returns it to the
			// calling thread.
			Display.getDefault().syncExec(new Runnable(){
				public void run() {
					selection = progressBar.getSelection();
				}
			});

			return selection;
		}
		// --------------------------------------------------------------------------------------
		// setText
		// --------------------------------------------------------------------------------------
		public void setText(final String text){

			Display.getDefault().syncExec(new Runnable(){
				public void run() {
					// The status text is prefixed with the source path set in currentFileToNds,
					// for example in/vol1.cbz: followed by the text.
					setStatus(prefix + text);
				}
			});
		}
		// --------------------------------------------------------------------------------------
		// setPrefix
		// --------------------------------------------------------------------------------------
		public void setPrefix(String prfx){
			prefix = prfx;
		}
		// --------------------------------------------------------------------------------------
		// cancel
		// --------------------------------------------------------------------------------------
		public void cancel(){
			canceled = true;
		}
		// --------------------------------------------------------------------------------------
		// isCanceled
		// --------------------------------------------------------------------------------------
		public boolean isCanceled(){
			return canceled;
		}
	}

	/**
	 * Compares rows by one column with String.compareTo, which is case-sensitive and compares
	 * character by character: 10 sorts before 9, and Z before a.
	 */
	private class RowComparator implements Comparator<String []> {
		private int column;
		public RowComparator(int col) {
			this.column = col;
		}
		public int compare(String[] o1,String[] o2) {
			return o1[column].compareTo(o2[column]);
		}
	}
	/**
	 * Sorts rows by the text of one column. Each row's cell texts are copied out, sorted as string
	 * arrays, then written back row by row with setText, each with its row's data and check mark.
	 */
	private void sort(int column) {
		// With zero or one row there is nothing to reorder.
		if (list.getItemCount()<=1) return;
		
		TableItem []items = list.getItems();
		String[][] data = new String[items.length][list.getColumnCount()];
		// each row's settings and check mark, found again by its texts after the sort
		Map<String[],Object[]> rows = new IdentityHashMap<String[],Object[]>();
		for( int i=0; i<items.length; i++ ) {
			for( int j=0; j<list.getColumnCount(); j++ ) {
				data[i][j] = items[i].getText(j);
			}
			rows.put(data[i], new Object[]{items[i].getData(), items[i].getChecked()});
		}
		// Arrays.sort on objects is stable, so rows that are equal in this column keep their
		// current relative order.
		Arrays.sort(data,new RowComparator(column));
		// same column twice in a row sorts in reverse order
		if( lastSortColumn != column ) {
			for( int i=0; i<data.length; i++ ) {
				// Items are reused in place: item i takes the texts, data and check mark of the
				// i-th sorted row.
				setRow(items[i], data[i], rows);
			}
			lastSortColumn = column;
		} else {
			// A second click on the same column writes the rows back from the end; for example,
			// names b, a, c become a, b, c on the first click and c, b, a on the second.
			int j = data.length-1;
			for( int i=0; i<data.length; i++ ) {
				setRow(items[i], data[j--], rows);
			}	
			// Reset so that a third click sorts ascending again.
			lastSortColumn = -1;
		}
	}

	// --------------------------------------------------------------------------------------
	// setRow
	// --------------------------------------------------------------------------------------
	private void setRow(TableItem item, String[] texts, Map<String[],Object[]> rows) {
		// texts is the same array instance used as a key in rows, so the lookups below must be
		// given that instance and not a copy.
		item.setText(texts);
		item.setData(rows.get(texts)[0]);
		item.setChecked((Boolean) rows.get(texts)[1]);
	}
}
