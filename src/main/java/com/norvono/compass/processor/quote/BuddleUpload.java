/*
 * Decodes the base64 content of a binding file and of any attachments and writes it all,
 * concatenated, into one file in the application home named after the binding file, then returns
 * that name.
 */
package com.norvono.compass.processor.quote;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.QuoteProcessor;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class BuddleUpload implements QuoteProcessor {

	public Object transform(String dataBuddle, Map<String, Object> parameters, String dataCode, String connectionIdentifier,
			String resourceName, Map<String, Object> resourceParameters,
			Attachment bindingFile, List<Attachment> attachmentFiles)
			throws Exception {
		
		if (bindingFile == null) return new String();
		
		String fileName = bindingFile.getDisplayName();
		// Drops everything up to the last backslash, so "C:\docs\a.zip" gives "a.zip" even where
		// backslash is not the platform separator.
		if (fileName.indexOf("\\") >= 0) {
			fileName = fileName.substring(fileName.lastIndexOf("\\")+1);
		}
		// keep only the base name so the upload stays inside the application home
		fileName = new File(fileName).getName();
		File buddleFile = new File(new File(Environment.getApplicationHome()).getCanonicalFile(),fileName);
		// Creates the file or truncates one of the same name, so a repeat upload replaces it.
		FileOutputStream fos = new FileOutputStream(buddleFile);
		try {
			if (bindingFile != null) {
				IOBase.write(fos, new ByteArrayInputStream(Base64.decodeBase64(bindingFile.getContent().getBytes("UTF-8"))), 1024*1024);
			}
			// Attachments follow the binding file in list order, written to the same stream.
			if (attachmentFiles != null) {
				for (int i=0;i<attachmentFiles.size();i++) {
					IOBase.write(fos, new ByteArrayInputStream(Base64.decodeBase64(attachmentFiles.get(i).getContent().getBytes("UTF-8"))), 1024*1024);
				}
			}
		} finally {
			fos.close();
		}
		
		return buddleFile.getName();
	}

}
