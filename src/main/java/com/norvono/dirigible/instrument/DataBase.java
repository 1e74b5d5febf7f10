/*
 * Shared static helpers for a servlet-based application. They issue increasing unique codes, build
 * dotted identifiers and split comma lists. They also pick an XSL file for a request, turn it and
 * XML files into byte streams with their include and import tags inlined, and run XSL transforms
 * over text. XML and XSL streams are cached per caller-chosen identifier in static maps, and an
 * entry is rebuilt when the main file or any recorded include is newer than its stored check time.
 * The other methods stream file downloads, build WS-Security password digests and timestamps,
 * convert between SOAP messages and DOM documents, Base64-encode attachments, reserve temporary
 * upload paths and write error replies.
 */
package com.norvono.dirigible.instrument;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.datatype.converter.Unicode;
import com.norvono.dirigible.gear.datatype.date.DayTime;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.ErrorManager;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.gear.xml.XMLBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.Inet6Address;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.ws.security.util.XMLUtils;
import org.w3c.dom.Document;

public class DataBase {

	public static String APPLICATION = "application";

	/**
	 * Name passed, together with the application home, to DailyLogger.logException when a download
	 * fails.
	 */
	public static String APPLICATION_NAME = "norvono";

	public static final String ACCOUNT = "account";

	public static final String PASSWORD = "password";

	public static final String ADMIN = "admin";

	public static final String LIST = "list";

	public static final String SINGLE = "single";

	public static final String INLAY = "inlay";

	public static final String IDENTITY = "identity";

	/**
	 * Each occurrence in an include or import href moves the resolved directory one level up.
	 */
	public static final String PARENT_PATH = "../";

	/**
	 * Start marker searched in XML bodies; the tag runs to the next XML_OVER, and its href is the
	 * text between the tag's first and last double quote.
	 */
	public static final String XML_INCLUDE_HEAD = "<include";

	public static final String XML_IMPORT_HEAD = "<import";

	/**
	 * Ends an include or import tag; in XSL files the header is also taken as everything through
	 * its first occurrence.
	 */
	public static final String XML_OVER = "/>";

	/**
	 * The last occurrence in an XML file marks where the closing root tag starts.
	 */
	public static final String XML_FINISH = "</";

	public static final String XSL_INCLUDE_HEAD = "<xsl:include";

	public static final String XSL_IMPORT_HEAD = "<xsl:import";

	/**
	 * Everything from its first occurrence on is kept as the XSL tail and is never searched for
	 * includes.
	 */
	public static final String XSL_FINISH = "</xsl:stylesheet>";

	public static final String MATERIAL_IDENTIFIER = "material";

	public static boolean IS_UPDATING = false;

	/**
	 * Per identifier, holds "checkTime" (the newest modification time seen, stored as a String)
	 * and "xmlBytes" (the merged document); only touched inside the synchronized getXMLStream.
	 */
	private static Map<String, HashMap<String, Object>> xmlStreams;

	/**
	 * Per identifier, the files inlined into the merged XML; later calls check them so that
	 * editing an included file rebuilds the entry.
	 */
	private static Map<String, ArrayList<File>> xmlIncludes;

	/**
	 * Per identifier, holds "checkTime" and "styleBytes" for merged XSL files; only touched inside
	 * the synchronized getStyleStream.
	 */
	private static Map<String, HashMap<String, Object>> styleStreams;

	/**
	 * Per identifier, the files inlined into the merged XSL, checked for newer modification times
	 * on each call.
	 */
	private static Map<String, ArrayList<File>> styleIncludes;

	/**
	 * Last value handed out by generateUnicode; it starts at the class-load time.
	 */
	private static Long currentTimeMillis = System.currentTimeMillis();

	/**
	 * 系统生成的唯一码
	 * @return
	 * @throws Exception
	 */
	public static synchronized String generateUnicode() throws Exception {
		// Takes the clock unless the clock has not moved past the last issued value, in which case
		// it issues last plus one. With a stored 1000 and a clock at 1000 or 999, the code starts
		// with 1001, so codes from one JVM stay strictly increasing even within one millisecond.
		currentTimeMillis = currentTimeMillis.longValue() >= System
				.currentTimeMillis() ? currentTimeMillis.longValue() + 1
				: System.currentTimeMillis();
		// SYSTEM_ID from parameter.properties is appended as a suffix, so equal millisecond values
		// on systems with different ids still give different codes.
		return currentTimeMillis
				+ Parameter.getStringItem("systematism", "conf",
						"parameter.properties", "SYSTEM_ID");
	}

	/**
	 * 获取数据更新标识
	 * @param identifierList
	 * @return
	 * @throws Exception
	 */
	public static String getIdentifier(String[] identifierList)
			throws Exception {

		// A null or empty array raises BaseException with the IdentifierArrayIsNull key instead of
		// returning an empty identifier.
		if (identifierList != null && identifierList.length > 0) {
			StringBuffer identifierDefinition = new StringBuffer(
					identifierList[0]);
			// The first element is taken as is; later null or empty elements are skipped together
			// with their dot, so {"a", "", "b"} gives "a.b".
			for (int i = 1; i < identifierList.length; i++) {
				if (identifierList[i] != null
						&& identifierList[i].length() > 0) {
					identifierDefinition.append(".");
					identifierDefinition.append(identifierList[i]);
				}
			}

			return identifierDefinition.toString();
		} else {
			throw new BaseException("","com.norvono.dirigible.hold.BaseData.IdentifierArrayIsNull");
		}
	}

