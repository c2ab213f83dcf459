/*
 * Holds one step: its position, an associated class, a Chinese and an English name, and links to a
 * parent step and a following step, so steps can be chained through getNextTask.
 */
package cn.com.selmelin.android.wskh.common;

public class StepTask {
	
	/**
	 * Set only through setIndex; nothing here keeps it in line with the step's place in the chain.
	 */
	private int index;
	
	private Class<?> cls;

	private String stepCHName;

	private String stepEnName;
	
	private StepTask parentTask;
	
	private StepTask nextTask;
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Class<?> getCls() {
		return cls;
	}

	public void setCls(Class<?> cls) {
		this.cls = cls;
	}

	public String getStepCHName() {
		return stepCHName;
	}

	public void setStepCHName(String stepCHName) {
		this.stepCHName = stepCHName;
	}

	
	public String getStepEnName() {
		return stepEnName;
	}

	public void setStepEnName(String stepEnName) {
		this.stepEnName = stepEnName;
	}

	public StepTask getParentTask() {
		return parentTask;
	}

	public void setParentTask(StepTask parentTask) {
		this.parentTask = parentTask;
	}

	public StepTask getNextTask() {
		return nextTask;
	}

	public void setNextTask(StepTask nextTask) {
		this.nextTask = nextTask;
	}
}
