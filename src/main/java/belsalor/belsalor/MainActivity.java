/*
 * Runs the app's single tab screen and a set of numbered dialogs that other classes open through
 * static helpers. onCreate stores static handles and adds a placeholder tab. initUi, run on the UI
 * thread by delayInit, loads settings and the cache, applies the chosen language and builds the
 * four real tabs. It then holds the splash screen until three seconds after onCreate, and finally
 * either starts the data request or opens the sign-in dialog. Dialog text and callbacks travel
 * through dialogArgs, keyed by dialog id, from the static show methods to onCreateDialog. The
 * static helpers rely on instance, so they work only after onCreate has run.
 */
package belsalor.belsalor;

import _4m.app.Cache;
import _4m.app.DownloadData;
import _4m.app.DownloadTrack;
import _4m.app.LoginForm;
import _4m.app.MainForm;
import _4m.app.PlayerForm;
import _4m.app.PlaylistsForm;
import _4m.app.ProcessClick;
import _4m.app.SearchForm;
import _4m.app.SettingsForm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Locale;

import unnamed.SettingsStorage;

public final class MainActivity extends TabActivity {
  // deklarace premennych
  public static boolean exiting = false;
  /**
   * Set in onCreate; every static helper posts its work through this activity.
   */
  public static MainActivity instance;
  public static Context appContext;
  private static ContentResolver contentResolver;
  /**
   * Time onCreate ran; initUi keeps the splash screen up until three seconds after it.
   */
  private static long startTime;
  private static Runtime runtime;
  /**
   * Maps an Integer dialog id (0, 1 or 2) to a Bundle with "title", "mess" and, for 1 and 2,
   * "onok"/"oncancel"; onCreateDialog reads the entry for the id it builds, and an id with no
   * entry yields a blank Dialog.
   */
  static Hashtable dialogArgs = new Hashtable();
  /**
   * Tab tag to its localized title, filled by addTab in tab order.
   */
  public static Hashtable tabTitles = new Hashtable();
  public static Resources resources;
  /**
   * Filled once per process by initUi with the raw bytes of the "res" drawable resource, one char
   * per byte.
   */
  public static String resourceText = "";
  /**
   * True from the moment showQuestion claims the OK dialog until that dialog's OK button is
   * pressed.
   */
  public static volatile boolean dialogBusy = false;
  /**
   * Lets onResume skip the storage refresh on the resume that directly follows onCreate.
   */
  private static boolean firstResume = true;

  public static TabHost tabHost;
  /**
   * The display height, sent with cover requests.
   */
  public static int resolution;

  // both handlers are created when the class is loaded, no reference to them is kept
  static {
    // Message data: "dialog" is the dialog id, and "show" true calls showDialog; otherwise the
    // dialog is dismissed and removed so that its next showing rebuilds it.
    new Handler() {
      public final void handleMessage(Message paramMessage) {
        int i = paramMessage.getData().getInt("dialog");
        if (paramMessage.getData().getBoolean("show")) {
          MainActivity.instance.showDialog(i);
          return;
        }
        MainActivity.instance.dismissDialog(i);
        MainActivity.instance.removeDialog(i);
      }
    };

    new Handler() {
      public final void handleMessage(Message paramMessage) {
        // Type 1 switches to the tab index in "tab", which follows the order addTab is called in
        // initUi (0 playlists, 1 search, 2 player, 3 settings).
        switch (paramMessage.getData().getInt("type")) {
          case 1:
            MainActivity.tabHost.setCurrentTab(paramMessage.getData().getInt("tab"));
            break;
          default:
            break;
        }
      }
    };
  }

  /**
   * Shows the spinner dialog 0 with new text from any thread. Old args and the old dialog are
   * dropped first because showDialog reuses a dialog it already created, and only removeDialog
   * makes onCreateDialog run again with the new text. Exceptions from removeDialog are ignored, so
   * the first call, with nothing to remove, still reaches showDialog.
   */
  public static final void showMessage(String title, final String message) {
        instance.runOnUiThread(new Runnable() {
          public final void run() {
            Integer key = new Integer(0);
            MainActivity.dialogArgs.remove(key);
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("mess", message);
            MainActivity.dialogArgs.put(key, args);
            try {
              MainActivity.instance.removeDialog(0);
            } catch (Exception localException) {
            }
            MainActivity.instance.showDialog(0);
          }
      });
  }

