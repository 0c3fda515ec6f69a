/*
 * Tests the splash's three background server jobs, run through AppHost against the StandInServer:
 * the app update check, the re-check of a stored recorder firmware version, and the ADAS file
 * upload. Each test seeds state in the preferences, the ManufacturerVersionDao table or
 * CCGlobal.ADAS_DIR, then launches the app. It then polls with await until the job's effect shows,
 * and counts only the log entries added after an index taken before launch. setUp and tearDown
 * reset the offer, the rows and the server fields the tests change. The last test checks that
 * error answers, and no answer at all, leave the seeded state exactly as it was.
 */
package com.torneren.V3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.host.AppHost;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.ManufacturerVersionDao;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.recorder.VersionRecorder;
import com.torneren.V3.setting.SettingPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The splash's server jobs (V3InitActivity.onResume): app update check, firmware re-check, ADAS upload. */
@RunWith(RobolectricTestRunner.class)
public class SplashServerTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets a new AppHost and,
	 * through its constructor, the app's per-process static state reset.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Its failCode, app version and firmware map are changed by tests and put back in tearDown.
	 */
	private final StandInServer server = StandInServer.start();

	@Before
	public void setUp() {
		// Each test starts with no saved offer and an empty version table, so a wait on either one
		// cannot pass on data left by another test.
		SettingPreferences.saveUpdateInfo(host.app(), null);
		ManufacturerVersionDao dao = new ManufacturerVersionDao(host.app());
		for (ManufacturerVersionEntity row : dao.findAll()) {
			dao.deleteByEntity(row);
		}
	}

	@After
	public void tearDown() {
		server.failCode = null;
		// These defaults match the version code the app reports (version_code=10003 in the first
		// test's request).
		server.appVersionCode = 10003;
		server.appVersionName = "1.0.3";
		server.firmware.clear();
	}

	/** Runs the app until the condition holds (at most 15 s of app time). */
	private void await(BooleanSupplier condition) {
		// The condition is checked before each 100 ms step, so at most 150 steps (15 s of app
		// time) run; AppHost.run also sleeps 20 ms of real time per step for background threads.
		// The final assert fails the test if the condition never held.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			host.run(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** How many requests since the given log size contain the text. */
	private int requests(String text, int since) {
		int n = 0;
		// subList is a view of the live log, so the count runs while holding the log's lock. For
		// example, since=5 and size=8 counts entries 5 to 7 only.
		synchronized (server.log) {
			for (String line : server.log.subList(since, server.log.size())) {
				n += line.contains(text) ? 1 : 0;
			}
		}
		return n;
	}

	/** Whether every request so far that contains the text came over https. */
	private boolean overTls(String text) {
		synchronized (server.log) {
			// allMatch on an empty stream is true, so this holds when no request matched; the
			// tests always pair it with a request count.
			return server.log.stream().filter(line -> line.contains(text)).allMatch(server.overTls::contains);
		}
	}

	private UpdateInfoEntity.UpdateInfo savedUpdate() {
		return JSON.parseObject(SettingPreferences.getUpdateInfo(host.app()), UpdateInfoEntity.UpdateInfo.class);
	}

	@Test
	public void offeredAppUpdateIsSavedAndClearedOnceInstalled() {
		// One version above the installed 10003, so the server has a newer release to offer.
		server.appVersionCode = 10004;
		server.appVersionName = "1.0.4";
		int since = server.log.size();
		host.launch();
		await(() -> savedUpdate() != null);
		assertEquals("10004", savedUpdate().getVersion_code());
		assertEquals("1.0.4", savedUpdate().getVersion_name());
		// Exactly one check went out, carrying the installed package and version code.
		assertEquals(1, requests("&package_name=com.torneren.V3&version_code=10003", since));
		assertTrue(overTls("/client/app_up?"));

		// The offered release is installed; the next splash finds nothing newer and drops the saved offer.
		shadowOf(host.app().getPackageManager()).getInternalMutablePackageInfo(host.app().getPackageName())
				.versionCode = 10004;
		// Requests before this index belong to the first launch and are not counted.
		int again = server.log.size();
		host.launch();
		// Checked as soon as launch returns, before any host.run, so the offer is already gone
		// before the wait for the new request.
		assertEquals("", SettingPreferences.getUpdateInfo(host.app()));
		await(() -> requests("version_code=10004", again) == 1);
		// Extra app time lets the server's answer arrive; the offer must still be empty
		// afterwards.
		host.run(500);
		assertEquals("", SettingPreferences.getUpdateInfo(host.app()));
	}

	@Test
	public void storedRecorderVersionIsRecheckedAndItsRowUpdated() {
		ManufacturerVersionDao dao = new ManufacturerVersionDao(host.app());
		VersionRecorder.recordVersion(host.app(), "standin", "X1-V1.0.0", "1496318400");
		// The server lists a newer V1.0.1 for the X1 model.
		server.firmware.put("X1", new String[] { "V1.0.1", "1498910400" });
		int since = server.log.size();
		host.launch();
		// Waits for exactly one row that has gained update info; a second row would also fail.
		await(() -> dao.findAll().size() == 1 && dao.findAll().get(0).getUpdateInfo() != null);

		ManufacturerVersionEntity row = dao.findAll().get(0);
		// The row keeps the bare version without the model prefix, while the update info holds the
		// full name "X1-V1.0.1".
		assertEquals("V1.0.0", row.getVersion());
		assertEquals("X1-V1.0.1", row.getUpdateInfo().getVersion_name());
		assertEquals(1, row.getUpdateInfo().getUp_flag());
		assertTrue(VersionRecorder.isVersionNewer(row.getVersion(), row.getUpdateInfo().getVersion_name()));
		// One re-check request carried the recorded company key, an empty product key, the full
		// version name and the build time.
		assertEquals(1, requests("&company_key=standin&product_key=&version_name=X1-V1.0.0&build_time=1496318400",
				since));
		assertTrue(overTls("/client/ota_up?"));
	}

	@Test
	public void adasFileIsUploadedAndDeleted() throws Exception {
		File file = new File(CCGlobal.ADAS_DIR, "adas_test.db");
		file.getParentFile().mkdirs();
		byte[] content = "adas records".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), content);
		host.launch();
		// The file is deleted only after the upload, so waiting for its removal waits for the
		// whole job.
		await(() -> !file.exists());

		assertTrue(server.adasUploads.contains("adas_test.db"));
		// Stored copies have a prefix before "_adas_test.db"; the last one listed is compared byte
		// for byte with what was written.
		File[] stored = new File(server.root, "files").listFiles((dir, name) -> name.endsWith("_adas_test.db"));
		assertArrayEquals(content, Files.readAllBytes(stored[stored.length - 1].toPath()));
	}

	@Test
	public void failedOrSilentServerLeavesTheAppsStateAsItWas() throws Exception {
		UpdateInfoEntity.UpdateInfo offer = new UpdateInfoEntity.UpdateInfo();
		offer.setUp_flag(1);
		offer.setVersion_code("10004");
		SettingPreferences.saveUpdateInfo(host.app(), offer);
		VersionRecorder.recordVersion(host.app(), "standin", "X1-V1.0.0", "1496318400");
		// The server would offer 10005, newer than the saved 10004, and newer firmware, so any
		// answer the app applied would change the seeded state.
		server.appVersionCode = 10005;
		server.firmware.put("X1", new String[] { "V1.0.1", "1498910400" });
		File file = new File(CCGlobal.ADAS_DIR, "adas_kept.db");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		// The raw stored text is captured so the later check is an exact match.
		String saved = SettingPreferences.getUpdateInfo(host.app());

		// The server answers every request with an error code.
		server.failCode = 7;
		int since = server.log.size();
		host.launch();
		// Requires one firmware request and one update request. Either an ADAS upload or a
		// client_info request counts for the third job.
		await(() -> requests("/client/ota_up?", since) == 1 && requests("/client/app_up?", since) == 1
				&& requests("/client/adas_up", since) + requests("/client/client_info?", since) == 1);
		// Gives the error answers time to be handled before the state is checked.
		host.run(1000);
		assertKept(saved, file);

		// Nothing answers: the proxy points at a closed port.
		String port = System.getProperty("http.proxyPort");
		String tunnel = System.getProperty("https.proxyPort");
		int quiet = server.log.size();
		System.setProperty("http.proxyPort", "9");
		System.setProperty("https.proxyPort", "9");
		try {
			host.launch();
			host.run(3000);
		} finally {
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyPort", tunnel);
		}
		// An unchanged log size shows that no request reached the server while the proxy pointed
		// at the closed port.
		assertEquals(quiet, server.log.size());
		assertKept(saved, file);
	}

	/**
	 * Kept means the same offer text, one version row still without update info, and the ADAS file
	 * still present and never uploaded.
	 */
	private void assertKept(String saved, File file) {
		assertEquals(saved, SettingPreferences.getUpdateInfo(host.app()));
		List<ManufacturerVersionEntity> rows = new ManufacturerVersionDao(host.app()).findAll();
		assertEquals(1, rows.size());
		assertNull(rows.get(0).getUpdateInfo());
		assertTrue(file.exists());
		assertFalse(server.adasUploads.contains("adas_kept.db"));
	}
}
