/*
 * Keeps an offline, per-account copy of rooms and messages in SQLite, keyed by uid so several
 * accounts share one file. saveRooms and rooms store and serve room lists in id-ordered pages of
 * 30. save and page do the same for one chat's messages, newest first. reconcile applies a server
 * event page and then advances the per-uid cursor that version reads back. Each write runs in one
 * transaction, so an exception thrown partway leaves the tables unchanged.
 */
package com.branoro.relay;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalHistory extends SQLiteOpenHelper {
  LocalHistory(Context context) { this(context, "relay-history.db"); }
  LocalHistory(Context context, String name) { super(context,name,null,2); }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE messages(uid INTEGER, chat INTEGER, id INTEGER, version INTEGER NOT NULL, data TEXT NOT NULL, PRIMARY KEY(uid,chat,id))");
    createCursors(db);
    db.execSQL("CREATE TABLE rooms(uid INTEGER, id INTEGER, data TEXT NOT NULL, PRIMARY KEY(uid,id))");
  }
  @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {
    // The only known step is 1 to 2, which adds the sync_cursor table; any other pair stops the
    // open.
    if (from != 1 || to != 2) throw new IllegalStateException("Unknown archive version");
    createCursors(db);
  }
  private void createCursors(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE sync_cursor(uid INTEGER PRIMARY KEY, version INTEGER NOT NULL)");
  }
  long version(long uid) {
    // 0 means no cursor is stored, as after clear(uid).
    try (Cursor c = getReadableDatabase().rawQuery("SELECT version FROM sync_cursor WHERE uid=?", args(uid))) { return c.moveToFirst() ? c.getLong(0) : 0; }
  }
  void reconcile(long uid, JSONObject page) throws JSONException {
    SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
    try {
      JSONArray events = page.getJSONArray("events");
      // Edits, deletes and finalizes only evict a cached row older than the event. A row at
      // version 3 goes for an edit at version 4 but survives one at 3, so the message is absent
      // until save stores a newer copy.
      for (int i=0;i<events.length();i++) {
        JSONObject e = events.getJSONObject(i);
        JSONObject data = e.optJSONObject("data"); long chat = e.optLong("chat_id"); String type=e.getString("type");
        // The chat's room and messages go only when the group is disbanded or when the removed
        // member is this uid; removing anyone else changes nothing.
        if (type.equals("GROUP_DISBANDED") || (type.equals("CHAT_MEMBERSHIP") && data!=null && data.optBoolean("removed") && data.optJSONObject("membership")!=null && data.getJSONObject("membership").optLong("user_id")==uid)) {
          db.delete("rooms","uid=? AND id=?",args(uid,chat));
          db.delete("messages","uid=? AND chat=?",args(uid,chat));
        } else if (type.equals("MESSAGE_DELETE") || type.equals("MESSAGE_EDIT") || type.equals("MESSAGE_FINALIZE")) db.delete("messages","uid=? AND chat=? AND id=? AND version<?",args(uid,chat,e.getLong("message_id"),e.getLong("version")));
      }
      // The cursor advances only after every event is applied; a missing key throws and rolls back
      // the whole page.
      db.execSQL("INSERT OR REPLACE INTO sync_cursor VALUES(?,?)", new Object[]{uid,page.getLong("next_version")}); db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  private String[] args(long... values) { String[] out=new String[values.length]; for(int i=0;i<values.length;i++) out[i]=Long.toString(values[i]); return out; }
  void forgetRoom(long uid, long chat) { SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { db.delete("messages","uid=? AND chat=?",args(uid,chat)); db.delete("rooms","uid=? AND id=?",args(uid,chat)); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }
  void clear(long uid) { SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { db.delete("sync_cursor","uid=?",args(uid)); db.delete("messages","uid=?",args(uid)); db.delete("rooms","uid=?",args(uid)); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }

  void saveRooms(long uid, long after, JSONArray rows) throws JSONException {
    SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
      // A page shorter than 30 is the last, so it owns every id above after; a full page owns ids
      // only up to its last chat id. With after=0 and 30 rows ending at id 57, rooms 1..57 are
      // replaced and higher ids wait for the next page.
      long end = rows.length()<30 ? Long.MAX_VALUE : rows.getJSONObject(rows.length()-1).getJSONObject("chat").getLong("id");
      db.delete("rooms","uid=? AND id>? AND id<=?",args(uid,after,end));
      // A chat id repeated within rows breaks the primary key and rolls back the page.
      for(int i=0;i<rows.length();i++){ JSONObject row=rows.getJSONObject(i); db.execSQL("INSERT INTO rooms VALUES(?,?,?)", new Object[]{uid,row.getJSONObject("chat").getLong("id"),row.toString()}); }
      // Messages of chats in the replaced range that are no longer listed are dropped.
      db.execSQL("DELETE FROM messages WHERE uid=? AND chat>? AND chat<=? AND NOT EXISTS(SELECT 1 FROM rooms WHERE rooms.uid=messages.uid AND rooms.id=messages.chat)", new Object[]{uid,after,end});
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }
  /**
   * Passing the last returned id as after fetches the next page.
   */
  JSONArray rooms(long uid, long after) throws JSONException { return rows("SELECT data FROM rooms WHERE uid=? AND id>? ORDER BY id LIMIT 30", args(uid,after)); }
  private JSONArray rows(String sql,String[] args) throws JSONException { JSONArray out=new JSONArray(); try (Cursor cursor=getReadableDatabase().rawQuery(sql,args)) { while(cursor.moveToNext()) out.put(new JSONObject(cursor.getString(0))); } return out; }

  void save(long uid,long chat,JSONObject page) throws JSONException {
    SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try {
      JSONArray items=page.getJSONArray("items");
      // A message from another chat aborts the page; a deleted message keeps its row but its
      // content is emptied.
      for(int i=0;i<items.length();i++){ JSONObject m=items.getJSONObject(i); if(m.getLong("chat_id")!=chat) throw new JSONException("Unexpected conversation"); long id=m.getLong("id"),v=m.getLong("sync_version"); if(!m.isNull("deleted_at"))m.put("content",new JSONObject());
        // Together these form an upsert that never lowers a version: stored 5 stays against
        // incoming 4, while incoming 5 or 6 overwrites.
        db.execSQL("INSERT OR IGNORE INTO messages VALUES(?,?,?,?,?)", new Object[]{uid,chat,id,v,m.toString()});
        db.execSQL("UPDATE messages SET version=?, data=? WHERE uid=? AND chat=? AND id=? AND version<=?", new Object[]{v,m.toString(),uid,chat,id,v});
      }
      db.setTransactionSuccessful();
    } finally{db.endTransaction();}
  }
  JSONObject page(long uid,long chat,long before) throws JSONException {
    // When before is 0 the newest messages come back; one extra row is fetched to learn whether
    // older ones exist.
    JSONArray items=rows("SELECT data FROM messages WHERE uid=? AND chat=? AND (?='0' OR id<?) ORDER BY id DESC LIMIT 31",args(uid,chat,before,before));
    // With 31 rows the extra is dropped and the oldest shown id becomes the next before; 0 means
    // no older page.
    long next=0; if(items.length()>30){ items.remove(30); next=items.getJSONObject(29).getLong("id"); }
    return new JSONObject().put("items",items).put("next_cursor",next).put("offline",true);
  }
}
