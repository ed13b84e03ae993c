/*
 * Creates one DAO for each of three entity types and gives each its own copy of the shared
 * configuration, with an identity scope of the requested type. It then registers the DAOs so the
 * session can route operations by entity class. The getters hand out these DAOs, and clear empties
 * all three identity scopes at once.
 */
package com.qihoo.safetravel.greendao.gen;

import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.QuickContacts;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Session-owned clones whose identity scopes cache entities for this session only.
     */
    private final DaoConfig chatRecordDaoConfig;
    private final DaoConfig familyDaoConfig;
    private final DaoConfig quickContactsDaoConfig;

    private final ChatRecordDao chatRecordDao;
    private final FamilyDao familyDao;
    private final QuickContactsDao quickContactsDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for ChatRecordDao.class, or get returns null and clone
        // throws. Cloning keeps the identity scope set here out of the shared config and other
        // sessions. Each config is scoped before its DAO is built from it.
        chatRecordDaoConfig = daoConfigMap.get(ChatRecordDao.class).clone();
        chatRecordDaoConfig.initIdentityScope(type);

        familyDaoConfig = daoConfigMap.get(FamilyDao.class).clone();
        familyDaoConfig.initIdentityScope(type);

        quickContactsDaoConfig = daoConfigMap.get(QuickContactsDao.class).clone();
        quickContactsDaoConfig.initIdentityScope(type);

        chatRecordDao = new ChatRecordDao(chatRecordDaoConfig, this);
        familyDao = new FamilyDao(familyDaoConfig, this);
        quickContactsDao = new QuickContactsDao(quickContactsDaoConfig, this);

        // Maps each entity class to its DAO, so session calls that take an entity reach the right
        // one.
        registerDao(ChatRecord.class, chatRecordDao);
        registerDao(Family.class, familyDao);
        registerDao(QuickContacts.class, quickContactsDao);
    }
    
    public void clear() {
        // After clearing, loads go back to the database instead of returning cached objects.
        chatRecordDaoConfig.clearIdentityScope();
        familyDaoConfig.clearIdentityScope();
        quickContactsDaoConfig.clearIdentityScope();
    }

    public ChatRecordDao getChatRecordDao() {
        return chatRecordDao;
    }

    public FamilyDao getFamilyDao() {
        return familyDao;
    }

    public QuickContactsDao getQuickContactsDao() {
        return quickContactsDao;
    }

}
