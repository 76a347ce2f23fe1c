/*
 * Boots a reporting system inside a servlet container and routes every GET and POST to one
 * processing entry point. At init, servlet init parameters are copied onto the shared
 * ZReportContext.contextParams, and a validation result from ClassProxy gates the startup of the
 * database layer, mapping tables, global codes, temp-file cleanup and an optional schedule. Each
 * request then refreshes host, port and base server URL from the request. It merges request,
 * system and user parameters into one map and hands that map, with a method name, to ClassProxy
 * under "#8" and "doProcess". destroy stops the DBMS.
 */
package org.soldatec.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.cert.ClassProxy;
import org.soldatec.cert.ValidateResult;
import org.soldatec.commons.ContextParams;
import org.soldatec.commons.GlobalCodes;
import org.soldatec.commons.GlobalMessages;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.datasources.DatasourceInfoManager;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.MappingManager;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.crud.util.CRUDManager;
import org.soldatec.crud.util.RequestInfo;
import org.soldatec.datasource.db.DBConnectionManager;
import org.soldatec.dbserver.DBMS;
import org.soldatec.log.LogHelper;
import org.soldatec.tasks.PlainSchedule;
import org.soldatec.util.TempFileUtil;

public class ZReportServlet extends HttpServlet {

	/**
	 * Writes into static context and params objects shared by all requests, so the stored values
	 * reflect the most recent request served.
	 */
	public static void initContextByRequest(HttpServletRequest req) {
		// initialize the context parameter
		ZReportContext.contextParams.setWebhost(req.getServerName());
		ZReportContext.contextParams.setWebport("" + req.getServerPort());
		ZReportContext.contextParams.setWebapp(req.getContextPath());

		String path = req.getContextPath();
		// With port 8080 and context path /app, the base ends in ":8080/app", and the configured
		// zreport_url is then appended directly with no separator added.
		String basePath = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + path + ""
				+ ZReportContext.contextParams.getZreport_url();
		ParamsManager.getParams().setServer(basePath);
	} 

