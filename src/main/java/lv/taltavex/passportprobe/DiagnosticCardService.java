/*
 * Wraps another CardService and forwards every call unchanged while keeping a short text trace of
 * the APDUs sent through it. transmit logs the command header and lengths together with the
 * response status word and data length, or the exception class if the delegate throws. It then
 * raises an APDU event numbered by its own counter. report joins the retained entries oldest
 * first. resetTrace clears them without resetting the counter.
 */
package lv.taltavex.passportprobe;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

final class DiagnosticCardService extends CardService {
    private final CardService delegate;
    /**
     * Holds at most 8 entries, oldest first.
     */
    private final Deque<String> trace = new ArrayDeque<>();
    /**
     * Counts exchanges that got a response, so the first event carries 1.
     */
    private int sequence;

    DiagnosticCardService(CardService delegate) {
        this.delegate = delegate;
    }

    // Keeps only the last 8 exchanges
    private void add(String entry) {
        // For example, the ninth entry drops the first one, leaving entries 2 to 9.
        if (trace.size() == 8) trace.removeFirst();
        trace.addLast(entry);
    }

    void resetTrace() {
        trace.clear();
    }

    String report() {
        return String.join("\n", trace);
    }

    @Override
    public void open() throws CardServiceException {
        delegate.open();
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public byte[] getATR() throws CardServiceException {
        return delegate.getATR();
    }

    @Override
    public boolean isConnectionLost(Exception exception) {
        return delegate.isConnectionLost(exception);
    }

    @Override
    public boolean isExtendedAPDULengthSupported() {
        return delegate.isExtendedAPDULengthSupported();
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        // Formatted before sending, so a failed exchange is still logged with its command.
        String out = String.format(Locale.ROOT,
                "INS=%02X P1=%02X P2=%02X Lc=%d Le=%d",
                command.getINS(), command.getP1(), command.getP2(),
                command.getNc(), command.getNe());
        ResponseAPDU response;
        try {
            response = delegate.transmit(command);
        } catch (CardServiceException e) {
            add(out + " → nav atbildes · " + e.getClass().getSimpleName());
            // Logged, then rethrown unchanged. No event is raised for a failed exchange.
            throw e;
        }
        add(out + String.format(Locale.ROOT, " → ārējais SW=%04X, dati=%d B",
                response.getSW(), response.getNr()));
        // Listeners are notified only after the entry is logged, with the event labelled RAW.
        notifyExchangedAPDU(new APDUEvent(this, "RAW", ++sequence, command, response));
        return response;
    }
}
