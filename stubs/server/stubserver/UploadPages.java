/*
 * The stand-in server's upload page: upload-m.cgi takes the multipart POST the app's uploader sends (one
 * file part "myFile") and stores the file as an item of the user: in the given folder ("Autoselect" or
 * none: Pictures, Video, Music or Misc by type), under the hash the app sent (or one of its own), with
 * the sharing asked for. Thumbnails, playlists and the used space follow from the stored item.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UploadPages {

	static void register(StubServer s) {
		// upload-m.cgi?share=<false | true | friendsplus | facebook ids>&token=&time=&orig=&hash=&type=<image | video
		// | music | file>&folder=&fb_share= with the file in the part "myFile" -> OK; every third upload of a
		// user also asks the app for a rating ("X1r")
		s.page("upload-m.cgi", r -> {
			Store.User u = r.user();
			String[] file = filePart(r);
			if (file == null) {
				throw new StubServer.HttpError(400, "no file");
			}
			String type = r.param("type");
			String folder = r.param("folder").isEmpty() || r.param("folder").equals("Autoselect") ? defaultFolder(type) : r.param("folder");
			String hash = r.param("hash").isEmpty() ? Store.newId() : r.param("hash");
			byte[] data = file[1].getBytes(StandardCharsets.ISO_8859_1);
			r.store.addItem(u, hash, folder, file[0], type, data).share = share(r.param("share"));
			u.uploads++;
			return u.uploads % 3 == 0 ? "OK X1r" : "OK";
		});
	}

	/** The folder an upload of that type goes to when the app names none. */
	static String defaultFolder(String type) {
		return type.equals("image") ? "Pictures" : type.equals("video") ? "Video" : type.equals("music") ? "Music" : "Misc";
	}

	/** The item's sharing for the upload's share parameter. */
	static String share(String share) {
		return share.equals("false") ? "" : share.equals("true") ? "friends" : share.trim();
	}

	/** The file name and the bytes (as Latin-1 text) of the multipart body's part "myFile", null if none. */
	static String[] filePart(StubServer.Request r) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.headers.get("content-type")));
		if (!b.find()) {
			return null;
		}
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"myFile\"; filename=\"([^\"]*)\"").matcher(part);
			if (end >= 0 && name.find() && name.start() < end) {
				return new String[] {name.group(1), part.substring(end + 4, part.length() - 2)};
			}
		}
		return null;
	}
}
