/*
 * Draws a debug overlay on a 176 by 204 area: a frame-rate counter at the top left, free heap in
 * kilobytes at the top right, and the first recorded error in red below them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class DebugHud
{
	private static Exception lastError;
	private static String lastErrorMessage;

	private static int fps;
	private static int frameCount;
	private static long lastFpsTime = System.currentTimeMillis();
	private static long freeKb;

	static void setError(Exception error, String errorMessage)
	{
		// Only the first error is kept; later calls are ignored.
		if (lastError == null)
		{
			lastError = error;
			lastErrorMessage = errorMessage;
		}
	}

	static void drawOverlay(Graphics g)
	{
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setClip(0, 0, 176, 204);

		// update FPS
		frameCount++;
		long now = System.currentTimeMillis();
		if (now - lastFpsTime > 1000)
		{
			// Frames per second scaled by ten: 25 frames over 1250 ms give 250000 / 1250 = 200.
			fps = (frameCount * 10000 / (int)(now - lastFpsTime));
			lastFpsTime = now;
			frameCount = 0;
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, 30, 18);
		g.setFont(font);
		g.setColor(0xFF8000);
		g.drawString(fps + "", 1, 0, Graphics.TOP|Graphics.LEFT);

		// update free KB
		freeKb = Runtime.getRuntime().freeMemory() / 1024;
		g.setColor(0x000000);
		g.fillRect(176 - 30, 0, 30, 18);
		g.setFont(font);
		g.setColor(0xFF8000);
		g.drawString(freeKb + "K", 176, 0, Graphics.TOP|Graphics.RIGHT);

		// Display error if any
		if (lastErrorMessage != null || lastError != null)
		{
			g.setFont(font);
			g.setColor(0xFF0000);
			g.drawString("" + lastErrorMessage, 5, 20, Graphics.TOP|Graphics.LEFT);
			g.drawString("[" + lastError + "]", 5, 35, Graphics.TOP|Graphics.LEFT);
		}
	}
}
