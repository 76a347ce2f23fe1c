/*
 * Heartbeat loop that NodeServer runs on its own thread: every PULSE_INTERVAL milliseconds it
 * calls the configured server, and any reply other than "1" triggers a fresh registration through
 * NodeServer.registNode. An interrupted sleep or any failure, including a failed re-registration,
 * exits the whole process.
 */
package org.soldatec.net.node;

import org.soldatec.config.params.Params;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.log.LogHelper;
import org.soldatec.util.RailUtil;

/**
 * 节点心跳
 */
public class NodePulse implements Runnable
{
  private String serverURL;

  private String host;

  private int port;

  private String weight;

  public NodePulse(String serverURL, String host, int port, String weight)
  {
    super();
    this.serverURL = serverURL;
    this.host = host;
    this.port = port;
    this.weight = weight;
  }

  public void run()
  {
    while (true)
    {
      try
      {
        Thread.sleep(NodeNames.PULSE_INTERVAL);
      }
      catch (InterruptedException e1)
      {
        System.exit(-1);
      }
      // The target URL is reread from the parameters on each beat, while serverURL from the
      // constructor is used only for re-registration.
      Params params = ParamsManager.getParams();
      String url = params.getServer();
      url = url + "?method=noderegist&op=pulse&host=" + this.host + "&port=" + this.port + "&weight="
          + this.weight + "&op=regist";
      try
      {
        // 发送心跳请求
        String res = RailUtil.sendRail(url, null, null, "", "UTF-8");
        if (res == null || !res.equals("1"))
        {
          LogHelper.log("pulse error!", LogHelper.TYPE_DEBUG);
          NodeServer.registNode(this.serverURL, this.host, this.port, this.weight);
        }
      }
      catch (Exception e)
      {
        System.exit(-1);
      }
    }
  }
}
