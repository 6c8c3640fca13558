/**
 * Global tuning values; tickRate feeds Timing.frameDelay, so changing it changes the frame delay.
 */
final class Settings {
	public static int tickRate = 10;
	public static boolean debugMode = false;
}
