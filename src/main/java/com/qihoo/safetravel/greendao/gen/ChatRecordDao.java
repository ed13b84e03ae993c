/*
 * Maps ChatRecord objects to rows of the CHAT_RECORD SQLite table for greenDAO. The static
 * createTable and dropTable manage the schema. bindValues writes an entity's fields into a
 * prepared statement's 20 parameters, and the readEntity methods rebuild an entity from a cursor.
 * Both follow the same fixed column order that Properties lists. The id column is the key: SQLite
 * assigns it on insert and updateKeyAfterInsert copies it back into the entity, while a unique
 * index over send time, type and group id limits which rows can coexist.
 */
package com.qihoo.safetravel.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.qihoo.safetravel.greendao.ChatRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "CHAT_RECORD".
*/
public class ChatRecordDao extends AbstractDao<ChatRecord, Long> {

    /**
     * Table name, matching the quoted name used in the DDL below.
     */
    public static final String TABLENAME = "CHAT_RECORD";

    /**
     * Properties of entity ChatRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives its ordinal, Java type, field name, whether it is the primary key,
         * and column name. The ordinal equals the column's position in the DDL and the cursor
         * offset used by readEntity, so reordering one means reordering all three. Id is the only
         * key property and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Fromqid = new Property(1, String.class, "fromqid", false, "FROMQID");
        public final static Property Toqid = new Property(2, String.class, "toqid", false, "TOQID");
        public final static Property Fromname = new Property(3, String.class, "fromname", false, "FROMNAME");
        public final static Property Fromavatar = new Property(4, String.class, "fromavatar", false, "FROMAVATAR");
        public final static Property Toname = new Property(5, String.class, "toname", false, "TONAME");
        public final static Property Toavatar = new Property(6, String.class, "toavatar", false, "TOAVATAR");
        public final static Property Qid = new Property(7, String.class, "qid", false, "QID");
        public final static Property Groupid = new Property(8, String.class, "groupid", false, "GROUPID");
        /**
         * Messageid is a boxed Long, so unlike the primitive fields below it may be null and is
         * then stored as SQL NULL.
         */
        public final static Property Messageid = new Property(9, Long.class, "messageid", false, "MESSAGEID");
        public final static Property Message = new Property(10, String.class, "message", false, "MESSAGE");
        /**
         * The int, long and boolean primitives map to NOT NULL columns, while the boxed and String
         * fields map to nullable ones.
         */
        public final static Property IsUnRead = new Property(11, int.class, "isUnRead", false, "IS_UN_READ");
        public final static Property IsSend = new Property(12, int.class, "isSend", false, "IS_SEND");
        public final static Property Mark = new Property(13, String.class, "mark", false, "MARK");
        public final static Property SendTime = new Property(14, long.class, "sendTime", false, "SEND_TIME");
        public final static Property CreateTime = new Property(15, long.class, "createTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(16, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property Type = new Property(17, int.class, "type", false, "TYPE");
        /**
         * The boolean is kept in an INTEGER column as 1 or 0.
         */
        public final static Property Istimegap = new Property(18, boolean.class, "istimegap", false, "ISTIMEGAP");
        public final static Property Other = new Property(19, String.class, "other", false, "OTHER");
    }


    /**
     * Builds the DAO without a session; DaoSession uses the second constructor instead.
     */
    public ChatRecordDao(DaoConfig config) {
        super(config);
    }
    
