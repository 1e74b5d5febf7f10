/*
 * Runs the system-management commands that arrive as catalog ids over HTTP. It can zip the
 * application home into a backup file and download it, browse, download and delete files under the
 * log directory, log out, flush the XML and database caches, export the keystore certificate and
 * the registry key, and redirect to a registered peer with the session's validation token. Callers
 * get the singleton, resolve the id with checkCatalogId, test it with isRegiment, then call
 * regiment to dispatch it. Most handlers first require that the account Register holds for this
 * session equals the configured MANAGER value. State shared across calls is the static singleton
 * and the static id list.
 */
package com.norvono.dirigible.bridge;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.distribution.DispersedResource;
import com.norvono.dirigible.hold.distribution.DispersedSynergy;
import com.norvono.dirigible.hold.xml.XMLSource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;
import com.norvono.dirigible.instrument.security.Encryptor;
import com.norvono.dirigible.instrument.security.Mechanism;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * COMPASS 系统管理
 */
public class Commissary {

	/**
	 * Created on the first getInstance call and then reused for every later call.
	 */
	private static Commissary commissary;

	/**
	 * The only ids isRegiment accepts. It is static, so every instance shares it, and getInstance
	 * also uses it as its lock object.
	 */
	private static List<String> catalogIds = new ArrayList<String>();

	/**
	 * If filling the list throws, the list is replaced with a fresh empty one and filled once
	 * more, so a partial list is not kept.
	 */
	private Commissary() {
		try {
			initialize();
		} catch (Exception ignore) {
			catalogIds = new ArrayList<String>();
			initialize();
		}
	}

	/**
	 * 初始化命令集
	 */
	private void initialize() {

		// List order does not matter to contains. An id listed here still does nothing unless
		// regiment has a branch for it, and then regiment returns empty content.
		catalogIds.add("backup.build.process");

		catalogIds.add("backup.update.process");

		catalogIds.add("log.search.view");

		catalogIds.add("log.remove.process");

		catalogIds.add("logout.remove.process");

		catalogIds.add("flush.modify.process");

		catalogIds.add("routing.build.process");

		catalogIds.add("password.modify.view");

		catalogIds.add("password.modify.process");

		catalogIds.add("privacy.modify.view");

		catalogIds.add("privacy.modify.process");

		catalogIds.add("publicKey.update.process");

		catalogIds.add("negativetext.update.process");

		catalogIds.add("registry.update.process");

		catalogIds.add("pnsAccount.setup.process");

		catalogIds.add("pnsAccount.heartbeat.process");

		catalogIds.add("sipAccount.setup.process");

	}

	/**
	 * 获取实例
	 * 
	 * @return Commissary
	 */
	public static Commissary getInstance() {
		// The null test runs outside the lock, and the instance is built while holding the monitor
		// of catalogIds.
		if (commissary == null) {
			synchronized (catalogIds) {
				commissary = new Commissary();
			}
		}
		return commissary;
	}

	/**
	 * 判断系统是否配置该命令
	 * 
	 * @param catalogId
	 *            流程编号
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isRegiment(String catalogId) throws Exception {
		// Exact, case-sensitive match through ArrayList.contains. A null id gives false because
		// the list holds no null entries.
		return catalogIds.contains(catalogId);
	}

	/**
	 * 从函包中检索流程编号
	 * 
	 * @param requestBuddle
	 *            函包
	 * @param parameters
	 *            参数集
	 * @return String 流程编号
	 * @throws Exception
	 */
	public String checkCatalogId(String requestBuddle,
			Map<String, Object> parameters) throws Exception {

		// A logon id is treated as if no id were given, so the request falls through to the
		// system's entry catalog.
		if ("logon.build.process".equals(parameters.get("catalog.norvono")))
			parameters.remove("catalog.norvono");

		// 判断是否入口流程
		if (parameters.get("catalog.norvono") == null) {
			// 查询当前系统入口流程
			Map<String, List<Object[]>> resourceRecordList = DispersedResource.resourceRecords
					.get(DispersedBasis.getConnectionResourceId(DispersedBasis
							.getConnectionDefaultIdentifier(Parameter
									.getStringItem(
											"systematism",
											"conf",
											"parameter.properties",
											"COMPASS_IDENTIFIER")),
							"CATALOG"));

			// 第 15 列为入口标记，第 12 列为流程编号
			for (Iterator<List<Object[]>> iterator = resourceRecordList.values()
					.iterator(); iterator.hasNext();) {
				List<Object[]> items = iterator.next();
				// Only the first row of each list is checked. The first one whose flag parses as
				// true, case-insensitively, wins, so map iteration order decides between several
				// entry catalogs. For example, a row with [15] = "TRUE" and [12] = "main.view"
				// returns "main.view".
				if (items.size() > 0 && items.get(0)[15] != null
						&& Boolean.parseBoolean(String.valueOf(items.get(0)[15])))
					return String.valueOf(items.get(0)[12]);
			}
		}

		// Reached only when no id was supplied and no entry catalog is flagged.
		if (parameters.get("catalog.norvono") == null)
			throw new BaseException(requestBuddle,
					"com.norvono.dirigible.bridge.Commissary.BuddleNoMainCatalog");

		// String.valueOf converts a non-String parameter value to its text form.
		return String.valueOf(parameters.get("catalog.norvono"));
	}

