/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneAddress: a SIP address
 * ("Name" <sip:user@domain>, sip:user@domain, or a bare number).
 */
package org.linphone.core;

public class LinphoneAddress {

	private final String displayName;
	private final String userName;
	private final String domain;

	LinphoneAddress(String displayName, String userName, String domain) {
		this.displayName = displayName;
		this.userName = userName;
		this.domain = domain;
	}

	/**
	 * Parsing never fails here, so a null or malformed string still gives an address, whereas
	 * linphone's createLinphoneAddress throws LinphoneCoreException for an address it cannot
	 * parse.
	 */
	static LinphoneAddress parse(String address, String defaultDomain) {
		String s = address == null ? "" : address.trim();
		String name = null;
		int lt = s.indexOf('<');
		if (lt >= 0 && s.endsWith(">")) {
			name = s.substring(0, lt).trim().replace("\"", "");
			s = s.substring(lt + 1, s.length() - 1);
		}
		if (s.startsWith("sip:")) {
			s = s.substring(4);
		}
		String domain = defaultDomain;
		int at = s.indexOf('@');
		if (at >= 0) {
			domain = s.substring(at + 1);
			s = s.substring(0, at);
		}
		return new LinphoneAddress(name == null || name.length() == 0 ? null : name, s, domain);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	/** sip:user@domain */
	public String asStringUriOnly() {
		return "sip:" + userName + (domain == null ? "" : "@" + domain);
	}

	@Override
	public String toString() {
		return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
	}
}
