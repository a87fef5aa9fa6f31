package com.bradatra.viewer.model;

/**
 * Scan parameters of one preset, as PreSettings.DB_SettingsParas reads them from the settings
 * database row. Fields filled through an (int) cast there are int, the others keep the row's
 * float.
 */
public class SettingParas {
	public String comment = "";
	public boolean mirrorOn = false;

	// B mode
	public float depth;
	public float freq;
	public float freq_Harmonic;
	public int gainBC;
	public int gainPW;
	public int enhancement;
	public int dr;
	public int grayMap;
	public int compound;
	public float frameRateB;
	public float cycleNumB;
	public float cycleNumB_THI;
	public int tgcB;
	/**
	 * The twelve TGC points.
	 */
	public int[] tgcArray = new int[12];
	public int scanline;
	public int beamformMethod;
	public int voltage;
	public float rx;

	// C mode
	public float frameRateC;
	public float cycleNumC;
	public int noiseC;
	public float prf;
	public int sensitivity;
	public float angleC;
	public int persistence;
	public int tgcC;
	public int gainCtrl;
	public int ByPwr;
	public int VelocityRejH;
	public int colorWall;
	public float TXFreqC;

	// PW mode
	public float TXFreqPW;
	public int logdPW;
	public int loggPW;
	public float prfPW;
	public float cyclePW;
	public int deciPW;
	public int gatePW;
	public int anglePW;
	public int ensemblePW;

	public float LogGama;
	public float LogMin;
	public float LogMax;
	public int pseudoColorB;

	// M mode
	public float gainMMode;
	public float logdMMode;
	public float logdOffset;
	public float prfMMode;
	public int pseudoColorM;

	public int pseudoColorPW;

	public int lelEnableSpatialCompd;
	public int lelPersistenceSpatialCompd;
	public int lelEnableMultiFocus;
	public int lelPersistenceMultiFocus;
	public int lelMultiFocusDepthRatio;
}
