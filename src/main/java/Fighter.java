/*
 * Models one combatant in a turn-based battle: stats built from level tables and equipment, a
 * skill table, a list of active status effects, and an animation state machine. Stats come from
 * recalcStats, setLevel or levelUp, and recomputeStats rebuilds them in layers: level stats, group
 * bonuses, weapons, then effect modifiers. Action starters such as performAttack, performSkill,
 * performAttackAll, slideBack and activateSpecial set `state` and reset timers. Each frame, tick
 * advances that state and applies hits through applyDamage and addCharge, and draw paints the same
 * state and phase. The phase and subTimer fields are static, so starting an action on any fighter
 * resets the timeline every fighter reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Fighter {
	/**
	 * Per-kind definition table indexed by `kind`. It must be loaded before any Fighter is built,
	 * because the constructor reads infos[kind].flags.
	 */
	static SpriteInfo[] infos = null;
	/**
	 * levelUp stops kinds below 3 at this level and only consumes experience from then on.
	 */
	public static int levelCap = 50;
	boolean active = true;
	int posX;
	int posY;
	int width;
	int height;
	String label = "";
	/**
	 * Per-target effects handed to performSkill. tick's skill state indexes this array in step
	 * with game.targets, so it needs at least as many entries.
	 */
	private EffectIconDrawer[] effects;
	boolean done = false;
	boolean ready = false;
	boolean acted;
	int facing;
	int rank, gold, posZ, hitRate, dodgeRate, critRate, burst;
	private GameScreen game;
	int kind;
	int baseType;
	int hp;
	int baseHp;
	int maxHp;
	int attack;
	int baseAttack;
	int speed;
	int baseSpeed;
	/**
	 * One Charge per hit-point or energy change, holding its value and critical flag. Entries
	 * marked forceGain record a gain without touching hp.
	 */
	Vector charges;
	int accuracy;
	int baseAccuracy;
	int guard;
	int baseGuard;
	int magic;
	int baseMagic;
	int defense;
	int baseDefense;
	int energy;
	int maxEnergy;
	int rage = 300;
	int maxRage = 300;
	int baseEnergy;
	/**
	 * Action state read by tick and draw. 0 comes from clearAction, 1 from performAttack, 2 from
	 * applyDamage, 3 from startDeath, 4 from placeFacing, 6 from performSkill, 7 from
	 * shiftPosition (it moves to 8 when far enough), 10 from slideBack, 11 from performAttackAll
	 * on targets, 12 from resetAll and 13 from activateSpecial.
	 */
	int state;
	int flashTimer;
	int[] offsetBuf = new int[2];
	/**
	 * applyDamage sets this to 20 and tick counts it down in the hit states. draw shows the
	 * knockback pose above 16 and the hit overlay from 10 up.
	 */
	private int hitTimer = 0;
	/**
	 * Frame counter for the death animation in state 3.
	 */
	private int idleCounter = 0;
	int lastDamage = 0;
	/**
	 * Damage that performAttack stores and tick applies at the hit frame. In state 11 it is the
	 * amount added when animCounter reaches 4.
	 */
	private int pendingDamage = 0;
	private int holdTimer = 0;
	/**
	 * performSkill sets this to 10. The finishing pass in the skill state runs once per tick until
	 * it reaches 0, and counterattacks and revives fire only on the first pass, while it is still
	 * 10.
	 */
	private int comboLeft = 0;
	boolean inCombat;
	SkillEffect skillEffect = null;
	int level = 0;
	int experience = 0;
	int expStep = 0;
	static byte skillColumns = 2;
	/**
	 * 30 rows of [skillId, level]. A skillId of -1 marks a free row, and removeEntry keeps the
	 * used rows packed toward the front.
	 */
	int[][] skills = new int[30][Fighter.skillColumns];
	boolean alive = true;
	WeaponTable[] weapons;
	int[] slotIds;
	/**
	 * Each action starter resets this to -1. tick lowers it by 2 on every call while it is not
	 * negative.
	 */
	private int targetIndex = -1;
	int skillCount = 0;
	int queueWeight = 0;
	/**
	 * Side passed to the action starters. In state 4 the value 1 slides heroShiftX and any other
	 * value slides counts. In state 7 the value -1 picks heroShiftX. applyDamage and startDeath
	 * use -1 for the effect-holder checks.
	 */
	int actionCode = 0;
	int pending = 0;
	static boolean mirrored = false;
	int frameIndex = 0;
	private int animCounter = 0;
	boolean hasAnim;
	int frameTick = 0;
	private boolean finished = false;
	private boolean repeat = false;
	Vector effectList;
	boolean[] flags2 = new boolean[2];
	boolean hitFlag = false;
	private boolean critical = false;
	/**
	 * Shared by every fighter and reset by performAttack, performSkill, resetAll and
	 * activateSpecial, so only the fighter that started last has a consistent timeline.
	 */
	static int phase = 0;
	static int subTimer = 0;
	/**
	 * Set to 10 when an effect is refused because the target is nearly dead. While above 0 it also
	 * blocks applying effects, and draw counts it down.
	 */
	int blockTimer;
	/**
	 * Set to 10 when an effect is unavailable. draw shows an icon and counts it down, and while
	 * above 0 new effects are refused.
	 */
	int hitIconTimer;
	/**
	 * Entries are [shown flag, x, y] for the hit popup, written by draw in state 2 while
	 * game.statusShown is set.
	 */
	static int[] popupPos = { 0, 0, 0 };

	/**
	 * Rebuilds the base stats as the kind's table value plus the growth row times (level - 1).
	 * Kinds 3 and up also get quadratic bonuses: for example at level 4, defense gains 5*16 = 80
	 * and hp, energy and attack gain 16 each. The current stats are then rebuilt from these bases.
	 */
	static void recalcStats(Fighter u) {
		u.expStep = GameScreen.expForLevel(u.level);

		int[] baseStats = getBaseStats(u.kind, u.game);

		int[] bonus = new int[6];
		int[] growth;

		if (u.kind < 3) {
			growth = GameScreen.levelGrowth[u.kind];
		} else {
			growth = GameScreen.levelGrowth[3];
			// The bonus slots do not follow stat order: bonus[0] goes to defense, bonus[1] to hp,
			// bonus[2] to energy and bonus[3] to attack.
			bonus[0] = 5 * u.level * u.level;
			bonus[1] = u.level * u.level;
			bonus[2] = u.level * u.level;
			bonus[3] = u.level * u.level;
			bonus[4] = u.level * u.level / 2;
			bonus[5] = u.level * u.level / 2;
		}
		// At level 1 the growth term is zero, so the table value stands alone.
		u.baseHp = baseStats[0] + growth[0] * (u.level - 1) + bonus[1];
		u.baseEnergy = baseStats[1] + growth[1] * (u.level - 1) + bonus[2];
		u.baseAttack = baseStats[2] + growth[2] * (u.level - 1) + bonus[3];
		u.baseDefense = baseStats[3] + growth[3] * (u.level - 1) + bonus[0];
		u.baseAccuracy = baseStats[4] + growth[4] * (u.level - 1) + bonus[4];
		u.baseMagic = baseStats[6] + growth[6] * (u.level - 1);
		u.baseSpeed = baseStats[7] + growth[7] * (u.level - 1);
		u.baseGuard = baseStats[5] + growth[5] * (u.level - 1) + bonus[5];

		// This has to run before the weapons are applied, because it overwrites the current stats
		// with the bases. It keeps the amount of hp and energy already lost.
		applyLevelStats(u, false);
		for (int i = 0; i < u.weapons.length; i++) {
			applyWeapon(u, u.weapons[i]);
		}
		// Group bonuses come after the weapons here, so their percentages also scale the stats the
		// weapons added.
		if (u.kind < 3) {
			applyGroupBonuses(u);
		}
		// applyLevelStats can go negative when the new base is smaller than the amount already
		// lost.
		if (u.hp < 0) {
			u.hp = 0;
		}
		if (u.energy < 0) {
			u.energy = 0;
		}
	}

	/**
	 * Ignores g and returns the cached animation for the kind.
	 */
	public static Animation getAnimation(int kind, GameScreen g) {
		return ImageTable.getCachedImage(kind);
	}

	/**
	 * When the canvas is in cached mode, the kind's image entry is loaded on first use and kept on
	 * the entry, so later calls reuse it. Otherwise this behaves like getAnimation. draw uses it
	 * for hurt frames.
	 */
	public static Animation getImageAnim(int unitId, GameScreen g) {
		Animation img;
		if (GameScreen.canvas.cached) {
			SpriteInfo spriteInfo = infos[unitId];
			ImageEntry sprite = ImageTable.findEntry(spriteInfo.imageId);
			if (sprite.image == null) {
				sprite.image = new Animation(sprite.path);
			}
			img = sprite.image;
		} else {
			img = ImageTable.getCachedImage(unitId);
		}
		return img;
	}

	/**
	 * Maps an item's kind byte to a category number, where itemId % 100 picks the item within
	 * group g. For example kinds 0 to 2 give 0, kind 9 gives 5, and kinds 6 and 10 or higher map
	 * to themselves.
	 */
	static int getKindValue(WeaponTable w, int g) {
		byte kind = WeaponTable.groups[g].items[w.itemId % 100].kind;
		final int catLevel;
		if (kind < 3) {
			catLevel = 0;
		} else if (kind == 3) {
			catLevel = 2;
		} else if (kind == 4) {
			catLevel = 3;
		} else if (kind == 5) {
			catLevel = 1;
		} else if (kind == 7) {
			catLevel = 4;
		} else if (kind == 8) {
			catLevel = 3;
		} else if (kind == 9) {
			catLevel = 5;
		} else {
			catLevel = kind;
		}
		return catLevel;
	}

	/**
	 * Kinds 0 to 2 match only when equal to x, and kinds 5 to 9 always match. Kinds 3, 4 and
	 * anything from 10 up never match.
	 */
	static boolean isKindMatch(WeaponTable w, int g, int x) {
		byte kind2 = WeaponTable.groups[g].items[w.itemId % 100].kind;
		if (kind2 < 3) {
			if (kind2 == x) {
				return true;
			} else {
				return false;
			}

		}
		if (kind2 > 4 && kind2 < 10) {
			return true;
		}
		return false;
	}

	/**
	 * Kinds below 3 just take the level and are recalculated. Other kinds restart at level-1 base
	 * stats and call levelUp until the target level is reached. For these kinds levelUp assigns
	 * the stats rather than adding to them, so the result depends only on the final level. A
	 * target of 1 or less leaves the unit at level 1.
	 */
	static void setLevel(Fighter unit, int level, boolean salve) {
		if (unit.kind < 3) {
			unit.level = level;
			recalcStats(unit);
			return;
		}
		unit.level = 1;
		int[] baseStats = getBaseStats(unit.kind, unit.game);

		unit.baseHp = baseStats[0];
		unit.baseEnergy = baseStats[1];
		unit.baseAttack = baseStats[2];
		unit.baseDefense = baseStats[3];
		unit.baseAccuracy = baseStats[4];
		unit.baseMagic = baseStats[6];
		unit.baseSpeed = baseStats[7];
		unit.baseGuard = baseStats[5];

		applyLevelStats(unit, false);
		while (unit.level < level) {
			Fighter.levelUp(unit);
		}

	}

	/**
	 * Builds four equipment slots whose ids are {infos flags, 5, 3, 4}. The weapon array starts
	 * with nulls, which applyWeapon skips.
	 */
	private static void initWeapons(Fighter u) {
		u.slotIds = new int[4];
		u.weapons = new WeaponTable[4];
		u.slotIds[0] = infos[u.kind].flags;
		u.slotIds[1] = 5;
		for (int i = 2; i < u.slotIds.length; i++) {
			u.slotIds[i] = i + 1;
		}
	}

	/**
	 * Stats stay at zero until setLevel or recalcStats runs. Every skill row starts free, with id
	 * -1.
	 */
	public Fighter(GameScreen g, int unitId) {
		charges = new Vector();
		this.inCombat = false;
		this.hitFlag = false;
		this.pending = 0;
		this.hasAnim = false;
		skillCount = 0;
		this.queueWeight = 0;
		for (int i = 0; i < this.flags2.length; i++) {
			this.flags2[i] = false;
		}
		kind = unitId;
		baseType = kind;
		initWeapons(this);
		game = g;
		ready = false;
		level = 1;
		for (int i = 0; i < skills.length; i++) {
			skills[i][0] = -1;
		}
		effectList = new Vector();

		alive = true;

		experience = 0;
		expStep = GameScreen.expForLevel(level);
	}

	/**
	 * Records the change with the fighter's current critical flag. Unless forceGain is set, it
	 * also applies the amount to hp through changeHp, which can kill the fighter. Callers that
	 * pass forceGain adjust energy themselves.
	 */
	private static void addCharge(Fighter u, int amount, boolean forceGain) {
		Charge c = new Charge();
		c.forceGain = forceGain;
		c.critical = u.critical;
		c.value = amount;
		u.charges.addElement(c);

		if (!forceGain)
			changeHp(u, amount);
	}

	/**
	 * Returns 1 when any skill row is used and 0 otherwise, not the number of skills.
	 */
	static int getSkillCount(Fighter u) {
		for (int i = 0; i < u.skills.length; i++) {
			if (u.skills[i][0] != -1) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * At the cap, a kind below 3 only spends expStep from its experience, floored at 0. Otherwise
	 * the level goes up, the spent experience is removed and expStep is recomputed for the new
	 * level.
	 */
	static void levelUp(Fighter u) {
		if (u.kind < 3 && u.level == levelCap) {
			u.experience -= u.expStep;
			if (u.experience < 0) {
				u.experience = 0;
			}
			return;
		}
		u.level++;
		u.alive = true;

		u.experience -= u.expStep;
		if (u.experience < 0) {
			u.experience = 0;
		}

		u.expStep = GameScreen.expForLevel(u.level);

		int[] newStats = new int[8];

		int givenLevel = u.level;
		int[] lg;

		// Kinds below 3 add the growth row to the current, maximum and base values, so current hp
		// rises by the same amount as the maximum.
		if (u.kind < 3) {
			lg = GameScreen.levelGrowth[u.kind];
		} else {
			lg = GameScreen.levelGrowth[3];
			// For a worked example at level 10: v = 10*100 = 1000, which gives hp growth 1000,
			// energy 350 and attack 170 + 50 = 220. The remaining slots stay 0.
			int v = givenLevel * (givenLevel + 90);
			newStats[0] = v;
			newStats[1] = v * 35 / 100;
			newStats[2] = v * 17 / 100 + givenLevel * 5;
			newStats[3] = 0;
			newStats[4] = 0;
			newStats[5] = 0;
		}

		// Iterates the growth row's length, and newStats has 8 slots, so a growth row must not be
		// longer than 8. Kinds 3 and up overwrite their stats with the growth plus the formula
		// values and refill hp and energy.
		for (int i = 0; i < lg.length; i++) {
			if (u.kind < 3) {
				int stat = lg[i];
				stat += newStats[i];
				switch (i) {
				case 0:
					u.hp += stat;
					u.maxHp += stat;
					u.baseHp += stat;
					break;
				case 1:
					u.energy += stat;
					u.maxEnergy += stat;
					u.baseEnergy += stat;
					break;
				case 2:
					u.attack += stat;
					u.baseAttack += stat;
					break;
				case 3:
					u.defense += stat;
					u.baseDefense += stat;
					break;
				case 4:
					u.accuracy += stat;
					u.baseAccuracy += stat;
					break;
				case 5:
					u.guard += stat;
					u.baseGuard += stat;
					break;
				case 6:
					u.magic += stat;
					u.baseMagic += stat;
					break;
				case 7:
					u.speed += stat;
					u.baseSpeed += stat;
					break;
				default:
					break;
				}
			} else {
				int stat = lg[i];
				stat += newStats[i];
				switch (i) {
				case 0:
					u.baseHp = stat;
					u.hp = stat;
					u.maxHp = stat;
					break;
				case 1:
					u.energy = stat;
					u.maxEnergy = stat;
					u.baseEnergy = stat;
					break;
				case 2:
					u.attack = stat;
					u.baseAttack = stat;
					break;
				case 3:
					u.defense = stat;
					u.baseDefense = stat;
					break;
				case 4:
					u.accuracy = stat;
					u.baseAccuracy = stat;
					break;
				case 5:
					u.guard = stat;
					u.baseGuard = stat;
					break;
				case 6:
					u.magic = stat;
					u.baseMagic = stat;
					break;
				case 7:
					u.speed = stat;
					u.baseSpeed = stat;
					break;
				default:
					break;
				}
			}
		}
	}

	static int loadKind(int kind) {
		return infos[kind].flags;
	}

	/**
	 * Free rows hold -1, so searching for -1 returns true whenever a free row exists. stackEntry
	 * relies on this.
	 */
	static boolean hasEntry(Fighter u, int skillId) {
		for (int j = 0; j < u.skills.length; j++) {
			if (skillId == u.skills[j][0]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears every row holding the id and lowers skillCount once per match. Only the last cleared
	 * row is moved to the end, with the rows after it shifted up. For example [A,B,C,free...]
	 * minus B gives [A,C,free...,cleared B].
	 */
	static void removeEntry(Fighter u, int skillId) {
		byte buff = -1;
		for (byte i = 0; i < u.skills.length; i++) {
			if (skillId == u.skills[i][0]) {
				u.skills[i][0] = -1;
				u.skills[i][1] = 0;
				u.skillCount--;

				buff = i;
			}
		}
		if (buff != -1) {
			// move the freed row to the end of the skills
			int[] temp = u.skills[buff];
			for (byte i = buff; i < u.skills.length - 1; i++) {
				u.skills[i] = u.skills[i + 1];
			}

			u.skills[u.skills.length - 1] = temp;
		}
	}

	/**
	 * Refuses the add when 30 skills are held or the id is already present. Otherwise it fills the
	 * first free row with the given level.
	 */
	static boolean addEntry(Fighter u, int skillId, int level) {
		if (u.skillCount >= 30) {
			return false;
		}

		boolean duplication = hasEntry(u, skillId);
		if (duplication) {
			return false;
		}

		for (int j = 0; j < u.skills.length; j++) {
			if (u.skills[j][0] == -1) {
				u.skills[j][0] = skillId;
				u.skills[j][1] = level;

				if (u.skillCount <= 30) {
					u.skillCount++;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * If the id exists, its level goes up by one. If not, the search value -1 finds the first free
	 * row, whose level is 0 (as set by removeEntry or at construction), so the new skill starts at
	 * level 1. At 30 skills it returns false even for an existing id.
	 */
	static boolean stackEntry(Fighter u, int skillId) {
		if (u.skillCount >= 30) {
			return false;
		}
		int buff = -1;
		boolean duplication = hasEntry(u, skillId);
		if (duplication) {
			buff = skillId;
		}
		for (int j = 0; j < u.skills.length; j++) {
			if (u.skills[j][0] == buff) {
				u.skills[j][0] = skillId;
				u.skills[j][1] = u.skills[j][1] + 1;

				if (!duplication && u.skillCount <= 30) {
					u.skillCount++;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the SkillEffect for a skill. Each comma-separated effect key is read as a text
	 * resource whose <init> block gives the icon path, placement, count and frame step. These
	 * become MenuNode children, and DrawItems are then laid out over every target. Finally the
	 * caster enters state 6 with the shared timers reset.
	 */
	static void performSkill(Fighter x, int skillId, EffectIconDrawer[] effects, int level, Fighter[] targets,
			int side, boolean critical, boolean rep) {
		x.frameIndex = 0;
		x.frameIndex = 0;

		x.critical = critical;
		x.skillEffect = null;
		x.skillEffect = new SkillEffect(x.game, skillId);

		SkillEffect e = x.skillEffect;
		// The active hero casts facing 1 and anyone else faces -1. Nodes marked @myOwn reverse
		// this.
		int direction = x == x.game.activeHero ? 1 : -1;
		e.targets = targets;
		e.root = new MenuNode(e.game);
		MenuNode root = e.root;
		String keys = SkillTable.getEffectName(e.skillId);

		// the key list is comma separated, one effect node per key
		int start = 0;
		int commaCount = 0;
		// For example the keys "a,b" contain one comma, so two child slots are made.
		for (byte i = 0; i < keys.length(); i++) {
			if (keys.substring(i, i + 1).equals(",")) {
				commaCount++;
			}
		}
		root.children = new MenuNode[commaCount + 1];
		int loaded = 0;
		int nodeCount;
		while (true) {
			int end = keys.indexOf(",", start);
			if (end == -1) {
				end = keys.length();
			}
			String key = keys.substring(start, end);
			start = end + 1;
			String text = GameScreen.canvas.readText(key);
			// A key whose text is missing or empty sets nodeCount to 0, so no items are laid out
			// even if earlier keys loaded.
			if (text == null || text.equals("")) {
				nodeCount = 0;
				break;
			}
			int initAt = text.indexOf("<init>", 0);
			String block = text.substring(initAt + 1, text.indexOf("</init>", initAt));
			MenuNode node = new MenuNode(root.game);
			// The @name, @count and @frame values are each read from after the colon up to the
			// next "\r\n", so the resource lines must end with CRLF. parseInt throws on any value
			// that is not a number.
			int nameAt = block.indexOf(":", block.indexOf("@name:", 0));
			node.icon = new Animation(block.substring(nameAt + 1, block.indexOf("\r\n", nameAt)));
			// Later checks overwrite earlier ones. When several markers appear, randomall wins,
			// then randomTopLeft, randomMiddle, randomBottom, randomTop and finally middle.
			if (block.indexOf("@middle", 0) != -1) {
				node.placement = "middle";
			}
			if (block.indexOf("@randomtop!", 0) != -1) {
				node.placement = "randomTop";
			}
			if (block.indexOf("@randombottom!", 0) != -1) {
				node.placement = "randomBottom";
			}
			if (block.indexOf("@randommiddle!", 0) != -1) {
				node.placement = "randomMiddle";
			}
			if (block.indexOf("@randomtopleft!", 0) != -1) {
				node.placement = "randomTopLeft";
			}
			if (block.indexOf("@randomall", 0) != -1) {
				node.placement = "randomall";
			}
			if (block.indexOf("@myOwn", 0) != -1) {
				node.mirrored = true;
			}
			int countAt = block.indexOf(":", block.indexOf("@count", 0));
			node.count = Integer.parseInt(block.substring(countAt + 1, block.indexOf("\r\n", countAt)));
			int frameAt = block.indexOf(":", block.indexOf("@frame", 0));
			node.frameStep = Integer.parseInt(block.substring(frameAt + 1, block.indexOf("\r\n", frameAt)));
			root.children[loaded] = node;
			loaded++;
			// Stops after the last key, that is when no comma follows the current one.
			if (keys.indexOf(",", end) == -1) {
				nodeCount = loaded;
				break;
			}
		}

		// Each pass resets the direction and replaces e.items, so the effect keeps only the last
		// node's items and direction.
		for (byte n = 0; n < nodeCount; n++) {
			e.direction = direction;
			e.status = 2;
			e.items = new DrawItem[e.root.children[n].count * e.targets.length];
			if (e.root.children[n].mirrored) {
				if (e.direction == -1) {
					e.direction = 1;
				} else if (e.direction == 1) {
					e.direction = -1;
				}
			}
			for (int t = 0; t < e.targets.length; t++) {
				for (int k = 0; k < e.root.children[n].count; k++) {
					DrawItem item = new DrawItem();
					// Item k of a node starts k * frameStep ticks late, so the icons appear one
					// after another.
					item.delay = k * e.root.children[n].frameStep;
					// Items are laid out target by target. With count 3, target 1 and k 2 the
					// index is 5.
					e.items[t * e.root.children[n].count + k] = item;
					Fighter target = e.targets[t];
					MenuNode node = e.root.children[n];
					int px = target.posX;
					int py = target.posY;
					int w = target.width;
					int h = target.height;
					// Offsets are made from the target's top-left corner. For example with h = 90,
					// randomall adds a random y below 60, randomBottom adds 60 and randomMiddle
					// adds 45. randomTopLeft moves x to the right edge only when facing -1, and
					// middle adds nothing.
					if (!node.placement.equals("middle")) {
						if (node.placement.equals("randomall")) {
							px += GameUtil.nextRandom(GameScreen.random, w);
							py += GameUtil.nextRandom(GameScreen.random, h / 3 << 1);
						} else if (node.placement.equals("randomTop")) {
							px += GameUtil.nextRandom(GameScreen.random, w);
						} else if (node.placement.equals("randomBottom")) {
							px += GameUtil.nextRandom(GameScreen.random, w);
							py += h / 3 << 1;
						} else if (node.placement.equals("randomMiddle")) {
							px += GameUtil.nextRandom(GameScreen.random, w);
							py += h / 2;
						} else if (node.placement.equals("randomTopLeft") && e.direction == -1) {
							px += w;
						}
					}
					item.x = px;
					item.y = py;
				}
			}
		}

		x.state = 6;
		// The skill state counts holdTimer down while the cast frame is held. comboLeft sets the
		// number of finishing passes.
		x.holdTimer = 20;

		x.comboLeft = 10;
		x.effects = effects;
		x.lastDamage = 0;
		x.frameTick = 0;
		phase = 0;
		subTimer = 0;
		x.targetIndex = -1;
		x.repeat = rep;
		x.actionCode = side;
	}

	/**
	 * The second argument is not read. actionCode -1 makes state 4 slide the counts slot back.
	 */
	static void placeFacing(Fighter x, int _a) {
		x.actionCode = -1;
		x.targetIndex = -1;
		x.state = 4;
	}

	/**
	 * Puts every present unit into state 12, which loops its frames. The shared phase is reset so
	 * that loop starts at phase 0.
	 */
	static void resetAll(Fighter[] units) {
		phase = 0;
		subTimer = 0;
		for (byte i = 0; i < units.length; i++) {
			if (units[i] != null) {
				units[i].state = 12;
				units[i].frameIndex = 0;
				units[i].frameTick = 0;
			}
		}
	}

	static void shiftPosition(Fighter x, int side) {
		x.actionCode = side;

		x.targetIndex = -1;
		x.state = 7;
	}

	/**
	 * Ends any action and returns to state 0. The shared phase and subTimer are left as they are,
	 * so the next starter must reset them.
	 */
	static void clearAction(Fighter x) {
		x.targetIndex = -1;

		x.holdTimer = 0;

		x.state = 0;
		x.frameIndex = 0;
		x.frameTick = 0;
		x.repeat = false;
		x.critical = false;

	}

	/**
	 * Stores the damage for tick's state 1, where it lands on the opponent at the hit frame. For
	 * kind 1 with effect 33, 40 damage becomes 60.
	 */
	static void performAttack(Fighter x, int damage, boolean critical, int side, boolean rep) {
		phase = 0;
		subTimer = 0;

		x.critical = critical;
		x.targetIndex = -1;

		x.state = 1;

		x.actionCode = side;
		x.repeat = rep;

		if (x.kind == 1 && hasStatus(x, 33)) {
			damage = damage * 3 / 2;
		}
		if (x.effectList != null && hasStatus(x, 35)) {
		}
		if (x.effectList != null && hasStatus(x, 43)) {
		}

		x.pendingDamage = damage;
		x.frameIndex = 0;
		x.frameTick = 0;

	}

	/**
	 * A fighter with no effect list has no effects.
	 */
	static boolean hasStatus(Fighter x, int effectId) {
		if (x.effectList == null) {
			return false;
		}
		for (byte i = 0; i < x.effectList.size(); i++) {
			EffectIconDrawer b = (EffectIconDrawer) x.effectList.elementAt(i);
			if (b.effectId == effectId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the skillLevel of the first effect with that id, or 1 when there is none or no list.
	 */
	private static int getEffectLevel(Fighter x, int effectId) {
		if (x.effectList == null) {
			return 1;
		}
		for (byte i = 0; i < x.effectList.size(); i++) {
			EffectIconDrawer b = (EffectIconDrawer) x.effectList.elementAt(i);
			if (b.effectId == effectId) {
				return b.skillLevel;
			}
		}
		return 1;
	}

	/**
	 * Compares by object reference, so another effect with the same id does not count.
	 */
	private static boolean hasEffectObj(Fighter x, EffectIconDrawer ef) {
		if (x.effectList == null) {
			return false;
		}
		for (byte i = 0; i < x.effectList.size(); i++) {
			EffectIconDrawer b = (EffectIconDrawer) x.effectList.elementAt(i);
			if (b == ef) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An existing effect with the same id is swapped out by appending the new one and removing the
	 * old, so the replaced effect moves to the end of the list. Otherwise the new effect is
	 * appended. It returns true whenever the list exists.
	 */
	private static boolean replaceEffect(Fighter x, EffectIconDrawer newBuff) {
		if (x.effectList == null) {
			return false;
		}
		for (byte i = 0; i < x.effectList.size(); i++) {
			EffectIconDrawer b = (EffectIconDrawer) x.effectList.elementAt(i);
			if (b.effectId == newBuff.effectId) {
				x.effectList.addElement(newBuff);
				x.effectList.removeElement(b);
				return true;
			}
		}

		x.effectList.addElement(newBuff);
		return true;
	}

	/**
	 * The side argument is not read. Returns the first effect with id 28, or null.
	 */
	private static EffectIconDrawer findDefendEffect(Fighter x, int side) {
		if (x.effectList == null) {
			return null;
		}
		for (byte i = 0; i < x.effectList.size(); i++) {
			EffectIconDrawer b = (EffectIconDrawer) x.effectList.elementAt(i);
			if (b.effectId == 28) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Removes only the first effect with the id.
	 */
	static void removeEffect(Fighter x, int effectId) {
		if (x.effectList == null) {
			return;
		}
		for (byte i = 0; i < x.effectList.size(); i++) {
			EffectIconDrawer b = (EffectIconDrawer) x.effectList.elementAt(i);
			if (b.effectId == effectId) {
				x.effectList.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Negative amounts are damage, since addCharge adds the amount to hp. Any hit clears effects
	 * 3, 26 and 32 from the target.
	 */
	private static void applyDamage(Fighter u, int amount, EffectIconDrawer ef, boolean critical, boolean forceGain) {

		u.game.statusShown = critical;
		u.critical = critical;
		removeEffect(u, 3);
		removeEffect(u, 26);
		removeEffect(u, 32);
		// For damage that is not forceGain, a hero of another kind holding effect 31 takes a
		// share. For example with a 30% share, -100 splits into -30 for the holder and -70 for the
		// target. Effect 38 on the target then cancels the rest.
		if (amount < 0 && u.actionCode == -1 && !forceGain) {
			Fighter holder = findEffectHolder(u.game.heroes, 31);
			if (holder != null && holder.kind != u.kind) {
				// the holder takes a share of the damage
				addCharge(holder, amount * SkillEffect.getHitValue(5, u.game, getEffectLevel(holder, 31)) / 100, false);
				amount = amount * (100 - SkillEffect.getHitValue(5, u.game, getEffectLevel(holder, 31))) / 100;
			}
			if (hasStatus(u, 38)) {
				amount = 0;
			}
		}
		// A matching-kind holder of effect 45 halves the amount, using an arithmetic shift, so -71
		// becomes -36. Otherwise a holder of effect 43 cuts it to 80%.
		if (u.actionCode == -1) {
			Fighter guardian = findEffectHolder(u.game.heroes, 45);
			Fighter daZhaoGuardian = findEffectHolder(u.game.heroes, 43);
			if (guardian != null && guardian.kind == u.kind) {
				amount = amount >> 1;
			} else if (daZhaoGuardian != null && daZhaoGuardian.kind == u.kind) {
				amount = amount * 80 / 100;
			}
		}
		// Starts the hit reaction, which tick counts down from hitTimer 20.
		u.state = 2;
		u.hitTimer = 20;
		u.lastDamage = amount;
		addCharge(u, u.lastDamage, forceGain);
	}

	static boolean triggerBonus() {
		return true;
	}

	/**
	 * Starts the death animation. For actionCode -1, the first hero holding effect 32 loses it.
	 */
	static void startDeath(Fighter x) {
		x.targetIndex = -1;
		x.state = 3;

		x.idleCounter = 0;
		Fighter holder;
		if (x.actionCode == -1 && (holder = findEffectHolder(x.game.heroes, 32)) != null) {
			removeEffect(holder, 32);
		}
	}

	/**
	 * Returns the first non-null unit carrying the effect, or null.
	 */
	private static Fighter findEffectHolder(Fighter[] units, int effectId) {
		for (byte i = 0; i < units.length; i++) {
			if (units[i] != null && hasStatus(units[i], effectId)) {
				return units[i];
			}
		}
		return null;
	}

	/**
	 * Advances one frame of the fighter's current state. Every completed action ends in
	 * clearAction, and attack, skill and special moves also set done.
	 */
	public static void tick(Fighter x) {
		Rect frame;
		states: switch (x.state) {
		case 1: {
			// The attack approach takes 2 ticks in phase 0, 7 in phase 1 and 6 in phase 2, then
			// moves to the strike frames at frameIndex 1.
			if (phase == 0) {
				if ((subTimer += 10) >= 20) {
					subTimer = 0;
					phase = 1;
				}
			} else if (phase == 1) {
				if (++subTimer > 6) {
					subTimer = 0;
					phase = 2;
				}
			} else if (phase == 2) {
				if (++subTimer > 5) {
					subTimer = 0;
					x.frameTick = 0;
					phase = 3;
					x.frameIndex = 1;
				}
			} else if (phase == 3) {
				subTimer++;
				int stepped = 0;
				// Strike frames step only on odd animTick values.
				if (GameScreen.animTick % 2 > 0) {
					x.frameTick++;
					stepped = 1;
				}
				frame = Animation.getFrameRect(getAnimation(x.kind, x.game), x.frameIndex, x.frameTick);
				// pendingDamage lands on the opponent once for each stepped tick whose frame
				// rectangle has area, and each landing starts a 5-tick shake.
				if (frame != null && frame.width > 0 && frame.height > 0 && stepped != 0) {
					x.game.shakeTicks = 5;
					if (x == x.game.activeHero) {
						applyDamage(x.game.activeEnemy, x.pendingDamage, null, x.critical, false);
					} else if (x == x.game.activeEnemy) {
						applyDamage(x.game.activeHero, x.pendingDamage, null, x.critical, false);
					}
				}
				// After the strike sequence, phase 4 plays frame 0 through the final else branch
				// below.
				if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
					x.frameTick = 0;
					phase = 4;
					x.frameIndex = 0;
				}
			} else if (phase == 5) {
				// Phase 5 replays the sequence by subTimer, stepping on even ticks, then goes back
				// to the strike.
				if (GameScreen.animTick % 2 == 0) {
					subTimer++;
				}
				x.animCounter = subTimer % Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex);
				if (subTimer >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
					subTimer = 0;
					phase = 3;
					x.frameIndex = 1;
					x.animCounter = 0;
				}
			} else {
				// Single-frame sequences step every 10th tick so the pose stays visible. Longer
				// ones step on odd ticks.
				if (Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex) <= 1) {
					if (GameScreen.animTick % 10 == 0) {
						x.frameTick++;
					}
				} else if (GameScreen.animTick % 2 > 0) {
					x.frameTick++;
				}

				if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
					Fighter target = null;
					if (x == x.game.activeHero) {
						target = x.game.activeEnemy;
					} else if (x == x.game.activeEnemy) {
						target = x.game.activeHero;
					}
					// counter damage from the target's reflecting effects
					if (hasStatus(target, 25) || hasStatus(target, 28)) {
						int damage;
						if (hasStatus(target, 25)) {
							damage = target.attack * SkillEffect.getHitValue(1, x.game, getEffectLevel(target, 25))
									/ 100;
						} else {
							damage = target.defense * findDefendEffect(target, 28).durationValue / 100;
						}
						addCharge(x, -damage, false);
					}
					x.done = true;
					clearAction(x);
				}
			}

		}
			break;
		case 2:
		case 5:
		case 9: {
			// The hit pose loops its frames while hitTimer runs down from 20.
			if (GameScreen.animTick % 2 > 0) {
				x.frameTick++;
				if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
					x.frameTick = 0;
				}
			}
			x.hitTimer--;
			if (x.hitTimer <= 0) {
				x.game.statusShown = false;
				x.lastDamage = 0;
				// A fighter still alive simply returns to state 0.
				if (x.alive) {
					clearAction(x);
				} else {
					// A fallen party member is cleared when GameScreen.state is 8, when the game
					// is not dirty, or when sideAlive(true) holds. Otherwise the team is revived
					// if the full version flag is set, if purchaseCount is above 0, or if the
					// stored flag for that count reads "true". If none of these apply, the member
					// dies. Fighters outside the party always die.
					if (x.game.party.indexOf(x) != -1) {
						if (GameScreen.state == 8 || !x.game.dirty || x.game.sideAlive(true)) {
							clearAction(x);
						} else if (GameScreen.canvas.fullVersion) {
							PurchaseMenu.reviveTeam(x.game, x);
						} else {
							int count = PurchaseMenu.purchaseCount;
							String s = GameUtil.readUtf(GameCanvas.storePrefix + "jqid" + count);

							if (count > 0 || (s != null && s.equals("true"))) {

								PurchaseMenu.reviveTeam(x.game, x);

							} else {
								startDeath(x);
							}
						}
					} else {
						startDeath(x);
					}
				}
			}
		}
			break;
		case 3: {
			// Waits through every frame of the death animation before clearing.
			if (x.idleCounter < Animation.getSequenceLength(x.game.deathAnim, 0)) {
				x.idleCounter++;
			} else {
				x.idleCounter = 0;
				clearAction(x);
			}
		}
			break;
		case 4: {
			// Slides the slot offset back by 10 each tick and stops at 0. For example an offset of
			// 25 takes 3 ticks.
			if (x.actionCode == 1) {
				int p = x.game.slotOf(x, true);
				x.game.heroShiftX[p] -= 10;
				if (x.game.heroShiftX[p] < 0) {
					x.game.heroShiftX[p] = 0;
					x.done = false;
					clearAction(x);
				}
			} else {
				int p = x.game.slotOf(x, false);
				x.game.counts[p] -= 10;
				if (x.game.counts[p] < 0) {
					x.game.counts[p] = 0;
					x.done = false;
					clearAction(x);
				}
			}

		}
			break;
		case 6: {
			// performSkill leaves subTimer at 0, so this first tick raises it to 10 and leaves the
			// phase at 3. The skill goes straight to its cast frames, and phases 1 and 2 run only
			// if subTimer was already 10 or more.
			if (phase == 0) {
				phase = 3;
				x.frameIndex = 1;
				if ((subTimer += 10) >= 20) {
					subTimer = 0;
					phase = 1;
				}
			} else if (phase == 1) {
				if (++subTimer > 6) {
					subTimer = 0;
					phase = 2;
				}
			} else if (phase == 2) {
				if (++subTimer > 5) {
					subTimer = 0;
					subTimer = 0;
					phase = 3;
				}
			} else if (phase == 5) {
				if (GameScreen.animTick % 2 == 0) {
					subTimer++;
				}
				x.animCounter = subTimer % Animation.getSequenceLength(x.game.animA, 1);

				if (subTimer >= Animation.getSequenceLength(x.game.animA, 1)) {
					subTimer = 0;
					phase = 3;
					x.frameIndex = 1;
					x.animCounter = 0;
				}
			} else if (phase == 3) {
				int stepped = 0;
				// While the effect has not started (status 2), the cast frame is held. Frames step
				// every 6th tick for a one-frame sequence, otherwise every even tick, and wrap to
				// the start of frame 1.
				if (x.skillEffect.status == 2 && x.frameIndex == 1) {
					x.holdTimer--;
					if (x.holdTimer < 0) {
						x.holdTimer = -1;
					}
					if (Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex) <= 1) {
						if (GameScreen.animTick % 6 == 0) {
							x.frameTick++;
							stepped = 1;
						}
					} else if (GameScreen.animTick % 2 == 0) {
						x.frameTick++;
						stepped = 1;
					}

					if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
						x.frameIndex = 1;
						x.frameTick = 0;
						x.holdTimer = -1;
					}
				} else if (!x.finished) {
					if (GameScreen.animTick % 2 == 0) {
						x.frameTick++;
						stepped = 1;
					}
					if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
						stepped = 1;
						x.frameTick = 0;
						x.finished = true;
					}
				}
				if (x.finished) {
					x.frameTick = 0;
					x.frameIndex = 0;
				}

				frame = Animation.getFrameRect(getAnimation(x.kind, x.game), x.frameIndex, x.frameTick);
				// On a stepped, visible frame the effect starts (status 2 becomes 1) and each
				// target whose effect id is not in the support lists takes rangeValue.
				if (stepped != 0 && !x.finished) {
					if (frame != null && frame.width > 0 && frame.height > 0) {
						x.game.shakeTicks = 10;
					}
					for (int i = 0; i < x.game.targets.length; i++) {

						if (frame != null && frame.width > 0 && frame.height > 0) {
							if (x.skillEffect.status == 2) {
								x.skillEffect.status = 1;
							}

							if (x.effects[i].effectId != 8 && x.effects[i].effectId != 6
									&& x.effects[i].effectId != 44) {
								if (x.effects[i].effectId == 3 || x.effects[i].effectId == 26
										|| x.effects[i].effectId == 27) {
									// Effects 3, 26 and 27 are refused when the target's hp is at
									// most 3% of its maximum (15 of 500) or when the effect is
									// unavailable. The labelled break ends this tick's whole state
									// handling, including the effect animation below.
									if (x.game.targets[i].hp <= x.game.targets[i].maxHp * 3 / 100) {
										x.game.targets[i].blockTimer = 10;
										break states;
									}
									if (!x.effects[i].available) {
										x.game.targets[i].hitIconTimer = 10;
										break states;
									}
								}
								if (x.effects[i].effectId != 25 && x.effects[i].effectId != 13
										&& x.effects[i].effectId != 24 && x.effects[i].effectId != 19
										&& x.effects[i].effectId != 26 && x.effects[i].effectId != 28
										&& x.effects[i].effectId != 31 && x.effects[i].effectId != 32
										&& x.effects[i].effectId != 34 && x.effects[i].effectId != 35
										&& x.effects[i].effectId != 36 && x.effects[i].effectId != 38
										&& x.effects[i].effectId != 43 && x.effects[i].effectId != 45) {
									applyDamage(x.game.targets[i], x.effects[i].rangeValue, null, x.critical,
											x.effects[i].forceGain);
								}
							}

						}
					}
				}
				SkillEffect e = x.skillEffect;
				e.frameCount++;
				// Wraps the counter so it stays small. Item frames advance on every 3rd count.
				if (e.frameCount > 1000) {
					e.frameCount = 0;
				}
				// Each item first waits out its delay, then steps its icon frames. The node index
				// is shared by all items: when an icon ends, the effect moves to the next node,
				// and after the last node the item is finished.
				if (e.status == 1) {
					for (int i = 0; i < e.items.length; i++) {
						if (e.items[i] != null && !e.items[i].finished) {
							if (e.items[i].delay > 0) {
								e.items[i].delay--;
							} else {
								DrawItem d = e.items[i];
								if (d.animFrame < Animation.getSequenceLength(e.root.children[e.nodeIndex].icon, 0)) {
									if (e.frameCount % 3 == 0) {
										d.animFrame++;
									}
									if (d.animFrame >= Animation.getSequenceLength(e.root.children[e.nodeIndex].icon,
											0)) {
										e.nodeIndex++;
										if (e.nodeIndex >= e.root.children.length) {
											d.finished = true;
											e.nodeIndex = 0;
										} else {
											d.animFrame = 0;
										}
									}
								}
							}
						}
					}
					int finishCount = 0;
					for (int i = 0; i < e.items.length; i++) {
						if (e.items[i] == null || e.items[i].finished) {
							finishCount++;
						}
					}
					// The effect ends (status 0) when every item slot is empty or finished.
					if (finishCount == e.items.length) {
						e.status = 0;
					}
				}
				// Runs once per tick until comboLeft falls from 10 to 0. Effects guarded by
				// hasEffectObj or by comboLeft == 10 therefore act only on the first pass.
				if (x.skillEffect.status == 0 && x.finished) {
					for (int i = 0; i < x.game.targets.length; i++) {
						Fighter u = x.game.targets[i];
						// On the first pass with actionCode 1, a target with effect 25 or 28
						// strikes back, using the same formulas as in the attack state. Effects 6
						// and 44 do not trigger this.
						if (x.actionCode == 1 && x.comboLeft == 10 && x.effects[i] != null
								&& x.effects[i].effectId != 6 && x.effects[i].effectId != 44
								&& (hasStatus(u, 25) || hasStatus(u, 28))) {
							int damage;
							if (hasStatus(u, 25)) {
								damage = u.attack * SkillEffect.getHitValue(1, x.game, getEffectLevel(u, 25)) / 100;
							} else {
								damage = u.defense * findDefendEffect(u, 28).durationValue / 100;
							}
							addCharge(x, -damage, false);
						}
						switch (x.effects[i].effectId) {
						case 1:
						case 2:
						case 7:
						case 8:
						case 18:
						case 19:
						case 22:
						case 35:
						case 38:
						case 43:
						case 45:
							if (!hasEffectObj(u, x.effects[i])) {
								// Effect 38 sets the caster's hp to 1 at level 1, otherwise to
								// durationValue percent of the maximum, and sets energy to 1.
								if (x.effects[i].effectId == 38) {
									int level = x.effects[i].skillLevel;
									if (level == 1) {
										x.hp = 1;
									} else {
										x.hp = x.maxHp * x.effects[i].durationValue / 100;
									}
									x.energy = 1;
								}
								replaceEffect(u, x.effects[i]);
								recomputeStats(u);
							}
							break;
						case 3:
						case 4:
						case 5:
						case 11:
						case 12:
						case 26:
						case 27:
						case 29:
						case 30:
						case 31:
						case 32:
						case 34:
						case 41:
						case 42:
							if (x.effects[i].available) {
								boolean canApplyEffect;
								// Status effects are refused on targets at or below 3% hp, or
								// while their block or unavailable timer runs.
								if (u.hp <= u.maxHp * 3 / 100) {
									u.blockTimer = 10;
									canApplyEffect = false;
								} else {
									canApplyEffect = u.blockTimer > 0 ? false : u.hitIconTimer > 0 ? false : true;
								}
								if (canApplyEffect) {
									boolean skip = false;
									if (x.effects[i].effectId == 3 || x.effects[i].effectId == 26
											|| x.effects[i].effectId == 27 || x.effects[i].effectId == 4) {
										// Effects 3, 26, 27 and 4 are skipped whenever the random
										// roll is above 70.
										if (GameUtil.nextRandom(GameScreen.random, 100) > 70) {
											skip = true;
										} else {
											skip = false;
										}
									}
									if (!hasEffectObj(u, x.effects[i]) && !skip) {
										replaceEffect(u, x.effects[i]);
										// Effect 34 also refunds rangeValue energy up to the
										// maximum. The charge is logged as forceGain so hp is left
										// alone.
										if (x.effects[i].effectId == 34) {
											addCharge(u, x.effects[i].rangeValue, true);
											u.energy += x.effects[i].rangeValue;
											if (u.energy >= u.maxEnergy) {
												u.energy = u.maxEnergy;
											}
										}
										recomputeStats(x.game.targets[i]);
									}
								}
							}
							break;
						case 6:
						case 36:
						case 44:
							// Revive effects restore life and heal durationValue on the first pass
							// only.
							if (x.comboLeft == 10) {
								u.alive = true;
								addCharge(u, x.effects[i].durationValue, false);
								if (x.effects[i].effectId == 6) {
									replaceEffect(u, x.effects[i]);
								}
								if (x.effects[i].effectId == 44) {
									replaceEffect(u, x.effects[i]);
								}
							}
							break;
						case 9:
							// Case 9 has no first-pass guard. Later passes find the effect object
							// already on the target, so a caster targeting itself drops to 0 hp
							// and dies, while any other target is healed to full.
							if (hasEffectObj(u, x.effects[i]) && x == u) {
								x.hp = 0;
								x.alive = false;
							} else if (hasEffectObj(u, x.effects[i])) {
								u.hp = u.maxHp;
							}
							replaceEffect(u, x.effects[i]);
							break;
						case 13:
							if (hasStatus(u, 5)) {
								removeEffect(u, 5);
								recomputeStats(u);
							}
							break;
						case 24:
							if (!hasEffectObj(u, x.effects[i])) {
								replaceEffect(u, x.effects[i]);
								addCharge(u, x.effects[i].durationValue, false);
								// Restores 35% of maximum energy. For example a maximum of 200
								// adds 70, capped at the maximum, and a forceGain charge records
								// the gain.
								u.energy += u.maxEnergy * 35 / 100;

								if (u.energy > u.maxEnergy) {
									u.energy = u.maxEnergy;
								}

								Charge c = new Charge();
								c.critical = u.critical;
								c.value = u.maxEnergy * 35 / 100;
								c.forceGain = true;
								u.charges.addElement(c);
							}
							break;
						case 25:
						case 28:
							if (!hasEffectObj(u, x.effects[i])) {
								replaceEffect(u, x.effects[i]);
							}
							break;
						case 39: {
							int level = x.effects[i].skillLevel;
							if (level == 1) {
								x.hp = 1;
							} else {
								// Sets the caster's hp to the duration percent of its maximum,
								// with 1 as the floor, and energy to 1.
								x.hp = x.maxHp * SkillEffect.getDuration(x.effects[i].skillId, x.game, level) / 100;
							}
							if (x.hp <= 0) {
								x.hp = 1;
							}
							x.energy = 1;
							break;
						}
						default:
							break;
						}
					}
					x.comboLeft--;
					if (x.comboLeft <= 0) {
						x.comboLeft = 0;
					}
					// After the last pass, a repeated skill waits in phase 6 and then replays.
					// Otherwise phase 4 plays the closing frames, and the SkillEffect is released.
					if (x.comboLeft == 0) {
						x.finished = false;
						if (x.repeat) {
							phase = 6;
						} else {
							phase = 4;
						}
						x.frameIndex = 0;
						x.skillEffect.reset();
						x.skillEffect = null;
					}
				}
			} else if (phase == 6) {
				// Waits 12 ticks before the replay phase.
				if ((++subTimer) >= 12) {
					subTimer = 0;
					phase = 5;
				}
			} else {
				// The closing pose steps every 20th tick for a single frame, otherwise on two
				// ticks out of three, and then the action ends.
				if (Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex) <= 1) {
					if (GameScreen.animTick % 20 == 0) {
						x.frameTick++;
					}
				} else if (GameScreen.animTick % 3 > 0) {
					x.frameTick++;
				}
				if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
					x.done = true;
					clearAction(x);
				}
			}
		}
			break;
		case 7: {
			if (x.actionCode == -1) {
				int p = x.game.slotOf(x, true);
				// Slides out 15 per tick until the offset passes the frame width plus 30, then
				// switches to state 8, which tick does not handle.
				x.game.heroShiftX[p] += 15;
				if (x.game.heroShiftX[p] >= Animation.getFrameSize(getAnimation(x.kind, x.game),
						x.game.heroes[p].frameIndex, x.game.heroes[p].frameTick)[0] + 30) {
					x.state = 8;
				}
			} else {
				int p = x.game.slotOf(x, false);
				x.game.counts[p] += 15;
				if (x.game.counts[p] >= Animation.getFrameSize(getAnimation(x.game.enemySlots[p].kind, x.game),
						x.game.enemySlots[p].frameIndex, x.game.enemySlots[p].frameTick)[0] + 30) {
					x.state = 8;
				}
			}
		}
			break;
		case 10: {
			// Holds for 10 ticks, since subTimer must pass 9 starting from 0.
			if ((++subTimer) > 9) {
				subTimer = 0;
				clearAction(x);
			}
		}
			break;
		case 11: {
			x.animCounter += 1;
			if (x != null && x.alive) {
				// On the 4th tick a repeat adds pendingDamage to hp as a charge. Otherwise it is
				// an energy gain, capped at the maximum and logged as forceGain. On the 12th tick
				// the state clears.
				if (x.animCounter == 4) {
					if (x.pendingDamage != 0) {
						if (x.repeat) {
							addCharge(x, x.pendingDamage, false);
						} else {
							Charge c = new Charge();
							c.critical = x.critical;
							c.value = x.pendingDamage;
							c.forceGain = true;
							x.charges.addElement(c);
							x.energy += x.pendingDamage;
							if (x.energy > x.maxEnergy) {
								x.energy = x.maxEnergy;
							}
						}
					}

				} else if (x.animCounter > 11) {
					x.animCounter = 0;
					x.pendingDamage = 0;
					clearAction(x);
				}
			}
		}
			break;
		case 12: {
			if (GameScreen.animTick % 3 > 0) {
				x.frameTick++;
			}
			// Phase 0 keeps frameTick when it ends, so phase 1's test passes on the next tick.
			// Phase 2 then replays the sequence and restarts at frame 0.
			if (phase == 0) {
				if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
					phase = 1;
				}
			} else if (phase == 1) {
				if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
					x.frameTick = 0;
					phase = 2;
				}
			} else if (phase == 2) {
				if (x.frameTick >= Animation.getSequenceLength(getAnimation(x.kind, x.game), x.frameIndex)) {
					phase = 0;
					x.frameTick = 0;
					x.frameIndex = 0;
				}
			}
		}
			break;
		case 13: {
			// Phase lengths are 6, 10, 2, 4 and 3 ticks. At the end the fighter is marked done and
			// not alive.
			if (phase == 0) {
				if ((++subTimer) > 5) {

					phase = 1;
					subTimer = 0;
				}
			} else if (phase == 1) {
				if (++subTimer == 10) {
					subTimer = 0;
					phase = 2;
				}
			} else if (phase == 2) {
				if ((subTimer += 10) >= 20) {
					subTimer = 0;
					phase = 3;
				}
			} else if (phase == 3) {
				if (++subTimer > 3) {
					subTimer = 0;
					phase = 4;
				}
			} else if (phase == 4) {
				if (++subTimer == 3) {
					phase = 0;
					subTimer = 0;
					x.done = true;
					x.alive = false;
					clearAction(x);

				}
			}
		}
			break;
		default:
			break;
		}
		// Lowers targetIndex by 2 on every tick while it is not negative.
		if (x.targetIndex >= 0) {
			x.targetIndex -= 2;
		}
	}

	/**
	 * Adds h, clamped to the range 0 to maxHp. It returns true and marks the fighter dead when hp
	 * reaches 0, and kinds below 3 also restart their frame count.
	 */
	static boolean changeHp(Fighter x, int h) {
		x.hp += h;
		if (x.hp > x.maxHp) {
			x.hp = x.maxHp;
		}

		if (x.hp <= 0) {
			x.hp = 0;
			x.alive = false;
			if (x.kind < 3) {
				x.frameTick = 0;
			}

			return true;
		}
		return false;
	}

	/**
	 * Paints the fighter for its state and phase, then the timer icons and effect icons. It also
	 * changes state: effect 33, the revive playback and the countdowns.
	 */
	public static void draw(Fighter x, Graphics g, Animation anim, int x1, int y1, int side) {
		int bottomY;
		// The round body image sits under the fighter in every state except death, slide out,
		// attack and skill.
		if (x.state != 3 && x.state != 7 && x.alive && x.state != 1 && x.state != 6) {
			g.drawImage(x.game.bodyImage, x1 - x.game.bodyImage.getWidth() / 2, y1 - x.game.bodyImage.getHeight() / 2,
					0);
		}

		// A kind 1 fighter with skill 10 holds effect 33 while at full hp and loses it otherwise.
		// performAttack uses that effect for its 1.5x damage.
		if (x.kind == 1 && hasEntry(x, 10)) {
			EffectIconDrawer b = new EffectIconDrawer();
			b.effectId = 33;
			b.turnsLeft = 2;
			if (x.hp == x.maxHp) {
				replaceEffect(x, b);

			} else if (hasStatus(x, 33)) {
				removeEffect(x, 33);
			}
		}

		switch (x.state) {
		case 0:
		case 4:
		case 7:
		{
			if (!x.alive && x.actionCode == 1) {
				break;
			}
			if (!x.alive && hasStatus(x, 5)) {
				removeEffect(x, 5);
			}
			x.frameIndex = 0;
			// While the revive effect plays, the body is hidden on the frame two before its end.
			if (!x.hasAnim || x.animCounter != Animation.getSequenceLength(x.game.battle.effectAnim, 0) - 2) {
				// Side 1 draws the downed pose when dead or holding effect 32. Kind 0 is drawn 35
				// pixels right of the screen center.
				if (side == 1 && (!x.alive || hasStatus(x, 32))) {
					if (x.kind == 0) {
						Animation.paint(x.game.downAnim, g, (GameCanvas.screenWidth >> 1) + 35, y1, 0, x.frameTick,
								GameUtil.isMinusOne(side));
					} else {
						Animation.paint(x.game.downAnim, g, x1, y1, 0, x.frameTick, GameUtil.isMinusOne(side));
					}
				} else {
					Animation.paint(anim, g, x1, y1, x.frameIndex, x.frameTick, GameUtil.isMirroredKind(side));
				}
			}
			if (x.hasAnim && x.animCounter < Animation.getSequenceLength(x.game.battle.effectAnim, 0)) {
				Animation.paint(x.game.battle.effectAnim, g, x1, y1, 0, x.animCounter, false);

				if (GameScreen.animTick % 2 == 0) {
					x.animCounter += 1;
				}
				// At the end of the revive effect the fighter comes back and every enemy slot is
				// marked dead. The effect animation is freed, the battle view and heroes are
				// reset, and a 10-tick pause starts.
				if (x.animCounter == Animation.getSequenceLength(x.game.battle.effectAnim, 0) - 1) {

					x.alive = true;
					x.hasAnim = false;
					x.animCounter = 0;
					for (byte i = 0; i < x.game.enemySlots.length; i++) {
						if (x.game.enemySlots[i] != null) {
							x.game.enemySlots[i].hasAnim = false;
							x.game.enemySlots[i].animCounter = 0;
							x.game.enemySlots[i].alive = false;
						}
					}
					Animation.clear(x.game.battle.effectAnim);
					x.game.battle.effectAnim = null;
					GameScreen.resetBattleView();
					resetAll(x.game.heroes);
					x.game.pauseTimer = 10;

					if (x.game.battle.pendingMode == -1) {
						x.game.battle.pendingMode = 0;
					}
				}
			}

		}
			break;
		case 1: {

			int offsetTo = 0;

			// offsetTo shifts the strike position per kind. For side 1 and kind 0, phase 3 draws
			// at hx - (-50 + 10) = hx + 40.
			if (x.kind == 0) {
				offsetTo = -10;
			} else if (x.kind == 1) {
				offsetTo = 10;
			} else if (x.kind == 2) {
				offsetTo = 0;
			}
			switch (phase) {
			case 0: {
				// Side 1 steps right by subTimer and the other side steps left by twice that.
				int px = x1 + (side == 1 ? subTimer : -2 * subTimer);
				g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, y1 - x.game.bodyImage.getHeight() / 2, 0);
				Animation.paint(anim, g, px, y1, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));
			}
				break;
			case 1: {
				int px = x1 + (side == 1 ? subTimer : -2 * subTimer);
				if (x.kind == 0) {
					Animation.paint(x.game.dashAnim, g, px, y1, 0, subTimer, GameUtil.isMinusOne(x.kind));
					break;
				}
				Animation.paint(x.game.animB, g, px - (side == 1 ? 5 : -5), y1, 0, subTimer,
						GameUtil.isMinusOne(x.kind));
			}
				break;
			case 2: {
				int hx;
				int hy;
				// The active hero is drawn at the away point and the opponent at the home point.
				if (x != x.game.activeHero) {
					hx = x.game.homeX;
					hy = x.game.homeY;
				} else {
					hx = x.game.awayX;
					hy = x.game.awayY;
				}
				int px = hx - (side == 1 ? -60 - offsetTo : 50 - offsetTo + BattleScreen.approachOffset);
				if (subTimer < 3) {
					Animation.paint(x.game.dashAnim, g, px, hy, 0, subTimer, GameUtil.isMinusOne(1));
					break;
				}
				g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, hy - x.game.bodyImage.getHeight() / 2, 0);
				Animation.paint(anim, g, px, hy, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));
			}
				break;
			case 3:
			case 5: {
				int hx;
				int hy;
				if (x != x.game.activeHero) {
					hx = x.game.homeX;
					hy = x.game.homeY;
				} else {
					hx = x.game.awayX;
					hy = x.game.awayY;
				}
				int px = hx - (side == 1 ? -50 - offsetTo : 45 - offsetTo + BattleScreen.approachOffset);
				g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, hy - x.game.bodyImage.getHeight() / 2, 0);
				Animation.paint(anim, g, px, hy, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));

			}
				break;
			default: {
				int hx;
				int hy;
				if (x != x.game.activeHero) {
					hx = x.game.homeX;
					hy = x.game.homeY;
				} else {
					hx = x.game.awayX;
					hy = x.game.awayY;
				}
				int px = hx - (side == 1 ? -60 - offsetTo : 45 - offsetTo + BattleScreen.approachOffset);
				g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, hy - x.game.bodyImage.getHeight() / 2, 0);
				Animation.paint(anim, g, px, hy, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));
			}
				break;
			}
		}

			break;
		case 2:
		{
			int dx = 0;
			Animation body = anim;
			if (side == -1) {
				int dy = 0;
				// Above a hitTimer of 16 the hurt image is drawn 8 pixels back and the popup
				// position is recorded. After that the knockback shrinks with the timer, so a
				// hitTimer of 12 gives 6 pixels.
				if (x.hitTimer > 16) {
					dx = -8;

					body = getImageAnim(x.kind, x.game);
					Animation.paint(body, g, x1 - 8, y1, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));

					dy = x.hitTimer / 2 % Animation.getSequenceLength(x.game.animA, 0);

					if (x.game.statusShown) {
						popupPos[0] = 1;
						popupPos[1] = x1 - 8;
						popupPos[2] = y1 - Animation.getFrameSize(body, x.frameIndex, x.frameTick)[1] / 2;
					}
				} else if (x.hitTimer > 0) {
					dx = -x.hitTimer / 2;
					Animation.paint(body, g, x1 + dx, y1, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));
					dy = x.hitTimer / 2 % Animation.getSequenceLength(x.game.animA, 0);
				}
				if (x.flashTimer > 0) {
					GameUtil.drawImageRegion(g, x.game.stateImages[1], 40, 0, 40, 24, 0, x1 + dx - 21,
							y1 - 22 - 22 - Animation.getFrameSize(body, x.frameIndex, x.frameTick)[1], 0);
					x.flashTimer--;
				}

				// The impact overlay shows only while hitTimer is at least 10.
				if (x.hitTimer >= 10) {
					Animation.paint(x.game.animA, g, x1 + dx,
							y1 - Animation.getFrameSize(body, x.frameIndex, x.frameTick)[1] / 2, 1, dy, false);
				}

			} else {
				int dy = 0;
				if (x.hitTimer > 16) {
					dx = 8;

					body = getImageAnim(x.kind, x.game);
					Animation.paint(body, g, x1 + 8, y1, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));

					dy = x.hitTimer / 2 % Animation.getSequenceLength(x.game.animA, 0);

					if (x.game.statusShown) {

						popupPos[0] = 1;
						popupPos[1] = x1 + 8;
						popupPos[2] = y1 - Animation.getFrameSize(body, x.frameIndex, x.frameTick)[1] / 2;
					}
				} else if (x.hitTimer > 0) {
					dx = x.hitTimer / 2;
					Animation.paint(body, g, x1 + dx, y1, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));
					dy = x.hitTimer / 2 % Animation.getSequenceLength(x.game.animA, 0);
				}
				if (x.flashTimer > 0) {

					GameUtil.drawImageRegion(g, x.game.stateImages[1], 40, 0, 40, 24, 0, x1 + dx - 16,
							y1 - 16 - 22 - Animation.getFrameSize(body, x.frameIndex, x.frameTick)[1], 0);
					x.flashTimer--;
				}
				if (x.hitTimer >= 10) {
					Animation.paint(x.game.animA, g, x1 + dx,
							y1 - Animation.getFrameSize(body, x.frameIndex, x.frameTick)[1] / 2, 1, dy, false);

				}

			}
			x.game.drawHpBar(g, x, x1 + dx - 12, y1 - Animation.getFrameSize(body, x.frameIndex, x.frameTick)[1]);

		}

			break;
		case 3:
		{
			Animation.paint(x.game.deathAnim, g, x1, y1, 0, x.idleCounter, false);
		}
			break;
		case 5:
		case 9:
		{
			// State 5 jitters the hurt image up to 2 pixels each way, while state 9 keeps it
			// still.
			int offsetX = (GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1) * GameUtil.nextRandom(GameScreen.random, 3);
			int offsetY = (GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1) * GameUtil.nextRandom(GameScreen.random, 3);
			if (x.state == 9) {
				offsetX = 0;
				offsetY = 0;
			}
			Animation hurt = getImageAnim(x.kind, x.game);
			Animation.paint(hurt, g, x1 + offsetX, y1 + offsetY, x.frameIndex, x.frameTick, GameUtil.isMirroredKind(x.kind));
		}
			break;
		case 6:
		{
			int offsetTo = 0;
			int px;
			int py;
			if (x.kind == 0) {
				offsetTo = 23;
			} else if (x.kind == 1) {
				offsetTo = 30;
			} else if (x.kind == 2) {
				offsetTo = 10;
			}
			// phases that end with a plain break draw the body at (px, py) below
			paintBody: {
				switch (phase) {
				case 0: {
					int sx = x1 + (side != -1 ? -1 * subTimer : subTimer);
					g.drawImage(x.game.bodyImage, sx - x.game.bodyImage.getWidth() / 2, y1 - x.game.bodyImage.getHeight() / 2, 0);
					Animation.paint(anim, g, sx, y1, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));
					break paintBody;
				}
				case 1:
					if (subTimer < 2) {
						Animation.paint(x.game.animB, g, x1, y1, 0, subTimer, GameUtil.isMinusOne(side * -1));
					}
					if (subTimer < 3) {
						Animation.paint(x.game.dashAnim, g, x1, y1, 0, subTimer, GameUtil.isMinusOne(side * -1));
					}
					break paintBody;
				case 2: {
					int hx;
					int hy;
					if (x == x.game.activeHero) {
						hx = x.game.homeX;
						hy = x.game.homeY;
					} else {
						hx = x.game.awayX;
						hy = x.game.awayY;
					}
					int sx = hx - (side != -1 ? offsetTo + 40 : -40 - offsetTo);
					if (subTimer < 3) {
						Animation.paint(x.game.dashAnim, g, sx, hy, 0, subTimer, GameUtil.isMinusOne(1));
						break paintBody;
					}
					px = hx - (side != -1 ? offsetTo + 40 : -40 - offsetTo);
					py = hy;
					break;
				}
				case 3:
				case 5: {
					int hx;
					int hy;
					if (x == x.game.activeHero) {
						hx = x.game.homeX;
						hy = x.game.homeY;
					} else {
						hx = x.game.awayX + 20;
						hy = x.game.awayY;
					}
					// Records the cast position. performSkill reads posX and posY from targets
					// when it places effect items.
					x.posX = hx;
					x.posY = hy;
					Animation body = anim;
					if (phase == 5 && subTimer >= 3) {
						body = getImageAnim(x.kind, x.game);
					}
					Animation.paint(body, g, hx, hy, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));
					if (phase == 5) {
						Animation.paint(x.game.animA, g, hx, hy - Animation.getFrameSize(body, x.frameIndex, x.frameTick)[1] / 2,
								1, subTimer, false);
					}

					g.drawImage(x.game.bodyImage, hx - x.game.bodyImage.getWidth() / 2, hy - x.game.bodyImage.getHeight() / 2, 0);
					break paintBody;
				}
				default:
					if (x == x.game.activeHero) {
						px = x.game.homeX;
						py = x.game.homeY;
						break;
					}
					py = x.game.awayY;
					px = x.game.awayX;
					break;
				}
				g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, py - x.game.bodyImage.getHeight() / 2, 0);
				Animation.paint(anim, g, px, py, x.frameIndex, x.frameTick, GameUtil.isMinusOne(1));
			}
			// Clears the game's home and away points after each skill draw, so they must be set
			// again before the next frame.
			x.game.awayX = 0;
			x.game.awayY = 0;
			x.game.homeY = 0;
			x.game.homeX = 0;
		}
			break;
		case 10:
		{
			int px = x1;
			int py = y1;

			g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, py - x.game.bodyImage.getHeight() / 2, 0);
			Animation.paint(anim, g, px, py, x.frameIndex, x.frameTick, GameUtil.isMirroredKind(x.kind));
		}
			break;
		case 11: {
			int px = x1;
			int py = y1;
			int element = x.game.shop.selectedItem.itemId;
			g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, py - x.game.bodyImage.getHeight() / 2, 0);
			Animation.paint(anim, g, px, py, x.frameIndex, x.frameTick, GameUtil.isMirroredKind(x.kind));

			// The overlay depends on the selected shop item id: magicA for 4 to 7, magicC from 10
			// up, and magicB for 0 to 3, 8 and 9.
			if (element >= 4 && element != 8 && element != 9) {
				if (element < 8) {
					Animation.paint(x.game.magicA, g, px, py, 0, x.animCounter / 2, false);
				} else {
					Animation.paint(x.game.magicC, g, px, py, 0, x.animCounter / 2, false);
				}
			} else {
				Animation.paint(x.game.magicB, g, px, py, 0, x.animCounter / 2, false);
			}
		}
			break;
		case 12: {
			int px = x1;
			int py = y1;
			if (x.alive) {
				g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, py - x.game.bodyImage.getHeight() / 2, 0);
				Animation.paint(anim, g, px, py, x.frameIndex, x.frameTick, GameUtil.isMirroredKind(x.kind));
			}
		}
			break;
		case 13: {
			if (phase == 0) {

				int h = Animation.getFrameSize(anim, x.frameIndex, x.frameTick)[1];
				Animation.paint(anim, g, x1, y1, x.frameIndex, x.frameTick, GameUtil.isMirroredKind(x.kind));
				// The icon slides toward the screen center over 5 ticks. For example with x1 200
				// and width 240, subTimer 5 gives 200 - 21 - 80 = 99, which is the center minus
				// 21.
				GameUtil.drawImageRegion(g, x.game.stateImages[1], 129, 0, 43, 22, 0,
						x1 - 21 - subTimer * (x1 - GameCanvas.screenWidth / 2) / 5, y1 - 22 - h / 2, 0);

			} else if (phase == 1) {
				int h = Animation.getFrameSize(anim, x.frameIndex, x.frameTick)[1];
				Animation.paint(anim, g, x1, y1, x.frameIndex, x.frameTick, !GameUtil.isMirroredKind(x.kind));

				GameUtil.drawImageRegion(g, x.game.stateImages[1], 129, 0, 43, 22, 0,
						GameCanvas.screenWidth / 2 - 21, y1 - 22 - h / 2, 0);
			} else if (phase == 2) {

				int px = x1 + subTimer;
				int py = y1;
				g.drawImage(x.game.bodyImage, px - x.game.bodyImage.getWidth() / 2, py - x.game.bodyImage.getHeight() / 2, 0);
				Animation.paint(anim, g, px, py, x.frameIndex, x.frameTick, !GameUtil.isMirroredKind(x.kind));
			} else if (phase == 3) {
				if (subTimer < 2) {
					Animation.paint(x.game.animB, g, x1, y1, 0, subTimer, GameUtil.isMinusOne(side * -1));
				}
				if (subTimer < 3) {
					Animation.paint(x.game.dashAnim, g, x1, y1, 0, subTimer, GameUtil.isMinusOne(side * -1));
				}

			}
		}
			break;
		default:
			break;
		}

		int h = Animation.getFrameSize(anim, x.frameIndex, x.frameTick)[1];
		if (x.blockTimer > 0) {
			x.blockTimer--;
		}
		if (x.hitIconTimer > 0) {
			GameUtil.drawImageRegion(g, x.game.stateImages[1], 86, 0, 43, 22, 0, x1 - 21, y1 - 30 - h, 0);
			x.hitIconTimer--;
		}
		bottomY = y1 - h;
		// Effects in the listed ids line up in a row above the head, 15 pixels apart, so the third
		// icon lands at x1. The others are drawn at mid-body. The last icon drawn decides
		// BattleScreen.busy.
		if (x.state != 3 && x.state != 7 && x.state != 1 && x.state != 6 && x.alive && x.effectList != null
				&& x.effectList.size() > 0) {
			EffectIconDrawer b;
			for (byte i = 0; i < x.effectList.size(); i++) {
				b = (EffectIconDrawer) x.effectList.elementAt(i);
				if (b.effectId != 25 && b.effectId != 31 && b.effectId != 38 && b.effectId != 35
						&& b.effectId != 43 && b.effectId != 7 && b.effectId != 4 && b.effectId != 26
						&& b.effectId != 45 && b.effectId != 5) {
					EffectIconDrawer.drawEffectIcon(g, x.game, b.effectId, x1, y1 - h / 2, b.turnsLeft);
					BattleScreen.busy = false;
				} else {
					EffectIconDrawer.drawEffectIcon(g, x.game, b.effectId, x1 - 30 + (7 + 8) * i,
							bottomY - 15, b.turnsLeft);

					if (b.effectId == 43) {
						BattleScreen.busy = true;
					} else {
						BattleScreen.busy = false;
					}
				}

			}
		}
	}

	/**
	 * Returns a copy of the kind's first 8 base attributes, so callers can change it freely. g is
	 * not read.
	 */
	private static int[] getBaseStats(int type, GameScreen g) {
		int[] stats = new int[8];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = infos[type].baseAtt[i];
		}
		return stats;
	}

	static String getName(int type) {
		String name;
		// Kind 0 uses a fixed name when GameScreen.renamedHero is set.
		if (type == 0 && GameScreen.renamedHero) {
			name = "\u5b89\u5e73";
		} else {
			name = infos[type].name;
		}
		return name;
	}

	/**
	 * With skipBase set, only the maxima are reset and current values are clamped down. Otherwise
	 * the amount already lost is kept: maxHp 100 with hp 70 and a new baseHp of 120 gives hp 90,
	 * and hp 0 is treated as empty and refilled to the full base. Attack and the other plain stats
	 * are reset to their bases either way.
	 */
	private static void applyLevelStats(Fighter u, boolean skipBase) {
		if (skipBase) {
			u.maxHp = u.baseHp;

			if (u.hp > u.maxHp) {
				u.hp = u.maxHp;
			}

			u.maxEnergy = u.baseEnergy;

			if (u.energy > u.maxEnergy) {
				u.energy = u.baseEnergy;
			}
		} else {
			// keep the missing amount when the maximum changes
			if (u.hp == 0) {
				u.hp = u.baseHp;
				u.maxHp = u.baseHp;
			} else
				u.hp = u.baseHp - (u.maxHp - u.hp);

			u.maxHp = u.baseHp;

			if (u.energy == 0) {
				u.energy = u.baseEnergy;
				u.maxEnergy = u.baseEnergy;
			} else
				u.energy = u.baseEnergy - (u.maxEnergy - u.energy);

			u.maxEnergy = u.baseEnergy;
		}

		u.attack = u.baseAttack;

		u.defense = u.baseDefense;
		u.speed = u.baseSpeed;

		u.magic = u.baseMagic;

		u.accuracy = u.baseAccuracy;
		u.guard = u.baseGuard;
	}

	private static void applyWeapon(Fighter u, WeaponTable w) {
		if (w == null) {
			return;
		}
		// Weapon stats use the same slot order as the base stats: hp, energy, attack, defense,
		// accuracy, guard, magic, speed. Hp and energy raise both current and maximum.
		int[] stats = WeaponTable.getStats(w, w.itemId, u.game);

		if (stats[0] != 0) {
			u.hp += stats[0];
			u.maxHp += stats[0];
		}
		if (stats[1] != 0) {
			u.energy += stats[1];
			u.maxEnergy += stats[1];
		}

		if (stats[2] != 0) {
			u.attack += stats[2];
		}
		if (stats[3] != 0) {
			u.defense += stats[3];
		}
		if (stats[4] != 0) {
			u.accuracy += stats[4];
		}
		if (stats[6] != 0) {
			u.magic += stats[6];
		}
		if (stats[7] != 0) {
			u.speed += stats[7];
		}
		if (stats[5] != 0) {
			u.guard += stats[5];
		}
	}

	/**
	 * Rebuilds the current stats from the bases, group bonuses (here for kinds below 5), weapons
	 * and then effect modifiers, keeping the amount of hp and energy already lost.
	 */
	public static void recomputeStats(Fighter u) {
		applyLevelStats(u, false);
		if (u.kind < 5) {
			applyGroupBonuses(u);
		}
		for (int i = 0; i < u.weapons.length; i++) {
			applyWeapon(u, u.weapons[i]);
		}

		EffectIconDrawer b;
		if (u.effectList != null && u.effectList.size() > 0) {
			for (byte i = 0; i < u.effectList.size(); i++) {
				b = (EffectIconDrawer) u.effectList.elementAt(i);
				if (b != null) {
					switch (b.effectId) {
					case 1:
						// Tenths are taken before scaling. For example attack 250 with duration 30
						// gains 25*30/10 = 75, while attack 9 gains nothing. Effect 19 uses a
						// direct percentage instead.
						u.attack += u.attack / 10 * b.durationValue / 10;
						break;
					case 2:
						u.magic += u.magic / 10 * b.durationValue / 10;
						break;
					case 7:
						u.accuracy += u.accuracy / 10 * b.durationValue / 10;
						break;
					case 18:
						u.attack -= u.attack / 10 * b.durationValue / 10;
						break;
					case 19:
						u.accuracy -= u.accuracy * b.durationValue / 100;
						break;
					case 22:
						u.magic -= u.magic / 10 * b.durationValue / 10;
						break;
					default:
						break;
					}
				}
			}

		}
		if (u.hp < 0) {
			u.hp = 0;
		}
		if (u.energy < 0) {
			u.energy = 0;
		}
		// A dead fighter stays at 0 hp whatever the rebuild produced.
		if (!u.alive) {
			u.hp = 0;
		}
	}

	/**
	 * Applies the entries in itemTable's row for baseType that have type 0 or more and a level
	 * above 0. Types 0 to 5 add level*addPerLevel percent and compound in turn, so maxHp 400 with
	 * level 2 and addPerLevel 5 gains 40, and hp gains the same. Magic and speed gain a flat
	 * level*addPerLevel*10.
	 */
	private static void applyGroupBonuses(Fighter u) {
		if (GameScreen.itemTable != null && u.baseType >= GameScreen.itemTable.length) {
			return;
		}

		for (byte i = 0; i < GameScreen.itemTable[u.baseType].length; i++) {
			ItemInfo ii = GameScreen.itemTable[u.baseType][i];
			if (ii.type < 0 || ii.level <= 0) {
				continue;
			}
			int temp;
			switch (ii.type) {
			case 0:
				temp = u.maxHp;
				u.maxHp += u.maxHp * ii.level * ii.addPerLevel / 100;
				int added = u.maxHp - temp;
				u.hp += added;
				break;
			case 1:
				temp = u.maxEnergy;
				u.maxEnergy += u.maxEnergy * ii.level * ii.addPerLevel / 100;
				int added2 = u.maxEnergy - temp;
				u.energy += added2;
				break;

			case 2:
				u.attack += u.attack * ii.level * ii.addPerLevel / 100;
				break;
			case 3:
				u.defense += u.defense * ii.level * ii.addPerLevel / 100;
				break;
			case 4:
				u.accuracy += u.accuracy * ii.level * ii.addPerLevel / 100;
				break;
			case 5:
				u.guard += u.guard * ii.level * ii.addPerLevel / 100;
				break;

			case 6:
				u.magic += (ii.level * ii.addPerLevel * 10);
				break;

			case 7:
				u.speed += (ii.level * ii.addPerLevel * 10);
				break;
			default:
				break;
			}

		}
	}

	static int[][] getMatrix(int type) {
		return infos[type].drops;
	}

	static int getFlagByte(int type) {
		return infos[type].flags;
	}

	/**
	 * Collects the image ids of the selected heroes, then frees the sprite and image of every
	 * table entry that has a sprite and an id none of them use. Entries without a sprite are left
	 * as they are.
	 */
	static void refreshImageCache(GameScreen g) {

		Vector vc = g.getSelectedHeroes();
		int types[] = new int[vc.size()];
		Fighter f;
		for (byte i = 0; i < vc.size(); i++) {
			f = (Fighter) vc.elementAt(i);
			types[i] = infos[f.kind].imageId;
		}
		boolean needed = false;
		for (int j = 0; j < ImageTable.entries.length; j++) {

			for (byte i = 0; i < types.length; i++) {
				if (ImageTable.entries[j] != null && ImageTable.entries[j].sprite != null
						&& ImageTable.entries[j].id == types[i]) {
					needed = true;
					break;
				}
			}
			// release images no selected hero uses
			if (!needed && ImageTable.entries[j] != null && ImageTable.entries[j].sprite != null) {
				Animation.clear(ImageTable.entries[j].sprite);
				ImageTable.entries[j].sprite = null;

				Animation.clear(ImageTable.entries[j].image);
				ImageTable.entries[j].image = null;
			}
			needed = false;
		}

	}

	/**
	 * Enters the 10-tick state and drops any stored damage.
	 */
	static void slideBack(Fighter x, int side) {
		x.targetIndex = -1;

		x.state = 10;

		x.actionCode = side;
		x.pendingDamage = 0;
		x.frameIndex = 0;
		x.frameTick = 0;
	}

	/**
	 * Puts every live target into state 11 with its own amount, so amounts is indexed in step with
	 * game.targets. The caster's own state is not changed.
	 */
	static void performAttackAll(Fighter x, int[] amounts, boolean critical, int side, boolean rep) {

		x.critical = critical;
		x.targetIndex = -1;

		x.actionCode = side;
		x.repeat = rep;

		for (byte i = 0; i < amounts.length; i++) {
			if (x.game.targets[i] != null && x.game.targets[i].alive) {
				x.game.targets[i].pendingDamage = amounts[i];
				x.game.targets[i].state = 11;
				x.game.targets[i].frameIndex = 0;
				x.game.targets[i].frameTick = 0;

				x.game.targets[i].targetIndex = -1;
				x.game.targets[i].animCounter = 0;
				x.game.targets[i].repeat = rep;
			}
		}

		x.frameIndex = 0;
		x.frameTick = 0;
	}

	/**
	 * Starts the special sequence of state 13 for the hero side, restarting the shared timers.
	 */
	static void activateSpecial(Fighter x) {

		x.targetIndex = -1;

		x.actionCode = 1;
		x.frameIndex = 0;
		x.frameTick = 0;
		x.state = 13;
		phase = 0;
		subTimer = 0;
	}
}