	/**
	 * 拼接表达式与密钥表达式标识
	 * 
	 * @param expression
	 * @param secretExpression
	 * @return 
	 */
	public static String getExpressionIdentifier(String expression,
			String secretExpression) {
		// Each part is trimmed, and a null or blank part becomes empty, while the colon is always
		// present: (" x ", null) gives "x:" and (null, "k") gives ":k".
		return new StringBuilder((expression != null && expression.trim()
				.length() > 0) ? expression.trim() : "").append(":").append(
				(secretExpression != null && secretExpression.trim().length() > 0) ? secretExpression.trim()
						: "").toString();
	}

	/**
	 * 按逗号拆分条目
	 * 
	 * @param items
	 * @return
	 * @throws Exception
	 */
	public static List<String> getItemList(String items) throws Exception {
		List<String> itemList = new ArrayList<String>();

		// Null input yields an empty list rather than an exception.
		if (items == null) {
			return itemList;
		}

		// Peels off the text up to each comma, trimming items and dropping blank ones. "a, ,b,"
		// gives [a, b], because the trailing comma leaves an empty remainder that the final check
		// ignores.
		while (items.indexOf(",") > 0) {
			String item = items.substring(0, items.indexOf(","));
			if (items.length() > items.indexOf(",") + 1) {
				items = items.substring(items.indexOf(",") + 1);
			} else {
				items = new String();
			}

			if (item.trim().length() > 0) {
				itemList.add(item.trim());
			}
		}

		// Whatever follows the last comma is the final item, and it is added only if it is not
		// blank.
		if (items.trim().length() > 0) {
			itemList.add(items.trim());
		}

		return itemList;
	}

	/**
	 * Replaces plain text, not a regex. It scans left to right and resumes after each replaced
	 * match, so matches never overlap: ("aaa", "aa", "b") gives "ba". Any null argument returns
	 * content unchanged.
	 */
	public static String replaceAll(String content, String target,
			String replacement) throws Exception {
		if (content == null || target == null || replacement == null) {
			return content;
		}

		// Without a match, the original string itself is returned and no buffer is built.
		if (content.indexOf(target) < 0) {
			return content;
		}

		StringBuffer contentBuffer = new StringBuffer();
		while (content.indexOf(target) >= 0) {
			contentBuffer.append(content
					.substring(0, content.indexOf(target)));
			contentBuffer.append(replacement);
			content = content.substring(content.indexOf(target)
					+ target.length());
		}
		contentBuffer.append(content);

		return contentBuffer.toString();

	}

	/**
	 * 取得实体文件样式编码关联
	 * 
	 * @param language
	 * @param requestBuddle
	 * @param  catalogId
	 * @param styleIdentifier
	 * @param isConfiguration
	 * @param isSingle
	 * @param isRefer
	 * @param isPreview
	 * @return File
	 * @throws Exception
	 */
	public static File getStyle(String language, String requestBuddle,
			String catalogId, String styleIdentifier,
			boolean isConfiguration, boolean isSingle, boolean isRefer,
			boolean isPreview) throws Exception {
		
		//取得文件名
		String resourceName=catalogId;
		// resourceName is catalogId cut at its first dot (only when that dot is not at index 0)
		// and names the directory, while the file keeps the full id: "order.detail" resolves to
		// .../style/order/order.detail.xsl under requestBuddle, styleIdentifier and language.
		if(resourceName.indexOf(".")>0){
			resourceName=resourceName.substring(0,resourceName.indexOf("."));
		}
		
		//取得样式文件
		File file = new File(new File(new StringBuffer(Environment
				.getApplicationHome()).append(File.separator)
				.append(requestBuddle).append(File.separator).append(
						styleIdentifier).append(File.separator).append(language)
				.append(File.separator).append("STYLE".toLowerCase())
				.append(File.separator).append(resourceName).toString())
				.getCanonicalFile(), new StringBuffer(catalogId).append(".")
				.append("xsl").toString());

		// Reference and preview requests ignore the per-request path and use identity.xsl directly
		// under the home style directory.
		if (isRefer || isPreview) {
			file = new File(new File(
					new StringBuffer(Environment.getApplicationHome()).append(
							File.separator).append("STYLE".toLowerCase())
							.toString()).getCanonicalFile(), new StringBuffer(
					DataBase.IDENTITY).append(".").append("xsl")
					.toString());
		}
		
		// The canonical application home is the boundary. A candidate that resolves outside it,
		// for example through ".." in requestBuddle or styleIdentifier, is treated like a missing
		// file.
		File applicationHome = new File(new StringBuffer(Environment
				.getApplicationHome()).append(File.separator).toString())
				.getCanonicalFile();

		// First fallback: styleIdentifier is swapped for the DEFAULT_STYLE parameter, keeping
		// requestBuddle, language and the catalog path.
		if (!file.exists() || !isWithin(applicationHome, file)) {
			file = new File(new File(new StringBuffer(Environment
					.getApplicationHome()).append(File.separator).append(
					requestBuddle)
					.append(File.separator).append(
							Parameter.getStringItem("systematism", "conf",
									"parameter.properties", "DEFAULT_STYLE"))
					.append(File.separator).append(language).append(
							File.separator).append(
							"STYLE".toLowerCase()).append(
							File.separator).append(resourceName).toString())
					.getCanonicalFile(), new StringBuffer(catalogId).append(
					".").append("xsl").toString());
		}
		

		// Configuration mode discards all earlier choices and takes single.xsl or inlay.xsl,
		// depending on isSingle, from home/style/styleIdentifier.
		if (isConfiguration) {
			if (isSingle) {
				file = new File(
						new File(
								new StringBuffer(Environment
										.getApplicationHome()).append(
										File.separator).append(
										"STYLE".toLowerCase()).append(
										File.separator).append(
										styleIdentifier).toString())
								.getCanonicalFile(), new StringBuffer(
								DataBase.SINGLE).append(".").append(
								"xsl").toString());
			} else {
				file = new File(
						new File(
								new StringBuffer(Environment
										.getApplicationHome()).append(
										File.separator).append(
										"STYLE".toLowerCase()).append(
										File.separator).append(
										styleIdentifier).toString())
								.getCanonicalFile(), new StringBuffer(
								DataBase.INLAY).append(".").append(
								"xsl").toString());
			}
		}

		// Last resort is identity.xsl under home/style; this path is returned without checking
		// that it exists.
		if (!file.exists() || !isWithin(applicationHome, file)) {
			file = new File(
					new File(
							new StringBuffer(Environment.getApplicationHome())
									.append(File.separator)
									.append("STYLE".toLowerCase())
									.toString()).getCanonicalFile(),
					new StringBuffer(DataBase.IDENTITY).append(".").append(
							"xsl").toString());
		}

		return file;
	}

