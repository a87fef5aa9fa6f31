/*
 * Keeps exam records in an encrypted SQLite database reached through one shared SqliteHelper, with
 * a wide patientInfo table and a patientIndex table whose patientId points at a patientInfo row.
 * Many patientInfo columns are comma lists with one entry per image in imagePath, and an entry may
 * be a semicolon-separated burst. onUpgrade adds missing columns by position in sqColumn and fills
 * new per-image columns of existing rows with placeholder lists. Except on HUAWEI or HONOR
 * devices, it then drops repeated or missing images from every list. The other methods open the
 * database on demand for plain queries and writes keyed by _id.
 */
package com.bradatra.leltekultrasound.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.bradatra.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Subclass of the SQLCipher open helper, so the framework calls onCreate for a new file, onUpgrade
 * when the stored version is below DATABASE_VERSION and onDowngrade when it is above.
 */
public class SqliteHelper extends SQLiteOpenHelper {
    /**
     * Created lazily in getInstance and then shared by every caller for the life of the process.
     */
    private static SqliteHelper sInstance;
    private static final String DATABASE_NAME = "patientInfo.db";
    /**
     * Raising this number makes the open helper run onUpgrade on existing databases the next time
     * they are opened.
     */
    private static final int DATABASE_VERSION  = 51;
    /**
     * Passphrase handed to the SQLCipher helper in the constructor; the same value has to be used
     * on every open for the existing encrypted file to be read.
     */
    private static final String ENCRYPTION_PASSWORD = "REPLACE_WITH_DATABASE_PASSWORD";
    /**
     * Column names in the order onUpgrade relies on: a table with N columns is taken to already
     * hold the first N names, and only names from index N on are added, so new columns have to be
     * appended at the end of this array.
     */
    private static String[] sqColumn = { "_id", "MRN", "firstName", "lastName", "birthday", "date",
            "time", "startTime", "duration", "imagePath", "performedBy", "measureData", "ellipseData",
            "pixelSpacing", "sex", "rowsNum", "columnsNum", "ssid", "frameTime", "series", "instance",
            "accessionNumber", "stationName", "referringPhysician", "referringRecord", "indication",
            "scheduledStationName", "studyDescription", "polygonData", "bladderLeftData",
            "bladderRightData", "bladderVolumeData", "middleName", "fullName", "studyInstanceUID",
            "studyID", "specificCharacterSet", "pwInfoPath", "MVerticalMeasureData", "reviewReEditImagePath",
            "reviewReEditInfoPath", "institutionName", "scheduledProcedureStepDescription",
            "operator_user_id" };
    /**
     * Set only at the end of the HUAWEI/HONOR branch of onUpgrade; read through IsUpgraded and
     * cleared by resetUpgraded.
     */
    private boolean IsUpgradeDone = false;
    /**
     * Recomputed from Build.BRAND at the start of each onUpgrade; it decides whether the first
     * cursor stays open for the backfill and whether the duplicate-path cleanup runs.
     */
    private boolean IsHUAWEI = false;

    /**
     * Synchronized so that concurrent first calls create only one helper; the native sqlcipher
     * library is loaded just before that first construction, as the SQLCipher classes need it.
     */
    public static synchronized SqliteHelper getInstance( Context context ) {
        if( sInstance == null ) {
            System.loadLibrary( "sqlcipher" );
            sInstance = new SqliteHelper( context );
        }
        return sInstance;
    }

    /**
     * Private so that instances come only from getInstance; passes the database file name, the
     * passphrase and DATABASE_VERSION to the SQLCipher open helper.
     */
    private SqliteHelper( Context context ) {
        super( context, DATABASE_NAME, ENCRYPTION_PASSWORD, null, DATABASE_VERSION, 10, null, null, false );

    }

    @Override
    public void onCreate(SQLiteDatabase db ) {
        // Creates the same number of columns as sqColumn holds, so a fresh database never enters
        // the column-adding loop in onUpgrade; a column added here also has to be appended to
        // sqColumn.
        final String CREATE_TABLE_PATIENT_INFO = "CREATE TABLE IF NOT EXISTS patientInfo " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "MRN TEXT," +
                "firstName TEXT," +
                "lastName TEXT," +
                "birthday TEXT," +
                "date TEXT," +
                "time TEXT," +
                "duration INTEGER," +
                "startTime INTEGER," +
                "imagePath TEXT," +
                "performedBy TEXT," +
                "measureData TEXT," +
                "ellipseData TEXT," +
                "polygonData TEXT," +
                "pixelSpacing TEXT," +
                "sex TEXT," +
                "rowsNum TEXT," +
                "columnsNum TEXT," +
                "ssid TEXT," +
                "frameTime TEXT," +
                "series TEXT," +
                "instance TEXT," +
                "accessionNumber TEXT," +
                "stationName TEXT," +
                "referringPhysician TEXT," +
                "referringRecord TEXT," +
                "indication TEXT," +
                "scheduledStationName TEXT," +
                "studyDescription TEXT," +
                "bladderLeftData TEXT," +
                "bladderRightData TEXT," +
                "bladderVolumeData TEXT," +
                "middleName TEXT," +
                "fullName TEXT," +
                "studyInstanceUID TEXT," +
                "studyID TEXT," +
                "specificCharacterSet TEXT," +
                "pwInfoPath TEXT," +
                "MVerticalMeasureData TEXT," +
                "reviewReEditImagePath TEXT," +
                "reviewReEditInfoPath TEXT," +
                "institutionName TEXT," +
                "operator_user_id TEXT," +
                "scheduledProcedureStepDescription TEXT" +
                ");";
        db.execSQL( CREATE_TABLE_PATIENT_INFO );
        // Create table for index
        final String CREATE_TABLE_PATIENT_INDEX = "CREATE TABLE IF NOT EXISTS patientIndex (_id INTEGER PRIMARY KEY AUTOINCREMENT,patientId INTEGER);";
        // patientIndex rows carry a patientId that links back to a patientInfo row;
        // deleteIndexByParentId removes rows by this value.
        db.execSQL( CREATE_TABLE_PATIENT_INDEX );
    }

