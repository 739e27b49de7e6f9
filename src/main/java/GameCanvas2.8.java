import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends GameCanvas implements Runnable,CommandListener,GameListener
{
	GameModule module;
	
	public Random rng;
	
	/** 开关选项的显示文字 */
	static final String[] onOffLabels = {"\u5f00", "\u5173"};
	
	/** 设置菜单的选项文字 */
	static final String[] optionLabels = {"\u97f3\u4e50\u97f3\u6548"};
	
	static final int[] charCodes = {32, 48, 67, 32, 49, 65, 50};
	
	static byte screenState;
	
	static final byte SPECIAL_ID = 101;
	
	static ScriptLoader mainLoader;

	boolean buying;

	/** 样板图层 */
	Image background2;
	
	/** 帧缓冲区的Alpha 信息 */
	static int[][] alphaMasks = new int[3][1]; 
	
	/** 帧缓冲区的像素信息 */
	static int[][] pixelBuffers = new int[3][1];
	
	/** 帧宽度 */
	static int[] frameWidths = new int[3];
	
	/** 帧高度*/
	static int[] frameHeights = new int[3];
	
	/** 用于记录个人数据的变量数组 */
	public static byte[] flags2 = new byte[4];
		
	/** 地图数据指针 */
	byte[] mapData;
	
	/** 主角单位 */
	static Unit player;
	/** 处于激活状态的精灵列表 */
	static Vector actorList = new Vector();
	
	/** 碰撞探测的块间隔 */
	byte collisionDepth = 2;
	/** 横向滚动像素距离*/
	int cameraX;
	/** 纵向滚动像素距离 */
	int cameraY;
	
	/** 脚本文件表 */
	String[] labelLines;
	int mapCols;
	int mapHeight;
	/** 地图块宽度*/
	int cellWidth;
	/** 地图块高度*/
	int cellHeight;
			
	/** 当前碰撞单位种类索引 */
	int cursorIndex;
	
	/** 碰撞检测的地图单元块索引号*/
	int cursorPos;
	/** 角色是否处于碰撞状态 */
	boolean blocked;
	
	/** 角色是否可以向对手挑战 */
	boolean canFlee;
	
	/** 当前角色所处的地图单元 */
	int lastCell;
	
	IconGrid menu;
	
	/** 当前屏幕所属状态 */
	public static int gameState;
	
	Image[] buttonImages;
	
	int frameSpeed = 1;
	
	/** 
	 * 绘制一帧静态的可以半透明的图片
	 * @param g
	 * @param background
	 * @param source
	 * @param xCenter
	 * @param yCenter
	 * @param xOffset
	 * @param yOffset
	 * @param mixColor
	 * @param seqIndex
	 * @param storeToImage
	 * @return 输出图片
	 */
	public Image drawTintedFrame(Graphics g, Image background, Image source,int xCenter, int yCenter,
	    int xOffset,int yOffset,int mixColor, int seqIndex,boolean storeToImage) 
	{
		int[] masks; 
		int[] pixels;
		 // The whole frame plus a one-pixel margin must fit on screen. Otherwise nothing is drawn
		 // and null is returned, even when storeToImage is set.
		 if(xCenter<0||yCenter<0||xCenter>GameCanvas.screenWidth-frameWidths[seqIndex]-1||
			yCenter>GameCanvas.screenHeight-frameHeights[seqIndex]-1)return null;
		pixels = pixelBuffers[seqIndex];
		
		// The background is read only when the offset region lies strictly inside it. Otherwise
		// the buffer keeps the pixels from the previous call for this seqIndex.
		if( xCenter+xOffset>0&&yCenter+yOffset>0&&
		  xCenter+xOffset+frameWidths[seqIndex]<background.getWidth()&&yCenter+yOffset+frameHeights[seqIndex]<background.getHeight()) 
		     background.getRGB(pixels, 0, frameWidths[seqIndex], xCenter+xOffset, yCenter+yOffset,
		     frameWidths[seqIndex], frameHeights[seqIndex]);
		masks = alphaMasks[seqIndex];
		
		// The unrolled loop below handles ten pixels per pass, so the count is rounded down to a
		// multiple of ten. For a 13x7 frame, 91 becomes 90, and the last pixel keeps whatever the
		// buffer held.
		int length = frameWidths[seqIndex] * frameHeights[seqIndex] / 10 * 10;
		
		for (int i = 0; i < length; i+=10) 
		{
		        // A mask entry equal to GameCanvas.unusedIndex yields pixel 0, which is fully
		        // transparent because drawRGB and createRGBImage are called with alpha processing
		        // on. Other entries carry their weight in bits 16 and up.
		        if (masks[i]!= GameCanvas.unusedIndex) 
				    pixels[i] = blendColor(pixels[i], mixColor, masks[i]>>16);
		       else pixels[i] = 0;
			    
			   if (masks[i+1]!= GameCanvas.unusedIndex)
			      pixels[i+1] = blendColor(pixels[i+1], mixColor, masks[i+1]>>16);
			   else pixels[i+1] = 0;
			   
			   if(masks[i+2]!= GameCanvas.unusedIndex)
			    pixels[i+2] = blendColor(pixels[i+2], mixColor, masks[i+2]>>16);
			   else pixels[i+2] = 0;
			   
			   if(masks[i+3]!= GameCanvas.unusedIndex)
			    pixels[i+3] = blendColor(pixels[i+3], mixColor, masks[i+3]>>16);
			   else  pixels[i+3] = 0;
			   
			   
			   if(masks[i+4]!= GameCanvas.unusedIndex)
			    pixels[i+4] = blendColor(pixels[i+4], mixColor, masks[i+4]>>16);
			   else pixels[i+4] = 0;
			    
			   if(masks[i+5]!= GameCanvas.unusedIndex)
			    pixels[i+5] = blendColor(pixels[i+5], mixColor, masks[i+5]>>16);
			   else pixels[i+5] = 0;

			    if(masks[i+6]!= GameCanvas.unusedIndex)
			    pixels[i+6] = blendColor(pixels[i+6], mixColor, masks[i+6]>>16);
			   else pixels[i+6] = 0;
			    
			   if(masks[i+7]!= GameCanvas.unusedIndex)
			    pixels[i+7] = blendColor(pixels[i+7], mixColor, masks[i+7]>>16);
			   else pixels[i+7] = 0;
			   
			   if(masks[i+8]!= GameCanvas.unusedIndex)
			    pixels[i+8] = blendColor(pixels[i+8], mixColor, masks[i+8]>>16);
			   else pixels[i+8] = 0;
			   
			   if(masks[i+9]!= GameCanvas.unusedIndex)
			   { pixels[i+9] = blendColor(pixels[i+9], mixColor, masks[i+9]>>16);
			   }
			   else pixels[i+9] = 0;
		}
		// With storeToImage set, a new image is returned and nothing is drawn to g.
		if(storeToImage) return Image.createRGBImage(pixels, frameWidths[seqIndex],
		       frameHeights[seqIndex] , true); 
		
		g.drawRGB(pixels, 0, frameWidths[seqIndex], xCenter, yCenter,
		  frameWidths[seqIndex], frameHeights[seqIndex], true);
		
		return null;
	}
	
	 /** 
     * 绘制角色的动画帧,与瓷片同步
     */
    public void drawSprite(Graphics g, Image background, Image source,int xCenter, 
       int yCenter, int mixColor, int seqIndex,boolean draw)
    {
    	if(draw == false) return;     
        
       // 绘制动画
       drawTintedFrame(g, background, source, xCenter,yCenter,
    		                                -1*(App.canvas.cameraX+
    		                            		Math.abs(App.canvas.cameraX/App.canvas.cellWidth*App.canvas.cellWidth)),
    		                                -1 *(App.canvas.cameraY+
    		                                		Math.abs(App.canvas.cameraY/App.canvas.cellHeight*App.canvas.cellHeight)),
    		                                mixColor, seqIndex,false);


    }
	public static void drawSpriteCentered(Graphics g, Image background, Image source,int xCenter, 
	       int yCenter, int mixColor, int seqIndex)
	    {
	    	
	       // 绘制动画
	       drawTintedFrameStatic(g, background, source, xCenter,yCenter,
	    		                           -1 *(App.canvas.cameraX+
	    		                        		Math.abs(App.canvas.cameraX/App.canvas.cellWidth*App.canvas.cellWidth)),
	    		                                -1*(App.canvas.cameraY+
	    		                                		Math.abs(App.canvas.cameraY/App.canvas.cellHeight*App.canvas.cellHeight)), 
	    		                              
	    		                                mixColor, seqIndex,false,false);


	    }
	/** 
	 * 绘制一帧静态的可以半透明的图片
	 * @param g
	 * @param background
	 * @param source
	 * @param xCenter
	 * @param yCenter
	 * @param xOffset
	 * @param yOffset
	 * @param mixColor
	 * @param seqIndex
	 * @param storeToImage
	 * @param copy
	 * @return 输出图片
	 */
	public static Image drawTintedFrameStatic(Graphics g, Image background, Image source,int xCenter, int yCenter,
	    int xOffset,int yOffset,int mixColor, int seqIndex,boolean storeToImage,boolean copy) 
	{
		int[] masks; 
		int[] pixels;
		 if(xCenter<0||yCenter<0||xCenter>GameCanvas.screenWidth-frameWidths[seqIndex]-1||
			yCenter>GameCanvas.screenHeight-frameHeights[seqIndex]-1)return null;
		
		pixels = pixelBuffers[seqIndex];
		// Unlike drawTintedFrame, this reads without checking the region against the background.
		// The caller must keep it inside, because getRGB throws when it is not.
		background.getRGB(pixels, 0, frameWidths[seqIndex], xCenter+xOffset, yCenter+yOffset,
		     frameWidths[seqIndex], frameHeights[seqIndex]);
		masks = alphaMasks[seqIndex];
		
		int length = frameWidths[seqIndex] * frameHeights[seqIndex] / 10 * 10;
		
		for (int i = 0; i < length; i+=10) 
		{
		        if (masks[i]!= GameCanvas.unusedIndex) 
				    pixels[i] = App.canvas.blendColor(pixels[i], mixColor, masks[i]>>16);
		       else pixels[i] = 0;
			    
			   if (masks[i+1]!= GameCanvas.unusedIndex)
			      pixels[i+1] =App.canvas. blendColor(pixels[i+1], mixColor, masks[i+1]>>16);
			   else pixels[i+1] = 0;
			   
			   if(masks[i+2]!= GameCanvas.unusedIndex)
			    pixels[i+2] = App.canvas.blendColor(pixels[i+2], mixColor, masks[i+2]>>16);
			   else pixels[i+2] = 0;
			   
			   if(masks[i+3]!= GameCanvas.unusedIndex)
			    pixels[i+3] = App.canvas.blendColor(pixels[i+3], mixColor, masks[i+3]>>16);
			   else  pixels[i+3] = 0;
			   
			   
			   if(masks[i+4]!= GameCanvas.unusedIndex)
			    pixels[i+4] = App.canvas.blendColor(pixels[i+4], mixColor, masks[i+4]>>16);
			   else pixels[i+4] = 0;
			    
			   if(masks[i+5]!= GameCanvas.unusedIndex)
			    pixels[i+5] = App.canvas.blendColor(pixels[i+5], mixColor, masks[i+5]>>16);
			   else pixels[i+5] = 0;

			    if(masks[i+6]!= GameCanvas.unusedIndex)
			    pixels[i+6] = App.canvas.blendColor(pixels[i+6], mixColor, masks[i+6]>>16);
			   else pixels[i+6] = 0;
			    
			   if(masks[i+7]!= GameCanvas.unusedIndex)
			    pixels[i+7] = App.canvas.blendColor(pixels[i+7], mixColor, masks[i+7]>>16);
			   else pixels[i+7] = 0;
			   
			   if(masks[i+8]!= GameCanvas.unusedIndex)
			    pixels[i+8] =App.canvas. blendColor(pixels[i+8], mixColor, masks[i+8]>>16);
			   else pixels[i+8] = 0;
			   
			   if(masks[i+9]!= GameCanvas.unusedIndex)
			   { pixels[i+9] = App.canvas.blendColor(pixels[i+9], mixColor, masks[i+9]>>16);
			   }
			   else pixels[i+9] = 0;
		}
		if(storeToImage) return Image.createRGBImage(pixels, frameWidths[seqIndex],
		       frameHeights[seqIndex] , true); 
		
		g.drawRGB(pixels, 0, frameWidths[seqIndex], xCenter, yCenter,
		  frameWidths[seqIndex], frameHeights[seqIndex], true);
		
		return null;
	}
    /** 
     * 调整颜色
     * @param c
     * @param mode
     * @param alpha
     * @return
     */
    public int blendColor(int c,int mode,int alpha)
    {
    	 // The byte cast followed by &0xFF yields an unsigned 0-255 channel.
    	 int r =  (byte)(c>>16)&0xFF;
		 int g =  (byte)(c>>8)&0xFF;
		 int b =  (byte)(c&0xFF)&0xFF;
		
		 int rr=0,gg=0,bb=0; 
		 alpha = alpha&0x000000FF;
		// Weights below 5 give 0, a transparent pixel, rather than a faint tint.
		if(alpha<5)return 0;
		 // The mode selects the tint added per channel. Any other value leaves rr, gg and bb at 0,
		 // so the result blends toward black.
		 switch(mode)
		 {

		 case 0:rr= r+5;gg=g+100;bb=b+10;break; 
		 case 1:rr= r+5;gg=g+80;bb=b+5;break;
		 case 2:rr= r+5;gg=g+5;bb=b+80;break;
		 case 3:rr= r+30;gg=g+10;bb=b+140;break;
		 }
		if(rr>255)rr=255;
	    if(gg>255)gg=255;
		if(bb>255)bb=255;
		 
		 // This is a linear mix of the tinted and original channel. For mode 0 with g=100 and
		 // alpha=128: (200*128 + 100*127)/255 = 150.
		 rr = (rr*alpha+r*(255-alpha))/255;
		 gg =(gg*alpha+g*(255-alpha))/255;
		 bb =(bb*alpha+b*(255-alpha))/255;
       
       return 0xFF000000|rr<<16|gg<<8|bb; 
    }
     public void paintHud(Graphics g)
    {
	                  
    
        g.drawImage(background2, 0,  0, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(255,0,0);
        // + person hp 
	    g.fillRect(35,5,32*player.curHp/player.maxHp,3);
       
	    // + person mp 
	    g.setColor(0,0,255);
         
	    g.fillRect(39,14,32*player.mana/player.maxMana,3);
		 
		 g.setColor(0,255,0);
		 g.fillRect(37,23,32*player.gridX/(calcExp()+player.gridX),3);
		 
		    
		 g.setColor(0,0,0);  
	     g.fillRect(25,190,50,10);
  
	     g.setColor(255,255,0);
	     g.fillRect(25,192,48,6);
	     
	     g.setColor(255,0,0);
	     g.fillRect(25,192,48*player.moveSpeed/player.attackRange,6);
	     
	     g.setColor(0xff0000);
	     g.drawString("按 9 键随时购买", 126, 203, Graphics.HCENTER|Graphics.BOTTOM);
	     
	     
	   	     if(!buying&&(player.moveSpeed<player.attackRange))
		     {
	    	 g.drawImage(buttonImages[0], 2, 170, Graphics.TOP | Graphics.LEFT);
	          
		     }
	   	    else if(buying||player.moveSpeed==player.attackRange)
	   	    {
	   	    	g.drawImage(buttonImages[1], 2, 170, Graphics.TOP | Graphics.LEFT);
	   	    
	   	    }
	   	     
	  
		     
		     // While buying, moveSpeed drains by 5 on each paint. It can dip below zero for one
		     // frame, then is set to 0 and buying ends. For example: 12, 7, 2, -3, 0.
		     if(buying)
		     {
	 	    	if( player.moveSpeed>0)
		    	{
		    	 player.moveSpeed-=5;
		    	}
		     
		    	else
		    	{
		    		player.moveSpeed = 0;
		    		buying = false;
		    		frameSpeed = 1;
		    	}
		    	         
		   	} 
	  
	    
    }
	public void handleMove(int dir)
	{
    
		
	player.setDirectionPreset(dir);
             
             //取碰撞框中心点所在的地图块
               int temp = cellIndex(player.screenX+player.hitBoxX+
				player.hitBoxW/2,player.screenY+player.hitBoxY+
				player.hitBoxH/2);
               
               int label = findLabel(temp);
          
                    

		   // A script fires only on entering a different cell while gameState is 5. Updating
		   // lastCell afterwards keeps a unit standing on a label from retriggering it.
		   if(label!=-1&&this.lastCell != temp&&
				   gameState == 5)
		   {

			   loadScript(mainLoader,"/"+labelLines[label]);
			   gameState = 3;
		   }

		   this.lastCell = temp;
		   // In screen state 11, reserveMana drops by 1 per step while speed is 6. Speed stays 6
		   // only while reserveMana exceeds energy/5, and falls back to 4 otherwise.
		   if(screenState==11)
		   {
			   if(player.reserveMana>0&&player.speed==6)
			   {
				   player.reserveMana--;
			   }

			    if(player.reserveMana>player.energy/5)
			   {
				   player.speed = 6;
			   }

			   else
			   {
				   player.speed = 4;
			   }
			   
		   }
	   
			// Directions 1-4 are single axes. Higher values are composites whose pattern entries
			// are tried one by one, so one axis can still move when the other is blocked.
			if(dir<=4)
			{
				player.slowTimer = dir;
				
				if( canPlace(player))
					moveAndScroll(dir);
			}

			else 
			{
				player.slowTimer = dir;

				for(int i=0,len=player.pattern.length;i<len;i++)
				{
				

				player.setDirectionPreset( player.pattern[i]);

				if(canPlace(player))
					moveAndScroll( player.pattern[i]);
		
				}

				// slowTimer still holds the composite direction, so facing is restored after the
				// per-axis steps.
				player.setDirection(player.slowTimer); 
			}
	           
       
		
	
	}
	/** 
	 * 检测单元沿当前方向移动一步是否可行(地图块与其他单元的碰撞)
	 * @param s
	 * @return
	 */
    public boolean canPlace(Unit s)
    {
    	
	   /** 碰撞检测的地图单元块索引号*/
	   cursorPos = -1;
	   /** 角色是否处于碰撞状态 */
	   blocked = false;
	 
	 	  /** 角色是否可以向对手挑战 */
	   canFlee = false;
	   
       boolean result = false;
       int xPos = s.screenX+s.hitBoxX;
       int yPos = s.screenY+s.hitBoxY;
       /*
        * xPos,yPos 实际探测点坐标 
        * cx,cy 实际地图位置坐标
        */
       int cx = s.screenX,cy = s.screenY;
                

        //判断单元的方向
 
	                  int temp = s.speed;

		    		 // When slowTimer exceeds 4, only vertical steps are halved. Horizontal cases
		    		 // use the full speed.
		    		 if(s.slowTimer>4)
		    		 {
		    			 temp/=2; 
		    		 }

	                 switch(s.direction)
	                 {
	                 case 1://+ 下
	                 yPos+=temp;
	                 cy+=temp;
	                 break;
	                 
	                 case 2://- 左
	                 xPos-=s.speed;
	                 cx -= s.speed;
	                 break;

	                 case 3://+ 上
	                 yPos-=temp;
	                 cy -= temp;
	                 break;

	                 case 4: //+ 右
	                 xPos+=s.speed;
	                 cx +=s.speed;
	                 break;

	                 
	                 default : break;
		    		    
	                 }
	           

	          //判断边界
	          if(cx>=0&&cy>=0&&cx+s.width<mapCols*cellWidth&&
		      cy+s.height<mapHeight*cellHeight)
	          {
	        		int i;
	        	    int t;
	              // Nine hit-box points are probed: edge midpoints, corners and centre. The first
	              // unwalkable one sets blocked and leaves cursorPos on that cell.
	              cursorPos = cellIndex(xPos+s.hitBoxW/2,yPos); 
	              if(!isWalkable(cursorPos))
	        	  { 
	        	  blocked = true;  
	        	  return false;
	        	  }
	              cursorPos = cellIndex(xPos+s.hitBoxW/2,yPos+s.hitBoxH); 
	             	         
	        	  if(!isWalkable(cursorPos))
	        	  { 
	        	  blocked = true;          
	        	  return false; 
	        	  }
	              cursorPos = cellIndex(xPos,yPos+s.hitBoxH/2);

	              if(!isWalkable(cursorPos))
	        	  { 
	        	  blocked = true;
	        	  return false;
	        	  }
	              cursorPos = cellIndex(xPos+s.hitBoxW,yPos+s.hitBoxH/2); 
	              if(!isWalkable(cursorPos))
	        	  {
	        	  blocked = true;
	        	  return false;
	        	  }
	              cursorPos = cellIndex(xPos,yPos);
	              if(!isWalkable(cursorPos))
		           {
		        	  blocked = true;
		        	  return false;
		           }
	              cursorPos = cellIndex(xPos+s.hitBoxW,yPos);
	              
	              if(!isWalkable(cursorPos))
		          {
		        	  blocked = true;
		        	  return false;
		          }
	              cursorPos = cellIndex(xPos+s.hitBoxW,yPos+s.hitBoxH);
	              
	              if(!isWalkable(cursorPos))
		          {
		        	  blocked = true;
		        	  return false;
		          }
	              cursorPos = cellIndex(xPos,yPos+s.hitBoxH);
	              if(!isWalkable(cursorPos))
		          {
		        	  blocked = true;
		        	  return false;
		          }

	              
	              cursorPos = cellIndex(xPos+s.hitBoxW/2,yPos+s.hitBoxH/2);
		          if(!isWalkable(cursorPos))
		          {
		        	  blocked = true;
		        	  return false;
		          }
	                  
	                  result = true;
	        	  try
	        	  {
	                  for(i=0,t=actorList.size();i<t;i++)
	                  {
	                	Unit user = (Unit) actorList.elementAt(i); 
	                        
	                 
	                	int xx,yy; 
	                	
	                	// Only units fewer than two cells away on both axes are tested. Units of
	                	// the same kind never block each other.
	                	xx = Math.abs(user.screenX-s.screenX)/cellWidth;
	                	yy = Math.abs(user.screenY-s.screenY)/cellHeight;
	                
	                	if(user.kind==s.kind) continue;
	                    
	                	if(!(xx<2&&yy<2)) 
	                	{
	                		continue;
	                 	}
	            
	                	// Only the first overlapping unit is acted on, because of the break below.
	                	if(user.isInHitBox(xPos,yPos))
	                	{
	                		result = false;

	                	}
               
	                	else if(user.isInHitBox(xPos+s.hitBoxW, yPos)) 
	                	{
	                		
	                		result = false;
	                	}

	                	else if(user.isInHitBox(xPos,yPos+s.hitBoxH))
	                	{
	                		result = false;
	                	}

	                
	                	else if(user.isInHitBox(xPos+s.hitBoxW,yPos+s.hitBoxH))
	                	{
	                		result = false;
	                	}

	                
	                	else if(user.isInHitBox(xPos+s.hitBoxW/2,yPos+s.hitBoxH/2))
	                	{
	                		result = false;
	                	}

	                	if(!result) 
	                	{

	                		if(s.side!=1)
	                		{
	                			// For this side, a script starts only when the overlapped unit is
	                			// the first in actorList, s is flagged and alive, and gameState is
	                			// 5.
	                			if(i==0)
	                			{

	                				if(s.flagged&&s.curHp>0&&gameState==5)
	                				{
	                					canFlee = true;
	                					cursorIndex = s.kind;
	                					if(player.curHp>0)
	                						loadScript(mainLoader,s.portraitPath);
	                					gameState = 3;
	                				}
	                			}
	                		}	         	                        
	             	 
	                		if(s.side==1)
	                		{

	                			cursorIndex = ((Unit) actorList.elementAt(i)).kind;
	                			
	                			Unit item;
								if((item = findSprite(cursorIndex))!=null&&
										gameState==5&&item.flagged)
								{
									
									item.setDirectionPreset(player.direction);
									
									if(player.curHp>0)	loadScript(mainLoader,item.portraitPath);
									gameState = 3;
								}
							} 

	                		break; 
	             
	                	}
  
	                } 
                                 
	                 return result;
	        	  }
	        	  catch(Exception e)
	        	  {
	        		  // Any exception while scanning units lets the move proceed.
	        		  return true;
	        	  }


	          }

           //角色移动到地图外的时候触发
           if(s.kind==0)
           {
   	       
	        // Leaving the map with kind 0 clears cursorIndex to -1.
	        cursorIndex = -1; 
           } 
          
           return false;
    }

    /** 
     * 根据音效开关状态刷新菜单文字
     */
    public void refreshSoundOption()
    {
    	String state = onOffLabels[0];
    	if(flags2[0]==0)
    	{
    		state = onOffLabels[1];
    	}
    	menu.labels[0] = optionLabels[0]+state;
    }


    /** 
     * 随机转向
     * @param user
     * @param r
     */
  public void maybeTurn(Unit user,int r)
  {
               int dir = 0;
   
               // nextInt() may be negative, but a zero remainder still occurs about once in r
               // calls. r must not be 0. Leaving dir at 0 keeps the current direction.
               if(GameCanvas.random.nextInt()%r==0)
               {
               dir = (Math.abs( GameCanvas.random.nextInt())%4)+1;
               }

               switch(dir)
                  { 
                    case 1: user.setDirection(1);break;
                    case 2: user.setDirection(2);break;
                    case 3: user.setDirection(3);break;
                    case 4: user.setDirection(4);break;
                   }

   }       
/** 
   * 根据单元的方向进行位置移动,配合 canPlace(s)函数检测碰撞
   * @param s
   */
   public void  advanceAnimation(Unit s)
   {
		         // Only active, on-screen units move and animate. animFrame wraps to 0 at
		         // frameCount.
		         if(s.active&&s.onScreen)
		         {
                 
                   //判断单元的方向
		           
		         
                 switch(s.direction)
                 {
                 case 1://+ 下
                 s.screenY+=s.speed;
                 break;
                 
                 case 2://- 左
                 s.screenX-=s.speed; 
                 break;

                 case 3://+ 上
                 s.screenY-=s.speed; 
                 break;

                 case 4: //+ 右
                 s.screenX+=s.speed;  
                 break;
                  
                 default : break;
                    
                 }
           
                 // 控制角色动画
     	          s.animFrame++;
     	
     	          if (s.animFrame >= s.frameCount) 
     		         s.animFrame = 0;
	                 
	  		         }
                 
   }

	/** 
	 * @param pos
	 * 
	 * 检测地图逻辑块是否为碰撞块,是则此函数返回false
	 */
	public boolean isWalkable(int pos)
	{
	                try
	                {

	                	// mapData has 4 header bytes, then 2 bytes per cell. A zero first byte, or
	                	// any negative byte among the first collisionDepth, is blocking. An index
	                	// outside the array, including -1, is also blocking.
	                	if(mapData[(pos)*2+4]==0) return false;

	                	for(int i=0;i<collisionDepth;i++)
	                	{ 
	                		if(mapData[(pos)*2+i+4]<0) return false;
	                	} 
	                }
	                catch(Exception e)
	                {
	                	return false;
	                }

	                return true;
	}
  
	/** 
	 * @param xx
	 * @param yy
	 * @return
	 * 
	 * 返回当前地图区域的逻辑块
	 */

	public int cellIndex(int xx, int yy)
	{
	    // The layout is row-major with integer division. Coordinates -1 to -(cellWidth-1) truncate
	    // to column 0.
	    return (yy/cellHeight)*mapCols+xx/cellWidth;
	}
	 
	/** 
	 * 根据屏幕坐标,检测一个单元是否处于显示状态
	 */
	public boolean isOnScreen(Unit s)
	 {
	                // Camera offsets stay at or below 0, so the absolute value gives the visible
	                // map origin.
	                int a = Math.abs(cameraX); 
	                int b = Math.abs(cameraY); 
	                if((
	                	s.screenX+s.width>a&&
	                	s.screenY+s.height>b&&
	                	s.screenX<a+GameCanvas.screenWidth&&
	                	s.screenY<b+GameCanvas.screenHeight))
	                return true;
	                else return false;
	 }
	/** 
	 * @param dir
	 * @return
	 * 
	 * 根据人物中心坐标,判断地图能否向该方向滚动
	 */
	public boolean canScroll(int dir) 
	 {
	                int x = player.posY+player.width/2;
	                int y = player.posX+player.height/2;
	                int xx = GameCanvas.screenWidth/2;
	                int yy = GameCanvas.screenHeight/2;
   
	            
	                 
	                if(dir==2)
	                {
	                	if(x<xx)      return false;
	                	else return true;   
	                		
	                }
	         
	                else if(dir==4)
	                {
	                	if(x>xx)      return false; 
	                	else return true;
	                }
            
	                else if(dir==3)
	                {
	                	if(y<yy)     return false; 
	                	else return true;
	                }
            
	                else if(dir==1) 
	                {

	                	if(y>yy)      return false;
	                	else return true;
	                }
         
	                // Any other direction is always scrollable.
	                return true; 

	 }
	
    
	/** 
	 * 根据种类查找单元,找不到时返回null
	 */
	 public Unit findSprite(int kind)
	 {
             try
             {
	      int index = indexOfSprite(kind);
		  // indexOfSprite returns -1 when no unit has the kind. elementAt then throws, and null is
		  // returned.
		  Unit s = (Unit) actorList.elementAt(index);
		  return s;
             }
             catch(Exception e)
             {
               return null;
             }
	 }
	
	 /** 
	     * 寻找一个单元的下标
	     * @param kind
	     * @return
	     */
	    public int indexOfSprite(int kind)
	    {

	          int i;
	          int len = actorList.size();
	          Unit user = null;
	          for(i=0;i<len;i++)
	          {
	              user = (Unit) actorList.elementAt(i);

	              if(user.kind==kind)
	              {
	                  break;
	              }
	          }
	          if(i<len) 
	          {
	            return i;

	          }
 
	         return -1;
	    }
	/** 
	 * 尝试向指定方向滚动地图,到达地图边缘时返回false
	 */
	public boolean tryScroll(int dir,int speed)
	        {
	               
	        	int temp = speed;
	        	if(player.slowTimer>4)
	        	{
	        		temp/=2;
	        	}
           
	                switch(dir)
	                {
	                case 1: 
	        		     // cameraY stays between screenHeight - mapHeight*cellHeight and 0, and
	        		     // cameraX likewise. Returning false at an edge makes the caller move the
	        		     // player instead.
	        		     if(cameraY<0)
	        		    {
	        		       
	        		     cameraY+=temp;
	        		     return true; 
	        		    }

	                return false;

	                case 2: 
	        		   if(cameraX>GameCanvas.screenWidth-mapCols*cellWidth)
	        		   {

	        		     cameraX-=speed;  
	        		    return true;
	        		  }
	                return false;

	                case 3: 
	        		   if(cameraY>GameCanvas.screenHeight-mapHeight*cellHeight)
	        		   {
	        		      
	        		     cameraY-=temp;  
	        		    return true; 
	        		   }

	                return false;

	                case 4:  
	                if(cameraX<0)
	        		{
	        		 
	        		  cameraX+=speed;
	        		   return true;
	        		}
	                return false;

	                }

	                return true;
	      }
	     

	private void moveAndScroll(int dir)
	        {

	              // The map scrolls while allowed and not at its edge. Otherwise the player moves,
	              // confined to the screen rectangle.
	              if(canScroll(dir))	
	               {
	    		   if(tryScroll(dir,player.speed))
	    			   player.moveOneStep(dir);
	    		   else
	    		   player.moveWithinBounds(dir,0,0, GameCanvas.screenWidth, GameCanvas.screenHeight); 
	               }	
	               else
	              {
	            	   player.moveWithinBounds(dir,0,0, GameCanvas.screenWidth, GameCanvas.screenHeight); 
	              }

	        }
  
	 /** 
     * 地图瞬间滚动到某一块
     * @param col
     * @param line
     */
    public void scrollToCell(int col,int line)
    {
           // gameState is 4 during the jump and becomes 3 afterwards.
           gameState = 4;
           
           cameraY=cameraX=0;
           player.reset();
           // slowTimer = 1 keeps vertical steps from being halved during the jump.
           player.slowTimer = 1;
           int speed = player.speed;
           
           // Speed is set to one cell, so each moveAndScroll covers one column. For col = 5 and
           // cellWidth = 16, the loop runs 5 times to reach 80 pixels.
           player.speed = cellWidth;
          
           int des_x = col*cellWidth;
           int des_y = line*cellHeight;
          
           int a ;
          
                       
           for(a=0;a<des_x;a+=player.speed)
           {
          moveAndScroll(2);
           }
           
          

           player.speed = cellHeight;
           
          for(a=0;a<des_y;a+=player.speed)
          {
                      moveAndScroll(3);
          }

          // The caller's speed is restored after the jump.
          player.speed = speed;
          gameState = 3;
    }
}
