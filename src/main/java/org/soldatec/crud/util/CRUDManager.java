/*
 * Keeps a RequestInfo for the current thread and supplies beans described by Bean configs. Each
 * bean is stored under its id with a fixed prefix, in the request, in the session, or in one
 * static map that the application and singleton scopes share. executeService uses the thread's
 * info when setRequestInfo or the one-argument constructor has set it; otherwise it passes a fresh
 * RequestInfo.
 */
package org.soldatec.crud.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.soldatec.cert.ClassProxy;
import org.soldatec.crud.cfg.Bean;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;

public class CRUDManager {
	/**
	 * Raw ThreadLocal, so each thread sees only the RequestInfo it set itself, and this class
	 * never removes it.
	 */
	private static final ThreadLocal localRequest = new ThreadLocal();

	public static void setRequestInfo(RequestInfo info) {
		localRequest.set(info);
		return;
	}

	public static RequestInfo getRequestInfo() {
		Object obj = localRequest.get();
		if (obj == null) {
			return null;
		} else {
			return (RequestInfo) obj;
		}
	}

	public CRUDManager() {

	}

	public CRUDManager(RequestInfo info) {
		setRequestInfo(info);
	}

	private final String KEY_BEAN_PREFIX = "zreport_crud_bean_";

	/**
	 * Both application and singleton scopes use this map under the same prefixed key, so one id
	 * maps to a single instance across both scopes.
	 */
	private static Map beansMap = new HashMap();

	public Object getBean(Bean bean) {
		// With a null request, only a null, blank or singleton scope can yield a bean; the
		// request, session and application scopes return null.
		return this.getBean(null, bean, true);
	}

	public Object getBean(HttpServletRequest request, Bean bean, boolean create) {
		Object obj = null;
		String id = bean.getId();
		String scope = bean.getScope();
		String type = bean.getType();
		// Scope names are compared untrimmed. An unknown scope, or a request-bound scope with no
		// request, gives null. A bean is made only when create is true, nothing is stored yet and
		// type is non-blank; a load or construction failure prints the stack trace and leaves
		// null.
		if (request != null && scope != null && scope.equals("request")) {
			obj = request.getAttribute(KEY_BEAN_PREFIX + id);
			if (create && obj == null && type != null && !type.trim().equals("")) {
				try {
					obj = Class.forName(type.trim()).newInstance();
					request.setAttribute(KEY_BEAN_PREFIX + id, obj);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if (request != null && scope != null && scope.equals("session")) {
			obj = request.getSession().getAttribute(KEY_BEAN_PREFIX + id);
			if (create && obj == null && type != null && !type.trim().equals("")) {
				try {
					obj = Class.forName(type.trim()).newInstance();
					request.getSession().setAttribute(KEY_BEAN_PREFIX + id, obj);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if (request != null && scope != null && scope.equals("application")) {
			// Holding the map's lock across the lookup and the create-and-put means concurrent
			// callers get one instance per id.
			synchronized (beansMap) {
			obj = beansMap.get(KEY_BEAN_PREFIX + id);
			if (create && obj == null && type != null && !type.trim().equals("")) {
				try {
					obj = Class.forName(type.trim()).newInstance();
					beansMap.put(KEY_BEAN_PREFIX + id, obj);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			}
		} else if (scope == null || scope.trim().equals("") || scope.equals("singleton")) {
			synchronized (beansMap) {
			obj = beansMap.get(KEY_BEAN_PREFIX + id);
			if (create && obj == null && type != null && !type.trim().equals("")) {
				try {
					obj = Class.forName(type.trim()).newInstance();
					beansMap.put(KEY_BEAN_PREFIX + id, obj);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			}
		}
		return obj;
	}

	public ResponseEntity executeService(RequestEntity entity) {
		return this.executeService(entity, true);
	}

	public ResponseEntity executeService(RequestEntity entity, Boolean security) {
		// The fallback RequestInfo is passed on but not stored in the thread local.
		RequestInfo info = this.getRequestInfo();
		if (info == null) {
			info = new RequestInfo();
		}
		ClassProxy proxy = new ClassProxy();
		// Invokes executeService by name and declared parameter types; a null result stays null,
		// and anything else is cast to ResponseEntity.
		Object res = proxy.invoke("#5", "executeService", new Object[] { info, entity, security },
				new Class[] { RequestInfo.class, RequestEntity.class, Boolean.class });
		if (res == null) {
			return null;
		} else {
			ResponseEntity response = (ResponseEntity) res;
			return response;
		}
	}

}
