/*
 * Runs one request through the processor configured for method. The processor is looked up first,
 * then parameters are type-converted, then the global and the local filters run, and the processor
 * executes last with the same params map.
 */
package org.soldatec.processors;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.soldatec.config.processors.ProcessorInfo;
import org.soldatec.config.processors.ProcessorInfoManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.servlet.RequestUtil;

/**
 * 请求分发（ClassProxy #8）：按method找到处理器，执行全局与局部过滤器后由处理器处理请求
 */
public class ProcessorDispatcher {

	public void doProcess(String method, Map params, HttpServletRequest req, HttpServletResponse res)
			throws ZReportException {
		// 未配置的method在此抛出异常
		IProcessor processor = ProcessorBuilder.getProcessor(method);
		// Read after the processor lookup, so an unknown method fails before any conversion or
		// filter runs.
		ProcessorInfo info = ProcessorInfoManager.getProcessorInfo(method);
		// 按type_参数转换参数值的类型
		RequestUtil.processParameters(params);
		// Conversion comes first so filters and the processor all see converted values. Global
		// filters run before local ones, and all of them get the same map.
		FilterBuilder.processGlobalFilters(req, res, info, params);
		FilterBuilder.processLocalFilters(req, res, info, params);
		processor.execute(req, res, info, params);
	}
}
