/*
 * Runs a report or a CRUD request and returns its result instead of throwing. Each method takes
 * and returns one Object, the signature NodeServerHandler looks up by reflection in cache mode.
 */
package org.soldatec.net.node;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.soldatec.core.ReporterAdapter;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDManager;
import org.soldatec.log.LogHelper;

/**
 * 基本节点处理器
 */
public class BasicNodeProcessor
{
  public Object executeReport(Object input)
  {
    Object res = "";
    try
    {
      Map params = (Map) input;
      String reporterClass = (String) params.get("zreport_reporter");
      // The reporter class entry is removed from the caller's map before the map is passed on, so
      // it does not reach the report as a parameter.
      params.remove("zreport_reporter");
      String name = (String) params.get("name");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ReporterAdapter adapter = ReporterAdapter.getInstance();
      adapter.executeReport(reporterClass, name, params, bos);
      res = bos.toByteArray();
    }
    catch (Exception e)
    {
      // A failure yields null rather than partial bytes.
      res = null;
      LogHelper.log(e);
    }
    return res;
  }

  public Object executeCrud(Object params)
  {
    ResponseEntity res = null;
    try
    {
      // 结果object一定能转换为RequestEntity,否则框架有问题
      RequestEntity entity = (RequestEntity) params;
      res = new CRUDManager().executeService(entity);
    }
    catch (Exception e)
    {
      LogHelper.log(e);
      // Failures become an error response carrying the exception message, so the caller gets a
      // ResponseEntity instead of an exception.
      res = new ResponseEntity();
      res.setMessage(e.getMessage());
      res.setType("error");
    }
    return res;
  }
}
