/*
 * Single-activity client for the Relay chat service that builds every screen in code: login with
 * captcha, conversation list, chat rooms, contacts, feed, groups, themes and settings. Each screen
 * starts with page(), which bumps generation so callbacks still pending from async() and cached()
 * for the previous screen are dropped. Network calls and history writes run in order on the IO
 * executor, while cached history reads run on DISK so they are not stuck behind a slow request.
 * Push events from RelayEvents reach changed(), which starts reconcile() for history sync and
 * schedules a debounced reload through the main-thread Handler. The loading, sending and
 * refreshQueued flags let only one list or message load run at a time; a reload requested
 * meanwhile is replayed by loaded().
 */
package com.branoro.relay;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
  /**
   * Both executors are static, so they are shared by every instance of the activity, including the
   * new one after recreate(). Each has one thread, so IO runs requests and history writes strictly
   * in submission order, and DISK runs cached reads without waiting behind network calls.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor(), DISK =
      Executors.newSingleThreadExecutor();
  private RelayApi api;
  private RelayRepository repo;
  private RelayFiles files;
  private RelayEvents events;
  private RelayMedia media;
  /**
   * Ids of messages whose sender_id equals the current user; they pick the bubble side and colour
   * and unlock edit and retract. It is cleared only when a room is opened.
   */
  private final Set<Long> outgoing = new HashSet<>();
  /**
   * Message ids in adapter order, rebuilt from the keys of messages on every render, so getView
   * can map a row position to a message id.
   */
  private final ArrayList<Long> rowIds = new ArrayList<>();
  /**
   * Attachment content by message id, with a "_kind" field added in renderMessages. Text-only
   * messages have no entry, which is how click and getView tell them apart.
   */
  private final Map<Long, JSONObject> contents = new HashMap<>();
  /**
   * Source URL of the attachment being saved, kept across the document-creation round trip and in
   * instance state; null when no save is pending.
   */
  private String pendingUrl;
  /**
   * Room the file picker was opened for; 0 means no pick is pending.
   */
  private long pickingRoom;
  private final ActivityResultLauncher<String[]> pick =
      registerForActivityResult(
          new ActivityResultContracts.OpenDocument(),
          uri -> {
            // Read and clear the target before the checks so one picker result is acted on at most
            // once.
            long target = pickingRoom;
            pickingRoom = 0;
            // The result is dropped if the user has left the chat or switched rooms; for example a
            // picker opened in room 5 is ignored once room 7 is on screen.
            if (uri == null || !this.screen.equals("chat") || this.room != target) return;
            // One key per picked file; sendUploaded passes it to every retry, so a resend after
            // failure reuses the same idempotency key.
            String nonce = UUID.randomUUID().toString();
            notice("正在上传附件…");
            async(
                () -> files.upload(target, uri),
                content -> sendUploaded(target, content, nonce),
                () -> {});
          });
  private final ActivityResultLauncher<String> saveFile =
      registerForActivityResult(
          new ActivityResultContracts.CreateDocument("application/octet-stream"),
          uri -> {
            // Take and clear the pending URL first so a cancelled or repeated result cannot reuse
            // it.
            String source = pendingUrl;
            pendingUrl = null;
            if (uri == null || source == null) return;
            async(
                () -> {
                  files.download(source, uri);
                  return true;
                },
                ok -> notice("附件已保存"),
                () -> {});
          });
  /**
   * Closure that resends the last uploaded attachment whose send failed; null when nothing is
   * waiting. The "retry attachment" menu item runs it.
   */
  private Runnable retryFile;

  /**
   * Sends an already uploaded attachment as a message. The upload result and key are captured so
   * the send can be repeated without uploading again.
   */
  private void sendUploaded(long chat, JSONObject content, String key) {
    // async runs finish before done, on success and failure alike. finish therefore always stores
    // the retry closure, and on success done clears it right away. retryFile stays set only after
    // a failed send.
    async(
        () -> repo.sendFile(chat, content, key),
        m -> {
          retryFile = null;
          notice("附件已发送");
          // When a load is already in flight, no reload is started here; the periodic tick or the
          // next event brings the new message in.
          if (!loading) loadMessages(false);
        },
        () -> retryFile = () -> sendUploaded(chat, content, key));
  }

  /**
   * The single debounced-refresh task. Using one instance lets removeCallbacks cancel an earlier
   * post before a new one is queued.
   */
  private final Runnable invalidate = this::reloadCurrent;
  private NativePalette palette;
  /**
   * Reloads the visible list or chat. Nothing happens in the background or when logged out. While
   * a load or send is running, it only sets refreshQueued, and loaded() replays the reload once
   * that load ends.
   */
  private void reloadCurrent() {
    if (!foreground || !api.saved()) return;
    if (loading || sending) {
      refreshQueued = true;
      return;
    }
    if (screen.equals("list")) conversations();
    else if (screen.equals("chat")) loadMessages(false);
  }

  // Pulls server changes into local history; requests arriving during a run are coalesced into one rerun.
  private void reconcile() {
    // A run is already active, so this request is only recorded; the completion on the UI thread
    // starts exactly one more run for all requests that arrived meanwhile.
    if (syncing) {
      dirty = true;
      return;
    }
    syncing = true;
    dirty = false;
    // The account id is captured so that, after a logout or account switch during the run, server
    // changes are never written into another account's history.
    long uid = api.user();
    IO.execute(
        () -> {
          boolean more = false;
          try {
            if (api.saved() && uid == api.user()) {
              // The local history version for this account; sync returns only the changes made
              // after it.
              long since = api.history.version(uid);
              JSONObject update = repo.sync(since);
              // Account and login state are checked again after the network call, since either may
              // have changed while it ran.
              if (uid == api.user() && api.saved()) {
                api.history.reconcile(uid, update);
                // Another page is fetched only when the server reports more and the version
                // advanced. For example since 10 with next_version 10 stops here, so a server
                // repeating the same version cannot cause an endless loop.
                more = update.optBoolean("has_more") && update.getLong("next_version") > since;
              }
            }
          } catch (Exception ignored) {
          }
          // A failed run ends with more still false; a retry then happens only if another request
          // set dirty during the run.
          boolean again = more;
          // syncing and dirty are only read and written on the UI thread, so the flag reset and
          // the decision to rerun happen together.
          runOnUiThread(
              () -> {
                syncing = false;
                // A rerun starts only while the activity is alive, visible and logged in, and only
                // if a request arrived meanwhile or the server has more pages.
                if (!isDestroyed() && foreground && api.saved() && (dirty || again)) reconcile();
              });
        });
  }

  /**
   * Callback for RelayEvents with the event type and its chat id. Events that change existing
   * history start reconcile(). For the list and chat screens it also schedules a refresh of what
   * is shown.
   */
  private void changed(String type, long chat) {
    if (type.equals("READY")
        || type.equals("MESSAGE_EDIT")
        || type.equals("MESSAGE_DELETE")
        || type.equals("CHAT_MEMBERSHIP")
        || type.equals("GROUP_DISBANDED")) reconcile();
    // Other screens show nothing these events affect, so they are not refreshed.
    if (!screen.equals("chat") && !screen.equals("list")) return;
    // In a chat, events for another room are ignored; chat 0 is not tied to a room and always
    // passes. For example, in room 7 an event for room 9 is skipped.
    if (screen.equals("chat") && chat != 0 && chat != room) return;
    if (type.equals("READY")
        || type.contains("MESSAGE")
        || type.contains("MEMBERSHIP")
        || type.contains("CONVERSATION")
        || type.equals("GROUP_DISBANDED")) {
      // Removing before posting means a burst of events within 300 ms causes one reload, timed
      // from the last event.
      clock.removeCallbacks(invalidate);
      clock.postDelayed(invalidate, 300);
    }
  }

  /**
   * Passed as the finish callback of listPage and loadMessages, so it runs whether the request
   * succeeded or failed, as long as the page is unchanged. It clears loading and replays a refresh
   * that was queued meanwhile.
   */
  private void loaded() {
    loading = false;
    if (!refreshQueued) return;
    refreshQueued = false;
    clock.removeCallbacks(invalidate);
    clock.postDelayed(invalidate, 300);
  }

  private final ActivityResultLauncher<ScanOptions> scanner =
      registerForActivityResult(
          new ScanContract(),
          result -> {
            // Scan results are ignored when no account is logged in.
            if (!api.saved()) return;
            String raw = result.getContents();
            // A null result means the scan was cancelled or produced nothing; the
            // camera-permission hint is shown only when that permission is missing.
            if (raw == null) {
              if (checkSelfPermission(Manifest.permission.CAMERA)
                  != PackageManager.PERMISSION_GRANTED) {
                notice("扫码需要相机权限，可在系统设置中开启后重试。");
              }
              return;
            }
            // Only the exact login-URI form is accepted: the fixed prefix and a ticket of exactly
            // 43 letters, digits, underscores or hyphens. Any other content is rejected before a
            // request is made.
            if (!raw.matches("relay://login/[A-Za-z0-9_-]{43}")) {
              notice("请扫描 Relay 网页登录页上显示的二维码。");
              return;
            }
            String ticket = raw.substring("relay://login/".length());
            // inspectQR returns the requesting origin, device and a check code. The user must
            // confirm that the code matches the web page before decideQR approves or rejects the
            // ticket.
            async(
                () -> repo.inspectQR(ticket),
                details ->
                    new MaterialAlertDialogBuilder(this)
                        .setTitle("允许此浏览器登录？")
                        .setMessage(
                            details.optString("origin")
                                + "\n"
                                + details.optString("device")
                                + "\n核对码  "
                                + details.optString("code")
                                + "\n\n仅在你正在登录的网页显示相同数字时确认。")
                        .setNegativeButton("拒绝", (d, w) -> decideQR(ticket, false))
                        .setPositiveButton("确认登录", (d, w) -> decideQR(ticket, true))
                        .show(),
                () -> {});
          });

  /**
   * Sends the user's decision for a scanned login ticket and reports the outcome in the status
   * line.
   */
  private void decideQR(String ticket, boolean approve) {
    async(
        () -> repo.decideQR(ticket, approve),
        result -> notice(approve ? "已授权，网页将自动登录。" : "已拒绝此次登录。"),
        () -> {});
  }

  /**
   * Starts the scanner for QR codes only, with no beep and no fixed orientation. The result
   * arrives in the scanner launcher above.
   */
  private void scanLogin() {
    ScanOptions options = new ScanOptions();
    options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
    options.setPrompt("扫描 Relay 网页登录二维码");
    options.setBeepEnabled(false);
    options.setOrientationLocked(false);
    scanner.launch(options);
  }
  /**
   * screen names the current page and drives back navigation, polling and refreshes. roomTitle,
   * kind and role describe the open chat. nonce and retryText pair a text-send idempotency key
   * with the text it was made for.
   */
  private String screen = "", roomTitle = "", role = "", kind = "", nonce = "", retryText = "";
  private boolean sending, loading, refreshQueued, foreground, syncing, dirty;
  /**
   * Incremented by every page() and by onDestroy. async and cached remember the value at start and
   * drop their callbacks if it changed.
   */
  private int generation;
  private LinearLayout root, body;
  private ScrollView scroll;
  private TextView status;
  private TextInputEditText composer;
  private MaterialToolbar bar;
  /**
   * room is the open chat's id. cursor is the server's next_cursor for older history, with 0
   * meaning none. reportedRead is the highest message id already sent as read.
   */
  private long room, cursor, reportedRead;
  /**
   * Message id to display text of the form "sender\ntext". Since the TreeMap sorts ids ascending,
   * adapter rows run oldest first and positions map to ids in key order.
   */
  private final TreeMap<Long, String> messages = new TreeMap<>();
  private ListView timeline;
  private ArrayAdapter<String> lines;
  private final Handler clock = new Handler(Looper.getMainLooper());
  /**
   * Polls the open chat every 6 seconds. It reschedules itself only while foreground, and onPause
   * removes it, so at most one chain runs.
   */
  private final Runnable tick =
      new Runnable() {
        public void run() {
          // A poll is skipped while a load or send is in flight, so requests never overlap.
          if (foreground && screen.equals("chat") && !loading && !sending) {
            loadMessages(false);
            presence();
          }
          if (foreground) clock.postDelayed(this, 6000);
        }
      };

  /**
   * Gets the shared transport, repository and file helpers from the application and wires
   * RelayEvents to changed(). The palette is loaded for the current user before any page is built,
   * because page() reads its colours.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    api = ((RelayApp) getApplication()).transport();
    repo = ((RelayApp) getApplication()).repository();
    files = ((RelayApp) getApplication()).files();
    events = new RelayEvents(repo, IO, this::changed);
    media = new RelayMedia(this, api);
    palette = new NativePalette(this);
    palette.load(api.user());
    // The pending save URL and picker room are restored, so results that arrive after the activity
    // was recreated still find their targets.
    if (state != null) {
      pendingUrl = state.getString("fileUrl");
      pickingRoom = state.getLong("pickRoom");
    }
    // A saved chat is reopened only for a logged-in user. The write permission is restored from
    // whether a composer existed when state was saved.
    if (api.saved() && state != null && state.getLong("room") > 0) {
      openRoom(
          state.getLong("room"),
          state.getString("title", ""),
          state.getString("kind", ""),
          state.getString("role", ""),
          state.getBoolean("write"));
      // The draft is restored after openRoom, because openRoom creates the composer only for
      // writable rooms.
      if (composer != null) composer.setText(state.getString("draft", ""));
    } else {
      if (api.saved()) conversations();
      else login();
    }
  }

  /**
   * Saves the pending picker and save state always, and the open chat with its draft only when on
   * the chat screen. onCreate reads the same keys.
   */
  @Override
  protected void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    b.putString("fileUrl", pendingUrl);
    b.putLong("pickRoom", pickingRoom);
    if (screen.equals("chat")) {
      b.putLong("room", room);
      b.putString("title", roomTitle);
      b.putString("kind", kind);
      b.putString("role", role);
      b.putBoolean("write", composer != null);
      if (composer != null) b.putString("draft", composer.getText().toString());
    }
  }

  /**
   * Push events and the theme check start only for a logged-in user. The poll always starts, but
   * tick does work only on the chat screen.
   */
  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
    if (api.saved()) {
      events.start();
      syncTheme();
    }
    clock.postDelayed(tick, 6000);
  }

  /**
   * foreground is cleared first so that callbacks already queued see the activity as hidden.
   * Pending reloads and the poll are cancelled, and media playback pauses.
   */
  @Override
  protected void onPause() {
    foreground = false;
    events.stop();
    clock.removeCallbacks(invalidate);
    clock.removeCallbacks(tick);
    media.pause();
    super.onPause();
  }

  /**
   * Bumping generation makes any request still in flight drop its UI callback instead of touching
   * destroyed views.
   */
  @Override
  protected void onDestroy() {
    generation++;
    media.close();
    super.onDestroy();
  }

  /**
   * Settings subpages go back to settings and theme submission to "my themes". Other pages go to
   * the conversation list. Only login and the list fall through to the default behaviour.
   */
  @Override
  public void onBackPressed() {
    if (java.util.Arrays.asList("profile-settings", "privacy-settings", "themes", "devices")
        .contains(screen)) settings();
    else if (screen.equals("theme-submit")) themeCenter(true, 0);
    else if (!screen.equals("login") && !screen.equals("list")) conversations();
    else super.onBackPressed();
  }

  /**
   * Converts dp to pixels with rounding; for example at density 2.75, dp(12) is round(33.0) = 33.
   */
  private int dp(int n) {
    return Math.round(getResources().getDisplayMetrics().density * n);
  }

  /**
   * Replaces the whole view tree with a fresh page. The pending refresh and queued reload are
   * cancelled so they cannot fire on the new page. generation is bumped so old callbacks are
   * dropped. loading and sending must be reset here, since the dropped callbacks' finish steps
   * (such as loaded()) will never run to clear them.
   */
  private void page(String name, String title) {
    clock.removeCallbacks(invalidate);
    refreshQueued = false;
    screen = name;
    generation++;
    loading = false;
    sending = false;
    composer = null;
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    setContentView(root);
    root.setBackgroundColor(palette.bg());
    // Pads the root by the system-bar and keyboard insets, so the toolbar avoids the status bar
    // and the composer stays above the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (v, insets) -> {
          androidx.core.graphics.Insets i =
              insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
          v.setPadding(i.left, i.top, i.right, i.bottom);
          return insets;
        });
    bar = new MaterialToolbar(this);
    bar.setTitle(title);
    bar.setBackground(palette.surface(palette.panel()));
    bar.setElevation(dp(2));
    bar.setTitleTextColor(palette.fg());
    bar.setSubtitleTextColor(palette.accent());
    LinearLayout.LayoutParams top =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
    top.setMargins(dp(12), dp(8), dp(12), dp(8));
    root.addView(bar, top);
    status = new TextView(this);
    status.setPadding(dp(16), 0, dp(16), dp(4));
    status.setTextColor(palette.fg());
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(4), dp(16), dp(8));
    // The chat page puts body directly in the root with weight 1, so its ListView does its own
    // scrolling. Every other page wraps body in a ScrollView.
    if (name.equals("chat")) {
      root.addView(
          body,
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    } else {
      scroll = new ScrollView(this);
      scroll.addView(body);
      root.addView(
          scroll,
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }
    // Only the four top-level pages get the bottom navigation dock.
    if (java.util.Arrays.asList("list", "contacts", "feed", "settings").contains(name)) navigation(name);
  }

  /**
   * Builds the bottom dock with one equally weighted tab per top-level page. The active tab is
   * drawn in the accent colour and bold, and clicking it does nothing.
   */
  private void navigation(String page) {
    LinearLayout dock = new LinearLayout(this);
    dock.setBackground(palette.surface(palette.panel()));
    dock.setElevation(dp(3));
    dock.setPadding(dp(4), dp(3), dp(4), dp(3));
    LinearLayout.LayoutParams placement =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    placement.setMargins(dp(12), dp(4), dp(12), dp(8));
    root.addView(dock, placement);
    String[] pages = {"list", "contacts", "feed", "settings"};
    String[] labels = {"会话", "联系人", "动态", "设置"};
    int[] icons = {
      R.drawable.nav_chat, R.drawable.nav_contacts, R.drawable.nav_feed, R.drawable.nav_settings
    };
    Runnable[] routes = {this::conversations, this::contacts, () -> feed("PUBLIC"), this::settings};
    for (int i = 0; i < pages.length; i++) {
      boolean active = pages[i].equals(page);
      TextView tab = new TextView(this);
      tab.setText(labels[i]);
      tab.setTextSize(12);
      tab.setGravity(Gravity.CENTER);
      int ink = active ? palette.accent() : palette.muted();
      tab.setTextColor(ink);
      // mutate() gives this tab its own drawable state, so tinting one tab's icon does not
      // recolour other uses of the same resource.
      Drawable icon = getDrawable(icons[i]).mutate();
      icon.setTint(ink);
      tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
      tab.setPadding(0, dp(6), 0, dp(4));
      tab.setSelected(active);
      if (active) tab.setTypeface(null, Typeface.BOLD);
      interactive(tab, active ? palette.field() : palette.panel());
      Runnable route = routes[i];
      tab.setOnClickListener(v -> { if (!active) route.run(); });
      dock.addView(
          tab,
          new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      tab.setMinHeight(dp(48));
    }
  }

  /**
   * Gives a view a background that reacts to state. StateListDrawable uses the first state that
   * matches, so focus (with a ring) comes before pressed, and the empty state set comes last as
   * the default.
   */
  private void interactive(View view, int fill) {
    StateListDrawable states = new StateListDrawable();
    GradientDrawable focus = palette.surface(fill);
    focus.setStroke(dp(2), palette.ring());
    states.addState(new int[] {android.R.attr.state_focused}, focus);
    states.addState(new int[] {android.R.attr.state_pressed}, palette.surface(palette.field()));
    states.addState(new int[] {}, palette.surface(fill));
    view.setBackground(states);
    view.setFocusable(true);
  }

  /**
   * Compares the server's active theme slug with the one cached for this account under
   * "<uid>.slug". When they differ, it fetches the theme pack and saves it, then recreates the
   * activity so every view is rebuilt with the new colours. An empty slug stores an empty pack.
   * Failures leave the current colours in place.
   */
  private void syncTheme() {
    long uid = api.user();
    IO.execute(
        () -> {
          try {
            String slug = repo.me().optString("active_theme_slug", "");
            if (slug.equals(
                getSharedPreferences("native-palette", MODE_PRIVATE).getString(uid + ".slug", "")))
              return;
            JSONObject pack = slug.isEmpty() ? new JSONObject() : repo.theme(slug);
            runOnUiThread(
                () -> {
                  // Applied only if the activity is alive and the same account is still logged in.
                  if (!isDestroyed() && uid == api.user()) {
                    palette.load(uid);
                    palette.save(slug, pack);
                    recreate();
                  }
                });
          } catch (Exception e) {
          }
        });
  }

  /**
   * Shows text in the status line; an empty string hides the line.
   */
  private void notice(String text) {
    status.setText(text);
    status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Adds a rounded, palette-coloured button to parent and returns it, so callers can change its
   * label or enabled state later.
   */
  private MaterialButton button(LinearLayout parent, String label, Runnable action) {
    MaterialButton b = new MaterialButton(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setCornerRadius(dp(24));
    b.setMinHeight(dp(48));
    b.setBackgroundTintList(ColorStateList.valueOf(palette.card()));
    b.setTextColor(palette.fg());
    b.setOnClickListener(v -> action.run());
    parent.addView(b);
    return b;
  }

  /**
   * Adds an outlined text field to the current body and returns its edit box. Password variations
   * get a visibility toggle. The check masks only the variation bits, so TYPE_CLASS_TEXT |
   * TYPE_TEXT_VARIATION_PASSWORD matches, while flags such as multi-line do not affect it.
   */
  private TextInputEditText field(String hint, int input) {
    TextInputLayout layout = new TextInputLayout(this);
    layout.setHint(hint);
    layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
    layout.setBoxCornerRadii(dp(14), dp(14), dp(14), dp(14));
    layout.setBoxStrokeWidth(0);
    layout.setBoxStrokeWidthFocused(dp(2));
    layout.setBoxStrokeColor(palette.ring());
    layout.setBoxBackgroundColor(palette.field());
    layout.setDefaultHintTextColor(ColorStateList.valueOf(palette.muted()));
    TextInputEditText edit = new TextInputEditText(layout.getContext());
    edit.setTextColor(palette.fg());
    edit.setInputType(input);
    layout.addView(edit);
    if ((input & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
      layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
    body.addView(layout);
    return edit;
  }

  // Reads local history; the result is dropped once the page changed or loading finished.
  private <T> void cached(Callable<T> read, Consumer<T> done) {
    int stamp = generation;
    DISK.execute(
        () -> {
          try {
            T v = read.call();
            runOnUiThread(() -> {
              // Because loading is also required, a cached page that arrives after the network
              // result has rendered (and loaded() has cleared loading) cannot overwrite newer
              // data.
              if (stamp == generation && loading) done.accept(v);
            });
          } catch (Exception ignored) {
          }
        });
  }

  // Runs work off the main thread; callbacks are skipped once the page has changed.
  private <T> void async(Callable<T> work, Consumer<T> done, Runnable finish) {
    int stamp = generation;
    IO.execute(
        () -> {
          try {
            T v = work.call();
            runOnUiThread(
                () -> {
                  // Results of a page that is no longer shown are dropped, including finish, so
                  // controls of a discarded page are never touched.
                  if (stamp != generation) return;
                  // finish always runs before done or the error notice, so a button re-enabled in
                  // finish can be disabled again by done.
                  finish.run();
                  done.accept(v);
                });
          } catch (Exception e) {
            runOnUiThread(
                () -> {
                  if (stamp != generation) return;
                  finish.run();
                  // A 401 leads to the login page only when the transport no longer holds a saved
                  // session and login is not already showing.
                  if (e instanceof RelayApi.Failure && ((RelayApi.Failure) e).status == 401 && !screen.equals("login") && !api.saved()) login();
                  notice(e.getMessage() == null ? "网络请求失败，请重试" : e.getMessage());
                });
          }
        });
  }

  /**
   * Builds the login page. Push events are stopped first. The default body is moved into a centred
   * card, so fields added through field() land inside the card.
   */
  private void login() {
    events.stop();
    page("login", "Relay");
    notice("");
    bar.setLogo(R.drawable.relay);
    scroll.setFillViewport(true);
    LinearLayout card = body;
    // body is taken out of the ScrollView and placed in a centring wrapper, while the body field
    // still points to it, so later field() calls add to the card.
    scroll.removeView(card);
    LinearLayout center = new LinearLayout(this);
    center.setGravity(Gravity.CENTER);
    center.setPadding(dp(20), dp(12), dp(20), dp(12));
    scroll.addView(center);
    // The card width is the screen width minus 48dp, held between 180dp and 420dp. For example
    // 1080 px at density 3 gives max(540, 936) = 936 and min(1260, 936) = 936 px.
    int width = Math.min(dp(420), Math.max(dp(180), getResources().getDisplayMetrics().widthPixels - dp(48)));
    center.addView(
        card,
        new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
    card.setPadding(dp(24), dp(22), dp(24), dp(20));
    card.setBackground(palette.surface(palette.panel()));
    card.setElevation(dp(5));
    TextView heading = new TextView(this);
    heading.setText("登录 Relay");
    heading.setTextSize(26);
    heading.setTextColor(palette.fg());
    heading.setTypeface(null, Typeface.BOLD);
    heading.setPadding(0, 0, 0, dp(16));
    card.addView(heading);
    TextInputEditText name = field("用户名", InputType.TYPE_CLASS_TEXT);
    TextInputEditText pass =
        field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    MaterialButton start = new MaterialButton(this);
    start.setText("登录");
    body.addView(start);
    start.setOnClickListener(
        v -> {
          // The user name is trimmed but the password is kept exactly as typed.
          String n = name.getText().toString().trim(), p = pass.getText().toString();
          if (n.isEmpty() || p.isEmpty()) {
            notice("请输入用户名和密码");
            return;
          }
          // The button stays disabled across both steps. Each async finish re-enables it, and the
          // captcha callback disables it again before the login request.
          start.setEnabled(false);
          notice("正在读取验证设置…");
          async(
              api::captchaSettings,
              settings -> captcha(
                  settings,
                  proof -> {
                    start.setEnabled(false);
                    notice("正在登录…");
                    async(
                        () -> {
                          api.login(n, p, proof);
                          return true;
                        },
                        ok -> {
                          // The palette is loaded for the new account before the list page is
                          // built from it, and the server theme is checked afterwards.
                          palette.load(api.user());
                          conversations();
                          syncTheme();
                        },
                        () -> start.setEnabled(true));
                  }),
              () -> start.setEnabled(true));
        });
  }

  /**
   * Gets a captcha proof according to the server settings and passes it to submit. Mode "off"
   * submits an empty proof at once. "strict" and "soft" need a site key and WebView
   * message-listener support. Otherwise the captcha page runs in a WebView inside a dialog and
   * reports back through a message channel.
   */
  private void captcha(JSONObject settings, Consumer<JSONObject> submit) {
    notice("");
    String mode = settings.optString("mode"), site = settings.optString("site_key");
    if (mode.equals("off")) {
      submit.accept(new JSONObject());
      return;
    }
    if (!mode.equals("strict") && !mode.equals("soft") || site.isEmpty()) {
      notice("验证配置无效，请重试");
      return;
    }
    if (!androidx.webkit.WebViewFeature.isFeatureSupported(
        androidx.webkit.WebViewFeature.WEB_MESSAGE_LISTENER)) {
      notice("请更新 Android System WebView 后重试");
      return;
    }
    // A random request id ties the page's messages to this dialog; messages with a different id
    // are ignored.
    String id = UUID.randomUUID().toString(), path = "/app-captcha-android.html";
    android.net.Uri url =
        android.net.Uri.parse("https://relay.example" + path).buildUpon()
            .appendQueryParameter("request_id", id)
            .appendQueryParameter("sitekey", site)
            .build();
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setUseWideViewPort(true);
    // File and content access are turned off, so the page can only reach network resources.
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    FrameLayout frame = new FrameLayout(this);
    frame.addView(web, new FrameLayout.LayoutParams(-1, dp(300)));
    AlertDialog dialog =
        new MaterialAlertDialogBuilder(this)
            .setTitle("登录验证")
            .setView(frame)
            .setNegativeButton("取消", null)
            .create();
    // A one-element array so the lambdas below can share and change the flag. Once set, no further
    // message, error or timeout has any effect.
    final boolean[] done = {false};
    // Shows the retry dialog at most once, and only while the captcha dialog is still showing and
    // the activity is alive. Retry asks for fresh settings and starts a new captcha with the same
    // submit callback.
    Runnable failed =
        () -> {
          if (done[0] || !dialog.isShowing() || isFinishing() || isDestroyed()) return;
          done[0] = true;
          dialog.dismiss();
          MaterialAlertDialogBuilder error =
              new MaterialAlertDialogBuilder(this)
                  .setTitle("未能加载验证")
                  .setMessage("请检查网络或更新 Android System WebView 后重试。")
                  .setNegativeButton("取消", null)
                  .setPositiveButton(
                      "重试",
                      (d, w) ->
                          async(
                              api::captchaSettings,
                              next -> captcha(next, submit),
                              () -> {}));
          error.show();
        };
    Handler timer = new Handler(Looper.getMainLooper());
    web.setWebViewClient(
        new WebViewClient() {
          // Main-frame navigation anywhere except the exact captcha URL is blocked; subframe loads
          // are allowed.
          @Override
          public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
            return r.isForMainFrame() && !url.equals(r.getUrl());
          }

          @Override
          public void onReceivedError(WebView w, WebResourceRequest r, WebResourceError e) {
            // Only main-frame errors count as failures. failed is posted rather than run here.
            if (r.isForMainFrame()) w.post(failed);
          }

          @Override
          public void onReceivedHttpError(
              WebView w, WebResourceRequest r, WebResourceResponse e) {
            if (r.isForMainFrame()) w.post(failed);
          }
        });
    // The message channel is injected only for this one origin, and the callback checks the origin
    // again.
    androidx.webkit.WebViewCompat.addWebMessageListener(
        web,
        "RelayCaptcha",
        Collections.singleton("https://relay.example"),
        (w, m, origin, main, reply) -> {
          // Messages are accepted only from the main frame of the expected origin and only until
          // the dialog is done.
          if (!main || !"https://relay.example".equals(origin.toString()) || done[0]) return;
          try {
            JSONObject data = new JSONObject(m.getData());
            if (!id.equals(data.optString("request_id"))
                || !"relay.captcha".equals(data.optString("type"))
                || !"login".equals(data.optString("action"))) return;
            String state = data.optString("status");
            // A "pending" status replaces the timeout with 120 seconds. The page therefore must
            // report pending within the initial 14 seconds, then finish within 120 seconds of its
            // latest pending message.
            if (state.equals("pending")) {
              timer.removeCallbacks(failed);
              timer.postDelayed(failed, 120_000);
            } else if (state.equals("verified")) {
              String token = data.getJSONObject("proof").getString("cf-turnstile-response");
              // A token is accepted only if it has 1 to 2048 characters; anything else counts as a
              // failure.
              if (token.isEmpty() || token.length() > 2048) {
                failed.run();
                return;
              }
              // done is set before dismissing, so the dismiss listener and late messages see the
              // flow as finished before the proof is submitted.
              done[0] = true;
              dialog.dismiss();
              submit.accept(new JSONObject().put("cf-turnstile-response", token));
            } else if (state.equals("unavailable")) failed.run();
          } catch (JSONException e) {
            failed.run();
          }
        });
    // Every way the dialog closes, whether success, failure or cancel, ends here: it marks the
    // flow done, cancels the timeout and destroys the WebView.
    dialog.setOnDismissListener(
        d -> {
          done[0] = true;
          timer.removeCallbacks(failed);
          web.stopLoading();
          frame.removeView(web);
          web.destroy();
        });
    dialog.show();
    // The 14 second timer starts before the page load, so a page that never loads or never reports
    // still leads to the retry dialog.
    timer.postDelayed(failed, 14_000);
    web.loadUrl(url.toString());
  }

  /**
   * Shows the conversation list. Push events are restarted only while visible. The toolbar menu
   * gives QR login, group creation, bots, announcements and refresh, then the first page loads.
   */
  private void conversations() {
    if (foreground) events.start();
    page("list", "会话");
    notice("正在同步…");
    bar.getMenu().add("扫码登录").setOnMenuItemClickListener(i -> { scanLogin(); return true; }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    bar.getMenu().add("新建群组").setOnMenuItemClickListener(i -> { newGroup(); return true; });
    bar.getMenu().add("探索机器人").setOnMenuItemClickListener(i -> { bots("", 0); return true; });
    bar.getMenu().add("平台公告").setOnMenuItemClickListener(i -> { platformNotices(); return true; });
    bar.getMenu().add("刷新").setOnMenuItemClickListener(i -> { conversations(); return true; });
    listPage(0);
  }

  /**
   * Loads one page of conversations, with after as the last chat id of the previous page and 0 for
   * the first. For the first page the saved rooms are shown from disk at once and then replaced by
   * the network result. A call while loading is ignored.
   */
  private void listPage(long after) {
    if (loading) return;
    loading = true;
    long account = api.user();
    if (after == 0) {
      cached(() -> api.history.rooms(account, 0), items -> {
        if (items.length() > 0) renderRooms(items, 0, true);
      });
    }
    async(() -> {
      long uid = api.user();
      JSONArray rows;
      try {
        rows = repo.conversations(after).getJSONArray("items");
      } catch (IOException e) {
        // Server error responses are passed on to the error notice. Any other I/O failure counts
        // as offline, and the saved rooms are returned with an offline flag.
        if (e instanceof RelayApi.Failure) throw e;
        // Network unavailable: fall back to the rooms saved on this device.
        return RelayApi.obj("items", api.history.rooms(uid, after), "offline", true);
      }
      for (int i = 0; i < rows.length(); i++) {
        JSONObject c = rows.getJSONObject(i).getJSONObject("chat");
        // Private chats without a title get the nickname, or else the user name, of a member other
        // than the current user. This costs one members request per such chat.
        if ("PRIVATE".equals(c.optString("type")) && c.optString("title").isEmpty()) {
          JSONArray members = repo.members(c.getLong("id")).getJSONArray("items");
          for (int j = 0; j < members.length(); j++) {
            JSONObject u = members.getJSONObject(j);
            if (u.getLong("user_id") != api.user()) c.put("title", username(u));
          }
        }
      }
      // Rooms are saved under the same cursor, so the offline fallback and cached first page can
      // serve them later.
      api.history.saveRooms(uid, after, rows);
      return RelayApi.obj("items", rows);
    }, result -> renderRooms(result.optJSONArray("items"), after, result.optBoolean("offline")), this::loaded);
  }

  /**
   * Adds conversation rows to body, clearing it only for the first page so later pages append. The
   * status line shows offline mode, an empty first page, or nothing.
   */
  private void renderRooms(JSONArray items, long after, boolean offline) {
    if (after == 0) body.removeAllViews();
    notice(
        offline
            ? "离线 · 已保存的会话"
            : items.length() == 0 && after == 0 ? "暂无会话" : "");
    for (int i = 0; i < items.length(); i++) {
      JSONObject row = items.optJSONObject(i), c = row.optJSONObject("chat");
      JSONObject member = row.optJSONObject("membership");
      JSONObject last = row.optJSONObject("latest");
      long id = c.optLong("id");
      String type = c.optString("type"), title = c.optString("title");
      // Untitled chats fall back to a label with their id, so name is never empty and the avatar's
      // first-character cut below always succeeds.
      String name = title.trim().isEmpty() ? "私聊 #" + id : title;
      LinearLayout b = new LinearLayout(this);
      b.setGravity(Gravity.CENTER_VERTICAL);
      b.setPadding(dp(12), dp(8), dp(12), dp(8));
      b.setMinimumHeight(dp(62));
      interactive(b, palette.panel());
      TextView avatar = new TextView(this);
      avatar.setGravity(Gravity.CENTER);
      avatar.setTextSize(17);
      avatar.setTextColor(palette.accent());
      avatar.setText(
          "PRIVATE".equals(type)
              ? name.substring(0, name.offsetByCodePoints(0, 1))
              : "#");
      GradientDrawable circle = palette.surface(palette.field());
      circle.setShape(GradientDrawable.OVAL);
      avatar.setBackground(circle);
      b.addView(avatar, dp(42), dp(42));
      LinearLayout labels = new LinearLayout(this);
      labels.setOrientation(LinearLayout.VERTICAL);
      labels.setPadding(dp(12), 0, 0, 0);
      b.addView(
          labels,
          new LinearLayout.LayoutParams(
              0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      TextView label = new TextView(this);
      label.setTextColor(palette.fg());
      label.setTypeface(null, Typeface.BOLD);
      label.setTextSize(16);
      label.setSingleLine();
      label.setEllipsize(TextUtils.TruncateAt.END);
      label.setText(name);
      labels.addView(label);
      if (last != null) {
        TextView preview = new TextView(this);
        preview.setText(last.optString("preview"));
        preview.setSingleLine();
        preview.setTextSize(13);
        preview.setTextColor(palette.muted());
        preview.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(preview);
      }
      LinearLayout.LayoutParams slot = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      slot.bottomMargin = dp(3);
      body.addView(b, slot);
      b.setOnClickListener(
          v ->
              openRoom(
                  id,
                  name,
                  type,
                  member.optString("role"),
                  (member.optInt("permissions") & 1) != 0));
    }
    // A full page is taken as exactly 30 rows. Then the last row's chat id becomes the next
    // cursor, so 30 rows ending with chat 812 load the next page after 812, and fewer rows show no
    // "more" button.
    if (items.length() == 30) {
      long next = items.optJSONObject(29).optJSONObject("chat").optLong("id");
      MaterialButton more = new MaterialButton(this);
      more.setText("更多会话");
      body.addView(more);
      more.setOnClickListener(
          v -> {
            body.removeView(more);
            listPage(next);
          });
    }
  }

  /**
   * Opens a chat. All per-room state is reset before page() builds the screen, so nothing from the
   * previous room leaks into the new one. It then builds the menu, the timeline adapter and, for
   * writable rooms, the composer strip, and starts the first load.
   */
  private void openRoom(long id, String title, String type, String memberRole, boolean write) {
    retryFile = null;
    contents.clear();
    outgoing.clear();
    reportedRead = 0;
    room = id;
    roomTitle = title;
    kind = type;
    role = memberRole;
    nonce = "";
    retryText = "";
    messages.clear();
    cursor = 0;
    page("chat", title);
    notice("");
    bar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
    bar.setNavigationContentDescription("返回会话");
    bar.setNavigationOnClickListener(v -> conversations());
    // Older history is requested only when the server gave a cursor and no load is running.
    bar.getMenu().add("较早消息").setOnMenuItemClickListener(i -> {
      if (cursor > 0 && !loading) loadMessages(true);
      else notice("暂无更多历史消息");
      return true;
    });
    if (write) {
      bar.getMenu().add("发送文件").setOnMenuItemClickListener(i -> {
        // The room is recorded so the picker result can check the user is still in it.
        pickingRoom = room;
        pick.launch(new String[] {"*/*"});
        return true;
      });
    }
    bar.getMenu().add("重试附件消息").setOnMenuItemClickListener(i -> {
      if (retryFile != null) retryFile.run();
      else notice("没有待重试的附件");
      return true;
    });
    if (type.equals("GROUP")) {
      bar.getMenu().add("群组设置").setOnMenuItemClickListener(i -> { groupSettings(id, title, type, memberRole, write); return true; });
      bar.getMenu().add("退出群聊").setOnMenuItemClickListener(i -> { leave(); return true; });
    }
    timeline = new ListView(this);
    timeline.setDivider(null);
    lines =
      new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<>()) {
        // Builds a fresh row on each call without reusing the recycled view. Own messages, taken
        // from outgoing via rowIds, are right-aligned with the outgoing colours, and attachments
        // add inline media under the text. rowIds must match the adapter's order, which
        // renderMessages keeps.
        @Override
        public View getView(int pos, View recycled, android.view.ViewGroup parent) {
          LinearLayout row = new LinearLayout(MainActivity.this);
          row.setOrientation(LinearLayout.VERTICAL);
          TextView text = new TextView(MainActivity.this);
          text.setPadding(dp(12), dp(8), dp(12), dp(8));
          text.setText(getItem(pos));
          boolean own = outgoing.contains(rowIds.get(pos));
          text.setTextColor(own ? palette.color("--on-outgoing", 0xff161b23, 0xfff3f5f8) : palette.fg());
          text.setBackground(palette.bubble(own));
          text.setElevation(dp(1));
          // Bubbles are at most four fifths of the screen width; for example 1080 px gives 864 px.
          text.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 4 / 5);
          LinearLayout.LayoutParams bubble =
              new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.WRAP_CONTENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);
          bubble.gravity = own ? Gravity.END : Gravity.START;
          bubble.setMargins(dp(4), dp(3), dp(4), dp(3));
          row.addView(text, bubble);
          JSONObject c = contents.get(rowIds.get(pos));
          if (c != null) {
            // For albums, only image and video items are shown inline. For a single attachment,
            // everything except plain files is shown inline.
            JSONArray album = c.optJSONArray("album");
            if (album != null) {
              for (int i = 0; i < album.length(); i++) {
                JSONObject item = album.optJSONObject(i);
                if (item != null
                    && ("image".equals(item.optString("kind"))
                        || "video".equals(item.optString("kind")))) {
                  media.inline(row, item.optString("url"), item.optString("kind"));
                }
              }
            } else if (!"file".equals(c.optString("_kind"))) {
              media.inline(row, RelayMedia.playbackUrl(c), c.optString("_kind"));
            }
          }
          return row;
        }
      };
    timeline.setOnItemLongClickListener((p, v, pos, itemId) -> {
      // The position is mapped to a message id through the key order of messages, which is the
      // order used to fill the adapter.
      long message = new ArrayList<>(messages.keySet()).get(pos);
      ArrayList<String> actions =
          new ArrayList<>(java.util.Arrays.asList("👍 回应", "复制"));
      // Edit and retract are offered only for the user's own messages. Read counts are offered in
      // groups, and pinning only for group roles other than MEMBER.
      if (outgoing.contains(message)) { actions.add("编辑"); actions.add("撤回"); }
      if (type.equals("GROUP")) actions.add("查看已读");
      if (type.equals("GROUP") && !memberRole.equals("MEMBER")) actions.add("置顶");
      new MaterialAlertDialogBuilder(this).setItems(actions.toArray(new String[0]), (dialog, choice) -> {
        if (choice == 0) async(() -> repo.react(message, "👍"), r -> notice("回应已更新"), () -> {});
        else if (actions.get(choice).equals("置顶")) async(() -> repo.pin(id, message), ok -> notice("已置顶"), () -> {});
        else if (actions.get(choice).equals("查看已读")) async(() -> repo.readers(message), r -> notice(r.optInt("count") + " 人已读"), () -> {});
        else if (actions.get(choice).equals("撤回")) new MaterialAlertDialogBuilder(this).setMessage("撤回这条消息？").setNegativeButton("取消", null).setPositiveButton("撤回", (d,w) -> async(() -> repo.retract(id, message), ok -> loadMessages(false), () -> {})).show();
        else if (actions.get(choice).equals("编辑")) {
          EditText edit = new EditText(this);
          String original = messages.get(message);
          // The display text's first line is the sender label, so everything after the first
          // newline is edited; for example "我\nhello" gives "hello".
          edit.setText(original.substring(original.indexOf('\n') + 1));
          new MaterialAlertDialogBuilder(this).setTitle("编辑消息").setView(edit).setNegativeButton("取消", null).setPositiveButton("保存", (d,w) -> { String value = edit.getText().toString(); async(() -> repo.edit(id, message, value), ok -> loadMessages(false), () -> {}); }).show();
        }
        else ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("Relay", messages.get(message).substring(messages.get(message).indexOf('\n') + 1)));
      }).show();
      return true;
    });
    timeline.setOnItemClickListener(
        (parent, view, pos, rowId) -> {
          // Plain files are saved through a create-document dialog with the file name suggested.
          // Other attachments open in the media viewer, and text-only rows do nothing.
          JSONObject c = contents.get(new ArrayList<>(messages.keySet()).get(pos));
          if (c == null || "file".equals(c.optString("_kind"))) {
            if (c != null) {
              pendingUrl = c.optString("url");
              saveFile.launch(c.optString("file_name", "attachment"));
            }
            return;
          }
          media.show(RelayMedia.playbackUrl(c), c.optString("_kind"));
        });
    timeline.setAdapter(lines);
    body.addView(
        timeline,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    if (write) {
      // field() adds the input's layout as body's last child; it is moved into a horizontal strip
      // next to the send button.
      composer = field("消息", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      View well = body.getChildAt(body.getChildCount() - 1);
      body.removeView(well);
      LinearLayout strip = new LinearLayout(this);
      strip.setGravity(Gravity.CENTER_VERTICAL);
      body.addView(strip);
      strip.addView(
          well,
          new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      ImageButton send = new ImageButton(this);
      send.setImageResource(R.drawable.nav_send);
      send.setColorFilter(palette.onAccent());
      send.setContentDescription("发送");
      interactive(send, palette.accent());
      send.setOnClickListener(v -> send());
      LinearLayout.LayoutParams action =
          new LinearLayout.LayoutParams(dp(48), dp(48));
      action.leftMargin = dp(6);
      strip.addView(send, action);
    }
    loadMessages(false);
    if (type.equals("PRIVATE")) presence();
  }

  /**
   * Loads the newest page, or the page before cursor when older is set. Saved history is shown
   * first only when nothing is shown yet or for older pages. A 403 or 404 removes the room's local
   * copy and leaves for the list. Other I/O failures fall back to the saved page.
   */
  private void loadMessages(boolean older) {
    long id = room, before = older ? cursor : 0;
    loading = true;
    long uid = api.user();
    if (messages.isEmpty() || older) {
      cached(() -> api.history.page(uid, id, before), saved -> {
        if (saved.optJSONArray("items").length() > 0) renderMessages(saved, older);
      });
    }
    async(() -> {
      try {
        JSONObject page = repo.history(id, before);
        api.history.save(uid, id, page);
        return page;
      } catch (RelayApi.Failure e) {
        // The room is gone or no longer accessible: drop its local copy.
        if (e.status == 403 || e.status == 404) {
          api.history.forgetRoom(uid, id);
          runOnUiThread(() -> {
            // This runs on the UI thread and leaves only if the same room is still open, since the
            // user may have moved on.
            if (screen.equals("chat") && room == id) conversations();
          });
        }
        throw e;
      } catch (IOException e) {
        return api.history.page(uid, id, before);
      }
    }, result -> renderMessages(result, older), this::loaded);
  }

  /**
   * Merges a page of messages into messages and redraws the list while keeping the scroll
   * position. It also updates the history cursor and sends a read receipt when the newest message
   * is visible.
   */
  private void renderMessages(JSONObject result, boolean older) {
    long id = room;
    JSONArray items = result.optJSONArray("items");
    if (items == null) return;
    boolean empty = messages.isEmpty();
    // The view counts as at the bottom when the last visible row is one of the last two.
    boolean bottom = timeline.getLastVisiblePosition() >= lines.getCount() - 2;
    long anchor = 0;
    int pos = timeline.getFirstVisiblePosition();
    // The first visible message id and its pixel offset are recorded so the same message can be
    // kept on screen after the redraw.
    int offset = timeline.getChildCount() == 0 ? 0 : timeline.getChildAt(0).getTop();
    if (pos >= 0 && pos < messages.size())
      anchor = new ArrayList<>(messages.keySet()).get(pos);
    // The cursor is taken from the page on the first render, on older pages, or when none is
    // known. Otherwise, when the page's last item has an id above the newest one held, for example
    // 135 against 130, the map is cleared and rebuilt from this page with its cursor.
    if (empty || older || cursor == 0) cursor = result.optLong("next_cursor");
    else if (!messages.isEmpty()
        && items.length() > 0
        && items.optJSONObject(items.length() - 1).optLong("id") > messages.lastKey()) {
      messages.clear();
      cursor = result.optLong("next_cursor");
    }
    for (int i = 0; i < items.length(); i++) {
      JSONObject m = items.optJSONObject(i), content = m.optJSONObject("content");
      long sender = m.optLong("sender_id");
      if (sender == api.user()) outgoing.add(m.optLong("id"));
      String text = content == null ? "" : content.optString("text");
      // Messages without text show their type in brackets instead.
      if (text.isEmpty()) text = "[" + m.optString("msg_type") + "]";
      // Only live messages whose content has a url count as attachments. Their caption or file
      // name replaces the text, and their content is kept for clicks and inline media.
      if (content != null && !m.isNull("content") && m.isNull("deleted_at") && content.has("url")) {
        String kind = RelayMedia.kind(m.optString("msg_type"), content);
        try { content.put("_kind", kind); } catch (JSONException ignored) {}
        contents.put(m.optLong("id"), content);
        text = content.optString("caption");
        if (kind.equals("file")) text = content.optString("file_name", "附件") + " · 点击保存";
      } else contents.remove(m.optLong("id"));
      messages.put(
          m.optLong("id"),
          (sender == api.user() ? "我" : "用户 #" + sender)
              + "\n"
              + (m.isNull("deleted_at") ? text : "消息已撤回"));
    }
    // rowIds is rebuilt before the adapter is notified, so getView never reads an id list of a
    // different length.
    rowIds.clear();
    rowIds.addAll(messages.keySet());
    // Turning off automatic notification makes clear plus addAll cause one redraw instead of two.
    lines.setNotifyOnChange(false);
    lines.clear();
    lines.addAll(messages.values());
    lines.notifyDataSetChanged();
    // A new page scrolls to the newest row if the user was at the bottom or nothing was shown.
    // Otherwise the anchor keeps its place: headMap(anchor).size() is its new index. For example
    // 20 older messages loaded above anchor 200 move it from row 0 to row 20 with the same offset.
    if (!older && (bottom || empty)) timeline.setSelection(Math.max(0, lines.getCount() - 1));
    else if (messages.containsKey(anchor))
      timeline.setSelectionFromTop(messages.headMap(anchor).size(), offset);
    // A read receipt is sent only for online data, while visible and at the bottom, and only when
    // the newest id is above the last one reported. reportedRead is set before the request, so a
    // later render does not send the same id again.
    if (!result.optBoolean("offline") && foreground && bottom && !older && !messages.isEmpty() && messages.lastKey() > reportedRead) {
      long visible = messages.lastKey();
      reportedRead = visible;
      async(() -> repo.read(id, visible), ok -> {}, () -> {});
    }
    notice(result.optBoolean("offline") ? "离线 · 本机记录"
        : messages.isEmpty() ? "暂无消息" : "");
  }

  /**
   * Sends the composer text. Empty text, text over 20,000 code points, or a send while another is
   * running is refused. sending stays true until the request ends and blocks polling and reloads.
   */
  private void send() {
    String text = composer.getText().toString();
    if (sending || text.trim().isEmpty()) return;
    if (text.codePointCount(0, text.length()) > 20_000) {
      notice("每条消息最多 20,000 字");
      return;
    }
    // A new idempotency key only for new text, so a retry of the same text reuses it.
    if (!text.equals(retryText)) {
      nonce = UUID.randomUUID().toString();
      retryText = text;
    }
    String key = nonce;
    long id = room;
    sending = true;
    async(
        () -> repo.sendText(id, text, key),
        v -> {
          // The composer is cleared only if it still holds the sent text, so anything typed during
          // the request is kept.
          if (text.contentEquals(composer.getText())) composer.setText("");
          retryText = "";
          // While a load is running, the reload is queued and loaded() replays it.
          if (!loading) loadMessages(false);
          else refreshQueued = true;
        },
        () -> sending = false);
  }

  /**
   * Asks for confirmation, leaves the group, removes its local history and returns to the list.
   * The owner is reminded to transfer ownership first.
   */
  private void leave() {
    long id = room;
    new MaterialAlertDialogBuilder(this)
        .setTitle("退出群聊？")
        .setMessage(
            "退出「"
                + roomTitle
                + "」后，此设备和其他设备将失去群聊访问权限。"
                + (role.equals("OWNER") ? "群内还有其他成员时，请先转让群主。" : ""))
        .setNegativeButton("取消", null)
        .setPositiveButton(
            "退出群聊",
            (d, w) ->
                async(
                    () -> {
                      // Local history is removed only after the server confirmed the leave.
                      JSONObject r = repo.leave(id);
                      api.history.forgetRoom(api.user(), id);
                      return r;
                    },
                    v -> conversations(),
                    () -> {}))
        .show();
  }

  /**
   * Starts a page with a cleared status line. Secondary pages also get a back arrow that goes
   * through onBackPressed routing; top-level tab pages get none.
   */
  private void section(String name, String title) {
    page(name, title);
    notice("");
    if (java.util.Arrays.asList("contacts", "feed", "settings").contains(name)) return;
    bar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
    bar.setNavigationContentDescription("返回");
    bar.setNavigationOnClickListener(v -> onBackPressed());
  }

  /**
   * Shows the other person's presence as the toolbar subtitle in private chats. A null online
   * value leaves the subtitle empty. A last-seen time is parsed as an ISO-8601 instant and shown
   * in short local date-time form; if parsing fails, "offline" stays.
   */
  private void presence() {
    if (!"PRIVATE".equals(kind)) return;
    long id = room;
    async(
        () -> repo.presence(id),
        p -> {
          String label = "";
          if (!p.isNull("online")) {
            label = p.optBoolean("online") ? "在线" : "离线";
            if (!p.optBoolean("online") && !p.isNull("last_seen_at"))
              try {
                label =
                    "上次在线："
                        + DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT)
                            .format(
                                Date.from(Instant.parse(p.getString("last_seen_at"))));
              } catch (Exception ignored) {
              }
          }
          bar.setSubtitle(label);
        },
        () -> bar.setSubtitle(""));
  }

  /**
   * Nickname when present, else the user name.
   */
  private String username(JSONObject u) {
    String name = u.optString("nickname");
    return name.isEmpty() ? u.optString("username") : name;
  }

  /**
   * Creates a group from the entered name and description and opens it as its owner with write
   * access. An empty name does nothing.
   */
  private void newGroup() {
    section("newGroup", "新建群组");
    TextInputEditText name = field("群名", InputType.TYPE_CLASS_TEXT),
        desc = field("简介", InputType.TYPE_CLASS_TEXT);
    MaterialButton submit = new MaterialButton(this);
    submit.setText("创建");
    body.addView(submit);
    submit.setOnClickListener(v -> {
      String title = name.getText().toString().trim(), description = desc.getText().toString().trim();
      if (title.isEmpty()) return;
      submit.setEnabled(false);
      async(() -> repo.createChat("GROUP", title, description),
          r -> openRoom(r.optJSONObject("chat").optLong("id"), title, "GROUP", "OWNER", true),
          () -> submit.setEnabled(true));
    });
  }

  private void contacts() {
    section("contacts", "联系人");
    TextInputEditText search = field("用户名或 UID", InputType.TYPE_CLASS_TEXT);
    button(body, "搜索", () -> people(search.getText().toString().trim(), 0));
    button(body, "好友和申请", () -> friendList(0));
  }

  /**
   * Searches users and lists each result as a button, skipping the current user. Exactly 30 rows
   * count as a full page; the next page starts after the id of the 30th row.
   */
  private void people(String q, long cursor) {
    section("search", "用户搜索");
    async(() -> repo.searchUsers(q, cursor), res -> {
      JSONArray rows = res.optJSONArray("items");
      if (rows == null || rows.length() == 0) { notice("没有匹配的用户"); return; }
      for (int i = 0; i < rows.length(); i++) {
        JSONObject u = rows.optJSONObject(i);
        if (u.optLong("id") == api.user()) continue;
        button(body, username(u) + " · @" + u.optString("username"), () -> person(u));
      }
      if (rows.length() == 30) button(body, "下一页", () -> people(q, rows.optJSONObject(29).optLong("id")));
    }, () -> {});
  }

  /**
   * Shows a user's card with actions to send a friend request or open a private chat. The chat
   * opens with the role and write bit from the returned membership.
   */
  private void person(JSONObject u) {
    long id = u.optLong("id");
    new MaterialAlertDialogBuilder(this).setTitle(username(u))
        .setMessage("UID " + u.optString("uid") + "\n" + u.optString("bio"))
        .setNeutralButton("关闭", null)
        .setNegativeButton("申请好友", (d,w) -> async(() -> repo.requestFriend(id), r -> notice("好友申请已提交"), () -> {}))
        .setPositiveButton("私聊", (d,w) -> async(() -> repo.privateChat(id), r -> {
          JSONObject c = r.optJSONObject("chat"), m = r.optJSONObject("membership");
          openRoom(c.optLong("id"), username(u), "PRIVATE", m.optString("role"), (m.optInt("permissions") & 1) != 0);
        }, () -> {})).show();
  }

  /**
   * Lists friends and requests. Each friendship stores its users as a low and a high id, and the
   * other user is whichever one is not the current user. Labels start as ids and are replaced when
   * each profile arrives. The next page starts after the last row's other-user id.
   */
  private void friendList(long after) {
    section("friends", "好友和申请");
    async(() -> repo.friends(after), res -> {
      JSONArray rows = res.optJSONArray("items");
      if (rows == null || rows.length() == 0) { notice("暂无好友或申请"); return; }
      long last = 0;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject f = rows.optJSONObject(i);
        long lo = f.optLong("user_low_id"), id = lo == api.user() ? f.optLong("user_high_id") : lo;
        last = id;
        boolean pending = "PENDING".equals(f.optString("status"));
        // A request is incoming when it is pending and someone else sent it; tapping such a row
        // asks whether to accept or reject.
        boolean incoming = pending && f.optLong("requester_id") != api.user();
        MaterialButton b = button(body, "用户 #" + id + (pending ? " · 待处理" : ""), () -> {
          if (incoming) new MaterialAlertDialogBuilder(this).setTitle("处理好友申请")
              .setNegativeButton("拒绝", (d, w) -> respondFriend(id, false))
              .setPositiveButton("接受", (d, w) -> respondFriend(id, true)).show();
          else async(() -> repo.profile(id), this::person, () -> {});
        });
        // Only confirmed friends can be removed by a long press, optionally together with the
        // shared chat history.
        if (!pending) b.setOnLongClickListener(v -> {
          CheckBox clear = new CheckBox(this);
          clear.setText("同时清空聊天记录");
          new MaterialAlertDialogBuilder(this).setTitle("删除好友？").setView(clear)
              .setNegativeButton("取消", null)
              .setPositiveButton("删除", (d, w) -> {
                boolean wipe = clear.isChecked();
                async(() -> repo.removeFriend(id, wipe), ok -> friendList(0), () -> {});
              }).show();
          return true;
        });
        async(() -> repo.profile(id), u -> b.setText(username(u) + (pending ? (incoming ? " · 收到申请" : " · 已申请") : "")), () -> {});
      }
      long next = last;
      if (rows.length() == 30) button(body, "下一页", () -> friendList(next));
    }, () -> {});
  }

  private void respondFriend(long id, boolean accept) {
    async(() -> repo.respond(id, accept), r -> friendList(0), () -> {});
  }

  /**
   * Shows the public feed ("PUBLIC") or the friends feed ("FRIENDS"), with a switch to the other
   * scope and a post button.
   */
  private void feed(String scope) {
    section("feed", scope.equals("PUBLIC") ? "广场" : "朋友圈");
    button(body, scope.equals("PUBLIC") ? "切换到朋友圈" : "切换到广场", () -> feed(scope.equals("PUBLIC") ? "FRIENDS" : "PUBLIC"));
    button(body, "发布动态", () -> composePost(scope));
    feedPage(scope, 0);
  }

  /**
   * Appends one page of posts, with before as the cursor and 0 for the newest page. Media is shown
   * inline, along with like and comment buttons; a "load more" button continues from
   * next_before_id when has_more is set.
   */
  private void feedPage(String scope, long before) {
    async(() -> repo.feed(scope, before), r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      if (rows.length() == 0 && before == 0) notice("暂无动态");
      for (int i = 0; i < rows.length(); i++) {
        JSONObject p = rows.optJSONObject(i);
        long id = p.optLong("id");
        TextView text = new TextView(this);
        text.setText(p.optString("author_name") + "\n" + p.optString("content"));
        body.addView(text);
        JSONArray urls = p.optJSONArray("media_urls");
        JSONArray videos = p.optJSONArray("video_sources");
        if (urls != null) for (int j = 0; j < urls.length(); j++) {
          String url = urls.optString(j);
          // URLs ending in mp4, webm or m3u8, optionally followed by a query or fragment, count as
          // video; for example "clip.MP4?x=1" matches after lowercasing.
          boolean video = url.toLowerCase(java.util.Locale.ROOT).matches(".*\\.(mp4|webm|m3u8)([?#].*)?");
          // A matching video_sources entry also marks the URL as video and plays its first source
          // instead, when one is given.
          if (videos != null) for (int k = 0; k < videos.length(); k++) {
            JSONObject videoInfo = videos.optJSONObject(k);
            if (videoInfo != null && url.equals(videoInfo.optString("media_url"))) {
              video = true;
              JSONArray sources = videoInfo.optJSONArray("sources");
              if (sources != null && sources.optJSONObject(0) != null) url = sources.optJSONObject(0).optString("url", url);
              break;
            }
          }
          media.inline(body, url, video ? "video" : "image");
        }
        // Toggling a like reloads the whole feed to show the new count.
        button(body, (p.optBoolean("is_liked") ? "取消赞" : "点赞") + " · " + p.optInt("like_count"), () -> async(() -> repo.like(id, !p.optBoolean("is_liked")), ok -> feed(scope), () -> {}));
        button(body, "评论 · " + p.optInt("comment_count"), () -> commentPage(id, 0, p.optBoolean("allow_comments"), p.optLong("author_id")));
      }
      if (r.optBoolean("has_more")) {
        MaterialButton more = new MaterialButton(this);
        more.setText("加载更多");
        body.addView(more);
        more.setOnClickListener(v -> { more.setEnabled(false); body.removeView(more); feedPage(scope, r.optLong("next_before_id")); });
      }
    }, () -> {});
  }

  /**
   * Builds the post form. The spinner positions 0, 1 and 2 map to PUBLIC, FRIENDS and PRIVATE, and
   * the default follows the scope the form was opened from.
   */
  private void composePost(String scope) {
    section("publish", "发布动态");
    TextInputEditText text = field("正文", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    Spinner visibility = new Spinner(this);
    visibility.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"公开", "好友可见", "仅自己"}));
    visibility.setSelection("FRIENDS".equals(scope) ? 1 : 0);
    body.addView(visibility);
    MaterialButton submit = new MaterialButton(this);
    submit.setText("发布");
    body.addView(submit);
    submit.setOnClickListener(v -> {
      String content = text.getText().toString().trim();
      // The trimmed text must have 1 to 20,000 code points.
      if (content.isEmpty() || content.codePointCount(0, content.length()) > 20_000) {
        notice("正文须为 1 至 20,000 字");
        return;
      }
      String target = new String[]{"PUBLIC", "FRIENDS", "PRIVATE"}[visibility.getSelectedItemPosition()];
      submit.setEnabled(false);
      async(() -> repo.publish(content, target), r -> { feed(scope); notice("动态已发布"); }, () -> submit.setEnabled(true));
    });
  }

  /**
   * Shows one page of a post's comments, with after as the cursor. Commenting and replying are
   * offered only when the post allows comments. The post owner or the comment's author gets a
   * delete button.
   */
  private void commentPage(long post, long after, boolean allowed, long owner) {
    section("comments", "评论");
    if (allowed) {
      TextInputEditText text = field("发表评论", InputType.TYPE_CLASS_TEXT);
      MaterialButton send = new MaterialButton(this);
      send.setText("发送");
      body.addView(send);
      send.setOnClickListener(v -> {
        String value = text.getText().toString().trim();
        if (value.isEmpty()) return;
        send.setEnabled(false);
        async(() -> repo.comment(post, value, null), r -> commentPage(post, 0, true, owner), () -> send.setEnabled(true));
      });
    }
    async(() -> repo.comments(post, after), r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject c = rows.optJSONObject(i);
        TextView text = new TextView(this);
        String mention = c.optString("reply_to_user");
        text.setText(c.optString("author_name") + "  " + (mention.isEmpty() ? "" : "@" + mention + " ") + c.optString("content"));
        body.addView(text);
        if (allowed) button(body, "回复", () -> {
          EditText input = new EditText(this);
          new MaterialAlertDialogBuilder(this).setTitle("回复 " + c.optString("author_name")).setView(input)
              .setNegativeButton("取消", null)
              .setPositiveButton("发送", (d, w) -> {
                String value = input.getText().toString();
                async(() -> repo.comment(post, value, c.optLong("id")), ok -> commentPage(post, after, true, owner), () -> {});
              }).show();
        });
        if (owner == api.user() || c.optLong("author_id") == api.user())
          button(body, "删除评论", () -> confirm("删除这条评论？", () -> async(() -> repo.deleteComment(post, c.optLong("id")), ok -> commentPage(post, after, allowed, owner), () -> {})));
      }
      if (r.optBoolean("has_more")) button(body, "下一页", () -> commentPage(post, r.optLong("next_after_id"), allowed, owner));
    }, () -> {});
  }

  /**
   * Runs action only after the user confirms.
   */
  private void confirm(String question, Runnable action) {
    new MaterialAlertDialogBuilder(this).setMessage(question).setNegativeButton("取消", null)
        .setPositiveButton("确认", (d, w) -> action.run()).show();
  }

  /**
   * Searches bots and lists them; a full page of 30 adds "next page" after the 30th row's id. The
   * query stays in the field across pages.
   */
  private void bots(String query, long after) {
    section("bots", "探索机器人");
    TextInputEditText search = field("名称或用户名", InputType.TYPE_CLASS_TEXT);
    search.setText(query);
    button(body, "搜索", () -> bots(search.getText().toString().trim(), 0));
    async(() -> repo.bots(query, after), r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject u = rows.optJSONObject(i);
        button(body, username(u) + (u.optBoolean("is_official") ? " · 官方" : ""), () -> person(u));
      }
      if (rows.length() == 0) notice("没有匹配的机器人");
      if (rows.length() == 30) button(body, "下一页", () -> bots(query, rows.optJSONObject(29).optLong("id")));
    }, () -> {});
  }

  /**
   * Lists platform announcements; each opens a dialog with its content.
   */
  private void platformNotices() {
    section("announcements", "平台公告");
    async(repo::announcements, r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      if (rows.length() == 0) notice("暂无公告");
      for (int i = 0; i < rows.length(); i++) {
        JSONObject item = rows.optJSONObject(i);
        button(body, item.optString("title"), () -> new MaterialAlertDialogBuilder(this)
            .setTitle(item.optString("title")).setMessage(item.optString("content"))
            .setPositiveButton("关闭", null).show());
      }
    }, () -> {});
  }

  /**
   * Lists a group's notices in pages of 30 starting before the given id. Managers can publish, and
   * the read button marks a notice as seen.
   */
  private void groupNotices(long chat, boolean manager, long before) {
    section("notices", "群公告");
    if (manager) {
      TextInputEditText title = field("标题", InputType.TYPE_CLASS_TEXT);
      TextInputEditText content = field("正文", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      button(body, "发布公告", () -> {
        String name = title.getText().toString(), text = content.getText().toString();
        async(() -> repo.publishNotice(chat, name, text), ok -> groupNotices(chat, true, 0), () -> {});
      });
    }
    async(() -> repo.groupNotices(chat, before), r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject item = rows.optJSONObject(i);
        button(body, item.optString("title"), () -> new MaterialAlertDialogBuilder(this)
            .setTitle(item.optString("title")).setMessage(item.optString("body_markdown"))
            .setPositiveButton("我已阅读", (d, w) -> async(() -> repo.seeNotice(chat, item.optLong("id")), ok -> notice("已读"), () -> {}))
            .show());
      }
      if (rows.length() == 30) button(body, "较早公告", () -> groupNotices(chat, manager, rows.optJSONObject(29).optLong("id")));
    }, () -> {});
  }

  /**
   * Lists a group's topics; managers can create one. Topic pages pass on the room's write
   * permission.
   */
  private void topics(long chat, boolean manager, boolean write) {
    section("topics", "群话题");
    if (manager) {
      TextInputEditText title = field("新话题名称", InputType.TYPE_CLASS_TEXT);
      button(body, "创建话题", () -> {
        String value = title.getText().toString();
        async(() -> repo.createTopic(chat, value, ""), ok -> topics(chat, true, write), () -> {});
      });
    }
    async(() -> repo.topics(chat), r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject item = rows.optJSONObject(i);
        button(body, item.optString("icon_emoji") + " " + item.optString("title"), () -> topic(chat, item, 0, write));
      }
    }, () -> {});
  }

  /**
   * Shows a topic's messages, iterating the page from its last row to its first. A send field
   * appears only with write access and only when the topic is open. Each send uses a fresh
   * idempotency key, and a positive next_cursor offers older messages.
   */
  private void topic(long chat, JSONObject item, long before, boolean write) {
    section("topic", item.optString("title"));
    long id = item.optLong("id");
    if (write && !item.optBoolean("is_closed")) {
      TextInputEditText edit = field("话题消息", InputType.TYPE_CLASS_TEXT);
      button(body, "发送", () -> {
        String value = edit.getText().toString();
        if (value.trim().isEmpty()) return;
        String key = UUID.randomUUID().toString();
        async(() -> repo.sendTopic(chat, id, value, key), ok -> topic(chat, item, 0, write), () -> {});
      });
    }
    async(() -> repo.topicHistory(chat, id, before), r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      for (int i = rows.length() - 1; i >= 0; i--) {
        JSONObject m = rows.optJSONObject(i);
        JSONObject c = m.optJSONObject("content");
        TextView line = new TextView(this);
        line.setTextColor(palette.fg());
        line.setText(
            !m.isNull("deleted_at") ? "消息已撤回" : c == null ? "" : c.optString("text", m.optString("msg_type")));
        body.addView(line);
      }
      if (r.optLong("next_cursor") > 0)
        button(body, "较早消息", () -> topic(chat, item, r.optLong("next_cursor"), write));
    }, () -> {});
  }

  /**
   * Group settings. The back arrow reopens the room with the same arguments. Only non-MEMBER roles
   * can change the policy switches, and only the owner can disband. Notices, topics and the member
   * list are reached from here.
   */
  private void groupSettings(long id, String title, String type, String role, boolean write) {
    section("group-settings", title);
    bar.setNavigationOnClickListener(v -> openRoom(id, title, type, role, write));
    boolean manager = !role.equals("MEMBER");
    button(body, "群公告", () -> groupNotices(id, manager, 0));
    button(body, "群话题", () -> topics(id, manager, write));
    if (role.equals("OWNER"))
      button(body, "解散群组", () -> confirm("解散「" + title + "」并移除所有成员？",
          () -> async(() -> { JSONObject out = repo.disband(id); api.history.forgetRoom(api.user(), id); return out; }, ok -> conversations(), () -> {})));
    async(() -> repo.groupPolicy(id), policy -> {
      for (String key : new String[] {"mute_all", "join_approval_required"}) {
        SwitchCompat control = new SwitchCompat(this);
        control.setText(key.equals("mute_all") ? "全员禁言" : "入群审批");
        control.setChecked(policy.optBoolean(key));
        control.setEnabled(!role.equals("MEMBER"));
        body.addView(control);
        control.setOnClickListener(v -> {
          boolean desired = control.isChecked();
          // The switch is put back until the server answers. Its final state comes from the
          // server's returned value, and it is re-enabled in finish whether the call succeeded or
          // failed.
          control.setChecked(!desired);
          control.setEnabled(false);
          async(() -> repo.setGroupPolicy(id, RelayApi.obj(key, desired)),
              ok -> control.setChecked(ok.optBoolean(key)), () -> control.setEnabled(true));
        });
      }
    }, () -> {});
    async(() -> repo.members(id), r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject u = rows.optJSONObject(i);
        button(body, username(u) + " · " + u.optString("role"), () -> async(
            () -> repo.profile(u.optLong("user_id")), this::person, () -> {}));
      }
    }, () -> {});
  }

  /**
   * Top-level settings page; each row opens a subpage or confirms logout, which leads to the login
   * page after the logout call.
   */
  private void settings() {
    section("settings", "设置");
    settingsRow("个人资料", this::profileSettings);
    settingsRow("隐私", this::privacySettings);
    settingsRow("主题中心", () -> themeCenter(false, 0));
    settingsRow("登录设备", this::devices);
    settingsRow("退出登录", () -> confirm("退出此设备上的 Relay 账号？", () -> async(() -> { api.logout(); return true; }, ok -> login(), () -> {})));
  }

  /**
   * A settings button styled as a list row, left-aligned with a trailing arrow icon.
   */
  private void settingsRow(String title, Runnable open) {
    MaterialButton row = button(body, title, open);
    row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    row.setCornerRadius(dp(14));
    row.setMinHeight(dp(54));
    row.setElevation(0);
    row.setIconResource(R.drawable.nav_next);
    row.setIconGravity(MaterialButton.ICON_GRAVITY_END);
    row.setIconTint(ColorStateList.valueOf(palette.muted()));
  }

  /**
   * Loads the profile and then offers nickname and bio fields, both sent in one update.
   */
  private void profileSettings() {
    section("profile-settings", "个人资料");
    bar.setNavigationOnClickListener(v -> settings());
    async(repo::me, u -> {
      TextInputEditText nick = field("昵称", InputType.TYPE_CLASS_TEXT), bio = field("简介", InputType.TYPE_CLASS_TEXT);
      nick.setText(u.optString("nickname")); bio.setText(u.optString("bio"));
      button(body, "保存资料", () -> { String n=nick.getText().toString(), b=bio.getText().toString();
        async(() -> repo.updateProfile(RelayApi.obj("nickname", n, "bio", b)), ok -> notice("资料已更新"), () -> {}); });
    }, () -> {});
  }

  /**
   * Loads privacy settings. The online-status switch is shown as "show", so its value is the
   * inverse of hide_online_status.
   */
  private void privacySettings() {
    section("privacy-settings", "隐私");
    bar.setNavigationOnClickListener(v -> settings());
    async(repo::privacy, p -> {
      privacySwitch("显示在线状态和上次在线时间", "hide_online_status", !p.optBoolean("hide_online_status"), true);
      privacySwitch("允许陌生人私聊", "allow_stranger_private_chats", p.optBoolean("allow_stranger_private_chats"), false);
    }, () -> {});
  }

  /**
   * A switch that writes one privacy key. With inverted set, turning it on sends false; for
   * example enabling "show online status" sends hide_online_status = false.
   */
  private void privacySwitch(String title, String key, boolean checked, boolean inverted) {
    SwitchCompat toggle = new SwitchCompat(this);
    toggle.setText(title);
    toggle.setMinHeight(dp(56));
    toggle.setTextColor(palette.fg());
    toggle.setChecked(checked);
    body.addView(toggle);
    toggle.setOnClickListener(v -> {
      boolean target = toggle.isChecked();
      // Revert until the server confirms the change.
      toggle.setChecked(!target);
      toggle.setEnabled(false);
      async(() -> repo.setPrivacy(RelayApi.obj(key, inverted ? !target : target)),
          ok -> toggle.setChecked(target), () -> toggle.setEnabled(true));
    });
  }

  /**
   * Browses the theme market or the user's own themes in pages of 30. Only approved themes that
   * are not already active can be picked. Applying one fetches the full pack first.
   */
  private void themeCenter(boolean mine, long after) {
    section("themes", mine ? "我的主题" : "主题中心");
    button(body, mine ? "浏览市场" : "我的主题", () -> themeCenter(!mine, 0));
    button(body, "恢复系统配色", () -> applyPalette("", new JSONObject()));
    button(body, "提交主题", this::submitTheme);
    async(() -> mine ? repo.myThemes(after) : repo.themes(after), r -> {
      JSONArray list = r.optJSONArray("items");
      for (int i = 0; i < list.length(); i++) {
        JSONObject pack = list.optJSONObject(i);
        String slug = pack.optString("slug");
        MaterialButton b = button(body, pack.optString("name") + (slug.equals(palette.slug()) ? " · 使用中" : "") + "\n" + pack.optString("description"), () -> {
          new MaterialAlertDialogBuilder(this).setTitle(pack.optString("name")).setMessage(pack.optString("description"))
              .setPositiveButton("应用主题", (d, w) -> async(() -> repo.theme(slug), full -> applyPalette(slug, full), () -> {}))
              .setNegativeButton("取消", null).show();
        });
        b.setEnabled("APPROVED".equals(pack.optString("status")) && !slug.equals(palette.slug()));
      }
      if (list.length() == 0) notice("暂无主题");
      if (list.length() == 30) button(body, "下一页", () -> themeCenter(mine, list.optJSONObject(29).optLong("id")));
    }, () -> {});
  }

  /**
   * Tells the server to use the theme, then stores the pack locally and rebuilds the theme page
   * with the new colours. An empty slug with an empty pack goes back to the system colours.
   */
  private void applyPalette(String slug, JSONObject pack) {
    async(() -> repo.applyTheme(slug), ok -> {
      palette.save(slug, pack);
      themeCenter(false, 0);
      notice("主题已应用");
    }, () -> {});
  }

  /**
   * Submits a new public theme. The token text is parsed as JSON inside the background call, so
   * invalid JSON fails the request and its message shows in the status line.
   */
  private void submitTheme() {
    section("theme-submit", "提交主题");
    TextInputEditText slug = field("唯一标识", InputType.TYPE_CLASS_TEXT),
        name = field("主题名称", InputType.TYPE_CLASS_TEXT),
        tokens = field("主题变量 JSON", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    tokens.setText("{\"--accent\":\"#355e73\"}");
    button(body, "提交审核", () -> {
      String key=slug.getText().toString(), label=name.getText().toString(), json=tokens.getText().toString();
      async(() -> repo.submitTheme(RelayApi.obj("slug", key, "name", label, "theme_tokens", new JSONObject(json), "is_public", true)), ok -> themeCenter(true, 0), () -> {});
    });
  }

  /**
   * Lists login sessions. The current device's row is disabled, and any other session can be
   * signed out after confirmation, which reloads the list.
   */
  private void devices() {
    section("devices", "登录设备");
    async(repo::sessions, r -> {
      JSONArray rows = r.optJSONArray("items");
      if (rows == null) return;
      for (int i=0; i<rows.length(); i++) {
        JSONObject s = rows.optJSONObject(i);
        boolean current = s.optBoolean("is_current");
        MaterialButton b = button(body, s.optString("device_name") + " · " + s.optString("os") + (current ? " · 当前设备" : ""), () ->
            new MaterialAlertDialogBuilder(this).setTitle("退出此设备？").setMessage(s.optString("device_name"))
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (d, w) -> async(() -> repo.revoke(s.getString("id")), ok -> devices(), () -> {})).show());
        b.setEnabled(!current);
      }
    }, () -> {});
  }
}
