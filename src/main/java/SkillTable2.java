public final class SkillTable2 {

    int skillId = -1;
    boolean checked = false;
    boolean enabled = false;
    static SkillEntry[] skills = null;

    public SkillTable2(GameScreen gs, int skillId) {
        this.skillId = skillId;
        this.checked = false;
        this.enabled = false;
    }

    static String getSkillName(int skillId, GameScreen gs) {
        new SkillHelper(gs);
        SkillEntry entry = findSkill(skillId);
        return entry.name;
    }

    static int getSkillLevel(int skillId, GameScreen gs) {
        new SkillHelper(gs);
        SkillEntry entry = findSkill(skillId);
        return entry.level;
    }

    static SkillEntry findSkill(int skillId) {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i].id == skillId) {
                return skills[i];
            }
        }
        return null;
    }

    static int[] getSkillIds() {
        int[] ids = new int[skills.length];
        for (int i = 0; i < skills.length; i++) {
            ids[i] = skills[i].id;
        }
        return ids;
    }
}
