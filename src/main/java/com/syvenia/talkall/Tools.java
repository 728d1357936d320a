/*
 * Returns true only when external storage is in the MEDIA_MOUNTED state; every other state,
 * read-only included, gives false.
 */
package com.syvenia.talkall;

import android.os.Environment;

public class Tools {
    public static boolean hasSdcard(){
    	String state=Environment.getExternalStorageState();
    	if(state.equals(Environment.MEDIA_MOUNTED)){
    		return true;
    	}else{
    		return false;
    	}
    }
}
