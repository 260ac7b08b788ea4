/*
 * Converts the app's options to and from a JSON backup text. importOptions checks the header, then
 * applies the boolean keys from VffSettings.boolKeys (never "lock"), the string keys from
 * VffSettings.stringKeys and the "bypass" package list. Each one goes to VffSettings.applySetting
 * as a one-setting JSON object with "key" and "value". exportOptions reads
 * VffSettings.buildConfig, copies whichever of the same keys are present plus the bypass array
 * under "opts", and adds the app, v and at header fields that importOptions checks.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigCodec {
   /**
    * Every imported bypass entry must match this pattern in full before it is applied.
    */
   public static final DomainPattern bypassPattern = new DomainPattern();

   /**
    * Returns null on success, or a message for the user. Text over 65536 chars, invalid JSON, or a
    * header other than app "elretia" with v 1 is rejected before anything is applied.
    */
   public static String importOptions(Context context, String text) throws JSONException {
      if (text.length() > 65536) {
         return "Файл слишком большой — это не копия ElreTia";
      } else {
         JSONObject root;
         try {
            root = new JSONObject(text);
         } catch (Throwable e) {
            return "Это не файл копии ElreTia";
         }

         if (VpnHelper.safeEquals(root.optString("app"), "elretia") && root.optInt("v") == 1) {
            JSONObject options = root.optJSONObject("opts");
            if (options == null) {
               return "В файле нет настроек";
            } else {
               Iterable keys = VffSettings.boolKeys;
               Collection present = new ArrayList();

               for(Object item : keys) {
                  String key = (String)item;
                  // "lock" is skipped here, so a backup can never change it even when the file
                  // carries it.
                  if (options.has(key) && !VpnHelper.safeEquals(key, "lock")) {
                     present.add(item);
                  }
               }

               JSONObject setting;
               for(Object item : present) {
                  String key = (String)item;
                  // Values that are not JSON booleans are dropped silently, so a string "true" is
                  // not applied.
                  if (options.opt(key) instanceof Boolean) {
                     setting = (new JSONObject()).put("key", key).put("value", options.getBoolean(key));
                     VffSettings.applySetting(context, setting);
                  }
               }

               keys = VffSettings.stringKeys;
               present = new ArrayList();

               for(Object item : keys) {
                  // opt gives null for an absent key, so this one type check filters out both
                  // missing keys and non-string values.
                  if (options.opt((String)item) instanceof String) {
                     present.add(item);
                  }
               }

               for(Object item : present) {
                  String key = (String)item;
                  setting = (new JSONObject()).put("key", key).put("value", options.getString(key));
                  VffSettings.applySetting(context, setting);
               }

               JSONArray bypass = options.optJSONArray("bypass");
               if (bypass != null) {
                  // Only the first 500 entries are looked at, and rejected entries still count
                  // toward that limit, so with 800 entries indexes 500 to 799 are ignored whatever
                  // they hold.
                  int limit = Math.min(bypass.length(), 500);

                  for(int i = 0; i < limit; ++i) {
                     String packageName = bypass.optString(i);
                     // The app's own package name is refused even when it matches the pattern.
                     if (bypassPattern.pattern.matcher(packageName).matches() && !packageName.equals(context.getPackageName())) {
                        setting = (new JSONObject()).put("key", "bypass").put("pkg", packageName).put("value", true);
                        VffSettings.applySetting(context, setting);
                     }
                  }
               }

               // Success is reported even when some keys or entries were skipped as invalid.
               return null;
            }
         } else {
            return "Это не файл копии ElreTia";
         }
      }
   }

   public static String exportOptions(Context context) throws JSONException {
      JSONObject config = VffSettings.buildConfig(context);
      JSONObject options = new JSONObject();
      Set boolKeys = VffSettings.boolKeys;
      Collection stringKeys = VffSettings.stringKeys;
      int stringCount = stringKeys.size();
      // Sized for both sets. The LinkedHashSet keeps boolean keys ahead of string keys and writes
      // a key found in both sets only once.
      LinkedHashSet keys = new LinkedHashSet(AppUtil.hashCapacity(boolKeys.size() + stringCount));
      keys.addAll(boolKeys);
      keys.addAll(stringKeys);

      for(Object item : keys) {
         String key = (String)item;
         // Settings absent from the built config are left out rather than written as null.
         if (config.has(key)) {
            options.put(key, config.get(key));
         }
      }

      // getJSONArray throws JSONException if the built config has no "bypass" array, which fails
      // the whole export.
      options.put("bypass", config.getJSONArray("bypass"));
      // "at" is the export time in epoch milliseconds, and importOptions ignores it; toString(1)
      // indents each nested level by one space.
      String result = (new JSONObject()).put("app", "elretia").put("v", 1).put("at", System.currentTimeMillis()).put("opts", options).toString(1);
      return result;
   }
}
