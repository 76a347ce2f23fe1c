/*
 * Resolves a page name to a file under a root directory for a configured service.
 * getCachedPageFile remembers found paths per service and page. getPageFile first tries exact
 * resolution through the service's page list, its path parameter and a file search. It then tries
 * resolution relative to the last page recorded for the session or the service. The page maps are
 * built lazily from service parameters, and the clear methods reset the static caches.
 */
package org.soldatec.crud.util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.crud.cfg.CRUDConfigUtil;
import org.soldatec.crud.cfg.Service;
import org.soldatec.log.LogHelper;
import org.soldatec.util.FileSearchUtil;

public class CRUDResourceManager {
	private static Map<String, Map<String, String>> pageConfig = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	/**
	 * Keyed by service id, an underscore and session id, as loadPageByLike reads it;
	 * lastPage_single is keyed by service id alone and serves as the fallback.
	 */
	private static Map<String, String> lastPage = Collections.synchronizedMap(new HashMap<String, String>());

	private static Map<String, String> lastPage_single = Collections.synchronizedMap(new HashMap<String, String>());

	private static Map<String, String> pagePathCache = Collections.synchronizedMap(new HashMap<String, String>());

	public static void clearPageCache() {
		CRUDResourceManager.pagePathCache.clear();
	}

	public static void clearPageConfig() {
		CRUDResourceManager.pageConfig.clear();
	}

	public static void putLastPage(String key, String value) {
		CRUDResourceManager.lastPage.put(key, value);
	}

	public static void putLastPage_single(String key, String value) {
		CRUDResourceManager.lastPage_single.put(key, value);
	}

	public static File getCachedPageFile(String target, String sessionid, String serviceid, String rootPath) {
		String pagekey = serviceid + "_" + target;
		String pagepath = CRUDResourceManager.pagePathCache.get(pagekey);
		File targetFile = null;
		// Only paths of existing files are cached, and a cached path is returned without checking
		// that the file still exists.
		if (pagepath == null) {
			targetFile = CRUDResourceManager.getPageFile(target, sessionid, serviceid, rootPath);
			if (targetFile != null && targetFile.exists()) {
				CRUDResourceManager.pagePathCache.put(pagekey, targetFile.getAbsolutePath());
			}
		} else {
			targetFile = new File(pagepath);
		}
		return targetFile;
	}

	public static File getPageFile(String target, String sessionid, String serviceid, String rootPath) {
		File t = CRUDResourceManager.loadPageByEqual(target, sessionid, serviceid, rootPath);
		if (t != null && t.exists()) {
			return t;
		}
		t = CRUDResourceManager.loadPageByLike(target, sessionid, serviceid, rootPath);
		return t;
	}

	@SuppressWarnings("unchecked")
	private static File loadPageByEqual(String target, String sessionid, String serviceid, String rootPath) {
		String old_target = target;
		Service service = CRUDConfigUtil.getService(serviceid);
		service.getElements();
		Map serviceParams = service.getParams();
		Map<String, String> myPageMap = CRUDResourceManager.pageConfig.get(service.getId());
		// Builds the map when this service has none. A service without pages stores an empty map,
		// which this size check treats as missing, so that map is rebuilt on every call.
		if (CRUDResourceManager.pageConfig == null || CRUDResourceManager.pageConfig.size() == 0 || myPageMap == null
				|| myPageMap.size() == 0) {
			// 按服务来加载，不然某一个页面可能出现多个服务中
			myPageMap = new HashMap<String, String>();
			// 初始化映射关系
			Object pages = serviceParams.get("pages");
			if (pages != null) {
				List pageList = (List) pages;
				Iterator it = pageList.iterator();
				while (it.hasNext()) {
					Element pageEl = (Element) it.next();
					String pageid = pageEl.attributeValue("id");
					Attribute pagepathAtr = pageEl.attribute("path");
					String pagepath = null;
					if (pagepathAtr != null) {
						pagepath = pagepathAtr.getValue();
					} else {
						pagepath = pageEl.getText();
					}
					// 可能有的页面是在这个服务配置中定义的，有的页面在子扩展服务中进行定义
					myPageMap.put(pageid, pagepath);
				}
			}
			CRUDResourceManager.pageConfig.put(service.getId(), myPageMap);
		}
		String path = myPageMap.get(target);
		// 优先来取特定的页面路径
		Object serverPath = service.getParams().get("path");
		// Example: target list.xhtml with path parameter /pages checks rootPath +
		// /pages/list.xhtml.
		if (path == null && serverPath != null) {
			File f = new File(rootPath + serverPath + "/" + target);
			if (f.exists()) {
				path = (serverPath + "/" + target);
			}
		}
		File targetFile = null;
		if (path != null) {
			targetFile = new File(rootPath + path);
		}
		if (targetFile == null || !targetFile.exists()) {
			List<File> fs = FileSearchUtil.searchFile(new File(rootPath + serverPath), target);
			if (fs != null && fs.size() > 0) {
				targetFile = fs.get(0);
			}
		}
		// A target without a dot is retried with .xhtml, .html and .htm in that order, and the
		// first existing file wins. The retried names contain a dot, so the recursion stops after
		// one level.
		if (target.indexOf(".") < 0 && (targetFile == null || !targetFile.exists())) {
			File f = loadPageByEqual(target + ".xhtml", sessionid, serviceid, rootPath);
			if (f != null && f.exists()) {
				targetFile = f;
			}
		}
		if (target.indexOf(".") < 0 && (targetFile == null || !targetFile.exists())) {
			File f = loadPageByEqual(target + ".html", sessionid, serviceid, rootPath);
			if (f != null && f.exists()) {
				targetFile = f;
			}
		}
		if (target.indexOf(".") < 0 && (targetFile == null || !targetFile.exists())) {
			File f = loadPageByEqual(target + ".htm", sessionid, serviceid, rootPath);
			if (f != null && f.exists()) {
				targetFile = f;
			}
		}
		if (targetFile != null && targetFile.exists()) {
			return targetFile;
		} else {
			return null;
		}
	}

