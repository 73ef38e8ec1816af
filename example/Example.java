import com.nornevio.userManage.FtpUserManage;
import com.nornevio.userManage.IUserAttribute;
import com.nornevio.util.CompressingFtpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import host.StandInHost;

/**
 * Starts the host stand-in on a temporary folder, creates a user, then uploads the file or folder
 * named by the first argument, downloads it by its timestamp into the folder named by the second
 * and removes it, printing each result.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		StandInHost host = StandInHost.start(Files.createTempDirectory("host").toFile());
		try {
			Map params = new HashMap();
			params.put(IUserAttribute.USER_NAME, "example");
			params.put(IUserAttribute.PASSWORD, "secret");
			System.out.println("user created: " + new FtpUserManage().createNewUser(params));

			CompressingFtpUtil util = new CompressingFtpUtil();
			util.connect();
			System.out.println("logged in: " + util.login("example", "secret"));
			String timestamp = util.upload(new File(args[0]).getAbsolutePath(), "/files");
			System.out.println("uploaded, timestamp: " + timestamp);
			new File(args[1]).mkdirs();
			System.out.println("downloaded: " + util.download(timestamp, args[1]));
			System.out.println("removed: " + util.remove(timestamp));
			util.logout();
			util.disconnect();
		} finally {
			host.stop();
		}
	}
}
