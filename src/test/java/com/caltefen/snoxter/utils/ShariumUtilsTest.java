/*
 * Plain JUnit tests, without Robolectric, of ShariumUtils' list-file helpers on files in a
 * TemporaryFolder, written as album lines. removeListItem must drop lines by their leading hash
 * only. getLocalAlbumList must key the parsed lines by hash and give an empty map for a missing
 * file.
 */
package com.caltefen.snoxter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltefen.snoxter.service.ContentManager.AlbumDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

public class ShariumUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Mirrors the 14 fields of a mgfolders.cgi line: the name is at index 2 (read back as
	 * info[2]), and cacheMode is 1 at index 12.
	 */
	private static String line(String hash, String name) {
		return hash + "|#|friends|#|" + name + "|#|" + name + "|#|3|#|0|#|0|#|0|#||#|0|#|0|#|0|#|1|#|1700000000";
	}

	@Test
	public void removeListItemDropsExactlyTheListedLines() throws Exception {
		File list = tmp.newFile("Latest.list");
		// The second line's name is "aa", so removal has to match the hash field and not any
		// occurrence; otherwise line bb would vanish too.
		Files.write(list.toPath(), Arrays.asList(line("aa", "one"), line("bb", "aa"), line("cc", "three")));

		ShariumUtils.removeListItem(Arrays.asList("aa", "cc"), list);

		assertEquals(Arrays.asList(line("bb", "aa")), Files.readAllLines(list.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void localAlbumListIsKeyedByHashAndEmptyWithoutTheFile() throws Exception {
		File list = tmp.newFile("albums.list");
		Files.write(list.toPath(), Arrays.asList(line("h1", "Latest"), line("h2", "Trip")));

		HashMap<String, AlbumDescription> albums = ShariumUtils.getLocalAlbumList(list);

		assertEquals(2, albums.size());
		assertEquals("Trip", albums.get("h2").info[2]);
		assertEquals(1, albums.get("h1").cacheMode);
		assertTrue(ShariumUtils.getLocalAlbumList(new File(tmp.getRoot(), "missing")).isEmpty());
	}
}
