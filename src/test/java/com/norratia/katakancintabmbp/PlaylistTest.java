/*
 * Tests build playlists of asset tracks and check how next and previous move the current index
 * under each repeat mode and playback order. They also check how playlist and track identity is
 * judged, including against null, that an AudioItem keeps every field through a Parcel, and which
 * resource arrays need expansion.
 */
package com.norratia.katakancintabmbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the player rests on: moving under repeat and shuffle, identity, parcels, expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(int count, RepeatMode repeat) {
		// Every playlist built here shares this folder, which lets the identity test treat two of
		// them as the same.
		Playlist p = new Playlist("Audio/test", "Test");
		for (int i = 0; i < count; i++) {
			p.add(new AudioItem("asset", "t" + i + ".mp3", "Track " + i, ""));
		}
		p.setRepeatMode(repeat);
		return p;
	}

	@Test
	public void repeatOffStopsAtTheEnds() {
		Playlist p = playlist(3, RepeatMode.OFF);
		// The first MANUAL next lands on index 0. With repeat OFF, previous at 0 stays there, and
		// next at the last index returns false for either trigger without moving.
		assertTrue(p.next(NextTrigger.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.next(NextTrigger.AUTOMATIC));
		assertFalse(p.next(NextTrigger.MANUAL));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysOnlyAtTheEndOfATrack() {
		Playlist p = playlist(3, RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		// ONE_TRACK replays index 1 only when the track ends (AUTOMATIC), while a MANUAL next
		// moves on to 2.
		assertTrue(p.next(NextTrigger.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(NextTrigger.MANUAL));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsBothWays() {
		Playlist p = playlist(3, RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(2);
		// ALL_TRACKS wraps from the last index 2 forward to 0 and back again.
		assertTrue(p.next(NextTrigger.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryItemOnceFromTheCurrentOne() {
		Playlist p = playlist(8, RepeatMode.OFF);
		p.setCurrentIndex(5);
		p.setPlaybackOrder(PlaybackOrder.SHUFFLE);
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(p.getCurrentIndex());
		// In shuffle mode each next must land on an index not yet seen until it returns false, so
		// 8 indexes are seen, including the starting 5.
		while (p.next(NextTrigger.AUTOMATIC)) {
			assertTrue("visited twice: " + p.getCurrentIndex(), seen.add(p.getCurrentIndex()));
		}
		assertEquals(8, seen.size());

		p.setPlaybackOrder(PlaybackOrder.SEQUENTIAL);
		// Back in SEQUENTIAL mode, next follows on from the index set here, 3 to 4, not from the
		// shuffle order.
		p.setCurrentIndex(3);
		p.next(NextTrigger.MANUAL);
		assertEquals(4, p.getCurrentIndex());
	}

	@Test
	public void sameTestsAreNullSafe() {
		Playlist a = playlist(1, RepeatMode.OFF);
		// Playlists with different item counts but the same folder count as the same.
		assertTrue(a.isSameAs(playlist(2, RepeatMode.OFF)));
		assertFalse(a.isSameAs(new Playlist("Audio/other", "Test")));
		assertFalse(a.isSameAs(null));
		AudioItem item = a.getItem(0);
		assertFalse(AudioItem.isSameTrack(null, item));
		assertFalse(AudioItem.isSameTrack(item, null));
		assertFalse(item.isSameAs(AudioItem.empty()));
		// The type and URI match while the title differs, and isSameTrack still reports the same
		// track.
		assertTrue(AudioItem.isSameTrack(item, new AudioItem("asset", "t0.mp3", "other", "")));
	}

	@Test
	public void parcelKeepsEveryField() {
		AudioItem item = new AudioItem("remote", "http://audio.example.com/a.mp3", "Title", "Desc");
		item.setArtist("Artist");
		item.setAlbum("Album");
		item.setYear("2016");
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The position is reset to 0 so that reading starts where writing began.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("remote", copy.getType());
		assertEquals("http://audio.example.com/a.mp3", copy.getUri());
		assertEquals("Title", copy.getTitle());
		assertEquals("Desc", copy.getDescription());
		assertEquals("Artist", copy.getArtist());
		assertEquals("Album", copy.getAlbum());
		assertEquals("2016", copy.getYear());
	}

	@Test
	public void onlyAPodcastSourceNeedsExpansion() {
		// Audio134477's arrays contain a podcast source and need expansion; Audio134474's arrays
		// do not.
		assertTrue(Playlist.needsExpansion(RuntimeEnvironment.getApplication(),
				R.array.Audio134477_track_types, R.array.Audio134477_track_files));
		assertFalse(Playlist.needsExpansion(RuntimeEnvironment.getApplication(),
				R.array.Audio134474_track_types, R.array.Audio134474_track_files));
	}
}
