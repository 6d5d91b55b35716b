/*
 * Feeds hand-written server replies into the ElggResultHandle singleton and checks the Bundles,
 * models and exceptions it returns. The replies cover login, SIP, group list, group info, group
 * creation, app version, offline message sync and error cases. Replies built with ok() carry the
 * success status envelope, while the version, sync and error replies are passed in raw.
 */
package com.galrazo.library.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.galrazo.library.AppConstant;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.GroupMember;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Server replies turned into values by ElggResultHandle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibApplication.class)
public class ElggResultHandleTest {
	private final ElggResultHandle handle = ElggResultHandle.getInstance();

	/**
	 * Wraps a result value in the success envelope, e.g. ok("[]") gives
	 * {"status":"0","result":[]}.
	 */
	private static String ok(String result) {
		return "{\"status\":\"0\",\"result\":" + result + "}";
	}

	@Test
	public void loginSipAndGroupReplies() throws Exception {
		Bundle login = handle.analysisElggLoginResult(ok("{\"auth_token\":\"t1\",\"expires\":\"99\",\"uid\":\"10001\","
				+ "\"eid\":\"1001\",\"mqtt_ip\":\"127.0.0.1:1883\",\"group_version\":3,\"book_version\":7}"));
		assertEquals("t1", login.getString("auth_token"));
		assertEquals("10001", login.getString("uid"));
		assertEquals("127.0.0.1:1883", login.getString("mqtt_ip"));
		assertEquals(3, login.getInt("group_version"));
		// book_version is read back as a long, while group_version is read back as an int.
		assertEquals(7L, login.getLong("book_version"));

		// the server sends the SIP password RC4-encrypted under the client's key, then Base64
		Cipher rc4 = Cipher.getInstance("RC4");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_SIP_RC4_KEY".getBytes(StandardCharsets.UTF_8), "RC4"));
		// The password includes non-ASCII text, so the decrypted bytes must be read back as UTF-8
		// to match.
		String pw = Base64.getEncoder().encodeToString(rc4.doFinal("s3cret密码".getBytes(StandardCharsets.UTF_8)));
		Bundle sip = handle.analysisGetSipInfoResult(ok("{\"sip\":\"8001\",\"account\":\"8001\",\"password\":\"" + pw
				+ "\",\"address\":\"127.0.0.1\",\"port\":\"5060\"}"));
		assertEquals("s3cret密码", sip.getString("password"));
		// The reply's sip field comes back under the key number, and its address field under
		// serverUrl.
		assertEquals("8001", sip.getString("number"));
		assertEquals("127.0.0.1", sip.getString("serverUrl"));

		List<Group> groups = handle.analysisGetGroupResult(ok("[{\"guid\":\"g1\",\"name\":\"大一班家长群\","
				+ "\"members\":3,\"type\":1,\"owner_name\":\"王老师\",\"version\":2,\"group_version\":5}]"));
		assertEquals(1, groups.size());
		assertEquals("g1", groups.get(0).getId());
		assertEquals(3, groups.get(0).getMemberCount());
		// Parsing the group list also writes the reply's group_version into static AppConstant
		// state, which lasts beyond this test.
		assertEquals(5, AppConstant.GroupListVer.nativeGroupListVer);

		Group info = handle.analysisGetGroupInfo(ok("{\"name\":\"大一班家长群\",\"owner_name\":\"王老师\","
				+ "\"members_count\":2,\"members\":[{\"name\":\"王老师\",\"uid\":\"10003\"},"
				+ "{\"name\":\"陈妈妈\",\"uid\":\"10004\",\"mobile\":\"139\"}]}"), "g1");
		ArrayList<GroupMember> members = info.getMembers();
		// The group id is taken from the second argument, because the reply carries none.
		assertEquals("g1", info.getId());
		assertEquals(2, members.size());
		// The member whose name matches owner_name is expected as type 1, and the other member as
		// type 0.
		assertEquals(1, members.get(0).getMemberType());
		assertEquals("10004", members.get(1).getUid());
		assertEquals(0, members.get(1).getMemberType());

		Bundle created = handle.analysisCreateGroup(ok("{\"success\":1,\"guid\":\"g2\"}"));
		assertEquals(1, created.getInt("success"));
		assertEquals("g2", created.getString("guid"));

		// The app version reply is parsed without the status envelope.
		assertEquals(12, handle.analysisGetAppVersion(
				"{\"version\":12,\"apk_url\":\"/fcc.apk\",\"description\":\"new\"}").getVersion());
	}

