/*
 * Owns the app's SQLite database, builds its tables on first open and migrates older schema
 * versions one step at a time up to version 12. getInstance creates one shared helper. Each lazy
 * getter hands out a single table-access object bound to that shared static helper. onCreate
 * builds the full current schema directly, while onUpgrade replays only the steps an older version
 * lacks, so both paths must end with the same tables, columns and indexes. openDB and closeDB wrap
 * getting and closing the writable database, logging the calling thread.
 */
package com.dalrotia.xiaobao.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalrotia.xiaobao.MyApp;

public class DBHelper extends SQLiteOpenHelper
{
	private Context context = null;
	private final static String DataBase_Name = "com.dalrotia.xiaobao.db";
	/**
	 * The single shared instance, set on the first getInstance call and returned by every later
	 * one.
	 */
	private static DBHelper helper = null;
	
	/**
	 * Table-access objects, each built on first request by its getter and then reused for the rest
	 * of the helper's lifetime.
	 */
	private DBAdAction dbAdAction = null;
	private DBArticle dbArticle = null;
	private DBFavorite dbFavorite = null;
	private DBGood dbGood = null;
	private DBMessage dbMessage = null;
	private DBMessageDialogue dbMessageDialogue = null;
	private DBSubject dbSubject = null;
	
	/**
	 * Each getter passes the static helper rather than this; the constructor is private and only
	 * getInstance calls it, so the two are the same object.
	 */
	public DBAdAction getDBAdAction(){if(dbAdAction == null)dbAdAction = new DBAdAction(helper);return dbAdAction;}
	public DBArticle getDBArticle(){if(dbArticle == null)dbArticle = new DBArticle(helper);return dbArticle;}
	public DBFavorite getDBFavorite(){if(dbFavorite == null)dbFavorite = new DBFavorite(helper);return dbFavorite;}
	public DBGood getDBGood(){if(dbGood == null)dbGood = new DBGood(helper);return dbGood;}
	public DBMessage getDBMessage(){if(dbMessage == null)dbMessage = new DBMessage(helper);return dbMessage;}
	public DBMessageDialogue getDBMessageDialogue(){if(dbMessageDialogue == null)dbMessageDialogue = new DBMessageDialogue(helper);return dbMessageDialogue;}
	public DBSubject getDBSubject(){if(dbSubject == null)dbSubject = new DBSubject(helper);return dbSubject;}
	
	private DBHelper(Context ctx)
	{
		// Raising version 12 makes SQLiteOpenHelper call onUpgrade with the stored old version on
		// the next open, so each new step must be added there as well as to the create methods.
		super(ctx, DataBase_Name, null, 12);
		context = ctx;
	}
	
