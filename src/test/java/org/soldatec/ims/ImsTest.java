/*
 * Integration test of a web chat service reached through an embedded web app server. Class setup
 * saves two users and a group holding both, and teardown deletes them. Roll logs a user in, keeps
 * the session cookie and opens a long-lived ims_roll stream under it. Its send method posts to
 * ims_sendmessage under the same cookie, and readUntil gathers what the stream pushes. The tests
 * check the login replies and check that messages to one user, to the group and to "public" all
 * arrive in the receiver's stream.
 */
package org.soldatec.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soldatec.WebAppServer;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Group;
import org.soldatec.config.sysmanager.entity.User;
import org.soldatec.config.sysmanager.entity.UserGroup;
import org.soldatec.util.SecurityUtil;

/**
 * 网页聊天：ims_login登录，会话的ims_roll连接该用户；ims_sendmessage发给一人、一组、所有人；收信人的ims_roll长连接每秒推送一段脚本
 */
public class ImsTest {

	/**
	 * 一个用户的ims_roll长连接，带着它的会话
	 */
	private static class Roll {
		final HttpURLConnection conn;
		final String cookie;
		final InputStream in;
		/**
		 * Bytes from every readUntil call accumulate here, so a later call also sees text pushed
		 * earlier.
		 */
		final ByteArrayOutputStream read = new ByteArrayOutputStream();

		Roll(String userid, String password) throws Exception {
			// The user id and password go into the query string without URL encoding.
			HttpURLConnection login = WebAppServer.open("/zreport/ims_login?loginname=" + userid + "&password=" + password);
			// Only the name=value part of the first Set-Cookie header is kept, and a reply without
			// that header makes getHeaderField return null and the split throw.
			cookie = login.getHeaderField("Set-Cookie").split(";")[0];
			login.getInputStream().close();
			conn = WebAppServer.open("/zreport/ims_roll?times=1&userid=" + userid);
			// The cookie has to be set before getInputStream connects, because request properties
			// cannot be changed once the connection is made.
			conn.setRequestProperty("Cookie", cookie);
			in = conn.getInputStream();
		}

		/**
		 * The caller must pass params already URL-encoded, and the reply body is decoded as UTF-8.
		 */
		String send(String params) throws Exception {
			HttpURLConnection c = WebAppServer.open("/zreport/ims_sendmessage?" + params);
			c.setRequestProperty("Cookie", cookie);
			return IOUtils.toString(c.getInputStream(), "UTF-8");
		}

		/** 读推送，直到读到text或超时，返回读到的全部 */
		String readUntil(String text, long millis) throws Exception {
			// The deadline is checked only before each read, so a read that blocks is not cut
			// short by it.
			long end = System.currentTimeMillis() + millis;
			byte[] b = new byte[4096];
			String s = "";
			while (!s.contains(text) && System.currentTimeMillis() < end) {
				int n = in.read(b);
				if (n < 0) {
					break;
				}
				read.write(b, 0, n);
				// The whole buffer is decoded again each time, so a multibyte character split
				// across two reads is read correctly once both halves arrive.
				s = new String(read.toByteArray(), "UTF-8");
			}
			// Everything accumulated is returned, including any text that arrives after the match.
			return s;
		}
	}

	private static User user(String userid, String name, String password) {
		User u = new User();
		u.setUserid(userid);
		// The login name equals the user id.
		u.setLoginname(userid);
		u.setName(name);
		u.setPassword(password);
		return u;
	}

	private static UserGroup member(String userid) {
		UserGroup ug = new UserGroup();
		ug.setUserid(userid);
		ug.setGroupid("ims_g");
		return ug;
	}

	@BeforeClass
	public static void users() throws Exception {
		WebAppServer.url();
		// ims_a is stored with the md5 of its password and ims_b with plain text, and the tests
		// expect both logins to succeed.
		SysManager.saveUser(user("ims_a", "甲", SecurityUtil.md5("pa")));
		SysManager.saveUser(user("ims_b", "乙", "pb"));
		Group g = new Group();
		g.setGroupid("ims_g");
		g.setName("聊天组");
		g.setParentid("");
		SysManager.saveGroup(g);
		SysManager.saveUserGroups(Arrays.asList(member("ims_a"), member("ims_b")));
	}

