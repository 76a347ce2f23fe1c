/*
 * Gathers the values a report request can use from several sources. Path segments are read
 * relative to the configured zreport URL, and request parameters and attributes are collected.
 * User and first-group details are cached in the session or loaded through SysManager. Date,
 * server and configuration values are computed fresh on each call. getParams merges these sources
 * into one map, and processParameters converts entries in place using companion "type_" keys.
 */
package org.soldatec.servlet;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.Params;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.Type_data;

public class RequestUtil {

	public static String getName(HttpServletRequest req) {
		String name = req.getParameter("name");
		if (name == null) {
			String reqUrl = req.getRequestURI();
			String zUrl = ZReportContext.contextParams.getZreport_url();
			// With zUrl "/zreport" and URI "/ctx/zreport/view/sales", the steps give
			// "/zreport/view/sales", then "/view/sales", then "view/sales", and ps[1] is "sales".
			// If zUrl is absent, indexOf returns -1 and substring throws. If the path has a single
			// segment, ps[1] throws.
			name = reqUrl.substring(reqUrl.indexOf(zUrl), reqUrl.length());
			name = name.replace(zUrl, "");
			while (name.indexOf("/") == 0) {
				name = name.substring(1, name.length());
			}
			String[] ps = name.split("/");
			name = ps[1];
			name = name.replace("/", "").trim();
		}
		return name;
	}

	public static String getMethod(HttpServletRequest req) {
		String zUrl = ZReportContext.contextParams.getZreport_url();
		return getMethod(req, zUrl);
	}

	public static String getMethod(HttpServletRequest req, String zUrl) {
		String method = null;
		if (method == null) {
			method = req.getParameter("method");
		}
		if (method == null) {
			String reqUrl = req.getRequestURI();
			method = reqUrl.substring(reqUrl.indexOf(zUrl), reqUrl.length());
			method = method.replace(zUrl, "");
			while (method.indexOf("/") == 0) {
				method = method.substring(1, method.length());
			}
			String[] ps = method.split("/");
			// The URI example for getName yields "view" here, the first segment after zUrl.
			method = ps[0];
			method = method.replace("/", "").trim();
		}
		return method;
	}

