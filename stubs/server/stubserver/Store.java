/*
 * The stand-in server's state: users and friendships from stubs/seed.txt, the sessions it issues, and the
 * users' folders and stored items with their likes and comments.
 */
package stubserver;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {

	/** The server part of every token: the app reaches "s1.snoxter.com" and its siblings. */
	public static final String SERVER = "s1";

	public static class User {
		public final String uid, fbId, name, fbToken;
		public final Set<String> friends = new HashSet<>();
		public String session;
		/** How many files the user has uploaded (upload-m.cgi). */
		public int uploads;

		User(String uid, String fbId, String name, String fbToken) {
			this.uid = uid;
			this.fbId = fbId;
			this.name = name;
			this.fbToken = fbToken;
		}

		public String token() {
			return session + "." + uid + "." + SERVER;
		}
	}

	public static class Folder {
		public final String hash, owner, name;
		public int cacheMode;
		public long lastChange = System.currentTimeMillis() / 1000;

		Folder(String hash, String owner, String name) {
			this.hash = hash;
			this.owner = owner;
			this.name = name;
		}
	}

	/** A stored file: image, video, music or file, in one of its owner's folders. */
	public static class Item {
		public final String hash, owner, folder, name, type;
		/** The uids of the users who like it; its comments, oldest first; how often the trending feed saw it. */
		public final Set<String> likes = new LinkedHashSet<>();
		public final List<Comment> comments = new ArrayList<>();
		public int views;
		public final byte[] data;
		public String share = "";
		public long time = System.currentTimeMillis() / 1000;
		/** The direct-link code, null while the item has none. */
		public String link;
		/** The photo editor's operations JSON last posted for the item (digiproc). */
		public String operations;

		Item(String hash, String owner, String folder, String name, String type, byte[] data) {
			this.hash = hash;
			this.owner = owner;
			this.folder = folder;
			this.name = name;
			this.type = type;
			this.data = data;
		}

		/** Its path among the owner's files, "<folder>/<name>", by which /users/ serves it. */
		public String path() {
			return folder + "/" + name;
		}
	}

	/** A comment on an item; its author and its time (unix seconds) name it on removal. */
	public static class Comment {
		public final String uid, text;
		public final long time;

		public Comment(String uid, String text, long time) {
			this.uid = uid;
			this.text = text;
			this.time = time;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Folder> folders = new LinkedHashMap<>();
	/** Newest first. */
	public final List<Item> items = new ArrayList<>();

	public static Store fromSeed() throws IOException {
		Store s = new Store();
		for (String line : Files.readAllLines(Paths.get("stubs/seed.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("user")) {
				s.users.put(f[1], new User(f[1], f[2], f[3], f[4]));
			} else if (f[0].equals("friends")) {
				s.userByFbId(f[1]).friends.add(f[2]);
				s.userByFbId(f[2]).friends.add(f[1]);
			} else if (f[0].equals("item")) {
				String[] jpeg = f[7].split(" ");
				byte[] data = jpeg[0].equals("jpeg") ? BasePages.jpeg(Integer.parseInt(jpeg[1]), Integer.parseInt(jpeg[2]),
						new Color(Integer.parseInt(jpeg[3], 16))) : f[7].getBytes(StandardCharsets.UTF_8);
				s.addItem(s.users.get(f[1]), f[2], f[3], f[4], f[5], data).share = f[6];
			}
		}
		return s;
	}

	/** A new random id of 32 hex digits, the form of the app's hashes: sessions, folders, items. */
	public static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public User userByFbId(String fbId) {
		for (User u : users.values()) {
			if (u.fbId.equals(fbId)) {
				return u;
			}
		}
		return null;
	}

	public User userByFbToken(String fbToken) {
		for (User u : users.values()) {
			if (u.fbToken.equals(fbToken)) {
				return u;
			}
		}
		return null;
	}

	public User userBySession(String session) {
		for (User u : users.values()) {
			if (u.session != null && u.session.equals(session)) {
				return u;
			}
		}
		return null;
	}

	public User userByToken(String token) {
		User u = userBySession(token.split("\\.")[0]);
		return u != null && u.token().equals(token) ? u : null;
	}

	/** Signs the user in: a new session, and with it a new Snoxter token. */
	public String login(User u) {
		u.session = newId();
		return u.token();
	}

	/** The user's folder of that name, made on first use. */
	public Folder folder(User u, String name) {
		for (Folder f : folders.values()) {
			if (f.owner.equals(u.uid) && f.name.equals(name)) {
				return f;
			}
		}
		Folder f = new Folder(newId(), u.uid, name);
		folders.put(f.hash, f);
		return f;
	}

	public Item addItem(User u, String hash, String folder, String name, String type, byte[] data) {
		Item item = new Item(hash, u.uid, folder(u, folder).name, name, type, data);
		items.add(0, item);
		folder(u, folder).lastChange = item.time;
		return item;
	}

	/** The user's folders in the order they were made. */
	public List<Folder> folders(User u) {
		List<Folder> list = new ArrayList<>();
		for (Folder f : folders.values()) {
			if (f.owner.equals(u.uid)) {
				list.add(f);
			}
		}
		return list;
	}

	/** The user's items of that type, newest first: in the named folder, or in all folders when folder is null. */
	public List<Item> items(User u, String folder, String type) {
		List<Item> list = new ArrayList<>();
		for (Item i : items) {
			if (i.owner.equals(u.uid) && i.type.equals(type) && (folder == null || i.folder.equals(folder))) {
				list.add(i);
			}
		}
		return list;
	}

	public void removeItem(Item item) {
		items.remove(item);
		folder(users.get(item.owner), item.folder).lastChange = System.currentTimeMillis() / 1000;
	}

	public Item item(String hash) {
		for (Item i : items) {
			if (i.hash.equals(hash)) {
				return i;
			}
		}
		return null;
	}

	/** The item a "<owner uid>.<hash>" names. */
	public Item itemByFile(String file) {
		int dot = file.indexOf('.');
		Item i = item(file.substring(dot + 1));
		return i != null && i.owner.equals(file.substring(0, Math.max(dot, 0))) ? i : null;
	}

	/** Whether the owner shares the item with this user: with everyone, with friends, or by Facebook id. */
	public boolean sharedWith(Item i, User u) {
		if (i.share.equals("friendsplus")) {
			return true;
		} else if (i.share.equals("friends")) {
			return users.get(i.owner).friends.contains(u.fbId);
		}
		return !i.share.isEmpty() && Arrays.asList(i.share.split(",")).contains(u.fbId);
	}

	/** The items the user's friends shared with the user, newest first. */
	public List<Item> friendsFeed(User u) {
		List<Item> feed = new ArrayList<>();
		for (Item i : items) {
			if (u.friends.contains(users.get(i.owner).fbId) && sharedWith(i, u)) {
				feed.add(i);
			}
		}
		return feed;
	}

	/** The videos and images shared with everyone, newest first. */
	public List<Item> trending() {
		List<Item> feed = new ArrayList<>();
		for (Item i : items) {
			if (i.share.equals("friendsplus") && (i.type.equals("video") || i.type.equals("image"))) {
				feed.add(i);
			}
		}
		return feed;
	}
}