	/**
	 * Synchronized so two threads calling for the first time cannot each build a helper;
	 * MyApp.getInstance() supplies the context.
	 */
	public static synchronized DBHelper getInstance()
	{
		if(helper == null) helper = new DBHelper(MyApp.getInstance());
		return helper;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// onCreate runs only when no database file exists yet, so every upgrade step is skipped
		// and the tables must already have their final shape.
		createArticleDb(db);
		createFavoriteDb(db);
		createGoodDb(db);
		createAdActionDb(db);
		createMessageDb(db);
		createSubjectDb(db);
		Log.d("APP", "onDBCreate ver:"+db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldver, int newver) 
	{
		Log.d("APP", "onUpgrade newVer:"+newver);
		// Steps are cumulative and ordered: a version 4 database runs the steps from 5 through
		// 12 that apply to it. Each step must match what the create methods already produce, or fresh and upgraded
		// databases diverge.
		if(oldver < 2)createFavoriteDb(db);
		if(oldver < 3)createGoodDb(db);
		if(oldver < 4)createAdActionDb(db);
		if(oldver < 5)addUserLevelColumns(db);
		if(oldver < 6)createMessageDb(db);
		if(oldver < 7)addLengthyCotentColumns(db);
		if(oldver < 8)addAudioColumns(db);
        if(oldver < 9)addSubjectColumns(db);
        if(oldver < 10)createSubjectDb(db);
        if(oldver < 11)addVipColumns(db);
        // Databases older than 6 get Message with ExtendV2 at step 6, so only later ones add it here.
        if(oldver >= 6 && oldver < 12)addExtendV2Columns(db);
	}

	private void createArticleDb(SQLiteDatabase db) 
	{
		// The column list already holds every column the upgrade steps add (UserLevel, PicCount,
		// WapUrl, Audio, Subject, IsVip, VipPoint), so a fresh database never runs those ALTER
		// statements. ArticleId is INTEGER PRIMARY KEY, which makes it the rowid.
		String sqlCreateTB = "CREATE TABLE Article ("
				+ "ArticleId INTEGER PRIMARY KEY, "
				+ "CategoryId INTEGER, "
				+ "Title NVARCHAR(512), "
				+ "Subject NVARCHAR(128), "
				+ "Pubtime TIMESTAMP, "
				+ "UserId INTEGER, "
				+ "UserNick NVARCHAR(64), "
				+ "UserIcon NVARCHAR(512), "
                + "UserLevel INTEGER, "
				+ "Content NVARCHAR(4000), "
				+ "Pic NVARCHAR(256), "
                + "PicCount INTEGER, "
                + "WapUrl NVARCHAR(128), "
                + "Audio NVARCHAR(256), "
				+ "Goods INTEGER, "
				+ "Shares INTEGER, "
				+ "Comments INTEGER, "
				+ "Favorites INTEGER, "				
				+ "IsHot INTEGER, "
				+ "IsVip INTEGER, "
				+ "VipPoint INTEGER, "
				+ "Hits INTEGER)";
		db.execSQL(sqlCreateTB);		
		// Composite index for lookups on CategoryId, then IsHot, ordered by Pubtime.
		db.execSQL("CREATE INDEX Index_Article_1 on Article(CategoryId, IsHot, Pubtime);");
        // Upgraded databases get this same index name from addSubjectColumns at step 9.
        db.execSQL("CREATE INDEX Index_Article_2 on Article(Subject, IsHot, Pubtime);");
		Log.d("DB", "CREATE TABLE Article");
	}
	
	/**
	 * Step 7. Columns added as NULL, so rows stored before the upgrade read back NULL for them.
	 */
	protected void addLengthyCotentColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE Article ADD PicCount INTEGER NULL;");
		db.execSQL("ALTER TABLE Article ADD WapUrl NVARCHAR(128) NULL;");
		Log.d("DB", "addLengthyCotentColumns");
	}
	
