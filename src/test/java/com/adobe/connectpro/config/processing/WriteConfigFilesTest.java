package com.adobe.connectpro.config.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;

class WriteConfigFilesTest {

	@TempDir
	Path dir;

	@Test
	void writesCustomIniFromPropertyValues() throws Exception {
		File root = dir.resolve("root").toFile();
		File working = dir.resolve("working").toFile();
		// The telephony adaptor files and templates are present, so no config zip is extracted.
		Files.createDirectories(working.toPath().resolve("configzip/TelephonyService/conf/proptemplates"));
		Path conf = Files.createDirectories(root.toPath().resolve("TelephonyService/conf"));
		Files.writeString(conf.resolve("telephony-settings.xml"), "<telephony-settings/>");
		Files.writeString(conf.resolve("telephony-capabilities.xml"), "<telephony-capabilities/>");

		ValueHolder values = new ValueHolder();
		values.setProperty("DB_HOST", "cps", "db.example");
		values.setProperty("DB_PORT", "cps", "1433");
		values.setProperty("DB_PASSWORD", "cps", "s3cret");
		new WriteConfigFiles().writeConfigs(working, values, root.getPath(), root.getPath(), new File(dir.toFile(), "config.zip"), "cps", false, null);

		Properties custom = new Properties();
		try (FileInputStream in = new FileInputStream(new File(root, "custom.ini"))) {
			custom.load(in);
		}
		// Plain values are written to custom.ini as given.
		assertEquals("db.example", custom.getProperty("DB_HOST"));
		assertEquals("1433", custom.getProperty("DB_PORT"));
		// The password is written encrypted, and PropertyConstants reverses it to the value set.
		assertEquals("s3cret", PropertyConstants.decryptProperties(custom.getProperty("DB_PASSWORD")));
		// The server decrypts it with the key it writes to a missing aes.key.
		ConfigProperty.AESKey = new SecretKeySpec(ConfigProperty.DEFAULT_AES_KEY, "AES");
		assertEquals("s3cret", CryptoUtil.decryptAESStringByInitVectorOrDefault(custom.getProperty("DB_PASSWORD"), null));
	}
}
