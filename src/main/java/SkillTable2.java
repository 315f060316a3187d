/**
 * Static lookups over the shared tasks array, which must be filled before any call. findTask scans
 * in order and returns the first entry with a matching id, or null if none matches. In that case
 * getTaskName and getTaskLevel throw NullPointerException. Instances only hold a task id and two
 * flags that start false.
 */
public final class SkillTable2 {

    int taskId = -1;
    boolean checked = false;
    boolean enabled = false;
    static SkillEntry[] tasks = null;

    public SkillTable2(GameScreen gs, int taskId) {
        this.taskId = taskId;
        this.checked = false;
        this.enabled = false;
    }

    static String getTaskName(int taskId, GameScreen gs) {
        return findTask(taskId).name;
    }

    static int getTaskLevel(int taskId, GameScreen gs) {
        return findTask(taskId).level;
    }

    static SkillEntry findTask(int taskId) {
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].id == taskId) {
                return tasks[i];
            }
        }
        return null;
    }

    static int[] getTaskIds() {
        int[] ids = new int[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            ids[i] = tasks[i].id;
        }
        return ids;
    }
}
