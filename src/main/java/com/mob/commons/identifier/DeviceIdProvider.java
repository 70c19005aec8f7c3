/*
 * Serves four device identifiers and a flag, each read by key from one content provider and kept
 * in a TimedValue. The synchronized getters return null without a context. Otherwise they return
 * the cached value while its expiry is in the future, or ask the provider again through
 * queryValue. When the provider reports a status other than 1000, a broadcast receiver is
 * registered and the flag is read again. That receiver zeroes the expiry of whichever identifier a
 * matching broadcast names. The flag itself is always read fresh and never checks its expiry.
 */
package com.mob.commons.identifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.mob.commons.Strings;

import java.util.ArrayList;

public class DeviceIdProvider extends BaseIdProvider {
   private BroadcastReceiver changeReceiver;
   /**
    * Each entry starts with expiry 0, so its first getter call always goes to the provider.
    */
   private TimedValue primaryIdEntry = new TimedValue(Strings.get(71));
   private TimedValue secondaryIdEntry = new TimedValue(Strings.get(69));
   private TimedValue tertiaryIdEntry = new TimedValue(Strings.get(70));
   private TimedValue quaternaryIdEntry = new TimedValue(Strings.get(75));
   private TimedValue flagEntry = new TimedValue(Strings.get(125));

   public DeviceIdProvider(Context context) {
      super(context);
   }

   @Override
   public synchronized String getQuaternaryId() {
      if (context == null) {
         return null;
      }
      return queryValue(context.getApplicationContext(), quaternaryIdEntry, false);
   }

   @Override
   public synchronized String getSecondaryId() {
      if (context == null) {
         return null;
      }
      return queryValue(context.getApplicationContext(), secondaryIdEntry, false);
   }

   @Override
   public synchronized String getPrimaryId() {
      if (context == null) {
         return null;
      }
      return queryValue(context.getApplicationContext(), primaryIdEntry, false);
   }

   @Override
   public synchronized String getTertiaryId() {
      if (context == null) {
         return null;
      }
      return queryValue(context.getApplicationContext(), tertiaryIdEntry, false);
   }

   // Reads a value from the content provider; unless querying the flag, a cached value is used until it expires.
   private String queryValue(Context context, TimedValue entry, boolean isFlagQuery) {
      if (entry == null) {
         return null;
      }
      // A flag query skips this cache test, so isFlagZero(true) always reaches the provider.
      if (!isFlagQuery && entry.isValid()) {
         return entry.value;
      }
      Uri uri = Uri.parse(Strings.get(124));
      Cursor cursor = null;
      try {
         // The entry key is the only selection argument; no selection string is given.
         cursor = context.getContentResolver().query(uri, null, null, new String[]{entry.key}, null);
         if (cursor != null) {
            // The result of moveToFirst is not checked. On an empty cursor the reads below throw,
            // and the catch logs it and returns null.
            cursor.moveToFirst();
            int valueIndex = cursor.getColumnIndex(Strings.get(126));
            String value;
            if (valueIndex >= 0) {
               value = cursor.getString(valueIndex);
               // The cache is updated even when the column holds null.
               entry.setValue(value);
            } else {
               value = null;
            }
            if (!isFlagQuery) {
               int expireIndex = cursor.getColumnIndex(Strings.get(130));
               if (expireIndex >= 0) {
                  // The expiry is compared with currentTimeMillis, so it is an absolute time in
                  // milliseconds. Without the column, the old expiry stays.
                  entry.setExpireTime(cursor.getLong(expireIndex));
               }
               int statusIndex = cursor.getColumnIndex(Strings.get(119));
               if (statusIndex >= 0 && cursor.getInt(statusIndex) != 1000) {
                  registerChangeReceiver();
                  // Unless the flag is already known to be "0", it is read from the provider
                  // again. Flag queries skip this block, so this call cannot recurse.
                  if (!isFlagZero(false)) {
                     isFlagZero(true);
                  }
               }
            }
            cursor.close();
            return value;
         }
         if (isFlagQuery) {
            // Storing "1" before the check below makes isFlagZero(false) see a non-zero cached
            // flag. A flag query with no cursor therefore does not call itself again.
            entry.setValue("1");
         }
         if (isFlagZero(false)) {
            isFlagZero(true);
         }
      } catch (Throwable t) {
         IdentifierLog.getInstance().log(t);
         if (cursor != null) {
            cursor.close();
         }
      }
      return null;
   }

   // Resets the expiry of an entry when the provider announces a change for this package.
   private void registerChangeReceiver() {
      try {
         // The receiver is created and registered once per provider; later calls do nothing.
         if (this.changeReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Strings.get(131));
            this.changeReceiver = new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                  if (context != null && intent != null) {
                     try {
                        String typeKey = Strings.get(127);
                        boolean forThisPackage = false;
                        // Only a type 2 broadcast whose package list holds this app's package
                        // counts.
                        if (intent.getIntExtra(typeKey, 0) == 2) {
                           ArrayList<String> packages = intent.getStringArrayListExtra(Strings.get(128));
                           if (packages != null) {
                              forThisPackage = packages.contains(context.getPackageName());
                           }
                        }
                        if (forThisPackage) {
                           String changedKey = intent.getStringExtra(Strings.get(129));
                           if (changedKey != null) {
                              if (changedKey.equals(Strings.get(71))) {
                                 // Zeroing the expiry keeps the old value but makes the next
                                 // getter query the provider.
                                 primaryIdEntry.setExpireTime(0L);
                              } else if (changedKey.equals(Strings.get(69))) {
                                 secondaryIdEntry.setExpireTime(0L);
                              } else if (changedKey.equals(Strings.get(70))) {
                                 tertiaryIdEntry.setExpireTime(0L);
                              } else if (changedKey.equals(Strings.get(75))) {
                                 quaternaryIdEntry.setExpireTime(0L);
                              }
                           }
                        }
                     } catch (Throwable ignored) {
                     }
                  }
               }
            };
            // The permission argument limits delivery to senders holding that permission.
            context.registerReceiver(this.changeReceiver, filter, Strings.get(132), null);
         }
      } catch (Throwable ignored) {
      }
   }

   private boolean isFlagZero(boolean forceQuery) {
      // Without forceQuery, a cached flag is used if present; in every other case the provider is
      // asked.
      if (!forceQuery && flagEntry != null && flagEntry.getValue() != null) {
         return flagEntry.getValue().equals("0");
      }
      String flag = queryValue(context, flagEntry, true);
      return flag != null && "0".equals(flag);
   }

   public static class TimedValue {
      private long expireTime;
      private String value;
      private String key;

      public TimedValue(String key) {
         this.key = key;
      }

      public void setExpireTime(long expireTime) {
         this.expireTime = expireTime;
      }

      public String getValue() {
         return this.value;
      }

      public void setValue(String value) {
         this.value = value;
      }

      /**
       * For example, an expiry 5000 ms after now is valid, while 0 or any past time is not.
       */
      public boolean isValid() {
         return this.expireTime > System.currentTimeMillis();
      }
   }
}
