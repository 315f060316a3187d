/*
 * Fills static game tables from two kinds of source: tagged text resources that the canvas reads,
 * and DataInputStream streams. Most tables have a pair of methods, a text loader and a binary
 * reader, that assign the same static array fields in other classes. Whichever of the pair runs
 * last decides the contents, and code that reads those tables must run after it. The text loaders
 * take a value from a "@count" line and then walk forward with indexOf through "@tag=value" fields
 * that end at '|' or at a CRLF. The binary readers read fixed-width values and modified-UTF
 * strings in one set order. On an IOException they print the stack trace and leave the partly
 * filled array in place.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Some text loaders are instance methods and use the stored canvas. The binary readers need no
 * canvas, and the other static loaders take one as a parameter.
 */
public final class OptionLoader {

	/**
	 * Set once in the constructor. Only loadMapMan and loadMan read it, because loadAchievements
	 * uses its own canvas parameter, which hides this field.
	 */
	private GameCanvas canvas;

	public OptionLoader(GameCanvas canvas) {
		this.canvas = canvas;
	}

	final void loadMapMan() {
		String text = canvas.readText("/option/mapman.txt");
		int countPos = text.indexOf("@count=", 0);
		int pos = text.indexOf("\r\n", countPos);
		// For "@count=3\r\n" the text between '=' and the CRLF is "3", which gives a three-slot
		// array. A file without CRLF line breaks makes indexOf return -1, and substring then
		// throws.
		int count = Integer.parseInt(text.substring(text.indexOf("=", countPos) + 1, pos));
		GameScreen.mapManSprites = new NamedRef[count];
		for (int i = 0; i < GameScreen.mapManSprites.length; i++) {
			// The search begins at pos, which the previous pass moved to the end of its src line,
			// so each pass finds the next record rather than the same one again.
			int idPos = text.indexOf("=", text.indexOf("@id=", text.indexOf("@mapman", pos)));
			int idEnd = text.indexOf("|", idPos);
			// the id is only checked, entries are stored in file order
			Integer.parseInt(text.substring(idPos + 1, idEnd));
			int srcPos = text.indexOf("=", text.indexOf("@src=", idEnd));
			pos = text.indexOf("\r\n", srcPos);
			String src = text.substring(srcPos + 1, pos);
			GameScreen.mapManSprites[i] = new NamedRef();
			GameScreen.mapManSprites[i].src = src;
		}

	}

	/**
	 * Binary form of loadMapMan: a signed byte count, so at most 127 entries, then one UTF string
	 * per entry. If the stream fails midway, the slots after the failure stay null.
	 */
	static void readMapMan(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			GameScreen.mapManSprites = new NamedRef[count];
			for (byte i = 0; i < count; i++) {
				String src = dis.readUTF();
				GameScreen.mapManSprites[i] = new NamedRef();
				GameScreen.mapManSprites[i].src = src;
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	final void loadMan() {
		String text = canvas.readText("/option/man.txt");
		int countPos = text.indexOf("@count=", 0);
		int pos = text.indexOf("\r\n", countPos);
		int count = Integer.parseInt(text.substring(text.indexOf("=", countPos) + 1, pos));
		// index 0 stays empty
		GameScreen.characters = new TextEntry[count + 1];
		for (int i = 1; i < GameScreen.characters.length; i++) {
			// Each field search starts at the '=' of the field before it, so within a record the
			// four fields must appear in this order.
			int idPos = text.indexOf("=", text.indexOf("@id=", text.indexOf("@man|", pos)));
			int id = Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));
			int mapManPos = text.indexOf("=", text.indexOf("@mapManID=", idPos));
			int mapManId = Integer.parseInt(text.substring(mapManPos + 1, text.indexOf("|", mapManPos)));
			int headPos = text.indexOf("=", text.indexOf("@headPath=", mapManPos));
			String headPath = text.substring(headPos + 1, text.indexOf("|", headPos));
			int namePos = text.indexOf("=", text.indexOf("@name=", headPos));
			pos = text.indexOf("\r\n", namePos);
			String name = text.substring(namePos + 1, pos);
			GameScreen.characters[i] = new TextEntry();
			GameScreen.characters[i].headPath = headPath;
			GameScreen.characters[i].name = name;
			// Both ids are narrowed to short, so values outside -32768..32767 wrap.
			GameScreen.characters[i].id = (short) id;
			GameScreen.characters[i].mapManId = (short) mapManId;
		}

	}