	private static boolean isWithin(File base, File file) throws IOException {
		// Compares canonical paths and appends a separator to the base before the prefix test, so
		// /app2/x does not count as inside /app; the base itself counts as within.
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * 取得XML流
	 * 
	 * @param identifier
	 * @param xml
	 * @param rootTag
	 * @return InputStream
	 * @throws Exception
	 */
	public static synchronized InputStream getXMLStream(String identifier, File xml,
			String rootTag) throws Exception {
		// Opening the file up front makes a missing or unreadable xml throw before any cache
		// lookup.
		FileInputStream fis = new FileInputStream(xml);
		try {
			
			// The caches are static HashMaps created lazily; the method is synchronized, so
			// concurrent first calls or rebuilds do not race with each other.
			if (xmlStreams == null) {
				xmlStreams = new HashMap<String, HashMap<String, Object>>();
			}

			if (xmlIncludes == null) {
				xmlIncludes = new HashMap<String, ArrayList<File>>();
			}

			// Fresh holders for an identifier that is not cached yet; otherwise both are replaced
			// by the cached map and list, which are then updated in place.
			HashMap<String, Object> styleStream = new HashMap<String, Object>();
			ArrayList<File> xmlIncludeList = new ArrayList<File>();

			// 取得检查时间
			long checkTime = 0l;
			long lastModifyTime = xml.lastModified();

			if (xmlStreams.get(identifier) != null) {
				styleStream = xmlStreams.get(identifier);
				// checkTime was stored as a String, so it is parsed back to a long here.
				checkTime = Long.parseLong(String.valueOf(styleStream
						.get("checkTime")));
			}

			// 取得包含或导入的文件
			if (xmlIncludes.get(identifier) != null) {
				// The newest modification time among the main file and every include recorded by
				// earlier builds is used, so editing only an included file still invalidates the
				// entry; files that no longer exist are ignored.
				xmlIncludeList = xmlIncludes.get(identifier);

				for (File xmlFile : xmlIncludeList) {
					if (xmlFile != null && xmlFile.exists()
							&& xmlFile.lastModified() > lastModifyTime) {
						lastModifyTime = xmlFile.lastModified();
					}
				}
			}

			byte[] xmlBytes = null;


			// 缓存未过期时直接使用缓存的XML流，否则重新读取并缓存
			if (checkTime > 0 && checkTime >= lastModifyTime
					&& xmlStreams.get(identifier).get("xmlBytes") != null) {
				// Cache hit: a stored check time of at least the newest modification time, e.g.
				// 5000 against files last changed at 4000, reuses the merged bytes without reading
				// any file.
				xmlBytes = (byte[]) xmlStreams.get(identifier).get("xmlBytes");
			} else {
				// On a miss or a stale entry, the identifier and canonical path are logged at
				// debug level and the file is merged again from disk.
				DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder(String.valueOf(
						identifier)).append(":").append(xml.getCanonicalPath())
						.toString());

				// 补充包含或导入文件
				String[] result = getXMLIncludeOrImport(xml,
						new ArrayList<String>(), rootTag, xmlIncludeList);
				// The merged text is header, expanded body and closing tag, encoded with the
				// charset named in the header's encoding attribute so that the bytes match the
				// declaration.
				xmlBytes = new StringBuffer(result[0]).append(result[1]).append(
						result[2]).toString().getBytes(
						getEncoding(result[0]));

				// 存储缓存
				styleStream.put("checkTime", String.valueOf(lastModifyTime));
				styleStream.put("xmlBytes", xmlBytes);
				xmlStreams.put(identifier, styleStream);
				// The include list passed into the merge was the cached one when present, so files
				// recorded by earlier builds stay tracked alongside new ones.
				xmlIncludes.put(identifier, xmlIncludeList);
				
			}

			// Each caller gets its own copy of the cached array, so the returned stream shares no
			// storage with the cache.
			byte[] tempTarget = new byte[xmlBytes.length];

			System.arraycopy(xmlBytes, 0, tempTarget, 0, xmlBytes.length);

			return new ByteArrayInputStream(tempTarget);
		}

		finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * 获取编码
	 * 
	 * @param xml
	 * @return String
	 * @throws Exception
	 */
	private static String getEncoding(String xml) throws Exception {
		// UTF-8 is the default when no encoding attribute appears.
		String encoding = "UTF-8";

		if (xml.toLowerCase().indexOf("encoding") >= 0) {
			// Skips "encoding" plus one character for the equals sign, then takes the text between
			// the next two double quotes; encoding="GBK" yields "gbk", which Java charset lookup
			// accepts. Only double quotes are recognised as delimiters.
			String encodingString = xml.toLowerCase().substring(
					xml.toLowerCase().indexOf("encoding")
							+ "encoding".length() + 1);
			encodingString = encodingString
					.substring(encodingString.indexOf("\"") + 1);
			encoding = encodingString
					.substring(0, encodingString.indexOf("\"")).trim();
		}

		return encoding;
	}

	/**
	 * 获取XML文件补充文件
	 * 
	 * @param xml
	 * @param xmlFileNames
	 * @param rootTag
	 * @param xmlIncludeList
	 * @return String[]
	 * @throws Exception
	 */
	private static String[] getXMLIncludeOrImport(File xml,
			List<String> xmlFileNames, String rootTag,
			List<File> xmlIncludeList) throws Exception {

		// Recording the absolute path before reading lets recursive calls recognise files already
		// merged, so a cycle or repeated include is dropped instead of recursing forever.
		xmlFileNames.add(xml.getAbsolutePath());

		String[] result = new String[3];

		FileInputStream fis = new FileInputStream(xml);
		try {
			byte[] xmlBytes = IOBase.read(new BufferedInputStream(fis));

			// The bytes are decoded once as UTF-8 just to read the encoding attribute, then
			// decoded again with the charset it names.
			String tempString = new String(xmlBytes, "UTF-8");

			String xmlString = new String(xmlBytes, getEncoding(tempString));

			// 补充头尾
			String xmlHead = xmlString.substring(0, xmlString
					.indexOf(new StringBuilder("<").append(rootTag).toString()));
			xmlString = xmlString.substring(xmlString
					.indexOf(new StringBuilder("<").append(rootTag).toString()));
			String rootLine = xmlString.substring(0, xmlString.indexOf(">") + 1);
			// result[0] is everything before the first "<rootTag" plus that start tag through its
			// first ">", e.g. the XML declaration followed by <config a="1">.
			result[0] = new StringBuilder(xmlHead).append(rootLine).toString();
			xmlString = xmlString.substring(xmlString.indexOf(">") + 1);
			// result[2] runs from the last "</" onward, which is the closing root tag; result[1],
			// filled below, is the text in between.
			result[2] = xmlString.substring(xmlString.lastIndexOf(XML_FINISH));
			xmlString = xmlString.substring(0, xmlString
					.lastIndexOf(XML_FINISH));

			StringBuffer xmlInclude;

			// 对XML文件的include项替换
			while (xmlString.indexOf(XML_INCLUDE_HEAD) >= 0) {
				// Each pass rebuilds the whole string, replacing the first remaining include tag
				// with the body of the file it names, until no "<include" text is left.
				xmlInclude = new StringBuffer();
				xmlInclude.append(xmlString.substring(0, xmlString
						.indexOf(XML_INCLUDE_HEAD)));
				// Skipping the "<" leaves a string whose next "/>" ends this tag; with several
				// quoted attributes, the href would span from the first quote to the last.
				String includeXMLString = xmlString.substring(xmlString
						.indexOf(XML_INCLUDE_HEAD) + 1);
				String includeString = includeXMLString.substring(0,
						includeXMLString.indexOf(XML_OVER));
				String hrefString = includeString.substring(includeString
						.indexOf("\"") + 1, includeString.lastIndexOf("\""))
						.trim();

				File parentFile = xml.getParentFile();

				// Every "../" drops everything up to it and climbs one directory:
				// "../../common/a.xml" from /app/x/y/main.xml resolves to /app/common/a.xml.
				while (hrefString.indexOf(PARENT_PATH) >= 0) {
					parentFile = parentFile.getParentFile();
					hrefString = hrefString.substring(hrefString
							.indexOf(PARENT_PATH)
							+ PARENT_PATH.length());
				}

				File includeFile = new File(parentFile, hrefString);

				// The file is tracked for cache freshness even when it is not inlined again.
				if (!xmlIncludeList.contains(includeFile)) {
					xmlIncludeList.add(includeFile);
				}

				// Only the included file's body (its result[1]) is inlined, dropping its own
				// header and root tags; a file already merged contributes nothing, and the tag
				// simply disappears.
				if (!xmlFileNames.contains(includeFile.getAbsolutePath())) {
					String[] resultInclude = getXMLIncludeOrImport(
							includeFile, xmlFileNames, rootTag, xmlIncludeList);
					xmlInclude.append(resultInclude[1]);
				}

				// Text after the tag's "/>" follows the inlined body.
				includeXMLString = includeXMLString.substring(includeXMLString
						.indexOf(XML_OVER)
						+ XML_OVER.length());
				xmlInclude.append(includeXMLString);

				xmlString = xmlInclude.toString();
			}

			// 对XML文件的导入项替换
			while (xmlString.indexOf(XML_IMPORT_HEAD) >= 0) {
				// Import tags get the same treatment as includes and are processed only after
				// every include is gone.
				xmlInclude = new StringBuffer();

				xmlInclude.append(xmlString.substring(0, xmlString
						.indexOf(XML_IMPORT_HEAD)));
				String importStyleString = xmlString.substring(xmlString
						.indexOf(XML_IMPORT_HEAD) + 1);
				String importString = importStyleString.substring(0,
						importStyleString.indexOf(XML_OVER));
				String hrefString = importString.substring(importString
						.indexOf("\"") + 1, importString.lastIndexOf("\""))
						.trim();

				File parentFile = xml.getParentFile();

				while (hrefString.indexOf(PARENT_PATH) >= 0) {
					parentFile = parentFile.getParentFile();
					hrefString = hrefString.substring(hrefString
							.indexOf(PARENT_PATH)
							+ PARENT_PATH.length());
				}

				File importFile = new File(parentFile, hrefString);

				if (!xmlIncludeList.contains(importFile)) {
					xmlIncludeList.add(importFile);
				}

				if (!xmlFileNames.contains(importFile.getAbsolutePath())) {
					String[] resultImport = getXMLIncludeOrImport(importFile,
							xmlFileNames, rootTag, xmlIncludeList);
					xmlInclude.append(resultImport[1]);
				}

				importStyleString = importStyleString.substring(importStyleString
						.indexOf(XML_OVER)
						+ XML_OVER.length());
				xmlInclude.append(importStyleString);

				xmlString = xmlInclude.toString();

			}
			result[1] = xmlString;

			return result;
		}

		finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * 取得XSL文件流
	 * 
	 * @param identifier
	 * @param style
	 * @return InputStream
	 * @throws Exception
	 */
	public static synchronized InputStream getStyleStream(String identifier, File style)
			throws Exception {
		// Uses the same cache scheme as getXMLStream but keeps its own maps, so one identifier can
		// hold both an XML and an XSL entry.
		FileInputStream fis = new FileInputStream(style);
		try {
			if (styleStreams == null) {
				styleStreams = new HashMap<String, HashMap<String, Object>>();
			}

			if (styleIncludes == null) {
				styleIncludes = new HashMap<String, ArrayList<File>>();
			}

			HashMap<String, Object> styleStream = new HashMap<String, Object>();
			ArrayList<File> styleIncludeList = new ArrayList<File>();

			// 取得检查时间
			long checkTime = 0l;
			long lastModifyTime = style.lastModified();
			if (styleStreams.get(identifier) != null) {
				styleStream = styleStreams.get(identifier);
				checkTime = Long.parseLong(String.valueOf(styleStream
						.get("checkTime")));
			}

			// 取得包含或导入的文件
			if (styleIncludes.get(identifier) != null) {
				// Includes recorded by earlier builds are checked here, so a newer included
				// stylesheet forces a rebuild.
				styleIncludeList = styleIncludes.get(identifier);

				for (File styleFile : styleIncludeList) {
					if (styleFile != null && styleFile.exists()
							&& styleFile.lastModified() > lastModifyTime) {
						lastModifyTime = styleFile.lastModified();
					}
				}
			}

			byte[] styleBytes = null;

			// 缓存未过期时直接使用缓存的XSL流，否则重新读取并缓存
			if (checkTime > 0 && checkTime >= lastModifyTime
					&& styleStreams.get(identifier).get("styleBytes") != null) {
				// Cached XSL bytes are reused while no tracked file is newer than the stored check
				// time.
				styleBytes = (byte[]) styleStreams.get(identifier).get(
						"styleBytes");
			} else {
				DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder(String.valueOf(
						identifier)).append(":").append(
						style.getCanonicalPath()).toString());

				// 补充包含或导入文件
				String[] result = getStyleIncludeOrImport(style,
						new ArrayList<String>(), styleIncludeList);
				// XSL text is always read and written back as UTF-8, while the XML path follows
				// the declared encoding.
				styleBytes = new StringBuffer(result[0]).append(result[1])
						.append(result[2]).toString().getBytes("UTF-8");

				// 存储缓存
				styleStream.put("checkTime", String.valueOf(lastModifyTime));
				styleStream.put("styleBytes", styleBytes);
				styleStreams.put(identifier, styleStream);
				styleIncludes.put(identifier, styleIncludeList);

			}

			// Each caller gets its own copy of the cached XSL bytes.
			byte[] tempTarget = new byte[styleBytes.length];

			System.arraycopy(styleBytes, 0, tempTarget, 0, styleBytes.length);

			return new ByteArrayInputStream(tempTarget);
		}

		finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * 获取XSL文件补充文件
	 * 
	 * @param  style
	 * @param  styleFileNames
	 * @param  styleIncludeList
	 * @return String[]
	 * @throws Exception
	 */
	private static String[] getStyleIncludeOrImport(File style,
			List<String> styleFileNames, List<File> styleIncludeList)
			throws Exception {

		// Uses the same cycle guard as the XML merge, keyed by absolute path.
		styleFileNames.add(style.getAbsolutePath());

		String[] result = new String[3];

		FileInputStream fis = new FileInputStream(style);
		try {
			byte[] styleBytes = IOBase.read(new BufferedInputStream(fis));

			String styleString = new String(styleBytes, "UTF-8");

			// 补充头尾
			result[0] = styleString.substring(0, styleString.indexOf(XML_OVER)
					+ XML_OVER.length());
			// The header is everything through the first "/>" in the file, and the tail starts at
			// the first "</xsl:stylesheet>"; only the text in between is searched for includes and
			// imports.
			styleString = styleString.substring(styleString.indexOf(XML_OVER)
					+ XML_OVER.length());
			result[2] = styleString.substring(styleString
					.indexOf(XSL_FINISH));
			styleString = styleString.substring(0, styleString
					.indexOf(XSL_FINISH));

			StringBuffer styleInclude;

			// 对XSL文件的include项替换
			while (styleString.indexOf(XSL_INCLUDE_HEAD) >= 0) {
				// XSL include tags are inlined exactly as in getXMLIncludeOrImport, with "../"
				// climbing from the stylesheet's own directory.
				styleInclude = new StringBuffer();
				styleInclude.append(styleString.substring(0, styleString
						.indexOf(XSL_INCLUDE_HEAD)));
				String includeStyleString = styleString.substring(styleString
						.indexOf(XSL_INCLUDE_HEAD) + 1);
				String includeString = includeStyleString.substring(0,
						includeStyleString.indexOf(XML_OVER));
				String hrefString = includeString.substring(includeString
						.indexOf("\"") + 1, includeString.lastIndexOf("\""))
						.trim();

				File parentFile = style.getParentFile();

				while (hrefString.indexOf(PARENT_PATH) >= 0) {
					parentFile = parentFile.getParentFile();
					hrefString = hrefString.substring(hrefString
							.indexOf(PARENT_PATH)
							+ PARENT_PATH.length());
				}

				File includeFile = new File(parentFile, hrefString);

				if (!styleIncludeList.contains(includeFile)) {
					styleIncludeList.add(includeFile);
				}

				if (!styleFileNames.contains(includeFile.getAbsolutePath())) {
					String[] resultInclude = getStyleIncludeOrImport(
							includeFile, styleFileNames, styleIncludeList);
					styleInclude.append(resultInclude[1]);
				}

				includeStyleString = includeStyleString.substring(includeStyleString
						.indexOf(XML_OVER)
						+ XML_OVER.length());
				styleInclude.append(includeStyleString);

				styleString = styleInclude.toString();
			}

			// 对XSL文件的导入项替换
			while (styleString.indexOf(XSL_IMPORT_HEAD) >= 0) {
				// Imports are handled after every include and are spliced in as plain text, so
				// imported templates end up in the same stylesheet body.
				styleInclude = new StringBuffer();

				styleInclude.append(styleString.substring(0, styleString
						.indexOf(XSL_IMPORT_HEAD)));
				String importStyleString = styleString.substring(styleString
						.indexOf(XSL_IMPORT_HEAD) + 1);
				String importString = importStyleString.substring(0,
						importStyleString.indexOf(XML_OVER));
				String hrefString = importString.substring(importString
						.indexOf("\"") + 1, importString.lastIndexOf("\""))
						.trim();

				File parentFile = style.getParentFile();

				while (hrefString.indexOf(PARENT_PATH) >= 0) {
					parentFile = parentFile.getParentFile();
					hrefString = hrefString.substring(hrefString
							.indexOf(PARENT_PATH)
							+ PARENT_PATH.length());
				}

				File importFile = new File(parentFile, hrefString);

				if (!styleIncludeList.contains(importFile)) {
					styleIncludeList.add(importFile);
				}

				if (!styleFileNames.contains(importFile.getAbsolutePath())) {
					String[] resultImport = getStyleIncludeOrImport(importFile,
							styleFileNames, styleIncludeList);
					styleInclude.append(resultImport[1]);
				}

				importStyleString = importStyleString.substring(importStyleString
						.indexOf(XML_OVER)
						+ XML_OVER.length());
				styleInclude.append(importStyleString);

				styleString = styleInclude.toString();

			}
			result[1] = styleString;

			return result;
		}

		finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * 使用XSL样式编码转换输出字符
	 * @param context
	 * @param styleName
	 * @param style
	 * @param isKeepHeader
	 * @return String
	 * @throws Exception
	 */
	public static String convert(String context, String styleName,
			InputStream style, boolean isKeepHeader) throws Exception {
		// Delegates with logging of the input turned on.
		return convert(context, styleName, style, isKeepHeader, true);

	}

	/**
	 * 使用XSL样式编码转换输出字符
	 * 
	 * @param context
	 * @param styleName
	 * @param style
	 * @param isKeepHeader
	 * @param isLogContext
	 * @return String
	 * @throws Exception
	 */
	public static String convert(String context, String styleName,
			InputStream style, boolean isKeepHeader, boolean isLogContext)
			throws Exception {
		// When asked, logs the raw input at info level before the transform; the result is logged
		// in every case by the private overload.
		if (isLogContext) {
			DailyLogger.log(DailyLogger.TYPE_INFO_LEVEL, new StringBuffer(styleName)
					.append(":").append(context).toString());
		}
		return convert(context, styleName, new StreamSource(style),
				isKeepHeader);
	}

	/**
	 * 使用XSL样式编码转换输出字符
	 * 
	 * @param context
	 * @param styleName
	 * @param xslSource
	 * @param isKeepHeader
	 * @return String
	 * @throws Exception
	 */
	private static String convert(String context, String styleName,
			Source xslSource, boolean isKeepHeader) throws Exception {
		// The caller's text goes through Unicode.saveConvert and is wrapped in a single <content>
		// element under a UTF-8 declaration, which is the document the stylesheet sees.
		StringBuffer contextBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		contextBuffer.append("<").append("content").append(">");
		contextBuffer.append(Unicode.saveConvert(context, false));
		contextBuffer.append("</").append("content").append(">");

		// 定义xml源
		Source xmlSource = new StreamSource(new ByteArrayInputStream(
				contextBuffer.toString().getBytes()));
		// A new TransformerFactory and Transformer are built from xslSource on every call; nothing
		// compiled is kept between calls.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 初始化转换器工厂实例
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer(xslSource);

		// 将XML的转换结果写道输出流
		transformer.transform(xmlSource, new StreamResult(baos));

		String convertedContext = new String(baos.toByteArray());
		// Without the header, everything through the first "?>" is removed, which drops the XML
		// declaration the transformer writes.
		if (!isKeepHeader && convertedContext.indexOf("?>") > 0) {
			convertedContext = convertedContext.substring(convertedContext
					.indexOf("?>") + 2);
		}

		DailyLogger.log(DailyLogger.TYPE_INFO_LEVEL, new StringBuffer(styleName)
				.append(" converted:").append(Unicode.loadConvert(convertedContext)).toString());

		// The output goes through Unicode.loadConvert both for the log line and for the returned
		// value.
		return Unicode.loadConvert(convertedContext);
	}
	
	/**
	 * 文件下载
	 * @param response
	 * @param contentType
	 * @param file
	 */
	public static void download(HttpServletResponse response, String contentType,
			File file) {
		// A null file is ignored; otherwise the parent directory's name becomes the Location
		// header and the file's own name becomes the download name.
		if (file == null) {
			return;
		}
		download(response, contentType, file, file.getParentFile().getName(),
				file.getName());

	}

	/**
	 * 文件下载
	 * @param response
	 * @param contentType
	 * @param file
	 * @param location
	 * @param fileName
	 */
	public static void download(HttpServletResponse response, String contentType,
			File file, String location, String fileName) {
		if (file == null) {
			return;
		}
		FileInputStream fis = null;
		try {
			// The length is narrowed to int for Content-Length; failures are logged under the
			// application home rather than rethrown, and the stream is closed in every case.
			fis = new FileInputStream(file);
			download(response, contentType, location, fileName,
					(int) file.length(), fis);

		} catch (Exception e) {
			DailyLogger.logException(new File(Environment.getApplicationHome()), APPLICATION_NAME,
					e);

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

		}

	}

	/**
	 * 文件下载
	 * @param response
	 * @param contentType
	 * @param location
	 * @param fileName
	 * @param length
	 * @param is
	 */
	public static void download(HttpServletResponse response, String contentType,
			String location, String fileName, int length, InputStream is) {
		try {

			// response header
			response.setContentType(contentType);
			response.setHeader("Location", location);
			response.setHeader("Cache-Control", "must-revalidate");
			// The file name is URL-encoded as UTF-8 in the attachment disposition, so spaces
			// become + and non-ASCII characters become %XX sequences.
			response.setHeader("Content-Disposition",
					new StringBuilder("attachment; filename=").append(
							URLEncoder.encode(fileName, "UTF-8")).toString());
			response.setContentLength(length);

			IOBase.write(response.getOutputStream(), is, 1048576);

		} catch (Exception e) {
			// Errors while writing are logged, not thrown, so the caller never learns that a
			// response was cut short.
			DailyLogger.logException(new File(Environment.getApplicationHome()),
					APPLICATION_NAME, e);
		}

	}

	/**
	 * 获取SOAP密码加密字符
	 * @param nonce
	 * @param created
	 * @param password
	 * @return String
	 * @throws Exception
	 */
	public static String getPasswordDigest(String nonce, String created,
			String password) throws Exception {
		// WS-Security UsernameToken digest: Base64(SHA-1(nonce + created + password)), where the
		// nonce is Base64-decoded first and the other two are taken as UTF-8 bytes.
		byte[] b1 = Base64.decodeBase64(nonce.getBytes("UTF-8"));
		byte[] b2 = created.getBytes("UTF-8");
		byte[] b3 = password.getBytes("UTF-8");
		byte[] b4 = new byte[b1.length + b2.length + b3.length];
		int i = 0;
		int count = 0;
		// Three copy loops concatenate the parts in that fixed order; any other order yields a
		// different digest.
		for (i = 0; i < b1.length; i++) {
			b4[count++] = b1[i];
		}
		for (i = 0; i < b2.length; i++) {
			b4[count++] = b2[i];
		}
		for (i = 0; i < b3.length; i++) {
			b4[count++] = b3[i];
		}

		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.reset();
		sha.update(b4);

		// The 20-byte SHA-1 digest becomes a 28-character Base64 string.
		return new String(Base64.encodeBase64(sha.digest()), "UTF-8");
	}

	/**
	 * 获取SOAP当前时间
	 * @return
	 * @throws Exception
	 */
	public static String getTimestamp() throws Exception {
		// The current time's fields in the default zone become an xsd:dateTime string; Calendar
		// months start at 0, hence the + 1.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

		// The zone argument is the raw offset divided by DayTime.oneMinute; the raw offset leaves
		// daylight saving out.
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND),
				calendar.get(Calendar.MILLISECOND),
				calendar.getTimeZone().getRawOffset() / DayTime.oneMinute)
				.toXMLFormat();

	}

	/**
	 * 获取SOAP当前服务器URI
	 * @return
	 */
	public static String getBareURI() {
		try {
			// Returns the local host name, or the fixed text UnknownHost when the lookup throws.
			return Inet6Address.getLocalHost().getHostName();

		} catch (Exception e) {
			return "UnknownHost";
		}

	}

	/**
	 * 获取SOAPMessage转换为Document
	 * @param message
	 * @return
	 */
	public static Document getMessage2Document(SOAPMessage message)
			throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole message is serialised into memory and parsed back into a DOM with
		// XMLBase.build.
		message.writeTo(baos);
		ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());

