/*
 * Saves and restores the game's state through MIDP record stores. saveGame collects each part of
 * the state as a separate byte block in records: the game info, the task list, one item list per
 * bag, then the party and the enemy list. It writes them all as one record in which each block is
 * preceded by its length. The load methods read the same length-prefixed blocks back from the
 * shared dataIn stream, so they have to be called in the order the blocks were written. Count
 * blocks come before the task, item and monster blocks so each loader knows how many blocks
 * follow, and save names and four score bytes go to two further stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveManager {

	/**
	 * Number of bags recorded in the game info block. loadGameInfo sets it from the value
	 * saveGameInfo writes as GameScreen.bags.length.
	 */
	int bagCount = 0;
	GameScreen game;
	GameCanvas canvas;

	ByteArrayInputStream input = null;
	/**
	 * Stream over a whole save record that every load method reads from. Each call advances its
	 * position, so it must be set before loading and the calls must follow the save order.
	 */
	DataInputStream dataIn = null;
	/**
	 * Byte blocks gathered during one saveGame, in write order. saveGame creates this list, so the
	 * write helpers depend on it having run first.
	 */
	private Vector records = null;
	/**
	 * Copied from saveGame's manual flag. When true, the canvas is repainted between save steps.
	 */
	boolean repaintEnabled = false;

	/**
	 * Reads the block written by saveGameInfo: a length, then that many bytes parsed field by
	 * field in exactly the writer's order, so a field added on one side must be added at the same
	 * place on the other. An exception prints a message and keeps the fields read so far, leaving
	 * the rest unchanged.
	 */
	final void loadGameInfo() {
		try {
			byte[] bytes = new byte[dataIn.readInt()];
			dataIn.read(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			// Four values are read here, whatever length slots2 had when the game was saved.
			GameScreen.slots2 = new int[4];
			for (int i = 0; i < 4; i++)
				GameScreen.slots2[i] = dis.readInt();
			// Sized from WorldMap.points, so the saved openPoints must have the same length for
			// the later fields to line up.
			GameScreen.openPoints = new boolean[WorldMap.points.length];
			for (int i = 0; i < GameScreen.openPoints.length; i++)
				GameScreen.openPoints[i] = dis.readBoolean();
			GameScreen.giftStates[0] = dis.readInt();
			GameScreen.giftStates[1] = dis.readInt();
			GameScreen.giftStates[2] = dis.readInt();
			GameScreen.giftStates[3] = dis.readInt();
			GameScreen.giftStates[4] = dis.readInt();
			GameScreen.tick = dis.readInt();
			game.toolsUnlocked = dis.readBoolean();
			game.largeFont = dis.readBoolean();
			Fighter.levelCap = dis.readInt();
			GameScreen.sessionId = dis.readInt();
			game.killCount = dis.readInt();
			game.counter = dis.readByte();
			game.pendingValue = dis.readInt();
			game.bonusCount = dis.readInt();
			GameScreen.expMultiplier = dis.readInt();
			GameScreen.spawnTimer = dis.readInt();
			GameScreen.lastSpawn = dis.readInt();
			GameScreen.spawnCount = dis.readInt();
			game.autoSave = dis.readBoolean();
			GameScreen.moveStep = dis.readInt();
			GameScreen.silverHeld = dis.readLong();
			GameScreen.silverEarned = dis.readLong();
			game.trainingPoints = dis.readInt();
			GameScreen.bonusTotal = dis.readInt();
			game.needsRedraw = dis.readBoolean();
			game.soundFlag = dis.readBoolean();
			game.dirty2 = dis.readBoolean();
			// Matches the constant false that saveGameInfo writes at this position.
			dis.readBoolean(); // padding
			GameScreen.tickCount = dis.readInt();
			game.currentScene = dis.readInt();
			game.nextLevel = dis.readInt();
			game.charSlots = new byte[3];
			for (byte i = 0; i < game.charSlots.length; i++)
				game.charSlots[i] = dis.readByte();
			for (byte i = 0; i < GameScreen.itemTable.length; i++)
				for (byte j = 0; j < GameScreen.itemTable[i].length; j++) {
					ItemInfo item = GameScreen.itemTable[i][j];
					item.level = dis.readByte();
				}
			for (int i = 0; i < GameScreen.unlockFlags.length; i++)
				GameScreen.unlockFlags[i] = dis.readBoolean();
			for (byte i = 0; i < game.slotCounters.length; i++)
				game.slotCounters[i][1] = dis.readByte();
			PurchaseMenu.purchaseCount = dis.readInt();
			game.paused2 = dis.readBoolean();
			GameScreen.treasureOpened = dis.readBoolean();
			game.keyCount = dis.readInt();
			GameScreen.autoSave2 = dis.readBoolean();
			game.coins = dis.readInt();

			bagCount = dis.readInt();
			game.worldPoint = dis.readInt();
			// The writer stores GameScreen.toCellX and toCellY of the hero position, and these
			// values are read into heroX and heroY as they are.
			game.heroX = dis.readInt();
			game.heroY = dis.readInt();
			game.player.rank = dis.readInt();
			for (byte i = 0; i < GameScreen.chapters.length; i++) {
				GameScreen.chapters[i].unlocked = dis.readBoolean();
				GameScreen.chapters[i].cleared = dis.readBoolean();
			}
			// The writer stores the actionId of each entry in game.equipments. Each value is
			// passed to addPending2 with the hero's position and rank, rather than being put back
			// into equipments.
			int animCount = dis.readInt();
			for (int i = 0; i < animCount; i++) {
				int val = dis.readInt();
				game.addPending2(val, game.heroX, game.heroY,
						game.player.rank, 0);
			}
			int itemCount = dis.readInt();
			for (int i = 0; i < itemCount; i++) {
				String name = dis.readUTF();
				game.queue.addElement(name);
			}
			for (int i = 0; i < game.stats.length; i++)
				game.stats[i] = dis.readInt();
			game.lastText = dis.readUTF();
			game.descText = dis.readUTF();
			game.pendingText2 = dis.readUTF();
			int deadCount = dis.readInt();
			for (int i = 0; i < deadCount; i++) {
				String name = dis.readUTF();
				game.deadMembers.addElement(name);
			}
			int logCount = dis.readInt();
			for (int i = 0; i < logCount; i++) {
				String msg = dis.readUTF();
				game.log2.addElement(msg);
				// Each log entry has the form number*text. For "12*abc", delim is 2, cmd is "12"
				// and rest is "abc", and these are passed to setCollisionBoxes. An entry without
				// '*' gives delim -1, so substring throws and loading stops at the catch.
				int delim = msg.indexOf("*", 0);
				String cmd = msg.substring(0, delim);
				String rest = msg.substring(delim + 1, msg.length());
				GameScreen.setCollisionBoxes(Integer.parseInt(cmd), rest);
			}
			game.doorKeys = dis.readUTF();
			game.text = dis.readUTF();
			for (byte i = 0; i < game.slotGrid.length; i++)
				for (byte j = 0; j < game.slotGrid[i].length; j++)
					game.slotGrid[i][j] = dis.readByte();
			for (byte i = 0; i < game.placeEventFlags.length; i++)
				game.placeEventFlags[i] = dis.readBoolean();
			// Fixed 3 by 6 grid, the same shape the writer uses.
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 6; j++)
					game.learnedSkills[i][j] = dis.readInt();

			bais.close();
			dis.close();
		} catch (Exception e) {
			System.out.println(e.toString() + "loadgameinfo");
		}
	}

	/**
	 * Reads a count block, then that many monster blocks from dataIn, matching writeMonsterList. A
	 * block that parseMonster fails on adds a null to the list. An exception here prints a message
	 * and returns the monsters read so far.
	 */
	final Vector loadMonsters() {
		Vector list = new Vector();
		try {
			byte[] bytes = new byte[dataIn.readInt()];
			dataIn.read(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			// The count block holds only this int. Its whole length was consumed above, so dataIn
			// is already at the first monster block.
			int count = dis.readInt();
			bais.close();
			dis.close();

			for (int i = 0; i < count; i++) {
				byte[] data = new byte[dataIn.readInt()];
				dataIn.read(data);

				Fighter p = parseMonster(data);
				list.addElement(p);
			}
		} catch (Exception e) {
			System.out.println(e.toString() + "loadmonster");
		}
		return list;
	}

	/**
	 * Rebuilds one Fighter from a block written by writeMonster, reading the fields in the same
	 * order. The first int is the kind passed to the constructor, and any exception returns null.
	 */
	private Fighter parseMonster(byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			Fighter p = new Fighter(game, dis.readInt());
			p.label = dis.readUTF();
			p.alive = dis.readBoolean();
			p.level = dis.readInt();
			// mirrored is static, so each monster read overwrites it and the last one loaded
			// decides its value.
			Fighter.mirrored = dis.readBoolean();
			p.active = dis.readBoolean();
			p.hp = dis.readInt();
			p.energy = dis.readInt();
			p.attack = dis.readInt();
			p.defense = dis.readInt();
			p.speed = dis.readInt();
			p.rank = dis.readInt();
			p.guard = dis.readInt();
			p.magic = dis.readInt();
			p.accuracy = dis.readInt();
			p.maxHp = dis.readInt();
			p.maxEnergy = dis.readInt();
			p.baseAttack = dis.readInt();
			p.baseDefense = dis.readInt();
			p.baseSpeed = dis.readInt();
			p.baseGuard = dis.readInt();
			p.experience = dis.readInt();
			p.gold = dis.readInt();
			p.expStep = dis.readInt();
			p.ready = dis.readBoolean();
			p.posX = dis.readInt();
			p.posY = dis.readInt();
			p.posZ = dis.readInt();
			p.hitRate = dis.readInt();
			p.dodgeRate = dis.readInt();
			p.critRate = dis.readInt();
			p.burst = dis.readInt();
			// Rows are fixed at 30, as in writeMonster, and the number of columns read follows
			// Fighter.skillColumns.
			int[][] sLv = new int[30][4];
			for (int i = 0; i < 30; i++)
				for (int j = 0; j < Fighter.skillColumns; j++)
					sLv[i][j] = dis.readInt();
			p.skills = sLv;
			boolean[] tb = new boolean[2];
			for (int i = 0; i < tb.length; i++)
				tb[i] = dis.readBoolean();
			p.flags2 = tb;
			WeaponTable t = null;
			int type = 0;
			int val = 0;
			// Each weapon slot starts with a marker. -1 leaves the slot untouched; any other value
			// (writeMonster writes 1) is followed by item id, quantity, enhancement count and one
			// id per enhancement.
			for (int i = 0; i < p.weapons.length; i++) {
				int ball = dis.readInt();
				if (ball != -1) {
					type = dis.readInt();
					val = dis.readInt();
					int gemCount = dis.readInt();
					t = new WeaponTable(game, type, val);
					for (int j = 0; j < gemCount; j++) {
						int lv = dis.readInt();
						// Each enhancement is rebuilt from its id through game.newItem, using the
						// use count of the weapon's type.
						WeaponTable temp = game.newItem(lv,
								WeaponTable.getUseCount(type, game));
						t.enhancements.addElement(temp);
					}
					p.weapons[i] = t;
				}
			}
			bais.close();
			dis.close();
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rebuilds one item from a writeItem block: item id, quantity, max count, then a count and one
	 * id per enhancement. The enhancement list is replaced with a new Vector before it is filled,
	 * and any exception returns null.
	 */
	private WeaponTable parseItem(byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			int type = dis.readInt();
			int val = dis.readInt();
			int val2 = dis.readInt();
			int num = dis.readInt();
			WeaponTable t = new WeaponTable(game, type, val);
			t.enhancements = new Vector();
			for (int i = 0; i < num; i++) {
				int skillType = dis.readInt();
				WeaponTable temp = game.newItem(skillType,
						WeaponTable.getUseCount(type, game));
				t.enhancements.addElement(temp);
			}
			// quantity is set again even though the constructor already took the same value as its
			// second argument.
			t.quantity = val;
			t.maxCount = val2;
			bais.close();
			dis.close();
			return t;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the same framing as loadMonsters, for one bag's item list from writeItemList. Items
	 * that fail to parse enter the list as null.
	 */
	final Vector loadItems() {
		Vector list = new Vector();
		try {
			byte[] bytes = new byte[dataIn.readInt()];
			dataIn.read(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			int count = dis.readInt();
			bais.close();
			dis.close();

			for (int i = 0; i < count; i++) {
				byte[] data = new byte[dataIn.readInt()];
				dataIn.read(data);

				WeaponTable p = parseItem(data);
				list.addElement(p);
			}
		} catch (Exception e) {
			System.out.println(e.toString() + "loaditem");
		}
		return list;
	}

	/**
	 * Reads a task count block and that many task blocks. Each parsed task is appended to
	 * game.buffs, which is not cleared first, so tasks already there stay in front.
	 */
	final void loadTasks() {
		try {
			byte[] bytes = new byte[dataIn.readInt()];
			dataIn.read(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			int count = dis.readInt();
			bais.close();
			dis.close();

			for (int i = 0; i < count; i++) {
				byte[] data = new byte[dataIn.readInt()];
				dataIn.read(data);
				SkillTable2 p = parseTask(data);
				game.buffs.addElement(p);
			}
		} catch (Exception e) {
			System.out.println(e.toString() + "loadtask");
		}
	}

	/**
	 * A task block holds its id followed by the checked and enabled flags, as saveTasks writes
	 * them. Any exception returns null.
	 */
	private SkillTable2 parseTask(byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			int type = dis.readInt();
			boolean flag = dis.readBoolean();
			boolean flag2 = dis.readBoolean();
			SkillTable2 t = new SkillTable2(game, type);
			t.checked = flag;
			t.enabled = flag2;
			bais.close();
			dis.close();
			return t;
		} catch (Exception e) {
			return null;
		}
	}

	public SaveManager(GameScreen game, GameCanvas canvas) {
		this.game = game;
		this.canvas = canvas;
	}

	/**
	 * Appends one item block: id, quantity, max count, enhancement count and the id of each
	 * enhancement. On an exception nothing is appended.
	 */
	private void writeItem(WeaponTable t) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(t.itemId);
			dos.writeInt(t.quantity);
			dos.writeInt(t.maxCount);

			int num = t.enhancements.size();
			dos.writeInt(num);
			for (int i = 0; i < num; i++) {
				WeaponTable temp = (WeaponTable) t.enhancements.elementAt(i);
				dos.writeInt(temp.itemId);
			}
			dos.flush();
			byte[] bytes = baos.toByteArray();
			baos.close();
			dos.close();
			records.addElement(bytes);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Appends a count block, then one block per monster. A null list is written as count 0, so
	 * loadMonsters reads back an empty list.
	 */
	private void writeMonsterList(Vector monsters) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			if (monsters == null) {
				dos.writeInt(0);
				byte[] bytes = baos.toByteArray();
				records.addElement(bytes);
				baos.close();
				dos.close();
				return;
			}
			int count = monsters.size();
			dos.writeInt(count);
			byte[] bytes = baos.toByteArray();
			records.addElement(bytes);
			baos.close();
			dos.close();

			// The count block goes in before the monsters so the reader knows how many blocks
			// follow it.
			for (int i = 0; i < count; i++)
				writeMonster((Fighter) monsters.elementAt(i));
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Appends one monster block. The field order here must stay identical to parseMonster's.
	 */
	private void writeMonster(Fighter p) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(p.kind);
			dos.writeUTF(p.label);
			dos.writeBoolean(p.alive);
			dos.writeInt(p.level);
			// This field is static, so every monster block stores the same current value.
			dos.writeBoolean(Fighter.mirrored);
			dos.writeBoolean(p.active);
			dos.writeInt(p.hp);
			dos.writeInt(p.energy);
			dos.writeInt(p.attack);
			dos.writeInt(p.defense);
			dos.writeInt(p.speed);
			dos.writeInt(p.rank);
			dos.writeInt(p.guard);
			dos.writeInt(p.magic);
			dos.writeInt(p.accuracy);
			dos.writeInt(p.maxHp);
			dos.writeInt(p.maxEnergy);
			dos.writeInt(p.baseAttack);
			dos.writeInt(p.baseDefense);
			dos.writeInt(p.baseSpeed);
			dos.writeInt(p.baseGuard);
			dos.writeInt(p.experience);
			dos.writeInt(p.gold);
			dos.writeInt(p.expStep);
			dos.writeBoolean(p.ready);
			dos.writeInt(p.posX);
			dos.writeInt(p.posY);
			dos.writeInt(p.posZ);
			dos.writeInt(p.hitRate);
			dos.writeInt(p.dodgeRate);
			dos.writeInt(p.critRate);
			dos.writeInt(p.burst);
			// All 30 rows are written, so skills needs at least 30 rows and skillColumns columns.
			for (int i = 0; i < 30; i++)
				for (int j = 0; j < Fighter.skillColumns; j++)
					dos.writeInt(p.skills[i][j]);
			for (int i = 0; i < p.flags2.length; i++)
				dos.writeBoolean(p.flags2[i]);
			// An empty slot is written as the single int -1, telling the reader that no weapon
			// data follows.
			for (int i = 0; i < p.weapons.length; i++) {
				if (p.weapons[i] != null) {
					dos.writeInt(1);
					dos.writeInt(p.weapons[i].itemId);
					dos.writeInt(p.weapons[i].quantity);
					int count = p.weapons[i].enhancements.size();
					dos.writeInt(count);
					for (int j = 0; j < count; j++) {
						WeaponTable t = (WeaponTable) p.weapons[i].enhancements
								.elementAt(j);
						dos.writeInt(t.itemId);
					}
				} else
					dos.writeInt(-1);
			}
			dos.flush();
			byte[] bytes = baos.toByteArray();
			baos.close();
			dos.close();
			records.addElement(bytes);
		} catch (Exception e) {
			System.out.println(e.toString() + "savemonster");
			return;
		}
	}

	/**
	 * Uses the same framing as writeMonsterList, for one bag. A null bag is written as count 0.
	 */
	private void writeItemList(Vector items) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			if (items == null) {
				dos.writeInt(0);
				byte[] bytes = baos.toByteArray();
				records.addElement(bytes);
				baos.close();
				dos.close();
				return;
			}
			int count = items.size();
			dos.writeInt(count);
			byte[] bytes = baos.toByteArray();
			records.addElement(bytes);
			baos.close();
			dos.close();

			for (int i = 0; i < count; i++)
				writeItem((WeaponTable) items.elementAt(i));
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * serviceRepaints makes the pending repaint complete before returning, so the progress display
	 * updates while the save runs on the calling thread.
	 */
	final void repaintIfEnabled() {
		if (!repaintEnabled)
			return;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Writes the whole game to the record store of the current save slot, and does nothing while
	 * enemies are waiting or one is active. A manual save shows the loading screen and repaints
	 * between steps. An automatic save always uses slot 2 and names it from the banner, date and
	 * time.
	 */
	final void saveGame(boolean manual) {
		repaintEnabled = manual;
		if (game != null
				&& (game.waitingEnemies != null && game.waitingEnemies.size() > 0 || game.activeEnemy != null))
			return;
		RecordStore store = null;
		try {
			int savedState = GameScreen.state;
			// The four scores are set to zero here and then written out to the score store below.
			canvas.scoreA = canvas.scoreB = canvas.scoreC = canvas.scoreD = 0;
			if (manual)
				GameScreen.showLoading(false);
			else {
				GameScreen.saveSlot = 2;
				GameScreen.saveNames[2] = "自动存档:&#" + game.banner
						+ "/&  " + GameScreen.getDate() + "  "
						+ GameScreen.getTime();
			}
			// Deleting the store first means the reopened store holds only the record added below.
			deleteStore(GameCanvas.storePrefix + "Game"
					+ GameScreen.saveSlot);
			store = RecordStore.openRecordStore(GameCanvas.storePrefix
					+ "Game" + GameScreen.saveSlot, true);
			repaintIfEnabled();
			// A fresh list, filled in this order: game info, tasks, one item list per bag, party,
			// enemies. The load methods read the blocks back in this same order.
			records = new Vector();
			saveGameInfo();
			repaintIfEnabled();
			saveTasks();
			repaintIfEnabled();
			for (int i = 0; i < GameScreen.bags.length; i++)
				writeItemList(GameScreen.bags[i]);
			repaintIfEnabled();
			writeMonsterList(game.party);
			writeMonsterList(game.enemies);
			int num = records.size();
			repaintIfEnabled();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Each block is written as its length followed by its bytes, the framing that every
			// load method reads with readInt and read.
			for (int i = 0; i < num; i++) {
				byte[] bytes = (byte[]) records.elementAt(i);
				dos.writeInt(bytes.length);
				dos.write(bytes);
				repaintIfEnabled();
			}
			records.removeAllElements();
			repaintIfEnabled();
			byte[] bytes = baos.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			dos.close();
			baos.close();
			repaintIfEnabled();
			store.closeRecordStore();
			try {
				deleteStore("score" + GameCanvas.storePrefix);
				store = RecordStore.openRecordStore("score"
						+ GameCanvas.storePrefix, true);
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				// DataOutputStream.write(int) stores only the low 8 bits, so each score takes one
				// byte.
				dos.write(canvas.scoreA);
				dos.write(canvas.scoreB);
				dos.write(canvas.scoreC);
				dos.write(canvas.scoreD);
				byte[] bytes2 = baos.toByteArray();
				store.addRecord(bytes2, 0, bytes2.length);
				dos.close();
				baos.close();
				store.closeRecordStore();
			} catch (Exception e) {
				closeStore(store);
			}
			saveStrings();
			canvas.canvasState = 68;
			repaintIfEnabled();
			GameScreen.state = savedState;
		} catch (Exception e) {
			System.out.println(e.toString());
			closeStore(store);
			return;
		}
	}

	// a store that is not there yet needs no deleting
	private static void deleteStore(String name) throws Exception {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		}
	}

	// a store that a failed write left open is closed, so that the next save may delete it
	static void closeStore(RecordStore store) {
		try {
			// If opening failed, store is null, and the exception from this call is ignored as
			// well.
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the save-names store with one record holding each entry of GameScreen.saveNames as
	 * a UTF string, in index order.
	 */
	private void saveStrings() {
		RecordStore store = null;
		try {
			deleteStore(GameCanvas.storePrefix + "save");
			store = RecordStore.openRecordStore(GameCanvas.storePrefix + "save",
					true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (byte i = 0; i < GameScreen.saveNames.length; i++)
				dos.writeUTF(GameScreen.saveNames[i]);
			byte[] bytes = baos.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			dos.close();
			baos.close();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e.toString());
			closeStore(store);
			return;
		}
	}

	/**
	 * Appends a task count block and one block per task in game.buffs, matching loadTasks. A null
	 * list writes count 0.
	 */
	private void saveTasks() {
		try {
			Vector mem = game.buffs;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			if (mem == null) {
				dos.writeInt(0);
				byte[] bytes = baos.toByteArray();
				records.addElement(bytes);
				baos.close();
				dos.close();
				return;
			}
			int count = mem.size();
			dos.writeInt(count);
			byte[] bytes = baos.toByteArray();
			records.addElement(bytes);
			baos.close();
			dos.close();

			for (int i = 0; i < count; i++) {
				SkillTable2 t = (SkillTable2) mem.elementAt(i);
				// A task that fails to write is skipped and adds no block, while the count written
				// above still includes it.
				try {
					ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
					DataOutputStream dos2 = new DataOutputStream(baos2);
					dos2.writeInt(t.taskId);
					dos2.writeBoolean(t.checked);
					dos2.writeBoolean(t.enabled);
					dos2.flush();
					byte[] bytes2 = baos2.toByteArray();
					baos2.close();
					dos2.close();
					records.addElement(bytes2);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Appends the single game info block. Every write here has a matching read at the same
	 * position in loadGameInfo.
	 */
	private void saveGameInfo() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < GameScreen.slots2.length; i++)
				dos.writeInt(GameScreen.slots2[i]);
			for (int i = 0; i < GameScreen.openPoints.length; i++)
				dos.writeBoolean(GameScreen.openPoints[i]);
			dos.writeInt(GameScreen.giftStates[0]);
			dos.writeInt(GameScreen.giftStates[1]);
			dos.writeInt(GameScreen.giftStates[2]);
			dos.writeInt(GameScreen.giftStates[3]);
			dos.writeInt(GameScreen.giftStates[4]);
			dos.writeInt(GameScreen.tick);
			dos.writeBoolean(game.toolsUnlocked);
			dos.writeBoolean(game.largeFont);
			dos.writeInt(Fighter.levelCap);
			dos.writeInt(GameScreen.sessionId);
			dos.writeInt(game.killCount);
			dos.writeByte(game.counter);
			dos.writeInt(game.pendingValue);
			dos.writeInt(game.bonusCount);
			dos.writeInt(GameScreen.expMultiplier);
			dos.writeInt(GameScreen.spawnTimer);
			dos.writeInt(GameScreen.lastSpawn);
			dos.writeInt(GameScreen.spawnCount);
			dos.writeBoolean(game.autoSave);
			dos.writeInt(GameScreen.moveStep);
			dos.writeLong(GameScreen.silverHeld);
			dos.writeLong(GameScreen.silverEarned);
			dos.writeInt(game.trainingPoints);
			dos.writeInt(GameScreen.bonusTotal);
			dos.writeBoolean(game.needsRedraw);
			dos.writeBoolean(game.soundFlag);
			dos.writeBoolean(game.dirty2);
			dos.writeBoolean(false);
			dos.writeInt(GameScreen.tickCount);
			dos.writeInt(game.currentScene);
			dos.writeInt(game.nextLevel);
			for (byte i = 0; i < game.charSlots.length; i++)
				dos.writeByte(game.charSlots[i]);
			for (byte i = 0; i < GameScreen.itemTable.length; i++)
				for (byte j = 0; j < GameScreen.itemTable[i].length; j++) {
					ItemInfo item = GameScreen.itemTable[i][j];
					dos.writeByte(item.level);
				}
			for (int i = 0; i < GameScreen.unlockFlags.length; i++)
				dos.writeBoolean(GameScreen.unlockFlags[i]);
			for (byte i = 0; i < game.slotCounters.length; i++)
				dos.writeByte(game.slotCounters[i][1]);
			dos.writeInt(PurchaseMenu.purchaseCount);
			dos.writeBoolean(game.paused2);
			dos.writeBoolean(GameScreen.treasureOpened);
			dos.writeInt(game.keyCount);
			dos.writeBoolean(GameScreen.autoSave2);
			dos.writeInt(game.coins);

			// The bag count is written here and read back into bagCount.
			dos.writeInt(GameScreen.bags.length);
			dos.writeInt(game.worldPoint);
			// The hero position is stored as cell coordinates.
			dos.writeInt(GameScreen.toCellX(game.heroX));
			dos.writeInt(GameScreen.toCellY(game.heroY));
			dos.writeInt(game.player.rank);
			for (byte i = 0; i < GameScreen.chapters.length; i++) {
				dos.writeBoolean(GameScreen.chapters[i].unlocked);
				dos.writeBoolean(GameScreen.chapters[i].cleared);
			}
			// Each equipment entry contributes only its actionId.
			int equipSize = game.equipments.size();
			dos.writeInt(equipSize);
			for (int i = 0; i < equipSize; i++) {
				EquipmentEntry item = (EquipmentEntry) game.equipments
						.elementAt(i);
				dos.writeInt(item.actionId);
			}
			int itemCount = game.queue.size();
			dos.writeInt(itemCount);
			for (int i = 0; i < itemCount; i++)
				dos.writeUTF((String) game.queue.elementAt(i));
			for (int i = 0; i < game.stats.length; i++)
				dos.writeInt(game.stats[i]);
			dos.writeUTF(game.lastText);
			dos.writeUTF(game.descText);
			dos.writeUTF(game.pendingText2);
			int deadCount = game.deadMembers.size();
			dos.writeInt(deadCount);
			for (int i = 0; i < deadCount; i++)
				dos.writeUTF((String) game.deadMembers.elementAt(i));
			int logCount = game.log2.size();
			dos.writeInt(logCount);
			for (int i = 0; i < logCount; i++)
				dos.writeUTF((String) game.log2.elementAt(i));
			dos.writeUTF(game.doorKeys);
			dos.writeUTF(game.text);
			for (byte i = 0; i < game.slotGrid.length; i++)
				for (byte j = 0; j < game.slotGrid[i].length; j++)
					dos.writeByte(game.slotGrid[i][j]);
			for (byte i = 0; i < game.placeEventFlags.length; i++)
				dos.writeBoolean(game.placeEventFlags[i]);
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 6; j++)
					dos.writeInt(game.learnedSkills[i][j]);
			byte[] bytes = baos.toByteArray();
			baos.close();
			dos.close();
			// The block is appended only after it is fully built, so an exception adds nothing to
			// records.
			records.addElement(bytes);
		} catch (Exception e) {
			return;
		}
	}
}