 /**
  * Shows an OK-only dialog (id 1), one at a time: synchronized lets a single caller wait at once,
  * and the loop polls every 200 ms until the OK handler in onCreateDialog clears dialogBusy. It
  * must not be called on the UI thread while a dialog is up, because that handler runs on the UI
  * thread. An interrupt during the sleep ends the wait early.
  */
 public static final synchronized void showQuestion(String title, String message, DialogOnClickListener onOk) {
        // waits until the previous text dialog has been confirmed
        try {
          while (dialogBusy) {
            Thread.sleep(200L);
          }
        } catch (Exception localException) {
        }
        dialogBusy = true;
        showDialogAsync(title, message, onOk, false);
      }

/**
 * Builds and shows dialog 1 (withCancel false) or 2 (withCancel true).
 */
private static final void showDialogAsync(String title, final String message, final DialogOnClickListener onOk, final boolean withCancel) {
        instance.runOnUiThread(new Runnable() {
          public final void run() {
            final int dialogId = withCancel ? 2 : 1;
            final Integer key = new Integer(dialogId);
            // This code already runs on the UI thread, where runOnUiThread executes its Runnable
            // at once, so any earlier dialog with this id is dismissed and removed before the new
            // args are stored and shown.
            if (MainActivity.dialogArgs.containsKey(key)) {
              MainActivity.instance.runOnUiThread(new Runnable() {
                public final void run() {
                  if (MainActivity.dialogArgs.containsKey(key)) {
                    MainActivity.instance.dismissDialog(dialogId);
                    MainActivity.instance.removeDialog(dialogId);
                  }
                }
              });
            }
            MainActivity.dialogArgs.remove(key);
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("mess", message);
            // putSerializable accepts onOk only because DialogOnClickListener is Serializable;
            // onCreateDialog casts it back to a click listener.
            args.putSerializable("onok", onOk);
            // Always null here, so the cancel button of dialog 2 gets the no-op listener.
            args.putSerializable("oncancel", null);
            MainActivity.dialogArgs.put(key, args);
            MainActivity.instance.showDialog(dialogId);
          }
        });
      }

