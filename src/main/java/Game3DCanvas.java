/*
 * Runs a full-screen helicopter game. A worker thread started by startGame loops in run and
 * switches between screens in three steps: unload the old screen, load the new one, then play a
 * strip-flip animation. During flight each pass updates the player, enemies and projectiles,
 * collects visible sprites, ray-casts a wrapped height map into a 176x110 frame buffer and
 * repaints. Nearly all state is static and shared between that thread and the key callbacks, which
 * only set key fields and nextScreen for the loop to act on. Progress is one record-store record,
 * written when a level loads and read at start-up or from the post-failure screen.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field and nearly every method is static, so the one instance mainly supplies the canvas
 * callbacks and the thread entry. run, paint and the key handlers read and write the same statics
 * without locking; only renderTerrain is synchronized, on the class.
 */
public final class Game3DCanvas extends FullCanvas implements Runnable
{
    // 显示图标停留时间（毫秒）
    private static long splashDelay;
    // 左右软键文字索引
    private static byte leftSoftKey;
    /**
     * Index into softKeyLabels for the right soft-key caption, or -1 for none. unloadScreen resets
     * both captions and loadScreen sets them for each screen.
     */
    private static byte rightSoftKey;
    // 当前游戏状态
    public static byte screen;
    // 屏幕切换步骤（111-空闲，40-加载，80-切换动画）
    public static byte switchPhase;
    // 请求的下一游戏状态
    public static byte nextScreen;
    // 正在切换到的游戏状态
    public static byte targetScreen;
    // 方位角（0~359）
    public static int heading = 0;
    // 罗盘16方向索引
    public static byte compassIndex = 0;
    // 画面宽度
    public static int screenWidth;
    // 画面高度
    public static int screenHeight;
    // 画面像素总数
    public static int portSize;
    // 是否需要刷新画面
    public static boolean needRepaint;
    // 强制刷新标志
    public static boolean asyncRepaint;
    // X轴缩放率
    public static int scaleX;
    // 射线条数
    public static int rayCount;
    // 照相机坐标
    public static int camX;
    /**
     * camX and camY carry 8 more fraction bits than object positions. Objects compare against camX
     * >> 8, while terrainHeight uses camX >> 12 as the map column and bits 8..11 as the fraction
     * inside the cell.
     */
    public static int camY;
    // 转向、速度、高度输入
    public static byte turnKey;
    /**
     * +1 while the up key is held, -1 for down, 0 after release; updatePlayer moves throttle one
     * step per frame in that direction.
     */
    public static byte throttleKey;
    /**
     * -1 for key 7 and +1 for key 9. updatePlayer adds 8 to altitude on -1 and subtracts 8 on +1,
     * so -1 descends on the axis where a larger value is lower.
     */
    public static byte altitudeKey;
    // 本帧的转向、速度、高度指令
    public static byte turnCommand;
    /**
     * handleGameKey copies the held keys here at press time, so a press released before the next
     * frame still acts once. updatePlayer falls back to the held key when a command is 0, and
     * clears all four commands at its end.
     */
    public static byte throttleCommand;
    public static byte altitudeCommand;
    // 转向速度
    public static byte dTurn;
    /**
     * Looked up from speedSteps by throttle every frame. Movement per frame is speed * cos >> 4
     * camera units, and 0 means hovering.
     */
    public static byte speed;
    // 油门档位（0~10）
    public static byte throttle;
    // 任务结束倒计时（正数胜利，负数失败）
    public static byte endCountdown;
    /**
     * Glyph codes drawn centred at row 85 while messageTimer or endCountdown is non-zero.
     */
    public static byte[] messageText;
    /**
     * Frames left to show messageText; every trigger in the shown code sets it to 5.
     */
    public static byte messageTimer;
    // 任务用时（毫秒）
    public static int missionTimer;
    /**
     * Time of the last missionTimer update. It is reset after loading so that load time is not
     * counted as mission time.
     */
    public static long timePrev;
    /**
     * When the previous flight frame ended; run uses it to shorten its sleep when frames arrive
     * fast.
     */
    public static long lastFrameTime;
    // 绘图句柄
    public static Graphics paintGraphics;
    /**
     * Cached together with paintGraphics on the first paint after the canvas is shown.
     * startTransition reads the current display through it.
     */
    public static DirectGraphics directGraphics;
    // 3D视图像素缓冲（176x110）
    public static short[] frameBuffer;
    /**
     * mapWidth * mapHeight heights, row-major. terrainHeight wraps with mapMaskX and mapMaskY, so
     * the map repeats across the whole world.
     */
    public static byte[] heightMap;
    /**
     * Palette indices on a 32x32 grid. In castRays each texel covers 128 world units, and the grid
     * repeats.
     */
    public static byte[] landColorMap;
    /**
     * Same layout as landColorMap; castRays uses it where the interpolated height is 200 or more.
     */
    public static byte[] waterColorMap;
    /**
     * Per-texel 4-bit factors that blend the map colour against fog. The water branch reads it
     * with a moving offset.
     */
    public static byte[] shadeMap;
    /**
     * Palette indices for a sky image 360 texels wide; renderTerrain steps rows by 360.
     */
    public static byte[] skyTexture;
    /**
     * Copy of heading that selects the sky texture column.
     */
    public static short skyHeading;
    /**
     * Horizon shift at the left edge, in rows, held within -15..15. Turning while moving pushes it
     * by 2 per frame, and it halves back toward 0 once turning stops.
     */
    public static short rollLeft;
    /**
     * Horizon shift at the right edge, moved opposite to rollLeft with the same limits.
     */
    public static short rollRight;
    /**
     * Horizon row in the 110-row view before roll: 40 minus 4 per unit of speed, plus 3 on
     * alternate recoil frames. Projected terrain rows and sprite rows both add it.
     */
    public static short horizonOffset;
    /**
     * Per-ray-column row shift, interpolated from rollLeft to rollRight by updateRollOffsets.
     */
    public static int[] rollOffsets;
    /**
     * Set by collectVisibleObjects when at least one object passed the view test, so render can
     * skip drawObjects.
     */
    public static boolean hasVisibleObjects;
    /**
     * Shares the terrain height axis, on which a larger value is lower: the HUD prints
     * groundHeight - altitude as clearance, and 220 is the lowest allowed.
     */
    public static short altitude;
    /**
     * Slot indices of drawable objects, farthest first, padded with -1 after the last one.
     */
    public static byte[] visibleOrder;
    /**
     * Per-slot depth snapped to a depthSteps value, 0 for objects out of view.
     */
    public static int[] objectDepth;
    /**
     * Ascending depths at which renderTerrain casts; object depths are snapped to one of them so
     * clip rows are recorded at that exact cast.
     */
    public static byte[] depthSteps;
    // 武器：[最大弹药, 当前弹药, 冷却, 伤害]
    public static short[][] weapons;
    /**
     * Frames until the next shot. While it is non-zero the ammo icon blinks.
     */
    public static byte fireCooldown;
    /**
     * initWeapons sets it to 0, and it selects the weapons row in every lookup.
     */
    public static byte weaponIndex;
    /**
     * Toggled every second cooldown frame and forced on once cooldown ends.
     */
    public static boolean ammoIconVisible;
    /**
     * 40x10 pixels in 4444 format, drawn at (63, 4).
     */
    public static short[] ammoIcon;
    /**
     * 127 for a 128-wide map. mapMaskY (16256 = 127 * 128) wraps a row offset, so both assume a
     * 128x128 height map.
     */
    public static short mapMaskX;
    public static short mapMaskY;
    /**
     * Read from the height-map header; smoothMap and the level size both use it.
     */
    public static short mapWidth;
    /**
     * Largest camX allowed: a level byte times mapWidth shifted left by 12, so each unit of that
     * byte is one full repeat of the map.
     */
    public static int worldMaxX;
    /**
     * Map rows from the height-map header.
     */
    public static short mapHeight;
    /**
     * Largest camY allowed, computed from the level file the same way as worldMaxX.
     */
    public static int worldMaxY;
    /**
     * For each ray column, the highest frame-buffer row already filled. Rays only draw above it,
     * and it restarts at 109 every frame.
     */
    public static int[] columnTop;
    /**
     * Terrain height at the previous depth sample of each column, -1 until the first sample;
     * castRays interpolates heights between the two samples.
     */
    public static short[] columnHeight;
    /**
     * World x of the previous sample of each column, where the texture walk of the next filled
     * span starts.
     */
    public static int[] columnX;
    /**
     * World y of the previous sample of each column.
     */
    public static int[] columnY;
    /**
     * Scratch blue, green and red components ([0], [1], [2]) for one terrain pixel in castRays.
     */
    public static short[] rgbTemp;
    /**
     * Water pattern offset, 0..31, advanced by 2 each rendered frame.
     */
    public static byte waterPhase;
    /**
     * Per scenery slot: [2] height, [3] distance, [4] and [5] image size, [6] and [7] on-screen
     * size, [8] top row, [9] screen x, [10] image index, [11] bearing.
     */
    public static short[][] sceneryState;
    /**
     * Five scenery images as palette indices.
     */
    public static byte[][] sceneryImages;
    /**
     * Image widths, copied into sceneryState[4] when a slot is placed.
     */
    private static byte[] sceneryWidths;
    private static byte[] sceneryHeights;
    /**
     * Number of scenery slots, taken from the length of sceneryState (10 for a new level). It is
     * also the objectSlots index where projectile slots begin.
     */
    private static byte sceneryCount;
    /**
     * x and y in object units and the chosen image index, per scenery slot.
     */
    private static int[][] sceneryPos;
    private static short[] sceneryPalette;
    /**
     * Sprite frames by enemy type and frame number.
     */
    private static byte[][][] enemyFrames;
    /**
     * One 18-entry row per enemy; the slot layout is listed in loadEnemies.
     */
    private static short[][] enemyState;
    private static short[][] enemyTypeStats;
    /**
     * Per enemy, the terrain top row under each pair of sprite columns at the enemy's depth,
     * rebuilt every frame.
     */
    private static short[][] enemyClip;
    /**
     * Same as enemyClip, for scenery slots.
     */
    private static short[][] sceneryClip;
    /**
     * Frame widths by type and frame; type 0 also fills type 1's row.
     */
    private static short[][] enemyFrameWidths;
    private static short[][] enemyFrameHeights;
    /**
     * Kills per enemy type, merged for types 0 and 1 when results are built.
     */
    private static short[] killCounts;
    /**
     * Total kills, saved as a single byte.
     */
    private static byte killTotal;
    /**
     * Sum of the per-type score values of destroyed enemies.
     */
    private static short score;
    /**
     * Per enemy: x, y, a direction or (for type 2) a route index, and the type.
     */
    private static int[][] enemyPos;
    /**
     * Sprite types loaded for the current chapter.
     */
    private static byte[] enemyTypesToLoad;
    /**
     * Maps the 0..3 counter of a type 5 figure to frames 0, 1, 2, 1, so its animation swings back
     * and forth; index 4 is used after the figure is shot.
     */
    private static byte[] frameCycle = {0, 1, 2, 1, 3};
    /**
     * Hostages picked up so far, compared against rescueTotal.
     */
    private static int rescuedCount;
    private static int rescueTotal;
    /**
     * Decoded routes: pairs of step count and direction, one route per type 2 enemy.
     */
    private static byte[][] enemyRoutes;
    /**
     * Average position of the four active type 4 markers, recomputed every frame in updateEnemies.
     */
    private static int landingX;
    private static int landingY;
    /**
     * Nine missile frames, chosen by view angle.
     */
    private static byte[][] projectileFrames;
    /**
     * Per projectile: [0] slot, [1] lifetime, [2] height, [3] distance, [4] frame, [5] direction,
     * [6] width, [7] on-screen height, [8] top row, [9] screen x, [10] y step, [11] height step,
     * [12] age, [13] x step.
     */
    private static short[][] projectileState;
    private static short[] projectileWidths;
    private static short[] projectileHeights;
    /**
     * Two player-missile slots, one per enemy, plus one for the explosion entry that follows them
     * in objectSlots.
     */
    private static byte projectileSlots;
    private static short[] projectilePalette;
    /**
     * x and y in camera units, slot 2 + e belonging to enemy e.
     */
    private static int[][] projectilePos;
    /**
     * -1 normally. fireWeapon sets 0 for a gun shot, and updatePlayer tests the hit and clears it
     * in the same frame.
     */
    private static byte gunFired;
    /**
     * While true, one round per frame is added back to the current weapon.
     */
    private static boolean reloading;
    // 开火输入与指令
    private static byte fireKey;
    private static byte fireCommand;
    /**
     * Frames of recoil left after a shot, starting at 6.
     */
    private static byte recoil;
    /**
     * Order: scenery slots, projectile slots, one explosion slot, then one slot per enemy. A value
     * of -1 marks an empty slot; other values are the index within that group.
     */
    private static byte[] objectSlots;
    private static byte[][] explosionFrames;
    /**
     * Single explosion: [0] and [1] position, [2] height, [10] animation frame 0..3, [11] palette
     * choice, and screen fields as for other objects.
     */
    private static short[] explosion;
    private static short[] explosionHeights;
    private static short[] explosionWidths;
    private static short[][] explosionPalettes;
    /**
     * Set when an enemy is destroyed, so drawObjects paints the explosion right after that enemy.
     */
    private static boolean explosionPending;
    /**
     * [0] bottom panel 176x80, [1] top strip 176x30, [2] side bar 5x98.
     */
    private static short[][] cockpitImages;
    /**
     * x array then y array: entries 0..15 are needle tips per compass sector, and the last entry
     * is the pivot.
     */
    private static short[][] compassPoints;
    /**
     * x and y arrays of throttle needle tips, with the pivot at index 9.
     */
    private static short[][] throttleGauge;
    /**
     * Player armor, 0..255.
     */
    private static short armor;
    /**
     * Current mission 0..2; it chooses the level file, the enemy types and the win rule.
     */
    private static byte chapter;
    /**
     * Positive counts down after damage and shows the armor overlay; negative counts up after a
     * rescue. The armor check waits until it reaches 0.
     */
    private static byte hitFlash;
    /**
     * Terrain height under the latest nose sample, capped at 190.
     */
    private static short groundHeight;
    private static byte[][] finalTexts;
    /**
     * Four x values followed by four y values. drawCockpit replaces the y corners every frame to
     * tilt the dividing line.
     */
    private static int[] horizonPolygon;
    /**
     * 15x21 palette indices drawn next to the rescue counter.
     */
    private static byte[] rescueIcon;
    private static short[] rescueIconPalette;
    /**
     * 54x20 mask, reduced to 0 and 1 by loadCockpit.
     */
    private static byte[] armorIconMask;
    /**
     * Digit sheet 76 pixels wide, reduced to 0 and 1.
     */
    private static byte[] digitMask;
    /**
     * Colour of the armor overlay, recomputed on every damage.
     */
    private static short armorColor;
    /**
     * Keeps the mission-complete hint from repeating.
     */
    private static boolean objectiveAnnounced;
    /**
     * Ten 13x13 pixel cells, used both for the menu flip and as the loading bar.
     */
    private static short[][] loadingCells;
    /**
     * Label glyph sheet 60 pixels wide.
     */
    private static short[] menuLabelPixels;
    /**
     * One 13x13 menu cell image.
     */
    private static short[] menuCellPixels;
    /**
     * Cell image blended toward a colour, copied in as each loading step fills a cell.
     */
    private static short[] fadedCellPixels;
    /**
     * Current flip step: 12, 8, 4, 0, then negative when idle.
     */
    private static byte menuAnimStep;
    /**
     * Previous menu item. -1 means a selection was made and -2 means the opening flip.
     */
    private static byte menuPrevIndex;
    /**
     * Lines of glyph codes for the current text screen.
     */
    private static byte[][] textLines;
    /**
     * Full-screen background image behind menus and text.
     */
    private static short[] backgroundImage;
    /**
     * Font sheet 103 pixels wide and 14 rows tall.
     */
    private static short[] fontPixels;
    /**
     * Pixel width of each glyph code, including code 58.
     */
    private static byte[] glyphWidths;
    /**
     * Start offset of each glyph in fontPixels.
     */
    private static short[] glyphOffsets;
    /**
     * Highlighted menu item, 0..4.
     */
    private static byte menuIndex;
    /**
     * True from loading a level until the results or closing screen; it is saved and decides
     * whether Continue resumes.
     */
    private static boolean gameInProgress;
    /**
     * False forces the next loadGame to build a fresh level instead of reusing restored or
     * retained state.
     */
    private static boolean levelInitialized;
    /**
     * Visible width of the flipping strip, -18 up to 22, negative while the old screen shows.
     */
    private static byte transitionOffset;
    /**
     * Index 0..7 of the column block currently flipping.
     */
    private static byte transitionStrip;
    /**
     * 26 rows: the screen height split into 8 bands.
     */
    private static byte stripHeight;
    /**
     * 22 pixels: the screen width split into 8 column blocks.
     */
    private static byte stripWidth;
    /**
     * 572 pixels, one band-block.
     */
    private static int stripSize;
    /**
     * Old screen pixels in column-major order, 208 per column.
     */
    private static short[] transitionFrom;
    /**
     * [0] holds the 8 flipping strips and [1] the 8 neighbouring strips, one per band.
     */
    private static short[][][] transitionStrips;
    /**
     * New screen pixels in column-major order.
     */
    private static short[] transitionTo;
    /**
     * True while the old screen is shrinking in the current block.
     */
    private static boolean transitionReverse;
    /**
     * Number of loading cells filled, 0..9.
     */
    private static byte loadingProgress;
    /**
     * Full-screen splash image, freed when leaving screen 100.
     */
    private static short[] splashImage;
    // 三角函数表（sin和atan）
    public static short[] sinValue;
    /**
     * Angles 0..45 indexed by (minor axis << 10) / major axis, 1025 entries.
     */
    public static byte[] atanValue;
    /**
     * reciprocalTable[i] = 4096 / i + 1, used to turn divisions into multiplications.
     */
    public static int[] reciprocalTable;
    /**
     * Maps a packed weight a * 16 + b to the compact index of the product a * b.
     */
    public static byte[] productIndex;
    /**
     * The distinct products of two 4-bit values, in ascending order.
     */
    public static byte[] productValues;
    /**
     * Row h, column k holds h times the k-th distinct product.
     */
    public static short[][] weightedHeights;
    /**
     * 16x16 table of products of 4-bit values.
     */
    public static short[][] mulTable;
    /**
     * Seeded from the clock, so scenery placement differs between runs.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Per terrain palette entry: [0] blue, [1] green and [2] red nibbles.
     */
    public static byte[][] paletteRgb;
    /**
     * Fog colour components: row 0 for land, row 1 for water.
     */
    public static byte[][] fogColors;
    /**
     * Scratch weights for bilinearHeight.
     */
    public static short[] bilinearWeights;
    /**
     * Scratch corner heights for bilinearHeight.
     */
    public static byte[] cornerHeights;
    /**
     * Gun sound, realized and prefetched in loadGame, and null when sound could not be created.
     */
    public static Player firePlayer;
    /**
     * Positive means sound on. A magnitude above 1 counts down each frame while the sound label
     * shows.
     */
    private static byte soundMode;
    /**
     * Caption shown while sound is being toggled, null otherwise.
     */
    private static byte[] soundLabel;
    /**
     * Colours for the skyTexture indices.
     */
    public static short[] skyPalette;
    /**
     * Palette per enemy type; type 1 uses type 0's palette.
     */
    public static short[][] enemyPalettes;
    /**
     * Digit buffer for key sequences; positions 2 and 3 hold the two digits.
     */
    private static byte[] cheatBuffer;
    /**
     * Position within the key sequence, 0 when no sequence is in progress.
     */
    private static byte cheatLength;
    /**
     * Set when a sequence completes. A chapter jump leaves it set, so that unloadScreen and
     * loadScreen rebuild the level.
     */
    private static boolean cheatActive;
    /**
     * Logo shown by paint; non-null also blocks keyPressed.
     */
    private static Image logoImage;
    /**
     * Right and left endpoints of the last depth line from renderTerrain. placeScenery uses them
     * to tell which side of the camera the view spans.
     */
    private static int rightX;
    private static int rightY;
    private static int leftX;
    private static int leftY;
    /**
     * Right and left endpoints of the first depth line, next to the camera.
     */
    private static int rightStartX;
    private static int rightStartY;
    private static int leftStartX;
    private static int leftStartY;
    /**
     * Y of the first text line; it starts at textTop and becomes negative when scrolled down.
     */
    private static short scrollPos;
    /**
     * +1 scrolls up and -1 scrolls down by 15 rows per loop pass; 0 stops.
     */
    private static byte scrollDirection;
    /**
     * 15 rows per text line.
     */
    private static int textHeight;
    /**
     * Offset of the scroll-bar thumb inside the track.
     */
    private static int scrollBarPos;
    /**
     * Thumb length, proportional to the visible share of the text.
     */
    private static int scrollBarLength;
    /**
     * 25-row margin above and below the text area.
     */
    private static int textTop;
    /**
     * Scroll bar track at x 158, 6 pixels wide.
     */
    private static int scrollBarX;
    private static int scrollBarWidth;
    /**
     * 158 rows of visible text.
     */
    private static int textAreaHeight;
    /**
     * Recursion depth of loadArrays; the stream is closed only at depth 0.
     */
    private static byte loadDepth;
    // 程序开启标志
    private static boolean running;
    // 暂停标志
    private static boolean paused;
    // 主线程
    public Thread gameThread;
    /**
     * Two captions: [0] when sound is on, [1] when it is off.
     */
    private static byte[][] soundLabels;
    /**
     * Thirteen glyph-code lines: 0..4 are in-flight messages and 5..12 make up the results text.
     */
    private static byte[][] messages;
    /**
     * Per throttle setting, the clearance band adjustAltitude keeps above the ground.
     */
    private static byte[] altitudeSteps;
    /**
     * Speed for each throttle setting 0..10.
     */
    private static byte[] speedSteps;
    /**
     * Six soft-key captions.
     */
    private static byte[][] softKeyLabels;
    /**
     * Per menu item, the label glyph index for each of the 10 cells; 21 leaves a cell blank.
     */
    private static byte[][] menuLabelIndices;
    /**
     * Four point arrays: throttle x and y, then compass x and y.
     */
    private static short[][] gaugePoints;
    // 存档的记录名与记录数据
    public static final String recordStoreName = "ka50_3d";
    /**
     * Bytes of the last save, kept after writing.
     */
    public static byte[] recordData;

