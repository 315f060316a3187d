/*
 * Serves a static item catalog split into groups of groupSize (100) consecutive ids, so a global
 * index's group is index / 100 and each entry is fetched through groups[i].getItem(index). groups
 * starts null and must be loaded before any lookup; only releaseImages checks for null. An
 * instance is one held item with a quantity and a Vector of gem WeaponTable objects forged into
 * it. Stat, price, cap and consumable logic go to a new StatCalculator on each call, while this
 * class builds the marked-up detail text and draws random items by price bucket.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class WeaponTable {
	int itemId, quantity, maxCount;
	/**
	 * Holds WeaponTable gems; StatCalculator adds each one's stats to this item's base bonuses,
	 * and getDetailText counts them against the forge cap.
	 */
	Vector enhancements = new Vector();
	
	static ItemGroup[] groups = null;
	static int count;
	
	public WeaponTable(GameScreen game, int itemId, int quantity) {
		this.itemId = itemId;
		this.quantity = quantity;
		// The stack cap is five times the starting quantity, so 3 gives 15.
		this.maxCount = quantity * 5;
	}
	
	final int getEnhancementCount() {
		return enhancements.size();
	}
	
	//load the shared weapon icon image
	static Image loadWeaponIcon(int index, GameScreen game) {
		// Passes the current image to GameUtil.loadImage and stores the result back on the game,
		// so every caller shares one icon sheet.
		game.weaponIcon = GameUtil.loadImage(game.weaponIcon, "/item/weaponicon.png");
		return game.weaponIcon;
	}

	static void releaseImages() {
		if (groups == null) {
			return;
		}
		
		// Drops each group's image and then asks the VM to collect; the item data itself stays
		// loaded.
		for (int i = 0; i < groups.length; i++) {
			groups[i].image = null;
		}
		System.gc();
	}
	
	//get the stat bonuses of an item, including its enhancements
	static int[] getStats(WeaponTable weapon, int index, GameScreen game) {
		StatCalculator calculator = new StatCalculator(game);
		return calculator.getEffectiveStats(weapon, index);
	}
	
	static int getIconFrame(int index, GameScreen game) {
		int i = index / groupSize;
		return groups[i].getItem(index).iconFrame;
	}
	
	static int groupSize = 100;
	
	static String currentName;
	
	//get the name of an item
	static String getName(WeaponTable weapon, int index, GameScreen game) {
		int i = index / groupSize;
		return groups[i].getItem(index).name;
	}
	
	//detailed description with effects and enchancements
	static String getDetailText(WeaponTable weapon, int index, GameScreen game) {
		StatCalculator calculator = new StatCalculator(game);
		String text = "";
		int group = index / groupSize;
		ItemEntry item = groups[group].getItem(index);
		// Stats are listed only for groups flagged visible and for gems; anything else shows only
		// its effect text. Gems describe the bonus they would add; other items show forges used
		// and left, so a cap of 5 with 2 gems gives 2 and 3.
		if (groups[group].visible || item.gem) {
			int[] bonuses = calculator.getEffectiveStats(weapon, index);
			if (!item.gem) { //can be enhanced to add bonus
				int rank = 0;
				// A cap of 0 means the item cannot be forged, and no forge line is printed.
				if ((rank = calculator.getMaxEnhanceOf(index)) != 0) {
					if (weapon != null) {
						int count = weapon.getEnhancementCount();
						text += "已经锻造过#" + count + "/次，还能锻造#" + (rank - count) + "/次&";
					}
					else {
						text += "此装备能锻造#" + rank + "/次&";
					}
				}
			}
			else { //it is a gem
				text += "锻造后能增加装备如下属性：&";
			}
			
			//usable by level limit
			int limit = getLimit(index, calculator.game);
			String string = "";
			// getLimit already clamps negatives to 0, so this branch covers every item without a
			// level requirement.
			if (limit <= 0) {
				string = "无限制";
			}
			else {
				string = string + limit;
			}
			text += "装备等级：#" + string + "/&";
			
			//for boosting stats
			int counter = 0; //to alternate the separators between entries
			if (bonuses[0] != 0) {
				counter++;
				int bonus = bonuses[0];
				// Zero bonuses are skipped, so '-' appears only for negative values, followed by
				// the magnitude.
				text += "*" + StatCalculator.getStatName(0) + "/$" + (bonus <= 0 ? "-" : "+") + 
					Math.abs(bonus) + "/";
				text += " "; 
			}
			if (bonuses[1] != 0) {
				counter++;
				int bonus = bonuses[1];
				text += "*" + StatCalculator.getStatName(1) + "/$" + (bonus <= 0 ? "-" : "+") + 
					Math.abs(bonus) + "/";
				text += (counter % 2 == 0 ? "&" : " ");
			}
			if (bonuses[2] != 0) {
				counter++;
				int bonus = bonuses[2];
				text += "*" + StatCalculator.getStatName(2) + "/$" + (bonus <= 0 ? "-" : "+") + 
					Math.abs(bonus) + "/";
				text += (counter % 2 == 0 ? "&" : " ");
			}
			if (bonuses[3] != 0) {
				counter++;
				int bonus = bonuses[3];
				text += "*" + StatCalculator.getStatName(3) + "/$" + (bonus <= 0 ? "-" : "+") + 
					Math.abs(bonus) + "/";
				text += (counter % 2 == 0 ? "&" : " ");
			}
			if (bonuses[4] != 0) {
				counter++;
				int bonus = bonuses[4];
				text += "*" + StatCalculator.getStatName(4) + "/$" + (bonus <= 0 ? "-" : "+") + 
					Math.abs(bonus) + "/";
				text += (counter % 2 == 0 ? "&" : " ");
			}
			if (bonuses[5] != 0) {
				counter++;
				int bonus = bonuses[5];
				text += "*" + StatCalculator.getStatName(5) + "/$" + (bonus <= 0 ? "-" : "+") + 
					Math.abs(bonus) + "/";
				text += (counter % 2 == 0 ? "&" : " ");
			}
			if (bonuses[6] != 0) {
				counter++;
				int bonus = bonuses[6];
				String val = "";
				// Rates are stored in tenths of a percent: 7 prints 0.7% and 25 prints 2.5%.
				if (Math.abs(bonus) < 10) {
					val = "0." + Math.abs(bonus);
				}
				else {
					val = "" + (Math.abs(bonus) / 10) + "." + (Math.abs(bonus) % 10);
				}
				text += "*" + StatCalculator.getStatName(6) + "/$" + (bonus <= 0 ? "-" : "+") + 
					val + "%/";
				text += (counter % 2 == 0 ? "&" : " ");
			}
			if (bonuses[7] != 0) {
				counter++;
				int bonus = bonuses[7];
				String val = "";
				if (Math.abs(bonus) < 10) {
					val = "0." + Math.abs(bonus);
				}
				else {
					val = "" + (Math.abs(bonus) / 10) + "." + (Math.abs(bonus) % 10);
				}
				text += "*" + StatCalculator.getStatName(7) + "/$" + (bonus <= 0 ? "-" : "+") + 
					val + "%/";
				text += (counter % 2 == 0 ? "&" : " ");
			}
			
			//for all other effects
			if (counter % 2 == 0) {
				text += "&";
				text += calculator.getEffectText(index);
			}
			else {
				text += "&";
				text += calculator.getEffectText(index);
			}
		}
		else {
			text += calculator.getEffectText(index);
		}
		// Falls back to the item name when neither stats nor effect text produced anything.
		if (text == null || text.equals("")) {
			text = getName(weapon, index, calculator.game);
		}
		return text; 
	}
	
	static int[] getAllIndices(int groupIndex) { //from a group
		int[] indices = new int[groups[groupIndex].items.length];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = groups[groupIndex].items[i].id;
		}
		return indices;
	}
	
	static int[] getPointPricedIndices(int groupIndex) { //all items priced in training points
		// Ids pass through the Vector as strings and are parsed back, keeping table order; only
		// items with a point price above zero are included.
		Vector vec = new Vector();
		for (int i = 0; i < groups[groupIndex].items.length; i++) {
			if (groups[groupIndex].items[i].pointPrice > 0) {
				String data = groups[groupIndex].items[i].id + "";
				vec.addElement(data);
			}
		}
		int[] indices = new int[vec.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = Integer.parseInt((String) vec.elementAt(i));
		}
		return indices;
	}
	
	static int[] getOnSaleIndices(int groupIndex) { //all items on sale
		Vector vec = new Vector();
		for (int i = 0; i < groups[groupIndex].items.length; i++) {
			if (groups[groupIndex].items[i].onSale) {
				String data = groups[groupIndex].items[i].id + "";
				vec.addElement(data);
			}
		}
		int[] indices = new int[vec.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = Integer.parseInt((String) vec.elementAt(i));
		}
		return indices;
	}
	
	/**
	 * Returns one item id from a group for a bucket index 0–4. Group 1 draws from all of its
	 * items; other groups split their price range into five buckets. Prices come from getPriceOf,
	 * so they include the battle markup while a battle is shown.
	 */
	static int rollStat(int groupIndex, int index, Random random, GameScreen game) {
		StatCalculator calculator = new StatCalculator(game);
		int[] indices;
		switch (groupIndex) {
		case 1:
			indices = getAllIndices(1);
			break;
		default:
			int min = 9999;
			int max = 0;
			
			int[] data = getAllIndices(groupIndex);
			for (int i = 0; i < data.length; i++) {
				int price = calculator.getPriceOf(data[i]);
				if (price < min) {
					min = price;
				}
				if (price >= max) {
					max = price;
				}
			}
			// Example: min 100 and max 600 give an interval of 100, so bucket 2 spans 300–400 and
			// bucket 4 spans 500–600. Bounds are inclusive, so a price of 400 falls in buckets 2
			// and 3. A range under 5 gives an interval of 0, and buckets 0–3 then hold only the
			// cheapest price.
			int interval = (max - min) / 5;
			int lower_bound = min + index * interval;
			int upper_bound = index == 4 ? max : min + (index + 1) * interval; //the last bucket reaches the strongest
				
			Vector vec = new Vector();
			for (int i = 0; i < data.length; i++) {
				int price = calculator.getPriceOf(data[i]);
				//many items may have the same price
				if (price >= lower_bound && price <= upper_bound) {
					vec.addElement(data[i] + "");
				}
			}	
			// When vec is empty the copy loop runs zero times and indices keeps every id in the
			// group.
			indices = vec.size() == 0 ? data : new int[vec.size()]; //a bucket no item falls in: the whole group
			for (int i = 0; i < vec.size(); i++) {
				indices[i] = Integer.parseInt((String) vec.elementAt(i));
			}
			vec.removeAllElements();
			break;
		}
		
		// The candidate is picked by the position that GameUtil.nextRandom returns for the list
		// length.
		return indices[GameUtil.nextRandom(random, indices.length)];
	}
	
	static int getPointPrice(int index, GameScreen game) {
		int i = index / groupSize;
		return groups[i].getItem(index).pointPrice;
	}
	
	static int getPrice(int index, GameScreen game) {
		StatCalculator calculator = new StatCalculator(game);
		return calculator.getPriceOf(index);
	}
	
	static String getGroupName(int index) {
		// -1 selects the label for all groups together rather than a real group.
		if (index == -1) {
			return "所有武器";
		}
		return groups[index].name;
	}
	
	static int getGroupIndex(int index, GameScreen game) {
		int i = index / groupSize;
		return i;
	}
	
	static int getUseCount(int index, GameScreen game) {
		int i = index / groupSize;
		return groups[i].getItem(index).useCount;
	}
	
	/**
	 * Equipable, usable and visible are flags of the whole group, while sellable, gem, limit and
	 * use count belong to each item.
	 */
	static boolean isEquipable(int index, GameScreen game) {
		int group = getGroupIndex(index, game);
		return groups[group].equipable;
	}
	
	static int getMaxEnhance(int index, GameScreen game) {
		StatCalculator calculator = new StatCalculator(game);
		return calculator.getMaxEnhanceOf(index);
	}
	
	static int getLimit(int index, GameScreen game) {
		int i = index / groupSize;
		short limit = groups[i].getItem(index).limit;
		// A negative stored limit reads as 0, meaning no level requirement.
		if (limit < 0) {
			limit = 0;
		}
		return limit;
	}
	
	static boolean isUsable(int index, GameScreen game) {
		int i = index / groupSize;
		return groups[i].usable;
	}
	
	//for consumable item
	static void applyFighterBonus(WeaponTable weapon, GameScreen game,
			Fighter[] targets) {
		// The amounts returned by applyConsumable are discarded here; calling both this and
		// getBonuses for one use applies the item twice on the world screen.
		StatCalculator calculator = new StatCalculator(game);
		calculator.applyConsumable(weapon, targets);
	}
	
	//same as above but return how much the property changed
	static int[] getBonuses(WeaponTable weapon, GameScreen game,
		Fighter[] targets) {
		StatCalculator calculator = new StatCalculator(game);
		return calculator.applyConsumable(weapon, targets);
	}
	
	static boolean isVisible(int index, GameScreen game) {
		int i = index / groupSize;
		return groups[i].visible;
	}
	
	static boolean isSellable(int index, GameScreen game) {
		int group = getGroupIndex(index, game);
		return groups[group].getItem(index).sellable;
	}
	
	static boolean isGem(int index, GameScreen game) {
		int i = index / groupSize;
		return groups[i].getItem(index).gem;
	}
}
