/*
 * Tracks a sprite's position and animation playback, and draws it through a Sprite offset by the
 * positions of its parent chain. advanceFrame steps frames by their per-frame delays, paint draws
 * the current state, and isAnimDone reports the last tick of the last frame.
 */
import javax.microedition.lcdui.Graphics;

final class AnimSprite
{
	int x;
	int y;
	int depth;
	Sprite anim;
	int animId;
	int frameIndex;
	int frameTick;
	AnimSprite parent;

	AnimSprite()
	{
	}

	AnimSprite(Sprite sprite, int px, int py, AnimSprite parentSprite)
	{
		x = intToFP(px);
		y = intToFP(py);
		anim = sprite;
		parent = parentSprite;
	}

	final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Changes the index of the animation that will be played.
	 */
	final void setAnim(int newAnimId)
	{
		if (newAnimId >= 0 && newAnimId < anim.anims.length)
		{
			animId = newAnimId;
			frameIndex = 0;
			frameTick = 0;
		}
		else
			System.out.println("ERROR: Anim out of range !");
	}

	final boolean isAnimDone()
	{
		// True only on the final tick of the final frame, or on the final frame at all when its
		// delay is zero.
		if (frameIndex != anim.frameCount(animId) - 1) return false;
		int frameDelay = anim.frameDelay(animId, frameIndex);
		if (frameDelay == 0) return true;
		if (frameTick != frameDelay - 1) return false;
		return true;
	}

	final void paint(Graphics g)
	{
		if (anim == null) return;
		int px = x;
		int py = y;
		AnimSprite p = parent;
		// Parent offsets accumulate up the chain, so x and y are relative to the parent.
		while (p != null)
		{
			px += p.x;
			py += p.y;
			p = p.parent;
		}
		px = fpToIntX(px);
		py = fpToIntY(py);

		// A negative frameTick selects drawAnim, or a raw frame index when animId is negative too.
		if (frameTick >= 0)
			anim.drawFrame(g, animId, frameIndex, px, py, depth, 0, 0);
		else if (animId >= 0)
			anim.drawAnim(g, animId, px, py, depth);
		else if (frameIndex >= 0)
			anim.drawFrame(g, frameIndex, px, py, depth, 0, 0);
	}

	final void advanceFrame()
	{
		if (anim == null) return;
		if (frameTick < 0) return;
		int frameDelay = anim.frameDelay(animId, frameIndex);
		if (frameDelay == 0) return;
		// With delay 3, ticks 1 and 2 return here; the third resets the tick and moves on,
		// wrapping after the last frame.
		if (frameDelay > ++frameTick) return;
		frameTick = 0;
		frameIndex++;
		if (frameIndex >= anim.frameCount(animId))
			frameIndex = 0;
	}

	private static int intToFP(int a)
	{
		return a << 0;
	}

	private static int fpToIntX(int a)
	{
		return (a >> 0) * 1 / 1;
	}

	private static int fpToIntY(int a)
	{
		return (a >> 0) * 1 / 1;
	}
}