	/**
	 * 命令集执行
	 * 
	 * @param requestBuddle
	 *            函包
	 * @param request
	 *            request
	 * @param response
	 *            response
	 * @param parameters
	 *            参数集
	 * @param bindingFile
	 *            随函附件
	 * @param language
	 *            语言
	 * @param encoding
	 *            编码
	 * @param catalogId
	 *            流程编号
	 * @throws Exception
	 */
	public String regiment(String requestBuddle, HttpServletRequest request,
			HttpServletResponse response, Map<String, Object> parameters,
			Attachment bindingFile, String language, String encoding,
			String catalogId) throws Exception {

		// Stays empty for handlers that write to the response themselves, and for any id with no
		// branch.
		String content = new String();

		if ("backup.build.process".equals(catalogId))
			handleBackupBuildProcess(request);
		else if ("backup.update.process".equals(catalogId))
			handleBackupUpdateProcess(request, response);
		else if ("log.search.view".equals(catalogId))
			content = handleLogSearchView(request, response, parameters);
		else if ("log.remove.process".equals(catalogId))
			handleLogRemoveProcess(request, parameters);
		else if ("logout.remove.process".equals(catalogId))
			handleLogoutRemoveProcess(requestBuddle, request, response,
					parameters, language, encoding);
		else if ("flush.modify.process".equals(catalogId))
			handleFlushModifyProcess(request, parameters);
		else if ("routing.build.process".equals(catalogId))
			handleRoutingBuildProcess(request, response, parameters);
		else if ("publicKey.update.process".equals(catalogId))
			handlePublickeyUpdateProcess(request, response);
		else if ("registry.update.process".equals(catalogId))
			handleRegistryUpdateProcess(request, response);

		return content;
	}

	/**
	 * 处理备份压缩请求
	 * 
	 * @param request
	 *            request
	 * @throws Exception
	 */
	public void handleBackupBuildProcess(HttpServletRequest request)
			throws Exception {

		// 验证
		if (!Parameter.getStringItem("systematism",
				"conf", "parameter.properties",
				"MANAGER").equals(
				Register.getInstance().getInformation(
						(String) request.getSession().getAttribute(
								"account.norvono"),
						request.getSession().getId(),
						"account.norvono")))
			throw new BaseException("",
					"com.norvono.dirigible.bridge.Commissary.BackupIsNotPermit");

		// 备份
		compress();
	}

	/**
	 * 备份
	 */
	public void compress() throws Exception {

		File file = new File(new File(Environment.getApplicationHome()).getCanonicalFile(),
				"system.bf");

		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();

		// Clears any earlier archive before writing. Together with the delete on failure below,
		// this means no incomplete archive is left behind.
		file.delete();

		try {
			compress(file);
		} catch (Exception error) {
			// Removes the partly written archive and rethrows, so the caller still sees the
			// original error.
			file.delete();
			throw error;
		}
	}

