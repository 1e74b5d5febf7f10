/*
 * Static helpers for copying data between streams, channels, readers and writers, plus zip
 * extraction, JPEG resizing and HTML mail sending. The stream overloads wrap their arguments with
 * Channels.newChannel and delegate to the channel overloads, which move data through one heap
 * ByteBuffer in a flip, write, then clear or compact cycle. The size-limited variants shrink their
 * buffer to the remaining count, so a single read never asks for more than what is left. The copy
 * methods do not close the streams, channels, readers or writers passed in, while decompress and
 * resizeImage close what they open themselves. No state is kept between calls.
 */
package com.norvono.dirigible.gear;

import com.norvono.dirigible.gear.file.properties.Parameter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Enumeration;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import org.apache.commons.mail.HtmlEmail;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class IOBase {

	public static final String LANGUAGE = "english";
	public static final String ENCODING = "UTF-8";

	/**
	 * Name of the system property that getTempFile reads, not a path itself.
	 */
	public static final String USER_HOME = "user.home";

	/**
	 * 1024 * 1024 bytes; decompress uses it as its copy buffer, and the two-argument write passes
	 * it along to the configured lookup.
	 */
	public static final int BUFFER_SIZE = 1024 * 1024;

	/**
	 * Returns the user home directory, creating it if missing.
	 */
	public static File getTempFile() {
		File tempDirectory = null;
		tempDirectory = new File(System.getProperty(USER_HOME));
		if (!tempDirectory.exists()) {
			tempDirectory.mkdirs();
		}
		return tempDirectory;
	}

	/**
	 * read the whole input source byte by byte
	 */
	public static byte[] read(InputStream is) throws Exception {
		int read = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// One read call per byte until -1; an empty stream yields an empty array.
		while ((read = is.read()) != -1) {
			baos.write(read);
		}
		return baos.toByteArray();
	}

	/**
	 * read the whole input source through a buffer
	 */
	public static byte[] read(InputStream is, int bufferSize) throws Exception {
		return read(Channels.newChannel(is), bufferSize);
	}

	public static byte[] read(ReadableByteChannel channel, int bufferSize)
			throws Exception {
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Loops until end of stream and leaves the channel open. flip sets the limit to the bytes
		// just read, and because allocate gives a heap buffer whose array starts at offset 0,
		// array()[0..limit) is exactly that data; clear then frees the whole buffer for the next
		// read.
		while (channel.read(byteBuffer) != -1) {
			byteBuffer.flip();
			baos.write(byteBuffer.array(), 0, byteBuffer.limit());
			byteBuffer.clear();
		}
		return baos.toByteArray();
	}

	public static StringBuffer read(Reader reader, int bufferSize)
			throws Exception {
		StringBuffer stringBuffer = new StringBuffer();
		char[] charBuffer = new char[bufferSize];
		int read = 0;
		while ((read = reader.read(charBuffer)) != -1) {
			stringBuffer.append(charBuffer, 0, read);
		}
		return stringBuffer;
	}

	/**
	 * read input source up to a limit size
	 */
	public static byte[] read(InputStream is, int bufferSize, int size)
			throws Exception {
		return read(Channels.newChannel(is), bufferSize, size);
	}

	/**
	 * Worked case with bufferSize 4 and size 10: the buffer starts at 4, and two reads bring the
	 * total to 8. The remaining 2 is below 4, so a 2-byte buffer is allocated, and the next read
	 * brings the total to 10 and breaks. A source shorter than size simply ends at -1 with fewer
	 * bytes.
	 */
	public static byte[] read(ReadableByteChannel channel, int bufferSize,
			int size) throws Exception {
		ByteBuffer byteBuffer = null;
		if (size > bufferSize) {
			byteBuffer = ByteBuffer.allocate(bufferSize);
		} else {
			byteBuffer = ByteBuffer.allocate(size);
		}
		int read = 0;
		int readedSize = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((read = channel.read(byteBuffer)) != -1) {
			byteBuffer.flip();
			baos.write(byteBuffer.array(), 0, byteBuffer.limit());
			byteBuffer.clear();
			readedSize = readedSize + read;
			if (readedSize >= size) {
				break;
			}
			// Shrinking to the remainder is what keeps the next read from running past size.
			if ((size - readedSize) < bufferSize) {
				byteBuffer = ByteBuffer.allocate(size - readedSize);
			}
		}
		return baos.toByteArray();
	}

	public static StringBuffer read(Reader reader, int bufferSize, int size)
			throws Exception {
		StringBuffer stringBuffer = new StringBuffer();
		char[] charBuffer = null;
		if (size > bufferSize) {
			charBuffer = new char[bufferSize];
		} else {
			charBuffer = new char[size];
		}

		int read = 0;
		int readedSize = 0;
		while ((read = reader.read(charBuffer)) != -1) {
			stringBuffer.append(charBuffer, 0, read);
			readedSize = readedSize + read;
			// When size is 0 the array has length 0, Reader.read on it returns 0, and this break
			// ends the loop after one pass.
			if (readedSize >= size) {
				break;
			}
			if ((size - readedSize) < bufferSize) {
				charBuffer = new char[size - readedSize];
			}
		}
		return stringBuffer;
	}

	/**
	 * write data to the target
	 */
	public static void write(OutputStream os, int bufferSize, byte[] dataBytes)
			throws Exception {
		write(Channels.newChannel(os), bufferSize, dataBytes);
	}

	public static void write(WritableByteChannel writeChannel, int bufferSize,
			byte[] dataBytes) throws Exception {
		// Wrapping the array as a channel lets the same flip, write and compact loop as the
		// channel copy handle it.
		ReadableByteChannel readChannel = Channels
				.newChannel(new ByteArrayInputStream(dataBytes));
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
		while (readChannel.read(byteBuffer) != -1) {
			byteBuffer.flip();
			writeChannel.write(byteBuffer);
			byteBuffer.compact();
		}
	}

	public static void write(Writer writer, char[] dataBytes) throws Exception {
		// Flushes but does not close, so the caller keeps ownership of the writer.
		writer.write(dataBytes);
		writer.flush();
	}

	/**
	 * copy input source to output target
	 */
	public static void write(OutputStream os, InputStream is, int bufferSize)
			throws Exception {
		// Both streams are only wrapped, so the caller still has to close them.
		write(Channels.newChannel(os), Channels.newChannel(is), bufferSize);
	}

	public static void write(WritableByteChannel writeChannel,
			ReadableByteChannel readChannel, int bufferSize) throws Exception {
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
		while (readChannel.read(byteBuffer) != -1) {
			byteBuffer.flip();
			writeChannel.write(byteBuffer);
			// compact keeps any bytes not yet written, so a partial write loses nothing
			byteBuffer.compact();
		}
	}

	public static void write(Writer writer, Reader reader, int bufferSize)
			throws Exception {
		char[] charBuffer = new char[bufferSize];
		int read = 0;
		while ((read = reader.read(charBuffer)) != -1) {
			writer.write(charBuffer, 0, read);
		}
		writer.flush();
	}

	/**
	 * copy input source to output target up to a limit size
	 */
	public static void write(OutputStream os, InputStream is, int bufferSize,
			int size) throws Exception {
		write(Channels.newChannel(os), Channels.newChannel(is), bufferSize, size);
	}

	/**
	 * Uses the same shrinking-buffer scheme as the bounded read; readedSize counts bytes taken
	 * from the source, not bytes confirmed written to the target.
	 */
	public static void write(WritableByteChannel writeChannel,
			ReadableByteChannel readChannel, int bufferSize, int size)
			throws Exception {
		ByteBuffer byteBuffer = null;
		if (size > bufferSize) {
			byteBuffer = ByteBuffer.allocate(bufferSize);
		} else {
			byteBuffer = ByteBuffer.allocate(size);
		}

		int read = 0;
		int readedSize = 0;
		while ((read = readChannel.read(byteBuffer)) != -1) {
			byteBuffer.flip();
			writeChannel.write(byteBuffer);
			byteBuffer.compact();
			readedSize = readedSize + read;
			if (readedSize >= size) {
				break;
			}
			if ((size - readedSize) < bufferSize) {
				byteBuffer = ByteBuffer.allocate(size - readedSize);
			}
		}
	}

	public static void write(Writer writer, Reader reader, int bufferSize,
			int size) throws Exception {
		char[] charBuffer = null;
		if (size > bufferSize) {
			charBuffer = new char[bufferSize];
		} else {
			charBuffer = new char[size];
		}

		int read = 0;
		int readedSize = 0;
		while ((read = reader.read(charBuffer)) != -1) {
			writer.write(charBuffer, 0, read);
			readedSize = readedSize + read;
			if (readedSize >= size) {
				break;
			}
			if ((size - readedSize) < bufferSize) {
				charBuffer = new char[size - readedSize];
			}
		}
		writer.flush();
	}

	/**
	 * copy source to target with the configured buffer size
	 */
	public static void write(ReadableByteChannel source,
			WritableByteChannel target) throws Exception {
		// The buffer size comes from Parameter.getIntItem for the BUFFER_SIZE key of
		// parameter.properties, with the BUFFER_SIZE constant passed as the last argument.
		ByteBuffer byteBuffer = ByteBuffer.allocate(Parameter.getIntItem(
				"systematism", "conf", "parameter.properties", "BUFFER_SIZE",
				BUFFER_SIZE));
		// The condition >= 0 stops at the same -1 end marker that the other loops test with != -1.
		while (source.read(byteBuffer) >= 0) {
			byteBuffer.flip();
			target.write(byteBuffer);
			byteBuffer.compact();
		}
	}

	/**
	 * decompress file
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public static void decompress(File sourceFile, File targetPath)
			throws Exception {
		ZipFile zipFile = new ZipFile(sourceFile);
		Enumeration entries = zipFile.getEntries();
		ZipEntry zipEntry = null;
		// The trailing separator makes the prefix test exact: with target /data/out the root is
		// /data/out/. An entry ../x resolves to /data/x and fails the test, and a sibling
		// /data/out2/y cannot pass either.
		String targetRoot = targetPath.getCanonicalPath() + File.separator;
		try {
			while (entries.hasMoreElements()) {
				zipEntry = (ZipEntry) entries.nextElement();
				// Directory entries produce nothing, so an empty directory in the archive is not
				// recreated.
				if (zipEntry.isDirectory()) {
					// skip directories, parents are created per file
				} else {
					File file = new File(targetPath, zipEntry.getName());
					// skip entries that would land outside the target path
					if (!file.getCanonicalPath().startsWith(targetRoot)) {
						continue;
					}
					// An existing file at that path is deleted and then written again through a
					// new FileOutputStream.
					if (file.exists()) {
						file.delete();
					}
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					InputStream is = zipFile.getInputStream(zipEntry);
					OutputStream os = new FileOutputStream(file);
					// The finally block closes both the entry stream and the file stream even when
					// the copy throws.
					try {
						IOBase.write(os, is, BUFFER_SIZE);
					} finally {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
					}
				}
			}
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}

	public static void resizeImage(File originalFile, File resizedFile,
			int newWidth, float quality) throws IOException {

		// Only values above 1 are rejected here; the value is later handed to
		// setCompressionQuality.
		if (quality > 1) {
			throw new IllegalArgumentException(
					"Quality has to be between 0 and 1");
		}

		ImageIcon imageIcon = new ImageIcon(originalFile.getCanonicalPath());
		Image image = imageIcon.getImage();
		Image resizedImage = null;

		int iWidth = image.getWidth(null);
		int iHeight = image.getHeight(null);
		// The longer side becomes newWidth and the other side keeps the aspect ratio with integer
		// division. For example, 800x600 with newWidth 200 gives 200x150, and 600x800 gives
		// 150x200. A square image takes the else branch and becomes 200x200.
		if (iWidth > iHeight) {
			resizedImage = image.getScaledInstance(newWidth, (newWidth * iHeight)
					/ iWidth, Image.SCALE_SMOOTH);
		} else {
			resizedImage = image.getScaledInstance((newWidth * iWidth) / iHeight,
					newWidth, Image.SCALE_SMOOTH);
		}

		// This code ensures that all the pixels in the image are loaded.
		Image loadedImage = new ImageIcon(resizedImage).getImage();

		// Create the buffered image.
		BufferedImage bufferedImage = new BufferedImage(loadedImage.getWidth(null),
				loadedImage.getHeight(null), BufferedImage.TYPE_INT_RGB);

		// Copy image to buffered image.
		Graphics graphics = bufferedImage.createGraphics();

		// Paint the image onto the buffered image.
		graphics.setColor(Color.white);
		// TYPE_INT_RGB has no alpha and starts black, so filling with white first makes
		// transparent parts of the source come out white.
		graphics.fillRect(0, 0, loadedImage.getWidth(null), loadedImage.getHeight(null));
		graphics.drawImage(loadedImage, 0, 0, null);
		graphics.dispose();

		// The kernel weights add up to 4 * 0.05 + 0.8 = 1.0, so brightness is kept. Each pixel
		// keeps 80% of itself and takes 5% from each of its four edge neighbours.
		float softenFactor = 0.05f;
		float[] softenArray = { 0, softenFactor, 0, softenFactor,
				1 - (softenFactor * 4), softenFactor, 0, softenFactor, 0 };
		Kernel kernel = new Kernel(3, 3, softenArray);
		// EDGE_NO_OP copies the one-pixel border unchanged, because the 3x3 kernel cannot be
		// centred there.
		ConvolveOp convolveOp = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP,
				null);
		bufferedImage = convolveOp.filter(bufferedImage, null);

		// Write the jpeg to a file.
		FileOutputStream out = new FileOutputStream(resizedFile);

		try {
			// Encodes image as a JPEG data stream
			ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("jpeg")
					.next();

			ImageWriteParam imageWriteParam = imageWriter.getDefaultWriteParam();

			// Explicit mode is required, since without it setCompressionQuality throws
			// IllegalStateException.
			imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			imageWriteParam.setCompressionQuality(quality);

			imageWriter.reset();
			ImageOutputStream imageOutput = ImageIO.createImageOutputStream(out);
			imageWriter.setOutput(imageOutput);
			imageWriter.write(null, new IIOImage(bufferedImage, null, null),
					imageWriteParam);
			// Closing the image stream writes its cached bytes through to the file.
			imageOutput.close();

			imageWriter.dispose();
		} finally {
			// Runs even when encoding fails, so the file stream is always flushed and closed.
			out.flush();
			out.close();
		}
	}

	/**
	 * send email simply
	 */
	public static String sendHtmlEmail(String hostName, String from,
			String authentication, String to, String title, String encoding,
			String htmlMsg) throws Exception {
		HtmlEmail email = new HtmlEmail();
		// The connection uses SSL from the start, and from serves as both the login name and the
		// sender address. send returns the message id assigned by commons-email.
		email.setSSLOnConnect(true);
		email.setHostName(hostName);
		email.setAuthentication(from, authentication);
		email.addTo(to);
		email.setFrom(from);
		email.setSubject(title);
		email.setCharset(encoding);
		email.setHtmlMsg(htmlMsg);
		return email.send();
	}

}
