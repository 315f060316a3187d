/*
 * Loads a packed skeletal-animation resource into parallel short arrays and draws its frames. The
 * constructor parses, in order: image paths, parts (source rectangles on one image), frames
 * (region and border boxes plus placed parts) and sequences (lists of frame indices). It then
 * computes every frame's width and height once. At draw time paint turns a sequence and index into
 * a frame and draws each part with its orientation code, optionally mirrored, loading part images
 * on first use. The static accessors take the instance as an argument and reset too-large sequence
 * or frame numbers to 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 骨骼动画
 * 1框==n个部件剪切
 * 1序列==n个帧(重复利用部件)
 */
public final class Animation
{
	/**
	 * Filled lazily by paint; a slot stays null until a part using that image is first drawn.
	 */
	private Image[] images = null;//骨骼动画机制图片
	private int imageCount = 1;//图片数量
	/**
	 * Each entry is the loaded file's parent path joined with a UTF name read from the file; the
	 * index matches images.
	 */
	public String[] imagePaths = null;//所有骨骼动画机制部件图片路径
	private short[][] parts = null;//所有骨骼动画机制部件[部件编号][shortx,shorty,shortpartsize_w,shortpartsize_h,imgID]
	private short[][] frames = null;//所有骨骼动画机制的帧数据[区域left,top,right,bottom,边框left,top,right,bottom]
	private short[][][] frameParts = null;//所有骨骼动画机制的帧中部件数据[第几帧][部件号][第几个部件(对应parts),xx,yy,xy对称处理]
	/**
	 * Each row is one sequence of indices into frames, frameParts and frameSizes. load sets it to
	 * null on any read error, and paint and the count getters then return early.
	 */
	public short[][] sequences = null;//动画帧序列
	/**
	 * Filled once by computeBounds as [width, height] per frame, indexed like frameParts.
	 */
	private int[][] frameSizes = null;//骨骼动画机制帧大小宽高
	
	public Animation(String path)
	{
		// Load failures are only printed; a caller can detect them by getSequenceCount returning
		// 0.
		Animation.load(this, path);
	}
	
	/**
	 * 释放
	 * @param ani
	 */
	static void clear(Animation ani)
	{
		if(ani == null)
		{
			return;
		}
		// With sequences null, paint and the count getters return early afterwards.
		ani.images = null;
        ani.imagePaths = null;
        ani.parts = null;
        ani.frames = null;
        ani.frameParts = null;
        ani.sequences = null;
	}
	
	/**
	 * 获取帧序列种类数量
	 * @return
	 */
	static int getSequenceCount(Animation ani)
	{
		if(ani == null || ani.sequences == null)
		{
			return 0;
		}
		return ani.sequences.length;
	}

	/**
	 * 获取sequences中第seq序列的帧数量
	 * @param ani
	 * @param seq
	 * @return
	 */
	static int getSequenceLength(Animation ani, int seq)
	{
		if(ani == null || ani.sequences == null)
		{
			return 0;
		}
		// seq is not range-checked here; a value outside sequences throws
		// ArrayIndexOutOfBoundsException.
		return ani.sequences[seq].length;
	}
	
