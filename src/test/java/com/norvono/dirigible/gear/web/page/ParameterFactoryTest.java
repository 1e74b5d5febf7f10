/*
 * Feeds a proxied request whose only answer is the parameter map and checks how getParameter
 * rewrites numeric character references.
 */
package com.norvono.dirigible.gear.web.page;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ParameterFactoryTest {

	@Test
	public void readsReferencesOfAnyLength() throws Exception {
		final Map<String, String[]> map = new HashMap<String, String[]>();
		map.put("NAME", new String[] { "x&#65;y&#20013;" });
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, arguments) -> "getParameterMap".equals(method.getName()) ? map : null);
		assertEquals("x\\u41y\\u4E2D", new ParameterFactory(request, "UTF-8").getParameter("NAME"));
	}
}
