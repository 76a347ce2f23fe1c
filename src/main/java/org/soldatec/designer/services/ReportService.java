/*
 * Handles requests that browse and edit report definitions. Each public method takes a
 * RequestEntity, reads its params map and sometimes its datas rows, and answers with a
 * ResponseEntity whose datas, message and type carry the result or an error text. Most editing
 * methods follow one sequence: load the report through SysManager.loadReport (or a session-bound
 * ReportManagerBean), stop with an error if it is missing, change it in memory through Report
 * setters, then persist it with SysManager.saveReport. The tree methods flatten slash-separated
 * group paths into a TreeNode list linked by parent ids. The rest move query, field, condition,
 * HTML and binary template content between the client and the report, encoding binaries as Base64,
 * converting between Excel templates and HTML rows, and writing a PDF summary with iText; no state
 * is kept between calls.
 */
package org.soldatec.designer.services;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.html.Condition;
import org.soldatec.core.html.Querypage;
import org.soldatec.crud.common.AbstractService;
import org.soldatec.crud.common.CommonCrudService;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.upload.UploadBean;
import org.soldatec.crud.util.MessageUtil;
import org.soldatec.datasource.db.Field;
import org.soldatec.datasource.db.util.SqlUtil;
import org.soldatec.designer.admin.LoginStateAdmin;
import org.soldatec.designer.beans.ReportManagerBean;
import org.soldatec.exception.ZReportException;
import org.soldatec.json.TreeNode;
import org.soldatec.log.LogHelper;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.DateUtil;
import org.soldatec.util.TempFileUtil;
import org.soldatec.util.Type_data;
import org.soldatec.util.XmlBeanUtil;

public class ReportService extends AbstractService{

	/**
	 * Returns null; the class answers only through its named public methods, each of which reads
	 * the same RequestEntity and builds its own ResponseEntity.
	 */
	@Override
	public ResponseEntity execute(RequestEntity entity) {
		return null;
	}
	
	public ResponseEntity loadAllReportGroups(RequestEntity entity){
		// A new ReportManagerBean is made per call and handed the caller's session id before it is
		// queried, so the bean answers for that session; the group list comes back unchanged in
		// datas.
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		List gs = bean.getAllReportGroups();
		ResponseEntity res = new ResponseEntity();
		res.setDatas(gs);
		return res;
	}
	
	public ResponseEntity loadReportGroups(RequestEntity entity){
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		// Same flow as loadAllReportGroups, but asks the bean for getReportGroups instead of
		// getAllReportGroups.
		List gs = bean.getReportGroups();
		ResponseEntity res = new ResponseEntity();
		res.setDatas(gs);
		return res;
	}
	
	public ResponseEntity loadReports(RequestEntity entity){
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		
		// groupid is taken from the request as-is; when the parameter is absent it is null and is
		// still passed to getReports.
		String groupid = (String) entity.getParams().get("groupid");
		
		List reports = bean.getReports(groupid);
		ResponseEntity res = new ResponseEntity();
		res.setDatas(reports);
		return res;
	}
	
	public ResponseEntity loadAllReports(RequestEntity entity){
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		
		String groupid = (String) entity.getParams().get("groupid");
				
		// Differs from loadReports only in calling getAllReports instead of getReports.
		List reports = bean.getAllReports(groupid);
		ResponseEntity res = new ResponseEntity();
		res.setDatas(reports);
		return res;
	}
	
	/**
	 * Flattens every report from getAllReports into a TreeNode list: group nodes for each level of
	 * a slash-separated group path, then one leaf per report, linked by parent ids rather than by
	 * nesting.
	 */
	public ResponseEntity loadAllReportsTree(RequestEntity entity){
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");	
		
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		List reports = bean.getAllReports(null);
		
		List<String> groups = new ArrayList<String>();
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		int groupid = 0;
		for(Iterator it = reports.iterator();it.hasNext();){
			Report r = (Report) it.next();
			// With a reportname given, a report is skipped only when the text appears,
			// case-insensitively, in none of title, desc or group; a null reportname keeps every
			// report, and an empty one also keeps all because indexOf of an empty string is 0.
			if(reportname != null && 
				r.getTitle().toLowerCase().indexOf(reportname.toLowerCase()) < 0 &&
				r.getDesc().toLowerCase().indexOf(reportname.toLowerCase()) < 0 &&
				r.getGroup().toLowerCase().indexOf(reportname.toLowerCase()) < 0){
				continue;
			}
			String group = r.getGroup();
			// A blank or missing group is normalised to null so the report becomes a top-level
			// leaf.
			if(group == null || group.trim().equals("")){
				group = null;
			}
			if(group != null){
				String[] groupArr = group.split("/");
				// groupid counts reports whose group has a single segment and decides open or
				// closed below. Example with groups A, A/B, C in that order: A makes groupid 1 so
				// group_A is open; A/B leaves it at 1 so group_A/B is open too; C raises it to 2
				// so group_C is closed. Nodes built before any single-segment group are closed
				// since groupid is still 0.
				if(groupArr.length == 1){
					groupid++;
				}
				String parent = null;
				String groupStr = "";
				// Walks the path building its prefixes: for Sales/North, groupStr becomes Sales
				// then Sales/North, giving node ids group_Sales and group_Sales/North.
				for(int i=0;i<groupArr.length;i++){
					if(groupStr.length() > 0){
						groupStr += "/";
					}
					groupStr += groupArr[i];
					// groups holds every prefix already emitted, so a group shared by several
					// reports yields one node, created when the first such report is reached.
					if(!groups.contains(groupStr)){
						TreeNode groupNode = new TreeNode();
						groupNode.setId("group_" + groupStr);
						groupNode.setText(groupArr[i]);
						// parent holds the previous prefix without the group_ prefix; it gets the
						// prefix only here and is reset to the raw prefix after each step, so the
						// prefix is never doubled. The first segment keeps a null parent and sits
						// at the root.
						if(parent != null){
							parent = "group_" + parent;
						}
						groupNode.setParent(parent);
						groupNode.setState(groupid == 1 ? "open":"closed");
						Map atr = new HashMap();
						atr.put("group", groupStr);
						
						groupNode.setAttributes(atr);
						nodes.add(groupNode);
						groups.add(groupStr);
					}
					parent = groupStr;
				}
			}
			// The leaf uses the report name as its id and hangs under the node of its full group
			// path, the deepest group node made above.
			TreeNode node = new TreeNode();
			node.setId(r.getName());
			node.setText(r.getTitle());
			String parent = group;
			
			if(group != null){
				parent = "group_" + parent;
			}
			node.setParent(parent);
			node.setIconCls(r.getIcon());
			Map atr = new HashMap();
			// Attributes carry the report's metadata for the client; the title is stored under
			// both text and title, the name under id, name and reportname.
			atr.put("path", r.getFilename());
			atr.put("id", r.getName());
			atr.put("name", r.getName());
			atr.put("reportname", r.getName());
			atr.put("order", r.getOrder());
			atr.put("visiable", r.getVisiable());
			atr.put("text", r.getTitle());
			atr.put("title", r.getTitle());
			atr.put("desc", r.getDesc());
			atr.put("group", r.getGroup());
			// Only icon and image are replaced by an empty string when null; desc, group and the
			// other values pass through as they are.
			atr.put("icon", r.getIcon() == null ? "" : r.getIcon());
			atr.put("image", r.getImage() == null ? "" : r.getImage());
			node.setAttributes(atr);
			nodes.add(node);
		}
		ResponseEntity res = new ResponseEntity();
		res.setDatas(nodes);
		return res;
	}
	
