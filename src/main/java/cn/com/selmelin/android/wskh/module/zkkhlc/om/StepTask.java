/*
 * Node in a chain of steps: each task holds a Class reference, two step names, and links to its
 * parent and next task. The setters do no checks, so setNextTask does not set the other task's
 * parent and callers must keep both links consistent.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.om;

public class StepTask {

	private Class<?> cls;
	
	private String stepCHName;
	private String stepEnName;
	
	private StepTask parentTask;
	private StepTask nextTask;
	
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
	public String getStepEnName(){
		return this.stepEnName;
	}
	public void setStepEnName(String enName){
		this.stepEnName = enName;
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
