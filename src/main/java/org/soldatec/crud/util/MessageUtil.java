/*
 * Returns messages to pages: a one-time session message, and ResponseEntity results of form
 * message holding HTML or JSON.
 */
package org.soldatec.crud.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.util.JsonUtil;

public class MessageUtil {
	public static void setMessage(HttpServletRequest req, String message) {
		req.getSession().setAttribute("zreport_message", message);
	}

	/**
	 * Removing the message on read means it is returned once, and later calls give null.
	 */
	public static String getMessage(HttpServletRequest req) {
		if (req.getSession().getAttribute("zreport_message") == null) {
			return null;
		} else {
			String msg = (String) req.getSession().getAttribute("zreport_message");
			req.getSession().removeAttribute("zreport_message");
			return msg;
		}
	}

	public static ResponseEntity showMessagePage(String message) {
		ResponseEntity res = new ResponseEntity();
		res.setContentform("message");
		res.setContenttype("text/html");
		res.setMessage("<script>alert('" + message + "');</script>");
		return res;
	}

	public static ResponseEntity uploadMessage(RequestEntity req, ResponseEntity res) {
		// 向上传页面打印出返回结果
		Map params = req.getParams();
		Object success = params.get("success"); // 页面调用的js方法
		if (success != null) {
			// 说明是ajaxupload, 需要返回跟ajaxupload同样的格式
			String json = JsonUtil.toJson(res);
			res.setContenttype("text/html");
			res.setContentform("message");
			String callback = String.valueOf(success).replaceAll("[^A-Za-z0-9_$.]", "");
			res.setMessage("<script>parent." + callback + "(" + json + ")</script>");
			return res;
		}
		// 仅仅返回编码，页面通过在iframe内容中进行编码来获取结果
		String json = JsonUtil.toJson(res);
		res.setContenttype("text/html");
		res.setContentform("message");
		res.setMessage(json);
		return res;
	}

}
