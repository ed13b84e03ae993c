// Stand-in for SQLCipher for Android (net.sqlcipher): the cursor type its SQLiteDatabase.rawQuery
// returns. Only what greenDAO's EncryptedDatabase links against.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
