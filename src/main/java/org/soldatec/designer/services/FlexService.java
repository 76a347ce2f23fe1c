/*
 * Serves requests from the Flex client: each public method takes a RequestEntity, reads values
 * such as reportname and queryname from its params, loads the Report through SysManager and
 * returns a ResponseEntity. Results go back either as a list of maps in datas or as XML encoded to
 * Base64 in message with the messageBase64 flag set. Failures set type to "error" and put the
 * exception text in message. flex() finds a public method by the op parameter through reflection,
 * and loadFlexData hands any other op to it. generateFlexByExcel turns the first sheet of a
 * report's stored Excel template into a flex layout, using cellStyleToFlexStyle,
 * createFlexComponent and the two pixel converters.
 */
package org.soldatec.designer.services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.commons.GlobalCodes;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.core.ReporterAdapter;
import org.soldatec.core.html.component.Page;
import org.soldatec.crud.common.AbstractService;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.datasource.db.Field;
import org.soldatec.datasource.db.util.SqlUtil;
import org.soldatec.designer.admin.LoginStateAdmin;
import org.soldatec.dfs.FileItem;
import org.soldatec.dfs.FileProcessorFactory;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.servlet.RequestUtil;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.XmlBeanUtil;

/**
 * 用于与Flex Client 直接交互的操作接口
 * 
 * <p>
 * <b>注意：使用java reflect调用时，本类中所有非通用方法应为public方法，且均为flex前端直接调用的方法</b>
 * </p>
 */

public class FlexService extends AbstractService {

	/**
	 * The generic entry returns no response; requests are served by the named public methods
	 * below, which flex locates by the op parameter.
	 */
	@Override
	public ResponseEntity execute(RequestEntity entity) {
		return null;
	}

	/**
	 * Delegates to a new LogoutService for each call and returns its response unchanged.
	 */
	public ResponseEntity logout(RequestEntity entity) {
		LogoutService ls = new LogoutService();
		ResponseEntity res = ls.execute(entity);
		return res;
	}

	/**
	 * Delegates to a new LoginService for each call and returns its response unchanged.
	 */
	public ResponseEntity login(RequestEntity entity) {
		LoginService ls = new LoginService();
		ResponseEntity res = ls.execute(entity);
		return res;
	}

	/**
	 * Returns every report from SysManager.loadReports() with no per-user filter, each reduced to
	 * a map with name, title, desc, icon and group.
	 */
	public ResponseEntity loadAllFlexReports(RequestEntity entity) {
		List<Report> reports = SysManager.loadReports();
		List datas = new ArrayList();
		for (Report r : reports) {
			Map m = new HashMap();
			m.put("name", r.getName());
			m.put("title", r.getTitle());
			m.put("desc", r.getDesc());
			m.put("icon", r.getIcon());
			m.put("group", r.getGroup());
			datas.add(m);
		}
		ResponseEntity res = new ResponseEntity();
		res.setDatas(datas);
		return res;
	}

	/**
	 * Builds the same map shape as loadAllFlexReports, but the list comes from
	 * SysManager.loadReports(user, null), with the user resolved from the request's session id
	 * through LoginStateAdmin.
	 */
	public ResponseEntity loadFlexReports(RequestEntity entity) {
		String sessionid = entity.getSessionid();
		User user = LoginStateAdmin.getCurrentUser(sessionid);
		List<Report> reports = SysManager.loadReports(user, null);
		List datas = new ArrayList();
		for (Report r : reports) {
			Map m = new HashMap();
			m.put("name", r.getName());
			m.put("title", r.getTitle());
			m.put("desc", r.getDesc());
			m.put("icon", r.getIcon());
			m.put("group", r.getGroup());
			datas.add(m);
		}
		ResponseEntity res = new ResponseEntity();
		res.setDatas(datas);
		return res;
	}

	/**
	 * Returns a single map from field name to label in datas. A null or empty field list still
	 * yields one empty map, and a duplicate field name keeps the label of its last occurrence.
	 */
	public ResponseEntity loadFlexcomments(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		try {
			Report report = SysManager.loadReport(reportname);
			List<Field> fields = report.getFields();
			Map fieldMap = new HashMap();
			if (fields != null && fields.size() > 0) {
				for (Field f : fields) {
					String key = f.getName();
					String label = f.getLabel();
					fieldMap.put(key, label);
				}
			}
			List datas = new ArrayList();
			datas.add(fieldMap);
			res.setDatas(datas);
		} catch (ZReportException e) {
			res.setMessage(e.getMessage());
			res.setType("error");
		}
		return res;
	}

	/**
	 * Flattens every global code table into rows of {code, value, text}; for example, a table
	 * "sex" holding {"1": "Male"} gives the row code=sex, value=1, text=Male. The request params
	 * are passed to GetCode for each table.
	 */
	public ResponseEntity loadFlexSyscode(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		List datas = new ArrayList();
		Map params = entity.getParams();
		String[] codenames = GlobalCodes.getCodeNames();
		if (codenames != null) {
			for (int i = 0; i < codenames.length; i++) {
				try {
					Map codes = GlobalCodes.getCode(codenames[i], params);
					if (codes != null) {
						Iterator it = codes.keySet().iterator();
						while (it.hasNext()) {
							String key = (String) it.next();
							Object label = codes.get(key);
							Map d = new HashMap();
							d.put("code", codenames[i]);
							d.put("value", key);
							d.put("text", label);
							datas.add(d);
						}
					}
				} catch (Exception e) {
					// A failure in one code table is logged and skipped, so the remaining tables
					// still load.
					LogHelper.log(e);
				}
			}
		}
		res.setDatas(datas);
		return res;
	}