	/**
	 * Binary form of loadMan: a short count, then per record a byte mapManId and two UTF strings,
	 * headPath and name. The id is not in the stream; it is the slot index, so the first record
	 * gets id 1, which keeps the 1-based layout of the text form.
	 */
	static void readMan(DataInputStream dis) {
		try {
			short count = dis.readShort();
			GameScreen.characters = new TextEntry[count + 1];
			for (int i = 1; i < count + 1; i++) {
				byte mapManId = dis.readByte();
				String headPath = dis.readUTF();
				String name = dis.readUTF();
				GameScreen.characters[i] = new TextEntry();
				GameScreen.characters[i].headPath = headPath;
				GameScreen.characters[i].name = name;
				GameScreen.characters[i].id = (short) i;
				GameScreen.characters[i].mapManId = mapManId;
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	static void loadTasks(GameCanvas canvas) {
		String text = canvas.readText("/option/task.txt");
		int countPos = text.indexOf("@count", 0);
		int eqPos = text.indexOf("=", countPos);
		int pos = text.indexOf("\r\n", eqPos);
		// eqPos is found separately from the "@count" tag, so the header may be "@count=" or any
		// tag starting with those letters.
		int count = Integer.parseInt(text.substring(eqPos + 1, pos));
		SkillTable2.tasks = new SkillEntry[count];
		for (int i = 0; i < SkillTable2.tasks.length; i++) {
			int idPos = text.indexOf("=", text.indexOf("@id=", text.indexOf("@task|", pos)));
			int id = Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));
			int swPos = text.indexOf("=", text.indexOf("@sw=", idPos));
			int sw = Integer.parseInt(text.substring(swPos + 1, text.indexOf("|", swPos)));
			int namePos = text.indexOf("=", text.indexOf("@name=", swPos));
			String name = text.substring(namePos + 1, text.indexOf("|", namePos));
			int introPos = text.indexOf("=", text.indexOf("@intro=", namePos));
			pos = text.indexOf("\r\n", introPos);
			// the intro text is not stored
			text.substring(introPos + 1, pos);
			SkillTable2.tasks[i] = new SkillEntry();
			SkillTable2.tasks[i].id = (byte) id;
			SkillTable2.tasks[i].level = sw;
			SkillTable2.tasks[i].name = name;
		}

	}

	/**
	 * Only names are in the stream. The id is the slot index and level is fixed at 0, so tasks
	 * read this way have no sw value.
	 */
	static void readTasks(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			SkillTable2.tasks = new SkillEntry[count];
			for (byte i = 0; i < count; i++) {
				String name = dis.readUTF();
				SkillTable2.tasks[i] = new SkillEntry();
				SkillTable2.tasks[i].id = i;
				SkillTable2.tasks[i].level = 0;
				SkillTable2.tasks[i].name = name;
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	static void loadItemTypes(GameCanvas canvas) {
		String text = canvas.readText("/option/itemType.txt");
		int countPos = text.indexOf("@count", 0);
		int eqPos = text.indexOf("=", countPos);
		int count = Integer.parseInt(text.substring(eqPos + 1, text.indexOf("\r\n", eqPos)));
		WeaponTable.groups = new ItemGroup[count];
		// One empty bag Vector is made per group before any group is parsed, so GameScreen.bags
		// always has the same length as WeaponTable.groups, with matching indexes.
		GameScreen.bags = new Vector[WeaponTable.groups.length];
		for (int i = 0; i < GameScreen.bags.length; i++)
			GameScreen.bags[i] = new Vector();

		int imgPathPos = text.indexOf("=", text.indexOf("@imgPath", eqPos));
		WeaponTable.currentName = text.substring(imgPathPos + 1, text.indexOf("\r\n", imgPathPos));
		int onePricePos = text.indexOf("=", text.indexOf("@onePrice", imgPathPos));
		int pos = text.indexOf("\r\n", onePricePos);
		WeaponTable.count = Integer.parseInt(text.substring(onePricePos + 1, pos));
		for (int i = 0; i < WeaponTable.groups.length; i++) {
			int idPos = text.indexOf("=", text.indexOf("@id", text.indexOf("@itemType|", pos)));
			byte id = Byte.parseByte(text.substring(idPos + 1, text.indexOf("|", idPos)));
			int isUPos = text.indexOf("=", text.indexOf("@isU=", idPos));
			String isUText = text.substring(isUPos + 1, text.indexOf("|", isUPos));
			// Only the exact strings "false" and "true" are recognised; any other text leaves the
			// default, which is false for isU, isE and isW.
			boolean isU = false;
			if (isUText.equals("false"))
				isU = false;
			else if (isUText.equals("true"))
				isU = true;
			int isEPos = text.indexOf("=", text.indexOf("@isE=", isUPos));
			String isEText = text.substring(isEPos + 1, text.indexOf("|", isEPos));
			boolean isE = false;
			if (isEText.equals("false"))
				isE = false;
			else if (isEText.equals("true"))
				isE = true;
			int isWPos = text.indexOf("=", text.indexOf("@isW=", isEPos));
			String isWText = text.substring(isWPos + 1, text.indexOf("|", isWPos));
			boolean isW = false;
			if (isWText.equals("false"))
				isW = false;
			else if (isWText.equals("true"))
				isW = true;
			int shopPos = text.indexOf("=", text.indexOf("@isShopShow=", isWPos));
			String shopText = text.substring(shopPos + 1, text.indexOf("|", shopPos));
			// Unlike the three flags above, isShopShow defaults to true, so any value other than
			// an exact "false" keeps the group shown in the shop.
			boolean isShopShow = true;
			if (shopText.equals("false"))
				isShopShow = false;
			else if (shopText.equals("true"))
				isShopShow = true;
			int groupImgPos = text.indexOf("=", text.indexOf("@imgID=", shopPos));
			// The group image id is parsed and then discarded, but a value that is not a valid
			// byte still throws NumberFormatException.
			Byte.parseByte(text.substring(groupImgPos + 1, text.indexOf("|", groupImgPos)));
			int namePos = text.indexOf("=", text.indexOf("|@name=", groupImgPos));
			String name = text.substring(namePos + 1, text.indexOf("|", namePos));
			int groupImgPathPos = text.indexOf("=", text.indexOf("|@imgPath=", namePos));
			// The group image path is located and then discarded.
			text.substring(groupImgPathPos + 1, text.indexOf("|", groupImgPathPos));
			// cursor marks the itemCount '='. The first item search starts there, and each item
			// then moves cursor to its intro '=', so the next "@itemDetail|" is found after the
			// previous item.
			int cursor = text.indexOf("=", text.indexOf("|@itemCount", groupImgPathPos));
			pos = text.indexOf("\r\n", cursor);
			int itemCount = Integer.parseInt(text.substring(cursor + 1, pos));
			WeaponTable.groups[i] = new ItemGroup();
			WeaponTable.groups[i].id = id;
			// isE goes to visible, isW to equipable and isU to usable; readItemTypes uses the same
			// mapping.
			WeaponTable.groups[i].visible = isE;
			WeaponTable.groups[i].name = name;
			WeaponTable.groups[i].equipable = isW;
			WeaponTable.groups[i].items = new ItemEntry[itemCount];
			WeaponTable.groups[i].shopShown = isShopShow;
			WeaponTable.groups[i].usable = isU;
			for (int j = 0; j < WeaponTable.groups[i].items.length; j++) {
				int detailIdPos = text.indexOf("=", text.indexOf("@id=", text.indexOf("@itemDetail|", cursor)));
				short detailId = Short.parseShort(text.substring(detailIdPos + 1, text.indexOf("|", detailIdPos)));
				int showPos = text.indexOf("=", text.indexOf("|@isShow=", detailIdPos));
				String showText = text.substring(showPos + 1, text.indexOf("|", showPos));
				// isShow defaults to true; only an exact "false" hides the item.
				boolean isShow = true;
				if (showText.equals("true"))
					isShow = true;
				else if (showText.equals("false"))
					isShow = false;
				int stonePos = text.indexOf("=", text.indexOf("|@isStone=", showPos));
				int fieldEnd = text.indexOf("|", stonePos);
				// Any text other than exactly "true" makes isStone false.
				boolean isStone;
				if (text.substring(stonePos + 1, fieldEnd).equals("true"))
					isStone = true;
				else
					isStone = false;
				// type and sell flag are optional and only count when close behind
				int typePos = text.indexOf("|@type=", stonePos);
				byte type = -1;
				int typeValuePos;
				// The type tag counts only if it starts fewer than 20 characters after the isStone
				// field ends. A match further on belongs to a later item, so type stays -1. For
				// "|@isStone=false|@type=3|" the tag begins at fieldEnd itself, the difference is
				// 0, and type is 3.
				if (typePos != -1 && typePos - fieldEnd < 20) {
					typeValuePos = text.indexOf("=", typePos);
					fieldEnd = text.indexOf("|", typeValuePos);
					type = Byte.parseByte(text.substring(typeValuePos + 1, fieldEnd));
				} else {
					typeValuePos = fieldEnd;
				}
				// When a type was found, fieldEnd now marks the end of the type value, so the
				// 20-character window for the sell flag is measured from there. Only the literal
				// "|@iscansel=T" sets canSell.
				int cancelPos = text.indexOf("|@iscansel=T", typeValuePos);
				boolean canSell = false;
				if (cancelPos != -1 && cancelPos - fieldEnd < 20) {
					canSell = true;
				} else {
					// Without the flag, cancelPos falls back to fieldEnd so the duanCount search
					// starts right after the fields already read.
					cancelPos = fieldEnd;
				}
				int duanPos = text.indexOf("=", text.indexOf("|@duanCount=", cancelPos));
				byte maxEnhance = Byte.parseByte(text.substring(duanPos + 1, text.indexOf("|", duanPos)));
				int attPos = text.indexOf("=", text.indexOf("@att=", duanPos));
				String attText = text.substring(attPos + 1, text.indexOf("|", attPos));
				// Exactly eight comma-separated values are read, and the last one runs to the end
				// of the field. For "5,0,0,0,0,0,0,12" att becomes {5,0,0,0,0,0,0,12}, and each
				// value must fit a short.
				short[] att = new short[8];
				int start = 0;
				for (int k = 0; k < att.length; k++) {
					int end;
					if ((end = attText.indexOf(",", start)) == -1)
						end = attText.length();
					String part = attText.substring(start, end);
					start = end + 1;
					att[k] = Short.parseShort(part);
				}

				int levPos = text.indexOf("=", text.indexOf("|@lev=", attPos));
				// The level is kept as text here and parsed to a short only when it is stored in
				// limit.
				String levText = text.substring(levPos + 1, text.indexOf("|", levPos));
				int useCountPos = text.indexOf("=", text.indexOf("@useCount", levPos));
				short useCount = Short.parseShort(text.substring(useCountPos + 1, text.indexOf("|", useCountPos)));
				int imgIdPos = text.indexOf("=", text.indexOf("|@imgID=", useCountPos));
				byte imgId = Byte.parseByte(text.substring(imgIdPos + 1, text.indexOf("|", imgIdPos)));
				// the colour values are skipped
				int redPos = text.indexOf("=", text.indexOf("@r=", imgIdPos));
				int greenPos = text.indexOf("=", text.indexOf("@g=", redPos));
				int bluePos = text.indexOf("=", text.indexOf("@b=", greenPos));
				int costPos = text.indexOf("=", text.indexOf("@price=", bluePos));
				int costEnd = text.indexOf("|", costPos);
				// costEnd is kept so the optional swprice tag can be checked right after this
				// field.
				short price = Short.parseShort(text.substring(costPos + 1, costEnd));
				short swPrice = 0;
				// The nine characters after the '|' that ends price must be exactly "@swprice=",
				// which is nine characters long, so the tag counts only when it comes directly
				// after price. Otherwise pointPrice stays 0.
				if (text.substring(costEnd + 1, costEnd + 10).equals("@swprice=")) {
					costPos = text.indexOf("=", text.indexOf("@swprice=", costEnd));
					swPrice = Short.parseShort(text.substring(costPos + 1, text.indexOf("|", costPos)));
				}
				// When swprice was present, costPos points at its '=', so the name search starts
				// past it; otherwise it starts from the price '='.
				int detailNamePos = text.indexOf("=", text.indexOf("@name=", costPos));
				String detailName = text.substring(detailNamePos + 1, text.indexOf("|", detailNamePos));
				cursor = text.indexOf("=", text.indexOf("@intro=", detailNamePos));
				pos = text.indexOf("\r\n", cursor);
				String intro = text.substring(cursor + 1, pos);
				WeaponTable.groups[i].items[j] = new ItemEntry();
				WeaponTable.groups[i].items[j].id = detailId;
				WeaponTable.groups[i].items[j].maxEnhance = maxEnhance;
				WeaponTable.groups[i].items[j].statBonuses = att;
				WeaponTable.groups[i].items[j].name = detailName;
				WeaponTable.groups[i].items[j].gem = isStone;
				WeaponTable.groups[i].items[j].kind = type;
				WeaponTable.groups[i].items[j].sellable = canSell;
				WeaponTable.groups[i].items[j].text = intro;
				WeaponTable.groups[i].items[j].limit = Short.parseShort(levText);
				WeaponTable.groups[i].items[j].useCount = useCount;
				WeaponTable.groups[i].items[j].price = price;
				WeaponTable.groups[i].items[j].pointPrice = swPrice;
				WeaponTable.groups[i].items[j].iconFrame = imgId;
				WeaponTable.groups[i].items[j].onSale = isShow;
			}

		}

	}

	/**
	 * Binary form of loadItemTypes with the same group and item field mapping. currentName follows
	 * the group count, and WeaponTable.count is fixed at 10 instead of being read. Per group: an
	 * id byte, four booleans (U, E, W, shop), an image byte, a name and an item count byte. Per
	 * item: a short id, show and stone booleans, a type byte, a sell boolean, a maxEnhance byte,
	 * eight shorts, lev, useCount, an image byte, price, swPrice, name and intro.
	 */
	static void readItemTypes(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			WeaponTable.groups = new ItemGroup[count];
			GameScreen.bags = new Vector[WeaponTable.groups.length];
			for (int i = 0; i < GameScreen.bags.length; i++)
				GameScreen.bags[i] = new Vector();

			WeaponTable.currentName = dis.readUTF();
			WeaponTable.count = 10;
			for (int i = 0; i < WeaponTable.groups.length; i++) {
				byte id = dis.readByte();
				boolean isU = dis.readBoolean();
				boolean isE = dis.readBoolean();
				boolean isW = dis.readBoolean();
				boolean isShopShow = dis.readBoolean();
				// the group image id is not stored
				dis.readByte();
				String name = dis.readUTF();
				byte itemCount = dis.readByte();
				WeaponTable.groups[i] = new ItemGroup();
				WeaponTable.groups[i].id = id;
				WeaponTable.groups[i].visible = isE;
				WeaponTable.groups[i].name = name;
				WeaponTable.groups[i].equipable = isW;
				WeaponTable.groups[i].items = new ItemEntry[itemCount];
				WeaponTable.groups[i].shopShown = isShopShow;
				WeaponTable.groups[i].usable = isU;
				// itemCount is a signed byte, so a group holds at most 127 items in this form.
				for (int j = 0; j < itemCount; j++) {
					short detailId = dis.readShort();
					boolean isShow = dis.readBoolean();
					boolean isStone = dis.readBoolean();
					byte type = dis.readByte();
					boolean canSell = dis.readBoolean();
					byte maxEnhance = dis.readByte();
					short[] att = new short[8];
					for (int k = 0; k < att.length; k++)
						att[k] = dis.readShort();

					short lev = dis.readShort();
					short useCount = dis.readShort();
					byte imgId = dis.readByte();
					short price = dis.readShort();
					short swPrice = dis.readShort();
					String detailName = dis.readUTF();
					String intro = dis.readUTF();
					WeaponTable.groups[i].items[j] = new ItemEntry();
					WeaponTable.groups[i].items[j].id = detailId;
					WeaponTable.groups[i].items[j].maxEnhance = maxEnhance;
					WeaponTable.groups[i].items[j].statBonuses = att;
					WeaponTable.groups[i].items[j].name = detailName;
					WeaponTable.groups[i].items[j].gem = isStone;
					WeaponTable.groups[i].items[j].kind = type;
					WeaponTable.groups[i].items[j].sellable = canSell;
					WeaponTable.groups[i].items[j].text = intro;
					WeaponTable.groups[i].items[j].limit = lev;
					WeaponTable.groups[i].items[j].useCount = useCount;
					WeaponTable.groups[i].items[j].price = price;
					WeaponTable.groups[i].items[j].pointPrice = swPrice;
					WeaponTable.groups[i].items[j].iconFrame = imgId;
					WeaponTable.groups[i].items[j].onSale = isShow;
				}

			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	static void loadMagicTrees(GameCanvas canvas) {
		String text = canvas.readText("/option/magictree.txt");
		int countPos = text.indexOf("@count", 0);
		int pos = text.indexOf("=", countPos);
		int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
		GameScreen.itemTable = new ItemInfo[count][];
		for (int i = 0; i < count; i++) {
			pos = text.indexOf("=", text.indexOf("|@itemCount", pos));
			int itemCount = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
			GameScreen.itemTable[i] = new ItemInfo[itemCount];
			for (int j = 0; j < itemCount; j++) {
				ItemInfo skillItemInfo = new ItemInfo();
				int idPos = text.indexOf("=", text.indexOf("@id=", text.indexOf("@itemDetail|", pos)));
				// The id and the image id are parsed and discarded; a malformed value still throws
				// NumberFormatException.
				Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));
				int imgIdPos = text.indexOf("=", text.indexOf("@imgid=", idPos));
				Integer.parseInt(text.substring(imgIdPos + 1, text.indexOf("|", imgIdPos)));
				int maxLevPos = text.indexOf("=", text.indexOf("@maxlev=", imgIdPos));
				skillItemInfo.maxLev = Integer.parseInt(text.substring(maxLevPos + 1, text.indexOf("|", maxLevPos)));
				int addMagicPos = text.indexOf("=", text.indexOf("@addmagic=", maxLevPos));
				// The addmagic value is stored as type, narrowed to byte.
				skillItemInfo.type = (byte) Integer.parseInt(text.substring(addMagicPos + 1, text.indexOf("|", addMagicPos)));
				// levupadd holds two values separated by a comma
				int levUpPos = text.indexOf("=", text.indexOf("@levupadd=", addMagicPos));
				int commaPos = text.indexOf(",", levUpPos);
				// For "@levupadd=2,5|", addPerLevel is 2 and levUpAddSecond is 5. The first part
				// goes through Byte.parseByte and must be within -128..127; the second is parsed
				// as an int and then narrowed, so it wraps instead of throwing.
				skillItemInfo.addPerLevel = Byte.parseByte(text.substring(levUpPos + 1, commaPos));
				skillItemInfo.levUpAddSecond = (byte) Integer.parseInt(text.substring(commaPos + 1, text.indexOf("|", commaPos)));
				int basePos = text.indexOf("=", text.indexOf("@base=", commaPos));
				skillItemInfo.base = Integer.parseInt(text.substring(basePos + 1, text.indexOf("|", basePos)));
				int namePos = text.indexOf("=", text.indexOf("@name=", basePos));
				skillItemInfo.name = text.substring(namePos + 1, text.indexOf("|", namePos));
				pos = text.indexOf("=", text.indexOf("@intro=", namePos));
				skillItemInfo.intro = text.substring(pos + 1, text.indexOf("\r\n", pos));
				GameScreen.itemTable[i][j] = skillItemInfo;
			}

		}

	}

	final void loadAchievements(GameCanvas canvas) {
		String text = canvas.readText("/option/chengjiu.txt");
		int countPos = text.indexOf("@count", 0);
		int pos = text.indexOf("=", countPos);
		int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
		GameScreen.chapters = new StateRecord[count];
		for (int i = 0; i < count; i++) {
			StateRecord achievement = new StateRecord();
			int idPos = text.indexOf("=", text.indexOf("@id=", pos));
			Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));
			int needMoneyPos = text.indexOf("=", text.indexOf("@needmoney=", idPos));
			Integer.parseInt(text.substring(needMoneyPos + 1, text.indexOf("|", needMoneyPos)));
			int storyPos = text.indexOf("=", text.indexOf("@isjuqing=", needMoneyPos));
			text.substring(storyPos + 1, text.indexOf("|", storyPos));
			int needLevPos = text.indexOf("=", text.indexOf("@needlev=", storyPos));
			Integer.parseInt(text.substring(needLevPos + 1, text.indexOf("|", needLevPos)));
			int needMonsterPos = text.indexOf("=", text.indexOf("@needguai=", needLevPos));
			Integer.parseInt(text.substring(needMonsterPos + 1, text.indexOf("|", needMonsterPos)));
			int imgIdPos = text.indexOf("=", text.indexOf("@imgid=", needMonsterPos));
			int imgIdEnd = text.indexOf("|", imgIdPos);
			achievement.imgId = Integer.parseInt(text.substring(imgIdPos + 1, imgIdEnd));
			// addItemPos is the tag itself, and the value lies between its '=' and the next '|'.
			// An empty value leaves addItems null.
			int addItemPos = text.indexOf("@additem=", imgIdEnd);
			int addItemEnd = text.indexOf("|", addItemPos);
			int addItemValuePos = text.indexOf("=", addItemPos);
			String addItemText = text.substring(addItemValuePos + 1, addItemEnd);
			// list of "id&count" pairs separated by commas
			int[][] addItems = null;
			// The loop takes every pair that comes before a comma, and the block after it takes
			// the text after the last comma. So "3&1,7&2" yields {{3,1},{7,2}} and "3&1" alone
			// yields {{3,1}}. Every pair must contain '&', or substring throws.
			if (addItemText != null && !addItemText.equals("")) {
				Vector vector = new Vector();
				int start = 0;
				int commaPos;
				for (commaPos = addItemText.indexOf(",", 0); commaPos != -1; commaPos = addItemText.indexOf(",", start)) {
					String pairText = addItemText.substring(start, commaPos);
					int[] pair = new int[2];
					int ampPos = pairText.indexOf("&", 0);
					pair[0] = Integer.parseInt(pairText.substring(0, ampPos));
					pair[1] = Integer.parseInt(pairText.substring(ampPos + 1, pairText.length()));
					vector.addElement(pair);
					start = commaPos + 1;
				}

				// The loop only ends when commaPos is -1, so the tail pair is always added.
				if (commaPos == -1) {
					String pairText = addItemText.substring(start, addItemText.length());
					int[] pair = new int[2];
					int ampPos = pairText.indexOf("&", 0);
					pair[0] = Integer.parseInt(pairText.substring(0, ampPos));
					pair[1] = Integer.parseInt(pairText.substring(ampPos + 1, pairText.length()));
					vector.addElement(pair);
				}
				int size;
				// size is at least 1 here, because the tail pair was always added above.
				if ((size = vector.size()) > 0) {
					addItems = new int[size][2];
					for (int k = 0; k < size; k++)
						addItems[k] = (int[]) vector.elementAt(k);

				}
			}
			achievement.addItems = addItems;
			// The addmoney search starts from the item list's '=', so addmoney must follow additem
			// in the record.
			int addMoneyPos = text.indexOf("=", text.indexOf("@addmoney=", addItemValuePos));
			achievement.addMoney = Integer.parseInt(text.substring(addMoneyPos + 1, text.indexOf("|", addMoneyPos)));
			int addYinPos = text.indexOf("=", text.indexOf("@addyin=", addMoneyPos));
			// addyin goes through Byte.parseByte, so it must be within -128..127.
			achievement.addYin = Byte.parseByte(text.substring(addYinPos + 1, text.indexOf("|", addYinPos)));
			int namePos = text.indexOf("=", text.indexOf("@name=", addYinPos));
			achievement.name = text.substring(namePos + 1, text.indexOf("|", namePos));
			pos = text.indexOf("=", text.indexOf("@intro=", namePos));
			achievement.intro = text.substring(pos + 1, text.indexOf("\r\n", pos));
			GameScreen.chapters[i] = achievement;
		}

	}

	/**
	 * Binary form of loadAchievements. Four leading values (a short, a boolean and two shorts) are
	 * skipped. Unlike the text form, addItems is never null here: a zero count byte gives an empty
	 * array. Each item pair is a short id followed by a byte count.
	 */
	static void readAchievements(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			GameScreen.chapters = new StateRecord[count];
			for (int i = 0; i < count; i++) {
				StateRecord achievement = new StateRecord();
				// skip the fields that are not stored
				dis.readShort();
				dis.readBoolean();
				dis.readShort();
				dis.readShort();
				achievement.imgId = dis.readByte();
				achievement.addItems = new int[dis.readByte()][2];
				for (byte j = 0; j < achievement.addItems.length; j++) {
					achievement.addItems[j][0] = dis.readShort();
					achievement.addItems[j][1] = dis.readByte();
				}

				achievement.addMoney = dis.readShort();
				achievement.addYin = dis.readByte();
				achievement.name = dis.readUTF();
				achievement.intro = dis.readUTF();
				GameScreen.chapters[i] = achievement;
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Same jagged layout as loadMagicTrees. A byte row count comes first; then, per row, a byte
	 * item count; per item, two skipped bytes, four byte fields, a short base, a name and an
	 * intro. base is a short here, so it is limited to -32768..32767, while the text form takes
	 * any int.
	 */
	static void readMagicTrees(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			GameScreen.itemTable = new ItemInfo[count][];
			for (int i = 0; i < count; i++) {
				byte itemCount = dis.readByte();
				GameScreen.itemTable[i] = new ItemInfo[itemCount];
				for (int j = 0; j < itemCount; j++) {
					ItemInfo skillItemInfo = new ItemInfo();
					// id and image id are not stored
					dis.readByte();
					dis.readByte();
					skillItemInfo.maxLev = dis.readByte();
					skillItemInfo.type = dis.readByte();
					skillItemInfo.addPerLevel = dis.readByte();
					skillItemInfo.levUpAddSecond = dis.readByte();
					skillItemInfo.base = dis.readShort();
					skillItemInfo.name = dis.readUTF();
					skillItemInfo.intro = dis.readUTF();
					GameScreen.itemTable[i][j] = skillItemInfo;
				}

			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	static void loadMonsters(GameCanvas canvas) {
		String text = canvas.readText("/option/monster.txt");
		int countPos = text.indexOf("@count", 0);
		int eqPos = text.indexOf("=", countPos);
		int pos = text.indexOf("\r\n", eqPos);
		int count = Integer.parseInt(text.substring(eqPos + 1, pos));
		Fighter.infos = new SpriteInfo[count];
		for (int i = 0; i < Fighter.infos.length; i++) {
			// The tags searched here have no '=', so each matches the first tag that begins with
			// those letters, and the '=' after it supplies the value. The search starts at the end
			// of the previous record's drop line.
			int idPos = text.indexOf("=", text.indexOf("@id", text.indexOf("@monster", pos)));
			Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));
			int typePos = text.indexOf("=", text.indexOf("@type", idPos));
			int namePos = text.indexOf("=", text.indexOf("@name", typePos));
			String name = text.substring(namePos + 1, text.indexOf("|", namePos));
			int weaponPos = text.indexOf("=", text.indexOf("@useWID", namePos));
			int weaponId = Integer.parseInt(text.substring(weaponPos + 1, text.indexOf("|", weaponPos)));
			int imgIdPos = text.indexOf("=", text.indexOf("@monsterimgID=", weaponPos));
			int imgId = Integer.parseInt(text.substring(imgIdPos + 1, text.indexOf("|", imgIdPos)));
			int attPos = text.indexOf("=", text.indexOf("@baseAtt=", imgIdPos));
			int attEnd = text.indexOf("|", attPos);
			String attText = text.substring(attPos + 1, attEnd);
			int[] baseAtt = new int[8];
			int start = 0;
			for (int k = 0; k < baseAtt.length; k++) {
				int end;
				if ((end = attText.indexOf(",", start)) == -1)
					end = attText.length();
				String part = attText.substring(start, end);
				start = end + 1;
				baseAtt[k] = Integer.parseInt(part);
			}

			int itemPos = text.indexOf("@item=", attEnd);
			pos = text.indexOf("\r\n", itemPos);
			eqPos = text.indexOf("=", itemPos);
			// The drop list uses the same "id&count" comma format as the achievement item list and
			// gives null when empty.
			String itemText = text.substring(eqPos + 1, pos);
			// list of "id&count" pairs separated by commas
			int[][] drops = null;
			if (itemText != null && !itemText.equals("")) {
				Vector vector = new Vector();
				int pairStart = 0;
				int commaPos;
				for (commaPos = itemText.indexOf(",", 0); commaPos != -1; commaPos = itemText.indexOf(",", pairStart)) {
					String pairText = itemText.substring(pairStart, commaPos);
					int[] pair = new int[2];
					int ampPos = pairText.indexOf("&", 0);
					pair[0] = Integer.parseInt(pairText.substring(0, ampPos));
					pair[1] = Integer.parseInt(pairText.substring(ampPos + 1, pairText.length()));
					vector.addElement(pair);
					pairStart = commaPos + 1;
				}

				if (commaPos == -1) {
					String pairText = itemText.substring(pairStart, itemText.length());
					int[] pair = new int[2];
					int ampPos = pairText.indexOf("&", 0);
					pair[0] = Integer.parseInt(pairText.substring(0, ampPos));
					pair[1] = Integer.parseInt(pairText.substring(ampPos + 1, pairText.length()));
					vector.addElement(pair);
				}
				int size;
				if ((size = vector.size()) > 0) {
					drops = new int[size][2];
					for (int k = 0; k < size; k++)
						drops[k] = (int[]) vector.elementAt(k);

				}
			}
			Fighter.infos[i] = new SpriteInfo();
			Fighter.infos[i].name = name;
			Fighter.infos[i].imageId = (byte) imgId;
			Fighter.infos[i].flags = (byte) weaponId;
			Fighter.infos[i].baseAtt = baseAtt;
			Fighter.infos[i].drops = drops;
		}

		// After the loop, eqPos holds the '=' of the last monster's drop field, or the count '='
		// when count is 0, so "@levupcount" is searched after every monster record.
		int levUpPos = text.indexOf("=", text.indexOf("@levupcount", eqPos));
		int levUpCount = Integer.parseInt(text.substring(levUpPos + 1, text.indexOf("\r\n", levUpPos)));
		GameScreen.levelGrowth = new int[levUpCount][8];
		// Each row is one "@levupadd=" line of eight comma-separated ints. levUpPos moves to that
		// line's CRLF so the next search finds the following line.
		for (byte level = 0; level < levUpCount; level++) {
			int addPos = text.indexOf("=", text.indexOf("@levupadd=", levUpPos));
			int addEnd = text.indexOf("\r\n", addPos);
			String addText = text.substring(addPos + 1, addEnd);
			int[] stats = new int[8];
			int start = 0;
			for (int k = 0; k < stats.length; k++) {
				int end;
				if ((end = addText.indexOf(",", start)) == -1)
					end = addText.length();
				String part = addText.substring(start, end);
				start = end + 1;
				stats[k] = Integer.parseInt(part);
			}

			levUpPos = addEnd;
			GameScreen.levelGrowth[level] = stats;
		}

	}

	/**
	 * Binary form of loadMonsters. A short count comes first; each monster is a name, a weapon
	 * byte, an image byte, eight ints and a drop list of short ids and byte counts. drops stays
	 * null when the drop count is not positive, the same as the text loader for an empty list.
	 * Level growth values are single bytes here, while the text form holds ints.
	 */
	static void readMonsters(DataInputStream dis) {
		try {
			short count = dis.readShort();
			Fighter.infos = new SpriteInfo[count];
			for (short i = 0; i < count; i++) {
				String name = dis.readUTF();
				byte weaponId = dis.readByte();
				byte imgId = dis.readByte();
				int[] baseAtt = new int[8];
				for (int k = 0; k < baseAtt.length; k++)
					baseAtt[k] = dis.readInt();

				byte dropCount = dis.readByte();
				int[][] drops = null;
				if (dropCount > 0)
					drops = new int[dropCount][2];
				for (byte j = 0; j < dropCount; j++) {
					drops[j][0] = dis.readShort();
					drops[j][1] = dis.readByte();
				}

				Fighter.infos[i] = new SpriteInfo();
				Fighter.infos[i].name = name;
				Fighter.infos[i].imageId = imgId;
				Fighter.infos[i].flags = weaponId;
				Fighter.infos[i].baseAtt = baseAtt;
				Fighter.infos[i].drops = drops;
			}

			byte levUpCount = dis.readByte();
			GameScreen.levelGrowth = new int[levUpCount][8];
			for (byte level = 0; level < levUpCount; level++) {
				int[] stats = new int[8];
				for (int k = 0; k < stats.length; k++)
					stats[k] = dis.readByte();

				GameScreen.levelGrowth[level] = stats;
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Each map point is read as position, label position, name, map id, target position and
	 * direction, in that order. The map id is stored as sceneId, and a count byte limits the table
	 * to 127 points.
	 */
	static void readMapPoints(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			WorldMap.points = new MapPoint[count];
			for (byte i = 0; i < count; i++) {
				short x = dis.readShort();
				short y = dis.readShort();
				short labelX = dis.readShort();
				short labelY = dis.readShort();
				String name = dis.readUTF();
				byte mapId = dis.readByte();
				short targetX = dis.readShort();
				short targetY = dis.readShort();
				byte direction = dis.readByte();
				WorldMap.points[i] = new MapPoint();
				WorldMap.points[i].name = name;
				WorldMap.points[i].x = x;
				WorldMap.points[i].y = y;
				WorldMap.points[i].labelX = labelX;
				WorldMap.points[i].labelY = labelY;
				WorldMap.points[i].sceneId = mapId;
				WorldMap.points[i].targetX = targetX;
				WorldMap.points[i].targetY = targetY;
				WorldMap.points[i].direction = direction;
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	static void loadMonsterImages(GameCanvas canvas) {
		String text = canvas.readText("/option/monsterimg.txt");
		int countPos = text.indexOf("@count", 0);
		int pos = text.indexOf("=", countPos);
		int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
		ImageTable.entries = new ImageEntry[count];
		for (int i = 0; i < ImageTable.entries.length; i++) {
			int idPos = text.indexOf("=", text.indexOf("@id=", text.indexOf("@monsterimg", pos)));
			int id = Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));
			pos = text.indexOf("=", text.indexOf("|@src=", idPos));
			String src = text.substring(pos + 1, text.indexOf("\r\n", pos));
			ImageEntry imageEntry = new ImageEntry();
			imageEntry.id = (byte) id;
			imageEntry.path = src;
			ImageTable.entries[i] = imageEntry;
		}

	}

	/**
	 * Only paths are in the stream; each entry's id is its slot index.
	 */
	static void readMonsterImages(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			ImageTable.entries = new ImageEntry[count];
			for (byte i = 0; i < count; i++) {
				String src = dis.readUTF();
				ImageEntry imageEntry = new ImageEntry();
				imageEntry.id = i;
				imageEntry.path = src;
				ImageTable.entries[i] = imageEntry;
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	static void loadMapValues(GameCanvas canvas) {
		String text = canvas.readText("/option/mapValue.txt");
		int countPos = text.indexOf("@count", 0);
		int eqPos = text.indexOf("=", countPos);
		int pos = text.indexOf("\r\n", eqPos);
		int count = Integer.parseInt(text.substring(eqPos + 1, pos));
		TileMap.mapNames = new String[count];
		TileMap.tileData = new byte[count][];
		for (int i = 0; i < count; i++) {
			int namePos = text.indexOf("=", text.indexOf("@mapName=", pos));
			TileMap.mapNames[i] = text.substring(namePos + 1, text.indexOf("\r\n", namePos));
			int tileCountPos = text.indexOf("=", text.indexOf("@mapTileCount=", namePos));
			int tileCount = Integer.parseInt(text.substring(tileCountPos + 1, text.indexOf("\r\n", tileCountPos)));
			TileMap.tileData[i] = new byte[tileCount];
			int detailPos = text.indexOf("=", text.indexOf("@detail=", tileCountPos));
			pos = text.indexOf("\r\n", detailPos);
			String detail = text.substring(detailPos + 1, pos);
			// entries look like "index:value", separated by commas
			int start = 0;
			for (int j = 0; j < tileCount; j++) {
				int end;
				if ((end = detail.indexOf(",", start)) == -1)
					end = detail.length();
				String tile = detail.substring(start, end);
				start = end + 1;
				// Only the text after ':' is kept; the index before it is ignored, so tiles fill
				// the row in listed order. For "0:1,1:0,2:1" the row is {1,0,1}. An entry without
				// ':' makes indexOf return -1, and then the whole entry is parsed.
				int value = Integer.parseInt(tile.substring(tile.indexOf(":", 0) + 1, tile.length()));
				// The int is narrowed to byte, so values outside -128..127 wrap.
				TileMap.tileData[i][j] = (byte) value;
			}

		}

	}

	/**
	 * Each tile is one boolean, stored as 1 or 0, so maps read this way hold only those two
	 * values, while the text form allows any byte.
	 */
	static void readMapValues(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			TileMap.mapNames = new String[count];
			TileMap.tileData = new byte[count][];
			for (int i = 0; i < count; i++) {
				TileMap.mapNames[i] = dis.readUTF();
				byte tileCount = dis.readByte();
				TileMap.tileData[i] = new byte[tileCount];
				for (int j = 0; j < tileCount; j++)
					TileMap.tileData[i][j] = (byte) (dis.readBoolean() ? 1
							: 0);

			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	static void loadHints(GameCanvas canvas) {
		String text = canvas.readText("/option/hinttxt.txt");
		int countPos = text.indexOf("@count=", 0);
		int pos = text.indexOf("=", countPos);
		// The count search includes '=', so the header must be exactly "@count=".
		int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
		GameScreen.tipTexts = new String[count];
		for (int i = 0; i < count; i++) {
			// pos moves to each hint's '=', so every "@hinttxt=" line is found once and in order.
			pos = text.indexOf("=", text.indexOf("@hinttxt=", pos));
			GameScreen.tipTexts[i] = text.substring(pos + 1, text.indexOf("\r\n", pos));
		}

	}

	/**
	 * A byte count, then one UTF string per hint.
	 */
	static void readHints(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			GameScreen.tipTexts = new String[count];
			for (int i = 0; i < count; i++) {
				GameScreen.tipTexts[i] = dis.readUTF();
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	static void loadExitUrls(GameCanvas canvas) {
		String text = canvas.readText("/exiturl.txt");
		int countPos = text.indexOf("@count", 0);
		int eqPos = text.indexOf("=", countPos);
		int pos = text.indexOf("\r\n", eqPos);
		int count = Integer.parseInt(text.substring(eqPos + 1, pos));
		MenuScreen.imagePaths = new String[count];
		MenuScreen.urls = new String[count];
		MenuScreen.bodies = new String[count];
		for (int i = 0; i < count; i++) {
			int imgPos = text.indexOf("=", text.indexOf("@img=", pos));
			String imagePath = text.substring(imgPos + 1, text.indexOf("\r\n", imgPos));
			int urlPos = text.indexOf("=", text.indexOf("@url=", imgPos));
			String url = text.substring(urlPos + 1, text.indexOf("\r\n", urlPos));
			int introPos = text.indexOf("=", text.indexOf("@intro=", urlPos));
			pos = text.indexOf("\r\n", introPos);
			String intro = text.substring(introPos + 1, pos);
			MenuScreen.imagePaths[i] = imagePath;
			MenuScreen.urls[i] = url;
			MenuScreen.bodies[i] = intro;
		}

	}

	static void loadMagic(GameCanvas canvas) {
		String text = canvas.readText("/option/magic.txt");
		int countPos = text.indexOf("@count=", 0);
		int pos = text.indexOf("=", countPos);
		int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
		SkillTable.skills = new SkillData[count];
		for (int i = 0; i < SkillTable.skills.length; i++) {
			int idPos = text.indexOf("=", text.indexOf("|@id=", text.indexOf("@magic", pos)));
			int id = Integer.parseInt(text.substring(idPos + 1, text.indexOf("|", idPos)));
			int atIdPos = text.indexOf("=", text.indexOf("|@atID=", idPos));
			int useTypePos = text.indexOf("=", text.indexOf("|@useType=", atIdPos));
			int useType = Integer.parseInt(text.substring(useTypePos + 1, text.indexOf("|", useTypePos)));
			int appPos = text.indexOf("=", text.indexOf("|@mApp=", useTypePos));
			int app = Integer.parseInt(text.substring(appPos + 1, text.indexOf("|", appPos)));
			int levUpCountPos = text.indexOf("=", text.indexOf("|@levupcount=", appPos));
			int levUpCount = Integer.parseInt(text.substring(levUpCountPos + 1, text.indexOf("|", levUpCountPos)));
			int levUpAddPos = text.indexOf("=", text.indexOf("|@levupadd=", levUpCountPos));
			int levUpAdd = Integer.parseInt(text.substring(levUpAddPos + 1, text.indexOf("|", levUpAddPos)));
			int attackPos = text.indexOf("=", text.indexOf("@attack", levUpAddPos));
			String attackText = text.substring(attackPos + 1, text.indexOf("|", attackPos));
			int attack = Integer.parseInt(attackText);
			int valuePos = text.indexOf("=", text.indexOf("|@value=", attackPos));
			String valueText = text.substring(valuePos + 1, text.indexOf("|", valuePos));
			// value may hold up to three numbers separated by '&'
			int secondValue = 0;
			int thirdValue = 10;
			int ampPos = valueText.indexOf("&");
			int value;
			if (ampPos != -1) {
				value = Integer.parseInt(valueText.substring(0, ampPos));
				int secondAmpPos;
				if ((secondAmpPos = valueText.indexOf("&", ampPos + 1)) == -1) {
					secondValue = Integer.parseInt(valueText.substring(ampPos + 1, valueText.length()));
				} else {
					secondValue = Integer.parseInt(valueText.substring(ampPos + 1, secondAmpPos));
					thirdValue = Integer.parseInt(valueText.substring(secondAmpPos + 1, valueText.length()));
				}
			} else {
				value = Integer.parseInt(valueText);
			}
			int namePos = text.indexOf("=", text.indexOf("|@name=", valuePos));
			String name = text.substring(namePos + 1, text.indexOf("|", namePos));
			int scriptPos = text.indexOf("=", text.indexOf("|@script=", namePos));
			String script = text.substring(scriptPos + 1, text.indexOf("|", scriptPos));
			int costPos = text.indexOf("=", text.indexOf("|@magicCost", scriptPos));
			int magicCost = Integer.parseInt(text.substring(costPos + 1, text.indexOf("|", costPos)));
			pos = text.indexOf("=", text.indexOf("|@intro=", costPos));
			String intro = text.substring(pos + 1, text.indexOf("\r\n", pos));
			// Mapping: attack goes to hit, value to duration, the second value to percent, the
			// third to chance, mApp to category, useType to rangeType, levupcount to percentStep,
			// levupadd to levelStep, script to effect and intro to summary; all numbers are
			// narrowed.
			SkillData skillData = new SkillData();
			skillData.hit = (short) attack;
			skillData.id = (byte) id;
			skillData.duration = (short) value;
			skillData.percent = (byte) secondValue;
			skillData.summary = intro;
			skillData.chance = (byte) thirdValue;
			skillData.name = name;
			skillData.effect = script;
			skillData.category = (byte) app;
			skillData.rangeType = (byte) useType;
			skillData.magicCost = (short) magicCost;
			skillData.percentStep = (byte) levUpCount;
			skillData.levelStep = (byte) levUpAdd;
			SkillTable.skills[i] = skillData;
		}

	}

	/**
	 * Binary form of loadMagic. useType, levupcount, levupadd and mApp are bytes; attack and value
	 * are shorts; then two bytes for the second and third values, name, script, a short cost and
	 * intro. The id is the slot index, and the SkillData mapping matches loadMagic.
	 */
	static void readMagic(DataInputStream dis) {
		try {
			byte count = dis.readByte();
			SkillTable.skills = new SkillData[count];
			for (byte i = 0; i < count; i++) {
				byte useType = dis.readByte();
				byte levUpCount = dis.readByte();
				byte levUpAdd = dis.readByte();
				byte app = dis.readByte();
				short attack = dis.readShort();
				short value = dis.readShort();
				byte secondValue = dis.readByte();
				byte thirdValue = dis.readByte();
				String name = dis.readUTF();
				String script = dis.readUTF();
				short magicCost = dis.readShort();
				String intro = dis.readUTF();
				SkillData skillData = new SkillData();
				skillData.hit = attack;
				skillData.levelStep = levUpAdd;
				skillData.percentStep = levUpCount;
				skillData.id = i;
				skillData.duration = value;
				skillData.percent = secondValue;
				skillData.summary = intro;
				skillData.chance = thirdValue;
				skillData.name = name;
				skillData.effect = script;
				skillData.category = app;
				skillData.rangeType = useType;
				skillData.magicCost = magicCost;
				SkillTable.skills[i] = skillData;
			}

		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}
}
