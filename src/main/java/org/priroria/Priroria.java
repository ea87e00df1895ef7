/*
 * Loads and saves settings objects as properties files by reflecting over their public fields, and
 * turns a comic into a ZIP book. fileToNds takes a folder as it is, or has a ZIP or RAR archive
 * extracted into a new subfolder of workDir. It then lists and sorts the images, scales each one
 * and encodes it as JPEG at falling quality until it fits, adding an icon per page and the ini
 * last. workDir is shared by later conversions and stays on disk until clean deletes it.
 */
package org.priroria;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.util.FileComparator;
import org.util.IProgressMonitor;
import org.util.Log;
import org.util.Status;
import org.util.StreamGobbler;

/**
 * The work behind the window: the settings files, the conversion of a comic to a .cbds book
 * (a ZIP archive of JPEG pages, their icons and the book's ini) and the clean-up.
 */
public class Priroria {

	/**
	 * Matched against the end of the lower-cased file name by isImage, so PAGE.PNG counts as a
	 * page while a .txt or .webp file is never listed.
	 */
	private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp"};

	/**
	 * The paths object that loadPriroRiaSettings and savePriroRiaSettings work on; fileToNds reads
	 * its unrar path from its own paths argument instead.
	 */
	private final PriroriaSettings settings;
	/**
	 * Temporary working folder that archives are extracted into, made on first use.
	 */
	private File workDir;

	// --------------------------------------------------------------------------------------
	// Priroria
	// --------------------------------------------------------------------------------------
	public Priroria(PriroriaSettings settings) {
		this.settings = settings;
	}

	// --------------------------------------------------------------------------------------
	// loadNdsSettings
	// --------------------------------------------------------------------------------------
	public void loadNdsSettings(String file, NDSSettings s) {
		load(file, s);
	}

	// --------------------------------------------------------------------------------------
	// saveNdsSettings
	// --------------------------------------------------------------------------------------
	public void saveNdsSettings(String file, NDSSettings s) {
		save(file, s);
	}

	// --------------------------------------------------------------------------------------
	// loadUserSettings
	// --------------------------------------------------------------------------------------
	public void loadUserSettings(String file, UserSettings s) {
		load(file, s);
	}

	// --------------------------------------------------------------------------------------
	// saveUserSettings
	// --------------------------------------------------------------------------------------
	public void saveUserSettings(String file, UserSettings s) {
		save(file, s);
	}

	// --------------------------------------------------------------------------------------
	// loadPriroRiaSettings
	// --------------------------------------------------------------------------------------
	public void loadPriroRiaSettings(String file) {
		load(file, settings);
	}

	// --------------------------------------------------------------------------------------
	// savePriroRiaSettings
	// --------------------------------------------------------------------------------------
	public void savePriroRiaSettings(String file) {
		save(file, settings);
	}

