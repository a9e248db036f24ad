/*
 * Reads the manifest of a class-path jar whose name ends in pool.jar, either printing it whole
 * (DUMP, from main) or storing its vendor, title and version in static fields (RECORD). The
 * getters fill those fields lazily on first call; when no such jar is found they stay null and
 * each later call scans the class path again.
 */
package macromedia.pool;

import java.io.File;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class PoolManagerInfo {

	private static String footprint = "$Revision: #1 $";	

	static int DUMP = 0;

	static int RECORD = 1;

	private static String vendor = null;

	private static String title = null;

	private static String version = null;

	public static void main(String[] args) {
		queryManifest(DUMP);
	}

	public static String getPoolManagerName() {
		// One RECORD pass sets all three attributes, so either getter also fills the other's
		// values.
		if (vendor == null || title == null) {
			queryManifest(RECORD);
		}
		// With no matching jar, string concatenation of the two nulls yields "null null".
		return vendor+" "+title;
	}

	public static String getPoolManagerVersion() {
		if (version == null) {
			queryManifest(RECORD);
		}
		return version;
	}

	private static void queryManifest(int mode) {

		JarFile jarFile = null;

		try {
			String property = System.getProperty("java.class.path");
			// Entries are split on the path separator. The last entry ending in "pool.jar" wins, and
			// exceptions are printed rather than thrown.
			StringTokenizer tokenizer = new StringTokenizer(property, File.pathSeparator);
			while (tokenizer.hasMoreTokens()) {
				String jarFileName = tokenizer.nextToken();
				// The entry is lower-cased first, so a name such as "Pool.JAR" matches too.
				if (jarFileName.toLowerCase().endsWith("pool.jar")) {
					jarFile = new JarFile(jarFileName);
					Manifest manifest = jarFile.getManifest();
					if (mode == DUMP) {
						System.out.println();
						manifest.write(System.out);
					} else {
						Attributes attributes = manifest.getMainAttributes();
						vendor = attributes.getValue("Implementation-Vendor");
						title = attributes.getValue("Implementation-Title");
						version = attributes.getValue("Implementation-Version");
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (Exception cex) {}
			}
		}
	}
}
