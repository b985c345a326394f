/*
 * Wraps one SQLite database for callers that pass table names and column maps instead of writing
 * SQL for each change. A caller builds it with a name and version, hands over the create and
 * upgrade statements, and calls open. After that it inserts, updates, deletes or queries rows, and
 * the private helper runs the stored statements when SQLite creates or upgrades the file. Every
 * row method uses the database that open holds, so open must come first.
 */
package evriLia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class pooelDbUtility  {

	/**
	 * Set by open and shared by every row method; it stays null until open runs.
	 */
	SQLiteDatabase mDb = null;
    DbHelper mDbHelper = null;
	Context mContext = null;
	pooelDubugUtility dub = new pooelDubugUtility();
	
	private String DB_NAME = "";
	
	private String INDEX_KEY = "id";
    
    /**
     * Run in array order when the database file is first created; it must be set before the first
     * open, because open is when the helper reads it.
     */
    private String[] PRODUCTS_TABLE_CREATE = null;  
    
    /**
     * Run in array order on every upgrade, whatever the old and new version numbers are.
     */
    private String[] UPGRADE_TABLE_CREATE = null;
    
    /**
     * Passed to SQLiteOpenHelper; a value above the stored version makes open run the upgrade
     * statements.
     */
    private int  DB_VERSION = 1;

	public pooelDbUtility( Context ctx) {
    
    	mContext = ctx;
    }

	public pooelDbUtility( Context ctx, String dbname, int version ) {
    
    	mContext = ctx;
    	DB_NAME = dbname;
    	DB_VERSION = version;
    }

	
	public void setCreateTable(String [] createtable) { 
    
		PRODUCTS_TABLE_CREATE = createtable;
    }

	public void setUpgradeTable(String [] upgradetable) { 

		UPGRADE_TABLE_CREATE = upgradetable;
    }
	
    /**
     * The helper and the database are created once and reused, so calling open again is cheap; a
     * closed database is opened again. It returns true when a writable database is held.
     */
    public boolean open() {
    	

    	if (mDbHelper == null) 
    	{
        	mDbHelper = new DbHelper(mContext, this.DB_NAME, null, this.DB_VERSION);
        }
    	
    	// getWritableDatabase is the point where SQLite may call onCreate or onUpgrade on the
    	// helper.
    	if (mDb == null || !mDb.isOpen()) {
    		
        	mDb = mDbHelper.getWritableDatabase();
    	}

        return mDb != null;
    }
    
    public void close() {
    
        mDb.close();
    }
    
    public boolean insertRow(String table, Map<String, Object> map) {
        
    	
    	if (table == null || map == null) return false;
    	
    	dub.debug("pooelDbUtility insertRow  " ,map.toString());
        
        ContentValues objdata = new ContentValues();
        
        // Each value is stored as its toString text, so the Integer 5 is written as "5";
        // value.toString() needs every map value to be non-null.
        Iterator<?> it = map.entrySet().iterator();
        while (it.hasNext()) {
	        Map.Entry<String, Object> pairs = (Map.Entry<String, Object>)it.next();
	        String key = pairs.getKey();
	        Object value = pairs.getValue();
	        objdata.put(key, value.toString()  );
        }
        
        // The row id or failure code from insert is not checked, so the method returns true
        // whenever table and map are non-null.
        mDb.insert(table, null, objdata);
        
        return true;
   }
    
    public boolean updateRow(String table, Map<String, Object> map, String rowId) {
        
    	
    	if (table == null || map == null) return false;
    	
    	dub.debug("pooelDbUtility updateRow  " ,rowId);
        
        ContentValues objdata = new ContentValues();
        
        Iterator<?> it = map.entrySet().iterator();
        while (it.hasNext()) {
	        Map.Entry<String, Object> pairs = (Map.Entry<String, Object>)it.next();
	        String key = pairs.getKey();
	        Object value = pairs.getValue();
	        objdata.put(key, value.toString()  );
        }
        
        // rowId is passed as the whole where clause with no arguments, so it must be a full
        // condition such as "id=5"; a null rowId updates every row.
        mDb.update(table, objdata, rowId, null);
        
        return true;
   }
    
    public boolean deleteRow(String table, String rowId) {

    	if (table == null) return false;

    	dub.debug("pooelDbUtility deleteRow  ",rowId );
        
        // As in updateRow, rowId is the entire where clause; the result is true only when at least
        // one row was removed, so a clause matching 3 rows gives true and one matching none gives
        // false.
        return mDb.delete(table, rowId, null) > 0;
    }
    
    public Cursor fetchProducts(String tableName, String[] tableColumns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) 
    {
    	// Returns the open cursor, and the caller must close it.
    	return mDb.query(tableName, tableColumns, whereClause, whereArgs, groupBy, having, orderBy);
    }
    
    public ArrayList<?> queryRowString(String tableName, String[] tableColumns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) 
    {

  	
    	dub.debug("pooelDbUtility queryRowString  " ,tableName);


    	Cursor mCursor =  fetchProducts(tableName, tableColumns, whereClause, whereArgs, groupBy, having, orderBy);
    	
    	dub.debug("pooelDbUtility fetchProducts  " ,mCursor.toString());
        
        ArrayList<Map<String, Object>> mArrayList = new ArrayList<Map<String, Object>>();
    	// Each row becomes a map from each requested column name to its text value, so
    	// tableColumns must be non-null and name columns present in the result.
    	while(mCursor.moveToNext()){

   	    	Map<String, Object> mapObj = new HashMap<String, Object>();	    	
	    	
            for (int i=0; i<tableColumns.length; i++) {
                mapObj.put(tableColumns[i], mCursor.getString(mCursor.getColumnIndex(tableColumns[i])));
            }

            mArrayList.add(mapObj);
            
    	}
    	// Closed only after all rows are copied into maps, so the returned list no longer needs
    	// the cursor.
    	mCursor.close();

        return mArrayList;
    }
    
    private class DbHelper extends SQLiteOpenHelper 
    {
    	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
        {
            super(context, name, factory, version);
        }
    			
  		@Override
        public void onCreate(SQLiteDatabase _db) 
    	{
  			// SQLite calls this only when the file does not exist yet; if no create statements
  			// were set, the database starts with no tables.
  			if (PRODUCTS_TABLE_CREATE != null)
  			{
		        for (int t = 0; t < PRODUCTS_TABLE_CREATE.length; t++)
		        {
		        	_db.execSQL(PRODUCTS_TABLE_CREATE[t]);  
		        }
  			}
        }
  		
        
        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) 
        {
            
   			if (UPGRADE_TABLE_CREATE != null)
  			{
		        for (int t = 0; t < UPGRADE_TABLE_CREATE.length; t++)
		        {
		      	 	_db.execSQL(UPGRADE_TABLE_CREATE[t]);
		        }
  			}
    		
        }
    }
    
}