	/**
	 * 手动备份
	 * 
	 * @param file
	 *            备份文件
	 */
	private void compress(File file) throws Exception {

		// Declared outside the try so the finally block can close whatever was opened.
		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		try {

			fos = new FileOutputStream(file);
			zos = new ZipOutputStream(new BufferedOutputStream(fos));

			// Not canonicalized, so entry names begin with the home directory's own name as it is
			// written. For example, home /opt/app gives entries such as
			// app/conf/parameter.properties.
			File path = new File(Environment.getApplicationHome());

			List<Object[]> files = getFiles(path.getName(), path);

			for (int j = 0; j < files.size(); j++) {

				Object[] compressFile = files.get(j);
				FileInputStream fis = null;

				try {
					// One zip entry for each collected file. 1024 * 1024 = 1048576 is passed to
					// IOBase.write as its size argument.
					fis = new FileInputStream((File) compressFile[1]);
					ZipEntry ze = new ZipEntry((String) compressFile[0]);
					zos.putNextEntry(ze);
					IOBase.write(zos, fis, (1024 * 1024));
				} finally {
					// Each input is closed even when copying it fails, so the loop does not hold
					// open handles.
					if (fis != null)
						fis.close();
				}

			}

		} finally {

			if (zos != null) {
				// Finishes the last entry before closing the zip stream, which also closes the
				// buffered and file streams it wraps.
				zos.closeEntry();
				zos.close();
			}

			if (fos != null)
				fos.close();

		}
	}

	/**
	 * 获取全部文件
	 * 
	 * @param currentPath
	 *            路径
	 * @param path
	 *            当前路径值
	 * @return List 文件集
	 * @throws Exception
	 */
	private List<Object[]> getFiles(String currentPath, File path)
			throws Exception {

		List<Object[]> files = new ArrayList<Object[]>();

		// A null or missing directory yields an empty list, not an error.
		if (path == null || (path != null && !path.exists()))
			return files;

		File[] fileList = path.listFiles();

		// Depth-first recursion. Directories add no entries of their own, so empty directories do
		// not appear in the archive.
		for (int i = 0; i < fileList.length; i++)
			if (fileList[i].isDirectory()) {
				List<Object[]> childFiles = getFiles(new StringBuilder()
						.append(currentPath).append(File.separator).append(
								fileList[i].getName()).toString(), fileList[i]);

				for (int j = 0; j < childFiles.size(); j++)
					files.add(childFiles.get(j));

			} else if (!"system.bf".equals(fileList[i]
					.getName())) {

				Object[] compressFile = new Object[2];

				// Builds the entry name by joining with File.separator. For example, currentPath
				// "app" and file "a.txt" in subdirectory "log" give "app/log/a.txt", with
				// backslashes on Windows.
				compressFile[0] = new StringBuilder().append(currentPath)
						.append(File.separator).append(fileList[i].getName())
						.toString();

				compressFile[1] = fileList[i];

				files.add(compressFile);

			}
		return files;
	}

	/**
	 * 处理备份更新请求
	 * 
	 * @param request
	 *            request
	 * @param response
	 *            response
	 */
	public void handleBackupUpdateProcess(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// 验证
		if (!Parameter.getStringItem("systematism",
				"conf", "parameter.properties",
				"MANAGER").equals(
				Register.getInstance().getInformation(
						(String) request.getSession().getAttribute(
								"account.norvono"),
						request.getSession().getId(),
						"account.norvono")))
			throw new BaseException("",
					"com.norvono.dirigible.bridge.Commissary.BackupIsNotPermit");

		// Same location that compress writes to.
		File file = new File(new File(Environment.getApplicationHome()).getCanonicalFile(),
				"system.bf");

		if (file == null || (file != null && !file.exists())) {

			// With no backup yet, an empty file is created just to be sent, then deleted in the
			// finally block, so the client receives an empty download and nothing stays on disk.
			file.createNewFile();

			try {

				DataBase.download(response,
						"application/x-download", file,
						"backup", "system.bf");

			} finally {
				file.delete();
			}

			return;
		}

		// An existing backup is sent and kept on disk.
		DataBase.download(response,
				"application/x-download", file, "backup",
				"system.bf");
	}

