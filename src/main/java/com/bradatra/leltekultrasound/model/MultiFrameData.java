/*
 * Collects string values for a multi-frame record in ten indexed slots, where each slot starts
 * empty and repeated values for the same slot are joined with semicolons. Adding to slot 0 also
 * counts frames, and Clear resets both the count and the slots.
 */
package com.bradatra.leltekultrasound.model;

import java.util.ArrayList;

public class MultiFrameData {
	public final int MULTI_FRAME_IMAGES_PATH = 0;
	public final int MULTI_DATE = 1;
	public final int MULTI_TIME = 2;
	public final int MULTI_PIXEL_SPACING = 3;
	public final int MULTI_ROW_NUM = 4;
	public final int MULTI_COL_NUM = 5;
	public final int MULTI_SSID = 6;
	public final int MULTI_FRAME_TIME = 7;
	public final int MULTI_SERIES = 8;
	public final int MULTI_PW_Info = 9;
	private ArrayList<String> mMultiFrameDataItem;
	private int mTotal_frames = 0;
	
	public MultiFrameData() {
        if (mMultiFrameDataItem == null) {
        	mMultiFrameDataItem = new ArrayList<String>();
        	// Ten slots match the indices 0 to 9 of the constants above; any other index throws on
        	// get or set.
        	for (int i = 0; i < 10; i++) {
        		mMultiFrameDataItem.add("");
        	}
        }
	}
	
	public void Clear() {
		mTotal_frames = 0;
		mMultiFrameDataItem.clear();
    	for (int i = 0; i < 10; i++) {
    		mMultiFrameDataItem.add("");
    	}
	}
	
	public void addItem(int item, String value) {
		// Each value added to slot 0 counts as one frame.
		if (item == 0)
			mTotal_frames++;
		
		if (mMultiFrameDataItem.get(item).length() == 0) {
			mMultiFrameDataItem.set(item, value);
		} else {
			// Adding "a" then "b" to one slot yields "a;b".
			mMultiFrameDataItem.set(item, mMultiFrameDataItem.get(item).concat(";").concat(value));
		}
	}
	
	public String getItem(int item) {
		return mMultiFrameDataItem.get(item);
	}
	
	public int getTotalFrames() {
		return mTotal_frames;
	}

}