    /**
     * Reports whether a HUAWEI/HONOR upgrade finished in this process; it is false on every other
     * device, because only that branch sets the flag.
     */
    public boolean IsUpgraded(){
        return IsUpgradeDone;
    }

    /**
     * Clears the flag, so later checks report false until another upgrade sets it again.
     */
    public void resetUpgraded(){
        IsUpgradeDone = false;
    }

    /**
     * Runs in four steps. First it scans every row to record its _id, image count and burst sizes.
     * Next it adds the missing columns and fills the newly added per-image columns with
     * placeholder lists sized to each row's images. Finally, off HUAWEI/HONOR, it removes
     * duplicate or missing images. oldVersion and newVersion are unused, so the live column count
     * drives all the work.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion ) {
        String sql;
        Log.d("LesonoDEBUG","SQLiteDatabase onUpgrade");
        Cursor cursor1;
        Cursor cursor2;
        //Huawei method
        if(Build.BRAND.equalsIgnoreCase("HUAWEI") || Build.BRAND.equalsIgnoreCase("HONOR")) {
            IsHUAWEI = true;
        }else {
            IsHUAWEI = false;
        }

        Log.d("LesonoDEBUG","SQLiteDatabase onUpgrade IsHUAWEI:"+IsHUAWEI);
        // First scan: the column count tells how many sqColumn names already exist. The three
        // lists below are filled in row order, so index k in each refers to the k-th row returned.
        cursor1 = db.rawQuery("select * from patientInfo", null);
        int preColumnNum = cursor1.getColumnCount();
        List<Long> id_container = new ArrayList<>();
        List<Long> imgNum_container = new ArrayList<>();
        List<String> imgBurstNum_container = new ArrayList<>();
        // For imagePath "a.jpg;b.jpg;c.jpg,d.mp4" the row records 2 images and burst sizes "3,1".
        // An empty imagePath records 0 images and the marker "NA". That marker is never parsed,
        // because both generators return an empty string when the image count is 0.
        if(cursor1.getCount()>0) {
            while (cursor1.moveToNext()) {
                id_container.add(Long.valueOf(cursor1.getLong(cursor1.getColumnIndexOrThrow("_id"))));
                // Without this check an empty imagePath would split into one empty entry and count
                // as one image.
                if (!cursor1.getString(cursor1.getColumnIndexOrThrow("imagePath")).equals("")) {
                    List<String> imgPath = new ArrayList<>(Arrays.asList(cursor1.getString(cursor1.getColumnIndexOrThrow("imagePath")).split(",")));
                    imgNum_container.add(Long.valueOf(imgPath.size()));
                    String tempVal = "";
                    for(int i=0;i<imgPath.size();i++){
                        // Each comma entry is one image, and semicolons inside it separate the
                        // frames of a burst, so the number of pieces is that image's burst size.
                        List<String> tempPath = new ArrayList<>(Arrays.asList(imgPath.get(i).split(";")));
                        if(tempVal.length()>0){
                            tempVal = tempVal.concat(",").concat(""+tempPath.size());
                        }else{
                            tempVal = tempVal.concat(""+tempPath.size());
                        }
                    }
                    imgBurstNum_container.add(tempVal);
                } else {
                    imgNum_container.add(Long.valueOf(0));
                    imgBurstNum_container.add("NA");
                }
            }
        }
        // On HUAWEI/HONOR the cursor stays open and is walked again for the backfill; elsewhere it
        // is closed now and a fresh cursor is used later.
        if(!IsHUAWEI) {
            cursor1.close();
        }


        // Runs only when the table has fewer columns than sqColumn. The loop starts at the first
        // missing index: a 37-column table gets pwInfoPath through operator_user_id, which is
        // seven columns.
        if( preColumnNum < sqColumn.length ) {
            // Collects only the added columns that need one value per image in each existing row;
            // columns left out of it keep just their SQL default.
            List<String> columnNameList = new ArrayList<>();
            for(int i=preColumnNum; i < sqColumn.length; ++i ) {
                // Each branch issues one ALTER TABLE with a text default. Names also put into
                // columnNameList get a per-image placeholder list in the backfill below.
                if( sqColumn[i].equals( "measureData" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "ellipseData" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "pixelSpacing" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "sex" ) ) {
                    // sex gets a fixed default and is not backfilled per image.
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT 'Male';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "rowsNum" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "columnsNum" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "ssid" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "frameTime" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "series" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "instance" ) ) {
                    // instance gets a fixed six-entry default that is not sized to the row's image
                    // count, and it is not added to columnNameList.
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '0,0,0,0,0,0';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "accessionNumber" ) ) {
                    // accessionNumber and the patient and study text columns after it get an empty
                    // default and no backfill.
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "stationName" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "referringPhysician" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "referringRecord" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "indication" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "scheduledStationName" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "studyDescription" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "middleName" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "fullName" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "studyInstanceUID" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "studyID" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "specificCharacterSet" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "polygonData" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "bladderLeftData" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "bladderRightData" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "bladderVolumeData" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "pwInfoPath" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "MVerticalMeasureData" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "reviewReEditImagePath" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "reviewReEditInfoPath" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                    columnNameList.add(sqColumn[i]);
                }
                else if( sqColumn[i].equals( "institutionName" ) ) {
                    // institutionName and the two columns after it in sqColumn get an empty
                    // default and no backfill.
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "scheduledProcedureStepDescription" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }
                else if( sqColumn[i].equals( "operator_user_id" ) ) {
                    sql = "ALTER TABLE patientInfo ADD COLUMN " + sqColumn[i] + " TEXT DEFAULT '';";
                    db.execSQL( sql );
                }

            }
            // The backfill runs only if at least one per-image column was added. Each row gets a
            // ContentValues holding one placeholder list per such column.
            if(columnNameList.size()>=1){
                // Reuses the cursor from the first scan, which was opened before the ALTER TABLE
                // statements. It only steps through the same number of rows, while the values come
                // from the lists built during that scan.
                if(IsHUAWEI){
                    cursor1.moveToFirst();
                    int itemIdx=0;
                    if(cursor1.getCount()>0) {
                        // A do-while after moveToFirst handles the first row before advancing.
                        // itemIdx tracks the row's position in id_container, imgNum_container and
                        // imgBurstNum_container.
                        do {
                            ContentValues cv = new ContentValues();
                            for(int idx=0;idx<columnNameList.size();idx++){
                                // measureData, ellipseData, polygonData and the bladder, pw and
                                // vertical-measure lists get "N" per image: a row with 2 images
                                // gets "N,N", and a row with none gets "".
                                if(columnNameList.get(idx).equals("measureData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                }else if(columnNameList.get(idx).equals("ellipseData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                }else if(columnNameList.get(idx).equals("polygonData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("pixelSpacing")){
                                    // pixelSpacing uses "0_0" per image, so 3 images give
                                    // "0_0,0_0,0_0".
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0_0"));
                                } else if(columnNameList.get(idx).equals("rowsNum")){
                                    // Size, ssid and timing columns get "0" per image.
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                } else if(columnNameList.get(idx).equals("columnsNum")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                } else if(columnNameList.get(idx).equals("ssid")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                } else if(columnNameList.get(idx).equals("frameTime")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                } else if(columnNameList.get(idx).equals("series")){
                                    // series gets "100" per image.
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"100"));
                                } else if(columnNameList.get(idx).equals("bladderLeftData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("bladderRightData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("bladderVolumeData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("pwInfoPath")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("MVerticalMeasureData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("reviewReEditImagePath")){
                                    // The re-edit path columns follow the burst layout: with image
                                    // count 2 and burst sizes "3,1" the value is "N;N;N,N".
                                    cv.put(columnNameList.get(idx),
                                            generateMultiColumnValue(imgNum_container.get(itemIdx),imgBurstNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("reviewReEditInfoPath")){
                                    cv.put(columnNameList.get(idx),
                                            generateMultiColumnValue(imgNum_container.get(itemIdx),imgBurstNum_container.get(itemIdx),"N"));
                                } else{
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                }
                            }
                            // Rows are matched by the _id recorded in the first scan, not by the
                            // cursor's own row, so the cursor only serves to count rows.
                            db.update("patientInfo", cv, "_id=" + id_container.get(itemIdx), null);
                            itemIdx++;
                            // Builds a multi-line dump of the values, used only for the debug log.
                            Iterator<String> iterator = cv.keySet().iterator();
                            String output = "{\n";
                            while(iterator.hasNext()){
                                String key = iterator.next();
                                Object val = cv.get(key);
                                output = output + "    "+key+":"+val+"\n";
                            }
                            Log.d("LesonoDEBUG","SQLite IsHUAWEI cv:"+output+"}");
                        }while (cursor1.moveToNext());
                    }

                }else{
                    // Fresh query over the altered table. Like the HUAWEI branch it writes by
                    // position, so it relies on this query returning rows in the same order as the
                    // first scan.
                    cursor2 = db.rawQuery("select * from patientInfo", null);
                    if(cursor2.getCount()>0){
                        int itemIdx=0;
                        while(cursor2.moveToNext()){
                            ContentValues cv = new ContentValues();
                            for(int idx=0;idx<columnNameList.size();idx++){
                                if(columnNameList.get(idx).equals("measureData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                }else if(columnNameList.get(idx).equals("ellipseData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                }else if(columnNameList.get(idx).equals("polygonData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("pixelSpacing")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0_0"));
                                } else if(columnNameList.get(idx).equals("rowsNum")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                } else if(columnNameList.get(idx).equals("columnsNum")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                } else if(columnNameList.get(idx).equals("ssid")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                } else if(columnNameList.get(idx).equals("frameTime")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                } else if(columnNameList.get(idx).equals("series")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"100"));
                                } else if(columnNameList.get(idx).equals("bladderLeftData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("bladderRightData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("bladderVolumeData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("pwInfoPath")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("MVerticalMeasureData")){
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("reviewReEditImagePath")){
                                    cv.put(columnNameList.get(idx),
                                            generateMultiColumnValue(imgNum_container.get(itemIdx),imgBurstNum_container.get(itemIdx),"N"));
                                } else if(columnNameList.get(idx).equals("reviewReEditInfoPath")){
                                    cv.put(columnNameList.get(idx),
                                            generateMultiColumnValue(imgNum_container.get(itemIdx),imgBurstNum_container.get(itemIdx),"N"));
                                } else{
                                    cv.put(columnNameList.get(idx),
                                            generateColumnValue(imgNum_container.get(itemIdx),"0"));
                                }
                            }
                            // Same per-row update as the HUAWEI branch, keyed by the _id recorded
                            // for this position.
                            db.update("patientInfo", cv, "_id=" + id_container.get(itemIdx), null);
                            itemIdx++;
                            String output = "{\n";
                            for(String key : cv.keySet()){
                                Object val = cv.get(key);
                                output = output + "    "+key+":"+val+"\n";
                            }
                            Log.d("LesonoDEBUG","SQLite cv:"+output+"}");
                        }
                    }
                    // Closed here, because this cursor belongs only to the non-HUAWEI path.
                    cursor2.close();
                }
            }

        }

        // HUAWEI/HONOR devices end the upgrade here: the first cursor is finally closed, the done
        // flag is set, and the duplicate-path cleanup below is skipped.
        if(IsHUAWEI){
            Log.d("LesonoDEBUG","HUAWEI");
            cursor1.close();
            IsUpgradeDone = true;
            return;
        }

        // Remove duplicate and missing image entries from every exam
        Cursor cursor3 = db.rawQuery("select * from patientInfo", null);
        if(cursor3.getCount()>0) {
            int itemIdx=0;
            while(cursor3.moveToNext()) {
                // A null result means the row's lists need no change, so no update is written.
                HashMap<String, String> result = handlingDuplicatePaths(cursor3);
                if(result!=null){
                    ContentValues cv = new ContentValues();
                    // Every returned key is a patientInfo column name and every value a
                    // comma-joined list, so the map becomes the update directly.
                    for(Map.Entry e : result.entrySet()) {
                        cv.put(e.getKey().toString(), e.getValue().toString());
                        Log.d("LesonoDEBUG", "key:"+e.getKey().toString() + ",val:" + e.getValue().toString());
                    }
                    db.update("patientInfo", cv, "_id=" + id_container.get(itemIdx), null);
                }else{
                    Log.d("LesonoDEBUG","the exam has no repeat image");
                }
                Log.d("LesonoDEBUG","Exam ID:"+id_container.get(itemIdx)+"   -------------------------------------------------------------------------");
                itemIdx++;
            }
        }

        // Closed even when the table is empty.
        cursor3.close();
    }

    /**
     * Builds imgNum copies of val joined by commas, with no trailing comma: imgNum 3 and "N" give
     * "N,N,N". imgNum 0 gives an empty string to match a row with no images, and a negative count
     * also gives an empty string because the loop never runs.
     */
    public String generateColumnValue(long imgNum,String val){
        long i=0;
        String tempVal = "";
        if(imgNum==0){
            return "";
        }
        for(i=0;i<imgNum;i++){
            if(i==imgNum-1){
                tempVal = tempVal.concat(val);
            }else{
                tempVal = tempVal.concat(val).concat(",");
            }
        }
        return tempVal;
    }

