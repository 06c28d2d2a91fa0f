/*
 * The stand-in server's feed pages: the friends and trending feeds, trending views, playing a feed item
 * (mwv), copying a feed item into the user's folder or playlist, likes and comments of items, and the
 * user's friends.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class FeedPages {

	/** Item types by the feed's data type number. */
	static final List<String> TYPES = Arrays.asList("file", "music", "video", "image");

	static void register(StubServer s) {
		// getfeedm.php?token=&option=<"" friends | trending>
		s.page("getfeedm.php", r -> {
			Store.User u = r.user();
			List<String> lines = new ArrayList<>();
			for (Store.Item i : r.param("option").equals("trending") ? r.store.trending() : r.store.friendsFeed(u)) {
				lines.add(feedLine(r.store, u, i));
			}
			return String.join("\n", lines);
		});
		// trackfeedm.php?token=&lastviewed=<uid>.<hash>[&viewed=<uid>.<hash>]
		s.page("trackfeedm.php", r -> {
			r.user();
			Store.Item i = r.store.itemByFile(r.param("viewed"));
			if (i != null) {
				i.views++;
			}
			return "ok";
		});
		// mwv?PHPSESSID=<token>&uid=<owner uid>&hash= -> the item's bytes
		s.page("mwv", r -> {
			Store.User u = r.store.userByToken(r.param("PHPSESSID"));
			if (u == null) {
				throw new StubServer.HttpError(403, "bad token");
			}
			return sharedItem(r, u, r.param("uid") + "." + r.param("hash")).data;
		});
		// atoms-m.php?token=&uid=&hash=&folder=&share=<ids | - | friends | friendsplus>&play=<playlist row>: a song
		// goes to the playlist of that row in m_lists.php (a playlist is a folder of songs), anything else to the folder
		s.page("atoms-m.php", r -> {
			Store.User u = r.user();
			Store.Item src = sharedItem(r, u, r.param("uid") + "." + r.param("hash"));
			String folder = src.type.equals("music") && !r.param("play").isEmpty()
					? MusicPages.playlists(r.store, u).get(Integer.parseInt(r.param("play"))).name : r.param("folder");
			Store.Item copy = r.store.addItem(u, Store.newId(), folder, src.name, src.type, src.data);
			copy.share = r.param("share").equals("-") ? "" : r.param("share");
			return "ok";
		});
		s.page("post_like_m.php", r -> {
			Store.User u = r.user();
			sharedItem(r, u, r.param("file")).likes.add(u.uid);
			return "ok";
		});
		s.page("del_like_m.php", r -> {
			Store.User u = r.user();
			sharedItem(r, u, r.param("file")).likes.remove(u.uid);
			return "ok";
		});
		// likes|#|liked by the user (0/1)|#|comments
		s.page("check_lc_m.php", r -> {
			Store.User u = r.user();
			Store.Item i = sharedItem(r, u, r.param("file"));
			return i.likes.size() + "|#|" + (i.likes.contains(u.uid) ? 1 : 0) + "|#|" + i.comments.size();
		});
		s.page("post_comm_m.php", r -> {
			Store.User u = r.user();
			// the comment comes UTF-8 encoded (the server keeps and serves its comments as UTF-8)
			String text = new String(r.param("comment").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			sharedItem(r, u, r.param("file")).comments.add(new Store.Comment(u.uid, text, System.currentTimeMillis() / 1000));
			return "ok";
		});
		// one line a comment, oldest first: name|#|facebook id|#|unix time|#|text
		s.page("get_comm_m.php", r -> {
			Store.User u = r.user();
			List<String> lines = new ArrayList<>();
			for (Store.Comment c : sharedItem(r, u, r.param("file")).comments) {
				Store.User author = r.store.users.get(c.uid);
				lines.add(author.name + "|#|" + author.fbId + "|#|" + c.time + "|#|" + c.text);
			}
			return String.join("\n", lines);
		});
		// rm_comm_m.php?token=&file=<uid>.<hash>&tid=<the comment's unix time>: only the user's own comment
		s.page("rm_comm_m.php", r -> {
			Store.User u = r.user();
			for (Iterator<Store.Comment> it = sharedItem(r, u, r.param("file")).comments.iterator(); it.hasNext();) {
				Store.Comment c = it.next();
				if (c.uid.equals(u.uid) && String.valueOf(c.time).equals(r.param("tid"))) {
					it.remove();
					return "ok";
				}
			}
			throw new StubServer.HttpError(404, "no such comment");
		});
		// [{"id":<facebook id>,"name":..,"url":<avatar>}]
		s.page("get_friends", r -> {
			Store.User u = r.user();
			List<String> friends = new ArrayList<>();
			for (Store.User f : r.store.users.values()) {
				if (u.friends.contains(f.fbId)) {
					friends.add("{\"id\":\"" + f.fbId + "\",\"name\":\"" + f.name.replace("\\", "\\\\").replace("\"", "\\\"")
							+ "\",\"url\":\"https://graph.facebook.com/" + f.fbId + "/picture?type=small\"}");
				}
			}
			return "[" + String.join(",", friends) + "]";
		});
	}

	/** The item "<owner uid>.<hash>" names, if its owner is the user or shares it with the user. */
	static Store.Item sharedItem(StubServer.Request r, Store.User u, String file) throws StubServer.HttpError {
		Store.Item i = r.store.itemByFile(file);
		if (i == null || !i.owner.equals(u.uid) && !r.store.sharedWith(i, u)) {
			throw new StubServer.HttpError(404, "no such item " + file);
		}
		return i;
	}

	/**
	 * hash|#|facebook id|#|name|#|data type|#|time|#|file name|#|uid|#|server|#|size|#|object name|#|facebook
	 * post|#|likes|#|liked by the user|#|comments
	 */
	static String feedLine(Store store, Store.User u, Store.Item i) {
		Store.User owner = store.users.get(i.owner);
		String path = i.path();
		return String.join("|#|", i.hash, owner.fbId, owner.name, String.valueOf(TYPES.indexOf(i.type)), String.valueOf(i.time),
				path, i.owner, Store.SERVER, String.valueOf(i.data.length), path, "", String.valueOf(i.likes.size()),
				i.likes.contains(u.uid) ? "1" : "0", String.valueOf(i.comments.size()));
	}
}
