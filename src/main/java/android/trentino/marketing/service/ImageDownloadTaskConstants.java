/*
 * Numbers the image download sections 0 to 5, with TOT_TASKS counting them, and maps each code to
 * a short name.
 */
package android.trentino.marketing.service;

public class ImageDownloadTaskConstants {

	public static final int TASK_CATEGORIES = 0;
	public static final int TASK_TO_SEE = 1;
	public static final int TASK_TO_EAT = 2;
	public static final int TASK_TO_DO = 3;
	public static final int TASK_EVENT = 4;
	public static final int TASK_TO_SLEEP = 5;
	public static final int TOT_TASKS = 6;

	/**
	 * Returns null for any code outside 0 to 5, including TOT_TASKS.
	 */
	public static String toString(int taskCode) {

		String s = null;

		switch (taskCode) {
		case TASK_CATEGORIES:
			// TASK_CATEGORIES maps to allSections, a name unlike its constant.
			s = "allSections";
			break;
		case TASK_TO_EAT:
			s = "toEat";
			break;
		case TASK_TO_SEE:
			s = "toSee";
			break;
		case TASK_TO_SLEEP:
			s = "toSleep";
			break;
		case TASK_TO_DO:
			s = "toDo";
			break;
		case TASK_EVENT:
			s = "event";
			break;
		}

		return s;

	}
}
