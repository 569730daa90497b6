// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid: opens the SQLite database named by the
// manifest meta-data (AA_DB_NAME, AA_DB_VERSION), registers the serializers of AA_SERIALIZERS and the
// Model classes of AA_MODELS (class names or a package to scan), creates their tables, and wraps the
// transaction calls.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.serializer.TypeSerializer;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

public final class ActiveAndroid {
    private static final String TAG = "ActiveAndroid";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Map<Class<?>, TableInfo> sTables = new LinkedHashMap<>();
    private static final Map<Class<?>, TypeSerializer> sSerializers = new HashMap<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sContext == app && sHelper != null) return;
        if (sHelper != null) sHelper.close();
        sTables.clear();
        sSerializers.clear();
        sContext = app;

        Bundle meta = null;
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no application info", e);
        }
        String dbName = metaString(meta, "AA_DB_NAME", "Application.db");
        int dbVersion = Integer.parseInt(metaString(meta, "AA_DB_VERSION", "1"));

        ClassLoader loader = ActiveAndroid.class.getClassLoader();
        for (String name : split(metaString(meta, "AA_SERIALIZERS", ""))) {
            try {
                TypeSerializer serializer = (TypeSerializer) Class.forName(name, true, loader)
                        .getDeclaredConstructor().newInstance();
                sSerializers.put(serializer.getDeserializedType(), serializer);
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                Log.e(TAG, "serializer not loaded: " + name, e);
            }
        }
        // An empty or absent AA_MODELS registers no model here, so a table is made only when
        // getTableInfo first meets its class. ActiveAndroid instead scans the app's classes for
        // Model subclasses at start-up.
        for (String name : split(metaString(meta, "AA_MODELS", ""))) {
            for (Class<?> type : modelClasses(name, loader, app)) register(type);
        }

        sHelper = new SQLiteOpenHelper(app, dbName, null, dbVersion) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // Upgrades run nothing in this stub, unlike ActiveAndroid, which applies the SQL
            // migration scripts from the app's assets. Here tables are only created, with IF NOT
            // EXISTS, each time the database opens, and existing ones are never altered.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                synchronized (ActiveAndroid.class) {
                    for (TableInfo table : sTables.values()) db.execSQL(table.createSql());
                }
            }
        };
    }

    public static SQLiteDatabase getDatabase() {
        if (sHelper == null) throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        return sHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /** The table of a Model class; a class not found at start-up is registered and its table created. */
    public static synchronized TableInfo getTableInfo(Class<?> type) {
        TableInfo table = sTables.get(type);
        if (table == null) {
            table = register(type);
            if (sHelper != null) getDatabase().execSQL(table.createSql());
        }
        return table;
    }

    static synchronized TypeSerializer getSerializer(Class<?> type) {
        return sSerializers.get(type);
    }

    private static TableInfo register(Class<?> type) {
        TableInfo table = new TableInfo(type);
        sTables.put(type, table);
        return table;
    }

    private static String metaString(Bundle meta, String key, String fallback) {
        Object value = meta == null ? null : meta.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String part : list.split(",")) if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }

    /** A class name, or a package whose Model classes are found on the class path (or in the app's dex). */
    private static List<Class<?>> modelClasses(String name, ClassLoader loader, Context context) {
        List<Class<?>> out = new ArrayList<>();
        try {
            addIfModel(Class.forName(name, false, loader), out);
            return out;
        } catch (ClassNotFoundException ignored) {
            // not a class: a package
        }
        List<String> names = new ArrayList<>();
        String path = name.replace('.', '/');
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                    if (files != null) for (File f : files) names.add(name + "." + f.getName());
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        if (entry.startsWith(path + "/") && entry.indexOf('/', path.length() + 1) < 0) {
                            names.add(entry.replace('/', '.'));
                        }
                    }
                }
            }
            if (names.isEmpty()) {
                @SuppressWarnings("deprecation")
                dalvik.system.DexFile dex = new dalvik.system.DexFile(context.getPackageCodePath());
                for (Enumeration<String> e = dex.entries(); e.hasMoreElements(); ) {
                    String entry = e.nextElement();
                    if (entry.startsWith(name + ".") && entry.indexOf('.', name.length() + 1) < 0) names.add(entry + ".class");
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "cannot list " + name, e);
        }
        for (String file : names) {
            if (!file.endsWith(".class") || file.contains("$")) continue;
            try {
                addIfModel(Class.forName(file.substring(0, file.length() - 6), false, loader), out);
            } catch (ClassNotFoundException | LinkageError e) {
                Log.w(TAG, "skipped " + file, e);
            }
        }
        return out;
    }

    private static void addIfModel(Class<?> type, List<Class<?>> out) {
        if (Model.class.isAssignableFrom(type) && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            out.add(type);
        }
    }
}
