/*
 * Checks the Settings store built on Sugar ORM, along with one table reached through greenDAO.
 * Settings.init opens the store before each test and SugarContext.terminate closes it after. The
 * checks show that each key has a default row and a row in use. Writes change only the row in use,
 * and resetUseSettings copies the defaults back.
 */
package com.melrero.device.reader.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melrero.device.reader.sqlite.greendao.DaoMaster;
import com.melrero.device.reader.sqlite.greendao.WhiteListDao;
import com.orm.SugarContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

// A plain Application, so the reader service is not started.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // The first test reads 8160 without writing it first, so init is expected to create the
        // rows with their default values.
        Settings.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // terminate releases Sugar's database, so the next test's init starts afresh.
        SugarContext.terminate();
    }

    @Test
    public void setValueIsReadBack() {
        assertEquals("8160", Settings.getUseSettingItem("TcpServerPort").Value);
        assertTrue(Settings.setUseSettingItem("TcpServerPort", "9000"));
        assertEquals("9000", Settings.getUseSettingItem("TcpServerPort").Value);
        // The default row still holds 8160 after the row in use was changed to 9000.
        assertEquals("8160", Settings.getSettingItem(EnumSettingKeys.SETTINGS_TYPE_DEFAULT, "TcpServerPort").Value);
    }

    @Test
    public void unknownKeyGivesNull() {
        assertNull(Settings.getUseSettingItem("NoSuchKey"));
        // Writing an unknown key returns false.
        assertEquals(false, Settings.setUseSettingItem("NoSuchKey", "1"));
    }

    @Test
    public void restoreDefaultsPutsBackDefaults() {
        Settings.setUseSettingItem("TcpMode", "1");
        Settings.setUseSettingItem("EnableHttpReport", "1");
        Settings.resetUseSettings();
        assertEquals("0", Settings.getUseSettingItem("TcpMode").Value);
        assertEquals("0", Settings.getUseSettingItem("EnableHttpReport").Value);
        // Resetting must not add rows. The table stays at two rows per key: the default and the
        // one in use.
        assertEquals(2 * EnumSettingKeys.SETTINGS_ITEMS_COUNT, Settings.count(Settings.class));
    }

    @Test
    public void sugarTablesStoreAndQuery() {
        // addLast is expected to return a positive id when the row is stored.
        assertTrue(CacheTag6c.addLast("a") > 0);
        assertEquals("a", CacheTag6c.peekFirst().Reserved);
        assertTrue(WhitelistTag6c.addKeys(Collections.singletonList("E200"), 0));
        assertEquals(Collections.singletonList("E200"), WhitelistTag6c.queryPage(0, 10, 0));
    }

    @Test
    public void whiteListDaoStoresAndReadsRow() {
        // greenDAO gets its own database file, white-test.db, kept apart from Sugar's database.
        // DevOpenHelper creates the schema on first open.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "white-test.db", null);
        WhiteListDao dao = new DaoMaster(helper.getWritableDatabase()).newSession().getWhiteListDao();
        dao.insert(new WhiteList(null, "E2001234", "T01", "U"));
        // unique returns the one row whose TID matches. More than one match would make it throw.
        WhiteList row = dao.queryBuilder().where(WhiteListDao.Properties.Tid.eq("T01")).unique();
        assertEquals("E2001234", row.getEpc());
        // Closing the helper releases the greenDAO database.
        helper.close();
    }
}
