import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// By name: the "yes" test runs before any test that plays a sound, on the program's own
// currentSound.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	/** A MIDI file with one track that holds only its end. */
	private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

	/** The MIDlet paused (its loop holds still), fresh slots filled from /10 as the loader fills them. */
	@Before
	public void loadSounds() {
		Emulator.start();
		assertTrue(MainCanvas.paused || MenusTest.waitScreen(11, 40000));
		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.sleep(100);
		UnitUtil.initSoundSlots();
		MainCanvas.openPack("/10");
		for (int slot = 0; slot < 16; slot++)
			MainCanvas.soundData[slot] = MainCanvas.readEntry(slot);
		MainCanvas.closePack();
		MainCanvas.savedRecord = new byte[24];
	}

	@Test
	public void answeringNoPlaysNoMusicAndIsKept() {
		MainCanvas.cancelButton = 1;
		UnitUtil.handleButton(6, 1); // dialog 6, no
		UnitUtil.playMusic(0, 1);
		assertNull(MainCanvas.sounds[0]);
		byte[] kept = MainCanvas.loadRecordData("civ");
		assertEquals(1, kept[3]);
		assertEquals(1, kept[4]);
	}

	@Test
	public void answeringYesPlaysTheMenuMusic() {
		MainCanvas.savedRecord[3] = MainCanvas.savedRecord[4] = 1;
		MainCanvas.confirmButton = 0;
		UnitUtil.handleButton(6, 0); // dialog 6, yes
		byte[] kept = MainCanvas.loadRecordData("civ");
		assertEquals(0, kept[3] + kept[4]);
		UnitUtil.playMusic(0, 1);
		assertEquals(Player.STARTED, MainCanvas.sounds[0].getState());
	}

	@Test
	public void effectsWaitUntilTheCurrentSoundHasHadItsTime() {
		MainCanvas.currentSound = -1;
		UnitUtil.playMusic(13, 1);
		MainCanvas.lastSoundTime = System.currentTimeMillis(); // not counting the time its player took to build
		UnitUtil.playMusic(10, 1);
		assertNull(MainCanvas.sounds[10]);
		Emulator.sleep(MainCanvas.soundDurations[13] + 50);
		UnitUtil.playMusic(10, 1);
		assertEquals(Player.STARTED, MainCanvas.sounds[10].getState());
		assertNull(MainCanvas.sounds[13]);
	}

	@Test
	public void pausingStopsTheSound() {
		UnitUtil.playMusic(0, 1);
		Player music = MainCanvas.sounds[0];
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(Player.CLOSED, music.getState());
		assertEquals(-1, MainCanvas.currentSound);
	}

	@Test
	public void playMusicStartsThePlayerThatPlayDataBuilt() {
		MainCanvas.currentSound = -1;
		MainCanvas.soundData[3] = MIDI;
		UnitUtil.playMusic(3, 0);
		assertEquals("audio/midi", MainCanvas.sounds[3].getContentType());
		assertEquals(Player.STARTED, MainCanvas.sounds[3].getState());
		assertEquals(3, MainCanvas.currentSound);
	}
}
