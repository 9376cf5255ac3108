/*
 * Runs a rhythm game on a full-screen GameCanvas. The game has a song list (state 3), play (state
 * 1), and a loading or hidden state (state 2) in which the render loop draws nothing. The
 * constructor loads the JAR images and parses song.lst. Key 5 in the list, or the #, 0 and * keys,
 * call loadSong. loadSong reads a chart through RouteFileReader, prefetches a Player, resets score
 * and life, then starts the render thread and the music. The run thread draws notes timed by the
 * player's media time while keyPressed judges presses against the same time. playerUpdate,
 * hideNotify and showNotify switch state through laststate.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class RhythmCanvas extends GameCanvas implements Runnable, PlayerListener
{
	/**
	 * Render thread running run(); it is started at most once, guarded by isAlive, from loadSong
	 * or showNotify.
	 */
	private Thread t;
	private Graphics dbg;
	private Player player;
	/**
	 * 1 = playing, 2 = loading or hidden, 3 = song list; laststate is the state to return to. Both
	 * are volatile because event callbacks write them while the render thread reads them.
	 */
	private volatile int state, laststate;
	private String songPath = "file:///e:/Diva/";
	/**
	 * Six strings per song read from song.lst: [0] is the title drawn in the list, [4] is the
	 * cover image path and [5] is the chart path; loadSongList makes the last two absolute.
	 */
	private String[][] songs;
	private int[][] songsInfo;
	private int songIndex;
	private Font smallFont;
	/**
	 * Milliseconds a note stays on screen before its time; loadSong replaces it with the chart's
	 * cycle value.
	 */
	private int noteStayTime = 1000;
	private int notesPercent = 50;
	/**
	 * One row per note: [0] time in ms, [1] shape index 0..3 into note and taskimg, [2],[3] note
	 * position, [4],[5] start point of the moving marker.
	 */
	private int notes[][];
	private RouteFileReader song;
	/**
	 * hit[i] turns true once a key press has judged note i, so it is no longer drawn or counted as
	 * a miss.
	 */
	private boolean hit[];
	/**
	 * currentNoteIndex is the next note a key press judges and the next one the render loop may
	 * pass as missed.
	 */
	private int currentNoteIndex, shownNoteEnd;
	private Image effic, note[] = new Image[4], taskimg[] = new Image[4], songpic;
    private Image background;
	private Image cover;
	/**
	 * msgtime is the player's media time in ms, written by run and read by keyPressed to judge
	 * presses.
	 */
	private int msgtime, i, frame;
	private Sprite hiteff;
	/**
	 * Frame of the assess sprite: 0 cool, 1 fine, 2 safe, 3 worst.
	 */
	private int quality;
	private Sprite assess;
	/**
	 * Position of the last judged or missed note, where the combo popup is drawn.
	 */
	private int px, py;
	private int combo;
	/**
	 * Media time of the last judgment; loadSong sets it to -100000 so no popup shows at the start
	 * of a song.
	 */
	private int combotime;
	private String s_combo;
	private Image num_combo;
	private Image bar_combo;
	private Sprite combo_number;
	/**
	 * Life gauge; a song starts at 15 and run clamps it to 1..30 every frame.
	 */
	private int life;
	private Image life_pic;
	private Sprite bar_state;
	private Sprite bar_title;
	private int score;
	private Sprite num_score;
	private long count = 0;
	
	public RhythmCanvas()
	{
		// false leaves key events delivered to keyPressed instead of suppressing them.
		super(false);
		setFullScreenMode(true);
		// Off-screen buffer shared by all drawing; nothing appears until flushGraphics.
		dbg = getGraphics();
		try
		{		
			note[0] = Image.createImage("/pic/tbcir.png");
			note[1] = Image.createImage("/pic/tbrec.png");
			note[2] = Image.createImage("/pic/tbxxx.png");
			note[3] = Image.createImage("/pic/tbtri.png");
			taskimg[0] = Image.createImage("/pic/tccir.png");
			taskimg[1] = Image.createImage("/pic/tcrec.png");
			taskimg[2] = Image.createImage("/pic/tcxxx.png");
			taskimg[3] = Image.createImage("/pic/tctri.png");
			effic = Image.createImage("/pic/64.png");
		}catch(IOException e){}
		state = 3;
		laststate = 3;
		hiteff = new Sprite(effic,48,48);
		try
		{
			assess = new Sprite(Image.createImage("/pic/assess.png"),79,19);
			combo_number = new Sprite(Image.createImage("/pic/num_combo.png"),18,15);
			num_combo = Image.createImage("/pic/combo.png");
			bar_combo = Image.createImage("/pic/bar_combo.png");
			bar_state = new Sprite(Image.createImage("/pic/bar_state240.png"),240,54);
			life_pic = Image.createImage("/pic/life.png");
			num_score = new Sprite(Image.createImage("/pic/num_score.png"),18,15);
			bar_title = new Sprite(Image.createImage("/pic/bar_title.png"),240,23);
			this.background = Image.createImage("/pic/background.png");
		}catch(IOException e){e.printStackTrace();}
		// The thread is created but not started here; a started thread cannot be started again,
		// hence the isAlive checks later.
		t = new Thread(this);
		smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		dbg.setFont(smallFont);
		loadSongList();
	}
	                                                                                    
	private void loadSong(String chartPath)
	{   
		setFullScreenMode(true);
		// State 2 stops the render loop from touching notes and player while they are replaced.
		state = 2;
		try
		{
			Thread.sleep(2000);
		}catch(InterruptedException e){e.printStackTrace();}
		// The title shows whether a player exists plus a step digit 0..3, marking how far loading
		// got.
		setTitle(String.valueOf(player==null)+0);
		try
		{
			song = new RouteFileReader(chartPath,getWidth(),getHeight());
		}catch(IOException e)
		{
			// Without its chart the song cannot load; the game goes on where it was.
			e.printStackTrace();
			state = laststate;
			return;
		}
		// The old player is released before a new one is made; removing the listener first keeps
		// its events from switching state.
		if(player!=null)
		{
			if(player.getState()!=Player.CLOSED)
			{
				player.removePlayerListener(this);
				player.deallocate();
				player.close();
			}
			player = null;
		}
		
		setTitle(String.valueOf(player==null)+1);
		try
		{
			System.out.println(song.audioPath);
			player = Manager.createPlayer(song.audioPath);
			// realize and prefetch block; the PREFETCHED check below depends on both having
			// finished.
			player.realize();
			player.prefetch();
			player.addPlayerListener(this);
		}catch(IOException e){e.printStackTrace();}
		catch(MediaException me){me.printStackTrace();}
		// A song that cannot play goes back to the song list.
		if(player==null||player.getState()!=Player.PREFETCHED)
		{
			state = 3;
			laststate = 3;
			return;
		}
		setTitle(String.valueOf(player==null)+2);
		try
		{
			System.out.println("1111");
			System.out.println(song.names[0]);
			System.out.println("1112");
			InputStream in = Connector.openInputStream(song.names[0]);
			try
			{
				// This picture is drawn centred behind the notes while playing.
				songpic = Image.createImage(in);
			}finally{in.close();}
		}catch(IOException e){e.printStackTrace();}
		setTitle(String.valueOf(notes == null)+3);
		notes = song.records;
		noteStayTime = song.cycle;
		notesPercent = song.percent;
		System.out.println("2222"+notes.length);	
		hit = new boolean[notes.length];
		state = 1;
		laststate = 1;
		life = 15;
		currentNoteIndex = 0;
		shownNoteEnd = 0;
		score = 0;
		px = 0;
		py = 0;
		combo = 0;
		combotime = -100000;
		System.out.println(player.getState());
		// Drawing starts only after all play fields are reset and state is 1.
		if(!t.isAlive())
		{
			t.start();
		}
		try
		{	
			// run takes its timing from this player's media time.
			player.start();
		}catch(MediaException me){me.printStackTrace();}
	}
	
	public final void run()
	{                                                                                                               
		while(true)
		{
			switch(state)
			{
				case 1:
				{
					dbg.setColor(0x000000);
					dbg.fillRect(0,0,getWidth(),getHeight());                                                                              
					dbg.drawImage(songpic,(getWidth()-songpic.getWidth())/2,(getHeight()-songpic.getHeight())/2,0);
					try
					{
						System.out.println(player.getState());
					}catch(NullPointerException e)
					{
						while(true){}
					}
					// getMediaTime is in microseconds; dividing by 1000 gives ms to compare with
					// note times.
					msgtime = (int)(player.getMediaTime()/1000);
					System.out.println(player.getState());
					// shownNoteEnd is one past the last note shown so far; a note appears
					// noteStayTime ms before its time. It advances at most one note per frame.
					if(msgtime>=notes[shownNoteEnd][0]-noteStayTime)
					{
						shownNoteEnd++;
					}
					// The current note is passed once time is 350 ms beyond it or reaches the next
					// note's time. For example, notes at 5000 and 5200 pass the first at 5200. An
					// unhit passed note counts as a miss.
					if(msgtime>=notes[currentNoteIndex][0]+350||msgtime>=notes[currentNoteIndex+1][0])
					{
						if(!hit[currentNoteIndex])
						{
							life--;
							combo = 0;
							quality = 3;
							combotime = msgtime;
							px = notes[currentNoteIndex][2];
							py = notes[currentNoteIndex][3];
						}
						currentNoteIndex++;
					}
					// Draws every shown, unjudged note from the current one up to shownNoteEnd.
					if(currentNoteIndex!=shownNoteEnd)
					{
						for(i=currentNoteIndex;i<shownNoteEnd;i++)
						{
							if(!hit[i])
							{                       
								dbg.drawImage(note[notes[i][1]],notes[i][2],notes[i][3],0);
								// The effect frame follows progress through the stay period. For
								// example, with stay 1000 and 4 frames, 500 ms before the note
								// gives (500*4)/1000 = 2; values outside the frame range show
								// frame 0.
								frame = ((msgtime-notes[i][0]+noteStayTime)*hiteff.getRawFrameCount())/noteStayTime;
								if(frame<hiteff.getRawFrameCount()&&frame>=0)
								{
									hiteff.setFrame(frame);
								}
								else
								{
									hiteff.setFrame(0);
								}
								hiteff.setPosition(notes[i][2]-12,notes[i][3]-12);
								hiteff.paint(dbg);
								int dx = notes[i][4]-notes[i][2];
								int dy = notes[i][5]-notes[i][3];
								double m = Math.sqrt(dx*dx + dy*dy);
								// marker moves from the note's start point towards the note
								int x = (int)(-dx*notesPercent*(noteStayTime+msgtime-notes[i][0])/m/1000+notes[i][4]);
								int y = (int)(-dy*notesPercent*(noteStayTime+msgtime-notes[i][0])/m/1000+notes[i][5]);
								if(x<getWidth()&&x>0&&y<getHeight()&&y>0)	
								{
									dbg.drawImage(taskimg[notes[i][1]],x,y,0);
								}
							}
						}
					}
					// The combo shows for 600 ms after a judgment once it exceeds 4. Digits are
					// right-aligned ending at px+27, 18 px apart; for 12, '1' is drawn at px+9 and
					// '2' at px+27.
					if(msgtime-combotime<600&&combo>4)
					{
						dbg.drawImage(bar_combo,px-50,py-15,0);
						s_combo = String.valueOf(combo);
						for(i=0;i<s_combo.length();i++)
						{
							combo_number.setFrame(Integer.parseInt(s_combo.substring(i,i+1)));
							combo_number.setPosition(px+27-(s_combo.length()-i-1)*18,py-20);
							combo_number.paint(dbg);
						}
						dbg.drawImage(num_combo,px+45,py-20,0);
					}                  
					// Because life is clamped to at least 1, running out of life does not end the
					// song here.
					if(life>30)
					{
						life = 30;
					}
					if(life <= 0)
					{
						life = 1;
					}
					if(life < 7)
					{                   
						bar_state.setFrame(1);
						bar_title.setFrame(1);
					}
					else
					{
						bar_title.setFrame(0);
						bar_state.setFrame(0);                    
					}
					bar_state.setPosition(0,getHeight()-bar_state.getHeight());
					bar_state.paint(dbg);
					bar_title.setPosition(0,0);
					bar_title.paint(dbg);
					// The gauge shows the bottom life*38/30 pixels of the 38 px life image. For
					// life 15 that is 19 px, taken from source y 19 and drawn 19 px lower.
					dbg.drawRegion(life_pic,0,38-(life*38/30),38,(life*38/30),Sprite.TRANS_NONE,bar_state.getX()+9,bar_state.getY()+10+38-(life*38/30),0);
					// The judgment label stays for 2000 ms after the last judgment.
					if(msgtime-combotime<2000)
					{
						assess.setPosition(getWidth()-92,getHeight()-assess.getHeight());
						assess.setFrame(quality) ;
						assess.paint(dbg);
					}
					// Score digits are right-aligned to the screen edge, 18 px each, reusing
					// s_combo as scratch.
					s_combo = String.valueOf(score);
					for(i=0;i<s_combo.length();i++)
					{
						num_score.setFrame(Integer.parseInt(s_combo.substring(i,i+1)));
						num_score.setPosition(getWidth()-(s_combo.length()-i)*18,0);
						num_score.paint(dbg);
					}
					count++;
					// The title shows frames counted per second of media time; the +1 avoids
					// dividing by zero at 0 ms.
					setTitle(String.valueOf((count*1000)/(msgtime+1)));
					flushGraphics();
				}break;
				
				case 3:
				{
					dbg.drawImage(background,0,0,0);	
					dbg.setColor(0xffffff);
					// A missing cover is loaded here and drawn on the next pass of the loop.
					if(cover == null)
					{
						try
						{
							InputStream in = Connector.openInputStream(songs[songIndex][4].replace('\\', '/'));
							try
							{
								cover = Image.createImage(in);
							}finally{in.close();}
						}catch(IOException e){e.printStackTrace();}
					}
					else
					{
						dbg.drawImage(cover,(getWidth()-cover.getWidth())/2,0,0);
					}
					// Five titles around the selection are drawn, centred; the selected one (i =
					// 0) sits three font heights above the bottom on a highlighted bar.
					for(i=-2;i<3;i++)
					{
						if(i+songIndex>=0&&i+songIndex<songsInfo.length)
						{
							if(i==0)
							{
								dbg.setColor(0x1a6563);
								dbg.fillRect(0,i*smallFont.getHeight()+getHeight()-3*smallFont.getHeight(),getWidth(),smallFont.getHeight());
								dbg.setColor(0xffffff);
							}
							dbg.drawString(songs[i+songIndex][0],(getWidth()-smallFont.charsWidth(songs[i+songIndex][0].toCharArray(),0,songs[i+songIndex][0].length()))/2,i*smallFont.getHeight()+getHeight()-3*smallFont.getHeight(),0);
						}
					}
					flushGraphics();
				}break;
			}
		}
	}

	protected final void keyPressed(int keyCode)
	{
		super.keyPressed(keyCode);
		setTitle(String.valueOf(keyCode));
		int gameAction = getGameAction(keyCode);
		// These keys load fixed charts from the card in any state, bypassing the list.
		if(keyCode == KEY_POUND)
		{
			loadSong("file:///e:/Diva/031.裏表ラバーズ/裏表ラバーズ_FUCK.pdm");
		}
		else
		{
			if(keyCode == KEY_NUM0)
			{
				loadSong("file:///e:/Diva/009.メルト (Game Edit)/メルト (Game Edit)_Hard.pdm");
			}
			else
			{
				if(keyCode == KEY_STAR)
				{
					loadSong("file:///e:/Diva/005.恋スルVOC@LOID (Game Edit)/恋スルVOC@LOID (Game Edit)_Hard.pdm");
				}
				else
				{
					switch (state) 
					{
						case 1:
						{
							boolean correct = false;
							int deviation;
							
							// Presses more than 750 ms from the current note are ignored entirely,
							// with no miss.
							if((deviation = Math.abs(msgtime - notes[currentNoteIndex][0])) > 750)
							{
								break;
							}
							// Directions map to shapes: UP 3, DOWN 2, LEFT 1, RIGHT 0; other keys
							// print the deviation and judge nothing.
							switch (gameAction) 
							{
								case Canvas.UP:
								{
									correct = (notes[currentNoteIndex][1] == 3);
								}break;
								case Canvas.DOWN:
								{
									correct = (notes[currentNoteIndex][1] == 2);
								}break;
								case Canvas.LEFT:
								{
									correct = (notes[currentNoteIndex][1] == 1);
								}break;
								case Canvas.RIGHT:
								{
									correct = (notes[currentNoteIndex][1] == 0);
								}break;
								default:
								{
									System.out.println(deviation);
									return;
								}
							}
							if (correct) 
							{
								// Windows are under 100 ms cool (500), under 200 fine (300) and
								// under 350 safe (100). The bonus is 250 at a combo of 50 or more,
								// else 50*(combo/10); a cool at combo 23 gives 500+100=600.
								if (deviation < 100) 
								{
									combo++;
									score += 500;
									if (combo >= 50)
									{
										score += 250;                    
									}
									else
									{
										score += 50*(combo/10);
									}
									quality = 0;
									life++;
									combotime = msgtime;
									px = notes[currentNoteIndex][2];
									py = notes[currentNoteIndex][3];
									setTitle("cool");	
								}
								else if (deviation < 200) 
								{
									combo++;
									score += 300;
									if (combo >= 50)
									{
										score += 250;
									}
									else
									{
										score += 50*(combo/10);
									}
									quality = 1;
									life++;
									combotime = msgtime;
									px = notes[currentNoteIndex][2];
									py = notes[currentNoteIndex][3];
									setTitle("fine");
								}
								else if (deviation < 350) 
								{
									// Combo is zeroed first, so the bonus here is always 0.
									combo = 0;
									score += 100;
									if (combo >= 50)
									{
										score += 250;
									}
									else
									{
										score += 50*(combo/10);
									}
									quality = 2;
									life++;
									combotime = msgtime;
									px = notes[currentNoteIndex][2];
									py = notes[currentNoteIndex][3];
									setTitle("safe");
								}
								else
								{
									// Too late or too early but within 750 ms: a worst that,
									// unlike a miss, leaves the popup position unchanged.
									life--;
									combo = 0;
									quality = 3;
									combotime = msgtime;
									setTitle("worst");
								}
							}
							else
							{
								combo = 0;
								quality = 3;
								life--;
								combotime = msgtime;	
								setTitle("worst");
							}
							// Any judged press, right or wrong, consumes the note so the next
							// press judges the following one.
							hit[currentNoteIndex] = true;
							currentNoteIndex++;
						}break;		
						case 3:
						{
							if(keyCode == KEY_NUM5)
							{
								System.out.println(songs[songIndex][5]);
								// Key 5 plays the selected song's chart.
								loadSong(songs[songIndex][5]);
							}
							else
							{
								switch (gameAction) 
								{
									case Canvas.UP:
									{
										System.out.println(songs[songIndex][0]);
										// Selection wraps: UP from the first song goes to the
										// last, and DOWN from the last goes to the first; the
										// cover is reloaded each time.
										if(songIndex>0)
										{
											songIndex--;
										}
										else
										{
											songIndex = songsInfo.length-1;
										}
										try
										{
											InputStream in = Connector.openInputStream(songs[songIndex][4].replace('\\', '/'));
											try
											{
												cover = Image.createImage(in);
											}finally{in.close();}
										}catch(IOException e){e.printStackTrace();}
									}break;			
								  
									case Canvas.DOWN:
									{
										System.out.println(songs[songIndex][0]);
										if(songIndex<songsInfo.length-1)
										{
											songIndex++;
										}
										else
										{
											songIndex = 0;
										}
										try
										{
											InputStream in = Connector.openInputStream(songs[songIndex][4].replace('\\', '/'));
											try
											{
												cover = Image.createImage(in);
											}finally{in.close();}
										}catch(IOException e){e.printStackTrace();}
									}break;
								}
							}
						}break;	
					}
				}
			}
		}
	}

	/**
	 * Held keys produce no extra presses or judgments.
	 */
	public final void keyRepeated(int keyCode)
	{

	}
	/**
	 * Called by the player when media ends; it frees the player and returns to the song list.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if(event.equals(PlayerListener.END_OF_MEDIA))
		{
			player.deallocate();
			try
			{
				player.stop();
			}catch(MediaException me){me.printStackTrace();}
			state = 3;	
			laststate = 3;
		}
	}

	public final void hideNotify()
	{
		System.out.println("hide");
		if(player!=null)
		{
			// Only a player not at PREFETCHED, such as a started one, is stopped; state 2 then
			// keeps run from drawing while hidden.
			if(player.getState()!=Player.PREFETCHED)
			{
				try
				{   
					player.stop();
				}catch(MediaException me){me.printStackTrace();}
				laststate = state;
				state = 2;
				setTitle("hidestate:"+state+" "+"laststate:"+laststate);
			}
		}
	}

	public final void showNotify()
	{
		System.out.println("show");
		// The first showing of the canvas starts the render thread even before any song is loaded.
		if(!t.isAlive())
		{
			t.start();
		}
		switch (laststate)
		{
			// Returning to play restarts the music and resumes drawing from the current media
			// time.
			case 1:
			{
				if(player!=null)
				{
					if(player.getState()!=Player.STARTED)
					{
						try
						{   
							player.start();
						}catch(MediaException me){me.printStackTrace();}
					}
				}
				state = laststate;
				setTitle("showstate:"+state+" "+"laststate:"+laststate);
			}break;	
			// Falls through to case 3; both simply restore the saved state.
			case 2:
			{
				state = laststate;
			}
			case 3:
			{
				state = laststate;
			}break;	  
		}
	}
	private void loadSongList()
	{
		byte[]info = null;
		InputStream songinfo = null;
		try
		{
			songinfo=Connector.openInputStream(songPath+"song.lst");
			// The whole file is read into memory and then parsed by offset.
			info = RouteFileReader.readAll(songinfo);
			songinfo.close();
		}catch(IOException e){e.printStackTrace();}
		int offset = 0, row = 0, value = 0;		
		int b;
		// song count: 4 bytes, little-endian
		for(i=0;i<4;i++)
		{
			// Java bytes are signed, so negatives are shifted up by 256; for example -1 becomes
			// 255.
			if((b = info[offset++])<0)
			{
				b = 256+b;
			}
			// Byte i is placed at bit 8*i.
			row += b<<(i<<3);
		}
		songs = new String[row][6];
		songsInfo = new int[row][3];
		char tmp;                         
		StringBuffer sb = new StringBuffer("");
		int j,k;
		for(i=0;i<row;i++)
		{
			// six zero-terminated 16-bit little-endian strings per song
			for(j=0;j<6;j++)
			{
				do
				{
					if((k = info[offset++])<0)
					{
						k = 256+k;
					}
					if((b = info[offset++])<0)
					{
						b = 256+b;
					}
					// The character is low byte plus high byte shifted by 8; a zero character ends
					// the string and is not stored.
					if((tmp = (char)(k+(b<<8)))!=0)
					{
						sb.append(tmp);
					}
				}while(tmp!=0);
				songs[i][j] = sb.toString();
				sb.delete(0,sb.length());
			}
			// The chart path becomes songPath plus the listed path with backslashes turned into
			// slashes; the cover is then placed in the chart's folder. For example, chart a\b.pdm
			// and cover c.png give songPath+a/b.pdm and songPath+a/c.png.
			songs[i][5] = songPath+songs[i][5].replace('\\', '/');
			songs[i][4] = songs[i][5].substring(0,songs[i][5].lastIndexOf('/')+1)+songs[i][4];
			for(j=0;j<3;j++)
			{
				for(k=0;k<4;k++)
				{
					if((b = info[offset++])<0)
					{
						b = 256+b;
					}
					// Three little-endian ints follow each song's strings, built the same way as
					// the count.
					value += b<<(k<<3);
				}
				songsInfo[i][j] = value;
				// value is reset so the next int does not add onto this one.
				value = 0;
			}
		}
		System.out.println("read end"+row);
	}
}
