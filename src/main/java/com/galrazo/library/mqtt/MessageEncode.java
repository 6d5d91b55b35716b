package com.galrazo.library.mqtt;

import com.galrazo.library.model.ChatLocationInfo;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.model.SipCallMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.List;

/**
 * MQTT 消息编码（UTF-8 JSON），格式与 MessageDecode 相同：
 * <ul>
 * <li>IM（/e/{eid}/im/u|im/g|pcim/...）：{tsc, tss, suid, reuid, ty, seid, mid, con:[{ty, co, fn, si, th, or,
 * longitude, latitude, geosymbol, geolocations, from, cs}]}，与离线同步消息的 msg 项相同；</li>
 * <li>在线状态请求（/pres_get）：{ty:"alluptodate"|"incupdate", cid}；设置状态（/pres_state）：{st, cid}；</li>
 * <li>SIP 通话通知（/e/{eid}/u/notice/{uid}）：{suid, reuid, ty, num, ts}。</li>
 * </ul>
 */
public class MessageEncode {
	static final Charset UTF8 = Charset.forName("UTF-8");
	public static final String PRES_ALL = "alluptodate";
	public static final String PRES_INC = "incupdate";

	private IM im;

	public MessageEncode() {
	}

	public MessageEncode(IM im) {
		this.im = im;
	}

	public byte[] encodeIM() {
		JSONObject jo = new JSONObject();
		if (im == null) {
			return new byte[0];
		}
		try {
			jo.put("tsc", im.getTsc());
			jo.put("tss", im.getTss());
			jo.put("suid", im.getSender());
			jo.put("reuid", im.getReceiver());
			jo.put("ty", getTyByMessagetype(im.getMessagetype()));
			jo.put("seid", im.getSeid());
			jo.put("mid", im.getMessageid());
			JSONArray con = new JSONArray();
			List<IMContent> contents = im.getContent();
			if (contents != null) {
				for (IMContent c : contents) {
					con.put(encodeContent(c));
				}
			}
			jo.put("con", con);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString().getBytes(UTF8);
	}

	private static JSONObject encodeContent(IMContent c) throws JSONException {
		JSONObject nn = new JSONObject();
		int type = c.getContentType();
		nn.put("ty", MessageDecode.getTyByContentType(type));
		switch (type) {
		case 1:
			nn.put("co", c.getLink());
			nn.put("th", c.getThumUrl());
			nn.put("or", c.getOriUrl());
			break;
		case 2:
			nn.put("co", c.getLink());
			nn.put("si", String.valueOf(c.getLength()));
			break;
		case 3:
		case 4:
		case 5:
			nn.put("co", c.getLink());
			nn.put("fn", c.getContentName());
			nn.put("si", String.valueOf(c.getContentSize()));
			nn.put("cs", c.getCheckSum());
			break;
		case 9:
			ChatLocationInfo loc = c.getLocInfo();
			if (loc != null) {
				nn.put("longitude", loc.getLongitude());
				nn.put("latitude", loc.getLatitude());
				nn.put("geolocations", loc.getGeolocations());
				nn.put("th", loc.getThumbUrl());
				nn.put("geosymbol", loc.getGeosymbol());
			}
			break;
		case 10:
			nn.put("co", c.getText());
			nn.put("from", c.getFileReceiveFromTerminal());
			break;
		default:
			nn.put("co", c.getText());
			break;
		}
		return nn;
	}

	/** 消息类型 100/101/102/106 对应线上 ty 1/2/3/6 */
	static int getTyByMessagetype(int messagetype) {
		switch (messagetype) {
		case IM.TYPE_GROUP:
			return 2;
		case IM.TYPE_PUBLIC:
			return 3;
		case IM.TYPE_SELF:
			return 6;
		default:
			return 1;
		}
	}

	/** type 1 请求全量在线状态，其他为增量 */
	public byte[] encodePresGet(int type, String clientIdNoSuffix) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ty", type == 1 ? PRES_ALL : PRES_INC);
			jo.put("cid", clientIdNoSuffix);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString().getBytes(UTF8);
	}

	public byte[] encodePresState(int status, String clientIdNoSuffix) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("st", status);
			jo.put("cid", clientIdNoSuffix);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString().getBytes(UTF8);
	}

	public byte[] encodeSipCallMessage(SipCallMessage msg) {
		JSONObject jo = new JSONObject();
		if (msg == null) {
			return new byte[0];
		}
		try {
			jo.put("suid", msg.getSender());
			jo.put("reuid", msg.getReceiver());
			jo.put("ty", msg.getType());
			jo.put("num", msg.getNumber());
			jo.put("ts", msg.getTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString().getBytes(UTF8);
	}
}
