package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File helpers: path and file-name checks, reading, patching, downloading, deleting and image
 * rescaling.
 */
public final class FileUtil {

	private static final Logger logger = LogManager.getLogger(FileUtil.class);

	/** Characters a path handed to an external command may not hold. */
	private static final String UNSAFE_PATH_CHARS = "\"'`;|&<>$*?\r\n\t\0";

	private FileUtil() {
	}

	/**
	 * A path given to an external command: not blank, no ".." segment and no quote, shell or
	 * control characters.
	 */
	public static boolean isValidPath(String path) {
		// Blank paths are rejected.
		if (StringUtils.isBlank(path) || StringUtils.containsAny(path, UNSAFE_PATH_CHARS)) {
			return false;
		}
		// Splits on both separators, so ".." is caught in Unix and Windows paths. Only a whole
		// ".." segment fails: "a/..b" passes.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * False when the file name's extension is one of the invalid types (an alternate data stream
	 * suffix is stripped first when stripAlternateDataStreams is set).
	 */
	public static boolean isValidFileName(String fileName, Collection<String> invalidTypes) {
		String extension = FilenameUtils.getExtension(fileName);
		if (ConfigProperty.stripAlternateDataStreams) {
			extension = TextUtil.stripColonChar(extension);
		}
		// The comparison is in lower case, so invalidTypes must hold lower-case extensions.
		return !invalidTypes.contains(extension.toLowerCase());
	}

	public static String readFileAsString(String path) throws IOException {
		// Throws on an unreadable file; a missing file is not reported as null.
		return readFileAsString(path, StandardCharsets.UTF_8.name());
	}

	public static String readFileAsString(String path, String encoding) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), encoding);
	}

	public static void deleteRecursive(File file) {
		// Removes directories with their contents. Failure is only logged, never thrown.
		if (!FileUtils.deleteQuietly(file)) {
			logger.warn("Could not delete " + file);
		}
	}

	/**
	 * Replaces every occurrence of target by replacement in the file (bytes taken as ISO-8859-1)
	 * and returns how many were replaced. The file is rewritten only when something was replaced.
	 */
	public static int patch(File file, String target, String replacement) throws IOException {
		// The whole file is held in memory.
		byte[] data = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps each char to one byte, so the target matches raw bytes one-to-one.
		byte[] from = target.getBytes(StandardCharsets.ISO_8859_1);
		byte[] to = replacement.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		int count = 0;
		int i = 0;
		while (i < data.length) {
			// Matches are taken left to right without overlap: target "aa" in "aaa" is replaced
			// once, leaving the final "a". An empty target replaces nothing.
			if (from.length > 0 && i + from.length <= data.length && matches(data, i, from)) {
				out.write(to, 0, to.length);
				i += from.length;
				count++;
			} else {
				out.write(data[i++]);
			}
		}
		// An unchanged file is not rewritten.
		if (count > 0) {
			Files.write(file.toPath(), out.toByteArray());
		}
		return count;
	}

	private static boolean matches(byte[] data, int offset, byte[] pattern) {
		for (int j = 0; j < pattern.length; j++) {
			if (data[offset + j] != pattern[j]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Downloads the URL into the file, with basic authentication when a login is given and the
	 * extra request headers. Any answer other than 200 fails.
	 */
	public static void downloadFile(URL url, File file, String login, String password, Map<String, String> headers)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			if (null != login) {
				// A null password is sent as an empty one.
				String auth = login + ":" + (null == password ? "" : password);
				conn.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			}
			// These headers are set after Authorization, so one with that name replaces the basic
			// credentials.
			if (null != headers) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			int code = conn.getResponseCode();
			// Only 200 is accepted: 204, 206 or an unfollowed redirect also fail before the file
			// is written.
			if (HttpURLConnection.HTTP_OK != code) {
				throw new IOException("Download of " + url + " failed with HTTP " + code);
			}
			try (InputStream in = conn.getInputStream()) {
				FileUtils.copyInputStreamToFile(in, file);
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Writes a copy of the image scaled to the given width and height (in pixels; a missing one
	 * keeps the aspect ratio) to destPath, in the format of its extension. False when there is
	 * nothing to scale or the image cannot be read or written.
	 */
	public static boolean reScaleImage(String width, String height, String imageFile, String destPath) {
		try {
			if (null == width && null == height) {
				return false;
			}
			BufferedImage src = ImageIO.read(new File(imageFile));
			if (null == src) {
				return false;
			}
			// A width or height that is not a number throws, and the catch below turns that into
			// false. A negative value is treated like a missing one.
			int w = (null != width) ? Integer.parseInt(width) : -1;
			int h = (null != height) ? Integer.parseInt(height) : -1;
			// Integer arithmetic: 800x600 with width 400 gives height 600*400/800 = 300. The
			// result is at least one pixel.
			if (w < 0) {
				w = Math.max(1, src.getWidth() * h / src.getHeight());
			}
			if (h < 0) {
				h = Math.max(1, src.getHeight() * w / src.getWidth());
			}
			// An alpha channel is kept only when the source has one.
			int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
			BufferedImage dest = new BufferedImage(w, h, type);
			Graphics2D g = dest.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			// False when no writer exists for the destination extension.
			return ImageIO.write(dest, FilenameUtils.getExtension(destPath), new File(destPath));
		} catch (Exception e) {
			logger.warn("Could not rescale " + imageFile + ": " + e.getMessage());
			return false;
		}
	}
}
