/*
 * Wraps a greenDAO session over the whitelist database at the fixed dbPath and exposes insert,
 * lookup and delete calls for whitelist rows. getInstance lazily builds one shared controller. Its
 * constructor opens the database writable, builds the DaoMaster and DaoSession on that connection,
 * and keeps the resulting WhiteListDao, which every other method then uses. Each search method
 * turns one column condition into a query builder call and returns the matching rows. The
 * condition is either an equality or an IN list on Tid, Epc or Userdata.
 */
package com.melrero.device.reader.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrero.device.reader.sqlite.greendao.DaoMaster;
import com.melrero.device.reader.sqlite.greendao.DaoSession;
import com.melrero.device.reader.sqlite.greendao.WhiteListDao;

import java.util.List;

public class WhiteListController {
    private DaoMaster.DevOpenHelper mHelper;
    private static String dbPath = "/sdcard/white.db";
    private SQLiteDatabase db;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    private Context context;
    private static WhiteListController mDbController;

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing first callers from both
     * constructing one. The context from the first caller is the one kept, and contexts passed
     * later are ignored.
     */
    public static WhiteListController getInstance(Context context) {

        if (mDbController == null) {
            synchronized (WhiteListController.class) {
                if (mDbController == null) {
                    mDbController = new WhiteListController(context);
                }
            }

        }
        return mDbController;

    }

    private WhiteListDao whiteListDao;


    public WhiteListController(Context context) {
        this.context = context;
        mHelper = new DaoMaster.DevOpenHelper(context, dbPath, null);
        // Opening the writable database here creates or opens the file at dbPath, and the session
        // and DAO built below depend on this connection.
        mDaoMaster = new DaoMaster(getWritableDatabase());
        mDaoSession = mDaoMaster.newSession();
        whiteListDao = mDaoSession.getWhiteListDao();
    }

    private SQLiteDatabase getReadableDatabase() {
        if (mHelper == null) {
            mHelper = new DaoMaster.DevOpenHelper(context, dbPath, null);
        }
        return mHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        if (mHelper == null) {
            mHelper = new DaoMaster.DevOpenHelper(context, dbPath, null);

        }
        return mHelper.getWritableDatabase();
    }

    /**
     * Uses the entity's ID as the key, so a row with the same ID is overwritten, while a null ID
     * is left unbound and inserts a new row.
     */
    public void insertOrReplace(WhiteList whiteList) {
        whiteListDao.insertOrReplace(whiteList);
    }

    /**
     * Returns the new row id, which the DAO also writes back into the entity's ID.
     */
    public long insert(WhiteList whiteList) {
        return whiteListDao.insert(whiteList);
    }
    public void update(WhiteList whiteList) {
    }

    /**
     * Returns null when the query throws, and otherwise a list that is empty when no row has this
     * Tid, so callers must handle both cases.
     */
    public List<WhiteList> searchByTid(String wherecluse) {
        List<WhiteList> ls_wl = null;
        try {
            ls_wl = whiteListDao.queryBuilder().where(WhiteListDao.Properties.Tid.eq(wherecluse)).list();
        } catch (Exception ssex) {

        }


        return ls_wl;
    }

    /**
     * Matches rows whose Tid equals any value in the list, so one query serves a batch of tags,
     * with the same null-on-failure rule as searchByTid.
     */
    public List<WhiteList> searchByTids(List<String> lsWherecluse) {
        List<WhiteList> ls_wl = null;
        try {
            ls_wl = whiteListDao.queryBuilder().where(WhiteListDao.Properties.Tid.in(lsWherecluse)).list();
        } catch (Exception ssex) {

        }


        return ls_wl;
    }

    public List<WhiteList> searchByEpc(String wherecluse) {
        List<WhiteList> ls_wl = null;
        try {
            ls_wl = whiteListDao.queryBuilder().where(WhiteListDao.Properties.Epc.eq(wherecluse)).list();
        } catch (Exception ssex) {

        }


        return ls_wl;
    }

    public List<WhiteList> searchByEpcs(List<String> lsWherecluse) {
        List<WhiteList> ls_wl = null;
        try {
            ls_wl = whiteListDao.queryBuilder().where(WhiteListDao.Properties.Epc.in(lsWherecluse)).list();
        } catch (Exception ssex) {

        }

        return ls_wl;
    }

    public List<WhiteList> searchByUserdata(String wherecluse) {
        List<WhiteList> ls_wl = null;
        try {
            ls_wl = whiteListDao.queryBuilder().where(WhiteListDao.Properties.Userdata.eq(wherecluse)).list();
        } catch (Exception ssex) {

        }


        return ls_wl;
    }

    public List<WhiteList> searchByUserdatas(List<String> lsWherecluse) {
        List<WhiteList> ls_wl = null;
        try {
            ls_wl = whiteListDao.queryBuilder().where(WhiteListDao.Properties.Userdata.in(lsWherecluse)).list();
        } catch (Exception ssex) {

        }


        return ls_wl;
    }

    /**
     * Loads every row with no limit, so memory use grows with the table, and unlike the search
     * methods a failure here is thrown to the caller.
     */
    public List<WhiteList> searchAll() {
        return whiteListDao.queryBuilder().list();
    }

    /**
     * Deletes every row but keeps the table itself.
     */
    public void clear() {
        whiteListDao.deleteAll();
    }


}
