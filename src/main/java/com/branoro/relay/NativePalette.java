/*
 * Resolves UI colors and corner shapes from per-account theme tokens kept in SharedPreferences
 * under "<uid>.tokens" and "<uid>.slug". load selects the account and reads its tokens, and save
 * replaces them from a pack's theme_tokens. Each color getter parses a CSS hex token and falls
 * back to a built-in light or dark value chosen by night mode. bubble and surface build rounded
 * drawables whose radius also comes from the tokens.
 */
package com.branoro.relay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePalette {

 private final Context context;

 private final SharedPreferences prefs;

 private long owner;

 private JSONObject tokens = new JSONObject();

 NativePalette(Context context) {
  this.context = context;
  this.prefs = context.getSharedPreferences("native-palette", Context.MODE_PRIVATE);
 }

 /**
  * Must run before slug or save, which key by owner (0 until loaded); stored JSON that fails to
  * parse becomes an empty token set.
  */
 void load(long uid) { owner = uid; try { tokens = new JSONObject(prefs.getString(uid + ".tokens", "{}")); } catch (JSONException ignored) { tokens = new JSONObject(); } }

 String slug() { return prefs.getString(owner + ".slug", ""); }

 void save(String slug, JSONObject pack) { tokens = pack.optJSONObject("theme_tokens"); if (tokens == null) tokens = new JSONObject(); prefs.edit().putString(owner + ".slug", slug).putString(owner + ".tokens", tokens.toString()).apply(); }

 static int parseColor(String css, int fallback) {
  // Accepts #RGB, #RGBA, #RRGGBB and #RRGGBBAA; any other text, including a missing token, yields
  // fallback.
  if (!css.matches("#(?:[0-9a-fA-F]{3,4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) return fallback;
  String h = css.substring(1);
  // Short forms double each digit, so #f0a8 becomes ff00aa88 and then 88ff00aa below.
  if (h.length() <= 4) { StringBuilder s = new StringBuilder(); for (char c : h.toCharArray()) s.append(c).append(c); h = s.toString(); }
  // CSS #RRGGBBAA becomes Android's #AARRGGBB
  if (h.length() == 8) h = h.substring(6) + h.substring(0, 6);
  return Color.parseColor("#" + h);
 }

 int color(String key, int light, int dark) { boolean night = (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES; return parseColor(tokens.optString(key), night ? dark : light); }

 int bg() { return color("--bg", 0xFFE4E8EE, 0xFF22262D); }
 int panel() { return color("--panel", 0xFFE9EDF2, 0xFF262B32); }
 int fg() { return color("--fg", 0xFF232A35, 0xFFE3E7ED); }
 int accent() { return color("--accent", 0xFF355A6B, 0xFF8FB4C6); }
 int card() { return color("--card", 0xFFEEF1F5, 0xFF2A2F37); }
 int field() { return color("--field", 0xFFDDE2E9, 0xFF1D2026);
 }
 int muted() { return color("--muted", 0xFF4A5463, 0xFFA9B2BF); }
 int onAccent() { return color("--on-accent", 0xFFFFFFFF, 0xFF10232C); }
 /**
  * ring and incoming fall back to other resolved colors rather than to fixed values.
  */
 int ring() { return color("--ring", accent(), accent()); }

 GradientDrawable bubble(boolean own) {
  GradientDrawable d = surface(own ? outgoing() : incoming());
  float r = d.getCornerRadius();
  float t = Math.min(r, 6f * context.getResources().getDisplayMetrics().density);
  // Radii run top-left, top-right, bottom-right, bottom-left as x/y pairs. The corner on the
  // sender's side shrinks to at most 6dp: top-right for own messages, top-left for others.
  d.setCornerRadii(own ? new float[] {r,r,t,t,r,r,r,r} : new float[] {t,t,r,r,r,r,r,r});
  return d;
 }

 int outgoing() { return color("--outgoing", 0xFFD5E1E8, 0xFF34505C); }

 int incoming() { return color("--incoming", card(), card());
 }

 GradientDrawable surface(int fill) {
  GradientDrawable d = new GradientDrawable();
  d.setColor(fill);
  String raw = tokens.optString("--card-radius", tokens.optString("--radius", "16px")).replace("px", "");
  // The radius in dp is clamped to 0..64, so "100px" gives 64; a value that doesn't parse, such as
  // "1rem", keeps 16.
  float r = 16f; try { r = Math.min(64f, Math.max(0f, Float.parseFloat(raw))); } catch (NumberFormatException ignored) {}
  d.setCornerRadius(r * context.getResources().getDisplayMetrics().density);
  return d;
 }
}
