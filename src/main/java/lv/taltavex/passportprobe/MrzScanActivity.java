/*
 * Shows a full-screen back-camera preview under a darkened guide frame and polls it every 350 ms.
 * Each poll crops the preview image to the MRZ area and runs on-device text recognition on the
 * crop. The result returned to the caller is the document number and the birth and expiry dates,
 * or, in ID-card mode, a typed CAN. The scan Runnable, capture(), the recognizer callbacks and
 * confirm() form the loop, and deliver() ends it. The flags active, processing and generation are
 * shared with the lifecycle callbacks: onResume starts polling, and onPause stops it and
 * invalidates OCR jobs still running.
 */
package lv.taltavex.passportprobe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.TimeUnit;

/**
 * Document camera that reads the MRZ of a passport (TD3) or an ID card (TD1),
 * with manual entry as a fallback.
 */
public final class MrzScanActivity extends ComponentActivity {
    /**
     * Only the exact MODE_ID_CARD value selects TD1, so a missing or unknown extra means passport
     * mode. The same key is written back into the result intent.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_PASSPORT = "passport";
    public static final String MODE_ID_CARD = "id_card";
    /**
     * Main-thread handler that drives the polling loop through scan. onDestroy clears every
     * callback and message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreviewView preview;
    private TextView hint;
    private Button light;
    private TextRecognizer recognizer;
    private ProcessCameraProvider provider;
    private Camera camera;
    /**
     * True from onResume until onPause unless a result was already delivered. capture(), focus()
     * and the OCR callbacks do nothing while it is false.
     */
    private boolean active;
    private boolean idCard;
    /**
     * Set once by deliver(), so a later onResume cannot reactivate scanning.
     */
    private boolean returned;
    /**
     * Set while an OCR job is running, so capture() skips frames instead of queueing them. The
     * job's completion listener clears it, as does a synchronous throw from process().
     */
    private boolean processing;
    /**
     * Bumped on every resume and pause. Each OCR job keeps the value it started with, and its
     * results are dropped once the two differ.
     */
    private int generation;
    /**
     * Key of the last parsed MRZ, with repeats counting the successive successful parses that
     * produced it; see confirm().
     */
    private String candidate;
    private int repeats;
    /**
     * Reschedules itself 350 ms after each capture attempt until the activity pauses or delivers.
     * Because capture() returns early while a job runs, recognition time also limits the OCR rate.
     */
    private final Runnable scan = new Runnable() {
        @Override public void run() { capture(); if (active && !returned) handler.postDelayed(this, 350); }
    };

