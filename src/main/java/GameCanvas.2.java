import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable, CommandListener, GameListener {

	Widget dialogWidget;
	Widget popupWidget;
	Scene scene;
	public Random random;
	boolean showPickupText = true;
	// screen positions of the skill icons
	static final int[] xx = { 50, 50, 99, 86, 86, 112, 112, 112 };
	static final int[] yy = { 67, 93, 37, 66, 93, 66, 93, 120 };
	static byte screenState;
	static ResourceLoader mainLoader;
	static ResourceLoader imageLoader;
	Image portraitImage;
	Image skillTreeImage;
	Image lockedImage;
	Image moneyIcon;
	Image tagIcon;
	Image numberImage;
	Image currentImage;
	Image arrowImage;
	Image loadingBar;
	int mainMenuIndex;
	int splashStep;
	int blinkTick;
	static Actor player;
	static Vector actors = new Vector();
	static Vector effects = new Vector();
	int cameraX;
	int cameraY;
	int mapCols;
	int mapRows;
	int mapWidth;
	int mapHeight;
	int areaNameTimer;
	int blankTile;
	String[] areaNames;
	boolean showBackground = true;
	boolean showMiniMap = false;
	String pickupText = "";
	static byte[] skillLevels;
	Widget backgroundWidget;
	Widget itemListWidget;
	Widget itemDetailWidget;
	Widget hudWidget;
	Widget messageBox;
	Widget shopMessageWidget;
	Widget skillInfoWidget;
	Widget shopWidget;
	Widget shopInfoWidget;
	Widget shopConfirmWidget;
	Widget skillWidget;
	Widget optionsWidget;
	Widget menuWidget;
	Widget statusWidget;
	Widget logoWidget;
	Widget messageWidget;
	Widget confirmWidget;
	String bannerText;
	private static int loadedCount;
	public int totalCount;
	int timeLeft;
	long lastTick;
	long now;
	int timerStarted;
	boolean timedMode = false;
	String resultText = "";
	Image[] frameImages;
	Widget tipWidget;
	Widget noticeWidget;
	int speakerSide;
	int firstLine;
	Image speakerImage;
	String speakerName;
	String[] dialogLines;
	int visibleLines;
	int gameOverTicks;
	int cursorX;
	int cursorY;

	public void paint(Graphics g) {
		g.setFont(font);
		// The world states below all share map, effect, actor and widget rendering; state 55 also
		// draws the dialog box on top.
		switch (screenState) {
			case 11:
			case 16:
			case 18:
			case 36:
			case 37:
			case 42:
			case 43:
			case 49:
			case 53:
			case 55:
			case 56:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The map is drawn only once its size is non-zero.
				if (mapWidth != 0 && mapHeight != 0 && screenState != 13) {
					updateCamera();
					drawMap(g);
					int effectCount = effects.size();
					int i = 0;
					// Effects paint in two layers: the back layer before the actors, the front
					// layer after them. Both use the count read here, so effects added during this
					// paint are not drawn until the next frame.
					if (effectsEnabled) {
						for (; i < effectCount; i++) {
							Effect effect = (Effect) effects.elementAt(i);
							if (!effect.hidden) {
								effect.paintBack(g, cameraX, cameraY);
							}
						}
					}
					// actors are drawn ordered by y + height (selection sort done while drawing)
					int actorCount = actors.size();
					// The actors are selection-sorted by y + height and each one is drawn as soon
					// as it reaches its place, so those lower on screen are painted over those
					// above them. The keys for indices 1 and up are filled in only during the
					// first inner pass.
					int[] sortKeys = new int[actorCount];
					int[] order = new int[actorCount];
					boolean firstPass = true;
					Actor first = (Actor) actors.elementAt(0);
					sortKeys[0] = first.y + first.height;
					order[0] = 0;
					for (int pos = 0; pos < actorCount; pos++) {
						if (pos < actorCount - 1) {
							int minKey = sortKeys[pos];
							int minIndex = order[pos];
							int minPos = pos;
							for (int next = pos + 1; next < actorCount; next++) {
								if (firstPass) {
									Actor actor = (Actor) actors.elementAt(next);
									sortKeys[next] = actor.y + actor.height;
									order[next] = next;
								}
								if (sortKeys[next] < minKey) {
									minKey = sortKeys[next];
									minIndex = order[next];
									minPos = next;
								}
							}
							firstPass = false;
							// Key and actor index are swapped together so each key stays paired
							// with its actor.
							sortKeys[minPos] = sortKeys[pos];
							sortKeys[pos] = minKey;
							order[minPos] = order[pos];
							order[pos] = minIndex;
						}
						Actor actor = (Actor) actors.elementAt(order[pos]);
						if (actor.visible && isOnScreen(actor)) {
							actor.paint(g, cameraX, cameraY);
							if (actor.hasStatusBar()) {
								actor.drawStatusBar(g);
							}
						}
					}
					for (int k = 0; k < effectCount; k++) {
						Effect effect = (Effect) effects.elementAt(k);
						if (!effect.hidden) {
							effect.paintFront(g, cameraX, cameraY);
						}
					}
				}
				// The timer starts at 180 on the first timed paint and counts down only when a
				// paint comes more than 1000 ms after the last tick. Because lastTick is set to
				// now, a paint every 300 ms ticks every 1200 ms, so 180 ticks take about 216 s.
				if (timedMode) {
					if (timerStarted == 0) {
						timeLeft = 180;
						lastTick = System.currentTimeMillis();
						timerStarted++;
					}
					// This check comes before the increment below, so the script loads on the
					// paint after 21 paints have been made at zero time.
					if (gameOverTicks > 20) {
						timedMode = false;
						loadScript(mainLoader, "/go1.s");
						gameOverTicks = 0;
					}
					if (timeLeft == 0) {
						gameOverTicks++;
						g.drawString("\u65f6\u95f4\u5230\uff0c\u6e38\u620f\u7ed3\u675f", 50, 80, 0);
					}
					g.setClip(0, 0, 176, 208);
					g.setColor(255, 0, 0);
					g.drawString("\u65f6\u95f4:", 5, 190, 0);
					if (timeLeft > 0) {
						now = System.currentTimeMillis();
						// count down once per second
						if (now - lastTick > 1000L) {
							lastTick = now;
							timeLeft--;
						}
					}
					drawNumberString(g, numberImage, "" + timeLeft, 30, 190, 6, 2);
					// Math.abs(nextInt() % 10) is 0..9, so spawn coordinates are 2..11. Spawning
					// stops once there are 5 actors.
					if (timeLeft > 0 && actors.size() < 5) {
						spawnActor(24, 2, Math.abs(random.nextInt() % 10) + 2, Math.abs(random.nextInt() % 10) + 2);
					}
				}
				if (backgroundWidget != null && showBackground) {
					backgroundWidget.paint(g);
				}
				if (hudWidget != null) {
					hudWidget.paint(g);
				}
				if (statusWidget != null) {
					statusWidget.paint(g);
				}
				if (messageWidget != null) {
					messageWidget.paint(g);
				}
				if (tipWidget != null) {
					tipWidget.paint(g);
				}
				if (noticeWidget != null) {
					noticeWidget.paint(g);
				}
				drawOutlinedText(g, bannerText, 100, 2, 0, 16711680);
				paintHud(g);
				// While the area name shows (timer below 20), any pickup text is discarded. Pickup
				// text can only appear while the timer is in 20..39.
				if (areaNameTimer < 20) {
					// area name with a black outline
					g.setColor(0);
					// The outline is black copies offset by 1 px in four directions, then white on
					// top. Anchor 20 is TOP | LEFT.
					g.drawString(areaNames[player.areaIndex], (screenWidth - font.stringWidth(areaNames[player.areaIndex])) / 2 + 1, screenHeight - 42, 20);
					g.drawString(areaNames[player.areaIndex], (screenWidth - font.stringWidth(areaNames[player.areaIndex])) / 2 - 1, screenHeight - 42, 20);
					g.drawString(areaNames[player.areaIndex], (screenWidth - font.stringWidth(areaNames[player.areaIndex])) / 2, screenHeight - 42 + 1, 20);
					g.drawString(areaNames[player.areaIndex], (screenWidth - font.stringWidth(areaNames[player.areaIndex])) / 2, screenHeight - 42 - 1, 20);
					g.setColor(16777215);
					g.drawString(areaNames[player.areaIndex], (screenWidth - font.stringWidth(areaNames[player.areaIndex])) / 2, screenHeight - 42, 20);
					pickupText = "";
					showPickupText = false;
				} else if (showPickupText && areaNameTimer >= 20 && areaNameTimer < 40) {
					drawOutlinedText(g, pickupText, screenWidth - font.stringWidth(pickupText) - 10, screenHeight - 48, 0, 16777215);
				} else {
					showPickupText = false;
					pickupText = "";
				}
				if (screenState == 55) {
					// dialog box
					drawPanel(g, 2, screenHeight - 60, 172, 55, true);
					int imageX = 0;
					int imageY = 0;
					if (speakerSide == 0) {
						drawOutlinedText(g, speakerName, 53, 158, 16777215, 0);
						int leftX = 2;
						int leftY = 204 - speakerImage.getHeight();
						g.drawImage(speakerImage, leftX, leftY, 0);
						int shown = 0;
						int line = this.firstLine;
						while (true) {
							if (line >= dialogLines.length) {
								break;
							}
							drawOutlinedText(g, dialogLines[line], 53, 174 + (line - this.firstLine) * 14, 0, 16777215);
							shown++;
							if (shown >= visibleLines) {
								break;
							}
							line++;
						}
					} else {
						drawOutlinedText(g, speakerName, 12, 158, 16777215, 0);
						if (speakerImage != null) {
							imageX = 174 - speakerImage.getWidth();
						}
						if (speakerImage != null) {
							imageY = 204 - speakerImage.getHeight();
						}
						if (speakerImage != null) {
							g.drawImage(speakerImage, imageX, imageY, 0);
						}
						int shown = 0;
						for (int line = this.firstLine; line < dialogLines.length; line++) {
							drawOutlinedText(g, dialogLines[line], 12, 174 + (line - this.firstLine) * 14, 0, 16777215);
							shown++;
							if (shown >= visibleLines) {
								break;
							}
						}
					}
				}
				// Each tile takes 2 px, and only tiles equal to blankTile get a dot. The player
				// marker uses pixel / 16 as the tile, e.g. x 100 gives tile 6, which is 12 px from
				// the left.
				if (showMiniMap) {
					int left = screenWidth / 2 - mapCols + 45;
					int top = screenHeight / 2 - mapRows - 60;
					g.setColor(16777215);
					for (int row = 0; row < mapRows; row++) {
						for (int col = 0; col < mapCols; col++) {
							if (getTileByte(col, row, 0) == blankTile) {
								g.fillRect(col * 2 + left, row * 2 + top, 1, 1);
							}
						}
					}
					g.setColor(16711680);
					g.fillRect(player.x / 16 * 2 + left, player.y / 16 * 2 + top, 3, 3);
				}
				if (dialogWidget != null) {
					dialogWidget.paint(g);
				}
				if (popupWidget != null) {
					popupWidget.paint(g);
				}
				break;
			case 13:
				{
					if (loadingBar == null) {
						loadingBar = imageLoader.loadImage("/du.png");
					}
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(16777215);
					String s = "\u52a0\u8f7d\u4e2d...";
					g.drawString(s, (screenWidth - font.stringWidth(s)) / 2 - 10, screenHeight / 2 - 20, 20);
					// Returning here keeps the bar width below from dividing by zero.
					if (totalCount <= 0) {
						return;
					}
					if (100 * loadedCount / totalCount >= 100) {
						int percent = 100;
					}
					g.setColor(16711680);
					// The width scales to 138 px, e.g. 3 of 6 loaded gives 69. The clip shows only
					// that left part of the bar image, and only when totalCount is above 5.
					int barWidth = loadedCount * 138 / totalCount;
					if (barWidth > 138) {
						barWidth = 138;
					}
					if (totalCount > 5) {
						g.setClip(16, 114, barWidth, 38);
						g.drawImage(loadingBar, 16, 114, 0);
					}
					break;
				}
			case 14:
				if (messageBox != null) {
					messageBox.paint(g);
					g.setColor(255, 255, 0);
					g.drawString("" + resultText, 50, 50, 0);
				}
				break;
			case 17:
				drawMap(g);
				if (backgroundWidget != null) {
					backgroundWidget.paint(g);
				}
				// blinkTick cycles 1, 2, 3, 0, so the arrow bobs by 0..3 px.
				if (blinkTick++ >= 3) {
					blinkTick = 0;
				}
				drawPanel(g, 25, 28, 128, 150, false);
				itemListWidget.paint(g);
				if (itemListWidget.state == 7) {
					itemDetailWidget.paint(g);
				}
				if (arrowImage != null) {
					g.drawImage(arrowImage, 128, 149 + blinkTick, 20);
				}
				paintHud(g);
				break;
			case 24:
				moneyIcon = imageLoader.loadImage("/mn.png");
				this.tagIcon = imageLoader.loadImage("/tt.png");
				drawMap(g);
				if (backgroundWidget != null && showBackground) {
					backgroundWidget.paint(g);
				}
				drawPanel(g, 25, 28, 64, 139, false);
				drawPanel(g, screenWidth / 2, 28, 64, 139, false);
				drawImageAt(g, portraitImage, 32, 38);
				g.setColor(16776960);
				g.drawImage(this.tagIcon, screenWidth / 2 + 6, 130, 20);
				g.drawImage(moneyIcon, 32, 146, 20);
				g.drawString(String.valueOf(player.money), 48, 147, 20);
				shopWidget.paint(g);
				if (shopInfoWidget != null) {
					shopInfoWidget.paint(g);
				}
				if (shopConfirmWidget != null) {
					shopConfirmWidget.paint(g);
				}
				if (shopMessageWidget != null) {
					shopMessageWidget.paint(g);
				}
				paintHud(g);
				break;
			case 28:
				drawMap(g);
				if (backgroundWidget != null) {
					backgroundWidget.paint(g);
				}
				drawPanel(g, 25, 28, 128, 138, false);
				drawImageAt(g, skillTreeImage, screenWidth / 2 - 39, 37);
				g.setColor(16777215);
				g.drawString("\u6280\u80fd\u70b9:" + player.skillPoints, 35, 135, 20);
				skillWidget.paint(g);
				// skills not learned yet are covered
				for (int i = 0; i < skillLevels.length; i++) {
					if (skillLevels[i] <= 0) {
						drawImageAt(g, lockedImage, xx[i], yy[i]);
					}
				}
				if (skillInfoWidget != null) {
					skillInfoWidget.paint(g);
				}
				paintHud(g);
				break;
			case 38:
			case 41:
			case 48:
			case 50:
				drawMenuBackground(g);
				if (menuWidget != null) {
					menuWidget.paint(g);
				}
				if (messageWidget != null) {
					messageWidget.paint(g);
				}
				if (optionsWidget != null) {
					optionsWidget.paint(g);
				}
				if (confirmWidget != null) {
					confirmWidget.paint(g);
				}
				break;
			case 39:
				// With neither a background nor a HUD widget, the menu background replaces the map
				// if a menu exists. The overlay is always drawn last.
				if (backgroundWidget == null && hudWidget == null) {
					if (menuWidget != null) {
						drawMenuBackground(g);
						drawOverlay(g, true);
						break;
					}
					drawMap(g);
					drawOverlay(g, true);
					break;
				}
				drawMap(g);
				if (backgroundWidget != null) {
					backgroundWidget.paint(g);
				}
				if (hudWidget != null) {
					hudWidget.paint(g);
				}
				drawOverlay(g, true);
				break;
			case 52:
				{
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					String[] lines = wrapText2("\u6e38\u620f\u6682\u505c\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
							screenWidth);
					g.setFont(font);
					for (int i = 0; i < lines.length; i++) {
						drawOutlinedText(g, lines[i], (screenWidth - font.stringWidth(lines[i])) / 2, 80 + i * 15, 16776960, 0);
					}
					break;
				}
			case 60:
				paintStory(g);
				break;
			case 100:
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (currentImage != null) {
					// Anchor 1 | 2 is HCENTER | VCENTER, so the image is centred on the screen.
					g.drawImage(currentImage, screenWidth / 2, screenHeight / 2, 1 | 2);
				}
				break;
			case 101:
				{
					drawMenuBackground(g);
					if (blinkTick++ >= 3) {
						blinkTick = 0;
					}
					if (arrowImage != null) {
						g.drawImage(arrowImage, screenWidth - 10, screenHeight + blinkTick - 18, 20);
					}
					g.setFont(font);
					String s = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
					// The text is hidden when blinkTick is 0, one paint in four.
					if (blinkTick >= 1) {
						g.setColor(0);
						g.drawString(s, (screenWidth - font.stringWidth(s)) / 2 - 1, 170, 20);
						g.drawString(s, (screenWidth - font.stringWidth(s)) / 2 + 1, 170, 20);
						g.drawString(s, (screenWidth - font.stringWidth(s)) / 2, 169, 20);
						g.drawString(s, (screenWidth - font.stringWidth(s)) / 2, 171, 20);
						g.setColor(16777215);
						g.drawString(s, (screenWidth - font.stringWidth(s)) / 2, 170, 20);
					}
					break;
				}
			case 102:
				// The logo is drawn only on splash steps 0 and 2. repaint() keeps paints coming
				// while the splash runs.
				if (splashStep == 0 || splashStep == 2) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					logoWidget.paint(g);
				}
				repaint();
				break;
			case 104:
				// main menu: highlighted entry with a white outline
				drawMenuBackground(g);
				// The selected entry is drawn white at four 1 px offsets, then blue on top. Each
				// entry also sets the cursor position for its frame image.
				if (mainMenuIndex == 0) {
					cursorX = 57;
					cursorY = 143;
					g.setColor(255, 255, 255);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 61, 184, 0);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 59, 184, 0);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 60, 185, 0);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 60, 183, 0);
					g.setColor(0, 0, 255);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 60, 184, 0);
				} else if (mainMenuIndex == 1) {
					cursorX = 14;
					cursorY = 126;
					g.setColor(255, 255, 255);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 6, 165, 0);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 4, 165, 0);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 166, 0);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 164, 0);
					g.setColor(0, 0, 255);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 165, 0);
				} else if (mainMenuIndex == 2) {
					cursorX = 60;
					cursorY = 100;
					g.setColor(255, 255, 255);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 61, 135, 0);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 59, 135, 0);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 136, 0);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 134, 0);
					g.setColor(0, 0, 255);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 135, 0);
				} else if (mainMenuIndex == 3) {
					cursorX = 120;
					cursorY = 126;
					g.setColor(255, 255, 255);
					g.drawString("\u9000\u51fa\u6e38\u620f", 111, 165, 0);
					g.drawString("\u9000\u51fa\u6e38\u620f", 109, 165, 0);
					g.drawString("\u9000\u51fa\u6e38\u620f", 110, 166, 0);
					g.drawString("\u9000\u51fa\u6e38\u620f", 110, 164, 0);
					g.setColor(0, 0, 255);
					g.drawString("\u9000\u51fa\u6e38\u620f", 110, 165, 0);
				}
				// frameImages needs at least 4 entries. An index outside 0..3 leaves the cursor
				// where it was.
				g.drawImage(frameImages[mainMenuIndex], cursorX, cursorY, 0);
				break;
			default:
				break;
		}
	}
}
