/*
 * Keeps the process-wide registry of report server nodes in one static list, where entries are
 * matched by host and port. The static initializer seeds it with this process's own web host, port
 * and configured weight. addNode either appends a new entry or refreshes the weight and
 * reactivates an existing one. setNodeActive flips the flag that getActiveCount and
 * getActiveNodeInfos filter on, and NodeMonitor scans the same list.
 */
package org.soldatec.net.node;

import java.util.ArrayList;
import java.util.List;

import org.soldatec.commons.ZReportContext;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.exception.ZReportException;

public class NodeInfoManager
{
  private static List<NodeInfo> nodes = new ArrayList<NodeInfo>();

  /**
   * Runs when the class is first used, so ZReportContext.contextParams and ParamsManager must
   * already be loaded by then; the seeded node's active flag keeps NodeInfo's default.
   */
  static
  {
    NodeInfo node = new NodeInfo();
    node.setHost(ZReportContext.contextParams.getWebhost());
    node.setPort(String.valueOf(ZReportContext.contextParams.getWebport()));
    node.setWeight(ParamsManager.getParams().getWeight());
    nodes.add(node);
  }

  public static void addNode(NodeInfo node)
  {
    if (nodes == null)
    {
      nodes = new ArrayList<NodeInfo>();
    }
    // A repeat registration with the same host and port keeps a single entry, which becomes active
    // again and takes the new weight.
    NodeInfo oldNode = NodeInfoManager.getNode(node.getHost(), node.getPort());
    if (oldNode == null)
    {
      nodes.add(node);
    }
    else
    {
      oldNode.setWeight(node.getWeight());
      oldNode.setActive(true);
    }
  }

  public static NodeInfo getNode(String host, String port)
  {
    if (nodes == null)
    {
      return null;
    }
    for (NodeInfo n : nodes)
    {
      if (n.getHost().equals(host) && n.getPort().equals(port))
      {
        return n;
      }
    }
    return null;
  }

  public static void removeNode(NodeInfo node)
  {
    if (nodes == null)
    {
      return;
    }
    // Keeps the last match and removes it after the loop, because removing inside the for-each
    // would throw ConcurrentModificationException.
    NodeInfo ni = null;
    for (NodeInfo n : nodes)
    {
      if (n.getHost().equals(node.getHost()) && n.getPort().equals(node.getPort()))
      {
        ni = n;
      }
    }
    if (ni != null)
    {
      nodes.remove(ni);
    }
  }

  /**
   * Returns the first entry flagged local; if none is, appends and returns a new entry built from
   * the context web host and port, with no weight set.
   */
  public static NodeInfo getLocalNodeInfo()
  {
    for (NodeInfo n : nodes)
    {
      if (n.isLocal())
      {
        return n;
      }
    }
    NodeInfo node = new NodeInfo();
    node.setHost(ZReportContext.contextParams.getWebhost());
    node.setPort(String.valueOf(ZReportContext.contextParams.getWebport()));
    nodes.add(node);
    return node;
  }

  /**
   * Returns the live list itself, so callers iterate over the same entries that the other methods
   * modify.
   */
  public static List<NodeInfo> getNodeInfos() throws ZReportException
  {
    return nodes;
  }

  public static void setNodeActive(NodeInfo node, boolean b) throws ZReportException
  {
    if (nodes == null)
    {
      return;
    }
    for (NodeInfo n : nodes)
    {
      if (n.getHost().equals(node.getHost()) && n.getPort().equals(node.getPort()))
      {
        n.setActive(b);
      }
    }

  }

  public static int getActiveCount() throws ZReportException
  {
    int count = 0;
    if (nodes != null)
    {
      List<NodeInfo> acts = new ArrayList<NodeInfo>();
      for (NodeInfo n : nodes)
      {
        if (n.isActive())
        {
          count++;
        }
      }
    }
    return count;
  }

  public static List<NodeInfo> getActiveNodeInfos() throws ZReportException
  {
    if (nodes != null)
    {
      List<NodeInfo> acts = new ArrayList<NodeInfo>();
      for (NodeInfo n : nodes)
      {
        if (n.isActive())
        {
          acts.add(n);
        }
      }
      return acts;
    }
    else
    {
      return null;
    }
  }
}
