/*
 * Dispatches node-management requests: execute reads an "op" request parameter (or request
 * attribute) and reflectively calls the public method of that name that takes request, response,
 * ProcessorInfo and Map. The operations let remote report server nodes register, unregister and
 * send heartbeats through NodeInfoManager. Others store and read string values in the HTTP session
 * under a shared key prefix. The rest send report definitions, cached CRUD page files and resource
 * bundles back as raw bytes or XML. I/O failures are printed and swallowed, so callers see only a
 * partial or empty response.
 */
package org.soldatec.processors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Element;
import org.soldatec.commons.ContextParams;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.crud.util.CRUDResourceManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.net.node.NodeInfo;
import org.soldatec.net.node.NodeInfoManager;
import org.soldatec.net.node.NodeMonitor;
import org.soldatec.net.node.NodeNames;
import org.soldatec.resource.ResourceUtil;
import org.soldatec.util.XmlBeanUtil;

public class NodeRegistProcessor implements IProcessor {

	/**
	 * Falls back to the "value" parameter when "val" is absent; getSessionAttribute reads with the
	 * same NodeNames prefix, so the two must stay in step.
	 */
	public void setSessionAttribute(HttpServletRequest request,
			HttpServletResponse response, ProcessorInfo info, Map outerParams)
			throws ZReportException {
		String key = request.getParameter("key");
		String val = request.getParameter("val");
		if(val==null)val = request.getParameter("value");
		HttpSession session = request.getSession();
		session.setAttribute(NodeNames.KEY_SESSION_PREFIX + key, val);
		LogHelper.log("set parameters to "+session.getId()+" of " +key+"="+val);
	}
	/**
	 * The stored value's toString is written in the platform default charset; when nothing is
	 * stored the response body stays empty rather than carrying an error.
	 */
	public void getSessionAttribute(HttpServletRequest request,
			HttpServletResponse response, ProcessorInfo info, Map outerParams)
			throws ZReportException {
		String key = request.getParameter("key");
		HttpSession session = request.getSession();
		Object val = session.getAttribute(NodeNames.KEY_SESSION_PREFIX + key);
		LogHelper.log("get parameters from "+session.getId()+" of "+key+"="+val);
		if(val!=null){
			OutputStream os = null;
			try{
				os = response.getOutputStream();
				os.write(val.toString().getBytes());
				os.flush();
			}catch(IOException ex){
				ex.printStackTrace();
			}finally{
				if(os!=null){
					try{
						os.close();
					}catch(IOException ex){
						ex.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * After adding the node, the reply is the shared ContextParams serialized under a
	 * "contextparams" XML root, so the joining node receives this server's context settings.
	 */
	public void regist(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		String port = req.getParameter("port");
		String host = req.getParameter("host");
		String weight = req.getParameter("weight");
		NodeInfo node = new NodeInfo();
		node.setHost(host);
		node.setPort(port);
		node.setWeight(weight);
		NodeInfoManager.addNode(node);
		LogHelper.log("报表服务端"+host+":"+port+"已经注册,总共有存在服务端数量："+NodeInfoManager.getActiveCount());
		ContextParams params = ZReportContext.contextParams;
		Element el = XmlBeanUtil.beanToXml(params, "contextparams",new Class[]{ContextParams.class});
		String xml = el.asXML();
		try {
			res.setCharacterEncoding("UTF-8");
			res.getWriter().write(xml);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * removeNode receives a freshly built NodeInfo, not the registered instance, so what it
	 * removes depends on how NodeInfoManager compares nodes; no response body is written.
	 */
	public void unregist(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		String port = req.getParameter("port");
		String host = req.getParameter("host");
		String weight = req.getParameter("weight");
		NodeInfo node = new NodeInfo();
		node.setHost(host);
		node.setPort(port);
		node.setWeight(weight);
		NodeInfoManager.removeNode(node);
		LogHelper.log("报表服务端"+host+":"+port+"已经退出,总共有存在服务端数量："+NodeInfoManager.getActiveCount());
	}
	public void loadReportResource(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		// The report name comes from the params map, not from the request parameters.
		String reportname = (String)params.get("reportname");
		Report report = SysManager.loadReport(reportname);
		String xml = report.toString();
		// The report text is encoded with the request's charset, defaulting to UTF-8 when the
		// request declares none.
		String encoding = req.getCharacterEncoding();
		if(encoding==null)encoding = "UTF-8";
		OutputStream os = null;
		try {
			os = res.getOutputStream();
			os.write(xml.getBytes(encoding));
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(os!=null){
				try{os.close();}catch(IOException ex){ex.printStackTrace();}
			}
		}
	}
	public void loadCurdResource(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		
		String sessionid = req.getSession().getId();
		String target = (String)params.get("target");
		String serviceid = (String)params.get("serviceid");// 服务编号
		File file = CRUDResourceManager.getCachedPageFile(target, sessionid, serviceid, ZReportContext.contextParams.getWebpath());
		// The header is set before getOutputStream writes anything, because headers can no longer
		// change once the body commits the response.
		res.setHeader("filepath", file.getAbsolutePath());
		InputStream is = null;
		OutputStream os = null;
		try{
			os = res.getOutputStream();
			is = new FileInputStream(file);
			int len = 0;
			byte[] b = new byte[1024];
			// Copies in 1024-byte chunks; read returns -1 at end of file, and the >0 test also
			// stops on a zero-length read.
			while((len = is.read(b))>0){
				os.write(b,0,len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(is!=null){
				try{is.close();}catch(IOException ex){ex.printStackTrace();}
			}
			if(os!=null){
				try{os.close();}catch(IOException ex){ex.printStackTrace();}
			}
		}
	}
	public void loadBundleResource(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		
		// The resource map is sent as XML under a "properties" root element, encoded as UTF-8.
		Map resources = ResourceUtil.getResources();
		Element el = XmlBeanUtil.beanToXml(resources, "properties",new Class[]{});
		String xml = el.asXML();
		try {
			res.setCharacterEncoding("UTF-8");
			res.getWriter().write(xml);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void pulse(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		try{
			String port = req.getParameter("port");
			String host = req.getParameter("host");
			req.getParameter("weight");
			// A "1" reply means a registered node matched host and port and its last-pulse time
			// was refreshed; "0" means no registered node matched.
			NodeInfo node = NodeInfoManager.getNode(host, port);
			if(node!=null){
				node.setLastpulse(System.currentTimeMillis());
				res.getWriter().write("1");
			}else{
				res.getWriter().write("0");
			}
			// Heartbeats are what launch the monitor: a new NodeMonitor thread starts whenever its
			// running flag is false.
			if(!NodeMonitor.mointor_running){//如果心跳检测控制程序没有在运行中
				Thread t = new Thread(new NodeMonitor());
				t.start();
			}
		}catch(IOException ex){
			ex.printStackTrace();
		}
		
	}
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map params) throws ZReportException {
		String op = req.getParameter("op");
		// A request parameter takes precedence over a request attribute of the same name.
		if(op==null) op = (String)req.getAttribute("op");
		try {
			// Lookup needs the exact parameter types, so only public methods declared as
			// (HttpServletRequest, HttpServletResponse, ProcessorInfo, Map) match; an unknown op
			// ends in NoSuchMethodException, which is printed and ignored.
			Method m = getClass().getMethod(op, new Class[]{HttpServletRequest.class,HttpServletResponse.class,ProcessorInfo.class,Map.class});
			m.invoke(this, new Object[]{req,res,info,params});
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// A ZReportException or runtime error thrown inside the invoked operation arrives
			// wrapped here, so it reaches only the stack trace, not execute's caller.
			e.printStackTrace();
		}
	}
	
}
