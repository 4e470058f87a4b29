package com.garletro.peanutschat.client;

import com.garletro.peanutschat.PeanutsChatMod;
import com.garletro.peanutschat.crypto.Fingerprint;
import com.garletro.peanutschat.crypto.Identity;
import com.garletro.peanutschat.crypto.Signing;
import com.garletro.peanutschat.net.payload.PubkeyDirectoryEntry;
import com.garletro.peanutschat.net.payload.ReportMessagePayload;
import com.garletro.peanutschat.net.payload.UnsendMessagePayload;
import com.garletro.peanutschat.thread.ThreadStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.lwjgl.glfw.GLFW;

/**
 * Singleton HUD overlay for the chat panel. It holds all UI state: mode, layout, input buffer, the
 * open sub-pane and popups. Render passes write the geometry fields, and the mouse handlers
 * hit-test against them, so clicks always use the rectangles from the last frame drawn.
 */
public final class ChatHud implements HudElement {
    public static final ChatHud INSTANCE = new ChatHud();

    /**
     * HIDDEN draws nothing and takes no input. VISIBLE_BLURRED draws the panel but lets clicks and
     * keys fall through to the game. VISIBLE_FOCUSED dims the screen, frees the cursor and takes
     * input.
     */
    public enum Mode { HIDDEN, VISIBLE_BLURRED, VISIBLE_FOCUSED }
    /**
     * FULL is the centered panel with a conversation list. SIDE is the compact, draggable overlay
     * with no list; its alpha is scaled by sideOpacity.
     */
    public enum Layout { FULL, SIDE }

    private static final int PANEL_MAX_W = 600;
    private static final int PANEL_MAX_H = 360;
    private static final int PANEL_MIN_W = 280;
    private static final int PANEL_MIN_H = 200;
    /**
     * Header height is a method rather than a constant. Every header-relative offset (views,
     * slider, avatar strip, header drag zone) goes through it, so changing this one value moves
     * them all.
     */
    private int headerH() { return 22; }
    private static final int MINI_ROW2_H = 20;
    private static final int INPUT_H = 22;
    private static final int CONV_ROW_H = 36;
    private static final int LIST_BTN_H = 18;
    private static final int BUBBLE_PAD = 6;
    private static final int AVATAR_SIZE = 18;
    private static final int GUTTER = 6;

    /** Panel palette (ARGB). */
    private static final int COLOR_BG = 0xEE141828;             // panel body
    private static final int COLOR_BORDER = 0xFF2E3450;         // panel edge
    private static final int COLOR_LIST_BG = 0xFF1A1E30;        // conversation list pane
    private static final int COLOR_LIST_HOV = 0xFF252B42;
    private static final int COLOR_LIST_SEL = 0xFF323A5C;
    private static final int COLOR_VIEW_BG = 0xFF101424;        // bubble view pane
    private static final int COLOR_INPUT_BG = 0xFF0B0E1B;
    private static final int COLOR_INPUT_FOCUS = 0xFF181C30;
    private static final int COLOR_BTN_BG = 0xFF2A3050;
    private static final int COLOR_BTN_HOV = 0xFF3E4570;
    private static final int COLOR_BUBBLE_OTHER = 0xFF252B42;
    private static final int COLOR_BUBBLE_SELF = 0xFF5E4B7C;
    private static final int COLOR_TEXT = 0xFFE8E8F2;
    private static final int COLOR_TEXT_DIM = 0xFF7B819B;
    private static final int COLOR_TEXT_NAME = 0xFFB39DDB;
    private static final int COLOR_CARET = 0xFFE8E8F2;

    private static final Identifier ICON_CLOSE = Identifier.fromNamespaceAndPath("peanutschat", "icon/close");
    private static final Identifier ICON_PIN_ON = Identifier.fromNamespaceAndPath("peanutschat", "icon/pin");
    private static final Identifier ICON_PIN_OFF = Identifier.fromNamespaceAndPath("peanutschat", "icon/pin_outline");
    private static final Identifier ICON_ARCHIVE = Identifier.fromNamespaceAndPath("peanutschat", "icon/archive");
    private static final Identifier ICON_ARCHIVE_UP = Identifier.fromNamespaceAndPath("peanutschat", "icon/archive_up");
    private static final Identifier ICON_FP_REVEAL = Identifier.fromNamespaceAndPath("peanutschat", "icon/fp_reveal");
    private static final Identifier ICON_FINGERPRINT = Identifier.fromNamespaceAndPath("peanutschat", "icon/fingerprint");
    private static final Identifier ICON_CHECK = Identifier.fromNamespaceAndPath("peanutschat", "icon/check");
    private static final Identifier ICON_BLOCK = Identifier.fromNamespaceAndPath("peanutschat", "icon/block");
    private static final Identifier ICON_SETTINGS = Identifier.fromNamespaceAndPath("peanutschat", "icon/settings");
    private static final Identifier ICON_NOTE = Identifier.fromNamespaceAndPath("peanutschat", "icon/note");
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DATE_KEY_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    /**
     * Starts HIDDEN. toggle() is the normal way in, and it also picks a default thread if none is
     * selected.
     */
    private Mode mode = Mode.HIDDEN;
    private Layout layout = Layout.FULL;
    private UUID selectedThread;
    private boolean pickerMode;
    private final StringBuilder input = new StringBuilder();
    /**
     * Caret and selectionAnchor are indices into input, in UTF-16 chars. Every edit path resets
     * selectionAnchor to caret unless the edit is extending a selection.
     */
    private int caret;
    private int selectionAnchor;             // anchor for shift+arrow / drag selection
    private boolean settingsMode;

    // Settings flags.
    private boolean settingsSuppressToasts;
    private boolean settingsTaskbarFlash;
    private boolean settingsBlockGroupInvites;
    /** Sound on incoming DM. Default ON. */
    private boolean settingsSoundOnDm = true;

    // Scroll offset for the bubble view (pixels from "bottom").
    private int bubbleScroll;

    // Layout toggle (MINI / WIDE) in the header.
    private int layoutToggleX;
    private int layoutToggleY;
    private int layoutToggleW;

    // Render-pass geometry, recomputed each frame.
    private int listW;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int newDmBtnX;
    private int newDmBtnY;
    private int newDmBtnW;
    private int blockBtnX;
    private int blockBtnY;
    private int blockBtnW;
    private int inputBarX;
    private int inputBarY;
    private int inputBarW;
    private int rowsTop;
    private int rowsBot;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    private int lastMaxScroll;

    // Drag selection in the input bar: extends from the anchor set on mouse-down to
    // wherever the cursor moves.
    private boolean inputDragging;
    // Context menu (right-click) for text copy/paste/cut.
    private boolean ctxMenuVisible;
    private int ctxMenuX;
    private int ctxMenuY;
    // Mini-overlay opacity (SIDE layout only), 0..1.
    private float sideOpacity = 0.85f;
    private int opacitySliderX, opacitySliderY, opacitySliderW;
    private boolean draggingOpacity;
    // Mini-overlay drag offset (user grabbed the header) in screen px from panel top-left.
    private boolean draggingPanel;
    private int dragOffX, dragOffY;
    /**
     * Integer.MIN_VALUE is the sentinel for "never dragged". The render pass auto-places the panel
     * at the right edge until a drag sets a real value, and the value is clamped to the screen
     * every frame.
     */
    private int sidePanelX = Integer.MIN_VALUE;       // user-set position; MIN = "auto-place at right edge"
    private int sidePanelY = Integer.MIN_VALUE;
    /**
     * Wall-clock time of the last TypingPayload sent. handleChar sends again only once more than
     * 2000 ms have passed, so fast typing costs at most one packet every 2 s.
     */
    private long lastTypingSentMs;       // throttle outgoing typing pings
    // Group-create picker: which known players are checked. "Start" creates DM (1) or Group (2+).
    private final java.util.LinkedHashSet<UUID> pickerSelected = new java.util.LinkedHashSet<>();
    private int pickerCreateBtnX, pickerCreateBtnY, pickerCreateBtnW;

    // Notes — per-thread quick note. When editing, keyboard input writes into the input bar
    // and Enter saves the note to ThreadStore instead of sending a chat message.
    private boolean editingNote;

    // Group-chat member management panel.
    private boolean membersMode;
    private int membersBtnX, membersBtnY, membersBtnW;

    // Bookmarks — right-click a bubble → "Bookmark". The bookmarks pane lists them across
    // threads; clicking one jumps to that message in its thread.
    private final BookmarksStore bookmarksStore = new BookmarksStore();
    private boolean bookmarksLoaded;
    private boolean bookmarksMode;
    private int bookmarksBtnX, bookmarksBtnY, bookmarksBtnW;
    private int bookmarksListTopY;
    private int bookmarksListScroll;          // row offset for mouse scroll

    // Tasks — small quick to-do list overlay.
    private boolean tasksMode;
    private boolean tasksInputFocused;
    private final StringBuilder tasksInput = new StringBuilder();
    private final TasksStore tasksStore = new TasksStore();
    private boolean tasksLoaded;
    private int tasksBtnX, tasksBtnY, tasksBtnW;
    private int miniBackBtnX, miniBackBtnY, miniBackBtnW;   // "← Chat" back from settings/tasks in SIDE
    private int tasksInputX, tasksInputY, tasksInputW;
    private int tasksListTopY;

    // Note button in header (full layout only).
    private int noteBtnX, noteBtnY, noteBtnW;

    // Archive toggle button in sidebar — flips between active / archived list view.
    private boolean showArchived;
    private int archiveToggleBtnX, archiveToggleBtnY, archiveToggleBtnW;

    // Settings button in header (full layout).
    private int settingsBtnX, settingsBtnY, settingsBtnW;
    // Settings row geometry — updated each render so clicks know where the buttons are.
    private int settingsToastToggleY;
    private int settingsResetOpacityY;
    private int settingsModrinthY;
    private int settingsCurseforgeY;
    private int settingsTaskbarFlashY;
    private int settingsBlockGroupInvitesY; // group-invite gate
    private int settingsSoundOnDmY;          // sound cue on incoming DM
    // Mini-overlay (SIDE layout) composite menu: hamburger holds Settings/Note/Tasks/Bookmarks/Members toggles.
    private boolean miniMenuOpen;
    private int miniMenuBtnX, miniMenuBtnY, miniMenuBtnW;
    private int miniMenuPopupX, miniMenuPopupY, miniMenuPopupW, miniMenuPopupH;

    // Close button — always visible in header.
    private int closeBtnX, closeBtnY, closeBtnW;
    // Side-layout compact header: horizontal avatar strip of recent conversations.
    private int sideAvatarStripY;
    private final List<UUID> sideAvatarOrder = new ArrayList<>();

    // Own messages can be unsent within 5 minutes of sending.
    private static final long UNSEND_WINDOW_MS = 5L * 60 * 1000;

    // Fingerprint popup state.
    private UUID fpPopupUuid;
    private int fpPopupAnchorX;
    private int fpPopupAnchorY;
    // Fingerprint reveal button in the header (DM threads only).
    private int headerFpBtnX, headerFpBtnY, headerFpBtnW;

    // Paperclip "+" button to the right of the input — opens the share menu.
    private int attachBtnX, attachBtnW;

    // Share-menu popup (opens when the attach button is clicked).
    private boolean shareMenuVisible;
    private int shareMenuX, shareMenuY;

    // Deferred tooltip drawn last (above panel border) so it can't be clipped by the panel.
    private String pendingTooltipText;
    private int pendingTooltipX, pendingTooltipY;
    // Multi-line item tooltip — drawn the same way as the plain tooltip, one row per line.
    private List<Component> pendingItemTooltip;
    private int pendingItemTooltipX, pendingItemTooltipY;

    // Bubble scrollbar drag state.
    private int bubbleScrollbarX, bubbleScrollbarY, bubbleScrollbarH;
    private boolean bubbleScrollDragging;

    // "New messages" pill + jump-to-bottom button when scrolled up.
    private int scrollToBottomX, scrollToBottomY, scrollToBottomW;
    /**
     * Reset to zero whenever the view is back at the bottom (bubbleScroll == 0) during render, or
     * when either jump button is clicked.
     */
    private int newMsgsWhileScrolled; // count of messages received while scrolled up
    private int newMsgBadgeX, newMsgBadgeY, newMsgBadgeW;

    // Conversation-list scrolling + scrollbar drag.
    private int convListScroll;
    private int convScrollbarX, convScrollbarY, convScrollbarH;
    private boolean convScrollDragging;

    // Focused-input reply target (+ pending reply header when user replies to a bubble).
    private UUID pendingReplySender;
    private long pendingReplySeq;
    private String pendingReplyPreview;
    private int replyBarCancelX, replyBarCancelY;

    // Cached per-bubble hit boxes for right-click context menu.
    private record BubbleHit(int x, int y, int w, int h, String plaintext, UUID sender, long seq,
                             int textLeft, int textTop, int lineHeight,
                             List<int[]> lineRanges, boolean self, long ts) {}
    private final List<BubbleHit> lastBubbleHits = new ArrayList<>();
    // Bubble right-click context menu state.
    private boolean bubbleCtxMenuVisible;
    private int bubbleCtxMenuX, bubbleCtxMenuY;
    private String bubbleCtxMenuText;
    private UUID bubbleCtxMenuSender;
    private long bubbleCtxMenuSeq;
    private long bubbleCtxMenuTs;   // for 5-min Unsend window check

    // User selection in a bubble (drag on a bubble to mark text for Ctrl+C / right-click copy).
    // Indices are in *plaintext*, not rendered columns.
    private UUID bubbleSelSender;
    private long bubbleSelSeq;
    private int bubbleSelStart;
    private int bubbleSelEnd;
    private boolean bubbleSelecting;


    private ChatHud() {}

    public Mode mode() { return mode; }
    public boolean isHidden() { return mode == Mode.HIDDEN; }
    public boolean isFocused() { return mode == Mode.VISIBLE_FOCUSED; }
    public boolean isVisible() { return mode != Mode.HIDDEN; }
    public UUID selectedThread() { return selectedThread; }

    /** Input-bar geometry from the last render pass. */
    public int inputBarX() { return inputBarX; }
    public int inputBarY() { return inputBarY; }
    public int inputBarWidth() { return inputBarW; }

    /** Replace the input buffer and move the caret to its end. */
    public void setInputText(String s) {
        input.setLength(0);
        input.append(s);
        caret = input.length();
        selectionAnchor = caret;
    }

    /** Submit whatever is currently in the input buffer as a message. */
    public void submitFromScreen(String text) {
        setInputText(text);
        sendCurrent();
    }

