import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
	/** A MIDI file with one track that holds only its end. */
	private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

	@Test
	public void playMusicStartsThePlayerThatPlayDataBuilt() {
		Emulator.start();
		// past the game's setup after the splash, which makes the slots anew
		Emulator.waitFor(() -> MainCanvas.fonts != null, 5000);
		UnitUtil.initSoundSlots();
		MainCanvas.savedRecord = new byte[24];
		MainCanvas.currentSound = -1;
		MainCanvas.soundData[3] = MIDI;
		UnitUtil.playMusic(3, 0);
		assertEquals("audio/midi", MainCanvas.sounds[3].getContentType());
		assertEquals(Player.STARTED, MainCanvas.sounds[3].getState());
		assertEquals(3, MainCanvas.currentSound);
	}
}