	/**
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void handlePublickeyUpdateProcess(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 获取公钥并下载
		byte[] content = Encryptor.getCertificate(
				Parameter
						.getStringItem(
								null,
								"conf",
								"crypto.properties",
								"org.apache.ws.security.crypto.merlin.keystore.password")
						.toCharArray(),
				Parameter
						.getStringItem(
								null,
								"conf",
								"crypto.properties",
								"org.apache.ws.security.crypto.merlin.keystore.alias"))
				.getEncoded();

		DataBase.download(response,
				"application/x-download", "security",
				"compass.cert", content.length,
				new ByteArrayInputStream(content));
	}

	/**
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void handleRegistryUpdateProcess(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 验证
		if (!Parameter.getStringItem("systematism",
				"conf", "parameter.properties",
				"MANAGER").equals(
				Register.getInstance().getInformation(
						(String) request.getSession().getAttribute(
								"account.norvono"),
						request.getSession().getId(),
						"account.norvono")))
			throw new BaseException("",
					"com.norvono.IsNotPermit");

		// Sent from memory as registry.key, with the byte count passed as the length.
		byte[] content = Mechanism.getRegistryKeyBytes();

		DataBase.download(response,
				"application/x-download", "registry",
				"registry.key", content.length,
				new ByteArrayInputStream(content));
	}

	/**
	 * 日志文件查阅
	 * 
	 * @param request
	 *            request
	 * @param response
	 *            response
	 * @param parameters
	 *            参数集
	 * @return String 日志列表内容
	 * @throws Exception
	 */
	public String handleLogSearchView(HttpServletRequest request,
			HttpServletResponse response, Map<String, Object> parameters)
			throws Exception {

		// 验证
		if (!Parameter.getStringItem("systematism",
				"conf", "parameter.properties",
				"MANAGER").equals(
				Register.getInstance().getInformation(
						(String) request.getSession().getAttribute(
								"account.norvono"),
						request.getSession().getId(),
						"account.norvono")))
			throw new BaseException("",
					"com.norvono.dirigible.bridge.Commissary.LogIsNotPermit");

		StringBuffer contextBuffer = new StringBuffer();

		// PATH is relative to the application home and defaults to "log".
		String pathParameter = new String();
		if (parameters.get("PATH") != null)
			pathParameter = String.valueOf(parameters.get("PATH"));
		else
			pathParameter = "log";

		// Any path not starting with "log" is placed under it, so "archive" becomes "log/archive".
		// A value such as "logs" already starts with "log", is kept as it is, and is then refused
		// by isInside.
		if (!pathParameter.startsWith("log"))
			pathParameter = new StringBuffer().append("log")
					.append("/").append(pathParameter).toString();

		// Gives the caller the parent folder for navigation. "log/archive" sets parent "log";
		// "log" alone has no slash and sets nothing.
		if (pathParameter.lastIndexOf("/") > 0)
			parameters.put("parent", pathParameter.substring(0,
					pathParameter.lastIndexOf("/")));

		File logHome = new File(new File(Environment.getApplicationHome()).getCanonicalFile(), "log");

		File path = new File(new File(Environment.getApplicationHome()).getCanonicalFile(), pathParameter);

		// isInside compares canonical paths, so "log/../conf" resolves outside the log home and is
		// refused.
		if (!isInside(logHome, path))
			throw new BaseException("",
					"com.norvono.dirigible.bridge.Commissary.LogIsNotPermit");

		// 下载文件
		String nameParameter = new String();
		if (parameters.get("NAME") != null)
			nameParameter = String.valueOf(parameters.get("NAME"));

		File file = null;
		if (nameParameter.length() > 0)
			file = new File(path, nameParameter);

		// NAME is checked on its own because it can contain ".." even when PATH is inside the log
		// home.
		if (file != null && !isInside(logHome, file))
			throw new BaseException("",
					"com.norvono.dirigible.bridge.Commissary.LogIsNotPermit");

		// An existing file is streamed to the response and the method returns empty content. A
		// NAME that does not exist falls through to listing the directory.
		if (file != null && file.exists()) {
			DataBase.download(response,
					"application/x-download", file);
			return new String();
		}

		// 获取日志列表
		if (path != null && path.exists()) {
			File[] logFiles = path.listFiles();

			if (logFiles.length > 0)
				for (int i = 0; i < logFiles.length; i++) {
					File logFile = logFiles[i];
					// Subdirectories are listed as path elements and files as name elements, in
					// the order listFiles returns them.
					if (logFile.isDirectory()) {
						contextBuffer.append("<").append("path")
								.append(">").append(logFile.getName())
								.append("</").append("path")
								.append(">");
						continue;
					}
					if (logFile.isFile()) {
						contextBuffer.append("<").append("name")
								.append(">").append(logFile.getName())
								.append("</").append("name")
								.append(">");
						continue;
					}
				}
		}

		// Produces <log.norvono>…</log.norvono>, or the empty element <log.norvono/> when nothing
		// was listed.
		if (contextBuffer.length() > 0)
			return new StringBuffer("<").append("log.norvono").append(">")
					.append(contextBuffer.toString()).append("</").append(
							"log.norvono").append(">").toString();

		return new StringBuffer("<").append("log.norvono").append("/>")
				.toString();
	}

