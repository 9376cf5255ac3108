/*
 * Plays songs on the shared game and checks judging, song end and quick loading. Game.hold fixes
 * the song clock at exact times, and fields are read from the canvas by reflection. Score is a
 * running total within a test, so each expected score adds the points of the latest press to those
 * before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Songs play; the '#' chart has notes RIGHT at 1000 ms, LEFT at 1600, DOWN at 2200, UP at 2800. */
public class PlayTest
{
	/**
	 * Root of the charts as a file URL; on disk it is the emulator file-system folder that
	 * pressZeroWithout builds.
	 */
	static final String DIVA = "file:///e:/Diva/";

	static String audio() throws Exception
	{
		// The loaded chart sits in the canvas field song, and its audioPath names the audio the
		// player was made from.
		return ((RouteFileReader)Game.get("song")).audioPath;
	}

	@Test
	public void fiveStartsTheSelectedSong() throws Exception
	{
		RhythmCanvas canvas = Game.songList();
		// The selection carries over from earlier tests in this JVM, so DOWN is pressed until the
		// second song is selected.
		while((Integer)Game.get("songIndex") != 1)
		{
			Game.press(Canvas.DOWN);
		}
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals(1, Game.get("state"));
		assertEquals(DIVA + "009.メルト (Game Edit)/song.wav", audio());
		assertEquals(Player.STARTED, Game.player().getState());
		Game.waitFor(() -> (Integer)Game.get("msgtime") > 0);
	}

	@Test
	public void aPressOnTimeScoresTheNote() throws Exception
	{
		Game.play(Canvas.KEY_POUND);
		Game.hold(1000, 1);
		int life = (Integer)Game.get("life");
		Game.press(Canvas.RIGHT);
		// Note 1 is RIGHT at 1000, so this press is exactly on time: 500 points, quality 0, combo
		// 1 and one life gained.
		assertJudged(500, 0, 1);
		assertEquals(life + 1, Game.get("life"));
		assertEquals(2, Game.get("currentNoteIndex"));
	}

	@Test
	public void windowsAndMisses() throws Exception
	{
		Game.play(Canvas.KEY_POUND);
		// 500 ms early: a miss
		Game.hold(500, 1);
		int life = (Integer)Game.get("life");
		Game.press(Canvas.RIGHT);
		assertJudged(0, 3, 0);
		assertEquals(life - 1, Game.get("life"));
		// 150 ms late
		Game.hold(1750, 2);
		Game.press(Canvas.LEFT);
		// Note 2 is LEFT at 1600, so 1750 is 150 ms late: 300 points added to 0, quality 1.
		assertJudged(300, 1, 1);
		// 300 ms early: scores, but ends the combo
		Game.hold(1900, 3);
		Game.press(Canvas.DOWN);
		// Note 3 is DOWN at 2200, and 300 ms early adds 100 to reach 400, with quality 2 and the
		// combo back to 0.
		assertJudged(400, 2, 0);
		// wrong direction
		Game.hold(2800, 4);
		Game.press(Canvas.DOWN);
		// DOWN on the UP note at 2800 adds nothing, is judged a miss and still moves on to note 5.
		assertJudged(400, 3, 0);
		assertEquals(5, Game.get("currentNoteIndex"));
	}

	@Test
	public void comboBonusIgnoredPressAndExpiry() throws Exception
	{
		Game.play(Canvas.KEY_POUND);
		// more than 750 ms away: ignored, the note stays current
		Game.hold(200, 1);
		Game.press(Canvas.RIGHT);
		assertJudged(0, 3, 0);
		assertEquals(1, Game.get("currentNoteIndex"));
		// 50 per full ten combo
		Game.hold(1000, 1);
		Game.set("combo", 9);
		Game.press(Canvas.RIGHT);
		// 500 for the hit plus 50 for combo 10, one full ten, makes 550.
		assertJudged(550, 0, 10);
		// a flat 250 from 50 on
		Game.hold(1600, 2);
		Game.set("combo", 49);
		Game.press(Canvas.LEFT);
		// Combo 50 gives 500 plus the flat 250, added to 550 for 1300.
		assertJudged(1300, 0, 50);
		// left unhit past 350 ms: a miss
		int life = (Integer)Game.get("life");
		// Note 3 is DOWN at 2200, and 2550 is 350 ms past it, so with no key pressed the canvas
		// moves on to note 4 and counts a miss.
		Game.hold(2550, 4);
		assertJudged(1300, 3, 0);
		assertEquals(life - 1, Game.get("life"));
	}

	static void assertJudged(int score, int quality, int combo) throws Exception
	{
		assertEquals(score, Game.get("score"));
		assertEquals(quality, Game.get("quality"));
		assertEquals(combo, Game.get("combo"));
	}

	@Test
	public void theSongEndsOnTheListWhichWorksAgain() throws Exception
	{
		Game.play(Canvas.KEY_POUND);
		// setMediaTime clamps to the audio's length, so the end comes at once and the canvas goes
		// back to the list (state 3).
		Game.player().setMediaTime(Long.MAX_VALUE);
		Game.waitFor(() -> (Integer)Game.get("state") == 3);
		int index = (Integer)Game.get("songIndex");
		Game.press(Canvas.DOWN);
		// There are three songs, so DOWN wraps the index modulo 3.
		assertEquals((index + 1) % 3, Game.get("songIndex"));
		Game.canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals(1, Game.get("state"));
		assertEquals(Player.STARTED, Game.player().getState());
	}

	@Test
	public void withoutItsChartASongIsNotLoadedAndWithoutItsAudioTheListShows() throws Exception
	{
		Game.play(Canvas.KEY_POUND);
		// 0 quick-loads the second song's chart, and with that chart moved away nothing is loaded.
		pressZeroWithout("メルト (Game Edit)_Hard.pdm");
		// the song being played goes on
		assertEquals(1, Game.get("state"));
		assertEquals(DIVA + "031.裏表ラバーズ/song.wav", audio());
		assertEquals(Player.STARTED, Game.player().getState());
		pressZeroWithout("song.wav");
		// With the chart back but its audio gone, the canvas falls back to the list.
		assertEquals(3, Game.get("state"));
		int index = (Integer)Game.get("songIndex");
		Game.press(Canvas.DOWN);
		assertEquals((index + 1) % 3, Game.get("songIndex"));
	}

	static void pressZeroWithout(String name)
	{
		File folder = new File(System.getProperty("user.home") + "/.microemulator/filesystem/e:/Diva/009.メルト (Game Edit)");
		File file = new File(folder, name), away = new File(folder, "away");
		// The rename must succeed, or the press would find the file still in place; finally moves
		// it back so later tests in this JVM find it.
		assertTrue(file.renameTo(away));
		try
		{
			Game.canvas.keyPressed(Canvas.KEY_NUM0);
		}
		finally
		{
			away.renameTo(file);
		}
	}

	@Test
	public void quickLoadKeysLoadTheirChartsFromTheListAndDuringASong() throws Exception
	{
		RhythmCanvas canvas = Game.play(Canvas.KEY_POUND);
		assertEquals(DIVA + "031.裏表ラバーズ/song.wav", audio());
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertEquals(DIVA + "009.メルト (Game Edit)/song.wav", audio());
		canvas.keyPressed(Canvas.KEY_STAR);
		// Quick-load keys swap the song while one is playing, and the canvas stays in play (state
		// 1).
		assertEquals(DIVA + "005.恋スルVOC@LOID (Game Edit)/song.wav", audio());
		assertEquals(1, Game.get("state"));
	}
}
