/*
 * Checks the application's own hinge catalogs through /start: the console redirect, page language
 * and charset, manager logon and logout, the system jobs open to a logged-on manager, and the
 * refusal while the system updates. start prefixes every catalog name with the hinge buddle. logon
 * is a start call that ignores its answer. A logon holds across later calls, so the test that logs
 * on logs out in finally.
 */
package com.norvono.compass.buddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.instrument.DataBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;

import org.junit.Test;

/**
 * The jobs of the web application, through the running servlets.
 */
public class WebApplicationTest {

	private static final String START = "/start?buddle.norvono=hinge&catalog.norvono=";

	private static Object[] start(String catalog) throws Exception {
		return CompassServer.get(START + catalog, null);
	}

	private static void logon(String password) throws Exception {
		start("logon.build.process&account.norvono=admin&password.norvono=" + password);
	}

	@Test
	public void consoleRedirectsToTheHingePageThatOpens() throws Exception {
		Object[] redirect = CompassServer.get("/console", null);
		// redirect[2] holds the target address of the 302.
		assertEquals(302, redirect[0]);
		assertTrue(String.valueOf(redirect[2]).endsWith("/compass/hinge/default/en"));
		Object[] page = CompassServer.get("/hinge/default/en/", null);
		assertEquals(200, page[0]);
		assertTrue(CompassServer.text(page, "UTF-8").contains("logon.build.process"));
	}

	@Test
	public void pageFollowsTheAcceptedLanguage() throws Exception {
		// A Chinese language first in the header gives a GBK page, while no header gives UTF-8.
		// Spaces are removed so either spelling of the content type compares equal.
		Object[] chinese = CompassServer.get(START + "index.search.view", "zh-CN,zh;q=0.8,en;q=0.6");
		assertEquals("text/html;charset=gbk", String.valueOf(chinese[1]).toLowerCase().replace(" ", ""));
		assertTrue(CompassServer.text(chinese, "GBK").contains("欢迎"));
		Object[] plain = CompassServer.get(START + "index.search.view", null);
		assertEquals("text/html;charset=utf-8", String.valueOf(plain[1]).toLowerCase().replace(" ", ""));
		assertTrue(CompassServer.text(plain, "UTF-8").contains("Welcome"));
	}

	@Test
	public void managerLogsOnAndOut() throws Exception {
		Object[] refused = start("logon.build.process&account.norvono=admin&password.norvono=wrong");
		assertEquals(417, refused[0]);
		assertEquals("The account or password is wrong.", CompassServer.text(refused, "UTF-8"));

		Object[] entry = start("logon.build.process&account.norvono=admin&password.norvono=universal");
		assertEquals(200, entry[0]);
		assertTrue(CompassServer.text(entry, "UTF-8").contains("<p>admin</p>"));
		// backup.build.process serves as the test of being logged on: 200 before the logout, 417
		// after it.
		assertEquals(200, start("backup.build.process")[0]);

		assertEquals(200, start("logout.remove.process")[0]);
		Object[] afterLogout = start("backup.build.process");
		assertEquals(417, afterLogout[0]);
		assertEquals("The backup is not permitted.", CompassServer.text(afterLogout, "UTF-8"));
	}

	@Test
	public void systemCatalogsServeTheManager() throws Exception {
		logon("universal");
		try {
			assertEquals(200, start("backup.build.process")[0]);
			Object[] backup = start("backup.update.process");
			assertEquals("application/x-download", backup[1]);
			// A ZIP archive starts with the bytes PK, so the download is checked as one.
			assertEquals("PK", new String((byte[]) backup[3], 0, 2, "UTF-8"));

			File log = new File(Environment.getApplicationHome(), "log/test/old.txt");
			log.getParentFile().mkdirs();
			Files.write(log.toPath(), "old".getBytes("UTF-8"));
			assertTrue(CompassServer.text(start("log.search.view&PATH=log/test"), "UTF-8").contains("<name>old.txt</name>"));
			assertEquals("old", CompassServer.text(start("log.search.view&PATH=log/test&NAME=old.txt"), "UTF-8"));
			// A path that climbs out of log with .. is refused with 417.
			assertEquals(417, start("log.search.view&PATH=log/../conf")[0]);
			start("log.remove.process&PATH=log/test&NAME=old.txt");
			assertFalse(log.exists());

			assertEquals(200, start("flush.modify.process&TYPE=XML")[0]);

			String self = InetAddress.getLocalHost().getHostAddress();
			Object[] routing = start("routing.build.process&ADDRESS=http://" + self + "/peer");
			assertEquals(302, routing[0]);
			// A valid http address gets a redirect carrying a validation parameter.
			assertTrue(String.valueOf(routing[2]).startsWith("http://" + self + "/peer?validation.norvono="));
			Object[] invalid = start("routing.build.process&ADDRESS=ftp://" + self + "/peer");
			assertEquals("The address is invalid.", CompassServer.text(invalid, "UTF-8"));
			// no peer's address
			assertEquals("The address is invalid.", CompassServer.text(start("routing.build.process&ADDRESS=http://elsewhere.invalid/peer"), "UTF-8"));

			Object[] certificate = start("publicKey.update.process");
			// The returned bytes must parse as an X.509 certificate.
			assertEquals("X.509", CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream((byte[]) certificate[3])).getType());

			// The password is changed and used for a new logon, then set back to universal so
			// other tests can still log on.
			start("password.modify.process&password.norvono=changed");
			start("logout.remove.process");
			logon("changed");
			assertEquals(200, start("backup.build.process")[0]);
			start("password.modify.process&password.norvono=universal");
		} finally {
			start("logout.remove.process");
		}
		// After the logout in finally, the log is refused again.
		Object[] refused = start("log.search.view");
		assertEquals(417, refused[0]);
		assertEquals("The log is not permitted.", CompassServer.text(refused, "UTF-8"));
	}

	@Test
	public void updatingSystemAnswers417() throws Exception {
		// IS_UPDATING is a static flag, reset in finally so that later tests are not answered 417.
		DataBase.IS_UPDATING = true;
		try {
			// A zh-cn header gets the message in GBK.
			Object[] response = CompassServer.get(START + "index.search.view", "zh-cn");
			assertEquals(417, response[0]);
			assertEquals("系统正在更新，请稍后再试。", CompassServer.text(response, "GBK"));
		} finally {
			DataBase.IS_UPDATING = false;
		}
	}
}
