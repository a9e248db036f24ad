package macromedia.pool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command prints the manifest of the pool jar found on the class path. */
class PoolManagerInfoTest {

	@Test
	void dumpsPoolJarManifest(@TempDir Path dir) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VENDOR, "Test Vendor");
		File jar = dir.resolve("pool.jar").toFile();
		// The jar holds nothing but its manifest.
		new JarOutputStream(new FileOutputStream(jar), mf).close();

		String classPath = System.getProperty("java.class.path");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The pool jar is the second class path entry; the first, other.jar, does not exist.
		System.setProperty("java.class.path", "other.jar" + File.pathSeparator + jar);
		System.setOut(new PrintStream(out, true));
		try {
			PoolManagerInfo.main(new String[0]);
		} finally {
			// Both are restored even when main throws, and before the assertion, so a failure
			// prints to the real output.
			System.setOut(stdout);
			System.setProperty("java.class.path", classPath);
		}
		assertTrue(out.toString().contains("Implementation-Vendor: Test Vendor"), out.toString());
	}
}
