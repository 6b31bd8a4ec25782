/*
 * The host's part, for the start and the tests: runs MainActivity under Robolectric, lets the main
 * looper and the app's background work settle, prints what is on the screen and acts on it the way
 * a user would (tap, long press, typing, back). It also plays the phone's document picker,
 * create-document dialog and QR scanner, answering them with what it is told. It creates none of
 * the app's own classes: the activity is built by Robolectric from the manifest's application.
 */
package com.branoro.relay.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.branoro.relay.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public final class Phone {
    static final String FILES = "com.branoro.relay.stubs.files";
    private final ActivityController<MainActivity> controller;
    /** Requests the app started for a result and the phone has not answered yet. */
    private final List<ShadowActivity.IntentForResult> pending = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();
    /** Status lines shown since the last action, also those that a later reload has cleared. */
    private final List<String> notices = new ArrayList<>();

    private Phone() {
        Robolectric.setupContentProvider(Files.class, FILES);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** Starts the app's launcher activity; the stand-ins must already run. */
    public static Phone launch() {
        return new Phone();
    }

    public MainActivity activity() {
        return controller.get();
    }

    // ---- settling ----

    /**
     * Runs the main looper, letting virtual time pass with real time, until the app is idle: no
     * background work, and nothing due on the main looper within the next second.
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < deadline) {
            noteStatus();
            looper.idleFor(Duration.ofMillis(25));
            sleep(25);
            long next = looper.getNextScheduledTaskTime().toMillis();
            boolean soon = next != 0 && next - SystemClock.uptimeMillis() < 1000;
            quiet = looper.isIdle() && !soon && !busy() ? quiet + 1 : 0;
        }
        looper.idle();
        collect();
    }

    /** The status lines shown since the last tap, long press or answer, oldest first. */
    public List<String> notices() {
        noteStatus();
        return new ArrayList<>(notices);
    }

    private void noteStatus() {
        ViewGroup content = activity().findViewById(android.R.id.content);
        View root = content == null ? null : content.getChildAt(0);
        View line = root instanceof ViewGroup ? ((ViewGroup) root).getChildAt(1) : null;
        if (!(line instanceof TextView) || !statusLine(line)) return;
        String text = ((TextView) line).getText().toString();
        if (!text.isEmpty() && (notices.isEmpty() || !text.equals(notices.get(notices.size() - 1)))) notices.add(text);
    }

    /** Lets this many seconds pass, on the app's clock and in real time. */
    public void waitSeconds(double seconds) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long left = Math.round(seconds * 1000); left > 0; left -= 100) {
            looper.idleFor(Duration.ofMillis(Math.min(100, left)));
            sleep(Math.min(100, left));
        }
        settle();
    }

    // The app's executors and Glide's loaders run on "pool-" and "glide-" threads; a worker
    // waiting for work is parked, one doing work is not.
    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("pool-") || name.startsWith("glide-")) && thread.getState() != Thread.State.WAITING) return true;
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- what is on the screen ----

    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(activity().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    /** The topmost window: the last dialog shown, else the activity's. */
    private View top() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
        return top;
    }

    /** The screen as text: toolbar, status line, texts, buttons, switches, fields, then any dialog. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        for (String note : notes) out.append(note).append('\n');
        notes.clear();
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0) out.append("-- dialog --\n");
            print(windows.get(i), out);
        }
        for (ShadowActivity.IntentForResult request : pending) out.append("phone: ").append(describe(request.intent)).append('\n');
        return out.toString();
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) return "document picker is open (pick PATH)";
        if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
            return "save dialog is open for \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" (save PATH)";
        }
        return "QR scanner is open (scan TEXT)";
    }

    private static String label(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        CharSequence description = view.getContentDescription();
        return description == null ? "" : description.toString();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    // The status line is the second child of the page's root, below the toolbar.
    private static boolean statusLine(View view) {
        return view.getParent() instanceof ViewGroup && ((ViewGroup) view.getParent()).indexOfChild(view) == 1
            && ((ViewGroup) view.getParent()).getChildAt(0) instanceof Toolbar;
    }

    private void print(View view, StringBuilder out) {
        if (!shown(view)) return;
        String off = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof Toolbar) {
            Toolbar bar = (Toolbar) view;
            out.append("== ").append(bar.getTitle());
            if (bar.getSubtitle() != null && bar.getSubtitle().length() > 0) out.append(" — ").append(bar.getSubtitle());
            if (bar.getNavigationContentDescription() != null) out.append("   [< ").append(bar.getNavigationContentDescription()).append(']');
            out.append('\n');
            if (bar.getMenu().size() > 0) {
                out.append("menu:");
                for (int i = 0; i < bar.getMenu().size(); i++) out.append(" [").append(bar.getMenu().getItem(i).getTitle()).append(']');
                out.append('\n');
            }
            return;
        }
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            out.append("choice ").append(spinner.getSelectedItem()).append(" [");
            for (int i = 0; i < spinner.getCount(); i++) out.append(i == 0 ? "" : " | ").append(spinner.getItemAtPosition(i));
            out.append("]\n");
            return;
        }
        if (view instanceof TextInputLayout) {
            EditText edit = ((TextInputLayout) view).getEditText();
            out.append("field ").append(((TextInputLayout) view).getHint()).append(": ").append(edit == null ? "" : edit.getText()).append(off).append('\n');
            return;
        }
        if (view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint();
            out.append("field ").append(hint == null ? "-" : hint).append(": ").append(((EditText) view).getText()).append(off).append('\n');
            return;
        }
        if (view instanceof CompoundButton) {
            out.append(view.getClass().getSimpleName().contains("Switch") ? "switch " : "check ").append(label(view))
                .append(((CompoundButton) view).isChecked() ? " (on)" : " (off)").append(off).append('\n');
            return;
        }
        if (view instanceof Button || view instanceof android.widget.ImageButton) {
            out.append("button ").append(label(view).replace("\n", " / ")).append(off).append('\n');
            return;
        }
        if (view instanceof TextView) {
            String text = label(view);
            if (text.isEmpty()) return;
            out.append(statusLine(view) ? "status: " : view.getParent() instanceof AbsListView ? "item: " : "").append(text.replace("\n", " / ")).append('\n');
            return;
        }
        if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append("image ").append(view.getContentDescription()).append('\n');
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
        }
    }

    // ---- acting ----

    private static void find(View view, String text, boolean exact, List<View> found) {
        if (!shown(view)) return;
        if (view instanceof Toolbar) return;
        String label = view instanceof TextInputLayout || view instanceof EditText ? "" : label(view).replace("\n", " / ");
        if (!label.isEmpty() && (exact ? label.equals(text) : label.contains(text))) found.add(view);
        if (view instanceof ViewGroup && !(view instanceof TextInputLayout)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, exact, found);
        }
    }

    /** The view with this text in the topmost window, exact matches first. */
    private View target(String text) {
        List<View> found = new ArrayList<>();
        find(top(), text, true, found);
        if (found.isEmpty()) find(top(), text, false, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private MenuItem menuItem(String text) {
        if (topDialog() != null) return null;
        Toolbar bar = toolbar();
        if (bar == null) return null;
        for (int i = 0; i < bar.getMenu().size(); i++) {
            MenuItem item = bar.getMenu().getItem(i);
            if (item.getTitle() != null && item.getTitle().toString().equals(text)) return item;
        }
        return null;
    }

    private Toolbar toolbar() {
        List<Toolbar> bars = all(activity().getWindow().getDecorView(), Toolbar.class);
        return bars.isEmpty() ? null : bars.get(0);
    }

    /** The shown views of this type below root, depth first. */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (!shown(root)) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Taps the view, menu item, dialog item or button with this text; false when there is none. */
    public boolean tap(String text) {
        boolean done = act(text, false);
        settle();
        return done;
    }

    /** Long-presses the view or list row with this text; false when there is none. */
    public boolean hold(String text) {
        boolean done = act(text, true);
        settle();
        return done;
    }

    private boolean act(String text, boolean hold) {
        notices.clear();
        MenuItem item = hold ? null : menuItem(text);
        if (item != null) return ((MenuBuilder) toolbar().getMenu()).performItemAction(item, 0);
        Toolbar bar = topDialog() == null ? toolbar() : null;
        if (!hold && bar != null && bar.getNavigationContentDescription() != null
            && bar.getNavigationContentDescription().toString().equals(text)) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                View child = bar.getChildAt(i);
                if (text.contentEquals(child.getContentDescription() == null ? "" : child.getContentDescription())) return child.performClick();
            }
        }
        Spinner spinner = hold ? null : choice(top(), text);
        if (spinner != null) {
            for (int i = 0; i < spinner.getCount(); i++) if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
            return true;
        }
        View view = target(text);
        if (view == null) view = scrollTo(text);
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                if (hold) {
                    return list.getOnItemLongClickListener() != null
                        && list.getOnItemLongClickListener().onItemLongClick(list, at, position, list.getItemIdAtPosition(position));
                }
                return list.performItemClick(at, position, list.getItemIdAtPosition(position));
            }
            if (!at.isEnabled()) return false;
            if (hold ? at.isLongClickable() : at.hasOnClickListeners() || at instanceof CompoundButton) return hold ? at.performLongClick() : at.performClick();
        }
        return false;
    }

    /** A drop-down list offering this choice; a tap on it stands for opening it and picking the choice. */
    private static Spinner choice(View window, String text) {
        for (Spinner spinner : all(window, Spinner.class)) {
            for (int i = 0; i < spinner.getCount(); i++) if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) return spinner;
        }
        return null;
    }

    /** Scrolls a list of the topmost window to a row holding this text that is not laid out yet. */
    private View scrollTo(String text) {
        for (ListView list : all(top(), ListView.class)) {
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).replace("\n", " / ").contains(text)) {
                    list.setSelection(i);
                    settle();
                    return target(text);
                }
            }
        }
        return null;
    }

    /** Types into the field whose hint starts the line ("-" for a field with no hint). */
    public boolean type(String hintAndText) {
        List<EditText> fields = all(top(), EditText.class);
        EditText best = null;
        String value = null;
        for (EditText field : fields) {
            String hint = hint(field);
            String prefix = (hint.isEmpty() ? "-" : hint) + " ";
            if ((hintAndText.startsWith(prefix) || hintAndText.equals(prefix.trim())) && (best == null || hint.length() > hint(best).length())) {
                best = field;
                value = hintAndText.length() > prefix.length() ? hintAndText.substring(prefix.length()) : "";
            }
        }
        if (best == null) return false;
        best.setText(value.replace("\\n", "\n"));
        settle();
        return true;
    }

    /** Types into the field with exactly this hint. */
    public boolean type(String hint, String text) {
        return type(hint + " " + text);
    }

    private static String hint(EditText field) {
        CharSequence hint = field.getHint();
        return hint == null ? "" : hint.toString();
    }

    /** The back key: closes the topmost dialog, else goes to the activity. */
    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) dialog.onBackPressed();
        else activity().onBackPressed();
        settle();
    }

    /** Recreates the activity, as a configuration change does. */
    public void recreate() {
        controller.recreate();
        settle();
    }

    // ---- the phone's pickers ----

    private void collect() {
        for (ShadowActivity.IntentForResult request; (request = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) {
            pending.add(request);
        }
    }

    private ShadowActivity.IntentForResult request(String action) {
        for (ShadowActivity.IntentForResult request : pending) {
            boolean scanner = !Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())
                && !Intent.ACTION_CREATE_DOCUMENT.equals(request.intent.getAction());
            if (action == null ? scanner : action.equals(request.intent.getAction())) {
                pending.remove(request);
                return request;
            }
        }
        return null;
    }

    private void answer(ShadowActivity.IntentForResult request, int result, Intent data) {
        notices.clear();
        shadowOf(activity()).callOnActivityResult(request.requestCode, result, data);
        settle();
    }

    public static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(FILES).appendPath(file.getAbsolutePath()).build();
    }

    /** Answers the open document picker with this file; false when no picker is open. */
    public boolean pick(File file) {
        ShadowActivity.IntentForResult request = request(Intent.ACTION_OPEN_DOCUMENT);
        if (request == null) return false;
        answer(request, Activity.RESULT_OK, new Intent().setData(uri(file)));
        return true;
    }

    /** Answers the open create-document dialog with this path; false when none is open. */
    public boolean save(File file) {
        ShadowActivity.IntentForResult request = request(Intent.ACTION_CREATE_DOCUMENT);
        if (request == null) return false;
        answer(request, Activity.RESULT_OK, new Intent().setData(uri(file)));
        return true;
    }

    /** Answers the open QR scanner with this text, or as cancelled when it is empty. */
    public boolean scan(String text) {
        ShadowActivity.IntentForResult request = request(null);
        if (request == null) return false;
        if (text.isEmpty()) answer(request, Activity.RESULT_CANCELED, null);
        else answer(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        return true;
    }

    /** The phone's files, as the document picker and create-document dialog hand them out. */
    public static final class Files extends ContentProvider {
        private static File file(Uri uri) {
            return new File(uri.getPath());
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = file(uri);
            if (!file.isFile()) return null;
            String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = file.getName();
                if (columns[i].equals(OpenableColumns.SIZE)) row[i] = file.length();
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String type = URLConnection.guessContentTypeFromName(file(uri).getName());
            return type == null ? "application/octet-stream" : type;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int delete(Uri uri, String selection, String[] args) { return file(uri).delete() ? 1 : 0; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