    /**
     * Fixes the 176x208 geometry, builds the reciprocal table, decodes the splash and menu images,
     * and loads the UI tables and any saved game. screen is left at placeholder 115 with
     * nextScreen 100, so the first pass of run switches to the splash screen.
     */
    public Game3DCanvas() throws Exception
    {
        screenWidth = 176;
        screenHeight = 208;
        // 88 ray columns, each drawn two pixels wide, so 88 terrain samples cover the 176-pixel
        // width.
        rayCount = screenWidth >> 1;
        portSize = screenWidth * screenHeight;
        // 4096 / 176 = 23. castRays multiplies the width of a depth line by it and shifts right by
        // 11, which gives a step of about 1/89 of that width per column.
        scaleX = 4096 / screenWidth;
        soundMode = 1;
        // Built here because screen transitions divide by it long before the flight math tables
        // are loaded.
        initReciprocalTable();
        // Each packed image file starts with a palette, then a byte giving the index bit width,
        // then run-length rows read by readPackedRows.
        DataInputStream stream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/a.s"));
        short[] palette = readPalette(stream);
        splashImage = readPalettedRows(stream, palette, stream.readByte() & 0xff);
        stream.close();
        DataInputStream menuStream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/g.s"));
        short[] menuPalette = readPalette(menuStream);
        // The index width is read once and shared by all four images in this file.
        int bits = menuStream.readByte() & 0xff;
        backgroundImage = readPalettedRows(menuStream, menuPalette, bits);
        menuCellPixels = readPalettedRows(menuStream, menuPalette, bits);
        // 图形索引0的透明色置为4095
        menuPalette[0] = 4095;
        // These two images decode after index 0 was changed, so their index-0 pixels become 4095.
        // drawMenuCell skips that value, and its alpha nibble is zero for 4444 drawing.
        fontPixels = readPalettedRows(menuStream, menuPalette, bits);
        menuLabelPixels = readPalettedRows(menuStream, menuPalette, bits);
        menuStream.close();
        // The flip splits the screen into 8 bands of 26 rows and 8 column blocks of 22 pixels;
        // stripSize is one band-block of 572 pixels.
        stripHeight = (byte) (screenHeight / 8);
        stripWidth = (byte) (screenWidth / 8);
        stripSize = stripHeight * stripWidth;
        // Any nextScreen other than 111 is a pending request. Starting at 100 makes run switch
        // from placeholder 115 to the splash screen on its first pass.
        nextScreen = 100;
        screen = 115;
        switchPhase = 111;
        leftSoftKey = -1;
        rightSoftKey = -1;
        gameInProgress = false;
        // handleGameKey writes two digits at positions 2 and 3 only; the other positions stay
        // zero.
        cheatBuffer = new byte[5];
        cheatLength = 0;
        cheatActive = false;
        // Loads the glyph tables, messages and step tables before anything can draw text or fly.
        loadUiData();
        // A stored record restores chapter, sound mode and, if a mission was in progress, the
        // whole level state. A missing store leaves the defaults unchanged.
        loadSavedGame();
        textTop = 25;
        scrollBarX = 158;
        scrollBarWidth = 6;
        // 208 - 2 * 25 = 158 rows of text between equal top and bottom margins.
        textAreaHeight = screenHeight - (textTop << 1);
        timePrev = System.currentTimeMillis();
        // The logo is optional. If it fails to load, logoImage stays null and the delay is 0, so
        // run skips the first pause.
        try
        {
            logoImage = Image.createImage("/logo.png");
            splashDelay = 1500L;
        }
        catch (Exception e)
        {
            splashDelay = 0L;
        }
    }

    // 使用线程启动游戏
    public final void startGame()
    {
        // run checks this flag on every pass, so stopGame ends the thread after its current sleep.
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    // 停止运行
    public static void stopGame()
    {
        // Only clears the flag; the game thread leaves its loop at the next check, not at once.
        running = false;
    }

    // 读取并解压高度图
    private static void loadHeightMap(String path) throws Exception
    {
        // Reads width, height, a shift, two buffer lengths, the explicit run lengths and the code
        // bytes, then expands the codes row by row into heightMap.
        DataInputStream stream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream(path));
        mapWidth = stream.readShort();
        mapHeight = stream.readShort();
        byte shift = stream.readByte();
        // Each code byte has a count field in its top shift + 1 bits and a value in the rest. With
        // shift 2, code 0b011_01010 means 3 cells of height 10 << 2 = 40.
        int countBits = shift + 1;
        int valueBits = 8 - countBits;
        int valueMask = (1 << valueBits) - 1;
        int countMask = (1 << countBits) - 1 << valueBits;
        int size = mapWidth * mapHeight;
        int runLength = stream.readInt();
        int codeLength = stream.readInt();
        byte[] runs = new byte[runLength];
        byte[] codes = new byte[codeLength];
        // DataInputStream.read may return fewer bytes than requested, so each buffer is filled in
        // a loop until nothing is left.
        for (int left = runLength; left > 0; left -= stream.read(runs, runLength - left, left))
        {
        }
        for (int left = codeLength; left > 0; left -= stream.read(codes, codeLength - left, left))
        {
        }
        stream.close();
        heightMap = new byte[size];
        int pos = 0;
        int runIndex = 0;
        for (int c = 0; c < codeLength; c++)
        {
            int value;
            byte count;
            // A non-zero count field is the run length itself; a zero count field takes the next
            // entry of runs, in order.
            if (((value = codes[c] & 0xff) & countMask) != 0)
            {
                count = (byte) (value >> valueBits);
                value &= valueMask;
            }
            else
            {
                // runs holds signed bytes, so an entry above 127 reads as negative and the inner
                // loop writes no cells for it.
                count = runs[runIndex++];
            }
            // Heights are stored with reduced precision and scaled back up by the same shift that
            // widened the count field.
            int height = value << shift;
            for (int r = 0; r < count; r++)
            {
                heightMap[pos++] = (byte) height;
            }
        }
        // Lets the two compressed buffers be collected before smoothMap allocates its full-size
        // copy.
        System.gc();
        smoothMap(heightMap, 1, mapWidth, mapHeight, size);
    }

    // 对环绕的地图做四邻域平均
    private static void smoothMap(byte[] map, int passes, int width, int height, int size)
    {
        // Both masks need power-of-two dimensions. For 128x128, row 0 minus 128 gives -128 & 16256
        // = 16256, the last row, and column 127 + 1 & 127 gives column 0.
        int maskX = width - 1;
        int maskY = (height - 1) * width;
        // Reads come from this snapshot, taken once before any pass, so each cell averages
        // unsmoothed neighbours.
        byte[] copy = new byte[size];
        System.arraycopy(map, 0, copy, 0, size);
        for (int p = 0; p < passes; p++)
        {
            for (int row = 0; row < size; row += width)
            {
                for (int col = 0; col < width; col++)
                {
                    // Each cell becomes the sum of its four wrapped neighbours shifted right by 2;
                    // its own value is not included.
                    map[row + col] = (byte) (copy[(row + width & maskY) + col] + copy[row + (col + 1 & maskX)]
                            + copy[(row - width & maskY) + col] + copy[row + (col - 1 & maskX)] >> 2);
                }
            }
        }
    }

    // 倒数表（4096/i）
    private static void initReciprocalTable()
    {
        // 150 entries limit the depths, spans and strip widths that callers may look up to 0..149.
        reciprocalTable = new int[150];
        for (int i = 1; i < reciprocalTable.length; i++)
        {
            // The +1 keeps fixed-point products from falling just short; i = 3 gives 4096 / 3 + 1
            // = 1366.
            reciprocalTable[i] = 4096 / i + 1;
        }
        // Index 0 maps to 0, so a zero span or width produces a zero step instead of a division by
        // zero.
        reciprocalTable[0] = 0;
    }

    // 释放三角函数和倒数表
    public static void releaseTrig()
    {
        // Drops every lookup table. sin, cos, terrainHeight and the transitions cannot run until
        // the tables are rebuilt.
        freeMathTables();
        freeReciprocalTable();
    }

    /**
     * Only the constructor builds this table, so nothing here recreates it after it is cleared.
     */
    public static void freeReciprocalTable()
    {
        reciprocalTable = null;
    }

    /**
     * Keeps reciprocalTable, which menus and transitions still need; loadMathTables rebuilds
     * everything cleared here.
     */
    private static void freeMathTables()
    {
        sinValue = null;
        atanValue = null;
        productIndex = null;
        productValues = null;
        weightedHeights = null;
        mulTable = null;
        bilinearWeights = null;
        cornerHeights = null;
    }

    /**
     * Builds the sine and arctangent tables from a resource, and the product tables that let
     * bilinearHeight and castRays multiply small numbers by lookup.
     */
    private static void loadMathTables() throws Exception
    {
        // products[a * 16 + b] = a * b for 4-bit a and b; those indices are the packed weights
        // built in bilinearHeight.
        byte[] products = new byte[256];
        short[][] tables = new short[2][];
        short[] counts = new short[products.length];
        int valueCount = 0;
        mulTable = new short[16][16];
        productIndex = new byte[products.length];
        productValues = new byte[90];
        weightedHeights = new short[128][90];
        bilinearWeights = new short[4];
        cornerHeights = new byte[4];
        // 加载sin和atan数据
        loadArrays("/r.s", null, 0, 0, tables, 0);
        // tables[0] holds sine for 0..90 degrees (91 values used) and tables[1] tangent
        // thresholds. The other three quadrants come from mirroring and negation.
        sinValue = new short[360];
        for (int i = 0; i < 90; i++)
        {
            // For example, sinValue[120] = tables[0][60] and sinValue[200] = -tables[0][20].
            sinValue[i] = tables[0][i];
            sinValue[90 + i] = tables[0][90 - i];
            sinValue[180 + i] = (short) -tables[0][i];
            sinValue[270 + i] = (short) -tables[0][90 - i];
        }
        int angle = 0;
        // The index is (minor axis << 10) / major axis, 0..1024, so the angles stored span 0..45
        // degrees.
        atanValue = new byte[1025];
        for (int i = 0; i <= 1024; i++)
        {
            // angle moves up whenever i reaches the next tangent threshold, so each entry holds
            // the largest angle whose threshold is at or below i.
            if (i >= tables[1][angle + 1])
            {
                angle++;
            }
            atanValue[i] = (byte) angle;
        }
        for (int a = 0; a < 16; a++)
        {
            for (int b = 0; b < 16; b++)
            {
                products[(a << 4) + b] = (byte) (a * b & 0xff);
            }
        }
        // counts marks which product values occur; values that never occur get no compact index.
        for (int i = 0; i < products.length; i++)
        {
            counts[products[i] & 0xff]++;
        }
        // 把出现过的乘积压缩成索引
        for (int value = 0; value < products.length; value++)
        {
            // Each product value that occurs gets the next compact number in ascending order, and
            // every packed weight with that product maps to it. productValues keeps the reverse
            // mapping.
            if (counts[value] != 0)
            {
                for (int i = 0; i < products.length; i++)
                {
                    if ((products[i] & 0xff) == value)
                    {
                        productIndex[i] = (byte) valueCount;
                    }
                }
                productValues[valueCount++] = (byte) value;
            }
        }
        // Heights index these 128 rows, so map heights must stay within 0..127 for bilinearHeight.
        for (int h = 0; h < 128; h++)
        {
            for (int w = 0; w < 90; w++)
            {
                weightedHeights[h][w] = (short) (h * (productValues[w] & 0xff));
            }
        }
        // Plain 4-bit by 4-bit products for mixing colour channels in castRays.
        for (int a = 0; a < 16; a++)
        {
            for (int b = 0; b < 16; b++)
            {
                mulTable[a][b] = (short) (a * b);
            }
        }
        System.gc();
    }

    private static int cos(int angle)
    {
        // Negative angles are raised by 360 repeatedly and angles of 360 or more are reduced
        // modulo 360, so any int angle works.
        for (; angle < 0; angle += 360)
        {
        }
        int normalized = angle >= 360 ? angle % 360 : angle;
        // Angles above 90 are shifted by -360 so that 90 - shifted lands in 0..359. cos(180) reads
        // index 270, the negated peak.
        int shifted = normalized > 90 ? normalized - 360 : normalized;
        return sinValue[90 - shifted];
    }

    /**
     * Same normalisation as cos followed by a direct lookup. The values serve as 12-bit fixed
     * point, as the << 12 before dividing by them in collectVisibleObjects shows.
     */
    private static int sin(int angle)
    {
        for (; angle < 0; angle += 360)
        {
        }
        int normalized = angle >= 360 ? angle % 360 : angle;
        return sinValue[normalized];
    }

    /**
     * Pauses loop updates while the canvas is hidden and forgets the cached Graphics; paint
     * fetches a new one on its next call.
     */
    public final void hideNotify()
    {
        super.hideNotify();
        paused = true;
        scrollDirection = 0;
        paintGraphics = null;
        // In flight, held keys are cleared because their releases may not be delivered while
        // hidden, which would leave the craft turning or climbing.
        if (screen == 1)
        {
            throttleKey = 0;
            altitudeKey = 0;
            turnKey = 0;
            fireKey = 0;
        }
    }

    /**
     * Resumes loop updates; held keys stay cleared until pressed again.
     */
    public final void showNotify()
    {
        paused = false;
    }

    // 双线性插值求地形高度
    private static short bilinearHeight(int x0, int x1, int y0, int y1, int fracX, int fracY)
    {
        // fracX and fracY are 0..15. Each weight is packed as row * 16 + column, so productIndex
        // turns it into a product: w3 gives fracY * fracX, w1 (15 - fracY) * fracX, w2 fracY * (15
        // - fracX), and w0 (15 - fracY) * (15 - fracX).
        int twice = fracX << 1;
        bilinearWeights[3] = (short) ((fracY << 4) + fracX);
        bilinearWeights[1] = (short) (240 - bilinearWeights[3] + twice);
        bilinearWeights[2] = (short) (15 - twice + bilinearWeights[3]);
        bilinearWeights[0] = (short) (255 - bilinearWeights[3]);
        // Corner 0 is at (x0, y0), 1 at (x1, y0), 2 at (x0, y1) and 3 at (x1, y1); y0 and y1 are
        // row offsets already multiplied by the map width.
        cornerHeights[0] = heightMap[x0 + y0];
        cornerHeights[2] = heightMap[x0 + y1];
        cornerHeights[1] = heightMap[x1 + y0];
        cornerHeights[3] = heightMap[x1 + y1];
        // The four weights sum to 225 and the sum is shifted right by 7, so the result is the
        // interpolated height times 225/128. With fracX 4 and fracY 0 the weights are 165, 60, 0
        // and 0, mixing corners 0 and 1 at 11:4.
        return (short) (weightedHeights[cornerHeights[0]][productIndex[bilinearWeights[0]]]
                + weightedHeights[cornerHeights[1]][productIndex[bilinearWeights[1]]]
                + weightedHeights[cornerHeights[2]][productIndex[bilinearWeights[2]]]
                + weightedHeights[cornerHeights[3]][productIndex[bilinearWeights[3]]] >> 7);
    }

    /**
     * Takes camera-unit coordinates: bits 12 and up select the map cell and bits 8..11 the
     * fraction. For y, >> 5 & mapMaskY yields the row offset directly, so y = 0x3400 gives row 3
     * (offset 384) with fraction 4.
     */
    private static short terrainHeight(int x, int y)
    {
        int col = x >> 12 & mapMaskX;
        int fracX = x >> 8 & 0xf;
        int row = y >> 5 & mapMaskY;
        // Neighbours wrap at the map edge: col + 1 & mapMaskX and row + 128 & mapMaskY.
        return bilinearHeight(col, col + 1 & mapMaskX, row, row + 128 & mapMaskY, fracX, y >> 8 & 0xf);
    }

    // 读取12位调色板
    private static short[] readPalette(DataInputStream stream) throws Exception
    {
        // Colours are packed as 12 bits each, two per three bytes. The first byte and the high
        // nibble of the second make one colour, the low nibble of the second and the third byte
        // make the next; each gets alpha 0xF.
        int count;
        short[] palette = new short[count = stream.readUnsignedByte()];
        for (int i = 0; i < count; i += 2)
        {
            byte first = stream.readByte();
            byte second = stream.readByte();
            palette[i] = (short) (0xf000 | (first & 0xff) << 4 | second >> 4 & 0xf);
            // An entry whose colour bits equal 3855 loses its alpha nibble and becomes exactly
            // 3855.
            if ((palette[i] & 0xfff) == 3855)
            {
                palette[i] = 3855;
            }
            // With an odd count, the last colour comes from two bytes and no third byte is read.
            if (i < palette.length - 1)
            {
                palette[i + 1] = (short) (0xf000 | (second & 0xf) << 8 | stream.readByte() & 0xff);
                if ((palette[i + 1] & 0xfff) == 3855)
                {
                    palette[i + 1] = 3855;
                }
            }
        }
        return palette;
    }

    /**
     * Expands readPackedRows output through the palette. Indices are masked with 0xff, so they
     * must be below the palette length.
     */
    private static short[] readPalettedRows(DataInputStream stream, short[] palette, int bits) throws Exception
    {
        byte[] indices;
        short[] pixels = new short[(indices = readPackedRows(stream, bits, true, 0)).length];
        for (int i = 0; i < indices.length; i++)
        {
            pixels[i] = palette[indices[i] & 0xff];
        }
        return pixels;
    }

    // 解压游程编码的索引数据
    private static byte[] readPackedRows(DataInputStream stream, int bits, boolean readSize, int size) throws Exception
    {
        // Same run-length scheme as loadHeightMap, with `bits` value bits and the remaining count
        // bits. With bits 4, code 0x35 means 3 pixels of index 5.
        int countBits = 8 - bits;
        int valueMask = (1 << bits) - 1;
        int countMask = (1 << countBits) - 1 << bits;
        if (readSize)
        {
            // With readSize, the image width and height come first and their product is the size;
            // otherwise the caller passes the size.
            size = stream.readShort() * stream.readShort();
        }
        short codeLength = stream.readShort();
        short extraLength = stream.readShort();
        byte[] codes = new byte[codeLength];
        byte[] extra = new byte[extraLength];
        for (int left = codeLength; left > 0; left -= stream.read(codes, codeLength - left, left))
        {
        }
        for (int left = extraLength; left > 0; left -= stream.read(extra, extraLength - left, left))
        {
        }
        byte[] out = new byte[size];
        int extraIndex = 0;
        int pos = 0;
        for (int c = 0; c < codeLength; c++)
        {
            int value;
            int count;
            if (((value = codes[c] & 0xff) & countMask) != 0)
            {
                count = value >> bits;
                value &= valueMask;
            }
            else
            {
                // A zero count field takes its length from extra: each 0xFF byte adds 255 and the
                // next byte ends the count, so FF FF 10 gives 255 + 255 + 16 = 526.
                int total = 0;
                for (; extra[extraIndex] == -1; extraIndex++)
                {
                    total += 255;
                }
                count = total + (extra[extraIndex++] & 0xff);
            }
            // Writing stops at size, so surplus codes cannot overflow out; missing codes leave
            // trailing zeros.
            for (int r = 0; r < count && pos < size; r++)
            {
                out[pos++] = (byte) value;
            }
        }
        return out;
    }

    // 离开某个状态时释放资源
    public static boolean unloadScreen(byte from, byte to)
    {
        // Frees what the screen being left owns, and returns true only when leaving the splash
        // screen. Case 0 falls into case 1 unless it goes straight into flight.
        boolean done = false;
        leftSoftKey = -1;
        rightSoftKey = -1;
        switch (from)
        {
        case 0:
            textLines = null;
            // Briefing to flight keeps all level data, because flight reuses what was loaded
            // behind the briefing.
            if (to == 1 && !cheatActive)
            {
                break;
            }
            // 继续执行case 1
        case 1:
            // Flight to briefing drops only the math tables, which loadScreen rebuilds when flight
            // resumes. Leaving for the menu frees assets but keeps level state for Continue.
            // Leaving for results, or any switch made with a key sequence active, also drops the
            // level state.
            if (to == 0 && !cheatActive)
            {
                freeMathTables();
            }
            else if (to != 10 && !cheatActive)
            {
                freeResources();
            }
            else
            {
                freeLevel();
            }
            break;
        case 2:
        case 3:
        case 109:
        case 110:
            textLines = null;
            break;
        case 10:
            textLines = null;
            break;
        case 20:
            textLines = null;
            break;
        case 30:
        case 40:
            finalTexts = null;
            break;
        // The splash image is needed only on screen 100.
        case 100:
            splashImage = null;
            done = true;
            break;
        default:
            break;
        }
        // Collects at once, so loading the next screen has the freed memory.
        System.gc();
        return done;
    }

    // 进入某个状态时加载资源
    private static boolean loadScreen(byte from, byte to) throws Exception
    {
        // Every screen starts with its text scrolled to the top and no scrolling in progress.
        scrollPos = (short) textTop;
        scrollDirection = 0;
        // break done jumps straight to setting screen, break load runs the loading-bar section,
        // and a plain break out of the switch sets up the menu grid.
        done:
        {
            load:
            {
                switch (to)
                {
                case 0:
                    rightSoftKey = 1;
                    leftSoftKey = 2;
                    // The briefing text loads before deciding whether the level must load too.
                    loadBriefing();
                    // Coming back from flight without a key sequence keeps both the level and the
                    // mission time. Otherwise the timer resets and the whole level loads behind
                    // the briefing.
                    if (from == 1 && !cheatActive)
                    {
                        break done;
                    }
                    missionTimer = 0;
                    break load;
                case 1:
                    break load;
                case 2:
                    leftSoftKey = 2;
                    textLines = loadTextBlock(1);
                    break done;
                case 3:
                    leftSoftKey = 2;
                    textLines = loadTextBlock(4);
                    break done;
                case 4:
                    // Quitting returns before screen changes; run also returns for target 4.
                    SharkM3D.midlet.quit();
                    return false;
                case 10:
                    gameInProgress = false;
                    leftSoftKey = 5;
                    // Builds statistics from the mission's counters, which freeLevel does not
                    // clear.
                    buildResultText();
                    break done;
                case 20:
                    rightSoftKey = 4;
                    leftSoftKey = 2;
                    textLines = loadTextBlock(2);
                    break done;
                case 30:
                case 40:
                    leftSoftKey = 2;
                    gameInProgress = false;
                    finalTexts = loadTextBlock(3);
                    break done;
                case 100:
                case 109:
                    break;
                case 110:
                    leftSoftKey = 0;
                    // With neither a mission in progress nor a later chapter, the cursor starts on
                    // item 0; otherwise it starts on item 1.
                    if (!gameInProgress && chapter == 0)
                    {
                        menuIndex = 0;
                        break;
                    }
                    menuIndex = 1;
                    break;
                default:
                    break done;
                }
                // 菜单界面
                loadingCells = new short[10][169];
                // -2 makes animateMenu flip every cell from blank to labelled, the opening
                // animation.
                menuPrevIndex = -2;
                menuAnimStep = 12;
                // Draws the first flip step now, so the grid is ready when the transition captures
                // the new screen.
                animateMenu();
                System.gc();
                break done;
            }
            // Loading section. Briefing to flight needs only the math tables; every other route
            // into 0 or 1 loads the full level, and the key-sequence flag is consumed here.
            stepLoadingBar();
            if (from == 0 && !cheatActive)
            {
                loadMathTables();
                timePrev = System.currentTimeMillis();
                stepLoadingBar();
            }
            else
            {
                loadGame();
                stepLoadingBar();
                cheatActive = false;
                timePrev = System.currentTimeMillis();
            }
        }
        // Reached by every case except 4, so screen changes only after loading has finished.
        screen = to;
        return false;
    }

