/*
 * Saves and restores fifteen settings fields spread over several app classes as one blob named
 * "prefs". loadSettings reads the fields in the same order and types that saveSettings writes
 * them, so both lists must change together. saveSettings relies on PrefsHelper.openOutput to set
 * the shared store and buffer, then pushes the buffered bytes into that store.
 */
package unnamed;

import _4m.app.Cache;
import _4m.app.DownloadData;
import _4m.app.PlayerForm;
import _4m.app.SettingsForm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persists user and app settings through the blob store.
 */
public final class SettingsStorage {
  public static final boolean loadSettings() {
    byte[] data = PrefsHelper.loadBytes("prefs");
    // A null blob, from a missing store, a zero version or a failed read, goes straight to the
    // defaults.
    DataInputStream input = data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    boolean usedFallback = true;

    if (input != null) {
      try {
        DownloadData.userClassId = input.readUTF();
        // Saving writes null as an empty string, so an empty string reads back as null here;
        // deviceSalt and selectedValue keep empty strings.
        if (DownloadData.userClassId.length() == 0) {
          DownloadData.userClassId = null;
        }

        SettingsForm.label = input.readUTF();
        if (SettingsForm.label.length() == 0) {
          SettingsForm.label = null;
        }

        Cache.deviceSalt = input.readUTF();
        SettingsForm.firstOptionChecked = input.readBoolean();
        SettingsForm.secondOptionChecked = input.readBoolean();
        DownloadData.playlistsPublished = input.readBoolean();
        Cache.usedBytes = input.readInt();
        Cache.cacheUsed = input.readInt();
        Cache.cacheLimitMb = input.readInt();
        Cache.limitExceeded = input.readBoolean();
        Cache.trialStart = input.readLong();
        Cache.lastClock = input.readLong();
        PlayerForm.expanded = input.readBoolean();
        SettingsForm.selectedValue = input.readUTF();
        Cache.metaSlot = input.readInt();

        // Reached only if every field was read; a short or corrupt blob throws earlier and leaves
        // this true.
        usedFallback = false;
      } catch (Exception ignored) {
      }
    }

    // Defaults also overwrite any fields already read before a failure, so settings never end up
    // half loaded.
    if (usedFallback) {
      SettingsForm.label = null;
      DownloadData.userClassId = null;
      Cache.deviceSalt = "";
      SettingsForm.firstOptionChecked = false;
      SettingsForm.secondOptionChecked = false;
      DownloadData.playlistsPublished = false;
      Cache.usedBytes = 0;
      Cache.cacheUsed = 0;
      Cache.cacheLimitMb = -2;
      Cache.limitExceeded = false;
      Cache.trialStart = -1L;
      Cache.lastClock = -1L;
      PlayerForm.expanded = true;
      SettingsForm.selectedValue = "";
      Cache.metaSlot = Cache.randomOtherId(-1);
    }

    // True means the stored settings were used, false that defaults were applied.
    return !usedFallback;
  }

  public static final void saveSettings() {
    DataOutputStream output = PrefsHelper.openOutput("prefs");

    try {
      // If openOutput returned null, this call throws and the outer catch skips saving entirely.
      output.writeUTF(DownloadData.userClassId == null ? "" : DownloadData.userClassId);
      output.writeUTF(SettingsForm.label == null ? "" : SettingsForm.label);
      output.writeUTF(Cache.deviceSalt);
      output.writeBoolean(SettingsForm.firstOptionChecked);
      output.writeBoolean(SettingsForm.secondOptionChecked);
      output.writeBoolean(DownloadData.playlistsPublished);
      output.writeInt(Cache.usedBytes);
      output.writeInt(Cache.cacheUsed);
      output.writeInt(Cache.cacheLimitMb);
      output.writeBoolean(Cache.limitExceeded);
      output.writeLong(Cache.trialStart);
      output.writeLong(Cache.lastClock);
      output.writeBoolean(PlayerForm.expanded);
      output.writeUTF(SettingsForm.selectedValue);
      output.writeInt(Cache.metaSlot);

      if (PrefsHelper.buffer.size() > 0) {
        byte[] payload = PrefsHelper.buffer.toByteArray();

        try {
          // The payload length is passed as the store's version, so a nonempty save leaves read
          // enabled.
          PrefsHelper.store.write(payload, payload.length);
          PrefsHelper.buffer.reset();
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }

      PrefsHelper.buffer = null;
    } catch (Exception ignored) {
    }
  }
}
