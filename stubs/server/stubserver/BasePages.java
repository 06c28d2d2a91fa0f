/* The stand-in server's sign-in pages: the Snoxter login and Facebook's Graph "me" and avatar pictures. */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class BasePages {

	static void register(StubServer s) {
		// https://service.example/login_m?fbtoken=<facebook access token> -> the Snoxter token
		s.page("login_m", r -> {
			Store.User u = r.store.userByFbToken(r.param("fbtoken"));
			if (u == null) {
				throw new StubServer.HttpError(403, "unknown facebook token");
			}
			return r.store.login(u);
		});
		s.page("graph", r -> {
			String[] path = r.path.substring(1).split("/");
			if (path.length == 2 && path[1].equals("picture")) {
				Store.User u = r.store.userByFbId(path[0]);
				if (u == null) {
					throw new StubServer.HttpError(404, "no such user");
				}
				// Sends the JPEG itself, whereas the Graph API answers a picture path with a
				// redirect to the image.
				return jpeg(50, 50, new Color(Integer.parseInt(u.fbId) * 2654435 & 0xffffff));
			}
			Store.User u = r.store.userByFbToken(r.param("access_token"));
			if (u == null || !path[0].equals("me")) {
				return "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\"}}";
			}
			return "{\"id\":\"" + u.fbId + "\",\"name\":\"" + u.name + "\"}";
		});
	}

	/** A JPEG of one colour. */
	static byte[] jpeg(int w, int h, Color color) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