	public static Map getRequestParams(HttpServletRequest request) {
		request.getMethod();

		Map outerParams = new HashMap();
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// getParameter returns only the first value of a multi-valued parameter. A value such
			// as "zreport_replace_abc" becomes "abc", because replace strips every occurrence of
			// the prefix.
			String val = request.getParameter(key);
			if (val.indexOf("zreport_replace_") == 0) {
				val = val.replace("zreport_replace_", "");
			}
			outerParams.put(key, val);
		}
		// Attributes are read after parameters, so an attribute overwrites a parameter of the same
		// name.
		e = request.getAttributeNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Object val = request.getAttribute(key);
			if (val instanceof String) {
				if (((String) val).indexOf("zreport_replace_") == 0) {
					val = ((String) val).replace("zreport_replace_", "");
				}
			}
			outerParams.put(key, val);
		}

		return outerParams;
	}

	public static void setUserParams(HttpServletRequest request, Map params) {
		request.getSession().setAttribute("zreport_user_params", params);
	}

	public static Map getUserParams(HttpServletRequest request) {
		Map userParamMap = new HashMap();
		Object map = request.getSession().getAttribute("zreport_user_params");
		// A cached map is returned as is. Otherwise the map is built from the session user id. A
		// failed user or group load is printed and leaves that part out, and without a user id an
		// empty map is returned and nothing is stored.
		if (map == null) {
			// load from db
			Object userid = request.getSession().getAttribute("key_zreport_currentuser");
			User user = null;
			List<Group> groups = null;
			if (userid != null && !userid.equals("")) {
				try {
					user = SysManager.loadUser(userid.toString());
				} catch (ZReportException e) {
					e.printStackTrace();
				}
				try {
					groups = SysManager.loadGroupsByUserid(userid.toString());
				} catch (ZReportException e) {
					e.printStackTrace();
				}
				if (user != null) {
					userParamMap.put("user", user);
					userParamMap.put("userid", user.getUserid());
					userParamMap.put("username", user.getName());
					userParamMap.put("loginname", user.getLoginname());
				}
				if (groups != null && groups.size() > 0) {
					// Only the first group returned is exposed.
					userParamMap.put("group", groups.get(0));
					userParamMap.put("groupid", groups.get(0).getGroupid());
					userParamMap.put("groupname", groups.get(0).getName());
				}
				request.getSession().setAttribute("zreport_user_param", userParamMap);
			}
		} else {
			userParamMap = (Map) map;
		}
		
		return userParamMap;
	}

	public static Map getSystemParams(HttpServletRequest request) {
		Map innerParams = new HashMap();
		// 2.系统参数 - sysdate/sysday/sysmonth/sysyear
		Date date = new Date();
		// Calendar.getInstance uses the server's default time zone and locale. MONTH is
		// zero-based, hence the +1.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DATE);
		int w = c.get(Calendar.DAY_OF_WEEK);
		String weekday = "" + w;
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Each value maps to its Chinese
		// weekday character.
		if (w == 1) {
			weekday = "日";
		} else if (w == 2) {
			weekday = "一";
		} else if (w == 3) {
			weekday = "二";
		} else if (w == 4) {
			weekday = "三";
		} else if (w == 5) {
			weekday = "四";
		} else if (w == 6) {
			weekday = "五";
		} else if (w == 7) {
			weekday = "六";
		}
		int season = 1;
		// Quarter from month, for example month 8 gives 3.
		if (m >= 1 && m <= 3) {
			season = 1;
		} else if (m >= 4 && m <= 6) {
			season = 2;
		} else if (m >= 7 && m <= 9) {
			season = 3;
		} else if (m >= 10 && m <= 12) {
			season = 4;
		}
		// Month and day are zero-padded, so month 3 and day 7 give "-03-07".
		String ymd = y + "-" + (m < 10 ? "0" + m : m) + "-" + (d < 10 ? "0" + d : d);
		String ymd_cn = y + "年" + (m < 10 ? "0" + m : m) + "月" + (d < 10 ? "0" + d : d) + "日";
		innerParams.put("sysdate", ymd);
		innerParams.put("sysdate_cn", ymd_cn);
		innerParams.put("sysyear", y);
		innerParams.put("sysday", d);
		innerParams.put("sysseason", season);// 季度
		innerParams.put("sysmonth", m);
		innerParams.put("sysweek", w);
		innerParams.put("sysweek_cn", weekday);

		// 3.system params - approot/servletpath/apppath
		String ctxpath = request.getContextPath();
		innerParams.put("webroot", ctxpath);
		innerParams.put("approot", ctxpath);
		String path = request.getServletPath();
		innerParams.put("servletpath", path);
		// The port is always written out, even the scheme's default one.
		String basePath = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ ctxpath + "";
		innerParams.put("apppath", basePath);
		innerParams.put("webpath", basePath);
		innerParams.put("sessionid", request.getSession().getId());

		// ZREPORT_URL/ZREPORT_DESIGNER/REMOTEHOST
		innerParams.put("ZREPORT_URL", ZReportContext.contextParams.getZreport_url());
		innerParams.put("zreport_url", ZReportContext.contextParams.getZreport_url());

		innerParams.put("ZREPORT_DESIGNER", ZReportContext.contextParams.getZreport_designer());
		innerParams.put("zreport_designer", ZReportContext.contextParams.getZreport_designer());
		String remotehost = request.getRemoteHost();
		innerParams.put("remotehost", remotehost);

		Params params = ParamsManager.getParams();
		innerParams.put("sys", params);
		return innerParams;
	}

	public static void processParameters(Map param) {
		String TYPE_PREFIX = "type_";
		Iterator it = param.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			// For a key "type_x", the value under "x" is converted according to the type stored
			// under "type_x". replace strips every occurrence, so "type_type_x" also targets "x".
			if (key.toString().indexOf(TYPE_PREFIX) == 0) {
				String name = key.toString().replace(TYPE_PREFIX, "");
				Object type = param.get(key);
				Object val = param.get(name);
				Object valueObj = null;
				if (val == null) {
					valueObj = null;
				} else {
					if (type.equals(Type_data.TYPE_STRING)) {
						valueObj = val.toString();
					} else if (type.equals(Type_data.TYPE_BIG_DECIMAL)) {
						// A value already of the target type, or one that fails to parse, leaves
						// valueObj null. The entry then keeps its original value.
						if (!(val instanceof java.math.BigDecimal)) {
							try {
								valueObj = new java.math.BigDecimal(val.toString());
							} catch (Exception e) {
							}
						}
					} else if (type.equals(Type_data.TYPE_DATE)) {
						if (!(val instanceof java.sql.Date)) {
							try {

								valueObj = java.sql.Date.valueOf(val.toString());
							} catch (Exception e) {
							}
						}
					} else if (type.equals(Type_data.TYPE_BOOLEAN)) {
						try {
							// Only "true" or "false", in any case, are converted. Anything else
							// throws, and the exception is swallowed so the value stays unchanged.
							if (val.toString().toLowerCase().equals("true")
									|| val.toString().toLowerCase().equals("false")) {
								valueObj = new Boolean(val.toString());
							} else {
								throw new Exception();
							}
						} catch (Exception e) {
						}
					} else if (type.equals(Type_data.TYPE_DOUBLE)) {

						if (!(val instanceof Double)) {
							try {
								valueObj = Double.valueOf(val.toString());
							} catch (Exception e) {
							}
						}
					} else if (type.equals(Type_data.TYPE_INTEGER)) {
						if (!(val instanceof Integer)) {
							try {
								valueObj = Integer.valueOf(val.toString());
							} catch (Exception e) {
							}
						}
					} else {
						// An unknown type keeps the value as it is.
						valueObj = val;
					}
				}
				if (valueObj != null) {
					param.put(name, valueObj);
				}

			}
		}
	}

	public static Map getParams(HttpServletRequest req) {
		Map sysparam = getSystemParams(req);
		Map reqparam = getRequestParams(req);
		Map usrparam = getUserParams(req);
		// The merge order here is system, then request, then user. A request parameter such as
		// "sysdate" therefore overrides the system value in this map, which differs from the order
		// PublishServlet uses.
		Map params = new HashMap();
		params.putAll(sysparam);
		params.putAll(reqparam);
		params.putAll(usrparam);
		return params;
	}

}
