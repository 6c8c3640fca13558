public interface Timing {
	/**
	 * Integer math: with tickRate 10, 1000 / 10 = 100, then 100 * 3 / 4 = 75 ms.
	 */
	long frameDelay = 1000 / Settings.tickRate * 3 / 4;
}
