// The skill menu of a battle: the pages of the chosen skill's description and the page shown.
public final class SkillMenu {
    static String[] options;
    static int index;
}
