/*
 * Test helper that drives headless Chromium through chromedriver's W3C WebDriver HTTP interface
 * with hand-built JSON. The constructor starts chromedriver on a free port, waits until it answers
 * and opens one session. Every other method sends a request through call() to a path under that
 * session. errors() reads the browser log the session was set up to collect, and quit() ends the
 * session, stops the process and deletes the profile directory.
 */
package org.soldatec.browser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 测试用：无头Chromium（Debian的chromium和chromium-driver），经chromedriver的W3C WebDriver接口（HTTP和JSON）驱动
 */
public class Browser {
	/**
	 * Key under which a WebDriver find-element response holds the element id; element() reads it.
	 */
	private static final String ELEMENT = "element-6066-11e4-a52e-4f735466cecf";
	private final Process driver;
	private final File profile;
	private final String base;
	private final String session;

	public Browser() throws Exception {
		// A free port is found by binding port 0 and closing the socket so chromedriver can take
		// it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		driver = new ProcessBuilder("/usr/bin/chromedriver", "--port=" + port).redirectErrorStream(true)
				.redirectOutput(new File("target/chromedriver.log")).start();
		// The temporary file is created and deleted only to get a unique unused path; Chromium
		// makes the profile directory there.
		profile = File.createTempFile("chromium", "");
		profile.delete();
		base = "http://127.0.0.1:" + port;
		// /status is polled every 100 ms until chromedriver answers. After 102 failed attempts,
		// about 10 seconds, the last IOException is thrown.
		for (int i = 0;; i++) {
			try {
				call("GET", "/status", null);
				break;
			} catch (IOException e) {
				if (i > 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		String args = "";
		for (String arg : new String[] { "--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--disable-quic",
				"--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--window-size=1280,1024", "--user-data-dir=" + profile }) {
			args += (args.isEmpty() ? "" : ",") + quote(arg);
		}
		// Browser logging at ALL is what lets errors() read console entries. The session path
		// built from the returned id prefixes every later call.
		session = "/session/" + ((JSONObject) call("POST", "/session", "{\"capabilities\":{\"alwaysMatch\":{"
				+ "\"goog:loggingPrefs\":{\"browser\":\"ALL\"},\"goog:chromeOptions\":{\"binary\":\"/usr/bin/chromium\",\"args\":[" + args
				+ "]}}}}")).getString("sessionId");
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			sb.append(c == '"' || c == '\\' || c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return sb.append('"').toString();
	}

	private Object call(String method, String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = c.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
		}
		// For an error status the body is read from the error stream; the WebDriver value is
		// parsed either way and becomes the IOException message on failure.
		InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		Object value = JSONObject.fromObject(IOUtils.toString(is, "UTF-8")).get("value");
		is.close();
		if (c.getResponseCode() >= 400) {
			throw new IOException(method + " " + path + ": " + value);
		}
		return value;
	}

	/** 打开页面；此前页面的控制台记录不再算入errors */
	public void open(String url) throws IOException {
		errors();
		call("POST", session + "/url", "{\"url\":" + quote(url) + "}");
	}

	/** 在页面中执行脚本，返回其return的值 */
	public Object js(String script) throws IOException {
		return call("POST", session + "/execute/sync", "{\"script\":" + quote(script) + ",\"args\":[]}");
	}

	/** 等到表达式为真，最多10秒 */
	public void waitFor(String condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
			try {
				// Only a literal true ends the wait; a truthy value of another type keeps it
				// polling.
				if (Boolean.TRUE.equals(js("return " + condition))) {
					return;
				}
			} catch (IOException e) {
				// 页面正在转向
			}
			if (System.currentTimeMillis() > end) {
				// The failure message carries the console errors gathered so far.
				throw new AssertionError("等不到 " + condition + " " + errors());
			}
		}
	}

	private String element(String css) throws IOException {
		// Uses the first match for the selector; no match gives an error response and so an
		// IOException.
		JSONObject el = (JSONObject) call("POST", session + "/element", "{\"using\":\"css selector\",\"value\":" + quote(css) + "}");
		return session + "/element/" + el.getString(ELEMENT);
	}

	public void click(String css) throws IOException {
		call("POST", element(css) + "/click", "{}");
	}

	/** 清空输入框后逐键输入 */
	public void type(String css, String text) throws IOException {
		String el = element(css);
		call("POST", el + "/clear", "{}");
		call("POST", el + "/value", "{\"text\":" + quote(text) + "}");
	}

	/** 浏览器控制台里的错误：脚本错误和取不到的资源 */
	public List<String> errors() throws IOException {
		List<String> errors = new ArrayList<String>();
		for (Object o : (JSONArray) call("POST", session + "/se/log", "{\"type\":\"browser\"}")) {
			JSONObject entry = (JSONObject) o;
			// Only SEVERE entries count, and failed favicon.ico loads are ignored.
			if (entry.getString("level").equals("SEVERE") && entry.getString("message").indexOf("favicon.ico") < 0) {
				errors.add(entry.getString("message"));
			}
		}
		return errors;
	}

	public void quit() throws Exception {
		try {
			call("DELETE", session, null);
		} finally {
			driver.destroy();
			driver.waitFor();
			FileUtils.deleteQuietly(profile);
		}
	}
}