    // 生成任务结算文字
    private static void buildResultText()
    {
        // Builds textLines: one line per enemy type with kills, one for rescues if any, then score
        // and an hh mm ss time. Glyph code d + 34 draws digit d.
        byte[] scoreLabel = messages[5];
        byte[][] labels = {messages[6], messages[7], messages[8], messages[9], messages[10], messages[11]};
        byte[] timeLabel;
        int timeLength = (timeLabel = messages[12]).length;
        byte[] digits = new byte[6];
        int digitCount = 1;
        int value = score;
        byte lineCount = 8;
        byte[] types = new byte[7];
        int typeCount = 0;
        // Types 0 and 1 share one enemy with two sprite sets, so their kills merge into type 0
        // before lines are counted.
        killCounts[0] += killCounts[1];
        killCounts[1] = 0;
        // lineCount starts at 8 (six types plus score and time) and loses one for each type
        // without kills. Type 1 was just emptied, so at most five kill lines remain.
        for (int t = 0; t < 6; t++)
        {
            if (killCounts[t] == 0)
            {
                lineCount--;
            }
            else
            {
                types[typeCount] = (byte) t;
                typeCount++;
            }
        }
        if (rescuedCount > 0)
        {
            types[typeCount] = 6;
            lineCount++;
        }
        textLines = new byte[lineCount][];
        byte scoreLine = (byte) (lineCount - 2);
        for (int line = 0; line < lineCount - 2; line++)
        {
            // Rescue lines use labels[4] as prefix and kill lines labels[5]. The noun is label 0
            // for type 0, type - 1 for types 2..4, and 3 for types 5 and 6.
            int prefix = labels.length - (types[line] == 6 ? 2 : 1);
            int label = types[line] <= 0 ? types[line] : types[line] >= 5 ? 3 : types[line] - 1;
            int count = types[line] == 6 ? rescuedCount : killCounts[types[line]];
            int prefixLength = labels[prefix].length;
            // Counts below 10 use one digit and all others two.
            int countDigits = count / 10 == 0 ? 1 : 2;
            textLines[line] = new byte[labels[label].length + countDigits + prefixLength + 2];
            System.arraycopy(labels[prefix], 0, textLines[line], 0, prefixLength);
            System.arraycopy(labels[label], 0, textLines[line], prefixLength, labels[label].length);
            int pos = prefixLength + labels[label].length;
            // Code 21 followed by code 58 (a space) separates the label from the count.
            textLines[line][pos++] = 21;
            textLines[line][pos++] = 58;
            if (countDigits == 2)
            {
                textLines[line][pos++] = (byte) (count / 10 + 34);
            }
            textLines[line][pos] = (byte) (count % 10 + 34);
        }
        // Score digits are stored least significant first and copied backwards after the label; a
        // score of 120 stores 0, 2, 1 and prints 120.
        int d = 0;
        while (d < digits.length)
        {
            digits[d] = (byte) (value % 10);
            digits[d] += 34;
            if ((value /= 10) == 0)
            {
                break;
            }
            d++;
            digitCount++;
        }
        textLines[scoreLine] = new byte[scoreLabel.length + digitCount];
        for (int p = 0; p < textLines[scoreLine].length; p++)
        {
            if (p < scoreLabel.length)
            {
                textLines[scoreLine][p] = scoreLabel[p];
            }
            else
            {
                digitCount--;
                textLines[scoreLine][p] = digits[digitCount];
            }
        }
        byte timeLine = (byte) (scoreLine + 1);
        textLines[timeLine] = new byte[timeLength + 8];
        // missionTimer is in milliseconds; 3 725 000 ms becomes 01, 02 and 05 for hours, minutes
        // and seconds.
        int hours = missionTimer / 1000 % 86400 / 3600;
        int minutes = missionTimer / 1000 % 3600 / 60;
        int seconds = missionTimer / 1000 % 60;
        System.arraycopy(timeLabel, 0, textLines[timeLine], 0, timeLength);
        textLines[timeLine][timeLength++] = (byte) (hours / 10 + 34);
        textLines[timeLine][timeLength++] = (byte) (hours % 10 + 34);
        textLines[timeLine][timeLength++] = 21;
        textLines[timeLine][timeLength++] = (byte) (minutes / 10 + 34);
        textLines[timeLine][timeLength++] = (byte) (minutes % 10 + 34);
        textLines[timeLine][timeLength++] = 21;
        textLines[timeLine][timeLength++] = (byte) (seconds / 10 + 34);
        textLines[timeLine][timeLength] = (byte) (seconds % 10 + 34);
    }

    // 加载关卡全部资源
    private static void loadGame() throws Exception
    {
        // 127 and 16256 = 127 * 128 wrap a 128x128 height map for terrainHeight.
        mapMaskX = 127;
        mapMaskY = 16256;
        DataInputStream stream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/k.s"));
        skyPalette = readPalette(stream);
        // Sky indices stay packed and are mapped through skyPalette pixel by pixel when the sky is
        // drawn.
        skyTexture = readPackedRows(stream, stream.readByte() & 0xff, true, 0);
        stream.close();
        stepLoadingBar();
        // The math tables must exist before loadTerrain, which calls terrainHeight for the start
        // altitude and enemy heights.
        loadMathTables();
        stepLoadingBar();
        loadTerrain();
        stepLoadingBar();
        loadCockpit();
        // Sound is optional. Any failure is swallowed, and fireWeapon wraps its start call in its
        // own catch.
        try
        {
            InputStream sound;
            firePlayer = Manager.createPlayer(sound = SharkM3D.midlet.getClass().getResourceAsStream("/o.wav"),
                    "audio/x-wav");
            firePlayer.realize();
            firePlayer.prefetch();
            sound.close();
        }
        catch (Exception e)
        {
        }
        stepLoadingBar();
        // Only a fresh level builds the slot table: scenery and projectile slots start empty (-1)
        // and each enemy slot holds its own index. A restored save keeps its table.
        if (!levelInitialized)
        {
            objectSlots = new byte[enemyState.length + sceneryCount + projectileSlots];
            for (int i = 0; i < objectSlots.length; i++)
            {
                if (i < sceneryCount)
                {
                    objectSlots[i] = -1;
                }
                else if (i < sceneryCount + projectileSlots)
                {
                    objectSlots[i] = -1;
                }
                else
                {
                    objectSlots[i] = (byte) (i - sceneryCount - projectileSlots);
                }
            }
        }
        levelInitialized = true;
        // Per-column buffers for the 88 ray columns and a 176x110 frame buffer (19360 pixels).
        columnTop = new int[rayCount];
        columnY = new int[rayCount];
        columnX = new int[rayCount];
        columnHeight = new short[rayCount];
        frameBuffer = new short[19360];
        gameInProgress = true;
        // One update, collect and render pass fills the frame buffer before the transition
        // captures the new screen.
        updatePlayer();
        collectVisibleObjects();
        stepLoadingBar();
        renderTerrain();
        // Saves as soon as a level has loaded, so Continue resumes from this point.
        saveGame();
    }

    /**
     * Resets both weapon rows in the layout given by the field comment, the cooldown, the
     * selection (row 0) and the ammo icon.
     */
    private static void initWeapons()
    {
        weapons = new short[2][4];
        weapons[0][0] = 30;
        weapons[0][1] = 60;
        weapons[0][2] = 6;
        weapons[0][3] = 50;
        weapons[1][0] = 100;
        weapons[1][1] = 100;
        weapons[1][2] = 4;
        weapons[1][3] = 50;
        fireCooldown = 0;
        weaponIndex = 0;
        ammoIconVisible = true;
    }

    // 加载敌人图像并初始化敌人状态
    private static void loadEnemies() throws Exception
    {
        // Loads sprites only for the listed types, or all six when no list was set. For a fresh
        // level it also builds an 18-entry state row per enemy from enemyPos.
        int count;
        if (enemyTypesToLoad != null)
        {
            count = enemyTypesToLoad.length;
        }
        else
        {
            enemyTypesToLoad = new byte[6];
            for (byte t = 0; t < enemyTypesToLoad.length; t++)
            {
                enemyTypesToLoad[t] = t;
            }
            count = 6;
        }
        enemyFrames = new byte[6][][];
        enemyPalettes = new short[6][];
        enemyFrameWidths = new short[6][];
        enemyFrameHeights = new short[6][];
        for (int i = 0; i < count; i++)
        {
            // Most types have 9 frames (0..8). Type 0 reads 18, the second nine landing in type
            // 1's arrays; type 4 has one frame and type 5 four.
            int lastFrame = 17;
            int frameCount = 9;
            byte type = enemyTypesToLoad[i];
            switch (type)
            {
            case 0:
                enemyFrameWidths[type + 1] = new short[9];
                enemyFrameHeights[type + 1] = new short[9];
                break;
            case 2:
            case 3:
                lastFrame = 8;
                break;
            case 4:
                lastFrame = 0;
                frameCount = 1;
                break;
            case 5:
                lastFrame = 3;
                frameCount = 4;
                break;
            default:
                break;
            }
            enemyFrameWidths[type] = new short[frameCount];
            enemyFrameHeights[type] = new short[frameCount];
            // Each type has its own resource, whose one-letter name is the character with code
            // type + 106.
            DataInputStream stream = new DataInputStream(SharkM3D.midlet.getClass()
                    .getResourceAsStream("/" + (char) (type + 106) + ".s"));
            enemyPalettes[type] = readPalette(stream);
            enemyFrames[type] = new byte[frameCount][];
            if (type == 0)
            {
                enemyFrames[type + 1] = new byte[frameCount][];
            }
            int bits = stream.readByte() & 0xff;
            for (int f = 0; f <= lastFrame; f++)
            {
                // f / 9 moves to the next type after nine frames and f % 9 restarts the index,
                // which is how type 0's frames 9..17 become type 1's frames 0..8.
                enemyFrameWidths[type + f / 9][f % 9] = stream.readShort();
                enemyFrameHeights[type + f / 9][f % 9] = stream.readShort();
                enemyFrames[type + f / 9][f % 9] = readPackedRows(stream, bits, false,
                        enemyFrameWidths[type + f / 9][f % 9] * enemyFrameHeights[type + f / 9][f % 9]);
            }
            stream.close();
        }
        // 每种敌人：[生命, 初始状态, 得分]
        enemyTypeStats = new short[][]{{90, 20, 10}, {90, 20, 10}, {140, 0, 30}, {100, 0, 20}, {1, 0, 0}, {30, 10, 0}};
        if (!levelInitialized)
        {
            enemyState = new short[enemyPos.length][18];
            for (int e = 0; e < enemyState.length; e++)
            {
                // State slots: 0 fire timer, 1 a stats value, 2 height, 3 distance, 4 frame, 5
                // direction, 6 width, 7 on-screen height, 8 top row, 9 screen x, 10 type, 11
                // bearing, 12 health, 13 flash counter, 14 status (1 normal, 2 hit, 3 destroyed),
                // 15 tint, 16 route step, 17 moves done in that step.
                enemyState[e][10] = (short) enemyPos[e][3];
                enemyState[e][0] = 0;
                enemyState[e][1] = enemyTypeStats[enemyState[e][10]][1];
                // Type 2 starts at height 128 and later follows the player's altitude; all other
                // types sit on the terrain beneath them.
                if (enemyState[e][10] == 2)
                {
                    enemyState[e][2] = 128;
                }
                else
                {
                    enemyState[e][2] = terrainHeight(enemyPos[e][0] << 8, enemyPos[e][1] << 8);
                }
                enemyState[e][3] = -1;
                enemyState[e][4] = -1;
                // For type 2, enemyPos[e][2] is a route index, so the direction stays 0 instead of
                // being copied.
                if (enemyState[e][10] != 2)
                {
                    enemyState[e][5] = (short) enemyPos[e][2];
                }
                enemyState[e][6] = -1;
                enemyState[e][7] = -1;
                enemyState[e][8] = -1;
                enemyState[e][9] = -1;
                enemyState[e][11] = -1;
                enemyState[e][12] = enemyTypeStats[enemyState[e][10]][0];
                enemyState[e][13] = 0;
                enemyState[e][14] = 1;
                enemyState[e][15] = -1;
                enemyState[e][16] = 0;
                enemyState[e][17] = 0;
            }
        }
    }

    // 加载导弹与爆炸图像
    private static void loadProjectiles() throws Exception
    {
        // Loads nine missile frames and four explosion frames, each with its own size; explosion
        // sizes pass through a byte cast.
        DataInputStream stream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/b.s"));
        projectilePalette = readPalette(stream);
        int bits = stream.readByte() & 0xff;
        projectileFrames = new byte[9][];
        projectileWidths = new short[9];
        projectileHeights = new short[9];
        for (int i = 0; i < projectileFrames.length; i++)
        {
            projectileWidths[i] = stream.readShort();
            projectileHeights[i] = stream.readShort();
            projectileFrames[i] = readPackedRows(stream, bits, false, projectileWidths[i] * projectileHeights[i]);
        }
        stream.close();
        DataInputStream explosionStream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/e.s"));
        explosionFrames = new byte[4][];
        explosionWidths = new short[4];
        explosionHeights = new short[4];
        explosionPalettes = new short[2][];
        explosionPalettes[0] = readPalette(explosionStream);
        int explosionBits = explosionStream.readByte() & 0xff;
        for (int i = 0; i < explosionFrames.length; i++)
        {
            explosionWidths[i] = (byte) explosionStream.readShort();
            explosionHeights[i] = (byte) explosionStream.readShort();
            explosionFrames[i] = readPackedRows(explosionStream, explosionBits, false, explosionWidths[i] * explosionHeights[i]);
        }
        explosionStream.close();
        // A restored save has already rebuilt the slots in loadSavedGame.
        if (!levelInitialized)
        {
            initProjectileSlots();
        }
    }

    /**
     * Slots 0 and 1 are player missiles and slot 2 + e belongs to enemy e. projectileSlots counts
     * one extra for the explosion entry that follows them in objectSlots.
     */
    private static void initProjectileSlots()
    {
        projectilePos = new int[2 + enemyState.length][3];
        projectileState = new short[projectilePos.length][15];
        projectileSlots = (byte) (2 + enemyState.length + 1);
        for (int i = 0; i < projectileSlots - 1; i++)
        {
            projectileState[i][0] = -1;
        }
    }

    // 敌人向玩家发射导弹
    private static void launchEnemyMissile(byte enemy, short height)
    {
        // Each enemy owns one fixed missile slot, so it has at most one missile in flight;
        // updateEnemies checks that the slot is free before calling.
        byte slot = (byte) (enemy + 2);
        projectilePos[slot][0] = enemyPos[enemy][0] << 8;
        projectilePos[slot][1] = enemyPos[enemy][1] << 8;
        projectileState[slot][0] = (short) slot;
        // Lifetime of 9 frames; updateProjectiles frees the slot once the age in [12] passes it.
        projectileState[slot][1] = 9;
        projectileState[slot][2] = (short) (height - 10);
        projectileState[slot][3] = -1;
        projectileState[slot][4] = -1;
        projectileState[slot][6] = -1;
        projectileState[slot][7] = -1;
        projectileState[slot][8] = -1;
        projectileState[slot][9] = -1;
        projectileState[slot][12] = 0;
        // The step is one eighth of the vector to the player, so the missile reaches the player's
        // launch-time position in 8 steps; 800 units away gives 100 per step.
        projectileState[slot][10] = (short) (camY - projectilePos[slot][1] >> 3);
        projectileState[slot][11] = (short) (altitude - projectileState[slot][2] >> 3);
        projectileState[slot][13] = (short) (camX - projectilePos[slot][0] >> 3);
        // Advanced one step at once so it starts clear of its launcher.
        projectilePos[slot][0] += projectileState[slot][13];
        projectilePos[slot][1] += projectileState[slot][10];
        projectileState[slot][5] = -1;
        // Marking the slot active makes collectVisibleObjects and updateProjectiles process it.
        objectSlots[sceneryCount + slot] = slot;
    }

    /**
     * Five scenery images. A fresh level gets 10 empty scenery slots, which placeScenery fills
     * around the camera.
     */
    private static void loadScenery() throws Exception
    {
        sceneryImages = new byte[5][];
        sceneryWidths = new byte[5];
        sceneryHeights = new byte[5];
        DataInputStream stream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/f.s"));
        sceneryPalette = readPalette(stream);
        int bits = stream.readByte() & 0xff;
        for (int i = 0; i < 5; i++)
        {
            sceneryWidths[i] = (byte) stream.readShort();
            sceneryHeights[i] = (byte) stream.readShort();
            sceneryImages[i] = readPackedRows(stream, bits, false, sceneryWidths[i] * sceneryHeights[i]);
        }
        stream.close();
        if (!levelInitialized)
        {
            sceneryPos = new int[10][3];
            sceneryState = new short[sceneryPos.length][13];
        }
        sceneryCount = (byte) sceneryState.length;
    }

    // 加载座舱图像
    private static void loadCockpit() throws Exception
    {
        // Loads the panel images, the ammo icon, two masks and the rescue icon, then moves the
        // gauge coordinates to fit the screen height.
        cockpitImages = new short[3][0];
        DataInputStream stream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/d.s"));
        short[] palette = readPalette(stream);
        int transparent = 0;
        // The first palette index whose alpha nibble is not 0xF counts as background for the two
        // masks; with none found, index 0 is used.
        for (int p = 0; p < palette.length; p++)
        {
            if ((palette[p] >> 12 & 0xf) != 15)
            {
                transparent = p;
                break;
            }
        }
        byte bits = stream.readByte();
        for (int i = 0; i < cockpitImages.length; i++)
        {
            cockpitImages[i] = readPalettedRows(stream, palette, bits);
        }
        ammoIcon = readPalettedRows(stream, palette, bits);
        armorIconMask = readPackedRows(stream, bits, true, 0);
        digitMask = readPackedRows(stream, bits, true, 0);
        stream.close();
        DataInputStream iconStream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/h.s"));
        rescueIconPalette = readPalette(iconStream);
        rescueIcon = readPackedRows(iconStream, iconStream.readByte(), true, 0);
        iconStream.close();
        // Masks keep 1 where a pixel differs from the background index and 0 elsewhere;
        // drawStatusOverlay and drawMaskedDigit test for non-zero.
        for (int p = 0; p < armorIconMask.length; p++)
        {
            if (armorIconMask[p] == transparent)
            {
                armorIconMask[p] = 0;
            }
            else
            {
                armorIconMask[p] = 1;
            }
        }
        for (int p = 0; p < digitMask.length; p++)
        {
            if (digitMask[p] == transparent)
            {
                digitMask[p] = 0;
            }
            else
            {
                digitMask[p] = 1;
            }
        }
        throttleGauge = new short[][]{gaugePoints[0], gaugePoints[1]};
        compassPoints = new short[][]{gaugePoints[2], gaugePoints[3]};
        // Coordinates below 80 are taken as relative to the 80-row bottom panel and moved down by
        // screenHeight - 80 = 128. Once shifted they exceed 80, so later loads leave them alone.
        if (throttleGauge[1][0] < 80)
        {
            for (int p = 0; p < throttleGauge[1].length; p++)
            {
                throttleGauge[1][p] += screenHeight - 80;
            }
            for (int p = 0; p < compassPoints[1].length; p++)
            {
                compassPoints[1][p] += screenHeight - 80;
            }
        }
        // x coordinates first, then y; drawCockpit replaces the y corners every frame.
        horizonPolygon = new int[]{27, 59, 59, 27, 153, 153, 185, 185};
        System.gc();
    }

    /**
     * Drops level state on top of the assets, so the next loadGame must start a fresh level.
     */
    private static void freeLevel()
    {
        sceneryState = null;
        enemyState = null;
        enemyPos = null;
        weapons = null;
        projectileState = null;
        projectilePos = null;
        explosion = null;
        freeResources();
        System.gc();
    }

    /**
     * Releases per-level assets and buffers but keeps enemyPos, enemyState, sceneryState, weapons
     * and the counters, so a mission can continue from the menu.
     */
    private static void freeResources()
    {
        frameBuffer = null;
        visibleOrder = null;
        objectDepth = null;
        columnHeight = null;
        columnTop = null;
        columnX = null;
        columnY = null;
        skyTexture = null;
        sceneryImages = null;
        projectileFrames = null;
        enemyFrames = null;
        explosionFrames = null;
        enemyFrameWidths = null;
        enemyFrameHeights = null;
        sceneryWidths = null;
        sceneryHeights = null;
        projectileWidths = null;
        projectileHeights = null;
        explosionWidths = null;
        explosionHeights = null;
        explosion = null;
        enemyPalettes = null;
        skyPalette = null;
        sceneryPalette = null;
        explosionPalettes = null;
        projectilePalette = null;
        rgbTemp = null;
        enemyClip = null;
        sceneryClip = null;
        freeCockpit();
        enemyTypeStats = null;
        // stop and close may throw; errors are ignored so the rest still gets freed.
        if (firePlayer != null)
        {
            try
            {
                firePlayer.stop();
                firePlayer.close();
            }
            catch (Exception e)
            {
            }
        }
        firePlayer = null;
        freeMathTables();
        freeTerrain();
        System.gc();
    }

    /**
     * Cockpit images and the gauge arrays are released together with the HUD masks.
     */
    private static void freeCockpit()
    {
        cockpitImages = null;
        ammoIcon = null;
        armorIconMask = null;
        digitMask = null;
        rescueIconPalette = null;
        rescueIcon = null;
        throttleGauge = null;
        compassPoints = null;
        horizonPolygon = null;
        System.gc();
    }

    private static void freeTerrain()
    {
        heightMap = null;
        waterColorMap = null;
        landColorMap = null;
        shadeMap = null;
        paletteRgb = null;
    }

