/*
 * Maps WhiteList entities to rows of the WHITE_LIST table for greenDAO. It creates and drops the
 * table, binds entity fields into insert and update statements, and reads cursor rows back into
 * entities. Column order is fixed by the Properties ordinals, and the bind positions (ordinal plus
 * one) and the cursor offsets below follow that same order. The ID column is the primary key, and
 * after an insert updateKeyAfterInsert stores the generated row id on the entity.
 */
package com.melrero.device.reader.sqlite.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.melrero.device.reader.sqlite.WhiteList;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "WHITE_LIST".
*/
public class WhiteListDao extends AbstractDao<WhiteList, Long> {

    public static final String TABLENAME = "WHITE_LIST";

    /**
     * Properties of entity WhiteList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, and although the property is named ID its column is _id.
         */
        public final static Property ID = new Property(0, Long.class, "ID", true, "_id");
        public final static Property Epc = new Property(1, String.class, "Epc", false, "EPC");
        public final static Property Tid = new Property(2, String.class, "Tid", false, "TID");
        public final static Property Userdata = new Property(3, String.class, "Userdata", false, "USERDATA");
    }


    public WhiteListDao(DaoConfig config) {
        super(config);
    }
    
    public WhiteListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // failing, so schema setup can run more than once.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WHITE_LIST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: ID
                "\"EPC\" TEXT," + // 1: Epc
                "\"TID\" TEXT," + // 2: Tid
                "\"USERDATA\" TEXT);"); // 3: Userdata
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WHITE_LIST\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WhiteList entity) {
        // Clearing first matters because the statement is reused: a null field is left unbound and
        // is written as NULL, not as the previous entity's value.
        stmt.clearBindings();
 
        Long ID = entity.getID();
        // A null ID stays unbound, so SQLite's AUTOINCREMENT assigns the key on insert.
        if (ID != null) {
            // Bind positions start at one: ID goes to 1, Epc to 2, Tid to 3 and Userdata to 4,
            // matching the column order in createTable.
            stmt.bindLong(1, ID);
        }
 
        String Epc = entity.getEpc();
        if (Epc != null) {
            stmt.bindString(2, Epc);
        }
 
        String Tid = entity.getTid();
        if (Tid != null) {
            stmt.bindString(3, Tid);
        }
 
        String Userdata = entity.getUserdata();
        if (Userdata != null) {
            stmt.bindString(4, Userdata);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WhiteList entity) {
        // Performs the same binding as the DatabaseStatement overload, for the platform statement
        // type.
        stmt.clearBindings();
 
        Long ID = entity.getID();
        if (ID != null) {
            stmt.bindLong(1, ID);
        }
 
        String Epc = entity.getEpc();
        if (Epc != null) {
            stmt.bindString(2, Epc);
        }
 
        String Tid = entity.getTid();
        if (Tid != null) {
            stmt.bindString(3, Tid);
        }
 
        String Userdata = entity.getUserdata();
        if (Userdata != null) {
            stmt.bindString(4, Userdata);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which is nonzero when they
        // follow other columns in a joined query, and the key is the first of those columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WhiteList readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a SQL NULL becomes a Java null and not a
        // default value.
        WhiteList entity = new WhiteList( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // ID
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Epc
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Tid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // Userdata
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WhiteList entity, int offset) {
        // Refills an existing entity in place, using the same column order as the constructor form
        // above.
        entity.setID(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEpc(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserdata(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(WhiteList entity, long rowId) {
        // Writes the generated row id into the entity so that the caller's object carries its key
        // after insert; for example, the first insert into a newly created table yields 1.
        entity.setID(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WhiteList entity) {
        // Handles a null entity, unlike hasKey, which expects a non-null entity.
        if(entity != null) {
            return entity.getID();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WhiteList entity) {
        return entity.getID() != null;
    }

    /**
     * Returning true lets the library update rows of this entity by key.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
