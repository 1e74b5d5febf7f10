/*
 * Starts real servers on the loopback address, serves a seeded random file from a temporary
 * folder, and checks that the downloaders and the request helper return the exact bytes or text.
 * HTTP is tested against a server that honours ranges, a prepared resume, and a server that
 * ignores ranges; FTP logs in to a user whose home is the served folder. Each server is stopped in
 * a finally block, so a failed assertion does not leave its port bound.
 */
package com.norvono.dirigible.gear.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.net.snatch.FTPSnatch;
import com.norvono.dirigible.gear.net.snatch.HTTPSnatch;
import com.norvono.dirigible.gear.net.snatch.NetSnatch;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.Test;

/**
 * Downloads in parts and plain requests against servers on this machine.
 */
public class NetTest {

	/**
	 * Puts the same bytes at pub/data.bin and at root.bin so both a nested and a top-level path
	 * can be fetched.
	 */
	private static File served(byte[] content) throws Exception {
		File directory = Files.createTempDirectory("served").toFile();
		new File(directory, "pub").mkdirs();
		Files.write(new File(directory, "pub/data.bin").toPath(), content);
		Files.write(new File(directory, "root.bin").toPath(), content);
		return directory;
	}

	/**
	 * Runs the download thread, waits at most 30 seconds, and fails with the collected errors
	 * before reading the target file.
	 */
	private static byte[] snatch(NetSnatch snatch) throws Exception {
		snatch.start();
		snatch.join(30000);
		assertTrue(String.valueOf(snatch.errorList), snatch.errorList.isEmpty());
		return Files.readAllBytes(snatch.target.toPath());
	}

	@Test
	public void httpSnatchDownloadsInRanges() throws Exception {
		byte[] content = new byte[300000];
		new Random(7).nextBytes(content);
		// Port 0 lets the system pick a free port, which is read back from the connector.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ResourceHandler files = new ResourceHandler();
		files.setResourceBase(served(content).getPath());
		server.setHandler(files);
		server.start();
		try {
			String address = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/pub/data.bin";
			HTTPSnatch snatch = new HTTPSnatch(address, Files.createTempDirectory("snatched").toString(), "http-" + System.nanoTime() + ".bin");
			// Three threads split the 300000 bytes into separate parts.
			snatch.setThreadNumber(3);
			assertArrayEquals(content, snatch(snatch));
			// a resume from the logged ranges, each part's offset and the first part's bytes on disk
			String worker = "resume-" + System.nanoTime() + ".bin" + NetSnatch.SUFFIX;
			// The parts cover 0 to 99999, 100000 to 199999, and from 200000 with end -1; the log
			// sits in the temp folder under the target name plus SUFFIX.
			Files.write(new File(IOBase.getTempFile(), worker).toPath(),
					("3\n0,99999," + worker + ".0\n100000,199999," + worker + ".1\n200000,-1," + worker + ".2\n").getBytes("UTF-8"));
			String[] offsets = { "50000", "100000", "200000" };
			for (int i = 0; i < offsets.length; i++) {
				Files.write(new File(IOBase.getTempFile(), worker + "." + i).toPath(), offsets[i].getBytes("UTF-8"));
			}
			// The content file holds exactly the 50000 bytes that part 0's offset claims, so the
			// resumed download must join them with the remaining bytes to match the whole array.
			Files.write(new File(IOBase.getTempFile(), worker + ".content").toPath(), Arrays.copyOf(content, 50000));
			// The target name drops SUFFIX again so that it matches the prepared log.
			assertArrayEquals(content, snatch(new HTTPSnatch(address, Files.createTempDirectory("snatched").toString(),
					worker.substring(0, worker.length() - NetSnatch.SUFFIX.length()))));
		} finally {
			server.stop();
		}
		// a server that ignores ranges answers each part with the whole resource
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		whole.createContext("/", exchange -> {
			// Every request, ranged or not, gets status 200 and the full length.
			exchange.sendResponseHeaders(200, content.length);
			exchange.getResponseBody().write(content);
			exchange.close();
		});
		whole.start();
		try {
			HTTPSnatch snatch = new HTTPSnatch("http://127.0.0.1:" + whole.getAddress().getPort() + "/data.bin", Files.createTempDirectory("snatched").toString(),
					"whole-" + System.nanoTime() + ".bin");
			snatch.setThreadNumber(3);
			assertArrayEquals(content, snatch(snatch));
		} finally {
			whole.stop(0);
		}
	}

	@Test
	public void ftpSnatchDownloadsFromPort21() throws Exception {
		byte[] content = new byte[100000];
		new Random(8).nextBytes(content);
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// The listener binds FTPSnatch.PORT because the URLs carry no port.
		listener.setPort(FTPSnatch.PORT);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("reader");
		user.setPassword("secret");
		user.setHomeDirectory(served(content).getPath());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			FTPSnatch snatch = new FTPSnatch("ftp://127.0.0.1/pub/data.bin", Files.createTempDirectory("snatched").toString(),
					"ftp-" + System.nanoTime() + ".bin", "reader", "secret");
			assertArrayEquals(content, snatch(snatch));
			// A file directly in the home folder checks a path with no directory part.
			FTPSnatch root = new FTPSnatch("ftp://127.0.0.1/root.bin", Files.createTempDirectory("snatched").toString(),
					"ftp-" + System.nanoTime() + ".bin", "reader", "secret");
			assertArrayEquals(content, snatch(root));
		} finally {
			server.stop();
		}
	}

	@Test
	public void netAdapterGetsAndPosts() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			// Echoes the method, query and body separated by spaces, so the reply shows exactly
			// what was sent.
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			// The query string is appended to the address, and a GET has an empty body.
			assertEquals("GET a=1 ", NetAdapter.getHttpResponse(address, "UTF-8", "?a=1"));
			Map<String, String> form = new HashMap<String, String>();
			form.put("b", "你");
			// A map is sent as a POST form with no query, so getQuery gives null; 你 is encoded as
			// its three UTF-8 bytes %E4%BD%A0.
			assertEquals("POST null b=%E4%BD%A0", NetAdapter.getHttpResponse(address, "UTF-8", form));
		} finally {
			server.stop(0);
		}
	}
}