	/**
	 * Builds the XML the client uses to render query conditions: a copy of the report's conditions
	 * element plus a metadata block holding one sample record for each popup-query condition.
	 */
	public ResponseEntity loadFlexConditions(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Page p = new Page();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		try {
			Report report = SysManager.loadReport(reportname);

			// A missing report becomes a ZReportException so it reaches the error branch below
			// like any other load failure.
			if (report == null)
				throw new ZReportException("报表“" + reportname + "”不存在");

			String conditions = "";
			String fields = "";

			Element ce = report.getConditionsElement();
			if (ce != null) {
				// dom4j's clone is a deep copy, so reading from it leaves the report's own
				// conditions element unchanged.
				Element conditionEl = (Element) ce.clone();

				conditions = conditionEl.asXML();

				List<Element> els = conditionEl.elements("condition");
				for (Element el : els) {
					Element popupqueryEl = el.element("popupquery");
					Element comtypeEl = el.element("comtype");
					// Only conditions whose comtype is "popupquery" and that name a non-blank
					// query get metadata; every other condition is passed through only in the
					// conditions XML.
					if (comtypeEl != null
							&& comtypeEl.getText() != null
							&& comtypeEl.getTextTrim().equals("popupquery")
							&& popupqueryEl != null
							&& popupqueryEl.getText() != null
							&& !popupqueryEl.getTextTrim().equals("")) {
						// 如果字段为popupquery

						String queryname = popupqueryEl.getTextTrim();

						// 取出弹出查询拆分的字段
						Map fieldparams = new HashMap();
						// A page size of 1 fetches a single row. Its bean is turned into a map and
						// then into a <query name="..."> element, so the client sees which fields
						// the popup query returns.
						fieldparams.put("pagesize", 1);
						Collection coll = p.getData(report, queryname,
								fieldparams);
						if (coll != null && coll.size() > 0) {
							Object obj = coll.iterator().next();
							Map fieldMap = XmlBeanUtil.beanToMap(obj);
							Element fieldEl = XmlBeanUtil.beanToXml(fieldMap,
									"query");
							fieldEl.addAttribute("name", queryname);
							fields = fields + fieldEl.asXML();
						}

					}
				}

				// The wrapper is added even when no popup query produced a row, giving
				// "<metadata></metadata>". When the report has no conditions element, fields stays
				// "" and no metadata element is sent.
				fields = "<metadata>" + fields + "</metadata>";
			}

			// 对xml内容进行base64编码后再发送,以避免收发时转换错误
			String xml = "<zreport-flex>" + conditions + fields
					+ "</zreport-flex>";
			// The XML goes out Base64-encoded with the flag set, so the client knows to decode
			// message before parsing it.
			res.setMessageBase64(true);

			byte[] base64 = ByteCodeUtil.encodeToBase64(xml.getBytes("UTF-8"));
			res.setMessage(new String(base64));

		} catch (ZReportException e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			res.setMessage(e.getMessage());
			res.setType("error");
		} catch (UnsupportedEncodingException e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			res.setMessage(e.getMessage());
			res.setType("error");
		} finally {
			// The Page is released in finally on both the success and the error path.
			p.destory();
		}
		return res;
	}

	/**
	 * 保存flex报表配置信息
	 * 
	 * @param entity
	 * @return
	 */
	public ResponseEntity saveFlexConfig(RequestEntity entity) {
		// The content param must be Base64 of UTF-8 XML. It is decoded, parsed, and its root
		// becomes the report's flex element before the whole report is saved. Any exception, such
		// as bad Base64, malformed XML or a missing report, becomes an error response carrying the
		// exception text.
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		String content = (String) params.get("content");
		try {
			Report report = SysManager.loadReport(reportname);

			byte[] b = ByteCodeUtil.decodeFromBase64(content.getBytes("UTF-8"));
			String flex = new String(b, "UTF-8");

			// 禁止DOCTYPE声明，防止外部实体注入
			SAXReader reader = new SAXReader();
			// The feature has to be set on the reader before read() runs to take effect.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element flexEl = reader.read(new StringReader(flex)).getRootElement();

			report.setFlexElement(flexEl);

			// 保存Report
			SysManager.saveReport(report);

			res.setType("info");
			res.setMessage("保存成功");
		} catch (Exception e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			res.setMessage(e.getMessage());
			res.setType("error");
		}
		return res;
	}

	/**
	 * Returns the stored flex XML with title, group and name written onto the report's flex
	 * element as attributes, encoded to Base64. datas carries one map of request, system and user
	 * parameters. With no flex element, content stays "" and an empty encoded message is sent.
	 */
	public ResponseEntity loadFlexConfig(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		try {
			Report report = SysManager.loadReport(reportname);

			String title = report.getTitle();
			String group = report.getGroup();
			Element flexEl = report.getFlexElement();

			String content = "";
			if (flexEl != null) {
				flexEl.addAttribute("title", title);
				flexEl.addAttribute("group", group);
				flexEl.addAttribute("name", reportname);

				content = flexEl.asXML();
			}

			// 对xml内容进行base64编码后再发送,以避免收发时转换错误
			res.setMessageBase64(true);
			byte[] base64 = ByteCodeUtil.encodeToBase64(content
					.getBytes("UTF-8"));
			res.setMessage(new String(base64));

			// 加入请求、系统及用户参数
			Map sysparams = RequestUtil.getRequestParams(getServletRequest());
			Map innerParams = RequestUtil.getSystemParams(getServletRequest());
			Map userParams = RequestUtil.getUserParams(getServletRequest());
			// Order matters: system params overwrite request params with the same key, and user
			// params overwrite both.
			sysparams.putAll(innerParams);
			sysparams.putAll(userParams);

			List datas = new ArrayList();
			datas.add(sysparams);
			res.setDatas(datas);

		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage(e.getMessage());
			res.setType("error");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			res.setMessage(e.getMessage());
			res.setType("error");
		}
		return res;
	}

