/*
 * Checks PlaylistExpander.expand followed by build. A playlist entry that can't be fetched makes
 * build return null, and other entries each become one track, titled by position from the title
 * array.
 */
package com.fenvanix.moscow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist's own rules: how tracks are expanded.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	@Test
	public void expandingFailsWhenAPlaylistCannotBeFetched() {
		// Nothing is expected to listen on port 1 of localhost, so fetching this playlist fails.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
		assertNull(expander.expand(new String[] {"http://localhost:1/none.m3u"}, new String[] {"t"},
			new String[] {"d"}, new String[] {"playlist"}).build());
	}

	@Test
	public void entriesOtherThanPlaylistsBecomeOneTrackEach() {
		Playlist playlist = new Playlist.PlaylistExpander("id", "folder").expand(
			new String[] {"a.wav", "http://localhost:8000/files/tone.wav"}, new String[] {"A"},
			new String[0], new String[] {"ASSET", "unknown"}).build();
		assertEquals(2, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		// Only one title is given, so the second track gets an empty title, and its unknown type
		// still yields a downloadable track that isn't live.
		assertEquals("", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).isDownloadable());
		assertFalse(playlist.getItem(1).type.isLive());
		assertEquals("folder", playlist.folder);
	}
}