	public static void initContextServletConfig(ServletConfig cfg) {
		// support for multiple config file if need
		String configfile = cfg.getInitParameter("configfile");
		// A blank or whitespace-only value keeps the existing ConfigUtil.CONFIG_FILE.
		if (configfile != null && !configfile.trim().equals("")) {
			ConfigUtil.CONFIG_FILE = configfile;
		}

		// initialize the context parameter
		ContextParams contextParams = ZReportContext.contextParams;
		try {
			ServletContext ctx = cfg.getServletContext();
			contextParams.setWebpath(ctx.getRealPath("/"));
			URL u = ctx.getResource("/");
			// Any exception in this block, such as one from a null resource URL, is only printed,
			// and the init-parameter loop below still runs.
			contextParams.setWebhost(u.getHost());
			contextParams.setWebport("" + u.getPort());
			u.getProtocol();

			if (contextParams.getWebpath() == null || contextParams.getWebpath().trim().equals("")) {
				// fall back to the resource URL path, without trailing slash
				String path = u.getPath();
				path = path.replace("\\", "/");
				// Example: "C:\web\" becomes "C:/web/" and then "C:/web", while a path without a
				// trailing slash is kept as it is.
				if (path.lastIndexOf("/") == path.length() - 1) {
					path = path.substring(0, path.length() - 1);
				}
				contextParams.setWebpath(path);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Enumeration names = cfg.getInitParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String val = cfg.getInitParameter(name);
			// Maps an init parameter name to a String setter, e.g. "webpath" to setWebpath; a name
			// with no matching setter, or a setter that fails, is skipped silently. This runs
			// after the URL-derived values, so an init parameter overrides them.
			String methodname = "set" + name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
			try {
				Method m = ContextParams.class.getMethod(methodname, String.class);
				if (m != null) {
					// init property value
					m.invoke(contextParams, val);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void init(ServletConfig cfg) throws ServletException {
		// init the log
		LogHelper.init();
		// The config is loaded before validation and system startup.
		initContextServletConfig(cfg);
		// 证书验证
		
		ValidateResult vr = ClassProxy.getInstance().validate();
		// When validation does not allow use, init returns here, so none of the system startup
		// below runs and super.init is not reached.
		if (!vr.isAllow()) {
			return;
		}
		Map res=vr.getParams();
		LogHelper.log("name="+res.get("name"), LogHelper.TYPE_INFO);
		LogHelper.log("type="+res.get("type"), LogHelper.TYPE_INFO);
		LogHelper.log("version="+res.get("version"), LogHelper.TYPE_INFO);
		LogHelper.log("issuer="+res.get("issuer"), LogHelper.TYPE_INFO);
		LogHelper.log("enduser="+res.get("enduser"), LogHelper.TYPE_INFO);
		LogHelper.log("begintime="+res.get("begintime"), LogHelper.TYPE_INFO);
		LogHelper.log("endtime="+res.get("endtime"), LogHelper.TYPE_INFO);
		
		LogHelper.log("serverips="+res.get("serverips"), LogHelper.TYPE_INFO);
		LogHelper.log("clientips="+res.get("clientips"), LogHelper.TYPE_INFO);
		LogHelper.log("hardwares="+res.get("hardwares"), LogHelper.TYPE_INFO);
		
		LogHelper.log("issuer="+res.get("issuer"), LogHelper.TYPE_INFO);
		//init system
		// initialize the default datasource
		// 初始缺省数据库
		DBConnectionManager.getInstance();
		// 初始数据库服务器
		DBMS.getInstance().start();
		// 初始化系统元表
		// 系统表初始化
		MappingManager.createMappingTables();
		// init datasource info extends
		DatasourceInfoManager.registDatasourceInfoExtend();

		// 初使全局编码
		GlobalCodes.init();

		// delete all temp files
		TempFileUtil.deleteAllTempFile();
		// start timeout check time
		TempFileUtil.startCheckTimeoutFile();

		// start system plain schedule
		String starttask = ParamsManager.getParams().getStarttask();
		// Accepts "true" in any case with surrounding spaces, e.g. " TRUE "; null or any other
		// value leaves the schedule off.
		if (starttask != null && starttask.trim().toLowerCase().equals("true")) {
			// start schedule
			PlainSchedule.start();
		}

		super.init(cfg);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// POST is served exactly like GET.
		doGet(req, res);
	}

	public void executeRequest(HttpServletRequest req, HttpServletResponse res, String servletPath)
			throws ServletException, IOException {
		try {
			// Set before any parameter is read, since the servlet API ignores the request encoding
			// once parameters have been parsed.
			if (ParamsManager.getParams().getEncoding() != null) req.setCharacterEncoding(ParamsManager.getParams().getEncoding());
			
			//创建本次请求的变量
			RequestInfo info=new RequestInfo();
			info.setClientType("0");
			info.setRequest(req);
			// Registered before parameters are gathered and the handler is invoked.
			CRUDManager.setRequestInfo(info);
			
			initContextByRequest(req);

			// 初使化i18N的session值
			GlobalMessages.setHttpServletRequest(req);

			// 4.取request中的变化参数parameters（包括attributes）
			Map params = RequestUtil.getRequestParams(req);

			Map innerParams = RequestUtil.getSystemParams(req);

			Map userParams = RequestUtil.getUserParams(req);

			// Later maps win on equal keys, so a user parameter overrides a system one, which
			// overrides a plain request parameter.
			params.putAll(innerParams);
			params.putAll(userParams);
			
			String method = RequestUtil.getMethod(req, servletPath);
			if (method == null) {
				method = "welcome";
			}
			// Put last, so it replaces any "method" key from the merged maps; when no method is
			// resolved from the path, "welcome" is used.
			params.put("method", method);

			// 5.回调相应的方法以处理
			Object[] parameters = new Object[] { method, params, req, res };
			Class[] parameterTypes = new Class[] { String.class, Map.class, HttpServletRequest.class,
					HttpServletResponse.class };

			ClassProxy proxy = ClassProxy.getInstance();
			// The two arrays are positional: each value lines up with the type at the same index.
			proxy.invoke("#8", "doProcess", parameters, parameterTypes);
		} catch (Exception e) {
			LogHelper.log(e);
			res.setCharacterEncoding(ParamsManager.getParams().getEncoding());
			res.setContentType("text/html;charset=UTF-8");
			// Any exception becomes the response body: a null message yields an empty body,
			// otherwise the message is written with its angle brackets stripped.
			String html = e.getMessage() == null ? "" : e.getMessage();
			PrintWriter w = res.getWriter();
			if (w != null) {
				html = replaceCharts(html);
				w.write(html);
			}
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// The configured zreport_url serves as the servlet path from which RequestUtil.getMethod
		// resolves the method.
		String zUrl = ZReportContext.contextParams.getZreport_url();
		executeRequest(req, res, zUrl);
	}

	private String replaceCharts(String msg) {
		// Removes every '<' and '>', e.g. "a<b>c" becomes "abc", and leaves the rest of the text
		// unchanged.
		while (msg.indexOf("<") >= 0) {
			msg = msg.replace("<", "");
		}
		while (msg.indexOf(">") >= 0) {
			msg = msg.replace(">", "");
		}
		return msg;
	}

	/**
	 * Stops the DBMS before the servlet is released.
	 */
	@Override
	public void destroy() {
		// stop the dbms
		DBMS.getInstance().stop();

		super.destroy();
	}

}
