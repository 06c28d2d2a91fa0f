/*
 * The stand-in server's account page: the user's account type and Snoxter space, the used space counted
 * from the bytes of the files the user has stored. Nothing is ever bought here: the type is never "Pro"
 * and the premium frames are never bought.
 */
package stubserver;

class AccountPages {

	/** Every account is a basic one. */
	static final String ACCOUNT = "Basic";
	/** A basic account's space, MB. */
	static final int SPACE_MB = 5000;
	static final long MB = 1024 * 1024;

	static void register(StubServer s) {
		// get_space_m?token= -> account type|#|space MB|#|used MB|#|free MB|#|premium frames bought ("no")
		s.page("get_space_m", r -> {
			Store.User u = r.user();
			long bytes = 0;
			for (Store.Item i : r.store.items) {
				if (i.owner.equals(u.uid)) {
					bytes += i.data.length;
				}
			}
			int used = (int) ((bytes + MB - 1) / MB);
			return ACCOUNT + "|#|" + SPACE_MB + "|#|" + used + "|#|" + (SPACE_MB - used) + "|#|no";
		});
	}
}
