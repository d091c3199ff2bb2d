// Stand-in for a minified class of a browser-helper library that no registry here serves, kept under
// the name that the gamedays.admin files import; written from its callers. Gives the session id for a
// task.
package R;

public final class B_2 {
    private B_2() {}

    /** One session a task, so the task id is the session id. */
    public static int a(int taskId) {
        return taskId;
    }
}