  /**
   * Builds an android.resource URI under the given type folder: strips the last extension, adds a
   * leading slash if missing and lowercases the path. For example, "Cover.PNG" becomes
   * ".../drawable/cover" and "/res" stays "/res". It returns null if opening fails and throws on
   * an empty name, because charAt(0) has no character to read.
   */
  private static InputStream openResourceStream(String type, String name) {
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
          name = name.substring(0, dot);
        }
        String path = name;
        if (name.charAt(0) != '/') {
          path = "/" + name;
        }
        InputStream stream = null;
        try {
          stream = contentResolver.openInputStream(Uri.parse("android.resource://belsalor.belsalor/" + type + path.toLowerCase()));
        } catch (Exception localException) {
        }
        return stream;
      }

  /**
   * Same as showQuestion but with OK and Cancel (dialog 2), and without the dialogBusy wait.
   */
  public static final void showConfirm(String title, String message, DialogOnClickListener onOk) {
        showDialogAsync(title, message, onOk, true);
      }

      /**
       * Memory the heap can still grow by, plus the free part of the current heap, shifted right
       * by 10 to give KB. With 64 MB max, 20 MB total and 4 MB free this gives 48 MB, or 49152.
       * runtime is set in onCreate.
       */
      public static int freeMemoryKb() {
        return (int)(runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() >> 10);
      }

          /**
           * The end of sign-out: the cache and its lists go, and the progress dialog that
           * SettingsForm.cancelDownload opened closes. Runs on the UI thread.
           */
          public static final void clearStorage() {
            Cache.clearAll();
            hideMessage();
          }

          /**
           * Closes the spinner dialog 0 only if showMessage stored its args; a dismiss of a dialog
           * that was never shown throws, and that exception is swallowed. The args stay in
           * dialogArgs.
           */
          public static final void hideMessage() {
            instance.runOnUiThread(new Runnable() {
              public final void run() {
                Integer localInteger = new Integer(0);
                if (MainActivity.dialogArgs.containsKey(localInteger)) {
                  try {
                    MainActivity.instance.dismissDialog(0);
                    MainActivity.instance.removeDialog(0);
                    return;
                  } catch (Exception localException) {
                    return;
                  }
                }
              }
            });
        }

        /**
         * Blocks the calling thread for one second, then runs initUi on the UI thread.
         */
        public final void delayInit() {
            try {
              Thread.sleep(1000L);
            } catch (Exception localException) {
            }
            runOnUiThread(new Runnable() {
              public final void run() {
                MainActivity.this.initUi();
              }
            });
          }

          /**
           * Runs on the UI thread and blocks it, including the wait loop below, so the splash
           * stays up until the work ends.
           */
          public final void initUi() {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            findViewById(R.id.splash).invalidate();
            SettingsStorage.loadSettings();
            Cache.init();
            Configuration localConfiguration = getBaseContext().getResources().getConfiguration();
            // An empty saved choice is replaced by the default language code. Any other code that
            // differs from the default becomes the default Locale and the resources configuration,
            // so strings read after this use that language.
            if (SettingsForm.selectedValue.equals("")) {
              SettingsForm.selectedValue = resources.getString(R.string.default_language);
            } else if (!resources.getString(R.string.default_language).equals(SettingsForm.selectedValue)) {
              Locale localLocale = new Locale(SettingsForm.selectedValue);
              Locale.setDefault(localLocale);
              localConfiguration.locale = localLocale;
              getBaseContext().getResources().updateConfiguration(localConfiguration, getBaseContext().getResources().getDisplayMetrics());
            }
            SettingsForm.entries = resources.getStringArray(R.array.language_names);
            SettingsForm.values = resources.getStringArray(R.array.language_codes);
            // clearAllTabs drops the "tmp_empty" placeholder added in onCreate before the four
            // real tabs are built.
            tabHost = getTabHost();
            tabHost.setCurrentTab(0);
            tabHost.clearAllTabs();
            addTab("plst", R.drawable.ic_tab_playlists, resources.getString(R.string.tab_playlists), R.layout.playlists, R.id.playlists_form);
            addTab("sear", R.drawable.ic_tab_search, resources.getString(R.string.tab_search), R.layout.search, R.id.search_form);
            addTab("plr", R.drawable.ic_tab_player, resources.getString(R.string.tab_player), R.layout.player, R.id.player_form);
            addTab("sett", R.drawable.ic_tab_settings, resources.getString(R.string.tab_settings), R.layout.settings, R.id.settings_form);
            tabHost.setFocusable(false);
            tabHost.setFocusableInTouchMode(true);
            TabWidget localTabWidget = tabHost.getTabWidget();
            // replaces the strips under the tabs; where the private fields are missing, the strips are switched off
            try {
              Field leftStripField = localTabWidget.getClass().getDeclaredField("mBottomLeftStrip");
              Field rightStripField = localTabWidget.getClass().getDeclaredField("mBottomRightStrip");
              if (!leftStripField.isAccessible()) {
                leftStripField.setAccessible(true);
              }
              if (!rightStripField.isAccessible()) {
                rightStripField.setAccessible(true);
              }
              leftStripField.set(localTabWidget, getResources().getDrawable(R.drawable.tab_strip));
              rightStripField.set(localTabWidget, getResources().getDrawable(R.drawable.tab_strip));
            } catch (NoSuchFieldException localNoSuchFieldException) {
              // Where the strip fields do not exist, setStripEnabled(false) is tried instead. Any
              // other reflection failure leaves the default strips.
              try {
                localTabWidget.getClass().getDeclaredMethod("setStripEnabled", boolean.class).invoke(localTabWidget, false);
              } catch (Exception localException3) {
                localException3.printStackTrace();
              }
            } catch (Exception localException4) {
            }
            // These run after all four tab layouts have been inflated into the tab content by
            // addTab.
            MainForm.instance.bindViews();
            PlaylistsForm.instance.initViews();
            SearchForm.instance.initViews();
            PlayerForm.instance.bindViews();
            SettingsForm.instance.init();
            MainForm.instance.setStatusText(resources.getString(R.string.tab_playlists));
            // Passes the new tab's tag ("plst", "sear", "plr" or "sett") to the status line.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
              public final void onTabChanged(String paramAnonymousString) {
                MainForm.instance.refreshStatus(paramAnonymousString);
              }
            });
            tabHost.getTabWidget().setBackgroundResource(R.drawable.tab_bar);
            if ((resourceText == null) || (resourceText.length() == 0)) {
              DataInputStream localDataInputStream = new DataInputStream(openResourceStream("drawable", "/res"));
              try {
                for (;;)
                  resourceText += (char)localDataInputStream.readByte();
              } catch (Exception localException2) {
                try { localDataInputStream.close(); } catch (Exception e) {}
              }
            }

            // MainForm.ticker holds both the Tick runnable and the thread started for it.
            MainForm.ticker = new Tick();
            MainForm.ticker.thread = new Thread(MainForm.ticker);
            MainForm.ticker.thread.start();

            // Waits in 200 ms steps until three seconds after onCreate. For example, with a
            // one-second delayInit sleep and half a second of setup, it waits about 1.5 s more.
            while (3000L + startTime > System.currentTimeMillis()) {
              try {
                Thread.sleep(200L);
              } catch (Exception localException1) {
              }
            }
            tabHost.setVisibility(View.VISIBLE);
            findViewById(R.id.splash).setVisibility(View.INVISIBLE);
            // With a stored user class id the data request starts; otherwise the sign-in dialog 3
            // opens.
            if (DownloadData.userClassId != null) {
              DownloadData.requestInit();
              return;
            }
            instance.showDialog(3);
          }

  /**
   * Inflates the layout into the shared tab content view so that setContent can find contentId,
   * then styles the indicator just added, which is the last child of the tab widget.
   */
  private void addTab(String tag, int iconId, String title, int layoutId, int contentId) {
        tabTitles.put(tag, title);
        LayoutInflater.from(this).inflate(layoutId, tabHost.getTabContentView(), true);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(title, resources.getDrawable(iconId)).setContent(contentId));
        View tabView = tabHost.getTabWidget().getChildTabViewAt(tabHost.getTabWidget().getTabCount() - 1);
        tabView.setBackgroundResource(R.drawable.tab_bg);
        // ColorStateList takes the first state set that matches, and the empty set matches
        // everything, so selected tabs get black text and all others white.
        ColorStateList tabTextColors = new ColorStateList(new int[][] { { android.R.attr.state_selected }, new int[0] }, new int[] { Color.BLACK, Color.WHITE });
        ((TextView)tabView.findViewById(android.R.id.title)).setTextColor(tabTextColors);
      }

  @Override
  protected final void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    paramIntent.getBooleanArrayExtra("checked");
  }
  /**
   * Only minimal setup happens here; the real tabs come from initUi.
   */
  @Override
  public final void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    // Start of the three-second splash window checked in initUi.
    startTime = System.currentTimeMillis();
    instance = this;
    appContext = this;
    runtime = Runtime.getRuntime();
    setContentView(R.layout.main);
    MainForm.layoutWidth = getWindowManager().getDefaultDisplay().getWidth();
    resolution = getWindowManager().getDefaultDisplay().getHeight();
    contentResolver = getContentResolver();
    resources = getResources();
    getAssets();
    tabHost = getTabHost();
    tabHost.setCurrentTab(0);
    // Gives the host one tab until initUi clears all tabs and adds the real ones.
    LayoutInflater.from(this).inflate(R.layout.tab_placeholder, tabHost.getTabContentView(), true);
    tabHost.addTab(tabHost.newTabSpec("tmp_empty").setIndicator("").setContent(R.id.tab_placeholder_view));

    ProcessClick.startTask(-1);

    Player.initialize();
  }

  /**
   * The activity calls this only when it has no cached dialog for the id. Whatever is read here,
   * such as args, labels or the playlist id in case 11, stays fixed until that dialog is removed.
   */
  @Override
  protected final Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      default:
        return super.onCreateDialog(id);

      // Spinner dialog for showMessage. If no args are stored it returns an empty Dialog instead,
      // and the ProgressDialog built above is discarded.
      case 0:
      ProgressDialog progressDialog = new ProgressDialog(appContext);
      dialog = progressDialog;
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      Bundle waitingArgs = (Bundle)dialogArgs.get(new Integer(0));
      if (waitingArgs == null) {
        Log.e("onCreateDialog", "chtel vytvorit waiting");
    }
      if (waitingArgs == null) {
          dialog = new Dialog(appContext);
    }
    else {
          progressDialog.setTitle(waitingArgs.getString("title"));
          progressDialog.setMessage(waitingArgs.getString("mess"));
          progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
       public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Returning true consumes the back key, so back cannot close this dialog.
        return keyCode == KeyEvent.KEYCODE_BACK;
        }
       });
         }
      break;
    // OK-only dialog for showQuestion. It cannot be cancelled, so the OK button is the only way
    // out, and that button clears dialogBusy after running the callback.
    case 1:
      Bundle textArgs = (Bundle)dialogArgs.get(new Integer(1));
      if (textArgs == null) {
        Log.e("onCreateDialog", "chtel vytvorit text");
      }
      if (textArgs == null) {
        dialog = new Dialog(appContext);
      } else {
      final Serializable onOk = textArgs.getSerializable("onok");
      dialog = new AlertDialog.Builder(instance).setCancelable(false).setTitle(textArgs.getString("title")).setMessage(textArgs.getString("mess")).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialogInterface, int which) {
            if (onOk != null) {
              ((DialogOnClickListener)onOk).onClick(dialogInterface, which);
            }
              MainActivity.dialogBusy = false;
          }
          }).create();
          }
      break;
    // OK/Cancel dialog for showConfirm and the exit question. A missing listener becomes a no-op,
    // and the back key is consumed so the dialog cannot be cancelled.
    case 2:
      Bundle questionArgs = (Bundle)dialogArgs.get(new Integer(2));
      if (questionArgs == null) {
        Log.e("onCreateDialog", "chtel vytvorit question");
      }
      if (questionArgs == null) {
        dialog = new Dialog(appContext);
      } else {
      final Serializable onOk = questionArgs.getSerializable("onok");
      Serializable onCancel= questionArgs.getSerializable("oncancel");
      AlertDialog.Builder builder = new AlertDialog.Builder(instance).setCancelable(false).setTitle(questionArgs.getString("title")).setMessage(questionArgs.getString("mess"));
       DialogInterface.OnClickListener okListener;
      if (onOk != null) {
          okListener = (DialogOnClickListener)onOk;
      } else {
          okListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
            }
          };
        }
      DialogInterface.OnClickListener cancelListener;
      if (onCancel != null) {
        cancelListener = (DialogOnClickListener)onCancel;
      } else {
          cancelListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
            }
          };
        }
        builder.setPositiveButton(R.string.ok_confirm, okListener);
        builder.setNegativeButton(R.string.cancel, cancelListener);
        dialog = builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
          public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            return keyCode == KeyEvent.KEYCODE_BACK;
          }
      }).create();
      }
      break;
    // Sign-in dialog. The name and password fields start from the stored values, or empty when
    // those are null.
    case 3:
      View view = LayoutInflater.from(this).inflate(R.layout.login, null);
      LoginForm form = LoginForm.current;
      ((TextView)form.findViewById(R.id.login_label)).setText(R.string.sign_in_label);
      form.usernameInput = ((EditText)form.findViewById(R.id.login_name));
      form.usernameInput.setText(DownloadData.userName == null ? "" : DownloadData.userName);
      form.usernameInput.addTextChangedListener(new LoginForm.UserNameWatcher());
      form.usernameInput.setEnabled(true);
      form.statusText = ((TextView)form.findViewById(R.id.login_status));
      form.statusText.setText(R.string.not_signed_in);
      form.passwordInput = ((EditText)form.findViewById(R.id.login_password));
      form.passwordInput.setText(DownloadData.userPassword == null ? "" : DownloadData.userPassword);
      form.passwordInput.addTextChangedListener(new LoginForm.PasswordWatcher());
      form.passwordInput.setEnabled(true);
      form.loginButton = ((Button)form.findViewById(R.id.login_button));
      form.loginButton.setOnClickListener(new LoginForm.SignInClickListener());
      form.loginButton.setText(R.string.sign_in);
      // The back key is passed to onKeyDown, which opens the exit question and returns true, so
      // the key is consumed; other keys go on to the dialog.
      dialog = new AlertDialog.Builder(instance).setTitle(R.string.sign_in_title).setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {
      public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
          return onKeyDown(keyCode, keyEvent);
          }
        return false;
        }
      }).create();
      break;
    // Menu for the playlist at PlaylistsForm.instance.pendingPosition. Making it offline first
    // clears both storage-limit flags, then saves the playlist keys on success or shows the
    // storage notice on failure.
    case 10:
      String[] offlineItems = new String[2];
      offlineItems[0] = resources.getString(R.string.make_offline);
      offlineItems[1] = resources.getString(R.string.show_error);
      dialog = new AlertDialog.Builder(this).setItems(offlineItems, new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialogInterface, int which) {
          switch (which) {
            case 0:
              Cache.limitWarned = false;
              Cache.storageLimitHit = false;
              if (Cache.makePlaylistOffline(PlaylistsForm.instance.pendingPosition))
                Cache.savePlaylistKeys();
              else
                Cache.showStorageNotice();
              break;
            case 1:
              DownloadData.showError();
              break;
            default:
              break;
          }
        }
        }).create();
      break;
    // Menu items depend on the offline mode, the playlist state and the storage limit. When online
    // and the state is not 3, it shows remove, pin/unpin and preloading, plus the error entry if
    // the limit is not exceeded. Otherwise it shows remove alone when the limit is exceeded, or
    // remove and error when it is not.
    case 11:
      final boolean limited;
      final String playlistId = PlaylistsForm.instance.getPlaylistId(PlaylistsForm.instance.pendingPosition);
      String[] items;
      if ((!Cache.offlineMode) && (PlaylistsForm.instance.getPlaylistState(PlaylistsForm.instance.pendingPosition) != 3)) {
        if (Cache.limitExceeded){
          items = new String[3];
          items[0] = resources.getString(R.string.remove_offline);
          String pinLabel;
          if (Cache.isPinned(playlistId)) {
            pinLabel = resources.getString(R.string.unpin);
          } else {
            pinLabel = resources.getString(R.string.pin);
          }
          items[1] = pinLabel;
          String preloadLabel;
          // The label only reflects the flag; the click handler below flips it.
          if (DownloadTrack.preloading) {
            preloadLabel = resources.getString(R.string.resume_preloading);
          } else {
            preloadLabel = resources.getString(R.string.pause_preloading);
          }
          items[2] = preloadLabel;
          limited = false;
        } else {
          items = new String[4];
          items[0] = resources.getString(R.string.remove_offline);
          String pinLabel;
          if (Cache.isPinned(playlistId)) {
            pinLabel = resources.getString(R.string.unpin);
          } else {
            pinLabel = resources.getString(R.string.pin);
          }
          items[1] = pinLabel;
          String preloadLabel;
          if (DownloadTrack.preloading) {
            preloadLabel = resources.getString(R.string.resume_preloading);
          } else {
            preloadLabel = resources.getString(R.string.pause_preloading);
          }
          items[2] = preloadLabel;
          items[3] = resources.getString(R.string.show_error);
          limited = false;
        }
      } else if (Cache.limitExceeded){
        limited = false;
        items = new String[1];
        items[0] = resources.getString(R.string.remove_offline);
      } else {
        // limited is true only for this two-item list, where index 1 is the error entry rather
        // than pin.
        limited = true;
        items = new String[2];
        items[0] = resources.getString(R.string.remove_offline);
        items[1] = resources.getString(R.string.show_error);
      }
      // Indexes in the click handler match positions in items. Index 2 (preloading) exists only in
      // the three- and four-item lists.
      dialog = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
       public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
         case 0:
              Cache.removePlaylistOffline(PlaylistsForm.instance.pendingPosition);
              break;
          case 1:
              // Pinned state is checked with the playlistId captured when the menu was built, but
              // the pin and unpin calls use the pendingPosition at click time.
              if (!limited) {
                if (Cache.isPinned(playlistId))
                    Cache.unpinPlaylist(PlaylistsForm.instance.pendingPosition);
                else
                    Cache.pinPlaylist(PlaylistsForm.instance.pendingPosition);
                break;
              }
              // with only two items the second one is the error entry
          case 3:
              DownloadData.showError();
              break;
          // A true flag is set to false and worker2 resumed; a false flag is set to true and
          // worker2 cancelled. Then the playlists refresh.
          case 2:
              if (DownloadTrack.preloading) {
                  DownloadTrack.preloading = false;
                  DownloadTrack.worker2.resume();
          }else {
            DownloadTrack.preloading = true;
            DownloadTrack.worker2.cancel();
          }
            PlaylistsForm.instance.waitAndRefreshAll();
            break;
          default:
            break;
          }
        }
      }).create();
        }
    return dialog;
  }

  /**
   * Kills the process only after the exit question was confirmed, which sets exiting before
   * finish.
   */
  @Override
  public final void onDestroy() {
          super.onDestroy();
          if (exiting) {
            android.os.Process.killProcess(android.os.Process.myPid());
          }
        }

