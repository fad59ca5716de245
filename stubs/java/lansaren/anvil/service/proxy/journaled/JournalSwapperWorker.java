// Replacement of the maker's anvil JournalSwapperWorker (not served by any registry): frees the journal segments that
// are full and consumed, so that the journal goes on past its ring of segments.
package lansaren.anvil.service.proxy.journaled;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.util.concurrent.Worker;

public class JournalSwapperWorker implements Worker {

    private final JournalImage journal;
    private volatile boolean closeSignal;

    public JournalSwapperWorker(final JournalImage journal) {
        this.journal = journal;
    }

    @Override
    public void onOpen() {
    }

    @Override
    public int doWork() {
        return journal.swap() ? 1 : 0;
    }

    @Override
    public boolean active() {
        return !closeSignal;
    }

    @Override
    public void deactivate() {
        closeSignal = true;
    }

    @Override
    public void onClose() {
    }
}
