// The skill menu of a battle: the wrapped lines of the chosen skill's description and the first line shown.
public final class SkillMenu {
    /**
     * Set from the chosen skill's description, one element per wrapped line.
     */
    static String[] lines;
    /**
     * Index into lines of the first line shown.
     */
    static int firstLine;
}