	@Test
	public void offlineSyncMessagesBecomeIMs() throws Exception {
		String json = "{\"status\":{\"res\":1,\"lastmid\":[{\"tss\":500,\"tsc\":400}]},\"session\":[{\"seid\":\"s\","
				+ "\"msg\":[{\"tsc\":400,\"tss\":500,\"suid\":\"10002\",\"reuid\":\"10001\",\"ty\":1,\"con\":["
				+ "{\"ty\":1,\"co\":\"你好\"},{\"ty\":2,\"co\":\"http://h/i.jpg\",\"th\":\"http://h/t.jpg\"},"
				+ "{\"ty\":6,\"co\":\"http://h/f.doc\",\"fn\":\"f.doc\",\"si\":\"2048\"},"
				+ "{\"ty\":10,\"longitude\":116.4,\"latitude\":39.9,\"geosymbol\":\"幼儿园\"}]},"
				+ "{\"tsc\":401,\"suid\":\"10003\",\"reuid\":\"g1\",\"ty\":2,\"con\":[{\"ty\":1,\"co\":\"群消息\"}]}]}]}";
		Bundle b = handle.analysisGetSyncMessage(json);
		assertTrue(b.getBoolean("isSuccess"));
		// res 1 is expected to mean that not everything was fetched, with the newest server
		// timestamp of 500 taken from lastmid.
		assertFalse(b.getBoolean("isAll"));
		assertEquals(500, b.getLong("lastmid_tss"));
		ArrayList<IM> ims = b.getParcelableArrayList("imList");
		assertEquals(2, ims.size());
		IM im = ims.get(0);
		// A message with ty 1 sent to a user id becomes type 100, while ty 2 sent to a group id
		// becomes 101, as the second message shows below.
		assertEquals(100, im.getMessagetype());
		assertEquals("10002", im.getSender());
		List<IMContent> c = im.getContent();
		// Content types are one less than the wire ty: 1 becomes 0, 2 becomes 1, 6 becomes 5 and
		// 10 becomes 9.
		assertEquals(0, c.get(0).getContentType());
		assertEquals("你好", c.get(0).getText());
		assertEquals(1, c.get(1).getContentType());
		assertEquals("http://h/t.jpg", c.get(1).getThumUrl());
		assertEquals(5, c.get(2).getContentType());
		assertEquals("f.doc", c.get(2).getContentName());
		// The size arrives as the string "2048" and is parsed into a number.
		assertEquals(2048, c.get(2).getContentSize());
		assertEquals(9, c.get(3).getContentType());
		assertEquals(39.9, c.get(3).getLocInfo().getLatitude(), 1e-9);
		assertEquals("幼儿园", c.get(3).getLocInfo().getGeosymbol());
		assertEquals(101, ims.get(1).getMessagetype());
	}

	@Test
	public void errorCodesThrow() throws Exception {
		try {
			// An error_code reply throws BaseException, carrying the code as its status and the
			// error text as its message.
			handle.analysisCreateGroup("{\"error_code\":10101,\"error\":\"bad password\"}");
			fail();
		} catch (BaseException e) {
			assertEquals(10101, e.getStatusCode());
			assertEquals("bad password", e.getMessage());
		}
		// A non-zero status without error_code returns null instead of throwing.
		assertNull(handle.analysisGetGroupResult("{\"status\":\"1\"}"));
	}
}
