/*
 * The stand-in server's music pages: the user's playlists (m_lists.php) and a playlist's tracks
 * (m_list.php, #EXTM3U with four lines a track). A playlist is a folder that holds uploaded songs, and the
 * user's Music folder is one even while empty; its offline flag is the folder's (mcache.cgi with plid); the
 * songs are served by path under /users/.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

class MusicPages {

	static void register(StubServer s) {
		// m_lists.php?token= -> PLAYLIST|timeStamp|name|id|cacheMode
		s.page("m_lists.php", r -> {
			Store.User u = r.user();
			StringBuilder out = new StringBuilder();
			for (Store.Folder f : playlists(r.store, u)) {
				out.append(String.join("|#|", "PLAYLIST", String.valueOf(f.lastChange), f.name, f.hash,
						String.valueOf(f.cacheMode))).append('\n');
			}
			return out.toString();
		});
		// m_list.php?token=&list=<id> -> #EXTINF:<seconds>,<title> / <file under the user's folder> / <number> / <time>
		s.page("m_list.php", r -> {
			Store.User u = r.user();
			Store.Folder f = r.store.folders.get(r.param("list"));
			if (f == null || !f.owner.equals(u.uid)) {
				throw new StubServer.HttpError(404, "no such playlist");
			}
			List<Store.Item> songs = r.store.items(u, f.name, "music");
			StringBuilder out = new StringBuilder("#EXTM3U\n");
			for (int n = songs.size() - 1; n >= 0; n--) {
				Store.Item i = songs.get(n);
				out.append("#EXTINF:-1,").append(i.name).append('\n').append(i.path()).append('\n')
						.append(songs.size() - n).append('\n').append(i.time).append('\n');
			}
			return out.toString();
		});
	}

	/** The user's playlists, as m_lists.php lists them: the user's Music folder, empty or not, and the folders that hold songs. */
	static List<Store.Folder> playlists(Store store, Store.User u) {
		List<Store.Folder> list = new ArrayList<>();
		store.folder(u, "Music");
		for (Store.Folder f : store.folders(u)) {
			if (f.name.equals("Music") || !store.items(u, f.name, "music").isEmpty()) {
				list.add(f);
			}
		}
		return list;
	}
}
