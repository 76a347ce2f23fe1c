/*
 * Acts as a class loader, parented to the thread's context loader, that defines classes from class
 * files found by URL and keeps them in a static cache shared by every instance. loadClass(name,
 * URL, resolve) returns a cached class if there is one; otherwise it reads the bytes from a file
 * or jar URL and defines them under a lock, falling back to normal parent loading if no bytes are
 * read. invoke builds on this to instantiate a class and call one method by reflection. Static
 * helpers also record MD5 digests of Base64-encoded bytecode, keyed by class name or by resource
 * path.
 */
package org.soldatec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @desc  自定义类加载器
 * @Directory  org.soldatec.util.ZReportClassLoader.java
 */
public class ZReportClassLoader extends ClassLoader{
	//缓存类 key类名字 value 加载的类
	private static ConcurrentHashMap<String,Class<?>> classes=new ConcurrentHashMap<String,Class<?>>();
	
	//缓存字节码,验证字节码一致性，对于一个class文件只缓存一次 key class名 val 字节码md5摘要
	private static Map<String,String> vals=new HashMap<String,String>();
	
	//缓存字节码,验证字节码一致性，对于一个class文件只缓存一次 key class资源路径 val 字节码md5摘要
	private static Map<String,String> classVals=new HashMap<String,String>();
	
	//锁
	public final ReentrantLock lock=new ReentrantLock();
	
	/**
	 * The parent is captured at construction, so the thread's context loader at that moment
	 * decides where delegated lookups go.
	 */
	public ZReportClassLoader(){
		//指定父类加载器
		super(Thread.currentThread().getContextClassLoader());
	}
	/**
	 * @desc  设置缓存字节码
	 * @Directory  org.soldatec.util.ZReportClassLoader.setVal
	 * @param name
	 * @param d
	 */
	public static void setVal(String name,byte[] d){
		// The first digest stored for a name is kept, and later calls with other bytes change
		// nothing. If encoding or hashing throws, the error is printed and no digest is stored.
		if(vals.get(name)!=null)return;
		try {
			
			byte[] b64=ByteCodeUtil.encodeToBase64(d);
			String str = new String(b64,"UTF-8");
			str=SecurityUtil.md5(str);
			vals.put(name,str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * @desc  得到缓存字节码MD5摘要
	 * @Directory  org.soldatec.util.ZReportClassLoader.getVal
	 * @param name
	 * @return String
	 */
	public static String getVal(String name){
		return vals.get(name);
	}
	
	/**
	 * @desc
	 * 得到类文件字节码的MD5摘要，并缓存
	 * @Directory  org.soldatec.util.ZReportClassLoader.getClassVal
	 * @param cn
	 * @return String
	 */
	public static String getClassVal(String cn){
		// Converts a class name to a resource path, e.g. "a.b.C" becomes "a/b/C.class", which is
		// also the cache key.
		cn=cn.replaceAll("\\.", "/");
		cn+=".class";
		String key=classVals.get(cn);
		if(key!=null)return key;
		InputStream is=null;
		try{
			is = ZReportClassLoader.class.getClassLoader().getResourceAsStream(cn);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len = 0;
			byte[] b = new byte[1024];
			while ((len = is.read(b)) > 0) {
				bos.write(b, 0, len);
			}
			bos.close();
			byte[] b64=ByteCodeUtil.encodeToBase64(bos.toByteArray());
			String str = new String(b64,"UTF-8");
			key=SecurityUtil.md5(str);
			classVals.put(cn,key);
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try {
				if(is!=null){
					is.close();
					is=null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return key;
	}
	
	public Class<?> loadClass(String name, URL classFile, boolean resolve) throws ClassNotFoundException {
		//优先使用已缓存的类
		Object value = classes.get(name);
        if(value!=null){
            Class<?> klass = (Class<?>)value;
            if(resolve) {
                resolveClass(klass);
            }
            return klass;
        }
        byte[] data=null;
		try {
			data = findClassFile(classFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
        // When no bytes are read, standard parent-first loading takes over.
        if(data== null) return super.loadClass(name, resolve);
        try{
        	// The lock belongs to this instance, so it only serializes threads using the same
        	// loader; the second cache check stops them from defining one name twice.
        	lock.lock();
        	Object loaded = classes.get(name);
            if(loaded != null) {
            	return (Class<?>)loaded;
        	}
            return load(name, data, resolve);
        }finally{
        	lock.unlock();
        }
	}
	public Class<?> load(String name,byte[] data,boolean resolve){
		// defineClass rejects a second definition of the same name by one loader with a
		// LinkageError, so callers check the cache first.
		Class<?> klass = this.defineClass(name, data, 0, data.length);
		if (resolve) this.resolveClass(klass);
		classes.put(name, klass);
		return klass;
	}
	
	/**
	 * @desc  
	 * 按URL协议读取class文件字节码，处理file和jar两种情况
	 * @Directory  org.soldatec.util.ZReportClassLoader.findClassFile
	 * @param classURL
	 * @return
	 * @throws IOException byte[]
	 */
	private byte[] findClassFile(URL classURL) throws IOException {
		InputStream in=null;
		// For file URLs, the "file:/" prefix is removed from the URL text and the rest is opened
		// as a path.
		if(classURL.getProtocol().toLowerCase().equals("file")) {
			File file = new File(classURL.toString().replace("file:/", ""));
			in = new FileInputStream(file);
		}else if(classURL.getProtocol().toLowerCase().equals("http")){
			
		}else if(classURL.getProtocol().toLowerCase().equals("jar")){
			// For "jar:file:/lib/x.jar!/a/b/C.class", the part after ".jar!/", "a/b/C.class", is
			// looked up through the parent loader, so the jar must be on the parent's path.
			String path = classURL.toString();
			String flag = ".jar!/";
			int id = path.indexOf(flag);
			path = path.substring(id + flag.length(),path.length());
			//通过父加载器读取jar内资源
			in=getParent().getResourceAsStream(path);
		}
		int ch = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while((ch = in.read()) != -1){ 
            buffer.write(ch);
        }
        in.close();
        return buffer.toByteArray();   
	}
	//清空缓存
	public static void reset(){
		// Only the class cache is cleared and the digest maps keep their entries. After a reset,
		// loading a name again through the same instance calls defineClass a second time.
		classes.clear();
	}
	//加载类并反射调用方法
	public Object invoke(String name,URL filepath,String method, Object[] obj,Class<?>[] parameterTypes){
		try { 
			Class<?> klass=loadClass(name,filepath,true);
			// The class needs an accessible no-argument constructor. A null result means either a
			// failure, whose trace is printed, or a method that returned null or is void.
			Object cls=klass.newInstance();
		    return cls.getClass().getMethod(method, parameterTypes).invoke(cls, obj);
		} catch (Exception e) { 
		    e.printStackTrace();
		} 
		return null;
	}
	
}
