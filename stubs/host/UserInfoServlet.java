package host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the host's user-info servlet: creates, modifies and deletes the FTP server's users.
 * Parameter "behavior": create (userName, password, optional enableFlag, idleTime,
 * writePermission), modify (userName and any of the others), delete (userName).
 */
class UserInfoServlet implements StandInHost.Servlet {

	private final UserManager userManager;
	private final File root;

	UserInfoServlet(UserManager userManager, File root) {
		this.userManager = userManager;
		this.root = root;
	}

	public String answer(Map<String, String> params) throws Exception {
		String userName = params.get("userName");
		if (userName == null) {
			return "error";
		}
		User existing = userManager.getUserByName(userName);
		switch (String.valueOf(params.get("behavior"))) {
		case "create":
			if (existing != null || params.get("password") == null) {
				return "error";
			}
			BaseUser user = new BaseUser();
			user.setName(userName);
			user.setHomeDirectory(new File(root, userName).getPath());
			setAttributes(user, params, "true");
			return "success";
		case "modify":
			if (existing == null) {
				return "error";
			}
			setAttributes(new BaseUser(existing), params, null);
			return "success";
		case "delete":
			if (existing == null) {
				return "error";
			}
			userManager.delete(userName);
			return "success";
		default:
			return "error";
		}
	}

	/** Sets the attributes that params hold and saves the user; writePermission falls back to defaultWrite. */
	private void setAttributes(BaseUser user, Map<String, String> params, String defaultWrite) throws Exception {
		if (params.containsKey("password")) {
			user.setPassword(params.get("password"));
		}
		if (params.containsKey("enableFlag")) {
			user.setEnabled(Boolean.parseBoolean(params.get("enableFlag")));
		}
		if (params.containsKey("idleTime")) {
			user.setMaxIdleTime(Integer.parseInt(params.get("idleTime")));
		}
		String write = params.getOrDefault("writePermission", defaultWrite);
		if (write != null) {
			List<Authority> authorities = new ArrayList<>();
			if (Boolean.parseBoolean(write)) {
				authorities.add(new WritePermission());
			}
			user.setAuthorities(authorities);
		}
		userManager.save(user);
	}
}
