/*
 * Empty default implementation of the task callbacks; subclasses override only the load, delete or
 * state-update events they handle.
 */
package com.obrobex.im.interfaces;

public class IIQForTaskAbatract implements IIQForTaskInterface{

	@Override
	public void receiveIQForGetTask(boolean isLoadFinish) {
	}

	@Override
	public void receiveIQForGetTaskInSearchActivity(boolean isLoadFinish) {
		
	}

	@Override
	public void reveiveIQForDelTask(String tkid, String tkType) {
		
	}

	@Override
	public void reveiveIQForUpdateTaskState(String tkid, String tkType) {
		
	}
}
