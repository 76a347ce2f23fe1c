/*
 * Runs a configured service for a request. When security is true, each configured filter whose
 * patterns match the service id is created, given the request context and asked to doFilter, in
 * config order. The first non-null response stops the chain, and the service does not run. Every
 * filter that was applied then gets doFinally on the result in the same order. Instances go into
 * static caches only when marked singleton.
 */
package org.soldatec.crud.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldatec.crud.cfg.CRUDConfigUtil;
import org.soldatec.crud.cfg.Filter;
import org.soldatec.crud.cfg.Service;
import org.soldatec.crud.common.AbstractFilter;
import org.soldatec.crud.common.AbstractService;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.exception.ZReportException;
import org.soldatec.processors.FilterBuilder;

/**
 * 服务执行器（ClassProxy #5）：按serviceid找到服务，security为true时先经过匹配的过滤器，再调用服务的方法
 */
public class ServiceExecutor {
	private static Map<String, AbstractService> services = new HashMap<String, AbstractService>();
	/**
	 * Keyed by the Filter config object itself, so lookups rely on that object's equality.
	 */
	private static Map<Filter, AbstractFilter> filters = new HashMap<Filter, AbstractFilter>();

	public Object executeService(RequestInfo info, RequestEntity entity, Boolean security) {
		Service srv = CRUDConfigUtil.getService(entity.getServiceid());
		// An unknown service id returns an error entity before any filter runs.
		if (srv == null) {
			ResponseEntity res = new ResponseEntity();
			res.setType("error");
			res.setMessage("找不到服务:" + entity.getServiceid());
			return res;
		}
		List<AbstractFilter> applied = new ArrayList<AbstractFilter>();
		ResponseEntity res = null;
		if (security) {
			for (Filter f : CRUDConfigUtil.getFilters()) {
				if (!isFiltered(f, entity.getServiceid())) {
					continue;
				}
				AbstractFilter filter = (AbstractFilter) getInstance(filters, f, f.getType(), f.isSingleton());
				filter.setFilter(f);
				filter.setRequestInfo(info);
				filter.setServletRequest(info.getRequest());
				filter.setServletResponse(info.getResponse());
				filter.setClientType(info.getClientType());
				// A filter is recorded before doFilter, so a filter that blocks the request still
				// receives doFinally.
				applied.add(filter);
				res = filter.doFilter(entity);
				if (res != null) {
					break;
				}
			}
		}
		if (res == null) {
			AbstractService service = (AbstractService) getInstance(services, srv.getId(), srv.getType(), srv.isSingleton());
			service.setService(srv);
			service.setRequestInfo(info);
			service.setServletRequest(info.getRequest());
			service.setServletResponse(info.getResponse());
			service.setClientType(info.getClientType());
			res = service.railMethod(srv, entity);
		}
		// Finalizers run in application order, not reversed; once a result becomes null, the
		// remaining filters are skipped and null is returned.
		for (AbstractFilter filter : applied) {
			if (res != null) {
				res = filter.doFinally(res);
			}
		}
		return res;
	}

	/**
	 * 服务是否经过该过滤器：pattern或include匹配，且exclude不匹配
	 */
	private static boolean isFiltered(Filter f, String serviceid) {
		// The include pattern is only an alternative to pattern, and exclude overrides both. For
		// example, a pattern miss with an include hit and no exclude means the filter applies.
		boolean match = FilterBuilder.matchThisPattern(f.getPattern(), serviceid)
				|| (f.getInclude() != null && FilterBuilder.matchThisPattern(f.getInclude(), serviceid));
		return match && (f.getExclude() == null || !FilterBuilder.matchThisPattern(f.getExclude(), serviceid));
	}

	/**
	 * 创建实例，singleton时缓存
	 */
	private static synchronized Object getInstance(Map cache, Object key, String type, boolean singleton) {
		// The method is static synchronized, so one class-wide lock guards both maps. A
		// non-singleton type is never cached and gets a new instance on every call.
		Object obj = cache.get(key);
		if (obj == null) {
			try {
				obj = Class.forName(type).newInstance();
			} catch (Exception e) {
				throw new ZReportException("创建" + type + "失败", e);
			}
			if (singleton) {
				cache.put(key, obj);
			}
		}
		return obj;
	}
}
