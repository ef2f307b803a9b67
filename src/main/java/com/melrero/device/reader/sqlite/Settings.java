/*
 * Keeps reader settings in a Sugar ORM table with one default row and one in-use row per key. init
 * must run before any lookup: it hands the context to Sugar, creates the tables and adds the rows
 * missing for keys in the bundled defaults file. getSettingItem takes the first row matching name
 * and type. setUseSettingItem only updates an existing in-use row and never creates one.
 * resetUseSettings copies each default value onto its in-use row.
 */
package com.melrero.device.reader.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrero.device.reader.utils.GxwlLog;
import com.orm.SchemaGenerator;
import com.orm.SugarContext;
import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;
import com.orm.util.ManifestHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Sugar ORM record in SETTINGS: two rows per key, type 0 (EnumSettingKeys.SETTINGS_TYPE_DEFAULT)
 * holds the default and type 1 (SETTINGS_TYPE_USE) the value in use. init fills in both rows of
 * every key of settings_default.properties that the table lacks.
 */
@Table
public class Settings extends SugarRecord implements Serializable {

	@Column(name = "name")
	public String Name;

	@Column(name = "type")
	public Long Type;

	@Column(name = "value")
	public String Value;

	private static final String DEFAULTS_FILE = "settings_default.properties";

	/**
	 * The in-use row of name, or null for a key that is not stored.
	 */
	public static Settings getUseSettingItem(String name) {
		return getSettingItem(EnumSettingKeys.SETTINGS_TYPE_USE, name);
	}

	public static Settings getSettingItem(long type, String name) {
		// The type is passed as text because every query argument here is a string. If rows are
		// duplicated, the first one returned wins.
		List<Settings> ls = find(Settings.class, "name = ? and type = ?", name, "" + type);
		return ls.isEmpty() ? null : ls.get(0);
	}

	/**
	 * Stores value in the in-use row of name; false for an unknown key or a failed write.
	 */
	public static boolean setUseSettingItem(String name, String value) {
		try {
			Settings settings = getUseSettingItem(name);
			if (settings == null) return false;
			settings.Value = value;
			// A positive result from save is treated as a successful write.
			return settings.save() > 0;
		} catch (Exception ex) {
			GxwlLog.e("[Settings] set " + name + " error: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * 恢复出厂设置: every default row is copied over its in-use row.
	 */
	public static void resetUseSettings() {
		// A default whose in-use row is missing is skipped, because setUseSettingItem returns
		// false for it. The result of each call is not checked.
		for (Settings def : find(Settings.class, "type = ?", "" + EnumSettingKeys.SETTINGS_TYPE_DEFAULT)) {
			setUseSettingItem(def.Name, def.Value);
		}
	}

	/**
	 * Hands the context to Sugar ORM, makes the tables and fills in the defaults of the keys not
	 * stored yet. Sugar would make its tables on the first open by scanning the APK for record
	 * classes, which off the device (Robolectric's class path) ends in an exception; so the
	 * tables are made here and the schema version set, and Sugar opens an existing database.
	 */
	public static void init(Context context) {
		SugarContext.init(context);
		try {
			// The database name comes from the manifest through ManifestHelper, so these tables
			// are created in the same file Sugar opens later.
			final SQLiteDatabase db = context.openOrCreateDatabase(ManifestHelper.getDatabaseName(context), Context.MODE_PRIVATE, null);
			try {
				// createTableSQL is protected, hence the subclass
				new SchemaGenerator(context) {{
					for (Class<?> c : new Class<?>[]{Settings.class, CacheTag6b.class, CacheTag6c.class, CacheTagGb.class, WhitelistTag6c.class}) {
						db.execSQL(createTableSQL(c));
					}
				}};
				// Only a new database, whose version is still 0, gets the manifest version. A
				// database that already has a version keeps it.
				if (db.getVersion() == 0) db.setVersion(ManifestHelper.getDatabaseVersion(context));
			} finally {
				db.close();
			}

			Properties defaults = new Properties();
			// The defaults file is looked up beside this class on the class path. If it is absent,
			// getResourceAsStream returns null and the InputStreamReader constructor throws, so
			// init ends with only the log line.
			try (InputStream in = Settings.class.getResourceAsStream(DEFAULTS_FILE)) {
				defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			Set<String> stored = new HashSet<>();
			for (Settings s : listAll(Settings.class)) {
				// Each key joins type and name, for example "1:x". A key stored only as a default
				// therefore still gets its in-use row added.
				stored.add(s.Type + ":" + s.Name);
			}
			List<Settings> missing = new ArrayList<>();
			for (String name : defaults.stringPropertyNames()) {
				// Walks both row types from default to in-use, which relies on the two constants
				// being consecutive.
				for (long type = EnumSettingKeys.SETTINGS_TYPE_DEFAULT; type <= EnumSettingKeys.SETTINGS_TYPE_USE; type++) {
					if (stored.contains(type + ":" + name)) continue;
					Settings s = new Settings();
					s.Name = name;
					s.Type = type;
					s.Value = defaults.getProperty(name);
					missing.add(s);
				}
			}
			// All missing rows are saved in one transaction instead of one write per row.
			saveInTx(missing);
		} catch (Exception ex) {
			GxwlLog.e("[Settings] init error: " + ex.getMessage());
		}
	}
}
