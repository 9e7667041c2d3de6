package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.selection.SelectionNode;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a request of the console on a plug-in node. A request reads "[controller/]action[?name=value&amp;...]". It
 * goes either to a {@link NodeSvrController}, or to the method "&lt;action&gt;Action(SelectionNode, Map)" of the class
 * "&lt;Controller&gt;Controller" in a package ("Root" when the request names no controller), which answers a
 * {@link NodeSvrResponse}.
 */
public class NodeSvrDispatcher {

	private final NodeSvrController controller;

	private final String controllerPackage;

	private final ClassLoader classLoader;

	public NodeSvrDispatcher(NodeSvrController controller) {
		this.controller = controller;
		this.controllerPackage = null;
		this.classLoader = null;
	}

	public NodeSvrDispatcher(String controllerPackage, ClassLoader classLoader) {
		this.controller = null;
		this.controllerPackage = controllerPackage;
		this.classLoader = classLoader;
	}

	/**
	 * @return the answer to the request
	 * @throws Exception if the request is unknown or fails
	 */
	public String dispatch(SelectionNode node, String request) throws Exception {
		int query = request.indexOf('?');
		String target = query < 0 ? request : request.substring(0, query);
		Map<String, String> params = parseParams(query < 0 ? "" : request.substring(query + 1));
		int slash = target.lastIndexOf('/');
		String action = target.substring(slash + 1);
		if (controller != null)
			return controller.performRequest(node, action, params);
		String name = slash < 0 ? "Root" : target.substring(0, slash);
		Class<?> type = Class.forName(controllerPackage + "." + Character.toUpperCase(name.charAt(0))
				+ name.substring(1) + "Controller", true, classLoader);
		Method method = type.getMethod(action + "Action", SelectionNode.class, Map.class);
		NodeSvrResponse response;
		try {
			response = (NodeSvrResponse) method.invoke(type.getConstructor().newInstance(), node, params);
		} catch (InvocationTargetException x) {
			throw x.getCause() instanceof Exception ? (Exception) x.getCause() : x;
		}
		if (!response.isOk())
			throw new Exception(response.getError());
		return response.toString();
	}

	private static Map<String, String> parseParams(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
