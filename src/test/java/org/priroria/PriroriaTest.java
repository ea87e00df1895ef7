/*
 * JUnit 4 tests of settings files and of fileToNds on folders, ZIP and RAR archives, size limits
 * and failures. Each test works in a TemporaryFolder, counts jobFinished calls through listener
 * and records progress in a Monitor; the @After method calls clean so extracted archives go too.
 * The RAR check runs the unrar program found on the PATH.
 */
package org.priroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.util.IProgressMonitor;
import org.util.Status;

public class PriroriaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PriroriaSettings paths = new PriroriaSettings();
	/**
	 * biz holds paths, so savePriroRiaSettings writes whatever the tests set on paths.
	 */
	private final Priroria biz = new Priroria(paths);
	private final Monitor pm = new Monitor();
	private int finished = 0;
	/**
	 * Counts jobFinished calls, so each test can check one per conversion.
	 */
	private final IPriroRiaJobListener listener = () -> finished++;

	/** The pages of the test comic, as src/test/resources/book.cbr holds them too. */
	private static final String[] PAGE_NAMES = {"page2.png", "page10.jpg", "sub/a1.gif"};
	/**
	 * Width and height of each page, by the same index as PAGE_NAMES.
	 */
	private static final int[][] PAGE_SIZES = {{400, 200}, {50, 80}, {300, 600}};

	@After
	public void clean() {
		biz.clean();
	}

	@Test
	public void settingsFilesAreSavedAndLoadedBack() throws IOException {
		NDSSettings nds = new NDSSettings();
		nds.name = "Vol 1";
		nds.manga = 1;
		nds.iSize = 1234;
		UserSettings user = new UserSettings();
		user.lefty = 1;
		user.author = "Me";
		paths.outputPath = "/out";
		paths.unrarPath = "/usr/bin/unrar";
		String ndsFile = tmp.newFile().getPath(), userFile = tmp.newFile().getPath(), pathsFile = tmp.newFile().getPath();
		biz.saveNdsSettings(ndsFile, nds);
		biz.saveUserSettings(userFile, user);
		biz.savePriroRiaSettings(pathsFile);

		NDSSettings ndsBack = new NDSSettings();
		UserSettings userBack = new UserSettings();
		PriroriaSettings pathsBack = new PriroriaSettings();
		// A second Priroria with fresh objects, so nothing read back can come from memory.
		Priroria other = new Priroria(pathsBack);
		other.loadNdsSettings(ndsFile, ndsBack);
		other.loadUserSettings(userFile, userBack);
		other.loadPriroRiaSettings(pathsFile);
		assertEquals("Vol 1", ndsBack.name);
		assertEquals(1, ndsBack.manga);
		assertEquals(1234, ndsBack.iSize);
		// path was null, so no key was written and the field stays null after load.
		assertNull(ndsBack.path);
		assertEquals(1, userBack.lefty);
		assertEquals("Me", userBack.author);
		assertNull(userBack.prefix);
		assertEquals("/out", pathsBack.outputPath);
		assertEquals("/usr/bin/unrar", pathsBack.unrarPath);
	}

	@Test
	public void badNumberLeavesThatSettingAsItWas() throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), "iSize=big\nname=Vol 2\n".getBytes());
		NDSSettings nds = new NDSSettings();
		biz.loadNdsSettings(file.getPath(), nds);
		// 860000 is what the new NDSSettings held, left by the failed parse, while the next key
		// still loads.
		assertEquals(860000, nds.iSize);
		assertEquals("Vol 2", nds.name);
	}

	@Test
	public void folderBecomesBookWithPagesIconsAndIni() throws IOException {
		File dest = new File(tmp.getRoot(), "book.cbds");
		NDSSettings data = settings();
		Status status = convert(makeComic().getPath(), dest, data);

		assertSame(Status.OK_STATUS, status);
		assertEquals(1, finished);
		// One jobFinished call, and progress ends at all three pages.
		assertEquals(3, pm.maximum);
		assertEquals(3, pm.selection);
		try (ZipFile zip = new ZipFile(dest)) {
			// Inside 100 x 200, 400 x 200 scales by 0.25 to 100 x 50, 50 x 80 is kept, and 300 x
			// 600 scales by 1/3 to 100 x 200, in the order page2, page10, sub/a1.
			assertArrayEquals(new int[][] {{100, 50}, {50, 80}, {100, 200}}, sizes(zip, "page"));
			assertArrayEquals(new int[][] {{62, 31}, {29, 46}, {23, 46}}, sizes(zip, "icon"));
			Properties ini = new Properties();
			ini.load(zip.getInputStream(zip.getEntry("book.ini")));
			assertEquals("3", ini.getProperty("nbPages"));
			assertEquals(dest.getPath(), ini.getProperty("path"));
			assertEquals("Test", ini.getProperty("name"));
		}
	}

	@Test
	public void cbzAndCbrGiveTheSamePages() throws IOException {
		File folder = makeComic();
		// Upper-case extension, to check that the archive kind is found regardless of case.
		File cbz = new File(tmp.getRoot(), "book.CBZ");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
			for (String name : PAGE_NAMES) {
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(new File(folder, name).toPath(), zip);
			}
		}
		// Resolved from the working directory, so the test must run from a folder beside src.
		String cbr = new File("../src/test/resources/book.cbr").getAbsolutePath();
		for (String src : new String[] {cbz.getPath(), cbr}) {
			File dest = new File(tmp.getRoot(), new File(src).getName() + ".cbds");
			assertSame(src, Status.OK_STATUS, convert(src, dest, settings()));
			try (ZipFile zip = new ZipFile(dest)) {
				assertArrayEquals(src, new int[][] {{100, 50}, {50, 80}, {100, 200}}, sizes(zip, "page"));
			}
		}
		assertEquals(2, finished);
	}

	@Test
	public void pageLargerThanISizeIsWrittenAtLowerQuality() throws IOException {
		File folder = tmp.newFolder();
		BufferedImage noise = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 100; x++) {
			// Seeded random noise compresses badly and the same way each run, giving a large,
			// repeatable JPEG.
			for (int y = 0; y < 100; y++) noise.setRGB(x, y, random.nextInt());
		}
		ImageIO.write(noise, "png", new File(folder, "noise.png"));
		NDSSettings data = settings();
		// 100 x 100 fits the bounds, so the page isn't scaled.
		data.iWidth = data.iHeight = 100;
		File full = new File(tmp.getRoot(), "full.cbds");
		convert(folder.getPath(), full, data);
		long fullSize = pageSize(full);

		// Half the full-quality size, so fileToNds must step the quality down.
		data.iSize = (int) fullSize / 2;
		File small = new File(tmp.getRoot(), "small.cbds");
		assertSame(Status.OK_STATUS, convert(folder.getPath(), small, data));
		assertTrue(pageSize(small) <= data.iSize);
	}

	@Test
	public void failedOrCanceledJobLeavesNoBook() throws IOException {
		// Text in a .cbr file, so unrar exits with an error.
		File badCbr = tmp.newFile("bad.cbr");
		Files.write(badCbr.toPath(), "not a rar".getBytes());
		// A missing archive, a file unrar can't read, and a good folder that will be canceled.
		String[] sources = {new File(tmp.getRoot(), "missing.cbz").getPath(), badCbr.getPath(), makeComic().getPath()};
		for (int i = 0; i < sources.length; i++) {
			// Only the third job is canceled, which fileToNds notices before its first page, after
			// dest was opened.
			pm.canceled = i == 2;
			File dest = new File(tmp.getRoot(), i + ".cbds");
			Status status = convert(sources[i], dest, settings());
			assertEquals(sources[i], Status.ERROR, status.code);
			// No source leaves a book behind: the first two never open dest, and the third has it
			// deleted.
			assertFalse(sources[i], dest.exists());
			assertEquals(i + 1, finished);
		}
	}

	// --------------------------------------------------------------------------------------
	// helpers
	// --------------------------------------------------------------------------------------
	private Status convert(String src, File dest, NDSSettings data) {
		// A bare program name, so the operating system looks it up on the PATH.
		paths.unrarPath = "unrar";
		return biz.fileToNds(src, dest.getPath(), data, new UserSettings(), paths, pm, listener);
	}

	private NDSSettings settings() {
		// iWidth 100 and iHeight 200 set below are the bounds the size checks use; the ini check
		// expects the name Test.
		NDSSettings data = new NDSSettings(new NDSSettings(), "Test");
		data.iWidth = 100;
		data.iHeight = 200;
		return data;
	}

	/** A folder of the test pages, of different sizes and kinds, one in a subfolder, and a text file. */
	private File makeComic() throws IOException {
		File folder = tmp.newFolder();
		for (int i = 0; i < PAGE_NAMES.length; i++) {
			File file = new File(folder, PAGE_NAMES[i]);
			file.getParentFile().mkdirs();
			// The extension doubles as the ImageIO format name: png, jpg or gif.
			String format = PAGE_NAMES[i].substring(PAGE_NAMES[i].lastIndexOf('.') + 1);
			ImageIO.write(new BufferedImage(PAGE_SIZES[i][0], PAGE_SIZES[i][1], BufferedImage.TYPE_INT_RGB), format, file);
		}
		Files.write(new File(folder, "notes.txt").toPath(), "no page".getBytes());
		return folder;
	}

	/** The sizes of the entries whose names start with prefix, in the order of their names. */
	private static int[][] sizes(ZipFile zip, String prefix) throws IOException {
		List<String> names = new ArrayList<String>();
		Collections.list(zip.entries()).forEach(e -> { if (e.getName().startsWith(prefix)) names.add(e.getName()); });
		// Sorted names give page order thanks to the four-digit numbers.
		Collections.sort(names);
		int[][] sizes = new int[names.size()][];
		for (int i = 0; i < sizes.length; i++) {
			BufferedImage image = ImageIO.read(zip.getInputStream(zip.getEntry(names.get(i))));
			sizes[i] = new int[] {image.getWidth(), image.getHeight()};
		}
		return sizes;
	}

	private static long pageSize(File book) throws IOException {
		try (ZipFile zip = new ZipFile(book)) {
			// getSize is the entry's uncompressed size, the JPEG length that iSize limits.
			return zip.getEntry("page0001.jpg").getSize();
		}
	}

	/**
	 * Records the maximum and last selection, and reports canceled as the test sets it.
	 */
	private static class Monitor implements IProgressMonitor {
		int maximum, selection;
		boolean canceled;
		public void setMaximum(int max) { maximum = max; }
		public void setSelection(int sel) { selection = sel; }
		public int getSelection() { return selection; }
		public void setText(String text) { }
		public void cancel() { canceled = true; }
		public boolean isCanceled() { return canceled; }
	}
}