	/**
	 * Reads the report types from reporttypes.xml, looked up relative to this class's package, on
	 * every call. Each child element of the root's types element becomes one map of its XML
	 * attributes keyed by attribute name. A parse failure is printed and the list built so far,
	 * possibly empty, is returned.
	 */
	private List<Map> getReportTypes() {
		InputStream is = null;
		List<Map> res = new ArrayList<Map>();
		try {
			is = ReportService.class.getResourceAsStream("reporttypes.xml");
			SAXReader r = new SAXReader();
			Document doc = r.read(is);
			Element root = doc.getRootElement();
			Element types = root.element("types");
			List<Element> typeList = types.elements();
			// Element order in the file is kept; the designer trees treat the first map as the
			// base attributes of a report node and read id, title, page and icon from each map.
			for(Element el:typeList){
				Map typeMap = new HashMap();
				List<Attribute> attrList = el.attributes();
				for(Attribute attr:attrList){
					String name = attr.getName();
					String value = attr.getValue();
					typeMap.put(name, value);
				}
				res.add(typeMap);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}finally{
			// The stream is closed in finally so it is released even when parsing fails.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	// parses a stored html template without resolving any DOCTYPE or external entities
	private static Document parseHtmlContent(String text) throws DocumentException, SAXException {
		// A fresh reader per call, so the feature set below applies only to this parse.
		SAXReader reader = new SAXReader();
		// With this Xerces feature on, any input containing a DOCTYPE declaration makes the read
		// throw, so no DTD or entity declaration in the template is processed.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// The text must be well-formed XML with a single root; callers wrap the stored template in
		// an html element for that, and any other input surfaces as DocumentException.
		return reader.read(new StringReader(text));
	}
	
	// true when the file lies inside the given directory
	private static boolean isInsideDir(File f, String dir) {
		try {
			// Canonical paths resolve dot-dot segments and symbolic links, so a template value
			// such as ../x is judged by where it really points.
			String base = new File(dir).getCanonicalPath();
			// The trailing separator stops prefix matches on sibling names: with base /srv/web/,
			// the file /srv/webold/a.xls fails startsWith, while /srv/web/t/a.xls passes.
			if(!base.endsWith(File.separator)){
				base += File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If either path cannot be resolved the file counts as outside, and the download
			// methods then return no file.
			return false;
		}
	}
	
	/**
	 * Builds the designer tree from getAllReports: like loadAllReportsTree, but a blank filter
	 * counts as no filter, reports lacking a name or report element are skipped, every group node
	 * starts closed and is tagged type group, and each report node gets one child per report type
	 * from getReportTypes.
	 */
	public ResponseEntity loadAllReportsTreeForDesigner(RequestEntity entity){
		List<Map> types = getReportTypes();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");	
		// A filter of only spaces becomes null; without this it would hide every report whose
		// title, desc and group lack that run of spaces.
		if(reportname != null && reportname.trim().equals("")){
			reportname = null;
		}
		
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		List reports = bean.getAllReports(null);
		
		List<String> groups = new ArrayList<String>();
		List<TreeNode> nodes = new ArrayList<TreeNode>();
			
		int groupid = 0;
		for(Iterator it = reports.iterator();it.hasNext();){
			Report r = (Report) it.next();
			// Reports without a name or report element are left out, since the name becomes the
			// node id and the parent of the type children.
			if(r.getName() == null || r.getReportElement() == null){
				continue;
			}
			if(reportname != null && 
					r.getTitle().toLowerCase().indexOf(reportname.toLowerCase()) < 0 &&
					r.getDesc().toLowerCase().indexOf(reportname.toLowerCase()) < 0 &&
					r.getGroup().toLowerCase().indexOf(reportname.toLowerCase()) < 0){
					continue;
			}
			String group = r.getGroup();
			if(group == null || group.trim().equals("")){
				group = null;
			}
			if(group != null){
				String[] groupArr = group.split("/");
				String parent = null;
				String groupStr = "";
				for(int i=0;i<groupArr.length;i++){
					if(groupStr.length() > 0){
						groupStr += "/";
					}
					groupStr += groupArr[i];
					// Each group prefix is emitted once; unlike loadAllReportsTree, the state does
					// not depend on position and every group node is created closed.
					if(!groups.contains(groupStr)){
						groupid++;
						TreeNode groupNode = new TreeNode();
						groupNode.setId("group_" + groupStr);
						groupNode.setText(groupArr[i]);
						if(parent != null){
							parent = "group_" + parent;
						}
						groupNode.setParent(parent);
						groupNode.setState("closed");
						Map atr = new HashMap();
						atr.put("group", groupStr);
						atr.put("type", "group");
						groupNode.setAttributes(atr);
						nodes.add(groupNode);
						groups.add(groupStr);
					}
					parent = groupStr;
				}
			}
			TreeNode node = new TreeNode();
			node.setId(r.getName());
			node.setText(r.getTitle());
			String parent = group;
			
			if(group != null){
				parent = "group_" + parent;
			}
			node.setParent(parent);
			// An empty or null icon falls back to the icon-report class for display; the raw
			// value, possibly null, is still stored under the icon attribute below.
			node.setIconCls(r.getIcon() == null || r.getIcon().equals("") ? "icon-report":r.getIcon());
			// The report node starts closed because the type children hang under it.
			node.setState("closed");
			Map atr = new HashMap();
			// The first report type's attributes are copied in first, so the report node carries
			// that type's keys; every put that follows overrides a clashing key, for example a
			// type id or title is replaced by the report's name and title.
			if(types.size()>0){
				atr.putAll(types.get(0));
			}
			atr.put("type", "report");
			atr.put("path", r.getFilename());
			atr.put("id", r.getName());
			atr.put("name", r.getName());
			atr.put("reportname", r.getName());
			atr.put("reporttitle", r.getTitle());
			atr.put("order", r.getOrder());
			atr.put("visiable", r.getVisiable());
			atr.put("text", r.getTitle());
			atr.put("title", r.getTitle());
			atr.put("desc", r.getDesc());
			atr.put("group", r.getGroup());
			atr.put("icon", r.getIcon());
			atr.put("image", r.getImage() == null ? "" : r.getImage());
			atr.put("author", r.getAuthor());
			atr.put("createtime", r.getCreatetime());
			atr.put("updatetime", r.getUpdatetime());
			node.setAttributes(atr);
			nodes.add(node);
			// For each type a child with id reportname_typeid is added under the report, e.g.
			// report sales and a type with id t1 give sales_t1. Its attributes are the type's own
			// map plus reportname, reporttitle and group of the owning report.
			for(Map m:types){
				String id = (String)m.get("id");
				String title = (String)m.get("title");
				String page = (String)m.get("page");
				String icon = (String)m.get("icon");
				
				TreeNode node_types = new TreeNode();
				node_types.setId(r.getName()+"_"+id);
				node_types.setText(title);
				node_types.setParent(r.getName());
				node_types.setIconCls(icon);
				Map attr_types = new HashMap();
				attr_types.putAll(m);
				attr_types.put("reportname", r.getName());
				attr_types.put("reporttitle", r.getTitle());
				attr_types.put("group", r.getGroup());
				node_types.setAttributes(attr_types);
				nodes.add(node_types);
			}
		}
		
		ResponseEntity res = new ResponseEntity();
		res.setDatas(nodes);
		return res;
	}
	
	/**
	 * Same tree as loadAllReportsTreeForDesigner, built from bean.getReports(null) instead of
	 * getAllReports(null); group, report and type nodes follow the same rules.
	 */
	public ResponseEntity loadReportsTreeForDesigner(RequestEntity entity){
		List<Map> types = getReportTypes();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");	
		if(reportname != null && reportname.trim().equals("")){
			reportname = null;
		}
		
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		List reports = bean.getReports(null);
		
		List<String> groups = new ArrayList<String>();
		List<TreeNode> nodes = new ArrayList<TreeNode>();
			
		int groupid = 0;
		for(Iterator it = reports.iterator();it.hasNext();){
			Report r = (Report) it.next();
			// Same skip rule: a report needs both a name and a report element to appear.
			if(r.getName() == null || r.getReportElement() == null){
				continue;
			}
			if(reportname != null && 
					r.getTitle().toLowerCase().indexOf(reportname.toLowerCase()) < 0 &&
					r.getDesc().toLowerCase().indexOf(reportname.toLowerCase()) < 0 &&
					r.getGroup().toLowerCase().indexOf(reportname.toLowerCase()) < 0){
					continue;
			}
			String group = r.getGroup();
			if(group == null || group.trim().equals("")){
				group = null;
			}
			if(group != null){
				String[] groupArr = group.split("/");
				String parent = null;
				String groupStr = "";
				for(int i=0;i<groupArr.length;i++){
					if(groupStr.length() > 0){
						groupStr += "/";
					}
					groupStr += groupArr[i];
					if(!groups.contains(groupStr)){
						groupid++;
						TreeNode groupNode = new TreeNode();
						groupNode.setId("group_" + groupStr);
						groupNode.setText(groupArr[i]);
						if(parent != null){
							parent = "group_" + parent;
						}
						groupNode.setParent(parent);
						groupNode.setState("closed");
						Map atr = new HashMap();
						atr.put("group", groupStr);
						atr.put("type", "group");
						groupNode.setAttributes(atr);
						nodes.add(groupNode);
						groups.add(groupStr);
					}
					parent = groupStr;
				}
			}
			TreeNode node = new TreeNode();
			node.setId(r.getName());
			node.setText(r.getTitle());
			String parent = group;
			
			if(group != null){
				parent = "group_" + parent;
			}
			node.setParent(parent);
			node.setIconCls(r.getIcon() == null || r.getIcon().equals("") ? "icon-report":r.getIcon());
			node.setState("closed");
			Map atr = new HashMap();
			// As in the all-reports variant, the first type's attributes form the base layer and
			// are overwritten by the report's own keys.
			if(types.size()>0){
				atr.putAll(types.get(0));
			}
			atr.put("type", "report");
			atr.put("path", r.getFilename());
			atr.put("id", r.getName());
			atr.put("name", r.getName());
			atr.put("reportname", r.getName());
			atr.put("reporttitle", r.getTitle());
			atr.put("order", r.getOrder());
			atr.put("visiable", r.getVisiable());
			atr.put("text", r.getTitle());
			atr.put("title", r.getTitle());
			atr.put("desc", r.getDesc());
			atr.put("group", r.getGroup());
			atr.put("icon", r.getIcon());
			atr.put("image", r.getImage() == null ? "" : r.getImage());
			atr.put("author", r.getAuthor());
			atr.put("createtime", r.getCreatetime());
			atr.put("updatetime", r.getUpdatetime());
			node.setAttributes(atr);
			nodes.add(node);
			// One child per report type, with id reportname_typeid and the report name as parent.
			for(Map m:types){
				String id = (String)m.get("id");
				String title = (String)m.get("title");
				String page = (String)m.get("page");
				String icon = (String)m.get("icon");
				
				TreeNode node_types = new TreeNode();
				node_types.setId(r.getName()+"_"+id);
				node_types.setText(title);
				node_types.setParent(r.getName());
				node_types.setIconCls(icon);
				Map attr_types = new HashMap();
				attr_types.putAll(m);
				attr_types.put("reportname", r.getName());
				attr_types.put("reporttitle", r.getTitle());
				attr_types.put("group", r.getGroup());
				node_types.setAttributes(attr_types);
				nodes.add(node_types);
			}
		}
		
		ResponseEntity res = new ResponseEntity();
		res.setDatas(nodes);
		return res;
	}
	
	/**
	 * Builds a viewing tree from getReports(null): hidden reports are dropped, groups follow the
	 * same path splitting and open/closed counting as loadAllReportsTree, and each leaf gets a
	 * method attribute of query or html.
	 */
	public ResponseEntity loadReportsTree(RequestEntity entity){
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");	
		
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		List reports = bean.getReports(null);
		
		List<String> groups = new ArrayList<String>();
		List<TreeNode> nodes = new ArrayList<TreeNode>();
			
		int groupid = 0;
		for(Iterator it = reports.iterator();it.hasNext();){
			Report r = (Report) it.next();
			// A report is skipped if its visiable value is exactly 0 or false, or if the filter is
			// set and matches none of title, desc or group; a null visiable counts as visible.
			if((r.getVisiable() != null && (r.getVisiable().equals("0") || r.getVisiable().equals("false"))) ||
				(reportname != null && r.getTitle().toLowerCase().indexOf(reportname.toLowerCase()) < 0 &&
				r.getDesc().toLowerCase().indexOf(reportname.toLowerCase()) < 0 &&
				r.getGroup().toLowerCase().indexOf(reportname.toLowerCase()) < 0)){
				continue;
			}
			String group = r.getGroup();
			// An all-blank group becomes null, making the report a top-level leaf.
			if(group.trim().equals("")){
				group = null;
			}
			if(group != null){
				String[] groupArr = group.split("/");
				// groupid counts single-segment groups; nodes created while it equals 1 start open
				// and later ones closed, as traced in loadAllReportsTree.
				if(groupArr.length == 1){
					groupid++;
				}
				String parent = null;
				String groupStr = "";
				for(int i=0;i<groupArr.length;i++){
					if(groupStr.length() > 0){
						groupStr += "/";
					}
					groupStr += groupArr[i];
					if(!groups.contains(groupStr)){
						TreeNode groupNode = new TreeNode();
						groupNode.setId("group_" + groupStr);
						groupNode.setText(groupArr[i]);
						groupNode.setState(groupid == 1 ? "open":"closed");
						if(parent != null){
							parent = "group_" + parent;
						}
						groupNode.setParent(parent);
						Map atr = new HashMap();
						atr.put("group", groupStr);
						groupNode.setAttributes(atr);
						nodes.add(groupNode);
						groups.add(groupStr);
					}
					parent = groupStr;
				}
			}
			TreeNode node = new TreeNode();
			node.setId(r.getName());
			node.setText(r.getTitle());
			String parent = group;
			
			if(group != null){
				parent = "group_" + parent;
			}
			node.setParent(parent);
			node.setIconCls(r.getIcon());
			Map atr = new HashMap();
			atr.put("path", r.getFilename());
			atr.put("id", r.getName());
			atr.put("name", r.getName());
			atr.put("reportname", r.getName());
			atr.put("order", r.getOrder());
			atr.put("visiable", r.getVisiable());
			atr.put("text", r.getTitle());
			atr.put("title", r.getTitle());
			atr.put("icon", r.getIcon() == null ? "" : r.getIcon());
			atr.put("image", r.getImage() == null ? "" : r.getImage());
			atr.put("desc", r.getDesc());
			atr.put("group", r.getGroup());
			atr.put("author", r.getAuthor());
			atr.put("createtime", r.getCreatetime());
			atr.put("updatetime", r.getUpdatetime());
			// method is query only when the report has a query page with at least one condition; a
			// missing query page, a null list or an empty list all give html.
			if(r.getQuerypage() != null 
					&& r.getQuerypage().getConditions() != null 
					&& r.getQuerypage().getConditions().size() > 0){
				atr.put("method", "query");
			}else{
				atr.put("method", "html");
			}
			node.setAttributes(atr);
			nodes.add(node);
		}
		ResponseEntity res = new ResponseEntity();
		res.setDatas(nodes);
		return res;
	}
	
	/**
	 * Lists the report's named SQL queries, one map per name with datasource, comments, type and
	 * content; the datasource attribute is returned under the key database, the same key
	 * saveReportQuerys reads back.
	 */
	public ResponseEntity loadReportQuerys(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			// A load failure is only printed and then handled like a missing report, giving the
			// not-found error; the other load-and-check methods follow the same pattern.
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("找不到报表");
			res.setType("error");
			return res;
		}
		List<Map> datas = new ArrayList<Map>();
		// Rows follow the order of getSqlNames, and every row repeats the report name.
		List<String> nameList = report.getSqlNames();
		for(String name:nameList){
			String database = report.getSqlAttribute(name, "datasource");
			String comments = report.getSqlAttribute(name, "comments");
			String type = report.getSqlAttribute(name, "type");
			String content = report.getSqlContent(name);
			Map row = new HashMap();
			row.put("reportname", reportname);
			row.put("name", name);
			row.put("database", database);
			row.put("comments", comments);
			row.put("type", type);
			row.put("content", content);
			datas.add(row);
		}
		res.setDatas(datas);
		return res;
	}
	
	/**
	 * Deletes one named query and saves the report; the name is taken as given, and the save runs
	 * whether or not a query of that name existed.
	 */
	public ResponseEntity removeReportQuerys(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("报表名称为空");
			res.setType("error");
			return res;
		}
		String name = (String) params.get("name");
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("找不到报表");
			res.setType("error");
			return res;
		}
		// delSql changes only the in-memory report; nothing is persisted until saveReport
		// succeeds.
		report.delSql(name);
		
		try {
			SysManager.saveReport(report);
			res.setMessage("删除成功");
			res.setType("info");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage("删除失败");
			res.setType("error");
		}
		return res;
	}
	
	/**
	 * Creates or updates one named query: the content is trimmed and loses one trailing semicolon,
	 * then the existing SQL element is updated in place or a new one is added, and the report is
	 * saved.
	 */
	public ResponseEntity saveReportQuerys(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("报表名称为空");
			res.setType("error");
			return res;
		}
		
		String name = (String) params.get("name");
		String database = (String) params.get("database");
		String content = (String) params.get("content");
		String comments = (String) params.get("comments");
		String type = (String) params.get("type");		
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("找不到报表");
			res.setType("error");
			return res;
		}
		Element el = report.getSqlElement(name);
		// content is a required parameter here: it is trimmed before any check.
		String sql = content.trim();
		