	/**
	 * 处理日志删除请求
	 * 
	 * @param request
	 *            request
	 * @param parameters
	 *            参数集
	 * @throws Exception
	 */
	public void handleLogRemoveProcess(HttpServletRequest request,
			Map<String, Object> parameters) throws Exception {

		// 验证
		if (!Parameter.getStringItem("systematism",
				"conf", "parameter.properties",
				"MANAGER").equals(
				Register.getInstance().getInformation(
						(String) request.getSession().getAttribute(
								"account.norvono"),
						request.getSession().getId(),
						"account.norvono")))
			throw new BaseException("",
					"com.norvono.dirigible.bridge.Commissary.LogIsNotPermit");

		// Unlike the search handler, PATH is used as given, with no "log" prefix added. A missing
		// PATH becomes the text "null", which resolves outside the log home and is refused.
		File path = new File(new File(Environment.getApplicationHome()).getCanonicalFile(), String
				.valueOf(parameters.get("PATH")));

		// A missing NAME becomes the file name "null", which normally does not exist, so the
		// directory branch below runs.
		File file = new File(path, String.valueOf(parameters
				.get("NAME")));

		File logHome = new File(new File(Environment.getApplicationHome()).getCanonicalFile(), "log");

		if (!isInside(logHome, path) || !isInside(logHome, file))
			throw new BaseException("",
					"com.norvono.dirigible.bridge.Commissary.LogIsNotPermit");

		// 删除文件
		if (file != null && file.exists()) {
			file.delete();
			return;
		}

		// 清空日志目录
		if (path != null && path.exists()) {
			File[] logFiles = path.listFiles();
			for (int i = 0; i < logFiles.length; i++)
				if (logFiles[i].isDirectory())
					handleLogRemoveProcess(logFiles[i]);
				else
					logFiles[i].delete();

		}
	}

