/*
 * Task callbacks: load-finished flags, plus delete and state updates carrying a task id and type.
 */
package com.obrobex.im.interfaces;

/**新任务分配接受*/
public interface IIQForTaskInterface {
	void receiveIQForGetTask(boolean isLoadFinish);
	void receiveIQForGetTaskInSearchActivity(boolean isLoadFinish);

	void reveiveIQForDelTask(String tkid, String tkType);

	void reveiveIQForUpdateTaskState(String tkid, String tkType);
}