		return XMLBase.build(is);
	}

	/**
	 * 获取Document转换为SOAPMessage
	 * @param document
	 * @return
	 */
	public static SOAPMessage getDocument2Message(Document document)
			throws Exception {
		// The document is pretty-printed to text, turned into bytes with the platform default
		// charset, and read by a default MessageFactory with no MIME headers.
		String prettyString = XMLUtils.PrettyDocumentToString(document);

		ByteArrayInputStream bais = new ByteArrayInputStream(prettyString
				.getBytes());
		MessageFactory factory = MessageFactory.newInstance();

		return factory.createMessage(null, bais);

	}

	/**
	 * 重组附件
	 * @param code
	 * @param display
	 * @param description
	 * @param contentType
	 * @param content
	 * @return
	 * @throws Exception
	 */
	public static Attachment getAttachment(String code, String display,
			String description, String contentType, byte[] content)
			throws Exception {
		// Display name and content are required; a missing code becomes the empty string, while
		// description and contentType are passed on as given.
		if (display == null || content == null) {
			throw new Exception(
					"The display and content of attachment can't be null.");
		}

		if (code == null) {
			code = new String();
		}

		Attachment attachment = new Attachment();
		attachment.setIDName(code);
		attachment.setDisplayName(Unicode.saveConvert(display, false));
		attachment.setDescription(Unicode.saveConvert(description, false));
		attachment.setTypeDescription(contentType);
		// Content is stored as the Base64 text that encodeBinaryData produces.
		attachment.setContent(encodeBinaryData(new ByteArrayInputStream(
				content)));

		return attachment;
	}

	/**
	 * 取得持久化临时文件
	 * 
	 * @param fileName
	 *            文件名
	 * @return
	 * @throws Exception
	 */
	public static File getTemporaryUploadFile(String fileName)
			throws Exception {
		// Builds home/temporary/year/month/day/hour/minute/second/millis from one calendar
		// reading; Calendar.MONTH is zero-based, so January lands in directory 0.
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		long nowTime = now.getTimeInMillis();

		File temporaryFile = null;
		while (true) {
			temporaryFile = new File(new File(Environment.getApplicationHome())
					.getCanonicalFile(),
					new StringBuilder(
							"temporary")
							.append(File.separator).append(now.get(Calendar.YEAR))
							.append(File.separator).append(now.get(Calendar.MONTH))
							.append(File.separator).append(now.get(Calendar.DAY_OF_MONTH))
							.append(File.separator).append(now.get(Calendar.HOUR_OF_DAY))
							.append(File.separator).append(now.get(Calendar.MINUTE))
							.append(File.separator).append(now.get(Calendar.SECOND))
							.append(File.separator).append(nowTime).toString());
			// If that path exists, the millisecond value is raised by one and the calendar moves
			// with it, so the next candidate may land in the next second's directory.
			if (!temporaryFile.exists()) {
				break;
			}
			nowTime++;
			now.setTimeInMillis(nowTime);
		}

		// Creates the parent directories and an empty file named after the candidate plus "." and
		// fileName, but returns the candidate path without the name.
		File temporaryNameFile = new File(new StringBuilder(temporaryFile
				.getAbsolutePath()).append(".").append(fileName).toString());
		if (!temporaryNameFile.getParentFile().exists()) {
			temporaryNameFile.getParentFile().mkdirs();
		}
		temporaryNameFile.createNewFile();
		return temporaryFile;
	}
	
	/**
	 * 从Reader取得全文
	 * 
	 * @param reader
	 * @return String
	 * @throws Exception
	 */
	public static String getCharacterData(Reader reader) throws Exception {

		// A null reader yields the empty string.
		if (reader == null) {
			return new String();
		}

		// Reads with the BUFFER_SIZE parameter, 1048576 given as its default, and trims
		// surrounding whitespace.
		return IOBase.read(reader, Parameter.getIntItem(
				"systematism", "conf", "parameter.properties", "BUFFER_SIZE",
				1048576)).toString().trim();

	}
	
	/**
	 * 获取Base64编码
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static String encodeBinaryData(InputStream is) throws Exception {
		// A null stream gives the empty string, not null.
		if (is == null) {
			return new String();
		}

		// The stream is read in full using the configured BUFFER_SIZE, and the bytes are
		// Base64-encoded as one unbroken string.
		return new String(Base64.encodeBase64(IOBase.read(is, Parameter
				.getIntItem("systematism", "conf",
						"parameter.properties", "BUFFER_SIZE",
						1048576))), "UTF-8");
	}
	
	/**
	 * 还原从Base64编码
	 * @param content
	 * @return
	 * @throws Exception
	 */
	public static InputStream decodeBinaryData(String content) throws Exception {
		// Null content returns null, whereas encodeBinaryData returns an empty string for null.
		if (content == null) {
			return null;
		}
		return new ByteArrayInputStream(Base64.decodeBase64(content
				.getBytes("UTF-8")));
	}
	
	/**
	 * 验证数字
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		// The pattern accepts any run of ASCII digits including none, so "" counts as numeric
		// while "-1" and "1.5" do not.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	public static void handleException(HttpServletRequest request,
			HttpServletResponse response, String language, String encoding,
			Exception e, String requestAddress) throws Exception {

		// Every handled error answers with status 417 and a text/plain body in the caller's
		// encoding.
		response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
		response.setContentType(new StringBuffer(
				"text/plain; charset=")
				.append(encoding).toString());

		// Only an exact BaseException, not a subclass, is looked up in ErrorManager by its append
		// message for the given language; any other exception writes its message, or toString()
		// when the message is null.
		if (language != null
				&& BaseException.class.getName().equals(
						e.getClass().getName())) {
			response.getOutputStream().write(
					ErrorManager.getInstance().getDefinition(
							language, ((BaseException) e).getAppendMessage())
							.getBytes(encoding));
		} else {
			response.getOutputStream().write(
					e.getMessage() == null ? e.toString().getBytes() : e
							.getMessage().getBytes());
		}
	}

}
