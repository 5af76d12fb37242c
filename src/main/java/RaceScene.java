/*
 * Renders and simulates a pseudo-3D road race on a MIDP Graphics canvas. setup fills the racer
 * table, then setStage steps 1 to 4 load the stage. loadTrack decodes the terrain curve and height
 * profile and the packed track events, and the image loaders turn raw indexed bitmaps into PNGs
 * through encodePng, building nine pre-scaled frames per sprite. Each tick, update moves the
 * player from the key flags, drives rivals and traffic with lane changes and speed caps, refills
 * track objects from the event list and resolves collisions; in attractMode it runs a scripted
 * drive instead. render aims the camera, queues cars, objects and particles into spriteQueue by
 * depth row, then drawTrack paints the road from the horizon forward and draws each row's sprites
 * right after its strip, so nearer things cover farther ones.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene {
	private int stageId;
	/**
	 * trackEvents holds one packed int per event from loadTrack: minimum level in the top four
	 * bits, type in bits 20 to 27, lane in bits 16 to 19 and the summed position in the low 16
	 * bits. terrain holds one entry per 4096 track units, with the curve in the high half and the
	 * height in the low half.
	 */
	public static int trackEvents[], terrain[];
	static int theme;
	/**
	 * Viewport and camera state. render sets the camera fields every frame, and every projection
	 * in drawTrack and drawSpriteEntry reads them, so they must be set before anything is drawn.
	 */
	private static int viewX, viewY, viewWidth, viewHeight, cameraZ, cameraHeight, cameraX;
	/**
	 * spriteCount is the next free overflow slot in spriteQueue. Slots below 44 are the fixed
	 * per-row heads, so drawTrack resets it to 44 after each frame. horizonY is the topmost screen
	 * row the road reached in the last drawTrack, and drawSpeedLines starts its streaks from
	 * there.
	 */
	static int spriteCount = 22 * 2, horizonY;
	/**
	 * flagMaskA and flagMaskB thin out roadside scenery. fullDetailRows and halfDetailRows are the
	 * row counts below which every segment, or every second segment, gets its own geometry.
	 * variantCount shrinks in loadStage step 2 to the number of listed traffic image variants.
	 */
	private static int flagMaskA, flagMaskB, fullDetailRows, halfDetailRows, variantCount = 3;
	/**
	 * 80 entries of eight ints: x, z, height, type plus one (0 marks an empty slot), value, index
	 * of the next entry in the row chain (0 ends it), steer and image override.
	 */
	public static int[][] spriteQueue;
	/**
	 * Palette for encodePng, packed in loadStage step 1 and cleared in step 4, so images can only
	 * be encoded between those two steps.
	 */
	private static int[] paletteKeys;
	private static int[] crcTable;
	private static int slotIndex = 0;
	/**
	 * Ring of 32 short-lived particles, each holding x, z, height, start time, sprite type and
	 * forward speed; slotIndex is the next entry to overwrite.
	 */
	private static int[][] effects;
	private static int randomSeed;
	private static int clock;
	/**
	 * Distance added in front of the camera before projection, so a point exactly at cameraZ still
	 * has positive depth.
	 */
	public static int cameraDepth = 5000;
	/**
	 * Focal scale for every projection. loadStage step 4 sets it to the width of one frame of the
	 * six-frame player strip in images[5].
	 */
	static int projectionScale;
	/**
	 * Thirty image slots indexed by role. Scaled sprites hold nine frames from smallest to full
	 * size, and single images sit in element 0.
	 */
	public static Image[][] images;
	// per theme, four road section layouts packed as bit flags
	static int[][] segmentFlags = {{293601984, 50348160, 293601984, 293601984}, {-2143285216, 4198432, -2143289312, 4194336},
			{136327168, -2145378048, -2145374208, 1073743872}};
	/**
	 * Set by keyPressed and keyReleased and read once per tick by updatePlayer.
	 */
	private boolean steerRight;
	private boolean steerLeft;
	private boolean nitroPressed;
	/**
	 * Next unread entry of trackEvents. It only moves forward, so every event is handed out at
	 * most once per race.
	 */
	private int eventIndex = 0;
	/**
	 * Pool of five live track objects, each x, z, height and type. Type 0 marks a free entry,
	 * which update refills from trackEvents.
	 */
	private int[][] trackObjects;
	private int level;
	private int trackLength;
	/**
	 * One row of 28 ints per car: the player at 0, rivals at 1 to rivalCount, traffic after them.
	 * Columns used: 0 x, 1 z (-1 parks traffic), 2 height, 3 steering, 4 speed, 5 vertical speed,
	 * 7 airborne, 9 off road, 10 lean, 11 image override, 12 respawn timer, 13 model, 14 effect
	 * timer, 15 and 16 previous x and z, 17 boost timer, 18 steer hold time, 19 lane, 20 target
	 * lane, 21 time since a hit, 22 max lead, 23 max lag, 24 acceleration, 25 catch-up speed, 26
	 * nitro stock, 27 top speed.
	 */
	private int[][] racers;
	private static int frameCounter;
	private static int animFrame;
	/**
	 * Alpha, from 0 to 200, of the skid polygon that drawPlayerCar draws at full steering lock.
	 */
	private static int skidAlpha;
	private int rivalCount;
	private int trafficCount;
	/**
	 * Tuning per rival slot, in track units relative to the player. respawnTraffic uses entry 3
	 * for every traffic car.
	 */
	private static final int[] rivalMaxLead = {102400, 112640, 122880, 40960};
	private static final int[] rivalMaxLag = {61440, 51200, 40960, 5120};
	private static final int[] rivalAccel = {450, 460, 470, 500};
	/**
	 * Clock, x, z and speed at the last hit on a type 2 object; queueSprites uses them to draw
	 * debris for one second.
	 */
	private int[] crashInfo = new int[4];
	/**
	 * When set, setup builds no racers, and update and queueSprites run the scripted
	 * outroPlayerZ/outroRivalZ sequence instead of the race.
	 */
	private static boolean attractMode;
	private boolean keepDriving;
	private int[] finishOrder;
	/**
	 * Positions of the scripted sequence. setup starts outroPlayerZ at 37888 when the full
	 * sequence is not wanted.
	 */
	private int outroPlayerZ = 6400;
	private int outroRivalZ = 49152;
	/**
	 * Set to 4 by setup for a bonus race, which lets type 3 events with minimum level 4 through
	 * the filter in update.
	 */
	private int bonusLevel;

	/**
	 * The viewport is stored in static fields, so the last constructed instance sets it for all
	 * drawing code.
	 */
	public RaceScene(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}
	static int sideOffset;
	/**
	 * Overwrites the oldest of the 32 effect slots, so at most 32 particles live at once. The
	 * start time is pushed 0 to 37 ms into the future (300*255/2048 at most), which staggers
	 * particles spawned in the same tick.
	 */
	private final void spawnEffect(int x, int z, int height, int speed, int type) {
		int[] fx = effects[slotIndex];
		if (++slotIndex >= 32)
			slotIndex = 0;
		randomSeed = randomSeed * -1644122275 - 1644122275;
		fx[0] = x;
		fx[1] = z;
		fx[2] = height;
		fx[5] = speed;
		fx[4] = type;
		fx[3] = clock + 300 * (randomSeed >> 10 & 0xff) / 2048;
	}

	/**
	 * Queues every particle whose age is between 1 and 299 ms. Older ones and ones that have not
	 * started yet keep their slot but draw nothing.
	 */
	private final void updateEffects() {
		for (int i = effects.length - 1; i >= 0; i--) {
			int[] fx = effects[i];
			int tick;
			// Example: with speed 20000 at age 200 ms the particle moves 200*20000/1024 = 3906
			// forward, minus 50*50*50/1024 = 122, so its z grows by 3784.
			if ((tick = clock - fx[3]) < 300 && tick > 0) {
				// moves on with its start speed, slowed along a cubic curve
				int z = fx[1] + (tick * fx[5] >> 10) - ((tick >> 2) * (tick >> 2) * (tick >> 2) >> 10);
				// The height keeps the particle's offset above the road: the terrain height at its
				// start z is swapped for the height at its new z. The age goes in as the sprite
				// value, which drawSpriteEntry divides by 100 to pick a frame.
				queueSprite(fx[0], z, fx[2] - terrainHeight(fx[1]) + terrainHeight(z), fx[4], clock - fx[3], 0, 0);
			}
		}
	}


	/**
	 * Loads one step of stage data. Step 1 creates the image slots that steps 2 to 4 fill, and
	 * step 4 reads the player strip loaded in step 3, so the steps only work in order. setup has
	 * to run first, because loading reads stageId and attractMode and step 4 places the racers.
	 */
	public final void setStage(int stage) {
		switch(stage) {
		case 1:
			{
				this.loadStage(1);
				break;
			}
		case 2:
			{
				this.loadStage(2);
				break;
			}
		case 3:
			{
				this.loadStage(3);
				break;
			}
		case 4:
			{
				this.loadStage(4);
				effects = new int[32][6];
				// Runs after the stage data is loaded, because terrainCurve and terrainHeight need
				// terrain.
				resetCarPositions();
				break;
			}
		}
	}

	public final void loadStage(int part) 
    	{
		switch(part) {
		case 1:
			{
                clock = 0;
                if (RaceScene.theme != this.stageId)
                {
                    releaseData();
                    RaceScene.theme = this.stageId;
                }

                trackObjects = new int[5][4];
                // Clearing images here makes the null check below true, so every step 1 rebuilds
                // the base sprites with the current palette.
                releaseData();
                // These thresholds drive the level-of-detail rules in drawTrack and the scenery
                // thinning in drawRoadsideObjects.
                RaceScene.flagMaskA = 0x10000;
                RaceScene.flagMaskB = 7;
                fullDetailRows = 16;
                halfDetailRows = 24;
                // Resource 35 is the track bank; loadTrack reads the entry for the current theme
                // from it.
                DataInputStream trackStream = ResourceLoader.openStream(35);
                RaceScene.loadTrack(trackStream, RaceScene.theme);
                try
                {
                    trackStream.close();
                }
                catch (Exception e) { }
                byte[] paletteData;
                if ((paletteData = ResourceLoader.readBytes(39)) != null)
                {
                    // Each palette triple is packed into the top three bytes. encodePng writes the
                    // highest byte first, so file bytes a, b, c land in the PLTE chunk as c, b, a.
                    paletteKeys = new int[paletteData.length / 3];
                    for (int i = 0; i < paletteData.length; i += 3)
                    {
                        paletteKeys[i / 3] = (paletteData[i] & 0xff) << 8 | (paletteData[i + 1] & 0xff) << 16 | (paletteData[i + 2] & 0xff) << 24;
                    }
                }
                if (images == null)
                {
                    // Each slot starts as a one-element array, so the [slot][0] null checks in
                    // later steps work. buildScaledImages replaces a slot with a nine-frame array.
                    images = new Image[30][1];

                    images[0] = RaceScene.buildScaledImages(null, 40);

                    images[1] = RaceScene.buildScaledImages(null, 41);

                    RaceScene.images[23] = RaceScene.buildScaledImages(null, 42);
                    RaceScene.images[24] = RaceScene.buildScaledImages(null, 43);
                    RaceScene.images[25] = RaceScene.buildScaledImages(null, 44);
                    RaceScene.images[26] = RaceScene.buildScaledImages(null, 45);

                    // Only attractMode uses these three sets, through sprite types 213 to 215.
                    if (attractMode)
                    {
                        RaceScene.images[27] = RaceScene.buildScaledImages(null, 46);
                        RaceScene.images[28] = RaceScene.buildScaledImages(null, 47);
                        RaceScene.images[29] = RaceScene.buildScaledImages(null, 48);
                    }
                }

				break;
			}

		case 2:
			{
				if(images[3][0] == null)
				{
					int[] trafficArr;
                    images[3] = new Image[variantCount];
                    // Resource ids, with -1 ending the list. The first -1 sets variantCount, here
                    // to 1 at i = 1. The player list, the scaled sets and the frame clamps in
                    // drawSpriteEntry then all use that count.
                    trafficArr = new int[]{ 49, -1, -1 };

					for(int i = 0; i < variantCount; i++)
					{
                        if (trafficArr[i] == -1)
		                {
		                    variantCount = i;
		                    break;
		                }

                        images[3][i] = RaceScene.loadImage(trafficArr[i]);
                    }
                   
                    int [] playerArr;
                    playerArr = new int[]{ 50, -1, -1};
                    images[4] = new Image[variantCount];

                   	for(int i = 0; i < variantCount; i++)
					{
                        images[4][i] = RaceScene.loadImage(playerArr[i]);
                    }

                    for (int i = 0; i < variantCount; i++)
                    {
                        // One nine-frame set per variant, which drawSpriteEntry picks for sprite
                        // type 212.
                        images[12 + i] = RaceScene.buildScaledImages(null, 51 + i);
                    }

                    images[22] = RaceScene.buildScaledImages(null, 52);
				}
				break;
			}

		case 3:
			{
				// Theme-specific roadside and traffic sprites, then the shared car images.
				// images[5] is the six-frame player strip that step 4 and drawPlayerCar depend on.
				if(images[5][0] == null)
				{
					switch(RaceScene.theme)
					{
                        case 1:
                            images[19] = RaceScene.buildScaledImages(null, -1);

                            images[18] = RaceScene.buildScaledImages(null, 54);
                            break;
                        case 2:
                            images[10][0] = RaceScene.loadImage(-1);

                            images[15] = RaceScene.buildScaledImages(null, -1);

                            images[19] = RaceScene.buildScaledImages(null, -1);

                            images[21] = RaceScene.buildScaledImages(null, -1);

                            images[20] = RaceScene.buildScaledImages(null, 55);
                            break;
                        default:
                            images[16] = RaceScene.buildScaledImages(null, -1);

                            images[17] = RaceScene.buildScaledImages(null, 53);
                            break;

					}

				    images[5][0] = RaceScene.loadImage(22);

					images[6][0] = RaceScene.loadImage(-1);

                    images[2][0] = RaceScene.loadImage(-1);

                    images[7][0] = RaceScene.loadImage(23);
				}
				break;
			}
		case 4:
			{
				if(images[9][0] == null)
				{
					// Horizon layers per theme. projectionScale is taken from the player strip
					// here, which is why this step needs step 3 first.
					int farLayer;
		            switch(RaceScene.theme)
		            {
		                case 0:
		                    farLayer = 24;
		                    break;
		                case 1:
		                    farLayer = 26;
		                    break;
		                default:
		                    farLayer = 28;
		                    break;
		            }

		            images[9][0] = ResourceLoader.loadImage(farLayer);
		            projectionScale = images[5][0].getWidth() / 6;
				}

				if(images[8][0] == null)
				{
					int nearLayer;
        			switch(RaceScene.theme)
		            {
		                case 0:
		                    nearLayer = 25;
		                    break;
		                case 1:
		                    nearLayer = 27;
		                    break;
		                default:
		                    nearLayer = 29;
		                    break;
		            }

		            images[8][0] = ResourceLoader.loadImage(nearLayer);
				}
				// A fresh queue: 44 per-row heads plus overflow up to 80. Dropping the palette and
				// CRC table here means no further image can be encoded after this step.
				spriteQueue = new int[80][8];
	            crcTable = null;
	            paletteKeys = null;
	            // Track length in units: each terrain entry covers 4096.
	            trackLength = terrain.length << 12;
	            effects = new int[32][6];
				break;
			}
		}
	}



	public static final Image loadImage(int resourceId) {
		byte[] data;
		// Returns null when the resource cannot be read.
		if((data = ResourceLoader.readBytes(resourceId)) == null) return null;
		// raw indexed pixels carry their size in the last four bytes
		if(data[1] != 80 || data[2] != 78 || data[3] != 71) {
		    // Bytes 1 to 3 are compared with the signature bytes that encodePng writes at the same
		    // offsets. Data that already has them goes to createImage unchanged.
		    int width = (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255;
			int height = (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255;
			data = encodePng(paletteKeys, data, width, height);
		}
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Builds nine frames of one indexed bitmap: frame 8 at full size, and frames 7 down to 0
	 * shrunk by nearest-neighbour sampling. data can be passed in; otherwise it is read, and null
	 * is returned when that fails. Width and height are the big-endian shorts in the last four
	 * bytes, and paletteKeys must still be set.
	 */
	public static final Image[] buildScaledImages(byte[] data, int resourceId) {
		if (data == null) data = ResourceLoader.readBytes(resourceId);
		if (data == null) return null;

		Image[] frames = new Image[9];
		int width = (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255;
		int height = (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255;
		byte[] png = encodePng(paletteKeys, data, width, height);
		frames[8] = Image.createImage(png, 0, png.length);
		int i = 7;
		while (i >= 0)
		{
		    // Scale falls from 82 percent at frame 7 to 20 percent at frame 0. step is the source
		    // distance per output pixel in 1/1024 units: at 50 percent it is 2046, so output pixel
		    // 10 reads source pixel 19 (10*2046>>10).
		    int percent = 20 + i * 80 / 9;
		    int step = 102300 / percent;
		    int scaledWidth = width * percent / 100;
		    int scaledHeight = height * percent / 100;
		    byte[] pixels = new byte[width * height];
		    int row = scaledHeight - 1;
		    while (row >= 0)
		    {
		        int col = scaledWidth - 1;
	            while (col >= 0)
	            {
	                pixels[row * scaledWidth + col] = data[(row * step >> 10) * width + (col * step >> 10)];
	                --col;
	            }
		        --row;
		    }
		    byte[] scaledPng;
		    frames[i] = Image.createImage(scaledPng = RaceScene.encodePng(paletteKeys, pixels, scaledWidth, scaledHeight), 0, scaledPng.length);
		    --i;
		}
		return frames;
	}

	/**
	 * Deterministic roughness per segment, built from four hashed terms that change every 32, 16,
	 * 8 and 4 segments. Neighbouring segments therefore share the coarse terms and the value
	 * drifts smoothly. The masked terms sum to 0 to 173, so the result lies between -86 and 87.
	 */
	static final int segmentNoise(int segment) {
		return (-1644122275 * (-1644122275 * (segment >> 5) - 1644122275) - 1644122275 >> 11 & 0x3f)
				+ (-1644122275 * (-1644122275 * (segment >> 4) - 1644122275) - 1644122275 >> 12 & 0x3f)
				+ (-1644122275 * (-1644122275 * (segment >> 3) - 1644122275) - 1644122275 >> 13 & 0x1f)
				+ (-1644122275 * (-1644122275 * (segment >> 2) - 1644122275) - 1644122275 >> 14 & 0x10) - 86;
	}

	/**
	 * Draws white streaks radiating from a point on the horizon, shifted sideways by sideOffset.
	 * The streak set is reseeded every eight frames from frameCounter, and each streak's phase
	 * advances one step per frame, so the streaks crawl outward and then start over.
	 */
	static final void drawSpeedLines(Graphics g) {
		int originX = (viewWidth >> 1) + viewX + sideOffset;
		int originY;
		if ((originY = horizonY) < 0) {
			originY = 0;
		}
		g.setColor(16777215);
		int seed = frameCounter >> 3;
		int phase = frameCounter & 7;
		for (int n = viewWidth >> 3; n > 0; n--) {
			phase++;
			// length is phase*2, and dx, dy below are 16 times the offset to the target. A streak
			// therefore runs from length/16 to 2*length/16 of the way out; at phase 4 it goes from
			// halfway to the target itself.
			int length = (phase &= 7) << 4 >> 3;
			int next = seed * -1644122275 - 1644122275;
			seed = next;
			// Two successive seeds give a target in 0 to 511 on each axis. The switch below then
			// forces one coordinate onto a border of the view.
			int targetX = next >> 5 & 0x1ff;
			int edgeSeed;
			int targetY = (edgeSeed = next * -1644122275 - 1644122275) >> 10 & 0x1ff;
			// pin the line's far end to one border of the view
			switch (edgeSeed >> 25 & 3) {
			case 0:
				targetX = 0;
				break;
			case 1:
				targetX = viewX + viewWidth;
				break;
			case 2:
				targetY = 0;
				break;
			case 3:
				targetY = viewHeight + viewY;
				break;
			default:
				break;
			}
			// Phase 0 draws nothing, which leaves a gap in each streak's cycle.
			if (phase > 0) {
				int dx = targetX - originX << 8 >> 4;
				int dy = targetY - originY << 8 >> 4;
				g.drawLine(originX + (dx * length >> 8), originY + (dy * length >> 8), originX + (dx * (length << 1) >> 8),
						originY + (dy * (length << 1) >> 8));
				if (phase >= 8) {
					if (dx * dx > dy * dy) {
						g.drawLine(originX + (dx * length >> 8), originY + (dy * length >> 8) + 1, originX + (dx * (length << 1) >> 8),
								originY + (dy * (length << 1) >> 8) + 1);
					} else {
						g.drawLine(originX + (dx * length >> 8) + 1, originY + (dy * length >> 8),
								originX + (dx * (length << 1) >> 8) + 1, originY + (dy * (length << 1) >> 8));
					}
				}
			}
		}
	}

	/**
	 * Sets a colour amount/256 of the way from from to to, channel by channel. Example: amount 128
	 * between channel values 0 and 200 gives 100.
	 */
	private static final void blendColor(int from, int to, int amount, Graphics g) {
		int red = from >> 16 & 0xff;
		int green = from >> 8 & 0xff;
		int blue = from & 0xff;
		g.setColor(red + (((to >> 16 & 0xff) - red) * amount >> 8), green + (((to >> 8 & 0xff) - green) * amount >> 8),
				blue + (((to & 0xff) - blue) * amount >> 8));
	}

	/**
	 * Fills sky and ground and tiles the two horizon layers so that they scroll with cameraX. The
	 * near layer divides by 1200 instead of 2048, so it moves faster than the far one and gives
	 * parallax.
	 */
	private static int drawBackground(int screenY, Graphics g) {
		Image far = images[9][0];
		Image near = images[8][0];
		// The far layer's top edge. Example: view height 200 and a layer 40 high give (400-120)/4
		// = 70.
		int skylineY = (viewHeight << 1) - far.getHeight() * 3 >> 2;
		int skyColor;
		int groundColor;
		switch (theme) {
		case 1:
			skyColor = 2915580;
			groundColor = 10925118;
			break;
		case 2:
			skyColor = 10195123;
			groundColor = 3629739;
			break;
		default:
			skyColor = 5025534;
			groundColor = 7324623;
			break;
		}
		int firstX;
		// Masking to 28 bits keeps the scroll value non-negative, so the modulo puts the first
		// tile between minus one width and 0. Tiles repeat until the view's right side is covered.
		for (int x = firstX = ((-cameraX + 65535) * projectionScale >> 11 & 0xfffffff) % far.getWidth() - far.getWidth(); x < viewWidth; x += far.getWidth()) {
			g.drawImage(far, viewX + x, viewY + skylineY, Graphics.TOP | Graphics.LEFT);
		}
		int width = far.getWidth();
		// For theme 0 the near layer repeats at twice its width, leaving gaps between copies.
		if (theme == 0) {
			width <<= 1;
		}
		for (int x = ((-cameraX + 65535) * projectionScale / 1200 & 0xfffffff) % width - far.getWidth(); x < viewWidth; x += width) {
			g.drawImage(near, viewX + x, viewY + skylineY + far.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}
		// The sky and ground fills cover only the areas above and below the layer band, so they do
		// not paint over the tiles.
		g.setColor(skyColor);
		g.fillRect(viewX, viewY, viewWidth, skylineY);
		g.setColor(groundColor);
		g.fillRect(viewX, viewY + skylineY + far.getHeight(), viewWidth, viewHeight - skylineY - far.getHeight());
		if (firstX < 0) {
			firstX = viewWidth + firstX;
		}
		return firstX;
	}

	/**
	 * Draws at most one scaled scenery sprite per road side for a segment. The choice hashes the
	 * segment number with its flags, so a segment always shows the same objects at the same spots
	 * from frame to frame.
	 */
	private static void drawRoadsideObjects(int flags, int segment, int depth, int leftWidth, int leftBank, int rightWidth,
			int rightBank, int outerLeft, int outerRight, int screenY, Graphics g) {
		int hash = (segment * -1644122275 + flags) * -1644122275 - 1644122275;
		int random = (hash ^ 0xfff3c015) * -1644122275 - 1644122275;
		int distanceScale = 2457600 / depth;
		// low half of the flags is the left side, high half the right side
		for (int sideMask = 65535; sideMask != 0; sideMask <<= 16) {
			// sideMask goes 0xFFFF, then 0xFFFF0000, then overflows to 0, so the loop runs exactly
			// twice: left, then right.
			int sideFlags = flags & sideMask;
			int offset = 50;
			int imageIndex = -1;
			// Each test pairs a left bit with a right bit. Image 21 also needs the flagMaskA bit
			// of the hash clear, and image 19 a segment that is a multiple of 8 (flagMaskB is 7).
			if ((sideFlags & 0x8000100) != 0 && (random & flagMaskA) == 0) {
				offset = 100;
				imageIndex = 21;
			} else if ((sideFlags & 0x80001000) != 0 && (segment & flagMaskB) == 0) {
				offset = 255;
				imageIndex = 19;
			}
			if (imageIndex >= 0) {
				int distance;
				// Distance out from the road's outer edge, in 1/256 of the side width, at least 5.
				if ((distance = (random >> 10 & 0xff) - offset) < 5) {
					distance = 5;
				}
				int x;
				int y;
				if (sideMask == 65535) {
					x = outerLeft - (leftWidth * distance >> 8);
					y = screenY + (leftBank * distance >> 8);
				} else {
					x = outerRight + (rightWidth * distance >> 8);
					y = screenY + (rightBank * distance >> 8);
				}
				int frame;
				// Same depth-to-frame rule as drawSpriteEntry. Example: depth 12800 gives
				// 2457600/12800 = 192, then 9*192>>9 = 3, so frame 2.
				if ((frame = (9 * distanceScale >> 9) - 1) < 0) {
					frame = 0;
				}
				if (frame > 8) {
					frame = 8;
				}
				if (images[imageIndex] != null) {
					Image image = images[imageIndex][frame];
					if (x < viewX + viewWidth && y < viewY + viewHeight && x + image.getWidth() > viewX && y + image.getHeight() > viewY) {
						g.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
				// The hash moves on, so the right side draws from a different value than the left.
				random = random * -1644122275 - 1644122275;
			}
		}
	}

	/**
	 * Fills the shoulder beyond each road edge between this row and the previous one, as two
	 * triangles forming the quad between the outer edge and the outer edge plus the side width.
	 * The left colour comes from bit 0x2000 or 0x20, the right from 0x200000 or 0x400000. A left
	 * side without its bits is skipped, and a right side without its bits ends the method.
	 */
	private static void drawRoadEdges(Graphics g, int outerLeft, int prevOuterLeft, int outerRight, int prevOuterRight,
			int leftWidth, int prevLeftWidth, int rightWidth, int prevRightWidth, int leftBank, int prevLeftBank,
			int rightBank, int prevRightBank, int screenY, int prevScreenY, int fade, int flags, int segment) {
		int leftFar = -1;
		int leftNear;
		if ((flags & 0x2000) != 0) {
			leftNear = 9271648;
			leftFar = 9737412;
			blendColor(leftNear, leftFar, fade, g);
			fillTriangle(prevOuterLeft, prevScreenY, prevOuterLeft - prevLeftWidth, prevScreenY + prevLeftBank, outerLeft, screenY, 1, g);
			fillTriangle(outerLeft - leftWidth, screenY + leftBank, prevOuterLeft - prevLeftWidth, prevScreenY + prevLeftBank, outerLeft, screenY, 1, g);
		} else if ((flags & 0x20) != 0) {
			leftNear = 11957510;
			leftFar = 16563594;
			blendColor(leftNear, leftFar, fade, g);
			fillTriangle(prevOuterLeft, prevScreenY, prevOuterLeft - prevLeftWidth, prevScreenY + prevLeftBank, outerLeft, screenY, 1, g);
			fillTriangle(outerLeft - leftWidth, screenY + leftBank, prevOuterLeft - prevLeftWidth, prevScreenY + prevLeftBank, outerLeft, screenY, 1, g);
		}
		int rightNear;
		int rightFar;
		if ((flags & 0x200000) != 0) {
			rightNear = 9271648;
			rightFar = 9737412;
		} else {
			if ((flags & 0x400000) == 0) {
				return;
			}
			rightNear = 11957510;
			rightFar = 16563594;
		}
		// When the left side used the same colour pair, the colour set for it is reused.
		if (leftFar != rightFar) {
			blendColor(rightNear, rightFar, fade, g);
		}
		fillTriangle(prevOuterRight, prevScreenY, prevOuterRight + prevRightWidth, prevScreenY + prevRightBank, outerRight, screenY, 1, g);
		fillTriangle(outerRight + rightWidth, screenY + rightBank, prevOuterRight + prevRightWidth, prevScreenY + prevRightBank, outerRight, screenY, 1, g);
	}

	/**
	 * Approximates the wall quad between two rows with three rectangles: the left piece at the
	 * previous height, the right piece at the current height, and a band covering the height
	 * change. The colour fades with distance through fade.
	 */
	private static void drawWalls(Graphics g, int left, int prevLeft, int right, int prevRight, int height,
			int prevHeight, int baseY, int prevBaseY, int fade) {
		blendColor(1579032, 15785180, fade, g);
		int leftX = prevLeft;
		if (prevLeft > left) {
			leftX = left;
		}
		int leftSpan;
		if ((leftSpan = prevLeft - left) < 0) {
			leftSpan = -leftSpan;
		}
		g.fillRect(leftX, baseY - prevHeight, leftSpan, prevHeight);
		int rightX = prevRight;
		if (prevRight > right) {
			rightX = right;
		}
		int heightDiff;
		if ((heightDiff = height - prevHeight) < 0) {
			heightDiff = -heightDiff;
		}
		int rightSpan;
		if ((rightSpan = right - prevRight) < 0) {
			rightSpan = -rightSpan;
		}
		g.fillRect(rightX, baseY - height, rightSpan, height);
		g.fillRect(leftX, baseY - height, rightX - leftX, heightDiff + 1);
	}

	/**
	 * Paints the whole view over 44 rows, from segment firstSegment+40 down to firstSegment-3.
	 * Each row is projected, the strip between it and the last projected row is drawn, and then
	 * the sprites queued for that row are popped and drawn. Because rows go far to near, later
	 * rows cover earlier ones without any depth test. Bit 1 of flags adds speed lines.
	 */
	public static final void drawTrack(Graphics g, int flags) {
		int roadNear;
		int roadFar;
		int edgeNear;
		int edgeFar;
		switch (theme) {
		case 1:
			roadNear = 5194020;
			roadFar = 12698023;
			edgeNear = 12829876;
			edgeFar = 14803668;
			break;
		case 2:
			roadNear = 4937044;
			roadFar = 6910323;
			edgeNear = 11382450;
			edgeFar = 11317938;
			break;
		default:
			roadNear = 2570298;
			roadFar = 8162703;
			edgeNear = 15790320;
			edgeFar = 12829635;
			break;
		}
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		// Segments are 1024 units, so firstSegment is the one just behind the camera.
		int firstSegment = (cameraZ >> 10) - 1;
		int heightOffset = 0;
		int barrierHeight = 0;
		int centerX = 0;
		int screenY = 0;
		int leftBank = 0;
		int rightBank = 0;
		int halfRoad = 0;
		int edgeWidth = 0;
		int leftWidth = 0;
		int rightWidth = 0;
		int wallHeight = 0;
		int prevBarrier = 0;
		int prevCenterX = 0;
		int prevScreenY = 0;
		int prevLeftBank = 0;
		int prevRightBank = 0;
		int prevHalfRoad = 0;
		int prevEdgeWidth = 0;
		int prevLeftWidth = 0;
		int prevRightWidth = 0;
		int prevWallHeight = 0;
		int segFlags = 0;
		// horizonY starts at the view bottom and only moves up, ending at the highest road row.
		horizonY = viewHeight + viewY;
		// rows are drawn from far to near; distant rows only on every second or fourth segment
		for (int row = 40; row > -4; row--) {
			int segment = firstSegment + row;
			// When the row just handled (row+1) was fully computed, its geometry becomes the
			// previous edge. Rows that skip computation leave the previous edge alone, so one far
			// strip can span several segments.
			if (row + 1 < fullDetailRows || row + 1 < halfDetailRows && (segment + 1 & 1) == 0 || (segment + 1 & 3) == 0 || row + 1 > 37) {
				prevBarrier = barrierHeight;
				prevCenterX = centerX;
				prevScreenY = screenY;
				prevLeftBank = leftBank;
				prevRightBank = rightBank;
				prevHalfRoad = halfRoad;
				prevEdgeWidth = edgeWidth;
				prevLeftWidth = leftWidth;
				prevRightWidth = rightWidth;
				prevWallHeight = wallHeight;
			}
			// Example: cameraZ 10240 and cameraDepth 3200 give firstSegment 9; row 0 then has
			// depth 9216-10240+3200 = 2176. Row -3 has negative depth and is skipped by the test
			// below.
			int depth = (segment << 10) - cameraZ + cameraDepth;
			if (segment >= 0 && segment < terrain.length << 2 && depth > 4) {
				int prevSegFlags = segFlags;
				screenY = (viewHeight + heightOffset >> 1) + viewY;
				int scale;
				// Screens that GameMIDlet.screenSize reports as larger than 200 use the larger
				// factor. scale only feeds wallHeight, which also shrinks as the row number grows.
				if (GameMIDlet.screenSize > 200) {
					scale = 1100 * (projectionScale << 10) / depth;
				} else {
					scale = 768 * (projectionScale << 10) / depth;
				}
				wallHeight = (scale >> 6) * (64 - row) >> 6;
				// Level of detail: with the values set in loadStage, rows 0 to 15 are all
				// computed, rows 16 to 23 only on even segments, farther rows on multiples of 4,
				// plus rows 38 to 40.
				if (row < fullDetailRows || row < halfDetailRows && (segment & 1) == 0 || (segment & 3) == 0 || row > 37) {
					int perspective = (projectionScale << 10) / (depth >> 2);
					int roadWidth = 3000 * perspective >> 9;
					// Heights and curve differences are cast to short so they wrap in 16 bits,
					// matching the 16-bit halves of terrain.
					heightOffset = (short) (cameraHeight - terrainHeight(segment << 10)) * viewHeight / depth;
					// The first term is the road's bend relative to the camera's segment. The
					// second is the camera's sideways distance from the road centre, scaled by
					// perspective so that it grows for nearer rows.
					int offsetX = ((short) (terrainCurve(segment << 10) - terrainCurve(cameraZ)) * projectionScale >> 11)
							+ ((short) (terrainCurve(cameraZ) - cameraX) * perspective >> 9);
					centerX = (viewWidth >> 1) + offsetX + viewX;
					screenY = (viewHeight + heightOffset >> 1) + viewY;
					halfRoad = roadWidth >> 1;
					edgeWidth = 512 * perspective >> 9;
					barrierHeight = 0;
					// The layout changes every 64 segments and cycles through four. Example:
					// segment 130 gives 130>>6 = 2, so the third entry.
					segFlags = segmentFlags[theme][segment >> 6 & 3];
					leftWidth = roadWidth << 2;
					rightWidth = roadWidth << 2;
					// Side slopes come from segmentNoise; the right side samples it at a far
					// offset so the two sides differ.
					leftBank = roadWidth * (segmentNoise(segment) - 32) * 5 >> 11;
					rightBank = roadWidth * (segmentNoise(segment + 12811) - 32) * 5 >> 11;
					// Bits 0x80 and 0x1000000 replace the side's slope with a fixed drop of half
					// the road width and widen that side.
					if ((segFlags & 0x80) != 0) {
						leftWidth = leftWidth - leftBank * 3 >> 1;
						leftBank = roadWidth >> 1;
					}
					if ((segFlags & 0x1000000) != 0) {
						rightWidth = rightWidth - rightBank * 3 >> 1;
						rightBank = roadWidth >> 1;
					}
				}
				if (screenY < horizonY) {
					horizonY = screenY;
				}
				// The farthest row only sets the backdrop; its geometry becomes the first previous
				// edge.
				if (row == 40) {
					drawBackground(screenY, g);
				} else {
					int roadLeft = centerX - halfRoad;
					int roadRight = centerX + halfRoad;
					int outerLeft = roadLeft - edgeWidth;
					int outerRight = roadRight + edgeWidth;
					// Rows 37 and beyond draw no road. Rows below 0 draw no strip but still get
					// scenery and sprites.
					if (row < 37) {
						if (row >= 0 && (row < fullDetailRows || row < halfDetailRows && (segment & 1) == 0 || (segment & 3) == 0)) {
							int prevRoadLeft = prevCenterX - prevHalfRoad;
							int prevOuterLeft = prevRoadLeft - prevEdgeWidth;
							int prevRoadRight = prevCenterX + prevHalfRoad;
							int prevOuterRight = prevRoadRight + prevEdgeWidth;
							int fade;
							// Example: row 20 gives fade 127, halfway between the near and far
							// colours.
							if ((fade = row * 255 / 40) < 0) {
								fade = 0;
							}
							int drawFlags = segFlags;
							// A hash of the segment gives a brightness jitter of 0 to 15 on top of
							// fade, so neighbouring strips differ a little.
							int shade = (segment * segment + segment) * -1644122275 - 1644122275 >> 10 & 0xf;
							// For bank sides the area from the road centre to the view edge is
							// filled between the two rows. On the first bank row the previous
							// flags are used for the edges, and that side's width is stretched to
							// the view edge.
							if ((drawFlags & (0x80 | 0x1000000)) != 0) {
								blendColor(6395133, 8963796, fade, g);
								if ((drawFlags & 0x80) != 0) {
									int fillHeight = screenY + leftBank - (prevScreenY + prevLeftBank);
									if (centerX >= viewX && fillHeight >= 0) {
										if ((prevSegFlags & 0x80) != 0) {
											g.fillRect(viewX, prevScreenY + prevLeftBank, centerX - viewX, fillHeight);
										} else {
											drawFlags = prevSegFlags;
											leftWidth = outerLeft - viewX;
										}
									}
								}
								if ((drawFlags & 0x1000000) != 0) {
									int fillHeight = screenY + rightBank - (prevScreenY + prevRightBank);
									if (centerX < viewWidth && fillHeight > 0) {
										if ((prevSegFlags & 0x1000000) != 0) {
											g.fillRect(centerX, prevScreenY + prevRightBank, viewWidth + viewX - centerX, fillHeight);
										} else {
											drawFlags = prevSegFlags;
											rightWidth = viewWidth - outerRight + viewX;
										}
									}
								}
							}
							// Wall segments. Row 0 takes the walls to the view edges so the
							// nearest strip closes the screen.
							if ((drawFlags & 0x800) != 0 || (drawFlags & 0x40000000) != 0) {
								if (row == 0) {
									drawWalls(g, viewX, prevOuterLeft, viewX + viewWidth, prevOuterRight, wallHeight, prevWallHeight, screenY, prevScreenY, fade);
								} else {
									drawWalls(g, outerLeft, prevOuterLeft, outerRight, prevOuterRight, wallHeight, prevWallHeight, screenY, prevScreenY, fade);
								}
								// On every 64th segment a solid band is drawn above the walls
								// across the whole width, with side fills down to any positive
								// slope.
								if ((segment & 0x3f) == 0) {
									int leftDrop = 0;
									int rightDrop = 0;
									if (leftBank > 0) {
										leftDrop = leftBank;
									}
									if (rightBank > 0) {
										rightDrop = rightBank;
									}
									g.setColor(11513775);
									g.fillRect(viewX, screenY - wallHeight, outerLeft - viewX, wallHeight + leftDrop);
									g.fillRect(outerRight, screenY - wallHeight, viewX + viewWidth - outerRight, wallHeight + rightDrop);
									g.fillRect(viewX, screenY - wallHeight - (wallHeight >> 1), viewWidth, wallHeight >> 1);
								}
							}
							drawRoadEdges(g, outerLeft, prevOuterLeft, outerRight, prevOuterRight, leftWidth, prevLeftWidth, rightWidth,
									prevRightWidth, leftBank, prevLeftBank, rightBank, prevRightBank, screenY, prevScreenY, fade, drawFlags,
									segment);
							// Wall segments use their own fixed road colour pair instead of the
							// theme's.
							if ((drawFlags & 0x800) == 0 && (drawFlags & 0x40000000) == 0) {
								blendColor(roadNear, roadFar, fade + shade, g);
							} else {
								blendColor(2305324, 3620673, fade + shade, g);
							}
							int spanLeft = prevRoadLeft;
							if (prevRoadLeft > roadLeft) {
								spanLeft = roadLeft;
							}
							int spanRight = prevRoadRight;
							if (prevRoadRight < roadRight) {
								spanRight = roadRight;
							}
							// Beyond fullDetailRows, strips taller than one pixel are drawn as
							// trapezoids in steps of half their height, with edges halfway into
							// the shoulders. Near rows use one rectangle wide enough for both
							// rows.
							if (row > fullDetailRows && screenY - prevScreenY > 1) {
								drawSpanStrip(prevRoadLeft + prevOuterLeft >> 1, prevRoadRight + prevOuterRight >> 1, roadLeft + outerLeft >> 1,
										roadRight + outerRight >> 1, prevScreenY, screenY, screenY - prevScreenY >> 1, g);
							} else if (prevScreenY <= screenY) {
								g.fillRect(spanLeft, prevScreenY, spanRight - spanLeft, screenY - prevScreenY);
							}
							// lane markings, thicker when close
							if ((segment & 3) == 0) {
								// Every fourth segment gets lines at one third and two thirds of
								// the road width. Rows below 26 add a second pixel and rows below
								// 13 a third.
								g.setColor(16711422);
								if (row < 26) {
									g.drawLine(prevRoadLeft + (prevRoadRight - prevRoadLeft) / 3 - 1, prevScreenY, roadLeft + (roadRight - roadLeft) / 3 - 1, screenY);
								}
								g.drawLine(prevRoadLeft + (prevRoadRight - prevRoadLeft) / 3, prevScreenY, roadLeft + (roadRight - roadLeft) / 3, screenY);
								if (row < 13) {
									g.drawLine(prevRoadLeft + (prevRoadRight - prevRoadLeft) / 3 + 1, prevScreenY, roadLeft + (roadRight - roadLeft) / 3 + 1, screenY);
								}
								if (row < 13) {
									g.drawLine(prevRoadLeft + (prevRoadRight - prevRoadLeft << 1) / 3 - 1, prevScreenY,
											roadLeft + (roadRight - roadLeft << 1) / 3 - 1, screenY);
								}
								g.drawLine(prevRoadLeft + (prevRoadRight - prevRoadLeft << 1) / 3, prevScreenY, roadLeft + (roadRight - roadLeft << 1) / 3, screenY);
								if (row < 26) {
									g.drawLine(prevRoadLeft + (prevRoadRight - prevRoadLeft << 1) / 3 + 1, prevScreenY,
											roadLeft + (roadRight - roadLeft << 1) / 3 + 1, screenY);
								}
							}
							if ((drawFlags & 0x800) == 0 && (drawFlags & 0x40000000) == 0) {
								blendColor(edgeNear, edgeFar, fade + shade, g);
							} else {
								blendColor(6119010, 6054498, fade + shade, g);
							}
							// Shoulder bands along both road edges, stepped one pixel per row.
							drawSpanStrip(prevOuterLeft - 1, prevRoadLeft + 1, outerLeft - 1, roadLeft + 1, prevScreenY, screenY, 1, g);
							drawSpanStrip(prevRoadRight - 1, prevOuterRight + 1, roadRight - 1, outerRight + 1, prevScreenY, screenY, 1, g);
							if ((segFlags & 0x2000000) != 0 || (segFlags & 0x800000) != 0) {
								int railLeft = roadLeft - edgeWidth;
								int railRight = roadRight + edgeWidth;
								int prevRailLeft = prevRoadLeft - prevEdgeWidth;
								int prevRailRight = prevRoadRight + prevEdgeWidth;
								int railSize;
								// With 0x2000000 the rail height rises and falls over each 64
								// segments, peaking around segment 32. Example: segment offset 30
								// gives unit*32/32 = unit, and offset 63 gives unit*2/32. With
								// only 0x800000 it stays at the low value.
								if ((segFlags & 0x2000000) != 0) {
									int unit = 1024 * (projectionScale << 10) / depth;
									if ((segment & 0x3f) < 32) {
										railSize = unit * ((segment & 0x3f) + 2) >> 5;
									} else {
										railSize = unit * (63 - (segment & 0x3f) + 2) >> 5;
									}
								} else {
									railSize = 1024 * (projectionScale << 10) / depth * 2 >> 5;
								}
								barrierHeight = railSize >> 5;
								g.setColor(8095105);
								g.drawLine(prevRailRight, prevScreenY - prevBarrier, railRight, screenY - barrierHeight);
								g.drawLine(prevRailRight, prevScreenY - prevBarrier + 1, railRight, screenY - barrierHeight + 1);
								g.drawLine(prevRailLeft, prevScreenY - prevBarrier, railLeft, screenY - barrierHeight);
								g.drawLine(prevRailLeft, prevScreenY - prevBarrier + 1, railLeft, screenY - barrierHeight + 1);
								if ((segment & 1) == 0) {
									// At offset 32 of a 0x2000000 span a full crossbar is drawn
									// instead of the paired posts.
									if ((segFlags & 0x2000000) != 0 && (segment & 0x3f) == 32) {
										g.setColor(14217451);
										g.fillRect(railLeft, screenY - barrierHeight + (barrierHeight >> 4), railRight - railLeft, barrierHeight >> 4);
										g.fillRect(railRight, screenY - barrierHeight, barrierHeight >> 4, barrierHeight);
										g.fillRect(railLeft - (barrierHeight >> 4), screenY - barrierHeight, barrierHeight >> 4, barrierHeight);
									} else {
										g.setColor(14217451);
										g.fillRect(railRight - 2, screenY - barrierHeight, 2, barrierHeight);
										g.fillRect(railLeft, screenY - barrierHeight, 2, barrierHeight);
										g.setColor(8095105);
										g.fillRect(railRight - 4, screenY - barrierHeight, 2, barrierHeight);
										g.fillRect(railLeft - 2, screenY - barrierHeight, 2, barrierHeight);
									}
									if (((segFlags & 0x800000) != 0 || (segFlags & 0x2000000) != 0) && (segment & 7) == 0) {
										int postHeight = leftBank;
										g.setColor(14217451);
										g.fillRect(railRight - (postHeight >> 3), screenY, postHeight >> 3, postHeight);
										g.fillRect(railLeft, screenY, postHeight >> 3, postHeight);
									}
								}
							}
							// Gantry flags: a full frame at offset 32 of every 64 segments, and
							// arms with yellow blocks on every eighth segment otherwise.
							if ((segFlags & 0x200) != 0 || (segFlags & 0x10000000) != 0) {
								int gateLeft = roadLeft - edgeWidth;
								int gateRight = roadRight + edgeWidth;
								int gateHeight = 768 * (projectionScale << 10) / depth >> 6;
								if ((segment & 0x3f) == 32) {
									g.setColor(3950664);
									g.fillRect(gateLeft, screenY - gateHeight, gateRight - gateLeft, gateHeight >> 4);
									g.fillRect(gateRight - (gateHeight >> 5), screenY - gateHeight, gateHeight >> 4, gateHeight);
									g.fillRect(gateLeft, screenY - gateHeight, gateHeight >> 4, gateHeight);
								} else if ((segment & 7) == 0) {
									int armWidth = gateHeight >> 2;
									int armHeight = (gateHeight >> 4) - (gateHeight >> 7);
									g.setColor(10526880);
									g.fillRect(gateLeft, screenY - gateHeight, armWidth, armHeight);
									g.fillRect(gateLeft, screenY - gateHeight, gateHeight >> 4, gateHeight);
									g.fillRect(gateRight - armWidth, screenY - gateHeight, armWidth, armHeight);
									g.fillRect(gateRight - (gateHeight >> 5), screenY - gateHeight, gateHeight >> 4, gateHeight);
									g.setColor(16776960);
									g.fillRect(gateLeft + (armWidth >> 1), screenY - gateHeight + armHeight, armWidth >> 1, armHeight >> 1);
									g.fillRect(gateRight - armWidth, screenY - gateHeight + armHeight, armWidth >> 1, armHeight >> 1);
								}
							}
						}
						// Scenery goes on even segments only, including rows that drew no strip
						// this frame.
						if ((segment & 1) == 0) {
							drawRoadsideObjects(segFlags, segment, depth, leftWidth, leftBank, rightWidth, rightBank, outerLeft, outerRight, screenY, g);
						}
					}
					int[] sprite;
					// This row's sprites are drawn after its strip, farthest first, so the road
					// never covers them. Clearing type and link frees each entry for the next
					// frame.
					while ((sprite = popSprite(row)) != null && sprite[3] != 0) {
						drawSpriteEntry(sprite, g);
						sprite[3] = 0;
						sprite[5] = 0;
					}
				}
			}
		}
		// Overflow entries are free again once every row has been drained.
		spriteCount = 44;
		if ((flags & 1) != 0) {
			drawSpeedLines(g);
		}
	}

	/**
	 * Puts a sprite into the depth row its z falls in. Slot (z - cameraZ)/1024 + 4 is the same
	 * index popSprite(row) uses, and only slots 3 to 40 (rows -1 to 36) are accepted. The first
	 * sprite in a row takes the head slot; later ones take overflow slots from 44 up and are
	 * linked in ascending z. When all 80 slots are used, further sprites for busy rows are
	 * dropped. Example: z 5000 ahead of the camera goes to slot 8.
	 */
	public static final void queueSprite(int x, int z, int height, int type, int value, int steer, int frame) {
		int slot = (z - cameraZ >> 10) + 4;
		int next = 0;
		int target = slot;
		if (slot > 2 && slot < 41) {
			// an occupied row gets an overflow entry, chained and kept sorted by depth
			if (spriteQueue[slot][3] != 0) {
				if (spriteCount >= 80) {
					return;
				}
				target = spriteCount;
				spriteQueue[target][5] = 0;
				spriteQueue[target][3] = 0;
				spriteCount++;
				// Walks the chain. At the first entry farther than z the two arrays are swapped,
				// so the new sprite takes that position and the farther entry moves to the new
				// slot with its link intact. If no entry is farther, the new sprite is added at
				// the end.
				while (true) {
					if (spriteQueue[slot][1] > z) {
						next = target;
						int[] swap = spriteQueue[slot];
						spriteQueue[slot] = spriteQueue[target];
						spriteQueue[target] = swap;
						target = slot;
						break;
					}
					if (spriteQueue[slot][5] == 0) {
						break;
					}
					slot = spriteQueue[slot][5];
				}
				spriteQueue[slot][5] = target;
			}
			int[] entry = spriteQueue[target];
			entry[0] = x;
			entry[1] = z;
			entry[2] = height;
			entry[3] = type + 1;
			entry[4] = value;
			entry[6] = steer;
			entry[7] = frame;
			entry[5] = next;
		}
	}

	/**
	 * Unlinks and returns the last, farthest entry of the row's chain, so repeated calls give
	 * sprites far to near. The head comes last; once its type is cleared the row returns null,
	 * which ends the drain loop in drawTrack.
	 */
	static final int[] popSprite(int row) {
		int slot;
		if ((slot = row + 4) >= 0 && slot < 80 && spriteQueue[slot][3] != 0) {
			if (spriteQueue[slot][5] != 0) {
				int previous = slot;
				for (; spriteQueue[slot][5] != 0; slot = spriteQueue[slot][5]) {
					previous = slot;
				}
				spriteQueue[previous][5] = 0;
			}
			return spriteQueue[slot];
		}
		return null;
	}

	/**
	 * Drops the image, sprite queue and track arrays. loadStage rebuilds them, and update and
	 * render need them again before they can run.
	 */
	public static final void releaseData() {
		images = null;
		spriteQueue = null;
		trackEvents = null;
		terrain = null;
	}

	/**
	 * Draws the player's car from the six-frame strip in images[5]. The frame follows the steer
	 * value, negative frames reuse positive ones mirrored, and the clip limits drawing to one
	 * frame. When sprite[7] names another image slot, that whole image is drawn instead. Strokes
	 * for animFrame go over the car, and drawSpriteEntry resets the clip afterwards.
	 */
	static final void drawPlayerCar(int[] sprite, int x, int y, Graphics g) {
		Image image;
		if ((image = images[5][0]) == null) {
			return;
		}
		int frameWidth = image.getWidth() / 6;
		int height = image.getHeight();
		int top = y - (height >> 1);
		int steer = sprite[6];
		int override = sprite[7];
		int frame;
		// Small steer values step one frame per 128/5, up to 4; larger ones step one per 256/5, up
		// to 5. Example: steer 100 gives 3 and steer 256 gives 5. Any nonzero steer shows at least
		// frame 1.
		if (steer < 256 && steer > -256) {
			if ((frame = steer * 5 / 128) > 4) {
				frame = 4;
			}
			if (frame < -4) {
				frame = -4;
			}
		} else {
			frame = steer * 5 / 256;
		}
		if (frame > 5) {
			frame = 5;
		}
		if (frame < -5) {
			frame = -5;
		}
		if (frame == 0) {
			if (steer > 0) {
				frame = 1;
			}
			if (steer < 0) {
				frame = -1;
			}
		}
		int flipped = 0;
		int lean = frame;
		int drawY;
		int drawX;
		if (override == 0) {
			int clipX = x - (frameWidth >> 1);
			int clipY = top - (height >> 1);
			// left leaning frames are the right ones mirrored
			if (frame < 0) {
				// In the mirrored strip frame k starts at width - (k+1)*frameWidth, so this shift
				// puts frame -frame under the clip.
				int steps = -frame;
				flipped = 1;
				drawY = clipY;
				drawX = clipX - (image.getWidth() - steps * frameWidth - frameWidth);
			} else {
				drawX = clipX - frame * frameWidth;
				drawY = clipY;
			}
			// At full lean a skid polygon is drawn on the outside of the turn, with skidAlpha in
			// the alpha byte.
			if (lean == 5 || lean == -5) {
				DirectUtils.getDirectGraphics(g)
						.fillPolygon(new int[]{x + 9 * lean / 4, x + 12 * lean / 4, x + 26 * lean / 4,
						x + 17 * lean / 4}, 0, new int[]{y, y + 7, y + 7, y - 3}, 0, 4, skidAlpha << 24);
			}
			g.setClip(clipX, clipY, frameWidth, height);
		} else {
			int width = (image = images[override][0]).getWidth();
			int imageHeight = image.getHeight();
			drawX = x - (width >> 1);
			drawY = top - (imageHeight >> 1);
		}
		int transform;
		if (flipped != 0) {
			transform = DirectGraphics.FLIP_HORIZONTAL;
		} else {
			transform = 0;
		}
		DirectUtils.getDirectGraphics(g).drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
		if (override == 0) {
			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			int x3 = 0;
			int y3 = 0;
			int x4 = 0;
			int y4 = 0;
			int mirrored = 0;
			if (lean < 0) {
				mirrored = 1;
				lean = -lean;
			}
			int color;
			// two short strokes whose shape follows the animation frame and lean
			switch (animFrame) {
			case 0:
				color = 3750712;
				switch (lean) {
				case 0:
					x1 = -1; x2 = -1; y1 = -21; y2 = -16; x3 = 0; x4 = 0; y3 = -21; y4 = -16;
					break;
				case 1:
					x1 = -2; x2 = -1; y1 = -21; y2 = -16; x3 = -1; x4 = 0; y3 = -21; y4 = -16;
					break;
				case 2:
					x1 = -2; x2 = -2; y1 = -21; y2 = -16; x3 = -1; x4 = -1; y3 = -21; y4 = -16;
					break;
				case 3:
					x1 = -2; x2 = -1; y1 = -21; y2 = -16; x3 = -1; x4 = 0; y3 = -21; y4 = -16;
					break;
				case 4:
					x1 = 0; x2 = 3; y1 = -18; y2 = -14; x3 = 1; x4 = 4; y3 = -18; y4 = -14;
					break;
				case 5:
					x1 = 5; x2 = 8; y1 = -17; y2 = -14; x3 = 6; x4 = 9; y3 = -17; y4 = -14;
					break;
				default:
					break;
				}
				break;
			case 1:
				color = 8686723;
				switch (lean) {
				case 0:
					x1 = -1; x2 = -1; y1 = -15; y2 = -10; x3 = 0; x4 = 0; y3 = -15; y4 = -10;
					break;
				case 1:
					x1 = -1; x2 = -1; y1 = -15; y2 = -10; x3 = 0; x4 = 0; y3 = -15; y4 = -10;
					break;
				case 2:
					x1 = -1; x2 = -1; y1 = -15; y2 = -10; x3 = 0; x4 = 0; y3 = -15; y4 = -10;
					break;
				case 3:
					x1 = 0; x2 = 1; y1 = -15; y2 = -10; x3 = 1; x4 = 2; y3 = -15; y4 = -10;
					break;
				case 4:
					x1 = 4; x2 = 6; y1 = -13; y2 = -10; x3 = 5; x4 = 7; y3 = -13; y4 = -10;
					break;
				case 5:
					x1 = 9; x2 = 12; y1 = -13; y2 = -10; x3 = 10; x4 = 13; y3 = -13; y4 = -10;
					break;
				default:
					break;
				}
				break;
			case 2:
				color = 10199707;
				switch (lean) {
				case 0:
					x1 = -1; x2 = -1; y1 = -9; y2 = -4; x3 = 0; x4 = 0; y3 = -9; y4 = -4;
					break;
				case 1:
					x1 = 0; x2 = 0; y1 = -9; y2 = -4; x3 = 1; x4 = 1; y3 = -9; y4 = -4;
					break;
				case 2:
					x1 = 0; x2 = 0; y1 = -9; y2 = -4; x3 = 1; x4 = 1; y3 = -9; y4 = -4;
					break;
				case 3:
					x1 = 1; x2 = 2; y1 = -9; y2 = -4; x3 = 2; x4 = 3; y3 = -9; y4 = -4;
					break;
				case 4:
					x1 = 8; x2 = 10; y1 = -8; y2 = -5; x3 = 9; x4 = 11; y3 = -8; y4 = -5;
					break;
				case 5:
					x1 = 13; x2 = 15; y1 = -8; y2 = -5; x3 = 14; x4 = 16; y3 = -8; y4 = -5;
					break;
				default:
					break;
				}
				break;
			default:
				color = 0;
				break;
			}
			// Mirrored frames mirror the stroke offsets around the car's centre.
			if (mirrored != 0) {
				x1 = -x1;
				x2 = -x2;
				x3 = -x3;
				x4 = -x4;
			}
			g.setColor(color);
			g.drawLine(x + x1, y + y1, x + x2, y + y2);
			g.drawLine(x + x3, y + y3, x + x4, y + y4);
		}
	}

	/**
	 * Projects one queued sprite and draws it by type. Types map to image slots, with 200 drawing
	 * the player car, 203 a checkered line, and 0 and 1 drawing nothing. Clearing sprite[3] first
	 * frees the queue entry.
	 */
	private static void drawSpriteEntry(int[] sprite, Graphics g) {
		int type = sprite[3] - 1;
		sprite[3] = 0;
		if (type == 0) {
			return;
		}
		int x = sprite[0];
		int z = sprite[1];
		int height = sprite[2];
		int curve = terrainCurve(z);
		int depth;
		// A depth of 4 or less is at or behind the camera.
		if ((depth = z - cameraZ + cameraDepth) <= 4) {
			return;
		}
		// perspective carries eight more fraction bits than in drawTrack (<<18 and >>17 against
		// <<10 and >>9). The x offset adds the sprite's own distance from the road curve at its z.
		int perspective = (projectionScale << 18) / (depth >> 2);
		int heightOffset = (short) (cameraHeight - height) * viewHeight / depth;
		int offsetX = ((short) (curve - terrainCurve(cameraZ)) * projectionScale >> 11)
				+ ((short) (terrainCurve(cameraZ) - cameraX + x - curve) * perspective >> 17);
		int screenX = (viewWidth >> 1) + offsetX + viewX;
		int screenY = (viewHeight + heightOffset >> 1) + viewY;
		int frame;
		// Example: depth 3200 gives 2457600/3200 = 768, then 9*768>>9 = 13, minus 1 is 12, clamped
		// to 8 (full size). Depth 24576 gives 100, then 1, so frame 0.
		if ((frame = (9 * (2457600 / depth) >> 9) - 1) > 8) {
			frame = 8;
		}
		if (frame < 0) {
			frame = 0;
		}
		int imageIndex;
		switch (type) {
		case 1:
			return;
		case 2:
			imageIndex = 1;
			break;
		case 3:
			imageIndex = 0;
			break;
		case 4:
			imageIndex = 23;
			break;
		case 200:
			drawPlayerCar(sprite, screenX, screenY, g);
			g.setClip(viewX, viewY, viewWidth, viewHeight);
			return;
		case 201:
			imageIndex = 17;
			// The traffic image depends on the theme; each branch draws and returns.
			switch (theme) {
			case 1:
				imageIndex = 18;
				g.drawImage(images[imageIndex][frame], screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
				return;
			case 2:
				imageIndex = 20;
				g.drawImage(images[imageIndex][frame], screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
				return;
			default:
				g.drawImage(images[imageIndex][frame], screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
				return;
			}
		case 203:
			{
				// checkered line across the road, one segment deep
				int nearWidth = 3000 * perspective >> 17;
				// The far edge is one segment deeper. The line is 16 squares across in two bands,
				// and the bands alternate colours so the squares form a checkerboard.
				int farDepth = z - cameraZ + cameraDepth - 1024;
				int farPerspective = (projectionScale << 18) / (farDepth >> 2);
				int farWidth = 3000 * farPerspective >> 17;
				int farHeightOffset = (short) (cameraHeight - height) * viewHeight / farDepth;
				int farOffsetX = ((short) (curve - terrainCurve(cameraZ)) * projectionScale >> 11)
						+ ((short) (terrainCurve(cameraZ) - cameraX + x - curve) * farPerspective >> 17);
				int farX = (viewWidth >> 1) + farOffsetX + viewX;
				int farY = (viewHeight + farHeightOffset >> 1) + viewY;
				// Left positions and square widths are in 1/256 pixel; each square is a sixteenth
				// of the road width at its depth.
				int nearStep = nearWidth << 8 >> 4;
				int nearLeft = screenX - (nearWidth >> 1) << 8;
				int farStep = farWidth << 8 >> 4;
				int farLeft = farX - (farWidth >> 1) << 8;
				int midStep = nearStep + farStep >> 1;
				int midLeft = nearLeft + farLeft >> 1;
				int midY = screenY + (farY - screenY >> 1);
				for (int square = 0; square < 16; square++) {
					g.setColor((square & 1) == 0 ? 13487565 : 4539717);
					drawSpanStrip(nearLeft >> 8, nearLeft + nearStep >> 8, midLeft >> 8, midLeft + midStep >> 8, screenY, midY, 1, g);
					g.setColor((square & 1) == 0 ? 4539717 : 13487565);
					drawSpanStrip(midLeft >> 8, midLeft + midStep >> 8, farLeft >> 8, farLeft + farStep >> 8, midY, farY, 1, g);
					nearLeft += nearStep;
					farLeft += farStep;
					midLeft += midStep;
				}
				return;
			}
		case 205:
			imageIndex = 22;
			break;
		case 207:
			imageIndex = 24;
			break;
		case 208:
			imageIndex = 25;
			break;
		case 209:
			imageIndex = 26;
			break;
		case 210:
		case 211:
			{
				// Type 210 uses images[3] and 211 uses images[4]. The frame is the particle age
				// over 100, clamped to the last variant, rather than depth.
				imageIndex = type - 210 + 3;
				if ((frame = sprite[4] / 100) > variantCount - 1) {
					frame = variantCount - 1;
				}
				break;
			}
		case 212:
			{
				int variant;
				// Type 212 picks a scaled set by particle age, and the depth-based frame picks the
				// size within it.
				if ((variant = sprite[4] / 100) > variantCount - 1) {
					variant = variantCount - 1;
				}
				imageIndex = 12 + variant;
				break;
			}
		case 213:
			imageIndex = 27;
			break;
		case 214:
			imageIndex = 28;
			break;
		case 215:
			imageIndex = 29;
			break;
		default:
			return;
		}
		g.drawImage(images[imageIndex][frame], screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
	}

	// horizontal road position, kept in the high 16 bits of each terrain entry
	public static final int terrainCurve(int z) {
		int index;
		// Interpolates linearly between the two entries around z. z before the table or in its
		// last 4096 units returns 0. Example: z 6144 gives entry 1 plus half the step to entry 2.
		if ((index = z >> 12) >= 0 && index + 1 < terrain.length) {
			return ((short) ((terrain[index + 1] >> 16) - (terrain[index] >> 16)) * (z & 0xfff) >> 12) + (terrain[index] >> 16);
		}
		return 0;
	}

	// road height, kept in the low 16 bits of each terrain entry
	public static final int terrainHeight(int z) {
		int index;
		// Same interpolation as terrainCurve, with both ends read as signed shorts from the low
		// halves.
		if ((index = z >> 12) >= 0 && index + 1 < terrain.length) {
			return ((short) ((short) terrain[index + 1] - (short) terrain[index]) * (z & 0xfff) >> 12) + (short) terrain[index];
		}
		return 0;
	}

	/**
	 * Fills a trapezoid from row top down to row bottom. Both edges step in 16.16 fixed point, and
	 * one rectangle is drawn per step rows. Nothing is drawn when bottom is not below top, and
	 * rows past the view bottom are cut off.
	 */
	public static final void drawSpanStrip(int topLeft, int topRight, int bottomLeft, int bottomRight, int top, int bottom, int step, Graphics g) {
		int height = bottom - top;
		if (step > bottom - top) {
			step = bottom - top;
		}
		if (height > 0) {
			// Example: a left edge moving 10 pixels over 5 rows steps 2 pixels per row.
			int leftStep = (bottomLeft - topLeft << 16) / height;
			int rightStep = (bottomRight - topRight << 16) / height;
			int left = topLeft << 16;
			int right = topRight << 16;
			for (int y = top; y < bottom && y < viewHeight + viewY; y += step) {
				int x1 = left >> 16;
				int x2 = right >> 16;
				if (x1 < 0) {
					x1 = 0;
				}
				if (x2 > viewX + viewWidth) {
					x2 = viewX + viewWidth;
				}
				if (x1 < viewWidth && x2 >= 0) {
					g.fillRect(x1, y, x2 - x1, step);
				}
				left += leftStep * step;
				right += rightStep * step;
			}
		}
	}

	/**
	 * Rasterises a triangle row by row, clipped to the view. Each row is widened by one pixel on
	 * both sides so neighbouring triangles meet without gaps. Edges use 14.18 fixed point, and a
	 * triangle with zero height draws nothing.
	 */
	public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int step, Graphics g) {
		// sort the corners from top to bottom
		if (y3 < y2) {
			int swapY = y2;
			y2 = y3;
			y3 = swapY;
			int swapX = x2;
			x2 = x3;
			x3 = swapX;
		}
		if (y2 < y1) {
			int swapY = y2;
			y2 = y1;
			y1 = swapY;
			int swapX = x2;
			x2 = x1;
			x1 = swapX;
		}
		if (y3 < y2) {
			int swapY = y2;
			y2 = y3;
			y3 = swapY;
			int swapX = x2;
			x2 = x3;
			x3 = swapX;
		}
		if (y1 < viewHeight + viewY && y3 >= viewY && y3 != y1) {
			int edgeA;
			int edgeB;
			int lowerStepA;
			int lowerA;
			int lowerB;
			int lowerStepB;
			int stepA;
			int stepB;
			// Pointed top: both edges start at the top corner, and the shallower slope becomes the
			// left edge. The lower half continues from the middle corner and from the long edge's
			// position at y2, with steps swapped the same way.
			if (y2 > y1) {
				edgeB = edgeA = x1 << 18;
				int toMiddle = (x2 - x1 << 18) / (y2 - y1);
				int toBottom = (x3 - x1 << 18) / (y3 - y1);
				if (y3 - y2 > 0) {
					lowerStepA = (x3 - x2 << 18) / (y3 - y2);
					lowerA = x2 << 18;
					lowerB = edgeA + (y2 - y1) * toBottom;
					lowerStepB = toBottom;
				} else {
					lowerStepA = 0;
					lowerStepB = 0;
					lowerA = 0;
					lowerB = 0;
				}
				stepA = toMiddle;
				stepB = toBottom;
				if (stepA > stepB) {
					int swapStep = stepA;
					stepA = stepB;
					stepB = swapStep;
					int swapLowerStep = lowerStepA;
					lowerStepA = lowerStepB;
					lowerStepB = swapLowerStep;
					int swapLower = lowerA;
					lowerA = lowerB;
					lowerB = swapLower;
				}
			} else {
				// Flat top: the two top corners start the edges in left-to-right order, and only
				// the lower loop runs.
				if (x2 > x1) {
					int swapX = x1;
					x1 = x2;
					x2 = swapX;
				}
				edgeA = x2 << 18;
				edgeB = x1 << 18;
				lowerA = edgeA;
				lowerB = edgeB;
				stepA = 0;
				stepB = 0;
				lowerStepB = (x3 - x1 << 18) / (y3 - y1);
				if (y3 > y2) {
					lowerStepA = (x3 - x2 << 18) / (y3 - y2);
				} else {
					lowerStepA = 0;
				}
			}
			for (int y = y1; y < y2; y++) {
				int left = edgeA >> 18;
				int right = edgeB >> 18;
				if (left < viewWidth + viewX && right >= viewX) {
					if (left < viewX) {
						left = viewX;
					}
					if (right > viewWidth + viewX) {
						right = viewWidth + viewX;
					}
					g.fillRect(left - 1, y, right - left + 2, 1);
				}
				edgeA += stepA;
				edgeB += stepB;
			}
			for (int y = y2; y < y3; y++) {
				int left = lowerA >> 18;
				int right = lowerB >> 18;
				if (left < viewWidth + viewX && right >= viewX) {
					if (left < viewX) {
						left = viewX;
					}
					if (right > viewWidth + viewX) {
						right = viewWidth + viewX;
					}
					g.fillRect(left - 1, y, right - left + 2, 1);
				}
				lowerA += lowerStepA;
				lowerB += lowerStepB;
			}
			return;
		}
	}

	/**
	 * Reads one entry of the track bank. After a leading byte, a table of four-byte offsets
	 * indexed by index gives how far to skip to reach the entry. Any read error ends loading
	 * quietly, leaving terrain and trackEvents as far as reading got.
	 */
	public static final void loadTrack(DataInputStream stream, int index) {
		try {
			stream.read();
			stream.skip(index * 4);
			stream.skip(stream.readInt());
			short count;
			terrain = new int[count = stream.readShort()];
			int x = 0;
			int height = 0;
			// each byte holds a curve delta in the low nibble and a slope delta in the high nibble
			for (int n = 0; n < count; n++) {
				int packed;
				// Example: byte 0x9A has low nibble 10, so curve delta 2 and x grows by 2*16*4 =
				// 128; its high nibble 9 gives slope 1, so height grows by 256.
				int curveDelta = ((packed = stream.read()) & 0xf) - 8;
				int slopeDelta = (packed >> 4) - 8;
				int curveStep = curveDelta * 16;
				int clampedSlope = slopeDelta;
				if (slopeDelta > 32) {
					clampedSlope = 32;
				}
				if (clampedSlope < -32) {
					clampedSlope = -32;
				}
				x += curveStep << 2;
				height += clampedSlope << 8;
				// Curve goes in the high 16 bits and height in the low 16, where terrainCurve and
				// terrainHeight read them back.
				terrain[n] = x << 16 | height & 0xffff;
			}
			// A block of three-byte records that is read past.
			short skipCount = stream.readShort();
			for (int n = 0; n < skipCount; n++) {
				stream.read();
				stream.readShort();
			}
			short eventCount;
			trackEvents = new int[eventCount = stream.readShort()];
			int position = 0;
			// Positions are stored as byte deltas and summed. Types 1 to 3 carry a minimum level
			// and a lane byte; other types keep both at 0, so they pass every level and sit in
			// lane 0.
			for (int n = 0; n < eventCount; n++) {
				position += stream.read();
				int type = stream.read();
				int minLevel = 0;
				int lane = 0;
				switch (type) {
				case 1:
				case 2:
				case 3:
					minLevel = stream.read();
					lane = stream.read();
					break;
				default:
					break;
				}
				trackEvents[n] = minLevel << 28 | type << 20 | lane << 16 | position;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// builds an 8 bit paletted PNG with an uncompressed deflate stream
	public static final byte[] encodePng(int[] palette, byte[] pixels, int width, int height) {
		// Size is the fixed 93 bytes of signature and chunk overhead, plus three per palette
		// entry, plus one filter byte and width pixels per row. The stored block's length field
		// has 16 bits, so width*height+height must stay below 65536.
		byte[] png = new byte[41 + 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height + 4 + 4 + 12];
		int pos = 0;
		// signature
		png[pos++] = -119;
		png[pos++] = 80;
		png[pos++] = 78;
		png[pos++] = 71;
		png[pos++] = 13;
		png[pos++] = 10;
		png[pos++] = 26;
		png[pos++] = 10;
		// IHDR
		pos += 3;
		// Bytes that are skipped stay 0 from array creation. They supply the high bytes of the
		// lengths, width and height, and the compression, filter and interlace fields.
		png[pos++] = 13;
		png[pos++] = 73;
		png[pos++] = 72;
		png[pos++] = 68;
		png[pos++] = 82;
		pos += 2;
		png[pos++] = (byte) (width >> 8);
		png[pos++] = (byte) width;
		pos += 2;
		png[pos++] = (byte) (height >> 8);
		png[pos++] = (byte) height;
		png[pos++] = 8;
		png[pos++] = 3;
		pos += 3;
		// A chunk CRC covers its type and data: here from offset 12, the IHDR type, for 17 bytes.
		int headerCrc = crc32(png, 12, 17);
		png[pos++] = (byte) (headerCrc >> 24);
		png[pos++] = (byte) (headerCrc >> 16);
		png[pos++] = (byte) (headerCrc >> 8);
		png[pos++] = (byte) headerCrc;
		// PLTE
		int paletteSize = palette.length * 3;
		// PLTE length is three bytes per entry, written into the low two bytes of its length
		// field.
		pos += 2;
		png[pos++] = (byte) (paletteSize >> 8);
		png[pos++] = (byte) paletteSize;
		png[pos++] = 80;
		png[pos++] = 76;
		png[pos++] = 84;
		png[pos++] = 69;
		for (int n = 0; n < palette.length; n++) {
			png[pos++] = (byte) (palette[n] >> 24);
			png[pos++] = (byte) (palette[n] >> 16);
			png[pos++] = (byte) (palette[n] >> 8);
		}
		int paletteCrc = crc32(png, pos - paletteSize - 4, paletteSize + 4);
		png[pos++] = (byte) (paletteCrc >>> 24);
		png[pos++] = (byte) (paletteCrc >>> 16);
		png[pos++] = (byte) (paletteCrc >>> 8);
		png[pos++] = (byte) paletteCrc;
		// tRNS: palette entry 0 is transparent
		pos += 3;
		// tRNS with one entry, so only palette entry 0 gets alpha 0.
		png[pos++] = 1;
		png[pos++] = 116;
		png[pos++] = 82;
		png[pos++] = 78;
		png[pos++] = 83;
		png[pos++] = 0;
		int alphaCrc = crc32(png, pos - 5, 5);
		png[pos++] = (byte) (alphaCrc >>> 24);
		png[pos++] = (byte) (alphaCrc >>> 16);
		png[pos++] = (byte) (alphaCrc >>> 8);
		png[pos++] = (byte) alphaCrc;
		// IDAT holding one stored zlib block
		int dataSize;
		// The chunk holds the filtered rows plus 2 zlib header bytes, 5 block header bytes and the
		// 4-byte Adler-32.
		int chunkSize = (dataSize = width * height + height) + 7 + 4;
		// The top length byte is left 0, so the chunk length has to fit in 24 bits.
		pos++;
		png[pos++] = (byte) (chunkSize >> 16);
		png[pos++] = (byte) (chunkSize >> 8);
		png[pos++] = (byte) chunkSize;
		png[pos++] = 73;
		png[pos++] = 68;
		png[pos++] = 65;
		png[pos++] = 84;
		// Two zlib header bytes, then 1 for a final stored block, then LEN in little-endian order
		// and its ones' complement.
		png[pos++] = 120;
		png[pos++] = 1;
		png[pos++] = 1;
		png[pos++] = (byte) dataSize;
		png[pos++] = (byte) (dataSize >> 8);
		int inverseSize = dataSize ^ 0xffff;
		png[pos++] = (byte) inverseSize;
		png[pos++] = (byte) (inverseSize >> 8);
		int source = 0;
		for (int row = 0; row < height; row++) {
			// Filter type 0 starts each row, and the pixels are copied row by row.
			png[pos++] = 0;
			for (int col = 0; col < width; col++) {
				png[pos++] = pixels[source++];
			}
		}
		// Adler-32 of the uncompressed rows, stored big-endian as zlib requires.
		int checksum = adler32(png, pos - dataSize, dataSize);
		png[pos++] = (byte) (checksum >>> 24);
		png[pos++] = (byte) (checksum >>> 16);
		png[pos++] = (byte) (checksum >>> 8);
		png[pos++] = (byte) checksum;
		int dataCrc = crc32(png, pos - chunkSize - 4, chunkSize + 4);
		png[pos++] = (byte) (dataCrc >>> 24);
		png[pos++] = (byte) (dataCrc >>> 16);
		png[pos++] = (byte) (dataCrc >>> 8);
		png[pos++] = (byte) dataCrc;
		// IEND
		pos += 4;
		// IEND has length 0 from the zeroed bytes; the four bytes after its type are its fixed
		// CRC.
		png[pos++] = 73;
		png[pos++] = 69;
		png[pos++] = 78;
		png[pos++] = 68;
		png[pos++] = -82;
		png[pos++] = 66;
		png[pos++] = 96;
		png[pos] = -126;
		return png;
	}

	/**
	 * Adler-32: both sums are kept modulo 65521, and the second sum goes in the high half.
	 */
	static final int adler32(byte[] data, int offset, int length) {
		int sum1 = 1;
		int sum2 = 0;
		int end = length + offset;
		for (int n = offset; n < end; n++) {
			sum1 = (sum1 + (data[n] & 0xff)) % 65521;
			sum2 = (sum2 + sum1) % 65521;
		}
		return (sum2 << 16) + sum1;
	}

	/**
	 * Reflected CRC-32 with polynomial 0xedb88320. The table is built on first use and kept until
	 * loadStage step 4 clears it. The value starts at all ones and is inverted at the end.
	 */
	static final int crc32(byte[] data, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				for (int bit = 0; bit < 8; bit++) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
					crcTable[n] = value;
				}
			}
		}
		int crc = -1;
		int end = length + offset;
		for (int n = offset; n < end; n++) {
			crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
		}
		return ~crc;
	}

	/**
	 * Advances the race by elapsed milliseconds. This path needs racers, trackObjects and
	 * trackEvents, so setup and every setStage step must have run.
	 */
	public final void update(int elapsed) {
		clock += elapsed;
		frameCounter++;
		if (!attractMode) {
			for (int n = 0; n < racers.length; n++) {
				// Previous positions are saved before anything moves, so collision tests sweep
				// this tick's motion. Timers 14 and 21 count up, while 17 and 12 count down and go
				// negative when idle.
				racers[n][15] = racers[n][0];
				racers[n][16] = racers[n][1];
				racers[n][14] += elapsed;
				racers[n][21] += elapsed;
				racers[n][17] -= elapsed;
				racers[n][12] -= elapsed;
			}
			// Event 0 is reported on every tick once the player is past the finish line.
			if (racers[0][1] > trackLength - 226981) {
				Helmet2D.onRaceEvent(0, 0);
			}
			for (int n = 0; n < trackObjects.length; n++) {
				// Objects more than 4096 units behind the player are freed. Each free entry then
				// takes the next event that passes the level filter.
				if (trackObjects[n][1] < racers[0][1] - 4096) {
					trackObjects[n][3] = 0;
				}
				if (trackObjects[n][3] == 0 && eventIndex < trackEvents.length) {
					int found = 0;
					int event = 0;
					int type = 0;
					// skip events meant for a higher level
					while (found == 0 && eventIndex < trackEvents.length) {
						event = trackEvents[eventIndex];
						eventIndex++;
						type = event >> 20 & 0xff;
						int minLevel = event >>> 28;
						switch (type) {
						case 1:
							if (minLevel <= level) {
								found = 1;
								continue;
							}
							// A rejected event sets type 0 and the loop goes on. If the list runs
							// out first, the entry is stored with type 0 and stays free.
							type = 0;
							continue;
						case 2:
							if (minLevel <= level) {
								found = 1;
								continue;
							}
							type = 0;
							continue;
						case 3:
							if (minLevel > level && minLevel != bonusLevel) {
								type = 0;
								continue;
							}
							found = 1;
							continue;
						default:
							found = 1;
							continue;
						}
					}
					trackObjects[n][3] = type;
					// Event positions count terrain entries, so <<12 gives track units. Lane 5 is
					// the road centre and each step is 1000 to a side. Example: lane 4 at position
					// 30 gives z 122880 and x 1000 left of the curve there.
					trackObjects[n][1] = (event & 0xffff) << 12;
					trackObjects[n][0] = ((event >> 16 & 0xf) - 5) * 1000 + terrainCurve(trackObjects[n][1]);
					trackObjects[n][2] = terrainHeight(trackObjects[n][1]);
				}
			}
			// The player moves first and then the rivals, so collisions are resolved on positions
			// that are final for this tick.
			updatePlayer(elapsed);
			updateRivals(elapsed);
			resolveCollisions(elapsed);
			return;
		}
		// Scripted sequence: the player's car advances 4 units per ms to 48128, reporting event 7
		// on passing 20480 and event 6 on stopping.
		if (outroPlayerZ < 48128) {
			int previous = outroPlayerZ;
			outroPlayerZ += elapsed * 4;
			if (outroPlayerZ >= 20480 && previous < 20480) {
				Helmet2D.onRaceEvent(7, 0);
			}
			if (outroPlayerZ >= 48128) {
				outroPlayerZ = 48128;
				Helmet2D.onRaceEvent(6, 0);
			}
			animFrame = frameCounter % 3;
			return;
		}
		// With keepDriving both cars keep moving, and the rival is held at most 3000 ahead.
		if (keepDriving) {
			outroRivalZ += elapsed * 5;
			outroPlayerZ += elapsed * 4;
			if (outroRivalZ - outroPlayerZ > 3000) {
				outroRivalZ = outroPlayerZ + 3000;
			}
			animFrame = frameCounter % 3;
			return;
		}
		// Otherwise only the rival moves on, at 10 units per ms.
		outroRivalZ += elapsed * 10;
	}

	private void updatePlayer(int elapsed) {
		int[] player = racers[0];
		// Nitro uses up the single stock, straightens the steering and starts a 3000 ms boost. The
		// key stays held, but the stock is now 0, so one press uses one pickup.
		if (nitroPressed && player[26] > 0) {
			player[26] = 0;
			player[3] = 0;
			racers[0][17] = 3000;
			Helmet2D.onRaceEvent(4, 0);
		}
		int steerRate;
		// Steering speed grows with road speed. Example: speed 13500 gives 250*13500/27000 = 125,
		// within the 62 to 250 range, and half that while boosting.
		if ((steerRate = 250 * Math.abs(player[4]) / 27000) < 62) {
			steerRate = 62;
		} else if (steerRate > 250) {
			steerRate = 250;
		}
		if (player[17] > 0) {
			steerRate >>= 1;
		}
		// Reversing direction uses the full rate of 250. Beyond -1600 the steering holds at -1600
		// for the first 150 ms spent there after the key press, then moves at double rate to
		// -2000, where skidAlpha rises by elapsed/8 up to 200. The right branch mirrors this.
		if (steerLeft) {
			if (player[3] > 0) {
				steerRate = 250;
			}
			player[3] -= steerRate * elapsed >> 6;
			if (player[3] < -1600) {
				player[18] += elapsed;
				if (player[18] > 150) {
					player[3] -= steerRate * elapsed >> 6;
					if (player[3] < -2000) {
						skidAlpha += elapsed >> 3;
						if (skidAlpha > 200) {
							skidAlpha = 200;
						}
						player[3] = -2000;
					}
				} else {
					player[3] = -1600;
				}
			}
		} else if (steerRight) {
			if (player[3] < 0) {
				steerRate = 250;
			}
			player[3] += steerRate * elapsed >> 6;
			if (player[3] > 1600) {
				player[18] += elapsed;
				if (player[18] > 150) {
					player[3] += steerRate * elapsed >> 6;
					if (player[3] > 2000) {
						skidAlpha += elapsed >> 3;
						if (skidAlpha > 200) {
							skidAlpha = 200;
						}
						player[3] = 2000;
					}
				} else {
					player[3] = 1600;
				}
			}
		} else {
			// With no key held the skid fades at once and the steering returns to 0 at 200/64 per
			// ms, without overshooting.
			skidAlpha = 0;
			if (player[3] > 0) {
				player[3] -= 200 * elapsed >> 6;
				if (player[3] < 0) {
					player[3] = 0;
				}
			} else if (player[3] < 0) {
				player[3] += 200 * elapsed >> 6;
				if (player[3] > 0) {
					player[3] = 0;
				}
			}
		}
		// The speed lines shift by up to a quarter of the view width at full lock.
		sideOffset = player[3] * (viewWidth >> 2) / 2000;
		int lateral;
		// Beyond ±1600 sideways motion uses ±800, so full lock drifts at half the rate of 1600.
		// Example at elapsed 50: steering 1600 moves 156 units and 2000 moves 78.
		if ((lateral = player[3]) > 1600) {
			lateral = 800;
		} else if (lateral < -1600) {
			lateral = -800;
		}
		player[0] += lateral * elapsed >> 9;
		player[10] = player[3] * 256 / 2000;
		player[11] = 0;
		// Image slot 7 replaces the car while more than 1500 ms of boost remain, the steering is
		// near straight, and the car is on the ground or less than 2000 above it.
		if (player[17] > 0 && (player[7] != 1 || player[2] - terrainHeight(player[1]) <= 2000) && player[3] < 400 && player[3] > -400 && player[17] > 1500) {
			player[11] = 7;
		}
		// Acceleration per 64 ms: 400 up to speed 17000, 95 up to 27000, then 0. Above 27000
		// without a boost it is -100, so boost speed bleeds off.
		int accel = 400;
		if (player[4] > 17000) {
			accel = 95;
		}
		if (player[4] > 27000) {
			accel = 0;
			if (player[17] < 0) {
				accel = -100;
			}
		}
		// Steering costs up to 142, in proportion to lock. Example: steering 1000 takes 71 off the
		// acceleration.
		if (player[10] != 0 && accel != -100 && player[3] != 2000 && player[3] != -2000) {
			accel -= 142 * Math.abs(player[3]) / 2000;
		}
		// Off the road the car brakes at 350 above speed 5000 and holds speed below it.
		if (player[9] == 1) {
			if (player[4] > 5000) {
				accel = -350;
			} else {
				accel = 0;
			}
		}
		// A boost adds 600 on the road.
		if (player[17] > 0 && player[9] == 0) {
			accel += 600;
		}
		if (player[4] < 5000 && accel < 0) {
			accel = 0;
		}
		// Past the finish the car always brakes hard.
		if (player[1] > trackLength - 226981) {
			accel = -700;
		}
		int previousSpeed = player[4];
		// Speed moves by accel per 64 ms and is clamped to 0 to 36000.
		player[4] += accel * elapsed >> 6;
		if (player[4] > 36000) {
			player[4] = 36000;
		}
		if (player[4] < 0) {
			player[4] = 0;
		}
		// Without a boost, accelerating cannot take speed past 27000.
		if (player[4] > 27000 && previousSpeed < player[4] && player[17] < 0) {
			player[4] = 27000;
		}
		// Once above 5000 the car never drops below it before the finish line.
		if (player[4] < 5000 && previousSpeed > 5000 && racers[0][1] <= trackLength - 226981) {
			player[4] = 5000;
		}
		// The position uses the average of old and new speed. Example: speed 20000 before and
		// after at elapsed 50 gives 40000*50>>11 = 976 units.
		player[1] += (player[4] + previousSpeed) * elapsed >> 11;
		if (player[1] > trackLength - 51200) {
			player[1] = trackLength - 51200;
		}
		int leftEdge;
		// The road spans ±1500 around the curve, and the 448 units beyond each edge count as off
		// road. Farther out the car is pushed back. Example: on a straight at curve 0 the left
		// limit is -1948.
		int rightEdge = (leftEdge = terrainCurve(player[1]) - 1500) + 3000;
		int wasOffRoad = player[9];
		if (player[0] < leftEdge && player[0] > leftEdge + 64 - 512) {
			player[9] = 1;
		} else if (player[0] <= leftEdge + 64 - 512) {
			player[0] = leftEdge + 64 - 512;
			player[9] = 1;
		} else if (player[0] > rightEdge && player[0] < rightEdge - 64 + 512) {
			player[9] = 1;
		} else if (player[0] >= rightEdge - 64 + 512) {
			player[0] = rightEdge - 64 + 512;
			player[9] = 1;
		} else {
			player[9] = 0;
		}
		// Event 10 fires only on the tick the car leaves the road.
		if (wasOffRoad == 0 && player[9] == 1) {
			Helmet2D.onRaceEvent(10, 0);
		}
		// Object hits use the final position for this tick, and the jump update then sets height
		// from it.
		checkObjectHits(0);
		updateJump(0, elapsed);
		// The car's lane in the same -1000, 0, 1000 steps that rivals use to dodge it.
		int lane = 0;
		if (player[0] > terrainCurve(player[1]) + 500) {
			lane = 1000;
		} else if (player[0] < terrainCurve(player[1]) - 500) {
			lane = -1000;
		}
		player[19] = lane;
		// Wheel animation: frozen when stopped, one step per frame above 13500, one step every
		// other frame below that.
		if (player[4] == 0) {
			animFrame = 0;
			return;
		}
		if (player[4] > 13500) {
			animFrame = frameCounter % 3;
			return;
		}
		animFrame = (frameCounter >> 1) % 3;
	}

	/**
	 * Moves rivals and traffic. Each car is pulled toward the player's distance by speed caps and
	 * hard tethers, and steps between the three lanes to avoid objects and cars ahead.
	 */
	private void updateRivals(int elapsed) {
		for (int n = 1; n < rivalCount + trafficCount + 1; n++) {
			// A parked traffic car returns once its respawn timer goes negative.
			if (racers[n][1] == -1 && racers[n][12] < 0) {
				respawnTraffic(n);
			}
			if (racers[n][1] != -1) {
				int accel = racers[n][24];
				// Acceleration is quartered for 2000 ms after a hit.
				if (racers[n][21] < 2000) {
					accel >>= 2;
				}
				racers[n][4] += accel * elapsed >> 6;
				int lead;
				if ((lead = racers[n][1] - racers[0][1]) < 0) {
					lead = 0;
				}
				int boost = 0;
				if (racers[n][17] > 0) {
					boost = racers[n][27] >> 2;
				}
				// The extra speed shrinks linearly from column 25 when level with the player to 0
				// at the maximum lead. Example: skill 80 gives top speed 28800 and catch-up 5760,
				// so at half the maximum lead the cap is 28800+2880.
				int catchUp = racers[n][25] - racers[n][25] * lead / racers[n][22];
				if (racers[n][4] > racers[n][27] + boost + catchUp) {
					racers[n][4] = racers[n][27] + boost + catchUp;
				}
				// Rivals advance at speed*elapsed/1024, without the averaging used for the player.
				racers[n][1] += racers[n][4] * elapsed >> 10;
				if (racers[n][1] > trackLength - 10000) {
					racers[n][1] = trackLength - 10000;
				}
				// A car can never get farther ahead than its maximum lead. A rival falling beyond
				// its maximum lag is dragged along, while traffic is parked at z -1 for 2 to 7
				// seconds.
				if (racers[n][1] > racers[0][1] + racers[n][22]) {
					racers[n][1] = racers[0][1] + racers[n][22];
				} else if (racers[n][1] < racers[0][1] - racers[n][23]) {
					if (n < rivalCount + 1) {
						racers[n][1] = racers[0][1] - racers[n][23];
					} else if (racers[n][1] != -1) {
						racers[n][1] = -1;
						racers[n][12] = 2000 + random(5000);
					}
				}
				// Finds the nearest object in this car's lane within 10240 units. Type 1 objects
				// are ignored, and type 3 objects only matter for traffic.
				int nearest = 10240;
				for (int m = 0; m < trackObjects.length; m++) {
					if (trackObjects[m][3] != 0 && trackObjects[m][3] != 1 && (trackObjects[m][3] != 3 || n >= rivalCount + 1)) {
						int ahead = trackObjects[m][1] - racers[n][1];
						int laneOffset = trackObjects[m][0] - terrainCurve(trackObjects[m][1]);
						if (ahead < nearest && laneOffset == racers[n][19]) {
							nearest = ahead;
						}
					}
				}
				if (nearest < 10240) {
					// With an obstacle ahead, a car in the centre lane picks a random side and a
					// car in a side lane heads back to the centre. A car between lanes keeps its
					// target.
					if (racers[n][19] != -1000 && racers[n][19] != 1000) {
						if (racers[n][19] == 0) {
							int target = 1000;
							if (random(1) == 0) {
								target = -1000;
							}
							racers[n][20] = target;
						}
					} else {
						racers[n][20] = 0;
					}
				}
				// The same choice is made when another car in exactly the same lane is less than
				// 10000 units ahead.
				for (int m = 0; m < racers.length; m++) {
					if (m != n && racers[n][19] == racers[m][19] && racers[m][1] > racers[n][1]
							&& racers[m][1] - racers[n][1] < 10000) {
						if (racers[n][19] != -1000 && racers[n][19] != 1000) {
							if (racers[n][19] == 0) {
								int target = 1000;
								if (random(1) == 0) {
									target = -1000;
								}
								racers[n][20] = target;
							}
						} else {
							racers[n][20] = 0;
						}
					}
				}
				// Lanes change at 400/512 units per ms, stopping at the target. Example: 64 ms
				// moves 50 units.
				if (racers[n][20] > racers[n][19]) {
					racers[n][19] += 400 * elapsed >> 9;
					if (racers[n][19] > racers[n][20]) {
						racers[n][19] = racers[n][20];
					}
				} else if (racers[n][20] < racers[n][19]) {
					racers[n][19] -= 400 * elapsed >> 9;
					if (racers[n][19] < racers[n][20]) {
						racers[n][19] = racers[n][20];
					}
				}
				racers[n][0] = terrainCurve(racers[n][1]) + racers[n][19];
				// Object hits are only checked for cars less than 40960 units ahead of the player.
				if (racers[n][1] - racers[0][1] < 40960) {
					checkObjectHits(n);
				}
				updateJump(n, elapsed);
			}
		}
	}

	/**
	 * Tests each pair of cars once, with the first car less than 40960 units ahead of the player.
	 * A colliding pair is separated along the track.
	 */
	private void resolveCollisions(int elapsed) {
		for (int first = 0; first < racers.length - 1; first++) {
			if (racers[first][1] - racers[0][1] < 40960 && racers[first][1] != -1) {
				for (int second = first + 1; second < racers.length; second++) {
					int firstWidth = 480;
					if (first < rivalCount + 1) {
						firstWidth = 128;
					}
					int secondWidth = 480;
					if (second < rivalCount + 1) {
						secondWidth = 128;
					}
					int moveX = racers[first][0] - racers[first][15];
					int midX = racers[first][15] + (moveX >> 1);
					int moveZ = racers[first][1] - racers[first][16];
					int midZ = racers[first][16] + (moveZ >> 1);
					// Each test uses a box swept over the first car's motion this tick, centred
					// between its old and new position. Player and rivals are 128 wide and traffic
					// 480, all 1024 long and 512 tall.
					if (racers[second][1] != -1 && overlaps(midX, midZ, moveX + firstWidth, moveZ + 1024, racers[second][0], racers[second][1], secondWidth, 1024, racers[first][2], racers[second][2], 512, 512)) {
						int behind = first;
						int ahead = second;
						// The car that was behind before this tick's move counts as behind.
						if (racers[first][16] > racers[second][16]) {
							behind = second;
							ahead = first;
						}
						// The car behind is put back at least 512 units behind the other.
						if (racers[behind][1] > racers[ahead][1] - 512) {
							racers[behind][1] = racers[ahead][1] - 512;
						}
						// A faster car behind loses speed: the player drops to the other car's
						// speed and reports event 5, while other cars drop to half of it.
						if (racers[behind][4] >= racers[ahead][4]) {
							if (behind == 0) {
								racers[behind][4] = racers[ahead][4];
								Helmet2D.onRaceEvent(5, 0);
							} else {
								racers[behind][4] = racers[ahead][4] >> 1;
							}
						}
						racers[behind][21] = 0;
					}
				}
			}
		}
	}

	/**
	 * Checks one car against every live object with the same swept box as resolveCollisions, and
	 * applies the object's effect.
	 */
	private void checkObjectHits(int index) {
		for (int n = 0; n < trackObjects.length; n++) {
			if (trackObjects[n][3] != 0) {
				int type = trackObjects[n][3];
				int width = 0;
				int length = 0;
				// Type 1 spans the whole 3000-wide road, so no lane avoids it. Types 2 and 3 are
				// narrow.
				switch (type) {
				case 1:
					width = 3000;
					length = 1024;
					break;
				case 2:
					width = 256;
					length = 1024;
					break;
				case 3:
					width = 512;
					length = 1024;
					break;
				default:
					break;
				}
				int racerWidth = 480;
				if (index < rivalCount + 1) {
					racerWidth = 128;
				}
				int moveX = racers[index][0] - racers[index][15];
				int midX = racers[index][15] + (moveX >> 1);
				int moveZ = racers[index][1] - racers[index][16];
				int midZ = racers[index][16] + (moveZ >> 1);
				int objectX = trackObjects[n][0];
				int objectZ = trackObjects[n][1];
				if (overlaps(midX, midZ, moveX + racerWidth, moveZ + 1024, objectX, objectZ, width, length, racers[index][2], terrainHeight(objectZ), 512, 512)) {
					switch (type) {
					case 1:
						// Only the player and rivals take off from a type 1 object. The player's
						// launch speed scales with road speed: at 18000 it is 350 against 700 at
						// top speed, while rivals always get 700.
						if (racers[index][7] == 0 && index < rivalCount + 1) {
							racers[index][7] = 1;
							if (index == 0) {
								Helmet2D.onRaceEvent(1, 0);
								racers[index][5] = 700 * racers[index][4] / 36000;
								break;
							}
							racers[index][5] = 700;
						}
						break;
					// A type 2 hit halves the car's speed, removes the object and records the
					// position and speed for the debris sprites.
					case 2:
						crashInfo[0] = clock;
						crashInfo[1] = racers[index][0];
						crashInfo[2] = racers[index][1];
						trackObjects[n][3] = 0;
						racers[index][4] = racers[index][4] >> 1;
						racers[index][21] = 0;
						crashInfo[3] = racers[index][4];
						if (index == 0) {
							Helmet2D.onRaceEvent(9, 0);
						}
						break;
					// The player collects a type 3 object only with an empty stock and no active
					// boost. A rival turns it into an immediate 3000 ms boost instead.
					case 3:
						if (index == 0) {
							if (racers[0][26] < 1 && racers[0][17] < 0) {
								racers[0][26]++;
								Helmet2D.onRaceEvent(3, 0);
								trackObjects[n][3] = 0;
							}
							break;
						}
						if (index < rivalCount + 1 && racers[index][17] < 0) {
							racers[index][17] = 3000;
							trackObjects[n][3] = 0;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Box test: x and z compare centres using half extents, and y treats each height as the bottom
	 * of an interval of the given size. Boxes that only touch do not overlap.
	 */
	private boolean overlaps(int x1, int z1, int width1, int length1, int x2, int z2, int width2, int length2, int y1, int y2, int height1, int height2) {
		if (x1 - (width1 >> 1) < x2 + (width2 >> 1) && x1 + (width1 >> 1) > x2 - (width2 >> 1) && z1 - (length1 >> 1) < z2 + (length2 >> 1)
				&& z1 + (length1 >> 1) > z2 - (length2 >> 1) && y1 + height1 > y2 && y1 < y2 + height2) {
			return true;
		}
		return false;
	}

	/**
	 * While airborne, vertical speed drops by 50 per 64 ms and height follows it. A car on the
	 * ground just tracks the terrain height.
	 */
	private void updateJump(int index, int elapsed) {
		int ground = terrainHeight(racers[index][1]);
		if (racers[index][7] == 1) {
			racers[index][5] -= 50 * elapsed >> 6;
			racers[index][2] += racers[index][5] * elapsed >> 6;
			if (racers[index][2] < ground) {
				if (index == 0) {
					// a hard landing bounces once
					if (racers[index][5] < -500) {
						// Example: the player landing at vertical speed -600 bounces once with 175
						// upward; the next landing is slower and ends the jump with event 2.
						racers[index][5] = 175;
						racers[index][2] = ground;
					} else {
						racers[index][2] = ground;
						racers[index][7] = 0;
						Helmet2D.onRaceEvent(2, 0);
					}
					skidAlpha = 0;
					return;
				}
				racers[index][2] = ground;
				racers[index][7] = 0;
				return;
			}
		} else {
			racers[index][2] = ground;
		}
	}

	/**
	 * Queues every sprite for this frame. In the race these are cars with their ground sprites,
	 * start and finish lines, track objects, crash debris and new particles; in attractMode they
	 * are the scripted cars.
	 */
	private void queueSprites() {
		if (!attractMode) {
			int[] player = racers[0];
			// The lean is negated for the car frames, and column 11 picks an image override when
			// set.
			queueSprite(player[0], player[1], player[2], 200, 0, -player[10], player[11]);
			queueSprite(player[0], player[1], terrainHeight(player[1]), 205, 0, 0, 0);
			for (int n = 1; n < rivalCount + 1; n++) {
				queueSprite(racers[n][0], racers[n][1], racers[n][2], racers[n][13] - 1 + 207, 0, 0, 0);
				queueSprite(racers[n][0], racers[n][1], terrainHeight(racers[n][1]), 205, 0, 0, 0);
			}
			for (int n = 1; n < trafficCount + 1; n++) {
				if (racers[rivalCount + n][1] != -1) {
					queueSprite(racers[rivalCount + n][0], racers[rivalCount + n][1], racers[rivalCount + n][2], 201, 0, 0, 0);
				}
			}
			// Checkered lines at z 10496 and at the finish line.
			queueSprite(terrainCurve(10496), 10496, terrainHeight(10496), 203, 0, 0, 0);
			queueSprite(terrainCurve(trackLength - 226981), trackLength - 226981, terrainHeight(trackLength - 226981), 203, 0, 0, 0);
			for (int n = 0; n < trackObjects.length; n++) {
				if (trackObjects[n][3] != 0) {
					queueSprite(trackObjects[n][0], trackObjects[n][1], trackObjects[n][2], trackObjects[n][3], 0, 0, 0);
					// Event 8 is reported on every frame while a type 1 object lies 10240 to 30720
					// units ahead.
					if (trackObjects[n][3] == 1 && trackObjects[n][1] - racers[0][1] < 30720 && trackObjects[n][1] - racers[0][1] > 10240) {
						Helmet2D.onRaceEvent(8, 0);
					}
				}
			}
			int sinceCrash;
			// For one second after a hit two debris sprites fly apart sideways at one unit per ms,
			// rise, and carry on at the car's speed.
			if ((sinceCrash = clock - crashInfo[0]) < 1000) {
				queueSprite(crashInfo[1] + sinceCrash, crashInfo[2] + (crashInfo[3] * sinceCrash >> 10), terrainHeight(crashInfo[2]) + sinceCrash, 4, 0, 0, 0);
				queueSprite(crashInfo[1] - sinceCrash, crashInfo[2] + (crashInfo[3] * sinceCrash >> 10), terrainHeight(crashInfo[2]) + sinceCrash, 4, 0, 0, 0);
			}
			// Off the road and on the ground the player leaves a type 210 particle every 110 ms.
			if (player[9] == 1 && player[7] == 0 && player[14] > 110) {
				spawnEffect(player[0], player[1], player[2], player[4], 210);
				player[14] = 0;
			}
			for (int n = 0; n < rivalCount + 1; n++) {
				int lead = racers[n][1] - racers[0][1];
				// Player or rivals within 10240 ahead leave type 211 particles for a second after
				// a hit, and type 212 particles every 220 ms while boosting.
				if (racers[n][21] < 1000 && racers[n][14] > 110 && lead < 10240) {
					spawnEffect(racers[n][0], racers[n][1], racers[n][2] + 512, racers[n][4], 211);
					racers[n][14] = 0;
				}
				if (racers[n][17] > 0 && racers[n][14] > 220) {
					spawnEffect(racers[n][0], racers[n][1], racers[n][2] + 512, racers[n][4], 212);
					racers[n][14] = 0;
				}
			}
			// A lean beyond 204 only occurs with steering past 1600 (1600 gives 204), so only the
			// drift range leaves these particles.
			if (player[10] <= 204 && player[10] >= -204 || player[9] != 0 || player[7] != 0) {
				return;
			}
			spawnEffect(player[0], player[1], player[2] + 256, player[4], 211);
			player[14] = 0;
			return;
		}
		// The scripted rivals use the images[27] to [29] sets until outroRivalZ passes 49152, then
		// the race sprites with ground sprites.
		int type = 213;
		if (outroRivalZ > 49152) {
			type = 207;
		}
		for (int n = 0; n < rivalCount; n++) {
			// Cars spread across the road by model: model 1 at -500, model 2 at 0 and model 3 at
			// 500 from the curve.
			queueSprite(terrainCurve(outroRivalZ) + (finishOrder[n] - 2) * 3000 / 6, outroRivalZ, terrainHeight(outroRivalZ), type - 1 + finishOrder[n], 0, 0, 0);
			if (type == 207) {
				queueSprite(terrainCurve(outroRivalZ) + (finishOrder[n] - 2) * 3000 / 6, outroRivalZ, terrainHeight(outroRivalZ), 205, 0, 0, 0);
			}
		}
		// The player's height offset falls linearly from 0 at 20480 to -2500 at 48128, holds for
		// 1000 units, then climbs back one unit per four until it reaches 0. Example: outroPlayerZ
		// 34304 gives -1250.
		int lift = 0;
		if (outroPlayerZ > 20480 && outroPlayerZ <= 48128) {
			lift = -((outroPlayerZ - 20480) * 2500) / 27648;
		} else if (outroPlayerZ > 48128 && outroPlayerZ <= 49128) {
			lift = -2500;
		} else if (outroPlayerZ > 49128 && (lift = -2500 + (outroPlayerZ - 48128 - 1000 >> 2)) > 0) {
			lift = 0;
		}
		queueSprite(terrainCurve(outroPlayerZ), outroPlayerZ, terrainHeight(outroPlayerZ) + lift, 200, 0, 0, 0);
		queueSprite(terrainCurve(outroPlayerZ), outroPlayerZ, terrainHeight(outroPlayerZ) + lift, 205, 0, 0, 0);
	}

	/**
	 * Queueing has to come first because drawTrack drains spriteQueue as it paints. updateEffects
	 * also queues particles, so it runs before drawing too.
	 */
	public final void render(Graphics g) {
		int flags = 0;
		if (!attractMode) {
			cameraX = racers[0][0];
			cameraZ = racers[0][1];
			// The camera sits 3000 above the road under the player, masked to 16 bits to match the
			// short arithmetic of the projections.
			cameraHeight = terrainHeight(racers[0][1]) + 3000 & 0xffff;
			cameraDepth = 3200;
			if (racers[0][17] > 0) {
				// Flag 1 makes drawTrack add speed lines while the boost timer runs.
				flags = 1;
			}
		} else {
			cameraX = terrainCurve(outroPlayerZ);
			cameraZ = outroPlayerZ;
			cameraHeight = terrainHeight(outroPlayerZ) + 3000 & 0xffff;
			cameraDepth = 3200;
		}
		queueSprites();
		updateEffects();
		drawTrack(g, flags);
	}

	/**
	 * Action 3 steers left, 4 right and 5 fires nitro. The latest direction cancels the other, and
	 * each new press restarts the hold timer that updatePlayer uses at high steering.
	 */
	public final void keyPressed(int action) {
		switch (action) {
		case 3:
			racers[0][18] = 0;
			steerLeft = true;
			steerRight = false;
			return;
		case 4:
			racers[0][18] = 0;
			steerRight = true;
			steerLeft = false;
			return;
		case 5:
			nitroPressed = true;
			break;
		default:
			break;
		}
	}

	public final void keyReleased(int action) {
		switch (action) {
		case 3:
			steerLeft = false;
			return;
		case 4:
			steerRight = false;
			return;
		case 5:
			nitroPressed = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Prepares a race and must run before setStage, which reads stageId, attractMode and racers.
	 * Rival skills are percentages, and models number from 1.
	 */
	public final void setup(int stageId, int[] rivalModels, int[] rivalSkills, int trafficCount, boolean attract, boolean playFullOutro,
			boolean keepDriving, int level, boolean bonus) {
		this.stageId = stageId;
		rivalCount = rivalModels.length;
		this.trafficCount = trafficCount;
		attractMode = attract;
		this.level = level;
		this.keepDriving = keepDriving;
		if (bonus) {
			bonusLevel = 4;
		}
		if (!playFullOutro) {
			outroPlayerZ = 37888;
		}
		if (!attractMode) {
			racers = new int[1 + rivalCount + trafficCount][28];
			racers[0][1] = 6400;
			racers[0][17] = -1;
			racers[0][18] = 0;
			racers[0][21] = 10000;
			for (int n = 0; n < rivalCount; n++) {
				racers[1 + n][13] = rivalModels[n];
				// Example: skill 80 gives top speed 80% of 36000 = 28800 and catch-up 80% of the
				// remaining 7200 = 5760.
				racers[1 + n][27] = rivalSkills[n] * 36000 / 100;
				racers[1 + n][25] = rivalSkills[n] * (36000 - racers[1 + n][27]) / 100;
				racers[1 + n][22] = rivalMaxLead[n];
				racers[1 + n][23] = rivalMaxLag[n];
				racers[1 + n][24] = rivalAccel[n];
				racers[1 + n][21] = 10000;
				racers[1 + n][17] = -1;
				if (rivalCount == 1) {
					racers[1 + n][19] = 0;
				} else {
					// Rivals start in lanes -1000, 0 and 1000 by slot, or in the centre when there
					// is only one rival.
					racers[1 + n][19] = (n - 1) * 3000 / 3;
				}
				racers[1 + n][20] = racers[1 + n][19];
				// Rivals start 3000 ahead of the player at 6400.
				racers[1 + n][1] = racers[0][1] + 3000;
			}
			for (int n = 1; n < trafficCount + 1; n++) {
				racers[n + rivalCount][1] = -1;
				// Traffic starts parked, with respawn times staggered by 2000 ms per car plus up
				// to 5000.
				racers[n + rivalCount][12] = n * 2000 + random(5000);
			}
			return;
		}
		// In attractMode only the model numbers are kept, for placing the scripted cars.
		finishOrder = new int[rivalCount];
		for (int n = 0; n < rivalCount; n++) {
			finishOrder[n] = rivalModels[n];
		}
	}

	/**
	 * Puts the player and rivals on the road at their lanes and heights.
	 */
	private void resetCarPositions() {
		if (!attractMode) {
			for (int n = 0; n < rivalCount + 1; n++) {
				racers[n][0] = terrainCurve(racers[n][1]) + racers[n][19];
				racers[n][2] = terrainHeight(racers[n][1]);
			}
		}
	}

	/**
	 * Brings a traffic car back at the farthest allowed lead ahead of the player, with no catch-up
	 * speed and a top speed of 15000 to 20000. random(2) gives 0, 1 or 2, and 2 keeps the centre
	 * lane.
	 */
	private void respawnTraffic(int index) {
		racers[index][25] = 0;
		racers[index][1] = racers[0][1] + rivalMaxLead[3];
		racers[index][0] = terrainCurve(racers[index][1]);
		racers[index][2] = terrainHeight(racers[index][1]);
		racers[index][15] = racers[index][0];
		racers[index][16] = racers[index][1];
		racers[index][22] = rivalMaxLead[3];
		racers[index][23] = rivalMaxLag[3];
		racers[index][24] = rivalAccel[3];
		racers[index][21] = 10000;
		racers[index][17] = -1;
		racers[index][27] = 15000 + random(5000);
		int side = random(2);
		int lane = 0;
		if (side == 0) {
			lane = -1000;
		} else if (side == 1) {
			lane = 1000;
		}
		racers[index][19] = lane;
		racers[index][20] = lane;
		racers[index][21] = 10000;
	}

	public final int getPlayerSpeed() {
		return racers[0][4];
	}

	/**
	 * Returns track distances for the player and the rivals only; traffic is left out.
	 */
	public final int[] getRacerPositions() {
		int[] positions = new int[1 + rivalCount];
		for (int n = 0; n < positions.length; n++) {
			positions[n] = racers[n][1];
		}
		return positions;
	}

	/**
	 * The line where the finish checkered line is drawn and where updatePlayer starts braking.
	 */
	public final int getFinishLine() {
		return trackLength - 226981;
	}

	/**
	 * Returns a pseudo-random value from 0 to max; the bits are taken unsigned, so random(1) is 0
	 * or 1.
	 */
	public static final int random(int max) {
		// Same step as the other seed updates in this class. The seed is shared and never reset
		// here, so every result depends on all earlier calls.
		randomSeed = randomSeed * -1644122275 - 1644122275;
		return (randomSeed >>> 10) % (max + 1);
	}
}