	private static File loadPageByLike(String target, String sessionid, String serviceid, String rootPath) {
		String old_target = target;
		Service service = CRUDConfigUtil.getService(serviceid);
		String path = null;
		String p = (String) CRUDResourceManager.lastPage.get(service.getId() + "_" + sessionid);
		if (p == null) {
			p = (String) CRUDResourceManager.lastPage_single.get(service.getId());
		}
		if (p != null) {
			// 进行简单的路径匹配
			// step 1 : 裁剪掉最后的服务编号
			if (p.lastIndexOf(service.getId()) != p.length() - service.getId().length()
					&& p.lastIndexOf("/") != p.length() - 1 && p.lastIndexOf("\\") != p.length() - 1) {
				int sp = Math.max(p.lastIndexOf("/"), p.lastIndexOf("\\"));
				// 如果没有找到，那么直接设置为0
				if (sp < 0) {
					sp = 0;
				}
				p = p.substring(0, sp);
			}
			// A ../ target moves up one more directory, while the ../ itself stays in the joined
			// path.
			if (target.indexOf("../") == 0) {
				int up = Math.max(p.lastIndexOf("/"), p.lastIndexOf("\\"));
				if (up >= 0) {
					p = p.substring(0, up);
				}
			}
			if (target.indexOf("./") == 0) {
				// replace removes every ./ in the target, not only the leading one.
				target = target.replace("./", "");
			}
			path = p + "/" + target;
			File f = new File(path);
			String root = new File(rootPath).getAbsolutePath();
			// 先按照5层深度来找，之后根据页面的深度再确定
			for (int dip = 5; !f.exists() && dip > 0; dip--) {
				int ps1 = p.lastIndexOf("/");
				int ps2 = p.lastIndexOf("\\");
				int ps = Math.max(ps1, ps2);
				if (ps < 0 || !p.substring(0, ps).startsWith(root)) {
					break;
				}
				p = p.substring(0, ps);
				path = p + "/" + target;
				f = new File(path);
			}

		}
		// If the relative path does not exist, or no last page was recorded, the target is taken
		// directly under rootPath.
		if (path != null) {
			File f = new File(path);
			if (!f.exists()) {
				path = rootPath + target;
			}
		}
		if (path == null) {
			path = rootPath + target;
		}
		File targetFile = new File(path);
		if (!targetFile.exists()) {
			// Last resort: search rootPath for the bare file name and keep the first hit whose
			// slash-normalized path contains the original target. Example: orders\edit.xhtml
			// matches /web/app/orders/edit.xhtml. With no match, the non-existent file is
			// returned.
			int slashIndex = target.lastIndexOf("/");
			int backslashIndex = target.lastIndexOf("\\");
			if (slashIndex > backslashIndex) {
				target = target.substring(slashIndex + 1, target.length());
			}
			if (backslashIndex > slashIndex) {
				target = target.substring(backslashIndex + 1, target.length());
			}
			LogHelper.log("search file=" + rootPath + " -> " + target);
			List<File> filePaths = FileSearchUtil.searchFileEQ(new File(rootPath), target);
			if (filePaths != null && filePaths.size() > 0) {
				Iterator iterator = filePaths.iterator();
				while (iterator.hasNext()) {
					File f = (File) iterator.next();
					String fpath = f.getAbsolutePath();
					while (fpath.indexOf("\\") >= 0) {
						fpath = fpath.replace("\\", "/");
					}
					String fpath2 = old_target;
					while (fpath2.indexOf("\\") >= 0) {
						fpath2 = fpath2.replace("\\", "/");
					}
					if (fpath.indexOf(fpath2) >= 0) {
						targetFile = f;
						break;
					}
				}
			}
		}
		return targetFile;
	}
}
