/*
 * Runs a node process: main picks the config file, clears the local cache directory, installs a
 * shutdown hook and calls start. start binds a MINA acceptor on the configured port, registers
 * this node's host, port and weight with the main server through a noderegist request, and
 * launches a NodePulse thread. The static host and port fields are set by start and read later by
 * the shutdown hook, so it unregisters the same address. A successful registration stores the
 * server's reply as the global ContextParams.
 */
package org.soldatec.net.node;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.soldatec.cache.CacheFactory;
import org.soldatec.cache.ICache;
import org.soldatec.commons.ContextParams;
import org.soldatec.commons.GlobalCodes;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.Params;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.config.util.ConfigUtil;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.IPUtils;
import org.soldatec.util.RailUtil;
import org.soldatec.util.TempFileUtil;
import org.soldatec.util.XmlBeanUtil;

/**
 * 服务端
 */
public class NodeServer
{
  /**
   * Static so the hook, which is created before start runs, unregisters with the address start
   * later set.
   */
  private static String host;

  private static int port;

  /**
   * Call this before start; the hook runs at JVM exit and uses whatever the static host and port
   * hold at that moment.
   */
  public void doShutdownHook()
  {
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        // Clears the same ./cache directory that main clears at startup.
        TempFileUtil.deleteTempFile("./cache", null);
        Params params = ParamsManager.getParams();
        String serverURL = params.getServer();
        // 将节点信息卸载主服务器
        String weight = params.getWeight();
        try
        {
          LogHelper.log("\u670d\u52a1\u7aef\u6b63\u5728\u5173\u95ed...");
          NodeServer.unregistNode(serverURL, host, port, weight);
          LogHelper.log("\u670d\u52a1\u7aef\u5df2\u7ecf\u6b63\u5e38\u5173\u95ed!");
        }
        catch (ZReportException e)
        {
          e.printStackTrace();
          LogHelper.log("\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668" + serverURL + "\uff0c\u7cfb\u7edf\u5df2\u7ecf\u5f3a\u5236\u5173\u95ed\u670d\u52a1\u7aef!");
        }
      }
    });
  }

  public boolean start()
  {
    try
    {
      // Parsed first, so a missing or non-numeric port setting drops into the catch block and
      // start returns false before anything is bound.
      port = Integer.parseInt(ParamsManager.getParams().getPort().trim());
      Params params = ParamsManager.getParams();
      String serverURL = params.getServer();
      String weight = ParamsManager.getParams().getWeight();
      LogHelper.log("server=" + serverURL + "");
      LogHelper.log("port=" + port + "");
      LogHelper.log("weight=" + weight + "");
      LogHelper.log("\u670d\u52a1\u7aef\u6b63\u5728\u542f\u52a8  port=" + port + "");
      LogHelper.log("\u670d\u52a1\u7aef\u6b63\u5728\u52a0\u8f7d\u7f16\u7801...");
      GlobalCodes.init();
      ZReportContext.isNode = true;
      IoAcceptor acceptor = new NioSocketAcceptor();
      acceptor.getFilterChain().addLast("logger", new LoggingFilter());
      ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory();
      // 只读入节点消息里的类：字符串、数字、集合和CRUD的请求实体
      codec.accept("java.lang.*", "[Ljava.lang.*", "java.math.*", "java.util.*", "org.soldatec.crud.entity.*");
      ProtocolCodecFilter filter = new ProtocolCodecFilter(codec);
      acceptor.getFilterChain().addLast("objectFilter", filter);
      acceptor.setHandler(new NodeServerHandler());
      // The read buffer is 200 * 1024 = 204800 bytes; a session with no reads or writes for 10
      // seconds triggers sessionIdle in the handler.
      acceptor.getSessionConfig().setReadBufferSize(200 * 1024);
      acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
      // Binds on all local interfaces; registration comes only after bind succeeds, so a failed
      // bind registers nothing.
      InetSocketAddress address = new InetSocketAddress(port);
      acceptor.bind(address);
      // The advertised address is the detected local IP, falling back to loopback when none is
      // found.
      host = IPUtils.getLocalIP();
      if (host == null)
      {
        host = "127.0.0.1";
      }
      // A ZReportException from registration reaches the catch below, so start returns false and
      // main exits.
      this.registNode(serverURL, host, port, weight);
      // NodePulse gets the same values used for registration and runs on its own thread so start
      // can return.
      NodePulse p = new NodePulse(serverURL, host, port, weight);
      Thread t = new Thread(p);
      t.start();
      LogHelper.log("\u670d\u52a1\u7aef\u542f\u52a8\u5b8c\u6210  port=" + port + "");
      return true;
    }
    catch (Exception e)
    {
      LogHelper.log(e);
      LogHelper.log("\u670d\u52a1\u7aef\u542f\u52a8\u5931\u8d25");
      return false;
    }
  }

  /**
   * 节点注册
   * @param host 注册节点主机地址
   */
  public static void registNode(String url, String host, int port, String weight)
      throws ZReportException
  {
    // With no server URL configured, registration is skipped without error and ContextParams stay
    // unchanged.
    if (url == null)
    {
      return;
    }
    LogHelper.log("\u6b63\u5728\u6ce8\u518c\u8282\u70b9\u5230\u670d\u52a1\u5668 " + url + "");
    // With host nodeA, port 9000 and weight 1 the query becomes
    // ?method=noderegist&host=nodeA&port=9000&weight=1&op=regist; values are appended without URL
    // encoding.
    url = url + "?method=noderegist&host=" + host + "&port=" + port + "&weight=" + weight
        + "&op=regist";
    try
    {
      String xml = RailUtil.sendRail(url, null, null, "", "UTF-8");
      // A null reply neither throws nor updates ContextParams; only a non-null reply is parsed.
      if (xml != null)
      {
        // 解析服务器返回的XML,不加载外部实体
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element el = reader.read(new StringReader(xml)).getRootElement();
        // The root element is converted to a bean and cast, so a reply of another type throws
        // ClassCastException, which is wrapped below.
        ContextParams params = (ContextParams) XmlBeanUtil.xmlToBean(el);
        ZReportContext.contextParams = params;
        LogHelper.log("\u6ce8\u518c\u8282\u70b9\u6210\u529f! ");
      }
    }
    catch (Exception e)
    {
      LogHelper.log(e);
      LogHelper.log("\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668" + url + ",\u8bf7\u786e\u8ba4\u670d\u52a1\u5668\u5730\u5740\u662f\u5426\u6b63\u786e,\u6216\u8005\u670d\u52a1\u5668\u662f\u5426\u542f\u52a8!");
      // Every failure, including XML parse errors, is rethrown as ZReportException so start can
      // report a failed startup.
      throw new ZReportException(e);
    }
  }

  /**
   * 节点注销
   * @param host 注销节点主机地址
   */
  public static void unregistNode(String url, String host, int port, String weight)
      throws ZReportException
  {
    if (url == null)
    {
      return;
    }
    LogHelper.log("\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668 " + url + "");
    // Same query as registNode except op=unregist.
    url = url + "?method=noderegist&host=" + host + "&port=" + port + "&weight=" + weight
        + "&op=unregist";
    try
    {
      // Unlike registNode, which sends UTF-8, this uses the configured encoding, and the server's
      // reply is ignored.
      RailUtil.sendRail(url, null, null, "", ParamsManager.getParams().getEncoding());
      LogHelper.log("\u8282\u70b9\u65ad\u5f00! ");
    }
    catch (Exception e)
    {
      LogHelper.log(e);
      LogHelper.log("\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668" + url + ",\u8bf7\u786e\u8ba4\u670d\u52a1\u5668\u5730\u5740\u662f\u5426\u6b63\u786e,\u6216\u8005\u670d\u52a1\u5668\u662f\u5426\u542f\u52a8!");
      throw new ZReportException(e);
    }
  }

  public static void main(String[] args) throws IOException
  {
    // An optional first argument replaces the config file path before any parameters are read.
    if (args != null && args.length > 0)
    {
      ConfigUtil.CONFIG_FILE = args[0];
    }
    TempFileUtil.deleteTempFile("./cache", null);
    NodeServer server = new NodeServer();
    // The hook is installed before start, so even a failed start that exits still attempts to
    // unregister.
    server.doShutdownHook();

    boolean suc = server.start();
    // The cache name matches the one NodeServerHandler reads when caching is enabled.
    ICache cache = CacheFactory.getInstance().getCache("zreport_cache_crud_cloud");
    cache.put("version", "1");
    if (!suc)
    {
      // Exiting with status -1 also runs the shutdown hook installed above.
      System.exit(-1);
    }
  }
}
