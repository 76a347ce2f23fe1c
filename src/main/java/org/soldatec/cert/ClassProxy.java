/*
 * Dispatches reflective method calls by class name or '#' alias. When a class named
 * org.holdback.cert.ClassProxy can be instantiated and exposes invoke and validate, those methods
 * handle every call. Otherwise invoke asks getInstance(String) for the object behind alias "#3"
 * and calls its invoke method with the same four arguments. getInstance(String) resolves aliases
 * through ClassList. It then either decrypts and defines the class from an encrypted resource or
 * loads it by name, and caches one instance per class name. validate turns either path's answer
 * into a ValidateResult and logs failures.
 */
package org.soldatec.cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.SecurityUtil;
import org.soldatec.util.XmlBeanUtil;
import org.soldatec.util.ZReportClassLoader;

public class ClassProxy {
	/**
	 * Suffix for encrypted resources, shared with ClassList for the config file name.
	 */
	public static String EXT=".enc";
	/**
	 * Static cache from resolved class name to the single instance that getInstance(String)
	 * created for it.
	 */
	public static Map classMap=new HashMap();
	private static ClassProxy proxy;
	//尝试加载外部的代理类
	private static Object outerProxy;
	private static Method outerProxy_invokeMethod;
	private static Method outerProxy_validateMethod;
	{
		// The enclosing block is an instance initializer, so it runs on each ClassProxy
		// construction. Failures are swallowed. validate and invoke use the external path only
		// when both outerProxy and the needed Method were set.
		try {
			outerProxy = Class.forName("org.holdback.cert.ClassProxy").newInstance();
			if(outerProxy!=null){
				outerProxy_invokeMethod = outerProxy.getClass().getMethod("invoke", new Class[]{String.class, String.class, Object[].class, Class[].class });
				outerProxy_validateMethod=outerProxy.getClass().getMethod("validate", new Class[]{ });
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Lazily created singleton. Creating it also runs the external-proxy lookup above.
	 */
	public static ClassProxy getInstance(){
		if(proxy==null){
			proxy=new ClassProxy();
		}
		return proxy;
	}
	public ValidateResult validate(){
		if(outerProxy!=null && outerProxy_validateMethod!=null ){
			ValidateResult result = new ValidateResult();
			try {
				Object obj=outerProxy_validateMethod.invoke(outerProxy, new Object[]{});
				if(obj!=null){
					// The external result bean is flattened into a map. Only allow and msg are
					// read here; the whole map is kept as params.
					Map res=XmlBeanUtil.beanToMap(obj);
					Object allow=res.get("allow");
					Object msg=res.get("msg");
					Object name=res.get("name");
					Object type=res.get("type");
					Object issuer=res.get("issuer");
					Object enduser=res.get("enduser");
					Object begintime=res.get("begintime");
					Object endtime=res.get("endtime");
					Object hardwares=res.get("hardwares");
					Object serverips=res.get("serverips");
					// Only the exact string "true" allows. Any other value sets false, and a
					// missing allow leaves the default false.
					if(allow!=null){
						if(allow.equals("true")){
							result.setAllow(true);
						}else{
							result.setAllow(false);
						}
					}
					if(msg!=null){
						result.setMsg(msg.toString());
					}
					result.setParams(res);
				}
			}catch(Exception e){
				LogHelper.log(e,LogHelper.TYPE_ERROR);
				LogHelper.log("版本校验错误,请确认是否使用正确的证书",LogHelper.TYPE_ERROR);
				result.setMsg("版本校验错误,请确认是否使用正确的证书");
				result.setAllow(false);
			}
			boolean allow=result.isAllow();
			String msg=result.getMsg();
			if(!allow){
				if(msg==null)msg="证书校验失败,请确认是否使用正确的证书";
				LogHelper.log("启动错误,证书验证失败："+msg,LogHelper.TYPE_ERROR);
			}else{
				if(msg!=null && !msg.equals("")){
					LogHelper.log(msg,LogHelper.TYPE_ERROR);
				}
			}
			return result;
		}
		// Built-in path: calls validateByServerKey on the class behind alias "#4" through invoke,
		// passing a null HttpServletRequest, and casts the answer to ValidateResult.
		ValidateResult vr=null;
		try{
			ClassProxy proxy = getInstance();
			Object[] parameters = {null};

			Class[] parameterTypes = { HttpServletRequest.class};
			String name="#4";
			String method="validateByServerKey";
			vr=(ValidateResult) proxy.invoke(name, method, parameters, parameterTypes);
			Map params=vr.getParams();
			boolean allow=vr.isAllow();
			String msg=vr.getMsg();
			if(!allow){
				if(msg==null)msg="证书校验失败,请确认是否使用正确的证书";
				LogHelper.log("启动错误,证书验证失败："+msg,LogHelper.TYPE_ERROR);
			}else{
				if(msg!=null && !msg.equals("")){
					LogHelper.log(msg,LogHelper.TYPE_ERROR);
				}
			}
		}catch(Exception e){
			// Any failure ends up here, including a null answer, which fails at getParams. It is
			// replaced by a disallowing result carrying the standard message.
			LogHelper.log(e.getMessage(),LogHelper.TYPE_ERROR);
			LogHelper.log("版本校验错误,请确认是否使用正确的证书",LogHelper.TYPE_ERROR);
			vr=new ValidateResult();
			vr.setMsg("版本校验错误,请确认是否使用正确的证书");
			vr.setAllow(false);
		}
		return vr;
	}
	public Object invoke(String classname,String method,Object[] parameters,Class[] parameterTypes){
		if(outerProxy!=null && outerProxy_invokeMethod!=null ){
			//使用外部代理，尝试返回结果
			try {
				// Names starting with '#' are resolved through ClassList before they reach the
				// external proxy. Unresolved aliases pass through unchanged.
				if(classname.indexOf("#")==0){
					try{
						//auto class
						String type=ClassList.getInstance().getClassType(classname);
						if(type!=null){
							classname=type;
						}
					}catch(Exception e){}
				}
				Object obj=outerProxy_invokeMethod.invoke(outerProxy, new Object[]{classname, method, parameters, parameterTypes});
				return obj;
			}catch(Exception e){
				throw new ZReportException(e);
			}
		}
		Object res=null;
		// Built-in path: looks up invoke(String, String, Object[], Class[]) on the object for
		// alias "#3" and forwards all four arguments.
		String proxyClassName="#3";
		String proxyMethodName="invoke";
		Object[] proxyParameters = {classname, method, parameters, parameterTypes };
		Class[] proxyParameterTypes = { String.class, String.class, Object[].class,Class[].class };
		try{
			Object obj=getInstance(proxyClassName);
			Method m=obj.getClass().getMethod(proxyMethodName,proxyParameterTypes);
			res=m.invoke(obj, proxyParameters);
		}catch(SecurityException e){
			throw new ZReportException(e);
		}catch(NoSuchMethodException e){
			throw new ZReportException(e);
		}catch(IllegalArgumentException e){
			throw new ZReportException(e);
		}catch(IllegalAccessException e){
			throw new ZReportException(e);
		}catch(InvocationTargetException e){
			// Unwraps the target exception, so callers see the invoked method's own failure rather
			// than the reflection wrapper.
			throw new ZReportException(e.getTargetException());
		}catch(Exception e){
			throw new ZReportException(e);
		}
		return res;
	}
	private Object getInstance(String classname){
		//以#开头的别名先通过ClassList解析为实际类名
		if(classname.indexOf("#")==0){
			try{
				//auto class
				String type=ClassList.getInstance().getClassType(classname);
				if(type!=null){
					classname=type;
				}
			}catch(Exception e){}
		}
		// Only a cache miss loads the class. Later calls return the same cached instance.
		if(classMap.get(classname)==null){
			// Example: "a.b.C" becomes resource "a/b/C.enc" on the SecurityUtil class loader. If
			// that resource is absent, the class is loaded by name with Class.forName.
			String cls=classname.replaceAll("\\.", "/")+EXT;
			InputStream is=SecurityUtil.class.getClassLoader().getResourceAsStream(cls);
			Object obj=null;
			if(is==null){
				try {
					Class clazz =Class.forName(classname);
					obj=clazz.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				try {
					ByteArrayOutputStream bos=new ByteArrayOutputStream();
					int len=0;
					byte[] b=new byte[1024];
					// read returns -1 at end of stream, which ends the loop.
					while((len=is.read(b))>0){
						bos.write(b, 0, len);
					}
					b=bos.toByteArray();
					//先解密
					byte[] classByte =decryptBytes(b);
					// Each load registers the decrypted bytes with setVal and defines the class
					// through a new ZReportClassLoader.
					ZReportClassLoader classLoader=new ZReportClassLoader();
					ZReportClassLoader.setVal(classname, classByte);
					Class clazz =classLoader.load(classname,classByte,true);
					obj=clazz.newInstance();
				} catch (IOException e) {
					LogHelper.log(e);
				}catch (InstantiationException e) {
					LogHelper.log(e);
				}catch (IllegalAccessException e) {
					LogHelper.log(e);
				}
			}
			// The failures above are only logged and leave obj null. Here that becomes a
			// ZReportException, so null is never cached.
			if(obj==null){
				throw new ZReportException("找不到类"+classname);
			}else{
				classMap.put(classname, obj);
			}
		}
		return classMap.get(classname);

	}
	/**
	 * Treats the input as UTF-8 text and cuts off an optional trailing "#VERSION#" marker. The
	 * rest then goes through SecurityUtil.des, a Base64 decode, a private-key decrypt and a second
	 * Base64 decode. Caught exceptions are logged and yield null.
	 */
	public static byte[] decryptBytes(byte[] b64){
		InputStream keyStream=null;
		byte[] b_res=null;
		try {
			keyStream=SecurityUtil.class.getClassLoader().getResourceAsStream("org/soldatec/cert/zreport_privateKey.dat");

			Key privateKey=SecurityUtil.loadKey(keyStream, 0);
			String version="1.0";
			//去掉末尾的版本标记
			String vs=new String(b64,"UTF-8");
			int pos=vs.indexOf("#VERSION#");
			// Example: "ABC#VERSION#2.0" gives pos 3, version "2.0" and remaining bytes "ABC". A
			// marker at position 0 is not stripped, because pos must be above 0.
			if(pos>0){
				version=vs.substring(pos,vs.length()).replace("#VERSION#", "");
				vs=vs.substring(0,pos);
				b64=vs.getBytes("UTF-8");
			}
			b64=SecurityUtil.des("CHANGEME", b64);
			byte[] b_enc=ByteCodeUtil.decodeFromBase64(b64);

			byte[] b_dec=SecurityUtil.decrypt(privateKey, b_enc);
			b_res =ByteCodeUtil.decodeFromBase64(b_dec);

		} catch (NoSuchAlgorithmException e) {
			LogHelper.log(e);
		} catch (InvalidKeySpecException e) {
			LogHelper.log(e);
		} catch (IOException e) {
			LogHelper.log(e);
		}
		return b_res;

	}

}
