/*
 * The stand-in server's My Snoxter pages: the user's folders (mgfolders.cgi, "Latest" first) and a
 * folder's items (mginfo.cgi), a folder's offline flag (mcache.cgi), deleting an item (mdel.cgi), an
 * item's sharing (upda-m.php), its direct-link code (mlink.cgi) and the photo editor's operations
 * on it (digiproc). Lines are "|#|" separated.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ContentPages {

	/** The pseudo-album of the newest items of every folder. */
	static final String LATEST = "Latest";
	static final String LATEST_HASH = "XXX";

	static void register(StubServer s) {
		// mgfolders.cgi?token= -> hash|share|name|fullName|photos|videos|others|0|0|0|0|0|cacheMode|lastChange
		s.page("mgfolders.cgi", r -> {
			Store.User u = r.user();
			StringBuilder out = new StringBuilder();
			long latest = 0;
			for (Store.Folder f : r.store.folders(u)) {
				latest = Math.max(latest, f.lastChange);
			}
			out.append(folderLine(r.store, u, LATEST_HASH, LATEST, null, 0, latest));
			for (Store.Folder f : r.store.folders(u)) {
				out.append(folderLine(r.store, u, f.hash, f.name, f.name, f.cacheMode, f.lastChange));
			}
			return out.toString();
		});
		// mginfo.cgi?token=&filter=<folder or Latest>&type=<"" images | video | misc>&sel=yes -> item lines, newest first
		s.page("mginfo.cgi", r -> {
			Store.User u = r.user();
			String folder = r.param("filter").equals(LATEST) ? null : r.param("filter");
			StringBuilder out = new StringBuilder();
			for (Store.Item i : r.store.items(u, folder, type(r.param("type")))) {
				Store.Folder f = r.store.folder(u, i.folder);
				out.append(String.join("|#|", i.hash, i.share, i.name, i.path(),
						i.type.equals("image") ? "1" : "0", i.type.equals("video") ? "1" : "0", i.type.equals("file") ? "1" : "0",
						String.valueOf(i.data.length), i.hash, String.valueOf(i.likes.size()), i.likes.contains(u.uid) ? "1" : "0",
						String.valueOf(i.comments.size()), String.valueOf(f.cacheMode),
						String.valueOf(i.time), i.link == null ? "-" : i.link)).append('\n');
			}
			return out.toString();
		});
		// mcache.cgi?token=&cm=<0|1>&hash=<folder hash> (or &plid=<playlist id>) -> OK
		s.page("mcache.cgi", r -> {
			Store.Folder f = r.store.folders.get(r.param("hash").isEmpty() ? r.param("plid") : r.param("hash"));
			if (f == null || !f.owner.equals(r.user().uid)) {
				throw new StubServer.HttpError(404, "no such folder");
			}
			f.cacheMode = Integer.parseInt(r.param("cm"));
			return "OK";
		});
		// mdel.cgi?token=&hash= -> the item and its files are gone
		s.page("mdel.cgi", r -> {
			r.store.removeItem(ownItem(r));
			return "OK";
		});
		// upda-m.php?token=&hash=&old=&new=<- only me | friends | friendsplus | facebook ids>
		s.page("upda-m.php", r -> {
			Store.Item i = ownItem(r);
			i.share = r.param("new").equals("-") ? "" : r.param("new");
			return "OK";
		});
		// mlink.cgi?token=&hash=&unlink= -> x|CODE|<code>; &unlink=yes drops the code
		s.page("mlink.cgi", r -> {
			Store.Item i = ownItem(r);
			if (r.param("unlink").equals("yes")) {
				i.link = null;
				return "OK";
			}
			if (i.link == null) {
				i.link = UUID.randomUUID().toString().substring(0, 6);
			}
			return "x|CODE|" + i.link;
		});
		// digiproc, POST of the editor's JSON {"hash": ..., "operations": [...], ...} -> kept on the item
		s.page("digiproc", r -> {
			String json = new String(r.body, StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("\"hash\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
			Store.Item i = m.find() ? r.store.item(m.group(1)) : null;
			if (i == null) {
				throw new StubServer.HttpError(404, "no such item");
			}
			i.operations = json;
			return "OK";
		});
	}

	private static String folderLine(Store store, Store.User u, String hash, String name, String folder, int cacheMode, long lastChange) {
		return String.join("|#|", hash, "", name, name, count(store, u, folder, "image"), count(store, u, folder, "video"),
				count(store, u, folder, "file"), "0", "0", "0", "0", "0", String.valueOf(cacheMode), String.valueOf(lastChange)) + "\n";
	}

	private static String count(Store store, Store.User u, String folder, String type) {
		List<Store.Item> items = store.items(u, folder, type);
		return String.valueOf(items.size());
	}

	/** The item type a mginfo request asks for. */
	private static String type(String type) {
		return type.equals("video") ? "video" : type.equals("misc") ? "file" : "image";
	}

	/** The requesting user's item named by "hash". */
	static Store.Item ownItem(StubServer.Request r) throws StubServer.HttpError {
		Store.Item i = r.store.item(r.param("hash"));
		if (i == null || !i.owner.equals(r.user().uid)) {
			throw new StubServer.HttpError(404, "no such item");
		}
		return i;
	}
}
