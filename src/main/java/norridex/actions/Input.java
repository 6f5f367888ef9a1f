/*
 * Serializable request object sent to the server, where action selects the kind of request. Each
 * of the three constructors fills only the fields its kind uses: credentials and target for user
 * validation, key plus file name and bytes for a packet upload, or just the key for completion.
 * Fields a constructor does not set stay null.
 */
package norridex.actions;

import java.io.Serializable;

public class Input implements Serializable {
	private static final long serialVersionUID = -8184790177101300182L;
	public String userName;
	public String userPwd;
	public String host;
	public String appId;
	public String warName;
	public String action;
	public String securityKey;
	public byte[] file;
	public String fileName;

	public Input(String action, String userName, String userPwd, String host, String appId, String warName) {
		this.action = action;
		this.userName = userName;
		this.userPwd = userPwd;
		this.host = host;
		this.appId = appId;
		this.warName = warName;
	}

	public Input(String action, String securityKey, String fileName, byte[] file) {
		this.action = action;
		this.securityKey = securityKey;
		this.fileName = fileName;
		this.file = file;
	}

	public Input(String action, String securityKey) {
		this.action = action;
		this.securityKey = securityKey;
	}
}