    /**
     * Builds one group per comma entry of val, each entry being a burst size. A group holds that
     * many copies of tmpVal joined by semicolons, and groups are joined by commas: val "3,1" with
     * "N" gives "N;N;N,N". imgNum only guards the empty case, returning "" before val is parsed,
     * which keeps "NA" away from Integer.parseInt.
     */
    public String generateMultiColumnValue(long imgNum,String val,String tmpVal){

        int idx1=0;
        int idx2=0;
        String tempVal="";
        if(imgNum==0){
            return "";
        }
        List<String> burstNum = new ArrayList<>(Arrays.asList(val.split(",")));
        for(idx1=0;idx1<burstNum.size();idx1++){
            int burstId = Integer.parseInt(burstNum.get(idx1));
            // A burst size of 0 adds nothing for its group, and its comma is skipped as well.
            for(idx2=0;idx2<burstId;idx2++){
                if(idx2==burstId-1){
                    //last item in this group
                    if(idx1==burstNum.size()-1){
                        tempVal = tempVal.concat(tmpVal);
                    }else{
                        tempVal = tempVal.concat(tmpVal).concat(",");
                    }
                }else{
                    tempVal = tempVal.concat(tmpVal).concat(";");
                }
            }
        }
        Log.d("LesonoDEBUG","generateMultiColumnValue:"+tempVal);
        return tempVal;
    }

