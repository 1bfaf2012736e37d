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
  public static MainActivity instance;
  public static Context appContext;
  private static ContentResolver contentResolver;
  private static long startTime;
  private static Runtime runtime;
  /**
   * Bundles for dialogs 0, 1 and 2, keyed by their id. In this class they are read and written
   * only on the UI thread.
   */
  static Hashtable dialogArgs = new Hashtable();
  public static Hashtable tabTitles = new Hashtable();
  public static Resources resources;
  public static String resourceText = "";
  /**
   * Set by showQuestion and cleared only by the OK button of dialog 1.
   */
  public static volatile boolean dialogBusy = false;
  private static boolean firstResume = true;

  public static TabHost tabHost;
  /**
   * The display height, sent with cover requests.
   */
  public static int resolution;

  // both handlers are created when the class is loaded, no reference to them is kept
  static {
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

  public static final void showMessage(String paramString1, final String paramString2) {
        instance.runOnUiThread(new Runnable() {
          public final void run() {
            Integer localInteger = new Integer(0);
            MainActivity.dialogArgs.remove(localInteger);
            Bundle localBundle = new Bundle();
            localBundle.putString("title", paramString1);
            localBundle.putString("mess", paramString2);
            MainActivity.dialogArgs.put(localInteger, localBundle);
            try {
              // showDialog reuses a dialog it has already created, so the old one is removed first
              // to force onCreateDialog to read the new bundle. The catch covers the case where no
              // dialog 0 exists yet.
              MainActivity.instance.removeDialog(0);
            } catch (Exception localException) {
            }
            MainActivity.instance.showDialog(0);
          }
      });
  }

 public static final synchronized void showQuestion(String paramString1, String paramString2, DialogOnClickListener paramDialogOnClickListener) {
        // waits until the previous text dialog has been confirmed
        try {
          // Blocks the calling thread until the OK button of dialog 1 clears dialogBusy. It must
          // not be called on the UI thread, because that thread is the one that delivers the
          // click, so the wait would never end.
          while (dialogBusy) {
            Thread.sleep(200L);
          }
        } catch (Exception localException) {
        }
        dialogBusy = true;
        showDialogAsync(paramString1, paramString2, paramDialogOnClickListener, false);
      }

private static final void showDialogAsync(String paramString1, final String paramString2, final DialogOnClickListener paramDialogOnClickListener, final boolean paramBoolean) {
        instance.runOnUiThread(new Runnable() {
          public final void run() {
            // Id 1 is the one-button text dialog and id 2 the OK/cancel dialog. Each id keeps its
            // own entry in dialogArgs.
            final int dialogId = paramBoolean ? 2 : 1;
            final Integer localInteger = new Integer(dialogId);
            if (MainActivity.dialogArgs.containsKey(localInteger)) {
              // This code already runs on the UI thread, so runOnUiThread executes this runnable
              // at once rather than queueing it. The old dialog is therefore dismissed and removed
              // before its args are replaced, and showDialog below builds a new one from the new
              // bundle.
              MainActivity.instance.runOnUiThread(new Runnable() {
                public final void run() {
                  Integer localInteger = new Integer(dialogId);
                  if (MainActivity.dialogArgs.containsKey(localInteger)) {
                    MainActivity.instance.dismissDialog(dialogId);
                    MainActivity.instance.removeDialog(dialogId);
                  }
                }
              });
            }
            MainActivity.dialogArgs.remove(localInteger);
            Bundle localBundle = new Bundle();
            localBundle.putString("title", paramString1);
            localBundle.putString("mess", paramString2);
            localBundle.putSerializable("onok", paramDialogOnClickListener);
            // Always null here, so dialog 2's negative button gets a listener that does nothing.
            localBundle.putSerializable("oncancel", null);
            MainActivity.dialogArgs.put(localInteger, localBundle);
            MainActivity.instance.showDialog(dialogId);
          }
        });
      }

  private static InputStream openResourceStream(String paramString1, String paramString2) {
        int i = paramString2.lastIndexOf('.');
        if (i != -1) {
          paramString2 = paramString2.substring(0, i);
        }
        String str = paramString2;
        if (paramString2.charAt(0) != '/') {
          str = "/" + paramString2;
        }
        InputStream localObject = null;
        try {
          InputStream localInputStream = contentResolver.openInputStream(Uri.parse("android.resource://belsalor.belsalor/" + paramString1 + str.toLowerCase()));
          localObject = localInputStream;
        } catch (Exception localException) {
        }
        return localObject;
      }

  public static final void showConfirm(String paramString1, String paramString2, DialogOnClickListener paramDialogOnClickListener) {
        showDialogAsync(paramString1, paramString2, paramDialogOnClickListener, true);
      }

      public static int freeMemoryKb() {
        // Heap still obtainable: the unreserved part (max - total) plus the free part of what is
        // reserved, shifted right by 10 to turn bytes into KiB. The shift applies to the whole
        // sum. For example, max 64 MiB, total 32 MiB and free 8 MiB give 40 MiB, which is 40960.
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
         * Sleeps for a second on the calling thread, so it must run off the UI thread. initUi
         * itself then runs on the UI thread.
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

          public final void initUi() {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            findViewById(R.id.splash).invalidate();
            SettingsStorage.loadSettings();
            Cache.init();
            Configuration localConfiguration = getBaseContext().getResources().getConfiguration();
            // An empty language setting takes the resource default. Any other value that differs
            // from it becomes the default Locale and the base configuration.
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
            tabHost = getTabHost();
            tabHost.setCurrentTab(0);
            // This removes the "tmp_empty" placeholder added in onCreate. The tabs below get
            // indices in order, "plst" 0 to "sett" 3, and setCurrentTab(int) depends on that
            // order. Their tags are the keys of tabTitles and the strings passed to refreshStatus.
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
              try {
                localTabWidget.getClass().getDeclaredMethod("setStripEnabled", boolean.class).invoke(localTabWidget, false);
              } catch (Exception localException3) {
                localException3.printStackTrace();
              }
            } catch (Exception localException4) {
            }
            // The tab layouts are inflated into the content view by now, so the forms can look up
            // their views.
            MainForm.instance.bindViews();
            PlaylistsForm.instance.initViews();
            SearchForm.instance.initViews();
            PlayerForm.instance.bindViews();
            SettingsForm.instance.init();
            MainForm.instance.setStatusText(resources.getString(R.string.tab_playlists));
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
              public final void onTabChanged(String paramAnonymousString) {
                MainForm.instance.refreshStatus(paramAnonymousString);
              }
            });
            tabHost.getTabWidget().setBackgroundResource(R.drawable.tab_bar);
            // resourceText is static, so it is read only once per process, and later runs of
            // initUi skip this.
            if ((resourceText == null) || (resourceText.length() == 0)) {
              DataInputStream localDataInputStream = new DataInputStream(openResourceStream("drawable", "/res"));
              try {
                // The loop ends only through an exception: EOF at the end of the data, or the
                // first read on a null stream. In the second case resourceText stays empty.
                for (;;)
                  resourceText += (char)localDataInputStream.readByte();
              } catch (Exception localException2) {
                try { localDataInputStream.close(); } catch (Exception e) {}
              }
            }

            MainForm.ticker = new Tick();
            MainForm.ticker.thread = new Thread(MainForm.ticker);
            MainForm.ticker.thread.start();

            // The splash stays up until at least 3 s after onCreate. For example, if initUi gets
            // here 1.4 s after start, this loop sleeps about 1.6 s in 200 ms steps, so it may
            // overshoot by up to 200 ms. It runs on the UI thread and holds it for that long.
            while (3000L + startTime > System.currentTimeMillis()) {
              try {
                Thread.sleep(200L);
              } catch (Exception localException1) {
              }
            }
            tabHost.setVisibility(View.VISIBLE);
            findViewById(R.id.splash).setVisibility(View.INVISIBLE);
            // With a known userClassId the login dialog is skipped and init is requested straight
            // away. Otherwise dialog 3 asks for credentials.
            if (DownloadData.userClassId != null) {
              DownloadData.requestInit();
              return;
            }
            instance.showDialog(3);
          }

  private void addTab(String paramString1, int paramInt, String paramString2, int paramInt2, int paramInt3) {
        // The tag is both the TabSpec tag and the key for the title.
        tabTitles.put(paramString1, paramString2);
        LayoutInflater.from(this).inflate(paramInt2, tabHost.getTabContentView(), true);
        tabHost.addTab(tabHost.newTabSpec(paramString1).setIndicator(paramString2, resources.getDrawable(paramInt)).setContent(paramInt3));
        // The new tab is appended, so it is always the last child of the widget.
        View localTabView = tabHost.getTabWidget().getChildTabViewAt(tabHost.getTabWidget().getTabCount() - 1);
        localTabView.setBackgroundResource(R.drawable.tab_bg);
        // The first matching state set wins. The empty set matches every state, so it has to stay
        // last.
        ColorStateList localColorStateList = new ColorStateList(new int[][] { { android.R.attr.state_selected }, new int[0] }, new int[] { Color.BLACK, Color.WHITE });
        ((TextView)localTabView.findViewById(android.R.id.title)).setTextColor(localColorStateList);
      }

  @Override
  protected final void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    paramIntent.getBooleanArrayExtra("checked");
  }
  @Override
  public final void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    // The start point for the 3 s splash minimum in initUi.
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
    LayoutInflater.from(this).inflate(R.layout.tab_placeholder, tabHost.getTabContentView(), true);
    // TabHost gets one empty tab until initUi builds the real ones.
    tabHost.addTab(tabHost.newTabSpec("tmp_empty").setIndicator("").setContent(R.id.tab_placeholder_view));

    ProcessClick.startTask(-1);

    Player.initialize();
  }

  @Override
  protected final Dialog onCreateDialog(int paramInt) {
    Object localObject;
    switch (paramInt) {
      default:
        localObject = super.onCreateDialog(paramInt);
        return (Dialog)localObject;

      case 0:
      ProgressDialog localProgressDialog = new ProgressDialog(appContext);
      localObject = localProgressDialog;
      localProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      Bundle localBundle2 = (Bundle)dialogArgs.get(new Integer(0));
      if (localBundle2 == null) {
        Log.e("onCreateDialog", "chtel vytvorit waiting");
    }
      // Without args in dialogArgs, an empty Dialog is returned instead of the progress dialog.
      // The same rule holds for ids 1 and 2.
      if (localBundle2 == null) {
          localObject = new Dialog(appContext);
    }
    else {
          localObject = localProgressDialog;
          localProgressDialog.setTitle(localBundle2.getString("title"));
          localProgressDialog.setMessage(localBundle2.getString("mess"));
          localProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
       public final boolean onKey(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent) {
        // Returning true consumes the back key, so back cannot close this dialog.
        return paramAnonymousInt == KeyEvent.KEYCODE_BACK;
        }
       });
       localObject = localProgressDialog;
         }
      break;
    case 1:
      Bundle localBundle3 = (Bundle)dialogArgs.get(new Integer(1));
      if (localBundle3 == null) {
        Log.e("onCreateDialog", "chtel vytvorit text");
      }
      if (localBundle3 == null) {
        localObject = new Dialog(appContext);
      } else {
      // Listeners travel through the Bundle as Serializable, so DialogOnClickListener has to be
      // Serializable. The cast back is to that type.
      final Serializable serializable = localBundle3.getSerializable("onok");
      localObject = new AlertDialog.Builder(instance).setCancelable(false).setTitle(localBundle3.getString("title")).setMessage(localBundle3.getString("mess")).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            if (serializable != null) {
              ((DialogOnClickListener)serializable).onClick(paramAnonymousDialogInterface, paramAnonymousInt);
            }
              // The listener runs before the flag is cleared, so a showQuestion waiting in another
              // thread starts only after the listener returns.
              MainActivity.dialogBusy = false;
          }
          }).create();
          }
      break;
    case 2:
      Bundle localBundle1 = (Bundle)dialogArgs.get(new Integer(2));
      if (localBundle1 == null) {
        Log.e("onCreateDialog", "chtel vytvorit question");
      }
      if (localBundle1 == null) {
        localObject = new Dialog(appContext);
      } else {
      final Serializable serializable2 = localBundle1.getSerializable("onok");
      Serializable serializable1= localBundle1.getSerializable("oncancel");
      localObject = new AlertDialog.Builder(instance).setCancelable(false).setTitle(localBundle1.getString("title")).setMessage(localBundle1.getString("mess"));
       DialogInterface.OnClickListener localAnonymousOnClickListener1;
      if (serializable2 != null) {
          localAnonymousOnClickListener1 = (DialogOnClickListener)serializable2;
      } else {
          localAnonymousOnClickListener1 = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            }
          };
        }
      DialogInterface.OnClickListener localAnonymousOnClickListener2;
      if (serializable1 != null) {
        localAnonymousOnClickListener2 = (DialogOnClickListener)serializable1;
      } else {
          localAnonymousOnClickListener2 = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            }
          };
        }
        localObject = ((AlertDialog.Builder)localObject).setPositiveButton(R.string.ok_confirm, localAnonymousOnClickListener1);
        localObject = ((AlertDialog.Builder)localObject).setNegativeButton(R.string.cancel, localAnonymousOnClickListener2);
        localObject = ((AlertDialog.Builder)localObject).setOnKeyListener(new DialogInterface.OnKeyListener() {
          public final boolean onKey(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent) {
            return paramAnonymousInt == KeyEvent.KEYCODE_BACK;
          }
      }).create();
      }
      break;
    case 3:
      View localView = LayoutInflater.from(this).inflate(R.layout.login, null);
      LoginForm localLoginForm = LoginForm.current;
      ((TextView)localLoginForm.findViewById(R.id.login_label)).setText(R.string.sign_in_label);
      localLoginForm.usernameInput = ((EditText)localLoginForm.findViewById(R.id.login_name));
      EditText localEditText1 = localLoginForm.usernameInput;
      String str1;
      if (DownloadData.userName == null) {
        str1 = "";
      } else {
        str1 = DownloadData.userName;
      }
      localEditText1.setText(str1);
      localLoginForm.usernameInput.addTextChangedListener(new LoginForm.UserNameWatcher());
      localLoginForm.usernameInput.setEnabled(true);
      localLoginForm.statusText = ((TextView)localLoginForm.findViewById(R.id.login_status));
      localLoginForm.statusText.setText(R.string.not_signed_in);
      localLoginForm.passwordInput = ((EditText)localLoginForm.findViewById(R.id.login_password));
      EditText localEditText2 = localLoginForm.passwordInput;
      String str2;
      if (DownloadData.userPassword == null) {
        str2 = "";
      } else {
        str2 = DownloadData.userPassword;
      }
      localEditText2.setText(str2);
      localLoginForm.passwordInput.addTextChangedListener(new LoginForm.PasswordWatcher());
      localLoginForm.passwordInput.setEnabled(true);
      localLoginForm.loginButton = ((Button)localLoginForm.findViewById(R.id.login_button));
      localLoginForm.loginButton.setOnClickListener(new LoginForm.SignInClickListener());
      localLoginForm.loginButton.setText(R.string.sign_in);
      localObject = new AlertDialog.Builder(instance).setTitle(R.string.sign_in_title).setView(localView).setOnKeyListener(new DialogInterface.OnKeyListener() {
      public final boolean onKey(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent) {
      if (paramAnonymousInt == KeyEvent.KEYCODE_BACK) {
          // Back in the login dialog goes to the activity's onKeyDown, which asks to confirm exit.
          return onKeyDown(paramAnonymousInt, paramAnonymousKeyEvent);
          }
        return false;
        }
      }).create();
      break;
    case 10:
      String[] arrayOfString2 = new String[2];
      arrayOfString2[0] = resources.getString(R.string.make_offline);
      arrayOfString2[1] = resources.getString(R.string.show_error);
      localObject = new AlertDialog.Builder(this).setItems(arrayOfString2, new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
          switch (paramAnonymousInt) {
            case 0:
              // Cleared before the attempt, so warnings from earlier runs do not carry over into
              // it.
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
    case 11:
      final boolean limited;
      final String str = PlaylistsForm.instance.getPlaylistId(PlaylistsForm.instance.pendingPosition);
      Object localObject2;
      if ((!Cache.offlineMode) && (PlaylistsForm.instance.getPlaylistState(PlaylistsForm.instance.pendingPosition) != 3)) {
        // Item indices are fixed across all lists: 0 remove, 1 pin or unpin, 2 preload toggle, 3
        // error. Lists are cut from the end, except the two-item list, whose error entry sits at
        // index 1.
        if (Cache.limitExceeded){
          String[] arrayOfString3 = new String[3];
          arrayOfString3[0] = resources.getString(R.string.remove_offline);
          String str5;
          if (Cache.isPinned(str)) {
            str5 = resources.getString(R.string.unpin);
          } else {
            str5 = resources.getString(R.string.pin);
          }
          arrayOfString3[1] = str5;
          String str6;
          if (DownloadTrack.preloading) {
            str6 = resources.getString(R.string.resume_preloading);
          } else {
            str6 = resources.getString(R.string.pause_preloading);
          }
          arrayOfString3[2] = str6;
          localObject2 = arrayOfString3;
          limited = false;
        } else {
          String[] arrayOfString1 = new String[4];
          arrayOfString1[0] = resources.getString(R.string.remove_offline);
          String str3;
          if (Cache.isPinned(str)) {
            str3 = resources.getString(R.string.unpin);
          } else {
            str3 = resources.getString(R.string.pin);
          }
          arrayOfString1[1] = str3;
          String str4;
          if (DownloadTrack.preloading) {
            str4 = resources.getString(R.string.resume_preloading);
          } else {
            str4 = resources.getString(R.string.pause_preloading);
          }
          arrayOfString1[2] = str4;
          arrayOfString1[3] = resources.getString(R.string.show_error);
          localObject2 = arrayOfString1;
          limited = false;
        }
      } else if (Cache.limitExceeded){
        limited = false;
        String[] arrayOfString4 = new String[1];
        arrayOfString4[0] = resources.getString(R.string.remove_offline);
        localObject2 = arrayOfString4;
      } else {
        limited = true;
        String[] arrayOfString5 = new String[2];
        arrayOfString5[0] = resources.getString(R.string.remove_offline);
        arrayOfString5[1] = resources.getString(R.string.show_error);
        localObject2 = arrayOfString5;
      }
      localObject = new AlertDialog.Builder(this).setItems((CharSequence[])localObject2, new DialogInterface.OnClickListener() {
       public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
        switch (paramAnonymousInt) {
         case 0:
              Cache.removePlaylistOffline(PlaylistsForm.instance.pendingPosition);
              break;
          case 1:
              // limited is true only for the two-item list, where index 1 drops through to the
              // error entry.
              if (!limited) {
                if (Cache.isPinned(str))
                    Cache.unpinPlaylist(PlaylistsForm.instance.pendingPosition);
                else
                    Cache.pinPlaylist(PlaylistsForm.instance.pendingPosition);
                break;
              }
              // with only two items the second one is the error entry
          case 3:
              DownloadData.showError();
              break;
          case 2:
              // The flag and worker2 are always switched together. The labels were chosen from the
              // flag when this dialog was built.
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
    return (Dialog)localObject;
  }

  @Override
  public final void onDestroy() {
          super.onDestroy();
          // The process is killed only after the exit confirmation. Otherwise it lives on, and all
          // static state here is kept.
          if (exiting) {
            android.os.Process.killProcess(android.os.Process.myPid());
          }
        }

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
    setIntent(paramIntent);
      // Acts only on searches started through the search key in onKeyDown. The flag is
      // cleared after one search. The query is lowercased before searching.
      if ((Intent.ACTION_SEARCH.equals(paramIntent.getAction())) && (SearchForm.searchRequested)) {
          SearchForm.query = paramIntent.getStringExtra(SearchManager.QUERY).toLowerCase();
          SearchForm.instance.search(SearchForm.query);
          SearchForm.searchRequested = false;
      }
 }

 @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // These items are consumed with no action.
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

  @Override
  protected final void onPause() {
    // Settings, cache and bench data are written before super.onPause.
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

    case 3:
        // Runs each time dialog 3 is shown, not only when it is created.
        DownloadData.progressDialogShown = true;
        break;
    }
}

 @Override
protected final void onResume() {
    super.onResume();
    // The first resume, which directly follows onCreate, is skipped. firstResume is static, so an
    // activity recreated in the same process refreshes even on its first resume.
    if (!firstResume)
      Cache.refreshStorageState();
    firstResume = false;
}

@Override
  public final boolean onSearchRequested() {
   // Starts a search only while downloading is on and the limit is not exceeded, prefilled with
   // the last query. Returns true even when nothing starts.
   if ((SettingsForm.downloading) && (!Cache.limitExceeded))
      startSearch(SearchForm.query, true, null, false);
    return true;
  }

@Override
protected final void onStop() {
       super.onStop();
   }

}
