/*
 * Checks how the canvas handles being hidden and shown, and the MIDlet being paused and started
 * again, on the one game Game boots. A hidden song pauses and carries on when shown. The list
 * after a song still takes keys. Pausing and restarting the MIDlet keeps the same canvas and a
 * running song.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

public class HideShowTest
{
	@Test
	public void hidingDuringASongPausesItAndShowingGoesOn() throws Exception
	{
		RhythmCanvas canvas = Game.play(Canvas.KEY_POUND);
		// Waits until the song clock has moved, so hiding has a running song to pause.
		Game.waitFor(() -> (Integer)Game.get("msgtime") > 0);
		canvas.hideNotify();
		assertEquals(2, Game.get("state"));
		long paused = Game.player().getMediaTime();
		// A running clock would advance in 100 ms, so an unchanged media time shows the player is
		// stopped.
		Thread.sleep(100);
		assertEquals(paused, Game.player().getMediaTime());
		canvas.showNotify();
		assertEquals(1, Game.get("state"));
		assertEquals(Player.STARTED, Game.player().getState());
		// Media time is in microseconds and msgtime in milliseconds, hence the division by 1000.
		Game.waitFor(() -> (Integer)Game.get("msgtime") > paused / 1000);
	}

	@Test
	public void theListAfterASongAnswersAgainOnceShown() throws Exception
	{
		Game.play(Canvas.KEY_POUND);
		// songList runs the song to its end, which brings the canvas back to the list.
		RhythmCanvas canvas = Game.songList();
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals(3, Game.get("state"));
		int index = (Integer)Game.get("songIndex");
		Game.press(Canvas.DOWN);
		assertNotEquals(index, Game.get("songIndex"));
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals(1, Game.get("state"));
	}

	@Test
	public void resumingKeepsTheCanvasAndTheSong() throws Exception
	{
		RhythmCanvas canvas = Game.play(Canvas.KEY_POUND);
		MIDletAccess host = MIDletBridge.getMIDletAccess(Game.midlet);
		host.pauseApp();
		host.startApp();
		Field current = Midlet.class.getDeclaredField("canvas");
		current.setAccessible(true);
		assertSame(canvas, current.get(Game.midlet));
		assertEquals(1, Game.get("state"));
		assertEquals(Player.STARTED, Game.player().getState());
	}
}
