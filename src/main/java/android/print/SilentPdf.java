/*
 * Renders a PrintDocumentAdapter's output to a file descriptor with no print dialog, following the
 * adapter lifecycle: onStart, then onLayout, then onWrite for all pages from inside the layout
 * callback. Every layout or write outcome goes through one end step, which calls onFinish and then
 * reports to Done, with null meaning success.
 */
package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

/**
 * Renders a PrintDocumentAdapter to a PDF without showing the Android print
 * dialog. Drives the standard PrintDocumentAdapter lifecycle (start, layout,
 * write) onto the supplied file descriptor.
 */
public final class SilentPdf {
    private SilentPdf() { }

    public interface Done {
        void finished(String error /* null on success */);
    }

    public static void write(final PrintDocumentAdapter adapter,
                             final PrintAttributes attributes,
                             final ParcelFileDescriptor out,
                             final Done done) {
        // One signal is shared by layout and write; nothing here triggers it, so cancellation only
        // arrives if the adapter reports it.
        final CancellationSignal cancel = new CancellationSignal();
        adapter.onStart();
        final PrintDocumentAdapter.LayoutResultCallback layoutCb =
                new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // All pages are requested whatever page count info reports.
                PageRange[] all = new PageRange[] { PageRange.ALL_PAGES };
                adapter.onWrite(all, out, cancel,
                        new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        end(null);
                    }
                    @Override
                    public void onWriteFailed(CharSequence error) {
                        end(error == null ? "write failed" : error.toString());
                    }
                    @Override
                    public void onWriteCancelled() {
                        end("write cancelled");
                    }
                });
            }
            @Override
            public void onLayoutFailed(CharSequence error) {
                end(error == null ? "layout failed" : error.toString());
            }
            @Override
            public void onLayoutCancelled() {
                end("layout cancelled");
            }

            // A RuntimeException from onFinish is swallowed so done still receives the outcome
            // exactly once per finished path.
            private void end(String msg) {
                try {
                    adapter.onFinish();
                } catch (RuntimeException ignored) {
                }
                done.finished(msg);
            }
        };
        // Null old attributes make this a first layout, and the empty Bundle passes no extra
        // layout metadata.
        adapter.onLayout(null, attributes, cancel, layoutCb, new Bundle());
    }
}