    /**
     * Makes no schema change on a downgrade and does not throw; its only call sets the version to
     * oldVersion, so no table or row is dropped here.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.setVersion(oldVersion);
    }

    /**
     * Returns the _id of one row with duration 0 for this operator_user_id, or -1 when there is
     * none; with several matches LIMIT 1 yields whichever row comes first. The operator id is
     * bound as a query argument rather than joined into the SQL text.
     */
    public long getCurrentId( String operator_user_id ) {
        SQLiteDatabase sqliteDatabase = getReadableDatabase();
        long empId = -1;
        String query = String.format( "SELECT %s FROM %s WHERE %s=0 AND %s=? LIMIT 1", "_id", "patientInfo", "duration", "operator_user_id" );
        Cursor c = sqliteDatabase.rawQuery( query, new String[]{ String.valueOf( operator_user_id ) } );
        if( c.getCount() > 0 ) {
            c.moveToFirst();
            int columnIndex = c.getColumnIndexOrThrow( "_id" );
            empId = c.getLong( columnIndex );
        }
        c.close();
        return empId;
    }

    /**
     * Returns the row id reported by insert for the new patientInfo row; keys in ins_value have to
     * be patientInfo column names.
     */
    public long insertInto( ContentValues ins_value ) {
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        long value_id = sqliteDatabase.insert( "patientInfo", null, ins_value );
        return value_id;
    }

