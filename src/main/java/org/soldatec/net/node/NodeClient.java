/*
 * Sends one serialized object to a node over a new MINA socket connection and blocks until that
 * session closes. The node's reply is handled by NodeClientHandler, which is given the caller's
 * output stream and the node info.
 */
package org.soldatec.net.node;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class NodeClient
{
  public void send(OutputStream os, Object params, final NodeInfo node)
  {
    NioSocketConnector connector = new NioSocketConnector();

    // Configure the service.
    connector.getFilterChain().addLast("logger", new LoggingFilter());
    ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory();
    // 节点只答复字符串或字节
    codec.accept("java.lang.String", "[B");
    ProtocolCodecFilter filter = new ProtocolCodecFilter(codec);
    connector.getFilterChain().addLast("objectFilter", filter);
    connector.setHandler(new NodeClientHandler(os, node));
    // The port is stored as a string in NodeInfo and parsed here, so a non-numeric port throws
    // NumberFormatException before any connection is attempted.
    ConnectFuture cf = connector.connect(new InetSocketAddress(node.getHost(), Integer
        .parseInt(node.getPort())));
    try
    {
      cf.awaitUninterruptibly();
      cf.getSession().write(params);

      // Waiting on the close future makes send synchronous: it returns only after the session
      // closes, and dispose in finally releases the connector even if the write throws.
      cf.getSession().getCloseFuture().awaitUninterruptibly();
    }
    finally
    {
      connector.dispose();
    }
  }
}
