/*
 * Reads a SQLite database that ships in the app's assets and returns query results as JSON. Each
 * new DBAdapter runs the nested helper's createDataBase, which deletes the local copy and writes
 * the asset file to the app's database path. open() then opens that file read-write into the
 * static db field. Every query method reads through that static field, so open() must run before
 * any query, and all adapter instances share one handle. Each query method catches any exception
 * and returns null instead of throwing, so callers see null both for a failed query and for a
 * missing row that makes getString throw.
 */
package com.mobile.astana;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBAdapter {
    final Context context;

    DatabaseHelper DBHelper;
    /**
     * Static, so the handle opened through one adapter is the one every adapter queries and the
     * one close() releases; it stays null until open() runs.
     */
    static SQLiteDatabase db;

    public DBAdapter(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
        // Runs on every construction, so each new adapter throws away the local database file,
        // with anything written to it, and copies the asset again.
        DBHelper.createDataBase();

    }

   /**
    * onCreate and onUpgrade are empty because the tables arrive in the copied asset file; the
    * helper supplies the database path and creates the file the copy overwrites.
    */
   private static class DatabaseHelper extends SQLiteOpenHelper
    {

       static final String DATABASE_NAME = "astana.db";
       static final int DATABASE_VERSION = 1;
       /**
        * Static and overwritten by each helper constructor; it is the path that copyDataBase
        * writes to and openDataBase opens.
        */
       static String DB_PATH = "";
       private Context hContext = null;

       DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            hContext = context;
            DB_PATH = hContext.getDatabasePath(DATABASE_NAME).getPath();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

       @Override
       public synchronized void close() {
           // Closes the shared handle that openDataBase stored in the outer class's static field,
           // then lets the base class close any database it opened through getReadableDatabase.
           if (db != null) {
               db.close();
           }
           super.close();
       }

        // Always replaces the local database with a fresh copy from the assets
        public void createDataBase(){

            // Deleting first means checkDataBase normally finds no file, so the copy runs on every
            // start; if delete fails, the old file stays and no copy is made.
            File dbFile = new File(DB_PATH);
            if (dbFile.exists()){
            	dbFile.delete();
            }

		boolean dbExist = checkDataBase();
		if(!dbExist){
       		   // Makes the base class create a database file at DB_PATH, so the file exists before
       		   // copyDataBase overwrites it.
       		   getReadableDatabase();
			
			try {   
			      // A failed copy is passed on, so openDb reports it instead of opening an empty or
			      // partly written file.
			      copyDataBase();  
			} 
			catch (IOException e) {   
				throw new SQLException("Error copying database", e);
			}
		}
	}

	private boolean checkDataBase()
	{
		File dbFile = new File(DB_PATH);
		return dbFile.exists();
	}

	/**
	 * Copies the asset in 1 KB chunks over the file at DB_PATH; FileOutputStream truncates the
	 * file first, so no bytes of the placeholder database remain after the copy.
	 */
	private void copyDataBase() throws IOException
	{
		// Open the bundled asset db as the input stream
		InputStream externalDbStream=hContext.getAssets().open(DATABASE_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH;

		// Open the empty db as the output stream
		OutputStream localDbStream = new FileOutputStream(outFileName);	

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		 int length;
		try {
			 // read returns -1 at end of stream, which ends the loop; a read of 0 bytes would also
			 // end it.
			 while ((length = externalDbStream.read(buffer)) > 0)
			{
				 localDbStream.write(buffer, 0, length);
			}
		} finally {
			// Close the streams, also when the copy fails
			localDbStream.close();
			externalDbStream.close();
		}
	}

	/**
	 * Opens the copied file directly by path rather than through the helper and stores the handle
	 * in the outer class's static db, which the query methods read.
	 */
	public void openDataBase() throws SQLException
	{ 
		// Open the database

  		db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
	}
	
 }

    //---opens the database---
    public void open() throws SQLException
    {
    	DBHelper.openDataBase();
    }

    //---closes the database---   
    public void close() 
    {
        DBHelper.close();
    }

    /**
     * Builds one organization's full record. If no row matches, moveToFirst leaves the cursor with
     * no current row, getString throws, and the method returns null.
     */
    public JSONObject getOrganizationById(String _id) {
    	JSONObject organization;
    	try {
	    	Cursor cr = db.rawQuery("select * from Organizations where _id = ?", 
	    			new String[] {_id});
	    	
	    	cr.moveToFirst();
	    	organization = new JSONObject();
	    	organization.put("id", cr.getString(cr.getColumnIndex("_id")));
	    	organization.put("name", cr.getString(cr.getColumnIndex("name")));
	    	organization.put("tel", cr.getString(cr.getColumnIndex("tel")));
	    	organization.put("description", cr.getString(cr.getColumnIndex("description")));
	    	organization.put("address", cr.getString(cr.getColumnIndex("address")));
	    	organization.put("workHours", cr.getString(cr.getColumnIndex("workHours")));
	    	organization.put("email", cr.getString(cr.getColumnIndex("email")));
	    	organization.put("LonLat", cr.getString(cr.getColumnIndex("LonLat")));
	    	cr.close();
    	} catch (Exception e) {
        	organization = null;    		
    	}
    	return organization;
    }

    /**
     * Rows are sorted by vip descending, then by name. An unmatched category gives an empty array,
     * not null. vip is read with getString, so a stored 1 reaches JSON as "1".
     */
    public JSONArray getOrganizations(String category) {
    	JSONArray array;
    	try {
	    	Cursor cr = db.rawQuery("select _id, name, tel, address, LonLat, vip from Organizations where main_category = ? order by vip DESC, name", 
	    			new String[] {category});
	
	    	array = new JSONArray();
	
	    	while (cr.moveToNext()) {
		    	JSONObject retJson = new JSONObject();
	            retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
	            retJson.put("name", cr.getString(cr.getColumnIndex("name")));
	            retJson.put("address", cr.getString(cr.getColumnIndex("address")));
	            retJson.put("tel", cr.getString(cr.getColumnIndex("tel")));
	            retJson.put("vip", cr.getString(cr.getColumnIndex("vip")));
	            retJson.put("LonLat", cr.getString(cr.getColumnIndex("LonLat")));
	
	            array.put(retJson);
	    	}
	    	cr.close();
    	} catch (Exception e) {
        	array = null;    		
    	}
    	return array;
    }
    
    public JSONArray getOrgCategories(String parentId) {
    	JSONArray array;
    	try {
       // A caller passing "" gets the categories whose parentCategory is "0". A null parentId
       // throws here, and the method returns null.
       if(parentId.length() == 0) parentId = "0";

    	Cursor cr = db.rawQuery("select * from OrganizationsCategories where parentCategory = ? order by name",
    			new String[] {parentId});

    	array = new JSONArray();

    	while (cr.moveToNext()) {
	    	JSONObject retJson = new JSONObject();
            retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
            retJson.put("name", cr.getString(cr.getColumnIndex("name")));
            array.put(retJson);
    	}
    	cr.close();
    	} catch (Exception e) {
        	array = null;
    	}
    	return array;
    }

    /**
     * Returns the name of the category with this _id. If no row matches, getString throws and the
     * result is null. The log calls reread the same row and do not change the result.
     */
    public String getOrgCategoryName(String id) {
    	String name;
    	try {
        	Log.i("PLUGIN", "getOrgCategoryName selection started, id " + id);

    	Cursor cr = db.rawQuery("select name from OrganizationsCategories where _id = ?",
    			new String[] {id});
    	cr.moveToFirst();
    	name = cr.getString(0);
		Log.i("PLUGIN", "Total rows selected: " + cr.getCount() + ", Current position: " + cr.getPosition());
		Log.i("PLUGIN", "name: " + cr.getString(0));
    	cr.close();
    	} catch (Exception e) {
    		name = null;
    	}
    	return name;
    }

    /**
     * Returns "" when no organization matches, since the loop never runs. If several rows match,
     * the loop keeps the main_category of the last one.
     */
    public String getOrgParentCategoryId(String orgId) {
    	String categoryId;
    	try {
		Log.i("PLUGIN", "Selecting OrgCategoryId, id: " + orgId);
    		Cursor cr = db.rawQuery("SELECT main_category from Organizations WHERE _id = ?", new String[] {orgId});
    		Log.i("PLUGIN", "Total rows selected: " + cr.getCount() + ", Current position: " + cr.getPosition());
    		categoryId = "";
    		while (cr.moveToNext()) {
    			categoryId = cr.getString(cr.getColumnIndex("main_category"));
    		}
    		cr.close();
    	} catch (Exception e) {
    		categoryId = null;
    	}
    	return categoryId;
    }
    

    /**
     * The query has no ORDER BY, so the entries come back in whatever order SQLite returns them.
     */
    public JSONArray getMenuCategories(String parentMenu) {
    	JSONArray array;
    	try {
    		Cursor cr = db.rawQuery("SELECT * FROM MenuCategories WHERE parentMenu = ?", new String[] {parentMenu});
        	array = new JSONArray();
        	while (cr.moveToNext()) {
    	    	JSONObject retJson = new JSONObject();
                retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
                retJson.put("name", cr.getString(cr.getColumnIndex("name")));
                retJson.put("itemsType", cr.getString(cr.getColumnIndex("itemsType")));
                retJson.put("categoryID", cr.getString(cr.getColumnIndex("categoryID")));
                retJson.put("parentMenu", cr.getString(cr.getColumnIndex("parentMenu")));
                array.put(retJson);
        	}
    		cr.close();
        } catch (Exception e) {
            	array = null;
        }
    	return array;
    }

    public JSONArray getTrainSchedules() {
    	JSONArray array;
    	try {
            	Cursor cr = db.rawQuery("SELECT * FROM trainSchedule", null);
            	array = new JSONArray();
            	while (cr.moveToNext()) {
    	    	JSONObject retJson = new JSONObject();
                retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
                retJson.put("trainNo" , cr.getString(cr.getColumnIndex("trainNo")));
                // Keeps the first five characters of the stored time, so "08:30:00" becomes
                // "08:30". A null value or one shorter than five characters throws, and the whole
                // schedule comes back as null.
                retJson.put("arrivalTime" , cr.getString(cr.getColumnIndex("arrivalTime")).substring(0, 5));
                retJson.put("departureTime" , cr.getString(cr.getColumnIndex("departureTime")).substring(0, 5));
                retJson.put("plyingDays" , cr.getString(cr.getColumnIndex("plyingDays")));
                array.put(retJson);
            	}
            	cr.close();
    	} catch (Exception e) {
        	array = null;
    	}
    	return array;
    }

    public JSONArray getBusShedules() {
    	JSONArray array;
    	try {
        	Cursor cr = db.rawQuery("SELECT * FROM busSchedule", null);
        	array = new JSONArray();
        	while (cr.moveToNext()) {
    	    	JSONObject retJson = new JSONObject();
                retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
                retJson.put("route" , cr.getString(cr.getColumnIndex("route")));
                retJson.put("stationName" , cr.getString(cr.getColumnIndex("stationName")));
                // Trimmed to five characters as in getTrainSchedules, with the same null result
                // for the whole list if any value is short or null.
                retJson.put("arrivalTime" , cr.getString(cr.getColumnIndex("arrivalTime")).substring(0, 5));
                retJson.put("departureTime" , cr.getString(cr.getColumnIndex("departureTime")).substring(0, 5));
                retJson.put("price" , cr.getString(cr.getColumnIndex("price")));
                retJson.put("plyingDays" , cr.getString(cr.getColumnIndex("plyingDays")));
                array.put(retJson);
        	}
        	cr.close();
    	} catch (Exception e) {
        	array = null;
    	}
    	return array;
    }

    public JSONArray getOrganizationsByKeyword(String keyword) {
    	JSONArray array;
    	try {
	    	// The keyword becomes a LIKE pattern that matches anywhere in the text: "Bank" gives
	    	// "%Bank%", "%BANK%" and "%bank%". SQLite's LIKE folds case only for ASCII letters by
	    	// default, so the upper- and lower-case copies also match non-ASCII text stored wholly
	    	// in one case. A % or _ typed in the keyword acts as a wildcard.
	    	String wrd = "%" + keyword + "%";
	    	String uWrd = wrd.toUpperCase();
	    	String lWrd = wrd.toLowerCase();
	
	    	Cursor cr = db.rawQuery("select _id, name, tel, address, LonLat from Organizations where description like ? or description like ? or description like ? or name like ? or name like ? or name like ?", 
	    			new String[] {wrd, uWrd, lWrd, wrd, uWrd, lWrd});
	
	    	array = new JSONArray();
	
	    	while (cr.moveToNext()) {
		    	JSONObject retJson = new JSONObject();
	            retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
	            retJson.put("name", cr.getString(cr.getColumnIndex("name")));
	            retJson.put("address", cr.getString(cr.getColumnIndex("address")));
	            retJson.put("tel", cr.getString(cr.getColumnIndex("tel")));
	            retJson.put("LonLat", cr.getString(cr.getColumnIndex("LonLat")));
	
	            array.put(retJson);
	    	}
	    	cr.close();
    	} catch (Exception e) {
        	array = null;
    	}
    	return array;
    }
    
    public JSONArray getBanks() {
    	JSONArray array;
    	try {
        	Cursor cr = db.rawQuery("SELECT * FROM Banks", null);
        	array = new JSONArray();
        	while (cr.moveToNext()) {
        		JSONObject retJson = new JSONObject();
        		retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
        		retJson.put("name", cr.getString(cr.getColumnIndex("name")));
        		retJson.put("address", cr.getString(cr.getColumnIndex("address")));
        		retJson.put("tel", cr.getString(cr.getColumnIndex("tel")));
        		array.put(retJson);
        	}
        	cr.close();
    	} catch (Exception e) {
            array = null;
    	}
    	return array;
    }
    
    public JSONArray getBanksBranches(String bankId) {
    	JSONArray array;
    	try {
        	Cursor cr = db.rawQuery("SELECT * FROM BanksBranches WHERE bankId = ?", new String[] {bankId});
        	array = new JSONArray();
        	while (cr.moveToNext()) {
        		JSONObject retJson = new JSONObject();
        		retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
        		retJson.put("bankId", cr.getString(cr.getColumnIndex("bankId")));
        		retJson.put("address", cr.getString(cr.getColumnIndex("address")));
        		retJson.put("tel", cr.getString(cr.getColumnIndex("tel")));
        		// Branch and terminal results use the key "lonLat", while organization results use
        		// "LonLat", so callers must read each kind by its own key.
        		retJson.put("lonLat", cr.getString(cr.getColumnIndex("lonLat")));
        		array.put(retJson);
        	}
        	cr.close();
    	} catch (Exception e) {
            array = null;
    	}
    	return array;
    }

    public JSONArray getBanksTerminals(String bankId) {
    	JSONArray array;
    	try {
        	Cursor cr = db.rawQuery("SELECT * FROM BanksTerminals WHERE bankId = ?", new String[] {bankId});
        	array = new JSONArray();
        	while (cr.moveToNext()) {
        		JSONObject retJson = new JSONObject();
        		retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
        		retJson.put("bankId", cr.getString(cr.getColumnIndex("bankId")));
        		retJson.put("address", cr.getString(cr.getColumnIndex("address")));
        		retJson.put("lonLat", cr.getString(cr.getColumnIndex("lonLat")));
        		array.put(retJson);
        	}
        	cr.close();
    	} catch (Exception e) {
            array = null;
    	}
    	return array;
    }

    public JSONArray getBanksProductsTypes(String bankId) {
    	JSONArray array;
    	try {
        	Cursor cr = db.rawQuery("SELECT * FROM BanksProductstypes WHERE bankId = ?", new String[] {bankId});
        	array = new JSONArray();
        	while (cr.moveToNext()) {
        		JSONObject retJson = new JSONObject();
        		retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
        		retJson.put("name", cr.getString(cr.getColumnIndex("name")));
        		retJson.put("description", cr.getString(cr.getColumnIndex("description")));
        		array.put(retJson);
        	}
        	cr.close();
    	} catch (Exception e) {
            array = null;
    	}
    	return array;
    }

    public JSONArray getBanksProducts(String bankId, String type) {
    	JSONArray array;
    	try {
        	// Both bankId and type must match, and either one unmatched gives an empty array.
        	Cursor cr = db.rawQuery("SELECT * FROM BanksProducts WHERE bankId = ? and type = ?", new String[] {bankId, type});
        	array = new JSONArray();
        	while (cr.moveToNext()) {
        		JSONObject retJson = new JSONObject();
        		retJson.put("id",  cr.getString(cr.getColumnIndex("_id")));
        		retJson.put("bankId", cr.getString(cr.getColumnIndex("bankId")));
        		retJson.put("type", cr.getString(cr.getColumnIndex("type")));
        		retJson.put("name", cr.getString(cr.getColumnIndex("name")));
        		retJson.put("description", cr.getString(cr.getColumnIndex("description")));
        		array.put(retJson);
        	}
        	cr.close();
    	} catch (Exception e) {
            array = null;
    	}
    	return array;
    }

    /**
     * Finds the type in two lookups: the organization's main_category, then that category's
     * description. An unknown organization or category makes getString throw and the result is
     * null. A matched category with a null description gives "".
     */
    public String getCompanyType(String id) {
    	String companyType;
    	try {
        	Cursor cr = db.rawQuery("SELECT main_category FROM Organizations WHERE _id = ?", new String[] {id});
        	cr.moveToFirst();
        	String catId = cr.getString(0);
        	cr.close();

        	Cursor cr2 = db.rawQuery("SELECT description FROM OrganizationsCategories WHERE _id = ?", new String[] {catId});
        	cr2.moveToFirst();
        	companyType = cr2.getString(0);
        	cr2.close();
        	if(companyType == null) companyType = "";
    	} catch (Exception e) {
            companyType = null;
    	}
   		return companyType;
    }
}