	/**
	 * 取出数据统计结果
	 * 
	 * @param entity
	 * @return
	 */
	public ResponseEntity loadFlexDataTotal(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		/* 将前台传递的参数放入map */
		Map params = entity.getParams();

		/* 取出系统参数 */
		String reportname = (String) params.get("reportname");
		String queryname = (String) params.get("queryname"); // 查询名称
		String rowcount = (String) params.get("rowcount");
		String exp = (String) params.get("expression");
		Page p = new Page();

		try {
			Report report = SysManager.loadReport(reportname);

			// A blank queryname, or the literal text "null", gives an empty result with page,
			// pagesize and rowcount set to 0, without touching the data source.
			if (queryname == null || queryname.trim().equals("")
					|| queryname.trim().equals("null")) {
				List list = new ArrayList();
				res.setDatas(list);
				res.setPage(0);
				res.setPagesize(0);
				res.setRowcount(0);
			} else {

				List<String> expList = new ArrayList<String>();
				// Matches "$" plus one of the Report.PREFIX_FUNCTIONS names (joined into a regex
				// by Report.arrayToReg), followed by braces holding word characters or "*" with
				// optional spaces, such as "$SUM{ amount }".
				Pattern pattern = Pattern.compile("\\$"
						+ Report.arrayToReg(Report.PREFIX_FUNCTIONS)
						+ "\\{\\s*[\\w\\*]*\\s*\\}");
				Matcher matcher = pattern.matcher(exp);
				String prefix = "";

				while (matcher.find()) {
					String tok = matcher.group();
					expList.add(tok.trim()); // 去除前后空格
					prefix = prefix + tok.trim();
				}
				String[] exps = new String[expList.size()];
				expList.toArray(exps);

				AbstractDataProcessor ds = DataProcessorFactory
						.getDataProcessor(report, queryname);
				// total() returns one value per entry in exps, in the same order, and the loop
				// below relies on that index pairing.
				String[] total = ds.total(report, queryname, params, exps);

				// String.replace substitutes every occurrence, so a token that appears twice is
				// filled in both places. A null result becomes "", and when total() returns
				// nothing every token becomes "0".
				for (int i = 0; i < exps.length; i++) {
					if (total != null && total.length > 0) {
						exp = exp.replace(exps[i], total[i] == null ? "" : total[i]);
					} else {
						exp = exp.replace(exps[i], "0");
					}
				}

				String row = HtmlCalculator.getInstance()
						.generateReportExpValue(exp, null, null, params);
				List datas = new ArrayList();
				Map m = new HashMap();
				m.put("expression", row);
				// The evaluated string is split on "&" and then "=". A piece that does not split
				// into exactly two parts is dropped; for example, "a=1&b" yields only a=1,
				// alongside the full string under "expression".
				String[] fieldKeyValues = row.split("&");
				if (fieldKeyValues != null && fieldKeyValues.length > 0) {
					for (int i = 0; i < fieldKeyValues.length; i++) {
						String[] kv = fieldKeyValues[i].split("=");
						if (kv != null && kv.length == 2) {
							m.put(kv[0], kv[1]);
						}
					}
				}
				datas.add(m);
				res.setDatas(datas);
			}
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage(e.getMessage());
			res.setType("error");
		} finally {
			p.destory();
		}
		return res;
	}

