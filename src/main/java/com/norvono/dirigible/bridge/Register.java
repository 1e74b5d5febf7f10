/*
 * Tracks logged-on sessions. logon checks the manager account and password, then stores an
 * information map in a shared registry under the session id and also marks the session with the
 * account. getInformation gives an item only when the asking account matches the stored one.
 * logout and deregister remove the entry by session id.
 */
package com.norvono.dirigible.bridge;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.security.Mechanism;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 登记：已登录会话的信息，以会话编号为键。
 */
public class Register {

	private static Register register = new Register();

	/**
	 * This is a concurrent map because requests from many sessions reach this single instance at
	 * once; each value holds the items of one session.
	 */
	private Map<String, Map<String, String>> registry = new ConcurrentHashMap<String, Map<String, String>>();

	public static Register getInstance() {
		return register;
	}

	/**
	 * Logs the session on as the manager when the password is the one in security/.secrecy.
	 */
	public void logon(HttpServletRequest request, String account, String password) throws Exception {
		// Both the MANAGER account name and the decrypted manager secret must match; a null
		// account fails the first check and is reported as "null".
		if (!Parameter.getStringItem("systematism", "conf", "parameter.properties", "MANAGER").equals(account)
				|| !Mechanism.decrypt(Mechanism.getManagerFile()).equals(password)) {
			throw new BaseException(String.valueOf(account), "com.norvono.dirigible.bridge.Register.LogonIsInvalid");
		}
		HttpSession session = request.getSession();
		Map<String, String> information = new HashMap<String, String>();
		information.put("account.norvono", account);
		// The token is derived from the account and the session id, joined by one space; logon
		// stores only these two items in the map.
		information.put("validation.norvono", Mechanism.getValidationToken(new StringBuilder(account).append(" ").append(session.getId()).toString()));
		// A second logon in the same session replaces the earlier entry as a whole.
		registry.put(session.getId(), information);
		// Rudder reads the account back from this session attribute, not from the registry.
		session.setAttribute("account.norvono", account);
	}

	public void logout(HttpServletRequest request) {
		// Passing false means logging out never creates a new session.
		HttpSession session = request.getSession(false);
		if (session != null) {
			deregister(null, session.getId());
			session.removeAttribute("account.norvono");
		}
	}

	/**
	 * An item of the session's registry entry; null when the account is not logged on there.
	 */
	public String getInformation(String account, String sessionId, String key) {
		Map<String, String> information = registry.get(sessionId);
		// The account must equal the stored one, so a null account or a session logged on as
		// someone else gets null for every key.
		if (account == null || information == null || !account.equals(information.get("account.norvono"))) {
			return null;
		}
		return information.get(key);
	}

	/**
	 * The session's registry entry as key=value lines; empty when there is none.
	 */
	public String getRegistryContent(String account, String sessionId) {
		StringBuilder content = new StringBuilder();
		Map<String, String> information = registry.get(sessionId);
		if (information != null) {
			for (Map.Entry<String, String> item : information.entrySet()) {
				content.append(item.getKey()).append("=").append(item.getValue()).append("\n");
			}
		}
		return content.toString();
	}

	public void deregister(String account, String sessionId) {
		// Only the session id selects the entry to remove.
		registry.remove(sessionId);
	}
}