/**
 * Back opens the exit question (dialog 2) instead of closing the activity, and its OK sets exiting
 * and finishes. Back and search both return true, so they are consumed.
 */
@Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean bool = true;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            showDialogAsync(resources.getString(R.string.message_title), resources.getString(R.string.exit_question), new DialogOnClickListener() {
              public final void onClick(DialogInterface dialogInterface, int paramAnonymousInt) {
                  MainActivity.exiting = true;
                  MainActivity.this.finish();
              }
            },true);
          }
          else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    SearchForm.searchRequested = true;
                    onSearchRequested();
          }
          else
              bool = super.onKeyDown(keyCode, keyEvent);
        return bool;
    }

  @Override
  protected final void onNewIntent(Intent paramIntent) {
    // setIntent makes getIntent return this newest intent.
    setIntent(paramIntent);
      // Acts only on searches started through the search key in onKeyDown. The flag is
      // cleared after one search. The query is lowercased before searching.
      if ((Intent.ACTION_SEARCH.equals(paramIntent.getAction())) && (SearchForm.searchRequested)) {
          SearchForm.query = paramIntent.getStringExtra(SearchManager.QUERY).toLowerCase();
          SearchForm.instance.search(SearchForm.query);
          SearchForm.searchRequested = false;
      }
 }

 /**
  * These menu ids are consumed with no action; any other id goes to the superclass.
  */
 @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case 206:
    case 208:
    case 214:
    case 218:
    case 220:
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Settings, cache and bench data are written before super.onPause, every time the activity
   * leaves the foreground.
   */
  @Override
  protected final void onPause() {
    SettingsStorage.saveSettings();
    Cache.saveAll();
    DownloadTrack.writeBench();
    super.onPause();
  }

@Override
protected final void onPrepareDialog(int paramInt, Dialog paramDialog) {
    super.onPrepareDialog(paramInt, paramDialog);
    switch (paramInt) {
    default:
        break;

    // Set each time the sign-in dialog 3 is about to be shown, including reuse of a cached one.
    case 3:
        DownloadData.progressDialogShown = true;
        break;
    }
}

 /**
  * The first resume comes right after onCreate and skips the refresh; each later return to the
  * foreground refreshes the cache storage state.
  */
 @Override
protected final void onResume() {
    super.onResume();
    if (!firstResume)
      Cache.refreshStorageState();
    firstResume = false;
}

/**
 * Opens the search box, prefilled with the previous query and selected, only while downloading is
 * on and the storage limit is not exceeded. It always returns true, even when nothing was opened.
 */
@Override
  public final boolean onSearchRequested() {
   if ((SettingsForm.downloading) && (!Cache.limitExceeded))
      startSearch(SearchForm.query, true, null, false);
    return true;
  }

@Override
protected final void onStop() {
       super.onStop();
   }

}
