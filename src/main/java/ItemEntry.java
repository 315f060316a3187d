/**
 * Plain data for one item. Fields not set after construction keep Java defaults or the
 * initialisers below.
 */
public final class ItemEntry {
	short id;
	String name; //shown in the bag and the shop
	short[] statBonuses = null; //base bonus for each stat
	String text = ""; //effect text
	short useCount;
	short price; 
	short pointPrice = 0;
	
	boolean onSale;
	boolean gem; //adds its stats to equipment when used for forging
	boolean sellable;
	
	byte kind;
	byte iconFrame;
	byte maxEnhance;
	short limit = 0; //equipment level requirement
	
	public ItemEntry() {

	}
}
