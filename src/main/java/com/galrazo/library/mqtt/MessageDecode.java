package com.galrazo.library.mqtt;

import com.galrazo.library.model.ChatLocationInfo;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.model.LightAppMessage;
import com.galrazo.library.model.PresenceMessage;
import com.galrazo.library.model.SipCallMessage;
import com.ibm.micro.client.mqttv3.MqttTopic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * MQTT 消息解码，格式见 MessageEncode。按主题区分：
 * /e/{eid}/im/u/{uid}、/e/{eid}/pcim/{uid}、/e/{eid}/im/g/{gid} 为 IM；/e/{eid}/pres/{uid} 为在线状态
 * {pres:[{uid, st}], ty} 或单个 {uid 或 cid, st}；/e/{eid}/u/notice/{uid} 为 SIP 通话通知，带 lappid 的为轻应用消息
 * {lappid, ts, title, url}，带 gid 的为群组通知 {ty, text, ts, gid, gn, uid, un}；/conf/{mid}/status 为会议状态。
 */
public class MessageDecode {
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_IM = 0;
	public static final int TYPE_PRESENCE = 1;
	public static final int TYPE_SIPCALL = 2;
	public static final int TYPE_MEETING = 3;
	public static final int TYPE_LIGHTAPP = 4;
	public static final int TYPE_GROUP_NOTIFY = 5;

	private String topic;
	private int type = TYPE_UNKNOWN;
	private IM im;
	private List<PresenceMessage> presenceList;
	private boolean isAllPresence;
	private SipCallMessage sipCallMessage;
	private LightAppMessage lightAppMessage;
	private JSONObject json;

	public MessageDecode(MqttTopic topic, byte[] payload) {
		this(topic == null ? null : topic.getName(), payload);
	}

	public MessageDecode(String topic, byte[] payload) {
		this.topic = topic;
		if (topic == null || payload == null || payload.length == 0) {
			return;
		}
		try {
			json = new JSONObject(new String(payload, MessageEncode.UTF8));
			if (topic.contains("/im/") || topic.contains("/pcim/")) {
				im = decodeIM(json);
				if (topic.contains("/pcim/")) {
					im.setMessagetype(IM.TYPE_SELF);
				}
				type = TYPE_IM;
			} else if (topic.contains("/pres/")) {
				decodePresence(json);
				type = TYPE_PRESENCE;
			} else if (topic.contains("/u/notice/") && json.has("lappid")) {
				lightAppMessage = new LightAppMessage(json.optString("lappid"), json.optLong("ts"),
						json.optString("title"), json.optString("url"));
				type = TYPE_LIGHTAPP;
			} else if (topic.contains("/u/notice/") && json.has("gid")) {
				type = TYPE_GROUP_NOTIFY;
			} else if (topic.contains("/u/notice/")) {
				sipCallMessage = new SipCallMessage(json.optString("suid", null), json.optString("reuid", null),
						json.optInt("ty"), json.optString("num", null), json.optLong("ts"));
				type = TYPE_SIPCALL;
			} else if (topic.startsWith("/conf/")) {
				type = TYPE_MEETING;
			}
		} catch (JSONException e) {
			type = TYPE_UNKNOWN;
		}
	}

	private static IM decodeIM(JSONObject jo) throws JSONException {
		IM theIM = new IM();
		theIM.setTsc(jo.optLong("tsc"));
		theIM.setTss(jo.optLong("tss"));
		theIM.setSender(jo.optString("suid", null));
		theIM.setReceiver(jo.optString("reuid", null));
		int ty = jo.optInt("ty", 1);
		theIM.setMessagetype(ty == 2 ? IM.TYPE_GROUP : ty == 3 ? IM.TYPE_PUBLIC : ty == 6 ? IM.TYPE_SELF : IM.TYPE_PERSONAL);
		theIM.setSeid(jo.optString("seid", null));
		theIM.setMessageid(jo.optString("mid", null));
		List<IMContent> contents = new ArrayList<IMContent>();
		JSONArray con = jo.optJSONArray("con");
		for (int i = 0; con != null && i < con.length(); i++) {
			contents.add(decodeContent(con.getJSONObject(i)));
		}
		theIM.setContent(contents);
		theIM.setIsplay(false);
		theIM.setIsread(false);
		return theIM;
	}

