package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's file-info servlet: keeps a record of each uploaded archive under its
 * timestamp. Parameter "operation": add (userName, filePath, size, timestamp, optional extension),
 * remove (timestamp), getPath (timestamp, answered with filePath joined with "timestamp.zip").
 */
class FileInfoServlet implements StandInHost.Servlet {

	private final Map<String, Map<String, String>> records = new ConcurrentHashMap<>();

	public String answer(Map<String, String> params) {
		String timestamp = params.get("timestamp");
		if (timestamp == null) {
			return "error";
		}
		switch (String.valueOf(params.get("operation"))) {
		case "add":
			if (!params.containsKey("userName") || !params.containsKey("filePath") || !params.containsKey("size")) {
				return "error";
			}
			records.put(timestamp, params);
			return "success";
		case "remove":
			return records.remove(timestamp) != null ? "success" : "error";
		case "getPath":
			Map<String, String> record = records.get(timestamp);
			if (record == null) {
				return "error";
			}
			String filePath = record.get("filePath");
			return (filePath.endsWith("/") ? filePath : filePath + "/") + timestamp + ".zip";
		default:
			return "error";
		}
	}
}