	/**
	 * 显示骨骼动画机制第seq序列的第a帧
	 * @param ani
	 * @param g
	 * @param x
	 * @param y
	 * @param seq
	 * @param frame
	 * @param mirror
	 */
	public static void paint(Animation ani, Graphics g, int x, int y, int seq, int frame, boolean mirror)
	{
		if(ani == null || ani.sequences == null)
		{
			return;
		}
		// Only too-large values fall back to 0; a negative seq or frame still indexes out of
		// range.
		if (seq >= ani.sequences.length)
		{
			seq = 0;
		}
		if (frame > ani.sequences[seq].length - 1) // 防止动作种类与帧数量不匹配
        {
    		frame = 0;
        }
		int frameTrans = ani.sequences[seq][frame];//获取image序列index->第seq种序列对应第index个动画真正帧数据的编号
		int yy, xx, xy;
		for(int i = 0; i < ani.frameParts[frameTrans].length; i++)
		{
			// Reset for every part, because most orientation cases below set only one of xx and
			// yy.
			xx = 0;
			yy = 0;
			int tw, th;//部件宽高
			short[] idxc = ani.frameParts[frameTrans][i];//获取idxc是所有骨骼动画机制的帧中部件数据
			int partLocation = idxc[0];//idxc[0]是骨骼动画帧中第几个个部件
			short[] idx = ani.parts[partLocation];//idx是部件数据
			int type = 0;
			tw = idx[2];
			th = idx[3];
			xy = idxc[3];
			// Maps the file's orientation code 0–7 to the type passed to drawImageRegion, with an
			// offset of minus the part width or height; codes 1, 3 and 5 use the height for x and
			// the width for y. Example: code 4 with a 16-wide part gives type 2 and xx = -16.
			// Codes outside 0–7 keep type 0 and no shift.
			switch(xy)
			{
			case 0:
				type = 0;  //正向
				break;
			case 1:
				xx = -th;
				type = 5;
				break;
			case 2:
				xx = -tw;
				yy = -th;
				type = 3;//0011
				break;
			case 3:
				yy = -tw;
				type = 6;
				break;
			case 4:
				xx = -tw;
				type = 2;
				break;
			case 5:
				xx = -th;
				yy = -tw;
				type = 7;
				break;
			case 6:
				yy = -th;
				type = 1;
				break;
			case 7:
				type = 4;
				break;
			}
			
			int imgId = idx[4];
			
			Image img = null;
			// The loaded image is cached in images; if loading yields null the slot stays null and
			// the load is tried again on the next paint.
			if((img = ani.images[imgId]) == null)
			{
				ani.images[imgId] = GameUtil.loadImage(ani.images[imgId], ani.imagePaths[imgId]);
				if (ani.images[imgId] != null){
					img = ani.images[imgId];
				}
			}
			// Swaps each type with its horizontal counterpart (0↔2, 1↔3, 4↔5, 6↔7). For results 0,
			// 1, 4 and 6 xx is already 0; for 2, 3, 5 and 7 the negative offset becomes +tw or
			// +th.
			if(mirror)
			{
				switch (type)//type 0~7正向xy对称原性镜像
				{
				case 0:
					type = 2;
					break;
				case 1:
					type = 3;
					break;
				case 2:
					type = 0;
					xx = tw;
					break;
				case 3:
					type = 1;
					xx = tw;
					break;
				case 4:
					type = 5;
					break;
				case 5:
					type = 4;
					xx = th;
					break;
				case 6:
					type = 7;
					break;
				case 7:
					type = 6;
					xx = th;
					break;
				}
				// The stored x offset is negated, and the anchor is 0x18 (Graphics.TOP |
				// Graphics.RIGHT) instead of 0x14 (TOP | LEFT). Example: offset 10, x = 100, code
				// 4 with tw = 16 gives 100 - 10 + 16 = 106.
				GameUtil.drawImageRegion(g, img, idx[0], idx[1], idx[2], idx[3],
					type, -idxc[1] + x + xx, idxc[2] + y + yy, 0x18);
			} 
			else
			{
				GameUtil.drawImageRegion(g, img, idx[0], idx[1], idx[2], idx[3],
					type, idxc[1] + x + xx, idxc[2] + y + yy, 0x14);
			}
		}
	}
	