	private static IMContent decodeContent(JSONObject nn) {
		IMContent c = new IMContent();
		int type = getContentTypeByTy(nn.optInt("ty"));
		c.setContentType(type);
		String co = nn.optString("co", null);
		String si = nn.optString("si", null);
		switch (type) {
		case 1:
			c.setLink(co);
			c.setThumUrl(nn.optString("th", null));
			c.setOriUrl(nn.optString("or", null));
			break;
		case 2:
			c.setLink(co);
			c.setLength(parseInt(si));
			break;
		case 3:
		case 4:
		case 5:
			c.setLink(co);
			c.setContentName(nn.optString("fn", null));
			c.setContentSize(parseInt(si));
			c.setCheckSum(nn.optString("cs", null));
			break;
		case 9:
			c.setText(nn.toString());
			c.setLocInfo(new ChatLocationInfo(nn.optDouble("longitude", -1), nn.optDouble("latitude", -1),
					nn.optString("geolocations", null), nn.optString("th", null), nn.optString("geosymbol", null)));
			break;
		case 10:
			c.setText(co);
			c.setFileReceiveFromTerminal(nn.optString("from", null));
			break;
		default:
			c.setText(co);
			break;
		}
		return c;
	}

	private void decodePresence(JSONObject jo) throws JSONException {
		isAllPresence = MessageEncode.PRES_ALL.equals(jo.optString("ty"));
		presenceList = new ArrayList<PresenceMessage>();
		JSONArray arr = jo.optJSONArray("pres");
		if (arr == null) {
			arr = new JSONArray().put(jo);
		}
		for (int i = 0; i < arr.length(); i++) {
			JSONObject p = arr.getJSONObject(i);
			// 转发的状态设置消息只带 cid（MT_<uid>）
			String uid = p.optString("uid", null);
			String cid = p.optString("cid", "");
			if (uid == null && cid.startsWith("MT_")) {
				uid = cid.substring(3);
			}
			if (uid != null) {
				presenceList.add(new PresenceMessage(uid, p.optInt("st")));
			}
		}
	}

	private static int parseInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 线上内容 ty 对应的内部内容类型：1 文本→0, 2 图片→1, 3 语音→2, 4 视频→3, 5 文档→4, 6 其他文件→5,
	 * 8 表情→7, 10 位置→9, 11 集群文本/回执→10；未知按文本。
	 */
	public static int getContentTypeByTy(int ty) {
		switch (ty) {
		case 2: return 1;
		case 3: return 2;
		case 4: return 3;
		case 5: return 4;
		case 6: return 5;
		case 8: return 7;
		case 10: return 9;
		case 11: return 10;
		default: return 0;
		}
	}

	/** getContentTypeByTy 的反向映射 */
	public static int getTyByContentType(int contentType) {
		switch (contentType) {
		case 1: return 2;
		case 2: return 3;
		case 3: return 4;
		case 4: return 5;
		case 5: return 6;
		case 7: return 8;
		case 9: return 10;
		case 10: return 11;
		default: return 1;
		}
	}

	public String getTopic() { return topic; }
	/** TYPE_IM / TYPE_PRESENCE / TYPE_SIPCALL / TYPE_MEETING / TYPE_LIGHTAPP / TYPE_GROUP_NOTIFY / TYPE_UNKNOWN */
	public int getType() { return type; }
	public IM getIM() { return im; }
	public List<PresenceMessage> getPresenceList() { return presenceList; }
	/** 在线状态是否为全量（alluptodate） */
	public boolean isAllPresence() { return isAllPresence; }
	public SipCallMessage getSipCallMessage() { return sipCallMessage; }
	public LightAppMessage getLightAppMessage() { return lightAppMessage; }
	/** 消息体 JSON（会议状态等），不是 JSON 时为 null */
	public JSONObject getJson() { return json; }
}
