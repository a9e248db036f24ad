package com.adobe.connectpro.config.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.ValueHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavePropertiesActionTest {

	@TempDir
	Path dir;

	@Test
	void savesPropertyValuesWithPasswordsEncrypted() throws Exception {
		ValueHolder holder = new ValueHolder();
		holder.setProperty("DB_USER", "cps", "sa");
		holder.setProperty("DB_PASSWORD", "cps", "s3cret");
		new SavePropertiesAction().saveProperties(dir.toFile(), holder);

		File saved = new File(dir.toFile(), "propertyvalues.xml");
		// The password must not appear in clear in the file, while reading it back yields the
		// plain value and the user name stays as given.
		assertFalse(Files.readString(saved.toPath()).contains("s3cret"));
		ValueHolder read = new PropertyHandler().readValuesFromFile(saved);
		assertEquals("sa", read.getProperty("DB_USER", "cps"));
		assertEquals("s3cret", read.getProperty("DB_PASSWORD", "cps"));
	}

	@Test
	void savesTheLatestValueOfAPropertySetTwice() throws Exception {
		ValueHolder holder = new ValueHolder();
		holder.setProperty("DB_HOST", "cps", "old.example");
		// A second set of the same name and section replaces the first, and only the latest value
		// is saved.
		holder.setProperty("DB_HOST", "cps", "db.example");
		new SavePropertiesAction().saveProperties(dir.toFile(), holder);

		ValueHolder read = new PropertyHandler().readValuesFromFile(new File(dir.toFile(), "propertyvalues.xml"));
		assertEquals("db.example", read.getProperty("DB_HOST", "cps"));
	}
}
