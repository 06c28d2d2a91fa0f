/*
 * The stand-in server's user files: /users/<dir>/<uid>/THUMBS/<hash>.jpg (a thumbnail made from the stored
 * image), THUMBS/<hash>.2.jpg (the full image), WEB_VIDEO/<hash>.m4v (the stored video) and
 * <folder>/<name> (any stored file by its path).
 */
package stubserver;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

class FilePages {

	static final int THUMB_SIDE = 150;

	static void register(StubServer s) {
		s.page("users", r -> {
			String[] p = r.path.split("/", 5); // "", users, <dir>, <uid>, <rest>
			if (p.length < 5) {
				throw new StubServer.HttpError(404, "no file");
			}
			String rest = URLDecoder.decode(p[4], "UTF-8");
			String file = rest.substring(rest.indexOf('/') + 1);
			String hash = file.replaceAll("(\\.2)?\\.(jpg|m4v)$", "");
			Store.Item item = r.store.item(hash);
			if (rest.startsWith("THUMBS/") && item != null) {
				return file.endsWith(".2.jpg") ? image(item, 0) : image(item, THUMB_SIDE);
			} else if (rest.startsWith("WEB_VIDEO/") && item != null) {
				return item.data;
			}
			for (Store.Item i : r.store.items) {
				if (i.owner.equals(p[3]) && i.path().equals(rest)) {
					return i.data;
				}
			}
			throw new StubServer.HttpError(404, "no file " + rest);
		});
	}

	/** The item's picture as a JPEG, scaled to fit maxSide (0: as it is); a video's picture is one colour. */
	static byte[] image(Store.Item item, int maxSide) throws IOException {
		BufferedImage img = item.type.equals("image") ? ImageIO.read(new ByteArrayInputStream(item.data)) : null;
		if (img == null) {
			return BasePages.jpeg(maxSide == 0 ? 320 : maxSide, maxSide == 0 ? 240 : maxSide, new Color(item.hash.hashCode() & 0xffffff));
		}
		if (maxSide == 0) {
			return item.data;
		}
		double scale = Math.min(1, (double) maxSide / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * scale)), h = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}
}
