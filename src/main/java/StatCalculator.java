/**
 * Turns catalog data for a global item index into effective values: base stat bonuses plus the
 * stats of each forged-in gem, effect text, forge cap, and a price that rises by half during
 * battle. It also applies consumables to fighters and returns an amount for each target. Every
 * lookup finds the group as index / WeaponTable.groupSize, so WeaponTable.groups must be loaded
 * first. The battleBackdrop field of the shared GameScreen picks the mode: null means the world
 * screen, where changes are applied and a dialog is opened; otherwise most recovery cases only
 * compute the amount.
 */
public final class StatCalculator {

	GameScreen game;
	
	public StatCalculator(GameScreen game) {
		this.game = game;
	}
	
	/**
	 * Copies the entry's short bonuses into a new int array, so adding gem stats never changes the
	 * shared table; a null weapon gives the base stats only. Each gem is resolved through
	 * WeaponTable.getStats with its own itemId, so a gem that carries enhancements brings those
	 * too. A gem's array must be no longer than the base array. Example: base attack 20 plus two
	 * gems of attack 5 gives 30.
	 */
	final int[] getEffectiveStats(WeaponTable weapon, int index) {
		//get and copy the initial stats
		int i = index / WeaponTable.groupSize;
		int[] data = new int[WeaponTable.groups[i].getItem(index).statBonuses.length];
		for (int j = 0; j < data.length; j++) {
			data[j] = WeaponTable.groups[i].getItem(index).statBonuses[j];
		}
		
		//modify the stats based on enhancements
		if (weapon != null) {
			int size = weapon.getEnhancementCount();
			for (int j = 0; j < size; j++) {
				WeaponTable gem = (WeaponTable) weapon.enhancements.elementAt(j);
				int[] gemStats = WeaponTable.getStats(gem, gem.itemId, game);
				for (int k = 0; k < gemStats.length; k++) {
					//enhancement simply adds extra to the stats
					data[k] += gemStats[k];
				}
			}
		}
		return data;
	}
	
	final String getEffectText(int index) {
		int i = index / WeaponTable.groupSize;
		return WeaponTable.groups[i].getItem(index).text;
	}
	
	final int getMaxEnhanceOf(int index) {
		int i = WeaponTable.getGroupIndex(index, game);
		return WeaponTable.groups[i].getItem(index).maxEnhance;
	}
	