	/**
	 * Lists every file the file processor returns (the filter accepts all, the limit is
	 * Integer.MAX_VALUE, files only) as {url, name}. The request's datas must hold at least one
	 * element, because get(0) runs first.
	 */
	public ResponseEntity listImage(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		List list = entity.getDatas();
		Object obj = list.get(0);
		Map params = (Map) obj;

		List<FileItem> files = FileProcessorFactory.getFileProcessor().list(
				null, new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return true;
					}
		}, Integer.MAX_VALUE, FileItem.TYPE_FILE);

		List datas = new ArrayList();
		for (FileItem f : files) {
			// The URL is built as webapp/zreport_url/dfs/path/name from the context params; empty
			// or slash-ended parts can leave doubled slashes, which the loop below collapses.
			String url = ZReportContext.contextParams.getWebapp() + "/" + ZReportContext.contextParams.getZreport_url() + "/dfs/"	+ f.getPath() + "/" + f.getName();
			// One replace pass is not enough: "///" becomes "//" after a single pass, so the loop
			// repeats until no "//" remains; for example, "/app//zr/dfs//img/a.png" becomes
			// "/app/zr/dfs/img/a.png".
			while (url.indexOf("//") >= 0) {
				url = url.replace("//", "/");
			}
			Map data = new HashMap();
			data.put("url", url);
			data.put("name", f.getPath() + "/" + f.getName());
			datas.add(data);
		}
		res.setDatas(datas);

		return res;
	}

	/**
	 * 上传图片至服务器
	 * 
	 * @param entity
	 * @return
	 */
	public ResponseEntity uploadImage(RequestEntity entity) {
		// Reads fileData (Base64 text) and fileName from the first map in datas; if either is
		// missing, it returns an error before decoding. The decoded bytes are saved under fileName
		// through the file processor.
		ResponseEntity res = new ResponseEntity();
		List datas = entity.getDatas();
		Object obj = datas.get(0);
		Map params = (Map) obj;

		Object ims = params.get("fileData");
		if (ims == null || params.get("fileName") == null) {
			res.setMessage("请选择图片上传");
			res.setType("error");
			return res;
		}

		String imageName = (String) params.get("fileName");

		try {
			byte[] imageFile = ByteCodeUtil.decodeFromBase64(ims.toString()
					.getBytes());
			ByteArrayInputStream bis = new ByteArrayInputStream(imageFile);

			FileProcessorFactory.getFileProcessor().save(imageName, bis);
			res.setMessage("上传成功");
			res.setType("info");
		} catch (Exception e) {
			// Any failure while decoding or saving returns only a generic message; the detail goes
			// to the stack trace print.
			e.printStackTrace();
			res.setMessage("上传失败");
			res.setType("error");
		}

		return res;
	}

	/**
	 * 读取Flex报表设计的自定义参数列表
	 * 
	 * @param entity
	 * @return
	 */
	public ResponseEntity loadFlexParams(RequestEntity entity) {
		// Returns the parameter map that ReporterAdapter.loadParams fills for the report, as a
		// single map in datas. A null reportname returns an empty response with no datas.
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if (reportname == null)
			return res;

		Map sql_params = new HashMap();

		/* 取出报表配置文件 */
		Report report = SysManager.loadReport(reportname);

		ReporterAdapter.loadParams(report, sql_params);

		List datas = new ArrayList();
		datas.add(sql_params);
		res.setDatas(datas);
		return res;
	}

	/**
	 * 通用的列表数据查询方法
	 * 
	 * @param entity
	 * @return
	 */
	public ResponseEntity loadFlexData(RequestEntity entity) {
		// Serves one page of query data together with paging info. Rows come from Page.getData.
		// Page and page size come from AbstractDataProcessor.getPageAndPageSize(params), and the
		// total row count is either reused from the client or computed with a $COUNT{*} query.
		ResponseEntity res = new ResponseEntity();
		/* 将前台传递的参数放入map */
		Map params = entity.getParams();

		/* 取出系统参数 */
		String reportname = (String) params.get("reportname");
		String queryname = (String) params.get("queryname"); // 查询名称
		String rowcount = (String) params.get("rowcount");
		String op = (String) params.get("op");

		/* 如果传入op参数则转由flex方法处理 */
		if (op != null && !op.equals("loadFlexData"))
			return flex(entity);

		Page p = new Page();
		try {
			Report report = SysManager.loadReport(reportname);

			if (queryname == null || queryname.trim().equals("")
					|| queryname.trim().equals("null")) {
				List list = new ArrayList();
				res.setDatas(list);
				res.setPage(0);
				res.setPagesize(0);
				res.setRowcount(0);
			} else {

				Collection coll = p.getData(report, queryname, params);
				List list = new ArrayList(coll);
				res.setDatas(list);

				// A count already sent by the client is reused so later pages skip the count
				// query; "", "0", "NaN" and "null" are treated as unknown and trigger a fresh
				// count.
				if (rowcount != null && !rowcount.equals("")
						&& !rowcount.equals("0") && !rowcount.equals("NaN")
						&& !rowcount.equals("null")) {
					// 不用return，继续执行直至页面和页大小返回
				} else {
					AbstractDataProcessor ds = DataProcessorFactory
							.getDataProcessor(report, queryname);
					String[] cs = ds.total(report, queryname, params,
							new String[] { "$COUNT{*}" });
					rowcount = cs[0];
				}

				int[] pageAndPagesize = AbstractDataProcessor
						.getPageAndPageSize(params);
				res.setPage(pageAndPagesize[0]);
				res.setPagesize(pageAndPagesize[1]);
				// rowcount must be a decimal integer string here; for example, a count query
				// result of "42" gives rowcount 42.
				res.setRowcount(Integer.parseInt(rowcount));
			}

		} catch (ZReportException e) {
			LogHelper.log(e, LogHelper.TYPE_ERROR);
			res.setMessage(e.getMessage());
			res.setType("error");
		} finally {
			p.destory();
		}
		return res;
	}

	/**
	 * Lists each SQL query name of the report as {value, label} with the same string in both, for
	 * a client drop-down.
	 */
	@SuppressWarnings("rawtypes")
	public ResponseEntity loadQueryNames(RequestEntity entity) {

		ResponseEntity res = new ResponseEntity();
		/* 将前台传递的参数放入map */
		Map params = entity.getParams();

		/* 取出系统参数 */
		String reportname = (String) params.get("reportname");

		/* 取出报表配置文件 */
		try {
			Report report = SysManager.loadReport(reportname);

			report.getSqlNames();

			Map resultMap = new HashMap();

			List<String> sqlnames = report.getSqlNames();
			List<Map> datas = new ArrayList<Map>();
			for (String n : sqlnames) {
				Map m = new HashMap();
				m.put("value", n);
				m.put("label", n);
				datas.add(m);
			}

			res.setDatas(datas);

		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage(e.getMessage());
			res.setType("error");
		}

		return res;
	}

	/**
	 * 获取某个报表的sql字段
	 * 
	 * @param entity
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public ResponseEntity loadQueryFields(RequestEntity entity) {

		// Returns the output fields of one named query. They are parsed from the SQL text first;
		// if parsing yields nothing, or only "*" as in "select * from t", the fields are read from
		// the datasource's result metadata instead.
		ResponseEntity res = new ResponseEntity();
		/* 将前台传递的参数放入map */
		Map params = entity.getParams();

		/* 取出系统参数 */
		String reportname = (String) params.get("reportname");
		String queryname = (String) params.get("queryname"); // 查询名称

		/* 取出报表配置文件 */
		try {
			Report report = SysManager.loadReport(reportname);

			report.getSqlNames();

			Map resultMap = new HashMap();

			String database = report.getSqlAttribute(queryname, "datasource");
			String sql = report.getSqlContent(queryname);

			List<Field> fields = SqlUtil.getFieldsFromSql(sql);
			if (fields == null
					|| (fields.size() == 1 && fields.get(0).getName()
							.equals("*"))) {
				fields = SqlUtil.getFieldsFromMetaData(database, sql);
				if (fields != null) {
					for (Field f : fields) {
						// Lower-casing and filling a blank label with the name happen only on the
						// metadata path; fields parsed from the SQL text keep their case and
						// labels.
						f.setName(f.getName().toLowerCase());
						if (f.getLabel() == null || f.getLabel().equals(""))
							f.setLabel(f.getName());
					}
				}
			}
			res.setDatas(fields);
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage(e.getMessage());
			res.setType("error");
		}

		return res;
	}

	/**
	 * 根据Excel模板生成报表
	 * <p>
	 * 传入参数( Params ) ：<br>
	 *	reportname:报表名称<br>
	 *  <br> 返回值(DataList)：
	 * 
	 *      无
	 * </p>
	 *
	 * @param entity
	 * @return
	 */
	public ResponseEntity generateFlexByExcel(RequestEntity entity) {
		// Lays out a flex report from the first sheet of the report's Excel template. The
		// template's detailrows, summaryrows and totalrows attributes give 1-based row numbers,
		// and groupcells gives 1-based columns. Rows above the first listed row become the header
		// band and rows below the last become the tail. Each cell with text becomes a positioned
		// component in its band, merged regions resize their anchor component, and the resulting
		// XML is returned in Base64. The report is not saved here.
		ResponseEntity res = new ResponseEntity();
		/* 将前台传递的参数放入map */
		Map params = entity.getParams();

		/* 取出系统参数 */
		String reportname = (String) params.get("reportname");

		if (reportname == null) {
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}

		Report report = null;
		try {
			// A load failure is only printed; report stays null and the check below returns the
			// "not found" error.
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}

		if (report == null) {
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}

		String content = report.getExcelContent();
		// The template is stored as Base64 text on the report; an empty decode result means no
		// template was imported.
		byte[] excelbyte = ByteCodeUtil.decodeFromBase64(content.getBytes());

		if (excelbyte == null || excelbyte.length == 0) {
			res.setMessage("还未导入Excel模板");
			res.setType("error");
			return res;
		}

		HSSFWorkbook wb = null;
		try {
			wb = new HSSFWorkbook(new ByteArrayInputStream(excelbyte, 0,
					excelbyte.length));
		} catch (Exception e1) {
			e1.printStackTrace();
			res.setMessage("读取Excel模板错误：" + e1.getMessage());
			res.setType("error");
			return res;
		}

		if (wb == null) {
			res.setMessage("Excel模板有错");
			res.setType("error");
			return res;
		}

		HSSFSheet sheet = wb.getSheetAt(0);

		if (sheet == null) {
			res.setMessage("Excel模板有错");
			res.setType("error");
			return res;
		}

		try {

			String detailRowsStr = report.getExcelAttribute("detailrows");
			String summaryRowsStr = report.getExcelAttribute("summaryrows");
			String totalRowsStr = report.getExcelAttribute("totalrows");
			String groupcellsStr = report.getExcelAttribute("groupcells");
			String queryname = report.getExcelAttribute("queryname");

			int minContentRow = Integer.MAX_VALUE;
			int maxContentRow = Integer.MIN_VALUE;

			// Parses a comma list such as "5, 6" into 5 and 6 while widening the content range.
			// Detail, summary and total rows all share minContentRow and maxContentRow. Entries
			// that do not parse are skipped. A null attribute makes split throw, which the final
			// catch turns into an error response.
			String[] temp = detailRowsStr.split(",");
			List details = new ArrayList();
			for (int i = 0; i < temp.length; i++) {
				if (temp[i] != null && !temp[i].equals("")) {
					try {
						int d = Integer.parseInt(temp[i].trim()); // 去除前后空格
						details.add(d);
						if (d < minContentRow)
							minContentRow = d;
						if (d > maxContentRow)
							maxContentRow = d;
					} catch (Exception e) {

					}
				}
			}

			temp = summaryRowsStr.split(",");
			List summarys = new ArrayList();
			for (int i = 0; i < temp.length; i++) {
				if (temp[i] != null && !temp[i].equals("")) {
					try {
						int d = Integer.parseInt(temp[i].trim()); // 去除前后空格
						summarys.add(d);
						if (d < minContentRow)
							minContentRow = d;
						if (d > maxContentRow)
							maxContentRow = d;
					} catch (Exception e) {

					}
				}
			}

			temp = totalRowsStr.split(",");
			List totals = new ArrayList();
			for (int i = 0; i < temp.length; i++) {
				if (temp[i] != null && !temp[i].equals("")) {
					try {
						int d = Integer.parseInt(temp[i].trim());
						totals.add(d);
						if (d < minContentRow)
							minContentRow = d;
						if (d > maxContentRow)
							maxContentRow = d;
					} catch (Exception e) {

					}
				}
			}

			temp = groupcellsStr.split(",");
			List groups = new ArrayList();
			for (int i = 0; i < temp.length; i++) {
				if (temp[i] != null && !temp[i].equals("")) {
					try {
						int d = Integer.parseInt(temp[i].trim()); // 去除前后空格
						// Converts 1-based column numbers to the 0-based indexes that
						// getColumnIndex returns; for example, "2" becomes 1.
						groups.add(d - 1);
					} catch (Exception e) {

					}
				}
			}

			int rowindex = 1;
			List<HSSFRow> headerRows = new ArrayList<HSSFRow>();
			List<HSSFRow> detailRows = new ArrayList<HSSFRow>();
			List<HSSFRow> summaryRows = new ArrayList<HSSFRow>();
			List<HSSFRow> totalRows = new ArrayList<HSSFRow>();
			List<HSSFRow> tailRows = new ArrayList<HSSFRow>();
			List<HSSFRow> footRows = new ArrayList<HSSFRow>();
			Iterator row_it = sheet.rowIterator();
			while (row_it.hasNext()) {
				HSSFRow row = (HSSFRow) row_it.next();
				// getRowNum is 0-based, so one is added to compare against the 1-based template
				// numbers; for example, row index 4 is matched as 5. If no content rows parsed,
				// min stays Integer.MAX_VALUE and max stays Integer.MIN_VALUE, so every row
				// becomes both header and tail.
				rowindex = row.getRowNum() + 1;
				if (rowindex < minContentRow) {
					headerRows.add(row);
				}
				if (rowindex > maxContentRow) {
					tailRows.add(row);
				}
				// The lists hold Integers, so indexOf boxes rowindex and compares by value. A row
				// listed in several attributes lands in each matching band, and rows inside the
				// content range that are listed nowhere are left out.
				if (details.indexOf(rowindex) >= 0)
					detailRows.add(row);
				if (summarys.indexOf(rowindex) >= 0)
					summaryRows.add(row);
				if (totals.indexOf(rowindex) >= 0)
					totalRows.add(row);

				rowindex++;
			}

			// An existing flex element is reused and only its bands are rebuilt. The title band is
			// created if missing but never cleared, so its content survives a regeneration.
			Element flexEl = report.getFlexElement();
			if (flexEl == null) {
				flexEl = DocumentHelper.createElement("flex");
			}

			Element flexContentEL = flexEl.element("content");
			if (flexContentEL == null) {
				flexContentEL = DocumentHelper
						.createElement("content");
				flexEl.add(flexContentEL);
			}
			flexContentEL.addAttribute("queryname", queryname);

			Element itemreportEL = flexContentEL
					.element("itemreport");
			if (itemreportEL == null) {
				itemreportEL = DocumentHelper
						.createElement("itemreport");
				flexContentEL.add(itemreportEL);
			}
			itemreportEL.addAttribute("queryname", queryname);

			Element titleEL = itemreportEL.element("title");
			if (titleEL == null) {
				titleEL = DocumentHelper
						.createElement("title");
				titleEL.addAttribute("height", "50");
				titleEL.addAttribute("width", "100%");
				titleEL.addAttribute("visible", "true");
				itemreportEL.add(titleEL);
			}

			Element headerEL = itemreportEL.element("header");
			if (headerEL == null) {
				headerEL = DocumentHelper
						.createElement("header");
				headerEL.addAttribute("height", "100");
				headerEL.addAttribute("width", "100%");
				headerEL.addAttribute("visible", "true");
				itemreportEL.add(headerEL);
			}
			// Each band's old components are cleared so that running the generation again replaces
			// the layout instead of appending to it.
			headerEL.clearContent();

			Element detailEL = itemreportEL.element("detail");
			if (detailEL == null) {
				detailEL = DocumentHelper
						.createElement("detail");
				detailEL.addAttribute("height", "100");
				detailEL.addAttribute("width", "100%");
				detailEL.addAttribute("visible", "true");
				itemreportEL.add(detailEL);
			}
			detailEL.clearContent();

			// The group band is only created and cleared when groupcells named at least one
			// column; otherwise groupEL stays null and all detail cells go to the detail band.
			Element groupEL = null;
			if (groups != null && groups.size() > 0) {
				groupEL = itemreportEL.element("group");
				if (groupEL == null) {
					groupEL = DocumentHelper
							.createElement("group");
					groupEL.addAttribute("height", "100");
					groupEL.addAttribute("width", "100%");
					groupEL.addAttribute("visible", "true");
					itemreportEL.add(groupEL);
				}
				groupEL.clearContent();
			}

			Element summaryEL = itemreportEL.element("summary");
			if (summaryEL == null) {
				summaryEL = DocumentHelper
						.createElement("summary");
				summaryEL.addAttribute("height", "100");
				summaryEL.addAttribute("width", "100%");
				summaryEL.addAttribute("visible", "true");
				itemreportEL.add(summaryEL);
			}
			summaryEL.clearContent();

			Element totalEL = itemreportEL.element("total");
			if (totalEL == null) {
				totalEL = DocumentHelper
						.createElement("total");
				totalEL.addAttribute("height", "100");
				totalEL.addAttribute("width", "100%");
				totalEL.addAttribute("visible", "true");
				itemreportEL.add(totalEL);
			}
			totalEL.clearContent();

			Element tailEL = itemreportEL.element("tail");
			if (tailEL == null) {
				tailEL = DocumentHelper.createElement("tail");
				tailEL.addAttribute("height", "100");
				tailEL.addAttribute("width", "100%");
				tailEL.addAttribute("visible", "true");
				itemreportEL.add(tailEL);
			}
			tailEL.clearContent();

			Element footerEL = itemreportEL.element("footer");
			if (footerEL == null) {
				footerEL = DocumentHelper
						.createElement("footer");
				footerEL.addAttribute("height", "50");
				footerEL.addAttribute("width", "100%");
				footerEL.addAttribute("visible", "true");
				itemreportEL.add(footerEL);
			}
			footerEL.clearContent();

			int default_left = 10;
			int default_top = 0;

			int contentWidth = 0;

			// Maps "row_col" (0-based) to the component made for that cell, so merged regions can
			// find their anchor component afterwards.
			Map cellElements = new HashMap();

			if (headerRows != null && headerRows.size() > 0) {
				// Header components start 20 pixels down; the other bands start at 0, or -1 for
				// detail.
				int top = default_top + 20;
				int height = 0;
				headerEL.clearContent();
				for (HSSFRow row : headerRows) {
					
					int rowheight = row.getHeight();
					rowheight = getHeightByExcel(rowheight);
					height += rowheight;
					int rownum = row.getRowNum();
					
					int left = default_left;
					Iterator cell_it = row.cellIterator();
					while (cell_it.hasNext()) {
						HSSFCell cell = (HSSFCell) cell_it.next();
						int cellnum = cell.getColumnIndex();
						int cellwidth = sheet.getColumnWidth(cellnum);
						cellwidth = getWidthByExcel(cellwidth);

						// An empty cell returns null and gets no component, but left still
						// advances past it, so later columns stay aligned with the sheet.
						Map componentParams = cellStyleToFlexStyle(cell);
						if (componentParams != null) {
							Element labelEl = createFlexComponent(left, top,
									componentParams);
							cellElements.put(rownum + "_" + cellnum, labelEl);
							headerEL.add(labelEl);
						}

						// For example, two 96-pixel columns starting at x=10 put the second
						// component at x=105, so the shared border is drawn once.
						left += cellwidth - 1; // 左边框重复，减一个像素

					}
					top += rowheight - 1; // 顶边框和底边框重复，减一个像素
					// contentWidth ends up as the right edge of the widest row across all bands
					// plus a 100-pixel margin.
					if (contentWidth < left + 100)
						contentWidth = left + 100;
				}
				// For one 20-pixel header row, top goes from 20 to 39, so the band height is 40.
				headerEL.addAttribute("height", (top + 1) + "");
			}

			if (detailRows != null && detailRows.size() > 0) {
				// Starting at -1 makes the first detail row share its top border with the band
				// edge.
				int top = default_top - 1; // 去除重复边框
				int height = 0;
				
				detailEL.clearContent();
				if (groupEL != null)
					groupEL.clearContent();
				
				for (HSSFRow row : detailRows) {
					int rowheight = row.getHeight();
					rowheight = getHeightByExcel(rowheight);
					height += rowheight;
					int rownum = row.getRowNum();
					int left = default_left;
					Iterator cell_it = row.cellIterator();
					while (cell_it.hasNext()) {
						HSSFCell cell = (HSSFCell) cell_it.next();
						int cellnum = cell.getColumnIndex();
						int cellwidth = sheet.getColumnWidth(cellnum);
						cellwidth = getWidthByExcel(cellwidth);// 通过Excel的单元格宽与flex的列宽

						Map componentParams = cellStyleToFlexStyle(cell);
						if (componentParams != null) {
							Element textEl = createFlexComponent(left, top,
									componentParams);
							cellElements.put(rownum + "_" + cellnum, textEl);
							// Cells in a groupcells column go to the group band instead of the
							// detail band; the group band's height is then set to 0 after the
							// loop.
							if (groupEL != null && groups.contains(cellnum)) {
								groupEL.add(textEl);
							} else {
								detailEL.add(textEl);
							}
						}
						left += cellwidth - 1; // 左边框重复，减一个像素

					}
					top += rowheight - 1; // 顶边框和底边框重复，减一个像素
					if (contentWidth < left + 100)
						contentWidth = left + 100;
				}
				detailEL.addAttribute("height", (top + 1) + "");
				if (groupEL != null) {
					groupEL.addAttribute("height", "" + 0);
				}
			}
			
			if (summaryRows != null && summaryRows.size() > 0) {
				int top = default_top;
				int height = 0;
				summaryEL.clearContent();
				for (HSSFRow row : summaryRows) {
					int rowheight = row.getHeight();
					rowheight = getHeightByExcel(rowheight);
					height += rowheight;
					int rownum = row.getRowNum();

					int left = default_left;
					Iterator cell_it = row.cellIterator();
					while (cell_it.hasNext()) {
						HSSFCell cell = (HSSFCell) cell_it.next();
						int cellnum = cell.getColumnIndex();
						int cellwidth = sheet.getColumnWidth(cellnum);
						cellwidth = getWidthByExcel(cellwidth);

						Map componentParams = cellStyleToFlexStyle(cell);
						if (componentParams != null) {
							Element textEl = createFlexComponent(left, top,
									componentParams);
							cellElements.put(rownum + "_" + cellnum, textEl);
							summaryEL.add(textEl);
						}
						left += cellwidth - 1; // 左边框重复，减一个像素

					}
					top += rowheight - 1; // 顶边框和底边框重复，减一个像素
					if (contentWidth < left + 100)
						contentWidth = left + 100;
				}
				// Summary starts at 0, so one 20-pixel row leaves top at 19 and a band height of
				// 21; the total and tail bands use the same +2.
				summaryEL.addAttribute("height", (top + 2) + "");
			}
			
			if (totalRows != null && totalRows.size() > 0) {
				int top = default_top;
				int height = 0;
				totalEL.clearContent();
				for (HSSFRow row : totalRows) {
					int rowheight = row.getHeight();
					rowheight = getHeightByExcel(rowheight);
					height += rowheight;
					
					int rownum = row.getRowNum();

					int left = default_left;
					Iterator cell_it = row.cellIterator();
					while (cell_it.hasNext()) {
						HSSFCell cell = (HSSFCell) cell_it.next();
						int cellnum = cell.getColumnIndex();
						int cellwidth = sheet.getColumnWidth(cellnum);
						cellwidth = getWidthByExcel(cellwidth);

						Map componentParams = cellStyleToFlexStyle(cell);
						if (componentParams != null) {
							Element textEl = createFlexComponent(left, top,
									componentParams);
							cellElements.put(rownum + "_" + cellnum, textEl);
							totalEL.add(textEl);
						}
						left += cellwidth - 1; // 左边框重复，减一个像素

					}
					top += rowheight - 1; // 顶边框和底边框重复，减一个像素
					if (contentWidth < left + 100)
						contentWidth = left + 100;
				}
				totalEL.addAttribute("height", (top + 2) + "");
			}

			if (tailRows != null && tailRows.size() > 0) {
				int top = default_top;
				int height = 0;
				tailEL.clearContent();
				for (HSSFRow row : tailRows) {	
					int rowheight = row.getHeight();
					rowheight = getHeightByExcel(rowheight);
					height += rowheight;
					int rownum = row.getRowNum();

					int left = default_left;
					Iterator cell_it = row.cellIterator();
					while (cell_it.hasNext()) {
						HSSFCell cell = (HSSFCell) cell_it.next();
						int cellnum = cell.getColumnIndex();
						int cellwidth = sheet.getColumnWidth(cellnum);
						cellwidth = getWidthByExcel(cellwidth);

						Map componentParams = cellStyleToFlexStyle(cell);
						if (componentParams != null) {
							Element textEl = createFlexComponent(left, top,
									componentParams);
							cellElements.put(rownum + "_" + cellnum, textEl);
							tailEL.add(textEl);
						}
						left += cellwidth - 1; // 左边框重复，减一个像素

					}
					top += rowheight - 1; // 顶边框和底边框重复，减一个像素
					if (contentWidth < left + 100)
						contentWidth = left + 100;
				}
				tailEL.addAttribute("height", (top + 2) + "");
			}

			// 合并单元格范围修正
			for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
				CellRangeAddress cellAddress = sheet.getMergedRegion(i);

				int firstRow = cellAddress.getFirstRow();
				int firstCol = cellAddress.getFirstColumn();
				int lastRow = cellAddress.getLastRow();
				int lastCol = cellAddress.getLastColumn();

				Object cel = cellElements.get(firstRow + "_" + firstCol);
				if (cel != null) {
					Element cellElement = (Element) cel;

					int h = 0;
					for (int r = firstRow; r <= lastRow; r++) {
						int rh = sheet.getRow(r).getHeight();
						h += (getHeightByExcel(rh) - 1);
					}

					if (cellElement.attribute("height") != null && h > 0)
						cellElement.attribute("height").setValue((h + 1) + "");

					int w = 0;
					for (int c = firstCol; c <= lastCol; c++) {
						int cw = sheet.getColumnWidth(c);
						w += (getWidthByExcel(cw) - 1);
					}

					if (cellElement.attribute("width") != null && w > 0)
						cellElement.attribute("width").setValue((w + 1) + "");

				}

			}

			// The container width is written on both the content and itemreport elements so either
			// level can size its canvas.
			flexContentEL.addAttribute("containerWidth", contentWidth + "");
			itemreportEL.addAttribute("containerWidth", contentWidth + "");

			String resContent = "";
			if (flexEl != null) {
				resContent = flexEl.asXML();
			}

			res.setMessageBase64(true);
			byte[] base64 = ByteCodeUtil.encodeToBase64(resContent
					.getBytes("UTF-8"));
			res.setMessage(new String(base64));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("Base64转化错误：" + e.getMessage());
		} catch (Exception e) {
			res.setType("error");
			res.setMessage("生成报表错误：" + e.getMessage());
		}
		return res;
	}

	/**
	 * POI row heights are in twentieths of a point, so dividing by 15 gives pixels at 96 dpi; for
	 * example, 300 (15 pt) gives 20 px. Integer division truncates.
	 */
	private int getHeightByExcel(int h) {
		return h / 15; // 将Excel行高粗略换算为像素
	}
	
	/**
	 * POI column widths are in 1/256 of a character width. The width is truncated to whole
	 * characters first and then multiplied by 12; for example, both 2048 and 2300 give 8
	 * characters, or 96 px.
	 */
	private int getWidthByExcel(int w) {
		return (w / 256) * 12; // 将Excel列宽粗略换算为像素
	}
	
	/**
	 * Turns one cell into component attributes: text, type, id, dataField, size, alignment and
	 * font. It returns null when the cell has no text, which callers use to skip the cell. Numeric
	 * cells that hold whole numbers lose the fraction, so 3.0 becomes "3" while 2.5 stays "2.5".
	 * Any other cell type is read as a string, and a cell that cannot be read leaves text "" and
	 * so returns null.
	 */
	private Map<String, String> cellStyleToFlexStyle(HSSFCell cell) {
		Map<String, String> params = new HashMap<String, String>();
		CellStyle style = cell.getCellStyle();
		HSSFRow row = cell.getRow();
		HSSFSheet sheet = cell.getSheet();
		HSSFWorkbook workbook = cell.getSheet().getWorkbook();
		int rownum = cell.getRow().getRowNum();
		int celnum = cell.getColumnIndex();

		String text = "";
		try {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
				// 数字
				double v = cell.getNumericCellValue();
				// intValue truncates toward zero, so comparing the result with the original double
				// detects whole numbers.
				int iv = Double.valueOf(v).intValue();
				if(v == iv)
					text = iv + "";
				else 
					text = v + "";
			} else {
				text = cell.getStringCellValue();
			}
		} catch (Exception e) {
			// 非法类型，目前只支持数字和字符串
		}
		params.put("text", text);

		if (params.get("text") != null && !params.get("text").equals("")) {
			String type = "label";
			// Wrapped cells become "textarea" components and others "label"; the id combines type
			// and 0-based position, such as "label_3_2".
			if (style.getWrapText()) {
				// 自动换行
				params.put("wrapText", "true");
				type = "textarea";
			} else {
				//不自动换行
				params.put("wrapText", "false");
			}

			params.put("type", type);
			String id = type + "_" + rownum + "_" + celnum;
			params.put("id", id);
		} else {
			return null;
		}

		// Finds the bound field from the cell text. With no "$", the result is "". For $F{...} or
		// $P{...}, the first such name is used; for example, "Qty: $F{qty}" gives "qty". For $SUM,
		// $AVG, $MAX or $MIN, the whole text is kept. Any other "$" text gives null, and
		// createFlexComponent then leaves dataField off.
		String dataField = text;
		String f = dataField;
		if(f.indexOf("$") < 0)
			f = "";
		else if(f.indexOf("$F{") >=0){
			int st = f.indexOf("$F{");
			int ed = f.indexOf("}", st+1);
			f = f.substring(st, ed);	
			
			f = f.replace("$F{","").replace("}", "");
		} else if(f.indexOf("$P{") >=0){
			int st = f.indexOf("$P{");
			int ed = f.indexOf("}", st+1);
			f = f.substring(st, ed);	
			
			f = f.replace("$P{","").replace("}", "");
		} else if(f.indexOf("$SUM{") >=0 || f.indexOf("$AVG{") >=0 
				|| f.indexOf("$MAX{") >=0 || f.indexOf("$MIN{") >=0){
			// 统计函数保留原文本
		} else {
			f = null;
		}
		
		params.put("dataField", f);

		int celwidth = sheet.getColumnWidth(celnum);
		int width = getWidthByExcel(celwidth);
		params.put("width", width + "");

		int rowheight = row.getHeight();
		int height = getHeightByExcel(rowheight);
		params.put("height", height + "");

		// Alignments other than left, center and right, such as general or justify, fall back to
		// center; the vertical switch below falls back to middle in the same way.
		switch (style.getAlignment()) {
		case HSSFCellStyle.ALIGN_LEFT:
			params.put("align", "left");
			break;
		case HSSFCellStyle.ALIGN_CENTER:
			params.put("align", "center");
			break;
		case HSSFCellStyle.ALIGN_RIGHT:
			params.put("align", "right");
			break;
		default:
			params.put("align", "center");
			break;
		}

		switch (style.getVerticalAlignment()) {
		case HSSFCellStyle.VERTICAL_TOP:
			params.put("valign", "top");
			break;
		case HSSFCellStyle.VERTICAL_CENTER:
			params.put("valign", "middle");
			break;
		case HSSFCellStyle.VERTICAL_BOTTOM:
			params.put("valign", "bottom");
			break;
		default:
			params.put("valign", "middle");
			break;
		}

		// createFlexComponent later sets backgroundColor again, and dom4j's addAttribute replaces
		// an existing value, so its fixed value is what reaches the XML.
		params.put("backgroundColor", style.getFillBackgroundColor() + "");

		if (style.getFontIndex() >= 0) {
			HSSFFont font = workbook.getFontAt(style.getFontIndex());
			// Two is added to the Excel point size; for example, a 10 pt font becomes fontSize
			// "12".
			String fontSize = (font.getFontHeightInPoints() + 2) + "";
			params.put("fontSize", fontSize);

			if(32767 == font.getColor())
				params.put("fontColor", "0x333333"); //默认黑色
			else if(10 == font.getColor())
				params.put("fontColor", "0xFF0000"); //红色
			else {
				// Other font colours are looked up in the workbook's palette, and each RGB part is
				// padded to two hex digits; for example, (255, 0, 8) becomes "0xff0008".
				HSSFColor color = workbook.getCustomPalette().getColor(font.getColor());
				short[] t = color.getTriplet();
				String r = StringUtils.leftPad(Integer.toHexString(t[0]), 2, "0");
				String g = StringUtils.leftPad(Integer.toHexString(t[1]), 2, "0");
				String b = StringUtils.leftPad(Integer.toHexString(t[2]), 2, "0");
				
				
				params.put("fontColor", "0x"+r+g+b);
			}
			
			if(font.getBoldweight() == HSSFFont.BOLDWEIGHT_BOLD)
				params.put("fontBold", "true");
			else
				params.put("fontBold", "false");
			
			if(font.getItalic())
				params.put("fontItalic", "true");
			else
				params.put("fontItalic", "false");
			
			if(font.getUnderline() == HSSFFont.U_NONE)
				params.put("fontUnderline", "false");
			else
				params.put("fontUnderline", "true");
			
			String fontFamily = font.getFontName();
			if(fontFamily != null)
				params.put("fontFamily", fontFamily);
		}
		
		return params;
	}
 
	/**
	 * Creates an element named after params' type (default "label") and copies every non-null
	 * param except type as an attribute. Position and fixed border and background attributes are
	 * set afterwards, so they override any param with the same name.
	 */
	private Element createFlexComponent(int x, int y, Map<String, String> params) {

		String type = params.get("type");
		if (type == null)
			type = "label";

		Element e = DocumentHelper.createElement(type);

		for (String key : params.keySet()) {
			if (key == null || params.get(key) == null)
				continue;
			if (key.equals("type"))
				continue;
			e.addAttribute(key, params.get(key));
		}

		e.addAttribute("x", x + "");
		e.addAttribute("y", y + "");

		e.addAttribute("borderWeight", "1");
		e.addAttribute("borderStyle", "solid");
		e.addAttribute("borderVisible", "true");
		e.addAttribute("borderColor", "11184810");
		e.addAttribute("cornerRadius", "0");
		e.addAttribute("backgroundColor", "16777215");
		e.addAttribute("backgroundAlpha", "0");
		e.addAttribute("allowMove", "true");
		e.addAttribute("editable", "false");

		return e;
	}

	/**
	 * 通用调用函数<br>
	 * 按参数op指定的方法名，通过反射调用本类中对应的方法
	 * 
	 * @param entity
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ResponseEntity flex(RequestEntity entity) {
		// With no params map there is nothing to dispatch, so no response is returned.
		if (entity.getParams() == null)
			return null;

		String op = (String) entity.getParams().get("op");
		// The op can also come from the first map in datas, which is where the upload-style calls
		// put their values.
		if (op == null && entity.getDatas().size() > 0) {
			op = (String) ((Map) entity.getDatas().get(0)).get("op");
		}

		try {

			// getMethod only finds public methods with a single RequestEntity parameter, so only
			// such methods on this class or its superclasses can be reached by op.
			Method m = this.getClass().getMethod(op, RequestEntity.class);
			if (m == null)
				return null;

			Object res = m.invoke(this, entity);
			if (res == null)
				return null;

			return (ResponseEntity) res;
		} catch (SecurityException e) {
			// Every reflection failure, including an exception thrown inside the called method, is
			// printed and ends in a null response.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;
	}

}