    // 加载地形与关卡数据
    private static void loadTerrain() throws Exception
    {
        // The height map loads first, because the start altitude and the world size depend on it.
        loadHeightMap("/i.s");
        DataInputStream stream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream("/c.s"));
        short[] palette = readPalette(stream);
        int bits = stream.readByte() & 0xff;
        landColorMap = readPackedRows(stream, bits, true, 0);
        waterColorMap = readPackedRows(stream, bits, true, 0);
        shadeMap = readPackedRows(stream, bits, true, 0);
        stream.close();
        // Splits each 4444 colour into 4-bit channels, [2] from bits 8..11, [1] from 4..7 and [0]
        // from 0..3, for the mulTable lookups.
        paletteRgb = new byte[palette.length][3];
        for (int p = 0; p < palette.length; p++)
        {
            paletteRgb[p][2] = (byte) (palette[p] >> 8 & 0xf);
            paletteRgb[p][1] = (byte) (palette[p] >> 4 & 0xf);
            paletteRgb[p][0] = (byte) (palette[p] << 0 & 0xf);
        }
        if (!levelInitialized)
        {
            try
            {
                // One level file per chapter, named by the character with code chapter + 116. It
                // holds the start position and heading, world size, two fog colours, then the
                // enemies.
                DataInputStream level = new DataInputStream(SharkM3D.midlet.getClass()
                        .getResourceAsStream("/" + (char) (chapter + 116) + ".s"));
                camX = level.readInt();
                camY = level.readInt();
                heading = level.readShort();
                // Multiplying by mapWidth and shifting by 12 turns a count of map repeats into
                // camera units.
                worldMaxX = level.readByte() * mapWidth << 12;
                worldMaxY = level.readByte() * mapWidth << 12;
                fogColors = new byte[2][3];
                for (int f = 0; f < 2; f++)
                {
                    for (int c = 0; c < 3; c++)
                    {
                        fogColors[f][c] = level.readByte();
                    }
                }
                enemyPos = new int[level.readShort()][4];
                rescuedCount = 0;
                rescueTotal = 0;
                byte[][] routes = new byte[enemyPos.length][];
                int routeCount = 0;
                for (int e = 0; e < enemyPos.length; e++)
                {
                    enemyPos[e][0] = level.readInt();
                    enemyPos[e][1] = level.readInt();
                    enemyPos[e][2] = level.readByte();
                    enemyPos[e][3] = level.readByte();
                    // Type 5 entries count toward rescueTotal. Type 2 entries carry a route right
                    // after them and store its index in place of the direction.
                    if (enemyPos[e][3] == 5)
                    {
                        rescueTotal++;
                    }
                    else if (enemyPos[e][3] == 2)
                    {
                        byte length = level.readByte();
                        routes[routeCount] = new byte[length];
                        level.read(routes[routeCount], 0, length);
                        enemyPos[e][2] = routeCount;
                        routeCount++;
                    }
                }
                level.close();
                // Sorting moves types 4 and 5 to the end after routes were assigned; each route
                // index travels inside its own row.
                sortEnemyPositions(enemyPos);
                // 每字节拆成两个4位的航线数据
                enemyRoutes = new byte[routeCount][];
                for (int r = 0; r < routeCount; r++)
                {
                    // Each byte holds two 4-bit route values, high nibble first: 0x2A becomes 2
                    // then 10, later read as a step count and a direction.
                    enemyRoutes[r] = new byte[routes[r].length << 1];
                    for (int i = 0; i < enemyRoutes[r].length; i += 2)
                    {
                        byte packed = routes[r][i >> 1];
                        enemyRoutes[r][i] = (byte) (packed >> 4 & 0xf);
                        enemyRoutes[r][i + 1] = (byte) (packed >> 0 & 0xf);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Without a level file the world becomes 1152 camera units wide and tall, with one
                // enemy row of zeros.
                worldMaxX = 1152;
                worldMaxY = 1152;
                enemyPos = new int[1][4];
                rescuedCount = 0;
                rescueTotal = 0;
            }
            missionTimer = 0;
            armor = 255;
            killCounts = null;
            killCounts = new short[6];
            killTotal = 0;
            score = 0;
            hitFlash = 0;
            // The start altitude equals the ground height, so the craft begins on the terrain.
            altitude = terrainHeight(camX, camY);
            initWeapons();
        }
        // The chapter picks which sprite types load; any other chapter keeps the previous list.
        switch (chapter)
        {
        case 0:
            enemyTypesToLoad = new byte[]{0, 5, 2, 3, 4};
            break;
        case 1:
            enemyTypesToLoad = new byte[]{0, 2, 3, 4};
            break;
        case 2:
            enemyTypesToLoad = new byte[]{2, 3, 4};
            break;
        default:
            break;
        }
        loadScenery();
        stepLoadingBar();
        loadEnemies();
        loadProjectiles();
        throttleKey = 0;
        altitudeKey = 0;
        turnKey = 0;
        fireKey = 0;
        explosionPending = false;
        // (heading * 512 / 45 + 128) >> 8 is the nearest of 16 sectors. Heading 90 gives 1152 >> 8
        // = 4, so compassIndex becomes 12.
        compassIndex = (byte) (16 - ((heading << 9) / 45 + 128 >> 8 & 0xf) & 0xf);
        skyHeading = (short) heading;
        speed = 0;
        // placeScenery treats a throttle below 2 as flying backwards, so starting at 2 keeps
        // placement ahead.
        throttle = 2;
        dTurn = 2;
        endCountdown = 0;
        horizonOffset = 40;
        rollOffsets = new int[rayCount];
        rgbTemp = new short[3];
        gunFired = -1;
        objectiveAnnounced = false;
        System.gc();
    }

    // 类型4和5的位置移到数组末尾
    private static void sortEnemyPositions(int[][] positions)
    {
        // Entries that are neither type 4 nor type 5 keep their order at the front. Types 4 and 5
        // fill from the back, so they end up in reverse file order.
        int[][] copy = new int[positions.length][4];
        for (int i = 0; i < positions.length; i++)
        {
            System.arraycopy(positions[i], 0, copy[i], 0, 4);
        }
        int front = 0;
        int back = positions.length - 1;
        for (int i = 0; i < positions.length; i++)
        {
            if (copy[i][3] != 5 && copy[i][3] != 4)
            {
                System.arraycopy(copy[i], 0, positions[front], 0, 4);
                front++;
            }
            else
            {
                System.arraycopy(copy[i], 0, positions[back], 0, 4);
                back--;
            }
        }
    }

    // 生成切换动画的翻转条带
    private static void buildTransitionStrips(boolean reverse)
    {
        // Works on column-major copies of both screens; columnSize is one 22-pixel block of all
        // 208 rows. Even bands read block transitionStrip from the left and odd bands the mirrored
        // block from the right.
        int columnSize = screenHeight * stripWidth;
        int evenStart = transitionStrip * columnSize;
        int oddStart = (8 - transitionStrip - 1) * columnSize;
        try
        {
            transitionStrips = null;
            transitionStrips = new short[2][8][stripSize];
            // The flipping block is squeezed to |transitionOffset| columns, centred in its 22.
            // Source columns advance by 22 * (256 / shrink) in 8.8 fixed point per output column.
            int shrink = Math.abs(transitionOffset);
            int source = 0;
            int step = stripWidth * reciprocalTable[shrink] >> 4;
            int margin;
            // margin leaves blank columns on both sides of the squeezed block; shrink 10 gives (22
            // - 10) / 2 = 6 columns each side.
            int dest = margin = (stripWidth - shrink >> 1) * stripHeight;
            while (dest < stripSize - margin)
            {
                int row = (source >> 8) * screenHeight;
                int rowOffset = 0;
                boolean odd = false;
                int strip = 0;
                while (strip < 8)
                {
                    // For each output column, each of the 8 bands copies 26 rows from its own
                    // block.
                    int start = odd ? oddStart : evenStart;
                    // While reverse is set and the offset is negative, the old screen shrinks.
                    // Once reverse clears, the new screen grows in the same place.
                    if (reverse && transitionOffset < 0)
                    {
                        System.arraycopy(transitionFrom, start + row + rowOffset, transitionStrips[0][strip], dest, stripHeight);
                    }
                    else if (!reverse)
                    {
                        System.arraycopy(transitionTo, start + row + rowOffset, transitionStrips[0][strip], dest, stripHeight);
                    }
                    strip++;
                    rowOffset += stripHeight;
                    odd = !odd;
                }
                dest += stripHeight;
                source += step;
            }
            for (int s = 0; s < 8; s++)
            {
                // Turns each strip from columns of 26 rows into rows of 22 pixels for drawPixels.
                transpose(transitionStrips[0][s], stripSize, stripHeight, stripWidth);
            }
            // The last block has no neighbour left to prepare.
            if (transitionStrip >= 7)
            {
                return;
            }
            // Strips [1] hold the next block in each band, drawn beside the flipping one.
            int nextEven = evenStart + columnSize;
            int nextOdd = oddStart - columnSize;
            // During the first half the next block shows the old screen unchanged.
            if (transitionOffset < 0)
            {
                boolean odd = false;
                int rowOffset = 0;
                int strip = 0;
                while (strip < 8)
                {
                    int column = 0;
                    int start = odd ? nextOdd : nextEven;
                    int dst = 0;
                    while (dst < stripSize)
                    {
                        System.arraycopy(transitionFrom, start + column + rowOffset, transitionStrips[1][strip], dst, stripHeight);
                        dst += stripHeight;
                        column += screenHeight;
                    }
                    transpose(transitionStrips[1][strip], stripSize, stripHeight, stripWidth);
                    strip++;
                    odd = !odd;
                    rowOffset += stripHeight;
                }
            }
            else
            {
                // In the second half the next block is squeezed to |shrink - 26| columns, so it
                // narrows as the current one widens.
                int shrink2 = Math.abs(shrink - stripWidth - 4);
                int source2 = 0;
                int step2 = stripWidth * reciprocalTable[shrink2] >> 4;
                int margin2;
                int dest2 = margin2 = (stripWidth - shrink2 >> 1) * stripHeight;
                while (dest2 < stripSize - margin2)
                {
                    int row = (source2 >> 8) * screenHeight;
                    int rowOffset = 0;
                    boolean odd = false;
                    int strip = 0;
                    while (strip < 8)
                    {
                        int start = odd ? nextOdd : nextEven;
                        if (reverse && transitionOffset > 0)
                        {
                            System.arraycopy(transitionTo, start + row + rowOffset, transitionStrips[1][strip], dest2, stripHeight);
                        }
                        else if (!reverse)
                        {
                            System.arraycopy(transitionFrom, start + row + rowOffset, transitionStrips[1][strip], dest2, stripHeight);
                        }
                        strip++;
                        rowOffset += stripHeight;
                        odd = !odd;
                    }
                    dest2 += stripHeight;
                    source2 += step2;
                }
                for (int s = 0; s < 8; s++)
                {
                    transpose(transitionStrips[1][s], stripSize, stripHeight, stripWidth);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Allocates a new zeroed buffer every flight frame instead of clearing the old one in place.
     */
    private static void clearFrameBuffer()
    {
        frameBuffer = new short[19360];
    }

    // 游戏中的按键（含秘籍输入）
    private static void handleGameKey(int key)
    {
        // Digit, '*' and '#' keys also drive a short code sequence. '#' starts it at length 1, '*'
        // moves to 2, two digits fill positions 2 and 3, and a final '*' at length 4 activates it.
        byte oldLength = cheatLength;
        // Digits count only while the two digit positions are open. At other times a digit clears
        // the sequence, but it still acts as a control below.
        if (cheatLength < 4 && cheatLength > 1 && key <= 57 && key >= 48)
        {
            cheatBuffer[cheatLength++] = (byte) (key - 48);
        }
        else if (key != 42 && key != 35)
        {
            cheatLength = 0;
            cheatBuffer = new byte[5];
            cheatActive = false;
        }
        switch (key)
        {
        case -5:
        case 53:
            fireKey = 1;
            break;
        case -4:
        case 54:
            turnKey = 1;
            break;
        case -3:
        case 52:
            turnKey = -1;
            break;
        case -2:
        case 56:
            throttleKey = -1;
            break;
        case -1:
        case 50:
            throttleKey = 1;
            break;
        // '#' also toggles sound: soundMode 1 becomes -5 and -1 becomes 5. updatePlayer then steps
        // the magnitude back to 1 while the label shows.
        case 35:
            if (Math.abs(soundMode) == 1)
            {
                soundMode = (byte) (-soundMode * 5);
            }
            if (soundLabel != null)
            {
                soundLabel = null;
            }
            updateSoundLabel();
            cheatLength = 1;
            cheatActive = false;
            cheatBuffer = new byte[5];
            break;
        case 42:
            if (cheatLength == 1)
            {
                cheatLength++;
                break;
            }
            if (cheatLength == 4)
            {
                cheatLength = 0;
                cheatActive = true;
                break;
            }
            cheatLength = 0;
            break;
        case 55:
            altitudeKey = -1;
            break;
        case 57:
            altitudeKey = 1;
            break;
        default:
            break;
        }
        turnCommand = turnKey;
        throttleCommand = throttleKey;
        altitudeCommand = altitudeKey;
        fireCommand = fireKey;
        // Any key that did not change cheatLength resets it, so the sequence keys must follow one
        // another directly.
        cheatLength = oldLength == cheatLength ? (byte) 0 : cheatLength;
        if (cheatActive && cheatBuffer != null)
        {
            // The two digits form a code that acts at once on the running level.
            int code = cheatBuffer[2] * 10 + cheatBuffer[3];
            cheatActive = false;
            switch (code)
            {
            // 11 sets the rescue count to the total, 12 zeroes the health of type 0/1 enemies, 13
            // of type 2, 22 jumps to the landing point, 55 and 89 deal damage, 95 adds one rescue
            // and 99 restores armor.
            case 11:
                rescuedCount = rescueTotal;
                return;
            case 12:
                for (int e = 0; e < enemyState.length; e++)
                {
                    if (enemyState[e][10] < 2)
                    {
                        enemyState[e][12] = 0;
                    }
                }
                break;
            case 13:
                for (int e = 0; e < enemyState.length; e++)
                {
                    if (enemyState[e][10] == 2)
                    {
                        enemyState[e][12] = 0;
                    }
                }
                break;
            case 22:
                camX = landingX << 8;
                camY = landingY << 8;
                return;
            case 55:
                damagePlayer(10);
                return;
            case 89:
                damagePlayer(250);
                return;
            case 94:
                return;
            case 95:
                rescuedCount++;
                hitFlash = -10;
                return;
            case 99:
                damagePlayer(-1);
                return;
            default:
                // Codes 0..2 restart the game at that chapter through the briefing. cheatActive
                // stays set, so the unload and load steps rebuild the level instead of resuming
                // it.
                if (code <= 2 && code >= 0)
                {
                    chapter = (byte) code;
                    gameInProgress = false;
                    levelInitialized = false;
                    nextScreen = 0;
                    cheatActive = true;
                }
                break;
            }
        }
    }

    // 主菜单按键
    private static void handleMenuKey(int key)
    {
        // Keys are ignored while a flip is running.
        if (menuAnimStep >= 0)
        {
            return;
        }
        menuPrevIndex = menuIndex;
        menuAnimStep = 12;
        switch (key)
        {
        case -6:
        case -5:
            // Menu items map directly to screen numbers 0..4. Setting menuPrevIndex to -1 holds
            // the switch until the closing flip has ended.
            nextScreen = menuIndex;
            menuPrevIndex = -1;
            if (menuIndex == 1)
            {
                // Continue resumes the retained or restored state when a game is in progress;
                // otherwise the level is built fresh.
                if (!gameInProgress)
                {
                    levelInitialized = false;
                    return;
                }
                levelInitialized = true;
                return;
            }
            if (menuIndex == 0)
            {
                // New game always starts at chapter 0 with a fresh level.
                chapter = 0;
                levelInitialized = false;
                return;
            }
            break;
        case -2:
        case 56:
            // Down and up wrap over the five items; animateMenu then skips item 1 when there is
            // nothing to continue.
            menuIndex = (byte) ((menuIndex + 1) % 5);
            asyncRepaint = true;
            break;
        case -1:
        case 50:
            menuIndex = (byte) ((menuIndex - 1 + 5) % 5);
            asyncRepaint = true;
            return;
        default:
            break;
        }
    }

    // 文字页面的滚动按键
    private static void handleScrollKey(int key)
    {
        // Sets the direction in which the run loop scrolls, 15 rows per pass; keyReleased clears
        // it.
        switch (key)
        {
        case -2:
        case 56:
            scrollDirection = -1;
            break;
        case -1:
        case 50:
            scrollDirection = 1;
            return;
        default:
            break;
        }
    }

    public final void keyPressed(int key)
    {
        // Keys count only when no switch is pending or running and the logo is gone.
        if (nextScreen == 111 && switchPhase == 111 && logoImage == null)
        {
            switch (screen)
            {
            case 0:
            case 1:
                // Once the mission has ended, keys are ignored until the results screen appears.
                if (endCountdown != 0)
                {
                    return;
                }
                switch (key)
                {
                case -7:
                    // The right soft key toggles between briefing 0 and flight 1.
                    nextScreen = (byte) (screen + 1 & 1);
                    return;
                case -6:
                    nextScreen = 110;
                    return;
                default:
                    if (screen != 0)
                    {
                        handleGameKey(key);
                        return;
                    }
                    handleScrollKey(key);
                    return;
                }
            case 2:
            case 3:
                handleScrollKey(key);
                if (key != -6 && key != -5)
                {
                    break;
                }
                nextScreen = 110;
                return;
            case 10:
                if (key == -6)
                {
                    // Left soft key on the results screen: a failure goes to 20, the last chapter
                    // goes to closing text 30, and otherwise the next chapter follows via 109,
                    // whose transition leads on to the briefing.
                    if (endCountdown < 0)
                    {
                        nextScreen = 20;
                        return;
                    }
                    if (chapter == 2)
                    {
                        chapter = 0;
                        nextScreen = 30;
                        return;
                    }
                    gameInProgress = false;
                    levelInitialized = false;
                    chapter++;
                    nextScreen = 109;
                    return;
                }
                handleScrollKey(key);
                return;
            case 20:
                // On screen 20, the right soft key restarts the chapter fresh and the left one
                // reloads the save and returns to the menu.
                if (key == -7)
                {
                    gameInProgress = false;
                    levelInitialized = false;
                    nextScreen = 1;
                    return;
                }
                if (key == -6)
                {
                    loadSavedGame();
                    nextScreen = 110;
                    return;
                }
                handleScrollKey(key);
                return;
            case 30:
            case 40:
                nextScreen = 110;
                return;
            case 100:
                return;
            case 110:
                handleMenuKey(key);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Clears held directions; releasing up or down also stops text scrolling.
     */
    public final void keyReleased(int key)
    {
        switch (key)
        {
        case -5:
        case 53:
            fireKey = 0;
            break;
        case -4:
        case -3:
        case 52:
        case 54:
            turnKey = 0;
            return;
        case -2:
        case -1:
        case 50:
        case 56:
            throttleKey = 0;
            scrollDirection = 0;
            return;
        case 49:
        case 51:
            turnKey = 0;
            return;
        case 55:
        case 57:
            altitudeKey = 0;
            return;
        default:
            break;
        }
    }

    public final void keyRepeated(int key)
    {
    }

    // 存档到RMS
    public static boolean saveGame()
    {
        // Writes chapter, sound mode and a progress flag. When a game is in progress it then
        // writes the player state, counters, fog colours and every level array with its lengths,
        // in the order loadSavedGame reads them.
        try
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(chapter);
                out.writeByte(soundMode);
                // 1 or -1; loadSavedGame treats any positive byte as in progress.
                out.writeByte(gameInProgress ? 1 : -1);
                if (gameInProgress)
                {
                    out.writeShort(heading);
                    out.writeInt(camX);
                    out.writeInt(camY);
                    out.writeShort(altitude);
                    out.writeInt(worldMaxX);
                    out.writeInt(worldMaxY);
                    out.writeInt(missionTimer);
                    out.writeShort(armor);
                    // These counts are written as single bytes, so they survive a round trip only
                    // up to 127.
                    out.writeByte(killTotal);
                    out.writeByte(rescueTotal);
                    out.writeByte(rescuedCount);
                    out.writeShort(score);
                    for (int f = 0; f < 2; f++)
                    {
                        for (int c = 0; c < 3; c++)
                        {
                            out.writeByte(fogColors[f][c]);
                        }
                    }
                    out.writeShort(enemyPos.length);
                    for (int i = 0; i < enemyPos.length; i++)
                    {
                        out.writeShort(enemyPos[i].length);
                        for (int j = 0; j < enemyPos[i].length; j++)
                        {
                            out.writeInt(enemyPos[i][j]);
                        }
                    }
                    out.writeShort(enemyState.length);
                    for (int i = 0; i < enemyState.length; i++)
                    {
                        out.writeShort(enemyState[i].length);
                        for (int j = 0; j < enemyState[i].length; j++)
                        {
                            out.writeShort(enemyState[i][j]);
                        }
                    }
                    out.writeShort(enemyRoutes.length);
                    for (int i = 0; i < enemyRoutes.length; i++)
                    {
                        out.writeShort(enemyRoutes[i].length);
                        for (int j = 0; j < enemyRoutes[i].length; j++)
                        {
                            out.writeByte(enemyRoutes[i][j]);
                        }
                    }
                    out.writeShort(objectSlots.length);
                    for (int i = 0; i < objectSlots.length; i++)
                    {
                        out.writeByte(objectSlots[i]);
                    }
                    out.writeShort(sceneryPos.length);
                    for (int i = 0; i < sceneryPos.length; i++)
                    {
                        out.writeShort(sceneryPos[i].length);
                        for (int j = 0; j < sceneryPos[i].length; j++)
                        {
                            out.writeInt(sceneryPos[i][j]);
                        }
                    }
                    out.writeShort(sceneryState.length);
                    for (int i = 0; i < sceneryState.length; i++)
                    {
                        out.writeShort(sceneryState[i].length);
                        for (int j = 0; j < sceneryState[i].length; j++)
                        {
                            out.writeShort(sceneryState[i][j]);
                        }
                    }
                    for (int i = 0; i < 6; i++)
                    {
                        out.writeShort(killCounts[i]);
                    }
                    // Only the current weapon's ammo count is saved; initWeapons supplies the rest
                    // on load.
                    out.writeShort(weapons[weaponIndex][1]);
                }
                recordData = bytes.toByteArray();
            }
            catch (IOException e)
            {
                return false;
            }
            // Any failure returns false and nothing is retried.
            return saveRecords(recordStoreName, recordData);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // 把记录写入RMS的第1条
    public static boolean saveRecords(String name, byte[] record)
    {
        // Keeps the save in record 1. An empty store gets its first record, which the record store
        // numbers 1, and later saves overwrite it.
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(record, 0, record.length);
                }
                else
                {
                    store.setRecord(1, record, 0, record.length);
                }
            }
            finally
            {
                // The store is closed even when writing fails.
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // 读取存档
    private static boolean loadSavedGame()
    {
        // Opens without creating, so a missing store or record throws and returns false.
        try
        {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            try
            {
                byte[] record = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                chapter = in.readByte();
                soundMode = in.readByte();
                if (in.readByte() > 0)
                {
                    gameInProgress = true;
                    heading = in.readShort();
                    camX = in.readInt();
                    camY = in.readInt();
                    altitude = in.readShort();
                    worldMaxX = in.readInt();
                    worldMaxY = in.readInt();
                    missionTimer = in.readInt();
                    armor = in.readShort();
                    killTotal = in.readByte();
                    rescueTotal = in.readByte();
                    rescuedCount = in.readByte();
                    score = in.readShort();
                    fogColors = new byte[2][3];
                    for (int f = 0; f < 2; f++)
                    {
                        for (int c = 0; c < 3; c++)
                        {
                            fogColors[f][c] = in.readByte();
                        }
                    }
                    enemyPos = new int[in.readShort()][];
                    for (int i = 0; i < enemyPos.length; i++)
                    {
                        short length = in.readShort();
                        enemyPos[i] = new int[length];
                        for (int j = 0; j < length; j++)
                        {
                            enemyPos[i][j] = in.readInt();
                        }
                    }
                    enemyState = new short[in.readShort()][];
                    for (int i = 0; i < enemyState.length; i++)
                    {
                        short length = in.readShort();
                        enemyState[i] = new short[length];
                        for (int j = 0; j < length; j++)
                        {
                            enemyState[i][j] = in.readShort();
                        }
                    }
                    enemyRoutes = new byte[in.readShort()][];
                    for (int i = 0; i < enemyRoutes.length; i++)
                    {
                        short length = in.readShort();
                        enemyRoutes[i] = new byte[length];
                        for (int j = 0; j < length; j++)
                        {
                            enemyRoutes[i][j] = in.readByte();
                        }
                    }
                    objectSlots = new byte[in.readShort()];
                    for (int i = 0; i < objectSlots.length; i++)
                    {
                        objectSlots[i] = in.readByte();
                    }
                    sceneryPos = new int[in.readShort()][];
                    for (int i = 0; i < sceneryPos.length; i++)
                    {
                        short length = in.readShort();
                        sceneryPos[i] = new int[length];
                        for (int j = 0; j < length; j++)
                        {
                            sceneryPos[i][j] = in.readInt();
                        }
                    }
                    sceneryState = new short[in.readShort()][];
                    for (int i = 0; i < sceneryState.length; i++)
                    {
                        short length = in.readShort();
                        sceneryState[i] = new short[length];
                        for (int j = 0; j < length; j++)
                        {
                            sceneryState[i][j] = in.readShort();
                        }
                    }
                    killCounts = new short[6];
                    for (int i = 0; i < 6; i++)
                    {
                        killCounts[i] = in.readShort();
                    }
                    // Scenery and projectile slots are reset to -1, so scenery is placed afresh
                    // and no missile survives; enemy slots keep their saved values.
                    sceneryCount = (byte) sceneryState.length;
                    initProjectileSlots();
                    for (int i = 0; i < objectSlots.length; i++)
                    {
                        if (i < sceneryCount + projectileSlots)
                        {
                            objectSlots[i] = -1;
                        }
                    }
                    // initWeapons resets both weapons, then the saved count replaces the current
                    // ammo.
                    initWeapons();
                    weapons[weaponIndex][1] = in.readShort();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // 程序主运行框架
    public final void run()
    {
        // Two optional logos are shown in turn before the loop: the first loaded by the
        // constructor, the second loaded here.
        if (logoImage != null)
        {
            try
            {
                repaint(0, 0, screenWidth, screenHeight);
                serviceRepaints();
                Thread.sleep(splashDelay);
            }
            catch (Exception e)
            {
            }
        }
        try
        {
            logoImage = Image.createImage("/logo_.png");
            splashDelay = 1500L;
        }
        catch (Exception e)
        {
            splashDelay = 0L;
        }
        if (logoImage != null)
        {
            try
            {
                repaint(0, 0, screenWidth, screenHeight);
                serviceRepaints();
                Thread.sleep(splashDelay);
            }
            catch (Exception e)
            {
            }
        }
        // Clearing logoImage lets keyPressed accept keys and makes paint call render.
        logoImage = null;
        lastFrameTime = 0L;
        // Reused as the pause on the splash screen.
        splashDelay = 2000L;
        while (running)
        {
            // Menus and text wait 50 ms per pass; switching and flight use 10 ms.
            long delay = 50L;
            if (!paused)
            {
                needRepaint = false;
                try
                {
                    // A request starts a switch only when menuPrevIndex is not -1, so a menu
                    // choice first finishes its closing flip; animateMenu then resets the value to
                    // 0.
                    if (nextScreen != 111 && menuPrevIndex != -1)
                    {
                        targetScreen = nextScreen;
                        nextScreen = 111;
                        switchPhase = 40;
                    }
                    if (switchPhase != 111)
                    {
                        needRepaint = true;
                        delay = 10L;
                        if (switchPhase == 40)
                        {
                            // Phase 40 completes in one pass: prepare the faded cells, free the
                            // old screen, load the new one, and step the loading bar in between.
                            fadeLoadingCells(4095);
                            stepLoadingBar();
                            unloadScreen(screen, targetScreen);
                            stepLoadingBar();
                            try
                            {
                                loadScreen(screen, targetScreen);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // Quitting ends the thread and the splash appears without a flip. Any
                            // other target captures both screens and starts the flip in phase 80.
                            switch (targetScreen)
                            {
                            case 4:
                                return;
                            case 100:
                                switchPhase = 111;
                                break;
                            default:
                                startTransition();
                                switchPhase = 80;
                                break;
                            }
                        }
                        else
                        {
                            // The offset starts at -18 and grows by 6: -12, -6, then 0 is skipped
                            // to 6 as the old screen turns into the new, then 12, 18, 24 clamped
                            // to 22, and 28 = stripWidth + 6 moves on to the next block.
                            transitionOffset += 6;
                            if (transitionOffset == 0)
                            {
                                transitionReverse = false;
                                transitionOffset += 6;
                            }
                            if (transitionOffset == stripWidth + 6)
                            {
                                transitionStrip++;
                                // After all 8 blocks the buffers are released; leaving screen 109
                                // then requests the briefing.
                                if (transitionStrip >= 8)
                                {
                                    switchPhase = 111;
                                    transitionStrip = 0;
                                    transitionFrom = null;
                                    transitionTo = null;
                                    transitionStrips = null;
                                    if (screen == 109)
                                    {
                                        nextScreen = 0;
                                    }
                                    System.gc();
                                }
                                else
                                {
                                    transitionOffset = 6;
                                    transitionReverse = false;
                                }
                            }
                            if (transitionOffset > stripWidth - 4)
                            {
                                transitionOffset = stripWidth;
                            }
                            // Rebuilt on every pass because the squeeze changes at every step.
                            if (switchPhase == 80)
                            {
                                buildTransitionStrips(transitionReverse);
                            }
                        }
                    }
                    if (switchPhase == 111)
                    {
                        switch (screen)
                        {
                        case 0:
                        case 2:
                        case 3:
                            delay = 50L;
                            if (scrollDirection != 0)
                            {
                                // Text is 15 rows per line, and scrollPos stays between textTop
                                // and textTop + 158 - textHeight. With 20 lines (300 rows) it
                                // ranges from 25 down to -117.
                                textHeight = (textLines.length - 1) * 15 + 15;
                                scrollPos += 15 * scrollDirection;
                                if (textTop - scrollPos < 0)
                                {
                                    scrollPos = (short) textTop;
                                }
                                else if (scrollPos + textHeight - textTop - textAreaHeight < 0)
                                {
                                    if (textHeight <= textAreaHeight)
                                    {
                                        scrollPos = (short) textTop;
                                    }
                                    else
                                    {
                                        scrollPos = (short) (textTop + textAreaHeight - textHeight);
                                    }
                                }
                                needRepaint = true;
                            }
                            break;
                        case 1:
                            delay = 10L;
                            // In flight each pass updates, collects sprites, clears and ray-casts
                            // the frame buffer, and adds the elapsed time to missionTimer.
                            if (endCountdown == 0)
                            {
                                updatePlayer();
                                collectVisibleObjects();
                                clearFrameBuffer();
                                renderTerrain();
                                long now = System.currentTimeMillis();
                                missionTimer += now - timePrev;
                                timePrev = now;
                                needRepaint = true;
                                break;
                            }
                            // After the mission ends, endCountdown moves one step toward 0 per
                            // pass; reaching ±1 requests the results screen.
                            if (Math.abs(endCountdown) == 1)
                            {
                                nextScreen = 10;
                                break;
                            }
                            endCountdown = (byte) (endCountdown < 0 ? endCountdown + 1 : endCountdown - 1);
                            break;
                        case 100:
                            repaint(0, 0, screenWidth, screenHeight);
                            serviceRepaints();
                            // Shows the splash, sleeps, then asks for the menu.
                            Thread.sleep(splashDelay);
                            nextScreen = 110;
                            break;
                        case 110:
                            if (animateMenu())
                            {
                                needRepaint = true;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    System.gc();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // asyncRepaint forces a repaint requested by key handlers even when nothing was
                // updated; nothing is painted while paused or stopping.
                if ((needRepaint || asyncRepaint) && running && !paused)
                {
                    asyncRepaint = false;
                    repaint(0, 0, screenWidth, screenHeight);
                    serviceRepaints();
                }
                if (screen == 1)
                {
                    // If the previous flight frame ended less than 20 ms ago, the sleep drops to 1
                    // ms.
                    if (lastFrameTime + 20L >= System.currentTimeMillis())
                    {
                        delay = 1L;
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
                // While the canvas is not shown the loop idles at 100 ms.
                delay = isShown() ? delay : 100L;
            }
            try
            {
                Thread.sleep(delay);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // 菜单翻转动画
    private static boolean animateMenu()
    {
        // Draws one step of the 10-cell flip and reports whether anything changed. menuAnimStep
        // goes 12, 8, 4, 0 and stops below 0, so a flip takes four passes.
        boolean changed = false;
        if (menuAnimStep >= 0)
        {
            for (int cell = 0; cell < 10; cell++)
            {
                // -1 (selection made) flips labels away to blank cells and -2 (opening) flips
                // blank cells to labels. Otherwise old and new labels swap, the split row moving
                // as menuAnimStep falls.
                if (menuPrevIndex == -1)
                {
                    drawMenuCell(cell, 0, 13 - menuAnimStep, menuIndex, false);
                    drawMenuCell(cell, 13 - menuAnimStep, 13, menuIndex, true);
                }
                else if (menuPrevIndex == -2)
                {
                    drawMenuCell(cell, 0, 13 - menuAnimStep, menuIndex, true);
                    drawMenuCell(cell, 13 - menuAnimStep, 13, menuIndex, false);
                }
                else if ((menuPrevIndex + 1) % 5 == menuIndex)
                {
                    // Moving forward grows the new label from the top over the old one; moving
                    // back draws the old label in the upper part instead.
                    drawMenuCell(cell, 0, 13 - menuAnimStep, menuIndex, true);
                    drawMenuCell(cell, 13 - menuAnimStep, 13, menuPrevIndex, true);
                }
                else
                {
                    drawMenuCell(cell, 0, menuAnimStep, menuPrevIndex, true);
                    drawMenuCell(cell, menuAnimStep, 13, menuIndex, true);
                }
            }
            changed = true;
        }
        else
        {
            // A finished closing flip turns -1 into 0, which lets run start the pending switch.
            if (menuPrevIndex == -1)
            {
                menuPrevIndex = 0;
            }
            // 没有存档时跳过“继续”选项
            if (menuIndex == 1 && !gameInProgress && chapter == 0)
            {
                // Item 1 is skipped when there is nothing to continue, by flipping once more in
                // the same direction.
                if ((menuPrevIndex + 1) % 5 == menuIndex)
                {
                    menuPrevIndex = menuIndex;
                    menuIndex = (byte) ((menuIndex + 1) % 5);
                }
                else
                {
                    menuPrevIndex = menuIndex;
                    menuIndex = (byte) ((menuIndex - 1 + 5) % 5);
                }
                menuAnimStep = 12;
            }
        }
        if (menuAnimStep >= 0)
        {
            menuAnimStep -= 4;
        }
        return changed;
    }

    /**
     * Fills rows from..to of a 13x13 cell by squeezing the cell image into to - from rows, with
     * step = 13 * 4096 / rows in 12-bit fixed point. Labels come from a sheet 60 pixels wide
     * holding six 10x13 glyphs per row; index 21 draws no label.
     */
    private static void drawMenuCell(int cell, int from, int to, int item, boolean withLabel)
    {
        int rows;
        if ((rows = to - from) == 0)
        {
            return;
        }
        int step = 53248 / rows;
        int source = 0;
        int labelStart = menuLabelIndices[item][cell] / 6 * 60 * 13 + menuLabelIndices[item][cell] % 6 * 10;
        int row = from;
        while (row < to)
        {
            int rowStart = 2 + 13 * row;
            System.arraycopy(menuCellPixels, 13 * (source >> 12), loadingCells[cell], 13 * row, 13);
            int labelRow;
            // Label row = source row - 1, drawn for source rows 2..12 at x 2..11, skipping pixels
            // equal to 4095.
            if (withLabel && menuLabelIndices[item][cell] != 21 && (labelRow = (source >> 12) - 1) > 0 && labelRow < 13)
            {
                int labelPos = labelStart + 60 * labelRow;
                for (int x = 0; x < 10; x++)
                {
                    if (menuLabelPixels[labelPos + x] != 4095)
                    {
                        loadingCells[cell][rowStart + x] = menuLabelPixels[labelPos + x];
                    }
                }
            }
            row++;
            source += step;
        }
    }

    // 按80%/20%混合生成加载条的颜色
    private static void fadeLoadingCells(int color)
    {
        // Each 4-bit channel becomes about 80% cell plus 20% colour (205 and 51 out of 256). With
        // colour 4095, a channel of 0 becomes 240 * 51 >> 8 = 47, keeping nibble 2.
        fadedCellPixels = new short[menuCellPixels.length];
        for (int p = 0; p < menuCellPixels.length; p++)
        {
            short pixel = menuCellPixels[p];
            short faded = (short) (((short) ((pixel >> 4 & 0xf0) * 205 + (color >> 4 & 0xf0) * 51 >> 8) & 0xf0) << 4
                    | (short) ((pixel >> 0 & 0xf0) * 205 + (color >> 0 & 0xf0) * 51 >> 8) & 0xf0
                    | ((short) ((pixel << 4 & 0xf0) * 205 + (color << 4 & 0xf0) * 51 >> 8) & 0xf0) >> 4);
            fadedCellPixels[p] = faded;
        }
    }

    // 推进加载进度条
    private static void stepLoadingBar()
    {
        // Acts only while loading into the briefing from outside flight, or into flight from the
        // menu. It fills the next of 10 cells with the faded colour and repaints, and the count
        // wraps to 0 after ten.
        if (targetScreen == 0 && screen != 1 || targetScreen == 1 && screen == 110)
        {
            if (loadingProgress < 10)
            {
                System.arraycopy(fadedCellPixels, 0, loadingCells[loadingProgress], 0, menuCellPixels.length);
                if (loadingProgress > 0)
                {
                    // Later steps repaint only the 138x13 bar at (20, 169).
                    SharkM3D.gameCanvas.repaint(20, 169, 138, 13);
                }
                else
                {
                    SharkM3D.gameCanvas.repaint(0, 0, screenWidth, screenHeight);
                }
                SharkM3D.gameCanvas.serviceRepaints();
                loadingProgress++;
                if (loadingProgress >= 10)
                {
                    loadingProgress = 0;
                }
            }
            else
            {
                loadingProgress = 0;
            }
        }
    }

    // 行列转置
    private static void transpose(short[] pixels, int size, int width, int height)
    {
        // result[p] = copy[p / height + (p % height) * width]. Called with (176, 208) it turns a
        // row-major screen into columns of 208; called with (26, 22) it turns columns of 26 into
        // rows of 22.
        short[] copy = new short[size];
        System.arraycopy(pixels, 0, copy, 0, size);
        for (int p = 0; p < size; p++)
        {
            pixels[p] = copy[p / height + p % height * width];
        }
    }

    // 截取新旧画面，开始切换动画
    private static void startTransition()
    {
        // Reads the current display as the old screen and renders the new screen into an
        // off-screen image. Both are stored as 12-bit colours in column-major order for
        // buildTransitionStrips.
        transitionFrom = new short[portSize];
        directGraphics.getPixels(transitionFrom, 0, screenWidth, 0, 0, screenWidth, screenHeight, 444);
        transpose(transitionFrom, portSize, screenWidth, screenHeight);
        Image image = null;
        try
        {
            image = Image.createImage(screenWidth, screenHeight);
        }
        catch (Exception e)
        {
        }
        DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        render(image.getGraphics(), imageGraphics);
        transitionTo = new short[portSize];
        imageGraphics.getPixels(transitionTo, 0, screenWidth, 0, 0, screenWidth, screenHeight, 444);
        transpose(transitionTo, portSize, screenWidth, screenHeight);
        transitionStrip = 0;
        // Starts at -18 with reverse set, so the old screen shrinks first.
        transitionOffset = (byte) (-stripWidth + 4);
        transitionReverse = true;
        System.gc();
        buildTransitionStrips(transitionReverse);
    }

    // 每帧更新直升机状态
    private static boolean updatePlayer()
    {
        // Applies one frame of control, movement, terrain following, enemies, projectiles and gun
        // hits, in that order; it returns true in every case.
        turnCommand = turnCommand == 0 ? turnKey : turnCommand;
        throttleCommand = throttleCommand == 0 ? throttleKey : throttleCommand;
        altitudeCommand = altitudeCommand == 0 ? altitudeKey : altitudeCommand;
        fireCommand = fireCommand == 0 ? fireKey : fireCommand;
        // Throttle moves one step per frame within 0..10 while up or down is held.
        if (throttleCommand > 0)
        {
            throttle = (byte) (throttle < 10 ? throttle + 1 : throttle);
        }
        else if (throttleCommand < 0)
        {
            throttle = (byte) (throttle > 0 ? throttle - 1 : throttle);
        }
        speed = speedSteps[throttle];
        // Speed tilts the view: 4 rows up per speed unit from the resting 40.
        horizonOffset = (short) (40 - (speed << 2));
        boolean hovering = speed == 0;
        byte currentSpeed = speed;
        if (fireCommand != 0)
        {
            // A shot needs no cooldown and at least 3 rounds, the 3 that fireWeapon removes; an
            // empty magazine starts reloading instead.
            if (fireCooldown == 0 && weapons[weaponIndex][1] >= 3)
            {
                fireWeapon();
                recoil = 6;
            }
            else if (weapons[weaponIndex][1] == 0)
            {
                reloading = true;
            }
        }
        // Reloading adds one round per frame until the count equals the maximum.
        if (reloading)
        {
            weapons[weaponIndex][1]++;
            if (weapons[weaponIndex][1] == weapons[weaponIndex][0])
            {
                reloading = false;
            }
        }
        if (recoil != 0)
        {
            recoil--;
            // Recoil lowers the view by 3 rows on every other frame for 6 frames.
            if ((recoil & 1) == 0)
            {
                horizonOffset += 3;
            }
        }
        if (turnCommand != 0)
        {
            // Right turns reduce heading. dTurn ramps from 2 to 10 degrees per frame while held,
            // so a single wrap is enough.
            heading += turnCommand > 0 ? -dTurn : dTurn;
            heading = heading >= 360 ? heading - 360 : heading < 0 ? heading + 360 : heading;
            skyHeading = (short) heading;
            compassIndex = (byte) (16 - ((heading << 9) / 45 + 128 >> 8 & 0xf) & 0xf);
        }
        if (currentSpeed != 0)
        {
            // With 12-bit sine, speed 1 at heading 0 moves 4096 >> 4 = 256 camera units per frame,
            // one object unit.
            int dx = currentSpeed * cos(heading) >> 4;
            int dy = -currentSpeed * sin(heading) >> 4;
            int newX = camX + dx;
            int newY = camY + dy;
            // Each axis is checked separately, so the craft slides along a world edge while the
            // warning shows for 5 frames.
            if (newX > worldMaxX || newX < 0)
            {
                newX = camX;
                messageTimer = 5;
                messageText = getMessage(2);
            }
            camX = newX;
            if (newY > worldMaxY || newY < 0)
            {
                newY = camY;
                messageTimer = 5;
                messageText = getMessage(2);
            }
            camY = newY;
        }
        if (messageTimer != 0)
        {
            messageTimer--;
        }
        if (altitudeCommand != 0)
        {
            altitude = (short) (altitudeCommand < 0 ? altitude + 8 : altitude - 8);
        }
        // 检查机头前后两点的地面高度
        int offsetX = cos(360 - heading) >> 5;
        // Ground is sampled 4096 >> 5 = 128 units ahead of and behind the nose, each sample capped
        // at 190, and altitude is adjusted after each one.
        int offsetY = sin(360 - heading) >> 5;
        groundHeight = terrainHeight(camX + offsetX, camY + offsetY);
        groundHeight = groundHeight > 190 ? 190 : groundHeight;
        adjustAltitude();
        groundHeight = terrainHeight(camX - offsetX, camY - offsetY);
        groundHeight = groundHeight > 190 ? 190 : groundHeight;
        adjustAltitude();
        // 220 is the lowest position allowed.
        if (altitude > 220)
        {
            altitude = 220;
        }
        updateEnemies();
        // While cooling down the ammo icon blinks, toggling every second frame.
        if (fireCooldown != 0)
        {
            if ((fireCooldown & 1) == 0)
            {
                ammoIconVisible = !ammoIconVisible;
            }
            fireCooldown--;
        }
        else
        {
            ammoIconVisible = true;
        }
        if (turnCommand != 0)
        {
            dTurn = (byte) (dTurn >= 10 ? 10 : dTurn + 1);
            // Roll builds up only while moving; hovering turns leave the horizon level.
            if (!hovering)
            {
                rollLeft = (short) (turnCommand < 0 ? rollLeft - 2 : rollLeft + 2);
                rollRight = (short) (turnCommand < 0 ? rollRight + 2 : rollRight - 2);
                rollRight = rollRight > 15 ? 15 : rollRight < -15 ? -15 : rollRight;
                rollLeft = rollLeft > 15 ? 15 : rollLeft < -15 ? -15 : rollLeft;
                updateRollOffsets();
            }
        }
        else
        {
            dTurn = 2;
            // Without turning, roll halves toward 0 each frame and values of 1 or -1 snap to 0.
            rollLeft = (short) (Math.abs(rollLeft) > 1 ? rollLeft - (rollLeft >> 1) : 0);
            rollRight = (short) (Math.abs(rollRight) > 1 ? rollRight - (rollRight >> 1) : 0);
            updateRollOffsets();
        }
        // A running hit or rescue flash delays the armor check; armor at 0 afterwards starts the
        // 20-pass failure countdown.
        if (hitFlash != 0)
        {
            hitFlash = hitFlash > 0 ? (byte) (hitFlash - 1) : (byte) (hitFlash + 1);
        }
        else if (armor <= 0)
        {
            armor = 0;
            endCountdown = -20;
            messageText = getMessage(0);
        }
        // The explosion advances one frame per update and frees its slot after four.
        if (explosion != null && objectSlots[sceneryCount + projectileSlots - 1] != -1)
        {
            explosion[10]++;
            if (explosion[10] >= 4)
            {
                objectSlots[sceneryCount + projectileSlots - 1] = -1;
                explosionPending = false;
            }
        }
        updateProjectiles();
        // A gun shot tests the screen centre (88, 55) with 20-pixel margins against the nearest
        // visible enemy.
        if (gunFired != -1)
        {
            int hit;
            if ((hit = hitTest(rayCount, 55, -1, 20, 20)) != -1)
            {
                explodeEnemy(hit);
                // Gives the destroyed enemy its flash tint.
                enemyState[hit][15] = 3840;
            }
            gunFired = -1;
        }
        if (soundLabel != null)
        {
            // The sound label stays until soundMode's magnitude has counted back to 1.
            soundMode = (byte) (Math.abs(soundMode) > 1 ? soundMode + (soundMode > 0 ? -1 : 1) : soundMode);
            if (Math.abs(soundMode) <= 1)
            {
                soundLabel = null;
            }
        }
        // Commands last one frame and are cleared here; held keys reapply them next frame.
        turnCommand = 0;
        throttleCommand = 0;
        altitudeCommand = 0;
        fireCommand = 0;
        return true;
    }

    // 根据地面高度调整飞行高度
    private static void adjustAltitude()
    {
        // Moving: within altitudeSteps[throttle] of the ground it rises by a quarter of that step,
        // and more than eight steps above the ground it sinks 8. Hovering: it stays at least 8
        // above the ground and at most eight steps above.
        if (speed != 0)
        {
            if (altitude + altitudeSteps[throttle] > groundHeight)
            {
                altitude -= altitudeSteps[throttle] >> 2;
                return;
            }
            if (altitude + (altitudeSteps[throttle] << 3) < groundHeight)
            {
                altitude += 8;
            }
        }
        else
        {
            if (altitude > groundHeight - 8)
            {
                altitude = (short) (groundHeight - 8);
                return;
            }
            if (altitude + (altitudeSteps[throttle] << 3) < groundHeight)
            {
                altitude = (short) (groundHeight - (altitudeSteps[throttle] << 3));
            }
        }
    }

    // 按侧倾角计算每列的地平线偏移
    private static void updateRollOffsets()
    {
        // Linear interpolation in 12-bit fixed point across the 88 columns using
        // reciprocalTable[88] = 47. rollLeft -10 and rollRight 10 give step 941 and offsets from
        // -10 at column 0 to 9 at column 87.
        int delta;
        int step = (delta = (rollRight - rollLeft) * reciprocalTable[rayCount]) > 0 ? delta + 1 : delta;
        int value = rollLeft << 12;
        for (int c = 0; c < rayCount; c++)
        {
            rollOffsets[c] = value >> 12;
            value += step;
        }
    }

    /**
     * Chapter 0 needs every hostage rescued, chapter 1 every type 0/1 enemy at zero health, and
     * chapter 2 every type 2 enemy at zero health. Ending also needs the camera within 10 units of
     * the landing point.
     */
    private static boolean checkMissionComplete()
    {
        boolean nearLanding = false;
        boolean complete = false;
        if (Math.abs(landingX - (camX >> 8)) <= 10 && Math.abs(landingY - (camY >> 8)) <= 10)
        {
            nearLanding = true;
        }
        switch (chapter)
        {
        case 0:
            complete = rescuedCount == rescueTotal;
            break;
        case 1:
            complete = true;
            for (int e = 0; e < enemyState.length; e++)
            {
                if (enemyState[e][10] <= 1 && enemyState[e][12] > 0)
                {
                    complete = false;
                    break;
                }
            }
            break;
        case 2:
            complete = true;
            for (int e = 0; e < enemyState.length; e++)
            {
                if (enemyState[e][10] == 2 && enemyState[e][12] > 0)
                {
                    complete = false;
                    break;
                }
            }
            break;
        default:
            break;
        }
        // Nothing is announced while the gun is cooling down.
        if (fireCooldown == 0)
        {
            // Success starts a positive 20-pass countdown to the results; completion away from the
            // landing point shows a one-time hint.
            if (nearLanding && complete)
            {
                endCountdown = 20;
                objectiveAnnounced = false;
                messageText = getMessage(1);
                needRepaint = true;
            }
            else if (complete && !objectiveAnnounced)
            {
                messageTimer = 5;
                objectiveAnnounced = true;
                messageText = getMessage(4);
            }
        }
        return complete;
    }

    /**
     * Advances active missiles. Player missiles test for hits and ground contact; enemy missiles
     * hit the player within 16 units or expire after their lifetime.
     */
    private static void updateProjectiles()
    {
        if (projectileState != null && projectilePos != null && objectSlots != null)
        {
            for (int p = 0; p < projectileState.length; p++)
            {
                if (objectSlots[p + sceneryCount] != -1)
                {
                    if (p < 2)
                    {
                        // 玩家的导弹
                        int hit;
                        // Player missiles test sprites at their own screen position with 5 and 20
                        // pixel margins, and only against enemies at a similar depth.
                        if ((hit = hitTest(projectileState[p][9], projectileState[p][8], p, 5, 20)) != -1)
                        {
                            explodeEnemy(hit);
                            objectSlots[sceneryCount + p] = -1;
                            return;
                        }
                        short ground;
                        // Reaching the ground, or the end of its life, pins the missile to the
                        // ground height, and it explodes there.
                        if ((ground = terrainHeight(projectilePos[p][0], projectilePos[p][1])) < projectileState[p][2]
                                || projectileState[p][12] >= projectileState[p][1] - 1)
                        {
                            projectileState[p][2] = ground;
                        }
                        if (projectileState[p][2] == ground)
                        {
                            explodeProjectile(p);
                            objectSlots[sceneryCount + p] = -1;
                            return;
                        }
                    }
                    else if (projectileState[p][3] < 16 && projectileState[p][3] != -1)
                    {
                        // A distance of 0..15 from the last view pass counts as a hit; -1 means
                        // not seen yet.
                        objectSlots[sceneryCount + p] = -1;
                        damagePlayer(10);
                    }
                    else if (projectileState[p][12] > projectileState[p][1])
                    {
                        objectSlots[sceneryCount + p] = -1;
                    }
                    // Positions advance by the stored steps, and height only when a height step is
                    // set.
                    projectileState[p][12]++;
                    projectilePos[p][0] += projectileState[p][13];
                    projectilePos[p][1] += projectileState[p][10];
                    if (projectileState[p][11] != -1)
                    {
                        projectileState[p][2] += projectileState[p][11];
                    }
                }
            }
        }
    }

    // 命中检测，返回被摧毁的敌人索引
    private static int hitTest(int x, int y, int projectile, int rangeX, int rangeY)
    {
        // Walks visibleOrder from nearest to farthest (it is sorted farthest first) and damages
        // the first non-marker enemy whose sprite box, widened by rangeX and rangeY, contains (x,
        // y). Returns that enemy's index only if its health reached 0, otherwise -1.
        short projectileDistance;
        if (projectile != -1)
        {
            projectileDistance = projectileState[projectile][3];
        }
        else
        {
            projectileDistance = -1;
        }
        byte destroyed = -1;
        for (int v = visibleOrder.length - 1; v >= 0; v--)
        {
            if (visibleOrder[v] != -1 && objectSlots[visibleOrder[v]] != -1 && visibleOrder[v] >= sceneryCount + projectileSlots)
            {
                byte e = objectSlots[visibleOrder[v]];
                if (enemyState[e][10] != 4)
                {
                    int left = enemyState[e][9] - (enemyState[e][6] >> 1);
                    short top = enemyState[e][8];
                    // Missiles also require the enemy's distance within 16 of their own; the gun
                    // (projectile -1) skips that check.
                    if ((-1 == projectileDistance || Math.abs(enemyState[e][3] - projectileDistance) <= 16) && left < x + rangeX
                            && left + enemyState[e][6] > x - rangeX && top - rangeY < y && top + enemyState[e][7] + rangeY > y)
                    {
                        enemyState[e][12] -= weapons[weaponIndex][3];
                        enemyState[e][13] = 0;
                        if (enemyState[e][12] <= 0)
                        {
                            destroyed = e;
                            explosionPending = true;
                            enemyState[e][12] = 0;
                            // Enemies already destroyed (status 3) add no score and no kill.
                            if (enemyState[e][14] != 3)
                            {
                                killCounts[enemyState[e][10]]++;
                                killTotal++;
                                score += enemyTypeStats[enemyState[e][10]][2];
                            }
                            // A hostage whose health reaches zero gets animation counter 4, which
                            // frameCycle maps to frame 3.
                            if (enemyState[e][10] == 5)
                            {
                                enemyState[e][4] = 4;
                            }
                        }
                        // Status 2 starts the hit flash in updateEnemies.
                        enemyState[e][14] = 2;
                        return destroyed;
                    }
                }
            }
        }
        return destroyed;
    }

    /**
     * Places the explosion at the enemy and activates its slot. Only one explosion exists, so a
     * new one replaces any that is running.
     */
    private static void explodeEnemy(int enemy)
    {
        explosion = new short[12];
        explosion[0] = (short) enemyPos[enemy][0];
        explosion[1] = (short) enemyPos[enemy][1];
        explosion[10] = 0;
        explosion[2] = enemyState[enemy][2];
        objectSlots[projectileSlots + sceneryCount - 1] = 0;
    }

    /**
     * Uses the missile's position in object units, its camera units shifted right by 8.
     */
    private static void explodeProjectile(int projectile)
    {
        explosion = new short[12];
        explosion[10] = 0;
        short height = projectileState[projectile][2];
        explosion[0] = (short) (projectilePos[projectile][0] >> 8);
        explosion[1] = (short) (projectilePos[projectile][1] >> 8);
        explosion[2] = projectileState[projectile][2];
        if (height >= 189)
        {
            explosion[11] = 1;
        }
        objectSlots[projectileSlots + sceneryCount - 1] = 0;
    }

    // 更新敌人、人质和降落点
    private static void updateEnemies()
    {
        // Each frame averages the four active type 4 markers into the landing point, runs hit
        // flashes, hostage pickups, enemy firing and movement, and lets dead enemies fall.
        landingX = 0;
        landingY = 0;
        int landingPoints = 0;
        int[] move = new int[3];
        for (int e = 0; e < enemyState.length; e++)
        {
            if (objectSlots[sceneryCount + projectileSlots + e] != -1)
            {
                short[] state;
                if ((state = enemyState[e])[10] == 4)
                {
                    landingX += enemyPos[e][0];
                    landingY += enemyPos[e][1];
                    // Mission completion is checked only after the fourth marker has been added.
                    if (++landingPoints == 4)
                    {
                        landingX >>= 2;
                        landingY >>= 2;
                        checkMissionComplete();
                    }
                }
                else
                {
                    // Status 2 flashes: the counter runs 0..3 with the tint on odd values. After
                    // four frames the enemy returns to status 1 or, with no health left, becomes
                    // status 3; a destroyed hostage fails the mission.
                    if (state[14] != 1)
                    {
                        if (state[14] == -1)
                        {
                            continue;
                        }
                        if (state[14] != 3)
                        {
                            // 受击闪烁
                            state[13] = (short) (state[13] + 1 & 3);
                            if ((state[13] & 1) == 0)
                            {
                                state[15] = -1;
                            }
                            else
                            {
                                state[15] = 3840;
                            }
                            if (state[13] == 0)
                            {
                                if (state[12] <= 0)
                                {
                                    state[14] = 3;
                                    state[15] = -1;
                                    if (state[10] == 5)
                                    {
                                        endCountdown = -20;
                                        messageText = getMessage(0);
                                    }
                                }
                                else
                                {
                                    state[14] = 1;
                                }
                            }
                        }
                    }
                    if (state[10] == 5 && state[14] == 1)
                    {
                        state[4] = (short) ((state[4] + 1) % 4);
                        // Hostages within 26 units and 20 height of the craft are picked up;
                        // between 26 and 49 units a hint shows.
                        if (state[3] != -1 && state[3] < 50)
                        {
                            if (state[3] < 26)
                            {
                                if (rescuedCount < rescueTotal && Math.abs(enemyState[e][2] - altitude) < 20)
                                {
                                    rescuedCount++;
                                    objectSlots[sceneryCount + projectileSlots + e] = -1;
                                    hitFlash = -10;
                                    if (rescuedCount == rescueTotal)
                                    {
                                        messageTimer = 5;
                                        messageText = getMessage(4);
                                    }
                                }
                            }
                            else
                            {
                                messageTimer = 5;
                                messageText = getMessage(3);
                            }
                        }
                    }
                    // Type 2 enemies hold the player's altitude.
                    if (state[10] == 2 && state[14] == 1)
                    {
                        state[2] = altitude;
                    }
                    if (state[10] == 2 || state[10] == 3)
                    {
                        if (state[14] == 1)
                        {
                            // Fires every 21 frames when closer than 297 units and its missile
                            // slot is free.
                            if (state[0] >= 20)
                            {
                                state[0] = 0;
                                if (state[3] < 297 && objectSlots[sceneryCount + e + 2] == -1)
                                {
                                    launchEnemyMissile((byte) e, state[2]);
                                }
                            }
                            else
                            {
                                state[0]++;
                            }
                        }
                        if (state[12] > 0)
                        {
                            move[0] = enemyPos[e][0];
                            move[1] = enemyPos[e][1];
                            move[2] = state[5];
                            // Type 3 turns toward bearing + 180, the direction from the enemy to
                            // the camera, one step per frame.
                            if (state[10] == 3)
                            {
                                turnTowards(move, (short) (16 - (((state[11] + 180) % 360 << 9) / 45 + 128 >> 8 & 0xf) & 0xf));
                                state[5] = (short) move[2];
                            }
                            else
                            {
                                // 沿航线飞行
                                byte[] route;
                                // Routes are (count, direction) pairs. The enemy first turns to
                                // the pair's direction, then moves 10 units per frame, count
                                // times, before taking the next pair, wrapping at the end.
                                if ((route = enemyRoutes[enemyPos[e][2]]).length >= 4 || state[16] < route.length)
                                {
                                    if (state[17] < route[state[16]])
                                    {
                                        if (state[5] == route[state[16] + 1])
                                        {
                                            state[17]++;
                                            moveInDirection((byte) state[5], move, 10);
                                            enemyPos[e][0] = move[0];
                                            enemyPos[e][1] = move[1];
                                        }
                                        else
                                        {
                                            turnTowards(move, route[state[16] + 1]);
                                            state[5] = (short) move[2];
                                        }
                                    }
                                    else
                                    {
                                        state[17] = 0;
                                        state[16] = (short) ((state[16] + 2) % route.length);
                                    }
                                }
                            }
                        }
                        else if (enemyState[e][12] == 0)
                        {
                            // 被击毁后坠落
                            enemyState[e][2] += 8;
                            // A zero-health enemy falls 8 per frame until it reaches the ground,
                            // where health -1 ends the fall.
                            short ground = terrainHeight(enemyPos[e][0] << 8, enemyPos[e][1] << 8);
                            if (enemyState[e][2] > ground)
                            {
                                enemyState[e][2] = ground;
                                enemyState[e][12] = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    // 向目标方向转动一格（8方向）
    private static void turnTowards(int[] state, short target)
    {
        // Directions are even values 0..14 in the last array slot, and odd targets round down. It
        // turns +2 if the target is 1..3 steps clockwise, else -2: from 0 toward 12 needs 4 steps,
        // so it turns to 14.
        int last = state.length - 1;
        if (target != -1)
        {
            short even;
            if ((even = (short) (target >> 1 << 1)) == state[last])
            {
                return;
            }
            int dir = state[last];
            int steps = 0;
            while (dir != even)
            {
                dir = dir + 2 & 0xf;
                if (++steps >= 4)
                {
                    break;
                }
            }
            if (steps >= 4)
            {
                state[last] = state[last] - 2 & 0xf;
                return;
            }
            state[last] = state[last] + 2 & 0xf;
            return;
        }
        // Without a target (-1) it keeps turning clockwise.
        state[last] = state[last] + 2 & 0xf;
    }

    /**
     * 0 is +x, 4 +y, 8 -x and 12 -y; the even values between are diagonals moving both axes by
     * distance, and odd values move nothing.
     */
    private static void moveInDirection(byte direction, int[] pos, int distance)
    {
        switch (direction)
        {
        case 0:
            pos[0] += distance;
            return;
        case 2:
            pos[1] += distance;
            pos[0] += distance;
            return;
        case 4:
            pos[1] += distance;
            return;
        case 6:
            pos[0] -= distance;
            pos[1] += distance;
            return;
        case 8:
            pos[0] -= distance;
            return;
        case 10:
            pos[1] -= distance;
            pos[0] -= distance;
            return;
        case 12:
            pos[1] -= distance;
            return;
        case 14:
            pos[1] -= distance;
            pos[0] += distance;
            break;
        default:
            break;
        }
    }

    /**
     * Starts the cooldown, marks a gun shot for updatePlayer's hit test, plays the sound when
     * soundMode is positive, and removes 3 rounds, repainting the ammo area after each.
     */
    private static void fireWeapon()
    {
        fireCooldown = (byte) weapons[weaponIndex][2];
        if (weaponIndex == 0)
        {
            gunFired = 0;
            if (soundMode > 0)
            {
                try
                {
                    firePlayer.start();
                }
                catch (Exception e)
                {
                }
            }
        }
        for (int i = 0; i < 3; i++)
        {
            weapons[weaponIndex][1]--;
            SharkM3D.gameCanvas.repaint(6, 2, 35, 15);
            SharkM3D.gameCanvas.serviceRepaints();
        }
    }

    // 玩家受伤（-1表示恢复满装甲）
    private static void damagePlayer(int amount)
    {
        // -1 restores full armor without vibration. Other amounts are subtracted, clamped at 0,
        // start the 10-frame flash and vibrate.
        if (amount == -1)
        {
            armor = 255;
        }
        else
        {
            armor -= amount;
            hitFlash = 10;
            if (armor < 0)
            {
                armor = 0;
            }
            try
            {
                DeviceControl.startVibra(100, 200L);
            }
            catch (Exception e)
            {
            }
        }
        // The red nibble is (255 - armor) >> 4 and the green nibble armor >> 4, so full armor
        // gives 0xF0F0 and zero armor 0xFF00.
        armorColor = (short) (0xf000 | (255 - armor >> 4 & 0xf) << 8 | (armor >> 4 & 0xf) << 4);
    }

    // 根据观察角度和朝向求精灵帧
    private static byte spriteFrame(int angle, int direction)
    {
        // Angle and direction are both in 16ths of a turn: the angle becomes a sector as for
        // compassIndex, and the result is (8 - (direction - sector)) mod 16. Direction 0 seen at
        // angle 90 (sector 12) gives frame 4; frames above 8 are drawn mirrored as 16 - frame.
        return (byte) (24 - (direction - (16 - ((angle << 9) / 45 + 128 >> 8) & 0xf & 0xf) & 0xf) & 0xf);
    }

    // 在视野附近随机放置景物
    private static void placeScenery(int index, boolean fillArea)
    {
        // Picks a random spot around the camera for scenery slot index. With fillArea false, the
        // spot lies 198 to 214 units out or is pushed to the edge of the visible square.
        int range = 198;
        if (!fillArea)
        {
            range += 16;
        }
        int camCellX = camX >> 8;
        int camCellY = camY >> 8;
        int offsetX;
        // Offsets lean toward the side where both view endpoints lie, and take either sign when
        // the endpoints straddle the camera.
        if (rightX > camX && leftX > camX)
        {
            offsetX = randomInt(range);
        }
        else if (rightX < camX && leftX < camX)
        {
            offsetX = -randomInt(range);
        }
        else
        {
            offsetX = randomSigned(range);
        }
        int offsetY;
        if (rightY > camY && leftY > camY)
        {
            offsetY = randomInt(range);
        }
        else if (rightY < camY && leftY < camY)
        {
            offsetY = -randomInt(range);
        }
        else
        {
            offsetY = randomSigned(range);
        }
        // Below throttle 2 the lean is reversed.
        if (throttle < 2)
        {
            offsetX = -offsetX;
            offsetY = -offsetY;
        }
        int x = camCellX + offsetX;
        int y = camCellY + offsetY;
        int absX = Math.abs(offsetX);
        int absY = Math.abs(offsetY);
        // A point inside the ±198 square moves to the square's edge along its larger offset; when
        // both offsets are equal both axes shift.
        if (!fillArea && absX < 198 && absY < 198)
        {
            if (absX > absY)
            {
                int edge = offsetX > 0 ? 198 : -198;
                x = (camX >> 8) + edge;
            }
            else if (absX < absY)
            {
                int edge = offsetY > 0 ? 198 : -198;
                y = (camY >> 8) + edge;
            }
            else
            {
                x = (camX >> 8) + 198 + offsetX;
                y = (camY >> 8) + 198 + offsetY;
            }
        }
        short ground = terrainHeight(x << 8, y << 8);
        boolean blocked = false;
        for (int s = 0; s < sceneryCount; s++)
        {
            if (objectSlots[s] != -1)
            {
                int dx = Math.abs(sceneryPos[s][0] - x);
                int dy = Math.abs(sceneryPos[s][1] - y);
                if (dx < 16 && dy < 16 && s != index)
                {
                    blocked = true;
                    break;
                }
            }
        }
        // Accepted only on ground below 190 and at least 16 units from every other active scenery;
        // otherwise the slot stays empty and a later collect pass tries again.
        if (ground < 190 && !blocked)
        {
            sceneryPos[index][0] = x;
            sceneryPos[index][1] = y;
            sceneryPos[index][2] = randomInt(5);
            objectSlots[index] = (byte) index;
            sceneryState[index][2] = terrainHeight(sceneryPos[index][0] << 8, sceneryPos[index][1] << 8);
            sceneryState[index][3] = -1;
            sceneryState[index][4] = sceneryWidths[sceneryPos[index][2]];
            sceneryState[index][5] = sceneryHeights[sceneryPos[index][2]];
            sceneryState[index][6] = -1;
            sceneryState[index][7] = -1;
            sceneryState[index][8] = -1;
            sceneryState[index][9] = -1;
            sceneryState[index][10] = (short) sceneryPos[index][2];
            sceneryState[index][11] = -1;
            return;
        }
        objectSlots[index] = -1;
    }

    // 找出视野内的物体并按距离排序
    private static void collectVisibleObjects()
    {
        // For every active slot, computes bearing and distance from the camera. For objects inside
        // the 60-degree view and 198 units it also computes screen column, depth and sprite size,
        // then sorts the drawable list farthest first.
        hasVisibleObjects = false;
        // Buffers are allocated once and reused, and the clip arrays are cleared every frame.
        objectDepth = objectDepth == null ? new int[objectSlots.length] : objectDepth;
        visibleOrder = visibleOrder == null ? new byte[objectSlots.length] : visibleOrder;
        enemyClip = enemyClip == null ? new short[enemyState.length][] : enemyClip;
        sceneryClip = sceneryClip == null ? new short[sceneryCount][] : sceneryClip;
        int[] distances = new int[objectSlots.length];
        for (int s = 0; s < visibleOrder.length; s++)
        {
            visibleOrder[s] = -1;
            distances[s] = -1;
            objectDepth[s] = 0;
            if (s < enemyState.length)
            {
                enemyClip[s] = null;
            }
            if (s < sceneryCount)
            {
                sceneryClip[s] = null;
            }
        }
        // The view spans heading ±30. A left edge below 0 shifts both edges up by 360, and
        // wrapAngle marks how far the right edge passes 360, so bearings below it count as above
        // 360.
        int leftAngle = heading - 30;
        int rightAngle = heading + 30;
        int screenX = 0;
        byte wrapAngle = 0;
        int camCellX = camX >> 8;
        int camCellY = camY >> 8;
        if (leftAngle < 0)
        {
            leftAngle += 360;
            rightAngle += 360;
        }
        if (rightAngle > 360)
        {
            wrapAngle = (byte) (rightAngle - 360);
        }
        int visibleCount = 0;
        for (int s = 0; s < objectSlots.length; s++)
        {
            // Empty enemy slots get distance -1, which hides them from the radar; empty scenery
            // slots are refilled before being processed.
            if (objectSlots[s] == -1)
            {
                if (s >= sceneryCount)
                {
                    if (s >= sceneryCount + projectileSlots)
                    {
                        enemyState[s - sceneryCount - projectileSlots][3] = -1;
                    }
                    continue;
                }
                // fillArea is true during a screen switch, so new scenery may appear anywhere
                // nearby rather than only at the edge.
                placeScenery(s, targetScreen != screen);
            }
            // 0-景物，1-导弹，2-敌人，3-爆炸
            int kind;
            int index;
            short[] state;
            int[] pos;
            if (s < sceneryCount)
            {
                kind = 0;
                index = s;
                state = sceneryState[index];
                pos = sceneryPos[index];
            }
            else if (s < sceneryCount + projectileSlots - 1)
            {
                kind = 1;
                index = s - sceneryCount;
                state = projectileState[index];
                pos = projectilePos[index];
            }
            else if (s == sceneryCount + projectileSlots - 1)
            {
                kind = 3;
                index = 0;
                state = explosion;
                pos = new int[]{explosion[0], explosion[1]};
            }
            else
            {
                kind = 2;
                index = s - sceneryCount - projectileSlots;
                state = enemyState[index];
                pos = enemyPos[index];
                if (state[14] == -1)
                {
                    continue;
                }
            }
            int width = -1;
            int objX;
            int objY;
            if (kind == 1)
            {
                objX = pos[0] >> 8;
                objY = pos[1] >> 8;
            }
            else
            {
                objX = pos[0];
                objY = pos[1];
            }
            int dx = objX - camCellX;
            int dy = camCellY - objY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // Objects outside the 216-unit box are skipped, except enemies, which keep a distance
            // up to 3456 for the radar; type 4 markers are never skipped here.
            if (absX <= 216 && absY <= 216)
            {
                // An object exactly at the camera's position is skipped.
                if (absX == 0 && absY == 0)
                {
                    continue;
                }
            }
            else
            {
                if (kind == 0)
                {
                    placeScenery(s, false);
                }
                if (kind != 2 || (absX > 3456 || absY > 3456) && state[10] != 4)
                {
                    state[3] = -1;
                    continue;
                }
            }
            // Bearing comes from the atan table using the smaller over the larger axis, then is
            // folded into 0..359 by the signs of dx and dy; dy is positive toward smaller y.
            int angle;
            if (absX >= absY)
            {
                int ratio = (absY << 10) / absX;
                angle = atanValue[ratio];
            }
            else
            {
                int ratio = (absX << 10) / absY;
                angle = 90 - atanValue[ratio];
            }
            if (dy < 0)
            {
                if (dx < 0)
                {
                    angle += 180;
                }
                else
                {
                    angle = 360 - angle;
                }
            }
            else if (dx < 0)
            {
                angle = 180 - angle;
            }
            if (angle < wrapAngle)
            {
                angle += 360;
            }
            int remainder;
            int distance;
            // Distance divides dy by sin when the bearing is 15..165 degrees from the x axis and
            // dx by cos otherwise, so the divisor stays well away from zero.
            if ((remainder = angle % 180) > 15 && remainder < 165)
            {
                distance = Math.abs((dy << 12) / sin(angle));
            }
            else
            {
                distance = Math.abs((dx << 12) / cos(angle));
            }
            // Drawable means within 5 degrees beyond the view edges and between 2 and 198 units
            // away.
            if (angle >= leftAngle - 5 && angle <= rightAngle + 5 && distance <= 198 && distance > 1)
            {
                hasVisibleObjects = true;
                // Depth is half the distance, snapped to the nearest depthSteps value so
                // renderTerrain records clip rows at that exact cast.
                objectDepth[s] = distance >> 1;
                if (objectDepth[s] > depthSteps[depthSteps.length - 1])
                {
                    objectDepth[s] = depthSteps[depthSteps.length - 1];
                }
                // 对齐到最近的射线深度
                int d = 0;
                while (d < depthSteps.length)
                {
                    if (depthSteps[d] <= objectDepth[s])
                    {
                        d++;
                        continue;
                    }
                    if (depthSteps[d] - objectDepth[s] < objectDepth[s] - depthSteps[d - 1])
                    {
                        objectDepth[s] = depthSteps[d];
                    }
                    else
                    {
                        objectDepth[s] = depthSteps[d - 1];
                    }
                    break;
                }
                int column;
                screenX = (column = (rightAngle - angle << 8) / 87) > screenWidth - 1 ? screenWidth - 1 : column < 0 ? 0 : column;
                int heightOffset = (state[2] - altitude) * reciprocalTable[objectDepth[s]] >> 7;
                if (kind == 2 && state[10] != 5)
                {
                    if (state[10] <= 1)
                    {
                        state[10] = (short) (heightOffset - 5 > 0 ? state[10] >> 1 << 1 : (state[10] >> 1 << 1) + 1);
                    }
                    state[4] = spriteFrame(angle, state[5]);
                }
                int baseY = heightOffset + (horizonOffset + rollOffsets[screenX >> 1]);
                int scale = 6000;
                int frame = 0;
                switch (kind)
                {
                case 0:
                    if (state[10] == 4)
                    {
                        scale = 2000;
                    }
                    break;
                case 1:
                    scale = 2000;
                    if (state[5] != -1)
                    {
                        state[4] = spriteFrame(angle, state[5]);
                    }
                    else
                    {
                        state[4] = 0;
                    }
                    frame = state[4] > 8 ? 16 - state[4] : state[4];
                    break;
                case 2:
                    if (state[10] == 4)
                    {
                        scale = 3000;
                        frame = 0;
                    }
                    else if (state[10] == 5)
                    {
                        scale = 4000;
                        frame = frameCycle[state[4]];
                    }
                    if (state[10] < 4)
                    {
                        frame = state[4] > 8 ? 16 - state[4] : state[4];
                    }
                    break;
                default:
                    break;
                }
                state[7] = (short) (scale / (distance + 50 + baseY));
                switch (kind)
                {
                case 0:
                    width = state[4] * state[7] / state[5];
                    state[8] = (short) (baseY - state[7] + 2);
                    break;
                case 1:
                    width = projectileWidths[frame] * state[7] / projectileHeights[frame];
                    state[8] = (short) baseY;
                    break;
                case 2:
                    switch (state[10])
                    {
                    case 0:
                        state[7] = (short) (state[7] * enemyFrameHeights[0][frame] / 48);
                        break;
                    case 3:
                        state[7] = (short) (state[7] * enemyFrameHeights[3][frame] / 45);
                        break;
                    default:
                        break;
                    }
                    width = enemyFrameWidths[state[10]][frame] * state[7] / enemyFrameHeights[state[10]][frame];
                    state[8] = (short) (baseY - state[7] + 7);
                    break;
                case 3:
                    state[7] = (short) (explosionHeights[state[10]] * state[7] / explosionHeights[3]);
                    width = explosionWidths[state[10]] * state[7] / explosionHeights[state[10]];
                    if (state[2] == -1)
                    {
                        state[8] = (short) (55 - state[7]);
                        screenX = state[9];
                        break;
                    }
                    state[8] = (short) (baseY - state[7] + 5);
                    break;
                default:
                    break;
                }
            }
            else
            {
                if (s < sceneryCount && distance > 99 && throttle > 2 && (angle < leftAngle - 45 || angle > rightAngle + 45))
                {
                    placeScenery(s, false);
                    continue;
                }
                if (kind == 1 && index < 2 && state[12] != 0)
                {
                    continue;
                }
            }
            state[3] = (short) distance;
            if (kind == 0 || kind == 2)
            {
                state[11] = (short) angle;
            }
            distances[s] = distance;
            if (width > 0)
            {
                state[9] = (short) screenX;
                state[6] = (short) width;
                visibleOrder[visibleCount] = (byte) s;
                visibleCount++;
            }
        }
        // 由远到近排序
        for (int a = 0; a < visibleOrder.length - 1; a++)
        {
            for (int b = a + 1; b < visibleOrder.length && visibleOrder[b] != -1; b++)
            {
                if (distances[visibleOrder[b]] > distances[visibleOrder[a]])
                {
                    byte swap = visibleOrder[b];
                    visibleOrder[b] = visibleOrder[a];
                    visibleOrder[a] = swap;
                }
            }
        }
    }

    private static void adjustColor(short[] rgb, int amount, boolean red, boolean green, boolean blue)
    {
        if (red)
        {
            rgb[2] += amount;
            rgb[2] = rgb[2] < 0 ? 0 : rgb[2] > 255 ? 255 : rgb[2];
        }
        if (green)
        {
            rgb[1] += amount;
            rgb[1] = rgb[1] < 0 ? 0 : rgb[1] > 255 ? 255 : rgb[1];
        }
        if (blue)
        {
            rgb[0] += amount;
            rgb[0] = rgb[0] < 0 ? 0 : rgb[0] > 255 ? 255 : rgb[0];
        }
    }

    // 在一条深度线上投射所有列的射线
    private static void castRays(int x0, int y0, int x1, int y1, int depthScale)
    {
        int stepX = (x1 - x0) * scaleX >> 11;
        int stepY = (y1 - y0) * scaleX >> 11;
        int dx = stepX < 0 ? stepX + 1 : stepX;
        int dy = stepY < 0 ? stepY + 1 : stepY;
        for (int c = 0; c < rayCount; c++)
        {
            int top = columnTop[c];
            if (columnTop[c] > 0)
            {
                if (columnX[c] == -1)
                {
                    columnX[c] = x0;
                    columnY[c] = y0;
                }
                short height = terrainHeight(x0, y0);
                short rawHeight = height;
                if (height > 200)
                {
                    height = 200;
                }
                if (columnHeight[c] == -1)
                {
                    columnHeight[c] = rawHeight;
                }
                int screenY;
                if ((screenY = ((height - altitude) * depthScale >> 14) + horizonOffset + rollOffsets[c]) > 109)
                {
                    screenY = 109;
                }
                else if (screenY < 0)
                {
                    screenY = 0;
                }
                int span;
                if ((span = top - screenY) > 0)
                {
                    int pixel = (c << 1) + (top << 5) + (top << 4) + (top << 7);
                    int inverse = reciprocalTable[span];
                    int h = columnHeight[c] << 4;
                    int stepPx = (x0 - columnX[c]) * inverse >> 8;
                    int stepPy = (y0 - columnY[c]) * inverse >> 8;
                    int stepH = (rawHeight - columnHeight[c]) * inverse >> 8;
                    int sx = stepPx < 0 ? stepPx + 1 : stepPx;
                    int sy = stepPy < 0 ? stepPy + 1 : stepPy;
                    int sh = stepH < 0 ? stepH + 1 : stepH;
                    int px = columnX[c] << 4;
                    int py = columnY[c] << 4;
                    for (; span > 0; span--)
                    {
                        int mx = px >> 4;
                        int my = py >> 4;
                        int colorIndex = (mx >> 7 & 0x1f) + (my >> 2 & 0x3e0);
                        int shadeIndex = (mx >> 9 & 0x1f) + (my >> 4 & 0x3e0);
                        if (h >> 4 < 200)
                        {
                            // 陆地
                            rgbTemp[2] = (short) (mulTable[paletteRgb[landColorMap[colorIndex]][2]][paletteRgb[shadeMap[shadeIndex]][0]]
                                    + mulTable[fogColors[0][2]][15 - paletteRgb[shadeMap[shadeIndex]][0]]);
                            rgbTemp[1] = (short) (mulTable[paletteRgb[landColorMap[colorIndex]][1]][paletteRgb[shadeMap[shadeIndex]][0]]
                                    + mulTable[fogColors[0][1]][15 - paletteRgb[shadeMap[shadeIndex]][0]]);
                            rgbTemp[0] = (short) (mulTable[paletteRgb[landColorMap[colorIndex]][0]][paletteRgb[shadeMap[shadeIndex]][1]]
                                    + mulTable[fogColors[0][0]][15 - paletteRgb[shadeMap[shadeIndex]][1]]);
                            adjustColor(rgbTemp, 128 - height >> 1, true, true, false);
                        }
                        else
                        {
                            // 水面，带波纹偏移
                            int waveIndex = ((mx >> 7) + waterPhase & 0x1f) + ((my >> 2) + (waterPhase << 5) & 0x3e0);
                            rgbTemp[2] = (short) (mulTable[paletteRgb[waterColorMap[colorIndex]][2]][paletteRgb[shadeMap[waveIndex]][1]]
                                    + mulTable[fogColors[1][2]][15 - paletteRgb[shadeMap[waveIndex]][1]]);
                            rgbTemp[1] = (short) (mulTable[paletteRgb[waterColorMap[colorIndex]][1]][paletteRgb[shadeMap[waveIndex]][1]]
                                    + mulTable[fogColors[1][1]][15 - paletteRgb[shadeMap[waveIndex]][1]]);
                            rgbTemp[0] = (short) (mulTable[paletteRgb[waterColorMap[colorIndex]][0]][paletteRgb[shadeMap[waveIndex]][2]]
                                    + mulTable[fogColors[1][0]][15 - paletteRgb[shadeMap[waveIndex]][2]]);
                        }
                        short color = (short) (0xf000 | (rgbTemp[2] & 0xf0) << 4 | rgbTemp[1] & 0xf0 | (rgbTemp[0] & 0xf0) >> 4);
                        frameBuffer[pixel] = color;
                        frameBuffer[pixel + 1] = color;
                        pixel -= screenWidth;
                        px += sx;
                        py += sy;
                        h += sh;
                    }
                    columnTop[c] = screenY;
                }
                columnX[c] = x0;
                columnY[c] = y0;
                columnHeight[c] = rawHeight;
                x0 += dx;
                y0 += dy;
            }
        }
    }

    // 由近到远渲染地形和天空
    private static synchronized void renderTerrain()
    {
        int viewAngle;
        int cosLeft = cos((viewAngle = 360 - heading) - 30);
        int cosRight = cos(viewAngle + 30);
        int sinLeft = sin(viewAngle - 30);
        int sinRight = sin(viewAngle + 30);
        for (int c = 0; c < rayCount; c++)
        {
            columnTop[c] = 109;
            columnX[c] = camX;
            columnY[c] = camY;
            columnHeight[c] = -1;
        }
        int rightStepX = cosRight >> 3;
        int rightStepY = sinRight >> 3;
        int leftStepX = cosLeft >> 3;
        int leftStepY = sinLeft >> 3;
        int rightStepX3 = rightStepX * 3;
        int rightStepY3 = rightStepY * 3;
        int leftStepX3 = leftStepX * 3;
        int leftStepY3 = leftStepY * 3;
        int rightStepX2 = rightStepX << 1;
        int rightStepY2 = rightStepY << 1;
        int leftStepX2 = leftStepX << 1;
        int leftStepY2 = leftStepY << 1;
        rightStartX = camX + (cos(450 - heading) >> 4);
        rightStartY = camY + (sin(450 - heading) >> 4);
        rightX = rightStartX;
        rightY = rightStartY;
        leftStartX = camX + (cos(270 - heading) >> 4);
        leftStartY = camY + (sin(270 - heading) >> 4);
        leftX = leftStartX;
        leftY = leftStartY;
        int stepCount = depthSteps.length;
        byte prevDepth = 0;
        waterPhase = (byte) (waterPhase + 2 & 0x1f);
        for (int d = 1; d < stepCount; d++)
        {
            byte depth;
            int advance = (depth = depthSteps[d]) - prevDepth;
            prevDepth = depth;
            while (advance > 0)
            {
                switch (advance)
                {
                case 2:
                    leftX += leftStepX2;
                    leftY += leftStepY2;
                    rightX += rightStepX2;
                    rightY += rightStepY2;
                    advance -= 2;
                    continue;
                case 3:
                    leftX += leftStepX3;
                    leftY += leftStepY3;
                    rightX += rightStepX3;
                    rightY += rightStepY3;
                    advance -= 3;
                    continue;
                default:
                    leftX += leftStepX;
                    leftY += leftStepY;
                    rightX += rightStepX;
                    rightY += rightStepY;
                    advance--;
                    continue;
                }
            }
            castRays(leftX, leftY, rightX, rightY, reciprocalTable[depth] << 7);
            // 记录该深度物体被地形遮挡的高度
            for (int v = 0; v < visibleOrder.length; v++)
            {
                if (visibleOrder[v] != -1 && objectSlots[visibleOrder[v]] != -1 && objectDepth[visibleOrder[v]] == depth)
                {
                    int slot = visibleOrder[v];
                    if (slot < sceneryCount)
                    {
                        sceneryClip[slot] = new short[sceneryState[slot][6]];
                        int start;
                        int col = (start = sceneryState[slot][9] - (sceneryState[slot][6] >> 1) >> 1) < 0 ? start + 1 : start;
                        int p = 1;
                        while (p < sceneryClip[slot].length)
                        {
                            if (col >= 0 && col < rayCount)
                            {
                                sceneryClip[slot][p] = (short) (columnTop[col] + 2);
                                sceneryClip[slot][p - 1] = (short) (columnTop[col] + 2);
                            }
                            p += 2;
                            col++;
                        }
                    }
                    else if (slot >= sceneryCount + projectileSlots)
                    {
                        int e = slot - sceneryCount - projectileSlots;
                        enemyClip[e] = new short[enemyState[e][6]];
                        int start;
                        int col = (start = enemyState[e][9] - (enemyState[e][6] >> 1) >> 1) < 0 ? start + 1 : start;
                        int p = 1;
                        while (p < enemyClip[e].length)
                        {
                            if (col >= 0 && col < rayCount)
                            {
                                enemyClip[e][p] = (short) (columnTop[col] + 2);
                                enemyClip[e][p - 1] = (short) (columnTop[col] + 2);
                            }
                            p += 2;
                            col++;
                        }
                    }
                }
            }
        }
        // 天空
        int skyColumn = -skyHeading + 360 >> 1 << 1;
        int horizon = 45 - horizonOffset;
        for (int c = 0; c < rayCount; c++)
        {
            try
            {
                int top;
                int skyRow = (top = columnTop[c]) + horizon - rollOffsets[c];
                if (top > 0)
                {
                    skyColumn += 2;
                    if (skyColumn >= 360)
                    {
                        skyColumn %= 360;
                    }
                    int base = skyColumn;
                    int texel;
                    if (skyRow < 100)
                    {
                        texel = base + ((skyRow << 8) + (skyRow << 6) + (skyRow << 5) + (skyRow << 3));
                    }
                    else
                    {
                        int mirrored = 200 - skyRow - 1;
                        texel = base + ((mirrored << 8) + (mirrored << 6) + (mirrored << 5) + (mirrored << 3));
                    }
                    int pixel = (c << 1) + ((top << 5) + (top << 4) + (top << 7));
                    while (top >= 0)
                    {
                        frameBuffer[pixel] = skyPalette[skyTexture[texel] & 0xff];
                        frameBuffer[pixel + 1] = skyPalette[skyTexture[texel + 1] & 0xff];
                        texel = skyRow > 0 && skyRow <= 100 ? skyRow < 100 ? texel - 360 : texel : texel + 360;
                        pixel -= screenWidth;
                        top--;
                        skyRow--;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void clearScreen(Graphics graphics)
    {
        int color = graphics.getColor();
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
    }

    private static int randomInt(int bound)
    {
        if (bound <= 0)
        {
            return 0;
        }
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    private static int randomSigned(int bound)
    {
        if (bound <= 0)
        {
            return 0;
        }
        return random.nextInt() % bound;
    }

    private static void drawObjects()
    {
        for (int v = 0; v < visibleOrder.length; v++)
        {
            byte slot = visibleOrder[v];
            boolean notEnemy = false;
            if (slot < sceneryCount + projectileSlots)
            {
                notEnemy = true;
            }
            if (slot != -1 && objectSlots[slot] != -1)
            {
                drawObject(slot);
                if (!notEnemy && explosionPending && enemyState[slot - sceneryCount - projectileSlots][14] == 2)
                {
                    drawObject(sceneryCount + projectileSlots - 1);
                }
            }
        }
    }

    // 按列缩放绘制一个物体
    private static void drawObject(int slot)
    {
        short[] clip = null;
        int xStep = 0;
        int topCut = 0;
        short frameWidth = 0;
        short frameHeight = 0;
        int frame = 0;
        boolean mirrored = false;
        short tint = -1;
        try
        {
            int kind;
            short[] state;
            byte[] pixels;
            short[] palette;
            int spriteHeight;
            if (slot >= sceneryCount + projectileSlots)
            {
                kind = 3;
                int e = slot - (sceneryCount + projectileSlots);
                frame = (state = enemyState[e])[4];
                if (state[4] > 8)
                {
                    frame = 16 - state[4];
                    mirrored = true;
                }
                if (state[10] == 5)
                {
                    frame = frameCycle[state[4]];
                }
                if (state[10] == 4)
                {
                    frame = 0;
                    mirrored = state[9] >= rayCount;
                }
                pixels = enemyFrames[state[10]][frame];
                short type;
                short paletteType = (type = state[10]) == 1 ? 0 : type;
                palette = new short[enemyPalettes[paletteType].length];
                System.arraycopy(enemyPalettes[paletteType], 0, palette, 0, palette.length);
                spriteHeight = state[7];
                clip = enemyClip[e];
                tint = state[15];
            }
            else if (slot >= sceneryCount && slot < sceneryCount + projectileSlots - 1)
            {
                kind = 0;
                int p = slot - sceneryCount;
                frame = (state = projectileState[p])[4];
                palette = new short[projectilePalette.length];
                System.arraycopy(projectilePalette, 0, palette, 0, palette.length);
                spriteHeight = state[7];
                if (state[4] > 8)
                {
                    frame = 16 - state[4];
                    mirrored = true;
                }
                if ((state[4] & 7) == 0 && (p == 1 || p > 1 && state[9] >= rayCount))
                {
                    mirrored = true;
                }
                pixels = projectileFrames[frame];
            }
            else if (slot == sceneryCount + projectileSlots - 1)
            {
                kind = 2;
                state = explosion;
                pixels = explosionFrames[state[10]];
                palette = new short[explosionPalettes[state[11]].length];
                System.arraycopy(explosionPalettes[state[11]], 0, palette, 0, palette.length);
                spriteHeight = state[7];
            }
            else
            {
                kind = 1;
                state = sceneryState[slot];
                pixels = sceneryImages[sceneryState[slot][10]];
                palette = new short[sceneryPalette.length];
                System.arraycopy(sceneryPalette, 0, palette, 0, palette.length);
                spriteHeight = state[7];
                clip = sceneryClip[slot];
                if (state[8] + spriteHeight < columnTop[state[9] >> 1])
                {
                    state[8] = (short) (columnTop[state[9] >> 1] + spriteHeight + 2);
                }
            }
            int skipped = 0;
            int halfWidth = state[6] + 1 >> 1;
            if (state[9] - halfWidth < 0)
            {
                skipped = -state[9] + halfWidth;
                state[6] -= skipped;
                state[9] = (short) halfWidth;
            }
            if (state[8] < 0)
            {
                spriteHeight += state[8];
                topCut = -state[8] + 1;
                state[8] = 0;
            }
            switch (kind)
            {
            case 0:
                frameWidth = projectileWidths[frame];
                frameHeight = projectileHeights[frame];
                break;
            case 1:
                frameWidth = state[4];
                frameHeight = state[5];
                break;
            case 2:
                frameWidth = explosionWidths[state[10]];
                frameHeight = explosionHeights[state[10]];
                break;
            case 3:
                frameWidth = enemyFrameWidths[state[10]][frame];
                frameHeight = enemyFrameHeights[state[10]][frame];
                break;
            default:
                break;
            }
            if (skipped + state[6] != 0)
            {
                xStep = (frameWidth << 8) / (skipped + state[6]);
            }
            int u = skipped * xStep;
            if (mirrored)
            {
                u = (frameWidth - 1 << 8) - u;
            }
            if (tint != -1)
            {
                for (int p = 0; p < palette.length; p++)
                {
                    palette[p] = (short) (tint | palette[p]);
                }
            }
            int base = state[8] * screenWidth + state[9] - halfWidth;
            int offset = -halfWidth;
            int column = 0;
            while (column < state[6])
            {
                int x;
                if ((x = state[9] + offset) >= 0 && x <= screenWidth - 2)
                {
                    int source = u < 0 ? 0 : u;
                    int hidden = 0;
                    int clipIndex = skipped == 0 ? 0 : skipped - 1;
                    if (clip != null && clipIndex < clip.length)
                    {
                        hidden = state[8] + spriteHeight - clip[clipIndex];
                    }
                    drawSpriteColumn(column, source >> 8, state[7], pixels, frameWidth, frameHeight, topCut, base, palette, hidden);
                    u = mirrored ? source - xStep : source + xStep;
                }
                offset++;
                column++;
                skipped++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 从上下两端同时绘制一列像素
    private static void drawSpriteColumn(int column, int sourceX, int height, byte[] pixels, int frameWidth, int frameHeight,
            int topCut, int base, short[] palette, int bottomCut)
    {
        if (bottomCut < 0)
        {
            bottomCut = 0;
        }
        if (height - topCut - bottomCut <= 1)
        {
            return;
        }
        int top = base + column;
        int vStep = (frameHeight << 8) / height;
        int vTop = topCut * vStep;
        int vBottom = vStep * (height - 1 - bottomCut);
        int rows = height - topCut - bottomCut - 1;
        int lastPixel = frameBuffer.length - 1;
        int lastSource = pixels.length - 1;
        int bottom = top + ((rows << 5) + (rows << 4) + (rows << 7));
        for (int r = height - topCut - bottomCut >> 1; r >= 0; r--)
        {
            int sourceTop = sourceX + (vTop >> 8) * frameWidth;
            int sourceBottom = sourceX + (vBottom >> 8) * frameWidth;
            if (top < lastPixel && sourceTop < lastSource && pixels[sourceTop] != 0)
            {
                frameBuffer[top] = palette[pixels[sourceTop]];
            }
            if (bottom < lastPixel && sourceBottom < lastSource && pixels[sourceBottom] != 0)
            {
                frameBuffer[bottom] = palette[pixels[sourceBottom]];
            }
            top += screenWidth;
            bottom -= screenWidth;
            vTop += vStep;
            vBottom -= vStep;
        }
    }

    public final void paint(Graphics graphics)
    {
        try
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            if (logoImage != null)
            {
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                if (paintGraphics == null)
                {
                    paintGraphics = graphics;
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                }
                render(paintGraphics, directGraphics);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void drawSoftKeys(Graphics graphics, DirectGraphics dg, byte left, byte right)
    {
        if (left != -1)
        {
            drawText(dg, softKeyLabels[left], 5, 192, -2);
        }
        if (right != -1)
        {
            int width = 0;
            for (int c = 0; c < softKeyLabels[right].length; c++)
            {
                width += glyphWidths[softKeyLabels[right][c]] - 2;
            }
            int x = screenWidth - width - 5;
            drawText(dg, softKeyLabels[right], x, 192, -2);
        }
    }

    // 右对齐绘制数字
    private static void drawNumber(Graphics graphics, DirectGraphics dg, int value, int right, int y, int spacing)
    {
        int digits = 0;
        int width = 0;
        byte[] text;
        if (value >= 0 && value < 2)
        {
            text = new byte[]{(byte) (value + 34)};
            width = glyphWidths[text[0]];
        }
        else
        {
            for (int p = 1; p <= value; p *= 10)
            {
                digits++;
            }
            text = new byte[digits];
            int d = 0;
            int p = 1;
            while (d < digits)
            {
                text[digits - d - 1] = (byte) (value / p % 10 + 34);
                width += glyphWidths[text[digits - d - 1]] + spacing;
                d++;
                p *= 10;
            }
        }
        drawText(dg, text, right - width, y, spacing);
    }

    // 用位图字体绘制文字（58为空格）
    private static void drawText(DirectGraphics graphics, byte[] text, int x, int y, int spacing)
    {
        int penX = x;
        for (int c = 0; c < text.length; c++)
        {
            if (text[c] >= 0 && text[c] < 58)
            {
                short offset = glyphOffsets[text[c]];
                graphics.drawPixels(fontPixels, true, offset, 103, penX, y, glyphWidths[text[c]], 14, 0, 4444);
                penX += glyphWidths[text[c]] + spacing;
            }
            else if (text[c] == 58)
            {
                penX += glyphWidths[58] + spacing;
            }
        }
    }

    // 座舱与地平仪
    private static void drawCockpit(Graphics graphics, DirectGraphics dg)
    {
        if (cockpitImages != null)
        {
            dg.drawPixels(cockpitImages[1], true, 0, 176, 0, 0, 176, 30, 0, 4444);
            int base;
            int rightEdge = (base = 32 + throttle >> 1) + rollRight + 153;
            int leftEdge = base + rollLeft + 153;
            int[] ys = new int[4];
            System.arraycopy(horizonPolygon, 4, ys, 0, 4);
            ys[2] = leftEdge;
            ys[3] = rightEdge;
            dg.fillPolygon(horizonPolygon, 0, ys, 0, 4, -14729335);
            System.arraycopy(horizonPolygon, 4, ys, 0, 4);
            ys[0] = rightEdge;
            ys[1] = leftEdge;
            dg.fillPolygon(horizonPolygon, 0, ys, 0, 4, -15724526);
            graphics.setColor(15132174);
            graphics.drawLine(horizonPolygon[0], rightEdge, horizonPolygon[1], leftEdge);
            dg.drawPixels(cockpitImages[0], true, 0, 176, 0, screenHeight - 80, 176, 80, 0, 4444);
            graphics.setColor(16711680);
            int gauge = Math.abs(throttle - 2);
            graphics.drawLine(throttleGauge[0][gauge], throttleGauge[1][gauge], throttleGauge[0][9], throttleGauge[1][9]);
            dg.drawPixels(cockpitImages[2], true, 0, 5, 0, 30, 5, 98, 0, 4444);
            dg.drawPixels(cockpitImages[2], true, 0, 5, screenWidth - 5, 30, 5, 98, 8192, 4444);
        }
    }

    private static void drawAmmo(Graphics graphics, DirectGraphics dg)
    {
        if (ammoIconVisible && ammoIcon != null)
        {
            dg.drawPixels(ammoIcon, true, 0, 40, 63, 4, 40, 10, 0, 4444);
        }
        drawNumber(graphics, dg, weapons[weaponIndex][1], 41, 2, -1);
        drawNumber(graphics, dg, groundHeight - altitude, 160, 2, -1);
    }

    private static void drawCompass(Graphics graphics)
    {
        graphics.setColor(255);
        graphics.drawLine(compassPoints[0][compassIndex], compassPoints[1][compassIndex],
                compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1]);
        graphics.setColor(16711680);
        int opposite = compassIndex + 8 & 0xf;
        graphics.drawLine(compassPoints[0][opposite], compassPoints[1][opposite],
                compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1]);
        graphics.setColor(0);
        graphics.drawLine(compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1],
                compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1]);
    }

    // 雷达上的敌人标记
    private static void drawRadar(Graphics graphics)
    {
        for (int e = 0; e < enemyState.length; e++)
        {
            if (enemyState[e][14] != -1)
            {
                if (enemyState[e][12] <= 0)
                {
                    graphics.setColor(255);
                }
                else
                {
                    switch (enemyState[e][10])
                    {
                    case 4:
                        graphics.setColor(16776960);
                        break;
                    case 5:
                        graphics.setColor(65280);
                        break;
                    default:
                        graphics.setColor(16711680);
                        break;
                    }
                }
                long distance = enemyState[e][3] * 128;
                if (enemyState[e][3] != -1 && enemyState[e][3] < 2048 || enemyState[e][10] == 4)
                {
                    if (distance < 25344L)
                    {
                        graphics.fillRect(88 + (int) (distance * sin(360 - enemyState[e][11] + heading) >> 23),
                                171 + (int) (-distance * cos(360 - enemyState[e][11] + heading) >> 23), 1, 1);
                    }
                    else if (enemyState[e][12] > 0)
                    {
                        graphics.fillRect(88 + (int) (25344L * sin(360 - enemyState[e][11] + heading) >> 23),
                                171 + (int) (-25344L * cos(360 - enemyState[e][11] + heading) >> 23), 2, 2);
                    }
                }
            }
        }
    }

    // 受击时显示装甲，否则显示营救计数
    private static void drawStatusOverlay()
    {
        if (hitFlash > 0)
        {
            int pixel = 708;
            int mask = 0;
            int row = 0;
            while (row < 20)
            {
                int col = 0;
                while (col < 54)
                {
                    if (armorIconMask[mask] != 0)
                    {
                        frameBuffer[pixel + col] = armorColor;
                    }
                    col++;
                    mask++;
                }
                row++;
                pixel += screenWidth;
            }
            int percent = 100 * armor / 255;
            drawMaskedDigit(6, 8, 1822, 6 * (percent / 10), armorColor);
            drawMaskedDigit(6, 8, 1830, 6 * (percent % 10), armorColor);
            drawMaskedDigit(10, 8, 1838, 65, armorColor);
            return;
        }
        int x = screenWidth - 3 - 6 - 2;
        drawMaskedDigit(6, 8, 704 + x, 6 * (rescueTotal % 10), (short) 0);
        if (rescueTotal / 10 != 0)
        {
            x -= 8;
            drawMaskedDigit(6, 8, 704 + x, 6 * (rescueTotal / 10), (short) 0);
        }
        int slashX = x - 7;
        drawMaskedDigit(5, 8, 704 + slashX, 60, (short) 0);
        int countX = slashX - 8;
        drawMaskedDigit(6, 8, 704 + countX, 6 * (rescuedCount % 10), (short) 0);
        if (rescuedCount / 10 != 0)
        {
            countX -= 8;
            drawMaskedDigit(6, 8, 704 + countX, 6 * (rescuedCount / 10), (short) 0);
        }
        int iconX = countX - 17;
        int source = 0;
        int pixel = 704 + iconX;
        int row = 0;
        while (row < 21)
        {
            for (int c = 0; c < 15; c++)
            {
                if (rescueIcon[source + c] != 0)
                {
                    frameBuffer[pixel + c] = rescueIconPalette[rescueIcon[source + c]];
                }
            }
            row++;
            pixel += screenWidth;
            source += 15;
        }
    }

    private static void drawMaskedDigit(int width, int height, int pixel, int maskOffset, short color)
    {
        int row = 0;
        while (row < height)
        {
            for (int c = 0; c < width; c++)
            {
                if (digitMask[maskOffset + c] != 0)
                {
                    frameBuffer[pixel + c] = color;
                }
            }
            row++;
            pixel += screenWidth;
            maskOffset += 76;
        }
    }

    // 绘制当前画面
    private static void render(Graphics graphics, DirectGraphics dg)
    {
        if (switchPhase != 80)
        {
            if (targetScreen == screen)
            {
                if (screen != 1 && screen != 100)
                {
                    dg.drawPixels(backgroundImage, false, 0, 176, 0, 0, 176, screenHeight, 0, 444);
                }
                switch (screen)
                {
                case 0:
                case 2:
                case 3:
                case 10:
                case 20:
                {
                    // 可滚动的文字页面
                    textHeight = (textLines.length - 1) * 15 + 15;
                    scrollBarLength = textAreaHeight * textAreaHeight / textHeight;
                    scrollBarPos = (textTop - scrollPos) * textAreaHeight / textHeight;
                    int lineY;
                    if (textHeight <= textAreaHeight)
                    {
                        lineY = scrollPos + (textAreaHeight - (textLines.length - 1) * 15 - 15 >> 1) - 15;
                    }
                    else
                    {
                        lineY = scrollPos - 15;
                    }
                    for (int line = 0; line < textLines.length; line++)
                    {
                        if ((lineY += 15) >= textTop && lineY <= screenHeight - textTop - 15)
                        {
                            int width = 0;
                            for (int c = 0; c < textLines[line].length; c++)
                            {
                                width += glyphWidths[textLines[line][c]] - 2;
                            }
                            int x = scrollBarX - width - 26 >> 1;
                            x += 26;
                            drawText(dg, textLines[line], x, lineY, -2);
                        }
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int color = graphics.getColor();
                    graphics.setColor(6710886);
                    graphics.fillRect(scrollBarX, textTop, scrollBarWidth, textAreaHeight);
                    graphics.setColor(4473924);
                    graphics.setClip(scrollBarX, textTop, scrollBarWidth, textAreaHeight);
                    graphics.fillRect(scrollBarX, textTop + scrollBarPos, scrollBarWidth, scrollBarLength);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(2236962);
                    graphics.drawRect(scrollBarX, textTop, scrollBarWidth, textAreaHeight);
                    graphics.setColor(color);
                    break;
                }
                case 1:
                    clearScreen(graphics);
                    if (hasVisibleObjects)
                    {
                        drawObjects();
                    }
                    if (hitFlash != 0 && (hitFlash & 1) != 0)
                    {
                        drawStatusOverlay();
                    }
                    dg.drawPixels(frameBuffer, false, 0, 176, hitFlash & 1, 30, 176, 110, 0, 444);
                    drawCockpit(graphics, dg);
                    drawAmmo(graphics, dg);
                    drawRadar(graphics);
                    drawCompass(graphics);
                    if (endCountdown != 0 || messageTimer != 0)
                    {
                        int width = 0;
                        for (int c = 0; c < messageText.length; c++)
                        {
                            width += glyphWidths[messageText[c]] - 2;
                        }
                        int x = screenWidth - width >> 1;
                        drawText(dg, messageText, x, 85, -2);
                    }
                    if (soundLabel != null)
                    {
                        int width = 0;
                        for (int c = 0; c < soundLabel.length; c++)
                        {
                            width += glyphWidths[soundLabel[c]] - 2;
                        }
                        int x = screenWidth - width >> 1;
                        drawText(dg, soundLabel, x, 105, -2);
                    }
                    break;
                case 30:
                case 40:
                {
                    int lineY = screenHeight - (finalTexts.length - 1) * 25 - 15 >> 1;
                    for (int line = 0; line < finalTexts.length; line++)
                    {
                        int width = 0;
                        for (int c = 0; c < finalTexts[line].length; c++)
                        {
                            width += glyphWidths[finalTexts[line][c]] - 2;
                        }
                        int x = screenWidth - width >> 1;
                        drawText(dg, finalTexts[line], x, lineY, -2);
                        lineY += 25;
                    }
                    break;
                }
                case 100:
                    dg.drawPixels(splashImage, false, 0, 176, 0, 0, 176, screenHeight, 0, 444);
                    break;
                case 109:
                case 110:
                    graphics.setColor(6710886);
                    graphics.fillRect(20, 169, 138, 13);
                    for (int cell = 0; cell < 10; cell++)
                    {
                        dg.drawPixels(loadingCells[cell], false, 0, 13, 19 + cell * 14, 169, 13, 13, 0, 444);
                    }
                    break;
                default:
                    break;
                }
                drawSoftKeys(graphics, dg, leftSoftKey, rightSoftKey);
                return;
            }
            if (screen == 115 || screen == 100)
            {
                graphics.setColor(0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                graphics.drawString("LOADING...", rayCount, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            dg.drawPixels(backgroundImage, false, 0, 176, 0, 0, 176, screenHeight, 0, 444);
            for (int cell = 0; cell < 10; cell++)
            {
                dg.drawPixels(loadingCells[cell], false, 0, 13, 19 + cell * 14, 169, 13, 13, 0, 444);
            }
        }
        else
        {
            // 切换动画
            int offset = stripWidth * transitionStrip;
            for (int s = 0; s < 8; s++)
            {
                int x;
                if ((s & 1) == 0)
                {
                    x = offset;
                }
                else
                {
                    x = screenWidth - stripWidth - offset;
                }
                dg.drawPixels(transitionStrips[0][s], false, 0, stripWidth, x, s * stripHeight, stripWidth, stripHeight, 0, 444);
                int x2;
                if ((s & 1) == 0)
                {
                    x2 = offset + stripWidth;
                }
                else
                {
                    x2 = screenWidth - stripWidth - offset - stripWidth;
                }
                dg.drawPixels(transitionStrips[1][s], false, 0, stripWidth, x2, s * stripHeight, stripWidth, stripHeight, 0, 444);
            }
        }
    }

    // 递归读取多维数组资源文件
    private static void loadArrays(String path, DataInputStream stream, int depth, int elementSize, Object target, int count)
    {
        try
        {
            byte dimensions;
            byte elementBytes;
            short length;
            if (stream == null)
            {
                loadDepth = 0;
                stream = new DataInputStream(SharkM3D.midlet.getClass().getResourceAsStream(path));
                dimensions = stream.readByte();
                elementBytes = stream.readByte();
                length = stream.readShort();
            }
            else
            {
                dimensions = (byte) depth;
                elementBytes = (byte) elementSize;
                length = (short) count;
            }
            for (int i = 0; i < length; i++)
            {
                switch (dimensions)
                {
                case 0:
                {
                    // 小端序读取一个元素
                    int value = 0;
                    for (int b = 0; b < elementBytes; b++)
                    {
                        value |= stream.read() << (b << 3);
                    }
                    if (elementBytes == 1)
                    {
                        ((byte[]) target)[i] = (byte) value;
                        break;
                    }
                    ((short[]) target)[i] = (short) value;
                    break;
                }
                case 1:
                case 2:
                {
                    short childLength = stream.readShort();
                    if (dimensions == 1)
                    {
                        if (elementBytes == 1)
                        {
                            ((byte[][]) target)[i] = new byte[childLength];
                        }
                        else
                        {
                            ((short[][]) target)[i] = new short[childLength];
                        }
                    }
                    else if (elementBytes == 1)
                    {
                        ((byte[][][]) target)[i] = new byte[childLength][];
                    }
                    else
                    {
                        ((short[][][]) target)[i] = new short[childLength][];
                    }
                    loadDepth++;
                    loadArrays(null, stream, dimensions - 1, elementBytes, ((Object[]) target)[i], childLength);
                    loadDepth--;
                    break;
                }
                default:
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(path);
        }
        finally
        {
            try
            {
                if (loadDepth == 0)
                {
                    stream.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static byte[][] loadTextBlock(int index)
    {
        byte[][][] blocks = new byte[7][][];
        loadArrays("/s.s", null, 0, 0, blocks, 0);
        return blocks[index - 1];
    }

    private static void updateSoundLabel()
    {
        int index = soundMode > 0 ? 0 : 1;
        soundLabel = soundLabels[index];
    }

    private static void loadBriefing()
    {
        textLines = null;
        textLines = loadTextBlock(chapter + 5);
    }

    private static byte[] getMessage(int index)
    {
        return messages[index];
    }

    // 加载字体、仪表坐标和各种文字表
    private static void loadUiData()
    {
        short[][] shortTables = new short[6][];
        loadArrays("/p.s", null, 0, 0, shortTables, 0);
        glyphOffsets = shortTables[0];
        gaugePoints = new short[4][];
        for (int i = 0; i < gaugePoints.length; i++)
        {
            gaugePoints[i] = shortTables[i + 1];
        }
        byte[][] tables = new byte[30][];
        loadArrays("/q.s", null, 0, 0, tables, 0);
        altitudeSteps = tables[0];
        speedSteps = tables[1];
        depthSteps = tables[2];
        glyphWidths = tables[3];
        softKeyLabels = new byte[6][];
        for (int i = 0; i < softKeyLabels.length; i++)
        {
            softKeyLabels[i] = tables[4 + i];
        }
        menuLabelIndices = new byte[5][];
        for (int i = 0; i < menuLabelIndices.length; i++)
        {
            menuLabelIndices[i] = tables[10 + i];
        }
        soundLabels = new byte[2][];
        for (int i = 0; i < soundLabels.length; i++)
        {
            soundLabels[i] = tables[15 + i];
        }
        messages = new byte[13][];
        for (int i = 0; i < messages.length; i++)
        {
            messages[i] = tables[17 + i];
        }
    }
}