    /**
     * Builds the view tree in code: preview, Mask overlay and hint stacked in a FrameLayout, with
     * a button column on the right. The camera starts only once permission is granted, and via
     * preview.post so the PreviewView is attached and has a display for its rotation.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        idCard = MODE_ID_CARD.equals(getIntent().getStringExtra(EXTRA_MODE));
        // Block screenshots and keep the screen on while scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout body = new FrameLayout(this); body.setBackgroundColor(0xff000000);
        // Keep the controls clear of system bars and display cutouts.
        body.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets;
        });
        preview = new PreviewView(this);
        // COMPATIBLE mode renders through a TextureView, so getBitmap() can supply frames for OCR.
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        body.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Mask has the same size as the preview, so the frame it draws uses the same window()
        // geometry that capture() crops with.
        body.addView(new Mask(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        hint = new TextView(this);
        hint.setText(idCard ? "Novieto ID kartes aizmuguri rāmī" : "Novieto pases foto lapu rāmī");
        hint.setTextColor(Color.WHITE); hint.setTextSize(16); hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(10), dp(12), dp(10), dp(12)); hint.setBackgroundColor(0x88000000);
        body.addView(hint, new FrameLayout.LayoutParams(dp(150), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL); controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(4), dp(8), dp(4), dp(8)); controls.setBackgroundColor(0x88000000);
        // Each control shows only a symbol; the content description is what accessibility services
        // read.
        Button exit = control("‹", "Atpakaļ"); exit.setOnClickListener(v -> finish()); controls.addView(exit);
        Button focus = control("◎", "Fokusēt"); focus.setOnClickListener(v -> focus()); controls.addView(focus);
        light = control("🔦", "Izslēgt lukturīti"); light.setOnClickListener(v -> toggleTorch()); controls.addView(light);
        Button typed = control("⌨", "Ievadīt manuāli"); typed.setOnClickListener(v -> showManualInput()); controls.addView(typed);
        body.addView(controls, new FrameLayout.LayoutParams(dp(80), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.END));
        setContentView(body);
        // The Latin model runs on-device.
        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // Request code 41 must match the check in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) preview.post(this::startCamera);
        else requestPermissions(new String[] { Manifest.permission.CAMERA }, 41);
    }

    /**
     * Converts dp to physical pixels, rounding to the nearest; at density 2.75, dp(16) is 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Transparent icon button with at least a 72 x 56 dp touch area.
     */
    private Button control(String icon, String description) {
        Button button = new Button(this); button.setText(icon); button.setTextSize(24); button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT); button.setContentDescription(description);
        button.setMinWidth(dp(72)); button.setMinHeight(dp(56)); return button;
    }

    /**
     * Returns the centred guide frame for a view or bitmap of the given size. The frame takes 90%
     * of the height unless that makes it wider than 88% (passport) or 76% (ID card) of the width.
     * Example, passport on 1920 x 1080: height 972, width round(972 x 125/88) = 1381, under the
     * 1689 cap. That gives Rect(270, 54, 1650, 1026), losing a pixel to integer halving. An ID
     * card on the same size hits the 1459 cap and gets height 920.
     */
    static Rect window(int width, int height, boolean idCard) {
        // ID-1 cards are 85.60 x 53.98 mm; passport pages (ID-3) are 125 x 88 mm.
        float ratio = idCard ? 85.60f / 53.98f : 125f / 88f;
        // Fit the guide frame into the view, leaving a margin around it.
        int windowHeight = (int) (height * 0.90f); int windowWidth = Math.round(windowHeight * ratio);
        int maximum = (int) (width * (idCard ? 0.76f : 0.88f));
        // Clamp case: the width is fixed at the cap and the height is recomputed so the aspect
        // ratio holds.
        if (windowWidth > maximum) { windowWidth = maximum; windowHeight = Math.round(windowWidth / ratio); }
        int centerX = width / 2; int centerY = height / 2;
        return new Rect(centerX - windowWidth / 2, centerY - windowHeight / 2,
            centerX + windowWidth / 2, centerY + windowHeight / 2);
    }

    /**
     * ID cards send the whole frame to OCR, as a copy, so callers can change it without touching
     * document. Passports send only the bottom 42%. Example: for Rect(270, 54, 1650, 1026) the top
     * moves down by round(972 x 0.58) = 564, giving Rect(270, 618, 1650, 1026).
     */
    static Rect ocrWindow(Rect document, boolean idCard) {
        if (idCard) return new Rect(document);
        // The passport MRZ sits in the lower part of the data page.
        int top = document.top + Math.round(document.height() * 0.58f);
        return new Rect(document.left, top, document.right, document.bottom);
    }

    /**
     * A denied or cancelled request, including one with empty grants, leaves the camera off and
     * only changes the hint.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request == 41) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) preview.post(this::startCamera);
            else hint.setText("Kamera nav atļauta — spied klaviatūras ikonu");
        }
    }

    /**
     * Binds only a Preview use case; capture() takes OCR frames from PreviewView.getBitmap(), not
     * from an analysis stream. The setup runs on the main executor once the provider future
     * completes.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            // Do not bind the camera once the activity is finishing or gone.
            if (isFinishing() || isDestroyed()) return;
            try {
                // get() does not block, because the listener runs only after the future has
                // completed. Its failures land in the catch below.
                provider = future.get();
                // Request a 1920x1080 preview explicitly.
                Preview cameraPreview = new Preview.Builder().setTargetResolution(new Size(1920, 1080))
                    .setTargetRotation(preview.getDisplay().getRotation()).build();
                // unbindAll drops use cases from any earlier start. Binding then ties the camera
                // to this activity's lifecycle.
                cameraPreview.setSurfaceProvider(preview.getSurfaceProvider()); provider.unbindAll();
                camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, cameraPreview);
                // The torch is switched on by default when a flash exists; otherwise the button is
                // dimmed and disabled.
                if (camera.getCameraInfo().hasFlashUnit()) setTorch(true);
                else { light.setEnabled(false); light.setAlpha(0.35f); light.setContentDescription("Lukturis nav pieejams"); }
                // One centre focus shortly after binding; focus() ignores it if the activity is
                // not active yet.
                preview.postDelayed(this::focus, 700);
            } catch (Exception e) { hint.setText("Kameru nevar palaist — spied klaviatūras ikonu"); }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Any torch state other than ON, including a LiveData value that is not set yet, leads to
     * switching the torch on.
     */
    private void toggleTorch() {
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) return;
        boolean enabled = !Integer.valueOf(TorchState.ON).equals(camera.getCameraInfo().getTorchState().getValue());
        setTorch(enabled);
    }

    private void setTorch(boolean enabled) {
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) return;
        // The button is updated when the torch future completes, not when the change is requested.
        // The guard skips the update once the activity is finishing or destroyed.
        camera.getCameraControl().enableTorch(enabled).addListener(() -> {
            if (isFinishing() || isDestroyed()) return;
            // Alpha 0.55 marks the torch as off; 0.35 is kept for a camera without flash.
            light.setAlpha(enabled ? 1f : 0.55f);
            light.setContentDescription(enabled ? "Izslēgt lukturīti" : "Ieslēgt lukturīti");
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Meters autofocus and exposure at the preview centre, which lies inside the guide frame. The
     * action is cancelled after 3 seconds, returning control to the camera's default behaviour.
     */
    private void focus() {
        if (camera == null || !active) return;
        MeteringPoint point = preview.getMeteringPointFactory().createPoint(preview.getWidth() / 2f, preview.getHeight() / 2f);
        camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE).setAutoCancelDuration(3, TimeUnit.SECONDS).build());
    }

    /**
     * One polling step. It returns early when inactive or delivered, when a job is running, when
     * the view has no size, or when the preview is not streaming yet.
     */
    private void capture() {
        if (!active || returned || processing || preview.getWidth() < 1 || preview.getHeight() < 1
                || preview.getPreviewStreamState().getValue() != PreviewView.StreamState.STREAMING) return;
        // Grab the preview frame and crop it to the MRZ area before OCR.
        Bitmap source = preview.getBitmap(); if (source == null) return;
        // window() runs on the bitmap's own size with the formula Mask uses on the view size, so
        // the crop follows the drawn frame.
        Rect document = window(source.getWidth(), source.getHeight(), idCard);
        Rect crop = ocrWindow(document, idCard);
        // An empty crop cannot go to createBitmap, so the full frame is released before returning.
        if (crop.width() < 1 || crop.height() < 1) { source.recycle(); return; }
        Bitmap bitmap = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
        // createBitmap can return the source itself when the crop covers all of it, so the source
        // is recycled only when a separate crop exists.
        if (bitmap != source) source.recycle();
        // The busy flag and the generation snapshot are set before process(), so a later pause or
        // resume can invalidate this job.
        processing = true; int observedGeneration = generation;
        // Only one OCR job runs at a time; results from an older generation are ignored.
        try {
        // Rotation 0 because the bitmap is already upright as shown on screen.
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener(text -> {
                // Drops the result if the activity paused, resumed again or delivered while
                // recognition ran.
                if (!active || returned || observedGeneration != generation || isFinishing()) return;
                if (idCard) {
                    Td1ScannerParser.Fields parsed = Td1ScannerParser.parse(text.getText());
                    // A frame with no valid MRZ clears the candidate, so the two matching reads
                    // that confirm() requires must come from consecutive successful frames.
                    if (parsed == null) { resetCandidate("Turiet redzamas visas 3 MRZ rindas ID kartes aizmugurē"); return; }
                    confirm(parsed.key(), () -> deliverIdMrz(parsed.document, parsed.birth, parsed.expiry));
                } else {
                    MrzScannerParser.Fields parsed = MrzScannerParser.parse(text.getText());
                    if (parsed == null) { resetCandidate("Pases foto lapa rāmī · abām MRZ rindām jābūt redzamām"); return; }
                    confirm(parsed.key(), () -> deliverPassport(parsed.document, parsed.birth, parsed.expiry));
                }
            })
            // A failed OCR frame keeps the current candidate and only updates the hint.
            .addOnFailureListener(error -> { if (active && observedGeneration == generation) hint.setText("Pielāgo attālumu vai nospied fokusēšanu"); })
            .addOnCompleteListener(done -> { bitmap.recycle(); processing = false; });
        } catch (RuntimeException recognizerClosed) {
            // When process() throws synchronously, no listener will run, so the cleanup happens
            // here.
            bitmap.recycle(); processing = false;
        }
    }

    private void resetCandidate(String status) { candidate = null; repeats = 0; hint.setText(status); }

    /**
     * Requires the same key on two consecutive parses before delivering. Example: frame A gives
     * key K (repeats 1, hint updated), and frame B gives K again (repeats 2, deliver runs). If B
     * gives K' instead, K' becomes the candidate with repeats 1.
     */
    private void confirm(String key, Runnable deliver) {
        if (key.equals(candidate)) repeats++; else { candidate = key; repeats = 1; }
        if (repeats < 2) hint.setText("Atpazīts — turi nekustīgi…"); else deliver.run();
    }

    private void deliverPassport(String document, String birth, String expiry) {
        Intent result = new Intent(); result.putExtra(EXTRA_MODE, MODE_PASSPORT); result.putExtra("document", document);
        result.putExtra("birth", birth); result.putExtra("expiry", expiry); deliver(result);
    }

    private void deliverIdMrz(String document, String birth, String expiry) {
        // ID-card results carry an access extra, mrz here and can in deliverCan, which tells the
        // receiver which keys are present.
        Intent result = new Intent(); result.putExtra(EXTRA_MODE, MODE_ID_CARD); result.putExtra("access", "mrz");
        result.putExtra("document", document);
        result.putExtra("birth", birth); result.putExtra("expiry", expiry); deliver(result);
    }

    private void deliverCan(String can) {
        Intent result = new Intent(); result.putExtra(EXTRA_MODE, MODE_ID_CARD); result.putExtra("access", "can");
        result.putExtra("can", can); deliver(result);
    }

    /**
     * Single exit for every result. Setting returned stops the scan loop for good, and the camera
     * is unbound before the OK result is set and the activity finishes.
     */
    private void deliver(Intent result) {
        returned = true; active = false; candidate = null; handler.removeCallbacks(scan);
        if (provider != null) provider.unbindAll(); setResult(Activity.RESULT_OK, result); finish();
    }

    /**
     * Adds a single-line input to the dialog body; a max of zero or less means no length limit.
     */
    private EditText manualField(LinearLayout body, String hintText, int type, int max) {
        EditText field = new EditText(this); field.setHint(hintText); field.setSingleLine(true);
        // Keep the entered document data out of saved state and autofill services.
        field.setSaveEnabled(false);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        field.setInputType(type); if (max > 0) field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        body.addView(field); return field;
    }

    /**
     * The positive button's listener is replaced in the show listener, so a click with invalid
     * input keeps the dialog open. The dialog is dismissed only after a successful deliver.
     * ID-card mode asks for the CAN; passport mode asks for the number and two dates.
     */
    private void showManualInput() {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), 0);
        if (idCard) {
            EditText can = manualField(body, "CAN — 6 cipari",
                InputType.TYPE_CLASS_NUMBER, 6);
            AlertDialog canDialog = new AlertDialog.Builder(this).setTitle("Ievadīt CAN manuāli")
                .setView(body).setNegativeButton("Atcelt", null).setPositiveButton("Turpināt", null).create();
            canDialog.setOnShowListener(shown -> canDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                // Any RuntimeException from validation becomes a field error and the dialog stays
                // open.
                try { deliverCan(Checks.can(can.getText().toString())); canDialog.dismiss(); }
                catch (RuntimeException e) { can.setError("CAN jābūt tieši 6 cipariem"); }
            }));
            canDialog.show(); can.requestFocus();
            // The keyboard mode is set after show(), once the dialog window exists.
            canDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return;
        }
        // Limit 9 equals the width of the TD3 document-number field.
        EditText document = manualField(body, "Pases numurs",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 9);
        // Length 10 fits a YYYY-MM-DD date; Checks.mrzDate decides which forms it accepts.
        EditText birth = manualField(body, "Dzimšanas datums — YYYY-MM-DD vai YYMMDD",
            InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL, 10);
        EditText expiry = manualField(body, "Derīguma datums — YYYY-MM-DD vai YYMMDD",
            InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL, 10);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Ievadīt MRZ datus manuāli")
            .setView(body).setNegativeButton("Atcelt", null).setPositiveButton("Turpināt", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            try { deliverPassport(Checks.documentNumber(document.getText().toString()), Checks.mrzDate(birth.getText().toString()),
                Checks.mrzDate(expiry.getText().toString())); dialog.dismiss(); }
            catch (RuntimeException e) { document.setError("Pārbaudi numuru un abus datumus"); }
        }));
        dialog.show(); document.requestFocus(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Removing before posting keeps a single polling chain. Bumping generation discards jobs
     * started before the pause.
     */
    @Override protected void onResume() { super.onResume(); active = !returned; generation++; handler.removeCallbacks(scan); handler.postDelayed(scan, 350); }
    /**
     * Clearing the candidate stops a confirmation from combining reads taken before and after a
     * pause.
     */
    @Override protected void onPause() { active = false; generation++; candidate = null; repeats = 0; handler.removeCallbacks(scan); super.onPause(); }
    @Override protected void onDestroy() {
        active = false; handler.removeCallbacksAndMessages(null);
        // Unbind the camera before closing the recognizer.
        if (provider != null) provider.unbindAll();
        if (recognizer != null) recognizer.close();
        super.onDestroy();
    }

    /**
     * Overlay that darkens everything outside the guide frame and draws where the MRZ rows and,
     * for passports, the photo should sit. It only draws, so it is hidden from accessibility.
     */
    private final class Mask extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Mask() { super(MrzScanActivity.this); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }

        @Override protected void onDraw(Canvas canvas) {
            Rect rect = window(getWidth(), getHeight(), idCard); RectF frame = new RectF(rect);
            // The EVEN_ODD fill of the full rectangle plus the rounded frame leaves the frame's
            // inside unpainted, so the preview shows through it.
            float radius = dp(22); Path shade = new Path(); shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW); shade.addRoundRect(frame, radius, radius, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xb0000000); canvas.drawPath(shade, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xff65d8ff);
            paint.setStrokeWidth(dp(3)); canvas.drawRoundRect(frame, radius, radius, paint);
            paint.setColor(0xaa65d8ff); paint.setStrokeWidth(dp(2));
            if (idCard) {
                // TD1 has three MRZ rows; keep all of them in the live OCR frame.
                for (int row = 0; row < 3; row++) drawChevronStrip(canvas, frame.left + frame.width() * 0.08f,
                    frame.bottom - frame.height() * (0.08f + row * 0.07f), frame.width() * 0.84f);
            } else {
                // Symbolic head/shoulder guide for the passport's photograph.
                float centerX = frame.left + frame.width() * 0.24f, headTop = frame.top + frame.height() * 0.31f, radiusHead = frame.height() * 0.10f;
                canvas.drawCircle(centerX, headTop, radiusHead, paint);
                RectF shoulders = new RectF(centerX - radiusHead * 1.7f, headTop + radiusHead * 1.25f,
                    centerX + radiusHead * 1.7f, headTop + radiusHead * 3.5f);
                canvas.drawArc(shoulders, 190, 160, false, paint);
                // Reuses ocrWindow so the drawn MRZ box matches the passport crop, inset by a few
                // dp.
                Rect ocr = ocrWindow(rect, false);
                RectF mrz = new RectF(ocr.left + dp(6), ocr.top + dp(4), ocr.right - dp(6), ocr.bottom - dp(6));
                paint.setStrokeWidth(dp(2)); canvas.drawRoundRect(mrz, dp(10), dp(10), paint);
                // Two strips, at 25% and 55% of the box height above its bottom.
                for (int row = 0; row < 2; row++) drawChevronStrip(canvas, mrz.left + mrz.width() * 0.04f,
                    mrz.bottom - mrz.height() * (0.25f + row * 0.30f), mrz.width() * 0.92f);
            }
        }

        /**
         * Draws a chevron pointing at each x, every 16 dp from left while x stays below left +
         * width, with arms reaching 4 dp back and up or down. The shared paint is reset to butt
         * caps and miter joins afterwards so later drawing is unaffected.
         */
        private void drawChevronStrip(Canvas canvas, float left, float centerY, float width) {
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            float period = dp(16), halfHeight = dp(4);
            for (float x = left; x < left + width; x += period) {
                Path chevron = new Path(); chevron.moveTo(x - halfHeight, centerY - halfHeight);
                chevron.lineTo(x, centerY); chevron.lineTo(x - halfHeight, centerY + halfHeight);
                canvas.drawPath(chevron, paint);
            }
            paint.setStrokeCap(Paint.Cap.BUTT); paint.setStrokeJoin(Paint.Join.MITER);
        }
    }
}
