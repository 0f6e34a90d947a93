// Stand-in for androidx.room.util.TableInfo (Room runtime, an AAR): a table's columns and indices, expected or read from SQLite.
package androidx.room.util;

import android.database.Cursor;

import db.sqlite.SqliteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TableInfo {
    public final String name;
    public final Map<String, Column> columns;
    public final Set foreignKeys;
    public final Set<Index> indices;

    public TableInfo(String name, Map<String, Column> columns, Set foreignKeys, Set<Index> indices) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indices = indices;
    }

    /** Reads the table's columns and its created (not automatic) indices; no table declares foreign keys. */
    public static TableInfo read(SqliteDatabase database, String tableName) {
        Map<String, Column> columns = new HashMap<>();
        try (Cursor c = database.rawQuery("PRAGMA table_info(`" + tableName + "`)")) {
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                columns.put(name, new Column(name, c.getString(c.getColumnIndex("type")),
                        c.getInt(c.getColumnIndex("notnull")) != 0, c.getInt(c.getColumnIndex("pk"))));
            }
        }
        Set<Index> indices = new HashSet<>();
        try (Cursor c = database.rawQuery("PRAGMA index_list(`" + tableName + "`)")) {
            while (c.moveToNext()) {
                if (!"c".equals(c.getString(c.getColumnIndex("origin")))) {
                    continue;
                }
                String name = c.getString(c.getColumnIndex("name"));
                List<String> indexColumns = new ArrayList<>();
                try (Cursor ic = database.rawQuery("PRAGMA index_xinfo(`" + name + "`)")) {
                    while (ic.moveToNext()) {
                        if (ic.getInt(ic.getColumnIndex("cid")) >= 0) {
                            indexColumns.add(ic.getString(ic.getColumnIndex("name")));
                        }
                    }
                }
                indices.add(new Index(name, c.getInt(c.getColumnIndex("unique")) == 1, indexColumns));
            }
        }
        return new TableInfo(tableName, columns, new HashSet<>(), indices);
    }

    @Override
    public boolean equals(Object o) {
        // Indices must match exactly here; the library skips comparing them when either side has
        // none recorded (null).
        if (!(o instanceof TableInfo)) return false;
        TableInfo that = (TableInfo) o;
        return name.equals(that.name) && columns.equals(that.columns)
                && foreignKeys.equals(that.foreignKeys) && indices.equals(that.indices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns, foreignKeys);
    }

    @Override
    public String toString() {
        return "TableInfo{name='" + name + "', columns=" + columns + ", foreignKeys=" + foreignKeys + ", indices=" + indices + '}';
    }

    public static class Column {
        public final String name;
        public final String type;
        public final boolean notNull;
        public final int primaryKeyPosition;

        public Column(String name, String type, boolean notNull, int primaryKeyPosition) {
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.primaryKeyPosition = primaryKeyPosition;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Column)) return false;
            Column that = (Column) o;
            // Types are compared as text ignoring case, so INT and INTEGER differ here; the
            // library compares their SQLite affinity, under which both are INTEGER.
            return name.equals(that.name) && type.equalsIgnoreCase(that.type)
                    && notNull == that.notNull && primaryKeyPosition == that.primaryKeyPosition;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return "Column{name='" + name + "', type='" + type + "', notNull=" + notNull + ", primaryKeyPosition=" + primaryKeyPosition + '}';
        }
    }

    public static class Index {
        public final String name;
        public final boolean unique;
        public final List<String> columns;

        public Index(String name, boolean unique, List<String> columns) {
            this.name = name;
            this.unique = unique;
            this.columns = columns;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Index)) return false;
            Index that = (Index) o;
            return name.equals(that.name) && unique == that.unique && columns.equals(that.columns);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return "Index{name='" + name + "', unique=" + unique + ", columns=" + columns + '}';
        }
    }
}
