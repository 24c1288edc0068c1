/*
 * Hands a passport's DG1, DG2 and SOD bytes to one listener kept in a static atomic slot. register
 * replaces any earlier listener. deliver and cancel each take the listener out with getAndSet, so
 * a registration reaches either onVerified or onCancelled, and at most one of them. The listener
 * then owns the bytes through Evidence.
 */
package lv.taltavex.passportprobe;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** Nodod DG1+DG2+SOD vienam reģistrētam klausītājam; pēc nodošanas klausītājs tiek noņemts. */
public final class PassportPhotoIdBridge {
    private static final AtomicReference<Listener> LISTENER = new AtomicReference<>();

    private PassportPhotoIdBridge() {}

    public static void register(Listener listener) { LISTENER.set(listener); }

    /**
     * compareAndSet removes the listener only while it is still the registered one, so a stale
     * listener clearing itself cannot drop a newer registration.
     */
    public static void clear(Listener listener) { LISTENER.compareAndSet(listener, null); }

    static boolean deliver(PassportReader.Result result, Completion completion) {
        // Incomplete data is refused with the listener kept, so a later cancel still reaches it.
        // Taking the listener out before delivery makes delivery one-shot.
        if (result.dg1 == null || result.dg2 == null || result.sod == null) return false;
        Listener listener = LISTENER.getAndSet(null);
        if (listener == null) return false;
        Evidence evidence = new Evidence(result.dg1, result.dg2, result.sod);
        // Once the fields are cleared the result no longer points at the arrays, and Evidence is
        // left as their holder.
        result.dg1 = null; result.dg2 = null; result.sod = null;
        listener.onVerified(evidence, completion);
        return true;
    }

    static void cancel(String message) {
        Listener listener = LISTENER.getAndSet(null);
        if (listener != null) listener.onCancelled(message);
    }

    public interface Listener { void onVerified(Evidence evidence, Completion completion); void onCancelled(String reason); }
    public interface Completion { void complete(boolean success, String message); }
    public static final class Evidence implements AutoCloseable {
        public final byte[] dg1, dg2, sod;
        Evidence(byte[] dg1, byte[] dg2, byte[] sod) { this.dg1 = dg1; this.dg2 = dg2; this.sod = sod; }
        /**
         * Zeroes the three arrays in place, so the data cannot be read from any reference to them
         * afterwards.
         */
        @Override public void close() { Arrays.fill(dg1, (byte) 0); Arrays.fill(dg2, (byte) 0); Arrays.fill(sod, (byte) 0); }
    }
}
