/*
 * Parses a flat table of setting rows into SetInfo entries and unpacks a float parameter block
 * into the single SettingParas held in paras. Init rebuilds the entry list on each call and keeps
 * only rows whose part id is below 20200421. getInfoCount and getSetInfo read that list, so Init
 * must run first. DB_SettingsParas reads the floats in a fixed positional order, so the caller's
 * array layout must match that order exactly. getParams returns the same paras instance that
 * DB_SettingsParas overwrites in place.
 */
package com.bradatra.viewer.model;

import android.content.SharedPreferences;

import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.utils.Log;

public class PreSettings {

	/**
	 * Number of strings per row in setting_part: part id, probe id, setting id, title and icon
	 * file.
	 */
	private final int COLUMN_COUMT_PART=5;
	private int settingInfoCount=0;
	private SetInfo[] infolist;
	public SettingParas paras=new SettingParas();
	public void Init(int setting_part_length,String[] setting_part,SharedPreferences prefs_update,int [] settingGID )
	{
    	// Integer division drops a trailing partial row; for example, 12 strings give 2 rows.
    	int part_len = setting_part.length/COLUMN_COUMT_PART;

		settingInfoCount = 0;
		// Sized for every row, but filtered rows leave trailing slots null, so only indices below
		// settingInfoCount are filled.
		infolist = new SetInfo[part_len];
		
		for(int i=0; i<part_len; i++)
		{
			SetInfo setInfo = new SetInfo();
			int j = 0;

			// Integer.valueOf throws NumberFormatException if a numeric column is not an integer
			// string.
			setInfo.partId     = Integer.valueOf(setting_part[i*COLUMN_COUMT_PART + j]); j++;

			setInfo.probeId    = Integer.valueOf(setting_part[i*COLUMN_COUMT_PART + j]); j++;

			setInfo.settingId   = Integer.valueOf(setting_part[i*COLUMN_COUMT_PART + j]); j++;
			setInfo.Name_title	= setting_part[i*COLUMN_COUMT_PART + j]; j++;
			setInfo.Name_icon_file = setting_part[i*COLUMN_COUMT_PART + j]; j++;

			// settingGID is indexed by row times five, so it must have at least 5*(part_len-1)+1
			// entries.
			setInfo.groupId = settingGID[i*COLUMN_COUMT_PART];
			if (setInfo.partId<20200421 )
			{
			
    			// Kept rows are packed from index 0, so a row's position can differ from its row
    			// number in setting_part.
    			infolist[settingInfoCount] = setInfo;	
    			
    			settingInfoCount += 1;
    			
    			// these parts only allow the first mode
    			if (setInfo.partId ==4213 || setInfo.partId ==4313||
    				setInfo.partId ==4413||setInfo.partId ==4713
    				)
    				{    					
    					 // The entry is already stored by reference, so this change still reaches
    					 // the list.
    					 setInfo.modeAllow[0]=true;setInfo.modeAllow[1]=false;setInfo.modeAllow[2]=false;setInfo.modeAllow[3]=false;   					
    					 setInfo.modeAllow[4]=false;
    				}
			}
			
		}
		Log.d(LelJNI.DEBUG_TAG, "probeId= 0x"+Integer.toHexString(setting_part_length)+", settingInfoCount= "+settingInfoCount);	
		Log.d(LelJNI.DEBUG_TAG, "LelJNI.LelGetBoardID():"+Integer.toHexString(LelJNI.LelGetBoardID()));
		// Masks the board id with 4 to keep only that single bit.
		Log.d(LelJNI.DEBUG_TAG, "LelJNI.LelGetBoardID():"+Integer.toHexString(LelJNI.LelGetBoardID()&4));
		
		
		
		
	}
	/**
	 * Reads 66 floats in order: 13 scalars, 12 TGC values, then 41 more. A shorter array throws
	 * ArrayIndexOutOfBoundsException, and paras.tgcArray needs at least 12 slots. Each (int) cast
	 * truncates toward zero, so 2.7 becomes 2.
	 */
	public void DB_SettingsParas( float[] setting_parameter)
	{
		//settings
		paras.comment ="";
		int index=0;		
		paras.depth = setting_parameter[index];index++;
		paras.freq = setting_parameter[index];index++;
		paras.freq_Harmonic = setting_parameter[index];index++;

		paras.gainBC = (int) setting_parameter[index];index++;
		paras.gainPW = (int) setting_parameter[index];index++;


		paras.enhancement = (int) setting_parameter[index];index++;
		paras.dr = (int) setting_parameter[index];index++;
		paras.grayMap = (int) setting_parameter[index];index++;
		


		paras.compound = (int) setting_parameter[index];index++;
		paras.frameRateB = setting_parameter[index];index++;

		paras.cycleNumB = setting_parameter[index];index++;
		paras.cycleNumB_THI = setting_parameter[index];index++;

		paras.tgcB = (int) setting_parameter[index];index++;
		
        for(int i=0; i<12; i++)
      	  {
			paras.tgcArray[i] = (int) setting_parameter[index];index++;
      	  }

        Log.i("xxcc", "paras.tgcArray= , "+paras.tgcArray[0]+", "+paras.tgcArray[1]+", "+paras.tgcArray[2]);
        Log.i("xxcc", "paras.tgcArray= , "+paras.tgcArray[3]+", "+paras.tgcArray[4]+", "+paras.tgcArray[5]);
        Log.i("xxcc", "paras.tgcArray= , "+paras.tgcArray[6]+", "+paras.tgcArray[7]+", "+paras.tgcArray[8]);
        Log.i("xxcc", "paras.tgcArray= , "+paras.tgcArray[9]+", "+paras.tgcArray[10]+", "+paras.tgcArray[11]);

		paras.scanline = (int) setting_parameter[index];index++;
		paras.beamformMethod = (int) setting_parameter[index];index++;
		paras.voltage = (int) setting_parameter[index];index++;
		paras.rx = setting_parameter[index];index++;

		paras.frameRateC = setting_parameter[index];index++;
		paras.cycleNumC = setting_parameter[index];index++;
		paras.noiseC = (int) setting_parameter[index];index++;
		paras.prf = setting_parameter[index];index++;
		paras.sensitivity = (int) setting_parameter[index];index++;
		paras.angleC = setting_parameter[index];index++;
		paras.persistence = (int) setting_parameter[index];index++;
		paras.tgcC = (int) setting_parameter[index];index++;
		paras.gainCtrl = (int) setting_parameter[index];index++;
		paras.ByPwr = (int) setting_parameter[index];index++;
		paras.VelocityRejH = (int) setting_parameter[index];index++;
		paras.colorWall = (int) setting_parameter[index];index++;
		paras.TXFreqC = setting_parameter[index];index++;

		paras.TXFreqPW = setting_parameter[index];index++;
		paras.logdPW = (int) setting_parameter[index];index++;
		paras.loggPW = (int) setting_parameter[index];index++;
		paras.prfPW = setting_parameter[index];index++;
		paras.cyclePW = setting_parameter[index];index++;
		paras.deciPW = (int) setting_parameter[index];index++;
		paras.gatePW = (int) setting_parameter[index];index++;
		paras.anglePW = (int) setting_parameter[index];index++;
		paras.ensemblePW = (int) setting_parameter[index];index++;

		paras.LogGama = setting_parameter[index];index++;
		paras.LogMin = setting_parameter[index];index++;
		paras.LogMax = setting_parameter[index];index++;
		paras.pseudoColorB = (int) setting_parameter[index];index++;

		paras.gainMMode = setting_parameter[index];index++;
		paras.logdMMode = setting_parameter[index];index++;
		paras.logdOffset = setting_parameter[index];index++;
		paras.prfMMode = setting_parameter[index];index++;
		paras.pseudoColorM = (int) setting_parameter[index];index++;

		paras.pseudoColorPW = (int) setting_parameter[index];index++; 
 		
		// index++ inside the brackets reads the current slot and then advances, the same as the
		// separate index++ used above.
		paras.lelEnableSpatialCompd=(int) setting_parameter[index++];
		paras.lelPersistenceSpatialCompd=(int) setting_parameter[index++];
		paras.lelEnableMultiFocus=(int) setting_parameter[index++];
		paras.lelPersistenceMultiFocus=(int) setting_parameter[index++];
		paras.lelMultiFocusDepthRatio=(int) setting_parameter[index++];
		
	}
	public int getInfoCount()
	{
		return settingInfoCount;
		
	}
	/**
	 * Valid range is 0 to getInfoCount()-1. Higher indices within the array return null, and a
	 * call before Init throws NullPointerException.
	 */
	public SetInfo getSetInfo(int collum)
	{
		return infolist[collum];
		
	}
	public SettingParas getParams()
	{
		return paras;
		
	}
	

	

}
