package com.selronia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selronia.app.model.MyAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Database Handler. Manages database's operations such as adding, reading, deleting, etc..
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    protected static final String DATABASE_NAME = "ParkingDb";
    /**
     * Raising this version makes onUpgrade run on existing installs, which drops both tables and
     * every saved row.
     */
    private static final int DATABASE_VERSION = 2;
    public static final String TAG = "DatabaseHandler.java";

    /**
     * Table and column names are spliced into the SQL text; string values go in as bound arguments
     * or ContentValues.
     */
    public String tableName = "locations";
    public String id = "id";
    public String name = "name";
    private String address = "address";
    public String latitud = "latitud";
    public String longitud = "longitud";
    private String favourite = "favourite";

    public String tableRequests = "requests";
    public String reqId = "id";
    public String reqName = "name";

    /**
     * The constructor
     *
     * @param context the context
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Checks if an address is already in saved in the base
     *
     * @param address the address
     * @return true or false depending on exists on the database or not
     */
    public boolean checkIfExists(String address){
        // Addresses are compared ignoring case through upper(), so "Main St" and "MAIN ST" count
        // as the same address.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ id + " FROM "
                + tableName + " WHERE upper("
                + this.address + ") = upper(?)", new String[]{address});
        boolean exists = (cursor != null && cursor.getCount() > 0);
        cursor.close();
        db.close();
        return exists;
    }

    /**
     * Checks if an address is already in saved in the base searching by name
     *
     * @param name the name of the address
     * @return true or false depending on exists on the database or not
     */
    public boolean checkIfExistsByName(String name){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ id + " FROM "
                + tableName + " WHERE upper("
                + this.name + ") = upper(?)", new String[]{name});
        boolean exists = (cursor != null && cursor.getCount() > 0);
        cursor.close();
        db.close();
        return exists;
    }

    /**
     * Checks if a place is saved in requests table from addressbox
     * @param name the name of the location
     * @return true or false depending on exists on the database or not
     */
    public boolean checkIfExistsRequest(String name){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ reqId + " FROM "
                + tableRequests + " WHERE upper("
                + this.name + ") = upper(?)", new String[]{name});
        boolean exists = (cursor != null && cursor.getCount() > 0);
        cursor.close();
        db.close();
        return exists;
    }

    /**
     * Inserts only when no row has the same address ignoring case; a duplicate writes nothing and
     * returns false.
     */
    public boolean create(MyAddress addressObj) {
        boolean createSuccessful = false;

        if(!checkIfExists(addressObj.getAddress())){
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(name, addressObj.getName());
            values.put(address, addressObj.getAddress());
            values.put(latitud, addressObj.getLatLng().latitude);
            values.put(longitud, addressObj.getLatLng().longitude);
            values.put(favourite, addressObj.isFavourite()?1:0);

            // insert returns the new row id, or -1 on failure; AUTOINCREMENT ids start at 1, so
            // any success is > 0.
            if(db.insert(tableName, null, values) > 0)
                createSuccessful = true;
            db.close();

            if(createSuccessful){
                Log.e(TAG, addressObj.getAddress() + " created.");
            }
        }

        return createSuccessful;
    }

    /**
     * Saves a location search in requests table
     * @param name the name of the location
     * @return true if success saved
     */
    public boolean createRequest(String name) {
        boolean createSuccessful = false;

            // A name already stored, compared ignoring case, is not stored again and returns
            // false.
            if(!checkIfExistsRequest(name)) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(reqName, name);

            if (db.insert(tableRequests, null, values) > 0)
                createSuccessful = true;
            db.close();

            if (createSuccessful) {
                Log.e(TAG, name + " created.");
            }
        }

        return createSuccessful;
    }

    /**
     * Updates an address
     * @param addressObj the address to be updated
     * @return true or false depending on the update process success or not
     */
    public boolean update(MyAddress addressObj) {
        boolean updateSuccessful = false;

        // Rows are matched by address ignoring case, so the stored address can only change in
        // letter case. Every matching row gets the same values.
        if(checkIfExists(addressObj.getAddress())){
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(name, addressObj.getName());
            values.put(address, addressObj.getAddress());
            values.put(latitud, addressObj.getLatLng().latitude);
            values.put(longitud, addressObj.getLatLng().longitude);
            values.put(favourite, addressObj.isFavourite()?1:0);

            if (db.update(tableName, values, "upper(" + address + ") = upper(?)", new String[]{addressObj.getAddress()}) > 0)
                updateSuccessful = true;
            db.close();
        }

        return updateSuccessful;
    }

    public boolean delete(String address) {
        boolean deleteSuccessful = false;

        // Returns false when no row matches; otherwise every row whose address matches ignoring
        // case is removed.
        if(checkIfExists(address)){
            SQLiteDatabase db = this.getWritableDatabase();
            if (db.delete(tableName, "upper(" + this.address + ") = upper(?)", new String[]{address}) > 0)
                deleteSuccessful = true;
            db.close();
        }

        if(deleteSuccessful){
            Log.e(TAG, address + " deleted.");
        }

        return deleteSuccessful;
    }

    /**
     * Deletes request table
     * @return true or false depending on the delete process success or not
     */
    public boolean deleteRequest() {
        boolean deleteSuccessful = false;

            SQLiteDatabase db = this.getWritableDatabase();
            // A null where clause removes every row. The count is 0 on an empty table, so this
            // then returns false.
            if (db.delete(tableRequests, null, null) > 0)
                deleteSuccessful = true;
            db.close();

        if(deleteSuccessful){
            Log.e(TAG, "deleted.");
        }

        return deleteSuccessful;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The two tables are not linked; requests only keeps searched names.
        String CREATE_TABLE = "CREATE TABLE " + tableName;
        CREATE_TABLE += " ( ";
        CREATE_TABLE += id + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        CREATE_TABLE += name + " TEXT, ";
        CREATE_TABLE += address + " TEXT, ";
        CREATE_TABLE += latitud + " DOUBLE, ";
        CREATE_TABLE += longitud + " DOUBLE, ";
        CREATE_TABLE += favourite + " INTEGER";
        CREATE_TABLE += " ) ";

        db.execSQL(CREATE_TABLE);

        String CREATE_TABLE_REQUEST = "CREATE TABLE " + tableRequests;
        CREATE_TABLE_REQUEST += " ( ";
        CREATE_TABLE_REQUEST += this.reqId + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        CREATE_TABLE_REQUEST += this.reqName + " TEXT";
        CREATE_TABLE_REQUEST += " ) ";

        db.execSQL(CREATE_TABLE_REQUEST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade from any older version discards all data and rebuilds the current schema.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        db.execSQL("DROP TABLE IF EXISTS " + tableRequests);

        onCreate(db);
    }

    /**
     * Returns the addresses given an output limit and a key (keyword) to search the results
     * @param key the key that results must match with, can be a keyword, part of address, part of name, etc.
     * @param limit the output limit
     * @return a list with the addresses found
     */
    public List<MyAddress> read(String key, int limit) {
        // A limit of -1 selects favourites only, with no row limit. Any other value caps all
        // matching rows, so 0 returns nothing. Newest ids come first, and key must be non-null.
        List<MyAddress> addressList = new ArrayList<MyAddress>();

        String SELECT_QUERY = "SELECT * FROM " + tableName;
        SELECT_QUERY += " WHERE (upper("+ address + ") LIKE ? ESCAPE '^' OR upper(" + name + ") LIKE ? ESCAPE '^')";
        if(limit == -1)
            SELECT_QUERY += " AND " + favourite +" ==1";
        SELECT_QUERY+=" ORDER BY "+ id +" DESC";

        if(limit != -1)
            SELECT_QUERY += " LIMIT 0," + limit;

        SQLiteDatabase db = this.getWritableDatabase();
        // '^' is the LIKE escape, so it is doubled first; doubling it later would also double the
        // escapes added for % and _. Example: a^b% becomes a^^b^% and then %A^^B^%%.
        key = key.replace("^", "^^");
        key = key.replace("%", "^%");
        key = key.replace("_", "^_");
        // Wrapping in % matches anywhere in the address or name. An empty key becomes %% and
        // matches every row whose address or name is non-null.
        key = "%"+key.toUpperCase()+"%";

        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{key, key});

        if (cursor.moveToFirst()) {
            do {
                String address = cursor.getString(cursor.getColumnIndex(this.address));
                String name =  cursor.getString(cursor.getColumnIndex(this.name));
                double latitud = cursor.getDouble(cursor.getColumnIndex(this.latitud));
                double longitud = cursor.getDouble(cursor.getColumnIndex(this.longitud));
                // Only a stored 1 reads as favourite; create and update write 1 or 0.
                boolean favourite = cursor.getInt(cursor.getColumnIndex(this.favourite)) == 1;
                addressList.add(new MyAddress(address,latitud,longitud,name, favourite));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return addressList;
    }

    /**
     * Reads all table Requests and returns it as an ArrayList of Strings containing location names searched
     * @return an ArrayList of String with names of locations searched
     */
    public ArrayList<String> readRequests() {

        ArrayList<String> places = new ArrayList<>();

        // No ORDER BY is given. The list is empty when the table has no rows.
        String SELECT_QUERY = "SELECT " + reqName + " FROM " + this.tableRequests;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, null);

        if (cursor.moveToFirst()) {
            do {
                places.add(cursor.getString(cursor.getColumnIndex(this.reqName)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return places;
    }

}
