/*
 * Stores meeting members in one SQLite table with a unique account column, opened lazily through a
 * version-1 helper. Every method is synchronized on the DAO, so each read or write runs alone.
 * Inserts skip accounts already present, syncAllUsers swaps the whole list in one transaction, and
 * queryAllUsers reads rows back by _id into an insertion-ordered map keyed by account.
 */
package com.calvodor.multiVoice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 会议成员表，以账号为键，按插入顺序保存
 */
class MeetingUserDao {
	private static final String DB_NAME = "rkcloud_meeting.db";
	private static final String TABLE = "meeting_users";

	private final SQLiteOpenHelper helper;

	MeetingUserDao(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The UNIQUE account column drives the ignore-on-conflict inserts below. The
				// AUTOINCREMENT _id gives the order that queryAllUsers returns.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT UNIQUE NOT NULL, "
						+ "meeting_id TEXT, role INTEGER DEFAULT 0, state INTEGER DEFAULT 0, is_mute INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** 插入成员，已存在的账号保持不变 */
	synchronized void insertUser(RKCloudMeetingUserBean user) {
		// A second insert for the same account changes nothing, so changes to an existing member
		// must go through updateUser.
		insert(helper.getWritableDatabase(), user);
	}

	synchronized void deleteUser(String account) {
		// The match uses SQLite's default case-sensitive text comparison, so deleting "Bob" leaves
		// a row for "bob".
		helper.getWritableDatabase().delete(TABLE, "account=?", new String[] { account });
	}

	synchronized void updateUser(String account, ContentValues values) {
		// values must use the table's column names. Only an is_mute of 1 reads back as muted.
		helper.getWritableDatabase().update(TABLE, values, "account=?", new String[] { account });
	}

	synchronized void clearAllUsers() {
		helper.getWritableDatabase().delete(TABLE, null, null);
	}

	/** 用列表替换全部成员，保持列表顺序 */
	synchronized void syncAllUsers(List<RKCloudMeetingUserBean> users) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts commit together. If an insert throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back to the old rows.
			db.delete(TABLE, null, null);
			for (RKCloudMeetingUserBean user : users) {
				// Duplicate accounts in the list keep their first entry: for [a, b, a] the table
				// holds a then b.
				insert(db, user);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** @return 按表中顺序、以账号为键的全部成员 */
	synchronized Map<String, RKCloudMeetingUserBean> queryAllUsers() {
		Map<String, RKCloudMeetingUserBean> users = new LinkedHashMap<String, RKCloudMeetingUserBean>();
		// Ordering by _id returns rows in insertion order, which the LinkedHashMap keeps. Accounts
		// are unique, so no map entry is overwritten.
		Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				RKCloudMeetingUserBean user = new RKCloudMeetingUserBean();
				user.attendeeAccount = cursor.getString(cursor.getColumnIndexOrThrow("account"));
				user.meetingId = cursor.getString(cursor.getColumnIndexOrThrow("meeting_id"));
				user.role = cursor.getInt(cursor.getColumnIndexOrThrow("role"));
				user.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
				user.isMuted = cursor.getInt(cursor.getColumnIndexOrThrow("is_mute")) == 1;
				users.put(user.attendeeAccount, user);
			}
		} finally {
			cursor.close();
		}
		return users;
	}

	private static void insert(SQLiteDatabase db, RKCloudMeetingUserBean user) {
		ContentValues values = new ContentValues();
		values.put("account", user.attendeeAccount);
		values.put("meeting_id", user.meetingId);
		values.put("role", user.role);
		values.put("state", user.state);
		values.put("is_mute", user.isMuted ? 1 : 0);
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
}