    /**
     * Same as insertInto but for patientIndex, whose only writable column besides _id is
     * patientId.
     */
    public long insertIntoIndex( ContentValues ins_value ) {
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        long value_id = sqliteDatabase.insert( "patientIndex", null, ins_value );
        return value_id;
    }

    /**
     * Returns an open cursor over every patientInfo row and column, which the caller owns and has
     * to close; it opens the writable database although it only reads.
     */
    public Cursor selectAllData() {
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor c = sqliteDatabase.rawQuery( "select * from patientInfo", null );
        return c;
    }

    /**
     * Opens a full-table cursor only to read its column count, and closes it before returning.
     */
    public int getColumnCount() {
        SQLiteDatabase sqliteDatabase = getReadableDatabase();
        Cursor c = sqliteDatabase.rawQuery( "select * from patientInfo", null );
        int count = c.getColumnCount();
        c.close();
        return count;
    }

    /**
     * Returns an open cursor over all patientIndex rows, which the caller has to close.
     */
    public Cursor selectAllIndex() {
        SQLiteDatabase sqliteDatabase = getReadableDatabase();
        Cursor c = sqliteDatabase.rawQuery( "select * from patientIndex", null );
        return c;
    }

    /**
     * Cursor over the patientInfo row with this _id, empty if there is none. The id is placed in
     * the SQL as a quoted literal, and the INTEGER affinity of _id makes SQLite compare it as a
     * number. The caller closes the cursor.
     */
    public Cursor selectData( long value_id ) {
        SQLiteDatabase sqliteDatabase = getReadableDatabase();
        Cursor c = sqliteDatabase.rawQuery( "select * from patientInfo where _id='" + value_id + "'", null );
        return c;
    }

    /**
     * Same lookup as selectData on patientIndex; the returned cursor is left open for the caller
     * to close.
     */
    public Cursor selectIndex( long value_id ) {
        SQLiteDatabase sqliteDatabase = getReadableDatabase();
        Cursor c = sqliteDatabase.rawQuery( "select * from patientIndex where _id='" + value_id + "'", null );
        return c;
    }

    /**
     * Returns true when at least one row changed, and false when no row has this _id.
     */
    public boolean updateData( ContentValues upd_value, long value_id ) {
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        return sqliteDatabase.update( "patientInfo", upd_value, "_id=" + value_id, null ) > 0;
    }

    /**
     * Same as updateData but on patientIndex.
     */
    public boolean updateIndex( ContentValues upd_value, long value_id ) {
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        return sqliteDatabase.update( "patientIndex", upd_value, "_id=" + value_id, null ) > 0;
    }

    /**
     * Returns true only if a patientInfo row with this _id existed and was deleted; index rows
     * pointing at it are not touched here.
     */
    public boolean deleteData( long value_id ) {
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        return sqliteDatabase.delete( "patientInfo", "_id=" + value_id, null ) > 0;
    }