	/**
	 * Returns, per target slot, how much hp, energy or rage was given; null targets and unhandled
	 * ids leave 0. weapon.itemId selects the effect: 0–3 and 4–7 add table amounts, 8 and 9 add
	 * 60% of the maximum, 10 revives, 11–13 add rage, 14 and 15 clear poison (status 5) and seal
	 * (status 4), 16 fills rage.
	 */
	final int[] applyConsumable(WeaponTable weapon, Fighter[] targets) {
		int[] data = new int[targets.length]; //to keep how much the property change
		String string = "";
		
		// Indexed by itemId 0–3; the mp and rage tables are read with offsets of 4 and 11.
		int[] hpRecovery = {
			500, 800, 1500, 3000
		};
		int[] mpRecovery = {
			300, 500, 700, 1000
		};
		int[] rageRecovery = {
			50, 100, 200	
		};
		for (byte i = 0; i < targets.length; i++) {
			Fighter target = targets[i];
			string = "";
			if (target != null && target.alive) { 
				switch (weapon.itemId) {
				case 0:
				case 1:
				case 2:
				case 3:
					// Clamped gain: with hp 1000 of 2000 and item 2, 1000 + 1500 = 2500 is capped
					// to 2000, and subtracting 1000 returns 1000.
					data[i] = target.hp;
					data[i] += hpRecovery[weapon.itemId];
					if (data[i] > target.maxHp) {
						data[i] = target.maxHp;
					}
					data[i] -= target.hp;
					// On the world screen the gain is applied and a message built; in battle
					// target.hp is left as it is and only the amount is returned.
					if (game.battleBackdrop == null) {
						target.hp += data[i];
						string = game.describeUnit(target, true) + "气血恢复了" + 
							data[i];
					}
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					data[i] = target.energy;
					data[i] += mpRecovery[weapon.itemId - 4];
					if (data[i] > target.maxEnergy) {
						data[i] = target.maxEnergy;
					}
					data[i] -= target.energy;
					if (game.battleBackdrop == null) {
						target.energy += data[i];
						string = game.describeUnit(target, true) + "内力恢复了" +
							data[i];
					}
					break;
				case 8:
					data[i] = target.hp;
					// 300 / 500 is 60%, so maxHp 1000 adds 600 before clamping.
					data[i] += (target.maxHp * 300 / 500); //recover 60% of max hp
					if (data[i] > target.maxHp) {
						data[i] = target.maxHp;
					}
					data[i] -= target.hp;
					if (game.battleBackdrop == null) {
						target.hp += data[i];
						string = game.describeUnit(target, true) + "气血恢复了" + 
							data[i];
					}
					break;
				case 9:
					data[i] = target.energy;
					data[i] += (target.maxEnergy * 60 / 100); //recover 60% of max mp
					if (data[i] > target.maxEnergy) {
						data[i] = target.maxEnergy;
					}
					data[i] -= target.energy;
					if (game.battleBackdrop == null) {
						target.energy += data[i];
						string = game.describeUnit(target, true) + "内力恢复了" + 
							data[i];
					}
					break;
				case 10: //revive
					target.alive = true;
					// For a living target data[i] is overwritten by the energy half below, so this
					// slot returns the energy amount. maxHp 1 shifts to 0, which is raised to 1.
					data[i] = target.maxHp >> 1; //half of max hp
					if (data[i] == 0) {
						data[i] = 1;
					}
					if (game.battleBackdrop == null) {
						target.hp = Math.min(target.hp + data[i], target.maxHp);
					}
					data[i] = target.maxEnergy >> 1; //half of max mp
					if (data[i] == 0) {
						data[i] = 1;
					}
					if (game.battleBackdrop == null) {
						target.energy = Math.min(target.energy + data[i], target.maxEnergy);
						string = game.describeUnit(target, true) + "复活了";
					}
					break;
				case 11:
				case 12:
				case 13:
					data[i] = target.rage;
					data[i] += rageRecovery[weapon.itemId - 11];
					if (data[i] > target.maxRage) {
						data[i] = target.maxRage;
					}
					data[i] -= target.rage;
					if (game.battleBackdrop == null) {
						target.rage += data[i];
						string = game.describeUnit(target, true) + "怒气恢复了" +
							data[i];
					}
					break;
				case 14: //anti-poison pill, status 5 is poison
					if (game.battleBackdrop == null) { //it is world screen
						string = "只能在战斗中使用";
					}
					else {
						if (Fighter.hasStatus(target, 5)) {
							string = "解除" + game.describeUnit(target, true) + "中毒状态";
							Fighter.removeEffect(target, 5);
						}
					}
					break;
				case 15: //anti-seal pill, status 4 is seal
					if (game.battleBackdrop == null) { //it is world screen
						string = "只能在战斗中使用";
					}
					else {
						if (Fighter.hasStatus(target, 4)) {
							string = "解除" + game.describeUnit(target, true) + "封印状态";
							Fighter.removeEffect(target, 4);
						}
					}
					break;
				case 16: //restores rage to full
					// Unlike the other rage items, the fill is applied in battle as well as on the
					// world screen.
					data[i] = target.maxRage - target.rage;
					if (game.battleBackdrop == null) {
						target.rage += data[i];
						string = game.describeUnit(target, true) + "怒气恢复了" + 
							data[i];
					}
					else {
						target.rage += data[i];
					}
					break;
				}
			}
			else if (target != null && !target.alive) {
				// Dead targets respond only to ids 10, 14 and 15. Revival resets hp and energy to
				// 1, then adds half of maxHp in either mode (maxHp 900 gives 451), and clears
				// poison and seal.
				if (weapon.itemId == 10) {
					target.alive = true;
					target.hp = 1;
					target.energy = 1;
					data[i] = target.maxHp / 2; //recover half of max hp
					target.hp += data[i];
					//clear some status effects
					if (Fighter.hasStatus(target, 5)) {
						Fighter.removeEffect(target, 5);
					}
					if (Fighter.hasStatus(target, 4)) {
						Fighter.removeEffect(target, 4);
					}
					if (game.battleBackdrop == null) { //it is world screen
						string = game.describeUnit(target, true) + "复活了";
					}
				}
				else if (weapon.itemId == 14) { //anti-poison pill
					if (game.battleBackdrop == null) { //it is world screen
						string = "只能在战斗中使用";
					}
					else {
						if (Fighter.hasStatus(target, 5)) {
							string = "解除" + game.describeUnit(target, true) + "中毒状态";
							Fighter.removeEffect(target, 5);
						}
					}
				}
				else if (weapon.itemId == 15) { //anti-seal pill
					if (game.battleBackdrop == null) { //it is world screen
						string = "只能在战斗中使用";
					}
					else {
						if (Fighter.hasStatus(target, 4)) {
							string = "解除" + game.describeUnit(target, true) + "封印状态";
							Fighter.removeEffect(target, 4);
						}
					}
				}
			}
			// A message is shown only on the world screen; text built during battle is dropped.
			if (!string.equals("")) { //display effect text
				if (game.battleBackdrop == null) { //it is world screen
					GameScreen.openDialog(string, null);
				}
			}
		}
		return data;
	}
	
	/**
	 * Integer arithmetic in battle: 101 becomes 303 / 2 = 151. rollStat buckets by this price, so
	 * the markup applies there too.
	 */
	final int getPriceOf(int index) {
		//the price in silver, dearer in battle
		int i = index / WeaponTable.groupSize;
		int price = WeaponTable.groups[i].getItem(index).price;
		if (game.battleBackdrop != null) { //battle screen
			price = price * 3 / 2;
		}
		
		return price;
	}
	
	/**
	 * Slots 6 and 7 are rates that getDetailText prints with one decimal; any slot outside 0–7
	 * gives an empty string.
	 */
	static String getStatName(int index) {
		switch (index) {
		case 0: return "气血";
		case 1: return "内力";
		case 2: return "攻击";
		case 3: return "内攻";
		case 4: return "防御";
		case 5: return "内防";
		case 6: return "躲闪率";
		case 7: return "暴击率";
		default: return "";
		}
	}
}
