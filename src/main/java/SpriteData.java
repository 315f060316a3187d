/*
 * Parses sections of one binary resource into public arrays of tilesets, frames, pieces, per-frame
 * parts, collision boxes and regions. setPath must come first: it sets the path and clears the
 * cached bytes. Each load method reads the whole resource on first need and caches it in data. It
 * then finds its section by the byte pair 0xFF followed by the section id and reads big-endian
 * fields from there. Loaders do not depend on each other and can be called in any order; each
 * replaces only its own fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 骨骼数据接口
 */
public final class SpriteData
{
	public Bitmap[] tilesets;// 图片资源
	public Frame2[] frames;// 帧数据
	public PieceInfo[][] pieces;// 解析图片资源
	public FrameData[][] parts;// 逐帧排列
	private Rect[][] boxes;// 碰撞框
	public ObjectData[] regions;// 资源
	private byte[] data;// 数据
	public int mapWidth;// 地图宽
	public int mapHeight;// 地图高
	public int tileWidth;// 图块宽
	public int tileHeight;// 图块高
	/**
	 * Read from section 12; left unassigned when the stored count is 0 or less.
	 */
	private short[] indices;// imageIDs
	private String path;// 资源路径
	/**
	 * Prefixed to every tileset path by loadTilesets.
	 */
	private String basePath;// 基本路径
	
	public final void setPath(String path)
	{
		this.path = path;
		this.basePath = GameUtil.parentPath(path);
		// Clearing data makes the next load call read the resource again from the new path.
		this.data = null;
	}

