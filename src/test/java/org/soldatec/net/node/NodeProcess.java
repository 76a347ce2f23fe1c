/*
 * Wraps one node JVM for tests: the constructor reserves a free port, creates target/node_<port>
 * and writes there a copy of the node config with that port and the test server's URL. start
 * launches NodeServer with the current classpath in that directory, awaitRegistered polls the
 * server's node list until the port appears, and stop or kill ends the process.
 */
package org.soldatec.net.node;

import java.io.File;
import java.net.ServerSocket;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.soldatec.WebAppServer;

/**
 * 测试用：集群节点程序NodeServer，在子JVM中按zreport_node.cfg.xml启动，端口取空闲端口，服务器为测试的web应用；
 * 工作目录为target/node_端口，节点自己的内置H2数据库、临时文件和输出（node.log）都在其中
 */
public class NodeProcess {
	public final int port;
	public final File dir;
	private Process process;

	public NodeProcess() throws Exception {
		// Port 0 lets the operating system pick a free port, which is released again at once so
		// that the node can bind it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		dir = new File("target/node_" + port);
		dir.mkdirs();
		String cfg = IOUtils.toString(getClass().getResourceAsStream("/zreport_node.cfg.xml"), "UTF-8")
				.replace("<port>9001</port>", "<port>" + port + "</port>")
				.replace("http://localhost:8080", WebAppServer.url());
		FileUtils.writeStringToFile(new File(dir, "node.cfg.xml"), cfg, "UTF-8");
	}

	public void start() throws Exception {
		// 服务器从请求得知自己的主机和端口，NodeInfoManager初始化时以此为本机节点，所以先发一个请求
		WebAppServer.get("/zreport/noderegist?op=pulse");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "org.soldatec.net.node.NodeServer", "node.cfg.xml");
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "node.log"));
		process = pb.start();
	}

	/**
	 * 等节点注册到服务器，返回服务器上的节点信息
	 */
	public NodeInfo awaitRegistered() throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds; ports are compared as strings.
		for (int i = 0; i < 300; i++) {
			for (NodeInfo n : NodeInfoManager.getNodeInfos().toArray(new NodeInfo[0])) {
				if (String.valueOf(port).equals(n.getPort())) {
					return n;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("节点没有注册，见" + dir + "/node.log");
	}

	/**
	 * 正常停止：关闭钩子向服务器注销节点
	 */
	public void stop() throws InterruptedException {
		process.destroy();
		// waitFor makes stop return only after the node JVM has exited, so the checks that follow
		// see the node gone.
		process.waitFor();
	}

	/**
	 * 强行停止：不注销，心跳中断
	 */
	public void kill() throws InterruptedException {
		// destroyForcibly ends the JVM without running its shutdown hooks.
		process.destroyForcibly();
		process.waitFor();
	}
}
