/*
 * Turns each incoming servlet request into a parameter map and hands it to Rudder for dispatch.
 * process logs the headers and detects language and encoding from Accept-Language. It then calls
 * distill, which reads form fields and uploaded files into a five-slot array: parameter map, CODE
 * list, single bound file, attachment list and request context. process snapshots the client
 * parameters as variants, adds ".norvono" system entries such as language and request paths, and
 * either answers with an updating message or starts Rudder. Any failure is logged, the user is
 * logged out and the error is rendered through DataBase.handleException.
 */
package com.norvono.compass.buddle;

import com.norvono.dirigible.bridge.Detecter;
import com.norvono.dirigible.bridge.Register;
import com.norvono.dirigible.bridge.Rudder;
import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.datatype.converter.Unicode;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.ErrorManager;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.gear.web.page.ParameterFactory;
import com.norvono.dirigible.hold.DatasetParameter;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;

public class Scheduler {

	private Scheduler() {
	}

	/**
	 * Returns a fresh instance on every call; the class holds no fields, so nothing is shared
	 * between callers.
	 */
	public static Scheduler getInstance() {
		return new Scheduler();
	}

	/**
	 * Matches the three names case-insensitively, so "Cookie" or "AUTHORIZATION" are caught too,
	 * and process logs asterisks instead of their values.
	 */
	private static boolean isCredentialHeader(String headerName) {
		return "cookie".equalsIgnoreCase(headerName) || "authorization".equalsIgnoreCase(headerName)
				|| "proxy-authorization".equalsIgnoreCase(headerName);
	}

