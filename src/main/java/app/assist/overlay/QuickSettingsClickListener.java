/*
 * Handles taps on the tiles of the floating quick-settings overlay, with one shared listener per
 * tile, each holding an action code that onClick switches on. Every tap first logs an analytics
 * event. It then opens a system settings screen, flips a system setting in place, swaps which
 * overlay views are shown, or posts a toggle task to run later. Activity launches go through the
 * context held in AppContext and need the popup permission, falling back to a toast. Five actions
 * end by asking QuickPanel to hide itself, while the unfold action removes the panel window
 * directly, and auto-rotate and brightness leave the panel open once they can write settings.
 */
package app.assist.overlay;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.yy.adam.assist.MainActivity;
import com.yy.adam.assist.R;

import app.assist.overlay.BluetoothToggleTask;
import app.assist.overlay.WifiToggle;
import app.assist.overlay.QuickPanel;
import app.assist.overlay.FlashlightOverlay;
import app.permission.PermissionChecker;
import app.permission.AppContext;

public final class QuickSettingsClickListener implements View.OnClickListener {
   /**
    * Action code taken from the constructor; onClick dispatches on it, and codes 0 to 7 each have
    * their own branch.
    */
   public final int action;
   /**
    * Shared instances, one per tile. The listener holds no state besides the code, so one instance
    * can be attached to any number of views.
    */
   public static final QuickSettingsClickListener MOBILE_DATA = new QuickSettingsClickListener(0);
   public static final QuickSettingsClickListener MAIN_PAGE = new QuickSettingsClickListener(1);
   public static final QuickSettingsClickListener UNFOLD_VIEW = new QuickSettingsClickListener(2);
   public static final QuickSettingsClickListener BLUETOOTH = new QuickSettingsClickListener(3);
   public static final QuickSettingsClickListener AIRPLANE = new QuickSettingsClickListener(4);
   public static final QuickSettingsClickListener AUTO_ROTATE = new QuickSettingsClickListener(5);
   public static final QuickSettingsClickListener BRIGHTNESS = new QuickSettingsClickListener(6);
   public static final QuickSettingsClickListener WIFI = new QuickSettingsClickListener(7);

