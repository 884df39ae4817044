/*
 * Runs env.stillAsPlaced over each record's cells in slices and collects one result array per
 * record, completing the future with the list. The cursor fields persist between runs, so a run
 * that hands itself to nextTick resumes mid-record where it stopped. start() runs the first pass
 * on the caller's thread. A null record yields a null entry, keeping output indices aligned with
 * records.
 */
package dk.solmevia.creative;

import dk.solmevia.creative.builds.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

/**
 * Runs the still-as-placed scan in slices of at most 4096 cells, handing the rest to the
 * next-tick executor once a run has taken about 5 ms.
 */
final class StillScan implements Runnable {
    private final Environment env;
    private final Executor nextTick;
    private final List<ChangedCells.@Nullable Record> records;
    private final List<long @Nullable []> out = new ArrayList<>();
    private final CompletableFuture<List<long @Nullable []>> result = new CompletableFuture<>();
    /**
     * layer indexes records and offset is the next cell within it; kept and n accumulate that
     * record's results across slices.
     */
    private int layer;
    private int offset;
    private long[] kept = new long[0];
    private int n;

    StillScan(Environment env, Executor nextTick, List<ChangedCells.@Nullable Record> records) {
        this.env = env;
        this.nextTick = nextTick;
        this.records = records;
    }

    CompletableFuture<List<long @Nullable []>> start() {
        run();
        return result;
    }

    @Override
    public void run() {
        try {
            long t0 = System.nanoTime();
            while (layer < records.size()) {
                ChangedCells.Record r = records.get(layer);
                // A missing record yields a null result for its layer.
                if (r == null) {
                    out.add(null);
                    layer++;
                    continue;
                }
                int len = r.cells().length;
                int end = Math.min(len, offset + 4096); // at most 4096 cells per slice
                // A record that fits in one slice is passed uncopied; 10,000 cells run as slices
                // 0–4096, 4096–8192 and 8192–10000.
                long[] slice = offset == 0 && end == len ? r.cells() : Arrays.copyOfRange(r.cells(), offset, end);
                String[] states = offset == 0 && end == len ? r.states() : Arrays.copyOfRange(r.states(), offset, end);
                long[] got = env.stillAsPlaced(slice, states);
                // Grows to at least double, so repeated appends stay amortised.
                if (n + got.length > kept.length) kept = Arrays.copyOf(kept, Math.max(n + got.length, kept.length * 2));
                System.arraycopy(got, 0, kept, n, got.length);
                n += got.length;
                offset = end;
                if (offset >= len) {
                    // A trimmed copy is stored, so kept can be reused for the next record.
                    out.add(Arrays.copyOf(kept, n));
                    layer++;
                    offset = 0;
                    n = 0;
                }
                // Checked only after a slice, so one slice may exceed 5 ms.
                if (layer < records.size() && System.nanoTime() - t0 >= 5_000_000L) {
                    nextTick.execute(this); // yield; resume on the next tick
                    return;
                }
            }
            result.complete(out);
        } catch (RuntimeException e) {
            // Partial results in out are dropped.
            result.completeExceptionally(e);
        }
    }
}
