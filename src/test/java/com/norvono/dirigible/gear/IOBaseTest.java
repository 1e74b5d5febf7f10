/*
 * Checks two IOBase helpers: scaling an image into a JPEG file, and sending an HTML mail over
 * SMTPS to a GreenMail server on the local host.
 */
package com.norvono.dirigible.gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.imageio.ImageIO;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class IOBaseTest {

	@Test
	public void resizesToAJpegFile() throws Exception {
		File folder = Files.createTempDirectory("image").toFile();
		File original = new File(folder, "original.png");
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", original);
		File resized = new File(folder, "resized.jpg");
		// Scaled to width 40, the 80 by 60 image keeps its ratio: 60 * 40 / 80 = 30.
		IOBase.resizeImage(original, resized, 40, 0.8f);
		BufferedImage image = ImageIO.read(resized);
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
	}

	@Test
	public void sendsHtmlMailOverSmtps() throws Exception {
		// 465 is the usual SMTPS port, and the user set below is the account sendHtmlEmail logs on
		// with.
		GreenMail mail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		mail.setUser("sender@localhost", "sender@localhost", "secret");
		mail.start();
		// The default SSL context is saved and replaced by one whose trust manager accepts any
		// certificate, so GreenMail's own certificate is taken. The finally puts the saved context
		// back.
		SSLContext original = SSLContext.getDefault();
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		SSLContext.setDefault(trusting);
		try {
			IOBase.sendHtmlEmail("127.0.0.1", "sender@localhost", "secret", "reader@localhost", "Hello", "UTF-8", "<b>你好</b>");
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("Hello", received[0].getSubject());
			// The body check finds the HTML content type with the charset passed to sendHtmlEmail.
			assertTrue(GreenMailUtil.getBody(received[0]).contains("Content-Type: text/html; charset=UTF-8"));
		} finally {
			SSLContext.setDefault(original);
			mail.stop();
		}
	}
}
