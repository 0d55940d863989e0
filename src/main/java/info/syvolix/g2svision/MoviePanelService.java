/*
 * Runs the movie panel as a foreground service that draws a side overlay of picture controls and
 * reacts to OPEN, CLOSE and TOGGLE intents sent through sendAction. onCreate posts the ongoing
 * notification, whose action sends CLOSE back to the service. onStartCommand then shows, reuses or
 * hides the overlay that showPanel builds. Each control change goes through stepControl and
 * setControlValue, which mark the panel as loading, dim the buttons and queue a PanelControlTask
 * tagged with the current generation on a single background thread. hidePanel and onDestroy bump
 * generation, and the loading, hiding and destroyed flags refuse new work while a load or a hide
 * is in progress.
 */
package info.syvolix.g2svision;

import app.diagnostics.BackKeyLayout;
import app.diagnostics.ClickDispatcher;
import app.diagnostics.DeviceProfile;
import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.DisplayController;
import app.diagnostics.DisplayState;
import app.diagnostics.DpadKeyListener;
import app.diagnostics.FocusHighlighter;
import app.diagnostics.FocusStyleListener;
import app.diagnostics.OverlayPermissionWatcher;
import app.diagnostics.PanelActionTask;
import app.diagnostics.PanelControlTask;
import app.diagnostics.SettingsStore;
import app.diagnostics.PqSnapshot;
import app.diagnostics.SettingEntry;
import app.diagnostics.TaskRunnable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MoviePanelService extends Service {
    /**
     * Static and volatile so it can be read across threads and instances. It is set when the
     * overlay is added or reused and cleared as soon as a hide begins.
     */
    public static volatile boolean panelShowing;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs queued control tasks one at a time, in order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ArrayList<Button> keyButtons = new ArrayList<>();
    public DeviceProfile brandInfo;
    public WindowManager windowManager;
    public BackKeyLayout panelLayout;
    public TextView statusView;
    public Button refreshButton;
    public LinearLayout keysLayout;
    public TextView keysTitle;
    /**
     * Bumped on every load, hide and destroy. A task keeps the number it started with, so
     * comparing the two shows whether anything happened since.
     */
    public volatile int generation;
    public volatile boolean destroyed;
    /**
     * Set by setControlValue. While it is true, further loads and steps are refused.
     */
    public boolean loading;
    /**
     * Set by hidePanel and cleared only when onStartCommand reopens the panel.
     */
    public boolean hiding;
    public final OverlayPermissionWatcher permissionWatcher = new OverlayPermissionWatcher(this);

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = getSystemService(WindowManager.class);
        brandInfo = DeviceProfile.detect();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "movie_controls",
                DiagnosticsHelper.localizedString(this, R.string.mp_title),
                NotificationManager.IMPORTANCE_LOW));
        // The CLOSE intent comes back to onStartCommand, which hides the panel with its slide-out.
        PendingIntent close = PendingIntent.getService(
                this,
                202,
                new Intent(this, MoviePanelService.class).setAction("CLOSE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // startForegroundService in sendAction requires startForeground soon after, which is why
        // this runs in onCreate before any command is handled.
        startForeground(202, new Notification.Builder(this, "movie_controls")
                .setSmallIcon(R.drawable.ic_brand_status)
                .setContentTitle("G2 AI VISION · " + DiagnosticsHelper.localizedString(this, R.string.mp_title))
                .setContentText(DiagnosticsHelper.localizedString(this, R.string.mp_keys))
                .addAction(new Notification.Action.Builder(null,
                        DiagnosticsHelper.localizedString(this, R.string.mp_close), close).build())
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or action is handled like CLOSE. A TOGGLE while the panel is showing
        // becomes an animated hide.
        String action = intent != null ? intent.getAction() : null;
        if (action == null || "CLOSE".equals(action)
                || ("TOGGLE".equals(action) && panelShowing)) {
            hidePanel(true);
        } else if ("OPEN".equals(action) || "TOGGLE".equals(action)) {
            // Without overlay permission addView would fail, so the user is told and the service
            // stops at once.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, DiagnosticsHelper.localizedString(this, R.string.mp_permission),
                        Toast.LENGTH_LONG).show();
                hidePanel(false);
                return START_NOT_STICKY;
            }
            // TOGGLE while visible was already handled as a hide, so here an OPEN on a visible
            // panel changes nothing.
            if (panelShowing && panelLayout != null) return START_NOT_STICKY;
            // Reopened during a hide. hiding and loading are cleared first because setControlValue
            // returns early on either. hidePanel removed permissionWatcher, so it is posted again.
            if (hiding) {
                hiding = false;
                loading = false;
                if (panelLayout != null) panelLayout.animate().cancel();
                mainHandler.post(permissionWatcher);
            }
            // During an animated hide the view is still attached, so it is slid back into place. A
            // new view is built only after removePanel has cleared panelLayout.
            if (panelLayout == null) {
                try {
                    showPanel();
                } catch (RuntimeException exception) {
                    Log.e("G2MoviePanel", "Overlay unavailable", exception);
                    // showPanel assigns panelLayout before addView, so after a failure removePanel
                    // may try to remove a view that was never attached. Its catch absorbs that.
                    hidePanel(false);
                }
            } else {
                panelShowing = true;
                panelLayout.setTranslationX(0f);
                if (!loading) setControlValue(null, 0);
            }
        } else {
            // Any other action removes the panel without animation and stops the service.
            hidePanel(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // destroyed makes setControlValue refuse new work, and the bump means the generation held
        // by a pending task no longer matches. shutdownNow then interrupts the running task.
        destroyed = true;
        generation++;
        // Drops the posted permissionWatcher and any other callback still queued on this handler.
        mainHandler.removeCallbacksAndMessages(null);
        removePanel();
        executor.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public void showPanel() {
        panelLayout = new BackKeyLayout(this);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout.setPadding(dp(17), dp(17), dp(17), dp(12));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{-183952597, -183823838});
        background.setStroke(dp(1), -12750462);
        panelLayout.setBackground(background);

        TextView title = createLabel("G2 AI VISION", 22, -1115393);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        panelLayout.addView(title);
        panelLayout.addView(createLabel("BRIGHTLINE  /  "
                + DiagnosticsHelper.localizedString(this, R.string.mp_title), 10, -10553633));
        TextView brand = createLabel(brandInfo.description, 10, -6442555);
        brand.setPadding(0, dp(5), 0, dp(8));
        panelLayout.addView(brand);

        LinearLayout row = new LinearLayout(this);
        panelLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        refreshButton = createButton(DiagnosticsHelper.localizedString(this, R.string.mp_refresh),
                "refresh", new PanelActionTask(this, 1));
        row.addView(refreshButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        Button close = createButton(DiagnosticsHelper.localizedString(this, R.string.mp_close),
                "close", new PanelActionTask(this, 2));
        LinearLayout.LayoutParams closeParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        closeParams.leftMargin = dp(6);
        row.addView(close, closeParams);

        statusView = createLabel(DiagnosticsHelper.localizedString(this, R.string.mp_loading),
                11, -6442555);
        statusView.setPadding(0, dp(9), 0, dp(8));
        statusView.setMaxLines(3);
        panelLayout.addView(statusView);
        Button diagnostics = createButton(DiagnosticsHelper.pickLocalized(this,
                        "Диагностика ТВ-бокса", "Діагностика ТВ-бокса", "TV box diagnostics"),
                "diagnostics", new PanelActionTask(this, 3));
        panelLayout.addView(diagnostics, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38)));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        // A height of 0 with weight 1 gives the scroll area whatever space the fixed rows leave,
        // which keeps keysTitle visible below it.
        panelLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        keysLayout = new LinearLayout(this);
        keysLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(keysLayout);
        keysTitle = createLabel(DiagnosticsHelper.localizedString(this, R.string.mp_keys), 11, -5647393);
        keysTitle.setPadding(0, dp(8), 0, 0);
        keysTitle.setMinHeight(dp(38));
        panelLayout.addView(keysTitle);

        // The width is 36% of the screen: a 1920 px screen gives Math.round(691.2) = 691 px. The
        // height fills the screen and gravity pins the panel to the right edge.
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * 0.36f);
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                width,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        parameters.gravity = Gravity.TOP | Gravity.RIGHT;
        parameters.setTitle("G2 AI VISION Movie Panel");
        parameters.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        windowManager.addView(panelLayout, parameters);
        panelShowing = true;
        // The panel starts one full width to the right, off screen, and slides to 0 over 190 ms.
        panelLayout.setTranslationX(width);
        panelLayout.animate().translationX(0f).setDuration(190).start();
        refreshButton.requestFocus();
        mainHandler.post(permissionWatcher);
        // A null entry with value 0 queues the first task without any control to change.
        setControlValue(null, 0);
    }

    public void setControlValue(SettingEntry selected, int value) {
        // Only one load runs at a time. Calls during a load or a hide, after destroy, or without a
        // panel are dropped rather than queued.
        if (loading || hiding || destroyed || panelLayout == null) return;
        // The focused view's tag is handed to the task. That tag is the control key for option
        // buttons, or "refresh", "close" or "diagnostics".
        View focusedView = panelLayout.findFocus();
        Object focusTag = focusedView != null ? focusedView.getTag() : null;
        // The pre-increment makes this task's number newer than any earlier load or hide.
        int currentGeneration = ++generation;
        loading = true;
        refreshButton.setAlpha(0.45f);
        for (Button button : keyButtons) button.setAlpha(0.45f);
        statusView.setText(DiagnosticsHelper.localizedString(this, R.string.mp_loading));
        executor.execute(new PanelControlTask(this, currentGeneration, selected, value, focusTag));
    }

    public static void sendAction(ContextWrapper context, String action) {
        // Any other action throws IllegalArgumentException, which MoviePanelKeysService catches as
        // a RuntimeException.
        if (!"OPEN".equals(action) && !"CLOSE".equals(action) && !"TOGGLE".equals(action)) throw new IllegalArgumentException("Unknown panel action");
        if ("CLOSE".equals(action)) {
            // CLOSE stops the service directly, so onDestroy removes the overlay without the
            // slide-out.
            context.stopService(new Intent(context, MoviePanelService.class));
            return;
        }
        context.startForegroundService(new Intent(context, MoviePanelService.class)
                .setAction(action));
    }

    /**
     * delta * step is the change and max is the upper bound. The value passed on is the new absolute
     * value, not a step. Example: value 3, step 1, max 3, delta +1 gives 4. With wrap it becomes
     * the floor, 0. Without wrap it clamps back to 3, which equals the current value, so nothing
     * is sent.
     */
    public void stepControl(SettingEntry selected, int delta, boolean wrap) {
        if (loading || hiding) return;
        // rk_ratio never goes below 10, which matches buildCommand. Example: rk_ratio at 10 with
        // step 1 and delta -1 gives 9, which is clamped back to 10, so nothing is sent.
        int floor = selected.key.equals("rk_ratio") ? 10 : 0;
        int next = selected.value + delta * selected.step;
        // Wrap applies only past the top. Stepping below the floor clamps instead: value 0 with
        // delta -1 stays at 0 even with wrap.
        if (wrap && next > selected.max) next = floor;
        next = Math.max(floor, Math.min(selected.max, next));
        if (next != selected.value) setControlValue(selected, next);
    }

    public void addOptionButton(
            String key,
            String label,
            String help,
            int current,
            int maximum,
            int step,
            String[] labels) {
        // A rejected value gets a grey label instead of a button. It never joins keyButtons and
        // cannot be stepped.
        if (!DiagnosticsHelper.isValidValue(current, key)) {
            TextView unavailable = createLabel(label + " · "
                    + DiagnosticsHelper.localizedString(this, R.string.mp_unavailable),
                    12, -6442555);
            unavailable.setPadding(dp(8), dp(8), 0, dp(8));
            keysLayout.addView(unavailable);
            return;
        }
        // With labels, current is used as an index: current 2 with getLevelLabels shows the third
        // label.
        String displayValue = labels == null ? String.valueOf(current) : labels[current];
        // The click task and the D-pad listener share this one SettingEntry.
        SettingEntry selected = new SettingEntry(key, current, maximum, step);
        Button button = createButton(label + "\n‹  " + displayValue + "  ›",
                key, new TaskRunnable(this, selected, 4));
        button.setOnKeyListener(new DpadKeyListener(this, selected));
        button.setOnFocusChangeListener(new FocusStyleListener(this, button, help, 1));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.bottomMargin = dp(7);
        keysLayout.addView(button, parameters);
        // keyButtons lets setControlValue dim every option during a load.
        keyButtons.add(button);
    }

    /**
     * value is the target value from stepControl. 1 turns rk_demo on, and 0 picks the first of
     * each pair of string options.
     */
    public static DisplayState buildCommand(DisplayController controller, SettingEntry selected, int value) {
        switch (selected.key) {
            case "rk_demo": return controller.setContrastEnabled(value == 1);
            case "rk_mode": return controller.setPreset(value);
            // For rk_dolby and rk_priority, 0 selects "dovi" or "graphic", and any other value
            // selects "dovi-ll" or "video".
            case "rk_dolby": return controller.setDoviPreference(value == 0 ? "dovi" : "dovi-ll");
            case "rk_priority": return controller.setDoviPriority(value == 0 ? "graphic" : "video");
            case "rk_osd": return controller.setOsdMode(value);
            case "rk_level": return controller.setEnhancementRate(value);
            case "rk_ratio": return controller.setContrastOffsetRatio(Math.max(10, value));
            default:
                // The number after the nine-character prefix is the colour index, so "rk_colour3"
                // calls setColor(3, value). A suffix that is not an integer makes parseInt throw
                // NumberFormatException.
                if (selected.key.startsWith("rk_colour")) {
                    return controller.setColor(Integer.parseInt(selected.key.substring(9)), value);
                }
                throw new IllegalArgumentException("Unknown control");
        }
    }

    public void hidePanel(boolean animated) {
        // This bump comes first, so the number held by a load that is still running no longer
        // matches.
        generation++;
        panelShowing = false;
        hiding = true;
        mainHandler.removeCallbacks(permissionWatcher);
        // Without a view there is nothing to animate, so an animated hide also falls through to
        // immediate removal and stopSelf.
        if (panelLayout != null && animated) {
            // Cancels a slide still in progress so the slide-out starts from the current position.
            panelLayout.animate().cancel();
            panelLayout.animate()
                    .translationX(panelLayout.getWidth())
                    .setDuration(140)
                    .withEndAction(new PanelActionTask(this, 0))
                    .start();
        } else {
            removePanel();
            stopSelf();
        }
    }

    public void removePanel() {
        if (panelLayout != null) {
            panelLayout.animate().cancel();
            try {
                // removeViewImmediate throws IllegalArgumentException for a view that is not
                // attached. That exception is ignored so cleanup continues.
                windowManager.removeViewImmediate(panelLayout);
            } catch (IllegalArgumentException ignored) {
            }
            // A null panelLayout is what makes the next OPEN build a new view through showPanel.
            panelLayout = null;
        }
        panelShowing = false;
    }

    public Button createButton(String value, String key, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        // setControlValue reads this tag back from the focused view.
        button.setTag(key);
        button.setContentDescription("movie-" + key + ": " + value);
        button.setAllCaps(false);
        button.setTextColor(-1115393);
        button.setTextSize(13);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(12), dp(5), dp(12), dp(5));
        button.setMinimumHeight(dp(44));
        button.setMinHeight(dp(44));
        button.setBackground(createBackground(false));
        button.setOnFocusChangeListener(new FocusHighlighter(this, button));
        button.setOnClickListener(new ClickDispatcher(2, action));
        return button;
    }

    public static boolean isSet(DisplayState state, int propertyIndex) {
        // A property counts as set only when it is present and its text is not empty.
        String value = state.properties.get(DisplayController.propertyKeys[propertyIndex]);
        return value != null && !value.isEmpty();
    }

    public String[] getOnOffLabels() {
        return new String[]{
                DiagnosticsHelper.localizedString(this, R.string.mp_off),
                DiagnosticsHelper.localizedString(this, R.string.mp_on)
        };
    }

    public String[] getLevelLabels() {
        return new String[]{
                DiagnosticsHelper.localizedString(this, R.string.mp_off),
                DiagnosticsHelper.localizedString(this, R.string.ui_060),
                DiagnosticsHelper.localizedString(this, R.string.ui_061),
                DiagnosticsHelper.localizedString(this, R.string.ui_062)
        };
    }

    public static PqSnapshot buildQuery(SettingsStore controller, SettingEntry selected, int index) throws Exception {
        switch (selected.key) {
            case "sr":
                return controller.applyAiFeature(index, "AisrMode");
            case "color":
                return controller.applyAiFeature(index, "AiColor");
            case "side":
                return controller.setDemoSide(index);
            case "demo":
                return controller.setDemoEnabled(index == 1);
            case "info":
                return controller.setAipqEnabled(index == 1);
            case "pq":
                return controller.applyAiFeature(index, "AipqMode");
            default:
                // Keys listed in legacyModeKeys go to setFilterMode. Every other unmatched key
                // goes to applyAiFeatureRemote.
                return Arrays.asList(DiagnosticsHelper.legacyModeKeys).contains(selected.key)
                        ? controller.setFilterMode(index, selected.key)
                        : controller.applyAiFeatureRemote(index, selected.key);
        }
    }

    public String localize(String russian, String ukrainian, String english) {
        String code = DiagnosticsHelper.currentLanguageCode(this);
        // Any language other than ru or uk falls back to English.
        return code.equals("ru") ? russian : code.equals("uk") ? ukrainian : english;
    }

    public GradientDrawable createBackground(boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(focused ? -15252389 : -300603333);
        drawable.setCornerRadius(dp(9));
        drawable.setStroke(dp(focused ? 2 : 1), focused ? -10553633 : -13282966);
        return drawable;
    }

    public TextView createLabel(String value, int textSize, int color) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        return textView;
    }

    public int dp(float value) {
        // Rounds to the nearest pixel: 17 dp at density 1.5 is 25.5, which rounds to 26.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
