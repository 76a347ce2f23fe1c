/*
 * Serves request operations for the framework. execute picks a public method of this class by the
 * request's op or operator parameter and invokes it by reflection with the RequestEntity, turning
 * any failure into an error ResponseEntity. The operations report validation status with an expiry
 * warning, run ad hoc SQL through the report data engine, list or store uploaded images under the
 * web path, and run the query and execute elements of the service configuration. executeConfigSql
 * reads the Service kept in the base class's per-thread slot, so setService must have been called
 * on the same thread first. It sends writes to doExecute on one shared connection and reads to
 * doQuery.
 */
package org.soldatec.crud.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.cert.ClassProxy;
import org.soldatec.cert.ValidateResult;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.entity.EntityProxy;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.datasource.ReportDataEngine;
import org.soldatec.datasource.db.DBManager;
import org.soldatec.datasource.db.util.SqlUtil;
import org.soldatec.designer.util.DesignerUtil;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.FileSearchUtil;
import org.soldatec.util.SecurityUtil;

/**
 * message of crud framework
 *
 */
public class CommonCrudService extends AbstractService {
	/**
	 * Element names, compared in lower case, that executeConfigSql treats as reads and writes;
	 * elements with any other name are skipped.
	 */
	public static final String QUERY = "query";
	public static final String EXECUTE = "execute";
	/**
	 * Added to today's yyyyMMdd integer in version to decide whether the expiry warning is shown.
	 */
	public static final int beforeday = 10;
	
