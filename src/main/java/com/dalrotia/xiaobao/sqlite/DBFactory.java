/*
 * Creates and migrates the app's SQLite schema for the Article, Favorite, Good, AdAction,
 * MessageDialogue, Message and Subject tables. It also hands out and closes the database.
 * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored version is
 * below the one passed to the constructor. New installs get the full current schema in one pass,
 * while older databases are brought forward step by step through ALTER TABLE and CREATE TABLE
 * calls.
 */
package com.dalrotia.xiaobao.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBFactory extends SQLiteOpenHelper {
	/**
	 * Name of the database file on the device; changing it makes the helper open a new, empty
	 * database instead of the existing one.
	 */
	private final static String DataBase_Name = "com.dalrotia.xiaobao.db";
	protected static final byte[] locker = new byte[0];
	protected Context context;

	public DBFactory(Context context) {
		// Schema version 11 must equal the highest "oldVer <" step in onUpgrade; a new schema
		// change needs this bumped, a matching branch added there, and the same change made in the
		// create methods.
		super(context, DataBase_Name, null, 11);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the latest schema directly, so a new database never runs the upgrade steps; the
		// VerN notes mark the version each table first appeared in.
		createArticleDb(db);
		createFavoriteDb(db); // Ver2
		createGoodDb(db); // Ver3
		createAdActionDb(db); // Ver4
		createMessageDb(db); // Ver6
		createSubjectDb(db); // Ver10

		Log.d("APP", "onDBCreate ver:" + db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.d("APP", "onUpgrade newVer:" + newVer);
		// The checks are independent ifs in ascending order, so every missing step runs in
		// sequence; for example, a database at version 4 gets the steps for 5, 6, 7, 8, 9, 10 and
		// 11, and one already at 11 runs none.
		if (oldVer < 2)
			createFavoriteDb(db);
		if (oldVer < 3)
			createGoodDb(db);
		if (oldVer < 4)
			createAdActionDb(db);
		if (oldVer < 5)
			addUserLevelColumns(db);
		if (oldVer < 6)
			createMessageDb(db);
		if (oldVer < 7)
			addLengthyCotentColumns(db);
		if (oldVer < 8)
			addAudioColumns(db);
		// Must stay before any step that uses Article.Subject, because addSubjectColumns creates
		// the index on that column right after adding it.
		if (oldVer < 9)
			addSubjectColumns(db);
		if (oldVer < 10)
			createSubjectDb(db);
		if (oldVer < 11)
			addVipColumns(db);
	}

	/**
	 * 创建篇章表
	 */
	private void createArticleDb(SQLiteDatabase db) {
		// Already contains every column the add*Columns steps append (UserLevel, PicCount, WapUrl,
		// Audio, Subject, IsVip, VipPoint), so fresh and upgraded databases end with the same
		// columns, though in a different order.
		String sql = "CREATE TABLE Article (ArticleId INTEGER PRIMARY KEY, CategoryId INTEGER, "
				+ "Title NVARCHAR(512), Subject NVARCHAR(128), Pubtime TIMESTAMP, "
				+ "UserId INTEGER, UserNick NVARCHAR(64), UserIcon NVARCHAR(512), UserLevel INTEGER, "
				+ "Content NVARCHAR(4000), Pic NVARCHAR(256), PicCount INTEGER, WapUrl NVARCHAR(128), Audio NVARCHAR(256), "
				+ "Goods INTEGER, Shares INTEGER, Comments INTEGER, Favorites INTEGER, "
				+ "IsHot INTEGER, IsVip INTEGER, VipPoint INTEGER, Hits INTEGER)";
		db.execSQL(sql);
		// These index names are fixed; addSubjectColumns creates Index_Article_2 under the same
		// name, so the two definitions must stay identical.
		db.execSQL("CREATE INDEX Index_Article_1 on Article(CategoryId, IsHot, Pubtime);");
		db.execSQL("CREATE INDEX Index_Article_2 on Article(Subject, IsHot, Pubtime);");
		Log.d("DB", "CREATE TABLE Article");
	}

	protected void addLengthyCotentColumns(SQLiteDatabase db) {
		// Added columns are nullable, so rows that existed before the upgrade read NULL for them.
		db.execSQL("ALTER TABLE Article ADD PicCount INTEGER NULL;");
		db.execSQL("ALTER TABLE Article ADD WapUrl NVARCHAR(128) NULL;");
		Log.d("DB", "addLengthyCotentColumns");
	}

	protected void addAudioColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Article ADD Audio NVARCHAR(256) NULL;");
		Log.d("DB", "addAudioColumns");
	}

	protected void addSubjectColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Article ADD Subject NVARCHAR(128) NULL;");
		db.execSQL("CREATE INDEX Index_Article_2 on Article(Subject, IsHot, Pubtime);");
		Log.d("DB", "addSubjectColumns");
	}

	protected void addVipColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Article ADD IsVip Integer NULL;");
		db.execSQL("ALTER TABLE Article ADD VipPoint Integer NULL;");
		Log.d("DB", "addVipColumns");
	}

	private void createFavoriteDb(SQLiteDatabase db) {
		// Nothing makes ArticleId unique, so the same article can be stored more than once;
		// FavoriteId is the row id that DBFavorite.delete expects.
		db.execSQL("CREATE TABLE Favorite (FavoriteId INTEGER PRIMARY KEY autoincrement, ArticleId INTEGER)");
		Log.d("DB", "CREATE TABLE Favorite");
	}

	private void createGoodDb(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Good (GoodId INTEGER PRIMARY KEY autoincrement, ArticleId INTEGER)");
		Log.d("DB", "CREATE TABLE Good");
	}

	private void createAdActionDb(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE AdAction (_Id INTEGER PRIMARY KEY autoincrement, "
				+ "Action NVARCHAR(64), AdId NVARCHAR(64), Created TIMESTAMP, Status INTEGER)");
		// Lookups by ad id and by status are indexed separately.
		db.execSQL("CREATE INDEX Index_AdAction_1 on AdAction(AdId);");
		db.execSQL("CREATE INDEX Index_AdAction_2 on AdAction(Status);");
		Log.d("DB", "CREATE TABLE AdAction");
	}

	protected void addUserLevelColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Article ADD UserLevel INTEGER NULL;");
		Log.d("DB", "addUserLevelColumns");
	}

	private void createMessageDb(SQLiteDatabase db) {
		// messageDialogue
		db.execSQL("CREATE TABLE MessageDialogue (DialogueId INTEGER PRIMARY KEY, "
				+ "UserId INTEGER, OppositeId NVARCHAR(64), OppositeNick NVARCHAR(64), OppositeIcon NVARCHAR(128), "
				+ "Content NVARCHAR(512), LastTime TIMESTAMP, LastUserId INTEGER, IsReaded INTEGER)");
		// Index order matches listing a user's dialogues with the most recent LastTime first.
		db.execSQL("CREATE INDEX Index_MessageDialogue_1 on MessageDialogue(UserId,LastTime DESC);");
		Log.d("DB", "CREATE TABLE MessageDialogue");
		// message
		db.execSQL("CREATE TABLE Message (MessageId INTEGER PRIMARY KEY, "
				+ "FromUserId INTEGER, FromUserNick NVARCHAR(64), FromUserIcon NVARCHAR(64), "
				+ "Type INTEGER, Content NVARCHAR(512), Extend NVARCHAR(512), DialogueId INTEGER, "
				+ "ToUserId INTEGER, ToUserNick NVARCHAR(64), ToUserIcon NVARCHAR(128), "
				+ "Pubtime TIMESTAMP, IsReaded INTEGER)");
		db.execSQL("CREATE INDEX Index_Message_1 on Message(DialogueId,Pubtime);");
		db.execSQL("CREATE INDEX Index_Message_2 on Message(FromUserId,ToUserId,Pubtime);");
		Log.d("DB", "CREATE TABLE Message");
	}

	private void createSubjectDb(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Subject (SubjectId INTEGER PRIMARY KEY, "
				+ "Name NVARCHAR(128), Banner NVARCHAR(128), Icon NVARCHAR(128), Intro NVARCHAR(256), "
				+ "BeginTime TIMESTAMP, EndTime TIMESTAMP, Pubtime TIMESTAMP, Members INTEGER, IsTop INTEGER)");
		db.execSQL("CREATE INDEX Index_Subject_1 on Subject(Pubtime DESC);");
		db.execSQL("CREATE INDEX Index_Subject_2 on Subject(Name);");
		db.execSQL("CREATE INDEX Index_Subject_3 on Subject(IsTop);");
		Log.d("DB", "CREATE TABLE Subject");
	}

	/**
	 * 打开数据库
	 * 
	 * @return 返回数据库对象
	 */
	public SQLiteDatabase openDB() {
		// The first call here creates the file or runs onUpgrade before returning, so schema work
		// can happen on the calling thread.
		SQLiteDatabase db = this.getWritableDatabase();
		Log.d("DB", "openDB by:" + Thread.currentThread());
		return db;
	}

	/**
	 * 关闭数据库
	 * 
	 * @param db
	 *            打开的数据库
	 */
	public void closeDB(SQLiteDatabase db) {
		Log.d("DB", "closeDB by:" + Thread.currentThread());
		try {
			// Any failure while closing is printed and swallowed, so callers never see an
			// exception from closeDB.
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
