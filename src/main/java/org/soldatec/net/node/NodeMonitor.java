/*
 * Background loop that every MONITOR_INTERVAL milliseconds marks as inactive any active node whose
 * last pulse is older than NODE_TIMEOUT, and logs the remaining active count. Nodes whose last
 * pulse is zero or less are never timed out. The static running flag is true from the start of
 * each pass, including its sleep, until the scan ends.
 */
package org.soldatec.net.node;

import java.util.List;

import org.soldatec.log.LogHelper;

/**
 * 服务端节点监视任务
 */
public class NodeMonitor implements Runnable
{
  public static boolean mointor_running = false;

  public void run()
  {
    while (true)
    {
      NodeMonitor.mointor_running = true;
      try
      {
        Thread.sleep(NodeNames.MONITOR_INTERVAL);
      }
      catch (InterruptedException e1)
      {
      }
      try
      {
        List<NodeInfo> nodes = NodeInfoManager.getNodeInfos();
        if (nodes != null && nodes.size() > 0)
        {
          for (NodeInfo node : nodes)
          {
            if (node.isActive())
            {
              if (node.getLastpulse() > 0)
              {
                // Example: with a 10000 ms timeout, a node last pulsed 12000 ms ago is
                // deactivated, while one pulsed 9000 ms ago stays active.
                if (System.currentTimeMillis() - node.getLastpulse() > NodeNames.NODE_TIMEOUT)
                {
                  NodeInfoManager.setNodeActive(node, false);
                  LogHelper.log("\u62a5\u8868\u670d\u52a1\u7aef" + node.getHost() + ":" + node.getPort()
                      + "\u5df2\u7ecf\u65ad\u5f00,\u603b\u5171\u6709\u5b58\u5728\u670d\u52a1\u7aef\u6570\u91cf\uff1a" + NodeInfoManager.getActiveCount());
                }
              }
            }
          }
        }
      }
      catch (Exception e)
      {
      }
      NodeMonitor.mointor_running = false;
    }
  }
}
