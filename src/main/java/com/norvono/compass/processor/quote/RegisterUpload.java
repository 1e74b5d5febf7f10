/*
 * Decodes the base64 content of a binding file and of any attachments and writes it, concatenated,
 * over the register file that Mechanism supplies, returning that file's name rather than the
 * uploaded one.
 */
package com.norvono.compass.processor.quote;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.hold.QuoteProcessor;
import com.norvono.dirigible.instrument.protocol.body.Attachment;
import com.norvono.dirigible.instrument.security.Mechanism;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class RegisterUpload implements QuoteProcessor {

	public Object transform(String dataBuddle, Map<String, Object> parameters, String dataCode, String connectionIdentifier,
			String resourceName, Map<String, Object> resourceParameters,
			Attachment bindingFile, List<Attachment> attachmentFiles)
			throws Exception {
		
		// Without a binding file nothing is written and an empty string is returned.
		if (bindingFile == null) return new String();
		
		String fileName = bindingFile.getDisplayName();
		if (fileName.indexOf("\\") >= 0) {
			fileName = fileName.substring(fileName.indexOf("\\")+1);
		}
		File registerFile = Mechanism.getRegisterFile();
		// Opening the stream truncates the existing register file, so its old content is replaced,
		// not appended to.
		FileOutputStream fos = new FileOutputStream(registerFile);
		try {
			if (bindingFile != null) {
				IOBase.write(fos, new ByteArrayInputStream(Base64.decodeBase64(bindingFile.getContent().getBytes("UTF-8"))), 1024*1024);
			}
			if (attachmentFiles != null) {
				for (int i=0;i<attachmentFiles.size();i++) {
					IOBase.write(fos, new ByteArrayInputStream(Base64.decodeBase64(attachmentFiles.get(i).getContent().getBytes("UTF-8"))), 1024*1024);
				}
			}
		} finally {
			// Closed on every path; a failure mid-write leaves the register file partial and the
			// exception reaches the caller.
			fos.close();
		}
		
		return registerFile.getName();
	}

}
