/*
 * Turns a class name, or a #-prefixed alias resolved through ClassList, into one instance cached
 * and shared through ClassProxy.classMap, then calls the named public method on it by reflection.
 */
package org.soldatec.cert;

import java.lang.reflect.InvocationTargetException;

import org.soldatec.exception.ZReportException;

/**
 * 类调用器（ClassProxy #3）：解析#别名，创建并缓存实例，按反射调用方法，抛出目标方法自身的异常
 */
public class ClassInvoker {

	public Object invoke(String classname, String method, Object[] parameters, Class[] parameterTypes)
			throws Throwable {
		if (classname.indexOf("#") == 0) {
			String type = ClassList.getInstance().getClassType(classname);
			if (type == null) {
				throw new ZReportException("找不到类" + classname);
			}
			classname = type;
		}
		Object obj;
		synchronized (ClassProxy.classMap) {
			obj = ClassProxy.classMap.get(classname);
			if (obj == null) {
				obj = Class.forName(classname).newInstance();
				ClassProxy.classMap.put(classname, obj);
			}
		}
		try {
			return obj.getClass().getMethod(method, parameterTypes).invoke(obj, parameters);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the exception that the target method
			// itself threw.
			throw e.getTargetException();
		}
	}
}
