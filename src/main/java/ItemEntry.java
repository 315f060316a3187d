public final class ItemEntry {
	short id;
	String description; //simple description for display
	short[] statBonuses = null; //base bonus for each stat
	String text = ""; //effect text
	short attack;
	short defense; 
	short speed = 0;
	
	boolean enhanced;
	boolean special; //adds its stats to equipment when used for forging
	boolean unique;
	
	byte kind;
	byte rank;
	byte maxEnhance;
	short limit = 0; //equipment level requirement
	
	public ItemEntry() {

	}
}