	/**
	 * 判断路径是否位于指定目录之内
	 * 
	 * @param base
	 *            目录
	 * @param target
	 *            路径
	 * @return boolean
	 * @throws Exception
	 */
	private static boolean isInside(File base, File target) throws Exception {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The added separator stops a sibling such as /app/log2 from counting as inside /app/log.
		// The base directory itself counts as inside.
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * 递归删除目录
	 * 
	 * @param path
	 * @throws Exception
	 */
	private void handleLogRemoveProcess(File path) throws Exception {
		// Children are deleted first, because File.delete fails on a directory that is not empty.
		File[] logFiles = path.listFiles();
		for (int i = 0; i < logFiles.length; i++) {
			if (logFiles[i].isDirectory())
				handleLogRemoveProcess(logFiles[i]);
			else
				logFiles[i].delete();
		}
		// Deletes the emptied directory itself.
		path.delete();
	}

	/**
	 * 处理注销请求
	 * 
	 * @param requestBuddle
	 *            函包
	 * @param request
	 *            request
	 * @param response
	 *            response
	 * @param parameters
	 *            参数集
	 * @param language
	 *            语言
	 * @param encoding
	 *            编码
	 * @throws Exception
	 */
	public void handleLogoutRemoveProcess(String requestBuddle,
			HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> parameters, String language, String encoding)
			throws Exception {

		// Logs out through Register before any redirect.
		Register.getInstance().logout(request);

		// Redirects only when isRedirect.norvono parses as true. For example, requestPath "/main"
		// and buddle "b1" give "/main?buddle.norvono=b1".
		if (Boolean.parseBoolean(String.valueOf(parameters
				.get("isRedirect.norvono"))))
			response.sendRedirect(new StringBuilder().append(
					(String) parameters.get("requestPath.norvono"))
					.append("?").append("buddle.norvono")
					.append("=").append(
							(String) parameters
									.get("buddle.norvono"))
					.toString());
	}

	/**
	 * 处理缓存刷新请求
	 * 
	 * @param request
	 *            request
	 * @param parameters
	 *            参数集
	 * @throws Exception
	 */
	public void handleFlushModifyProcess(HttpServletRequest request,
			Map<String, Object> parameters) throws Exception {

		// 验证
		if (!Parameter.getStringItem("systematism",
				"conf", "parameter.properties",
				"MANAGER").equals(
				Register.getInstance().getInformation(
						(String) request.getSession().getAttribute(
								"account.norvono"),
						request.getSession().getId(),
						"account.norvono")))
			throw new BaseException("",
					"com.norvono.dirigible.bridge.Commissary.FluhIsNotPermit");

		// Marks the data layer as updating while the flush runs. The finally block always resets
		// the flag to false, even if it was already true on entry.
		if (!DataBase.IS_UPDATING)
			DataBase.IS_UPDATING = true;

		try {

			// 空循环延时
			for (int counter = 0; counter < Parameter.getIntItem(
					"systematism", "conf",
					"parameter.properties", "HOT_DELAY"); counter++)
				;

			// A missing or blank TYPE flushes both sources, XML first and then DB.
			if (parameters.get("TYPE") == null
					|| String.valueOf(parameters.get("TYPE")).trim().length() <= 0) {
				XMLSource.getInstance().flush();
				DBSource.getInstance().flush();
				return;
			}

			// Exact, case-sensitive match. A TYPE other than "XML" or "DB" flushes nothing, but
			// the flag is still set and then cleared.
			if ("XML".equals(parameters.get("TYPE"))) {
				XMLSource.getInstance().flush();
				return;
			}

			if ("DB".equals(parameters.get("TYPE")))
				DBSource.getInstance().flush();

		} finally {
			DataBase.IS_UPDATING = false;
		}
	}

	/**
	 * 处理密码修改请求
	 * 
	 * @param request
	 *            request
	 * @param parameters
	 *            参数集
	 * @throws Exception
	 */
	public void handlePasswordModifyProcess(HttpServletRequest request,
			Map<String, Object> parameters) throws Exception {

		// 验证
		if (parameters.get("password.norvono") == null
				|| String.valueOf(parameters.get("password.norvono")).length() <= 0)
			return;

		if (!Parameter.getStringItem("systematism",
				"conf", "parameter.properties",
				"MANAGER").equals(
				Register.getInstance().getInformation(
						(String) request.getSession().getAttribute(
								"account.norvono"),
						request.getSession().getId(),
						"account.norvono")))
			return;

		// Passes the manager file and the new password to Mechanism.encrypt.
		Mechanism.encrypt(Mechanism.getManagerFile(), String.valueOf(parameters
				.get("password.norvono")));
	}

	/**
	 * 处理路由生成请求
	 * 
	 * @param request
	 *            request
	 * @param response
	 *            response
	 * @param parameters
	 *            参数集
	 */
	public void handleRoutingBuildProcess(HttpServletRequest request,
			HttpServletResponse response, Map<String, Object> parameters)
			throws Exception {

		StringBuffer address = new StringBuffer(String.valueOf(parameters
				.get("ADDRESS")));

		// The validation token is sent only to a registered peer.
		if (address == null || !(address.length() > 0)
				|| !address.toString().toLowerCase().startsWith("http://")
				|| !DispersedSynergy.synergies.containsKey(new URL(address.toString()).getHost()))
			throw new BaseException(address.toString(),
					"com.norvono.dirigible.bridge.Commissary.AddressIsInvilde");

		// The token Register holds for this session's account and session id.
		String validation = Register.getInstance()
				.getInformation(
						(String) request.getSession().getAttribute(
								"account.norvono"),
						request.getSession().getId(),
						"validation.norvono");

		if (validation == null || !(validation.length() > 0))
			throw new BaseException(validation,
					"com.norvono.dirigible.bridge.Commissary.ValidationIsInvalide");

		if (address.indexOf("?") <= 0)
			address.append("?");

		address.append("validation.norvono");
		address.append("=");
		// The token is wrapped in double quotes inside the query value.
		address.append("\"");
		address.append(validation);
		address.append("\"");

		// 请求
		response.sendRedirect(address.toString());

		return;
	}
}
