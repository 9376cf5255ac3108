/*
 * Checks the song list: the titles read into songs, the highlight drawn into the canvas's
 * offscreen buffer, and how the arrow keys move the selection and wrap it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class SongListTest
{
	@Test
	public void startShowsTheTitlesFromSongListWithTheSelectionHighlighted() throws Exception
	{
		RhythmCanvas canvas = Game.songList();
		String[][] songs = (String[][])Game.get("songs");
		assertArrayEquals(new String[] {"Uraomote Lovers", "Melt", "Koisuru VOC@LOID"},
				new String[] {songs[0][0], songs[1][0], songs[2][0]});
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		// Top of three small-font lines up from the bottom; the pixel just inside, at (1, y + 1),
		// is sampled.
		int y = canvas.getHeight() - 3 * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		int[] pixel = new int[1];
		// Drawing happens on the emulator's own threads, so the test polls until the highlight
		// colour appears; the mask drops the alpha byte.
		Game.waitFor(() -> {
			((Image)buffer.get(canvas)).getRGB(pixel, 0, 1, 1, y + 1, 1, 1);
			return (pixel[0] & 0xffffff) == 0x1a6563;
		});
	}

	@Test
	public void arrowsMoveTheSelectionAndWrapAtBothEnds() throws Exception
	{
		RhythmCanvas canvas = Game.songList();
		// The selection carries over from other tests, so DOWN is pressed until the first song is
		// selected.
		while((Integer)Game.get("songIndex") != 0)
		{
			canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		}
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		// UP from the first song wraps to the last of the three.
		assertEquals(2, Game.get("songIndex"));
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(0, Game.get("songIndex"));
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(1, Game.get("songIndex"));
	}
}
