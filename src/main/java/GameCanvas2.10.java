import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener, GameListener {

	static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
	static String backupServerUrl = "http://www.game-server.example:8080/jhxq/RC?";


	static final String chatLabels[] = { "\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a" };
	static final String[] forumMenuItems = { "\u6c5f\u6e56\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba", "\u8bba\u575b\u7cbe\u534e", "\u7f51\u7edc\u8bbe\u7f6e" };

	Command sendCommand = new Command("\u53d1\u9001", Command.SCREEN, 0);
	Command nextPageCommand = new Command("\u4e0b\u4e00\u9875", Command.SCREEN, 0);
	Command prevPageCommand = new Command("\u4e0a\u4e00\u9875", Command.SCREEN, 0);
	TextField nameField;
	TextField contentField;
	byte serverIndex;
	boolean needRestart;
	static byte fetchMode;
	IconGrid menuPanel2;
	Downloader connection;
	Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
	static final int charWidths[] = { 13, 15, 14, 14, 17, 16, 15 };
	static byte flags[] = new byte[30];
	static byte screenState;
	public static final int bufferSize = 16384;	
	Image borderImages[];
	Image backImage;
	Image helpImage;
	Image backgroundImage;
	static Image mapBuffer;
	static Image iconImage;
	public static byte flags2[] = new byte[4];
	/**
	 * ARGB with alpha 0x85, so this gives a partly transparent black fill.
	 */
	public static int borderColor = 0x85000000;
	Image tileImages[];
	int cameraX;
	int cameraY;
	int mapCols;
	int mapHeight;
	int cellWidth;
	int cellHeight;
	int maxRows;
	int cellIndex;
	int pendingIndex;
	String itemNotes[];
	static byte bagItems[];
	IconGrid dialogBox;
	IconGrid menuSub;
	IconGrid helpPanel;
	private static int loadedBytes;
	public int entryIndex;
	private static Vector pendingMessages;
	public static Vector chatEntries;
	public static int gameState;
	public boolean firstDraw = true;
	public int lastColumn;
	public int lastRow;
	long lastTime;
	MusicPlayer audio;
	String keySuffix = "goodluck";
	byte musicFlag;

	
	
	/**
	 * The name match ignores case and the first match wins. A missing name gives 0, the same as a
	 * stored 0.
	 */
	public final int findEntryValue(String s) {
		int i = chatEntries.size();
		Object obj = null;
		Object obj1 = null;
		for (int j = 0; j < i; j++) {
			NamedValue namedvalue = (NamedValue) chatEntries.elementAt(j);
			if (namedvalue.name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
				return namedvalue.value;
			}
		} 

		return 0;
	}
	
	
    public final String getCsvField(String s, int i) {
        try {
            // Drops the first character and appends "," so the last field has a closing delimiter.
            // For example, "#1,2" field 2 gives "2". An index past the last field gives null.
            s = new String(s.substring(1, s.length()).trim());
            return splitField(s + ",", i, ",");
        } catch (Exception e) {
            return null;
        }
    }
	
	/**
	 * Only a case-insensitive "true" counts, and a missing field is false.
	 */
	public final boolean getBooleanField(String s, int i) {
        try {
            if (getCsvField(s, i).toLowerCase().compareTo("true") != 0)
                return false;
            else
                return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int getIntField(String s, int i) {
        try {
            return parseIntOrZero(getCsvField(s, i));
        } catch (Exception e) {
            return 0;
        }
    }
    
  
    /**
     * Runs one queued message per call, and only in state 3. When the queue is used up, the state
     * moves to 5 and the queue is emptied.
     */
    public final void processNextMessage() {
        if (gameState == 3)
            if (loadedBytes < pendingMessages.size()) {
                executeCommand((String) pendingMessages.elementAt(loadedBytes));
                loadedBytes++;
            } else {
                gameState = 5;
                pendingMessages.removeAllElements();
                entryIndex = 0;
            }
    }
    
	public void drawPanel(Graphics g, int x, int y, int width, int height, boolean flag) {		
		// Without the flag, the fill is opaque and the size is not clamped. With the flag, the
		// size is clamped to at least 8x16 so the inner block stays positive.
		if (!flag) {
			g.setColor(0x790000);
			g.fillRect(x + 3, y + 3, width - 6, height - 6);		
		}
		if (flag) {
			if(width < 8){
				width = 8;
			}
			if(height < 16){
				height = 16;
			}
			borderColor = 0x85000000;
			fillBlock(g, borderColor, x + 3, y + 3, width - 6, height - 6);			
			
		}
		// borderImages is a 3x3 set: 0, 2, 6 and 8 are corners, 1 and 7 are top and bottom edges,
		// 3 and 5 are left and right edges. Edges are tiled one extra time and clipped, and
		// corners are drawn last over the edge ends.
		Image image = borderImages[1];
		Image image1 = borderImages[7];
		g.setClip(x - 3, y, width -4, height );
		for (int i = 0; i < (width / image.getWidth()) + 1; i++) {
			drawIcon(g, image, x + image.getWidth() * i + 4, y);
			drawIcon(g, image1, x + image.getWidth() * i + 4, (y + height) - image1.getHeight() );
		}
		Image image2 = borderImages[3];
		Image image3 = borderImages[5];
		g.setClip(x, y + 3, width, height -6);
		for (int i = 0; i < (height / image2.getHeight()) + 1; i++) {
			drawIcon(g, image2, x, y + image2.getHeight() * i);
			drawIcon(g, image3, (x + width) - image3.getWidth(), y + image3.getHeight() * i );
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawIcon(g, borderImages[0], x , y);
		drawIcon(g, borderImages[2], (x + width) - borderImages[2].getWidth(), y);
		drawIcon(g, borderImages[6], x, y + height - borderImages[6].getHeight());
		drawIcon(g, borderImages[8], (x + width) - borderImages[8].getWidth(), (y + height)
				- borderImages[8].getHeight());
	}
    /**
     * Allocates width*height ints on every call, so 100x50 takes 5000 ints. drawRGB is called with
     * processAlpha, so the alpha byte of color is honoured.
     */
    public void fillBlock(Graphics g, int color, int x, int y, int width, int height) {		
		int pixels[] = new int[width * height];
		for (int k = 0; k < pixels.length; k++) {
			pixels[k] = color;
		}
		g.drawRGB(pixels, 0, width, x, y, width, height, true);
	}
	public String splitField(String s, int n, String s1) {
		int i = findDelimiterStart(s, n, s1);
		if(i == -1){return null;}
		int j = findDelimiterEnd(s, n, s1);
		return new String(s.substring(i, j));
	}
	
	/**
	 * Fields are numbered from 1, and field n starts after the (n-1)th delimiter. For "a,bb,c,"
	 * and n 2 this returns 2, findDelimiterEnd returns 4, and the field is "bb". With n below 1
	 * the scan runs off the end and returns -1.
	 */
	public int findDelimiterStart(String s, int n, String s1) {
		if(n == 1){return 0;}
		int i = 0;
		int j = 1;

		do {
			int k = s.indexOf(s1, i);
			j++;

			if (k == -1) {
				return -1;
			}

			i = k + s1.length();
		} while (j != n);

		return i;
	}
	
	public int findDelimiterEnd(String s, int i, String s1) {
		int j = 0;
		int from = 0;
		do {
			int k = s.indexOf(s1, from);
			if (++j == i || k == -1){return k == -1 ? s.length() : k;}
			from = k + s1.length();
		} while (true);
	}
	/**
	 * A null or non-numeric string gives 0, so a missing field reads as 0.
	 */
	public int parseIntOrZero(String s) {
		int i = 0;
		try {
			i = Integer.valueOf(s);
		} catch (NumberFormatException numberformatexception) {
			return 0;
		}

		return i;
	}
	public void updateView() {
		if (firstDraw) {
			redrawAll();
			firstDraw = false;
			return;
		}
		int i = getColumn();
		int j = getRow();
		int k = getVisibleCols();
		int l = getVisibleRows();
		if (lastColumn != i || lastRow != j) {
			Graphics g1 = mapBuffer.getGraphics();
			Graphics g2 = iconImage.getGraphics();
			int i1 = iconImage.getWidth();
			int j1 = iconImage.getHeight();
			g2.setColor(0);
			int k1 = j + l;
			int l1 = i + k;
			int i2 = k1 - 1;
			int j2 = l1 - 1;
			// Scrolling assumes the view moved by exactly one cell since the last call. Only one
			// axis is handled per call, column first. The buffer is shifted by one cell and only
			// the newly exposed column or row is redrawn.
			if (lastColumn < i) {
				drawIcon(g1, mapBuffer, -cellWidth, 0);
				for (int l2 = k1 - 1; l2 >= j; l2--)
					drawCell(g1, j2, l2, i, j);

				lastColumn = i;
			} else if (lastColumn > i) {
				// The buffer cannot be shifted right by drawing it onto itself, so each strip of
				// cellHeight is copied into iconImage first and then drawn back one cell to the
				// right.
				for (int i3 = maxRows; i3 >= 0; i3--) {
					g2.fillRect(0, 0, i1, j1);
					drawIcon(g2, mapBuffer, 0, -i3 * cellHeight);
					drawIcon(g1, iconImage, cellWidth, i3 * cellHeight);
				}

				for (int i3 = k1 - 1; i3 >= j; i3--)
					drawCell(g1, i, i3, i, j);

				lastColumn = i;
			} else if (lastRow < j) {
				drawIcon(g1, mapBuffer, 0, -cellHeight);
				for (int i3 = l1 - 1; i3 >= i; i3--)
					drawCell(g1, i3, i2, i, j);

				lastRow = j;
			} else if (lastRow > j) {
				// Bottom-up order matters here. Strip j3 lands in row j3+1, which was already
				// copied out in the pass before, so no row is overwritten before it is read.
				for (int j3 = maxRows; j3 >= 0; j3--) {
					g2.fillRect(0, 0, i1, j1);
					drawIcon(g2, mapBuffer, 0, -j3 * cellHeight);
					drawIcon(g1, iconImage, 0, (j3 + 1) * cellHeight);
				}

				int k3 = j;
				for (int l3 = l1 - 1; l3 >= i; l3--)
					drawCell(g1, l3, k3, i, j);

				lastRow = j;
			}
		}
	}

	public void drawCell(Graphics g1, int i, int j, int k, int l) {
		// Cells outside the map are skipped and keep whatever the buffer already holds.
		if (i < mapCols && j < mapHeight && i >= 0 && j >= 0) {
			int i1;
			int j1;

			i1 = (i - k) * cellWidth;
			j1 = (j - l) * cellHeight;

			g1.setColor(0);
			g1.fillRect(i1, j1, cellWidth, cellHeight);
			// A tile value v draws tileImages[v - 1], and 0 means empty. Layer 1 is drawn over
			// layer 0.
			if (getTileByte(i, j,  0) != 0) {
				drawIcon(g1, tileImages[getTileByte(i, j, 0) - 1], i1, j1);
			}
			if (getTileByte(i, j, 1) > 0) {
				drawIcon(g1, tileImages[getTileByte(i, j, 1) - 1], i1, j1);
			}
		}
	}
	
	public void drawOverlayCell(Graphics g1, int i, int j, int k, int l) {
		if (i < mapCols && j < mapHeight && i >= 0 && j >= 0) {
			int i1;
			int j1;

			i1 = (i - k) * cellWidth;
			j1 = (j - l) * cellHeight;
			
			if (getTileByte(i, j, 1) > 0) {
				drawIcon(g1, tileImages[getTileByte(i, j, 1) - 1], i1, j1);
			}
		}
	}
	
	public void redrawAll() {
		Graphics g1 = mapBuffer.getGraphics();
		g1.setColor(0);
		// Clears the buffer first so cells off the map show black.
		g1.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
		int i = getColumn();
		int j = getRow();
		int k = getVisibleCols();
		int rowEnd = j + getVisibleRows();
		int colEnd = i + k;
		for (int i1 = rowEnd - 1; i1 >= j; i1--)
			for (int j1 = colEnd - 1; j1 >= i; j1--)
				drawCell(g1, j1, i1, i, j);

		lastColumn = i;
		lastRow = j;
	}
	
	/**
	 * Draws only layer 1, on top of the buffer without clearing it.
	 */
	public void renderAll() {
		Graphics g1 = mapBuffer.getGraphics();
		int i = getColumn();
		int j = getRow();
		int k = getVisibleCols();
		int rowEnd = j + getVisibleRows();
		int colEnd = i + k;

        for(int i1 = rowEnd - 1; i1 >= j; i1--) {
            for(int j1 = colEnd - 1; j1 >= i; j1--) {
        		drawOverlayCell(g1, j1, i1, i, j);
            }
        }

		lastColumn = i;
		lastRow = j;
	}	
	
	public void drawMap(Graphics g1) {
		int j1;
		int l1;
		// Keeps only the sub-cell remainder of a non-positive camera coordinate. For example,
		// cameraX -50 with cellWidth 16 gives -50 + 48 = -2.
		j1 = cameraX + ((Math.abs(cameraX)/cellWidth) * cellWidth);
		l1 = cameraY + ((Math.abs(cameraY)/cellHeight) * cellHeight);	

		drawIcon(g1, mapBuffer, j1, l1);
	}

	/**
	 * Returns the first of the 30 slots holding either id, or -1 if none does.
	 */
	public int findKeyIndex(int i, int j) {
		int k = 0;
		do {
			if (k >= 30)
				return -1;
			if (bagItems[k] == i || bagItems[k] == j)
				break;
			k++;
		} while (true);
		return k;
	}
	public void drawNumberString(Graphics g1, Image i, String s, int j, int k, int l, int i1) {
		Object obj = null;
		int k1 = 0;
		int l1 = 0;
		int i2 = 0;
		int j2 = 0;
		int k2 = g1.getClipX();
		int l2 = g1.getClipY();
		int i3 = g1.getClipWidth();
		int j3 = g1.getClipHeight();
		for (int k3 = 0; k3 < s.length(); k3++) {
			// The hash of a one-character string equals its char code, so '0'..'9' select glyphs
			// 0..9 in the strip. Each glyph is l pixels wide.
			int l3 = s.substring(k3, k3 + 1).hashCode();
			int i4 = k3 * (l + i1) + j;
			int j4 = k;
			// '*' uses the glyph right after '9'
			if (l3 == 42)
				l3 = 58;
			int k4 = l3 - 48;
			g1.setClip(i4, j4, l, i.getHeight());
			drawIcon(g1, i, i4 - (k4 * l), j4);
		}

		g1.setClip(k2, l2, i3, j3);
		// The method always ends with the clip set to the fixed 176x208 area, whatever the
		// caller's clip was.
		g1.setClip(0, 0, 176, 208);
	}
	public void onEvent(int i) {
	}
	public void drawBanner(Graphics g1) {
		g1.drawImage(backgroundImage, 0, 0, 20);
	}
	public void drawHeader(Graphics g1, boolean flag) {
		g1.drawImage(helpImage, 0, 25, 20);
	}

	
	public void showNameForm() {
		if (flags2[0] == 1) {
			audio.stopPlayer(1);
		}
		Form n1 = new Form(forumMenuItems[2]);
		// Constraint 4 is TextField.URL, and the name is limited to 10 characters.
		nameField = new TextField(chatLabels[0], "", 10, 4);
		contentField = new TextField(chatLabels[1], "", 128, 0);
		n1.append(nameField);
		n1.append(contentField);
		n1.addCommand(backCommand);
		n1.addCommand(sendCommand);
		n1.setCommandListener(this);
		App.display.setCurrent(n1);
	}
	
	/**
	 * Event 0 is the start, 1 is done, 2 is progress, and 3 or 101 is failure. fetchMode picks the
	 * text shown.
	 */
	public void onNetEvent(int event, int param) {
		switch (event) {
		case 0:
			String tip = null;
			switch (fetchMode) {
			case 0:
				tip = "\u6e38\u620f\u9700\u8981\u4e0b\u8f7d10K\u5de6\u53f3\u573a\u666f\u6570\u636e\uff0c\u8fd9\u9700\u898130\u79d2\u5de6\u53f3\u3002\u6b63\u5728\u8fde\u63a5\u7f51\u7edc\uff0c\u8bf7\u7a0d\u5019...";
				break;
			case 1:
				tip = "\u8bfb\u53d6" + forumMenuItems[0] + "...";
				break;
			case 2:
				tip = "\u6b63\u5728\u53d1\u9001\u6d88\u606f...";
				break;
			case 3:
				tip = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
				break;
			}
			// 60000*10 ms is ten minutes, so the notice stays until a later message replaces it.
			showMessage(tip, 60000 * 10, true);
			repaintScreen();
			break;
		case 1:
			switch (fetchMode) {
			case 0:
				repaintScreen();
				showMessage("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u4fdd\u5b58\u6570\u636e\uff01", 1000, false);
				break;
			case 1:
				if(connection.getText() != null){
					showMessage(connection.getText(), 2000, false);
				}else{
					 // An empty forum notice is handled like a failed connection.
					 screenState = 11;
	                    menuPanel2 = null;
	                    dialogBox = null;
	                    needRestart = true;
					}
				break;
			case 2:
				System.out.println("ffff");
				showMessage("\u6d88\u606f\u53d1\u9001\u6210\u529f\uff01", 1000, false);
				break;
			case 3:
				showMessage("\u6b63\u5728\u65ad\u5f00\u7f51\u7edc.", 500, false);
				showMessages(connection.getText());
				break;
			}
			repaintScreen();
			break;
		case 2:
			if (fetchMode == 0)
				showMessage("\u4e0b\u8f7d\u8fdb\u5ea6\uff1a" + connection.getProgress() + "%", 1000, false);
			break;
		case 3:	
		case 101:
			showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", 2000, false);	
			screenState = 11;
            menuPanel2 = null;
            dialogBox = null;
            needRestart = true;											
			break;
		}
	}
	
	// Decodes UTF-8 bytes; the returned string starts after the first decoded character
	public static String decodeUtf8(byte data[], int offset, int size) {
		// Each input byte yields at most one char, so size*2 is always enough room.
		char chars[] = new char[size * 2];
		int i = 0;
		int j = 0;
		while (i < size) {
			try {
				char c;
				// A lead byte with bit 0x20 set is read as three bytes, otherwise as two. For
				// example, E4 BD A0 gives (4<<12)+(0x3D<<6)+0x20 = 0x4F60.
				if ((data[i + offset] & 0x80) != 0)
					if ((data[i + offset] & 0x20) != 0) {
						c = (char) (((data[i + offset] & 0xf) << 12) + ((data[i + 1 + offset] & 0x3f) << 6)
								+ (data[i + 2 + offset] & 0x3f));
						i += 3;
					} else {
						c = (char) (((data[i + offset] & 0x1f) << 6) + (data[i + 1 + offset] & 0x3f));
						i += 2;
					}
				else {
					c = (char) data[i + offset];
					i++;
				}
				chars[j++] = c;
			} catch (Exception exception) {
			}
		}
		return new String(chars, 1, j);
	}

	public void showMessages(String s) {
		if (flags2[0] == 1) {
			audio.stopPlayer(1);
		}
		Form n1 = new Form(forumMenuItems[1]);
		// A '|' from the server becomes a line break, and a separator follows every second line.
		String lines[] = wrapText2(s.replace('|', '\n'), 999999);
		for (int k1 = 0; k1 < lines.length; k1++) {
			n1.append(lines[k1] + '\n');
			if (k1 % 2 == 1)
				n1.append("------------------------\n");
		}
		n1.addCommand(backCommand);
		n1.addCommand(nextPageCommand);
		n1.addCommand(prevPageCommand);
		n1.setCommandListener(this);
		App.display.setCurrent(n1);
	}

	public void sendChatMessage(String s, String s1) {
		// Set before the download so that the callbacks in onNetEvent report a send.
		fetchMode = 2;
		System.out.println("uname=" + s);
		System.out.println("msg=" + s1);
		
		if(serverIndex == 0){
			connection.download((serverUrl + "c=sendMSG&j=" + "5" + "&uname=" + s.trim()
					+ "&msg=" + s1.trim()).trim());
		}else{
			connection.download((backupServerUrl + "c=sendMSG&j=" + "5" + "&uname=" + s.trim()
					+ "&msg=" + s1.trim()).trim());
		}
	}
	
	
	/**
	 * Record 1 of "TJR" holds 10 bytes, each a char minus 'A', padded with -1. Characters past the
	 * tenth are dropped. Returns true even when saving fails.
	 */
	private boolean saveUserName() {
		byte data[] = new byte[10];
		try {
			// Open up a record store
			RecordStore recordStore = RecordStore.openRecordStore("TJR", true);

			for (int i = 0; i < 10; i++) {
		        if (keySuffix.length() > i) {
		            data[i] = (byte)(keySuffix.charAt(i) - 'A');
		        } else {
		            data[i] = -1;
		        }
		    }

			// When more than one record exists, a new one is appended, while loading always reads
			// record 1.
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Exception caught while saving record");
			e.printStackTrace();
		}

		System.gc();

		return true;
	}

	private boolean loadUserName() {
		boolean ret = false;
		byte data[] = new byte[10];
		try {
			// Cleared first, so a missing store or a failed read leaves it empty.
			keySuffix = "";
			// Open up a record store
			RecordStore recordStore = RecordStore.openRecordStore("TJR", false);

			if (recordStore.getNumRecords() > 0) {
		            recordStore.getRecord(1, data, 0);
		            
		        	// Always true here, because keySuffix was just set to this same literal.
		        	if(keySuffix == "") {
		        		for (int i = 0; i < 10; i++) {
		                    byte b = data[i];
		                    if (b != -1) {
		                    	keySuffix += "" + (char)(b + 'A');
		                    }
		                }
		        	}
		        	
					ret = true;
			}

			recordStore.closeRecordStore();

		} catch (Exception e) {
			return false;
		}

		System.gc();

		return ret;
	}
	private boolean saveMusicFlag() {
		byte data[] = new byte[1];
		try {
			// Open up a record store
			RecordStore recordStore = RecordStore.openRecordStore("BGM", true);

			data[0] = musicFlag;

			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Exception caught while saving record");
			e.printStackTrace();
		}

		System.gc();

		return true;
	}

	private boolean loadMusicFlag() {
		boolean ret = false;
		byte data[] = new byte[1];
		try {
			// Reset first, so a missing store yields 0.
			musicFlag = 0;
			// Open up a record store
			RecordStore recordStore = RecordStore.openRecordStore("BGM", false);

			if (recordStore.getNumRecords() > 0) {
		            recordStore.getRecord(1, data, 0);
		        	musicFlag = data[0];					
					ret = true;
			}

			recordStore.closeRecordStore();

		} catch (Exception e) {
			return false;
		}

		System.gc();

		return ret;
	}


	public void onPause() {
	}

}