	// --------------------------------------------------------------------------------------
	// load
	// --------------------------------------------------------------------------------------
	/**
	 * Sets each public field of target from the key of its name. A missing key, or a value that
	 * isn't a number where an int is wanted, leaves the field as it was.
	 */
	private void load(String file, Object target) {
		Properties properties = new Properties();
		// A file that can't be opened or read changes no field at all; the error is only logged
		// and the caller is not told.
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			Log.debug(e);
			return;
		}
		for (Field field : target.getClass().getFields()) {
			String value = properties.getProperty(field.getName());
			if (value == null) continue;
			try {
				if (field.getType() == int.class) {
					// Only int fields are parsed, after trimming: ' 1234 ' gives 1234, while 'big'
					// throws and the field keeps its value. Any other field gets the text exactly
					// as read.
					field.setInt(target, Integer.parseInt(value.trim()));
				} else {
					field.set(target, value);
				}
			} catch (NumberFormatException | IllegalAccessException e) {
				Log.debug(e);
			}
		}
	}

	// --------------------------------------------------------------------------------------
	// save
	// --------------------------------------------------------------------------------------
	private void save(String file, Object source) {
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, source);
		} catch (IOException e) {
			Log.debug(e);
		}
	}

	// --------------------------------------------------------------------------------------
	// store
	// --------------------------------------------------------------------------------------
	/**
	 * Writes one key=value line for each public field of source that isn't null.
	 */
	private void store(OutputStream out, Object source) throws IOException {
		Properties properties = new Properties();
		for (Field field : source.getClass().getFields()) {
			try {
				Object value = field.get(source);
				// A null field writes no key, so loading the file back leaves that field as the
				// target already had it, for example null.
				if (value != null) {
					properties.setProperty(field.getName(), value.toString());
				}
			} catch (IllegalAccessException e) {
				Log.debug(e);
			}
		}
		// Properties.store adds a timestamp comment line, writes keys in no fixed order and leaves
		// out open, which fileToNds relies on to close the ZIP entry after the ini.
		properties.store(out, null);
	}

	// --------------------------------------------------------------------------------------
	// clean
	// --------------------------------------------------------------------------------------
	/**
	 * Deletes the temporary working folder and all that was extracted into it.
	 */
	public void clean() {
		if (workDir == null) return;
		try (Stream<Path> paths = Files.walk(workDir.toPath())) {
			// Files.walk lists a folder before its contents; reverse order puts each child path
			// before its parent, so every folder is empty when its turn comes. A failed delete is
			// ignored.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			Log.debug(e);
		}
		workDir = null;
	}

	// --------------------------------------------------------------------------------------
	// fileToNds
	// --------------------------------------------------------------------------------------
	/**
	 * Converts src (a folder, or a .zip/.cbz/.rar/.cbr file) into the .cbds book dest. Ends with
	 * listener.jobFinished(), exactly once, whatever happened.
	 */
	public Status fileToNds(String src, String dest, NDSSettings data, UserSettings user,
			PriroriaSettings paths, IProgressMonitor pm, IPriroRiaJobListener listener) {
		// Set only once the output is about to be created, so an error while extracting or listing
		// deletes nothing at dest.
		File destFile = null;
		try {
			List<File> pages = listPages(getSourceFolder(new File(src), paths, pm));
			if (pages.isEmpty()) throw new IOException("No image in " + src);

			data.nbPages = pages.size();
			data.path = dest;
			// Progress runs from 0 to the page count; setSelection is given the number of pages
			// done after each page.
			pm.setMaximum(pages.size());
			destFile = new File(dest);
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destFile))) {
				for (int i = 0; i < pages.size(); i++) {
					// Cancellation is checked only between pages, so the page in hand is finished
					// first; the exception makes the catch below delete the partial book.
					if (pm.isCanceled()) throw new IOException("Canceled");
					pm.setText("page " + (i + 1) + " of " + pages.size());
					BufferedImage image = ImageIO.read(pages.get(i));
					// ImageIO.read returns null when no installed reader takes the file, for
					// example a .png name on bytes of another kind.
					if (image == null) throw new IOException("Can't read " + pages.get(i));

					BufferedImage page = scale(image, data.iWidth, data.iHeight);
					int quality = data.iQuality;
					byte[] jpeg = toJpeg(page, quality);
					// The quality drops by 10 until the page fits in iSize bytes or reaches 0:
					// from 85 it tries 75, 65 and so on to 5, then max(0, -5) = 0. At 0 the page
					// is kept even if it is still larger.
					while (jpeg.length > data.iSize && quality > 0) {
						quality = Math.max(0, quality - 10);
						jpeg = toJpeg(page, quality);
					}
					// Zero-padded so names sort in page order: page 12 gives page0012.jpg, which
					// sorts after page0009.jpg.
					String number = String.format("%04d", i + 1);
					putEntry(zip, "page" + number + ".jpg", jpeg);
					putEntry(zip, "icon" + number + ".jpg",
							toJpeg(scale(image, data.thWidth, data.thHeight), data.thQuality));
					pm.setSelection(i + 1);
				}
				zip.putNextEntry(new ZipEntry("book.ini"));
				store(zip, data);
				zip.closeEntry();
			}
			return Status.OK_STATUS;
		} catch (Exception e) {
			Log.debug(e);
			// By now the try-with-resources has closed the ZIP stream, so the partial book can be
			// deleted.
			if (destFile != null) destFile.delete();
			return new Status(e, e.getMessage(), Status.ERROR);
		} finally {
			listener.jobFinished();
		}
	}

	// --------------------------------------------------------------------------------------
	// getSourceFolder
	// --------------------------------------------------------------------------------------
	/**
	 * A folder as it is; an archive extracted into a new folder of the working folder.
	 */
	private File getSourceFolder(File src, PriroriaSettings paths, IProgressMonitor pm)
			throws IOException, InterruptedException {
		if (src.isDirectory()) return src;
		String name = src.getName().toLowerCase();
		// Checked on the lower-cased name, so book.CBZ counts as a ZIP archive.
		boolean zip = name.endsWith(".zip") || name.endsWith(".cbz");
		boolean rar = name.endsWith(".rar") || name.endsWith(".cbr");
		if (!src.isFile() || !(zip || rar)) throw new IOException("Not a folder or a comic archive: " + src);

		pm.setText("extracting");
		if (workDir == null) workDir = Files.createTempDirectory("priroria").toFile();
		// Each archive gets its own subfolder, so pages of two archives never mix in one listing.
		File dir = Files.createTempDirectory(workDir.toPath(), "src").toFile();
		if (zip) {
			unzip(src, dir);
		} else {
			unrar(src, dir, paths.unrarPath);
		}
		return dir;
	}

	// --------------------------------------------------------------------------------------
	// unzip
	// --------------------------------------------------------------------------------------
	private void unzip(File src, File dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(src))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// Parents are made here because an archive need not list a directory entry
					// before the files inside it.
					out.getParentFile().mkdirs();
					// Files.copy reads only the current entry from the ZIP stream. Without options
					// it won't overwrite, so a repeated entry name fails the whole extraction.
					Files.copy(in, out.toPath());
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------
	// unrar
	// --------------------------------------------------------------------------------------
	private void unrar(File src, File dir, String unrarPath) throws IOException, InterruptedException {
		// unrar's x command extracts with full paths and -y answers yes to every prompt; the
		// trailing slash marks the last argument as the target folder. A program that can't be
		// found makes start throw IOException.
		Process process = new ProcessBuilder(unrarPath, "x", "-y", src.getPath(), dir.getPath() + "/").start();
		// The two output streams are read at once, errors on a thread of their own, so neither
		// pipe can fill up and stall the process.
		StreamGobbler errors = new StreamGobbler(process.getErrorStream(), "ERROR");
		errors.start();
		new StreamGobbler(process.getInputStream(), "OUTPUT").startSync();
		errors.join();
		// Any non-zero exit code, such as for a file that isn't a RAR archive, makes the
		// conversion fail.
		if (process.waitFor() != 0) {
			throw new IOException(unrarPath + " failed on " + src + ": " + errors.out);
		}
	}

	// --------------------------------------------------------------------------------------
	// listPages
	// --------------------------------------------------------------------------------------
	/**
	 * Every image file below folder, in FileComparator order on their paths relative to it.
	 */
	private List<File> listPages(File folder) throws IOException {
		List<File> pages = new ArrayList<File>();
		Path root = folder.toPath();
		FileComparator comparator = new FileComparator();
		try (Stream<Path> paths = Files.walk(root)) {
			// Only regular files with an image extension are kept; other files and the folders
			// themselves are skipped. Sorting compares relative paths, so the test expects
			// page2.png, page10.jpg, then sub/a1.gif.
			paths.filter(p -> Files.isRegularFile(p) && isImage(p.getFileName().toString()))
					.sorted((a, b) -> comparator.compare(relative(root, a), relative(root, b)))
					.forEach(p -> pages.add(p.toFile()));
		}
		return pages;
	}

	// --------------------------------------------------------------------------------------
	// relative
	// --------------------------------------------------------------------------------------
	private static String relative(Path root, Path path) {
		return root.relativize(path).toString().replace('\\', '/');
	}

	// --------------------------------------------------------------------------------------
	// isImage
	// --------------------------------------------------------------------------------------
	private static boolean isImage(String name) {
		for (String extension : IMAGE_EXTENSIONS) {
			if (name.toLowerCase().endsWith(extension)) return true;
		}
		return false;
	}

	// --------------------------------------------------------------------------------------
	// scale
	// --------------------------------------------------------------------------------------
	/**
	 * The image scaled down to fit within width x height, keeping its proportions; a smaller image
	 * keeps its size. Drawn on white, since JPEG has no transparency.
	 */
	private static BufferedImage scale(BufferedImage image, int width, int height) {
		// Ratio for the tighter side, capped at 1 so an image is never enlarged. For a 400 x 200
		// image in 100 x 200, min(0.25, 1.0) = 0.25 gives 100 x 50; a 50 x 80 image gets min(2.0,
		// 2.5), capped to 1, and keeps its size.
		double ratio = Math.min(1.0, Math.min((double) width / image.getWidth(),
				(double) height / image.getHeight()));
		// At least 1 pixel each way, since a very thin image could round to 0 and BufferedImage
		// rejects a zero size.
		int w = Math.max(1, (int) Math.round(image.getWidth() * ratio));
		int h = Math.max(1, (int) Math.round(image.getHeight() * ratio));
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(image, 0, 0, w, h, java.awt.Color.WHITE, null);
		g.dispose();
		return result;
	}

	// --------------------------------------------------------------------------------------
	// toJpeg
	// --------------------------------------------------------------------------------------
	/**
	 * The image as JPEG bytes at quality 0 to 100.
	 */
	private static byte[] toJpeg(BufferedImage image, int quality) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Quality 0 to 100 maps to 0.0 to 1.0: 85 becomes 0.85.
		param.setCompressionQuality(quality / 100f);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
		}
		return bytes.toByteArray();
	}

	// --------------------------------------------------------------------------------------
	// putEntry
	// --------------------------------------------------------------------------------------
	private static void putEntry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}
}
