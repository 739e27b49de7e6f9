import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener,GameListener{
	static String serverURL = "http://10.0.0.172:80/jhxq/RC?"; 
    static String bakServerURL = "http://game.example:8080/jhxq/RC?";
	
	Command sendCmd= new Command("发送",Command.OK,0);
    Command nextCmd= new Command("下一页",Command.OK,0);
    Command prevCmd= new Command("上一页",Command.OK,0);

    TextField nameField;
    TextField contentField;
    byte serverUseIndex = 0;
    static byte method = 0;

    IconGrid btnPanel2;
    int counter = 0;
    Downloader connection;
    
    public Random random;
    
    TextField inputField;
    Command backCmd = new Command("返回", Command.BACK, 0);
    Command okCmd = new Command("确定", Command.OK, 0);
    
    /**
     * The lengths add up to 35.
     */
    static final int[] segmentLengths = { 7,3,3,3,6,4,6,3};
    
    /**
     * Cell rectangles for the equipment grid; each array has gridCols entries.
     */
    static final int[] gFX = { 32, 48, 67, 32, 49, 65, 50 };
    static final int[] gFY = { 58, 42, 61, 91, 76, 97, 123 };
    static final int[] gFW = { 13, 15, 14, 14, 17, 16, 15 };
    static final int[] gFH = { 13, 15, 14, 19, 19, 16, 15 };

    /**
     * Entries of -1 give empty cells in the item grid.
     */
    static final byte[] itemIds = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    
	static final byte ME = 7;
    
    static byte screenState;
    byte savedState;
    
    final static byte MAX_MP = 56;
    
    public static boolean busyFlag;
    public static boolean dirtyFlag;
    public static boolean downKey;
    public static boolean downPressed;
    public static boolean actionKey;
    
    private Thread thread;
    public static int frameDelay;
    
    static ResourceLoader mainLoader;
    static ResourceLoader commonLoader;
    static ResourceLoader menuLoader;
    
    Image[] borderImages;
    Image extraImage;
    public Image[] spellIcons;
    Image background2;
    Image bubbleImage;
    Image numberImage;
    Image loadingImage;
    Image backgroundImage;
    Image adImage;
    int barHeight;
    int mainMenuIndex;
    int instructionMode;
    
    public static byte[] storage = new byte[4];
    static Unit player;
    static Vector units = new Vector();
    static Vector effects = new Vector();
    int frameCount;
    int hintT;
    Image[] frames;
    String savedNames[];
    boolean autoAdvance = false;
    static byte[] bagItems;
    static byte[] bagCounts;
    static byte gridCols = 7;
    static byte[] equipItems = new byte[gridCols];
    static byte[] bonusTable = new byte[gridCols];
    
    IconGrid itemPanel;
    IconGrid messagePanel;
    IconGrid popupPanel;
    IconGrid instructionPanel;
    int messageDuration;
    int messagePanelFrameCount;
    boolean loadingFlag;
    boolean firstLoad = true;
    Image[] frameImages;
    long lastTime;
    MusicPlayer audio;
    Image[] numberFrames;
    Command exitCmd = new Command("退出", Command.BACK, 0);
    Command confirmCmd = new Command("确定", Command.OK, 0);
    String keySuffix = "goodluck";
    TextField passwordField;

    public GameCanvas2() {
        connection = new Downloader();
        connection.setListener(this);
        try {
            RecordStore rs = RecordStore.openRecordStore("STST", true);
            if (rs.getNumRecords() > 0) {
                // Settings are the 4 bytes of record 1: music, sound, auto advance, hints.
                storage = rs.getRecord(1);
            } else {
                // defaults: music, sound and hints on, auto advance off
                storage[0] = storage[1] = storage[2] = storage[3] = 1;
                storage[2] = 0;
                rs.addRecord(storage, 0, storage.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        commonLoader = new ResourceLoader("/co.pak", true);
        audio = new MusicPlayer();
        mainLoader = new ResourceLoader("/oe.pak", true);
        backgroundImage = mainLoader.loadImage("/m.png");
        frames = splitImage(mainLoader.loadImage("/a.png"), 16, 16);
        if (frames[3] != null) {}
        background2 = mainLoader.loadImage("/bar.png");
        bubbleImage = mainLoader.loadImage("/bb1.png");
        barHeight = background2.getHeight();
        Effect.frames[0] = loadFrames(commonLoader, "/m2.png", Effect.frameWidths[0], Effect.frameHeights[0], true, false);
        Effect.frames[1] = loadFrames(commonLoader, "/m3.png", Effect.frameWidths[1], Effect.frameHeights[1], true, false);
        Effect.frames[2] = loadFrames(commonLoader, "/m4.png", Effect.frameWidths[2], Effect.frameHeights[2], false, false);
        Effect.frames[3] = loadFrames(commonLoader, "/m5.png", Effect.frameWidths[3], Effect.frameHeights[3], true, false);
        Effect.frames[5] = loadFrames(commonLoader, "/m7.png", Effect.frameWidths[5], Effect.frameHeights[5], true, false);
        numberFrames = splitImage(mainLoader.loadImage("/nu.png"), 32, 32);
        numberImage = commonLoader.loadImage("/num.png");
        random = new Random();
        // 100 runs the staged loading in run(); the thread starts last so every field above is set
        // before the loop reads them.
        screenState = 100;
        frameDelay = 80;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void setMusicEnabled(boolean val)
    {
       if(val)
       {
    	 storage[0]=1;
    	 // Once reloadAssets has loaded frameImages, track 0 is used; before that, track 1.
    	 if (frameImages != null)
         	audio.playTrack(0);
         else
         	audio.playTrack(1);
       }
       else{
    	 storage[0]=0;
    	  if(frameImages!=null)
       	audio.stopPlayer(0);
         else
         	audio.stopPlayer(1);
      }
    saveSettings();
    }

    public void setSfxEnabled(boolean val) {

        if(val)
        {
           storage[1]=1;     
           running = true;
        }
          else{
          storage[1]=0;  
          running = false;
         }
    
      saveSettings();
    }

    public void setAutoAdvance(boolean val) {
    	if(val){
    	       storage[2]=1;
    	       autoAdvance = true;
    	}
    	else
    	{
    	   storage[2]=0;
    	   autoAdvance = false;
    	}
        saveSettings();
    }

    public void setHintsEnabled(boolean val) {
    	
    	if(val)
    	  storage[3]=1;
    	else
    	storage[3]=0 ;
        saveSettings();
    }

    private void saveSettings() {
    try {    
           RecordStore rs  = RecordStore.openRecordStore("STST",true);   
           // Record 1 exists because the constructor adds it on first run; failures leave the
           // stored settings as they were.
           rs.setRecord(1,storage, 0,storage.length);
           rs.closeRecordStore();
           }
       catch (Exception e) {      
        }
    } 
   
    protected void hideNotify() {
    	// While a popup is open nothing is saved or reset.
    	if(popupPanel!=null)
    	   return;
    	if(screenState!=52)
    	savedState = screenState;
    	   
        actionKey = false; 
        downPressed = false; 
        downKey = false; 
        // Clear the key flags so a key held while the canvas was hidden does not stay pressed.
        dirtyFlag = false; 
        busyFlag = false; 
        if (screenState == 11) {
            openMainMenu();
        }
        // Screens 101 and 104 resume as 52; savedState keeps the real screen because 52 is never
        // stored over it.
        if( screenState == 101||screenState ==104){
        	screenState = 52;
        }
        if(screenState == 104||screenState == 101)
        {
        if(storage[0]==1)
        audio.playTrack(0);
        }
        else
        {
        if(screenState == 11){
	        if(storage[0]==1)
	        audio.playTrack(1);
        }
        }
        repaintScreen();
    }

    protected void showNotify() {
    	// Track 0 belongs to screens 101 and 104 and track 1 to screen 11; other screens keep
    	// whatever is playing.
    	if(screenState == 104||screenState == 101)
        {
        if(storage[0]==1)
        audio.playTrack(0);
        }
        else
        {
        if(screenState == 11){
	        if(storage[0]==1)
	        audio.playTrack(1);
        }
        }
        repaintScreen();
    }

    public void restoreState(){
    	screenState= savedState;
    	if(storage[0]==1) {}
        repaintScreen();

    }

    public void commandAction(Command cmd,Displayable d) {
    	if(cmd == backCmd){
    		App.display.setCurrent(this);
	    	// Dropped so the panels are built again next time.
	    	btnPanel2=null;
	        itemPanel=null;
	    	screenState = 11;
	    	System.out.println("backCmd");
	    	if(storage[0]==1)
	        audio.playTrack(1);
    	}
    	else if(cmd == sendCmd){
        	// Both fields must have text left after trimming; the untrimmed text is what gets
        	// sent.
        	if(nameField.getString()==null||contentField.getString() == null)
        	{
        		App.showAlert("注意","请将内容填写完整！",null,AlertType.WARNING);
        	} 
        	else if(nameField.getString().trim().length()>0 &&contentField.getString().trim().length()>0)
        	{
        		sendChatMessage(nameField.getString(),contentField.getString());
	        	App.display.setCurrent(this);
	        	screenState = 11;

	            if(storage[0]==1)
	            audio.playTrack(1);
        	}
        	else
        	{
        		App.showAlert("注意","请将内容填写完整！",null,AlertType.WARNING);
        	}
    	System.out.println("sendCmd");
        }
    	else if(cmd == nextCmd){

	    	counter = counter+1;
    		method = 3;
    		if(serverUseIndex == 0)
    			connection.download((serverURL+"c=getMSG&j="+5+"&type="+0+"&rc="+5+"&page="+(counter+1)).trim());
    		else
    			connection.download((bakServerURL+"c=getMSG&j="+5+"&type="+0+"&rc="+5+"&page="+(counter+1)).trim());
        System.out.println("nextCmd");
        screenState = 11;
        }
    	else if(cmd == prevCmd){
	    	
	    	counter = counter -1 ;
    		method = 3;
    		if(serverUseIndex == 0)
    			connection.download((serverURL+"c=getMSG&j="+5+"&type="+0+"&rc="+5+"&page="+(counter+1)).trim());
    		else
    			connection.download((bakServerURL+"c=getMSG&j="+5+"&type="+0+"&rc="+5+"&page="+(counter+1)).trim());
        System.out.println("prevCmd");
        screenState = 11;
        }
    	else if(cmd==okCmd){
        	String text = inputField.getString();
        	if(text.trim().length()<=0 )
        	{
                return;
        	}
        	try
        	{
    			String secName = null;
        		RecordStore rs = null;
        		rs = RecordStore.openRecordStore("RLS",true);
        		// a role with this name already exists
        		for (int i = 1; i<=rs.getNumRecords();i++)
            	{
    	            byte []bs = rs.getRecord(i);  
    	            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
    	            DataInputStream dis = new DataInputStream(bais);
    	            secName = dis.readUTF();
    	            dis.close();
    	            bais.close();
    	            // Matched on field 1 of the stored entry; a duplicate returns without saving
    	            // and leaves the input screen shown.
    	            if(splitField(secName,1," ").equals(text))
    	            {
    	            	rs.closeRecordStore();
		        		return;
    	            }
            	}
        		rs.closeRecordStore();
        	}
    		catch(Exception e)
    		{

    		}
    		// If reading the store fails, the name is still saved.
    		saveRecord(text,false,0);
    		showRoleSelect();
    		App.display.setCurrent(this);
    		return;
    	}
    	else if(cmd==confirmCmd){
        	// At least 4 characters after trimming; the untrimmed text is kept.
        	if(passwordField.getString().trim().length()>=4)
        	{
        	    keySuffix = passwordField.getString();
	            saveUserName();
	    	    App.display.setCurrent(this);
        	}
    	}
    	else if(cmd==exitCmd){
    		if(keySuffix!=""){
    			App.display.setCurrent(this);
    		}
    		else{
    		 App.exit();
    	    }
    	}
    }

    public void renameRecord(String name,String oldName){
    	try
		{
    		RecordStore rs = null;
    		rs = RecordStore.openRecordStore("RLS",true);
    		if(rs.getNumRecords()>0){
    			 int count = rs.getNumRecords();
    			 String StateTitle[]= new String[count];
    			 ByteArrayInputStream bais = null;
 	            DataInputStream dis = null;
 	          byte []bs;
    			for (int i = 0; i<count;i++)
        		{
	    			bs = rs.getRecord(i+1);  
		            bais = new ByteArrayInputStream(bs);
		            dis = new DataInputStream(bais);
		            StateTitle[i] = dis.readUTF();
        		}
    			dis.close();
	            bais.close();	            
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
    			for(int i = 0; i <count;i++){
        			if(splitField(StateTitle[i],1,  " ").equals(oldName))
        			{
        			baos = new ByteArrayOutputStream();  
  	                dos = new DataOutputStream(baos);

         			    dos.writeUTF(name);    			
         			    byte b[] = baos.toByteArray();
         			    // The whole record is replaced by the new name, not just the field that
         			    // matched oldName.
         			    rs.setRecord(i+1,b,0,b.length);
        			}
    			}
    			dos.close();
	            baos.close();
    		}	
    		rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
    }

    public void saveRecord(String name, boolean isLogin,int rmI){
	    	try{
		       ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           DataOutputStream dos = new DataOutputStream(baos); 
	    	   RecordStore rs = null;
	            rs = RecordStore.openRecordStore("RLS",true);
	            dos.writeUTF(name);
	    		byte b[] = baos.toByteArray();
			    // A new entry is appended; with isLogin the record with ID rmI is overwritten
			    // instead.
			    if(!isLogin)
				    rs.addRecord(b,0,b.length);
				else			    	
				   rs.setRecord(rmI,b,0,b.length);
				rs.closeRecordStore();
			    dos.close();
	            baos.close();
	    	} catch(Exception e) {     
	    	}
    }

    public void removeEntry(String roldS){
    	int iz=0;
    	byte []bs;
    	ByteArrayInputStream bais = null;
		DataInputStream dis = null;
    	String secName = null;
    	try
    	{
    		RecordStore  rs = null;
    		rs = RecordStore.openRecordStore("RLS",true);
    		int count = rs.getNumRecords();
        	if(count<=0){
          	rs.closeRecordStore();
    		return;
            }
    		// Sized for exactly one matching entry; every other name is copied in its stored
    		// order.
    		savedNames = new String[count-1];
            for (int i = 0; i<count;i++)
        	{
	            bs = rs.getRecord(i+1);  
	            bais = new ByteArrayInputStream(bs);
	            dis = new DataInputStream(bais);
	            secName = dis.readUTF();
	            dis.close();
	            bais.close();
	            if( !splitField(secName,1," ").equals(roldS))
	            {	
	            	savedNames[iz] = secName;
	            	iz++;
	            }
        	}
            rs.closeRecordStore();
            // The whole store is deleted and rebuilt below, so the surviving names get record IDs
            // 1..n again; the loops here and in renameRecord read IDs 1 to getNumRecords() and
            // assume no gaps.
            RecordStore.deleteRecordStore("RLS");
    	}
		catch(Exception e)
		{
		}	
    	try{
        	RecordStore  rs = null;     	
            rs = RecordStore.openRecordStore("SCENE"+roldS,true);
            if(rs.getNumRecords()<=0){
            	rs.closeRecordStore(); 
            }
            else
            {
            rs.deleteRecord(1);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("SCENE"+roldS);
            }
        }
        catch(Exception e){}
    	try
    	{
    	// Opening with create and closing first makes sure the store exists and is closed, which
    	// deleteRecordStore needs.
    	RecordStore.openRecordStore("ROLE"+roldS,true).closeRecordStore();
        RecordStore.deleteRecordStore("ROLE"+roldS);
    	}
		catch(Exception e)
		{
		}
		// rewrite the remaining role names
		try{
	        RecordStore  rs = null;
	        rs = RecordStore.openRecordStore("RLS",true);
		    for (int yi = 0; yi<savedNames.length;yi++)
		    {
		       ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           DataOutputStream dos = new DataOutputStream(baos); 
	           dos.writeUTF(savedNames[yi]);
	    	   byte b[] = baos.toByteArray();
	    	   rs.addRecord(b,0,b.length);
		       dos.close();
	           baos.close();
            }
        	rs.closeRecordStore();   
		 } catch(Exception e) {     
    	}
    }

      public void reloadAssets(){
        if(!firstLoad)
      		   mainLoader = new ResourceLoader("/oe.pak", true);
      	  else
      	  {
      		  firstLoad = false;
      	  }
        backgroundImage = mainLoader.loadImage("/m.png");
        frameImages = splitImage(mainLoader.loadImage("/zi.png"), 44, 45);
        if(frames==null)
        frames = splitImage(mainLoader.loadImage("/a.png"), 16, 16);
        if(background2==null)
        background2 = mainLoader.loadImage("/bar.png");
        if(bubbleImage==null)
        bubbleImage = mainLoader.loadImage("/bb1.png");
        if(adImage==null)
        adImage = mainLoader.loadImage("/ad.png");
        if(borderImages==null)
        borderImages = splitImage(mainLoader.loadImage("/r.png"), 8, 8);
        mainMenuIndex = 0;
        screenState = 101;
        loadUserName();
        if(keySuffix=="")
         onPause();
        if(storage[0]==1)
        audio.playTrack(0);
        }

    public void run(){
       // A screenState of -1 ends the loop and exits the application.
       while (screenState != -1){
       	long time = System.currentTimeMillis();
            if(!loadingFlag)
            	processNextMessage();

            frameCount++;
            hintT++;
            switch (screenState) {
        	case 11:{
        		tickMainMenu();
        		if(frameCount % 8 == 0)
        			updateLevel(player.level + 1);
        		if(frameCount % 6 == 0)
        			updateProgress(player.points / 10 + 1);
        		for(int i = 0; i < effects.size(); i++){
        			Effect effect = (Effect) effects.elementAt(i);
        			if(effect.finished){
        				// Removing shifts the next effect into slot i, so that one is not updated
        				// until the next frame.
        				effects.removeElementAt(i);
        				System.gc();
        			}
        			else
        				effect.update();
        		}
        		// element 0 is skipped
        		for(int i = 1; i < units.size(); i++){
        			Unit unit = (Unit) units.elementAt(i);
        			if(needsUpdate(unit))
        				updateUnit(unit);
        		}
        	}break;
        	case 14:{
        		 // The counter adds frameDelay each frame, so it is in milliseconds; at 80 ms and
        		 // a duration of 2000 the message closes after 25 frames.
        		 messagePanelFrameCount = messagePanelFrameCount+frameDelay;
        		 messagePanel.tick();
        		 if(messagePanelFrameCount>=messageDuration)
        		 {
	        		 finishMessage();
        		 }
        	}break;
			case 45:{
				try{
				// Each frame on this screen sleeps 2 seconds in addition to frameDelay.
				Thread.sleep(2000L);
		        }
		       catch(Exception e){
		       }
			}break;
		    case 100:{
		    	// resources are loaded over several frames
		    	if(frameCount == 1){
		    		menuLoader = new ResourceLoader("/ma.pak", true);
		    		loadingImage = menuLoader.loadImage("/mo.png");
		    		break;
		    	}
		    	if(frameCount == 18){
		    		loadingImage = menuLoader.loadImage("/sp.png");
		    		spellIcons = splitImage(commonLoader.loadImage("/mf.png"), 16, 16);
		    		break;
		    	}
		    	if(frameCount == 36){
		    		loadingImage = menuLoader.loadImage("/m8.png");
		    		break;
		    	}
		    	if(frameCount == 50){
		    		loadingImage = null;
		    		menuLoader = null;
		    		reloadAssets();
		    	}
		    }break;
		    case 102:
		    {       
            	// The panel only ticks in modes 0 and 2.
            	if(instructionMode!=2 && instructionMode!=0)
            	   break;
            	instructionPanel.tick();
	        } break;
			default:
				break;			
			}

           if(screenState != -1)
           repaintScreen();
           // Waits until frameDelay ms have passed since the frame started; a frame that took
           // longer starts the next one at once.
           while(System.currentTimeMillis() - time < frameDelay) 
               Thread.yield();
       }
       
        if(screenState == -1){
	     App.exit();
        }
    }
    
	public void drawIcon(Graphics g, Image img, int x, int y) {
		if (img != null) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(img, x, y, 20);
		} 		
	}
	
	public void drawRotated(Graphics g, Image img, int x, int y, int angle) {
		
		// Sprite transform values: 6 = ROT270, 3 = ROT180, 5 = ROT90, 2 = MIRROR
		int transform = 0;
		switch (angle) {
			
			case 90: transform = 6;
			break;
			
			case 180: transform = 3;
			break;
			
			case 270: transform = 5;
			break;
			
			// Any angle not listed draws the image unchanged; a new transformed image is created
			// on every call.
			case 8192: transform = 2;
			break;
			
			default:
			break;
		}
		
	    g.drawImage(Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform), x, y, 20);
	}
		
	/**
	 * Returns the segment holding idx by running totals of segmentLengths; idx 9 passes 7 and
	 * stops at 10, giving 1, and idx 35 or more gives -1.
	 */
	public int segmentAt(int idx) {
		int i = 0, l = segmentLengths.length;
		for (int a = 0; a < l; a ++ ) {
			i += segmentLengths[a];
			if (i > idx) {
				return a;
			} 
		}
		return -1;
	}
	
	private IconGrid createItemGrid(int i) {
		IconGrid g;
		if (i == 0) {
			// Mode 0 shows the bag with its counts; any other value shows the fixed itemIds list.
			g = new IconGrid(loadIconsByIndex(bagItems), screenWidth/2 + 2, 30, 5, 3);
			g.alignments = bagCounts;
		}
		else {
			g = new IconGrid(loadIconsByIndex(itemIds), screenWidth/2 - 62, 30, 5, 3);	
		}
		
		g.cellWidth = 17;
		g.cellHeight = 17;
		g.borderInset = 1;
		g.drawFrame = false;
		g.centerOnShow = false;

		g.show();
		
		g.wrap = true;
		g.reset();
		return g;
	}
	
	private IconGrid createEquipGrid() {
		IconGrid g = new IconGrid(loadIconsByIndex(equipItems), 0, 0, gridCols, 1);
		g.alignments = bonusTable;
		g.setCellBounds(gFX, gFY, gFW, gFH);
		g.drawFrame = false;
		g.centerOnShow = false;
		g.setVisible(true);
		g.wrap = true;
		g.blinking = true;
		g.reset();
		return g;
	}
	
	private Image[] loadIconsByIndex(byte[] idx) {
		int l = idx.length;
		Image[] icons = new Image[l];
		for (int a = 0; a < l; a ++ ) {
			if(frames[6]==null)
				System.out.println("uuuuuuuuuuuuuuu");
			// Negative ids leave the cell null; others index the 16x16 frames cut from a.png.
			if (idx[ a ] >= 0) {
				icons[a] = frames[idx[a]];
			}
		}
		return icons;
	}
	
	public void drawOutlinedText(Graphics g, String text, int offsetX, int y, int outlineColor, int textColor) {
		// The text is drawn at four one-pixel offsets in the outline color first, so the final
		// draw sits on top.
		g.setColor(outlineColor);
		g.drawString(text, offsetX - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, offsetX + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, offsetX, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, offsetX, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(text, offsetX, y, Graphics.TOP | Graphics.LEFT); 
	}
	
	public static String[] wrapText(String str, int boundary ) {
	    int len = 0;
	    int sl = 0;
	    int numLines = 0;
	    int step = 18;
	    
	    Vector stringVec = new Vector();
	    
	    // The added newline makes sure the last line is always flushed.
	    String strToCalc = new StringBuffer().append(str).append('\n').toString();
	    int totalCharsToCalc = strToCalc.length();
	    
	    for (int i = 0; i < totalCharsToCalc; i ++ ) {
	        // Every character counts as 18 pixels whatever its glyph; with boundary 100 the sixth
	        // character reaches 108, so the first line holds five characters and the sixth starts
	        // the next.
	        len += step;
	        
	        if (len >= boundary || strToCalc.charAt(i) == '\n') {
	            stringVec.addElement(new String(strToCalc.substring(sl, i)));
	            
	            sl = i;
	            if (strToCalc.charAt(i) == '\n') {
	                sl ++ ;
	            }  

                numLines ++ ;
	            len = 0;
	        }
	    }
	    
	    int size = stringVec.size();
	    String[] lines = new String[size];
	    for(int i=0;i<size;i++)
	    	lines[i] = (String) stringVec.elementAt(i);
	    
	    return lines;
	}
}
