/*
 * Lets an activity receive an update notification as a map of values; StrangerActivity answers by
 * reloading its list.
 */
package com.syvenia.talkall;

import java.util.HashMap;

public interface UpdateNotify {
	
	abstract void doSomething(HashMap<String,Object> notify);

}
