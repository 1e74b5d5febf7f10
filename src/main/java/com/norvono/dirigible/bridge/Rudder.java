/*
 * Handles one request from start to finish. It runs an optional logon, then adds the default
 * style, the client address and the logged-on account's codes to the parameters. It then takes the
 * Commissary path for system catalogs or the Assembly path for others. Finally it transforms the
 * assembled XML with the chosen XSL style into an HTML page in the requested encoding. A
 * BaseException at any step becomes an error response through DataBase.
 */
package com.norvono.dirigible.bridge;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 舵：按目录分派请求，系统目录交 Commissary，其它目录交 Assembly，结果经 XSL 输出。
 */
public class Rudder {

	/**
	 * These registry items are copied into the parameters; each one is null when the session has
	 * no matching logon.
	 */
	private static final String[] ACCOUNT_CODES = { "personCodeOfAccount.norvono", "dutyCodeOfAccount.norvono",
			"departmentCodeOfAccount.norvono", "organizationCodeOfAccount.norvono" };

	private static Rudder rudder = new Rudder();

	public static Rudder getInstance() {
		return rudder;
	}

	public void start(String requestBuddle, HttpServletRequest request, HttpServletResponse response, String language, String encoding,
			Map<String, Object> parameters, Map<String, Object> variants, String[] codes, Attachment bindingFile,
			List<Attachment> attachmentFiles, String context, String userAgent) throws Exception {
		try {
			HttpSession session = request.getSession();
			// Logon runs before the account is read from the session, so this same request already
			// sees the new account.
			if ("logon.build.process".equals(parameters.get("catalog.norvono"))) {
				Register.getInstance().logon(request, (String) parameters.get("account.norvono"), (String) parameters.get("password.norvono"));
			}
			String account = (String) session.getAttribute("account.norvono");
			if (parameters.get("styleSetting.norvono") == null) {
				parameters.put("styleSetting.norvono", Parameter.getStringItem("systematism", "conf", "parameter.properties", "DEFAULT_STYLE"));
			}
			parameters.put("REMOTE_ADDR", request.getRemoteAddr());
			for (String code : ACCOUNT_CODES) {
				parameters.put(code, Register.getInstance().getInformation(account, session.getId(), code));
			}

			Commissary commissary = Commissary.getInstance();
			String catalogId = commissary.checkCatalogId(requestBuddle, parameters);
			String content;
			if (commissary.isRegiment(catalogId)) {
				if ("password.modify.process".equals(catalogId)) {
					commissary.handlePasswordModifyProcess(request, parameters);
				}
				content = commissary.regiment(requestBuddle, request, response, parameters, bindingFile, language, encoding, catalogId);
				// A committed response means an earlier step has already written the reply, so no
				// page may be built on top of it.
				if (response.isCommitted()) {
					return;
				}
				// For system catalogs, the Commissary output is appended after context and passed
				// to Assembly with no catalog row.
				content = Assembly.assembleData(response, requestBuddle, account, null, null, session.getId(), parameters, variants, codes,
						bindingFile, attachmentFiles, context + content, language, null);
			} else {
				// The CATALOG row is looked up under "buddle.catalog"; when no row exists, null is
				// passed on to Assembly.
				List<Object[]> catalogs = Detecter.getInstance().detect("CATALOG", new StringBuilder(String.valueOf(requestBuddle)).append(".").append(catalogId).toString());
				content = Assembly.assembleData(response, requestBuddle, account, null, null, session.getId(), parameters, variants, codes,
						bindingFile, attachmentFiles, context, language, catalogs == null || catalogs.isEmpty() ? null : catalogs.get(0));
			}
			if (response.isCommitted()) {
				return;
			}

			// The flags arrive as text; any value other than "true" (case ignored), including a
			// missing one, counts as false.
			File style = DataBase.getStyle(language, requestBuddle, catalogId, String.valueOf(parameters.get("styleSetting.norvono")),
					Boolean.parseBoolean(String.valueOf(parameters.get("configuration.norvono"))), false, false,
					Boolean.parseBoolean(String.valueOf(parameters.get("isPreview.norvono"))));
			String page = DataBase.convert(content, style.getName(), DataBase.getStyleStream(style.getCanonicalPath(), style), false);
			response.setContentType(new StringBuilder("text/html; charset=").append(encoding).toString());
			// The page bytes use the same charset that the content type names.
			response.getOutputStream().write(page.getBytes(encoding));
		} catch (BaseException e) {
			DataBase.handleException(request, response, language, encoding, e, request.getRemoteAddr());
		}
	}
}