	public void process(HttpServletRequest request, HttpServletResponse response) {
		try {
			Enumeration headerNames = request.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String headerName = String.valueOf(headerNames.nextElement());
				String headerValue = isCredentialHeader(headerName) ? "******" : String.valueOf(request.getHeader(headerName));
				DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(headerName).append(":").append(headerValue).toString());
			}
			String userAgent = request.getHeader("User-Agent");
			DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer("User-Agent:").append(userAgent).toString());
			DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer("Session:").append(request.getSession().getId()).toString());
			DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer("Accept-Language:").append(String.valueOf(request.getHeader("Accept-Language")).toLowerCase()).toString());
			// The returned array is read by position: slot 13 becomes the language and slot 12 the
			// encoding used for decoding in distill and for the updating message; a missing header
			// is passed as the text "null" because of String.valueOf.
			Object[] lang = Detecter.getInstance().detectLanguage(String.valueOf(request.getHeader("Accept-Language")).toLowerCase());
			String language = (String) lang[13];
			String encoding = (String) lang[12];
			Object[] requestData = distill(request, encoding);
			// This is the map built by distill, extended in place below, so Rudder receives client
			// values and system entries in one map.
			Map<String, Object> parameters = (HashMap) requestData[0];
			// This copy is made before the ".norvono" system entries are added, so it holds only
			// what the client sent plus whatever distill merged in.
			Map<String, Object> variants = new HashMap<String, Object>();
			Object[] keys = parameters.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				variants.put(keys[i].toString(), parameters.get(keys[i]));
			}
			// System entries carry the ".norvono" suffix, are added after the variants copy, and
			// overwrite any client value of the same name.
			parameters.put(new StringBuffer("langSetting.").append("norvono").toString(), language);
			parameters.put(new StringBuffer("requestPath.").append("norvono").toString(), 
					request.getRequestURL().toString());
			parameters.put(new StringBuffer("securityRequestPath.").append("norvono").toString(), 
					request.getRequestURL().toString().replaceAll("http://", 
							Parameter.getStringItem("systematism", "conf", "parameter.properties", "SECURITY_REQUEST_HEADER")));
			parameters.put(new StringBuffer("universalLocalPath.").append("norvono").toString(), 
					request.getRequestURL().toString().replaceAll("start", "services/universal"));
			parameters.put(new StringBuffer("applicationHome.").append("norvono").toString(), 
					Environment.getApplicationHome());
			// codes stays null when no CODE parameter was sent, and bindingFile stays null unless
			// exactly one file was uploaded.
			String[] codes = null;
			if (requestData[1] != null) {
				codes = (String[]) requestData[1];
			}
			Attachment bindingFile = null;
			if (requestData[2] != null) {
				bindingFile = (Attachment) requestData[2];
			}
			// Null when exactly one file was uploaded, because distill then moves that file into
			// bindingFile.
			List<Attachment> attachmentFiles = (ArrayList) requestData[3];
			String context = String.valueOf(requestData[4]);
			// While the update flag is set, the user is logged out and the request is refused with
			// status 417 and the localized SystemIsUpdating text in the detected encoding, without
			// reaching Rudder.
			if (DataBase.IS_UPDATING) {
		        Register.getInstance().logout(request);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				response.setContentType(new StringBuffer("text/plain; charset=").append(encoding).toString());
				response.getOutputStream().write(ErrorManager.getInstance()
						.getDefinition(language, "com.norvono.SystemIsUpdating").getBytes(encoding));
				return;
			}
			// The value of "buddle.norvono" selects what Rudder runs; it is null when neither the
			// client nor the stylesheet supplied it.
			Rudder.getInstance().start((String) parameters.get(new StringBuffer("buddle.").append("norvono").toString()), 
					request, response, language, encoding, parameters, variants, codes, bindingFile, attachmentFiles, context, userAgent);
			return;
		}catch (Exception e) {
			// Logout and error rendering each run in their own try block, so a failing logout
			// still lets the error response be written.
			DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
			try {
				Register.getInstance().logout(request);
			}catch (Exception ex) {
				DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, ex);
			}
			try {
				if (response != null && response.getOutputStream() != null) {
					// UTF-8 is used here because the detected encoding is scoped to the try block;
					// the client address, host, port and user are passed along with the exception.
					DataBase.handleException(request, response, null, "UTF-8", e, 
							new StringBuffer(request.getRemoteAddr()).append(":").append(request.getRemoteHost()).append(":").append(request.getRemotePort())
							.append(":").append(request.getRemoteUser()).toString());
				}
			}catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns {parameters, codes, bindingFile, attachmentFiles, context}. Names containing a dot
	 * keep their case and others are upper-cased, e.g. "name" becomes "NAME" while
	 * "buddle.norvono" stays; a single value is stored as a String, repeated values as a String[].
	 */
	public Object[] distill(HttpServletRequest request, String encoding) throws Exception {
		Object[] requestData = new Object[5];
		Map<String, Object> parameters = new HashMap<String, Object>();
		String[] codes = null;
		Attachment bindingFile = null;
        List<Attachment> attachmentFiles = new ArrayList<Attachment>();
        String context = new String();
		// ParameterFactory is the only source of uploaded files here; if anything in it throws,
		// the catch block re-reads plain parameters from the servlet request, keeping whatever was
		// already put into parameters, codes and attachmentFiles.
		ParameterFactory parameterFactory = new ParameterFactory(request, encoding);
		try {
	        Object[] parameterNames = parameterFactory.getParameterNames();
			for (int i = 0; i < parameterNames.length; i++) {
				String[] parameterValues = parameterFactory.getParameters(String.valueOf(parameterNames[i]));
				if (parameterValues != null) {
					// CODE is split on commas, so "A,B" gives ["A","B"], and it still falls
					// through to be stored as "CODE"; requestContext.norvono only feeds context
					// and is neither stored nor logged.
					if ("CODE".equals(parameterNames[i])) {
						codes = Unicode.loadConvert(parameterValues[0]).split(",");
					}else if ("requestContext.norvono".equals(parameterNames[i])) {
						context = Unicode.loadConvert(parameterValues[0]);
						continue;
					}
					if (parameterValues.length == 1) {
						// A value containing "%" is URL-decoded as UTF-8, e.g. "a%20b" becomes "a
						// b" and any "+" becomes a space; otherwise Unicode.loadConvert is
						// applied.
						if (parameterValues[0].indexOf("%") >= 0) {
							parameterValues[0] = URLDecoder.decode(parameterValues[0], "UTF-8");
						}else {
							parameterValues[0] = Unicode.loadConvert(parameterValues[0]);
						}
						if (parameterNames[i].toString().indexOf(".") >= 0) {
							parameters.put(parameterNames[i].toString(), parameterValues[0]);
						}else {
							parameters.put(parameterNames[i].toString().toUpperCase(), parameterValues[0]);
						}
					}else if (parameterValues.length > 1) {
						for (int j = 0; j < parameterValues.length; j++) {
							if (parameterValues[j].indexOf("%") >= 0) {
								parameterValues[j] = URLDecoder.decode(parameterValues[j], "UTF-8");
							}else {
								parameterValues[j] = Unicode.loadConvert(parameterValues[j]);
							}
						}
						if (parameterNames[i].toString().indexOf(".") >= 0) {
							parameters.put(parameterNames[i].toString(), parameterValues);
						}else {
							parameters.put(parameterNames[i].toString().toUpperCase(), parameterValues);
						}
					}
					// Every parameter except password.norvono is logged with its first value.
					if (!"password.norvono".equals(parameterNames[i])) {
						DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(String.valueOf(parameterNames[i])).append(":").append(Unicode.loadConvert(parameterValues[0])).toString());
					}
				}
			}

			Object[] fileParameterNames = parameterFactory.getFileParameterNames();
			for (int i = 0; i < fileParameterNames.length; i++) {
				FileItem fileItem = parameterFactory.getFileParameter((String) fileParameterNames[i]);
				if (fileItem != null) {
					Attachment fileParameter = new Attachment();
					fileParameter.setIDName((String) fileParameterNames[i]);
					fileParameter.setDisplayName(fileItem.getName());
					// The whole upload is read into memory and kept as a Base64 string; the
					// display name is the client's file name and the description is the form field
					// name.
					fileParameter.setContent(new String(Base64.encodeBase64(IOBase.read(fileItem.getInputStream())), "UTF-8"));
					fileParameter.setTypeDescription(fileItem.getContentType());
					fileParameter.setDescription(fileItem.getFieldName());
					attachmentFiles.add(fileParameter);
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(String.valueOf(fileParameterNames[i])).append(":").append(fileParameter.getDisplayName()).toString());
				}
			}

			// Exactly one upload becomes the binding file and the list is set to null; with none
			// or several, the list is kept, possibly empty, and bindingFile stays null.
			if (attachmentFiles.size() == 1) {
				bindingFile = attachmentFiles.get(0);
				attachmentFiles = null;
			}
		}catch (Exception e) {
			// Same naming and decoding rules as above, but taken from the servlet API, so no files
			// are read on this path.
			Enumeration parameterNames = request.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				Object parameterName = parameterNames.nextElement();
				String[] parameterValues = request.getParameterValues(String.valueOf(parameterName));
				if (parameterValues != null) {
					if ("CODE".equals(parameterName)) {
						codes = Unicode.loadConvert(parameterValues[0]).split(",");
					}else if ("requestContext.norvono".equals(parameterName)) {
						context = Unicode.loadConvert(parameterValues[0]);
						continue;
					}
					if (parameterValues.length == 1) {
						if (parameterValues[0].indexOf("%") >= 0) {
							parameterValues[0] = URLDecoder.decode(parameterValues[0], "UTF-8");
						}else {
							parameterValues[0] = Unicode.loadConvert(parameterValues[0]);
						}
						if (parameterName.toString().indexOf(".") >= 0) {
							parameters.put(parameterName.toString(), parameterValues[0]);
						}else {
							parameters.put(parameterName.toString().toUpperCase(), parameterValues[0]);
						}
					}else {
						if (!"password.norvono".equals(parameterNames)) {
							for (int j = 0; j < parameterValues.length; j++) {
								if (parameterValues[j].indexOf("%") >= 0) {
									parameterValues[j] = URLDecoder.decode(parameterValues[j], "UTF-8");
								}else {
									parameterValues[j] = Unicode.loadConvert(parameterValues[j]);
								}
							}
						}
						if (parameterName.toString().indexOf(".") >= 0) {
							parameters.put(parameterName.toString(), parameterValues);
						}else {
							parameters.put(parameterName.toString().toUpperCase(), parameterValues);
						}
					}
					if (!"password.norvono".equals(parameterName)) {
						DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuffer(String.valueOf(parameterName)).append(":").append(Unicode.loadConvert(parameterValues[0])).toString());
					}
				}
			}
		}
		// Every literal "3E" in the context becomes ">", e.g. "a3Eb" gives "a>b", before the
		// context is passed to the stylesheet.
		context = context.replaceAll("3E", ">");
		// If STYLE/parameter.xsl exists under the application home, the context is transformed
		// with it and parsed by DatasetParameter, and the resulting entries overwrite request
		// parameters of the same name.
		File file = new File(new File(new StringBuffer(Environment.getApplicationHome())
							.append(File.separator).append("STYLE").toString()).getCanonicalFile(), 
							new StringBuffer(new StringBuffer("parameter").append(".").append("xsl").toString()).toString());
		if (file != null && file.exists()) {
			DatasetParameter parametersBase = DatasetParameter.getInstance();
			parametersBase.parse(DataBase.convert(context, file.getName(), 
					DataBase.getStyleStream(new StringBuffer("parameter").append(".").append("xsl").toString(), file), false));
			Map<String, Object> convertParameters = parametersBase.getParameters();
			if (convertParameters != null && convertParameters.size() > 0) {
				Object[] keys = convertParameters.keySet().toArray();
				for (int i = 0; i < keys.length; i++) {
					parameters.put(keys[i].toString(), convertParameters.get(keys[i]));
				}
			}
		}

		// A request that names a buddle but no catalog gets the catalog "resource.build.view".
		if (parameters.containsKey(new StringBuffer("buddle.").append("norvono").toString()) && !parameters.containsKey(new StringBuffer("catalog.").append("norvono").toString())) {
			parameters.put(new StringBuffer("catalog.").append("norvono").toString(), "resource.build.view");
		}

		// When configuration.norvono is "true", buddle and catalog are mirrored under
		// ".configuration" unless a configuration buddle was already sent.
		if (Boolean.parseBoolean(String.valueOf(parameters.get(new StringBuffer("configuration.").append("norvono").toString()))) 
			&& !parameters.containsKey(new StringBuffer("buddle.").append("configuration").toString())) {
			// If buddle.norvono is absent, both ".configuration" entries are stored with a null
			// value.
			parameters.put(new StringBuffer("buddle.").append("configuration").toString(), parameters.get(new StringBuffer("buddle.").append("norvono").toString()));
			parameters.put(new StringBuffer("catalog.").append("configuration").toString(), parameters.get(new StringBuffer("catalog.").append("norvono").toString()));
		}

		requestData[0] = parameters;
		requestData[1] = codes;
		requestData[2] = bindingFile;
		requestData[3] = attachmentFiles;
		requestData[4] = context;
		return requestData;
	}
	
}
