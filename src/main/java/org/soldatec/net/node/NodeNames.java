/*
 * Holds static tuning values and map keys shared by the node classes; the fields are public and
 * not final, so any code can change them at run time.
 */
package org.soldatec.net.node;

public class NodeNames
{
  /**
   * 是否启用缓存
   */
  public static boolean USECACHE = true;
  /**
   * 多久发一次心跳
   */
  public static long PULSE_INTERVAL = 1 * 1000;
  /**
   * 多久监视一次节点
   */
  public static long MONITOR_INTERVAL = 3 * 1000;
  /**
   * 多久节点超时
   */
  public static long NODE_TIMEOUT = 10 * 1000;
  
  public static String KEY_OP = "op";
  
  public static String KEY_INPUT = "input";
  
  public static String KEY_OUTPUT = "output";
  /**
   * 节点经noderegist存取的会话属性名前缀，与服务器自己的会话属性分开
   */
  public static String KEY_SESSION_PREFIX = "zreport_node_";
}
