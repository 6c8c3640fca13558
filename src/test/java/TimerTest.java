/*
 * Starts three timers of 100 ms bound to screens 7, 4 and -1 while screen 7 is current, then ticks
 * 60 ms three times. The screen-7 and -1 timers count 100, 40, 0, while the screen-4 one holds at
 * 100. timerExpired is true only in the frame where a timer reaches 0. isTimerExpired(0) stays
 * true afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A frame counts down the timers of the current screen and those bound to -1 (any screen). */
public class TimerTest {
	@Test
	public void timersRunOnTheirScreenAndExpireForOneFrame() {
		MainCanvas.currentScreen = 7;
		GameScreen.startTimer(0, 100, 7);
		GameScreen.startTimer(1, 100, 4);
		GameScreen.startTimer(2, 100, -1);
		MainCanvas.tickTimers(60);
		assertArrayEquals(new long[] {40, 100, 40}, java.util.Arrays.copyOf(GameScreen.timers, 3));
		assertFalse(GameScreen.isTimerExpired(0));
		MainCanvas.tickTimers(60);
		// 40 - 60 would be -20: the count stops at 0.
		assertArrayEquals(new long[] {0, 100, 0}, java.util.Arrays.copyOf(GameScreen.timers, 3));
		assertTrue(GameScreen.isTimerExpired(0) && GameScreen.timerExpired[0] && GameScreen.timerExpired[2]);
		assertFalse(GameScreen.timerExpired[1]);
		MainCanvas.tickTimers(60);
		// The expired flag is cleared on the next tick.
		assertFalse(GameScreen.timerExpired[0]);
		assertTrue(GameScreen.isTimerExpired(0));
	}
}