	/**
	 * 加载骨骼动画机制
	 * @param ani 骨骼动画机制
	 * @param path 文件路径
	 */
	private static boolean load(Animation ani, String path)
	{
		try
		{
			// A missing resource gives a null stream; the first read then throws, and the catch
			// below reports it.
			InputStream is = Animation.class.getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			
			String parentPath = GameUtil.parentPath(path);
			boolean isAni = true;
			// The first seven bytes must equal mark followed by mark2; any mismatch rejects the
			// file.
			byte[] mark = new byte[]{74, 65, 67, 75};
			byte[] mark2 = new byte[]{48, 49, 48};
			byte[] fileMark = new byte[7];
			dis.readFully(fileMark);
			for(int i = 0; i < mark.length; i++)
			{
				if(mark[i] != fileMark[i])
				{
					isAni = false;
				}
			}
			for(int i = 0; i < mark2.length; i++)
			{
				if(mark2[i] != fileMark[i + 4])
				{
					isAni = false;
				}
			}
			if(!isAni)
			{
				System.out.println("not this ani type");
				return false;
			}
			
			// Counts read with readByte are signed, while those read with read() are 0–255. A byte
			// above 127 here gives a negative array size, which ends in the catch block.
			ani.imageCount = dis.readByte();
			ani.images = new Image[ani.imageCount];
			ani.imagePaths = new String[ani.imageCount];
			for(int i = 0; i < ani.imageCount; i++)
			{
				String str = dis.readUTF();
				ani.imagePaths[i] = new StringBuffer().append(parentPath).append(str).toString();
			}
			
			//所有骨骼动画机制部件[部件编号][shortx,shorty,shortpartsize_w,shortpartsize_h,imgID]
			ani.parts = new short[dis.read()][5];//骨骼动画机制部件总数
			for(int i = 0; i < ani.parts.length; i++)
			{
				ani.parts[i][4] = dis.readByte();//图片序号
				ani.parts[i][0] = dis.readShort();
				ani.parts[i][1] = dis.readShort();
				ani.parts[i][2] = dis.readShort();
				ani.parts[i][3] = dis.readShort();
			}
			
			//所有骨骼动画机制的帧数据[区域left,top,right,bottom,边框left,top,right,bottom]
			//所有骨骼动画机制的帧中部件数据[第几帧][部件号][第几个部件(对应parts),xx,yy,xy对称处理]
			ani.frames = new short[dis.readShort()][8];
			ani.frameParts = new short[ani.frames.length][][];//骨骼动画机制的帧总数
			// Per frame: four signed-byte region values (columns 0–3), four short border values
			// (4–7), an unsigned-byte part count, then per part three shorts (part index, x, y)
			// and a one-byte orientation code.
			for(int i = 0; i < ani.frames.length; i++)
			{
				ani.frames[i][0] = dis.readByte();
				ani.frames[i][1] = dis.readByte();
				ani.frames[i][2] = dis.readByte();
				ani.frames[i][3] = dis.readByte();
				ani.frames[i][4] = dis.readShort();
				ani.frames[i][5] = dis.readShort();
					
				ani.frames[i][6] = dis.readShort();
				ani.frames[i][7] = dis.readShort();
				
				ani.frameParts[i] = new short[dis.read()][4];//每帧部件数量
				for(int j = 0; j < ani.frameParts[i].length; j++)
				{
					//部件定位与对应部件ID与处理类型
					ani.frameParts[i][j][0] = dis.readShort();
					ani.frameParts[i][j][1] = dis.readShort();
					ani.frameParts[i][j][2] = dis.readShort();
					ani.frameParts[i][j][3] = dis.readByte();
				}
			}
			
			//动画帧序列
			ani.sequences = new short[dis.read()][];//帧序列种类数量
			// Each sequence is an unsigned-byte length followed by that many short frame indices.
			// At end of stream read() returns -1, which fails the allocation and ends in the
			// catch.
			for(int i = 0; i < ani.sequences.length; i++)
			{
				ani.sequences[i] = new short[dis.read()];//帧数量
				for(int j = 0; j < ani.sequences[i].length; j++)
				{
					ani.sequences[i][j] = dis.readShort();
				}
			}
			
			// Needs parts and frameParts fully read; it runs once here rather than on every paint.
			computeBounds(ani);
			
			dis.close();
			is.close();
			System.gc();
			return true;
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("ani load error ").append(path).append("   ").append(e.toString()).toString());
			// Only sequences is cleared, which is what makes paint and the count getters treat the
			// animation as empty.
			ani.sequences = null;
		}
		return false;
	}
	
	/**
	 * For each frame, left and top are the smallest part x and y. Right and bottom are the largest
	 * x + width and y + height, shifted by that part's orientation offset when it sets the
	 * maximum. frameSizes gets right - left and bottom - top.
	 */
	private static void computeBounds(Animation ani)//计算骨骼动画机制帧大小宽高
	{
		ani.frameSizes = new int[ani.frameParts.length][2];
		for(int i = 0; i < ani.frameSizes.length; i++)
		{
			// A frame with no parts keeps these sentinels and gets a size of -1998 by -1998.
			int left = 999;
			int top = 999;
			int right = -999;
			int bottom = -999;
			for(int j = 0; j < ani.frameParts[i].length; j++)
			{
				short[] idxc = ani.frameParts[i][j];
				int xx = 0;
				int yy = 0;
				short[] idx = ani.parts[idxc[0]];
				// Same offsets as paint's orientation switch. Case 2 falls through into case 6 to
				// get both xx and yy, and codes 0 and 7 shift nothing.
				switch(idxc[3])
				{
				case 1:
					xx = -idx[3];
					break;
				case 2:
					xx = -idx[2];
				case 6:
					yy = -idx[3];
					break;
				case 3:
					yy = -idx[2];
					break;
				case 4:
					xx = -idx[2];
					break;
				case 5:
					xx = -idx[3];
					yy = -idx[2];
				}
				if(idxc[1] < left)
				{
					left = idxc[1];
				}
				if(idxc[2] < top)
				{
					top = idxc[2];
				}
				// Example: a part at x = 4, width 20, code 4 sets right = 24 - 20 = 4 if 24 is the
				// largest so far.
				if(idxc[1] + idx[2] > right)
				{
					right = idxc[1] + idx[2];
					right += xx;
				}
				if(idxc[2] + idx[3] > bottom)
				{
					bottom = idxc[2] + idx[3];
					bottom += yy;
				}
			}
			ani.frameSizes[i][0] = right - left;
			ani.frameSizes[i][1] = bottom - top;
		}
	}
	
	/**
	 * Returns the frameSizes row itself, not a copy, so writing to it changes later results; an
	 * invalid frame index yields null through the catch.
	 */
	static int[] getFrameSize(Animation ani, int seq, int frame)//获取第seq个序列，第frame帧宽高
	{
		if(ani == null)
		{
			return null;
		}
		if(seq >= ani.sequences.length)
		{
			seq = 0;
		}
		if(frame >= ani.sequences[seq].length)
		{
			frame = 0;
		}
		int[] size = null;
		try
		{
			size = ani.frameSizes[ani.sequences[seq][frame]];
		}
		catch(Exception e)
		{
		}
		return size;
	}
	
	/**
	 * Uses the frame's border columns 4–7. Example: left -8, top -30, right 8, bottom 0 gives a
	 * rect at (-8, -30) sized 16 by 30. If both sizes are zero it returns null.
	 */
	static Rect getFrameRect(Animation ani, int seq, int frame)
	{
		if(ani == null)
		{
			return null;
		}
		if(seq >= ani.sequences.length)
		{
			seq = 0;
		}
		if(frame >= ani.sequences[seq].length)
		{
			frame = 0;
		}
		int index = ani.sequences[seq][frame];
		short top, bottom,left,right;
		left = ani.frames[index][4];
		top = ani.frames[index][5];
		right = ani.frames[index][6];
		bottom = ani.frames[index][7];
		Rect rect = new Rect(left,top,right-left,bottom-top);
		rect.x = left;
		rect.y = top;
		rect.width = right-left;
		rect.height = bottom-top;
    	if(rect.width == 0 && rect.height == 0)
		{
			return null;
		}
		return rect;
	}
	
	/**
	 * Same as getFrameRect but reads the byte region columns 0–3, and does not check ani for null.
	 */
	public static Rect getFrameRegion(Animation ani,int seq,int frame){
	    if (seq >= ani.sequences.length)
        {
            seq = 0;
        }
        if (frame >= ani.sequences[seq].length)
        {
            frame = 0;
        }
        int index = ani.sequences[seq][frame];
        short top, bottom,left,right;
        left = ani.frames[index][0];
        top = ani.frames[index][1];
        right = ani.frames[index][2];
        bottom = ani.frames[index][3];
        Rect rect = new Rect(left,top,right-left,bottom-top);
        rect.x = left;
        rect.y = top;
        rect.width = right-left;
        rect.height = bottom-top;
        if(rect.width == 0 && rect.height == 0)
        {
            return null;
        }
        return rect;
	}
}