    /**
     * Leaves the input screen. In SIDE layout we fall back to VISIBLE_BLURRED so the
     * overlay stays on screen; in FULL we hide. Either way the cursor lock is restored.
     */
    public void blurFromScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (layout == Layout.SIDE) {
            mode = Mode.VISIBLE_BLURRED;
            grabCursor();
        } else {
            mode = Mode.HIDDEN;
            pickerMode = false;
            input.setLength(0);
            caret = 0;
            selectionAnchor = 0;
            grabCursor();
        }
        // Closing the screen last lets grabCursor above see a screen still open and skip the grab;
        // the grab then depends on the game's own handling when the screen closes.
        mc.setScreen(null);
    }

    /** True when the user is reading history (bubble scroll not at bottom). */
    public boolean isScrolledUp() { return bubbleScroll > 0; }

    /** Bump the "new while scrolled" counter. */
    public void noteNewMessageWhileScrolled() { newMsgsWhileScrolled++; }

    public void toggleLayout() {
        layout = layout == Layout.FULL ? Layout.SIDE : Layout.FULL;
        pickerMode = false;
        bubbleScroll = 0;
        // SIDE to FULL while blurred forces focus, because FULL has no blurred presentation and
        // would otherwise draw a panel that ignores clicks.
        if (layout == Layout.FULL && mode == Mode.VISIBLE_BLURRED) {
            mode = Mode.VISIBLE_FOCUSED;
            releaseCursor();
        }
    }

    public void toggle() {
        switch (mode) {
            case HIDDEN -> {
                mode = Mode.VISIBLE_FOCUSED;
                if (selectedThread == null) {
                    java.util.Set<UUID> ids = ClientNetHandlers.store().allThreads().keySet();
                    // Falls back to the first thread in the store map's iteration order. The order
                    // depends on the map type the store returns.
                    if (!ids.isEmpty()) selectedThread = ids.iterator().next();
                }
                releaseCursor();
                // Open the input screen so typing goes to its text box.
                openInputScreen();
            }
            case VISIBLE_BLURRED -> {
                mode = Mode.VISIBLE_FOCUSED;
                releaseCursor();
                openInputScreen();
            }
            case VISIBLE_FOCUSED -> {
                mode = Mode.HIDDEN;
                pickerMode = false;
                grabCursor();
                Minecraft.getInstance().setScreen(null);
            }
        }
    }

    private void openInputScreen() {
        Minecraft mc = Minecraft.getInstance();
        // Reusing an already-open screen keeps its EditBox text, instead of replacing it with a
        // stale copy of input.
        if (mc.screen instanceof PeanutsChatScreen) return;
        PeanutsChatScreen s = new PeanutsChatScreen();
        s.setInitialText(input.toString());
        mc.setScreen(s);
    }

    private static void releaseCursor() {
        Minecraft mc = Minecraft.getInstance();
        // Checked first so calling this while already released has no effect.
        if (mc.mouseHandler.isMouseGrabbed()) mc.mouseHandler.releaseMouse();
    }

    private static void grabCursor() {
        Minecraft mc = Minecraft.getInstance();
        // Grabs only when in a world with no screen open. Grabbing while a screen is up would trap
        // the cursor behind it.
        if (mc.player != null && mc.screen == null && !mc.mouseHandler.isMouseGrabbed()) {
            mc.mouseHandler.grabMouse();
        }
    }

    public boolean settingsSuppressToasts() { return settingsSuppressToasts; }
    public boolean settingsTaskbarFlash() { return settingsTaskbarFlash; }
    public boolean settingsSoundOnDm() { return settingsSoundOnDm; }

    // ---- Keyboard ----

    public boolean handleKey(int key, int action, int mods) {
        if (mode == Mode.HIDDEN) return false;
        // Releases are ignored, and held keys repeat through GLFW_REPEAT.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) return false;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (editingNote) {
                // Escape cancels note editing, doesn't close the panel.
                editingNote = false;
                input.setLength(0);
                caret = 0;
                selectionAnchor = 0;
                return true;
            }
            if (mode == Mode.VISIBLE_FOCUSED && layout == Layout.SIDE) {
                // In corner-pinned layout Escape defocuses (input locked) but keeps the
                // overlay on screen — full close is the header ✕ button.
                mode = Mode.VISIBLE_BLURRED;
                grabCursor();
            } else {
                mode = Mode.HIDDEN;
                pickerMode = false;
                input.setLength(0);
                caret = 0;
                selectionAnchor = 0;
                grabCursor();
            }
            return true;
        }
        // From here on only the focused mode edits text. A blurred SIDE overlay still reacts to
        // Escape, handled above.
        if (mode != Mode.VISIBLE_FOCUSED) return false;

        // Tasks overlay input — Enter adds, Backspace deletes.
        if (tasksInputFocused) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                if (tasksInput.length() > 0) {
                    tasksStore.add(tasksInput.toString());
                    tasksInput.setLength(0);
                }
                return true;
            }
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                if (tasksInput.length() > 0) tasksInput.deleteCharAt(tasksInput.length() - 1);
                return true;
            }
            return true;  // consume everything else while the tasks field owns input
        }
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        // When the native overlay input screen is open its EditBox owns the bar's text; only a
        // bubble selection's Ctrl+C is ours.
        if (Minecraft.getInstance().screen instanceof PeanutsChatScreen
                && !(ctrl && key == GLFW.GLFW_KEY_C && bubbleSelSender != null && bubbleSelStart != bubbleSelEnd)) {
            return false;
        }

        if (ctrl) {
            if (key == GLFW.GLFW_KEY_A) {
                // Select all sets the anchor at 0 and the caret at the end, so hasSelection() is
                // true whenever input is non-empty.
                selectionAnchor = 0; caret = input.length(); return true;
            }
            if (key == GLFW.GLFW_KEY_C) {
                // If a bubble selection is in progress, copy the bubble text instead.
                if (bubbleSelSender != null && bubbleSelStart != bubbleSelEnd) {
                    copyBubbleSelectionToClipboard();
                    return true;
                }
                copySelectionToClipboard(); return true;
            }
            if (key == GLFW.GLFW_KEY_X) { copySelectionToClipboard(); deleteSelection(); return true; }
            if (key == GLFW.GLFW_KEY_V) { pasteFromClipboard(); return true; }
        }

        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            sendCurrent(); return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (hasSelection()) deleteSelection();
            else if (caret > 0) { input.deleteCharAt(caret - 1); caret--; }
            selectionAnchor = caret; return true;
        }
        if (key == GLFW.GLFW_KEY_DELETE) {
            if (hasSelection()) deleteSelection();
            else if (caret < input.length()) input.deleteCharAt(caret);
            selectionAnchor = caret; return true;
        }
        if (key == GLFW.GLFW_KEY_LEFT) {
            if (caret > 0) caret--;
            if (!shift) selectionAnchor = caret;
            return true;
        }
        if (key == GLFW.GLFW_KEY_RIGHT) {
            if (caret < input.length()) caret++;
            if (!shift) selectionAnchor = caret;
            return true;
        }
        if (key == GLFW.GLFW_KEY_HOME) {
            caret = 0; if (!shift) selectionAnchor = caret; return true;
        }
        if (key == GLFW.GLFW_KEY_END) {
            caret = input.length(); if (!shift) selectionAnchor = caret; return true;
        }
        // Every other key is consumed, so game keybinds don't fire while the panel has focus.
        return true;
    }

    /**
     * A selection exists exactly when the anchor and caret differ. The pair can be in either
     * order, so selStart and selEnd normalize it.
     */
    private boolean hasSelection() { return selectionAnchor != caret; }
    private int selStart() { return Math.min(selectionAnchor, caret); }
    private int selEnd() { return Math.max(selectionAnchor, caret); }

    private void deleteSelection() {
        if (!hasSelection()) return;
        int s = selStart(); int e = selEnd();
        input.delete(s, e); caret = s; selectionAnchor = s;
    }

    private void copySelectionToClipboard() {
        if (!hasSelection()) return;
        String sel = input.substring(selStart(), selEnd());
        Minecraft.getInstance().keyboardHandler.setClipboard(sel);
    }

    /**
     * Copy the text the user has selected on a rendered bubble. Walks the stored history
     * for the currently-selected thread, finds the message matching (sender, seq), and
     * substrings the text the bubble shows (a reply's body, without its header) by the
     * selection indices.
     */
    private void copyBubbleSelectionToClipboard() {
        if (bubbleSelSender == null) return;
        if (bubbleSelStart == bubbleSelEnd) return;
        // No match, for example because the message was removed, leaves the clipboard unchanged.
        for (ThreadStore.Entry entry : ClientNetHandlers.store().history(selectedThread)) {
            if (entry.sender().equals(bubbleSelSender) && entry.seq() == bubbleSelSeq) {
                ReplyHeader reply = parseReply(entry.plaintext());
                String shown = reply != null ? reply.body : entry.plaintext();
                int s = Math.min(bubbleSelStart, bubbleSelEnd);
                int e = Math.max(bubbleSelStart, bubbleSelEnd);
                s = Math.max(0, Math.min(s, shown.length()));
                e = Math.max(0, Math.min(e, shown.length()));
                if (e > s) {
                    Minecraft.getInstance().keyboardHandler.setClipboard(shown.substring(s, e));
                }
                return;
            }
        }
    }

    /**
     * Pastes at the caret after removing any selection. The buffer is capped at 2000 chars in
     * total, so an oversize clip is truncated: with 1990 chars already present, only the first 10
     * are inserted.
     */
    private void pasteFromClipboard() {
        String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (clip == null || clip.isEmpty()) return;
        // Single-line input — replace newlines with spaces.
        clip = clip.replace('\n', ' ').replace('\r', ' ');
        // The selection is deleted before measuring free space, so replacing a selection frees
        // room for the paste.
        deleteSelection();
        int avail = 2000 - input.length();
        if (avail <= 0) return;
        if (clip.length() > avail) clip = clip.substring(0, avail);
        input.insert(caret, clip);
        caret += clip.length();
        selectionAnchor = caret;
    }

    /**
     * Character input, also handed on by PeanutsChatScreen (whose box keeps the bar's text and
     * gets the char when this returns false). Control codes (below 32) and DEL are consumed so
     * they never reach the buffer. The main buffer holds at most 2000 chars and the tasks field
     * 200.
     */
    public boolean handleChar(int codepoint) {
        if (mode != Mode.VISIBLE_FOCUSED) return false;
        if (codepoint < 32 || codepoint == 127) return true;
        if (tasksInputFocused) {
            // The tasks field only appends; there is no caret inside it.
            if (tasksInput.length() < 200) tasksInput.append(new String(Character.toChars(codepoint)));
            return true;
        }
        // When the native overlay screen is open, let it receive the char via its own
        // EditBox widget — we'd otherwise double-insert.
        boolean screenOwnsInput = Minecraft.getInstance().screen instanceof PeanutsChatScreen;
        if (!screenOwnsInput) {
            // At the cap the char is consumed silently rather than passed to the game.
            if (input.length() >= 2000) return true;
            deleteSelection();
            input.insert(caret, new String(Character.toChars(codepoint)));
            // charCount advances by 2 for supplementary code points, keeping the caret after the
            // whole surrogate pair.
            caret += Character.charCount(codepoint);
            selectionAnchor = caret;
        }
        // Fire a typing ping for the thread we're composing in, at most once every 2 s.
        if (!editingNote && selectedThread != null) {
            long now = System.currentTimeMillis();
            // Strictly greater than 2000 ms. lastTypingSentMs starts at 0, so the first keystroke
            // always sends.
            if (now - lastTypingSentMs > 2000) {
                lastTypingSentMs = now;
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
                        .send(new com.garletro.peanutschat.net.payload.TypingPayload(selectedThread));
            }
        }
        return !screenOwnsInput;
    }

    // ---- Mouse ----

    public boolean handleMouseClick(double mx, double my, int button) {
        if (mode == Mode.HIDDEN) return false;
        // Blurred = overlay visible but input locked; clicks pass through to the game.
        if (mode == Mode.VISIBLE_BLURRED) return false;

        // Dismiss context menu on any click outside it.
        if (ctxMenuVisible) {
            // These sizes must match renderContextMenu: 100 px wide, four rows of 14 px each.
            int mw = 100, ih = 14;
            int x0 = ctxMenuX, y0 = ctxMenuY;
            int x1 = x0 + mw, y1 = y0 + ih * 4;
            if (mx >= x0 && mx < x1 && my >= y0 && my < y1) {
                // Click on a menu item.
                int idx = (int) ((my - y0) / ih);
                switch (idx) {
                    case 0 -> copySelectionToClipboard();
                    case 1 -> { copySelectionToClipboard(); deleteSelection(); }
                    case 2 -> pasteFromClipboard();
                    case 3 -> { selectionAnchor = 0; caret = input.length(); }
                    default -> {}
                }
                ctxMenuVisible = false;
                return true;
            }
            // A click outside only closes the menu and is then handled as a normal click below.
            ctxMenuVisible = false;
            // Fall through so the click still does its normal thing (selecting etc.).
        }

        if (bubbleCtxMenuVisible) {
            int mw = 110, ih = 14;
            // Count items we'll show so the clicked row maps correctly.
            Minecraft mc = Minecraft.getInstance();
            // With no player, an all-zero UUID stands in for "me", so no bubble counts as one's
            // own.
            UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
            boolean isOwn = me.equals(bubbleCtxMenuSender);
            boolean canUnsend = isOwn && System.currentTimeMillis() - bubbleCtxMenuTs <= UNSEND_WINDOW_MS;
            boolean canReport = !isOwn;
            // The item count and order must match the rendered menu: Copy, Reply, Bookmark, then
            // Report for others' messages and Unsend for one's own messages within the window.
            // Both menus recompute this from the current time, so the Unsend row can disappear
            // while the menu is open.
            int items = 3 + (canReport ? 1 : 0) + (canUnsend ? 1 : 0);
            int x0 = bubbleCtxMenuX, y0 = bubbleCtxMenuY;
            int x1 = x0 + mw, y1 = y0 + ih * items;
            if (mx >= x0 && mx < x1 && my >= y0 && my < y1) {
                int idx = (int) ((my - y0) / ih);
                int cursor = 0;
                // cursor++ walks the visible rows in order, so optional rows that are absent don't
                // leave gaps.
                if (idx == cursor++) {
                    Minecraft.getInstance().keyboardHandler.setClipboard(bubbleCtxMenuText);
                } else if (idx == cursor++) {
                    setReplyTarget(bubbleCtxMenuSender, bubbleCtxMenuSeq, bubbleCtxMenuText);
                } else if (idx == cursor++) {
                    if (selectedThread != null) {
                        ensureBookmarksLoaded();
                        bookmarksStore.add(selectedThread, bubbleCtxMenuSender, bubbleCtxMenuSeq, bubbleCtxMenuText);
                    }
                } else if (canReport && idx == cursor++) {
                    if (selectedThread != null) {
                        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                                new ReportMessagePayload(bubbleCtxMenuSender, selectedThread, bubbleCtxMenuSeq,
                                        bubbleCtxMenuText.length() > 1024 ? bubbleCtxMenuText.substring(0, 1024)
                                                : bubbleCtxMenuText, "spam-or-abuse"));
                    }
                } else if (canUnsend && idx == cursor) {
                    if (selectedThread != null) sendUnsend(selectedThread, bubbleCtxMenuSeq);
                }
                bubbleCtxMenuVisible = false;
                return true;
            }
            bubbleCtxMenuVisible = false;
        }

        // Right-click on a bubble → show context menu (copy/reply/bookmark/report/unsend).
        if (button == 1) {
            for (BubbleHit b : lastBubbleHits) {
                if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
                    bubbleCtxMenuVisible = true;
                    bubbleCtxMenuText = b.plaintext;
                    bubbleCtxMenuSender = b.sender;
                    bubbleCtxMenuSeq = b.seq;
                    bubbleCtxMenuTs = b.ts;
                    // Pick the Unsend label based on whether this is our own message and
                    // whether it's still within the 5-minute window.
                    Minecraft mc = Minecraft.getInstance();
                    UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
                    boolean isOwn = me.equals(b.sender);
                    boolean canUnsend = isOwn && System.currentTimeMillis() - b.ts <= UNSEND_WINDOW_MS;
                    boolean canReport = !isOwn;
                    int menuW = 110;
                    int ih = 14;
                    int menuItems = 3 + (canReport ? 1 : 0) + (canUnsend ? 1 : 0);
                    int menuH = menuItems * ih;
                    // Clamp to within the bubble view so the menu never extends past it.
                    int px = (int) mx, py = (int) my;
                    // Clamps the menu vertically between just below the header and just above the
                    // input bar; the whole panel bottom is used if no input bar has been laid out
                    // yet. For example, with bottomLimit 300 and a 70 px menu clicked at y 280,
                    // the menu moves up to 230.
                    int topLimit = panelY + headerH() + 2;
                    int bottomLimit = (inputBarY > 0 ? inputBarY : panelY + panelH) - 2;
                    if (py + menuH > bottomLimit) py = Math.max(topLimit, bottomLimit - menuH);
                    // Keeps the right edge 2 px inside the panel. The left edge is not clamped.
                    if (px + menuW > panelX + panelW - 2) px = panelX + panelW - menuW - 2;
                    bubbleCtxMenuX = px;
                    bubbleCtxMenuY = py;
                    return true;
                }
            }
        }

        // Bubble-view scroll-to-bottom button — snap back to newest messages.
        if (button == 0 && scrollToBottomW > 0
                && mx >= scrollToBottomX && mx < scrollToBottomX + scrollToBottomW
                && my >= scrollToBottomY && my < scrollToBottomY + LIST_BTN_H) {
            bubbleScroll = 0;
            newMsgsWhileScrolled = 0;
            return true;
        }

        // "New messages ↓" pill — same behavior, separate button.
        if (button == 0 && newMsgBadgeW > 0
                && mx >= newMsgBadgeX && mx < newMsgBadgeX + newMsgBadgeW
                && my >= newMsgBadgeY && my < newMsgBadgeY + LIST_BTN_H) {
            bubbleScroll = 0;
            newMsgsWhileScrolled = 0;
            return true;
        }

        // Bubble scrollbar click — start drag (slight slop around the strip for easier hit).
        if (button == 0 && bubbleScrollbarH > 0
                && mx >= bubbleScrollbarX - 1 && mx < bubbleScrollbarX + 5
                && my >= viewY + 4 && my < viewY + viewH - 4) {
            bubbleScrollDragging = true;
            updateBubbleScrollFromY(my);
            return true;
        }

        // The share menu and the mini-overlay popup are drawn over the newest bubbles, so they take
        // their clicks before them.
        // Mini-overlay hamburger popup — if open, any click dismisses it; clicking a row
        // routes to the matching mode toggle.
        if (miniMenuOpen) {
            int ih = 14;
            if (mx >= miniMenuPopupX && mx < miniMenuPopupX + miniMenuPopupW
                    && my >= miniMenuPopupY && my < miniMenuPopupY + miniMenuPopupH) {
                // The cast applies after the subtraction, so the row index truncates toward zero.
                int idx = (int) (my - miniMenuPopupY) / ih;
                // Layout: 0 settings, 1 note, 2 tasks, 3 bookmarks, 4 members (GROUP only)
                List<String> labels = new ArrayList<>();
                labels.add("settings");
                labels.add("note");
                labels.add("tasks");
                labels.add("bookmarks");
                com.garletro.peanutschat.thread.Thread t = selectedThread != null
                        ? ClientNetHandlers.store().thread(selectedThread) : null;
                if (t != null && t.type() == com.garletro.peanutschat.thread.Thread.Type.GROUP) {
                    labels.add("members");
                }
                if (idx >= 0 && idx < labels.size()) {
                    String act = labels.get(idx);
                    switch (act) {
                        case "settings" -> {
                            settingsMode = !settingsMode;
                            tasksMode = false; bookmarksMode = false; membersMode = false;
                        }
                        case "note" -> beginEditNote();
                        case "tasks" -> {
                            tasksMode = !tasksMode;
                            settingsMode = false; bookmarksMode = false; membersMode = false;
                        }
                        case "bookmarks" -> {
                            bookmarksMode = !bookmarksMode;
                            settingsMode = false; tasksMode = false; membersMode = false;
                        }
                        case "members" -> {
                            membersMode = !membersMode;
                            settingsMode = false; tasksMode = false; bookmarksMode = false;
                        }
                    }
                }
                miniMenuOpen = false;
                return true;
            }
            miniMenuOpen = false; // click outside the popup → dismiss
        }
        if (shareMenuVisible) {
            int mw = 110, ih = 14;
            int items = 2;
            // Rows must match the render: Share location, then Share held item.
            if (mx >= shareMenuX && mx < shareMenuX + mw && my >= shareMenuY && my < shareMenuY + ih * items) {
                int idx = (int) (my - shareMenuY) / ih;
                if (idx == 0) sendCurrentLocation();
                else if (idx == 1) sendMainHandAttachment();
                shareMenuVisible = false;
                return true;
            }
            shareMenuVisible = false;
        }

        // Left-click on a [PCWAY] waypoint bubble → copy /tp command to clipboard so the
        // user can paste it in chat themselves.
        if (button == 0) {
            for (BubbleHit b : lastBubbleHits) {
                // Waypoint bubbles have empty lineRanges, so they are never selectable. Their
                // left-click copies a teleport command instead; it is checked before the selection
                // handler.
                Waypoint w = parseWaypoint(b.plaintext);
                if (w == null) continue;
                if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
                    // The command is built from the parsed integers only; the dimension part is
                    // not included.
                    String tp = "/tp @s " + w.x + " " + w.y + " " + w.z;
                    Minecraft.getInstance().keyboardHandler.setClipboard(tp);
                    return true;
                }
            }
        }

        // Left-click on a bubble starts a text selection (drag to extend, Ctrl+C / right-click
        // to copy). Clears any previous selection first.
        if (button == 0) {
            for (BubbleHit b : lastBubbleHits) {
                // Only text bubbles have line ranges; item and waypoint bubbles are skipped.
                if (b.lineRanges.isEmpty()) continue;
                if (!(mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h)) continue;
                int idx = charIndexAt(b, mx, my);
                if (idx < 0) idx = 0;
                bubbleSelSender = b.sender;
                bubbleSelSeq = b.seq;
                bubbleSelStart = idx;
                bubbleSelEnd = idx;
                bubbleSelecting = true;
                // Also ensure the overlay gets keyboard focus so Ctrl+C can fire.
                mode = Mode.VISIBLE_FOCUSED;
                releaseCursor();
                return true;
            }
            // Click landed outside every bubble → clear selection.
            bubbleSelSender = null;
            bubbleSelStart = 0;
            bubbleSelEnd = 0;
        }

        // Right-click the input bar -> open context menu.
        if (button == 1 && inRect(mx, my, inputBarX, inputBarY, inputBarW, INPUT_H)) {
            ctxMenuVisible = true;
            ctxMenuX = (int) mx;
            ctxMenuY = (int) my;
            mode = Mode.VISIBLE_FOCUSED;
            releaseCursor();
            return true;
        }

        // Click outside the panel → blurFromScreen (SIDE keeps the overlay, FULL hides it).
        if (mx < panelX || my < panelY || mx >= panelX + panelW || my >= panelY + panelH) {
            blurFromScreen();
            return true;
        }
        // Opacity slider click — set opacity to click-x position and start a drag.
        if (layout == Layout.SIDE
                && opacitySliderW > 0
                && my >= opacitySliderY - 4 && my < opacitySliderY + 10
                && mx >= opacitySliderX && mx < opacitySliderX + opacitySliderW) {
            setOpacityFromX(mx);
            draggingOpacity = true;
            return true;
        }
        // Side-layout avatar strip: click to switch active thread.
        if (layout == Layout.SIDE && !sideAvatarOrder.isEmpty()) {
            int avSize = 18, gap = 4;
            int startX = panelX + GUTTER;
            for (int i = 0; i < sideAvatarOrder.size(); i++) {
                int ax = startX + i * (avSize + gap);
                if (mx >= ax && mx < ax + avSize
                        && my >= sideAvatarStripY && my < sideAvatarStripY + avSize) {
                    selectedThread = sideAvatarOrder.get(i);
                    bubbleScroll = 0;
                    ClientNetHandlers.clearUnread(selectedThread);
                    return true;
                }
            }
        }
        // Close button (always visible) — returns to true HIDDEN mode.
        if (inRect(mx, my, closeBtnX, closeBtnY, closeBtnW, LIST_BTN_H)) {
            // A full close also resets every sub-pane, note editing and the input, unlike Escape
            // or blurFromScreen.
            mode = Mode.HIDDEN;
            pickerMode = false;
            settingsMode = false;
            tasksMode = false;
            membersMode = false;
            bookmarksMode = false;
            editingNote = false;
            input.setLength(0);
            caret = 0;
            selectionAnchor = 0;
            grabCursor();
            Minecraft.getInstance().setScreen(null);
            return true;
        }
        // Layout toggle — always visible.
        if (inRect(mx, my, layoutToggleX, layoutToggleY, layoutToggleW, LIST_BTN_H)) {
            // Same as toggleLayout but also cancels note editing, since SIDE has no NOTE button
            // and the edit state would otherwise persist unseen.
            layout = layout == Layout.FULL ? Layout.SIDE : Layout.FULL;
            pickerMode = false;
            if (editingNote) {
                input.setLength(0); caret = 0; selectionAnchor = 0;
            }
            editingNote = false;
            bubbleScroll = 0;
            if (layout == Layout.FULL && mode == Mode.VISIBLE_BLURRED) {
                mode = Mode.VISIBLE_FOCUSED;
                releaseCursor();
            }
            return true;
        }
        // Fingerprint — click the header button to open/close the popup for this contact.
        if (headerFpBtnW > 0 && inRect(mx, my, headerFpBtnX, headerFpBtnY, headerFpBtnW, LIST_BTN_H)) {
            com.garletro.peanutschat.thread.Thread t = selectedThread != null
                    ? ClientNetHandlers.store().thread(selectedThread) : null;
            UUID peer = peerOfDm(t);
            if (peer != null) {
                if (peer.equals(fpPopupUuid)) fpPopupUuid = null;
                else {
                    fpPopupUuid = peer;
                    fpPopupAnchorX = headerFpBtnX;
                    fpPopupAnchorY = headerFpBtnY + LIST_BTN_H + 4;
                }
            }
            return true;
        }
        // Any other click in the panel dismisses an open fp popup.
        if (fpPopupUuid != null) fpPopupUuid = null;
        // Note button (NOTE) — edit note for current thread.
        if (selectedThread != null && !pickerMode && !settingsMode
                && inRect(mx, my, noteBtnX, noteBtnY, noteBtnW, LIST_BTN_H)) {
            beginEditNote();
            return true;
        }
        // Hamburger popup (side-layout): single ≡ menu that owns the mode toggles.
        if (layout == Layout.SIDE && miniMenuBtnW > 0
                && inRect(mx, my, miniMenuBtnX, miniMenuBtnY, miniMenuBtnW, LIST_BTN_H)) {
            miniMenuOpen = !miniMenuOpen;
            return true;
        }
        // Back-to-chat button — visible only when a sub-pane or note editing is active in side layout.
        if (layout == Layout.SIDE && miniBackBtnW > 0
                && inRect(mx, my, miniBackBtnX, miniBackBtnY, miniBackBtnW, LIST_BTN_H)) {
            if (editingNote) {
                input.setLength(0); caret = 0; selectionAnchor = 0;
            }
            settingsMode = false; tasksMode = false; bookmarksMode = false;
            membersMode = false;
            editingNote = false; tasksInputFocused = false;
            return true;
        }
        // Header-drag on side layout grabs the panel for repositioning.
        if (layout == Layout.SIDE && button == 0 && my >= panelY && my < panelY + headerH()) {
            draggingPanel = true;
            dragOffX = (int) mx - panelX;
            dragOffY = (int) my - panelY;
            return true;
        }
        // Inline mode toggles (so we can match each button's hit-box to the rect drawn next
        // to its label). Each handler toggles its mode and clears the others.
        if (inRect(mx, my, tasksBtnX, tasksBtnY, tasksBtnW, LIST_BTN_H)) {
            tasksMode = !tasksMode;
            settingsMode = false; pickerMode = false; membersMode = false; bookmarksMode = false;
            tasksInputFocused = false;
            return true;
        }
        if (bookmarksBtnW > 0 && inRect(mx, my, bookmarksBtnX, bookmarksBtnY, bookmarksBtnW, LIST_BTN_H)) {
            bookmarksMode = !bookmarksMode;
            settingsMode = false; tasksMode = false; membersMode = false; pickerMode = false;
            if (bookmarksMode) ensureBookmarksLoaded();
            return true;
        }
        if (membersBtnW > 0 && inRect(mx, my, membersBtnX, membersBtnY, membersBtnW, LIST_BTN_H)) {
            membersMode = !membersMode;
            settingsMode = false; pickerMode = false; tasksMode = false; bookmarksMode = false;
            return true;
        }
        // Members panel: click KICK / LEAVE on a member row to remove that member.
        if (membersMode && selectedThread != null) {
            com.garletro.peanutschat.thread.Thread mt = ClientNetHandlers.store().thread(selectedThread);
            if (mt != null) {
                List<UUID> mems = new ArrayList<>(mt.members());
                UUID me = Minecraft.getInstance().player != null
                        ? Minecraft.getInstance().player.getUUID()
                        : new UUID(0L, 0L);
                UUID adm = mt.creator();
                boolean iAdmin = me.equals(adm);
                // Bounded by both lists in case the member list changed since the last render.
                for (int i = 0; i < mems.size() && i < membersRowYs.length; i++) {
                    UUID u = mems.get(i);
                    int yy = membersRowYs[i];
                    boolean isSelf = u.equals(me);
                    String lbl = isSelf ? "LEAVE" : "KICK";
                    int bw = Minecraft.getInstance().font.width(lbl) + 12;
                    int bx = viewX + viewW - bw - 10;
                    // Non-admins can act only on their own row. The admin can act on any row,
                    // including their own LEAVE.
                    boolean canAct = isSelf || iAdmin;
                    if (canAct && mx >= bx && mx < bx + bw && my >= yy + 1 && my < yy + 17) {
                        try {
                            if (isSelf) ClientChatApi.leaveGroup(selectedThread);
                            else ClientChatApi.removeMember(selectedThread, u);
                        } catch (RuntimeException ex) {
                            PeanutsChatMod.LOGGER.warn("[{}] remove member failed", "peanutschat", ex);
                        }
                        return true;
                    }
                }
            }
        }
        if (inRect(mx, my, settingsBtnX, settingsBtnY, settingsBtnW, LIST_BTN_H)) {
            settingsMode = !settingsMode;
            tasksMode = false; membersMode = false; bookmarksMode = false; pickerMode = false;
            return true;
        }
        if (tasksMode) {
            if (inRect(mx, my, tasksInputX, tasksInputY, tasksInputW, INPUT_H)) {
                tasksInputFocused = true;
                mode = Mode.VISIBLE_FOCUSED;
                releaseCursor();
                return true;
            }
            // Row height and checkbox and delete offsets must match renderTasksPane.
            int rowH = 18;
            List<TasksStore.Task> all = tasksStore.all();
            for (int i = 0; i < all.size(); i++) {
                int ry = tasksListTopY + i * rowH;
                int cbX = viewX + 14, cbY = ry + 3;
                if (mx >= cbX && mx < cbX + 12 && my >= cbY && my < cbY + 12) {
                    tasksStore.toggle(i);
                    return true;
                }
                int dx = viewX + viewW - 20;
                if (mx >= dx - 2 && mx < dx + 12 && my >= ry + 3 && my < ry + rowH) {
                    tasksStore.remove(i);
                    return true;
                }
            }
            // A click in the tasks pane that hits nothing drops focus from the tasks field.
            tasksInputFocused = false;
        }
        if (bookmarksMode) {
            int rowH = 30;
            List<BookmarksStore.Bookmark> all = bookmarksStore.all();
            // The same row and scroll arithmetic as renderBookmarksPane, so clicks map to the rows
            // drawn.
            int maxRows = Math.max(0, (viewY + viewH - 6 - bookmarksListTopY) / rowH);
            for (int row = 0; row < maxRows && row + bookmarksListScroll < all.size(); row++) {
                int i = row + bookmarksListScroll;
                int ry = bookmarksListTopY + row * rowH;
                if (my < ry || my >= ry + rowH - 2) continue;
                // Click on the × (right edge) deletes; otherwise jump to the bookmarked message.
                int dx = viewX + viewW - 20;
                // The delete hit zone is tested before the row jump, so a click on the × doesn't
                // also navigate.
                if (mx >= dx - 2 && mx < dx + 12) {
                    bookmarksStore.remove(i);
                    return true;
                }
                if (mx >= viewX + 8 && mx < viewX + viewW - 8) {
                    jumpToBookmark(all.get(i));
                    return true;
                }
            }
        }
        if (settingsMode) {
            // Toast suppression toggle — clicking anywhere in the row flips it for this session.
            if (mx >= viewX + 8 && mx < viewX + viewW - 8
                    && my >= settingsToastToggleY && my < settingsToastToggleY + 20) {
                settingsSuppressToasts = !settingsSuppressToasts;
                return true;
            }
            // "Reset mini-overlay opacity" button.
            if (mx >= viewX + 8 && mx < viewX + viewW - 8
                    && my >= settingsResetOpacityY && my < settingsResetOpacityY + 20) {
                sideOpacity = 0.85f;
                return true;
            }
            // "Flash taskbar on new DM" toggle.
            if (mx >= viewX + 8 && mx < viewX + viewW - 8
                    && my >= settingsTaskbarFlashY && my < settingsTaskbarFlashY + 20) {
                settingsTaskbarFlash = !settingsTaskbarFlash;
                return true;
            }
            // "Play sound on incoming DM" toggle.
            if (mx >= viewX + 8 && mx < viewX + viewW - 8
                    && my >= settingsSoundOnDmY && my < settingsSoundOnDmY + 20) {
                settingsSoundOnDm = !settingsSoundOnDm;
                return true;
            }
            // "Block group-chat invites" toggle — sent to the server.
            if (mx >= viewX + 8 && mx < viewX + viewW - 8
                    && my >= settingsBlockGroupInvitesY && my < settingsBlockGroupInvitesY + 20) {
                settingsBlockGroupInvites = !settingsBlockGroupInvites;
                // The payload carries both the DM block and the group-invite block, so the current
                // DM block state is re-sent unchanged.
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new com.garletro.peanutschat.net.payload.BlockSettingsPayload(
                                ClientNetHandlers.blockIncoming(), settingsBlockGroupInvites));
                return true;
            }
            // Clickable profile links — open in default browser.
            int lh = Minecraft.getInstance().font.lineHeight + 2;
            if (mx >= viewX + 10 && mx < viewX + viewW - 10
                    && my >= settingsModrinthY && my < settingsModrinthY + lh) {
                openUrl("https://modrinth.com/user/ExampleDev");
                return true;
            }
            if (mx >= viewX + 10 && mx < viewX + viewW - 10
                    && my >= settingsCurseforgeY && my < settingsCurseforgeY + lh) {
                openUrl("https://www.curseforge.com/members/exampledev/projects");
                return true;
            }
        }
        if (layout == Layout.FULL) {
            // New DM button.
            if (inRect(mx, my, newDmBtnX, newDmBtnY, newDmBtnW, LIST_BTN_H)) {
                pickerMode = !pickerMode;
                return true;
            }
            if (inRect(mx, my, archiveToggleBtnX, archiveToggleBtnY, archiveToggleBtnW, LIST_BTN_H)) {
                showArchived = !showArchived;
                return true;
            }
            // Block-DMs toggle.
            if (inRect(mx, my, blockBtnX, blockBtnY, blockBtnW, LIST_BTN_H)) {
                // The local state is updated immediately, and then the server gets both flags.
                boolean next = !ClientNetHandlers.blockIncoming();
                ClientNetHandlers.setBlockIncomingLocal(next);
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new com.garletro.peanutschat.net.payload.BlockSettingsPayload(next, settingsBlockGroupInvites));
                return true;
            }
        }

        // Reply-mode cancel button — click the × next to the "Replying to…" label.
        if (button == 0
                && pendingReplySender != null
                && mx >= replyBarCancelX - 2 && mx < replyBarCancelX + 12
                && my >= replyBarCancelY - 2 && my < replyBarCancelY + 12) {
            clearReplyTarget();
            return true;
        }

        // Paperclip button — open share menu (pick location or held item).
        if (button == 0 && !pickerMode && attachBtnW > 0
                && mx >= attachBtnX && mx < attachBtnX + attachBtnW
                && my >= inputBarY + 2 && my < inputBarY + INPUT_H - 2) {
            shareMenuVisible = true;
            // The share menu opens up and to the left of the paperclip: 95 px left and 30 px up,
            // leaving 28 px for the two 14 px rows.
            shareMenuX = attachBtnX - 95;
            shareMenuY = inputBarY - 30;
            return true;
        }

        // Click on input bar -> focus + place caret at click position; start drag.
        if (button == 0 && !pickerMode && inRect(mx, my, inputBarX, inputBarY, inputBarW, INPUT_H)) {
            mode = Mode.VISIBLE_FOCUSED;
            releaseCursor();
            int idx = inputCaretFromX(mx);
            caret = idx;
            selectionAnchor = idx;
            inputDragging = true;
            // The input screen is opened after the caret is placed. The screen takes its initial
            // text from input, not the caret position.
            openInputScreen();
            return true;
        }

        // SIDE layout has no list or picker, so the remaining handlers don't apply. The click is
        // still consumed.
        if (layout != Layout.FULL) return true;  // mini: rest is noop; mouse grab stays free

        int lx = panelX + 1, lw = listW - 2;
        if (mx >= lx && mx < lx + lw && my >= rowsTop && my < rowsBot) {
            // Rows map straight onto filteredThreadIds() without skipping nulls or the render
            // cut-off. If a thread lookup returns null in render, later rows appear shifted.
            int row = (int) (my - rowsTop) / CONV_ROW_H;
            List<UUID> ids = filteredThreadIds();
            if (row >= 0 && row < ids.size()) {
                UUID id = ids.get(row);
                int rowY = rowsTop + row * CONV_ROW_H;
                int pinX = lx + lw - 36;
                // The pin and archive icon zones are 14 px squares vertically centered in the 36
                // px row, 11 to 25.
                if (mx >= pinX && mx < pinX + 14 && my >= rowY + 11 && my < rowY + 25) {
                    boolean nowPinned = !ClientNetHandlers.store().isPinned(id);
                    ClientNetHandlers.store().setPinned(id, nowPinned);
                    ClientNetHandlers.persist();
                    return true;
                }
                int archX = lx + lw - 18;
                if (mx >= archX && mx < archX + 14 && my >= rowY + 11 && my < rowY + 25) {
                    boolean nowArchived = !ClientNetHandlers.store().isArchived(id);
                    ClientNetHandlers.store().setArchived(id, nowArchived);
                    ClientNetHandlers.persist();
                    // Archiving the open thread deselects it, since it no longer appears in the
                    // active list.
                    if (nowArchived && id.equals(selectedThread)) selectedThread = null;
                    return true;
                }
                selectedThread = id;
                pickerMode = false;
                bubbleScroll = 0;
                ClientNetHandlers.clearUnread(id);
                return true;
            }
        }

        if (pickerMode) {
            if (inRect(mx, my, pickerCreateBtnX, pickerCreateBtnY, pickerCreateBtnW, LIST_BTN_H)) {
                createFromPicker();
                return true;
            }
            int rowH = 20;
            List<UUID> peers = pickerCandidates();
            for (int i = 0; i < peers.size(); i++) {
                // Picker rows are 20 px starting 8 px into the view, matching renderPicker. The
                // fingerprint and block icons are tested before the row toggle.
                int ry = viewY + 8 + i * rowH;
                int blockIconX = viewX + viewW - 24;
                // Fingerprint-reveal button (sits left of the block icon).
                int fpBtnX = blockIconX - 20;
                if (mx >= fpBtnX && mx < fpBtnX + 16
                        && my >= ry + 2 && my < ry + 18) {
                    UUID u = peers.get(i);
                    if (u.equals(fpPopupUuid)) fpPopupUuid = null;
                    else { fpPopupUuid = u; fpPopupAnchorX = fpBtnX - 4; fpPopupAnchorY = ry + 20; }
                    return true;
                }
                // Block icon — click toggles block.
                if (mx >= blockIconX && mx < blockIconX + 16
                        && my >= ry + 2 && my < ry + 18) {
                    UUID u = peers.get(i);
                    boolean nowBlocked = !ClientNetHandlers.isUserBlocked(u);
                    net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                            new com.garletro.peanutschat.net.payload.BlockUserPayload(u, nowBlocked));
                    return true;
                }
                // Row click: toggle multi-select (blocked rows don't toggle).
                if (mx >= viewX + 4 && mx < blockIconX - 4
                        && my >= ry && my < ry + rowH) {
                    UUID u = peers.get(i);
                    // Blocked players can't be added to a DM or group. The click is swallowed.
                    if (ClientNetHandlers.isUserBlocked(u)) return true; // no-op on blocked rows
                    if (pickerSelected.contains(u)) pickerSelected.remove(u);
                    else pickerSelected.add(u);
                    return true;
                }
            }
        }
        return true;
    }

    /** "Start" / "Create" button click — DM if 1 selected, Group if 2+. */
    private void createFromPicker() {
        if (pickerSelected.isEmpty()) return;
        try {
            UUID tid;
            if (pickerSelected.size() == 1) {
                tid = ClientChatApi.createDmWith(pickerSelected.iterator().next());
            } else {
                tid = ClientChatApi.createGroupWith(new ArrayList<>(pickerSelected));
            }
            selectedThread = tid;
            pickerMode = false;
            pickerSelected.clear();
        } catch (RuntimeException e) {
            PeanutsChatMod.LOGGER.warn("[{}] create from picker failed", "peanutschat", e);
        }
    }

    /**
     * Drag continuation, called on every mouse drag. Only one drag is active at a time, in the
     * priority order below. Returns false when nothing is dragging, so hover moves pass through.
     */
    public boolean handleMouseMove(double mx, double my) {
        if (draggingPanel) {
            Minecraft mc = Minecraft.getInstance();
            int sw = mc.getWindow().getGuiScaledWidth();
            int sh = mc.getWindow().getGuiScaledHeight();
            // The drag offset keeps the grab point under the cursor. The result is clamped so the
            // panel stays fully on screen.
            sidePanelX = Math.max(0, Math.min((int) mx - dragOffX, sw - panelW));
            sidePanelY = Math.max(0, Math.min((int) my - dragOffY, sh - panelH));
            return true;
        }
        if (draggingOpacity) {
            setOpacityFromX(mx);
            return true;
        }
        if (inputDragging) {
            caret = inputCaretFromX(mx);
            return true;
        }
        if (bubbleScrollDragging) {
            updateBubbleScrollFromY(my);
            return true;
        }
        if (bubbleSelecting && bubbleSelSender != null) {
            for (BubbleHit b : lastBubbleHits) {
                // Extends the selection only within the bubble where it started. If that bubble
                // has scrolled off-screen, the move is consumed without change.
                if (b.sender.equals(bubbleSelSender) && b.seq == bubbleSelSeq) {
                    int idx = charIndexAt(b, mx, my);
                    if (idx >= 0) bubbleSelEnd = idx;
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Any release ends every drag. The bubble selection range itself is kept for copying.
     */
    public void handleMouseRelease() {
        draggingPanel = false;
        draggingOpacity = false;
        inputDragging = false;
        bubbleSelecting = false;
        bubbleScrollDragging = false;
    }

    /**
     * Converts a Y on the scrollbar track to a scroll offset. The thumb centre follows the cursor,
     * and frac 0 (top) means fully scrolled up, so the value is inverted. Example: maxScroll 400
     * and frac 0.25 gives bubbleScroll 300.
     */
    private void updateBubbleScrollFromY(double my) {
        if (lastMaxScroll <= 0 || bubbleScrollbarH <= 0) return;
        int trackTop = viewY + 4;
        int trackBot = viewY + viewH - 4;
        int trackH = trackBot - trackTop;
        int travel = trackH - bubbleScrollbarH;
        if (travel <= 0) return;
        double frac = (my - trackTop - bubbleScrollbarH / 2.0) / travel;
        frac = Math.max(0, Math.min(1, frac));
        bubbleScroll = (int) ((1.0 - frac) * lastMaxScroll);
    }

    /** Map a click/drag X coordinate inside the input bar to a caret index. */
    private int inputCaretFromX(double mx) {
        Font f = Minecraft.getInstance().font;
        String s = input.toString();
        int rel = (int) (mx - inputBarX - 6);
        if (rel <= 0) return 0;
        int prev = 0;
        for (int i = 1; i <= s.length(); i++) {
            int w = f.width(s.substring(0, i));
            // Rounds to whichever boundary is closer. Ties go to the right-hand index.
            if (w >= rel) return rel - prev < w - rel ? i - 1 : i;
            prev = w;
        }
        return s.length();
    }

    public boolean handleMouseScroll(double mx, double my, double dy) {
        if (mode == Mode.HIDDEN) return false;
        // Mini-overlay only: wheel over the opacity slider adjusts opacity.
        if (layout == Layout.SIDE
                && opacitySliderW > 0
                && my >= opacitySliderY - 4 && my < opacitySliderY + 10
                && mx >= opacitySliderX && mx < opacitySliderX + opacitySliderW) {
            // Each wheel notch changes opacity by 5 %, regardless of the wheel delta's magnitude.
            sideOpacity = clamp01(sideOpacity + (float) (Math.signum(dy) * 0.05));
            return true;
        }
        if (mx >= viewX && mx < viewX + viewW && my >= viewY && my < viewY + viewH) {
            if (bookmarksMode) {
                // The bookmarks pane scrolls by rows, not pixels. The upper bound is clamped in
                // render.
                bookmarksListScroll = Math.max(0, bookmarksListScroll - (int) Math.signum(dy));
                return true;
            }
            // Wheel up (dy > 0) raises bubbleScroll, which moves toward older messages, 24 px per
            // notch.
            int step = (int) Math.signum(dy) * 24;
            bubbleScroll = Math.max(0, Math.min(lastMaxScroll, bubbleScroll + step));
            return true;
        }
        // Over the panel the scroll is consumed even if nothing scrolled, so the game's hotbar
        // doesn't change.
        return mx >= panelX && mx < panelX + panelW && my >= panelY && my < panelY + panelH;
    }

    /**
     * Loads the existing note into the shared input buffer. sendCurrent() saves it on Enter
     * instead of sending a message.
     */
    private void beginEditNote() {
        if (selectedThread == null) return;
        editingNote = true;
        input.setLength(0);
        input.append(ClientNetHandlers.store().note(selectedThread));
        caret = input.length();
        mode = Mode.VISIBLE_FOCUSED;
        releaseCursor();
    }

    /** Start a reply to the given message. Prepends a reply header to the next send. */
    private void setReplyTarget(UUID sender, long seq, String fullText) {
        pendingReplySender = sender;
        pendingReplySeq = seq;
        // Short preview — strip reply header if the message itself was a reply.
        String stripped = fullText;
        // Only the first line is dropped when the quoted message is itself a reply; this does not
        // validate the header.
        if (stripped.startsWith("[PCREPLY]")) {
            int nl = stripped.indexOf('\n');
            stripped = nl >= 0 ? stripped.substring(nl + 1) : stripped;
        }
        // Previews over 40 chars keep 37 plus an ellipsis, so a 50-char message shows as 37 chars
        // and "…".
        pendingReplyPreview = stripped.length() > 40 ? stripped.substring(0, 37) + "…" : stripped;
        mode = Mode.VISIBLE_FOCUSED;
        releaseCursor();
    }

    private void clearReplyTarget() {
        pendingReplySender = null;
        pendingReplySeq = 0;
        pendingReplyPreview = null;
    }

    /** Look up an earlier message by (sender, seq) in the current thread for display. */
    private String lookupReplyPreview(ReplyHeader h, UUID currentBubbleSender) {
        if (selectedThread == null) return "(replied message)";
        for (ThreadStore.Entry ent : ClientNetHandlers.store().history(selectedThread)) {
            if (ent.sender().equals(h.sender) && ent.seq() == h.seq) {
                String body = ent.plaintext();
                // Strip nested reply header if present.
                ReplyHeader nested = parseReply(body);
                if (nested != null) body = nested.body;
                String who = displayName(ent.sender());
                String preview = body.length() > 40 ? body.substring(0, 37) + "…" : body;
                return who + ": " + preview;
            }
        }
        return displayName(h.sender) + ": (message unavailable)";
    }

    private record ReplyHeader(UUID sender, long seq, String body) {}

    /**
     * Format: "[PCREPLY]<uuid>:<seq>\n<body>". Returns null for any malformed header, such as a
     * missing newline or colon or a bad UUID or number, so the text is then shown raw.
     */
    private static ReplyHeader parseReply(String s) {
        if (s == null || !s.startsWith("[PCREPLY]")) return null;
        int nl = s.indexOf('\n');
        if (nl < 0) return null;
        try {
            String head = s.substring("[PCREPLY]".length(), nl);
            int colon = head.indexOf(':');
            if (colon < 0) return null;
            UUID u = UUID.fromString(head.substring(0, colon));
            long seq = Long.parseLong(head.substring(colon + 1));
            return new ReplyHeader(u, seq, s.substring(nl + 1));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Build + sign the canonical unsend payload and send it. */
    private void sendUnsend(UUID threadId, long seq) {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing without a player, since the signing identity is looked up by the player's
        // UUID.
        if (mc.player == null) return;
        Identity id = ClientIdentity.forPlayer(mc.player.getUUID());
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate("peanutschat-unsend-v1".getBytes().length + 16 + 8);
        b.put("peanutschat-unsend-v1".getBytes());
        b.putLong(threadId.getMostSignificantBits());
        b.putLong(threadId.getLeastSignificantBits());
        b.putLong(seq);
        byte[] sig = Signing.sign(id.ed25519Private(), b.array());
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new UnsendMessagePayload(threadId, seq, sig));
    }

    /** Send the player's current position as a [PCWAY] waypoint message. */
    private void sendCurrentLocation() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || selectedThread == null) return;
        // Floor rather than a cast, so negative coordinates round down: -0.5 becomes -1, not 0.
        int x = (int) Math.floor(mc.player.getX());
        int y = (int) Math.floor(mc.player.getY());
        int z = (int) Math.floor(mc.player.getZ());
        String dim = mc.player.level().dimension().identifier().toString();
        // Format read back by parseWaypoint: "[PCWAY]x,y,z,dim".
        String text = "[PCWAY]" + x + "," + y + "," + z + "," + dim;
        try {
            ClientChatApi.send(selectedThread, text);
            input.setLength(0);
            caret = 0;
            selectionAnchor = 0;
        } catch (RuntimeException e) {
            PeanutsChatMod.LOGGER.warn("[{}] share location failed", "peanutschat", e);
        }
    }

    private record Waypoint(int x, int y, int z, String dim) {}

    /** Parse a "[PCWAY]x,y,z,dimension" message; null if it isn't one. */
    private static Waypoint parseWaypoint(String s) {
        if (s == null || !s.startsWith("[PCWAY]")) return null;
        try {
            // Splits into at most 4 parts, so any commas after the third stay in the dimension
            // part.
            String[] parts = s.substring("[PCWAY]".length()).split(",", 4);
            if (parts.length != 4) return null;
            return new Waypoint(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), parts[3]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Encode the main-hand ItemStack to a reserved message and send. */
    private void sendMainHandAttachment() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null || selectedThread == null) return;
        ItemStack stack = mc.player.getMainHandItem();
        // An empty hand sends nothing but still clears the input, so a typed "/attach" doesn't
        // linger.
        if (stack.isEmpty()) {
            input.setLength(0);
            caret = 0;
            selectionAnchor = 0;
            return;
        }
        String encoded = ItemAttach.encode(stack, mc.getConnection().registryAccess());
        try {
            ClientChatApi.send(selectedThread, encoded);
            input.setLength(0);
            caret = 0;
            selectionAnchor = 0;
        } catch (RuntimeException e) {
            PeanutsChatMod.LOGGER.warn("[{}] item attach send failed", "peanutschat", e);
        }
    }

    /**
     * Enter and submit handler. Note editing takes precedence, then the /note and /attach
     * commands, then a normal send with an optional reply header. The input is cleared only on
     * success; a failed send keeps the text.
     */
    private void sendCurrent() {
        if (selectedThread == null) return;
        if (editingNote) {
            // An empty note is saved as "", which the list treats as no note.
            String note = input.toString().trim();
            ClientNetHandlers.store().setNote(selectedThread, note);
            ClientNetHandlers.persist();
            input.setLength(0);
            caret = 0;
            selectionAnchor = 0;
            editingNote = false;
            return;
        }
        String text = input.toString().trim();
        if (text.isEmpty()) return;
        // Slash-commands for quick features.
        if (text.equals("/note") || text.startsWith("/note ")) {
            // "/note" alone clears the note. "/note text" stores everything after the first 6
            // chars, trimmed.
            String note = text.length() <= 5 ? "" : text.substring(6).trim();
            ClientNetHandlers.store().setNote(selectedThread, note);
            ClientNetHandlers.persist();
            input.setLength(0); caret = 0; selectionAnchor = 0;
            return;
        }
        if (text.equals("/attach")) {
            sendMainHandAttachment();
            return;
        }
        // If a reply target is pending, prepend the [PCREPLY] header so the bubble can
        // render a quoted preview.
        String payload = text;
        if (pendingReplySender != null) {
            payload = "[PCREPLY]" + pendingReplySender + ":" + pendingReplySeq + "\n" + text;
            // The reply target is cleared before the send, so a failed send loses the reply header
            // but keeps the text.
            clearReplyTarget();
        }
        try {
            ClientChatApi.send(selectedThread, payload);
            input.setLength(0);
            caret = 0;
            selectionAnchor = 0;
        } catch (RuntimeException e) {
            PeanutsChatMod.LOGGER.warn("[{}] send failed", "peanutschat", e);
        }
    }

    private void startDmWith(UUID peer) {
        try {
            selectedThread = ClientChatApi.createDmWith(peer);
            pickerMode = false;
        } catch (RuntimeException e) {
            PeanutsChatMod.LOGGER.warn("[{}] create DM failed", "peanutschat", e);
        }
    }

    /**
     * All known directory entries except oneself, sorted case-insensitively by display name. The
     * picker render and its click handler both call this, so the row order is the same in both.
     */
    private List<UUID> pickerCandidates() {
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        List<UUID> list = new ArrayList<>();
        for (java.util.Map.Entry<UUID, PubkeyDirectoryEntry> e : ClientNetHandlers.directorySnapshot().entrySet()) {
            if (!e.getKey().equals(me)) list.add(e.getKey());
        }
        list.sort((a, b) -> displayName(a).compareToIgnoreCase(displayName(b)));
        return list;
    }

    // ---- Render ----

    public void extractRenderState(GuiGraphicsExtractor gui, DeltaTracker delta) {
        if (mode == Mode.HIDDEN) return;
        // Bubble hit boxes are rebuilt only while the bubble view is drawn, so a pane or the picker
        // in its place leaves none behind to catch clicks.
        lastBubbleHits.clear();
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        if (layout == Layout.SIDE) {
            // Compact panel anchored to the right edge — user can drag it via the header
            // to reposition.
            panelW = Math.min(260, sw - 16);
            panelH = Math.min(Math.max(220, sh * 6 / 10), sh - 16);
            listW = 0;
            // Default anchor = right edge / vertically centered. User drag overrides via
            // sidePanelX/Y (clamped to screen bounds so the panel can't go off-screen).
            if (sidePanelX != Integer.MIN_VALUE) {
                panelX = Math.max(0, Math.min(sidePanelX, sw - panelW));
                panelY = Math.max(0, Math.min(sidePanelY, sh - panelH));
            } else {
                panelX = sw - panelW - 8;
                panelY = (sh - panelH) / 2;
            }
        } else {
            // FULL size: the screen minus a 20 px margin, clamped between 280×200 and 600×360. The
            // list takes a quarter of the width, at least 120 px.
            panelW = Math.max(PANEL_MIN_W, Math.min(PANEL_MAX_W, sw - 20));
            panelH = Math.max(PANEL_MIN_H, Math.min(PANEL_MAX_H, sh - 20));
            listW = Math.max(120, panelW / 4);
            panelX = (sw - panelW) / 2;
            panelY = (sh - panelH) / 2;
        }

        // Mouse position in GUI-scaled coords.
        int mx = (int) (mc.mouseHandler.xpos() * sw / mc.getWindow().getScreenWidth());
        int my = (int) (mc.mouseHandler.ypos() * sh / mc.getWindow().getScreenHeight());

        // Focused = a little dim everywhere so the eye is drawn to the panel.
        if (mode == Mode.VISIBLE_FOCUSED) {
            gui.fill(0, 0, sw, sh, 0x60000000);
        }

        // Panel body + border — alpha-multiplied by sideOpacity in SIDE layout.
        fillRounded(gui, panelX, panelY, panelX + panelW, panelY + panelH, faded(COLOR_BG));
        outlineRounded(gui, panelX, panelY, panelW, panelH, faded(COLOR_BORDER));

        // Header title.
        com.garletro.peanutschat.thread.Thread t = selectedThread != null
                ? ClientNetHandlers.store().thread(selectedThread) : null;
        String headerText = pickerMode ? "New DM — pick a player"
                : (t == null ? "PeanutsChat" : threadDisplayName(t));
        int headerX = panelX + (layout == Layout.FULL ? (listW + GUTTER + 4) : 28);
        gui.text(mc.font, headerText, headerX, panelY + (headerH() - mc.font.lineHeight) / 2 + 1, faded(COLOR_TEXT), false);

        // Close (✕) — always visible at the far-right of header.
        int buttonRowY = panelY + 3;
        closeBtnW = 18;
        closeBtnX = panelX + panelW - closeBtnW - 4;
        closeBtnY = buttonRowY;
        boolean closeHov = inRect(mx, my, closeBtnX, closeBtnY, closeBtnW, LIST_BTN_H);
        fillRounded(gui, closeBtnX, closeBtnY, closeBtnX + closeBtnW, closeBtnY + LIST_BTN_H,
                         faded(closeHov ? 0xFFAA3030 : COLOR_BTN_BG));
        gui.blitSprite(RenderPipelines.GUI_TEXTURED, ICON_CLOSE,
                       closeBtnX + (closeBtnW - 16) / 2, closeBtnY + 1, 16, 16);

        // FULL vs SIDE toggle — always visible so user can flip back to wide mode.
        layoutToggleW = 44;
        layoutToggleX = closeBtnX - layoutToggleW - 4;
        layoutToggleY = buttonRowY;
        boolean toggleHov = inRect(mx, my, layoutToggleX, layoutToggleY, layoutToggleW, LIST_BTN_H);
        fillRounded(gui, layoutToggleX, layoutToggleY, layoutToggleX + layoutToggleW, layoutToggleY + LIST_BTN_H,
                         faded(toggleHov ? COLOR_BTN_HOV : COLOR_BTN_BG));
        String toggleLabel = layout == Layout.FULL ? "MINI" : "WIDE";
        int lblX = layoutToggleX + (layoutToggleW - mc.font.width(toggleLabel)) / 2;
        gui.text(mc.font, toggleLabel, lblX, layoutToggleY + 5, faded(COLOR_TEXT), false);

        // Fingerprint reveal button — right after the title (left edge in SIDE), DMs only.
        headerFpBtnW = 0;
        if (selectedThread != null && !pickerMode && !settingsMode && t != null) {
            UUID peer = peerOfDm(t);
            if (peer != null) {
                headerFpBtnW = LIST_BTN_H;
                headerFpBtnX = layout == Layout.SIDE
                        ? panelX + GUTTER
                        : headerX + mc.font.width(headerText) + 8;
                headerFpBtnY = buttonRowY;
                boolean popped = peer.equals(fpPopupUuid);
                boolean fpHov = inRect(mx, my, headerFpBtnX, headerFpBtnY, headerFpBtnW, LIST_BTN_H);
                fillRounded(gui, headerFpBtnX, headerFpBtnY, headerFpBtnX + headerFpBtnW, headerFpBtnY + LIST_BTN_H,
                        popped || fpHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
                gui.blitSprite(RenderPipelines.GUI_TEXTURED, ICON_FP_REVEAL,
                        headerFpBtnX + (headerFpBtnW - 16) / 2,
                        headerFpBtnY + 1, 16, 16);
            }
        }

        // NOTE (per-thread quick note) — inline on full-layout headers only.
        // In SIDE mode the note gets folded into the ≡ hamburger to avoid overlap.
        if (selectedThread != null && !pickerMode && !settingsMode && layout == Layout.FULL) {
            noteBtnW = 44;
            noteBtnX = layoutToggleX - noteBtnW - 4;
            noteBtnY = buttonRowY;
            boolean noteHov = inRect(mx, my, noteBtnX, noteBtnY, noteBtnW, LIST_BTN_H);
            fillRounded(gui, noteBtnX, noteBtnY, noteBtnX + noteBtnW, noteBtnY + LIST_BTN_H,
                             noteHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
            String noteLabel = "NOTE";
            int nlx = noteBtnX + (noteBtnW - mc.font.width(noteLabel)) / 2;
            gui.text(mc.font, noteLabel, nlx, noteBtnY + 5, COLOR_TEXT, false);
        } else noteBtnW = 0;

        // MEMBERS — visible in FULL layout only for group threads.
        membersBtnW = 0;
        if (layout == Layout.FULL && selectedThread != null && !pickerMode && !settingsMode && t != null
                && t.type() == com.garletro.peanutschat.thread.Thread.Type.GROUP) {
            membersBtnW = 60;
            // Header buttons are laid out right to left, each placed left of the nearest visible
            // button. Each must be computed after the one to its right.
            membersBtnX = (noteBtnW > 0 ? noteBtnX : layoutToggleX) - membersBtnW - 4;
            membersBtnY = buttonRowY;
            boolean mHov = inRect(mx, my, membersBtnX, membersBtnY, membersBtnW, LIST_BTN_H);
            fillRounded(gui, membersBtnX, membersBtnY, membersBtnX + membersBtnW, membersBtnY + LIST_BTN_H,
                    membersMode || mHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
            String mLbl = membersMode ? "BACK" : "MEMBERS";
            int mlx = membersBtnX + (membersBtnW - mc.font.width(mLbl)) / 2;
            gui.text(mc.font, mLbl, mlx, membersBtnY + 5, COLOR_TEXT, false);
        }

        // TASKS — slim-in by the same right-anchored row.
        tasksBtnW = 0;
        if (layout == Layout.FULL) {
            tasksBtnW = 50;
            tasksBtnX = (membersBtnW > 0 ? membersBtnX : (noteBtnW > 0 ? noteBtnX : layoutToggleX)) - tasksBtnW - 4;
            tasksBtnY = buttonRowY;
            boolean tasksHov = inRect(mx, my, tasksBtnX, tasksBtnY, tasksBtnW, LIST_BTN_H);
            fillRounded(gui, tasksBtnX, tasksBtnY, tasksBtnX + tasksBtnW, tasksBtnY + LIST_BTN_H,
                    tasksMode || tasksHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
            String tLbl = tasksMode ? "BACK" : "TASKS";
            int tlx = tasksBtnX + (tasksBtnW - mc.font.width(tLbl)) / 2;
            gui.text(mc.font, tLbl, tlx, tasksBtnY + 5, COLOR_TEXT, false);
        }

        // Bookmarks icon button — sits to the left of TASKS.
        bookmarksBtnW = 0;
        if (layout == Layout.FULL) {
            bookmarksBtnW = 22;
            bookmarksBtnX = (tasksBtnW > 0 ? tasksBtnX
                           : membersBtnW > 0 ? membersBtnX
                           : noteBtnW > 0 ? noteBtnX : layoutToggleX) - bookmarksBtnW - 4;
            bookmarksBtnY = buttonRowY;
            boolean bmHov = inRect(mx, my, bookmarksBtnX, bookmarksBtnY, bookmarksBtnW, LIST_BTN_H);
            fillRounded(gui, bookmarksBtnX, bookmarksBtnY,
                    bookmarksBtnX + bookmarksBtnW, bookmarksBtnY + LIST_BTN_H,
                    bookmarksMode || bmHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
            gui.blitSprite(RenderPipelines.GUI_TEXTURED, ICON_PIN_ON,
                    bookmarksBtnX + 3, bookmarksBtnY + 1, 16, 16);
        }

        // Settings button — always on the far-left of the right-anchored header row.
        settingsBtnW = 0;
        if (layout == Layout.FULL) {
            settingsBtnW = 60;
            settingsBtnX = (bookmarksBtnW > 0 ? bookmarksBtnX
                          : tasksBtnW > 0 ? tasksBtnX
                          : membersBtnW > 0 ? membersBtnX
                          : layoutToggleX) - settingsBtnW - 4;
            settingsBtnY = buttonRowY;
            boolean setHov = inRect(mx, my, settingsBtnX, settingsBtnY, settingsBtnW, LIST_BTN_H);
            fillRounded(gui, settingsBtnX, settingsBtnY, settingsBtnX + settingsBtnW, settingsBtnY + LIST_BTN_H,
                    setHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
            String sLbl = settingsMode ? "BACK" : "SETTINGS";
            int slx = settingsBtnX + (settingsBtnW - mc.font.width(sLbl)) / 2;
            gui.text(mc.font, sLbl, slx, settingsBtnY + 5, COLOR_TEXT, false);
        }

        // Mini-overlay composite menu — single ≡ button holding the mode toggles.
        miniMenuBtnW = 0;
        if (layout == Layout.SIDE) {
            miniMenuBtnW = 22;
            miniMenuBtnX = layoutToggleX - miniMenuBtnW - 4;
            miniMenuBtnY = buttonRowY;
            boolean hHov = inRect(mx, my, miniMenuBtnX, miniMenuBtnY, miniMenuBtnW, LIST_BTN_H);
            fillRounded(gui, miniMenuBtnX, miniMenuBtnY, miniMenuBtnX + miniMenuBtnW, miniMenuBtnY + LIST_BTN_H,
                    faded(miniMenuOpen || hHov ? COLOR_BTN_HOV : COLOR_BTN_BG));
            int hx = miniMenuBtnX + (miniMenuBtnW - mc.font.width("≡")) / 2;
            gui.text(mc.font, "≡", hx, miniMenuBtnY + 5, faded(COLOR_TEXT), false);
        }
        miniBackBtnW = 0;
        // Shows whenever any sub-pane or note editing is active in SIDE layout. It is placed left
        // of the hamburger, so it depends on miniMenuBtnX from the block above.
        if (layout == Layout.SIDE && (settingsMode || tasksMode || bookmarksMode
                || membersMode || editingNote)) {
            String lbl = "← Chat";
            miniBackBtnW = mc.font.width(lbl) + 10;
            miniBackBtnX = miniMenuBtnX - miniBackBtnW - 4;
            miniBackBtnY = buttonRowY;
            boolean bHov = inRect(mx, my, miniBackBtnX, miniBackBtnY, miniBackBtnW, LIST_BTN_H);
            fillRounded(gui, miniBackBtnX, miniBackBtnY,
                    miniBackBtnX + miniBackBtnW, miniBackBtnY + LIST_BTN_H,
                    faded(bHov ? COLOR_BTN_HOV : COLOR_BTN_BG));
            gui.text(mc.font, lbl, miniBackBtnX + 5, miniBackBtnY + 5, faded(COLOR_TEXT), false);
        }

        // Body — mini uses the full body rect; full uses list + view.
        if (layout == Layout.FULL) {
            opacitySliderW = 0; // slider only in mini mode
            renderConversationList(gui, mc.font, mx, my);
            if (settingsMode) renderSettings(gui, mc.font, mx, my);
            else if (tasksMode) renderTasksPane(gui, mc.font, mx, my);
            else if (bookmarksMode) renderBookmarksPane(gui, mc.font, mx, my);
            else if (membersMode) renderMembersPane(gui, mc.font, mx, my);
            else if (pickerMode) renderPicker(gui, mc.font);
            else { renderBubbleView(gui, mc.font); renderTypingIndicator(gui, mc.font); renderInputBar(gui, mc.font); }
        } else {
            renderOpacitySlider(gui, mc.font);            // opacity slider sits on top, outside the body
            renderSideAvatarStrip(gui, mx, my);
            if (settingsMode) renderSettings(gui, mc.font, mx, my);
            else if (tasksMode) renderTasksPane(gui, mc.font, mx, my);
            else if (bookmarksMode) renderBookmarksPane(gui, mc.font, mx, my);
            else if (membersMode) renderMembersPane(gui, mc.font, mx, my);
            else { renderBubbleView(gui, mc.font); renderTypingIndicator(gui, mc.font); renderInputBar(gui, mc.font); }
        }

        // "PeanutsChat" credit in the top-left corner — only in FULL mode; SIDE has no
        // free space so we skip it.
        if (layout == Layout.FULL) {
            gui.text(mc.font, "PeanutsChat", panelX + 6, panelY + 6, 0x60B8C8FF, false);
        }

        // Context menu on top of everything else.
        if (ctxMenuVisible) {
            renderContextMenu(gui, mc.font);
        }

        // Bubble right-click context menu — Copy / Reply / Bookmark / Report / Unsend.
        if (bubbleCtxMenuVisible) {
            UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
            boolean isOwn = me.equals(bubbleCtxMenuSender);
            boolean canUnsend = isOwn && System.currentTimeMillis() - bubbleCtxMenuTs <= UNSEND_WINDOW_MS;
            boolean canReport = !isOwn;
            int w = 110, ih = 14;
            int items = 3 + (canReport ? 1 : 0) + (canUnsend ? 1 : 0);
            gui.fill(bubbleCtxMenuX, bubbleCtxMenuY, bubbleCtxMenuX + w,
                    bubbleCtxMenuY + ih * items, 0xF01A1A22);
            outline(gui, bubbleCtxMenuX, bubbleCtxMenuY, w, ih * items, COLOR_BORDER);
            int row = 0;
            gui.text(mc.font, "Copy message", bubbleCtxMenuX + 6, bubbleCtxMenuY + row * ih + 3, COLOR_TEXT, false);
            row++;
            gui.text(mc.font, "Reply", bubbleCtxMenuX + 6, bubbleCtxMenuY + row * ih + 3, COLOR_TEXT_NAME, false);
            row++;
            gui.text(mc.font, "Bookmark", bubbleCtxMenuX + 6, bubbleCtxMenuY + row * ih + 3, 0xFFE3B341, false);
            row++;
            if (canReport) {
                gui.text(mc.font, "Report", bubbleCtxMenuX + 6, bubbleCtxMenuY + row * ih + 3, 0xFFFF8080, false);
                row++;
            }
            if (canUnsend) {
                gui.text(mc.font, "Unsend", bubbleCtxMenuX + 6, bubbleCtxMenuY + row * ih + 3, 0xFFFFB060, false);
            }
        }

        // Fingerprint popup — on-top so it draws over panel/list/bubble content.
        if (fpPopupUuid != null) renderFingerprintPopup(gui, mc.font);

        // Deferred tooltip (avatar-strip hover) — drawn last so panel border can't clip it.
        if (pendingTooltipText != null) {
            drawTooltip(gui, mc.font, pendingTooltipText, pendingTooltipX, pendingTooltipY);
        }
        // Rich item tooltip — rendered manually from the HUD overlay as a hover-only
        // multi-line box.
        if (pendingItemTooltip != null) {
            drawMultiLineTooltip(gui, mc.font, pendingItemTooltip, pendingItemTooltipX, pendingItemTooltipY);
            // The item tooltip is set during the bubble pass and consumed here each frame, so it
            // shows only while hovering. The plain tooltip is reset by renderSideAvatarStrip
            // instead.
            pendingItemTooltip = null;
        }

        // Mini-overlay hamburger popup — last so it sits above panel body + header.
        if (miniMenuOpen && layout == Layout.SIDE) {
            // Labels and order must match the action list in handleMouseClick.
            List<String> items = new ArrayList<>();
            items.add(settingsMode ? "Back to chat" : "Settings");
            items.add(editingNote ? "Cancel note" : "Edit note");
            items.add(tasksMode ? "Back to chat" : "Tasks");
            items.add(bookmarksMode ? "Back to chat" : "Bookmarks");
            com.garletro.peanutschat.thread.Thread tt = selectedThread != null
                    ? ClientNetHandlers.store().thread(selectedThread) : null;
            if (tt != null && tt.type() == com.garletro.peanutschat.thread.Thread.Type.GROUP) {
                items.add(membersMode ? "Back to chat" : "Members");
            }
            int w = 120, ih = 14;
            miniMenuPopupW = w;
            miniMenuPopupH = ih * items.size();
            // Right-aligned to the hamburger button and opening downward.
            miniMenuPopupX = miniMenuBtnX + miniMenuBtnW - w;
            miniMenuPopupY = miniMenuBtnY + LIST_BTN_H + 2;
            gui.fill(miniMenuPopupX, miniMenuPopupY,
                    miniMenuPopupX + miniMenuPopupW, miniMenuPopupY + miniMenuPopupH,
                    0xF01A1A22);
            outline(gui, miniMenuPopupX, miniMenuPopupY, miniMenuPopupW, miniMenuPopupH, COLOR_BORDER);
            for (int i = 0; i < items.size(); i++) {
                gui.text(mc.font, items.get(i), miniMenuPopupX + 6,
                        miniMenuPopupY + i * ih + 3, COLOR_TEXT, false);
            }
        }

        if (shareMenuVisible) {
            int mw = 110, ih = 14;
            int items = 2;
            gui.fill(shareMenuX, shareMenuY, shareMenuX + mw, shareMenuY + ih * items, 0xF01A1A22);
            outline(gui, shareMenuX, shareMenuY, mw, ih * items, COLOR_BORDER);
            gui.text(mc.font, "📍 Share location", shareMenuX + 6, shareMenuY + 3, COLOR_TEXT, false);
            // Reflects the held item live. Picking the second row with an empty hand only clears
            // the input.
            String handLbl = mc.player != null && !mc.player.getMainHandItem().isEmpty()
                    ? "📦 Share held item" : "(no held item)";
            int handColor = mc.player != null && !mc.player.getMainHandItem().isEmpty() ? COLOR_TEXT : COLOR_TEXT_DIM;
            gui.text(mc.font, handLbl, shareMenuX + 6, shareMenuY + ih + 3, handColor, false);
        }
    }

    /** Drop any selection, reply target or open bubble menu pointing at an unsent message. */
    public void onMessageUnsent(UUID sender, long seq) {
        if (sender.equals(bubbleSelSender) && seq == bubbleSelSeq) {
            bubbleSelSender = null;
            bubbleSelStart = 0;
            bubbleSelEnd = 0;
        }
        if (sender.equals(pendingReplySender) && seq == pendingReplySeq) {
            clearReplyTarget();
        }
        if (bubbleCtxMenuVisible && sender.equals(bubbleCtxMenuSender) && seq == bubbleCtxMenuSeq) {
            bubbleCtxMenuVisible = false;
        }
    }

    /** The other member of a DM thread, or null for groups / missing threads. */
    private UUID peerOfDm(com.garletro.peanutschat.thread.Thread t) {
        // Returns the first member who isn't the local player. With no player loaded, "me" is
        // null, so the first member is returned.
        if (t == null || t.type() != com.garletro.peanutschat.thread.Thread.Type.DM) return null;
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : null;
        for (UUID m : t.members()) {
            if (!m.equals(me)) return m;
        }
        return null;
    }

    /** Popup showing a contact's fingerprint words, clamped to the screen. */
    private void renderFingerprintPopup(GuiGraphicsExtractor gui, Font font) {
        // If the directory no longer has the contact, the popup closes itself.
        PubkeyDirectoryEntry e = ClientNetHandlers.entry(fpPopupUuid);
        if (e == null) {
            fpPopupUuid = null;
            return;
        }
        String words = Fingerprint.ofKeys(e.x25519Pub(), e.ed25519Pub());
        String name = displayName(fpPopupUuid);
        String title = name + "'s identity";
        String hint = "Ask them to verify these 6 words match.";
        // Sized to the widest of the three lines plus 8 px padding per side, then clamped to a 4
        // px screen margin. The left and top clamps run last, so on a tiny screen the popup stays
        // on-screen at the top left.
        int w = Math.max(font.width(words), Math.max(font.width(title), font.width(hint))) + 16;
        int h = font.lineHeight * 3 + 16;
        int x = fpPopupAnchorX;
        int y = fpPopupAnchorY;
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        if (x + w > sw - 4) x = sw - 4 - w;
        if (y + h > sh - 4) y = sh - 4 - h;
        if (x < 4) x = 4;
        if (y < 4) y = 4;
        gui.fill(x, y, x + w, y + h, 0xF01A1A22);
        outline(gui, x, y, w, h, COLOR_BORDER);
        gui.text(font, title, x + 8, y + 6, COLOR_TEXT_NAME, false);
        gui.text(font, words, x + 8, y + 6 + font.lineHeight + 4, COLOR_TEXT, false);
        gui.text(font, hint, x + 8, y + 6 + (font.lineHeight + 4) * 2, COLOR_TEXT_DIM, false);
    }

    private void renderContextMenu(GuiGraphicsExtractor gui, Font font) {
        int w = 100, ih = 14;
        String[] items = { "Copy", "Cut", "Paste", "Select All" };
        gui.fill(ctxMenuX, ctxMenuY, ctxMenuX + w, ctxMenuY + ih * items.length, 0xF01A1A22);
        outline(gui, ctxMenuX, ctxMenuY, w, ih * items.length, COLOR_BORDER);
        for (int i = 0; i < items.length; i++) {
            int rowY = ctxMenuY + i * ih;
            gui.text(font, items[i], ctxMenuX + 8, rowY + 3, COLOR_TEXT, false);
        }
    }

    /**
     * Draws the horizontal avatar strip in SIDE layout. Active thread gets a highlight
     * ring; clicking an avatar selects that thread. Unread shows as a dashed border.
     */
    private void renderSideAvatarStrip(GuiGraphicsExtractor gui, int mx, int my) {
        // Rebuilt every frame from filteredThreadIds(), so the click handler uses this frame's
        // order. It shows at most the first 8 threads, pinned first.
        sideAvatarOrder.clear();
        for (UUID id : filteredThreadIds()) {
            sideAvatarOrder.add(id);
            if (sideAvatarOrder.size() >= 8) break;   // cap so we don't blow the header width
        }
        int avSize = 18;
        int gap = 4;
        sideAvatarStripY = panelY + headerH() + 12;
        int startX = panelX + GUTTER;
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        for (int i = 0; i < sideAvatarOrder.size(); i++) {
            UUID tid = sideAvatarOrder.get(i);
            int ax = startX + i * (avSize + gap);
            // Show the face of the first member that isn't us.
            UUID who = null;
            var t = ClientNetHandlers.store().thread(tid);
            if (t != null) {
                for (UUID m : t.members()) if (!m.equals(me)) { who = m; break; }
            }
            // A thread whose only member is oneself shows one's own face.
            if (who == null) who = me; // fall back to our own face for empty DMs
            boolean selected = tid.equals(selectedThread);
            if (selected) {
                gui.fill(ax - 1, sideAvatarStripY - 1, ax + avSize + 1, sideAvatarStripY + avSize + 1, 0xFF3A5F8A);
            }
            AvatarRenderer.draw(gui, who, ax, sideAvatarStripY, avSize);
            // Group badge: "+N" for the number of other members.
            if (t != null && t.type() == com.garletro.peanutschat.thread.Thread.Type.GROUP) {
                // Counts every member other than one viewer slot, assuming the local player is a
                // member.
                int extras = t.members().size() - 1;
                String badge = "+" + extras;
                int bw = mc.font.width(badge) + 2;
                int bx = ax + avSize - bw, by = sideAvatarStripY + avSize - mc.font.lineHeight + 1;
                gui.fill(bx - 1, by - 1, bx + bw + 1, by + mc.font.lineHeight, 0xCC1A1A22);
                gui.text(mc.font, badge, bx, by, 0xFFEAEAF0, false);
            }
            // Pin star in the top-right corner of the avatar.
            if (ClientNetHandlers.store().isPinned(tid)) {
                gui.text(mc.font, "★", ax + avSize - 6, sideAvatarStripY - 2, 0xFFFFD25E, false);
            }
            int unread = ClientNetHandlers.unreadCount(tid);
            // Unread shows as a dashed border plus a count pill.
            if (unread > 0 && !selected) {
                drawDashedBorder(gui, ax - 1, sideAvatarStripY - 1, avSize + 2, avSize + 2, 0xFFFFD25E);
                // Unread count pill — top-right corner so it never covers the face.
                String n = unread > 99 ? "99+" : Integer.toString(unread);
                int bw = mc.font.width(n) + 2;
                int bx = ax + avSize - bw + 1, by = sideAvatarStripY - 4;
                gui.fill(bx - 1, by - 1, bx + bw, by + mc.font.lineHeight, 0xFFAA3030);
                gui.text(mc.font, n, bx, by, 0xFFFFFFFF, false);
            }
        }
        // Tooltip — hover shows the full person/group names. Deferred so it renders on top
        // of everything (panel edges, other chrome) and can't be clipped by the panel frame.
        pendingTooltipText = null;
        for (int i = 0; i < sideAvatarOrder.size(); i++) {
            int ax = startX + i * (avSize + gap);
            if (mx < ax || mx >= ax + avSize || my < sideAvatarStripY || my >= sideAvatarStripY + avSize) continue;
            UUID tid = sideAvatarOrder.get(i);
            var t = ClientNetHandlers.store().thread(tid);
            if (t != null) {
                pendingTooltipText = buildSideTooltipText(t, me);
                pendingTooltipX = mx + 10;
                pendingTooltipY = my + 8;
            }
            break;
        }
    }

    /** Tooltip text for a thread: the peer's name for DMs, up to five names for groups. */
    private String buildSideTooltipText(com.garletro.peanutschat.thread.Thread t, UUID me) {
        List<String> names = new ArrayList<>();
        for (UUID m : t.members()) {
            if (m.equals(me)) continue;
            names.add(displayName(m));
            if (names.size() >= 5) break;
        }
        int total = t.members().size() - 1;
        if (t.type() == com.garletro.peanutschat.thread.Thread.Type.DM) {
            return names.isEmpty() ? "(empty DM)" : names.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(names.get(i));
        }
        if (total > names.size()) sb.append(" (+").append(total - names.size()).append(" more)");
        return sb.toString();
    }

    /**
     * Multi-line tooltip box sized to its widest line, in absolute screen coords and
     * clamped to the screen so it can render above every other panel element.
     */
    private static void drawMultiLineTooltip(GuiGraphicsExtractor gui, Font font,
                                             List<Component> lines, int x, int y) {
        // Clamped to a 2 px screen margin. The right and bottom clamps come first, so on overflow
        // the top-left margin wins.
        if (lines == null || lines.isEmpty()) return;
        int w = 0;
        for (Component line : lines) w = Math.max(w, font.width(line));
        int lineH = font.lineHeight + 1;
        int totalH = lines.size() * lineH + 6;
        int boxW = w + 8;
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        if (x + boxW > sw - 2) x = sw - 2 - boxW;
        if (y + totalH > sh - 2) y = sh - 2 - totalH;
        if (x < 2) x = 2;
        if (y < 2) y = 2;
        gui.fill(x, y, x + boxW, y + totalH, 0xF01A1A22);
        outline(gui, x, y, boxW, totalH, COLOR_BORDER);
        int ly = y + 3;
        for (Component line : lines) {
            gui.text(font, line, x + 4, ly, 0xFFFFFFFF, false);
            ly += lineH;
        }
    }

    /** Simple boxed tooltip at absolute screen coords (not anchored to the panel). */
    private static void drawTooltip(GuiGraphicsExtractor gui, Font font, String text, int x, int y) {
        if (text == null || text.isEmpty()) return;
        int w = font.width(text) + 8;
        int h = font.lineHeight + 6;
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        if (x + w > sw - 2) x = sw - 2 - w;
        if (y + h > sh - 2) y = sh - 2 - h;
        gui.fill(x, y, x + w, y + h, 0xF01A1A22);
        outline(gui, x, y, w, h, COLOR_BORDER);
        gui.text(font, text, x + 4, y + 3, COLOR_TEXT, false);
    }

    // Cached hit-test geometry for the members-mode KICK / LEAVE buttons.
    private int[] membersRowYs = new int[0];
    private int membersLeaveY;

    /**
     * Also sets the shared view rectangle, which the members click handler uses for the X of the
     * KICK and LEAVE buttons.
     */
    private void renderMembersPane(GuiGraphicsExtractor gui, Font font, int mx, int my) {
        int leftEdge = layout == Layout.FULL ? listW + GUTTER : GUTTER;
        int topOffset = layout == Layout.SIDE ? 10 : 0;
        viewX = panelX + leftEdge;
        viewY = panelY + headerH() + topOffset;
        viewW = panelW - leftEdge - GUTTER;
        viewH = panelH - headerH() - GUTTER - topOffset;
        fillRounded(gui, viewX, viewY, viewX + viewW, viewY + viewH, COLOR_VIEW_BG);
        outlineRounded(gui, viewX, viewY, viewW, viewH, COLOR_BORDER);
        gui.text(font, "MEMBERS", viewX + 10, viewY + 8, COLOR_TEXT_NAME, false);
        com.garletro.peanutschat.thread.Thread t = selectedThread != null
                ? ClientNetHandlers.store().thread(selectedThread) : null;
        if (t == null) return;
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        List<UUID> members = new ArrayList<>(t.members());
        UUID admin = t.creator();
        boolean iAmAdmin = me.equals(admin);
        gui.text(font, iAmAdmin ? "You are the admin (kick anyone)" : "Tap LEAVE to leave this group",
                viewX + 10, viewY + 22, COLOR_TEXT_DIM, false);
        int yy = viewY + 40;
        int rowH = 22;
        membersRowYs = new int[members.size()];
        for (int i = 0; i < members.size(); i++) {
            UUID u = members.get(i);
            boolean isSelf = u.equals(me);
            boolean isAdmin = u.equals(admin);
            AvatarRenderer.draw(gui, u, viewX + 10, yy, 16);
            String name = displayName(u);
            if (isAdmin) name += " (admin)";
            gui.text(font, name, viewX + 32, yy + 4, isSelf ? COLOR_TEXT_NAME : COLOR_TEXT, false);
            membersRowYs[i] = yy;
            if (isSelf) {
                // LEAVE button — anyone in the group can leave.
                String lbl = "LEAVE";
                int bw = font.width(lbl) + 12;
                int bx = viewX + viewW - bw - 10;
                fillRounded(gui, bx, yy + 1, bx + bw, yy + 17, 0xFF6A2020);
                gui.text(font, lbl, bx + 6, yy + 5, COLOR_TEXT, false);
                membersLeaveY = yy;
            } else if (iAmAdmin) {
                // KICK button — admin-only.
                String lbl = "KICK";
                int bw = font.width(lbl) + 12;
                int bx = viewX + viewW - bw - 10;
                fillRounded(gui, bx, yy + 1, bx + bw, yy + 17, 0xFF6A2020);
                gui.text(font, lbl, bx + 6, yy + 5, COLOR_TEXT, false);
            }
            yy += rowH;
        }
    }

    /**
     * Loads once per session, when a player exists. Before that it does nothing, and the next call
     * tries again.
     */
    private void ensureBookmarksLoaded() {
        if (bookmarksLoaded) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        bookmarksStore.load(mc.player.getUUID());
        bookmarksLoaded = true;
    }

    private void ensureTasksLoaded() {
        if (tasksLoaded) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        tasksStore.load(mc.player.getUUID());
        tasksLoaded = true;
    }

    /** Tasks overlay — a tiny add-to-list + checkbox + delete UI. */
    private void renderTasksPane(GuiGraphicsExtractor gui, Font font, int mx, int my) {
        ensureTasksLoaded();
        int leftEdge = layout == Layout.FULL ? listW + GUTTER : GUTTER;
        int topOffset = layout == Layout.SIDE ? 10 : 0;
        viewX = panelX + leftEdge;
        viewY = panelY + headerH() + topOffset;
        viewW = panelW - leftEdge - GUTTER;
        viewH = panelH - headerH() - GUTTER - topOffset;
        fillRounded(gui, viewX, viewY, viewX + viewW, viewY + viewH, COLOR_VIEW_BG);
        outlineRounded(gui, viewX, viewY, viewW, viewH, COLOR_BORDER);

        gui.text(font, "TASKS", viewX + 10, viewY + 8, COLOR_TEXT_NAME, false);

        // Input row
        tasksInputX = viewX + 10;
        tasksInputY = viewY + 24;
        tasksInputW = viewW - 20;
        gui.fill(tasksInputX, tasksInputY, tasksInputX + tasksInputW, tasksInputY + INPUT_H,
                tasksInputFocused ? COLOR_INPUT_FOCUS : COLOR_INPUT_BG);
        outlineRounded(gui, tasksInputX, tasksInputY, tasksInputW, INPUT_H, COLOR_BORDER);
        String shown = tasksInput.length() == 0
                ? (tasksInputFocused ? "" : "Add a new task — click to type, Enter to add")
                : tasksInput.toString();
        int shownColor = tasksInput.length() == 0 ? COLOR_TEXT_DIM : COLOR_TEXT;
        gui.text(font, shown, tasksInputX + 4, tasksInputY + 6, shownColor, false);
        if (tasksInputFocused && tasksInput.length() > 0) {
            int caretX = tasksInputX + 4 + font.width(tasksInput.toString());
            gui.fill(caretX, tasksInputY + 4, caretX + 1, tasksInputY + INPUT_H - 4, COLOR_CARET);
        }

        // List
        tasksListTopY = tasksInputY + INPUT_H + 6;
        int rowH = 18;
        List<TasksStore.Task> all = tasksStore.all();
        for (int i = 0; i < all.size(); i++) {
            int ry = tasksListTopY + i * rowH;
            // Rows that don't fit stop the loop. The click handler doesn't apply this cut-off, so
            // clicks below the view can still hit hidden rows.
            if (ry + rowH > viewY + viewH - 4) break;
            TasksStore.Task task = all.get(i);
            boolean rowHov = mx >= viewX + 10 && mx < viewX + viewW - 10
                    && my >= ry && my < ry + rowH;
            if (rowHov) gui.fill(viewX + 10, ry, viewX + viewW - 10, ry + rowH, COLOR_LIST_HOV);
            // Checkbox
            int cbX = viewX + 14, cbY = ry + 3;
            gui.fill(cbX, cbY, cbX + 12, cbY + 12, task.done ? COLOR_BTN_HOV : COLOR_INPUT_BG);
            outline(gui, cbX, cbY, 12, 12, COLOR_BORDER);
            if (task.done) {
                gui.blitSprite(RenderPipelines.GUI_TEXTURED, ICON_CHECK, cbX - 2, cbY - 2, 16, 16);
            }
            // Text
            int textColor = task.done ? COLOR_TEXT_DIM : COLOR_TEXT;
            String text = task.text;
            int maxW = viewW - 50;
            text = truncateToWidth(font, text, maxW);
            gui.text(font, text, cbX + 18, ry + 5, textColor, false);
            // Delete × on right.
            int dx = viewX + viewW - 20;
            gui.text(font, "×", dx, ry + 5, COLOR_TEXT_DIM, false);
        }
        if (all.isEmpty()) {
            gui.text(font, "(no tasks — add one above)", viewX + 14, tasksListTopY + 6,
                    COLOR_TEXT_DIM, false);
        }
    }

    /** Bookmarks pane rendering — loads the store for the current player on first open. */
    private void renderBookmarksPane(GuiGraphicsExtractor gui, Font font, int mx, int my) {
        ensureBookmarksLoaded();
        int leftEdge = layout == Layout.FULL ? listW + GUTTER : GUTTER;
        int topOffset = layout == Layout.SIDE ? 10 : 0;
        viewX = panelX + leftEdge;
        viewY = panelY + headerH() + topOffset;
        viewW = panelW - leftEdge - GUTTER;
        viewH = panelH - headerH() - GUTTER - topOffset;
        fillRounded(gui, viewX, viewY, viewX + viewW, viewY + viewH, COLOR_VIEW_BG);
        outlineRounded(gui, viewX, viewY, viewW, viewH, COLOR_BORDER);
        gui.text(font, "BOOKMARKS", viewX + 10, viewY + 8, COLOR_TEXT_NAME, false);
        bookmarksListTopY = viewY + 26;
        int rowH = 30;
        List<BookmarksStore.Bookmark> all = bookmarksStore.all();
        // Rows visible between the list top and 6 px above the view bottom, 30 px each. The scroll
        // is clamped so the last page stays full: 12 bookmarks with 5 visible rows allow at most 7
        // rows of scroll.
        int maxRows = Math.max(0, (viewY + viewH - 6 - bookmarksListTopY) / rowH);
        int maxScroll = Math.max(0, all.size() - maxRows);
        if (bookmarksListScroll > maxScroll) bookmarksListScroll = maxScroll;
        if (bookmarksListScroll < 0) bookmarksListScroll = 0;

        gui.enableScissor(viewX + 1, bookmarksListTopY - 2,
                viewX + viewW - 1, viewY + viewH - 2);
        for (int row = 0; row < maxRows && (row + bookmarksListScroll) < all.size(); row++) {
            int i = row + bookmarksListScroll;
            BookmarksStore.Bookmark b = all.get(i);
            int ry = bookmarksListTopY + row * rowH;
            boolean rowHov = mx >= viewX + 8 && mx < viewX + viewW - 8
                    && my >= ry && my < ry + rowH - 2;
            fillRounded(gui, viewX + 8, ry, viewX + viewW - 8, ry + rowH - 2,
                    rowHov ? COLOR_LIST_HOV : COLOR_LIST_BG);
            outline(gui, viewX + 8, ry, viewW - 16, rowH - 2, COLOR_BORDER);
            // Pin glyph.
            gui.blitSprite(RenderPipelines.GUI_TEXTURED, ICON_PIN_ON, viewX + 12, ry + 6, 12, 12);
            String sender = displayName(b.sender());
            com.garletro.peanutschat.thread.Thread t = ClientNetHandlers.store().thread(b.threadId());
            String threadLbl = t != null ? threadDisplayName(t) : "(thread)";
            String hdr = sender + " · " + threadLbl;
            hdr = truncateToWidth(font, hdr, viewW - 50);
            gui.text(font, hdr, viewX + 28, ry + 4, COLOR_TEXT_NAME, false);
            String prev = truncateToWidth(font, b.preview(), viewW - 50);
            gui.text(font, prev, viewX + 28, ry + 4 + font.lineHeight + 1, COLOR_TEXT, false);
            int dx = viewX + viewW - 20;
            gui.text(font, "×", dx, ry + 10, COLOR_TEXT_DIM, false);
        }
        gui.disableScissor();
        if (all.isEmpty()) {
            gui.text(font, "(no bookmarks — right-click a bubble → Bookmark)",
                    viewX + 14, bookmarksListTopY + 6, COLOR_TEXT_DIM, false);
        }
        // Scroll position indicator.
        if (maxScroll > 0) {
            // Indicator: first shown row, last shown row, total. Example: scroll 3, 5 rows, 12
            // total gives "4/8 of 12".
            String s = (bookmarksListScroll + 1) + "/"
                    + (bookmarksListScroll + Math.min(maxRows, all.size() - bookmarksListScroll))
                    + " of " + all.size();
            gui.text(font, s,
                    viewX + viewW - font.width(s) - 10, viewY + 8,
                    COLOR_TEXT_DIM, false);
        }
    }

    /** Switch to the bookmarked message's thread and scroll near it. */
    private void jumpToBookmark(BookmarksStore.Bookmark b) {
        selectedThread = b.threadId();
        bookmarksMode = false;
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        // Find the message in history, then sum the heights of the bubbles below it.
        List<ThreadStore.Entry> history = ClientNetHandlers.store().history(b.threadId());
        int idx = -1;
        for (int i = 0; i < history.size(); i++) {
            ThreadStore.Entry e = history.get(i);
            if (e.sender().equals(b.sender()) && e.seq() == b.seq()) { idx = i; break; }
        }
        // A bookmark whose message is no longer in history just opens the thread at the bottom.
        if (idx < 0) {
            bubbleScroll = 0;
            ClientNetHandlers.clearUnread(b.threadId());
            return;
        }
        // bubbleMaxW matches the default ChatHud render path; scroll setting is best-effort.
        int bubbleMaxW = Math.max(50, viewW - 72);
        int below = 0;
        for (int i = idx + 1; i < history.size(); i++) {
            below += measureBubble(mc.font, history.get(i), me, bubbleMaxW) + 4;
        }
        int targetH = measureBubble(mc.font, history.get(idx), me, bubbleMaxW) + 4;
        // Put the targeted bubble near the middle of the view rather than the bottom.
        int target = below + targetH / 2 - Math.max(40, viewH) / 2;
        bubbleScroll = Math.max(0, target);
        ClientNetHandlers.clearUnread(b.threadId());
    }

    /**
     * The row Y positions are written here and read by the settings click handler. Rows are 20 px
     * tall with a 24 px stride, so the two must stay in step.
     */
    private void renderSettings(GuiGraphicsExtractor gui, Font font, int mx, int my) {
        int leftEdge = layout == Layout.FULL ? listW + GUTTER : GUTTER;
        int topOffset = layout == Layout.SIDE ? 10 : 0;
        viewX = panelX + leftEdge;
        viewY = panelY + headerH() + topOffset;
        viewW = panelW - leftEdge - GUTTER;
        viewH = panelH - headerH() - GUTTER - topOffset;
        gui.fill(viewX, viewY, viewX + viewW, viewY + viewH, COLOR_VIEW_BG);
        outline(gui, viewX, viewY, viewW, viewH, COLOR_BORDER);

        gui.text(font, "SETTINGS", viewX + 10, viewY + 8, COLOR_TEXT_NAME, false);
        int yy = viewY + 28;
        // Suppress-toasts toggle row (clickable). Mode is shown on the right edge.
        settingsToastToggleY = yy;
        boolean toastHov = mx >= viewX + 8 && mx < viewX + viewW - 8
                && my >= yy && my < yy + LIST_BTN_H + 2;
        gui.fill(viewX + 8, yy, viewX + viewW - 8, yy + LIST_BTN_H + 2,
                toastHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
        outline(gui, viewX + 8, yy, viewW - 16, LIST_BTN_H + 2, COLOR_BORDER);
        gui.text(font, "Suppress message toasts", viewX + 14, yy + 6,
                COLOR_TEXT, false);
        gui.text(font, settingsSuppressToasts ? "ON" : "OFF",
                viewX + viewW - 36, yy + 6,
                settingsSuppressToasts ? 0xFF4ADE80 : COLOR_TEXT_DIM, false);
        yy += LIST_BTN_H + 6;
        // Reset opacity button.
        settingsResetOpacityY = yy;
        boolean resetOpacityHov = mx >= viewX + 8 && mx < viewX + viewW - 8
                && my >= yy && my < yy + LIST_BTN_H + 2;
        gui.fill(viewX + 8, yy, viewX + viewW - 8, yy + LIST_BTN_H + 2,
                resetOpacityHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
        outline(gui, viewX + 8, yy, viewW - 16, LIST_BTN_H + 2, COLOR_BORDER);
        gui.text(font, "Reset mini-overlay opacity (85%)", viewX + 14, yy + 6,
                COLOR_TEXT, false);
        yy += LIST_BTN_H + 6;
        // Taskbar-flash on new DM — opt-in alert for unfocused windows.
        settingsTaskbarFlashY = yy;
        boolean taskbarFlashHov = mx >= viewX + 8 && mx < viewX + viewW - 8
                && my >= yy && my < yy + LIST_BTN_H + 2;
        gui.fill(viewX + 8, yy, viewX + viewW - 8, yy + LIST_BTN_H + 2,
                taskbarFlashHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
        outline(gui, viewX + 8, yy, viewW - 16, LIST_BTN_H + 2, COLOR_BORDER);
        gui.text(font, "Flash taskbar on new DM (when unfocused)", viewX + 14, yy + 6,
                COLOR_TEXT, false);
        gui.text(font, settingsTaskbarFlash ? "ON" : "OFF",
                viewX + viewW - 36, yy + 6,
                settingsTaskbarFlash ? 0xFF4ADE80 : COLOR_TEXT_DIM, false);
        yy += LIST_BTN_H + 6;
        // Sound-on-incoming-DM toggle. Default ON.
        settingsSoundOnDmY = yy;
        boolean soundHov = mx >= viewX + 8 && mx < viewX + viewW - 8
                && my >= yy && my < yy + LIST_BTN_H + 2;
        gui.fill(viewX + 8, yy, viewX + viewW - 8, yy + LIST_BTN_H + 2,
                soundHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
        outline(gui, viewX + 8, yy, viewW - 16, LIST_BTN_H + 2, COLOR_BORDER);
        gui.text(font, "Play sound on incoming DM", viewX + 14, yy + 6,
                COLOR_TEXT, false);
        gui.text(font, settingsSoundOnDm ? "ON" : "OFF",
                viewX + viewW - 36, yy + 6,
                settingsSoundOnDm ? 0xFF4ADE80 : COLOR_TEXT_DIM, false);
        yy += LIST_BTN_H + 6;
        // Block-group-invites toggle — sent to the server when clicked.
        settingsBlockGroupInvitesY = yy;
        boolean blockInvitesHov = mx >= viewX + 8 && mx < viewX + viewW - 8
                && my >= yy && my < yy + LIST_BTN_H + 2;
        gui.fill(viewX + 8, yy, viewX + viewW - 8, yy + LIST_BTN_H + 2,
                blockInvitesHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
        outline(gui, viewX + 8, yy, viewW - 16, LIST_BTN_H + 2, COLOR_BORDER);
        gui.text(font, "Refuse new group-chat invites", viewX + 14, yy + 6,
                COLOR_TEXT, false);
        gui.text(font, settingsBlockGroupInvites ? "ON" : "OFF",
                viewX + viewW - 36, yy + 6,
                settingsBlockGroupInvites ? 0xFF4ADE80 : COLOR_TEXT_DIM, false);
        yy += LIST_BTN_H + 10;
        // Fingerprint section.
        gui.text(font, "Your fingerprint:", viewX + 10, yy, COLOR_TEXT_DIM, false);
        yy += font.lineHeight + 2;
        Minecraft mc = Minecraft.getInstance();
        String fp = "(not loaded)";
        try {
            if (mc.player != null) {
                Identity id =
                        ClientIdentity.forPlayer(mc.player.getUUID());
                fp = Fingerprint.of(id);
            }
        } catch (RuntimeException ignored) {}
        gui.text(font, fp, viewX + 10, yy, COLOR_TEXT_NAME, false);
        yy += font.lineHeight + 6;
        gui.text(font, "Share these words to prove you're you.", viewX + 10, yy, COLOR_TEXT_DIM, false);
        yy += font.lineHeight + 14;

        // ---- Other mods links ----
        // Divider
        gui.fill(viewX + 8, yy, viewX + viewW - 8, yy + 1, COLOR_BORDER);
        yy += 6;
        gui.text(font, "ExampleDev · Check out my other mods", viewX + 10, yy, COLOR_TEXT_NAME, false);
        yy += font.lineHeight + 6;
        settingsModrinthY = yy;
        boolean mHov = mx >= viewX + 10 && mx < viewX + viewW - 10
                && my >= yy && my < yy + font.lineHeight + 2;
        gui.text(font, "→ Modrinth (modrinth.com/user/ExampleDev)", viewX + 14, yy,
                mHov ? 0xFF8FE3FF : 0xFF6FB8E0, false);
        yy += font.lineHeight + 4;
        settingsCurseforgeY = yy;
        boolean cHov = mx >= viewX + 10 && mx < viewX + viewW - 10
                && my >= yy && my < yy + font.lineHeight + 2;
        gui.text(font, "→ CurseForge (curseforge.com/members/exampledev)", viewX + 14, yy,
                cHov ? 0xFFFFB880 : 0xFFE08F50, false);
    }

    private void renderOpacitySlider(GuiGraphicsExtractor gui, Font font) {
        // Full-width strip just below the header.
        opacitySliderX = panelX + 4;
        opacitySliderY = panelY + headerH() + 4;
        opacitySliderW = Math.max(40, panelW - 8);
        // Track + filled portion.
        int trackColor = 0x802A2A36;
        gui.fill(opacitySliderX, opacitySliderY, opacitySliderX + opacitySliderW, opacitySliderY + 3, trackColor);
        // Fill width is opacity times track width. Example: 0.85 on a 252 px track gives 214 px.
        int filled = (int) (sideOpacity * opacitySliderW);
        gui.fill(opacitySliderX, opacitySliderY, opacitySliderX + filled, opacitySliderY + 3, COLOR_TEXT_NAME);
        // Thumb.
        int thumbX = opacitySliderX + filled - 2;
        gui.fill(thumbX, opacitySliderY - 2, thumbX + 4, opacitySliderY + 5, COLOR_TEXT);
    }

    /**
     * Also sets rowsTop and rowsBot, the region the list click handler maps to rows of CONV_ROW_H.
     */
    private void renderConversationList(GuiGraphicsExtractor gui, Font font, int mx, int my) {
        int x = panelX, y = panelY + headerH();
        int w = listW, h = panelH - headerH();
        gui.fill(x, y, x + w, y + h, COLOR_LIST_BG);
        outline(gui, x, y, w, h, COLOR_BORDER);

        // + New DM button pinned to top.
        newDmBtnX = panelX + 4;
        newDmBtnY = panelY + headerH() + 2;
        newDmBtnW = listW - 8;
        boolean newDmHov = inRect(mx, my, newDmBtnX, newDmBtnY, newDmBtnW, LIST_BTN_H);
        gui.fill(newDmBtnX, newDmBtnY, newDmBtnX + newDmBtnW, newDmBtnY + LIST_BTN_H,
                newDmHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
        gui.text(font, pickerMode ? "Cancel pick" : "+ New DM",
                newDmBtnX + 6, newDmBtnY + 5, COLOR_TEXT, false);

        // Archived toggle — swaps the visible section between active + archived threads.
        archiveToggleBtnX = panelX + 4;
        archiveToggleBtnY = newDmBtnY + LIST_BTN_H + 2;
        archiveToggleBtnW = listW - 8;
        boolean archHov = inRect(mx, my, archiveToggleBtnX, archiveToggleBtnY,
                                 archiveToggleBtnW, LIST_BTN_H);
        gui.fill(archiveToggleBtnX, archiveToggleBtnY,
                 archiveToggleBtnX + archiveToggleBtnW, archiveToggleBtnY + LIST_BTN_H,
                 archHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
        gui.text(font, showArchived ? "Active" : "Archived",
                 archiveToggleBtnX + 6, archiveToggleBtnY + 5, COLOR_TEXT, false);

        // Block DMs button at bottom.
        blockBtnX = panelX + 4;
        blockBtnY = panelY + panelH - LIST_BTN_H - 6;
        blockBtnW = listW - 8;
        boolean blocked = ClientNetHandlers.blockIncoming();
        boolean blockHov = inRect(mx, my, blockBtnX, blockBtnY, blockBtnW, LIST_BTN_H);
        gui.fill(blockBtnX, blockBtnY, blockBtnX + blockBtnW, blockBtnY + LIST_BTN_H,
                blockHov ? COLOR_BTN_HOV : COLOR_BTN_BG);
        gui.text(font, blocked ? "DMs: Blocked" : "DMs: Open",
                blockBtnX + 6, blockBtnY + 5, COLOR_TEXT, false);

        rowsTop = archiveToggleBtnY + LIST_BTN_H + 4;
        rowsBot = blockBtnY - 4;
        List<UUID> ids = filteredThreadIds();
        if (ids.isEmpty()) {
            gui.text(font, showArchived ? "(no archived)" : "(no threads)",
                     x + 8, rowsTop + 4, COLOR_TEXT_DIM, false);
            return;
        }
        int rowY = rowsTop;
        for (UUID id : ids) {
            com.garletro.peanutschat.thread.Thread th = ClientNetHandlers.store().thread(id);
            if (th == null) continue;
            // Rows stop at the block button. Threads past the cut-off are not drawn and there is
            // no scrolling here.
            if (rowY + CONV_ROW_H > rowsBot) break;
            boolean hovered = mx >= x && mx < x + w && my >= rowY && my < rowY + CONV_ROW_H;
            boolean selected = id.equals(selectedThread);
            int bg = selected ? COLOR_LIST_SEL : (hovered ? COLOR_LIST_HOV : COLOR_LIST_BG);
            gui.fill(x + 1, rowY + 1, x + w - 1, rowY + CONV_ROW_H - 1, bg);
            // Dashed unread border + right-aligned count pill.
            int unread = ClientNetHandlers.unreadCount(id);
            if (unread > 0) {
                drawDashedBorder(gui, x + 2, rowY + 2, w - 4, CONV_ROW_H - 4, 0xFFFFD25E);
                String n = unread > 99 ? "99+" : Integer.toString(unread);
                int bh = font.lineHeight + 2;
                int bw = Math.max(bh, font.width(n) + 6);
                int bx = x + w - 40 - bw;   // leave room for pin+archive icons
                int by = rowY + (CONV_ROW_H - bh) / 2;
                fillRounded(gui, bx, by, bx + bw, by + bh, 0xFFAA3030);
                gui.text(font, n, bx + (bw - font.width(n)) / 2, by + 2, 0xFFFFFFFF, false);
            }
            // Name — X-truncated so it doesn't collide with presence dot + unread pill.
            int textRightLimit = x + w - 40;            // pin + archive icons live here
            int textMaxW = textRightLimit - (x + 8) - 10;
            String tname = threadDisplayName(th);
            int nameX = x + 8;
            String nameTrimmed = truncateToWidth(font, tname, textMaxW);
            gui.text(font, nameTrimmed, nameX, rowY + 6, COLOR_TEXT, false);
            // Presence dot after the name (line 1). Solid dot = any non-self member online.
            drawDot(gui, nameX + font.width(nameTrimmed) + 6, rowY + 9,
                    isAnyOtherMemberOnline(th));
            // Line 2: the thread note (★ prefix) if set, otherwise a preview of the last
            // message with protocol markers replaced by short labels.
            String note = ClientNetHandlers.store().note(id);
            String sub;
            int subColor;
            if (!note.isEmpty()) {
                sub = "★ " + note;
                subColor = COLOR_TEXT_NAME;
            } else {
                List<ThreadStore.Entry> history = ClientNetHandlers.store().history(id);
                String raw = history.isEmpty() ? "" : history.get(history.size() - 1).plaintext();
                // Strip reply header so previews don't show the internal [PCREPLY] marker.
                ReplyHeader rh = parseReply(raw);
                if (rh != null) raw = rh.body;
                sub = ItemAttach.isAttachment(raw) ? "📦 (item attachment)"
                    : parseWaypoint(raw) != null ? "📍 (waypoint)"
                    : raw;
                subColor = COLOR_TEXT_DIM;
            }
            // X-truncate so long previews don't overlap the pin/archive icons.
            sub = truncateToWidth(font, sub, textRightLimit - (x + 8));
            gui.text(font, sub, x + 8, rowY + 18, subColor, false);
            // Pin toggle — left portion of the two icons sitting on the right edge.
            int pinX = x + w - 36;
            boolean isPinned = ClientNetHandlers.store().isPinned(id);
            if (isPinned) {
                // Highlighted bg to show pinned state.
                fillRounded(gui, pinX, rowY + 11, pinX + 14, rowY + 25, COLOR_BTN_HOV);
            }
            gui.blitSprite(RenderPipelines.GUI_TEXTURED, isPinned ? ICON_PIN_ON : ICON_PIN_OFF,
                    pinX - 1, rowY + 10, 16, 16);
            // Archive toggle — right portion.
            int archX = x + w - 18;
            boolean archived = ClientNetHandlers.store().isArchived(id);
            if (archived) {
                fillRounded(gui, archX, rowY + 11, archX + 14, rowY + 25, COLOR_BTN_HOV);
            }
            gui.blitSprite(RenderPipelines.GUI_TEXTURED,
                    archived ? ICON_ARCHIVE_UP : ICON_ARCHIVE,
                    archX - 1, rowY + 10, 16, 16);
            rowY += CONV_ROW_H;
        }
    }

    /** Pinned first, then unpinned, filtered by {@link #showArchived} mode. */
    private List<UUID> filteredThreadIds() {
        List<UUID> pinned = new ArrayList<>();
        List<UUID> rest = new ArrayList<>();
        ThreadStore s = ClientNetHandlers.store();
        for (java.util.Map.Entry<UUID, com.garletro.peanutschat.thread.Thread> entry : s.allThreads().entrySet()) {
            UUID id = entry.getKey();
            if (s.isArchived(id) != showArchived) continue;
            if (s.isPinned(id)) pinned.add(id); else rest.add(id);
        }
        pinned.addAll(rest);
        return pinned;
    }

    private void renderPicker(GuiGraphicsExtractor gui, Font font) {
        viewX = panelX + listW + GUTTER;
        viewY = panelY + headerH();
        viewW = panelW - listW - GUTTER * 2;
        // Leaves room below the view for the Create button, LIST_BTN_H + 4 px.
        viewH = panelH - headerH() - GUTTER - LIST_BTN_H - 4;
        gui.fill(viewX, viewY, viewX + viewW, viewY + viewH, COLOR_VIEW_BG);
        outline(gui, viewX, viewY, viewW, viewH, COLOR_BORDER);

        List<UUID> peers = pickerCandidates();
        if (peers.isEmpty()) {
            gui.text(font, "(no known players to DM)", viewX + 8, viewY + 8, COLOR_TEXT_DIM, false);
        } else {
            int rowH = 20;
            for (int i = 0; i < peers.size(); i++) {
                int ry = viewY + 8 + i * rowH;
                if (ry + rowH > viewY + viewH - 4) break;
                UUID u = peers.get(i);
                PubkeyDirectoryEntry e = ClientNetHandlers.entry(u);
                boolean online = e != null && e.online();
                boolean checked = pickerSelected.contains(u);
                // Checkbox at row start
                int cbX = viewX + 8, cbY = ry + 2;
                gui.fill(cbX, cbY, cbX + 14, cbY + 14, checked ? COLOR_BTN_HOV : COLOR_INPUT_BG);
                outline(gui, cbX, cbY, 14, 14, COLOR_BORDER);
                if (checked) gui.text(font, "✓", cbX + 3, cbY + 3, COLOR_TEXT, false);
                // Avatar shifts right to make room for the checkbox.
                boolean blocked = ClientNetHandlers.isUserBlocked(u);
                AvatarRenderer.draw(gui, u, viewX + 28, ry, 16);
                int nameColor = blocked ? 0xFF6E4040 : (online ? COLOR_TEXT : COLOR_TEXT_DIM);
                gui.text(font, displayName(u), viewX + 50, ry + 4, nameColor, false);
                // Dot + status word
                drawDot(gui, viewX + viewW - 86, ry + 9, online);
                String status = blocked ? "blocked" : (online ? "online" : "offline");
                gui.text(font, status, viewX + viewW - 80, ry + 4,
                        blocked ? 0xFFAA4040 : COLOR_TEXT_DIM, false);
                // Previous names line — joined with commas.
                List<String> aliases = e != null ? e.aliases() : List.of();
                if (aliases.size() > 1) {
                    StringBuilder akaBuilder = new StringBuilder("aka: ");
                    int ac = 0;
                    // aliases[0] is skipped and up to three later names are listed.
                    for (int j = 1; j < aliases.size(); j++) {
                        if (ac > 0) akaBuilder.append(", ");
                        akaBuilder.append(aliases.get(j));
                        if (++ac >= 3) break;
                    }
                    String aka = akaBuilder.toString();
                    // Cuts by characters, not pixels, once the text is over 130 px wide.
                    if (font.width(aka) > 130) aka = aka.substring(0, 24) + "…";
                    gui.text(font, aka, viewX + 50, ry + 12, COLOR_TEXT_DIM, false);
                }
                int blockIconX = viewX + viewW - 24;
                fillRounded(gui, blockIconX, ry + 2, blockIconX + 16, ry + 18,
                        blocked ? 0xFF6A2020 : COLOR_INPUT_BG);
                outlineRounded(gui, blockIconX, ry + 2, 16, 16, COLOR_BORDER);
                gui.blitSprite(RenderPipelines.GUI_TEXTURED, blocked ? ICON_CHECK : ICON_BLOCK,
                        blockIconX, ry + 2, 16, 16);
                // Fingerprint reveal button, to the left of the block icon.
                int fpBtnX = blockIconX - 20;
                boolean popped = u.equals(fpPopupUuid);
                fillRounded(gui, fpBtnX, ry + 2, fpBtnX + 16, ry + 18,
                        popped ? COLOR_BTN_HOV : COLOR_INPUT_BG);
                outlineRounded(gui, fpBtnX, ry + 2, 16, 16, COLOR_BORDER);
                gui.blitSprite(RenderPipelines.GUI_TEXTURED, ICON_FP_REVEAL, fpBtnX, ry + 2, 16, 16);
            }
        }

        // "Create" below the picker — label updates with how many are selected, so users
        // know whether they'll start a 1:1 DM (1) or a Group chat (2+).
        pickerCreateBtnX = viewX;
        pickerCreateBtnY = viewY + viewH + 4;
        pickerCreateBtnW = viewW;
        int n = pickerSelected.size();
        String label = n == 0 ? "Select players above…"
                     : n == 1 ? "Create DM (1 selected)"
                     : "Create Group (" + n + " selected)";
        gui.fill(pickerCreateBtnX, pickerCreateBtnY,
                 pickerCreateBtnX + pickerCreateBtnW, pickerCreateBtnY + LIST_BTN_H,
                 n == 0 ? COLOR_INPUT_BG : COLOR_BTN_BG);
        outline(gui, pickerCreateBtnX, pickerCreateBtnY, pickerCreateBtnW, LIST_BTN_H, COLOR_BORDER);
        gui.text(font, label, pickerCreateBtnX + 6, pickerCreateBtnY + 5,
                 n == 0 ? COLOR_TEXT_DIM : COLOR_TEXT, false);
    }

    /**
     * Sets the view rectangle and lastMaxScroll used by the scroll and scrollbar code, and
     * rebuilds lastBubbleHits. SIDE reserves 32 px above the view for the slider and avatar strip.
     */
    private void renderBubbleView(GuiGraphicsExtractor gui, Font font) {
        // SIDE layout leaves room above the view for the opacity slider and avatar strip.
        int leftEdge = layout == Layout.FULL ? (listW + GUTTER) : GUTTER;
        int topOffset = layout == Layout.SIDE ? 32 : 0;
        viewX = panelX + leftEdge;
        viewY = panelY + headerH() + topOffset;
        viewW = panelW - leftEdge - GUTTER;
        viewH = panelH - headerH() - INPUT_H - GUTTER * 2 - topOffset;
        gui.fill(viewX, viewY, viewX + viewW, viewY + viewH, faded(COLOR_VIEW_BG));
        outline(gui, viewX, viewY, viewW, viewH, faded(COLOR_BORDER));

        if (selectedThread == null) {
            gui.text(font, "Select a conversation or [+ New DM].",
                     viewX + 8, viewY + 8, faded(COLOR_TEXT_DIM), false);
            return;
        }
        List<ThreadStore.Entry> history = ClientNetHandlers.store().history(selectedThread);
        if (history.isEmpty()) {
            gui.text(font, "(no messages yet)", viewX + 8, viewY + 8, faded(COLOR_TEXT_DIM), false);
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        // Must equal the width jumpToBookmark measures with, or bookmark jumps land in the wrong
        // place. The two differ only in its floor of 50.
        int bubbleMaxW = viewW - 72;

        // Pre-pass: compute total bubble height so we can get accurate max-scroll.
        int totalH = 0;
        for (ThreadStore.Entry e : history) {
            totalH += measureBubble(font, e, me, bubbleMaxW) + 4;
        }
        // Content taller than the view minus 8 px of padding can scroll. The current offset is
        // clamped, so shrinking history can't leave it past the end.
        lastMaxScroll = Math.max(0, totalH - (viewH - 8));
        bubbleScroll = Math.max(0, Math.min(bubbleScroll, lastMaxScroll));

        // Draw newest bubble at the bottom (unscrolled); the scroll offset shifts everything down.
        gui.enableScissor(viewX + 1, viewY + 1, viewX + viewW - 1, viewY + viewH - 1);
        // Drawing starts at the bottom, offset by the scroll, and moves upward from the newest
        // message. A larger bubbleScroll pushes content down to show older messages.
        int y = viewY + viewH - 4 + bubbleScroll;
        for (int i = history.size() - 1; i >= 0; i--) {
            ThreadStore.Entry e = history.get(i);
            int rowH = renderBubble(gui, font, e, me, bubbleMaxW, y);
            y -= rowH + 4;
            // Date separator between messages whose local-day differs, placed above the
            // newer bubble.
            if (i > 0) {
                // Days are compared in the system time zone, and a separator is drawn above the
                // newer message when its date key differs from the previous one.
                String currKey = DATE_KEY_FMT.format(java.time.Instant.ofEpochMilli(e.serverTimestampMs()));
                String olderKey = DATE_KEY_FMT.format(
                        java.time.Instant.ofEpochMilli(history.get(i - 1).serverTimestampMs()));
                if (!currKey.equals(olderKey)) {
                    y -= font.lineHeight + 4;
                    drawDateSeparator(gui, font, viewX, viewW, y, e.serverTimestampMs());
                    y -= 6;
                }
            }
            // Stops once 200 px above the view. Older bubbles are not drawn or hit-tested, and the
            // start marker is placed at this y.
            if (y < viewY - 200) break;
        }
        // Top-of-history separator + "start of conversation" marker.
        if (!history.isEmpty()) {
            drawDateSeparator(gui, font, viewX, viewW,
                    y - font.lineHeight - 4, history.get(0).serverTimestampMs());
            String startLbl = "This is the start of your conversation";
            int slX = viewX + (viewW - font.width(startLbl)) / 2;
            gui.text(font, startLbl, slX, y - font.lineHeight * 2 - 12, faded(COLOR_TEXT_DIM), false);
        }
        gui.disableScissor();

        // Scrollbar (right edge). Only drawn when there's real overflow.
        renderBubbleScrollbar(gui);

        // Scroll-to-bottom "↓" button + new-message pill (only shown while scrolled up).
        scrollToBottomW = 0;
        newMsgBadgeW = 0;
        if (bubbleScroll > 0) {
            // Arrow
            scrollToBottomW = LIST_BTN_H;
            scrollToBottomX = viewX + viewW - scrollToBottomW - 10;
            scrollToBottomY = viewY + viewH - LIST_BTN_H - 8;
            fillRounded(gui, scrollToBottomX, scrollToBottomY,
                    scrollToBottomX + scrollToBottomW, scrollToBottomY + LIST_BTN_H, 0xE03A5F8A);
            outlineRounded(gui, scrollToBottomX, scrollToBottomY, scrollToBottomW, LIST_BTN_H, COLOR_BORDER);
            gui.text(font, "↓", scrollToBottomX + 6, scrollToBottomY + 5, COLOR_TEXT, false);
            // New-messages pill above the arrow.
            if (newMsgsWhileScrolled > 0) {
                String badge = newMsgsWhileScrolled + " new ↓";
                newMsgBadgeW = font.width(badge) + 12;
                newMsgBadgeX = viewX + viewW - newMsgBadgeW - 10;
                newMsgBadgeY = scrollToBottomY - LIST_BTN_H - 4;
                fillRounded(gui, newMsgBadgeX, newMsgBadgeY,
                        newMsgBadgeX + newMsgBadgeW, newMsgBadgeY + LIST_BTN_H, 0xE0AA3030);
                outlineRounded(gui, newMsgBadgeX, newMsgBadgeY, newMsgBadgeW, LIST_BTN_H, COLOR_BORDER);
                gui.text(font, badge, newMsgBadgeX + 6, newMsgBadgeY + 5, 0xFFFFFFFF, false);
            }
        } else {
            newMsgsWhileScrolled = 0;
        }
    }

    private void renderBubbleScrollbar(GuiGraphicsExtractor gui) {
        bubbleScrollbarX = viewX + viewW - 5;
        int trackTop = viewY + 4;
        int trackBot = viewY + viewH - 4;
        int trackH = trackBot - trackTop;
        if (trackH <= 0) { bubbleScrollbarH = 0; return; }
        long totalH = (long) viewH + Math.max(0, lastMaxScroll);
        // Track background
        gui.fill(bubbleScrollbarX, trackTop, bubbleScrollbarX + 3, trackBot, 0x602A2A36);
        // Thumb — size from (viewH / totalH) ratio; don't bother drawing if nothing overflows.
        if (lastMaxScroll <= 0) { bubbleScrollbarH = 0; return; }
        // Thumb height is the visible fraction of the track, with a 20 px minimum. Example: track
        // 192, view 200 and total 800 give 48 px. Long arithmetic avoids overflow.
        int thumbH = (int) Math.max(20L, (long) trackH * viewH / totalH);
        int travel = trackH - thumbH;
        // Inverted because scroll 0 means the bottom: at maxScroll the thumb sits at the top.
        int thumbOff = (int) ((long) (lastMaxScroll - bubbleScroll) * travel / lastMaxScroll);
        bubbleScrollbarY = trackTop + thumbOff;
        bubbleScrollbarH = thumbH;
        int color = bubbleScrollDragging ? COLOR_TEXT : COLOR_TEXT_DIM;
        fillRounded(gui, bubbleScrollbarX, bubbleScrollbarY, bubbleScrollbarX + 3, bubbleScrollbarY + thumbH, color);
    }

    /**
     * Render a line with @-mentions colored when they resolve to a known member of the
     * current thread. Unknown @-tokens render in the base color.
     */
    private void renderLineWithMentions(GuiGraphicsExtractor gui, Font f, String s, int x, int y, int baseColor) {
        int mentionColor = 0xFF7DD3FC;    // resolved mentions
        java.util.Set<String> validNames = currentThreadMemberNames();
        int n = s.length();
        int cur = 0;
        int penX = x;
        while (cur < n) {
            int at = s.indexOf('@', cur);
            if (at < 0) {
                String tail = s.substring(cur);
                gui.text(f, tail, penX, y, baseColor, false);
                return;
            }
            // Flush pre-'@' chunk.
            if (at > cur) {
                String pre = s.substring(cur, at);
                gui.text(f, pre, penX, y, baseColor, false);
                penX += f.width(pre);
            }
            // Consume the mention token: letters/digits/underscore.
            int end = at + 1;
            while (end < n && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_')) end++;
            // A lone "@" is drawn as a normal character.
            if (end == at + 1) {
                gui.text(f, "@", penX, y, baseColor, false);
                penX += f.width("@");
                cur = end; continue;
            }
            String mention = s.substring(at, end);
            String bare = mention.substring(1).toLowerCase(Locale.ROOT);
            boolean valid = validNames.contains(bare);
            gui.text(f, mention, penX, y, valid ? mentionColor : baseColor, false);
            penX += f.width(mention);
            cur = end;
        }
    }

    /** Display names of every member of the currently-selected thread (lowercased). */
    private java.util.Set<String> currentThreadMemberNames() {
        if (selectedThread == null) return java.util.Set.of();
        com.garletro.peanutschat.thread.Thread t = ClientNetHandlers.store().thread(selectedThread);
        if (t == null) return java.util.Set.of();
        java.util.Set<String> out = new java.util.HashSet<>();
        for (UUID m : t.members()) out.add(displayName(m).toLowerCase(Locale.ROOT));
        return out;
    }

    /** Opens a URL in the player's default browser. */
    private static void openUrl(String url) {
        try {
            Util.getPlatform().openUri(new URI(url));
        } catch (URISyntaxException e) {
            // No-op.
        }
    }

    /** Trim `s` to fit `maxPx` pixels with the font, adding an ellipsis if it overflows. */
    private static String truncateToWidth(Font font, String s, int maxPx) {
        if (s == null || s.isEmpty()) return "";
        if (font.width(s) <= maxPx) return s;
        String ellipsis = "…";
        int ellW = font.width(ellipsis);
        int end = s.length();
        while (end > 0 && font.width(s.substring(0, end)) + ellW > maxPx) end--;
        if (end <= 0) return ellipsis;
        return s.substring(0, end) + ellipsis;
    }

    /**
     * Draw a small horizontal date divider centered in the bubble view. Called when
     * the local-timezone day changes between consecutive history entries.
     */
    private void drawDateSeparator(GuiGraphicsExtractor gui, Font font,
                                   int vx, int vw, int y, long tsMs) {
        String label = DATE_FMT.format(java.time.Instant.ofEpochMilli(tsMs));
        int textW = font.width(label);
        int center = vx + vw / 2;
        int textX = center - textW / 2;
        int lineY = y + font.lineHeight / 2;
        gui.fill(vx + 12, lineY, textX - 6, lineY + 1, faded(0xFF3A3A4A));
        gui.fill(textX + textW + 6, lineY, vx + vw - 12, lineY + 1, faded(0xFF3A3A4A));
        gui.text(font, label, textX, y, faded(0xFF8F8FA0), false);
    }

    /** Height of a rendered message row (name line + wrapped bubble) without actually drawing. */
    private int measureBubble(Font f, ThreadStore.Entry e, UUID me, int bubbleMaxW) {
        boolean self = e.sender().equals(me);
        int nameH = self ? 0 : (f.lineHeight + 1);
        if (ItemAttach.isAttachment(e.plaintext())) {
            // Item bubble: name line, 24 px icon row, padding on both sides, plus 4.
            return nameH + 24 + BUBBLE_PAD * 2 + 4;
        }
        if (parseWaypoint(e.plaintext()) != null) {
            return nameH + f.lineHeight * 3 + 6 + BUBBLE_PAD * 2 + 4;
        }
        // If it's a reply, the rendered text is just the inner body — measure accordingly,
        // with the same splitter the renderer uses.
        ReplyHeader rh = parseReply(e.plaintext());
        String bodyForMeasure = rh != null ? rh.body : e.plaintext();
        int nLines = splitToLineRanges(f, bodyForMeasure, bubbleMaxW - 12).size();
        if (nLines == 0) nLines = 1;
        int bubbleH = nLines * f.lineHeight + 12;
        // Reply bubbles add room for a two-line quoted block.
        if (rh != null) bubbleH += f.lineHeight * 2 + 2 + 4; // quoted block + spacing
        return nameH + bubbleH + 4;
    }

    /**
     * Word-wrap `text` into visual lines and capture each line's [start, end) range in the
     * original `text` — so character→pixel mapping stays correct for selection highlighting.
     */
    private static List<int[]> splitToLineRanges(Font f, String text, int maxW) {
        List<int[]> out = new ArrayList<>();
        f.getSplitter().splitLines(text, maxW, net.minecraft.network.chat.Style.EMPTY, true,
                (style, start, end) -> out.add(new int[]{start, end}));
        if (out.isEmpty()) out.add(new int[]{0, text.length()});
        return out;
    }

    /**
     * Draws a single message row at vertical position `bottomY`. Handles attachment
     * bubbles with vanilla item-tooltip on hover and wraps regular text via the shared
     * splitter so selection indices align with what's visible.
     */
    private int renderBubble(GuiGraphicsExtractor gui, Font f, ThreadStore.Entry e, UUID me, int bubbleMaxW, int bottomY) {
        boolean self = e.sender().equals(me);
        String name = displayName(e.sender());
        int nameH = self ? 0 : (f.lineHeight + 1);
        boolean isItem = ItemAttach.isAttachment(e.plaintext());
        Waypoint way = parseWaypoint(e.plaintext());
        // If this is a reply, render only the body and prepend a quoted preview bar.
        ReplyHeader reply = parseReply(e.plaintext());
        String displayText = reply != null ? reply.body : e.plaintext();

        // Determine bubble width + text block height.
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = ItemStack.EMPTY;
        if (isItem && mc.getConnection() != null) {
            stack = ItemAttach.decode(e.plaintext(), mc.getConnection().registryAccess());
        }
        // Item and waypoint bubbles get no line ranges, which the click handler uses to skip them
        // for text selection.
        List<int[]> lineRanges = (isItem || way != null)
                ? java.util.Collections.emptyList()
                : splitToLineRanges(f, displayText, bubbleMaxW - 12);
        int textH;
        int bubbleW;
        if (isItem) {
            String label = stack.isEmpty() ? "(empty item)" : stack.getHoverName().getString();
            int count = stack.getCount();
            String countSuffix = count > 1 ? " ×" + count : "";
            int labelW = f.width(label + countSuffix);
            textH = 24;
            bubbleW = Math.min(bubbleMaxW, 24 + labelW + BUBBLE_PAD * 2 + 4);
        } else if (way != null) {
            // Waypoint bubble — 3 short text lines: emoji+coords / dim / "copy to clipboard".
            String coords = way.x + ", " + way.y + ", " + way.z;
            String hint = "Click to copy /tp";
            int wantW = Math.max(Math.max(f.width("📍 " + coords), f.width(way.dim)), f.width(hint))
                      + BUBBLE_PAD * 2 + 6;
            textH = f.lineHeight * 3 + 6;
            bubbleW = Math.min(bubbleMaxW, wantW);
        } else {
            int maxLineW = 0;
            for (int[] r : lineRanges) {
                int w = f.width(displayText.substring(r[0], r[1]));
                if (w > maxLineW) maxLineW = w;
            }
            textH = lineRanges.size() * f.lineHeight;
            // Add space for the quoted-reply preview bar when present.
            if (reply != null) textH += f.lineHeight * 2 + 6;
            // Also consider the quoted preview line width when sizing the bubble.
            if (reply != null) {
                int quotedW = f.width(lookupReplyPreview(reply, e.sender()));
                maxLineW = Math.max(maxLineW, Math.min(bubbleMaxW - 12, quotedW));
            }
            bubbleW = Math.min(bubbleMaxW, maxLineW + BUBBLE_PAD * 2);
        }
        int bubbleH = textH + BUBBLE_PAD * 2;
        int rowH = nameH + bubbleH + 4;
        int rowTopY = bottomY - rowH;

        // Own bubbles are right-aligned with no avatar. Others get an avatar on the left and the
        // bubble just right of it.
        int avatarX = self ? -1 : (viewX + 4);
        int bubbleX = self ? (viewX + viewW - 4 - bubbleW) : (avatarX + AVATAR_SIZE + 4);

        if (!self) {
            AvatarRenderer.draw(gui, e.sender(), avatarX, rowTopY + nameH, AVATAR_SIZE);
            gui.text(f, name, bubbleX, rowTopY, COLOR_TEXT_NAME, false);
        }

        int by = rowTopY + nameH;
        int textLeft = bubbleX + BUBBLE_PAD;
        int textTop = by + BUBBLE_PAD;

        // Record hit region (clamped to viewport).
        int hitTop = Math.max(by, viewY + 1);
        int hitBot = Math.min(by + bubbleH, viewY + viewH - 1);
        int hitH = Math.max(0, hitBot - hitTop);
        if (hitH > 0) {
            lastBubbleHits.add(new BubbleHit(bubbleX, hitTop, bubbleW, hitH,
                    displayText, e.sender(), e.seq(),
                    textLeft, reply != null ? textTop + f.lineHeight * 2 + 6 : textTop, f.lineHeight,
                    lineRanges, self, e.serverTimestampMs()));
        }

        fillRounded(gui, bubbleX, by, bubbleX + bubbleW, by + bubbleH,
                self ? COLOR_BUBBLE_SELF : COLOR_BUBBLE_OTHER);

        // Body.
        if (way != null) {
            String coords = way.x + ", " + way.y + ", " + way.z;
            gui.text(f, "📍 " + coords, bubbleX + BUBBLE_PAD, by + BUBBLE_PAD, COLOR_TEXT_NAME, false);
            gui.text(f, way.dim, bubbleX + BUBBLE_PAD, by + BUBBLE_PAD + f.lineHeight + 2, COLOR_TEXT_DIM, false);
            gui.text(f, "Click to copy /tp", bubbleX + BUBBLE_PAD, by + bubbleH - f.lineHeight - 2, COLOR_TEXT_DIM, false);
        } else if (isItem) {
            int iconX = bubbleX + BUBBLE_PAD;
            int iconY = by + (bubbleH - 16) / 2;
            if (!stack.isEmpty()) {
                gui.item(stack, iconX, iconY);
                // Defer the hover tooltip so it renders AFTER everything else, above the panel border.
                int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
                int mx = (int) (mc.mouseHandler.xpos() * sw / mc.getWindow().getScreenWidth());
                int my = (int) (mc.mouseHandler.ypos() * sh / mc.getWindow().getScreenHeight());
                if (mx >= bubbleX && mx < bubbleX + bubbleW && my >= by && my < by + bubbleH) {
                    try {
                        // Full vanilla tooltip lines for the item (name, stats, enchantments, lore).
                        pendingItemTooltip = stack.getTooltipLines(
                                Item.TooltipContext.of(mc.level),
                                mc.player,
                                TooltipFlag.NORMAL);
                        pendingItemTooltipX = mx + 8;
                        pendingItemTooltipY = my + 8;
                    } catch (RuntimeException ignored) {}
                }
            }
            // Label the item name in the bubble with a ×count suffix when count > 1.
            String label = stack.isEmpty() ? "(empty item)" : stack.getHoverName().getString();
            int count = stack.getCount();
            String countSuffix = count > 1 ? " ×" + count : "";
            gui.text(f, label + countSuffix,
                    iconX + 22, by + (bubbleH - f.lineHeight) / 2 + 1, COLOR_TEXT, false);
        } else {
            // Quoted reply preview block (if this bubble is a PeanutsChat reply).
            int textOffsetY = 0;
            if (reply != null) {
                String quotedFull = lookupReplyPreview(reply, e.sender());
                // Stored as "Name: preview" — split so we can color the name separately
                // from the body.
                String quotedName, quotedBody;
                int colon = quotedFull.indexOf(": ");
                if (colon >= 0) { quotedName = "↩ " + quotedFull.substring(0, colon);
                                   quotedBody = quotedFull.substring(colon + 2); }
                else { quotedName = "↩ "; quotedBody = quotedFull; }
                int blockH = f.lineHeight * 2 + 2;
                int qy = textTop;
                gui.fill(textLeft, qy, textLeft + 2, qy + blockH, 0xFF9B7DD3);
                // The quoted lines are trimmed to the bubble interior minus the 2 px bar and an
                // indent.
                int innerW = bubbleW - 12 - 8;
                gui.text(f, truncateToWidth(f, quotedName, innerW),
                        textLeft + 6, qy + 1, COLOR_TEXT_NAME, false);
                gui.text(f, truncateToWidth(f, quotedBody, innerW),
                        textLeft + 6, qy + f.lineHeight + 1, COLOR_TEXT_DIM, false);
                textOffsetY = blockH + 4;
            }
            // Selection highlight — behind text so the text still reads on top.
            if (e.sender().equals(bubbleSelSender) && e.seq() == bubbleSelSeq && bubbleSelStart != bubbleSelEnd) {
                int sStart = Math.min(bubbleSelStart, bubbleSelEnd);
                int sEnd = Math.max(bubbleSelStart, bubbleSelEnd);
                for (int i = 0; i < lineRanges.size(); i++) {
                    int[] r = lineRanges.get(i);
                    int interStart = Math.max(sStart, r[0]);
                    int interEnd = Math.min(sEnd, r[1]);
                    if (interStart >= interEnd) continue;
                    String lineStr = displayText.substring(r[0], r[1]);
                    int relStart = interStart - r[0];
                    int relEnd = interEnd - r[0];
                    // Self bubbles draw their lines right-aligned, as the text loop below does.
                    int lineX = self ? (bubbleX + bubbleW - f.width(lineStr) - BUBBLE_PAD) : textLeft;
                    int xStart = lineX + f.width(lineStr.substring(0, relStart));
                    int xEnd = lineX + f.width(lineStr.substring(0, relEnd));
                    int yLine = textTop + textOffsetY + i * f.lineHeight;
                    gui.fill(xStart, yLine - 1, xEnd, yLine + f.lineHeight, 0x803A5F8A);
                }
            }
            for (int i = 0; i < lineRanges.size(); i++) {
                int[] r = lineRanges.get(i);
                String lineStr = displayText.substring(r[0], r[1]);
                // Right-align self-bubble text so mixed-width wrap looks clean.
                int lineX = self ? (bubbleX + bubbleW - f.width(lineStr) - BUBBLE_PAD) : textLeft;
                renderLineWithMentions(gui, f, lineStr, lineX,
                        textTop + textOffsetY + i * f.lineHeight, COLOR_TEXT);
            }
        }

        // "Seen by" / "Seen" receipt for outgoing messages, drawn left of the bubble once
        // at least one other member has read it.
        String receiptLabel = null;
        if (self && selectedThread != null) {
            com.garletro.peanutschat.thread.Thread th = ClientNetHandlers.store().thread(selectedThread);
            if (th != null) {
                int seenBy = 0;
                int otherCount = 0;
                for (UUID m : th.members()) {
                    if (m.equals(me)) continue;
                    otherCount++;
                    // Counts another member as having seen the message once their last-read seq
                    // reaches this message's seq.
                    if (ClientNetHandlers.lastReadBy(selectedThread, m) >= e.seq()) seenBy++;
                }
                if (otherCount > 0 && seenBy > 0) {
                    receiptLabel = (th.type() == com.garletro.peanutschat.thread.Thread.Type.DM)
                            ? "✓✓ Seen"
                            : "✓ Seen by " + seenBy + "/" + otherCount;
                }
            }
        }

        // Hover-only timestamp — sits just outside bubble on same row. For self bubbles,
        // it slides past the read receipt (if any) so they don't overlap.
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        int hmx = (int) (mc.mouseHandler.xpos() * sw / mc.getWindow().getScreenWidth());
        int hmy = (int) (mc.mouseHandler.ypos() * sh / mc.getWindow().getScreenHeight());
        int receiptX = 0;
        if (receiptLabel != null) {
            receiptX = bubbleX - f.width(receiptLabel) - 4;
            int ry = by + (bubbleH - f.lineHeight) / 2;
            gui.text(f, receiptLabel, receiptX, ry, 0xFF7DD3FC, false);
        }
        if (hmx >= bubbleX && hmx < bubbleX + bubbleW && hmy >= by && hmy < by + bubbleH) {
            String ts = TIME_FMT.format(java.time.Instant.ofEpochMilli(e.serverTimestampMs()));
            int tsX;
            if (self) {
                int anchor = receiptLabel != null ? receiptX : bubbleX;
                tsX = anchor - f.width(ts) - 4;
            } else {
                tsX = bubbleX + bubbleW + 4;
            }
            // Centre the timestamp text vertically on the bubble instead of the row.
            int tsY = by + (bubbleH - f.lineHeight) / 2;
            gui.text(f, ts, tsX, tsY, COLOR_TEXT_DIM, false);
        }

        return rowH;
    }

    /** Map mouse coords inside a bubble to a character index in the bubble's plaintext. */
    private static int charIndexAt(BubbleHit b, double mx, double my) {
        if (b.lineRanges.isEmpty()) return -1;
        Font f = Minecraft.getInstance().font;
        int line = (int) ((my - b.textTop) / b.lineHeight);
        if (line < 0) line = 0;
        if (line >= b.lineRanges.size()) line = b.lineRanges.size() - 1;
        int[] r = b.lineRanges.get(line);
        String lineStr = b.plaintext.substring(r[0], r[1]);
        int lineRenderX = b.self ? (b.x + b.w - f.width(lineStr) - BUBBLE_PAD) : b.textLeft;
        int relX = (int) Math.max(0, mx - lineRenderX);
        int idx = f.getSplitter().plainIndexAtWidth(lineStr, relX, net.minecraft.network.chat.Style.EMPTY);
        if (idx > lineStr.length()) idx = lineStr.length();
        return r[0] + idx;
    }

    /**
     * Renders a thin strip along the bottom of the bubble view naming anyone currently
     * typing in the selected thread, with a cycling ellipsis. Drops entries > 5 s old.
     * Caps names shown at 3 to avoid wrecking the layout when a group is active.
     */
    private void renderTypingIndicator(GuiGraphicsExtractor gui, Font font) {
        if (selectedThread == null) return;
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        long now = System.currentTimeMillis();
        List<String> typers = new ArrayList<>();
        for (java.util.Map.Entry<UUID, Long> e : ClientNetHandlers.typingFor(selectedThread).entrySet()) {
            if (e.getKey().equals(me)) continue;
            // Typing pings older than 5000 ms are ignored here rather than removed. With a 2 s
            // send interval, about two missed pings drop a typer.
            if (now - e.getValue() > 5000) continue;
            typers.add(displayName(e.getKey()));
            if (typers.size() >= 3) break;
        }
        if (typers.isEmpty()) return;
        // Cycle 1→2→3→1 dots, one step every 400 ms.
        long phase = (now / 400) % 3;
        String dots = phase == 0 ? "." : phase == 1 ? ".." : "...";
        String text = (typers.size() == 1 ? typers.get(0) : (typers.size() + " people")) +
                " typing" + dots;
        int stripH = font.lineHeight + 2;
        int stripY = viewY + viewH - stripH - 1;
        int stripX0 = viewX + 1;
        int stripX1 = viewX + viewW - 1;
        gui.fill(stripX0, stripY, stripX1, stripY + stripH, 0xC8101424);
        gui.text(font, text, stripX0 + 4, stripY + 2, COLOR_TEXT_DIM, false);
    }

    /**
     * Sets the input bar geometry that the click handler and the exported getters use. The reply
     * pill sits directly above the bar.
     */
    private void renderInputBar(GuiGraphicsExtractor gui, Font font) {
        int leftEdge = layout == Layout.FULL ? (listW + GUTTER) : GUTTER;
        inputBarX = panelX + leftEdge;
        inputBarY = panelY + panelH - INPUT_H - GUTTER;
        inputBarW = panelW - leftEdge - GUTTER;

        // "Replying to" pill sits just above the input bar.
        if (pendingReplySender != null) {
            int rbY = inputBarY - LIST_BTN_H;
            gui.fill(inputBarX, rbY, inputBarX + inputBarW, rbY + LIST_BTN_H - 2, faded(0xFF2A2A36));
            outline(gui, inputBarX, rbY, inputBarW, LIST_BTN_H - 2,
                    layout == Layout.SIDE ? 0x80FFFFFF : COLOR_BORDER);
            String who = displayName(pendingReplySender);
            String preview = pendingReplyPreview == null ? "" : pendingReplyPreview;
            gui.text(font, "↩ " + who + ": " + truncateToWidth(font, preview, inputBarW - 60),
                    inputBarX + 4, rbY + 4, faded(COLOR_TEXT_NAME), false);
            replyBarCancelX = inputBarX + inputBarW - 14;
            replyBarCancelY = rbY + 4;
            gui.text(font, "×", replyBarCancelX, replyBarCancelY, faded(0xFFAA3030), false);
        }

        fillRounded(gui, inputBarX, inputBarY, inputBarX + inputBarW, inputBarY + INPUT_H,
                faded(mode == Mode.VISIBLE_FOCUSED ? COLOR_INPUT_FOCUS : COLOR_INPUT_BG));
        outlineRounded(gui, inputBarX, inputBarY, inputBarW, INPUT_H,
                layout == Layout.SIDE ? 0x80FFFFFF : COLOR_BORDER);

        String s = input.toString();
        // Placeholder-style hint (gray) when empty and unfocused.
        boolean showHint = s.isEmpty() && mode != Mode.VISIBLE_FOCUSED;
        String drawn;
        int color;
        if (editingNote) {
            drawn = s.isEmpty() ? "Note for this thread… (Enter to save, Esc to cancel)" : s;
            color = s.isEmpty() ? COLOR_TEXT_DIM : COLOR_TEXT_NAME;
        } else if (showHint) {
            drawn = "Click here or press " + PeanutsChatKeys.openChatKeyLabel() + " to type…";
            color = COLOR_TEXT_DIM;
        } else {
            drawn = s;
            color = COLOR_TEXT;
        }
        // Draw selection highlight BEFORE the text so the text remains readable on top.
        if (mode == Mode.VISIBLE_FOCUSED && hasSelection() && !s.isEmpty()) {
            // Selection indices are clamped to the buffer length, in case the buffer changed
            // without resetting the caret or anchor.
            int sx = font.width(s.substring(0, Math.min(selStart(), s.length())));
            int ex = font.width(s.substring(0, Math.min(selEnd(), s.length())));
            gui.fill(inputBarX + 6 + sx, inputBarY + 4,
                     inputBarX + 6 + ex, inputBarY + INPUT_H - 4, 0x803A5F8A);
        }
        // When the overlay Screen is open, the EditBox owns the input display + caret.
        // Rendering our own fallback would double up on top of the widget.
        boolean screenOwnsInput = Minecraft.getInstance().screen instanceof PeanutsChatScreen;
        // Our own edits of the buffer (Paste, Cut, loading a note) reach the box here.
        if (Minecraft.getInstance().screen instanceof PeanutsChatScreen screen) screen.syncFromHud(s);
        if (!screenOwnsInput) {
            gui.text(font, drawn, inputBarX + 6, inputBarY + 7, color, false);
        }
        if (mode == Mode.VISIBLE_FOCUSED && !screenOwnsInput) {
            // Caret at insertion point, ~half-second blink.
            long t = System.currentTimeMillis() / 500;
            if ((t & 1) == 0) {
                int caretPx = font.width(s.substring(0, Math.min(caret, s.length())));
                int cx = inputBarX + 6 + caretPx;
                gui.fill(cx, inputBarY + 4, cx + 1, inputBarY + INPUT_H - 4, COLOR_CARET);
            }
        }

        // Paperclip button on the right of the input bar — shows the held item for quick share.
        attachBtnW = 20;
        attachBtnX = inputBarX + inputBarW - attachBtnW - 2;
        Minecraft mc = Minecraft.getInstance();
        ItemStack hand = mc.player != null
                ? mc.player.getMainHandItem() : ItemStack.EMPTY;
        fillRounded(gui, attachBtnX, inputBarY + 2, attachBtnX + attachBtnW, inputBarY + INPUT_H - 2,
                faded(COLOR_BTN_BG));
        if (!hand.isEmpty()) {
            // Show the held item, or a "+" when the hand is empty.
            gui.item(hand, attachBtnX + 2, inputBarY + 3);
        } else {
            gui.text(font, "+", attachBtnX + 8, inputBarY + 7, faded(COLOR_TEXT_DIM), false);
        }
    }

    private String threadDisplayName(com.garletro.peanutschat.thread.Thread t) {
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        if (t.type() == com.garletro.peanutschat.thread.Thread.Type.DM) {
            for (UUID m : t.members()) if (!m.equals(me)) return displayName(m);
        }
        // Groups list up to three other names plus "+N" for the rest. Example: five others gives
        // "Group: A, B, C +2". A DM with no other member also ends here.
        StringBuilder sb = new StringBuilder("Group: ");
        int n = 0; int otherCount = t.members().size() - 1;
        for (UUID m : t.members()) {
            if (m.equals(me)) continue;
            if (n++ > 0) sb.append(", ");
            sb.append(displayName(m));
            if (n >= 3) {
                if (otherCount > n) sb.append(" +").append(otherCount - n);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Name lookup falls back from the tab list to the key directory, then to the first 8
     * characters of the UUID.
     */
    private String displayName(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // Prefer the player-list name; fall back to the directory name, then a UUID prefix.
        if (mc.getConnection() != null) {
            net.minecraft.client.multiplayer.PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
            if (info != null) return info.getProfile().name();
        }
        PubkeyDirectoryEntry de = ClientNetHandlers.entry(uuid);
        if (de != null && de.name() != null && !de.name().isEmpty()) return de.name();
        return uuid.toString().substring(0, 8);
    }

    private boolean isOnline(UUID uuid) {
        PubkeyDirectoryEntry de = ClientNetHandlers.entry(uuid);
        return de != null && de.online();
    }

    private boolean isAnyOtherMemberOnline(com.garletro.peanutschat.thread.Thread t) {
        Minecraft mc = Minecraft.getInstance();
        UUID me = mc.player != null ? mc.player.getUUID() : new UUID(0, 0);
        for (UUID m : t.members()) {
            if (m.equals(me)) continue;
            if (isOnline(m)) return true;
        }
        return false;
    }

    /** Small presence dot — green when online, gray when offline. */
    private static void drawDot(GuiGraphicsExtractor gui, int cx, int cy, boolean online) {
        int color = online ? 0xFF4ADE80 : 0xFF8F8FA0;
        gui.fill(cx - 2, cy - 1, cx + 3, cy + 2, color);
        gui.fill(cx - 1, cy - 2, cx + 2, cy + 3, color);
    }

    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    private void setOpacityFromX(double mx) {
        float frac = (float) ((mx - opacitySliderX) / opacitySliderW);
        sideOpacity = clamp01(frac);
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** Scale a 32-bit ARGB color's alpha by `sideOpacity` when in SIDE layout; otherwise unchanged. */
    private int faded(int argb) {
        if (layout != Layout.SIDE) return argb;
        int a = (argb >>> 24) & 0xFF;
        int newA = Math.max(0, Math.min(255, (int) (a * sideOpacity)));
        return (newA << 24) | (argb & 0x00FFFFFF);
    }

    /** 2px-on / 2px-off dashed rectangle outline — used for unread indicators. */
    private static void drawDashedBorder(GuiGraphicsExtractor gui, int x, int y, int w, int h, int color) {
        // Dashes are 2 px on and 2 px off along each edge. The last dash is trimmed at the corner.
        for (int dx = 0; dx < w; dx += 4) {
            gui.fill(x + dx, y, Math.min(x + dx + 2, x + w), y + 1, color);
            gui.fill(x + dx, y + h - 1, Math.min(x + dx + 2, x + w), y + h, color);
        }
        for (int dy = 0; dy < h; dy += 4) {
            gui.fill(x, y + dy, x + 1, Math.min(y + dy + 2, y + h), color);
            gui.fill(x + w - 1, y + dy, x + w, Math.min(y + dy + 2, y + h), color);
        }
    }

    private static void outline(GuiGraphicsExtractor gui, int x, int y, int w, int h, int color) {
        gui.fill(x, y, x + w, y + 1, color);
        gui.fill(x, y + h - 1, x + w, y + h, color);
        gui.fill(x, y, x + 1, y + h, color);
        gui.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Soft-cornered rectangle body. {@code GuiGraphicsExtractor} has no native rounded-rect API,
     * so we approximate a 1-pixel corner cut with an inset 3-strip fill.
     */
    private static void fillRounded(GuiGraphicsExtractor gui, int x1, int y1, int x2, int y2, int color) {
        gui.fill(x1 + 1, y1,         x2 - 1, y1 + 1, color); // top
        gui.fill(x1,     y1 + 1,     x2,     y2 - 1, color);  // main
        gui.fill(x1 + 1, y2 - 1,     x2 - 1, y2,     color);  // bottom
    }

    /** Outline counterpart to {@link #fillRounded}. Draws 4 edges, skipping the 4 corner pixels. */
    private static void outlineRounded(GuiGraphicsExtractor gui, int x, int y, int w, int h, int color) {
        gui.fill(x + 1,     y,         x + w - 1, y + 1,       color); // top
        gui.fill(x + 1,     y + h - 1, x + w - 1, y + h,       color); // bottom
        gui.fill(x,         y + 1,     x + 1,     y + h - 1,   color); // left
        gui.fill(x + w - 1, y + 1,     x + w,     y + h - 1,   color); // right
    }
}
