/*
 * Keeps one CacheItem per source string in a HashMap. The setters create entries on demand through
 * entry(), while the getters never create them and fall back to CacheItem.empty(). Status changes
 * are passed on to an optional listener. writeTo and readFrom define a single binary layout: a
 * count, then for each entry its key, path, state name, completed flag, priority and code. The
 * cache file and the Parcel form both use this layout.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.os.Parcel;
import android.os.Parcelable;

import com.mimelor.soundbird.finchsoundbird.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache in memory: a CacheItem per source uri, its file in the app's cache folder.
 * It travels between AudioCacheService and its loader and saver as a Parcelable, and is kept in
 * the AudioNNNNNN_cache.dat files by {@link #writeTo} and {@link #readFrom}.
 */
public class AudioCacheMap implements CacheHolder, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * The listener is not written by writeTo, so a copy read back from a file or Parcel has none.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /** The entry for the uri, made when there is none yet. */
    private CacheItem entry(String from) {
        // Every setter goes through this method, so setting one field for a new uri gives the
        // entry's other fields whatever new CacheItem() starts with.
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    @Override
    public boolean contains(String from) {
        return items.containsKey(from);
    }

    @Override
    public boolean isStored(String from) {
        return getItem(from).completed;
    }

    @Override
    public CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // An unknown uri gets CacheItem.empty() without being inserted, so contains still returns
        // false for it afterwards.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheState getStatus(String from) {
        return getItem(from).state;
    }

    @Override
    public String getPath() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public String getFilePath(String from) {
        String name = getFileName(from);
        // A uri with an empty stored name gives "" rather than the bare cache folder path.
        return name.length() > 0 ? new File(getPath(), name).getPath() : "";
    }

    @Override
    public String getFileName(String from) {
        return getItem(from).path;
    }

    @Override
    public String generatePath(String from) {
        // Gives a name-based UUID computed from the uri's UTF-8 bytes, so the same uri always
        // yields the same 36-character name. The name is not stored; setPath must be called to
        // record it.
        return UUID.nameUUIDFromBytes(from.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setPriority(String from, int priority) {
        entry(from).priority = priority;
    }

    @Override
    public void setStatusWithCode(String from, int code, CacheState status) {
        entry(from).code = code;
        // The code is stored before setStatus, so the listener already sees the new code when it
        // is called.
        setStatus(from, status);
    }

    @Override
    public void setStatus(String from, CacheState status) {
        // The listener is called on every call, even when the state is unchanged.
        entry(from).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(from, status);
        }
    }

    @Override
    public void setPath(String from, String path) {
        entry(from).path = path;
    }

    @Override
    public void setCompleted(String from, boolean completed) {
        entry(from).completed = completed;
    }

    /** Writes every entry (not the listener) for {@link #readFrom}. */
    void writeTo(DataOutputStream out) throws IOException {
        // The count comes first because readFrom loops exactly that many times. Entries follow
        // HashMap iteration order, not insertion order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // Path and state must be non-null here, because writeUTF and name() need a value.
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.completed);
            out.writeInt(item.priority);
            out.writeInt(item.code);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap cache = new AudioCacheMap();
        // A zero or negative count reads no entries. A repeated key reuses its entry through
        // entry(), so the later values overwrite the earlier ones.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = cache.entry(in.readUTF());
            item.path = in.readUTF();
            // An unknown state name makes valueOf throw IllegalArgumentException, not IOException.
            item.state = CacheState.valueOf(in.readUTF());
            item.completed = in.readBoolean();
            item.priority = in.readInt();
            item.code = in.readInt();
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcelled in the same form as the file. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Any IOException, such as a string too long for writeUTF, becomes an
            // IllegalStateException, because writeToParcel cannot throw checked exceptions.
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The bytes go in as one length-prefixed array, which createByteArray reads back whole in
        // CREATOR.
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