		// Only one trailing semicolon is removed: select 1; becomes select 1, while a;; becomes
		// a;. Semicolons elsewhere are kept.
		if(sql != null
				&&!sql.equals("")
				&&sql.lastIndexOf(";") == sql.length() - 1){
			sql = sql.substring(0, sql.length() - 1);
		}
		
		// When a query of that name exists, its text is replaced and its datasource, comments and
		// type attributes are set from the request; otherwise addSql creates it from the same five
		// values.
		if(el != null){
			report.setSqlContent(name,sql);
			Map attrs = new HashMap();
			Report reportForDatasource=report;
			attrs.put("datasource", database);
			Report reportForComments=report;
			attrs.put("comments", comments);
			Report reportForType=report;
			attrs.put("type", type);
			report.setSqlAttributes(name, attrs);
		}else{
			report.addSql(name, database, sql, comments, type);
		}
		
		try {
			SysManager.saveReport(report);
			res.setMessage("保存成功");
			res.setType("info");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage("保存失败");
			res.setType("error");
		}
		return res;
	}

	/**
	 * Returns the fixed list of data types that Type_data provides; the request is not read.
	 */
	public ResponseEntity loadDataTypes(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		List<Type_data> list = Type_data.getTypes();
		res.setDatas(list);
		return res;
	}
	
	/**
	 * Works out the column fields of an SQL text: the select list is parsed first, and only when
	 * parsing gives nothing or a lone star does it ask the datasource's metadata.
	 */
	public ResponseEntity loadSqlFields(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		// sql is the preferred parameter; content is read when sql is absent, the key the query
		// editor saves with.
		String sql = (String) params.get("sql");
		if(sql == null){
			sql = (String) params.get("content");
		}
		String database = (String) params.get("database");
		List<Field> fields = null;
		fields = SqlUtil.getFieldsFromSql(sql);
		// Fallback case: for select * from t, getFieldsFromSql yields one field named *, so the
		// real columns are taken from the metadata of the named database.
		if(fields == null || (fields.size() == 1 && fields.get(0).getName().equals("*"))){
			try{
				fields = SqlUtil.getFieldsFromMetaData(database, sql);
				//定义的字段全是小写
				for(Field f:fields){
					f.setName(f.getName().toLowerCase());
				}
			}catch(Exception e){}
		}		
		res.setDatas(fields);
		return res;
	}
	
	/**
	 * Gathers the parameter names used across all of the report's queries into Field objects, one
	 * per distinct name, with tablename set to the query that first uses it. Example: q1 uses a
	 * and b, q2 uses b and c, giving a and b tagged q1 and c tagged q2.
	 */
	public ResponseEntity loadReportParamNames(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("报表名称为空");
			res.setType("error");
			return res;
		}
		String name = (String) params.get("name");
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("找不到报表");
			res.setType("error");
			return res;
		}
		
		List<Field> datas = new ArrayList<Field>();
		List nameList = new ArrayList();
		List<String> sqlnames = report.getSqlNames();
		for(String sqlname:sqlnames){			
			String sql = report.getSqlContent(sqlname);		

			// BaseReporter.getNames pulls the parameter names out of one SQL text; duplicates
			// across queries are dropped through nameList.
			String[] names = BaseReporter.getNames(sql);
			
			for(int i=0;i<names.length;i++){
				if(!nameList.contains(names[i])){
					Field f = new Field();
					f.setName(names[i]);
					f.setTablename(sqlname);
					datas.add(f);
					nameList.add(names[i]);
				}
			}
		}
		res.setDatas(datas);
		return res;
	}
	
	/**
	 * Same extraction for a single SQL text from the request, without deduplication and without a
	 * tablename.
	 */
	public ResponseEntity loadSqlParamNames(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String sql = (String) params.get("sql");
		if(sql == null){
			sql = (String) params.get("content");
		}
		String[] names = BaseReporter.getNames(sql);
		List datas = new ArrayList();
		for(int i=0;i<names.length;i++){
			Field f = new Field();
			f.setName(names[i]);
			datas.add(f);
		}
		res.setDatas(datas);
		return res;
	}
	
	/**
	 * Runs an SQL text from the editor against the named database through CommonCrudService and
	 * returns its result; on ZReportException the empty response made at the start is returned
	 * with no error type.
	 */
	public ResponseEntity testReportQuerys(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		
		String database = (String) params.get("database");
		String sql = (String) params.get("content");
		// content is required, since it is trimmed before any check; one trailing semicolon is
		// then removed as in saveReportQuerys.
		sql = sql.trim();
		if(sql != null && !sql.equals("") && sql.lastIndexOf(";") == sql.length() - 1){
			sql = sql.substring(0, sql.length() - 1);
		}
		CommonCrudService crudservice = new CommonCrudService();
		try {
			// The whole request entity is forwarded along with the datasource and SQL.
			res = crudservice.doQuery(database, entity, sql);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		
		return res;
	}
		
	/**
	 * Deletes the named report through SysManager. A report that no longer exists gives an error;
	 * a successful delete returns a response with neither message nor type set.
	 */
	public ResponseEntity removeReportBaseinfo(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		
		try {
			Report report = SysManager.loadReport(reportname);
			if(report == null){
				res.setMessage("删除失败,报表" +reportname + "已经不存在！");
				res.setType("error");
				return res;
			}
			SysManager.deleteReport(report);
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage("删除失败！");
			res.setType("error");
		}
		
		return res;
	}
	
	/**
	 * Creates a new report from the zreport_ form fields and saves it, refusing names the bean
	 * reports as already existing.
	 */
	public ResponseEntity createReportBaseinfo(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		Map params = entity.getParams();
		
		// Every field falls back to an empty string when its parameter is missing, so the report
		// name itself may be empty.
		String reportname = params.get("zreport_reportname") == null ? "":params.get("zreport_reportname").toString();
		String title = params.get("zreport_title") == null ? "":params.get("zreport_title").toString();
		String group = params.get("zreport_group") == null ? "":params.get("zreport_group").toString();
		String visiable = params.get("zreport_visiable") == null ? "":params.get("zreport_visiable").toString();
		String order = params.get("zreport_order") == null ? "":params.get("zreport_order").toString();
		String desc = params.get("zreport_desc") == null ? "":params.get("zreport_desc").toString();
		String icon = params.get("zreport_icon") == null ? "":params.get("zreport_icon").toString();
		String image = params.get("zreport_image") == null ? "":params.get("zreport_image").toString();
		String log = params.get("zreport_log") == null ? "":params.get("zreport_log").toString();
		String author = params.get("zreport_author") == null ? "":params.get("zreport_author").toString();
		
		// The existence check runs before any Report is built, so a duplicate name never reaches
		// saveReport.
		boolean r = bean.isReportExist(reportname);
		
		if(r){
			res.setMessage("创建失败,报表" +reportname + "已经存在！");
			res.setType("error");
			return res;
		}
		
		Report report = new Report();
		report.setName(reportname);
		report.setTitle(title);
		report.setGroup(group);
		report.setVisiable(visiable);
		report.setOrder(order);
		report.setDesc(desc);
		report.setIcon(icon);
		report.setImage(image);
		report.setLog(log);
		report.setAuthor(author);
		// Only the creation time is stamped here, from the current clock and the pattern handed to
		// DateUtil; updateReportBaseinfo stamps updatetime instead.
		String datetime = DateUtil.getDate(new Date(System.currentTimeMillis()), "YYYY-MM-DD HH24:MI:SS");
		report.setCreatetime(datetime);

		try {
			SysManager.saveReport(report);
			res.setType("info");
			res.setMessage("保存成功！");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage("保存失败！");
			res.setType("error");
		}
		
		return res;
	}
	
	/**
	 * Overwrites the base fields of an existing report and stamps its update time.
	 */
	public ResponseEntity updateReportBaseinfo(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		ReportManagerBean bean = new ReportManagerBean();
		bean.sessionid = entity.getSessionid();
		Map params = entity.getParams();
		
		// The name is the lookup key and is not defaulted; the report is found through
		// bean.getReport, not SysManager.loadReport.
		String reportname = (String) params.get("zreport_reportname");
		String title = params.get("zreport_title") == null ? "":params.get("zreport_title").toString();
		String group = params.get("zreport_group") == null ? "":params.get("zreport_group").toString();
		String visiable = params.get("zreport_visiable") == null ? "":params.get("zreport_visiable").toString();
		String order = params.get("zreport_order") == null ? "":params.get("zreport_order").toString();
		String desc = params.get("zreport_desc") == null ? "":params.get("zreport_desc").toString();
		String icon = params.get("zreport_icon") == null ? "":params.get("zreport_icon").toString();
		String image = params.get("zreport_image") == null ? "":params.get("zreport_image").toString();
		String log = params.get("zreport_log") == null ? "":params.get("zreport_log").toString();
		String author = params.get("zreport_author") == null ? "":params.get("zreport_author").toString();

		Report report = bean.getReport(reportname);
		
		if(report == null ){
			res.setMessage("保存失败,报表不存在！");
			res.setType("error");
			return res;
		}
		
		// Every field is overwritten and a missing parameter becomes an empty string, so a request
		// sending only a new title also clears group, desc, icon and the rest.
		report.setTitle(title);
		report.setGroup(group);
		report.setVisiable(visiable);
		report.setOrder(order);
		report.setDesc(desc);
		report.setIcon(icon);
		report.setImage(image);
		report.setLog(log);
		report.setAuthor(author);
		String datetime = DateUtil.getDate(new Date(System.currentTimeMillis()), "YYYY-MM-DD HH24:MI:SS");
		report.setUpdatetime(datetime);

		try {
			SysManager.saveReport(report);
			res.setType("info");
			res.setMessage("保存成功！");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage("保存失败！");
			res.setType("error");
		}
		
		return res;
	}

	/**
	 * Replaces the report's field list with the rows posted in datas.
	 */
	public ResponseEntity saveReportComments(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		List<Map> datas = entity.getDatas();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("保存失败，报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("保存失败，找不到报表");
			res.setType("error");
			return res;
		}

		List<Field> fields = new ArrayList<Field>();
		
		// Row 0 is skipped and each later row is copied into a Field by property name through
		// XmlBeanUtil.mapToBean; with four posted rows, three fields are saved.
		// saveReportConditions uses the same skip-first-row rule.
		for(int i=0;i<datas.size();i++){
			if(i != 0){
				Field f = new Field();
				XmlBeanUtil.mapToBean(datas.get(i), f);
				fields.add(f);
			}
		}
		// setFields replaces the list, so fields not posted are dropped from the report.
		report.setFields(fields);
		
		try {
			SysManager.saveReport(report);
			res.setMessage("保存成功！");
			res.setType("info");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage("保存失败！");
			res.setType("error");
		}
		
		return res;
	}

	/**
	 * Rebuilds the report's field list from its queries and saves it, keeping fields already
	 * stored. For each query it adds one field per SQL parameter name, with label equal to name,
	 * then the select-list fields, using datasource metadata when the select list is empty or a
	 * lone star.
	 */
	public ResponseEntity generateReportComments(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("生成失败，报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("生成失败，找不到报表");
			res.setType("error");
			return res;
		}
		
		List<String> sqlnames = report.getSqlNames();
		List<Field> fieldList = new ArrayList<Field>();
		for(String name:sqlnames){
			String sql = report.getSqlContent(name);
			String[] paramNames = BaseReporter.getNames(sql);
			// Parameter-derived fields come before the column fields of the same query, so if a
			// parameter and a column share a name, the parameter entry is kept by the dedupe
			// below.
			if(paramNames != null && paramNames.length > 0){//加上变量引用的字段
				for(int i=0;i<paramNames.length;i++){
					Field f = new Field();
					f.setName(paramNames[i]);
					f.setLabel(paramNames[i]);
					fieldList.add(f);
				}
			}
			String database = report.getSqlAttribute(name, "datasource");
			List<Field> fields = null;
			fields = SqlUtil.getFieldsFromSql(sql);
			// Same star fallback as loadSqlFields, but names are not lowercased here and a
			// metadata failure just skips that query's columns.
			if(fields == null || (fields.size() == 1 && fields.get(0).getName().equals("*"))){
				try{
					fields = SqlUtil.getFieldsFromMetaData(database, sql);
				}catch(Exception e){}
			}
			if(fields != null){
				fieldList.addAll(fields);
			}
		}
		List<Field> reportFields = report.getFields();//添加原来修改过的字段
		if(reportFields == null){
			reportFields = new ArrayList<Field>();
		}
		// Stored fields are placed before the generated ones, so an edited label or type survives:
		// the dedupe keeps the first field per name.
		reportFields.addAll(fieldList);
		
		Map fieldMap = new HashMap();		
		List removes = new ArrayList();
		// fieldMap remembers the first field for each name; later fields with a name already seen
		// go into removes. Example: stored [id] and generated [id, amount] give [stored id,
		// amount].
		for(Iterator it = reportFields.iterator();it.hasNext();){
			Field f = (Field) it.next();
			if(fieldMap.get(f.getName())!=null){
				removes.add(f);
				continue;
			}
			fieldMap.put(f.getName(), f);
			
		}
		reportFields.removeAll(removes);
		report.setFields(reportFields);
		
		// On success the response has no message or type; only a save failure sets an error.
		try {
			SysManager.saveReport(report);
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setMessage("生成失败");
			res.setType("error");
		}
		return res;
	}

	/**
	 * Returns the stored field list in datas exactly as getFields gives it.
	 */
	public ResponseEntity loadReportComments(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("找不到报表");
			res.setType("error");
			return res;
		}
		
		List<Field> fieldList = report.getFields();		

		res.setDatas(fieldList);
		return res;
	}

	/**
	 * Replaces the report's query page from datas: row 0 is skipped, row 1 fills the Querypage
	 * settings and every later row becomes one Condition, in order. Example: five rows give a
	 * query page from row 1 and three conditions from rows 2 to 4.
	 */
	public ResponseEntity saveReportConditions(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}		
		if(report == null){
			res.setMessage("找不到报表");
			res.setType("error");
			return res;
		}
		
		Querypage conditionsCfg = new Querypage();
		List<Condition> conditions = new ArrayList<Condition>();
		
		List<Map> datas = entity.getDatas();
		for(int i=0;i<datas.size();i++){
			Map m = (Map) datas.get(i);
			
			if(i != 0){
				if(i == 1){
					XmlBeanUtil.mapToBean(m, conditionsCfg);
				}else{
					Condition condition = new Condition();
					XmlBeanUtil.mapToBean(m, condition);
					conditions.add(condition);
				}
			}
		}
		// The conditions are attached after the loop, so the condition list always comes from rows
		// 2 onward.
		conditionsCfg.setConditions(conditions);
		report.setQuerypage(conditionsCfg);
		
		try {
			SysManager.saveReport(report);
			res.setType("info");
			res.setMessage("保存成功!");
		} catch (ZReportException e) {
			e.printStackTrace();
			res.setType("error");
			res.setMessage("保存失败!");
		}
		return res;
	}

	/**
	 * Returns the report's query page as the only element of datas, null included.
	 */
	public ResponseEntity loadReportConditionsCfg(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("生成失败，报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("生成失败，找不到报表");
			res.setType("error");
			return res;
		}
		Querypage conditions = report.getQuerypage();
		List datas = new ArrayList();
		datas.add(conditions);
		res.setDatas(datas);
		return res;
	}

	/**
	 * Returns just the condition list of the report's query page.
	 */
	public ResponseEntity loadReportConditionsList(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("生成失败，报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("生成失败，找不到报表");
			res.setType("error");
			return res;
		}
		Querypage conditions = report.getQuerypage();
		
		// getConditions is read straight from the query page, so the report must have one.
		res.setDatas(conditions.getConditions());
		return res;
	}

	/**
	 * Returns the whole report serialised by Report.toString in the message field.
	 */
	public ResponseEntity loadReportFile(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage("生成失败，报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage("生成失败，找不到报表");
			res.setType("error");
			return res;
		}
		String xml = report.toString();
		res.setMessage(xml);
		return res;
	}
	
	/**
	 * Replaces the report's definition with XML text posted under the xml key of datas row 1 and
	 * saves it only if that text parses.
	 */
	public ResponseEntity saveReportFile(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		List<Map> datas = entity.getDatas();
		// Row 0 of datas is not read; fewer than two rows count as a parameter error.
		if(datas.size() > 1){
			Map data = datas.get(1);
			
			Object xml = data.get("xml");
			if(xml == null){
				res.setMessage("保存失败,参数错误");
				res.setType("error");
			}else{
				try{
					String reportxml = xml.toString();
					// prase reloads the report from the text under the given name and returns
					// false on malformed XML; saveReport runs only on true, so a bad edit is never
					// persisted.
					boolean p = report.prase(reportxml,reportname);
					if(p){
						SysManager.saveReport(report);
						res.setMessage("保存成功！");
						res.setType("info");
					}else{
						res.setMessage("保存失败,xml格式错误");
						res.setType("error");
					}
				}catch(ZReportException e){
					e.printStackTrace();
					res.setMessage("保存失败" + e.getMessage());
					res.setType("error");
				}
			}
		}else{
			res.setMessage("保存失败,参数错误");
			res.setType("error");
		}
		return res;
	}

	/**
	 * Produces a temporary copy of the report's Excel template and returns its name as datas
	 * [{file: name}]. A template attribute points at a file under the web path; without it, the
	 * Base64 Excel content stored in the report is decoded instead.
	 */
	public ResponseEntity downloadReportExcel(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String template = report.getExcelAttribute("template");
		if(template != null && !template.equals("")){
			// The file is used only if it exists and its canonical path lies inside the web path;
			// otherwise the response carries neither datas nor an error.
			String model_path = ZReportContext.contextParams.getWebpath()+template;
			File f = new File(model_path);
			if(f.exists() && isInsideDir(f, ZReportContext.contextParams.getWebpath())){
				try {
					InputStream is = new FileInputStream(f);
					// The extension is everything from the last dot of the full path, so
					// tpl/sales.xlsx gives .xlsx; TempFileUtil stores the stream under a new temp
					// name with that suffix.
					String ext = model_path.substring(model_path.lastIndexOf("."),model_path.length());
					String filename = TempFileUtil.saveTempFile(is, ext);
					
					Map attr = new HashMap();
					attr.put("file", filename);
					List<Map> datas = new ArrayList<Map>();
					datas.add(attr);
					res.setDatas(datas);
					
				} catch (FileNotFoundException e) {
					
					// A file that cannot be opened after the exists check is logged, and the
					// response again has no datas.
					LogHelper.log(e, "模板文件不存在");
				}
				
			}
		}else{
			String ext = report.getExcelAttribute("ext");
			// Stored content without an ext attribute is saved as .xlsx; saveReportExcel records
			// ext from its file_ext parameter.
			if(ext == null){
				ext = "xlsx";
			}			
			String content = report.getExcelContent();
			byte[] excelbyte = ByteCodeUtil.decodeFromBase64(content.getBytes());
			
			String filename = TempFileUtil.saveTempFile(excelbyte, "." + ext);
			Map attr = new HashMap();
			attr.put("file", filename);
			List<Map> datas = new ArrayList<Map>();
			datas.add(attr);
			res.setDatas(datas);
		}
		return res;
	}

	/**
	 * Same two paths as downloadReportExcel for the Word part: a template file under the web path,
	 * or the stored Base64 content, which is always written with a .docx suffix.
	 */
	public ResponseEntity downloadReportWord(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String template = report.getWordAttribute("template");
		if(template != null && !template.equals("")){
			String model_path = ZReportContext.contextParams.getWebpath()+template;
			File f = new File(model_path);
			if(f.exists() && isInsideDir(f, ZReportContext.contextParams.getWebpath())){
				try {
					InputStream is = new FileInputStream(f);
					String ext = model_path.substring(model_path.lastIndexOf("."),model_path.length());
					String filename = TempFileUtil.saveTempFile(is, ext);
					
					Map attr = new HashMap();
					attr.put("file", filename);
					List<Map> datas = new ArrayList<Map>();
					datas.add(attr);
					res.setDatas(datas);
					
				} catch (FileNotFoundException e) {
					
					LogHelper.log(e, "模板文件不存在");
				}
				
			}
		}else{
			String content = report.getWordContent();
			byte[] pdfbyte = ByteCodeUtil.decodeFromBase64(content.getBytes());
			
			String filename = TempFileUtil.saveTempFile(pdfbyte, "." + "docx");
			Map attr = new HashMap();
			attr.put("file", filename);
			List<Map> datas = new ArrayList<Map>();
			datas.add(attr);
			res.setDatas(datas);
		}
		return res;
	}

	/**
	 * Same two paths for the PDF part; stored content is written with a .pdf suffix.
	 */
	public ResponseEntity downloadReportPdf(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String template = report.getPdfAttribute("template");
		if(template != null && !template.equals("")){
			String model_path = ZReportContext.contextParams.getWebpath()+template;
			File f = new File(model_path);
			if(f.exists() && isInsideDir(f, ZReportContext.contextParams.getWebpath())){
				try {
					InputStream is = new FileInputStream(f);
					String ext = model_path.substring(model_path.lastIndexOf("."),model_path.length());
					String filename = TempFileUtil.saveTempFile(is, ext);
					
					Map attr = new HashMap();
					attr.put("file", filename);
					List<Map> datas = new ArrayList<Map>();
					datas.add(attr);
					res.setDatas(datas);
					
				} catch (FileNotFoundException e) {
					
					LogHelper.log(e, "模板文件不存在");
				}
				
			}
		}else{
			String content = report.getPdfContent();
			byte[] pdfbyte = ByteCodeUtil.decodeFromBase64(content.getBytes());
			
			String filename = TempFileUtil.saveTempFile(pdfbyte, "." + "pdf");
			Map attr = new HashMap();
			attr.put("file", filename);
			List<Map> datas = new ArrayList<Map>();
			datas.add(attr);
			res.setDatas(datas);
		}
		return res;
	}
	
	/**
	 * Returns the Excel layout attributes in a single map; the stored workbook itself is not
	 * included.
	 */
	public ResponseEntity loadReportExcel(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String sheetSize = report.getExcelAttribute("sheetsize");
		String detailRows = report.getExcelAttribute("detailrows");
		String summaryRows = report.getExcelAttribute("summaryrows");
		String totalRows = report.getExcelAttribute("totalrows");
		String groupCells = report.getExcelAttribute("groupcells");
		String queryname = report.getExcelAttribute("queryname");
		String queryname_total = report.getExcelAttribute("queryname_total");
		String template = report.getExcelAttribute("template");
		Map attr = new HashMap();
		attr.put("sheetsize", sheetSize);
		attr.put("detailrows", detailRows);
		attr.put("summaryrows", summaryRows);
		attr.put("totalrows", totalRows);
		attr.put("groupcells", groupCells);
		attr.put("queryname", queryname);
		attr.put("queryname_total", queryname_total);
		attr.put("template", template);
		List<Map> datas = new ArrayList<Map>();
		datas.add(attr);
		res.setDatas(datas);
		return res;
	}

	/**
	 * Stores an uploaded Excel workbook as Base64 and replaces the Excel attributes. Every failure
	 * is raised as ZReportException inside one try, so each ends in the same logged failure
	 * message, and the response is passed through MessageUtil.uploadMessage.
	 */
	public ResponseEntity saveReportExcel(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		try{
			if(reportname == null){
				throw new ZReportException("报表名称为空");
				
			}
			Report report = null;
			try {
				report = SysManager.loadReport(reportname);
			} catch (ZReportException e) {
				throw new ZReportException(e);
			}
			if(report == null){
				throw new ZReportException("找不到报表");
			}
			// file_ext defaults to xlsx and is saved as the ext attribute, which
			// downloadReportExcel uses as the file suffix.
			String ext = params.get("file_ext") == null ? "xlsx":params.get("file_ext").toString();
			Object fobj = params.get("file");
			byte[] b = UploadBean.readUploadData(fobj);
			// Without uploaded bytes the stored workbook is kept, so the attributes can be edited
			// on their own.
			if(b != null){
				byte[] b64 = ByteCodeUtil.encodeToBase64(b);
				String excelSource = new String(b64);
				report.setExcelContent(excelSource);
			}
			
			String sheetSize = (String) params.get("sheetsize");
			String detailRows = (String) params.get("detailrows");
			String summaryRows = (String) params.get("summaryrows");
			String totalRows = (String) params.get("totalrows");
			String groupCells = (String) params.get("groupcells");
			String queryname = (String) params.get("queryname");
			String queryname_total = (String) params.get("queryname_total");
			String template = (String) params.get("template");
			// setExcelAttributes receives the full set every time; a parameter missing from the
			// request is passed as null.
			Map attr = new HashMap();
			attr.put("sheetsize", sheetSize);
			attr.put("detailrows", detailRows);
			attr.put("summaryrows", summaryRows);
			attr.put("totalrows", totalRows);
			attr.put("groupcells", groupCells);
			attr.put("queryname", queryname);
			attr.put("queryname_total", queryname_total);
			attr.put("template", template);
			attr.put("ext", ext);
			report.setExcelAttributes(attr);
			
			SysManager.saveReport(report);
			res.setMessage("保存成功!");
			res.setType("info");
		}catch(ZReportException e){
			LogHelper.log(e);
			res.setMessage("保存失败!");
			res.setType("error");
		}
		
		return MessageUtil.uploadMessage(entity, res);
	}

	/**
	 * Saves the CSV source text as given plus its paging attributes; only the setters and the save
	 * sit in the try, so their ZReportException becomes an error message.
	 */
	public ResponseEntity saveReportCsv(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		String source = (String) params.get("source");
		String pagesize = (String) params.get("pagesize");
		String detailrows = (String) params.get("detailrows");
		String summaryrows = (String) params.get("summaryrows");
		String totalrows = (String) params.get("totalrows");
		
		Map attr = new HashMap();
		attr.put("pagesize", pagesize);
		attr.put("detailrows", detailrows);
		attr.put("summaryrows", summaryrows);
		attr.put("totalrows", totalrows);
		try{
			report.setCSVContent(source);
			report.setCSVAttributes(attr);
			SysManager.saveReport(report);
		
			res.setMessage("保存成功!");
			res.setType("info");
		}catch(ZReportException e){
			e.printStackTrace();
			
			res.setMessage("保存失败!");
			res.setType("error");
		}
		return res;
	}

	/**
	 * Returns the CSV source and attributes in one map, with the same keys saveReportCsv reads.
	 */
	public ResponseEntity loadReportCsv(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		String source = report.getCSVContent();
		String pagesize = report.getCSVAttribute("pagesize");		
		String detailrows = report.getCSVAttribute("detailrows");		
		String summaryrows = report.getCSVAttribute("summaryrows");
		String totalrows = report.getCSVAttribute("totalrows");
		
		Map attr = new HashMap();
		
		attr.put("source", source);
		attr.put("pagesize", pagesize);
		attr.put("detailrows", detailrows);
		attr.put("summaryrows", summaryrows);
		attr.put("totalrows", totalrows);
		List<Map> datas = new ArrayList<Map>();
		datas.add(attr);
		res.setDatas(datas);
		
		return res;
	}
	
	/**
	 * Saves JSON source that arrives Base64-encoded; a non-blank source is decoded with the
	 * platform charset before storing, while a blank or null one is stored as received.
	 */
	public ResponseEntity saveReportJson(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		String source = (String) params.get("source");
		if(source != null && !source.trim().equals("")){
			byte[] s = ByteCodeUtil.decodeFromBase64(source.getBytes());
			source = new String(s);
		}
		String pagesize = (String) params.get("pagesize");
		String detailrows = (String) params.get("detailrows");
		String summaryrows = (String) params.get("summaryrows");
		String totalrows = (String) params.get("totalrows");
		
		Map attr = new HashMap();
		attr.put("pagesize", pagesize);
		attr.put("detailrows", detailrows);
		attr.put("summaryrows", summaryrows);
		attr.put("totalrows", totalrows);
		try{
			report.setJSONContent(source);
			report.setJSONAttributes(attr);
			SysManager.saveReport(report);
		
			res.setMessage("保存成功!");
			res.setType("info");
		}catch(ZReportException e){
			e.printStackTrace();
			
			res.setMessage("保存失败!");
			res.setType("error");
		}
		return res;
	}

	public ResponseEntity loadReportJson(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		String source = report.getJSONContent();
		String pagesize = report.getJSONAttribute("pagesize");		
		String detailrows = report.getJSONAttribute("detailrows");		
		String summaryrows = report.getJSONAttribute("summaryrows");
		String totalrows = report.getJSONAttribute("totalrows");
		
		// The stored JSON is re-encoded to Base64 for the client, the reverse of saveReportJson; a
		// null source stays null.
		if(source != null){
			source = new String(ByteCodeUtil.encodeToBase64(source.getBytes()));
		}
		
		Map attr = new HashMap();
		
		attr.put("source", source);
		attr.put("pagesize", pagesize);
		attr.put("detailrows", detailrows);
		attr.put("summaryrows", summaryrows);
		attr.put("totalrows", totalrows);
		List<Map> datas = new ArrayList<Map>();
		datas.add(attr);
		res.setDatas(datas);
		
		return res;
	}
	
	/**
	 * Stores an uploaded Word file as Base64 and replaces the Word attributes rotate, isZip,
	 * pagesize, template and queryname, with the same error handling and upload wrapping as
	 * saveReportExcel.
	 */
	public ResponseEntity saveReportWord(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams(); 
		String reportname = (String) params.get("reportname");
		
		try{
			if(reportname == null){
				throw new ZReportException (" 报表名称为空");
				
			}
			Report report = null;
			try {
				report = SysManager.loadReport(reportname);
			} catch (ZReportException e) {
				throw new ZReportException(e);
			}
			if(report == null){
				throw new ZReportException("找不到报表");
			}
			Object fobj = params.get("file");
			byte[] b = UploadBean.readUploadData(fobj);
			// No upload leaves the stored Word content unchanged.
			if(b != null){
				byte[] b64 = ByteCodeUtil.encodeToBase64(b);
				String wordSource = new String(b64);
				report.setWordContent(wordSource);
			}
			String pagesize = (String) params.get("pagesize");
			String template = (String) params.get("template");
			String source = (String) params.get("source");
			String rotate = (String) params.get("rotate");
			String isZip = (String) params.get("isZip");
			String queryname = (String) params.get("queryname");		
			Map attr = new HashMap();
			
			attr.put("rotate", rotate);
			attr.put("isZip", isZip);
			attr.put("pagesize", pagesize);
			attr.put("template", template);
			attr.put("queryname", queryname);
			report.setWordAttributes(attr);
			
			SysManager.saveReport(report);
			res.setMessage("保存成功!");
			res.setType("info");
		}catch(ZReportException e){
			e.printStackTrace();
			res.setMessage("保存失败!");
			res.setType("error");
		}
		
		return MessageUtil.uploadMessage(entity, res);
	}

	public ResponseEntity loadReportWord(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		// source is the stored Base64 text, returned without decoding.
		String source = report.getWordContent();
		String rotate = report.getWordAttribute("rotate");
		String isZip = report.getWordAttribute("isZip");		
		String template = report.getWordAttribute("template");
		String pagesize = report.getWordAttribute("pagesize");
		String queryname = report.getWordAttribute("queryname");

		
		Map attr = new HashMap();
		
		attr.put("source", source);
		attr.put("rotate", rotate);
		attr.put("isZip", isZip);
		attr.put("template", template);
		attr.put("pagesize", pagesize);
		attr.put("queryname", queryname);

		List<Map> datas = new ArrayList<Map>();
		datas.add(attr);
		res.setDatas(datas);
		
		return res;
	}
	
	/**
	 * PDF counterpart of saveReportWord with the same attribute set.
	 */
	public ResponseEntity saveReportPdf(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		
		try{
			if(reportname == null){
				throw new ZReportException (" 报表名称为空");
				
			}
			Report report = null;
			try {
				report = SysManager.loadReport(reportname);
			} catch (ZReportException e) {
				throw new ZReportException(e);
			}
			if(report == null){
				throw new ZReportException("找不到报表");
			}
			Object fobj = params.get("file");
			byte[] b = UploadBean.readUploadData(fobj);
			if(b != null){
				byte[] b64 = ByteCodeUtil.encodeToBase64(b);
				String pdfSource = new String(b64);
				report.setPdfContent(pdfSource);
			}
			String pagesize = (String) params.get("pagesize");
			String template = (String) params.get("template");
			String source = (String) params.get("source");
			String rotate = (String) params.get("rotate");
			String isZip = (String) params.get("isZip");
			String queryname = (String) params.get("queryname");		
			Map attr = new HashMap();
			
			attr.put("rotate", rotate);
			attr.put("isZip", isZip);
			attr.put("pagesize", pagesize);
			attr.put("template", template);
			attr.put("queryname", queryname);
			report.setPdfAttributes(attr);
			
			SysManager.saveReport(report);
			res.setMessage("保存成功!");
			res.setType("info");
		}catch(ZReportException e){
			e.printStackTrace();
			res.setMessage("保存失败!");
			res.setType("error");
		}
		
		return MessageUtil.uploadMessage(entity, res);
	}

	public ResponseEntity loadReportPdf(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		// source is the stored Base64 PDF content, returned undecoded alongside the attributes.
		String source = report.getPdfContent();
		String rotate = report.getPdfAttribute("rotate");
		String isZip = report.getPdfAttribute("isZip");		
		String template = report.getPdfAttribute("template");
		String pagesize = report.getPdfAttribute("pagesize");
		
		String queryname = report.getPdfAttribute("queryname");
		
		Map attr = new HashMap();
		
		attr.put("source", source);
		attr.put("rotate", rotate);
		attr.put("isZip", isZip);
		attr.put("template", template);
		attr.put("pagesize", pagesize);
		
		attr.put("queryname", queryname);
		
		List<Map> datas = new ArrayList<Map>();
		datas.add(attr);
		res.setDatas(datas);
		
		return res;
	}

	/**
	 * Lists the report's named XML parts; each map has name, type, desc, encoding and the content
	 * under xmlcontent.
	 */
	public ResponseEntity loadReportXmls(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		List datas = new ArrayList();
		List<String> names = report.getXmlNames();
		for(String name:names){
			String xmlcontent = report.getXmlContent(name);
			String type = report.getXmlAttribute(name, "type");
			String encoding = report.getXmlAttribute(name, "encoding");
			String pagesize = report.getXmlAttribute(name, "pagesize");
			String desc = report.getXmlAttribute(name, "desc");
			
			Map map = new HashMap();
			
			map.put("name", name);
			map.put("type", type);
			map.put("desc", desc);
			map.put("encoding", encoding);
			map.put("xmlcontent", xmlcontent);
			
			datas.add(map);
		}
		res.setDatas(datas);
		
		return res;
	}
	
	/**
	 * Creates or updates one named XML part and saves the report.
	 */
	public ResponseEntity saveReportXmls(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String xmlcontent = (String) params.get("xmlcontent");
		String type = (String) params.get("type");
		String encoding = (String) params.get("encoding");
		String pagesize = (String) params.get("pagesize");
		String desc = (String) params.get("desc");		
		
		String name = (String) params.get("name");
		
		Map attrs = new HashMap();
		attrs.put("type", type);
		attrs.put("encoding", encoding);
		attrs.put("pagesize", pagesize);
		attrs.put("desc", desc);
		try{
			// Attributes are set before the content; both setters and the save share one try, and
			// the exception message is appended to the failure text.
			report.setXmlAttributes(name, attrs);
			report.setXmlContent(name, xmlcontent);
			SysManager.saveReport(report);
			
			res.setMessage("保存成功!");
			res.setType("info");
		}catch(ZReportException e){
			e.printStackTrace();
			res.setMessage("保存失败!" + e.getMessage());
			res.setType("error");
		}
		
		return res;		
	}
	
	/**
	 * Deletes the named XML part and saves the report.
	 */
	public ResponseEntity removeReportXmls(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String name = (String) params.get("name");
		try{
			report.delXml(name);
			SysManager.saveReport(report);
			res.setMessage("删除成功!");
			res.setType("info");
		}catch(ZReportException e){
			e.printStackTrace();
			res.setMessage("删除失败!");
			res.setType("error");
		}
		return res;
	}

	/**
	 * Stores the HTML page as one string of CSS, then script, then markup after cleaning it, and
	 * records pagesize, page_cache_time and href as attributes.
	 */
	public ResponseEntity saveReportHtml(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String html64 = (String) params.get("html");
		// html, javascript and css are required, and their values are used as received, with no
		// decoding.
		html64 = html64.trim();
		String javascript64 = (String) params.get("javascript");
		String css64 = (String) params.get("css");
		
		String pagesize = (String) params.get("pagesize");
		
		String page_cache_time = (String) params.get("page_cache_time");
		
		String href = (String) params.get("href");
		
		String html = html64;
		String javascript = javascript64;
		String css = css64;
		
		Map attr = new HashMap();
		
		attr.put("pagesize", pagesize);
		attr.put("page_cache_time", page_cache_time);
		attr.put("href", href);
		// Attributes are set here, but nothing is persisted until saveReport in the try below.
		report.setHtmlAttributes(attr);
		
		// tbody tags are stripped: closing tags first, then opening ones with any attributes, so
		// <tbody class=x> goes as well.
		html = html.replaceAll("\\</tbody\\>", "");
		html = html.replaceAll("\\<tbody[^><]*\\>", "");
		// Removes attributes of the form jquery123="4", name and value made of digits after
		// jquery.
		html = html.replaceAll("jquery\\d*=\"\\d*\"", "");
		
		// CSS without a style tag is wrapped in one: td{color:red} becomes <style>, a newline,
		// td{color:red}, a newline, </style> and a newline. Text already containing <style, in any
		// case, is kept as is.
		if(css.toLowerCase().indexOf("<style") < 0){
			css = "<style>\n" + css.trim() + "\n</style>\n";
		}
		// Script text lacking a <script tag is wrapped the same way.
		if(javascript.toLowerCase().indexOf("<script") < 0){
			javascript = "<script>\n" + javascript.trim() + "\n</script>\n";
		}
		
		try{
			// The three parts are stored as one string; loadReportHtml reads them back through
			// getHtmlText, getHtmlJS and getHtmlCSS.
			report.setHtmlContent(css + javascript + html);
			SysManager.saveReport(report);
			
			res.setMessage("保存成功!");
			res.setType("info");
		}catch(ZReportException e){
			e.printStackTrace();
			res.setMessage("保存失败!" + e.getMessage());
			res.setType("error");
		}
		
		return res;		
	}

	/**
	 * Returns the HTML page split into html, javascript and css, plus the attributes with null
	 * replaced by empty strings.
	 */
	public ResponseEntity loadReportHtml(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String htmlcontent = report.getHtmlText();
		String js = report.getHtmlJS();
		String css = report.getHtmlCSS();	
		String pagesize = report.getHtmlAttribute("pagesize");
		String page_cache_time = report.getHtmlAttribute("page_cache_time");
		String href = report.getHtmlAttribute("href");
		
		Map data = new HashMap();
		data.put("html", htmlcontent);
		data.put("javascript", js);
		data.put("css", css);
		data.put("pagesize", pagesize == null ? "" : pagesize);
		data.put("page_cache_time", page_cache_time == null ? "" : page_cache_time);
		data.put("href", href == null ? "" : href);
		
		List datas = new ArrayList();
		datas.add(data);
		res.setDatas(datas);
		return res;
	}

	/**
	 * Searches reports by a case-insensitive substring and returns name, title, desc and group for
	 * each hit. The reportname parameter wins over name; with neither, the result is an empty
	 * list.
	 */
	public ResponseEntity queryReports(RequestEntity entity) {
		Map params = entity.getParams();
		String name = (String) params.get("reportname");
		if(name == null){
			name = (String) params.get("name");
		}		
		String sessionid = entity.getSessionid();		
		User u = LoginStateAdmin.getCurrentUser(sessionid);
		
		List list = new ArrayList();
		if(name != null){
			try {
				SysManager.loadReports();
				List reports = null;
				// With a user bound to the session the list comes from loadReports(u, null);
				// without one, from the unfiltered loadReports().
				if(u != null){
					reports = SysManager.loadReports(u,null);
				}else{
					reports = SysManager.loadReports();
				}
				if(reports != null){
					for(Iterator it= reports.iterator();it.hasNext();){
						Report r = (Report)it.next();
						// A report is kept when the search text appears in its name, title or
						// desc; group is returned but not searched.
						if(r.getName().toLowerCase().indexOf(name.toLowerCase()) < 0 
							&& r.getTitle().toLowerCase().indexOf(name.toLowerCase()) < 0
							&& r.getDesc().toLowerCase().indexOf(name.toLowerCase()) < 0){
							continue;
						}
						Map m = new HashMap();
						m.put("name", r.getName());
						m.put("title", r.getTitle());
						m.put("desc", r.getDesc());
						m.put("group", r.getGroup());
						
						list.add(m);
					}
				}
			} catch (ZReportException e) {
				e.printStackTrace();
			}
		}
		
		ResponseEntity res = new ResponseEntity();
		res.setDatas(list);
		return res;
	}

	/**
	 * Renders a PDF summary of one report with iText: a centred title, a basic-info table, the
	 * description, a three-column table of queries and a five-column table of conditions. The PDF
	 * is saved as a temp file whose name is returned in message, not in datas as the download
	 * methods do. Any exception, including a missing report, gives a generic error message.
	 */
	public ResponseEntity exportDocument(RequestEntity entity) {
		Map params = entity.getParams();
		String name = (String) params.get("reportname");
		if(name == null){
			name = (String) params.get("name");
		}
		ResponseEntity res = new ResponseEntity();
		try{
			Report report = SysManager.loadReport(name);
			// STSong-Light with the UniGB-UCS2-H encoding is iText's built-in CJK font, needed for
			// the Chinese labels; false leaves it unembedded.
			BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
			ByteArrayOutputStream baosPDF = new ByteArrayOutputStream();
			com.itextpdf.text.Document doc = new com.itextpdf.text.Document();
			// The writer streams into baosPDF; the bytes form a complete PDF only after doc.close
			// below.
			PdfWriter docWriter = PdfWriter.getInstance(doc, baosPDF);
			doc.open();
			Paragraph title = new Paragraph(report.getTitle(), new Font(bfChinese, 14f, Font.BOLD));
			title.setSpacingBefore(8f);
			title.setSpacingAfter(2f);
			// Alignment 1 is iText's Element.ALIGN_CENTER.
			title.setAlignment(1);
			doc.add(title);
			
			//基本信息: 1列的表格
			PdfPCell cell = null;
			// One column, so every added cell is a row of its own: heading, name, then title.
			PdfPTable table = new PdfPTable(1);
			table.getDefaultCell().setBorderWidth(0f);
			cell = new PdfPCell(new Paragraph("●报表基本信息", new Font(bfChinese, 9f, Font.BOLD)));
			PdfPCell cellHeading = cell;
			// Vertical alignment 5 is Element.ALIGN_MIDDLE.
			cell.setVerticalAlignment(5);
			cell.setBorderWidth(0f);
			table.addCell(cell);
			cell = new PdfPCell(new Paragraph("唯一标示: " + report.getName(), new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBorderWidth(0f);
			table.addCell(cell);
			cell = new PdfPCell(new Paragraph("标题:" + report.getTitle(), new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBorderWidth(0f);
			table.addCell(cell);
			doc.add(table);
			
			PdfPTable table_desc = new PdfPTable(1);
			table_desc.getDefaultCell().setBorderWidth(0f);
			cell = new PdfPCell(new Paragraph("●描述:", new Font(bfChinese, 9f, Font.BOLD)));
			PdfPCell cellDescHeading = cell;
			cell.setVerticalAlignment(5);
			cell.setBorderWidth(0f);
			table_desc.addCell(cell);
			cell = new PdfPCell(new Paragraph(report.getDesc(), new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(255, 255, 255));
			cell.setBorderWidth(0f);
			table_desc.addCell(cell);
			doc.add(table_desc);
			
			//数据查询: 3列的表格
			PdfPTable table_sql = new PdfPTable(3);
			table_sql.getDefaultCell().setBorderWidth(0f);
			table_sql.getDefaultCell().setBorder(0);
			cell = new PdfPCell(new Paragraph("●数据查询", new Font(bfChinese, 9f, Font.BOLD)));
			PdfPCell cellSqlHeading = cell;
			cell.setVerticalAlignment(5);
			cell.setBorderWidth(0f);
			cell.setBorder(0);
			// The heading spans all three columns, so the header cells start a fresh row;
			// PdfPTable fills cells left to right and wraps after every third.
			cell.setColspan(3);
			table_sql.addCell(cell);
			
			cell = new PdfPCell(new Paragraph("查询名称", new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(230, 230, 230));
			table_sql.addCell(cell);
			cell = new PdfPCell(new Paragraph("表达式", new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(230, 230, 230));
			table_sql.addCell(cell);
			cell = new PdfPCell(new Paragraph("数据源", new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(230, 230, 230));
			table_sql.addCell(cell);
			
			List<String> sqlnames = report.getSqlNames();
			// Each query adds exactly three cells, name, SQL text and datasource, keeping the rows
			// aligned.
			for(String sqlname:sqlnames){
				cell = new PdfPCell(new Paragraph(sqlname, new Font(bfChinese, 7f, Font.NORMAL)));
				cell.setBackgroundColor(new BaseColor(255, 255, 255));
				table_sql.addCell(cell);
				cell = new PdfPCell(new Paragraph(report.getSqlContent(sqlname), new Font(bfChinese, 7f, Font.NORMAL)));
				cell.setBackgroundColor(new BaseColor(255, 255, 255));
				table_sql.addCell(cell);
				cell = new PdfPCell(new Paragraph(report.getSqlAttribute(sqlname, "datasource"), new Font(bfChinese, 7f, Font.NORMAL)));
				cell.setBackgroundColor(new BaseColor(255, 255, 255));
				table_sql.addCell(cell);
			}
			doc.add(table_sql);
			
			//查询条件: 5列的表格
			PdfPTable table_condition = new PdfPTable(5);
			table_condition.getDefaultCell().setBorderWidth(0f);
			table_condition.getDefaultCell().setBorder(0);
			cell = new PdfPCell(new Paragraph("●查询条件", new Font(bfChinese, 9f, Font.BOLD)));
			PdfPCell cellConditionHeading = cell;
			cell.setVerticalAlignment(5);
			cell.setBorder(0);
			// The heading spans all five columns of the condition table.
			cell.setColspan(5);
			table_condition.addCell(cell);
			
			cell = new PdfPCell(new Paragraph("条件名称", new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(230, 230, 230));
			PdfPCell cellConditionName = cell;
			cell.setVerticalAlignment(5);
			// A fixed leading of 10 points plus 1 times the font size sets this header cell's line
			// spacing.
			cell.setLeading(10f, 1f);
			table_condition.addCell(cell);
			cell = new PdfPCell(new Paragraph("条件标题", new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(230, 230, 230));
			table_condition.addCell(cell);
			cell = new PdfPCell(new Paragraph("数据类型", new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(230, 230, 230));
			table_condition.addCell(cell);
			cell = new PdfPCell(new Paragraph("控件类型", new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(230, 230, 230));
			table_condition.addCell(cell);
			cell = new PdfPCell(new Paragraph("是否必输", new Font(bfChinese, 7f, Font.BOLD)));
			cell.setBackgroundColor(new BaseColor(230, 230, 230));
			table_condition.addCell(cell);
			
			List<Condition> conditions = report.getQuerypage().getConditions();
			if(conditions != null){
				for(Condition c:conditions){
					// The empty-string prefix turns each value, null included, into text; five
					// cells per condition keep the row aligned.
					cell = new PdfPCell(new Paragraph("" + c.getName(), new Font(bfChinese, 7f, Font.NORMAL)));
					cell.setBackgroundColor(new BaseColor(255, 255, 255));
					table_condition.addCell(cell);
					cell = new PdfPCell(new Paragraph("" + c.getLabel(), new Font(bfChinese, 7f, Font.NORMAL)));
					cell.setBackgroundColor(new BaseColor(255, 255, 255));
					table_condition.addCell(cell);
					cell = new PdfPCell(new Paragraph("" + c.getDatatype(), new Font(bfChinese, 7f, Font.NORMAL)));
					cell.setBackgroundColor(new BaseColor(255, 255, 255));
					table_condition.addCell(cell);
					cell = new PdfPCell(new Paragraph("" + c.getComtype(), new Font(bfChinese, 7f, Font.NORMAL)));
					cell.setBackgroundColor(new BaseColor(255, 255, 255));
					table_condition.addCell(cell);
					cell = new PdfPCell(new Paragraph("" + c.getRequired(), new Font(bfChinese, 7f, Font.NORMAL)));
					cell.setBackgroundColor(new BaseColor(255, 255, 255));
					table_condition.addCell(cell);
				}
			}
			doc.add(table_condition);
			
			// Closing the document finishes the PDF in the byte stream before it is copied to the
			// temp file.
			doc.close();
			docWriter.close();
			
			String filename = TempFileUtil.saveTempFile(baosPDF.toByteArray(), ".pdf");
			res.setMessage(filename);
		}catch(Exception e){
				e.printStackTrace();
				res.setMessage("生成文档失败");
				res.setType("error");
		}		
		return res;
	}
	
	/**
	 * Turns the first sheet of the stored Excel template into an HTML table string in message,
	 * tagging rows listed in the detailrows, summaryrows and totalrows attributes with a component
	 * attribute. Empty decoded content gives an error.
	 */
	public ResponseEntity generateHtmlByExcel(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String content = report.getExcelContent();
		byte[] excelbyte = ByteCodeUtil.decodeFromBase64(content.getBytes());
		if(excelbyte == null || excelbyte.length == 0){
			res.setMessage("还未导入Excel模板");
			res.setType("error");
			return res;
		}
		
		String detailRows = report.getExcelAttribute("detailrows");
		String summaryRows = report.getExcelAttribute("summaryrows");
		String totalRows = report.getExcelAttribute("totalrows");
		// Each row attribute is a comma list of 1-based row numbers; entries are trimmed and
		// anything Integer.parseInt rejects is skipped. Example: 3, 5,x gives [3, 5].
		String[] temp = detailRows.split(",");
		List details = new ArrayList();
		for(int i=0;i<temp.length;i++){
			if(temp[i] != null && !temp[i].equals("")){
				try{
					int d = Integer.parseInt(temp[i].trim());
					details.add(d);
				}catch(Exception e){
					
				}
				
			}			
		}
		temp = summaryRows.split(",");
		List summarys = new ArrayList();
		for(int i=0;i<temp.length;i++){
			if(temp[i] != null && !temp[i].equals("")){
				try{
					int d = Integer.parseInt(temp[i].trim());
					summarys.add(d);
				}catch(Exception e){
					
				}
				
			}			
		}
		temp = totalRows.split(",");
		List totals = new ArrayList();
		for(int i=0;i<temp.length;i++){
			if(temp[i] != null && !temp[i].equals("")){
				try{
					int d = Integer.parseInt(temp[i].trim());
					totals.add(d);
				}catch(Exception e){
					
				}
				
			}			
		}
		
		String table = "";
		InputStream is = null;
		try {
			table = "<table component='bigtable' class='bigtable' style='BORDER-RIGHT: thin; BORDER-TOP: thin; BORDER-LEFT: thin; BORDER-BOTTOM: thin; BORDER-COLLAPSE: collapse' bordercolor='#959ee5' height='100' cellspacing='0' cellpadding='0' width='100%' border='1'>";
			// WorkbookFactory detects xls or xlsx from the bytes themselves.
			Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(excelbyte));//xls或xlsx
			Sheet sheet = workbook.getSheetAt(0);	
			
			int rownum = 1;
			// rowIterator visits only rows present in the sheet, so empty rows produce no tr.
			for(Iterator row_it=sheet.rowIterator();row_it.hasNext();){
				Row row = (Row) row_it.next();
				// POI row numbers start at 0, hence the +1 to compare with the 1-based lists: POI
				// row 2 is row 3 in the attributes.
				rownum = row.getRowNum() + 1;
				String rowStr = "<tr>";
				// The checks run in order detail, summary, total, so a row listed in several lists
				// takes the last match: total beats summary beats detail.
				if(details.contains(rownum)){
					rowStr = "<tr component='detail'>";
				}
				if(summarys.contains(rownum)){
					rowStr = "<tr component='summary'>";
				}
				if(totals.contains(rownum)){
					rowStr = "<tr component='total'>";
				}
				// cellIterator likewise skips missing cells, so a blank cell in the middle shifts
				// later text left by one td.
				for(Iterator cell_it=row.cellIterator();cell_it.hasNext();){
					Cell cell = (Cell) cell_it.next();
					// Cell text is read as a string; if getStringCellValue throws for a cell, the
					// catch resets table to empty and the message is an empty string.
					String txt = cell.getStringCellValue();
					rowStr += "<td>" + txt + "</td>";
				}
				rowStr += "</tr>";
				table += rowStr;
				rownum++;
			}
			table += "</table>";
		} catch (Exception e) {
			e.printStackTrace();
			table = "";
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
		res.setMessage(table);
		return res;
	}
	
	/**
	 * Builds an .xls sheet listing the template expressions found in the HTML page's detail,
	 * summary and total components, one row per component and one expression per cell, and returns
	 * its temp file name as datas [{file: name}].
	 */
	public ResponseEntity generateExcelByHtml(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String content = report.getHtmlContent();
		if(content == null || content.trim().equals("") ){
			res.setMessage("还未配置Html模板");
			res.setType("error");
			return res;
		}
		
		try {
			// The stored page holds several top-level parts, so it is wrapped in html to form one
			// root; the parser refuses any DOCTYPE.
			Document htmlDoc = parseHtmlContent("<html>" + content + "</html>");
			
			List elList = Report.getComponents(htmlDoc);
			Element detailEl = null;
			Element summaryEl = null;
			Element totalEl = null;
			// If several elements carry the same component value, the last one found is used.
			for(Iterator it=elList.iterator();it.hasNext();){
				Element e = (Element) it.next();
				String com = Report.getAttributeValue(e, "component");
				if(com != null && com.equals("detail")){
					detailEl = e;
				}
				if(com != null && com.equals("summary")){
					summaryEl = e;
				}
				if(com != null && com.equals("total")){
					totalEl = e;
				}
			}
			// The pattern matches a dollar sign, optional word characters, then a brace group of
			// dots, braces, dollar signs, spaces and word characters: ${name} and $sum{amount}
			// each match. Because braces, dollars and spaces are in the class, ${a} ${b} separated
			// only by a space come out as one match; a tag in between splits them.
			String reg = "\\$[\\w\\d]*\\{[\\.\\{\\}\\$\\s\\w\\d]*\\}";
			
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet sheet = workbook.createSheet();
						
			if(detailEl != null){
				// Zero-based rows 1, 2 and 3 hold detail, summary and total, leaving the first
				// sheet row empty; a missing component leaves its row uncreated.
				HSSFRow detailRow = sheet.createRow(1);
				Pattern p = Pattern.compile(reg);
				Matcher m = p.matcher(detailEl.asXML());
				int i=0;
				while(m.find()){
					String exp = m.group();
					// Matches fill cells from column 0 in document order.
					HSSFCell cell = detailRow.createCell(i++);
					cell.setCellValue(exp);
				}
			}
			if(summaryEl != null){
				HSSFRow summaryRow = sheet.createRow(2);
				Pattern p = Pattern.compile(reg);
				Matcher m = p.matcher(summaryEl.asXML());
				int i=0;
				while(m.find()){
					String exp = m.group();
					HSSFCell cell = summaryRow.createCell(i++);
					cell.setCellValue(exp);
				}
			}
			if(totalEl != null){
				HSSFRow totalRow = sheet.createRow(3);
				Pattern p = Pattern.compile(reg);
				Matcher m = p.matcher(totalEl.asXML());
				int i=0;
				while(m.find()){
					String exp = m.group();
					HSSFCell cell = totalRow.createCell(i++);
					cell.setCellValue(exp);
				}
			}
			
			// HSSF writes the binary xls format, matching the .xls suffix of the temp file.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			workbook.write(bos);
			
			byte[] excelbyte = bos.toByteArray();
			String filename = TempFileUtil.saveTempFile(excelbyte, ".xls");
			Map attr = new HashMap();
			attr.put("file", filename);
			List<Map> datas = new ArrayList<Map>();
			datas.add(attr);
			res.setDatas(datas);
		} catch (Exception e) {
			// Failures are printed only; the response then has neither datas nor an error type.
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Extracts the same expressions as generateExcelByHtml and returns them as HTML table rows in
	 * message, one tr with a component attribute per detail, summary and total element, each match
	 * in its own td. The result holds rows only, without a table element; a failure leaves the
	 * message unset.
	 */
	public ResponseEntity generatePdfByHtml(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		String content = report.getHtmlContent();
		if(content == null || content.trim().equals("") ){
			res.setMessage("还未配置Html模板");
			res.setType("error");
			return res;
		}
		
		try {
			Document htmlDoc = parseHtmlContent("<html>" + content + "</html>");
			List elList = Report.getComponents(htmlDoc);
			Element headerEl = null;
			Element detailEl = null;
			Element summaryEl = null;
			Element totalEl = null;
			for(Iterator it=elList.iterator();it.hasNext();){
				Element e = (Element) it.next();
				String com = Report.getAttributeValue(e, "component");
				if(com != null && com.equals("detail")){
					detailEl = e;
				}
				if(com != null && com.equals("summary")){
					summaryEl = e;
				}
				if(com != null && com.equals("total")){
					totalEl = e;
				}
				if(com != null && com.equals("header")){
					headerEl = e;
				}
			}
			String reg = "\\$[\\w\\d]*\\{[\\.\\{\\}\\$\\s\\w\\d]*\\}";
			// Rows are appended in the fixed order detail, summary, total, each ending with a
			// newline, whatever their order in the page.
			String table = "";
			if(detailEl != null){
				table += "<tr component='detail'>";
				Pattern p = Pattern.compile(reg);
				Matcher m = p.matcher(detailEl.asXML());
				int i=0;
				while(m.find()){
					String exp = m.group();
					table += "<td>" + exp + "</td>";					
				}
				table += "</tr>\n";
			}
			if(summaryEl != null){
				table += "<tr component='summary'>";
				Pattern p = Pattern.compile(reg);
				Matcher m = p.matcher(summaryEl.asXML());
				int i=0;
				while(m.find()){
					String exp = m.group();
					table += "<td>" + exp + "</td>";
				}
				table += "</tr>\n";
			}
			if(totalEl != null){
				table += "<tr component='total'>";
				Pattern p = Pattern.compile(reg);
				Matcher m = p.matcher(totalEl.asXML());
				int i=0;
				while(m.find()){
					String exp = m.group();
					table += "<td>" + exp + "</td>";
				}
				table += "</tr>\n";
			}
			res.setMessage(table);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Returns the text of the configured tag library file in message; with no file configured or
	 * none found on the class path, the response is empty.
	 */
	public ResponseEntity loadTaglibs(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		
		String libfile = ParamsManager.getParams().getTaglib();
		
		if(libfile == null){			
			return res;
		}
		
		// The class loader resolves the name from the class-path root, unlike the class-relative
		// lookup in getReportTypes.
		InputStream is = ParamsManager.class.getClassLoader().getResourceAsStream(libfile);
		
		if(is == null){			
			return res;
		}
		try{
			int len = 0;
			byte[] b = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// read returns -1 at end of stream, ending the loop; bytes are collected first and
			// decoded as UTF-8 once, so a multi-byte character split across 1024-byte chunks still
			// decodes correctly.
			while((len=is.read(b)) > 0){
				bos.write(b, 0, len);
			}			
			String data = bos.toString("UTF-8");
			res.setMessage(data);
		}catch(IOException e){
			LogHelper.log(e,LogHelper.TYPE_ERROR);
		}finally{
			// The stream is closed in finally, after a read failure too.
			try {
				is.close();
			} catch (IOException e) {
				LogHelper.log(e,LogHelper.TYPE_ERROR);
			}
		}
		return res;
	}

	/**
	 * Stores mobile page content posted under the mobile key of datas row 1, with the same row
	 * rule and errors as saveReportFile.
	 */
	public ResponseEntity saveReportMobile(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			LogHelper.log(e,LogHelper.TYPE_ERROR);
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		
		List<Map> datas = entity.getDatas();
		if(datas.size() > 1){
			Map data = datas.get(1);
			
			Object mobile = data.get("mobile");
			if(mobile == null){
				res.setMessage("保存失败,参数错误");
				res.setType("error");
			}else{
				try{
					String mobileHtml5 = mobile.toString();
					report.setMobileContent(mobileHtml5);
					SysManager.saveReport(report);
					
					res.setMessage("保存成功！");
					res.setType("info");
				}catch(ZReportException e){
					LogHelper.log(e,LogHelper.TYPE_ERROR);
					res.setMessage("保存失败" + e.getMessage());
					res.setType("error");
				}
			}
		}else{
			res.setMessage("保存失败,参数错误");
			res.setType("error");
		}
		return res;
	}
	
	/**
	 * Returns the stored mobile content under the key mobile.
	 */
	public ResponseEntity loadReportMobile(RequestEntity entity) {
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		String reportname = (String) params.get("reportname");
		if(reportname == null){
			res.setMessage(" 报表名称为空");
			res.setType("error");
			return res;
		}
		
		Report report = null;
		try {
			report = SysManager.loadReport(reportname);
		} catch (ZReportException e) {
			e.printStackTrace();
		}
		if(report == null){
			res.setMessage(" 找不到报表");
			res.setType("error");
			return res;
		}
		String source = report.getMobileContent();
		
		Map attr = new HashMap();
		
		attr.put("mobile", source);
		
		List<Map> datas = new ArrayList<Map>();
		datas.add(attr);
		res.setDatas(datas);
		
		return res;
	}
	
	/**
	 * Reads the uploaded imagefile and returns its bytes as Base64 text in message; any exception
	 * becomes an error carrying its message, and the response goes through
	 * MessageUtil.uploadMessage like the other upload handlers.
	 */
	public ResponseEntity file2base64(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		try{
			Map params = entity.getParams();
			Object file = params.get("imagefile");
			byte [] b = UploadBean.readUploadData(file);
			byte[] b64 = ByteCodeUtil.encodeToBase64(b);
			res.setMessage(new String(b64));
		}catch(Exception e){
			res.setType("error");
			res.setMessage("转换错误" + e.getMessage());			
		}
		return MessageUtil.uploadMessage(entity, res);
	}
}