    /**
     * Deletes the patientIndex row with this _id, returning true if one was removed.
     */
    public boolean deleteIndex( long value_id ) {
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        return sqliteDatabase.delete( "patientIndex", "_id=" + value_id, null ) > 0;
    }

    /**
     * Removes every patientIndex row that points at the given patientInfo id, returning true if
     * any were removed.
     */
    public boolean deleteIndexByParentId( long parent_id ) {
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        return sqliteDatabase.delete( "patientIndex", "patientId=" + parent_id, null ) > 0;
    }

    /**
     * Joins list entries with the delimiter and no trailing delimiter: ["a","b"] with ',' gives
     * "a,b", and an empty list gives "".
     */
    private String listToString( List<String> list, char delimiter ) {
        StringBuilder result = new StringBuilder();
        for( int ii = 0; ii < list.size(); ii++ ) {
            if( ii == list.size() - 1 ) {
                result.append( list.get( ii ) );
            } else {
                result.append( list.get( ii ) ).append( delimiter );
            }
        }
        return result.toString();
    }

    /**
     * Works on the cursor's current row. imagePath and 18 other comma lists are parallel, so entry
     * i of each belongs to image i, except that date and time carry one extra leading entry for
     * the exam. Still images that repeat an earlier path or are not an existing file are removed
     * from every list at the same position. Returns the rebuilt lists keyed by column name, or
     * null when nothing changed.
     */
    private HashMap<String, String> handlingDuplicatePaths(Cursor cursor){

        String str1;

        HashMap<String, String> hashMap = new HashMap<>();
        // String.split drops trailing empty strings, so "a.jpg,b.jpg," yields two entries and a
        // value made only of commas yields none.
        List<String> imgPathList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("imagePath")).split(",")));
        Log.d("LesonoDEBUG","imgPathList.size():"+imgPathList.size());
        // A value such as "," splits to no entries, and an empty or blank value to one blank
        // entry; both mean no images, so the row is left alone.
        if(imgPathList.size()==0){
            // nothing need to do.
            return null;
        }else if(imgPathList.size()==1){
            if(imgPathList.get(0).trim().length()==0){
                return null;
            }
        }

        // date holds the exam date first and then one date per image, e.g. "D0,D1,D2" for two
        // images; removing the head lines up index i with image i.
        List<String> imgDateList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("date")).split(",")));
        //the first element is the exam date, kept aside and put back afterwards.
        String tmpDay = imgDateList.get(0);
        imgDateList.remove(0);

        List<String> imgTimeList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("time")).split(",")));
        //the first element is the exam time, kept aside and put back afterwards.
        String tmpTime = imgTimeList.get(0);
        imgTimeList.remove(0);

        // Each list here needs at least as many entries as imgPathList, because the loop advances
        // all iterators together and next() on a shorter list throws.
        List<String> measureDataList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("measureData")).split(",")));
        List<String> ellipseDataList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("ellipseData")).split(",")));
        List<String> polygonDataList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("polygonData")).split(",")));
        List<String> bladderLeftDataList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("bladderLeftData")).split(",")));
        List<String> bladderRightDataList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("bladderRightData")).split(",")));
        List<String> bladderVolumeDataList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("bladderVolumeData")).split(",")));
        List<String> MVerticalMeasureDataList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("MVerticalMeasureData")).split(",")));
        List<String> pixelSpacingList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("pixelSpacing")).split(",")));
        List<String> rowsNumList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("rowsNum")).split(",")));
        List<String> columnsNumList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("columnsNum")).split(",")));
        List<String> ssidList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("ssid")).split(",")));
        List<String> frameTimeList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("frameTime")).split(",")));
        List<String> seriesList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("series")).split(",")));
        List<String> pwInfoList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("pwInfoPath")).split(",")));
        List<String> reviewReEditImageList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("reviewReEditImagePath")).split(",")));
        List<String> reviewReEditInfoList = new ArrayList<>(Arrays.asList(cursor.getString(
                cursor.getColumnIndexOrThrow("reviewReEditInfoPath")).split(",")));

        Iterator<String> iterator1 = imgPathList.iterator();
        Iterator<String> iterator2 = imgDateList.iterator();
        Iterator<String> iterator3 = imgTimeList.iterator();
        Iterator<String> iterator4 = measureDataList.iterator();
        Iterator<String> iterator5 = ellipseDataList.iterator();
        Iterator<String> iterator6 = polygonDataList.iterator();
        Iterator<String> iterator7 = bladderLeftDataList.iterator();
        Iterator<String> iterator8 = bladderRightDataList.iterator();
        Iterator<String> iterator9 = bladderVolumeDataList.iterator();
        Iterator<String> iterator10 = MVerticalMeasureDataList.iterator();
        Iterator<String> iterator11 = pixelSpacingList.iterator();
        Iterator<String> iterator12 = rowsNumList.iterator();
        Iterator<String> iterator13 = columnsNumList.iterator();
        Iterator<String> iterator14 = ssidList.iterator();
        Iterator<String> iterator15 = frameTimeList.iterator();
        Iterator<String> iterator16 = seriesList.iterator();
        Iterator<String> iterator17 = pwInfoList.iterator();
        Iterator<String> iterator18 = reviewReEditImageList.iterator();
        Iterator<String> iterator19 = reviewReEditInfoList.iterator();
        // Holds each kept still-image path wrapped in commas, e.g. ",a.jpg,,b.jpg,", so a lookup
        // for ",a.jpg," matches a whole path only, not a longer path ending in the same text.
        StringBuilder image_quick_list = new StringBuilder();

        boolean checkTransformation = false;
        // Each pass advances all 19 iterators by one so they stay on the same image, and any
        // removal goes through every iterator for the same reason.
        while (iterator1.hasNext()) {
            str1 = iterator1.next();
            iterator2.next();
            iterator3.next();

            iterator4.next();
            iterator5.next();
            iterator6.next();
            iterator7.next();
            iterator8.next();
            iterator9.next();
            iterator10.next();
            iterator11.next();
            iterator12.next();
            iterator13.next();
            iterator14.next();
            iterator15.next();
            iterator16.next();
            iterator17.next();
            iterator18.next();
            iterator19.next();

            // Videos ending in .mp4 and burst entries containing ';' are neither checked for
            // duplicates nor checked on disk.
            if(str1.endsWith(".mp4") || str1.contains(";")){
                // videos and burst entries are kept as they are
            }else{
                // A repeat of an earlier recorded path is dropped from all lists:
                // "a.jpg,b.jpg,a.jpg" keeps positions 0 and 1 and drops position 2.
                if (image_quick_list.indexOf("," + str1 + ",") > -1) {
                    iterator1.remove();
                    iterator2.remove();
                    iterator3.remove();
                    iterator4.remove();
                    iterator5.remove();
                    iterator6.remove();
                    iterator7.remove();
                    iterator8.remove();
                    iterator9.remove();
                    iterator10.remove();
                    iterator11.remove();
                    iterator12.remove();
                    iterator13.remove();
                    iterator14.remove();
                    iterator15.remove();
                    iterator16.remove();
                    iterator17.remove();
                    iterator18.remove();
                    iterator19.remove();
                    checkTransformation = true;
                } else {
                    // The path is recorded before the file check, so a later repeat of a missing
                    // file is also treated as a duplicate.
                    image_quick_list.append("," + str1 + ",");
                    File iFile = new File(str1);
                    // An existing regular file is kept; otherwise the entry is removed from every
                    // list, just like a duplicate.
                    if( iFile.isFile() ) {
                        continue;
                    }
                    iterator1.remove();
                    iterator2.remove();
                    iterator3.remove();
                    iterator4.remove();
                    iterator5.remove();
                    iterator6.remove();
                    iterator7.remove();
                    iterator8.remove();
                    iterator9.remove();
                    iterator10.remove();
                    iterator11.remove();
                    iterator12.remove();
                    iterator13.remove();
                    iterator14.remove();
                    iterator15.remove();
                    iterator16.remove();
                    iterator17.remove();
                    iterator18.remove();
                    iterator19.remove();
                    checkTransformation = true;
                }
            }
        }

        // A trailing comma in imagePath means split dropped an empty last image. Any parallel list
        // with exactly one entry more than the remaining paths loses its last entry, so the
        // lengths match again. IPaths is not empty here, since an empty value returned null above.
        String IPaths = cursor.getString(cursor.getColumnIndexOrThrow("imagePath"));
        if(IPaths.substring(IPaths.length()-1).equals(",")){
            Log.d("LesonoDEBUG"," imagePath 處理最後一筆為空: "+IPaths);
            int imgPathListSize = imgPathList.size();
            if(imgPathListSize==imgDateList.size()-1 ){
                imgDateList.remove(imgDateList.size()-1);
            }
            if(imgPathListSize==imgTimeList.size()-1 ){
                imgTimeList.remove(imgTimeList.size()-1);
            }
            if(imgPathListSize==measureDataList.size()-1 ){
                measureDataList.remove(measureDataList.size()-1);
            }
            if(imgPathListSize==ellipseDataList.size()-1 ){
                ellipseDataList.remove(ellipseDataList.size()-1);
            }
            if(imgPathListSize==polygonDataList.size()-1 ){
                polygonDataList.remove(polygonDataList.size()-1);
            }
            if(imgPathListSize==bladderLeftDataList.size()-1 ){
                bladderLeftDataList.remove(bladderLeftDataList.size()-1);
            }
            if(imgPathListSize==bladderRightDataList.size()-1 ){
                bladderRightDataList.remove(bladderRightDataList.size()-1);
            }
            if(imgPathListSize==bladderVolumeDataList.size()-1 ){
                bladderVolumeDataList.remove(bladderVolumeDataList.size()-1);
            }
            if(imgPathListSize==MVerticalMeasureDataList.size()-1 ){
                MVerticalMeasureDataList.remove(MVerticalMeasureDataList.size()-1);
            }
            if(imgPathListSize==pixelSpacingList.size()-1 ){
                pixelSpacingList.remove(pixelSpacingList.size()-1);
            }
            if(imgPathListSize==rowsNumList.size()-1 ){
                rowsNumList.remove(rowsNumList.size()-1);
            }
            if(imgPathListSize==columnsNumList.size()-1 ){
                columnsNumList.remove(columnsNumList.size()-1);
            }
            if(imgPathListSize==ssidList.size()-1 ){
                ssidList.remove(ssidList.size()-1);
            }
            if(imgPathListSize==frameTimeList.size()-1 ){
                frameTimeList.remove(frameTimeList.size()-1);
            }
            if(imgPathListSize==seriesList.size()-1 ){
                seriesList.remove(seriesList.size()-1);
            }
            if(imgPathListSize==pwInfoList.size()-1 ){
                pwInfoList.remove(pwInfoList.size()-1);
            }
            if(imgPathListSize==reviewReEditImageList.size()-1 ){
                reviewReEditImageList.remove(reviewReEditImageList.size()-1);
            }
            if(imgPathListSize==reviewReEditInfoList.size()-1 ){
                reviewReEditInfoList.remove(reviewReEditInfoList.size()-1);
            }
            // The trailing comma itself counts as a change to store, so the row is rewritten even
            // if no image was removed.
            checkTransformation = true;
        }

        // Puts the exam date and time back at the head; with no images left they become the only
        // entries.
        if(imgPathList.size()==0){
            imgDateList.add(tmpDay);
            imgTimeList.add(tmpTime);
        }else {
            imgDateList.add(0,tmpDay);
            imgTimeList.add(0,tmpTime);
        }

        // Every list is rejoined with commas and stored under its column name, so the update
        // rewrites all 19 columns even when only one changed.
        hashMap.put("imagePath"   ,listToString(imgPathList   ,','));
        hashMap.put("date"        ,listToString(imgDateList   ,','));
        hashMap.put("time"        ,listToString(imgTimeList   ,','));
        hashMap.put("measureData" ,listToString(measureDataList,','));
        hashMap.put("ellipseData" ,listToString(ellipseDataList,','));
        hashMap.put("polygonData" ,listToString(polygonDataList,','));
        hashMap.put("bladderLeftData" ,listToString(bladderLeftDataList   ,','));
        hashMap.put("bladderRightData" ,listToString(bladderRightDataList   ,','));
        hashMap.put("bladderVolumeData" ,listToString(bladderVolumeDataList   ,','));
        hashMap.put("MVerticalMeasureData" ,listToString(MVerticalMeasureDataList   ,','));
        hashMap.put("pixelSpacing",listToString(pixelSpacingList,','));
        hashMap.put("rowsNum"     ,listToString(rowsNumList     ,','));
        hashMap.put("columnsNum"  ,listToString(columnsNumList  ,','));
        hashMap.put("ssid"        ,listToString(ssidList        ,','));
        hashMap.put("frameTime"   ,listToString(frameTimeList   ,','));
        hashMap.put("series"      ,listToString(seriesList      ,','));
        hashMap.put("pwInfoPath"  ,listToString(pwInfoList,','));
        hashMap.put("reviewReEditImagePath"  ,listToString(reviewReEditImageList,','));
        hashMap.put("reviewReEditInfoPath"  ,listToString(reviewReEditInfoList,','));

        Log.d("LesonoDEBUG","imgPathList:"+imgPathList.size());
        Log.d("LesonoDEBUG","imgDateList:"+imgDateList.size());
        Log.d("LesonoDEBUG","imgTimeList:"+imgTimeList.size());
        Log.d("LesonoDEBUG","measureDataList:"+measureDataList.size());
        Log.d("LesonoDEBUG","ellipseDataList:"+ellipseDataList.size());
        Log.d("LesonoDEBUG","bladderLeftDataList:"+bladderLeftDataList.size());
        Log.d("LesonoDEBUG","bladderRightDataList:"+bladderRightDataList.size());
        Log.d("LesonoDEBUG","bladderVolumeDataList:"+bladderVolumeDataList.size());
        Log.d("LesonoDEBUG","MVerticalMeasureDataList:"+MVerticalMeasureDataList.size());
        Log.d("LesonoDEBUG","pixelSpacingList:"+pixelSpacingList.size());
        Log.d("LesonoDEBUG","rowsNumList:"+rowsNumList.size());
        Log.d("LesonoDEBUG","columnsNumList:"+columnsNumList.size());
        Log.d("LesonoDEBUG","ssidList:"+ssidList.size());
        Log.d("LesonoDEBUG","frameTimeList:"+frameTimeList.size());
        Log.d("LesonoDEBUG","seriesList:"+seriesList.size());
        Log.d("LesonoDEBUG","pwInfoList:"+pwInfoList.size());
        Log.d("LesonoDEBUG","reviewReEditImageList:"+reviewReEditImageList.size());
        Log.d("LesonoDEBUG","reviewReEditInfoList:"+reviewReEditInfoList.size());

        Log.d("LesonoDEBUG","polygonDataList:" + polygonDataList.size());

        // null tells onUpgrade to skip the update for this row.
        return checkTransformation ? hashMap : null;
    }
}
