import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener, GameListener
{
	Command command;
	public Random random2;
	String currentScript = new String();
	static byte sceneFlags[] = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	static byte flags[] = new byte[30];
	
	int currentMapId;
    static byte screenState;
    byte defaultMode;
    public static boolean busy;
    static final int zero = 0;
	static ResourceLoader mainLoader;
	static ResourceLoader imageLoader;
	Image backImage;
	Image iconImage2;
	Image background2;
	Image loadingBar;
	static Image mapBuffer;
	static Image iconImage;
	byte[] mapBlockFlags;
	public static byte flags2[] = new byte[4];
	byte[] mapData;
	Image[] tileImages;
	static Unit player;
	static Vector actorList = new Vector();
	static Vector effectList = new Vector();
	int cameraX;
	int cameraY;
    
    String currentFile;
    String[] labelLines;
	int mapCols;
    int mapHeight;
	int cellWidth;
	int cellHeight;
	int cursorIndex;
	int cellIndex;
	String mapName = null;
	String mapFile;
	String currentLabel;
	String currentMap = new String(" ");
	int blockCounter;
	boolean hasSaveData;
	int hitCount;
	int savedColInput;
	int savedOffsetY;
	int savedTileW;
	int savedTileH;
	int savedCols;
	int savedRows;
	byte savedDir;
	int maxSlots = 5;
	int[] queuedRows = new int[maxSlots];
	int[] queuedCounts = new int[maxSlots];
	int queueSize;
	int blankTile;
	String[] itemNames;
	String roleId;
	boolean heroPlaced;
	public static boolean autoPlay;
	boolean fromPause = true;
	String mapLabel = " ";
	String mapTitle = " ";
	int pendingX;
	int pendingY;
	int activeSlot = -1;
	static byte[]bagItems;	
	int statA;
	int pendingValue;
	IconGrid mainMenu;
	IconGrid dialogBox;
	IconGrid messageBox;
	IconGrid itemMenu;
	IconGrid aboutPanel;	
	int messageTime;
	static String[]messageLines;
	boolean inputEnabled = true;
	String bannerText;
	private static int loadedBytes;
	public int entryIndex;
	private static Vector pendingMessages;
	public static Vector chatEntries;
	public static int gameState;
	String currentResource;
	boolean loadingFlag;
	public int lastColumn;
	public int lastRow;
	int timerStarted;
	boolean timeUp = false;
	String resumeScript;
	int messageX;
	IconGrid miniPanel;
	IconGrid extraPanel;
	String choiceLabels[] = new String []{
    	"是","否"
    };
	MusicPlayer audio;
	int listMode;
	int frameCounter;
	Image currentBackground;
	public void enterScene(int mode, int bgType, String title, String content){
		this.listMode = mode;
		
		// bgType 0 comes from imageLoader and 1-4 from mainLoader, while 5 clears the background.
		// Any other value keeps the previous one.
		if(bgType == 0)
		currentBackground = imageLoader.loadImage("/t0.png");
		if(bgType == 1)
		currentBackground = mainLoader.loadImage("/t1.png");
		if(bgType == 2)
			currentBackground = mainLoader.loadImage("/t2.png");
		if(bgType == 3)
			currentBackground = mainLoader.loadImage("/t3.png");
		if(bgType == 4)
			currentBackground = mainLoader.loadImage("/t4.png");
		if(bgType == 5)
			currentBackground = null;
			
		frameCounter = 0;
		
		this.listTitle = title;
		listItems = wrapText2(content,110);
		
		
		gameState = 4;
		screenState = 55;
	}
	String listTitle;
	String[] listItems;
	public void showMessage(String message, int delay,boolean left){
		messageTime = delay;
		messageLines = wrapText2(message, screenWidth-40);
		int len = messageLines.length;
		   // At most 4 lines are shown at once.
		   if(len >= 5) len = 4;
		
		// Vertical position uses the full line count at 17 px per line. For example, screenHeight
		// 208 and 3 lines give (208-51)/2 = 78.
		messageBox = new IconGrid(null,messageLines,8,(screenHeight - messageLines.length*17) / 2,len,1,screenWidth - 26,true,false);
		messageX = (screenHeight - messageLines.length*17) / 2;
		messageBox.enabled = false;
		messageBox.scrolling = left;
		messageBox.setVisible(true);
		messageBox.centerY();
		// The current screen state is kept in defaultMode for when the message closes.
		defaultMode = screenState;
		screenState = 14;
		gameState = 4;
		
	}	
	public void clearScene()
    {
		// Audio calls are only made when flags2[0] is 1.
		if(flags2[0]==1)audio.stopPlayer(1);
        effectList.removeAllElements();
        currentMap = " ";
        mapFile = null;
        tileImages = null;
        labelLines = null;
        clearCache();
        mapData = null;
        dialogBox = null;
        iconImage = null;
        mapBuffer = null;
        background2 = null;
        backImage = null;
        // References are dropped before gc so reloadAssets has the memory.
        System.gc();
        lastColumn = 0;
        lastRow = 0;
        reloadAssets();
    }
	public void generateBlocks(int tile, int count)
   {
		// At most maxSlots-1 requests are queued. Later ones still spawn blocks but are not
		// recorded.
		if(queueSize+1<maxSlots)
		{
			queuedRows[queueSize] = tile;
			queuedCounts[queueSize] = count;
			queueSize++;
		}
        int row=0;
        int col=0;
        int found=0;
        for (int n = 0; n < count; n++)
        {
        	// pick a random free cell whose cell below is free too
        	while(found==0){
                // Math.abs of a remainder keeps col in 0..mapCols-1. Row falls in 1..mapHeight-3,
                // so row+1 is still inside the map. mapHeight must exceed 3, or the remainder
                // divides by zero.
                col = Math.abs((GameCanvas.random.nextInt() % (mapCols)));
                row= Math.abs((GameCanvas.random.nextInt() % (mapHeight-3)))+1;
               if(getTileByte(col, row,0)==blankTile && getTileByte(col, row+1,0)==blankTile&&isWalkable(row*mapCols+col)
            		   &&isWalkable((row+1)*mapCols+col) && !isOccupied(col,row))
               found=1;
        	}
            // The random direction is 1 to 4.
            addBlock(tile,Math.abs((GameCanvas.random.nextInt() % (4)))+1,col,row);
            found=0;
   		}
   }
	private boolean isOccupied(int x, int y) {
				Unit b1 = null;
				int i = actorList.size();
				for (int j = 0; j < i; j++) {
					b1 = (Unit) actorList.elementAt(j);
					// A unit blocks the cell if its top-left pixel falls in that cell or in the
					// cell below it.
					if(b1.screenX / cellWidth == x &&
						b1.screenY /cellHeight == y)
					{
													return true;
					}
					if(b1.screenX / cellWidth == x &&
						b1.screenY /cellHeight == y + 1)
					{
													return true;
					}
				}
				return false;
	}	
	public Unit addBlock(int tile,int speed,int x,int y)
    {
        blockCounter += 1;
        // State 4 while the unit is built, back to 3 once it is in actorList.
        gameState = 4;
        Unit b = new Unit(tile,blockCounter);
		// n is the number of hits since hitCount. 1-3 scales stats by 2%, 4-5 by 5%, more by 10%.
		// For example, curHp 200 with n = 4 becomes 105*200/100 = 210. Multiplying first keeps
		// integer precision.
		int n = player.totalHits-hitCount;
		if(b.enabled && n>0)
		{
			if(n<=3){
				b.curHp = 102 * b.curHp/100;
				b.spawnX = 102 * b.spawnX/100;
				b.spawnY = 102 * b.spawnY/100;
			}
			else if(n<=5){
				b.curHp = 105 * b.curHp/100;
				b.spawnX = 105 * b.spawnX/100;
				b.spawnY = 105 * b.spawnY/100;
			}
			else{
				b.curHp = 110 * b.curHp/100;
				b.spawnX = 110 * b.spawnX/100;
				b.spawnY = 110 * b.spawnY/100;
			}
			// Cleared so the scaling is marked as applied to this unit.
			b.enabled = false;
		}
        b.setDirection(speed);
        b.screenX = x * cellWidth;
        b.screenY = y * cellHeight;
        // Units with curHp 30000 and spawnX 0 that don't fit try below, above, right, then left of
        // the cursor sprite, or of their own cell. The last tried position is kept even if none
        // fits.
        if (b.curHp == 30000 && b.spawnX == 0) {
                if (!canPlace(b)) {
                        Unit b1 = findSprite(cursorIndex);
                        if (b1 != null) {
                                b.screenY = b1.screenY + b.hitBoxH;
                                if (!canPlace(b)) {
                                        b.screenY = b1.screenY - b.hitBoxH;
                                }
                                if (!canPlace(b)) {
                                        b.screenX = b1.screenX + b.hitBoxW;
                                        b.screenY = b1.screenY;
                                }
                                if (!canPlace(b)) {
                                        b.screenX = b1.screenX - b.hitBoxW;
                                        b.screenY = b1.screenY;
                                }
                        }
                        else {
                                int old_x = b.screenX;
                                int old_y = b.screenY;
                                b.screenY = old_y + b.hitBoxH;
                                if (!canPlace(b)) {
                                        b.screenY = old_y - b.hitBoxH;
                                }
                                if (!canPlace(b)) {
                                        b.screenX = old_x + b.hitBoxW;
                                        b.screenY = old_y;
                                }
                                if (!canPlace(b)) {
                                        b.screenX = old_x - b.hitBoxW;
                                        b.screenY = old_y;
                                }
                        }
                }
        }
        else {
                // Other units, except side 1, are tested against all four corners of the player's
                // hitbox at the saved position. On overlap they are moved one cell down, up,
                // right, then left.
                if (b.side != 1) {

                        // keep the new block off the player's saved position
                        int px = savedTileW+player.hitBoxX;
                        int py = savedTileH+player.hitBoxY;
                        if(b.isInHitBox(px,py) || b.isInHitBox(px,
                              py +player.hitBoxH)
                          ||b.isInHitBox(px +player.hitBoxW,
                               py +player.hitBoxH)
                          ||b.isInHitBox(px +player.hitBoxW,
                               py ))
                        {
                              b.screenY +=cellHeight;
                              if (!canPlace(b))b.screenY -=cellHeight*2;
                              if (!canPlace(b))
                              {
                                      b.screenX +=cellWidth;
                                      b.screenY =player.screenY;
                              }
                              if (!canPlace(b))
                              {
                                      b.screenX -=cellWidth*2;
                                      b.screenY =player.screenY;
                              }

                        }
                }
        }
        actorList.addElement(b);
        gameState = 3;
        return b;
    }
	public void removeBlock(int index)
	{
		 // The selection is cleared before removal.
		 cursorIndex = -1;
		 actorList.removeElementAt(indexOfSprite(index));
	}
	public void openMainMenu2()
	{
		mainMenu = new IconGrid(null,null,1,1,1,1,0,true,true);
		mainMenu.selected = 1;
		heroPlaced = true;
		handleMenuEvent(mainMenu,0,1);
		itemMenu = createTabPanel(1);
		fromPause = false;
	}
	public int addItem(byte e, boolean b)
	{
		int i = -1;
        int j = 0;
        
        // A slot holding -1 is empty, and the first one is filled.
        for ( j = 0; j<bagItems.length; j++)
        {
                if(bagItems[j] == -1){
                	i = j;
                	break;
                }
        }
        if (i >= 0)
        {
                bagItems[i] =e;
                if(b)
                showMessage("得到:"+itemNames[e], 1000, false);
        }
        else{

                showMessage("物品箱已满", 1000, false);
        }
		refreshStats();
		// Returns the slot used, or -1 when the bag is full. The full message shows even when b is
		// false.
		return i;
	}
	public void refreshStats()
	{
		statA = findKeyIndex(0, 1);
		pendingValue = findKeyIndex(2, 3);
	}
	
	public void requestScene(String content)
	{
		bannerText = content;
		cellIndex = 0;
		screenState = 13;
		busy = true;
		autoPlay = true;
		inputEnabled = false;
	}
	public void onSceneEnd()
	{
		// The camera and player position saved before the scene are restored once, then the flag
		// is cleared.
		if(hasSaveData)
        {
			hasSaveData = false;
			cameraX = savedColInput;
			cameraY = savedOffsetY;
			player.screenX = savedTileW;
			player.screenY = savedTileH;
			player.posY = savedCols;
			player.posX = savedRows;
			player.direction = savedDir;
        }
		if(activeSlot == 0 && currentFile.compareTo(mapTitle) == 0)
		{
			markSpot();
			
		}
		if (activeSlot == 1) activeSlot = 2;
		if (activeSlot == 2 && currentFile.compareTo("/1.s") == 0)
		{
			
			addBlock(4, 1,
					player.screenX/cellWidth-1,player.screenY/cellHeight).active = false;
		}
		if (activeSlot == 3)
		{
				scrollToCell(pendingX,pendingY);
				activeSlot = -1;
				pendingX = -1;
				pendingY = -1;
		}
		// Negative hp is clamped to 0 and the unit stops moving.
		if (player.curHp < 0) {
			player.curHp =0;
			player.moveSpeed = 0;
		}
		screenState = 11;
		inputEnabled = true;
		busy = false;
		loadingBar = null;
		System.gc();
		if(flags2[0]==1)audio.playTrack(1);
	}
	public void runScript() {
        loadingFlag = true;
        chatEntries = new Vector();
        pendingMessages = new Vector();


        loadScript(mainLoader, "/var.s");

        
		gameState = 3;

		// Commands are processed until one sets gameState to 5.
		while(gameState != 5)
        {
			processNextMessage();
        }
        loadingFlag = false;
    }

	private void addScriptLine(String s)
    {
            pendingMessages.addElement(s);
    }
	// Splits a script into trimmed lines; entryIndex marks the first message or scene-end line
	private boolean loadScript(ResourceLoader r, String path)
    {
            entryIndex = 0;
            if(path==null) return false;
            // Paths not found in the given loader are read from imageLoader instead.
            if(r.indexOf(path) <0)r=imageLoader;
            gameState = 4;
            currentResource = path;
            String s = r.readText(path);
            // A trailing '\r' makes sure the last line is flushed by the loop below.
            s += '\r';

        	 int num = 0;
        	 int marker = 0;
        	 loadedBytes = 0;
        	 pendingMessages.removeAllElements();
             int comas = s.length();
             String tmp = null;
             System.out.println("com=" + comas);
             for(int index = 0; index < comas; index++)
             {
            	 if(s.charAt(index)=='\r') {
	            	 tmp = new String(s.substring(marker, index).trim());
	            	 // marker stays on the '\r', so the next substring starts with it. trim() then
	            	 // drops it along with any '\n'.
	            	 marker=index;
	            	 if(tmp.trim().length() > 0){
	            		 // entryIndex is the index of the first line starting with '4' or 'I'.
	            		 // When no such line exists, it falls back to the line count.
	            		 if(
 (tmp.charAt(0) == '4' || tmp.charAt(0) == 'I')
	            				 && entryIndex == 0)
	            			 entryIndex = pendingMessages.size();
	            		
	            		 pendingMessages.addElement(tmp);
	            	 }
            	 }
            	 System.out.print(s.charAt(index) + " ");
             }
             if(entryIndex == 0)entryIndex = pendingMessages.size();
             System.gc();
             gameState = 3;
             return true;
    }
	 private void jumpToScript(String s)
     {
             currentScript = s;
             // "/13.s" is never remembered as the script to resume.
             if(!s.equals("/13.s"))resumeScript = s;
             currentLabel = mapName;
             gameState = 5;
             loadScript(mainLoader, s);
             // loadScript zeroes the cursor, so it is set to -1 again after the load.
             loadedBytes = -1;
     }
	// Runs one script line; its first character selects the command
	public final boolean executeCommand(String text)
      {
              // A line ending in ':' is a label and is skipped. Command letters only apply to the
              // lines around it.
              if(text.charAt(text.length()-1) == ':') return true;

              String string2 = null;
              int num = 0;
              NamedValue t = new NamedValue();
	System.out.println("case="+(int)text.charAt(0));
	System.out.println("case="+(text.charAt(0)));
              
              switch(text.charAt(0))
              {

              case '3':
                      openMap(getCsvField(text,1),getCsvField(text,2),this.getIntField(text,3));
                      break;
              case '7':
            		 // Entries 0 to 19 are reserved padding, filled the first time a '7' line
            		 // runs. Variable "s" overwrites slot 1 and every other name is appended from
            		 // index 20 on. So a variable's index minus 20 is its position in flags.
            		 if( chatEntries.size() < 20)
            		 {
        				 t.value=0;
        				 t.name = "";
	            		 for(int z = 0;z<20;z++)
	                         chatEntries.addElement(t);
               		}
            		 string2 = getCsvField(text,1);
                     num = this.getIntField(text,2);
                     t.name=string2;
                     t.value=num;
                     if(t.name.equals("s"))
                    	 chatEntries.setElementAt(t,1);
                     else
                     chatEntries.addElement(t);
                     
                     System.out.println("size="+chatEntries.size());
                     break;
              case '8':
              		NamedValue first;
            		// An unknown variable name falls back to entry 0 rather than failing.
            		if( findVariable(getCsvField(text,1))<0)
            		{
            			Object obj = chatEntries.elementAt(0);
        				first = (NamedValue)obj;
        				 
            		}
            		else{
	            		first = (NamedValue)chatEntries.elementAt(findVariable(getCsvField(text,1)));
            		}
	                num = this.getIntField(text,2);
	                int i = findVariable(getCsvField(text,1));
	                System.out.println("num=" + i);
	                first.value = num;
	                this.currentMapId=num;
	                // Only a positive value is persisted, and record 1 of "SCENE"+roleId is the
	                // only record read or written. Any RecordStore or index error is swallowed and
	                // the in-memory value stays set.
	                if(currentMapId>0)
	                {
		                try{
		                	RecordStore rs = RecordStore.openRecordStore("SCENE"+roleId, true);
		                	System.out.println("eeeeeeedb="+rs.getNumRecords());
		                     if(rs.getNumRecords() <= 0)
		                     {
		                    	 if( first.name.equals("s")){
		                    		 for(int y=0;y<20;y++)
		                         		sceneFlags[y]=0;
		                    		 // For "s" the value is a 1-based scene number, so it must be
		                    		 // 1 to 20 to fit sceneFlags.
		                    		 sceneFlags[this.currentMapId-1]=1;
		                    		 rs.addRecord(sceneFlags, 0, sceneFlags.length);
		                    		 System.out.println("next="+rs.getNextRecordID());
		                    	 }else{
		                    		 for(int y=20;y<chatEntries.size();y++)
		                          		flags[y-20]=0;
		                    		// Here i must be 20 or more, which holds for names added by a
		                    		// '7' line.
		                    		flags[i-20]= (byte)first.value;
		                    		System.out.println("varvar[num-20]="+flags[i-20]);
		                    		rs.addRecord(flags,
		                        			 1,
		                        			 flags.length);
		                    	 }
		                     }
		                     else
		                     {
		                    	 if( first.name.equals("s")){
			                    	 byte[] b = rs.getRecord(1);
			                    	 System.out.println("b.length = "+b.length);
			                    	 b[this.currentMapId-1] = 1;
			                    	 // j counts the scenes already marked reached. Record 1 is
			                    	 // rewritten only when this scene number is at least that
			                    	 // count.
			                    	 int j = 0;
			                    	  for(int y=0;y<b.length;y++)
			                          {
			                                 if(b[y]==1) j++;
			                          }
			                    	 if(currentMapId>=j){
					                     rs.setRecord(1,b,0,b.length);
			                    	 }
                    	 		}
		                    	 else
		                         {
                    	 			rs.getRecord(1);
      		                    		 for(int y=20;y<chatEntries.size();y++)
      		                    		 {
      		                    		 }
      		                    		flags[i-20]= (byte)first.value;
                    	 				rs.setRecord(1,flags,1,flags.length);
		                         }
		                     }
		                     rs.closeRecordStore();
		                }
		                catch(Exception exception)
		                {
		                }
	                }
                   break;
              case 'N':
            	  timerStarted = 0;
            	  timeUp = true;
                    break;
              case 'H':
            	  requestScene(getCsvField(text,1));
  	            break;
              case 'i':
            	  openSceneSelect();
  	            break;
              case 'I':
            	  onSceneEnd();
            	  System.gc();
  	            break;
              case '<':
              		num = this.getIntField(text,1);
              		String string = getCsvField(text,2);
              		int r = this.getIntField(text,3);
              		int c = this.getIntField(text,4);
              		string = string.toLowerCase();
              		addBlock(
                    		 num, parseDirection(string),r,c);
                      break;
              case '0':
              	
              	         scrollToCell(this.getIntField(text,1),this.getIntField(text,2));
              	         break;
              case '>':
              		string = getCsvField(text,1);
              		string = string.toLowerCase();
              		player.setDirection(parseDirection(string));
                      break;	
                    case 'M':
        	loadMap(getCsvField(text,1));
    	            break;
                       case 'L':
                    	   miniPanel = new IconGrid( "进入小游戏",choiceLabels,5,10,1,2,40,true,true);
						   miniPanel.centerY();
		                   miniPanel.show();
						   miniPanel.setVisible(true);
						   miniPanel.tick();
						   screenState = 53;
					   break;
                      case 'K':
                    	  extraPanel = new IconGrid( "是否同意",choiceLabels,5,10,1,2,40,true,true);
							extraPanel.centerY();
			                extraPanel.show();
							extraPanel.setVisible(true);
							extraPanel.tick();
							screenState = 56;
   	             break;
                       case 'O':
                	addItem((byte)this.getIntField(text,1)
                			, this.getBooleanField(text,2));
        	            break;
         case 'G':
        	 openMainMenu2();
             break;
              case 'g':
            	  // activeSlot steps through states. 0 leads to "/start.s" and 1, onSceneEnd turns
            	  // 1 into 2, and 3 means a pending scroll to pendingX/pendingY.
            	  if(activeSlot == 0)
  				{
  					jumpToScript("/start.s");
  					activeSlot = 1;
  					break;
  				}
  				loadMap(mapLabel);
  				jumpToScript(mapTitle);
  				activeSlot = 3;
  				break;
                case 'j':
                	onEvent(99);
                break;
                case 'f':
                	autoPlay = false;
                	break;
              case 'V':
                  this.restoreHp(player.maxHp);
                  this.restoreEnergy(player.maxMana);
                  this.restoreStamina(player.energy);
            	          break;
              case ']':
            		  
            		  levelUp();
            	          break;
                      case 'C':
                      findSprite(this.getIntField(text,1)).active = this.getBooleanField(text,2);
           	             break;

                     case 'd':
                            generateBlocks(this.getIntField(text,1),this.getIntField(text,2));
                    break;
              case '1':
            	  enterScene(getIntField(text,1),getIntField(text,2)  ,getCsvField(text, 3),getCsvField(text, 4));
                      break;
              case '4':
            	  int delay = getIntField(text,2);
		        	// A delay of zero or less becomes 1000 ms.
		        	if(delay<=0)delay = 1000;
	        			showMessage(getCsvField(text, 1),delay,this.getBooleanField(text,3));
                      break;
                    case '2':
            	  // The game is saved before the scene is torn down.
            	  saveGame();
            	  clearScene();
                      break;

              case ';':
            	  gameState = 5;
                         // Moving the cursor to the end and setting state 5 ends the runScript
                         // loop.
                         loadedBytes = pendingMessages.size();
                         break;
              case '9':
            	  // on a false condition skip ahead to the next "a" line
            	  if(!evaluateCondition(getCsvField(text,1)))
                      {
                              Object ns = null;
                              int size = pendingMessages.size();
                              // loadedBytes is the read cursor. It stops on the "a" line itself,
                              // or at the end of the script if there is none.
                              for(int k = loadedBytes; k < size; k++)
                              {
                                      if(((String)pendingMessages.elementAt(k)).compareTo("a") == 0)break;
                                      loadedBytes++;
                              }
                      }
            	  break;
              
              case '6':
	                  jumpToScript(getCsvField(text,1));
	                  break;

              }
              
              

              return true;
      }
	
		public void openSceneSelect()
		{
				try
				{
			        RecordStore rs = RecordStore.openRecordStore("SCENE"+roleId, true);
                     // With no record there is nothing to choose, so nothing is shown.
                     if(rs.getNumRecords() <= 0){
                    	rs.closeRecordStore();
                    	return; 
                     }
                    mapBlockFlags = rs.getRecord(1);
                    for(int j = 0; j < mapBlockFlags.length; j++)
                    {
                    }
                    rs.closeRecordStore();
				String s[] = new String[14];
				// The first 14 bytes of record 1 are read, and a 1 marks a reached scene. A
				// shorter record throws and is ignored.
				for(int j = 0; j < 14; j++)
					if(mapBlockFlags[j] == 1)
						s[j] = mapNames[j];
					else
						s[j] = "未到达";
				aboutPanel  = new IconGrid("选择场景", s,22, 12, 6, 2, 60, true,true);
				aboutPanel.centerY();
				aboutPanel.show();
				aboutPanel.setVisible(true);
				aboutPanel.tick();
				screenState = 43;
				}
				catch(Exception ex){}
				
		}
		private void markSpot()
		{
			mapLabel = currentLabel;
			mapTitle = currentFile;
			// -1 means no position was set, so the player's current cell is used.
			if(pendingX == -1)
				pendingX = player.screenX/cellWidth;
			if(pendingY == -1)
				pendingY = player.screenY/cellHeight;
			activeSlot = 0;
			addBlock(4, 1,
						pendingX,pendingY).active = false;
	
		}

       public int parseDirection(String string)
	{
		// Only the first letter counts: l is 2, r is 4, u is 3 and anything else is 1. An empty
		// string throws.
		int i = 1;
		char charAti = string.charAt(0);
		if(charAti == 'l')
			i = 2;
	else if(charAti == 'r')
			i = 4;
		else if(charAti == 'u')
			i = 3;
		return i;
	}
public int rotateDirection(int direction)
{
	int dir = 1;
	// Returns the opposite of a parseDirection value, swapping 1 with 3 and 2 with 4. Unknown
	// values give 1.
	switch (direction)
	{
		case 1:
			dir = 3;
			break;

		case 2:
			dir = 4;
			break;

		case 3:
			dir = 1;
			break;

		case 4:
			dir = 2;
			break;
	}

	return dir;
}

      public final boolean evaluateCondition(String string)
      {
              String s         = "";
              int i           = 0;
              // The first symbol in this list order wins, not the first in the text, and each
              // operator is one character. "gold>5" compares gold with 5, and "hp!0" means hp is
              // not 0. Text with no operator is false.
              String nums[]    = new String[]{"<", "=", ">", "!"};
              int sortedIndex     = 0;
              int pos         = 0;
              int nLen        = nums.length;
              for(int j = 0; j < nLen; j++)
              {
                      pos = string.indexOf(nums[j]);
                      if(pos >= 0)
                      {
                              sortedIndex = j;
                              break;
                      }
              }
              if(pos < 0) return false;
              int value = findEntryValue(string.substring(0, pos));
              int target = parseIntOrZero( string.substring(pos + 1, string.length()));
              switch(sortedIndex)
              {
              case 0: return value < target;
              case 1: return value == target;
              case 2: return value > target;
              case 3: return value != target;
              }

              return true;
      }

      public final int findVariable(String str1) {
            int i = 0;
          int size = chatEntries.size();
          for (; i < size; i++)
          {
             // Case-insensitive, and the first match wins. The result is -1 when no entry has the
             // name.
             if (((NamedValue)chatEntries.elementAt(i)).name.toLowerCase().compareTo(str1.toLowerCase()) == 0)
                return i;
          }
          return -1;
          }
       }
