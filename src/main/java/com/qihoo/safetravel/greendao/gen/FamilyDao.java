/*
 * Maps Family objects to rows of the FAMILY table for greenDAO. Properties describes the fourteen
 * columns, and createTable and dropTable manage the table. bindValues copies an entity into
 * statement parameters, and readEntity rebuilds one from a cursor row. The index order 0 to 13
 * runs through Properties, the CREATE TABLE text, the cursor reads and, shifted by one, the
 * bindings, so changing a column means changing all of them. The id column is the key: null before
 * insert, then set from the new row id.
 */
package com.qihoo.safetravel.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.qihoo.safetravel.greendao.Family;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "FAMILY".
*/
public class FamilyDao extends AbstractDao<Family, Long> {

    /**
     * createTable and dropTable spell the same name out literally in their SQL.
     */
    public static final String TABLENAME = "FAMILY";

    /**
     * Properties of entity Family.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Index 0 is the primary key (the true flag) and maps to column _id, not ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Qid = new Property(1, String.class, "qid", false, "QID");
        public final static Property Familyqid = new Property(2, String.class, "familyqid", false, "FAMILYQID");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property Remark = new Property(4, String.class, "remark", false, "REMARK");
        public final static Property Phonenum = new Property(5, String.class, "phonenum", false, "PHONENUM");
        public final static Property Avatar = new Property(6, String.class, "avatar", false, "AVATAR");
        public final static Property UserName = new Property(7, String.class, "userName", false, "USER_NAME");
        public final static Property Address = new Property(8, String.class, "address", false, "ADDRESS");
        public final static Property Longitude = new Property(9, String.class, "longitude", false, "LONGITUDE");
        public final static Property Latitude = new Property(10, String.class, "latitude", false, "LATITUDE");
        /**
         * Long.class rather than long, because the column allows NULL.
         */
        public final static Property LastUpdateTime = new Property(11, Long.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
        /**
         * int.class matches INTEGER NOT NULL in the table definition.
         */
        public final static Property CurrentState = new Property(12, int.class, "currentState", false, "CURRENT_STATE");
        public final static Property RemindType = new Property(13, int.class, "remindType", false, "REMIND_TYPE");
    }


    /**
     * Builds the DAO without a session; the second constructor also links it to a DaoSession.
     */
    public FamilyDao(DaoConfig config) {
        super(config);
    }
    
    public FamilyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The optional text goes between TABLE and the name, giving CREATE TABLE IF NOT EXISTS
        // "FAMILY".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id keeps SQLite from reusing the id of a deleted row. Only
        // currentState and remindType are NOT NULL, matching the two primitive fields, so every
        // other column may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"FAMILY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"QID\" TEXT," + // 1: qid
                "\"FAMILYQID\" TEXT," + // 2: familyqid
                "\"NICKNAME\" TEXT," + // 3: nickname
                "\"REMARK\" TEXT," + // 4: remark
                "\"PHONENUM\" TEXT," + // 5: phonenum
                "\"AVATAR\" TEXT," + // 6: avatar
                "\"USER_NAME\" TEXT," + // 7: userName
                "\"ADDRESS\" TEXT," + // 8: address
                "\"LONGITUDE\" TEXT," + // 9: longitude
                "\"LATITUDE\" TEXT," + // 10: latitude
                "\"LAST_UPDATE_TIME\" INTEGER," + // 11: lastUpdateTime
                "\"CURRENT_STATE\" INTEGER NOT NULL ," + // 12: currentState
                "\"REMIND_TYPE\" INTEGER NOT NULL);"); // 13: remindType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FAMILY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Family entity) {
        // Clearing first matters because null fields are skipped below; without it, a reused
        // statement would keep an earlier entity's value in a skipped slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Binding slots are 1-based, one more than the Properties index: id (index 0) goes to slot
        // 1, and remindType (index 13) to slot 14.
        if (id != null) {
            // A null id leaves slot 1 NULL, so SQLite assigns the next row id on insert.
            stmt.bindLong(1, id);
        }
 
        String qid = entity.getQid();
        if (qid != null) {
            stmt.bindString(2, qid);
        }
 
        String familyqid = entity.getFamilyqid();
        if (familyqid != null) {
            stmt.bindString(3, familyqid);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(5, remark);
        }
 
        String phonenum = entity.getPhonenum();
        if (phonenum != null) {
            stmt.bindString(6, phonenum);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(7, avatar);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(8, userName);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }
 
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(10, longitude);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(11, latitude);
        }
 
        // The value is unboxed only after the null check, so a missing time stays NULL in the row.
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(12, lastUpdateTime);
        }
        // Primitives cannot be null, so these two are always bound; a new Family writes 0.
        stmt.bindLong(13, entity.getCurrentState());
        stmt.bindLong(14, entity.getRemindType());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Family entity) {
        // Same bindings as the DatabaseStatement overload, but for the platform's SQLiteStatement;
        // a change to one must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String qid = entity.getQid();
        if (qid != null) {
            stmt.bindString(2, qid);
        }
 
        String familyqid = entity.getFamilyqid();
        if (familyqid != null) {
            stmt.bindString(3, familyqid);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(5, remark);
        }
 
        String phonenum = entity.getPhonenum();
        if (phonenum != null) {
            stmt.bindString(6, phonenum);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(7, avatar);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(8, userName);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }
 
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(10, longitude);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(11, latitude);
        }
 
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(12, lastUpdateTime);
        }
        stmt.bindLong(13, entity.getCurrentState());
        stmt.bindLong(14, entity.getRemindType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset shifts every column index, so the same code can read a row in which the Family
        // columns do not start at 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Family readEntity(Cursor cursor, int offset) {
        // isNull is checked before each nullable read, so a NULL column becomes Java null instead
        // of whatever getLong or getString returns for NULL.
        Family entity = new Family( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // qid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // familyqid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // remark
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // phonenum
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // avatar
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // address
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // longitude
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // latitude
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // lastUpdateTime
            cursor.getInt(offset + 12), // currentState
            cursor.getInt(offset + 13) // remindType
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Family entity, int offset) {
        // Fills an existing object in place with the same reads as the constructor overload,
        // overwriting every field, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setQid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFamilyqid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRemark(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhonenum(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAvatar(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAddress(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLongitude(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLatitude(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLastUpdateTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setCurrentState(cursor.getInt(offset + 12));
        entity.setRemindType(cursor.getInt(offset + 13));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Family entity, long rowId) {
        // Writes the new row id back into the entity, so hasKey becomes true after the insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Family entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(Family entity) {
        // The entity must not be null here, because it is dereferenced without a check.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows updates to existing rows, matched by id.
        return true;
    }
    
}
