/*
 * Client-side MINA handler that forwards a node's reply into the given output stream and tracks
 * that node's load: sending a message raises its used and in-use counters, and receiving the reply
 * lowers the in-use counter and closes the session.
 */
package org.soldatec.net.node;

import java.io.OutputStream;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class NodeClientHandler extends IoHandlerAdapter
{
  private OutputStream os;

  private NodeInfo node;

  public NodeClientHandler(OutputStream os, NodeInfo node)
  {
    this.node = node;
    this.os = os;
  }

  public void messageReceived(IoSession session, Object message) throws Exception
  {
    byte[] b = null;
    if (message instanceof String)
    {
      // Strings are encoded with the platform default charset; any other message must be a byte
      // array or the cast throws.
      b = message.toString().getBytes();
    }
    else
    {
      b = (byte[]) (byte[]) message;
    }
    os.write(b);
    node.setUseing(node.getUseing() - 1);
    session.close(false);
  }

  public void messageSent(IoSession session, Object message) throws Exception
  {
    node.setUsed(node.getUsed() + 1);
    node.setUseing(node.getUseing() + 1);
    super.messageSent(session, message);
  }
}
