/*
 * The activity takes the user from choosing a document type, through an MRZ scan in
 * MrzScanActivity, to an NFC chip read and a hand-off of the verified result. onActivityResult
 * stores the access data and sets pendingArm, then onPostResume posts armReader after a delay, and
 * that calls arm to enable reader mode. onTagDiscovered claims the busy flag and gives the read to
 * a single-thread executor. Its outcome is posted back to the UI thread and compared with the
 * session counter, so a read that a reset has overtaken is dropped. submit passes the kept result
 * to PassportPhotoIdBridge, while reset, onPause and onDestroy undo reader mode and release the
 * open IsoDep, the held evidence and the bitmap.
 */
package lv.taltavex.passportprobe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PassportPhotoIdActivity extends Activity implements NfcAdapter.ReaderCallback {
  private static final String LOG_TAG = "PassportPhotoID";
  /**
   * Wait after the activity resumes before armReader runs; onPostResume applies it each time a
   * pending arm exists.
   */
  private static final long READER_ARM_DELAY_MS = 400L;
  /**
   * Request code that onActivityResult matches; results for any other code are ignored.
   */
  private static final int SCAN_MRZ = 4201;

  /**
   * One thread, so reads run one after another; onDestroy stops it with shutdownNow, which
   * interrupts a running read.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by compareAndSet in onTagDiscovered and cleared when a read ends or the tag is rejected;
   * arm does nothing while it is set.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Runs only if an arm is still pending and the activity is alive. Clearing pendingArm first
   * means later resumes do not arm again. onPause removes this callback but leaves pendingArm set,
   * so the next resume schedules it again.
   */
  private final Runnable armReader = () -> {
    if (!this.pendingArm || isFinishing() || isDestroyed()) return;
    pendingArm = false;
    arm();
  };

  private Button scanPassport, scanId, confirm, cancel;
  private ImageView photo;
  private ProgressBar loader;
  private TextView status;
  private TextView nfcHint;
  private NfcBadge nfcBadge;
  private Bitmap bitmap;
  private NfcAdapter nfc;
  /**
   * Access values from the MRZ scan: either can alone, or document, birth and expiry together.
   * clearAccess sets all of them back to null.
   */
  private String document, birth, expiry, can;
  private boolean idCard;
  /**
   * Result kept for submit; it stays with the activity until submit takes it or clearVerified
   * clears its evidence.
   */
  private PassportReader.Result verified;
  /**
   * Volatile because onTagDiscovered reads it off the main thread while the main thread writes it.
   */
  private volatile boolean armed;
  private boolean pendingArm;
  /**
   * IsoDep of the read in progress, so the main thread can close it in reset or onPause; null when
   * no read runs.
   */
  private volatile IsoDep active;
  /** Counts resets; a read's late answer from before the last reset is dropped. */
  private volatile int session;

  /**
   * Converts dp to pixels, e.g. density 2.75 turns 64 into 176.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private Button button(String text, boolean primary) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(18);
    button.setMinHeight(dp(64));
    button.setTextColor(primary ? 0xffffffff : 0xff17324a);
    button.setBackgroundColor(primary ? 0xff007f78 : 0xffe2ecee);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(8), 0, dp(8));
    button.setLayoutParams(lp);
    return button;
  }

  /**
   * Builds the layout in code; the order of addView is the order on screen. At first only the two
   * scan buttons are visible. FLAG_SECURE keeps the window out of screenshots and non-secure
   * displays.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(22), dp(24), dp(22), dp(24));
    root.setBackgroundColor(0xfff7fafb);
    setContentView(root);
    scanPassport = button("Skenēt pasi", true);
    scanPassport.setOnClickListener(v -> scan("passport"));
    root.addView(scanPassport);
    scanId = button("Skenēt ID karti", true);
    scanId.setOnClickListener(v -> scan("id_card"));
    root.addView(scanId);
    nfcBadge = new NfcBadge();
    nfcBadge.setVisibility(View.GONE);
    root.addView(nfcBadge, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(230)));
    status = new TextView(this);
    status.setTextSize(22);
    status.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    status.setTextColor(0xff17324a);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(16), 0, dp(4));
    status.setVisibility(View.GONE);
    root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    nfcHint = new TextView(this);
    nfcHint.setTextSize(16);
    nfcHint.setTextColor(0xff5b6f7b);
    nfcHint.setGravity(Gravity.CENTER);
    nfcHint.setPadding(0, 0, 0, dp(16));
    nfcHint.setVisibility(View.GONE);
    root.addView(nfcHint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    photo = new ImageView(this);
    photo.setAdjustViewBounds(true);
    photo.setMaxHeight(dp(360));
    photo.setContentDescription("Dokumenta portrets");
    photo.setVisibility(View.GONE);
    root.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    loader = new ProgressBar(this);
    loader.setIndeterminate(true);
    loader.setVisibility(View.GONE);
    loader.setContentDescription("Notiek PhotoID izveide");
    LinearLayout.LayoutParams loaderParams = new LinearLayout.LayoutParams(dp(48), dp(48));
    loaderParams.gravity = Gravity.CENTER;
    loader.setLayoutParams(loaderParams);
    root.addView(loader);
    confirm = button("Izveidot PhotoID", true);
    confirm.setVisibility(View.GONE);
    confirm.setOnClickListener(v -> submit());
    root.addView(confirm);
    cancel = button("Atcelt", false);
    cancel.setVisibility(View.GONE);
    cancel.setOnClickListener(v -> reset());
    root.addView(cancel);
    // Null on a device without NFC; arm, reset, onPause and the read's cleanup all check for that.
    nfc = NfcAdapter.getDefaultAdapter(this);
  }

  /**
   * Clears earlier access values before the new scan so they cannot mix with the new ones; the
   * mode extra comes back in the result.
   */
  private void scan(String mode) {
    clearAccess();
    Intent intent = new Intent(this, MrzScanActivity.class);
    intent.putExtra("mode", mode);
    startActivityForResult(intent, SCAN_MRZ);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Cancelled scans, results without data and foreign request codes leave the current state as
    // it is.
    if (request != SCAN_MRZ || result != RESULT_OK || data == null) return;
    try {
      // The returned mode decides the path: the CAN path is taken only for an ID card whose access
      // extra is "can". A passport always uses document number, birth and expiry.
      idCard = "id_card".equals(data.getStringExtra("mode"));
      if (idCard && "can".equals(data.getStringExtra("access"))) {
        can = Checks.can(data.getStringExtra("can"));
      } else {
        document = Checks.documentNumber(data.getStringExtra("document"));
        birth = Checks.mrzDate(data.getStringExtra("birth"));
        expiry = Checks.mrzDate(data.getStringExtra("expiry"));
      }
      // Only shows the waiting screen; onActivityResult runs before the activity resumes, so
      // arming waits for onPostResume.
      showNfcState();
      pendingArm = true;
      Log.i(LOG_TAG, "MRZ accepted; NFC reader session pending; documentType="
          + (idCard ? "id_card" : "passport"));
    } catch (Exception e) {
      reset();
      status.setVisibility(View.VISIBLE);
      status.setText("Dokumenta dati nav derīgi. Skenē vēlreiz.");
    } finally {
      // Runs on success and failure alike, so the access extras do not stay in the returned
      // intent.
      for (String key : new String[] {"document", "birth", "expiry", "can"}) {
        data.removeExtra(key);
      }
    }
  }

  @Override protected void onPostResume() {
    super.onPostResume();
    if (pendingArm) {
      // Removing before posting keeps at most one armReader queued across repeated resumes.
      mainHandler.removeCallbacks(armReader);
      mainHandler.postDelayed(armReader, READER_ARM_DELAY_MS);
      Log.i(LOG_TAG, "NFC reader session scheduled after camera return");
    }
  }

  private void showNfcState() {
    scanPassport.setVisibility(View.GONE);
    scanId.setVisibility(View.GONE);
    confirm.setVisibility(View.GONE);
    cancel.setText("Skenēt no jauna");
    cancel.setVisibility(View.VISIBLE);
    status.setVisibility(View.VISIBLE);
    photo.setVisibility(View.GONE);
    nfcBadge.setVisibility(View.VISIBLE);
    nfcHint.setVisibility(View.VISIBLE);
    status.setText("Gatavoju NFC…");
    nfcHint.setText("Tūlīt varēsi pielikt dokumentu");
  }

  /**
   * With NFC missing or turned off, the scan buttons come back. pendingArm is already false, so
   * the user must scan again to arm.
   */
  private void arm() {
    if (busy.get()) return;
    if (nfc == null || !nfc.isEnabled()) {
      Log.w(LOG_TAG, "NFC reader session not started: adapter unavailable or disabled");
      nfcBadge.setVisibility(View.GONE);
      nfcHint.setVisibility(View.GONE);
      status.setText("Ieslēdz NFC un skenē dokumentu vēlreiz.");
      scanPassport.setVisibility(View.VISIBLE);
      scanId.setVisibility(View.VISIBLE);
      return;
    }
    // Drops any earlier kept result before a new read can start.
    clearVerified();
    // Set before enableReaderMode so a tag reported straight away is accepted.
    armed = true;
    Bundle options = new Bundle();
    // Sets the reader's presence-check delay to 5000 ms.
    options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5_000);
    try {
      // Polls NFC-A and NFC-B and skips the NDEF check; the chip is read through IsoDep, and this
      // activity is the callback.
      nfc.enableReaderMode(this, this,
          NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
              | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
      Log.i(LOG_TAG, "NFC reader session armed; documentType="
          + (idCard ? "id_card" : "passport"));
      status.setText("Pieliec " + (idCard ? "ID karti" : "pasi"));
      nfcHint.setText("Pie telefona aizmugures · turi nekustīgi");
    } catch (RuntimeException error) {
      armed = false;
      Log.e(LOG_TAG, "NFC reader session failed to start", error);
      nfcBadge.setVisibility(View.GONE);
      nfcHint.setVisibility(View.GONE);
      status.setText("NFC lasītāju neizdevās ieslēgt. Skenē dokumentu vēlreiz.");
      scanPassport.setVisibility(View.VISIBLE);
      scanId.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onTagDiscovered(Tag tag) {
    Log.i(LOG_TAG, "NFC tag discovered; armed=" + armed
        + "; isoDep=" + (IsoDep.get(tag) != null));
    // Only the first tag after arming starts a read. compareAndSet stops two callbacks that arrive
    // close together from both going on.
    if (!armed || !busy.compareAndSet(false, true)) return;
    IsoDep iso = IsoDep.get(tag);
    // A tag without IsoDep frees busy but leaves armed set, so another tag can still be presented.
    if (iso == null) {
      busy.set(false);
      Log.w(LOG_TAG, "NFC tag rejected: IsoDep unavailable");
      runOnUiThread(() -> status.setText("Šis nav atbalstīts dokumenta čips."));
      return;
    }
    active = iso;
    // Disarming keeps later discoveries from starting a second read, even after busy is cleared.
    armed = false;
    // Takes copies here so a reset during the read cannot change its inputs. started records the
    // session; for example, a read begun at session 3 is dropped once a reset raises the counter
    // to 4.
    String doc = document, dob = birth, exp = expiry, accessCan = can;
    boolean card = idCard;
    int started = session;
    worker.submit(() -> {
      try {
        PassportReader.Result result = PassportReader.run(iso, doc, dob, exp, card, accessCan,
            false, false, true, false, 0, getAssets(), step -> runOnUiThread(() -> {
              if (started != session) return;
              status.setText("Nolasu dokumentu…");
              nfcHint.setText("Turi dokumentu nekustīgi");
            }));
        runOnUiThread(() -> {
          // Only a trusted result with both `fields` and `dg1`, of a read not reset since, is
          // kept. Otherwise its evidence is cleared and the portrait recycled, since nothing will
          // display or own it.
          boolean stale = started != session;
          if (stale || !result.trusted || result.fields == null || result.dg1 == null) {
            result.clearEvidence();
            if (result.portrait != null) result.portrait.recycle();
            if (!stale) failedRead();
            return;
          }
          // verified and bitmap now own the result and its portrait; clearVerified later releases
          // both.
          verified = result;
          bitmap = result.portrait;
          nfcBadge.setVisibility(View.GONE);
          nfcHint.setVisibility(View.GONE);
          photo.setImageBitmap(bitmap);
          photo.setVisibility(View.VISIBLE);
          confirm.setVisibility(View.VISIBLE);
          cancel.setText("Atcelt");
          cancel.setVisibility(View.VISIBLE);
          status.setText("Dokuments pārbaudīts.");
        });
      } catch (CancellationException e) {
        Log.i(LOG_TAG, "NFC document read cancelled");
      } catch (Exception failure) {
        // Only the exception's class name is logged.
        Log.e(LOG_TAG, "NFC document read failed: " + failure.getClass().getSimpleName());
        runOnUiThread(() -> {
          if (started == session) failedRead();
        });
      } finally {
        active = null;
        busy.set(false);
        runOnUiThread(() -> {
          if (nfc != null) nfc.disableReaderMode(this);
        });
      }
    });
  }

  /**
   * Also clears the access values, so the user has to scan the MRZ again before another read.
   */
  private void failedRead() {
    clearVerified();
    clearAccess();
    nfcBadge.setVisibility(View.GONE);
    nfcHint.setVisibility(View.GONE);
    status.setText("Neizdevās nolasīt. Skenē dokumentu vēlreiz.");
    scanPassport.setVisibility(View.VISIBLE);
    scanId.setVisibility(View.VISIBLE);
    cancel.setVisibility(View.GONE);
  }

  /**
   * verified is nulled before delivery, so a later clearVerified cannot clear evidence already
   * handed to the bridge. The buttons stay disabled until the callback, which finishes the
   * activity whether ok is true or false. If deliver returns false, the evidence is cleared here
   * and the buttons work again.
   */
  private void submit() {
    PassportReader.Result result = verified;
    if (result == null) return;
    verified = null;
    confirm.setEnabled(false);
    cancel.setEnabled(false);
    loader.setVisibility(View.VISIBLE);
    status.setText("Veidoju PhotoID…");
    boolean accepted = PassportPhotoIdBridge.deliver(result, (ok, message) -> runOnUiThread(() -> {
      // The callback can arrive after the activity has gone; then it touches nothing.
      if (isFinishing() || isDestroyed()) return;
      loader.setVisibility(View.GONE);
      status.setText(ok ? "PhotoID pievienots." : "PhotoID pievienošana neizdevās.");
      finish();
    }));
    if (!accepted) {
      result.clearEvidence();
      loader.setVisibility(View.GONE);
      confirm.setEnabled(true);
      cancel.setEnabled(true);
      status.setText("NOBID sesija beigusies. Sāc vēlreiz.");
    }
  }

  /**
   * session is raised first, so any read still in flight counts as stale. Closing the active
   * IsoDep cuts that read off, and its failure then reaches the catch, where the session check
   * drops it.
   */
  private void reset() {
    session++;
    pendingArm = false;
    mainHandler.removeCallbacks(armReader);
    if (nfc != null) nfc.disableReaderMode(this);
    armed = false;
    IsoDep iso = active;
    if (iso != null) try {
      iso.close();
    } catch (Exception ignored) {
      // Closing the card after cancellation is a best-effort local cleanup.
    }
    clearVerified();
    clearAccess();
    nfcBadge.setVisibility(View.GONE);
    nfcHint.setVisibility(View.GONE);
    status.setVisibility(View.GONE);
    photo.setVisibility(View.GONE);
    confirm.setVisibility(View.GONE);
    cancel.setText("Atcelt");
    cancel.setVisibility(View.GONE);
    // Turns the buttons back on in case submit left them disabled.
    confirm.setEnabled(true);
    cancel.setEnabled(true);
    scanPassport.setVisibility(View.VISIBLE);
    scanId.setVisibility(View.VISIBLE);
  }

  private void clearAccess() {
    can = null;
    expiry = null;
    birth = null;
    document = null;
    idCard = false;
  }

  /**
   * The image is detached before the bitmap is recycled, so the ImageView never holds a recycled
   * bitmap.
   */
  private void clearVerified() {
    PassportReader.Result result = verified;
    verified = null;
    if (result != null) result.clearEvidence();
    photo.setImageDrawable(null);
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
    confirm.setVisibility(View.GONE);
  }

  /**
   * Disarms and closes the chip but keeps pendingArm, so returning to the activity arms again.
   * session is not raised here, so a read cut off by this close ends in failedRead.
   */
  @Override protected void onPause() {
    mainHandler.removeCallbacks(armReader);
    if (nfc != null) nfc.disableReaderMode(this);
    if (armed) Log.i(LOG_TAG, "NFC reader session disarmed on pause");
    armed = false;
    IsoDep iso = active;
    if (iso != null) try { iso.close(); } catch (Exception ignored) { }
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Removes every posted callback, armReader included.
    mainHandler.removeCallbacksAndMessages(null);
    clearVerified();
    clearAccess();
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * Back is ignored while the loader shows a pending submit. When status is visible it returns to
   * the start screen; otherwise it cancels the bridge and leaves.
   */
  @Override public void onBackPressed() {
    if (loader != null && loader.getVisibility() == View.VISIBLE) return;
    if (status != null && status.getVisibility() == View.VISIBLE) {
      reset();
      return;
    }
    PassportPhotoIdBridge.cancel("cancelled");
    super.onBackPressed();
  }

  /**
   * Shows a document card at the left, an arrow in the middle and a phone with signal arcs at the
   * right.
   */
  private final class NfcBadge extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NfcBadge() {
      super(PassportPhotoIdActivity.this);
      setContentDescription("NFC dokumenta nolasīšana");
    }

    @Override protected void onDraw(Canvas canvas) {
      // All shapes are placed relative to the center, with the card centered 68 dp left of it and
      // the phone 64 dp right of it.
      float cx = getWidth() / 2f;
      float cy = getHeight() / 2f;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xffe6f4f2);
      canvas.drawRoundRect(dp(4), dp(4), getWidth() - dp(4), getHeight() - dp(4), dp(28), dp(28), paint);
      float docX = cx - dp(68);
      float phoneX = cx + dp(64);
      paint.setColor(0xffffffff);
      canvas.drawRoundRect(docX - dp(54), cy - dp(38), docX + dp(54), cy + dp(38), dp(10), dp(10), paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(3));
      paint.setColor(0xff007f78);
      canvas.drawRoundRect(docX - dp(54), cy - dp(38), docX + dp(54), cy + dp(38), dp(10), dp(10), paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xffb8e2de);
      canvas.drawCircle(docX - dp(29), cy - dp(9), dp(10), paint);
      canvas.drawRoundRect(docX - dp(42), cy + dp(6), docX - dp(16), cy + dp(26), dp(8), dp(8), paint);
      paint.setColor(0xff6a7f89);
      canvas.drawRoundRect(docX - dp(6), cy - dp(19), docX + dp(39), cy - dp(14), dp(3), dp(3), paint);
      canvas.drawRoundRect(docX - dp(6), cy - dp(5), docX + dp(31), cy, dp(3), dp(3), paint);
      canvas.drawRoundRect(docX - dp(6), cy + dp(9), docX + dp(36), cy + dp(14), dp(3), dp(3), paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(4));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(0xff007f78);
      Path arrow = new Path();
      arrow.moveTo(cx - dp(4), cy);
      arrow.lineTo(cx + dp(18), cy);
      arrow.moveTo(cx + dp(10), cy - dp(8));
      arrow.lineTo(cx + dp(18), cy);
      arrow.lineTo(cx + dp(10), cy + dp(8));
      canvas.drawPath(arrow, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xff17324a);
      canvas.drawRoundRect(phoneX - dp(29), cy - dp(57), phoneX + dp(29), cy + dp(57), dp(13), dp(13), paint);
      paint.setColor(0xffffffff);
      canvas.drawRoundRect(phoneX - dp(23), cy - dp(48), phoneX + dp(23), cy + dp(43), dp(8), dp(8), paint);
      paint.setColor(0xffb8e2de);
      canvas.drawCircle(phoneX, cy + dp(50), dp(3), paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(3));
      paint.setColor(0xff00a398);
      // Arc radii are 10, 19 and 28 dp. Each arc runs from -55 to +55 degrees around 0, which
      // points right, away from the card.
      for (int i = 0; i < 3; i++) {
        int radius = dp(10 + i * 9);
        canvas.drawArc(phoneX - radius, cy - radius, phoneX + radius, cy + radius,
            -55, 110, false, paint);
      }
      // The same Paint is reused on the next onDraw, so cap and join go back to their defaults
      // before it ends.
      paint.setStrokeCap(Paint.Cap.BUTT);
      paint.setStrokeJoin(Paint.Join.MITER);
    }
  }
}