    public ChatRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix guards both the table and the index, so calling with ifNotExists true on
        // an existing database runs without error. With false, a second call fails because the
        // table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the bind indexes (one higher) and the cursor offsets.
        // Leaving _id unbound lets SQLite pick a new id because it is INTEGER PRIMARY KEY
        // AUTOINCREMENT. Under the unique index, two records with the same send time, type and
        // non-null group id conflict on insert. SQLite treats NULLs as distinct in unique indexes,
        // so rows with a null group id never clash with each other.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FROMQID\" TEXT," + // 1: fromqid
                "\"TOQID\" TEXT," + // 2: toqid
                "\"FROMNAME\" TEXT," + // 3: fromname
                "\"FROMAVATAR\" TEXT," + // 4: fromavatar
                "\"TONAME\" TEXT," + // 5: toname
                "\"TOAVATAR\" TEXT," + // 6: toavatar
                "\"QID\" TEXT," + // 7: qid
                "\"GROUPID\" TEXT," + // 8: groupid
                "\"MESSAGEID\" INTEGER," + // 9: messageid
                "\"MESSAGE\" TEXT," + // 10: message
                "\"IS_UN_READ\" INTEGER NOT NULL ," + // 11: isUnRead
                "\"IS_SEND\" INTEGER NOT NULL ," + // 12: isSend
                "\"MARK\" TEXT," + // 13: mark
                "\"SEND_TIME\" INTEGER NOT NULL ," + // 14: sendTime
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 15: createTime
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 16: updateTime
                "\"TYPE\" INTEGER NOT NULL ," + // 17: type
                "\"ISTIMEGAP\" INTEGER NOT NULL ," + // 18: istimegap
                "\"OTHER\" TEXT);"); // 19: other
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CHAT_RECORD_SEND_TIME_TYPE_GROUPID ON CHAT_RECORD" +
                " (\"SEND_TIME\" ASC,\"TYPE\" ASC,\"GROUPID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // In SQLite, dropping the table also removes its unique index.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatRecord entity) {
        // Statements are reused across entities, so clearing first makes every skipped null field
        // bind as SQL NULL rather than keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Parameter indexes are 1-based, one above the Property ordinal. For example, an id of
            // 5 binds at index 1, and a null id stays unbound so SQLite assigns one.
            stmt.bindLong(1, id);
        }
 
        String fromqid = entity.getFromqid();
        if (fromqid != null) {
            stmt.bindString(2, fromqid);
        }
 
        String toqid = entity.getToqid();
        if (toqid != null) {
            stmt.bindString(3, toqid);
        }
 
        String fromname = entity.getFromname();
        if (fromname != null) {
            stmt.bindString(4, fromname);
        }
 
        String fromavatar = entity.getFromavatar();
        if (fromavatar != null) {
            stmt.bindString(5, fromavatar);
        }
 
        String toname = entity.getToname();
        if (toname != null) {
            stmt.bindString(6, toname);
        }
 
        String toavatar = entity.getToavatar();
        if (toavatar != null) {
            stmt.bindString(7, toavatar);
        }
 
        String qid = entity.getQid();
        if (qid != null) {
            stmt.bindString(8, qid);
        }
 
        String groupid = entity.getGroupid();
        if (groupid != null) {
            stmt.bindString(9, groupid);
        }
 
        Long messageid = entity.getMessageid();
        if (messageid != null) {
            stmt.bindLong(10, messageid);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(11, message);
        }
        // Primitive fields are bound unconditionally, matching their NOT NULL columns.
        stmt.bindLong(12, entity.getIsUnRead());
        stmt.bindLong(13, entity.getIsSend());
 
        String mark = entity.getMark();
        if (mark != null) {
            stmt.bindString(14, mark);
        }
        stmt.bindLong(15, entity.getSendTime());
        stmt.bindLong(16, entity.getCreateTime());
        stmt.bindLong(17, entity.getUpdateTime());
        stmt.bindLong(18, entity.getType());
        // For example, istimegap true binds 1 and false binds 0; readEntity turns any nonzero
        // value back into true.
        stmt.bindLong(19, entity.getIstimegap() ? 1L: 0L);
 
        String other = entity.getOther();
        if (other != null) {
            stmt.bindString(20, other);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatRecord entity) {
        // Makes the same bindings as the DatabaseStatement version, but on the raw Android
        // SQLiteStatement. Both methods must change together when a column is added or moved.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String fromqid = entity.getFromqid();
        if (fromqid != null) {
            stmt.bindString(2, fromqid);
        }
 
        String toqid = entity.getToqid();
        if (toqid != null) {
            stmt.bindString(3, toqid);
        }
 
        String fromname = entity.getFromname();
        if (fromname != null) {
            stmt.bindString(4, fromname);
        }
 
        String fromavatar = entity.getFromavatar();
        if (fromavatar != null) {
            stmt.bindString(5, fromavatar);
        }
 
        String toname = entity.getToname();
        if (toname != null) {
            stmt.bindString(6, toname);
        }
 
        String toavatar = entity.getToavatar();
        if (toavatar != null) {
            stmt.bindString(7, toavatar);
        }
 
        String qid = entity.getQid();
        if (qid != null) {
            stmt.bindString(8, qid);
        }
 
        String groupid = entity.getGroupid();
        if (groupid != null) {
            stmt.bindString(9, groupid);
        }
 
        Long messageid = entity.getMessageid();
        if (messageid != null) {
            stmt.bindLong(10, messageid);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(11, message);
        }
        stmt.bindLong(12, entity.getIsUnRead());
        stmt.bindLong(13, entity.getIsSend());
 
        String mark = entity.getMark();
        if (mark != null) {
            stmt.bindString(14, mark);
        }
        stmt.bindLong(15, entity.getSendTime());
        stmt.bindLong(16, entity.getCreateTime());
        stmt.bindLong(17, entity.getUpdateTime());
        stmt.bindLong(18, entity.getType());
        stmt.bindLong(19, entity.getIstimegap() ? 1L: 0L);
 
        String other = entity.getOther();
        if (other != null) {
            stmt.bindString(20, other);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset+0, where offset lets this entity's columns start partway
        // through a wider row. A NULL _id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ChatRecord readEntity(Cursor cursor, int offset) {
        // Arguments must follow the ChatRecord constructor's parameter order and the column order.
        // Nullable columns check isNull first so that SQL NULL becomes a Java null.
        ChatRecord entity = new ChatRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fromqid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // toqid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fromname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fromavatar
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // toname
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // toavatar
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // qid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // groupid
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // messageid
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // message
            cursor.getInt(offset + 11), // isUnRead
            cursor.getInt(offset + 12), // isSend
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // mark
            cursor.getLong(offset + 14), // sendTime
            cursor.getLong(offset + 15), // createTime
            cursor.getLong(offset + 16), // updateTime
            cursor.getInt(offset + 17), // type
            cursor.getShort(offset + 18) != 0, // istimegap
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // other
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ChatRecord entity, int offset) {
        // Fills an existing entity in place using the same offsets as the constructor-based
        // readEntity, so both must be kept in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFromqid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setToqid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFromname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFromavatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setToname(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setToavatar(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setQid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroupid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMessageid(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setMessage(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setIsUnRead(cursor.getInt(offset + 11));
        entity.setIsSend(cursor.getInt(offset + 12));
        entity.setMark(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSendTime(cursor.getLong(offset + 14));
        entity.setCreateTime(cursor.getLong(offset + 15));
        entity.setUpdateTime(cursor.getLong(offset + 16));
        entity.setType(cursor.getInt(offset + 17));
        // Any nonzero value reads as true, matching the 1/0 written by bindValues.
        entity.setIstimegap(cursor.getShort(offset + 18) != 0);
        entity.setOther(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ChatRecord entity, long rowId) {
        // Runs after an insert with the rowid SQLite returned, which for an INTEGER PRIMARY KEY is
        // the _id. For example, inserting with a null id yields rowId 42, so the entity's id
        // becomes 42 and 42 is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ChatRecord entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(ChatRecord entity) {
        // An entity whose id is null is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks the entity as mutable, so greenDAO writes the key from an insert
        // back through updateKeyAfterInsert.
        return true;
    }
    
}