	@AfterClass
	public static void removeUsers() {
		SysManager.deleteUserGroupsByUserid("ims_a");
		SysManager.deleteUserGroupsByUserid("ims_b");
		SysManager.deleteGroup(SysManager.loadGroupByGroupid("ims_g"));
		SysManager.deleteUser(SysManager.loadUser("ims_a"));
		SysManager.deleteUser(SysManager.loadUser("ims_b"));
	}

	@Test
	public void loginAnswersTheUserOrNothing() throws Exception {
		assertEquals("{userid:'ims_a',loginname:'ims_a',name:'甲'}", WebAppServer.get("/zreport/ims_login?loginname=ims_a&password=pa"));
		assertEquals("{userid:'ims_b',loginname:'ims_b',name:'乙'}", WebAppServer.get("/zreport/ims_login?loginname=ims_b&password=pb"));
		// A wrong password gets an empty body.
		assertEquals("", WebAppServer.get("/zreport/ims_login?loginname=ims_a&password=pb"));
		// 登录没有成功的会话，ims_roll不以该用户连接
		Roll refused = new Roll("ims_a", "pb");
		try {
			// Nothing arrives for the refused session, so after at most five seconds of waiting,
			// or at end of stream, the result is empty.
			assertEquals("", refused.readUntil("window.status", 5000));
		} finally {
			refused.conn.disconnect();
		}
	}

	@Test
	public void messagesToAUserAGroupAndEveryoneReachTheRoll() throws Exception {
		// The receiver's roll is opened first, so it is already listening when the sender logs in
		// and sends.
		Roll b = new Roll("ims_b", "pb");
		Roll a = new Roll("ims_a", "pa");
		try {
			// A direct message is echoed back as its message object, while the group and public
			// sends below return empty bodies.
			String sent = a.send("sessionid=ims_b&message=" + URLEncoder.encode("你好", "UTF-8"));
			assertTrue(sent, sent.startsWith("{fromUser:{sessionid:'ims_a',userid:'ims_a'") && sent.contains("toUser:{sessionid:'ims_b'"));
			assertEquals("", a.send("groupid=ims_g&message=" + URLEncoder.encode("组里好", "UTF-8")));
			assertEquals("", a.send("sessionid=public&message=" + URLEncoder.encode("大家好", "UTF-8")));

			// The public message is sent last, so waiting for it collects the earlier pushes too.
			String pushed = b.readUntil("message:'大家好'", 20000);
			assertTrue(pushed, pushed.contains("parent.comet_frame.refreshUserList(self,list)"));
			// 甲连上后，乙的用户列表里甲在线
			assertTrue(pushed, pushed.matches("(?s).*\\{sessionid:'ims_a',userid:'ims_a',realname:'甲',[^}]*online:'1'}.*"));
			assertTrue(pushed, pushed.contains("var list=[{groupid:'ims_g',groupname:'聊天组'}]"));
			assertTrue(pushed, pushed.contains("receiveMessageFromUser({fromUser:{sessionid:'ims_a',userid:'ims_a',"));
			assertTrue(pushed, pushed.contains("toUser:{sessionid:'ims_b'") && pushed.contains("message:'你好'}"));
			assertTrue(pushed, pushed.contains("receiveMessageFromGroup({fromUser:{userid:'ims_a',"));
			assertTrue(pushed, pushed.contains("toGroup:{groupid:'ims_g',groupname:'聊天组'}") && pushed.contains("message:'组里好'}"));
			assertTrue(pushed, pushed.contains("receiveMessageFromUser({fromUser:{sessionid:'public',userid:'ims_a',"));
			assertTrue(pushed, pushed.contains("message:'大家好'}"));
			assertTrue(pushed, pushed.contains("<script>window.status='完毕';</script>"));
		} finally {
			a.conn.disconnect();
			b.conn.disconnect();
		}
	}
}
