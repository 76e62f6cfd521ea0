/*
 * Builds the fixed task list, one DeviceIdTask that starts at once and retries every 15 seconds.
 * executeAll then starts each task on the given Handler.
 */
package app.task;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import log.Logger;

/**
 * @功能：定时任务处理类
 */

public final class ScheduleTaskManager {
	
	public List taskList;
	
	public ScheduleTaskManager(Handler handler, Context context) { //初始化需要执行的任务
		taskList = new ArrayList(3);
		taskList.add(new DeviceIdTask(handler, 0, 15000));
	}
	
	public static ScheduleTaskManager create(Handler handler, Context context) {
		return new ScheduleTaskManager(handler, context);
	}
	
	public void executeAll() {
		Logger.log("[ScheduleTaskManager] execute, task size=" + taskList.size());
		for(Iterator iterator = taskList.iterator(); iterator.hasNext();) {
			Task task = (Task)iterator.next();
			try {
				// A throwable from one task's scheduling is swallowed, so the other tasks still
				// start.
				task.schedule();
			} catch(Throwable throwable) { }
		}
		
	}
}
