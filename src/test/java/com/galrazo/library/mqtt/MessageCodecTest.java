/*
 * Encodes messages with MessageEncode and decodes the bytes with MessageDecode as if they arrived
 * on given MQTT topics. It checks that IMs with text, image, file and location content come back
 * intact, along with presence queries and states and SIP call notices. The topic decides which
 * kind is decoded and, for IMs, the message type.
 */
package com.galrazo.library.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrazo.library.model.ChatLocationInfo;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.model.PresenceMessage;
import com.galrazo.library.model.SipCallMessage;
import com.ibm.micro.client.mqttv3.MqttClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** MessageEncode then MessageDecode, on the topics MQTTClientManager uses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageCodecTest {

	/**
	 * The client is created only to turn the topic string into the topic object that
	 * MessageDecode's constructor takes.
	 */
	private static MessageDecode arrive(String topic, byte[] payload) throws Exception {
		// as MQTTClientManager.messageArrived hands it on: the IBM topic of the client
		return new MessageDecode(new MqttClient("tcp://127.0.0.1:1", "MT_test", null).getTopic(topic), payload);
	}

	@Test
	public void imWithAllContentKindsSurvives() throws Exception {
		IM im = new IM("10001", "10002", 0L, false, 0, false, 100, IM.createMessageId(1700L, 0L),
				IM.createSessionId(100, "10001", "10002"), 0L, 1700L);
		// The quotes in the text check that encoding escapes them.
		IMContent text = new IMContent(0, "你好 \"老师\"");
		IMContent image = new IMContent(1, null);
		image.setLink("http://h/i.jpg");
		image.setThumUrl("http://h/t.jpg");
		IMContent file = new IMContent("作业.doc", 5, "", 2048);
		file.setLink("http://h/f.doc");
		IMContent loc = new IMContent(9, null);
		loc.setLocInfo(new ChatLocationInfo(116.4, 39.9, "北京市", "http://h/map.png", "幼儿园"));
		im.setContent(Arrays.asList(text, image, file, loc));

		byte[] wire = new MessageEncode(im).encodeIM();
		// A single-user IM topic decodes to TYPE_IM.
		MessageDecode d = arrive("/e/1001/im/u/10002", wire);
		assertEquals(MessageDecode.TYPE_IM, d.getType());
		IM got = d.getIM();
		assertEquals("10001", got.getSender());
		assertEquals("10002", got.getReceiver());
		assertEquals(1700L, got.getTsc());
		assertEquals(100, got.getMessagetype());
		assertEquals(im.getSeid(), got.getSeid());
		// Together with the previous line, this requires the session id to be the same whichever
		// of the two uids comes first.
		assertEquals(IM.createSessionId(100, "10002", "10001"), got.getSeid());
		List<IMContent> c = got.getContent();
		assertEquals("你好 \"老师\"", c.get(0).getText());
		assertEquals(1, c.get(1).getContentType());
		assertEquals("http://h/i.jpg", c.get(1).getLink());
		assertEquals("http://h/t.jpg", c.get(1).getThumUrl());
		assertEquals(5, c.get(2).getContentType());
		assertEquals("作业.doc", c.get(2).getContentName());
		assertEquals(2048, c.get(2).getContentSize());
		assertEquals("http://h/f.doc", c.get(2).getLink());
		assertEquals(9, c.get(3).getContentType());
		assertEquals(39.9, c.get(3).getLocInfo().getLatitude(), 1e-9);
		assertEquals("幼儿园", c.get(3).getLocInfo().getGeosymbol());

		im.setMessagetype(101);
		// The message type follows the topic: a group topic keeps 101, and the unchanged wire
		// bytes decode as 106 on a pcim topic.
		assertEquals(101, arrive("/e/1001/im/g/g1", new MessageEncode(im).encodeIM()).getIM().getMessagetype());
		assertEquals(106, arrive("/e/1001/pcim/10001", wire).getIM().getMessagetype());
	}

	@Test
	public void presenceAndSipCallMessagesSurvive() throws Exception {
		// encodePresGet with 1 asks for alluptodate and with 2 for incupdate, and carries the
		// client id as cid.
		JSONObject get = new JSONObject(new String(new MessageEncode().encodePresGet(1, "MT_10001"), "UTF-8"));
		assertEquals("alluptodate", get.getString("ty"));
		assertEquals("MT_10001", get.getString("cid"));
		assertEquals("incupdate", new JSONObject(new String(new MessageEncode().encodePresGet(2, "MT_10001"),
				"UTF-8")).getString("ty"));

		MessageDecode p = arrive("/e/1001/pres/10002", new MessageEncode().encodePresState(1, "MT_10001"));
		assertEquals(MessageDecode.TYPE_PRESENCE, p.getType());
		PresenceMessage pm = p.getPresenceList().get(0);
		// The uid is expected to come from the client id MT_10001 given to encodePresState.
		assertEquals("10001", pm.getUid());
		assertTrue(pm.checkUserIsPresence());
		// A hand-written full presence list in which st 0 is reported as not present.
		MessageDecode all = arrive("/e/1001/pres/10002",
				"{\"ty\":\"alluptodate\",\"pres\":[{\"uid\":\"10003\",\"st\":0}]}".getBytes("UTF-8"));
		assertTrue(all.isAllPresence());
		assertFalse(all.getPresenceList().get(0).checkUserIsPresence());

		SipCallMessage sip = new SipCallMessage("10001", "10002", 2, "8001", 1700L);
		// A u/notice topic decodes to TYPE_SIPCALL, and every call field is compared after the
		// round trip.
		MessageDecode s = arrive("/e/1001/u/notice/10002", new MessageEncode().encodeSipCallMessage(sip));
		assertEquals(MessageDecode.TYPE_SIPCALL, s.getType());
		SipCallMessage got = s.getSipCallMessage();
		assertEquals("10001", got.getSender());
		assertEquals("10002", got.getReceiver());
		assertEquals(2, got.getType());
		assertEquals("8001", got.getNumber());
		assertEquals(1700L, got.getTime());
	}
}
