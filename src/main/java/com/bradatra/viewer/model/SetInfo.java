/*
 * Holds one setting row's names and ids plus a five-flag mode mask that starts fully enabled.
 */
package com.bradatra.viewer.model;

public class SetInfo {
	public String Name_title ="";
	public String Name_icon_file = "";
	
	public int settingId=0;    
	public int probeId=0x2f;
	
	public int partId = 0;     
	
	public int groupId = 0;
	/**
	 * One flag per mode index, 0 to 4.
	 */
	public boolean[] modeAllow={true,true,true,true,true};
	public SetInfo(String theName_title, String theName_icon_file) {
		Name_title = theName_title;	
		Name_icon_file = theName_icon_file;
	}
	public SetInfo() {

	}	

}
