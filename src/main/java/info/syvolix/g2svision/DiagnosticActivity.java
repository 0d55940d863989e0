package info.syvolix.g2svision;

import app.diagnostics.ClickDispatcher;
import app.diagnostics.DiagnosticAction;
import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.LoopStartListener;
import app.diagnostics.TaskRunnable;
import app.diagnostics.ThrowingTask;
import app.diagnostics.VideoErrorListener;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Diagnostics screen: a looping muted test clip, a status line and one button per
 * DiagnosticAction. Tasks run one at a time off the main thread.
 */
public final class DiagnosticActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /** Every button but Stop, which stays usable while a task runs. */
    public final ArrayList<Button> buttons = new ArrayList<>();
    public TextView statusView;
    public VideoView videoView;
    public volatile JSONObject dump;
    public volatile boolean videoAvailable;
    public volatile boolean destroyed;
    public boolean running;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(-16248031);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        scrollView.addView(layout);
        setContentView(scrollView);
        layout.addView(createLabel(22, "G2 AI VISION · " + DiagnosticsHelper.pickLocalized(this, "Диагностика ТВ-бокса", "Діагностика ТВ-бокса", "TV box diagnostics")));
        statusView = createLabel(14, DiagnosticsHelper.pickLocalized(this, "Готово", "Готово", "Ready"));
        layout.addView(statusView);
        videoView = new VideoView(this);
        layout.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 7));
        videoView.setOnPreparedListener(new LoopStartListener(this));
        videoView.setOnErrorListener(new VideoErrorListener(this));
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.placeholder));
        String[][] labels = {
            {"Запустить тест", "Запустити тест", "Start test"},
            {"Восстановить", "Відновити", "Restore"},
            {"Стоп", "Стоп", "Stop"},
            {"Снять дамп", "Зняти дамп", "Collect dump"},
            {"Показать дамп", "Показати дамп", "View dump"},
            {"Отправить дамп", "Надіслати дамп", "Send dump"},
            {"База устройств", "База пристроїв", "Device database"},
            {"Назад", "Назад", "Back"}};
        for (int action = 0; action < labels.length; action++) {
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setText(DiagnosticsHelper.pickLocalized(this, labels[action][0], labels[action][1], labels[action][2]));
            button.setOnClickListener(new ClickDispatcher(0, new DiagnosticAction(this, action)));
            layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (action != 2) buttons.add(button);
        }
    }

    @Override public void onStart() { super.onStart(); videoView.start(); }

    @Override public void onDestroy() {
        destroyed = true;
        cancelled.set(true);
        videoView.stopPlayback();
        super.onDestroy();
    }

    public TextView createLabel(int size, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(-1182209);
        label.setPadding(0, 6, 0, 6);
        return label;
    }

    /** Ignored while a task runs; the result comes back through TaskRunnable mode 1. */
    public void startTask(ThrowingTask task) {
        if (running) return;
        running = true;
        for (Button button : buttons) button.setEnabled(false);
        statusView.setText(DiagnosticsHelper.pickLocalized(this, "Выполняется…", "Виконується…", "Working…"));
        new Thread(new TaskRunnable(this, task, 0), "g2-diagnostics").start();
    }
}
