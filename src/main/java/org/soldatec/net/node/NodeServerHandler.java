/*
 * Handles each request a node receives, answers on the same session and closes it after one reply.
 * With NodeNames.USECACHE on, the message is a string naming a class, a method and a cache key:
 * input is taken from a shared cache, the method runs, and its result goes back into the cache
 * under a new key that is written to the caller. Otherwise the message is a Map routed by its
 * messageType to CRUD processing or report generation, and the result is sent as UTF-8 bytes.
 */
package org.soldatec.net.node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.soldatec.cache.CacheFactory;
import org.soldatec.cache.ICache;
import org.soldatec.core.ReporterAdapter;
import org.soldatec.crud.entity.EntityProxy;
import org.soldatec.crud.entity.RequestEntity;
import org.soldatec.crud.entity.ResponseEntity;
import org.soldatec.crud.util.CRUDManager;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;

public class NodeServerHandler extends IoHandlerAdapter
{
  /**
   * Counter that makes output keys unique within this process; it is incremented only while
   * holding the class lock.
   */
  private static long keynum = 0;

  private static String key_prefix = "zreport_key_node_processor_output";

  /**
   * Looked up by the full input message; on a miss a new processor instance is created for that
   * call.
   */
  private static Map processors = new HashMap();

  public void exceptionCaught(IoSession session, Throwable cause) throws Exception
  {
    cause.printStackTrace();
  }

  private void processCRUDMessage(IoSession session, Map params)
  {
    try
    {
      RequestEntity entity = (RequestEntity) params.get("requestEntity");
      // Runs the request entity through CRUDManager and writes the XML response as UTF-8 bytes.
      ResponseEntity res = new CRUDManager().executeService(entity);
      String content = EntityProxy.responseEntity2Xml(res);
      session.write(content.getBytes("UTF-8"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // On failure the caller still gets a reply: an error ResponseEntity carrying the exception
      // message. If building that XML also fails, an empty byte array is written.
      ResponseEntity res = new ResponseEntity();
      res.setMessage(e.getMessage());
      res.setType("error");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try
      {
        String content = EntityProxy.responseEntity2Xml(res);
        bos.write(content.getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException e0)
      {
        e0.printStackTrace();
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
      catch (ZReportException e2)
      {
        e2.printStackTrace();
      }
      session.write(bos.toByteArray());
    }
    finally
    {
      // close(false) lets queued writes flush before the session closes, so the reply goes out
      // first.
      session.close(false);
    }
  }

  public void processReportMessage(IoSession session, Map params)
  {
    try
    {
      String reporterClass = (String) params.get("zreport_reporter");
      // The reporter class is removed so that only the remaining entries reach the report as its
      // parameters.
      params.remove("zreport_reporter");
      String name = (String) params.get("name");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ReporterAdapter adapter = ReporterAdapter.getInstance();
      adapter.executeReport(reporterClass, name, params, bos);
      // The output is decoded as UTF-8 and re-encoded, so any bytes that are not valid UTF-8 are
      // replaced.
      session.write(bos.toString("UTF-8").getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    finally
    {
      session.close(false);
    }
  }

  public void messageReceived(IoSession session, Object message) throws Exception
  {
    if (NodeNames.USECACHE)
    {
      ICache cache = CacheFactory.getInstance().getCache("zreport_cache_crud_cloud");

      // 消息格式: 类名#方法名#缓存键
      String inputmsg = (String) message;
      // Example: "org.soldatec.net.node.BasicNodeProcessor#run#k1" gives class, method run and key
      // k1; a message with fewer than three parts throws ArrayIndexOutOfBoundsException.
      String[] ns = inputmsg.split("#");
      String clazz = ns[0];
      String method = ns[1];

      String inputkey = ns[2];
      LogHelper.log("class:" + clazz);
      LogHelper.log("Method:" + method);
      LogHelper.log("key:" + inputkey);
      // Any other class name closes the session without a reply.
      if (!BasicNodeProcessor.class.getName().equals(clazz))
      {
        // 只执行节点处理器的方法
        session.close(false);
        return;
      }

      Object processor = processors.get(inputmsg);
      if (processor == null)
      {
        processor = Class.forName(clazz).newInstance();
      }
      // The method must be public and take exactly one Object parameter, otherwise getMethod
      // throws.
      Method m = processor.getClass().getMethod(method, Object.class);
      if (m != null)
      {
        // The input entry is removed after reading, so each input key is consumed once.
        Object input = cache.get(inputkey);
        LogHelper.log("\u8bfb\u53d6\u7f13\u5b58" + inputkey + "=" + input, LogHelper.TYPE_DEBUG);
        cache.remove(inputkey);
        Object output = m.invoke(processor, input);
        String outputkey;
        synchronized (NodeServerHandler.class)
        {
          // Example: local address /host:9000 and counter 5 give key_prefix followed by
          // "/host:9000_5".
          outputkey = key_prefix + session.getLocalAddress() + "_" + (keynum++);
        }
        // The caller receives only the key and reads the output from the same cache.
        cache.put(outputkey, output);
        try
        {
          session.write(outputkey);
        }
        finally
        {
          session.close(false);
        }
      }
    }
    else
    {
      Map params = (Map) message;
      String messageType = (String) params.get("messageType");
      // Any messageType other than "crud", including a missing one, goes to report generation.
      if (messageType == null || !messageType.equals("crud"))
      {
        this.processReportMessage(session, params);
      }
      else
      {
        this.processCRUDMessage(session, params);
      }
    }
  }

  public void sessionIdle(IoSession session, IdleStatus status) throws Exception
  {
    System.out.println("IDLE " + session.getIdleCount(status));
  }

}
