package core.android.task

import rs.lib.mp.task.Task

/**
 * Does nothing once started; whoever handed it out ends the wait with done().
 */
class WaitTask : Task()