   @Override
   public final void onClick(View view) {
      switch(this.action) {
      case 0: {
         FlurryAgent.logEvent("onMobileDataClick");

         // Any exception from the launch, such as ActivityNotFoundException when nothing handles
         // the roaming settings action, is printed and swallowed so the panel is still hidden
         // below.
         try {
            // Launching a screen from the overlay depends on the popup permission. Without it only
            // a short toast is shown.
            if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
               Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
               // FLAG_ACTIVITY_NEW_TASK is what a context that is not an Activity
               // needs to start an activity.
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               // Context is read again after the permission check; a null context skips the launch
               // without any message.
               Context context = AppContext.context;
               if (context != null) {
                  context.startActivity(intent);
               }
            } else {
               Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Runs after the launch attempt on the granted, toast and exception paths alike.
         QuickPanel.INSTANCE.hidePanelAnimated();
         return;
      }
      case 1: {
         FlurryAgent.logEvent("openMainPage");
         // Unlike case 0, the panel is hidden before the permission check, and a null context
         // skips both the launch and the toast.
         QuickPanel.INSTANCE.hidePanelAnimated();
         Context context = AppContext.context;
         if (context != null) {
            if (PermissionChecker.isPopupPermissionGranted(context)) {
               Intent intent = new Intent(context, MainActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(intent);
            } else {
               Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show();
            }
         }

         return;
      }
      case 2: {
         FlurryAgent.logEvent("backToUnfoldView");
         // Collapses back to the menu: hides the panel's tiles, detaches the panel window, then
         // shows and grows in the menu's tiles.
         View target = QuickPanel.tileContainer;
         if (target != null) {
            // GONE rather than INVISIBLE, so the hidden views take no layout space while the menu
            // shows.
            target.setVisibility(View.GONE);
         }

         target = QuickPanel.mainPageTile;
         if (target != null) {
            target.setVisibility(View.GONE);
         }

         target = QuickPanel.overlayView;
         // A non-null window token means the overlay is attached; removeView is called only then,
         // because removing a view the window manager does not hold throws.
         if ((target == null ? null : target.getWindowToken()) != null) {
            WindowManager windowManager = QuickPanel.windowManager;
            if (windowManager != null) {
               windowManager.removeView(QuickPanel.overlayView);
            }
         }

         // Both tiles are made visible before their animators start, so their first frame at scale
         // 0 is what appears.
         target = FlashlightOverlay.mainPageTile;
         if (target != null) {
            target.setVisibility(View.VISIBLE);
         }

         target = FlashlightOverlay.tileContainer;
         if (target != null) {
            target.setVisibility(View.VISIBLE);
         }

         target = FlashlightOverlay.tileContainer;
         if (target != null) {
            // Scale X, scale Y and alpha each run from 0 to 1 over 200 ms, so the tile grows from
            // its pivot while fading in; the second tile below animates alongside it.
            ObjectAnimator.ofPropertyValuesHolder(target, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", 0.0F, 1.0F), PropertyValuesHolder.ofFloat("scaleY", 0.0F, 1.0F), PropertyValuesHolder.ofFloat("alpha", 0.0F, 1.0F)}).setDuration(200L).start();
         }

         target = FlashlightOverlay.mainPageTile;
         if (target != null) {
            ObjectAnimator.ofPropertyValuesHolder(target, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", 0.0F, 1.0F), PropertyValuesHolder.ofFloat("scaleY", 0.0F, 1.0F), PropertyValuesHolder.ofFloat("alpha", 0.0F, 1.0F)}).setDuration(200L).start();
         }

         return;
      }
      case 3: {
         FlurryAgent.logEvent("onBluetoothClick");
         QuickPanel.INSTANCE.hidePanelAnimated();
         (new Handler()).postDelayed(BluetoothToggleTask.instance, 300L);
         return;
      }
      case 4: {
         FlurryAgent.logEvent("onAirPlaneClick");

         try {
            if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
               // Same flow as case 0 but for the wireless settings screen; the panel is hidden
               // whether or not the launch succeeds.
               Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               Context context = AppContext.context;
               if (context != null) {
                  context.startActivity(intent);
               }
            } else {
               Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         QuickPanel.INSTANCE.hidePanelAnimated();
         return;
      }
      case 5: {
         FlurryAgent.logEvent("onAutoRotateClick");

         try {
            // Default reading used when the key is absent; a missing key counts as rotation off,
            // so the first tap turns it on.
            byte defaultRotation = 0;
            ImageView rotationIcon;
            Toast toast;
            // From API 23 writing system settings needs the user's grant; without it the tap only
            // opens the grant screen for this package, addressed by a "package:" URI followed by
            // the package name, and returns before any setting is touched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               if (!Settings.System.canWrite(AppContext.context)) {
                  if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     String prefix = "package:";
                     StringBuilder builder = new StringBuilder();
                     Context context = AppContext.context;
                     builder = builder.append(prefix);
                     String packageName;
                     if (context == null) {
                        packageName = null;
                     } else {
                        packageName = context.getPackageName();
                     }

                     intent.setData(Uri.parse(builder.append(packageName).toString()));
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     context = AppContext.context;
                     if (context != null) {
                        context.startActivity(intent);
                     }
                  } else {
                     Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show();
                  }

                  // Only this path hides the panel; the toggle paths below leave it open and
                  // confirm with a toast.
                  QuickPanel.INSTANCE.hidePanelAnimated();
                  return;
               }

               Context context = AppContext.context;
               ContentResolver resolver;
               if (context == null) {
                  resolver = null;
               } else {
                  resolver = context.getContentResolver();
               }

               // Any stored value other than 1 counts as off. For example, 0 or a missing key
               // becomes 1 with the on icon, and a stored 1 becomes 0 with the off icon.
               if (1 != Settings.System.getInt(resolver, "accelerometer_rotation", 0)) {
                  context = AppContext.context;
                  if (context == null) {
                     resolver = null;
                  } else {
                     resolver = context.getContentResolver();
                  }

                  Settings.System.putInt(resolver, "accelerometer_rotation", 1);
                  rotationIcon = QuickPanel.rotationIcon;
                  if (rotationIcon != null) {
                     rotationIcon.setImageResource(R.drawable.autorotation_on);
                  }

                  // Duration 0 equals Toast.LENGTH_SHORT; the toast is built in each branch and
                  // shown once after the branches join.
                  toast = Toast.makeText(AppContext.context, R.string.auto_rotate_on, 0);
               } else {
                  context = AppContext.context;
                  if (context == null) {
                     resolver = null;
                  } else {
                     resolver = context.getContentResolver();
                  }

                  Settings.System.putInt(resolver, "accelerometer_rotation", 0);
                  rotationIcon = QuickPanel.rotationIcon;
                  if (rotationIcon != null) {
                     rotationIcon.setImageResource(R.drawable.autorotation_off);
                  }

                  toast = Toast.makeText(AppContext.context, R.string.auto_rotate_off, 0);
               }
            } else {
               // Below API 23 no grant is needed, so the same read, flip and write run directly.
               Context context = AppContext.context;
               ContentResolver resolver;
               if (context == null) {
                  resolver = null;
               } else {
                  resolver = context.getContentResolver();
               }

               if (1 != Settings.System.getInt(resolver, "accelerometer_rotation", defaultRotation)) {
                  context = AppContext.context;
                  if (context == null) {
                     resolver = null;
                  } else {
                     resolver = context.getContentResolver();
                  }

                  Settings.System.putInt(resolver, "accelerometer_rotation", 1);
                  rotationIcon = QuickPanel.rotationIcon;
                  if (rotationIcon != null) {
                     rotationIcon.setImageResource(R.drawable.autorotation_on);
                  }

                  toast = Toast.makeText(AppContext.context, R.string.auto_rotate_on, 0);
               } else {
                  context = AppContext.context;
                  if (context == null) {
                     resolver = null;
                  } else {
                     resolver = context.getContentResolver();
                  }

                  Settings.System.putInt(resolver, "accelerometer_rotation", 0);
                  rotationIcon = QuickPanel.rotationIcon;
                  if (rotationIcon != null) {
                     rotationIcon.setImageResource(R.drawable.autorotation_off);
                  }

                  toast = Toast.makeText(AppContext.context, R.string.auto_rotate_off, 0);
               }
            }

            // If putInt throws, it does so before the icon and toast are updated; the catch prints
            // it and the tap leaves no visible change.
            toast.show();
         } catch (Exception e) {
            e.printStackTrace();
         }

         return;
      }
      case 6: {
         FlurryAgent.logEvent("onBrightnessClick");
         // The slider is enabled only when the mode read below is not automatic.
         boolean enabled = false;
         // Same grant gate as auto-rotate: without write access the grant screen is opened and the
         // panel hidden, and nothing else happens.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(AppContext.context)) {
            if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               String prefix = "package:";
               StringBuilder builder = new StringBuilder();
               Context context = AppContext.context;
               builder = builder.append(prefix);
               String packageName;
               if (context == null) {
                  packageName = null;
               } else {
                  packageName = context.getPackageName();
               }

               intent.setData(Uri.parse(builder.append(packageName).toString()));
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context = AppContext.context;
               if (context != null) {
                  context.startActivity(intent);
               }
            } else {
               Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show();
            }

            QuickPanel.INSTANCE.hidePanelAnimated();
            return;
         }

         // The current visibility picks the branch; a null layout falls into the showing branch,
         // which still reloads the slider and checkbox.
         View brightnessLayout = QuickPanel.brightnessLayout;
         // Taps alternate the brightness controls between VISIBLE and INVISIBLE. Only the
         // showing tap reloads the slider and checkbox from current settings.
         if (brightnessLayout != null && brightnessLayout.getVisibility() == View.VISIBLE) {
            brightnessLayout = QuickPanel.brightnessLayout;
            if (brightnessLayout != null) {
               brightnessLayout.setVisibility(View.INVISIBLE);
            }
         } else {
            brightnessLayout = QuickPanel.brightnessLayout;
            if (brightnessLayout != null) {
               brightnessLayout.setVisibility(View.VISIBLE);
            }

            Context context = AppContext.context;
            ContentResolver resolver;
            if (context == null) {
               resolver = null;
            } else {
               resolver = context.getContentResolver();
            }

            // When no brightness is stored, 255, the top of the system brightness range, is used;
            // the value is set on the slider as is.
            int settingValue = Settings.System.getInt(resolver, "screen_brightness", 255);
            SeekBar seekBar = QuickPanel.brightnessSeekBar;
            if (seekBar != null) {
               seekBar.setProgress(settingValue);
            }

            context = AppContext.context;
            if (context == null) {
               resolver = null;
            } else {
               resolver = context.getContentResolver();
            }

            try {
               // No default here: a missing mode raises SettingNotFoundException, which rethrow
               // passes on unchecked, so it leaves onClick after the layout is already visible and
               // the slider already set.
               settingValue = Settings.System.getInt(resolver, "screen_brightness_mode");
            } catch (Settings.SettingNotFoundException e) {
               throw rethrow(e);
            }
            // Mode 1 is automatic brightness, giving a checked box and a disabled slider; mode 0
            // gives a cleared box and an enabled slider.
            CheckBox autoBrightnessBox = QuickPanel.autoBrightnessBox;
            if (autoBrightnessBox != null) {
               autoBrightnessBox.setChecked(1 == settingValue);
            }

            seekBar = QuickPanel.brightnessSeekBar;
            if (seekBar != null) {
               if (1 != settingValue) {
                  enabled = true;
               }

               seekBar.setEnabled(enabled);
            }
         }

         return;
      }
      case 7: {
         FlurryAgent.logEvent("onWifiClick");

         // From API 29 the internet connectivity panel is opened; earlier versions post
         // WifiToggle.INSTANCE with the same 300 ms delay used for Bluetooth.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
               if (PermissionChecker.isPopupPermissionGranted(AppContext.context)) {
                  Intent intent = new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY");
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  Context context = AppContext.context;
                  if (context != null) {
                     context.startActivity(intent);
                  }
               } else {
                  Toast.makeText(AppContext.context, R.string.the_bg_pop_per_not_grant, Toast.LENGTH_SHORT).show();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            QuickPanel.INSTANCE.hidePanelAnimated();
         } else {
            QuickPanel.INSTANCE.hidePanelAnimated();
            (new Handler()).postDelayed(WifiToggle.INSTANCE, 300L);
         }

         return;
      }
      default:
         // Reached only for a code outside 0 to 7; throw null raises a NullPointerException.
         throw null;
      }
   }

   /**
    * Accepts any int; what each code does is set only by the switch in onClick.
    */
   public QuickSettingsClickListener(int action) {
      this.action = action;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the exception is thrown unchanged, checked or not; the
      // RuntimeException return type is never produced and only lets callers write throw
      // rethrow(e) to end a branch.
      throw (T) thrown;
   }
}
