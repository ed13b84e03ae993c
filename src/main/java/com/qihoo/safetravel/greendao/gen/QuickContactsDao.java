/*
 * Maps QuickContacts entities to rows of the QUICK_CONTACTS SQLite table through greenDAO's
 * AbstractDao. One fixed column order runs through every part: the Properties ordinals 0 to 5, the
 * columns of createTable, the 1-based bind indexes (ordinal plus one) and the cursor offsets
 * (offset plus ordinal). AbstractDao calls bindValues to write a row, readEntity and readKey to
 * read one, and updateKeyAfterInsert once SQLite has assigned the id. Changing a column means
 * changing all four places in the same order.
 */
package com.qihoo.safetravel.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.qihoo.safetravel.greendao.QuickContacts;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "QUICK_CONTACTS".
*/
public class QuickContactsDao extends AbstractDao<QuickContacts, Long> {

    /**
     * Must match the quoted table name used by createTable and dropTable.
     */
    public static final String TABLENAME = "QUICK_CONTACTS";

    /**
     * Properties of entity QuickContacts.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in the "_id" column; the other properties map
         * one-to-one to the upper-case TEXT columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Phone = new Property(1, String.class, "phone", false, "PHONE");
        public final static Property Nick = new Property(2, String.class, "nick", false, "NICK");
        public final static Property Icon = new Property(3, String.class, "icon", false, "ICON");
        public final static Property Remark = new Property(4, String.class, "remark", false, "REMARK");
        public final static Property Qid = new Property(5, String.class, "qid", false, "QID");
    }


    /**
     * The second constructor also attaches this DAO to a DaoSession.
     */
    public QuickContactsDao(DaoConfig config) {
        super(config);
    }
    
    public QuickContactsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "QUICK_CONTACTS"
        // (...), so creating an existing table is not an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite pick the id, and SQLite never reuses a deleted id; every
        // other column is nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"QUICK_CONTACTS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PHONE\" TEXT," + // 1: phone
                "\"NICK\" TEXT," + // 2: nick
                "\"ICON\" TEXT," + // 3: icon
                "\"REMARK\" TEXT," + // 4: remark
                "\"QID\" TEXT);"); // 5: qid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping removes every stored contact along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"QUICK_CONTACTS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, QuickContacts entity) {
        // Clearing first matters because greenDAO reuses statements: a field that is null now must
        // not keep the previous entity's value. An unbound parameter is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so on insert SQLite assigns a new row id to the INTEGER PRIMARY
        // KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Each bind index is the Properties ordinal plus one; for example phone is ordinal 1 and
        // bind index 2.
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(2, phone);
        }
 
        String nick = entity.getNick();
        if (nick != null) {
            stmt.bindString(3, nick);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(5, remark);
        }
 
        String qid = entity.getQid();
        if (qid != null) {
            stmt.bindString(6, qid);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, QuickContacts entity) {
        // Same bindings as the DatabaseStatement overload, for the platform SQLiteStatement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(2, phone);
        }
 
        String nick = entity.getNick();
        if (nick != null) {
            stmt.bindString(3, nick);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(4, icon);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(5, remark);
        }
 
        String qid = entity.getQid();
        if (qid != null) {
            stmt.bindString(6, qid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is always the first of this entity's columns; offset lets the cursor carry other
        // columns before them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public QuickContacts readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull, so a NULL becomes null rather than 0 or an empty
        // string.
        QuickContacts entity = new QuickContacts( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // phone
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nick
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // icon
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // remark
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // qid
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, QuickContacts entity, int offset) {
        // Refills an existing entity in place, with the same offset rules as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPhone(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNick(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRemark(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setQid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(QuickContacts entity, long rowId) {
        // Copies the row id that SQLite chose into the entity, so later updates and deletes of
        // this object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(QuickContacts entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(QuickContacts entity) {
        // Unlike getKey, this needs a non-null entity; a null id means the entity has not been
        // inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows by key.
        return true;
    }
    
}