	protected void addAudioColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE Article ADD Audio NVARCHAR(256) NULL;");
		Log.d("DB", "addAudioColumns");
	}
	
	/**
	 * Step 9. The column must be added before the index is built, because CREATE INDEX fails on a
	 * column the table lacks.
	 */
	protected void addSubjectColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE Article ADD Subject NVARCHAR(128) NULL;");
		db.execSQL("CREATE INDEX Index_Article_2 on Article(Subject, IsHot, Pubtime);");
		Log.d("DB", "addSubjectColumns");
	}
	
	/**
	 * Step 11, adding the VIP flag and points to existing Article rows as NULL.
	 */
	protected void addVipColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE Article ADD IsVip Integer NULL;");
		db.execSQL("ALTER TABLE Article ADD VipPoint Integer NULL;");
		Log.d("DB", "addVipColumns");
	}
	
	/**
	 * Step 12. ALTER TABLE ADD fails if the column already exists, which is why onUpgrade guards
	 * this call.
	 */
	protected void addExtendV2Columns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE Message ADD ExtendV2 NVARCHAR(512) NULL;");
		Log.d("DB", "addExtendV2Columns");
	}
	
	/**
	 * Creates Favorite at step 2 or in onCreate; AUTOINCREMENT keeps deleted FavoriteId values
	 * from being handed out again.
	 */
	private void createFavoriteDb(SQLiteDatabase db) 
	{
		String sqlCreateTB = "CREATE TABLE Favorite ("
				+ "FavoriteId INTEGER PRIMARY KEY autoincrement, "
				+ "ArticleId INTEGER)";
		db.execSQL(sqlCreateTB);		
		Log.d("DB", "CREATE TABLE Favorite");
	}
	
	private void createGoodDb(SQLiteDatabase db) 
	{
		String sqlCreateTB = "CREATE TABLE Good ("
				+ "GoodId INTEGER PRIMARY KEY autoincrement, "
				+ "ArticleId INTEGER)";
		db.execSQL(sqlCreateTB);		
		Log.d("DB", "CREATE TABLE Good");
	}
	
	/**
	 * Step 4 or onCreate; indexes allow lookups by AdId and by Status.
	 */
	private void createAdActionDb(SQLiteDatabase db) 
	{
		String sqlCreateTB = "CREATE TABLE AdAction ("
				+ "_Id INTEGER PRIMARY KEY autoincrement, "
				+ "Action NVARCHAR(64), "
				+ "AdId NVARCHAR(64), "
				+ "Created TIMESTAMP, "
				+ "Status INTEGER)";
		db.execSQL(sqlCreateTB);
		db.execSQL("CREATE INDEX Index_AdAction_1 on AdAction(AdId);");
		db.execSQL("CREATE INDEX Index_AdAction_2 on AdAction(Status);");
		Log.d("DB", "CREATE TABLE AdAction");
	}
	
	/**
	 * Step 5, adding the author level column to Article.
	 */
	protected void addUserLevelColumns(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE Article ADD UserLevel INTEGER NULL;");
		Log.d("DB", "addUserLevelColumns");
	}
	
	/**
	 * Builds both MessageDialogue and Message together, and Message already includes ExtendV2, so
	 * any database that reaches this at step 6 needs no step 12.
	 */
	private void createMessageDb(SQLiteDatabase db) 
	{
		String sqlCreateTB = "CREATE TABLE MessageDialogue ("
				+ "DialogueId INTEGER PRIMARY KEY, "
				+ "UserId INTEGER, "
				+ "OppositeId NVARCHAR(64), "
				+ "OppositeNick NVARCHAR(64), "
				+ "OppositeIcon NVARCHAR(128), "
				+ "Content NVARCHAR(512), "
                + "LastTime TIMESTAMP, "
                + "LastUserId INTEGER, "
				+ "IsReaded INTEGER)";
		db.execSQL(sqlCreateTB);
		db.execSQL("CREATE INDEX Index_MessageDialogue_1 on MessageDialogue(UserId,LastTime DESC);");
		Log.d("DB", "CREATE TABLE MessageDialogue");
		
		sqlCreateTB = "CREATE TABLE Message ("
				+ "MessageId INTEGER PRIMARY KEY, "
				+ "FromUserId INTEGER, "
				+ "FromUserNick NVARCHAR(64), "
				+ "FromUserIcon NVARCHAR(64), "
				+ "Type INTEGER, "
				+ "Content NVARCHAR(512), "
				+ "Extend NVARCHAR(512), "
				+ "DialogueId INTEGER, "
				+ "ToUserId INTEGER, "
				+ "ToUserNick NVARCHAR(64), "
                + "ToUserIcon NVARCHAR(128), "
				+ "Pubtime TIMESTAMP, "
                + "ExtendV2 NVARCHAR(512), "
				+ "IsReaded INTEGER)";
		db.execSQL(sqlCreateTB);
		// Index_Message_1 serves the by-dialogue query in DBMessage.getList, and Index_Message_2
		// serves its by-user-pair query.
		db.execSQL("CREATE INDEX Index_Message_1 on Message(DialogueId,Pubtime);");
		db.execSQL("CREATE INDEX Index_Message_2 on Message(FromUserId,ToUserId,Pubtime);");
		Log.d("DB", "CREATE TABLE Message");
	}
	
	/**
	 * Step 10 or onCreate; indexes allow listing by newest Pubtime, lookup by Name and filtering
	 * on IsTop.
	 */
	private void createSubjectDb(SQLiteDatabase db) 
	{
		String sqlCreateTB = "CREATE TABLE Subject ("
				+ "SubjectId INTEGER PRIMARY KEY, "
				+ "Name NVARCHAR(128), "
				+ "Banner NVARCHAR(128), "
				+ "Icon NVARCHAR(128), "
				+ "Intro NVARCHAR(256), "
				+ "BeginTime TIMESTAMP, "
				+ "EndTime TIMESTAMP, "
				+ "Pubtime TIMESTAMP, "
				+ "Members INTEGER, "
				+ "IsTop INTEGER)";
		db.execSQL(sqlCreateTB);
		db.execSQL("CREATE INDEX Index_Subject_1 on Subject(Pubtime DESC);");
		db.execSQL("CREATE INDEX Index_Subject_2 on Subject(Name);");
        db.execSQL("CREATE INDEX Index_Subject_3 on Subject(IsTop);");
		Log.d("DB", "CREATE TABLE Subject");
	}
	
	/**
	 * The first getWritableDatabase call opens the file and runs onCreate or onUpgrade as needed,
	 * so a schema error surfaces here.
	 */
	public SQLiteDatabase openDB()
	{
		SQLiteDatabase db = getWritableDatabase();
		Log.d("DB", "openDB by:"+Thread.currentThread());
		return db;
	}
	
	/**
	 * getWritableDatabase returns the helper's cached database object, so closing it here closes
	 * it for every holder until the next getWritableDatabase reopens it; close errors are printed
	 * and ignored.
	 */
	public void closeDB(SQLiteDatabase db)
	{
		Log.d("DB", "closeDB by:"+Thread.currentThread());
		try 
		{
			db.close();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}