	public ResponseEntity version(RequestEntity req){
		this.getServletRequest();
		ResponseEntity res = new ResponseEntity();
		ValidateResult validateResult = ClassProxy.getInstance().validate();
		ValidateResult vr = validateResult;
		List datas = new ArrayList();
		Map params = vr.getParams();
		String msg = vr.getMsg();
		Object endtime = vr.getParams().get("endtime");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());	//current time
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Today is built as yyyyMMdd digits with zero padding, so month 3 and day 7 end in 0307;
		// the whole string is then parsed as an integer.
		String today = "" + year + (month<10? "0" + month : month) + (day<10? "0" + day : day);
		// The warning replaces the message only when validation gave none, and endtime must parse
		// as an integer or a NumberFormatException escapes.
		if(msg == null && endtime !=null) {
			if(Integer.parseInt(endtime.toString()) < (Integer.parseInt(today) + beforeday)){
				msg = "注意：软件将于" + endtime + "到期！";
			}
		}
		// The validate result's params map is changed in place and returned as the single data
		// row, carrying msg and allow as "1" or "0".
		params.put("msg",msg);
		params.put("allow",vr.isAllow() ? "1" : "0");
		datas.add(params);
		res.setDatas(datas);
		return res;
	}
	@Override
	public ResponseEntity execute(RequestEntity entity) {
		Map params = entity.getParams();
		Object op = params.get("op");
		// op wins; operator is read only when op is absent.
		if(op==null){
			op = params.get("operator");
		}
		if(op == null){
			ResponseEntity res = new ResponseEntity();
			res.setMessage("op参数不能为空");
			res.setType("error");
			return res;
		}
		try{
			// Only public methods taking exactly one RequestEntity can be reached; an unknown name
			// raises NoSuchMethodException, which the catch below reports as an error.
			Method m = this.getClass().getMethod(op.toString(), new Class[]{RequestEntity.class});
			Object res = m.invoke(this,new Object[]{entity});
			if(res == null){
				return null;
			}else{
				return (ResponseEntity)res;
			}
		}catch(Exception e){
			LogHelper.log(e);
			ResponseEntity res = new ResponseEntity();
			res.setMessage(e.getMessage());
			res.setType("error");
			return res;
		}
		
	}
	@SuppressWarnings("unchecked")
	public ResponseEntity callSql(RequestEntity req){
		ResponseEntity res = new ResponseEntity();
		try{
			Map params = req.getParams();
			String datasource;
			// A missing datasource or script returns an empty response with no data and no error
			// type.
			if(params.get("datasource")==null){
				return res;
			}
			if(params.get("script")==null){
				return res;
			}
			datasource = (String)params.get("datasource");
			String script = (String)params.get("script");
			List datas = new ArrayList();
			String[] sqls = script.split(";");
			// With several semicolon-separated statements, statement i uses the i-th datas map
			// when present, otherwise the previous parameters carry over, starting from the
			// request params; for script "a;b" with one data map, both a and b use that map.
			if(sqls.length>1){
				for(int i=0;i<sqls.length;i++){
					String sql = sqls[i].trim();
					if(req.getDatas()!=null && req.getDatas().size() >i ){
						params = (Map)req.getDatas().get(i);
					}
					DataProcessorFactory.getDataProcessor(datasource);
					Report report = DesignerUtil.createReportFromQuery(datasource, sql);
					Collection result = ReportDataEngine.getInstance().getData(report, report.getSqlName(), params);
					datas.addAll(result);
				}
			}else{
				String sql = sqls[0];
				// A single statement runs once per datas entry and at least once; with three maps
				// it runs three times and the results are appended in order.
				for(int i=0;i<Math.max(1, req.getDatas().size());i++){
					if(req.getDatas().size()>i)params = (Map)req.getDatas().get(i);
					DataProcessorFactory.getDataProcessor(datasource);
					Report report = DesignerUtil.createReportFromQuery(datasource, sql);
					Collection result = ReportDataEngine.getInstance().getData(report, report.getSqlName(), params);
					datas.addAll(result);
				}
			}
			res.setDatas(datas);
			// The script is echoed back as the message.
			res.setMessage(script);
		}catch(Throwable e){
			LogHelper.log(e);
			res.setType("error");
			res.setMessage(e.getMessage());
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	public ResponseEntity loadImages(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		entity.getParams();
		String path = ParamsManager.getParams().getUploadpath();
		// A blank upload path defaults to /upload.
		if(path==null || path.trim().equals("")){
			path = "/upload";
		}
		path = path.trim();
		// The URL gets a leading slash if missing, so a path of upload yields webapp + /upload,
		// while the disk path joins the web path with the raw value.
		String url = ZReportContext.contextParams.getWebapp() + ((path.indexOf("/")==0)?path : "/" + path);
		
		path = ZReportContext.contextParams.getWebpath() + "/" + path;
		File dir = new File(path);
		
		if(!dir.exists())
			dir.mkdirs();
		List datas = new ArrayList();
		// Each matching image becomes one row holding only its url.
		List<File> files = FileSearchUtil.searchFile(dir,new String[]{".jpg",".gif",".png",".JPG",".GIF",".PNG"});
		for(File f:files){
		
			String fileurl = url +"/" + f.getName();
			Map data = new HashMap();
			data.put("url", fileurl);
			datas.add(data);
		}
		res.setDatas(datas);
		return res;
	}
	@SuppressWarnings("unchecked")
	public ResponseEntity upload(RequestEntity entity){
		ResponseEntity res = new ResponseEntity();
		Map params = entity.getParams();
		
		String path = ParamsManager.getParams().getUploadpath();
		if(path==null || path.trim().equals("")){
			path = "/upload";
		}
		path = path.trim();
		String url = ZReportContext.contextParams.getWebapp() + ((path.indexOf("/")==0)?path : "/" + path);
		// Without a web path there is nowhere to store the file, so a JSON-style failure message
		// is returned in message form.
		if(ZReportContext.contextParams.getWebpath()==null || ZReportContext.contextParams.getWebpath().equals("")){
			res.setMessage("{err:\"上传失败\",msg:\"\"}");
			res.setContenttype("text/json");
			res.setContentform("message");
			return res;
		}
		path = ZReportContext.contextParams.getWebpath() + "/" + path;
		File dir = new File(path);
		
		if(!dir.exists())
			dir.mkdirs();
		FileOutputStream fos =null;
		try{
			// filedata must hold a File; any other type fails the cast and ends in the catch
			// block's failure message.
			Object uploaded = params.get("filedata");
			if(uploaded == null){
				res.setMessage("请选择上传文件");
				res.setType("error");
				return res;
			}
			File file = new File(path);
			
			String fileName = ((File)uploaded).getName();
			// A name without a dot makes substring throw, which also ends in the failure message;
			// the extension is lower-cased, so .PNG passes.
			String ext = fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
			if(!ext.equals(".jpg") && !ext.equals(".gif") && !ext.equals(".png")){
				res.setMessage("{err:\"上传失败\",msg:\"\"}");
				res.setContenttype("text/json");
				res.setContentform("message");
				return res;
			}
			//MD5  change file Name
			String newName = SecurityUtil.md5(fileName.substring(0, fileName.lastIndexOf(".")))+fileName.substring(fileName.lastIndexOf("."), fileName.length());
			// The base name is replaced by its MD5 hash, keeping the extension; if the rename
			// fails, the original name is used for the copy and the URL.
			String distPath = ((File)uploaded).getAbsolutePath().replace(fileName, newName);   
			File distFile = new File(distPath);
			boolean renamed = ((File)uploaded).renameTo(distFile);   
			if(renamed) uploaded = distFile;
			
			// The file is copied into the upload directory, and the message carries its public URL
			// in msg with an empty err.
			FileUtils.copyFileToDirectory((File)uploaded, file);
			url = url + "/"+ ((File)uploaded).getName();
			res.setMessage("{err:\"\",msg:\"" + url +"\"}");
			res.setContenttype("text/json");
			res.setContentform("message");
		}catch(Exception e){
			res.setMessage("{err:\"上传失败\",msg:\"\"}");
			res.setContenttype("text/json");
			res.setContentform("message");
		} finally{
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	/**
	 * execute the sql in configuration file
	 * @param entity
	 * @return
	 */
	public ResponseEntity executeConfigSql(RequestEntity entity){
		ResponseEntity resEnt = null;
		DBManager db = new DBManager();
		Connection conn = null;
		boolean hasUpdate = false;
		boolean autoCommit = true;
		String database = null;
		try{
			// getService reads the thread-local set by setService; if it was not set on this
			// thread, the null dereference is caught and turned into an error response.
			Service service = this.getService();
			// database wins over datasource as the connection name; null is passed on as is.
			Object dbname = service.getParams().get("database");
			if(dbname == null){
				dbname = service.getParams().get("datasource");
			}
			database = dbname==null?null:dbname.toString();
			conn = db.getConnection(database);
			// Auto-commit is saved and switched off so that all execute elements share one
			// transaction; the finally block restores it before freeing the connection.
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			
			List<Element> els = service.getElements();
			if(els!=null){
				for(Element el:els){
					if(el.getName().toLowerCase().equals(CommonCrudService.QUERY)){
						Attribute atr_db = el.attribute("database");
						Attribute atr_ds = el.attribute("datasource");
						
						// A query element may name its own source, with datasource winning over
						// database when both are set.
						String ds = database;
						if(atr_db!=null){
							ds = atr_db.getValue();
						}
						if(atr_ds!=null){
							ds = atr_ds.getValue();
						}
						String query = el.getText();
						if(query==null || query.trim().equals("")){
							continue;
						}else{
							//查询用另一连接，先提交之前的更新
							if(hasUpdate){
								conn.commit();
							}
							// Only the last query's result is kept; earlier ones are overwritten,
							// and with no query element the method returns null.
							resEnt = this.doQuery(ds, entity, query);
						}
					}else if(el.getName().toLowerCase().equals(CommonCrudService.EXECUTE)){
						String sql = el.getText();
						if(sql==null || sql.trim().equals("")){
							continue;
						}else{
							this.doExecute(conn, entity, sql);
							hasUpdate = true;
						}
					}
				}
			}
			// Commits updates made after the last query, or all of them when there was no query.
			if(hasUpdate){
				conn.commit();
			}
			
		}catch(Exception e){
			e.printStackTrace();
			// Rollback covers only work not yet committed; updates committed before a query stay.
			if(conn!=null){
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			resEnt = new ResponseEntity();
			resEnt.setType("error");
			resEnt.setMessage(e.getMessage());
		}finally{
			if(conn!=null){
					try {
						conn.setAutoCommit(autoCommit);
						db.freeConnection(database,conn);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		
		return resEnt;
	}
	public void doExecute(Connection conn,RequestEntity entity,String sql) throws ZReportException{
		// The statement runs once per datas map; with no datas, the request params alone are used.
		List<Map> paramlist = entity.getDatas();
		if(paramlist == null || paramlist.size()==0){
			paramlist = new ArrayList();
			if(entity.getParams()!=null)
				paramlist.add(entity.getParams());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			// Each :name is replaced with ? in order, so the value for names[i] binds to position
			// i+1.
			String[] names = BaseReporter.getNames(sql);
			if (names != null && names.length >= 0) {
				for (int i = 0; i < names.length; i++) {
					sql = sql.replace(":" + names[i], "?");
				}
			}
			ps = conn.prepareStatement(sql);
			if(paramlist!=null && paramlist.size()>0){
				for(Map localparams:paramlist){
					if (names != null && names.length >= 0) {
						for (int i = 0; i < names.length; i++) {
							// Missing or null values bind as SQL NULL typed VARCHAR.
							if(localparams.get(names[i])==null){
								ps.setNull(i+1, java.sql.Types.VARCHAR);
							}else{
								ps.setObject(i+1,localparams.get(names[i]));
							}
						}
					}
					ps.execute();
				}
			}else{
				Map localparams = new HashMap();
				if (names != null && names.length >= 0) {
					for (int i = 0; i < names.length; i++) {
						if(localparams.get(names[i])==null){
							ps.setNull(i+1, java.sql.Types.VARCHAR);
						}else{
							ps.setObject(i+1,localparams.get(names[i]));
						}
					}
				}
				ps.execute();
			}
			
			
			
		}catch(Exception e){
			e.printStackTrace();
			throw new ZReportException(e);
		}finally{
			if (rs != null){
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
						throw new ZReportException(e);
					}
			}
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
					throw new ZReportException(e);
				}
			}

		}
	}
	
	@SuppressWarnings("unchecked")
	public ResponseEntity doQuery(String database,RequestEntity entity,String query) throws ZReportException{
		long t1 = System.currentTimeMillis();
		ResponseEntity resEntity = EntityProxy.createResponseEntity();
		
		// The first datas map is merged first and the request params after it, so params override
		// keys of the same name.
		Map localparams = new HashMap();
		List<Map> paramlist = entity.getDatas();
		if(paramlist!=null && paramlist.size()>0){
			Map params = paramlist.get(0);
			if(params!=null){
				localparams.putAll(params);
			}
		}
		Map params = entity.getParams();
		if(params!=null){
			localparams.putAll(params);
		}
		

		
		// page defaults to 1 and pagesize to Integer.MAX_VALUE, which returns every row.
		Object page = localparams.get("page");
		if(page==null || page.equals("")){
			resEntity.setPage(1);
			page = "1";
		}else{
			resEntity.setPage(Integer.parseInt(page.toString()));
		}
		int pageNo = Integer.parseInt(page.toString());
		Object pagesize = localparams.get("pagesize");
		if(pagesize!=null && !pagesize.equals("")){
			resEntity.setPagesize(Integer.parseInt(pagesize.toString()));
		}else{
			resEntity.setPagesize(Integer.MAX_VALUE);
			pagesize = Integer.MAX_VALUE;
		}
		int pageSize = Integer.parseInt(pagesize.toString());
		
		DBManager dbdata = new DBManager();
		// The start row is 1-based: page 3 with pagesize 20 gives start 41.
		int start = (pageNo-1) * pageSize + 1;
		// Named parameters are filled into the query text by SqlUtil from the merged map.
		String sql = SqlUtil.fillSqlParam(query,localparams);
		List<Map> result = dbdata.executeQuery(database, sql,start,pageSize);
		List<Map> resData = new ArrayList();
		if(!result.isEmpty()){
			Iterator it = result.iterator();
			while(it.hasNext()){
				Object obj = it.next();
				resData.add((Map)obj);
			}
		}
		// total count
		
		Object rowcount = localparams.get("rowcount");
		
		// The total is counted again on page 1, or when the client's rowcount is missing, NaN or
		// "0"; otherwise the client's value is reused.
		if (rowcount == null || rowcount.toString().equals("NaN") || rowcount.equals("0") || resEntity.getPage() == 1 ) {
			
			String[] cs = dbdata.total(database, query, localparams,new String[]{"$COUNT{*}"});
			resEntity.setRowcount(Integer.parseInt(cs[0]));
			
		}else{
			
			resEntity.setRowcount(Integer.parseInt(rowcount.toString()));
			
		}

		
		
		resEntity.setDatas(resData);
		
		// Service id, login name and password are copied from the request onto the response.
		resEntity.setServiceid(entity.getServiceid());
		resEntity.setLoginname(entity.getLoginname());
		resEntity.setPassword(entity.getPassword());

		long t2 = System.currentTimeMillis();
		// Logs the elapsed time in milliseconds.
		LogHelper.log("time used: "  + (t2-t1));
		return resEntity;
	}
}
