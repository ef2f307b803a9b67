/*
 * Defines a Sugar ORM record for whitelist tags, plus static helpers that page through, add,
 * delete, count and clear those records by EPC or by TID. Each helper that takes a type flag uses
 * 0 to select the Epc column and any other value to select Tid. Database lookups are wrapped so
 * that their failures come back as 0, null or false instead of as exceptions.
 */
package com.melrero.device.reader.sqlite;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table
public class WhitelistTag6c extends SugarRecord implements Serializable {

    @Column(name = "ID", unique = true)
    public Long ID;
    @Column(name = "tid")
    public String Tid;
    @Column(name = "epc")
    public String Epc;

    @Column(name = "type")
    public String Type;
    @Column(name = "userdata")
    public String Userdata;
    @Column(name = "reserved")
    public String Reserved;

    /**
     * Returns 0 both for an empty table and when the count fails, so the two cases cannot be told
     * apart.
     */
    public static long totalCount(){
        long rt = 0;
        try{
            rt = WhitelistTag6c.count(WhitelistTag6c.class);

        }catch (Exception ex){

        }
        return rt;
    }

    /**
     * offset is a page index, not a row count. For example, offset 2 with recordPerPage 50 skips
     * 100 rows and returns up to the next 50 keys. Returns an empty list when the page has no
     * rows, and null when the query fails.
     */
    public static List<String> queryPage(int offset, int recordPerPage, int type){
        List<String> rt=null;
        try{

            rt = new ArrayList<String>();
            List<WhitelistTag6c> lsWlTag6c = WhitelistTag6c.findWithQuery(WhitelistTag6c.class,"Select * from WHITELIST_TAG6C limit ? offset ?","" + recordPerPage,"" + (offset * recordPerPage));
            if(lsWlTag6c != null && lsWlTag6c.size() >0){
                for(WhitelistTag6c wlItem : lsWlTag6c){
                    if(wlItem == null){
                        continue;
                    }
                    // Only the selected column is collected, so the row's other key is not
                    // returned and may be null in the list.
                    if(type==0){
                        rt.add(wlItem.Epc);
                    }else {
                        rt.add(wlItem.Tid);
                    }
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
            rt = null;
        }
        return rt;
    }

    /**
     * Inserts one record for each key not already stored in the chosen column, setting only that
     * column and skipping null or empty keys. Each key is looked up just before it is saved, so a
     * key repeated in the list is stored once. Returns true once the loop finishes. Returns false
     * for a null or empty list, or when a save throws, and in that case keys saved earlier stay
     * stored.
     */
    public static boolean addKeys(List<String> lsKey,int type){
        boolean isOk = false;
        if(lsKey != null && lsKey.size()>0) {
            try {
                String whereStr = "";
                if(type==0){
                    whereStr = "Epc = ?";
                }else {
                    whereStr = "Tid = ?";
                }
                for (String sKey : lsKey) {
                    if (sKey == null || sKey.isEmpty()) {
                        continue;
                    }
                    List<WhitelistTag6c> lsWlTag6c_exist = null;
                    // A failed lookup leaves the result null, which is treated as no match, so the
                    // key is inserted anyway.
                    try {
                         lsWlTag6c_exist = WhitelistTag6c.find(WhitelistTag6c.class, whereStr, sKey);
                    } catch (Exception ssex) {

                    }
                    if(lsWlTag6c_exist != null && lsWlTag6c_exist.size() > 0){
                        continue;
                    }

                    WhitelistTag6c wlTag6c = new WhitelistTag6c();
                    if(type==0){
                        wlTag6c.Epc = sKey;
                    }else {
                        wlTag6c.Tid = sKey;
                    }
                    wlTag6c.save();
                }
                isOk = true;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * Builds one IN query with a placeholder for each non-empty key, then deletes each record
     * found, one at a time. For example, keys [a, "", b] with type 0 give "Epc in (?,?)" with
     * arguments a and b. Returns true only when the lookup found at least one record.
     */
    public static boolean delKeys(List<String> lsKey,int type){
        boolean isOk = false;
        if(lsKey != null && lsKey.size()>0) {
            String whereStr = "";
            if (type == 0) {
                whereStr = "Epc in ";
            } else {
                whereStr = "Tid in ";
            }
            String filterStr = "";
            // keys are bound as query arguments, one placeholder each
            List<String> filterArgs = new ArrayList<String>();
            for (int i = 0; i < lsKey.size(); i++) {
                String sKey = lsKey.get(i);
                if (sKey == null || sKey.isEmpty()) {
                    continue;
                }
                filterStr += "?,";
                filterArgs.add(sKey);
            }
            // Removes the trailing comma before wrapping the placeholders in parentheses, so
            // "?,?," becomes "(?,?)".
            if (filterStr.length() > 0) {
                filterStr = "(" + filterStr.substring(0, filterStr.length() - 1) + ")";
            }
            List<WhitelistTag6c> lsWlTag6c_exist = null;
            try {
                lsWlTag6c_exist = WhitelistTag6c.find(WhitelistTag6c.class, whereStr + filterStr, filterArgs.toArray(new String[0]));
            } catch (Exception ssex) {

            }
            if (lsWlTag6c_exist != null && lsWlTag6c_exist.size() > 0) {
                for (WhitelistTag6c wlItem : lsWlTag6c_exist) {
                    if (wlItem == null) {
                        continue;
                    }
                    wlItem.delete();
                }
                isOk = true;
            }
        }
        return isOk;
    }

    /**
     * Returns true only when deleteAll reports at least one removed row, so clearing an empty
     * table returns false, and so does a failure.
     */
    public static boolean clearAll(){
        try{
        int delRt = WhitelistTag6c.deleteAll(WhitelistTag6c.class);
            if(delRt > 0){
                return true;
            }
        }catch (Exception ex){

        }
        return false;
    }

}