	private byte[] readResource(String res)// 获取基本数据
	{
		byte[] bytes = null;
		try
		{
			InputStream stream = getClass().getResourceAsStream(res);
			int length = -1;
			// available() can be 0 when the stream does not know its size; then the bytes are
			// copied in 256-byte chunks until read returns -1.
			if((length = stream.available()) <= 0)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
				byte[] buff = new byte[256];
				int read;
				while((read = stream.read(buff)) != -1)
				{
					bos.write(buff, 0, read);
				}
				bytes = bos.toByteArray();
			}
			else
			{
				bytes = new byte[length];
				new DataInputStream(stream).readFully(bytes);
			}
			stream.close();
		}
		catch(IOException e)
		{
			// On IOException this returns null, so data stays null. findSection then returns -1
			// and every loader returns true with nothing loaded, trying the read again on the next
			// call.
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Returns the index of the id byte of the first 0xFF, pid pair in data, or -1. Example: data
	 * {5, -1, 3, ...} with pid 3 returns 2, and callers start reading at index 3.
	 */
	private int findSection(int pid)// 获取section
	{
		int ss = -1;
		byte[] buff = new byte[2];
		int step = 0;
		for(int i = 0; this.data != null && i < this.data.length; i++)
		{
			byte current = this.data[i];
			if(step <= 1)
			{
				// The first two bytes fill the window in order; after that the window slides by
				// one byte.
				buff[(step++)] = current;
			}
			else
			{
				buff[0] = buff[1];
				buff[1] = current;
			}
			if((buff[0] == -1) && (buff[1] == pid))
			{
				ss = i;
				break;
			}
		}
		return ss;
	}

	private static void readValue(Cell cell, DataInputStream dis) throws IOException// 读取value
	{
		// Type 1 is an unsigned byte (0xC8 becomes "200"), 2 a short, 3 an int, 4 a UTF string.
		// Any other type reads nothing and leaves value unchanged.
		switch(cell.type)
		{
		case 2:
			cell.value = String.valueOf(dis.readShort());
			break;
		case 3:
			cell.value = String.valueOf(dis.readInt());
			break;
		case 1:
			cell.value = String.valueOf(dis.readByte() & 0xFF);
			break;
		case 4:
			cell.value = String.valueOf(dis.readUTF());
			break;
		}
	}

	public final boolean loadHeader()
	{
		if(this.path == null)
		{
			return false;
		}
		try
		{
			if(this.data == null)
			{
				this.data = readResource(this.path);
			}
			// Sections are found independently; a missing one leaves its fields at their previous
			// values.
			int secBoundary = findSection(1);
			int secMapping = findSection(12);
			if(secBoundary >= 0)
			{
				// Reading starts just past the id byte and may run to the end of data: width,
				// height, tile width, tile height.
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data, secBoundary + 1, this.data.length - secBoundary - 1);
				DataInputStream dis = new DataInputStream(bis);
				this.mapWidth = dis.readShort();
				this.mapHeight = dis.readShort();
				this.tileWidth = dis.readShort();
				this.tileHeight = dis.readShort();
				dis.close();
				bis.close();
			}
			if(secMapping >= 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data, secMapping + 1, this.data.length - secMapping - 1);
				DataInputStream dis = new DataInputStream(bis);
				int length = dis.readShort();
				if(length > 0)
				{
					this.indices = new short[length];
					for(int i = 0; i < length; i++)
					{
						this.indices[i] = dis.readShort();
					}
				}
				dis.close();
				bis.close();
			}
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public final boolean loadTilesets()
	{
		if(this.path == null)
		{
			return false;
		}
		try
		{
			if(this.data == null)
			{
				this.data = readResource(this.path);
			}
			int sec = findSection(2);
			if(sec >= 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data, sec + 1, this.data.length - sec - 1);
				DataInputStream dis = new DataInputStream(bis);
				int length = dis.readShort();
				// With a count of 0 or less tilesets is not reassigned, and the loop runs zero
				// times.
				if(length > 0)
				{
					this.tilesets = new Bitmap[length];
				}
				for(int i = 0; i < length; i++)
				{
					this.tilesets[i] = new Bitmap();
					this.tilesets[i].id = dis.readShort();
					this.tilesets[i].path = dis.readUTF();
					// Example: stored "hero.ps" becomes "/hero.ps", then basePath + "/hero.ps",
					// then basePath + "/hero.png". Anything after ".ps" is dropped.
					if(!this.tilesets[i].path.substring(0, 1).equals("/"))
					{
						this.tilesets[i].path = new StringBuffer().append("/").append(this.tilesets[i].path).toString();
					}
					this.tilesets[i].path = new StringBuffer().append(this.basePath).append(this.tilesets[i].path).toString();
					int idx = -1;
					if((idx = this.tilesets[i].path.indexOf(".ps")) != -1)
					{
						String newPath = this.tilesets[i].path.substring(0, idx);
						this.tilesets[i].path = new StringBuffer().append(newPath).append(".png").toString();
					}
				}
				dis.close();
				bis.close();
			}
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public final boolean loadFrames()
	{
		if(this.path == null)
		{
			return false;
		}
		try
		{
			if(this.data == null)
			{
				this.data = readResource(this.path);
			}
			int sec = findSection(3);
			if(sec >= 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data, sec + 1, this.data.length - sec - 1);
				DataInputStream dis = new DataInputStream(bis);
				int length = dis.readShort();
				if(length > 0)
				{
					this.frames = new Frame2[length];
				}
				for(int i = 0; i < length; i++)
				{
					this.frames[i] = new Frame2();
					this.frames[i].id = dis.readShort();
					this.frames[i].tilesetId = dis.readShort();
					this.frames[i].srcX = dis.readShort();
					this.frames[i].srcY = dis.readShort();
					this.frames[i].width = dis.readShort();
					this.frames[i].height = dis.readShort();
					this.frames[i].flipX = dis.readShort();
					this.frames[i].flipY = dis.readShort();
				}
				dis.close();
				bis.close();
			}
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public final boolean loadPieces()
	{
		if(this.path == null)
		{
			return false;
		}
		try
		{
			if(this.data == null)
			{
				this.data = readResource(this.path);
			}
			int sec = findSection(7);
			if(sec >= 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data, sec + 1, this.data.length - sec - 1);
				DataInputStream dis = new DataInputStream(bis);
				int length = dis.readShort();
				// Unlike tilesets and frames, the outer array is always replaced, even when the
				// count is 0.
				this.pieces = new PieceInfo[length][];
				for(int i = 0; i < length; i++)
				{
					int mcount = dis.readShort();
					this.pieces[i] = new PieceInfo[mcount];
					for(int j = 0; j < mcount; j++)
					{
						this.pieces[i][j] = new PieceInfo();
						this.pieces[i][j].tile = dis.readShort();
						this.pieces[i][j].x = dis.readShort();
						this.pieces[i][j].y = dis.readShort();
					}
				}
				dis.close();
				bis.close();
			}
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public final boolean loadBoxes()
	{
		if(this.path == null)
		{
			return false;
		}
		try
		{
			if(this.data == null)
			{
				this.data = readResource(this.path);
			}
			int sec = findSection(11);
			if(sec >= 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data, sec + 1, this.data.length - sec - 1);
				DataInputStream dis = new DataInputStream(bis);
				int length = dis.readShort();
				this.boxes = new Rect[length][];
				for(int i = 0; i < length; i++)
				{
					int mcount = dis.readShort();
					this.boxes[i] = new Rect[mcount];
					for(int j = 0; j < mcount; j++)
					{
						this.boxes[i][j] = new Rect();
						this.boxes[i][j].x = dis.readShort();
						this.boxes[i][j].y = dis.readShort();
						this.boxes[i][j].width = dis.readShort();
						this.boxes[i][j].height = dis.readShort();
						// A fifth short per box is read and discarded to keep the stream aligned
						// with the next box.
						dis.readShort();
					}
				}
				dis.close();
				bis.close();
			}
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public final boolean loadParts()
	{
		if(this.path == null)
		{
			return false;
		}
		try
		{
			if(this.data == null)
			{
				this.data = readResource(this.path);
			}
			int sec = findSection(8);
			if(sec >= 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data, sec + 1, this.data.length - sec - 1);
				DataInputStream dis = new DataInputStream(bis);
				// Nested layout: a count of groups, each with a count of entries (width, height,
				// duration, then a count of named cells).
				int size = dis.readShort();
				this.parts = new FrameData[size][];
				for(int i = 0; i < size; i++)
				{
					int mcount = dis.readShort();
					this.parts[i] = new FrameData[mcount];
					for(int j = 0; j < mcount; j++)
					{
						this.parts[i][j] = new FrameData();
						this.parts[i][j].width = dis.readShort();
						this.parts[i][j].height = dis.readShort();
						this.parts[i][j].duration = dis.readShort();
						int count = dis.readShort();
						if(count > 0)
						{
							this.parts[i][j].parts = new Cell[count];
							for(int k = 0; k < count; k++)
							{
								this.parts[i][j].parts[k] = new Cell();
								this.parts[i][j].parts[k].name = dis.readUTF();
								// The cell type is one byte here but a short in section 4.
								this.parts[i][j].parts[k].type = dis.readByte();
								readValue(this.parts[i][j].parts[k], dis);
							}
						}
					}
				}
				dis.close();
				bis.close();
			}
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public final boolean loadRegions()
	{
		if(this.path == null)
		{
			return false;
		}
		try
		{
			if(this.data == null)
			{
				this.data = readResource(this.path);
			}
			int sec = findSection(4);
			if(sec >= 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data, sec + 1, this.data.length - sec - 1);
				DataInputStream dis = new DataInputStream(bis);
				int length = dis.readShort();
				if(length > 0)
				{
					this.regions = new ObjectData[length];
				}
				for(int i = 0; i < length; i++)
				{
					this.regions[i] = new ObjectData();
					this.regions[i].typeCode = dis.readShort();
					int count = dis.readShort();
					if(count > 0)
					{
						this.regions[i].items = new Cell[count];
						for(int j = 0; j < count; j++)
						{
							this.regions[i].items[j] = new Cell();
							this.regions[i].items[j].name = dis.readUTF();
							// Read as a short, unlike loadParts; readValue still accepts only
							// types 1–4.
							this.regions[i].items[j].type = dis.readShort();
							readValue(this.regions[i].items[j], dis);
						}
					}
				}
				dis.close();
				bis.close();
			}
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
