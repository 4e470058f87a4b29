/*
 * Keeps per-thread metadata, keys, message history, dedup keys, notes and archived/pinned flags in
 * concurrent in-memory maps keyed by thread id. upsert must run for a thread before append accepts
 * entries, because it creates that thread's history list and dedup set. append uses the dedup set
 * to reject repeated (sender, seq) pairs, and removeEntry removes from both list and set so the
 * pair can be appended again. clear empties every map at once.
 */
package com.garletro.peanutschat.thread;

import com.garletro.peanutschat.crypto.ThreadKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Client-side thread + history single store.
 * In threads: thread metadata map (threadId -> Thread) and its ThreadKey (key map).
 * 履歴: threadId -> entries（追加順; dedup by sender:seq）。
 */
public class ThreadStore {
    /** 履歴1件。 */
    public record Entry(UUID sender, long seq, long serverTimestampMs, String plaintext) {}

    private final ConcurrentMap<UUID, Thread> threads = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, ThreadKey> keys = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, List<Entry>> history = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, Set<String>> seen = new ConcurrentHashMap<>(); // dedup "sender:seq"
    private final ConcurrentMap<UUID, String> notes = new ConcurrentHashMap<>(); // per-thread note
    private final Set<UUID> archived = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pinned = ConcurrentHashMap.newKeySet();

    /** 扱い: per‑threadノートを取得する（未設定なら空文字）。 */
    public String note(UUID threadId) { return notes.getOrDefault(threadId, ""); }

    /**
     * Null or empty text removes the note, so note() falls back to "".
     */
    public void setNote(UUID threadId, String text) { if (text == null || text.isEmpty()) notes.remove(threadId); else notes.put(threadId, text); }

    /** アーカイブ済み一覧操作。 */
    public boolean isArchived(UUID threadId) { return archived.contains(threadId); }

    public void setArchived(UUID threadId, boolean archive) { if (archive) archived.add(threadId); else archived.remove(threadId); }

    /** ピン留め一覧操作。 */
    public boolean isPinned(UUID threadId) { return pinned.contains(threadId); }

    public void setPinned(UUID threadId, boolean pin) { if (pin) pinned.add(threadId); else pinned.remove(threadId); }

    /** Thread metadata + ThreadKey を登録/更新する。key が null なら鍵を外す。 */
    public void upsert(Thread t, ThreadKey key) {
        threads.put(t.id(), t);
        if (key == null) keys.remove(t.id()); else keys.put(t.id(), key);
        // putIfAbsent keeps existing history and dedup keys when metadata or the key is updated
        // again.
        history.putIfAbsent(t.id(), Collections.synchronizedList(new ArrayList<>()));
        seen.putIfAbsent(t.id(), Collections.synchronizedSet(new HashSet<>()));
    }

    /** 扱い: スレッドメタデータを返す。 */
    public Thread thread(UUID id) { return threads.get(id); }

    /** 扱い: 鍵なしのとき null 返す。 */
    public ThreadKey key(UUID id) { return keys.get(id); }

    /** 扱い: 追加順に並ぶ履歴を返す（空可）。 */
    public List<Entry> history(UUID threadId) { return history.getOrDefault(threadId, List.of()); }

    /** 扱い: イミュータブルスナップショットを返す。 */
    public Map<UUID, Thread> allThreads() { return Map.copyOf(threads); }

    /** 追記し、sender:seq で重複を除く。未登録スレッドなら追記しない。return: true if newly appended. */
    public boolean append(UUID threadId, Entry e) {
        Set<String> dedupSet = seen.get(threadId);
        // No dedup set means upsert was never called for this thread, so the entry is refused.
        if (dedupSet == null) return false;
        String key = e.sender() + ":" + e.seq();
        // Set.add returns false for a duplicate, e.g. a second entry from the same sender with seq
        // 5 is dropped.
        if (!dedupSet.add(key)) return false;
        List<Entry> list = history.get(threadId);
        if (list == null) return false;
        list.add(e);
        return true;
    }

    /** 履歴から(sender,seq)の1件を削除する。 */
    public boolean removeEntry(UUID threadId, UUID sender, long seq) {
        List<Entry> list = history.get(threadId); if (list == null) return false;
        // Index-based iteration over a synchronized list needs the list's own lock so concurrent
        // appends cannot shift elements mid-scan.
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                Entry e = list.get(i);
                if (e.sender().equals(sender) && e.seq() == seq) {
                    list.remove(i);
                    Set<String> dedup = seen.get(threadId);
                    // Dropping the dedup key lets a later append of the same (sender, seq)
                    // succeed.
                    if (dedup != null) dedup.remove(sender + ":" + seq);
                    return true;
                }
            }
        }
        return false;
    }

    /** 扱い: スレッド・鍵・履歴・ノート・アーカイブ・ピンをすべてクリアする。 */
    public void clear() { threads.clear(); keys.clear(); history.clear(); seen.clear(); notes.clear(); archived.clear(); pinned.clear(); }
}
