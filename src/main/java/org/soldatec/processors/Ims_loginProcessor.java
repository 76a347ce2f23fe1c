/*
 * Checks the posted loginname and password through SysManager; on success it stores the user's id
 * in the session and answers with a literal holding id, login name and display name.
 */
package org.soldatec.processors;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.exception.ZReportException;
import org.soldatec.ims.ImsProcesser;
import org.soldatec.ims.utils.UserUtil;

public class Ims_loginProcessor extends BaseProcessor implements IProcessor {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res,
			ProcessorInfo info, Map outerParams) throws ZReportException {
		String loginname=req.getParameter("loginname");
		String password=req.getParameter("password");
		User user=SysManager.login(loginname,password);
		// A null user means the login was refused, so no session attribute is set and the body
		// stays empty.
		if(user!=null){
			req.getSession().setAttribute(UserUtil.key_loginuser, user.getUserid());
			res.setContentType("text/html;charset="+ImsProcesser.getEncoding());
			res.setHeader("Cache-Control", "no-cache");
			try {
				PrintWriter out=res.getWriter();
				// Values are escaped with escapeJs before they go inside the single quotes.
				String json="{userid:'"+UserUtil.escapeJs(user.getUserid())+"',loginname:'"+UserUtil.escapeJs(user.getLoginname())+"',name:'"+UserUtil.escapeJs(user.getName())+"'}";
				out.write(json);
			} catch (IOException e) {
				// A write failure is only printed, and the session attribute set above stays in
				// place.
				e.printStackTrace();
			}
		}
		
	}

}
