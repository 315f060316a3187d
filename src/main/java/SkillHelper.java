/**
 * An empty helper whose constructor accepts a GameScreen and ignores it.
 */
public final class SkillHelper {

	public SkillHelper(GameScreen gs) {
    }
}
